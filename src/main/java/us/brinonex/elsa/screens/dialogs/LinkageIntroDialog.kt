/*
 * Shows a frameless dialog fragment built from the linkage intro layout that closes only through
 * its continue button. newInstance creates it and keeps the activity and the optional callback in
 * fields. A tap on continue dismisses the dialog and then calls the callback, if one was given.
 */
package us.brinonex.elsa.screens.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import us.brinonex.elsa.R

/**
 * Full-screen introduction to linking sounds, shown before a linkage planet's lessons. The
 * continue button closes it and reports back.
 */
class LinkageIntroDialog : DialogFragment() {
    private var activityRef: Activity? = null
    private var viewClosedCallBack: ViewClosedCallBack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AppTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title bar has to be dropped on the new dialog before its content is set, so it is
        // done here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.linkage_intro_dialog, container, false)
        view.findViewById<View>(R.id.tv_continue).setOnClickListener {
            dismiss()
            viewClosedCallBack?.onViewClosed()
        }
        // The back key and outside touches no longer close it, so continue is the only way out.
        isCancelable = false
        return view
    }

    interface ViewClosedCallBack {
        fun onViewClosed()
    }

    companion object {
        @JvmStatic
        fun newInstance(activity: Activity?, viewClosedCallBack: ViewClosedCallBack?): LinkageIntroDialog {
            val dialog = LinkageIntroDialog()
            dialog.activityRef = activity
            dialog.viewClosedCallBack = viewClosedCallBack
            return dialog
        }
    }
}
