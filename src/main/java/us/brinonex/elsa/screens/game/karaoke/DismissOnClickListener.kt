/*
 * Closes the given dialog when the view it is attached to is clicked.
 */
package us.brinonex.elsa.screens.game.karaoke

import android.app.Dialog
import android.view.View

// Dismisses the dialog on click
internal class DismissOnClickListener(val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
