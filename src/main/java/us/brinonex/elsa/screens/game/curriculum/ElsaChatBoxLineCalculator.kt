package us.brinonex.elsa.screens.game.curriculum

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import us.brinonex.elsa.R

/**
 * Measures how many lines ELSA's chat message takes before the real chat box shows it: the text
 * is copied into an invisible copy of the box (same width, same text size), and the line count of
 * that copy is reported once it has been laid out.
 */
class ElsaChatBoxLineCalculator(
    context: Context,
    chatBox: ViewGroup?,
    private val dummyBox: ViewGroup?,
    private val textSize: Float,
    private val callBack: LineCountCallBack
) {

    interface LineCountCallBack {
        fun onFinish(lineCount: Int)
    }

    init {
        val message = chatBox?.findViewById<TextView>(R.id.chat_message)?.text
        val dummyMessage = dummyBox?.findViewById<TextView>(R.id.chat_message)
        if (dummyBox == null || dummyMessage == null) {
            callBack.onFinish(if (message.isNullOrEmpty()) 0 else 1)
        } else {
            measure(dummyMessage, message)
        }
    }

    private fun measure(dummyMessage: TextView, message: CharSequence?) {
        dummyBox?.visibility = View.INVISIBLE
        dummyMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        dummyMessage.maxLines = Int.MAX_VALUE
        dummyMessage.text = message ?: ""
        dummyMessage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                dummyMessage.viewTreeObserver.removeOnGlobalLayoutListener(this)
                callBack.onFinish(dummyMessage.lineCount)
            }
        })
        dummyMessage.requestLayout()
    }
}
