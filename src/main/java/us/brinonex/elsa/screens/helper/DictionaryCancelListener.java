/*
 * Forwards cancellation of a CustomProgressDialog to the held DictionaryHelper, whose cancelSearch
 * does the actual stopping of the pending search.
 */
package us.brinonex.elsa.screens.helper;

import us.brinonex.elsa.utils.CustomProgressDialog;

public final class DictionaryCancelListener implements CustomProgressDialog.OnCancelListener {
	private final DictionaryHelper dictionaryHelper;

	public DictionaryCancelListener(DictionaryHelper dictionaryHelper) {
		this.dictionaryHelper = dictionaryHelper;
	}

	@Override
	public final void onCancel() {
		dictionaryHelper.cancelSearch();
	}
}
