/*
 * Shows a list of word-list exercise results after a game and reports how many were shown. On
 * creation it fills the title and button from intent extras and builds review entries from the
 * finished game held in GlobalContext. When the game gives no entries, it falls back to the
 * entries stored in preferences. The resulting list feeds a RecyclerView adapter, and an analytics
 * event then records the stored count against the displayed count.
 */
package us.brinonex.elsa.screens.home.word.list

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.game.FinishedGameData
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.prefs.helper.WordListDataPrefsHandler
import us.brinonex.elsa.prefs.model.WordListExerciseEntry
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.word.list.adapter.WordListReviewAdapter

class WordListReviewScreen : ScreenBase() {

    /**
     * Sends the result-screen event only when an analytics tracker is registered; with no tracker,
     * nothing is recorded.
     */
    private fun trackResultScreenShown(totalWordEntries: Int, size: Int) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        tracker?.let {
            val params = HashMap<String, Int>()
            params["Total Questions Played"] = totalWordEntries
            params["Questions Played"] = size
            tracker.recordEventWithParams(AnalyticsEvent.WORD_LIST_RESULT_SCREEN_SHOWN, params)
        }
    }

    override fun getScreenIdentifier(): String {
        return "Event Word List Review Screen"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.word_list_review)
        val tvReviewTitle = findViewById<TextView>(R.id.review_title)
        tvReviewTitle.text = intent.getStringExtra("word.list.review.title")

        val btnReview = findViewById<Button>(R.id.review_button)
        btnReview.text = intent.getStringExtra("word.list.review.button.text")
        btnReview.setOnClickListener { finish() }

        val game = GlobalContext.get<FinishedGameData>(GlobalContext.FINISHED_GAME_DATA)
        val prefs = GlobalContext.get<Preference>(GlobalContext.PREFS)
        // Uses the shared Preference's handler when one is registered, and otherwise builds a
        // handler over secure preferences for this screen.
        val wordListDataPrefsHandler = prefs?.wordListDataPrefsHandler ?: WordListDataPrefsHandler(Preference.getSecurePrefernces(this))

        val wordListReviewEntries = mutableListOf<WordListExerciseEntry>()

        // Each finished-game result becomes one review entry, copying the stream id, exercise id,
        // sentence, phonemes and user score in that order.
        if (game != null && !game.resultEntries.isEmpty()) {
            for (entry in game.resultEntries) {
                val streamId = entry.streamId
                val streamType = entry.exerciseId
                val unit = entry.streamSentence
                val phoneme = entry.resultPhonemes
                val score = entry.overallNativeScorePercentageUser
                wordListReviewEntries.add(WordListExerciseEntry(streamId, streamType, unit, phoneme, score))
            }
        }

        // Get all the word list data present in the shared prefs.
        val wordListEntries = wordListDataPrefsHandler.entries

        // Fall back to the stored entries when the finished game has none.
        if (wordListReviewEntries.isNullOrEmpty()) {
            // Game entries are copied first, so stored entries appear only when the game was
            // missing or had no results, and the two are never mixed.
            wordListReviewEntries.addAll(wordListDataPrefsHandler.entries)
        }

        val rvWordListReview = findViewById<RecyclerView>(R.id.rv_wordlist_review)
        val wordListReviewAdapter = WordListReviewAdapter(this, wordListReviewEntries)
        rvWordListReview.layoutManager = LinearLayoutManager(this)
        rvWordListReview.adapter = wordListReviewAdapter

        // For example, a game with 3 results and 10 stored entries reports 10 as the total and 3
        // as played; with no game, both values are 10.
        trackResultScreenShown(wordListEntries.size, wordListReviewEntries.size)
    }

}
