/*
 * Shows the refer-a-friend popup and records what the user does with it. showInviteFriendPopup
 * builds a fresh dialog from its layout, puts in the texts from the helper's paywall content where
 * they are given, and wires the invite and close buttons. Each button records its press through
 * track before dismissing, and invite then opens the invite screen. The dialog field is kept so
 * that a second call while one is showing does nothing.
 */
package us.brinonex.elsa.screens.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.firebase.model.InviteFriendPaywallContent;
import us.brinonex.elsa.screens.helper.InviteFriendHelper;
import us.brinonex.elsa.screens.home.InviteAFriendScreen;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Invites the user to refer friends to earn lesson credits; the button opens the invite screen.
 */
public class PopupReferAFriendCredit {
    private final Activity activity;
    private final InviteFriendHelper inviteFriendHelper;
    private final AnalyticsTracker analyticsTracker;
    private Dialog dialog;

    public PopupReferAFriendCredit(Activity activity, InviteFriendHelper inviteFriendHelper, AnalyticsTracker analyticsTracker) {
        this.activity = activity;
        this.inviteFriendHelper = inviteFriendHelper;
        this.analyticsTracker = analyticsTracker;
    }

    public void showInviteFriendPopup() {
        // A finishing activity or a popup already on screen ends the call, so repeated calls never
        // stack two dialogs.
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        // Without a helper, or with no content, the layout's own texts are kept.
        InviteFriendPaywallContent content = inviteFriendHelper != null ? inviteFriendHelper.getFriendPaywallContent() : null;

        dialog = new Dialog(activity, R.style.Password_Dialog_No_Border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(activity, R.layout.popup_refer_a_friend_credit, null);
        TextView title = view.findViewById(R.id.tv_title);
        TextView message = view.findViewById(R.id.tv_message);
        TextView inviteButton = view.findViewById(R.id.tv_invite_button);
        if (content != null) {
            // Each text is replaced only when non-empty, so partial content mixes with the
            // layout's texts.
            if (!StringUtils.isNullOrEmpty(content.getPopupTitleText())) title.setText(content.getPopupTitleText());
            if (!StringUtils.isNullOrEmpty(content.getPopupMessageText())) message.setText(content.getPopupMessageText());
            if (!StringUtils.isNullOrEmpty(content.getPopupButtonText())) inviteButton.setText(content.getPopupButtonText());
        }
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track("Invite");
                dialog.dismiss();
                activity.startActivity(new Intent(activity, InviteAFriendScreen.class));
            }
        });
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track("Close");
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // An outside tap closes the popup without recording a button press.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        if (analyticsTracker != null) {
            // The shown event is recorded after show(), and only when a tracker was given.
            analyticsTracker.recordEvent(AnalyticsEvent.INVITE_FRIEND_POPUP_SHOWN);
        }
    }

    private void track(String button) {
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Button Pressed", button);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.INVITE_FRIEND_POPUP_BUTTON_PRESS, params);
        }
    }
}
