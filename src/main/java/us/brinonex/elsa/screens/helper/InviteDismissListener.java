/*
 * Hands the dismissed dialog straight to InviteFriendHelper.onPopupDismissed and keeps no state
 * beyond the helper reference.
 */
package us.brinonex.elsa.screens.helper;

import android.content.DialogInterface;

public final class InviteDismissListener implements DialogInterface.OnDismissListener {
	private final InviteFriendHelper inviteFriendHelper;

	public InviteDismissListener(InviteFriendHelper inviteFriendHelper) {
		this.inviteFriendHelper = inviteFriendHelper;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		inviteFriendHelper.onPopupDismissed(dialogInterface);
	}
}
