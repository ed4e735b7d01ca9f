/*
 * Shows a fullscreen dialog with a lesson image while the lesson's intro or outro audio plays,
 * then closes it and calls the caller's listener when the audio ends or the close icon is tapped.
 * The constructor finds the topic from the activity intent's "topic.id.key" extra through the
 * global content holder and wraps it in a header helper, which supplies every image and audio URL
 * used here. Both show methods and closeView share one dialog and one sound player, so each show
 * call replaces the dialog's content with a newly inflated view. closeView tears both down without
 * notifying anyone.
 */
package us.brinonex.elsa.screens.game.helper

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide

import us.brinonex.elsa.R
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.LessonListCustomHeaderHelper
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.LocaleHelper

class InfluencerIntroOutroHelper(val activity: ScreenBase) {
    /**
     * Created once and reused by both show methods; the fullscreen theme without a title bar lets
     * the inflated layout cover the screen.
     */
    private val dialog: Dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    private var lessonHeaderHelper: LessonListCustomHeaderHelper
    private val soundPlayer: SoundPlayer

    init {
        // If the extra is missing, or no content holder is registered, topic ends up null and is
        // passed to the header helper as is.
        val selectedTopicId = activity.intent.getStringExtra("topic.id.key")
        val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        val topic = contentHolder?.getTopicFromId(selectedTopicId)
        val lang = LocaleHelper.getSelectedDisplayLanguageCode(activity)
        lessonHeaderHelper = LessonListCustomHeaderHelper(topic, lang)
        soundPlayer = SoundPlayer(activity)
    }

    /**
     * Runs only from the close icon: stops any playing audio first, then cancels the dialog and
     * notifies the listener, unless the activity reports it is closed, in which case the listener
     * is never called.
     */
    private fun dismissAndNotify(listener: AudioFinishedListener){
        if (soundPlayer.isPlaying) {
            soundPlayer.onStop()
        }
        if (activity.isActivityClosed) return
        if (dialog.isShowing) {
            dialog.cancel()
        }
        listener.onAudioFinished()
    }

    fun interface AudioFinishedListener{
        fun onAudioFinished()
    }

    /**
     * Unlike dismissAndNotify, this neither checks whether the activity is closed nor calls any
     * listener, so it suits silent teardown.
     */
    fun closeView() {
        if (dialog.isShowing) {
            dialog.cancel()
        }
        if (soundPlayer.isPlaying) {
            soundPlayer.onStop()
        }
    }

    fun getCorrectScoreAudioUrl(): String? {
        return lessonHeaderHelper.correctScoreAudioUrl
    }

    fun getInCorrectScoreAudioUrl(): String? {
        return lessonHeaderHelper.incorrectScoreAudioUrl
    }

    fun getIntroAudioUrl(lessonId: String?): String? {
        return lessonHeaderHelper.getIntroAudioUrl(lessonId)
    }

    fun getOutroAudioUrl(lessonId: String?): String? {
        return lessonHeaderHelper.getOutroAudioUrl(lessonId)
    }

    /**
     * Inflates a fresh view on each call; decorView is passed as parent only so layout params
     * resolve, and attachToRoot is false because the dialog takes the view.
     */
    fun showIntroView(lessonId: String?, listener: AudioFinishedListener) {
        val inflater = LayoutInflater.from(activity)
        val decorView = activity.window.decorView
        val introOutroView =
            inflater.inflate(R.layout.influencer_intro_outro_view, decorView as ViewGroup, false)
        dialog.apply {
            // With both cancel paths off, the dialog closes only through the close icon, the audio
            // finishing, or closeView.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setContentView(introOutroView)
        }

        introOutroView.findViewById<ImageView>(R.id.son_tung_intro_outro_close)
            .setOnClickListener {
                dismissAndNotify(listener)
            }

        val influencerImageView =
            introOutroView.findViewById<ImageView>(R.id.son_tung_image)
        val imageUrl = lessonHeaderHelper.lessonListCustomHeaderModel?.lessonIntroImage
        // A null or empty image URL becomes an empty string so Uri.parse is never given null.
        val showHeaderImageValue = if (!imageUrl.isNullOrEmpty()) imageUrl else ""
        val imageUri = Uri.parse(showHeaderImageValue)
        Glide.with(activity)
            .load(imageUri).fitCenter()
            .into(influencerImageView)

        // The transparent window background leaves only the layout's own backgrounds visible.
        dialog.window?.apply {
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        // Audio starts only after the dialog is shown; when it finishes, the dialog is cancelled
        // and the listener called, unless the activity reports it is closed.
        soundPlayer.playSound(getIntroAudioUrl(lessonId), false, object : SoundPlayer.SoundPlayerCallback {
            override fun onStart() {}
            override fun onUpdate() {}
            override fun onFinished() {
                if (activity.isActivityClosed) return
                if (dialog.isShowing) {
                    dialog.cancel()
                }
                listener.onAudioFinished()
            }
        })
    }

    /**
     * Same flow as showIntroView, but with the outro image from the header model and the outro
     * audio URL for the lesson.
     */
    fun showOutroView(lessonId: String?, listener: AudioFinishedListener) {
        val inflater = LayoutInflater.from(activity)
        val decorView = activity.window.decorView
        val introOutroView =
            inflater.inflate(R.layout.influencer_intro_outro_view, decorView as ViewGroup, false)
        dialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setContentView(introOutroView)
        }

        introOutroView.findViewById<ImageView>(R.id.son_tung_intro_outro_close)
            .setOnClickListener {
                dismissAndNotify(listener)
            }

        val influencerImageView =
            introOutroView.findViewById<ImageView>(R.id.son_tung_image)
        val imageUrl = lessonHeaderHelper.lessonListCustomHeaderModel?.lessonOutroImage
        val showHeaderImageValue = if (!imageUrl.isNullOrEmpty()) imageUrl else ""
        val imageUri = Uri.parse(showHeaderImageValue)
        Glide.with(activity)
            .load(imageUri).fitCenter()
            .into(influencerImageView)
        dialog.window?.apply {
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        soundPlayer.playSound(getOutroAudioUrl(lessonId), false, object : SoundPlayer.SoundPlayerCallback {
            override fun onStart() {}
            override fun onUpdate() {}
            override fun onFinished() {
                if (activity.isActivityClosed) return
                if (dialog.isShowing) {
                    dialog.cancel()
                }
                listener.onAudioFinished()
            }
        })
    }
}
