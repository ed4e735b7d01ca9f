package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import us.brinonex.elsa.R
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.helper.ProfilePicHandler
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.utils.StringUtils

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {

    companion object

    private lateinit var menuBarIcon: ImageView
    private lateinit var chatMessagePart1: TextViewWithImages
    private lateinit var overlayLayout: RelativeLayout
    private var autoPlayEnabled = false
    private var isAnswerPhase = false
    private var hasMoreTurns = false

    private var feedbackEnabled = false
    private lateinit var resultLayout: RelativeLayout
    private lateinit var avatarIcon: ImageView
    private var currentExerciseIndex = -1
    private var isAutoPlayEnabled = true
    /**
     * Adapter for the conversation playback list. Questions and the user's scored answers are
     * shown as alternating rows from videoConvoChatModeList.
     */
    inner class PlayBackViewAdapter(
        val videoConvoChatModeList: List<VideoConvoModelGenerator.VideoConvoChatModel>,
        private val resultHandler: ProfilePicHandler,
        private val avatarBgColors: List<Int>,
        val randomColor: Int?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // 0: question turn, 1: user answer turn
        override fun getItemViewType(position: Int): Int {
            // Rows alternate by parity: even positions are question turns and odd positions are
            // the user's answers, so position 3 binds as an answer. The list must keep that order
            // or rows get the wrong holder.
            return if (position % 2 == 0) {
                0
            } else {
                1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> {
                    val view = inflater.inflate(R.layout.layout_video_convo_bot_question_item, parent, false)
                    return QuestionViewHolder(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.layout_video_convo_bot_answer_item, parent, false)
                    return chatViewHolder(view)
                }
            }
        }

        override fun getItemCount(): Int {
            return videoConvoChatModeList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is QuestionViewHolder -> holder.bind(position)
                is chatViewHolder -> holder.bind(position)
            }
        }

        /**
         * Holder for a user answer row: the sentence with score highlights, translation, the score
         * badge, and buttons for reference audio, the user's own recording and bookmarking.
         */
        private inner class chatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val answerFaceIcon: ImageView = itemView.findViewById(R.id.answer_face_icon)
            private val nameLettersLayout: LinearLayout = itemView.findViewById(R.id.name_letters_layout)
            private val nameLettersText: TextView = itemView.findViewById(R.id.name_letters_text)
            private val answerText: TextView = itemView.findViewById(R.id.answer_text)
            private val translationText: TextView = itemView.findViewById(R.id.translation_text)
            private val translationButton: TextView = itemView.findViewById(R.id.translation_button)
            private val answerSpeakerButton: ImageView = itemView.findViewById(R.id.answer_speaker_button)
            private val answerEarButton: ImageView = itemView.findViewById(R.id.answer_ear_button)
            private val favIcon: ImageView = itemView.findViewById(R.id.fav_icon)
            private val scorePercentageProgressLayout: LinearLayout = itemView.findViewById(R.id.score_percentage_progress_layout)
            private val scorePercentageProgress: CircularProgressBarRoundedCorners = itemView.findViewById(R.id.score_percentage_progress)
            private val scorePercentageText: TextView = itemView.findViewById(R.id.score_percentage_text)
            private val rootLayout: RelativeLayout = itemView.findViewById(R.id.rl_root)

            fun bind(position: Int) {
                val chatModel = videoConvoChatModeList[position]

                styleProgressBar(scorePercentageProgress)
                // randomColor is force-unwrapped, so binding any answer row throws if the adapter
                // was built with a null color.
                showUserAvatar(answerFaceIcon, nameLettersLayout, nameLettersText, randomColor!!)

                // Play back page.
                if (feedbackEnabled){
                    answerText.text = chatModel.speakingContent?.sentence
                } else {
                    applySentenceHighlights(answerText,chatModel.resultEntry?.scoreCalculator,chatModel.resultEntry?.recorderResult,chatModel.speakingContent)
                }
                translationText.text = chatModel.resultEntry?.translation
                // The translation button is hidden when the translation is null or empty, so the
                // toggle never opens an empty text.
                translationButton.visibility = if (StringUtils.isNullOrEmpty(chatModel.resultEntry?.translation)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                // One tap shows the translation and relabels the button as close; the next tap
                // hides it and restores the label.
                translationButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (translationText.visibility == View.GONE) {
                            translationText.visibility = View.VISIBLE
                            translationButton.setText(R.string.convo_v2_close)
                        } else {
                            translationText.visibility = View.GONE
                            translationButton.setText(R.string.d0_translation)
                        }
                    }
                })

                answerSpeakerButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // All three playback handlers keep the same order: reset first, then store
                        // the tapped row's position in currentExerciseIndex, then start audio, so
                        // playback acts on this turn.
                        resetPlaybackState()
                        currentExerciseIndex = position

                        playResultAudio(fromAnswer = true)
                    }
                })

                val answerPath = chatModel.resultEntry?.userAnswerAudioResPath ?: ""
                val file = File(answerPath)
                // The ear button appears only when a recorded answer file exists on disk; a
                // missing path or a deleted recording hides it.
                answerEarButton.visibility = if (file.exists()) View.VISIBLE else View.GONE
                answerEarButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        resetPlaybackState()
                        currentExerciseIndex = position
                        startPlayback()
                    }
                })

                favIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Bookmarking is offered only once hasMoreTurns is false; earlier taps do
                        // nothing.
                        if (!hasMoreTurns) {
                            showBookmarkDialog(chatModel.exerciseIndex,chatModel.speakingContent)
                        }
                    }
                })

                // The score badge shows only when feedbackEnabled is false, matching the
                // highlighted sentence above. In feedback mode the plain sentence is shown without
                // a score.
                if (!feedbackEnabled) {
                    scorePercentageProgressLayout.visibility = View.VISIBLE
                    showScorePercentage(chatModel.resultEntry?.recorderResult, chatModel.resultEntry?.scoreCalculator ?: null, scorePercentageText, scorePercentageProgress, scorePercentageProgressLayout)
                } else {
                    scorePercentageProgressLayout.visibility = View.GONE
                }

                scorePercentageProgressLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        showExtendedScore(chatModel.resultEntry?.recorderResult, chatModel.resultEntry?.scoreCalculator ?: null, chatModel.speakingContent)
                    }
                })

                answerText.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        // Word touches are handled only on the scored view. Returning false leaves
                        // the event unconsumed, so the text view still gets its normal touch
                        // handling.
                        if (!feedbackEnabled && event != null ) {
                            handleWordTouch(event, chatModel.resultEntry?.recorderResult, chatModel.resultEntry?.scoreCalculator, chatModel.speakingContent, answerText)
                        }
                        return false
                    }
                })

                // Only the last row gets 140 dp of bottom padding. The else branch resets it
                // because holders are recycled and would otherwise carry the padding to other
                // rows.
                if (position == videoConvoChatModeList.size - 1) {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(140f))
                } else {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(0f))
                }
            }

            fun getTranslationText(): TextView {
                return translationText
            }

            fun getTranslationButton(): TextView {
                return translationButton
            }

            fun getAnswerText(): TextView {
                return answerText
            }

        }

        /**
         * Holder for a question row: the question sentence, its localized translation, and a face
         * that replays the question turn.
         */
        private inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val questionFaceIcon: ImageView = itemView.findViewById(R.id.question_face_icon)
            private val questionSpeakerButton: ImageView = itemView.findViewById(R.id.question_speaker_button)
            private val questionFaceLayout: RelativeLayout = itemView.findViewById(R.id.question_face_layout)
            private val questionText: TextView = itemView.findViewById(R.id.question_text)
            private val translationText: TextView = itemView.findViewById(R.id.translation_text)
            private val translationButton: TextView = itemView.findViewById(R.id.translation_button)
            private val rootLayout: RelativeLayout = itemView.findViewById(R.id.rl_root)

            fun bind(position: Int) {
                val chatModel = videoConvoChatModeList[position]
                loadQuestionIcon(questionFaceIcon)

                questionFaceLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Tapping a question face turns auto play off before replaying that turn.
                        isAutoPlayEnabled = false
                        resetPlaybackState()
                        currentExerciseIndex = position
                        playQuestionTurn()
                    }
                })

                questionText.text = chatModel.conversationContent?.sentence
                val translation = getLocalizedDescription(chatModel.conversationContent?.sentenceI18n)
                // A missing localized translation becomes empty text, and the button below is
                // hidden for it.
                translationText.text = translation ?: ""
                translationButton.visibility = if (StringUtils.isNullOrEmpty(translation)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                translationButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (translationText.visibility == View.GONE) {
                            translationText.visibility = View.VISIBLE
                            translationButton.setText(R.string.convo_v2_close)
                        } else {
                            translationText.visibility = View.GONE
                            translationButton.setText(R.string.d0_translation)
                        }
                    }
                })

                // Same last-row padding rule as the answer row, reset for recycled holders.
                if (position == videoConvoChatModeList.size - 1) {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(140f))
                } else {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(0f))
                }
            }

            fun getTranslationText(): TextView {
                return translationText
            }

            fun getTranslationButton(): TextView {
                return translationButton
            }
        }
    }
}
