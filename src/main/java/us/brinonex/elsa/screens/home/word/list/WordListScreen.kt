/*
 * Shows one lesson as an event word list: the lesson JSON bound in GlobalContext is parsed, the
 * header, sponsor, prize link and background are filled from WordListEventHelper, and a
 * RecyclerView lists each spoken sentence with its saved score and phonemes. onCreate must set
 * audioPathPrefix, soundPlayer and wordListDataPrefsHandler before it calls updateProgress and
 * populateWordList, because both read them. onRestart reruns those two, so results saved by the
 * game screen show on return. The progress fields and lastPlayedIndex are shared state that feed
 * analytics, the share screen and the game screen intent.
 */
package us.brinonex.elsa.screens.home.word.list

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.ArrayList
import java.util.HashMap

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.model.LessonData
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.helper.WordListDataPrefsHandler
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4
import us.brinonex.elsa.screens.helper.WordListEventHelper
import us.brinonex.elsa.screens.home.WebPageLoader
import us.brinonex.elsa.screens.home.word.list.adapter.WordListCoreAdapter
import us.brinonex.elsa.screens.home.word.list.adapter.WordListCoreAdapterModel
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.AlertUtils

class WordListScreen : ScreenBase() {
    private var soundPlayer: SoundPlayer? = null
    private var lessonData: LessonData? = null
    private var wordListDataPrefsHandler: WordListDataPrefsHandler? = null
    /**
     * Stays 0 until every exercise has a stored entry; recomputed in updateProgress and sent with
     * analytics and share.
     */
    private var epsScore = 0
    /**
     * Number of stored word entries, not a count of exercise rows in the adapter.
     */
    private var playedExerciseCount = 0
    private var wordListView: RecyclerView? = null
    /**
     * Directory prefix for this module and lesson, prepended to each exercise's relative audio
     * path.
     */
    private var audioPathPrefix: String = ""
    /**
     * -1 means no row was picked; the game intent only carries it when it is not -1.
     */
    private var lastPlayedIndex: Int = -1
    /**
     * Holds the "played/total" text, for example "3/5", which is passed to the share screen.
     */
    private var completedCount: String = ""

    override fun getScreenIdentifier(): String {
        return "Event Word List Screen"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Analytics is recorded after super.onBackPressed, using the values from the last
        // updateProgress call.
        trackAnalytics(epsScore, playedExerciseCount, "Back")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wordlist_event_core_screen)
        val lessonData = GlobalContext.get<String>(GlobalContext.LESSON_DATA_HOLDER)
        // The safe cast yields null if parsing gives something other than a LessonData, which the
        // check below handles.
        this.lessonData = GsonFactory.fromJson("", lessonData,
            LessonData::class.java) as? LessonData
        // A null lesson, null exercises or an empty list shows a toast and finishes; the return
        // stops the remaining setup from running without data.
        if (this.lessonData?.exercises == null || ((this.lessonData?.exercises?.isEmpty())?:true))  {
            AlertUtils.showToast(getString(R.string.game_fail_to_start_lesson))
            finish()
            return
        }
        //Module and Lesson for audio path
        val lessonId = intent.getStringExtra("lesson.id.key")
        val moduleId = intent.getStringExtra("module.id.key")
        // For example, moduleId "m1" and lessonId "l2" give the modules directory path followed by
        // "/m1/l2/".
        audioPathPrefix = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + moduleId + "/" + lessonId + "/"

        //Setup SoundPlayer
        soundPlayer = SoundPlayer(this)
        //updating word list data model if required
        val wordListEventHelper = WordListEventHelper(this)
        wordListDataPrefsHandler = wordListEventHelper.getwordListDataPrefsHandler()
        // Called before updateProgress and populateWordList, which read entries and scores from
        // this handler.
        wordListDataPrefsHandler?.checkCurrentDataModel(moduleId, lessonId)

        //Setup word list data
        val title = findViewById<TextView>(R.id.title)
        title.text = wordListEventHelper.getTitle()
        // Titles that contain a line break use the smaller TITLE_TEXT_SIZE, which TextView treats
        // as sp.
        if (wordListEventHelper.getTitle().contains("\n")) title.textSize= TITLE_TEXT_SIZE
        val subtitle = findViewById<TextView>(R.id.subtitle)
        subtitle.text = wordListEventHelper.getSubtitle()
        //sponsor icon
        val sponsorIcon = findViewById<ImageView>(R.id.sponsor_icon)
        // A missing sponsor link removes the icon from the layout, while a missing word list icon
        // link leaves the view as the layout defines it.
        if (wordListEventHelper.getSponsorIconLink().isNullOrEmpty()) {
            sponsorIcon.visibility = View.GONE
        } else {
            Glide.with(this).load(wordListEventHelper.getSponsorIconLink()).into(sponsorIcon)
        }
        //word list icon
        val wordListIcon = findViewById<ImageView>(R.id.word_list_icon)
        if (!wordListEventHelper.getIconLink().isNullOrEmpty()) {
            Glide.with(this).load(wordListEventHelper.getIconLink()).into(wordListIcon)
        }

        //update progress
        updateProgress()

        val backIcon = findViewById<ImageView>(R.id.back_arrow)
        backIcon.setOnClickListener {
            trackAnalytics(
                eps = epsScore,
                finishedCount = playedExerciseCount,
                nextAction = "Back"
            )
            finish()
        }

        //Prize Link
        val prizeLink = wordListEventHelper.getPrizeLink()
        //visibility of button
        val buttonLayout = findViewById<LinearLayout>(R.id.button_layout)
        buttonLayout.visibility = if (prizeLink.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The visibility just set is read back, so the click handler is only attached when a prize
        // link exists.
        if (buttonLayout.visibility == View.VISIBLE) {
            val buttonText = findViewById<TextView>(R.id.button_text)
            buttonText.text = wordListEventHelper.getPrizeLinkText()
            // Or-ing in the underline flag keeps the other paint flags already on the text.
            buttonText.paintFlags = buttonText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            buttonText.setOnClickListener {
                trackAnalytics(epsScore, playedExerciseCount, "Prize Link")
                WebPageLoader.callWebViewLoadUrl(this, prizeLink)
            }
        }

        //play phrases
        val playPhrases = findViewById<Button>(R.id.play_phrases)

        //WordList View
        wordListView = findViewById<RecyclerView>(R.id.rv_word_list)
        wordListView?.layoutManager = LinearLayoutManager(this)
        // Needs the layout manager, soundPlayer and audioPathPrefix set above; it also sets
        // lastPlayedIndex, which the Review click reads.
        populateWordList()

        //Review click: starts the game with this lesson
        playPhrases.setOnClickListener {
            trackAnalytics(epsScore, playedExerciseCount, "Review")
            //binding data to game
            GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, lessonData)
            val intent = Intent(this, CurriculumGameScreenV4::class.java)
            intent.putExtra("module.id.key", moduleId)
            // The lesson id comes from the parsed lesson, while resource.path below is built from
            // the intent's lessonId extra.
            intent.putExtra("lesson.id.key", this.lessonData?.lessonId)
            intent.putExtra("order.id.key", this.lessonData?.order)
            intent.putExtra("resource.path", moduleId + "/" + lessonId)
            intent.putExtra("lesson.difficulty.key", this.lessonData?.difficultyLevel)
            intent.putExtra("is.from.word.list.event", true)
            //Some info for next screen
            intent.putExtra("word.list.review.title", wordListEventHelper.getReviewTitle())
            intent.putExtra("word.list.review.button.text", wordListEventHelper.getReviewButtonText())
            if (lastPlayedIndex != -1) {
                intent.putExtra("last.played.index.word.list", lastPlayedIndex)
            }
            startActivity(intent)
        }

        //Share
        val shareLayout = findViewById<LinearLayout>(R.id.ll_share)
        shareLayout.setOnClickListener {
            trackAnalytics(epsScore, playedExerciseCount, "Share")
            val intent = Intent(this, WordListShareScreen::class.java)
            intent.putExtra("word.list.icon", wordListEventHelper.getIconLink())
            intent.putExtra("word.list.share.title", wordListEventHelper.getShareTitle())
            intent.putExtra("word.list.share.image.link", wordListEventHelper.getShareImageLink())
            intent.putExtra("word.list.share.image.title", wordListEventHelper.getShareImageTitle())
            intent.putExtra("word.list.share.message", wordListEventHelper.getShareMessage())
            intent.putExtra("word.list.share.button.text", wordListEventHelper.getShareButtonText())
            // EPS is sent as text with a percent sign, for example "80%".
            intent.putExtra("eps", "$epsScore%")
            intent.putExtra("word.list.share.finished.count", completedCount)
            intent.putExtra("word.list.share.sponsor.icon.link", wordListEventHelper.getSponsorIconLink())
            intent.putExtra("word.list.share.email.subject", wordListEventHelper.getShareEmailSubject())
            intent.putExtra("word.list.share.deep.link", wordListEventHelper.getShareDeepLink())
            intent.putExtra("word.list.share.name", wordListEventHelper.getName())
            intent.putExtra("word.list.share.facebook.only", wordListEventHelper.isFacebookShare())
            intent.putExtra("word.list.share.facebook.sent.email", wordListEventHelper.sentEmailAfterFacebookShare())
            intent.putExtra("word.list.share.facebook.email.subject", wordListEventHelper.getFacebookShareEmailSubject())
            intent.putExtra("word.list.share.facebook.email.body", wordListEventHelper.getFacebookShareEmailBody())
            startActivity(intent)
        }
        //bg image
        val bgImage = findViewById<ImageView>(R.id.bg_image)
        if (!wordListEventHelper.getImageLink().isNullOrEmpty()) {
            Glide.with(this).load(wordListEventHelper.getImageLink()).into(bgImage)
        }
        val scrollView = findViewById<ScrollView>(R.id.scroll_word_list)
        // Scrolls back to the top after the content above has been filled in.
        scrollView.smoothScrollTo(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is only stopped if it was created and is playing.
        if (soundPlayer != null && soundPlayer!!.isPlaying) {
            soundPlayer?.onStop()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Recomputes after returning from another screen, so newly stored entries and scores
        // appear.
        updateProgress()
        populateWordList()
    }

    private fun updateProgress() {
        var score = 0
        // For example, 3 stored entries and 5 exercises show "3/5" with EPS 0%; at 5/5 the
        // handler's score is shown instead.
        playedExerciseCount = wordListDataPrefsHandler?.entries?.size ?: 0
        val totalCount = lessonData?.exercises?.size ?: 0
        val finishedQuestionCount = findViewById<TextView>(R.id.finished_lesson)
        finishedQuestionCount.text =
            "$playedExerciseCount/$totalCount"
        if (totalCount == playedExerciseCount) {
            score = wordListDataPrefsHandler?.getScore() ?: 0
        }
        epsScore = score

        val eps = findViewById<TextView>(R.id.eps)
        eps.text = epsScore.toString() + "%"
        completedCount = "$playedExerciseCount/$totalCount"
        finishedQuestionCount.text = completedCount
    }

    //WordList
    private fun populateWordList() {
        // Reset so each call chooses the row again from the current entries.
        lastPlayedIndex = -1
        lessonData?.let {
            // i only counts exercises that have a sentence, so it matches positions in the adapter
            // list; for exercises [no sentence, A, B] with A unplayed, lastPlayedIndex becomes 0.
            var i = 0
            val adapterModels = ArrayList<WordListCoreAdapterModel>()
            for (item in it.exercises) {
                val score: Float
                val phonemes: List<Phoneme>
                if (!item.speakingContent?.sentence.isNullOrEmpty()) {
                    val sentence = item.speakingContent!!.sentence
                    val phraseEntry = wordListDataPrefsHandler?.getWordEntry(item.id, sentence)
                    // Only the first sentence without a stored entry is kept as the resume point.
                    if (phraseEntry == null && lastPlayedIndex == -1) {
                        lastPlayedIndex = i
                    }
                    val audioPath = audioPathPrefix + item.speakingContent!!.audioPath
                    // Rows with no stored entry show a score of 0 and no phonemes.
                    score = phraseEntry?.onsScore ?: 0.0F
                    phonemes = phraseEntry?.phonemes ?: emptyList()
                    adapterModels.add(WordListCoreAdapterModel(sentence!!, audioPath, score, phonemes))
                    i++
                }
            }
            val totalScore = wordListDataPrefsHandler?.getScore() ?: 0
            // If every row has an entry and the total score is 0 or less, the last exercise index
            // is used; this index counts all exercises, including those without a sentence. With a
            // positive score it stays -1.
            if (lastPlayedIndex == -1 && totalScore <= 0) {
                lastPlayedIndex = it.exercises.size - 1
            }
            // A new adapter replaces the old one on every call, so restarts rebuild the list from
            // fresh data.
            val adapter = WordListCoreAdapter(this, adapterModels, soundPlayer, audioPathPrefix)
            wordListView?.adapter = adapter
        }
    }

    /**
     * Does nothing when no tracker is bound; otherwise it records WORD_LIST_SHOWN with EPS and the
     * played count, and adds Next Action only when it is non-empty.
     */
    fun trackAnalytics(eps: Int, finishedCount: Int, nextAction: String?) {
        val analyticsTracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
        if (analyticsTracker != null) {
            val params = HashMap<String, Any>()
            params["EPS"] = eps
            params["Total Questions Played"] = finishedCount
            if (!nextAction.isNullOrEmpty()) {
                params["Next Action"] = nextAction
            }
            analyticsTracker.recordEventWithParams(
                AnalyticsEvent.WORD_LIST_SHOWN,
                params
            )
        }
    }

    companion object {
        /**
         * Font size used for titles that span several lines.
         */
        private const val TITLE_TEXT_SIZE = 15f
    }
}
