package us.brinonex.elsa.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import us.brinonex.elsa.R

/**
 * A progress dialog with a transparent, centered window. It is not cancelable by back press or
 * outside touch unless setCancelable or setCanceledOnTouchOutside changes that.
 */
class CustomProgressDialog(activity: Activity) {
    private val messageView: TextView
    private val dialog: Dialog
    private var cancelListener: OnCancelListener? = null

    /**
     * Callback interface for delivering the cancel event.
     */
    interface OnCancelListener {
        /**
         * Called when the dialog is canceled.
         */
        fun onCancel()
    }

    init {
        //Creating custom dialog
        val inflater = LayoutInflater.from(activity)
        val decor = activity.window.decorView as ViewGroup
        // The decor view only supplies layout params for the root; attachToRoot is false so the
        // view is not added to the activity.
        val view = inflater.inflate(R.layout.custom_progress_layout, decor, false)
        messageView = view.findViewById<View>(R.id.message) as TextView
        dialog = Dialog(activity, R.style.ThemeCustomProgressDialog)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(view)
        //Make dialog to be position at the center of the screen
        dialog.window?.setGravity(Gravity.CENTER)
        //Make window background transparent
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Calls the `cancel` method on the underlying dialog.
     */
    fun cancel() {
        // Nothing happens when the dialog is hidden, so the listener never fires for a dialog that
        // is not showing.
        if (isShowing()) {
            if (cancelListener != null) {
                // The listener is called only from this method and before the dialog closes; it is
                // not registered on the underlying Dialog.
                cancelListener?.onCancel()
            }
            dialog.cancel()
        }
    }

    /**
     * Dismiss the dialog.
     */
    fun dismiss() {
        // Unlike cancel, this never notifies the cancel listener.
        if(isShowing()) {
            dialog.dismiss()
        }
    }

    /**
     * Determines whether or not the dialog is showing.
     *
     * @return `true` if the dialog is showing, `false` otherwise.
     */
    fun isShowing(): Boolean {
        return dialog.isShowing
    }

    /**
     * The same state as isShowing(), for Kotlin callers that read it as a property.
     */
    val isShowing: Boolean
        @JvmName("isDialogShowing") get() = dialog.isShowing

    /**
     * Sets whether the dialog can be closed by hitting the back button.
     *
     * @param cancelable `true` if the dialog is cancelable.
     */
    fun setCancelable(cancelable: Boolean) {
        dialog.setCancelable(cancelable)
    }

    /**
     * Set whether this dialog is canceled when touched outside of the dialog.
     *
     * @param cancel If true, the dialog is set to be cancelable if not already set.
     */
    fun setCanceledOnTouchOutside(cancel: Boolean) {
        dialog.setCanceledOnTouchOutside(cancel)
    }

    /**
     * Sets the message text shown in the dialog.
     *
     * @param message The message to show.
     */
    fun setMessage(message: String) {
        messageView.text = message
    }

    /**
     * Sets the listener that is notified when the dialog is canceled.
     */
    fun setOnCancelListener(listener: OnCancelListener) {
        cancelListener = listener
    }

    /**
     * Shows the dialog.
     */
    fun show() {
        dialog.show()
    }
}
