/*
 * Builds the summary shown after a word bank review session. onCreate reads the review helper and
 * learning engine from GlobalContext and sorts the session's finished exercises into mastered and
 * difficult groups. It fills a RecyclerView with a header and rows for each group that has words,
 * and sets the two count labels. It records a summary analytics event and wires the bottom action
 * either to close the screen or to start another review. Starting another review binds a new
 * helper in GlobalContext, replacing the one this screen read.
 */
package us.brinonex.elsa.screens.home

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.learning.LearningEngine
import us.brinonex.elsa.learning.model.LearnedExercise
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.adapters.ReviewSummaryAdapter
import us.brinonex.elsa.screens.home.fragment.progress.WordBankReviewExercisesGenerator
import us.brinonex.elsa.screens.home.fragment.progress.WordBankReviewHelper
import us.brinonex.elsa.screens.home.model.ItemType
import us.brinonex.elsa.screens.home.model.ReviewExerciseData
import us.brinonex.elsa.screens.home.model.ReviewSummaryItem
import us.brinonex.elsa.utils.StringUtils

class ReviewSummaryScreen : ScreenBase() {

    private var contentLoadingAnimation: View? = null
    private var masteredTextView: TextView? = null
    private var difficultTextView: TextView? = null
    private var closeButton: ImageView? = null
    /**
     * Exercises finished in the previous session, filled in onCreate from the helper; stays empty
     * when no helper is bound.
     */
    private var reviewExercises: List<ReviewExerciseData> = ArrayList()

    override fun getScreenIdentifier(): String {
        return "Event Word List Review Screen"
    }

    /**
     * Sends a single event built from a params map; nothing is sent when no tracker is bound. A
     * count of -1 means leave that key out, and the session-end flag is only added together with
     * the mastered count. Example: (true, 3, 2, false) gives Words Mastered=3, Review Session
     * End=false, Difficult Words=2, Word Bank List="Words Mastered". The click path passes -1 for
     * both counts, so it sends only the list label.
     */
    private fun recordSummaryEvent(eventType: AnalyticsEvent, isMasteredBadgeUnlocked: Boolean, masteredWords: Int, difficultWords: Int, reviewEnded: Boolean) {
        val tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) as AnalyticsTracker?
        if (tracker != null) {
            val event = HashMap<String, Any>()
            if (masteredWords != -1) {
                event["Words Mastered"] = masteredWords
                event["Review Session End"] = reviewEnded
            }
            if (difficultWords != -1) {
                event["Difficult Words"] = difficultWords
            }
            event["Word Bank List"] = if (isMasteredBadgeUnlocked) "Words Mastered" else "Difficult Words"
            tracker.recordEventWithParams(eventType, event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.review_summary_screen_layout)

        contentLoadingAnimation = findViewById(R.id.content_loading_animation)
        masteredTextView = findViewById(R.id.tv_mastered)
        difficultTextView = findViewById(R.id.tv_difficult)
        closeButton = findViewById(R.id.close_button)

        val masteredCountText: TextView = findViewById(R.id.mastered_words_count_text)
        val difficultCountText: TextView = findViewById(R.id.difficult_words_count_text)
        val reviewedWordsListView: RecyclerView = findViewById(R.id.learned_exercises_list_view)
        val reviewMoreWordsText: TextView = findViewById(R.id.review_more_words)

        // Set layout manager for the RecyclerView.
        val layoutManager = LinearLayoutManager(this)
        reviewedWordsListView.layoutManager = layoutManager

        val globalWordBankReviewHelper = GlobalContext.get(GlobalContext.WORD_BANK_REVIEW_HELPER) as WordBankReviewHelper?
        val learningEngine = GlobalContext.get(GlobalContext.LEARNING_ENGINE) as LearningEngine?
        var reviewMoreWordsList: List<LearnedExercise>? = null

        // When no learning engine is bound, the bottom text keeps its layout text and gets no
        // click listener.
        if (learningEngine != null) {
            // Picks the same list type as the session just finished; a missing helper also falls
            // through to NEEDED_WORK.
            val category = if (globalWordBankReviewHelper != null && globalWordBankReviewHelper.isMastered()) {
                LearningEngine.LearnedCategory.MASTERED
            } else {
                LearningEngine.LearnedCategory.NEEDED_WORK
            }
            reviewMoreWordsList = learningEngine.getExercises(category) ?: ArrayList()
            // Without a bound helper the list is emptied, so the bottom text becomes Done even if
            // the engine returned exercises.
            reviewMoreWordsList = if (globalWordBankReviewHelper != null) {
                // Get the unlocked words from the list.
                WordBankReviewExercisesGenerator(null).getUnlockedExercise(reviewMoreWordsList)
            } else {
                ArrayList()
            }
            // If the review more words list is empty, show the done button.
            if (reviewMoreWordsList.isNullOrEmpty()) {
                reviewMoreWordsText.text = getString(R.string.done)
                reviewMoreWordsText.setOnClickListener { finish() }
            } else {
                // Show review more words option.
                reviewMoreWordsText.text = getString(R.string.review_more_words)

                // Start another review with the remaining words.
                reviewMoreWordsText.setOnClickListener {
                    // A fresh generator is built from the captured list on every click.
                    val reviewGenerator = WordBankReviewExercisesGenerator(reviewMoreWordsList)
                    val reviewList = reviewGenerator.getReviewList()
                    // An empty review list makes the click do nothing, so no helper is bound and
                    // no exercise starts.
                    if (reviewList == null || reviewList.isEmpty()) {
                        return@setOnClickListener
                    }

                    val isMastered = globalWordBankReviewHelper?.isMastered() ?: false
                    // The new helper keeps the previous mastered flag, so the next session reviews
                    // the same list type.
                    val reviewHelper = WordBankReviewHelper(reviewGenerator.getReviewList(), true, isMastered, contentLoadingAnimation)
                    // Replaces the global helper for later screens; globalWordBankReviewHelper in
                    // this lambda still refers to the old helper read in onCreate.
                    GlobalContext.bind(GlobalContext.WORD_BANK_REVIEW_HELPER, reviewHelper)

                    // Start the first review exercise
                    reviewHelper.startFirstExercise(this@ReviewSummaryScreen, false)

                    // Capture analytics event for the review summary.
                    recordSummaryEvent(AnalyticsEvent.WORD_BANK_REVIEW_SUMMARY_SHOWN, globalWordBankReviewHelper?.isMastered()
                        ?: false, -1, -1, false)
                }
            }
        }


        // Exercises finished in the last review session.
        reviewExercises = globalWordBankReviewHelper?.getFinishedData() ?: ArrayList()

        // Get the review summary items list.
        val items = mutableListOf<ReviewSummaryItem>()

        val masteredWords = mutableListOf<LearnedExercise>()
        val difficultWords = mutableListOf<LearnedExercise>()

        // Only isMastered() == true counts as mastered, so a null result lands in the difficult
        // group. Entries without a latest exercise are dropped, so the two counts can add up to
        // less than reviewExercises.size.
        reviewExercises.forEach {
            if (it.isMastered() == true) {
                val value = it.getLatestExercise()
                if (value != null) {
                    masteredWords.add(value)
                }
            } else {
                val value = it.getLatestExercise()
                if (value != null) {
                    difficultWords.add(value)
                }
            }
        }

        // The session-end flag comes from the helper's isFinished for the mastered count, and is
        // false when no helper is bound.
        recordSummaryEvent(AnalyticsEvent.WORD_BANK_REVIEW_SUMMARY_SHOWN, globalWordBankReviewHelper?.isMastered()
            ?: false, masteredWords.size, difficultWords.size, globalWordBankReviewHelper?.isFinished(masteredWords.size)
            ?: false)


        // Add mastered words list.
        if (masteredWords.size > 0) {
            masteredCountText.text = masteredWords.size.toString()
            masteredTextView?.text = StringUtils.changeWordString(masteredWords.size, getString(R.string.mastered_words))

            // The wording depends on whether difficult words remain. With 3 mastered and 2
            // difficult, the title uses the formatted "just mastered" string with "3" and the
            // header says great_work. With 3 mastered and 0 difficult, it uses the fixed "mastered
            // all" string and the header says amazing.
            val masteredWordsTitle: String = if (difficultWords.size > 0) {
                StringUtils.changeWordString(masteredWords.size, getString(R.string.you_just_mastered_words, masteredWords.size.toString()))
            } else {
                getString(R.string.you_mastered_all_words)
            }

            // Header for the mastered words.
            items.add(ReviewSummaryItem(ItemType.HEADER_TITLE,
            if (difficultWords.size > 0) getString(R.string.great_work)
            else getString(R.string.amazing), masteredWordsTitle, R.drawable.review_summary_header_image, null, null))
            // Only the first row of each group gets true for the last argument (i == 0).
            for (i in 0 until masteredWords.size) {
                val learnedExercise = masteredWords[i]
                items.add(ReviewSummaryItem(ItemType.LEARNED_EXERCISE, null, null, null, learnedExercise, i == 0))
            }
        } else {
            // The zero case still sets both labels, so the layout's default text is always
            // replaced.
            masteredCountText.text = "0"
            masteredTextView?.text = StringUtils.changeWordString(0, getString(R.string.mastered_words))
        }

        // Add difficult words list.
        if (difficultWords.size > 0) {
            // Unlike the mastered header, the difficult header carries no image.
            difficultCountText.text = difficultWords.size.toString()
            difficultTextView?.text = StringUtils.changeWordString(difficultWords.size, getString(R.string.difficult_words_remaining))
            val difficultWordsTitle: String = StringUtils.changeWordString(difficultWords.size, getString(R.string.you_still_have_dufficult_words, difficultWords.size.toString()))
            // Header for the difficult words.
            items.add(ReviewSummaryItem(ItemType.HEADER_TITLE, getString(R.string.keep_trying), difficultWordsTitle, null, null, null))

            // Add difficult words.
            for (i in 0 until difficultWords.size) {
                val learnedExercise = difficultWords[i]
                items.add(ReviewSummaryItem(ItemType.LEARNED_EXERCISE, null, null, null, learnedExercise, i == 0))
            }
        } else {
            difficultCountText.text = "0"
            difficultTextView?.text = StringUtils.changeWordString(0, getString(R.string.difficult_words_remaining))
        }

        // Set the data for the learned adapter list.
        reviewedWordsListView.adapter = ReviewSummaryAdapter(this, items)

        // Close button
        closeButton?.setOnClickListener { finish() }
    }
}
