/*
 * Dialog button listener that opens the image gallery through ProfileActivityHelper, then cancels
 * the dialog.
 */
package us.brinonex.elsa.screens.helper

import android.app.Dialog
import android.view.View

internal class PhotoLibraryClickListener(private val dialog: Dialog, private val helper: ProfileActivityHelper) : View.OnClickListener {
    override fun onClick(view: View) {
        helper.openGallery()
        dialog.cancel()
    }
}
