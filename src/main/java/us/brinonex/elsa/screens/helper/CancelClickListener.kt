/*
 * Dialog button listener that only cancels the dialog it was given.
 */
package us.brinonex.elsa.screens.helper

import android.app.Dialog
import android.view.View

internal class CancelClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.cancel()
    }
}
