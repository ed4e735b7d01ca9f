/*
 * Shows one of two word bank lists, either mastered or needing work, picked by the
 * "word.bank.master" intent extra. The list holds learned exercises taken from the learning engine
 * found in GlobalContext. Each load swaps the screen between a list state and an empty state, and
 * the list state builds an inner adapter that colours each phrase by its phoneme or stress scores.
 * Row taps come back through ClickListeners into the activity. The activity then either binds a
 * WordBankReviewHelper in GlobalContext and starts its first exercise, or shows the unlock-pro
 * popup. The sound player is stopped on back and on destroy.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.learning.LearningEngine
import us.brinonex.elsa.learning.model.LearnedExercise
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro
import us.brinonex.elsa.screens.home.fragment.progress.WordBankReviewExercisesGenerator
import us.brinonex.elsa.screens.home.fragment.progress.WordBankReviewHelper
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.IconUtils
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Screen for one word bank category. Every piece of per-screen state below is driven by the
 * mastered flag and the current exercises list.
 */
class WordBankListScreenActivity : ScreenBase() {

    private var recyclerView: RecyclerView? = null
    private var backButton: ImageView? = null
    private var phrasesCountText: TextView? = null
    private var scoreLayout: LinearLayout? = null
    private var headerImage: ImageView? = null
    private var titleText: TextView? = null
    private var adapter: WordBankPhrasesListAdapter? = null
    /**
     * Read once in onCreate, with false as the default. It picks the engine category, the header
     * texts and icon, the empty-state text, the analytics label and the flag handed to review
     * helpers.
     */
    private var mastered = false
    private var reviewButton: TextView? = null
    private var soundPlayer: SoundPlayer? = null
    private var descText: TextView? = null
    private var noListLayout: LinearLayout? = null
    private var noListText: TextView? = null
    private var contentLoadingAnimation: View? = null
    private var appBar: AppBarLayout? = null
    /**
     * Size multiplier for stressed syllables in word-stress rows, so a marked span is drawn at 1.5
     * times the normal text size.
     */
    private val relativeSizeScale = 1.5F
    /**
     * Replaced on every loadExercises call, and becomes an empty list when no learning engine is
     * bound. The adapter, the review generators and the analytics count all read this field.
     */
    private var exercises: MutableList<LearnedExercise> = mutableListOf()

    override fun getScreenIdentifier(): String = "Word Bank Word List"

    override fun onDestroy() {
        // Stops any phrase audio still playing before the activity is torn down.
        soundPlayer?.onStop()
        super.onDestroy()
    }

    override fun onBackPressed() {
        soundPlayer?.onStop()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_list_word_bank_screen_activity)
        // Must be read before the lines below, because they choose texts and icons from it.
        mastered = intent.getBooleanExtra("word.bank.master", false)
        soundPlayer = SoundPlayer(this)
        recyclerView = findViewById(R.id.rv_phrase_word_list)
        scoreLayout = findViewById(R.id.ll_phrase_score)
        phrasesCountText = findViewById(R.id.tv_phrases_count)
        headerImage = findViewById(R.id.iv_header)
        titleText = findViewById(R.id.tv_title)
        descText = findViewById(R.id.tv_desc)
        noListLayout = findViewById(R.id.ll_no_list)
        noListText = findViewById(R.id.tv_no_list)
        contentLoadingAnimation = findViewById(R.id.content_loading_animation)
        descText?.text = getString(if (mastered) R.string.master_desc else R.string.improve_desc)
        headerImage?.setImageResource(
            if (mastered) R.drawable.word_bank_master_green_ic
            else R.drawable.word_bank_improve_red_ic
        )
        titleText?.text = getString(if (mastered) R.string.mastered_words else R.string.difficult_words)
        backButton = findViewById(R.id.iv_back)
        reviewButton = findViewById(R.id.review_button)
        appBar = findViewById(R.id.app_bar)
        // The app bar must sit in a CoordinatorLayout, because this cast is non-null and fails for
        // any other parent params.
        val params = appBar?.layoutParams as CoordinatorLayout.LayoutParams
        // Creates a behaviour when the layout declares none, so that the drag callback below
        // always has something to attach to.
        if (params.behavior == null) {
            params.behavior = AppBarLayout.Behavior()
        }
        val behavior = params.behavior
        if (behavior != null) {
            (behavior as AppBarLayout.Behavior).setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                // The app bar cannot be dragged by touch
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return false
                }
            })
        }
        backButton?.setOnClickListener {
            finish()
        }
        loadExercises()

        reviewButton?.setOnClickListener {
            // Passing -1 makes logAnalyticsEvent leave out the "Phrases" count for this event.
            logAnalyticsEvent(AnalyticsEvent.WORD_BANK_REVIEW_BUTTON_SHOWN, -1)
            startReview()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Each time the activity returns to the front, the app bar is expanded again and the list
        // is reloaded from the engine's current data.
        appBar?.setExpanded(true)
        loadExercises()
    }

    private fun loadExercises() {
        val learningEngine = GlobalContext.get<LearningEngine>(GlobalContext.LEARNING_ENGINE)
        // A missing engine falls through to an empty list, which puts the screen in the empty
        // state below.
        exercises = learningEngine?.getExercises(
                if (mastered) {
                    LearningEngine.LearnedCategory.MASTERED
                } else {
                    LearningEngine.LearnedCategory.NEEDED_WORK
                }
        ) ?: mutableListOf()
        // A non-empty list builds a fresh adapter on every load. An empty list hides the list,
        // score row, review button and description, and shows category-specific empty text.
        if (exercises.size != 0) {
            recyclerView?.visibility = View.VISIBLE
            noListLayout?.visibility = View.GONE
            scoreLayout?.visibility = View.VISIBLE
            setupRecyclerView()
            reviewButton?.visibility = View.VISIBLE
            descText?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.GONE
            noListLayout?.visibility = View.VISIBLE
            noListText?.text = getString(if (mastered) R.string.empty_master_words_desc else R.string.difficult_empty_words_desc)
            scoreLayout?.visibility = View.GONE
            reviewButton?.visibility = View.GONE
            descText?.visibility = View.GONE
        }

        // Logged in both branches, so an empty category reports a count of 0.
        logAnalyticsEvent(AnalyticsEvent.WORD_BANK_WORD_LIST_SHOWN, exercises.size)
    }

    /**
     * The exercises parameter is a count, and -1 means the count is omitted. Nothing is recorded
     * when no analytics tracker is bound.
     */
    private fun logAnalyticsEvent(event: AnalyticsEvent, exercises: Int) {
        val tracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
        if (tracker != null) {
            val params = HashMap<String, Any>()
            if (exercises != -1) {
                params["Phrases"] = exercises
            }
            params["Word Bank List"] =
                    if (mastered) "Words Mastered" else "Difficult Words"
            tracker.recordEventWithParams(event, params)
        }
    }

    private fun setupRecyclerView() {
        // The label is the phrases string, then ": ", then the list size. For 5 exercises the
        // suffix is ": 5".
        phrasesCountText?.text = getString(R.string.phrases) + ": " + exercises.size
        adapter = WordBankPhrasesListAdapter(exercises, object : ClickListeners {
            override fun onAudioClick(audioPath: String?) {
                soundPlayer?.playSound(audioPath, true, null)
            }

            override fun onLessonClick(position: Int) {
                // The generator is rebuilt from the current list on each tap, and the row position
                // selects where the exercises start.
                val exercisesGenerator = WordBankReviewExercisesGenerator(exercises)
                val listExercises = exercisesGenerator.getExercisesFromPosition(position)
                // Stops when the generator yields null or nothing for that position, so no helper
                // is bound.
                if (listExercises == null || (listExercises.isNotEmpty() == true).not()) {
                    return
                }
                // The helper receives the result of a second call for the same position, with
                // false where startReview passes true, plus the mastered flag and the loading
                // view. It is bound under WORD_BANK_REVIEW_HELPER before the first exercise
                // starts.
                val reviewHelper = WordBankReviewHelper(exercisesGenerator.getExercisesFromPosition(position), false, mastered, contentLoadingAnimation)
                GlobalContext.bind(GlobalContext.WORD_BANK_REVIEW_HELPER, reviewHelper)
                reviewHelper.startFirstExercise(this@WordBankListScreenActivity)
            }

            override fun onLockLessonClick(position: Int) {
                // Tapping a locked row opens the same unlock-pro popup that startReview uses.
                val popup = PopupConfirmUnlockPro(this@WordBankListScreenActivity, GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER), "Word Bank Word List", PopupConfirmUnlockPro.TYPE.NORMAL)
                popup.showConfirmUnlockPro()
            }
        })
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = adapter
    }

    /**
     * A non-empty review list starts a review helper, passing true. A null or empty review list
     * while exercises exist shows the unlock-pro popup instead. With no exercises at all, nothing
     * happens.
     */
    private fun startReview() {
        val exercisesGenerator = WordBankReviewExercisesGenerator(exercises)
        val reviewList = exercisesGenerator.reviewList
        if (reviewList != null && (reviewList.isNotEmpty() == true)) {
            val reviewHelper = WordBankReviewHelper(exercisesGenerator.reviewList, true, mastered, contentLoadingAnimation)
            GlobalContext.bind(GlobalContext.WORD_BANK_REVIEW_HELPER, reviewHelper)
            reviewHelper.startFirstExercise(this)
        } else if (exercises.isNotEmpty()) {
            val popup = PopupConfirmUnlockPro(this@WordBankListScreenActivity, GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER), "Word Bank Word List", PopupConfirmUnlockPro.TYPE.NORMAL)
            popup.showConfirmUnlockPro()
        }
    }

    /**
     * Callbacks the activity hands to the adapter, so that rows never start audio, lessons or
     * popups themselves.
     */
    interface ClickListeners {
        fun onAudioClick(audioPath: String?)
        fun onLessonClick(position: Int)
        fun onLockLessonClick(position: Int)
    }

    /**
     * Keeps the list reference it is given. loadExercises replaces the activity field and builds a
     * new adapter rather than changing this one.
     */
    inner class WordBankPhrasesListAdapter(summeryExercise: List<LearnedExercise>, private val listeners: ClickListeners) : RecyclerView.Adapter<WordBankPhrasesListAdapter.PhraseHolder>() {
        private val exercises: List<LearnedExercise>? = summeryExercise

        inner class PhraseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val audioButton: ImageView? = itemView.findViewById(R.id.audio_button)
            val gameTypeButton: ImageView? = itemView.findViewById(R.id.game_button)
            val phraseText: TextView? = itemView.findViewById(R.id.phrase_text)
            val scoreText: TextView? = itemView.findViewById(R.id.score_percentage)
            val llTry: LinearLayout? = itemView.findViewById(R.id.ll_try)
            val ivExpand: ImageView? = itemView.findViewById(R.id.iv_expand)
            val tvFirstTryValue: TextView? = itemView.findViewById(R.id.tv_first_try_value)
            val tvLatestTryValue: TextView? = itemView.findViewById(R.id.tv_latest_try_value)
            val tvTranslations: TextView? = itemView.findViewById(R.id.tv_translations)
            val llPhrase: LinearLayout? = itemView.findViewById(R.id.ll_phrase)
            val tvNumberOfTryValue: TextView? = itemView.findViewById(R.id.tv_number_of_try_value)
        }

        /**
         * A null list counts as no rows.
         */
        override fun getItemCount() = exercises?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhraseHolder {
            val view = LayoutInflater.from(this@WordBankListScreenActivity).inflate(R.layout.word_bank_phrases_list_item_layout, parent, false)
            return PhraseHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: PhraseHolder, position: Int) {
            val exercise = exercises?.get(position)
            holder.phraseText?.text =
                    if (exercise?.gameType == GameType.WORD_STRESS.gameType) {
                        buildStressSpannable(exercise?.stressMarkers, exercise?.exercise) ?: exercise?.exercise
                    } else {
                        buildPhraseSpannable(exercise)
                    }

            holder.scoreText?.text = "${exercise?.latestScore}%"
            holder.tvFirstTryValue?.text = "${exercise?.initialScore}%"
            holder.tvLatestTryValue?.text = "${exercise?.latestScore}%"
            holder.gameTypeButton?.setImageResource(IconUtils().getIconByGameType(exercise?.gameType ?: ""))
            holder.tvTranslations?.text = exercise?.translation
            // The translation line is hidden when the translation is null or empty.
            holder.tvTranslations?.visibility = if (StringUtils.isNullOrEmpty((holder.tvTranslations?.text ?: "").toString())) View.GONE else View.VISIBLE

            // A negative try count is shown as "0", so -1 displays "0" while 3 displays "3".
            holder.tvNumberOfTryValue?.text = if ((exercise?.numberOfTry ?: 0) < 0) "0" else "${exercise?.numberOfTry}"
            // Holders are recycled, so every bind starts collapsed with a white background,
            // whatever state the previous row left behind.
            holder.llTry?.visibility = View.GONE
            holder.itemView.setBackgroundColor(ContextCompat.getColor(this@WordBankListScreenActivity, R.color.white))
            // An unlocked row's arrow toggles the try-details panel, the arrow direction and the
            // highlight background together. A locked row shows a lock icon with a smaller top
            // padding and opens the popup.
            if (exercise?.isUnlocked == true) {
                holder.ivExpand?.setPadding(dpToPx(12F), dpToPx(12F), dpToPx(12F), dpToPx(12F))
                holder.ivExpand?.setImageResource(R.drawable.black_down_arrow_ic)
                holder.ivExpand?.setOnClickListener {
                    if (holder.llTry?.visibility == View.VISIBLE) {
                        holder.ivExpand?.setImageResource(R.drawable.black_down_arrow_ic)
                        holder.itemView?.setBackgroundColor(ContextCompat.getColor(this@WordBankListScreenActivity, R.color.white))
                        holder.llTry?.visibility = View.GONE
                    } else {
                        holder.ivExpand?.setImageResource(R.drawable.black_up_arrow_ic)
                        holder.itemView?.setBackgroundColor(ContextCompat.getColor(this@WordBankListScreenActivity, R.color.custom_list_lists_bg_color))
                        holder.llTry?.visibility = View.VISIBLE
                    }
                }
            } else {
                holder.ivExpand?.setPadding(dpToPx(12F), dpToPx(4F), dpToPx(12F), dpToPx(12F))
                holder.ivExpand?.setImageResource(R.drawable.lesson_locked_icon_v2)
                holder.ivExpand?.setOnClickListener {
                    listeners.onLockLessonClick(position)
                }
            }

            // A gray speaker marks rows with no sound path, and tapping it then does nothing.
            holder.audioButton?.setImageResource(if (StringUtils.isNullOrEmpty(exercise?.elsaSoundPath)) R.drawable.speak_icon_gray else R.drawable.custom_list_audio_button_icon)
            holder.audioButton?.setOnClickListener {
                if (!StringUtils.isNullOrEmpty(exercise?.elsaSoundPath)) {
                    listeners.onAudioClick(exercise?.elsaSoundPath)
                }
            }
            // Uses the exercise and position captured at bind time. A null or locked exercise
            // routes to the unlock popup.
            holder.llPhrase?.setOnClickListener {
                if (exercise != null && exercise.isUnlocked) {
                    listeners.onLessonClick(position)
                } else {
                    listeners.onLockLessonClick(position)
                }
            }
        }

        private fun dpToPx(dp: Float): Int {
            // Converts with ViewUtils and truncates the float result toward zero.
            return ViewUtils.convertDpToPixel(dp, this@WordBankListScreenActivity).toInt()
        }

        /**
         * Returns an empty spannable for null or empty text and the plain text when there are no
         * phonemes. Otherwise it colours each scored phoneme span.
         */
        private fun buildPhraseSpannable(exercise: LearnedExercise?): Spannable? {
            val text = exercise?.exercise
            if (StringUtils.isNullOrEmpty(text)) {
                return SpannableString("")
            }
            val spannable = SpannableString(text)
            if (ListUtils.isNullOrEmpty(exercise?.phonemes)) {
                return spannable
            }
            val phonemeList: MutableList<Phoneme> = exercise?.phonemes ?: mutableListOf()
            for (phoneme in phonemeList) {
                // Score types are compared by enum name, and phonemes without a score keep the
                // default text colour.
                if (StringUtils.equals(phoneme.scoreType.name, PhonemeScoreType.NO_SCORE.name)) {
                    continue
                }
                // NORMAL maps to green and WARNING to the almost colour. Any other scored type is
                // drawn red.
                val color = when {
                    StringUtils.equals(phoneme.scoreType.name, PhonemeScoreType.NORMAL.name) -> {
                        ContextCompat.getColor(this@WordBankListScreenActivity, R.color.darker_green)
                    }
                    StringUtils.equals(phoneme.scoreType.name, PhonemeScoreType.WARNING.name) -> {
                        ContextCompat.getColor(this@WordBankListScreenActivity, R.color.color_speak_almost_dark)
                    }
                    else -> {
                        ContextCompat.getColor(this@WordBankListScreenActivity, R.color.red)
                    }
                }
                // endIndex is inclusive, so 1 is added and the result is clamped to the text
                // length. For "cat", a phoneme spanning 1..2 gives end 3, and an endIndex of 5 is
                // also clamped to 3. startIndex is not clamped.
                val end = if (phoneme.endIndex + 1 > text!!.length) text.length else phoneme.endIndex + 1
                spannable.setSpan(ForegroundColorSpan(color), phoneme.startIndex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannable
        }

        /**
         * Returns null when there are no markers, which lets the caller fall back to the raw
         * exercise text.
         */
        private fun buildStressSpannable(markers: List<WordStressMarker>?, text: String?): SpannableString? {
            if (markers == null || markers.isEmpty()) return null
            val spannable = SpannableString(text)
            for (marker in markers) {
                var start = 0
                var end = 0
                // If reading the indices throws, start and end stay 0 and the span set below is
                // empty.
                try {
                    start = marker.startIndex
                    end = marker.endIndex + 1
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Unlike phoneme spans, an out-of-range marker is skipped rather than clamped. In
                // a 6-character word, endIndex 6 gives end 7, and that marker is dropped.
                if (end > spannable.length) continue
                // Every stressed span is enlarged, whether or not it has a score.
                spannable.setSpan(RelativeSizeSpan(relativeSizeScale), start, end, 0)
                val decisionScoreType = marker.decisionScoreType

                // Colour is only applied when a decision score exists. CORRECT maps to green,
                // WARNING to the almost colour, and any other value to red.
                decisionScoreType?.let {
                    val color = ContextCompat.getColor(this@WordBankListScreenActivity,
                            when (it) {
                                DecisionScoreType.CORRECT -> R.color.darker_green
                                DecisionScoreType.WARNING -> R.color.color_speak_almost_dark
                                else -> R.color.red
                            }
                    )
                    spannable.setSpan(ForegroundColorSpan(color), start, end, 0)
                }
                // Each in-range marker span is also bolded, even when it has no score colour.
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannable
        }
    }
}
