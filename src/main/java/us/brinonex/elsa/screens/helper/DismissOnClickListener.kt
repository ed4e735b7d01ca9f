package us.brinonex.elsa.screens.helper

import android.app.Dialog
import android.view.View

/**
 * A simple Click listener class which is used to dismiss the dialog when the listener is called
 */
internal class DismissOnClickListener(private val dialog: Dialog) : View.OnClickListener {

    /**
     * Any click on the attached view closes the dialog.
     */
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
