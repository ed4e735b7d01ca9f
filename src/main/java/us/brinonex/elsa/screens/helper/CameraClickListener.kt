/*
 * Dialog button listener that starts the camera through ProfileActivityHelper, then cancels the
 * dialog.
 */
package us.brinonex.elsa.screens.helper

import android.app.Dialog
import android.view.View

internal class CameraClickListener(private val dialog: Dialog, private val helper: ProfileActivityHelper) : View.OnClickListener {
    override fun onClick(view: View) {
        helper.openCamera()
        dialog.cancel()
    }
}
