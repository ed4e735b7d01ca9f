/*
 * Shows a day-zero lesson list with at most one highlighted entry: the first unplayed lesson, or a
 * trailing assessment entry once every lesson is played. It also records shown and quit events
 * through FTUED0Helper. onCreate builds the helpers and calls updateScreen, and onRestart calls it
 * again in restart mode. updateScreen always rebuilds listData first, then either shows a timed
 * overlay or calls populateData, which binds the adapter, the progress bar image and the chat
 * message. listData and highlightedGameType are shared state that buildListData must refresh
 * before populateData, setBarImage, setChatMessage or findHighlight read them.
 */
package us.brinonex.elsa.screens.ftue.d0.regular

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.dialogs.SignUpScreenShowHelper
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper
import us.brinonex.elsa.utils.LocaleHelper

class D0RegularActivity : ScreenBase() {

    var ftueD0Helper: FTUED0Helper? = null
    var listView: RecyclerView? = null
    var listData: List<RegularListData>? = null
    lateinit var signUpScreenShowHelper: SignUpScreenShowHelper
    lateinit var selectedDisplayLanguageCode: String
    /**
     * Set true when the overlay is shown, and reset by populateData to the current completion
     * state, so a list that was already complete when populated never shows the overlay later.
     */
    var shownConfettiScreen: Boolean = false
    /**
     * Recomputed by each buildListData call and read by setChatMessage to pick the message text.
     */
    var highlightedGameType: GameType = GameType.PRONUNCIATION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.d0_v_regular_screen_activity)

        signUpScreenShowHelper = SignUpScreenShowHelper(this, GlobalContext.get(GlobalContext.PREFS))
        selectedDisplayLanguageCode = LocaleHelper.getSelectedDisplayLanguageCode(this)
        ftueD0Helper = FTUED0Helper(GlobalContext.get(GlobalContext.PREFS))

        listView = findViewById(R.id.rv_d0_game)
        val scrollView = findViewById<NestedScrollView>(R.id.ns_do)
        listView?.layoutManager = LinearLayoutManager(this)
        val closeIcon = findViewById<ImageView>(R.id.iv_close)
        closeIcon.setOnClickListener {
            quitScreen()
        }

        // The default isRestart of false means the first launch never shows the completion
        // overlay.
        updateScreen()

        //Scroll to the top.
        scrollView.post {
            scrollView.fling(0)
            scrollView.smoothScrollTo(0, 0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun updateScreen(isRestart: Boolean = false) {
        //Build the game list.
        listData = buildListData()

        // Only the restart path checks for completion, since lessons can only have been played
        // after the user returns to this screen.
        if (isRestart) {
            //Show the "Lessons Finished" screen once, when all lessons are completed.
            if (!shownConfettiScreen && areAllLessonsCompleted()) {
                val finishedScreen = findViewById<LinearLayout>(R.id.lessons_finished_screen)
                //Consume all the touches. i.e. no other views underneath should receive the touch event.
                finishedScreen.setOnTouchListener(TouchConsumer)

                //Show the "Lessons Finished" screen.
                finishedScreen.visibility = View.VISIBLE

                shownConfettiScreen = true

                //Track the event.
                ftueD0Helper?.trackUserExpFinishedEvent()

                //Update the flag.
                ftueD0Helper?.updateTodaysLessonsCompletedFlag(true)

                // Read before the delay, so the choice between finishing and repopulating uses the
                // state at the moment the overlay appeared.
                val assessmentTestPlayed = isAssessmentTestPlayed()

                val handler = Handler()
                // After 2300 ms, and only if the activity is still open, the overlay is hidden;
                // the screen closes if the assessment was played, otherwise the list is bound with
                // the assessment entry now highlighted.
                handler.postDelayed({
                    if (!isActivityClosed()) {
                        runOnUiThread {
                            //Hide the "Lessons Finished" confetti screen.
                            finishedScreen.visibility = View.GONE
                            //Refresh the game options.
                            if (assessmentTestPlayed) {
                                finish()
                            } else {
                                populateData()
                            }
                        }
                    }
                }, 2300)
            } else {
                // Reached when lessons remain unplayed or the overlay was already shown once.
                populateData()
            }
        } else {
            populateData()
        }
    }

    /**
     * Returns true for every event, so the overlay swallows all touches instead of passing them to
     * the list beneath it.
     */
    private object TouchConsumer : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * Picks the bar drawable from the highlighted item's index, using the three-slot set only for
     * a list of exactly three. For example, three played lessons plus an unplayed assessment give
     * size 4 and index 3, so d0_va_cta_4_bar is used. When nothing is highlighted, or the index is
     * 4 or higher, the image is left unchanged.
     */
    private fun setBarImage(listData: List<RegularListData>?) {
        val barImageView = findViewById<ImageView>(R.id.iv_bar)
        listData?.let {
            var i = 0
            for (data in it) {
                if (data.highlight) {
                    when (i) {
                        0 -> barImageView.setImageResource(if (it.size == 3) R.drawable.d0_d7_3_slots_bar_1 else R.drawable.d0_va_cta_1_bar)
                        1 -> barImageView.setImageResource(if (it.size == 3) R.drawable.d0_d7_3_slots_bar_2 else R.drawable.d0_va_cta_2_bar)
                        2 -> barImageView.setImageResource(if (it.size == 3) R.drawable.d0_d7_3_slots_bar_3 else R.drawable.d0_va_cta_3_bar)
                        3 -> barImageView.setImageResource(R.drawable.d0_va_cta_4_bar)
                    }
                }
                i++
            }
        }
    }

    /**
     * Assessment entries are ignored, so a played lesson list counts as complete even while the
     * assessment is unplayed; a null or empty list returns false.
     */
    private fun areAllLessonsCompleted(): Boolean {
        listData?.let {
            if (it.isNotEmpty()) {
                for (data in it) {
                    if (data.gameType != GameType.ASSESSMENT && !data.isPlayed) {
                        return false
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Highlights the first unplayed lesson only. For example, for lessons [played, unplayed,
     * unplayed], index 1 is highlighted and its type becomes highlightedGameType. The assessment
     * entry is appended only when the helper returns false, so a null helper adds none.
     */
    private fun buildListData(): MutableList<RegularListData> {
        val lessons = ftueD0Helper?.getAllLessons() ?: listOf()

        val list = mutableListOf<RegularListData>()

        var highlightSet = false
        for (it in lessons) {
            val highlight = !highlightSet && !it.isPlayed
            if (highlight) {
                highlightSet = true
                highlightedGameType = it.gameType
            }
            list.add(RegularListData(it.gameType, it.lessonId, it.moduleId, it.isPlayed, highlight, it.getTitleI18n(selectedDisplayLanguageCode)))
        }

        // Set even when no assessment entry gets appended, so the chat message still shows the
        // assessment text.
        if (!highlightSet) {
            highlightedGameType = GameType.ASSESSMENT
        }

        if (ftueD0Helper?.isAssessmentTestPlayed() == false) {
            // Highlighted only when no lesson took the highlight, which keeps at most one
            // highlighted entry in the list.
            list.add(RegularListData(GameType.ASSESSMENT, "assessment", "assessment", false, !highlightSet, getString(R.string.d0_find_your_pronunciation)))
        }

        return list
    }

    override fun onBackPressed() {
        quitScreen()
    }

    /**
     * Reports the highlighted type and its 1-based position before closing.
     */
    private fun quitScreen() {
        val itemInfo = findHighlight(listData)
        ftueD0Helper?.trackUserExpAction("Quit", itemInfo.first, itemInfo.second)
        finish()
    }

    override fun getScreenIdentifier() = "FTUE D0 Version A Screen"

    /**
     * Several game types share one message; any type not listed, including null, falls back to the
     * pronunciation text.
     */
    private fun setChatMessage() {
        val textView = findViewById<TextView>(R.id.chat_message)

        when (highlightedGameType) {
            GameType.PRONUNCIATION -> {
                textView.text = getString(R.string.d0_version_a_pronunciation_message)
            }
            GameType.PRONUNCIATION_LINKAGE -> {
                textView.text = getString(R.string.d0_version_a_pronunciation_message)
            }
            GameType.WORD_STRESS -> {
                textView.text = getString(R.string.d0_version_a_stress_message)
            }
            GameType.SENTENCE_STRESS -> {
                textView.text = getString(R.string.d0_version_a_intonation_message)
            }
            GameType.LISTEN_AUDIO2TEXT -> {
                textView.text = getString(R.string.d0_version_a_listening_message)
            }
            GameType.LISTEN_TEXT2AUDIO -> {
                textView.text = getString(R.string.d0_version_a_listening_message)
            }
            GameType.CONVERSATION -> {
                textView.text = getString(R.string.d0_version_a_conversation_message)
            }
            GameType.VIDEO_CONVERSATION -> {
                textView.text = getString(R.string.d0_version_a_conversation_message)
            }
            GameType.CONVERSATION_LINKAGE -> {
                textView.text = getString(R.string.d0_version_a_conversation_message)
            }
            GameType.ASSESSMENT -> {
                textView.text = getString(R.string.d0_version_a_assessment_message)
            }
            else -> {
                textView.text = getString(R.string.d0_version_a_pronunciation_message)
            }
        }
    }

    /**
     * Returns the first highlighted entry's type and its position counted from 1, so index 2
     * yields position 3; returns (null, null) when nothing is highlighted.
     */
    private fun findHighlight(listData: List<RegularListData>?): Pair<GameType?, Int?> {
        listData?.let {
            val size = it.size
            for (i in 0 until size) {
                if (it[i].highlight) {
                    return Pair(it[i].gameType, i + 1)
                }
            }
        }
        return Pair(null, null)
    }

    /**
     * Runs when the user comes back from a lesson, so completion is rechecked against freshly
     * built data.
     */
    override fun onRestart() {
        super.onRestart()
        updateScreen(true)
    }

    fun populateData() {
        // Marks the overlay as shown if everything is already complete, so later restarts bind the
        // list directly.
        shownConfettiScreen = areAllLessonsCompleted()
        val dataAdapter = D0RegularListAdapter(this, ftueD0Helper, listData)
        listView?.adapter = dataAdapter
        setBarImage(listData)
        setChatMessage()
        val itemData = findHighlight(listData)
        ftueD0Helper?.trackUserExpShown(itemData.first, itemData.second)
    }

    // Only an existing but empty assessment test list counts as not played.
    fun isAssessmentTestPlayed(): Boolean {
        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
        return prefs?.userState?.assessmentTests?.isEmpty() != true
    }

    /**
     * One row of the list. The assessment entry uses the literal "assessment" for both its lesson
     * and module IDs.
     */
    data class RegularListData(val gameType: GameType?, val lessonId: String, val moduleId: String, val isPlayed: Boolean, val highlight: Boolean, val lessonTitle: String?)
}
