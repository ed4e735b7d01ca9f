package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.io.File
import java.util.ArrayList

import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.MapUtility
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.dialogs.CustomListDialog
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.helper.LessonArtFetcher
import us.brinonex.elsa.screens.helper.ProfilePicHandler
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.sound.UrlCache
import us.brinonex.elsa.user.FacebookUserProfile
import us.brinonex.elsa.user.UserProfileType
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Screen: Video Conversation Game
 */

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener,
        GameV3Interface {
    private var sentenceText: TextView? = null
    private var coachIcon: ImageView? = null
    private var micAnimationView: LottieAnimationView? = null
    private var playIcon: ImageView? = null
    private var translationLayout: LinearLayout? = null
	private lateinit var videoPlayerView: PlayerView
    private var questionLayout: ImageView? = null
    private var replayIcon: ImageView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var isAnswerReady = false
    private var hasSpokenAnswer = false
    private var isCreated = false
    private var circularProgressLayout: RelativeLayout? = null
    private var autoPlayEnabled = false
    private var isAnswerPhase: Boolean = false
	private var feedbackEnabled = false
    private var userInitialsLayout: LinearLayout? = null
    private var hintAnimationView: LottieAnimationView? = null

    private var popupWindow: PopupWindow? = null
    private var convoHelper: VideoConvoGameHelper? = null
    private var screenHelper: GameScreenHelper? = null
    private var uiHelper: UIHelper? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var speechResult: SpeechRecorderResult? = null
    private var currentSentenceIndex = -1
    private var isFirstPlay = true


    /**
     * Also turns auto-play off, so callers get normal speed with no automatic playback.
     */
    private fun resetPlaybackSpeed() {
		val speedParams = PlaybackParameters(PlaybackSpeed.NORMAL.getValue())
		exoPlayer?.setPlaybackParameters(speedParams)
		autoPlayEnabled = false
	}

	/**
	 * Only hides the view while it is animating. A stopped animation that is still visible stays
	 * visible.
	 */
	private fun stopHintAnimation() {
		if (this.hintAnimationView?.isAnimating == true) {
			this.hintAnimationView?.cancelAnimation()
			this.hintAnimationView?.visibility = View.INVISIBLE
		}
	}
	/**
	 * Skipped during the answer phase so subtitles do not overwrite the answer. Text follows the
	 * current playback position, and a missing dialog entry yields empty strings.
	 */
	private fun updateSubtitles() {
		questionLayout?.visibility
		if (isAnswerPhase) return

		exoPlayer?.let { player ->
			val dialog = convoHelper?.getDisplayText(player.currentPosition, getTranslationData())
			val displayText = dialog?.displayTex ?: ""

			setSentenceText(displayText)
			setAudioPaths(
				dialog?.desMotherTongue ?: "",
				dialog?.langMotherTongue ?: ""
			)
			displayMessage(true, "", dialog?.transcript ?: "")

		}
	}

	/**
	 * Keeps the dot progress visible while recording is in progress.
	 */
	private fun hideDotProgressIfIdle() {
		if (!recorderHelper.isRecording) {
			uiHelper?.hideDotProgress()
		}
	}

	/**
	 * During the answer phase nothing changes. Without a score calculator, plain content and
	 * translation are shown instead of feedback.
	 */
	private fun showScoreFeedback() {
		if (isAnswerPhase) return

		val score = scoreCalculator ?: run {
			showContentAndTranslation()
			return
		}

		// With feedback enabled, phonemes are highlighted and the circular progress is hidden.
		// Otherwise the sentence itself is colored by score.
		if (feedbackEnabled) {
			highlightPhonemes(score.resultPhonemes, false)
			circularProgressLayout?.visibility = View.GONE
		} else {
			applySentenceHighlights(
				sentenceText,
				score,
				speechResult,
				getContent()
			)
		}

		displayMessage(
			false,
			speechResult?.sentenceIpa ?: "",
			""
		)
	}

	/**
	 * Picks a text size from the character count. For example, 60 characters uses the 2-line size,
	 * and anything over 90 uses the 4-line size.
	 */
	private fun textSizeForLineCount(length: Int): Float =
		when {
			length <= 50 -> resources.getDimension(R.dimen.video_conv_text_size_1_line)
			length <= 70 -> resources.getDimension(R.dimen.video_conv_text_size_2_line)
			length <= 90 -> resources.getDimension(R.dimen.video_conv_text_size_3_line)
			else -> resources.getDimension(R.dimen.video_conv_text_size_4_line)
		}

	private fun dpToPx(dp: Float): Int =
		ViewUtils.convertDpToPixel(dp, this).toInt()

	/**
	 * Returns a color resource id, not a resolved color. Null and any other score type use the
	 * normal text color.
	 */
	private fun getFeedbackColor(type: ScoreType?): Int {
		return when (type) {
			ScoreType.CORRECT -> R.color.convo_v2_feedback_green_color
			ScoreType.ALMOST_CORRECT -> R.color.convo_v2_feedback_yellow_color
			ScoreType.INCORRECT -> R.color.convo_v2_feedback_red_color
			else -> R.color.convo_v2_normal_text_color
		}
	}

	/**
	 * A null view gives null. The view must already be laid out, because Bitmap.createBitmap
	 * throws for a zero width or height.
	 */
	private fun captureView(view: View?): Bitmap? {
		return view?.let { createViewBitmap(it, view.width, view.height) }
	}

	private fun createViewBitmap(view: View?, width: Int, height: Int): Bitmap {
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		view?.draw(Canvas(bitmap))
		return bitmap
	}

	/**
	 * A null path gives "" rather than a bare module directory. For example, "a.mp3" becomes
	 * MODULE_BASE_DIRECTORY + moduleId + "/" + lessonId + "/a.mp3".
	 */
	private fun buildModuleAssetPath(path: String?): String {
		if (path == null) return ""
		return MODULE_BASE_DIRECTORY + getModuleId() + "/" + getLessonId() + "/" + path
	}

	/**
	 * Returns "" when no description language is found or its value is empty, and never null.
	 */
	private fun getLocalizedDescription(descriptions: Map<String, String>): String {
		val language = MapUtility.getDescriptionLanguage(descriptions, getActivity())
		val value = if (!StringUtils.isNullOrEmpty(language)) {
			MapUtility.loadValueFromLang(language, descriptions, null, false)
		} else ""
		return if (StringUtils.isNullOrEmpty(value)) "" else value.orEmpty()
	}

	private fun styleProgressBar(progress: Int, colorRes: Int, progressBar: CircularProgressBarRoundedCorners?) {
		progressBar?.useGradientColors(false)
		progressBar?.useRoundedCorners(true)
		progressBar?.setProgressColor(colorRes)
		progressBar?.setProgressWidth(ViewUtils.convertDpToPixel(3f, this))
		progressBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.convo_v2_translation_disabled_text_color))
		progressBar?.progress = progress
	}

	/**
	 * The bookmark action is tracked whether the dialog opens or the error toast is shown.
	 */
	private fun showBookmarkDialog(currentQuestionIndex: Int, content: SpeakingContent?) {
		// Nothing happens while recording, while audio plays or when the video player is missing or playing
		if (!NetworkUtils.isNetworkAvailable(true) || isRecording || player.isPlaying || exoPlayer?.isPlaying != false) return

		if (this.currentQuestionIndex != -1 && !StringUtils.isNullOrEmpty(content?.sentence)) {
			screenHelper?.showCustomListDialog(
				screenHelper, currentQuestionIndex.toString(), content?.sentence ?: "",
				object : CustomListDialog.ViewClosedCallBack {
					override fun onViewClosed(addedCustomList: ArrayList<String>) {
						if (addedCustomList.isNotEmpty()) {
							showToast(getString(R.string.added_to_your_study_set))
						}
					}
				}
			)
		} else {
			AlertUtils.showToast(getActivity().getString(R.string.something_went_wrong))
		}

		trackExerciseScreenAction("Bookmark")
	}

	/**
	 * The popup is focusable, so a touch outside it also dismisses it. Every dismissal resumes
	 * playback.
	 */
	private fun showZoomTipPopup(context: Context, view: View) {
		try {
			val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			val popupView = layoutInflater.inflate(R.layout.disclaimer_popup_video_conversation, null) ?: return

			val tip = popupView.findViewById<TextView?>(R.id.tv_too_tip)

			if (convoHelper?.isZoomMode() == true) {
				tip?.text = getString(R.string.zoom_toggle_tip_info_zoom_mode)
			} else {
				tip?.text = getString(R.string.zoom_toggle_tip_info_non_zoom_mode)
			}

			popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

			val loc = AlertUtils.locateView(view)
			// Shows the tip just below the anchor view's bottom edge.
			popupWindow?.showAtLocation(view, Gravity.TOP, loc.left, loc.bottom)
			popupView.setOnTouchListener { _, _ ->
				popupWindow?.dismiss()
				true
			}

			popupWindow?.setOnDismissListener {
				resumeAfterZoomTip()
				// Recording is only enabled after playback when permission is granted and there is
				// no intro audio.
				startPlayback(isRecordingPermissionsGranted && getIntroAudioUrl().isNullOrEmpty())
			}

		} catch (e: Exception) {
		}
	}

		/**
		 * Loads the video from the given URI through the URL cache and shows playback once the
		 * player first becomes ready. The loading dialog is closed either by the ready state or by
		 * the 20-second fallback below, whichever comes first.
		 */
		private fun prepareVideoPlayer(uri: Uri, progressDialog: CustomProgressDialog) {
		val failSafe = Handler()
		// Closes the loading dialog after 20000 ms (20 s) even if the player never reaches the
		// ready state, so a stalled stream cannot leave the dialog up.
		failSafe.postDelayed(object : Runnable {
			override fun run() {
				dismissLoadingDialog(progressDialog)
			}
		}, 20000)

        //Exo Player requirement to prepare the stream
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), null)

        //Enabling Video Caching.
        val cacheFactory = CacheDataSourceFactory(UrlCache.get(this), dataSourceFactory)
        val mediaSource = ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(uri)
        exoPlayer?.prepare(mediaSource)

        //Attaching the listener
        exoPlayer?.addListener(object : Player.EventListener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // STATE_READY can be reported more than once, for example after buffering or
                // seeking, so the steps below may run again for the same stream.
                if (playbackState == Player.STATE_READY) {

                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
	
					if (isCreated) {
						isCreated = false
					}
	
					// The video is started only while no answer is ready. Buttons, subtitle
					// updates and the hint animation are handled only before the user has spoken.
					if (!isAnswerReady) {
                       startVideo()
						if (!hasSpokenAnswer) {
							updateButtonVisibility()
							scheduleSubtitleUpdates()
							stopHintAnimation()
						}
					}
				}
			}
		})
	}

    private fun handleWordTouch(
        event: MotionEvent,
        result: SpeechRecorderResult?,
        calculator: GameScoreCalculator?,
        content: SpeakingContent?,
        sentenceText: TextView?
    ) {
        // Reacts only to ACTION_DOWN, and not while recording or while audio is playing.
        if (isRecording || player.isPlaying || event.action != MotionEvent.ACTION_DOWN) return

        // Character offset under the touch point, or 0 when there is no text view.
        val index = sentenceText?.getOffsetForPosition(event.x, event.y) ?: 0

        screenHelper?.showWordFeedbackDialog(
            index, result, calculator, content!!.sentence, getAudioPath(),
            AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH
        )
    }

	/**
	 * Without an icon URL the coach drawable is shown. The disabled chat icon is only the
	 * placeholder while loading.
	 */
	private fun loadQuestionIcon(imageView: ImageView) {
		val path = if (getQuestion() != null) getQuestion().iconId else ""
		val url = LessonArtFetcher().getUrlFromCharId(path)

		if (!StringUtils.isNullOrEmpty(url)) {
			ViewUtils.setGlideImage(
				this,
				imageView,
				Uri.parse(url),
				R.drawable.convo_chat_netral_icon_disabled
			)
		} else {
			imageView.setImageResource(R.drawable.coach)
		}
	}




    /**
     * A local profile picture takes precedence. Otherwise a Facebook user gets their profile
     * picture URL, and everyone else gets initials on an oval filled with colorRes.
     */
    private fun showUserAvatar(
        userProfileIcon: ImageView,
        userNameLayout: LinearLayout,
        userProfileText: TextView,
        colorRes: Int
    ) {
        val pref: Preference = GlobalContext.get(GlobalContext.PREFS)
        val profilePicHandler = ProfilePicHandler(this)
        val userProfile = pref.userProfile

        profilePicHandler.checkFetchStatus(pref)

        if (isProfilePictureDirectoryEmpty()) {
            if (userProfile != null && userProfile.userType == UserProfileType.FACEBOOK_USER) {
                val facebookUserProfile = userProfile as FacebookUserProfile
                val facebookUserProfileUrl = "http://=${facebookUserProfile.facebookId}/picture?type=large"

                profilePicHandler.checkFbProfilePicUploadStatus(pref, facebookUserProfileUrl)
                ViewUtils.setGlideRoundImage(
                    activity,
                    userProfileIcon,
                    Uri.parse(facebookUserProfileUrl),
                    R.drawable.profile_default_icon
                )
            } else {
                val drawable = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(this@VideoConvoGameScreen, colorRes))
                }

                userProfileText.text = getInitials(userProfile?.username)
                userNameLayout.background = drawable
                userProfileIcon.visibility = View.GONE
                userNameLayout.visibility = View.VISIBLE
            }
        } else {
            // Uses the first file found in the profile picture directory.
            val file = File(AppDirectoryPath.PROFILE_PICTURE_PATH).listFiles()!![0]
            val profileUri = Uri.parse("file://" + file.absolutePath)

            ViewUtils.setGlideRoundImage(
                activity,
                userProfileIcon,
                profileUri,
                R.drawable.profile_default_icon
            )
        }
    }
}
