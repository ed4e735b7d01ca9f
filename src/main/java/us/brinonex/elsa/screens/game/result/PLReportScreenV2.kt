/*
 * Shows the end-of-lesson report for a finished game: a line chart of past and current lesson
 * scores, a three-row score breakdown, the user's overall level, a seven-slot daily goal strip and
 * a list of the practiced sentences colored by score. onCreate reads the finished game data and
 * intent extras, decides the feedback mode and game type, binds views, then runs each setup step
 * once in a fixed order. The shared flag regularModeOn drives which score series is plotted, the
 * chart title and color, whether the level section and per-row scores show, and how each sentence
 * is colored. The regular and advanced tabs store a new mode in preferences and rerun the chart,
 * level, detail and percentage steps against entry lists that were filled once at startup.
 */
package us.brinonex.elsa.screens.game.result

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlin.math.roundToInt

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.content.holder.LessonModule
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.game.FinishedGameData
import us.brinonex.elsa.game.GameResultEntry
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.learning.LearningEngine
import us.brinonex.elsa.learning.model.LearnedLesson
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.curriculum.model.Linkage
import us.brinonex.elsa.screens.game.helper.PracticeLoopHelper
import us.brinonex.elsa.screens.helper.DailyGoalHelper
import us.brinonex.elsa.screens.helper.DayStatsHandler
import us.brinonex.elsa.screens.helper.LessonSessionHandler
import us.brinonex.elsa.screens.helper.LevelScreenHelper
import us.brinonex.elsa.screens.home.NonScrollListView
import us.brinonex.elsa.screens.home.fragment.progress.WordBankHelper
import us.brinonex.elsa.screens.level.NextLessonSuggestionHelper
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.LineChart.LineChartCustom
import us.brinonex.elsa.utils.DateUtils
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils


class PLReportScreenV2 : ScreenBase() {

    /**
     * Root content view; it is invalidated after the level ring is set and when a practiced row
     * falls back to N/A.
     */
    private var contentView: RelativeLayout? = null
    /**
     * Read from GlobalContext in onCreate; every score, chart and list step reads it, and onCreate
     * restarts the app instead of continuing when it is null.
     */
    var finishedGameData: FinishedGameData? = null
    /**
     * True when the intent says so or when the finished module is the onboarding module; it forces
     * advanced mode, changes the continue label, logs an onboarding event and is passed to the
     * quit handler.
     */
    var onBoardingGame: Boolean = false

    /**
     * Practiced sentences list, fed by ExerciseListAdapter in setupWordsPracticed.
     */
    private var wordsPracticedList: NonScrollListView? = null

    // Percentage circular progress bar.
    private lateinit var userLevelLayout: LinearLayout
    private var userLevelScoreView: TextView? = null
    private var levelNameView: TextView? = null
    private var levelProgressBar: CircularProgressBarRoundedCorners? = null
    private var levelTitleView: TextView? = null
    private var levelTopMargin: Int = 0
    private var chartGameImage: ImageView? = null
    private var chartTitleView: TextView? = null
    private var chartDescriptionView: TextView? = null
    private var chartPercentageView: TextView? = null
    private var chartDetailList: RecyclerView? = null
    private var viewMoreLayout: LinearLayout? = null
    private var viewMoreText: TextView? = null
    private var viewMoreIcon: ImageView? = null
    private var moreLayout: LinearLayout? = null
    /**
     * Whether the extra score rows are open; flipped by the view-more click, read by
     * updateViewMore for the list and arrow, and while true each populateChartDetails call sends
     * an analytics event.
     */
    private var expanded: Boolean = false
    /**
     * Created in setupChartDetailList; populateChartDetails calls notifyDataSetChanged on it, so
     * that setup has to run first or the lateinit access throws.
     */
    private lateinit var chartDetailAdapter: ChartDetailAdapter

    var fromD0Initiative: Boolean = false
    private var lineChart: LineChartCustom? = null
    /**
     * Rebuilt on every setupLineChart run from the entries for the current type and mode.
     */
    private var dataSet: LineDataSet? = null
    private var levelScreenHelper: LevelScreenHelper? = null
    /**
     * Built from the finished game's module and lesson ids; onActivityResult forwards the two
     * handled request codes to it.
     */
    var nextLessonHelper: NextLessonSuggestionHelper? = null
    private var chartPercentageLayout: LinearLayout? = null
    var gameType: GameType? = null
    /**
     * Display width in pixels, set in setupDateAndScroll and read by calculateChartWidth.
     */
    private var screenWidth: Int = 0
    /**
     * Created in setupWordsPracticed; the tab listeners pass it to setRegularMode so the rows
     * rebind in the new mode.
     */
    private lateinit var exerciseAdapter: ExerciseListAdapter
    /**
     * Posts the delayed reveal of the chart percentage; setupLineChart clears it first so a reveal
     * queued by an earlier run does not fire during a new chart animation.
     */
    var handler: Handler = Handler()
    /**
     * Score from getEpsScore, 0 when the user has no usable score; drives the level text, name and
     * ring.
     */
    private var userLevel: Float = 0f
    /**
     * Taken from GlobalContext in onCreate before any step that reads the feedback mode or user
     * state.
     */
    lateinit var prefs: Preference
    var fromCoach: Boolean = false

    /**
     * When true, gameType is forced to IELTS and the screen starts in advanced mode.
     */
    private var fromIelts: Boolean = false
    /**
     * Feedback mode shared by every step: true for regular, false for advanced. Set in onCreate
     * and changed afterwards only through setRegularMode from the tab listeners.
     */
    private var regularModeOn: Boolean = true
    private lateinit var toggleButtonsLayout: LinearLayout
    private lateinit var regularTab: TextView
    private lateinit var advancedTab: TextView

    /**
     * Backing list of the detail RecyclerView; the adapter holds this same instance, so
     * populateChartDetails clears and refills it in place and then notifies.
     */
    private val chartDetails = ArrayList<ChartDetail>()
    /**
     * Points for the regular and advanced series, filled once by populateChartEntries;
     * setupLineChart copies one of them on every run, so switching tabs never queries the lesson
     * history again.
     */
    private val regularEntries = ArrayList<Entry>()
    private val advancedEntries = ArrayList<Entry>()

    /**
     * Maps a phoneme score type to a color: NORMAL green, WARNING orange, NO_SCORE white, and
     * ERROR, null or any other value the incorrect color. The linkage styling reuses it with the
     * linkage's score.
     */
    private fun getPhonemeScoreColor(type: PhonemeScoreType?): Int {
        return when (type) {
            PhonemeScoreType.NORMAL -> ContextCompat.getColor(this, R.color.phrase_dark_green)
            PhonemeScoreType.WARNING -> ContextCompat.getColor(this, R.color.phrase_orange)
            PhonemeScoreType.NO_SCORE -> ContextCompat.getColor(this, R.color.white)
            PhonemeScoreType.ERROR -> ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
            else -> ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
        }
    }

    /**
     * Same palette for word stress decisions: CORRECT green, PARTIALLY_CORRECT orange, NO_SCORE
     * white, and INCORRECT or any unlisted value the incorrect color.
     */
    private fun getDecisionScoreColor(type: DecisionScoreType): Int {
        return when (type) {
            DecisionScoreType.INCORRECT ->
                ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
            DecisionScoreType.CORRECT ->
                ContextCompat.getColor(this, R.color.phrase_dark_green)
            DecisionScoreType.PARTIALLY_CORRECT ->
                ContextCompat.getColor(this, R.color.phrase_orange)
            DecisionScoreType.NO_SCORE ->
                ContextCompat.getColor(this, R.color.white)
            else -> ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
        }
    }

    /**
     * Used for the two linkage game types: picks the regular or advanced linkage list by the
     * current mode and passes it with the sentence and result phonemes to buildStreamSentenceSpan.
     * A null entry yields an empty span.
     */
    private fun buildEntrySpan(entry: GameResultEntry?): Spannable {
        return buildStreamSentenceSpan(
            entry?.streamSentence,
            if (regularModeOn) entry?.regularLinkages else entry?.advancedLinkages,
            entry?.resultPhonemes
        )
    }

    /**
     * Marks linked words in a sentence. Each linkage whose phraseIndex points at a whitespace
     * character turns that character into an undertie, then in advanced mode phoneme colors are
     * added, and finally each such linkage gets a score color and bold. Example: "turn off" with
     * phraseIndex 4 becomes "turn‿off", and a link spanning 3..5 bolds "n‿o".
     */
    private fun buildStreamSentenceSpan(
        streamSentence: String?,
        linkages: List<Linkage>?,
        resultPhonemes: List<Phoneme>?
    ): Spannable {
        // A null or empty sentence returns an empty span; callers then fall back to the raw
        // sentence text.
        if (streamSentence.isNullOrEmpty()) return SpannableString("")
        // Without linkages there is nothing to join, so the plain sentence is returned unstyled.
        if (linkages.isNullOrEmpty()) return SpannableString(streamSentence)

        // Edits a copy; each swap replaces one character with one character, so every index from
        // the result data still points at the same position in the styled text.
        val stringBuilder = StringBuilder(streamSentence)
        linkages.forEach { link ->
            val length = streamSentence.length
            // Only in-range indices that land on whitespace are swapped; any other linkage is
            // skipped here and again in the styling pass below.
            if (link.phraseIndex in 0 until length && streamSentence[link.phraseIndex].isWhitespace()) {
                stringBuilder[link.phraseIndex] = '‿'
            }
        }

        val spannable = SpannableString(stringBuilder)

        // Phoneme colors apply only in advanced mode; regular mode shows the linkage styling
        // alone.
        if (!regularModeOn && !resultPhonemes.isNullOrEmpty()) {
            resultPhonemes.forEach { phoneme ->
                if (WordBankHelper.canShowResult(phoneme, streamSentence) && phoneme.scoreType != null && (phoneme.scoreType != PhonemeScoreType.NO_SCORE)) {
                    // NORMAL and WARNING keep their own colors; every other scored type is drawn
                    // as ERROR.
                    val type = if ((phoneme.scoreType == PhonemeScoreType.NORMAL) || (phoneme.scoreType == PhonemeScoreType.WARNING)) {
                        phoneme.scoreType
                    } else {
                        PhonemeScoreType.ERROR
                    }

                    // The phoneme end index is inclusive, so one is added for the exclusive span
                    // end, capped at the sentence length. Example: endIndex 8 in a 9-character
                    // sentence gives 9, and endIndex 9 also gives 9 instead of 10.
                    val endIndex =
                        if (phoneme.endIndex + 1 > streamSentence.length) streamSentence.length else phoneme.endIndex + 1
                    spannable.setSpan(
                        ForegroundColorSpan(getPhonemeScoreColor(type)),
                        phoneme.startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        // The second pass checks the original string, not the builder, so characters already
        // replaced by the undertie still count as whitespace here and receive their styling.
        linkages.forEach { link ->
            val length = streamSentence.length
            if (link.phraseIndex in 0 until length && streamSentence[link.phraseIndex].isWhitespace()) {
                val length1 = streamSentence.length
                // Both ends must lie inside the sentence; endIndex is inclusive, so endIndex + 1
                // is at most the length and stays a valid span end.
                if (link.startIndex in 0 until length1) {
                    val length2 = streamSentence.length
                    if (link.endIndex in 0 until length2) {
                        // A color is added only when the linkage has a score type, and the color
                        // comes from link.score. Regular mode colors the whole linked range,
                        // advanced mode only the joint character at phraseIndex.
                        link.scoreType?.let {
                            spannable.setSpan(
                                ForegroundColorSpan(getPhonemeScoreColor(link.score)),
                                if (regularModeOn) {
                                    link.startIndex
                                } else {
                                    link.phraseIndex
                                },
                                if (regularModeOn) {
                                    link.endIndex + 1
                                } else {
                                    link.phraseIndex + 1
                                },
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        // Bold covers the full linked range in both modes, whether or not a color
                        // was set.
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            link.startIndex,
                            link.endIndex + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }
        return spannable
    }

    /**
     * Wires the close, tab, continue and view-more actions. It runs after bindViews,
     * setupWordsPracticed and setupChartDetailList, because the listeners use the lateinit tabs
     * and both adapters.
     */
    private fun initClicks(prevScore: Float) {
        findViewById<ImageView>(R.id.close_button).setOnClickListener {
            // Close leaves the same way as the back button, through LessonSessionHandler with the
            // onboarding flag.
            LessonSessionHandler.quitAndShowNextScreen(this, onBoardingGame)
        }

        val firebaseRemoteConfig = GlobalContext.get<FirebaseRemoteConfig>(GlobalContext.FIREBASE_REMOTE_CONFIG)

        // Tab listeners are installed only for a null or non-stress game type, and only when
        // GlobalContext returns a remote config instance; no config value is read here. Without
        // listeners the tabs keep their initial style and react to nothing.
        if (gameType == null || !gameType!!.isStressGame) {
            firebaseRemoteConfig?.let { config ->

                regularTab.setOnClickListener {
                    // Order matters: the mode is saved and the flag set before the chart, level,
                    // detail and percentage steps, which all read regularModeOn. Tapping regular
                    // pairs with highlightAdvancedTab, the same pairing onCreate uses for the
                    // initial state.
                    prefs.updateFeedbackMode(true)
                    highlightAdvancedTab()
                    setRegularMode(true, exerciseAdapter)
                    setupLineChart()
                    updateUserLevelVisibility()
                    populateChartDetails()
                    updateChartPercentage()
                }

                advancedTab.setOnClickListener {
                    // Mirror of the regular tab: saves advanced mode and redraws the same sections
                    // in the same order.
                    prefs.updateFeedbackMode(false)
                    highlightRegularTab()
                    setRegularMode(false, exerciseAdapter)
                    setupLineChart()
                    updateUserLevelVisibility()
                    populateChartDetails()
                    updateChartPercentage()
                }
            }
        }

        val txtContinue = findViewById<TextView>(R.id.txt_continue)
        // Onboarding shows a continue label and other lessons a next-lesson label; both use
        // NextLessonClickListener with the previous score from the intent.
        txtContinue.setText(if (onBoardingGame) R.string.txt_continue else R.string.next_lesson)
        txtContinue.setOnClickListener(NextLessonClickListener(this, prevScore))

        // Onboarding report views are logged as an onboarding screen event named for the game
        // results.
        if (onBoardingGame) {
            val analyticsTracker =
                GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
            analyticsTracker?.recordOnBoardingEvent(
                AnalyticsEvent.ONBOARDING_SCREEN_SHOWN,
                "gameresults"
            )
        }

        // Flips the expanded state and rebuilds the detail section; populateChartDetails calls
        // updateViewMore in the branches that show that section, and sends the analytics event
        // when the new state is expanded.
        viewMoreLayout?.setOnClickListener {
            expanded = !expanded
            populateChartDetails()
        }
    }

    /**
     * Loads the theme icon into the chart image with Glide, using a 250 ms cross-fade and the
     * planet placeholder both while loading and on error. A null or empty url is parsed as an
     * empty Uri. Nothing happens if the image view was not bound.
     */
    private fun loadChartImage(url: String?) {
        chartGameImage?.let { view ->
            Glide.with(this)
                .load(Uri.parse(if (url.isNullOrEmpty()) "" else url))
                .placeholder(R.drawable.planet_placeholder)
                .error(R.drawable.planet_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade(250))
                .into(view)
        }
    }

    /**
     * Fills both series with eleven right-aligned slots: missing history becomes placeholder
     * points with y = -1, learned lessons follow, and the last point is replaced by this game's
     * score. X values step by 0.1. Example: 3 learned lessons give 8 placeholders at 0.1..0.8 and
     * lessons at 0.9, 1.0 and 1.1, then the point at 1.1 holds the current score.
     */
    private fun populateChartEntries(learnedLessons: List<LearnedLesson>) {
        regularEntries.clear()
        advancedEntries.clear()

        // With more learned lessons than this, size goes negative, the placeholder loop runs zero
        // times and every lesson is plotted.
        val lessonsSize = 11
        // To add default entry -1 , to show empty graph
        var size = lessonsSize - learnedLessons.size

        // Aligns progress dots to right
        var index = 0f
        // Adds default entries to graph
        for (counter in 0 until size) {
            index += 0.1f
            regularEntries.add(Entry(index, -1f))
            advancedEntries.add(Entry(index, -1f))
        }
        // Adds learned lessons entries to graph
        size = learnedLessons.size
        // A learned lesson missing its regular or advanced score plots as 0 in that series.
        for (counter in 0 until size) {
            index += 0.1f
            regularEntries.add(Entry(index, learnedLessons[counter].regularScore?.toFloat() ?: 0f))
            advancedEntries.add(Entry(index, learnedLessons[counter].advancedScore?.toFloat() ?: 0f))
        }

        // Add current lesson value

        regularEntries[regularEntries.lastIndex] = Entry(        // Replace
            index,
            finishedGameData?.nativeScorePercentage ?: 0f
        )

        // Both series end with the current game, the regular one with nativeScorePercentage and
        // the advanced one with overallNativeScorePercentage, replacing the last lesson or
        // placeholder rather than adding a point. Both lists hold at least one entry by now, so
        // lastIndex is valid.
        advancedEntries[advancedEntries.lastIndex] = Entry(   // Replace
            index,
            finishedGameData?.overallNativeScorePercentage ?: 0f
        )
    }

    /**
     * Shared look for the seven day rings: rounded ends, gradient, the common track color and a
     * 3.5 dp stroke.
     */
    private fun styleProgressBar(
        progressBar: CircularProgressBarRoundedCorners
    ) {
        progressBar.useRoundedCorners(true)
        progressBar.useGradientColors(true)
        progressBar.setBackgroundColor(
            ContextCompat.getColor(this, R.color.circle_progress_background)
        )
        progressBar.setProgressWidth(ViewUtils.convertDpToPixel(3.5f, applicationContext))
    }

    /**
     * Stores the mode, restyles the level title and tells the practiced list to rebind;
     * ExerciseListAdapter.getView reads regularModeOn for coloring and for showing per-row scores.
     * The chart is not redrawn here; the tab listeners call setupLineChart after this.
     */
    private fun setRegularMode(
        regularModeOn: Boolean,
        exerciseAdapter: ExerciseListAdapter
    ) {
        this.regularModeOn = regularModeOn
        applyLevelTextStyle()
        exerciseAdapter.notifyDataSetChanged()
    }

    /**
     * Screen width minus the side margin, bar margin and bar width on each side. Example: a 1080
     * px screen with 48, 16 and 24 px gives 1080 - 2 × 88 = 904. screenWidth has to be set first.
     */
    private fun calculateChartWidth(): Int {
        val contentLeftRightMargin =
            resources.getDimensionPixelSize(R.dimen.report_margin_left_and_right)
        val margin = resources.getDimensionPixelSize(R.dimen.report_bar_margin)
        val barWidth = resources.getDimensionPixelSize(R.dimen.report_bar_margin_)
        return (this.screenWidth - (contentLeftRightMargin + barWidth + margin) * 2)
    }

    /**
     * Caches views from the inflated layout; it follows setContentView and comes before any step
     * that touches the lateinit tab and toggle views.
     */
    private fun bindViews() {
        contentView = findViewById(R.id.ll_content_view)

        wordsPracticedList = findViewById(R.id.words_practiced_list)
        userLevelScoreView = findViewById(R.id.user_level_score)
        levelNameView = findViewById(R.id.tv_level)
        levelProgressBar = findViewById(R.id.levelCircularProgressbar)
        chartGameImage = findViewById(R.id.iv_chart_game_image)
        chartTitleView = findViewById(R.id.tv_chart_title)
        chartDescriptionView = findViewById(R.id.tv_chart_description)
        chartPercentageView = findViewById(R.id.chart_percentage)
        findViewById<View>(R.id.view_chart_inner)

        chartDetailList = findViewById(R.id.rv_chart_inner_details)
        viewMoreLayout = findViewById(R.id.ll_view_more)
        viewMoreText = findViewById(R.id.tv_view_more)
        viewMoreIcon = findViewById(R.id.iv_view_more)
        moreLayout = findViewById(R.id.ll_more)
        chartPercentageLayout = findViewById(R.id.ll_chart_percentage)

        toggleButtonsLayout = findViewById(R.id.ll_toggle_buttons)
        regularTab = findViewById(R.id.tab_regular)
        advancedTab = findViewById(R.id.tab_advanced)
    }

    /**
     * Applies the flip animation pair only for onboarding; per the platform rule it affects the
     * activity transition the caller has just started or finished.
     */
    fun configExitTransitionForOnboardingGameV4() {
        if (onBoardingGame) {
            overridePendingTransition(R.anim.flip_in_from_right, R.anim.flip_out_to_left)
        }
    }

    // Set the line chart colors based on each game type and its mode
    private fun getChartColor(): Int {
        // No game data or type gives light blue. Example: CONVERSATION is dark blue in regular
        // mode and violet in advanced, while video conversation and the two stress types keep one
        // color in both modes; unlisted types use light blue.
        return when {
            finishedGameData != null && gameType != null -> {
                when (gameType) {
                    GameType.PRONUNCIATION ->

                        ContextCompat.getColor(
                            this, if (regularModeOn) {
                                R.color.line_chart_graph_color_light_blue
                            } else {
                                R.color.line_chart_graph_color_dark_blue
                            }
                        )

                    GameType.CONVERSATION ->
                        ContextCompat.getColor(
                            this, if (regularModeOn) {
                                R.color.line_chart_graph_color_dark_blue
                            } else {
                                R.color.line_chart_graph_color_violet
                            }
                        )
                    GameType.VIDEO_CONVERSATION ->

                        ContextCompat.getColor(
                            this,
                            R.color.line_chart_graph_color_violet
                        )
                    GameType.WORD_STRESS ->
                        ContextCompat.getColor(this, R.color.line_chart_graph_color_green)
                    GameType.SENTENCE_STRESS ->
                        ContextCompat.getColor(this, R.color.line_chart_graph_color_orange)
                    GameType.PRONUNCIATION_LINKAGE ->
                        ContextCompat.getColor(
                            this, if (regularModeOn) {
                                R.color.line_chart_graph_color_light_green
                            } else {
                                R.color.line_chart_graph_color_dark_blue
                            }
                        )
                    GameType.CONVERSATION_LINKAGE ->
                        ContextCompat.getColor(
                            this, if (regularModeOn) {
                                R.color.line_chart_graph_color_light_green
                            } else {
                                R.color.line_chart_graph_color_violet
                            }
                        )

                    else ->
                        ContextCompat.getColor(this, R.color.line_chart_graph_color_light_blue)
                }
            }
            else -> ContextCompat.getColor(this, R.color.line_chart_graph_color_light_blue)
        }
    }

    /**
     * The global eps score is returned only when a user state exists and the holder has a positive
     * eps outside bootstrap; every other case, including a missing holder (treated as -1), gives
     * 0. Example: eps 57.3 with bootstrap false returns 57.3, eps 0 returns 0.
     */
    private fun getEpsScore(): Float {
        // Handle user who doesn't have score (we will see that the user don't have
        // any score when the user_state is null)
        return if (prefs.userState == null) {
            0f
        } else {
            val globalScoreModel = prefs.globalScoreHolder
            val score = globalScoreModel?.eps ?: -1f
            val isBootstrapState = globalScoreModel?.isBootstrap ?: false
            if (score > 0 && !isBootstrapState) {
                score
            } else {
                0f
            }
        }
    }

    /**
     * The theme ids are checked in populateChartDetails to choose the generic accuracy title.
     * CHART_ANIMATION_TIME is in milliseconds and is used both for the chart's x animation and as
     * the delay before the percentage appears.
     */
    companion object {

        // Theme Id value for Mixed skill planet
        const val MIXED_SKILL_PLANET_THEME_ID = "THEME_MIXED_SKILLS"
        const val WELCOME_PLANET_THEME_ID = "THEME_STARTER_COURSE_15"
        const val WELCOME_PLANET_THEME_ID_2 = "swelcomee18"
        const val CHART_ANIMATION_TIME = 1000
    }

    /**
     * Width of the default display in pixels, read through the window manager.
     */
    private fun getScreenWidth(): Int {
        val size = Point()
        val display = windowManager
        display.defaultDisplay.getSize(size)
        return size.x
    }

    /**
     * Gives the regular tab the filled style and the advanced tab the plain style;
     * highlightAdvancedTab is the exact inverse.
     */
    private fun highlightRegularTab() {
        regularTab.setTextColor(ContextCompat.getColor(this, R.color.white))
        regularTab.setBackgroundResource(R.drawable.pentagon_tab_bg)
        advancedTab.setTextColor(ContextCompat.getColor(this, R.color.selected_tab_text_color))
        advancedTab.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
    }

    private fun highlightAdvancedTab() {
        advancedTab.setTextColor(ContextCompat.getColor(this, R.color.white))
        advancedTab.setBackgroundResource(R.drawable.pentagon_tab_bg)
        regularTab.setTextColor(ContextCompat.getColor(this, R.color.selected_tab_text_color))
        regularTab.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
    }

    /**
     * Score shown next to the chart, matching the plotted series: the four toggle types use the
     * native percentage in regular mode and the overall one in advanced, stress types always use
     * native, and every other type, including null, uses overall. A missing value counts as 0
     * before rounding.
     */
    private fun getRoundedChartScore(): Int? {
        return when (gameType) {
            GameType.PRONUNCIATION,
            GameType.CONVERSATION,
            GameType.CONVERSATION_LINKAGE,
            GameType.PRONUNCIATION_LINKAGE ->

                if (regularModeOn) {
                    ScoreFormatter.getRoundedPercentage(
                        finishedGameData?.nativeScorePercentage ?: 0f
                    )
                } else {
                    ScoreFormatter.getRoundedPercentage(
                        finishedGameData?.overallNativeScorePercentage ?: 0f
                    )
                }

            GameType.WORD_STRESS,
            GameType.SENTENCE_STRESS ->

                ScoreFormatter.getRoundedPercentage(finishedGameData?.nativeScorePercentage ?: 0f)

            else -> ScoreFormatter.getRoundedPercentage(
                finishedGameData?.overallNativeScorePercentage ?: 0f
            )
        }
    }

    /**
     * Bootstrap is reported only when a user state exists and the global score holder says so; a
     * missing holder counts as not bootstrap.
     */
    private fun isBootstrapState(): Boolean {
        if (prefs.userState == null) {
            return false
        }

        return prefs.globalScoreHolder?.isBootstrap ?: false
    }

    /**
     * Restyles the level title when one is set: regular Fira Sans, the 35-size dimension in
     * pixels, the report level color and the stored top margin. The cast requires the title's
     * parent to be a RelativeLayout, otherwise it throws.
     */
    private fun applyLevelTextStyle() {
        levelTitleView?.let {
            it.setTypeface(FontUtils.getFiraSansRegularTypeFace(this), Typeface.NORMAL)
            it.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                this.resources.getDimension(R.dimen.text_size_35)
            )
            it.setTextColor(ContextCompat.getColor(this, R.color.report_level))
            (it.layoutParams as RelativeLayout.LayoutParams).let { layout ->
                layout.topMargin = levelTopMargin
                it.layoutParams = layout
            }
        }
    }

    /**
     * Writes the practiced-count title and attaches the adapter over the result entries, or over
     * an empty list when there are none. It creates exerciseAdapter, which the tab listeners from
     * initClicks later use.
     */
    private fun setupWordsPracticed() {
        val phraseText =
            "${finishedGameData?.resultEntries?.size} ${resources.getString(R.string.practice_loop_phrases_practiced)}"
        findViewById<TextView>(R.id.words_practiced_title).text = phraseText

        val result: List<GameResultEntry> = finishedGameData?.resultEntries ?: listOf()

        exerciseAdapter = ExerciseListAdapter(
            this,
            R.layout.practice_loop_report_screen_exercise_item_v3, result
        )

        wordsPracticedList?.adapter = exerciseAdapter
    }

    /**
     * Links the adapter to chartDetails itself, so later refills only need a notify.
     */
    private fun setupChartDetailList() {
        chartDetailList?.layoutManager = LinearLayoutManager(this)
        chartDetailAdapter = ChartDetailAdapter(chartDetails)
        chartDetailList?.adapter = chartDetailAdapter
    }

    /**
     * Rebuilds the pronunciation, intonation and fluency rows, sends the analytics event when
     * expanded, then sets the title, description, image and more section for the game type and
     * mode. It runs at startup, after each tab click and after each view-more click.
     */
    private fun populateChartDetails() {
        // Without data or a type, only the generic pronunciation header is shown, the more section
        // is hidden and the rows are left as they were.
        if (finishedGameData == null || gameType == null) {
            moreLayout?.visibility = View.GONE
            chartGameImage?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.sound_game_icon_v2
                )
            )
            chartTitleView?.text = getString(R.string.pronunciation_score)
            chartDescriptionView?.text =
                getString(R.string.pronunciation_percentage_description)
            return
        }

        chartDetails.clear()

        // Pronunciation
        val pronunciationTitle = getString(R.string.pentagon_pronunciation)
        val pronunciationDescription =
            getString(R.string.pronunciation_percentage_description)

        // Each row shows its lesson score as a rounded percent string, or N/A when that score is
        // absent.
        val chartPronunciationPercentage: String =
            if (finishedGameData?.onsLesson != null) {
                val score = finishedGameData?.onsLesson ?: 0f
                ScoreFormatter.getRoundedStringPercent(score, true)
            } else {
                "N/A"
            }

        val pronunciationChartDetail = ChartDetail(
            R.drawable.sound_game_icon_v2,
            pronunciationTitle,
            pronunciationDescription,
            chartPronunciationPercentage
        )
        chartDetails.add(pronunciationChartDetail)

        // Intonation
        val intonationTitle =
            getString(R.string.pentagon_intonation)
        val intonationDescription =
            getString(R.string.chart_intonation_game_description)

        val chartIntonationPercentage = if (finishedGameData?.sisLesson != null) {
            val score = finishedGameData?.sisLesson ?: 0f
            ScoreFormatter.getRoundedStringPercent(score, true)
        } else {
            "N/A"
        }

        val intonationChartDetail = ChartDetail(
            R.drawable.intonation_game_icon_v2, intonationTitle,
            intonationDescription, chartIntonationPercentage
        )
        chartDetails.add(intonationChartDetail)

        /* Fluency */
        val fluencyTitle = getString(R.string.pentagon_fluency)
        // CONVERSATION_LINKAGE has its own fluency description; every other type shares one.
        val fluencyDescription = getString(
            if (gameType == GameType.CONVERSATION_LINKAGE) {
                R.string.fluency_percentage_description_linkage
            } else {
                R.string.fluency_percentage_description
            }
        )
        val chartFluencyPercentage = if (finishedGameData?.flsLesson != null) {
            val score = finishedGameData?.flsLesson ?: 0f
            ScoreFormatter.getRoundedStringPercent(score, true)
        } else {
            "N/A"
        }

        val fluencyChartDetail = ChartDetail(
            R.drawable.fluency_game_icon_v2,
            fluencyTitle,
            fluencyDescription,
            chartFluencyPercentage
        )

        // Sends only the scores that are present, plus the pressed button. It runs on every call
        // while expanded, so a tab switch with the section open sends it again.
        if (expanded) {
            val analyticsTracker =
                GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
            analyticsTracker.recordEventWithParams(
                AnalyticsEvent.LESSON_SUMMARY_SCREEN_ACTION,
                hashMapOf<String, Any>().apply {
                    if (finishedGameData?.epsLesson != null) {
                        set(
                            "EPS Score",
                            ScoreFormatter.getRoundedPercentage(finishedGameData?.epsLesson)
                        )
                    }

                    if (finishedGameData?.onsLesson != null) {
                        set(
                            "Pronunciation Score",
                            ScoreFormatter.getRoundedPercentage(finishedGameData?.onsLesson)
                        )
                    }

                    if (finishedGameData?.flsLesson != null) {
                        set(
                            "Fluency Score",
                            ScoreFormatter.getRoundedPercentage(finishedGameData?.flsLesson)
                        )
                    }

                    if (finishedGameData?.sisLesson != null) {
                        set(
                            "Intonation score",
                            ScoreFormatter.getRoundedPercentage(finishedGameData?.sisLesson)
                        )
                    }
                    set("Button Pressed", "View More")
                })
        }
        // Fluency is added after the analytics block; the list always ends with three rows, so the
        // last-row margin in the adapter lands on fluency.
        chartDetails.add(fluencyChartDetail)
        chartDetailAdapter.notifyDataSetChanged()

        /*To get Icon of Score card */
        val contentHolder = GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)
        // Both stay empty when there is no content holder, module id or matching theme; the
        // regular pronunciation and conversation branches then show an empty title and load an
        // empty url.
        var thirdScoreCardIcon = ""
        var accuracyText = ""

        // To get the theme from ModuleId of Theme and get Image link and Name
        contentHolder?.apply {
            if (finishedGameData?.moduleId != null) {
                getThemeFromModuleId(finishedGameData?.moduleId)?.apply {
                    // The mixed-skill and the two welcome themes get a generic accuracy title; any
                    // other theme gets one built from the theme's name in the selected display
                    // language.
                    if (themeId == MIXED_SKILL_PLANET_THEME_ID || themeId == WELCOME_PLANET_THEME_ID || themeId == WELCOME_PLANET_THEME_ID_2) {
                        accuracyText = getString(R.string.accuracy_of_targets)
                    } else {
                        accuracyText = getString(
                            R.string.accuracy_of,
                            getNamesI18n(LocaleHelper.getSelectedDisplayLanguage(this@PLReportScreenV2))
                        )
                    }
                    thirdScoreCardIcon = iconLink
                }
            }
        }

        // The more section is shown only for video conversation and for advanced conversation or
        // conversation linkage; chartDetails holds three rows by now, so those branches always
        // make it visible and refresh the view-more state.
        when (gameType) {
            // Regular pronunciation shows the theme accuracy title and theme icon; advanced shows
            // the generic pronunciation score header.
            GameType.PRONUNCIATION -> {
                moreLayout?.visibility = View.GONE

                if (regularModeOn) {
                    chartDescriptionView?.text =
                        getString(R.string.chart_pronunciation_game_description)
                    chartTitleView?.text = accuracyText
                    loadChartImage(thirdScoreCardIcon)
                } else {
                    chartDescriptionView?.text =
                        getString(R.string.pronunciation_percentage_description)
                    chartGameImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.sound_game_icon_v2
                        )
                    )
                    chartTitleView?.text = getString(R.string.pronunciation_score)
                }
            }
            GameType.VIDEO_CONVERSATION -> {

                moreLayout?.visibility = if (chartDetails.isEmpty()) View.GONE else View.VISIBLE
                chartDescriptionView?.text =
                    getString(R.string.chart_conversation_game_description)
                chartGameImage?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.convo_game_icon_v2
                    )
                )
                chartTitleView?.text = getString(R.string.conversation_score)
                updateViewMore()
            }
            GameType.CONVERSATION -> {
                if (regularModeOn) {
                    moreLayout?.visibility = View.GONE
                    chartDescriptionView?.text =
                        getString(R.string.chart_pronunciation_game_description)
                    chartTitleView?.text = accuracyText
                    loadChartImage(thirdScoreCardIcon)
                } else {
                    moreLayout?.visibility = if (chartDetails.isEmpty()) View.GONE else View.VISIBLE
                    chartDescriptionView?.text =
                        getString(R.string.chart_conversation_game_description)
                    chartGameImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.convo_game_icon_v2
                        )
                    )
                    chartTitleView?.text = getString(R.string.conversation_score)
                    updateViewMore()
                }
            }

            // IELTS uses the conversation header without the more section, in both modes.
            GameType.IELTS -> {
                moreLayout?.visibility = View.GONE
                chartDescriptionView?.text =
                    getString(R.string.chart_conversation_game_description)
                chartGameImage?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.convo_game_icon_v2
                    )
                )
                chartTitleView?.text = getString(R.string.conversation_score)
            }

            GameType.WORD_STRESS -> {
                moreLayout?.visibility = View.GONE
                chartDescriptionView?.text = getString(R.string.chart_stress_game_description)
                chartGameImage?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.stress_game_icon_v2
                    )
                )
                chartTitleView?.text = getString(R.string.word_stress_score)
            }

            GameType.SENTENCE_STRESS -> {
                moreLayout?.visibility = View.GONE
                chartDescriptionView?.text = getString(R.string.chart_intonation_game_description)
                chartGameImage?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.intonation_game_icon_v2
                    )
                )
                chartTitleView?.text = getString(R.string.intonation_score)
            }

            // Linkage pronunciation shows the linking score in regular mode and the
            // pronunciation-plus-fluency header in advanced; the more section stays hidden in
            // both.
            GameType.PRONUNCIATION_LINKAGE -> {
                moreLayout?.visibility = View.GONE

                if (regularModeOn) {
                    chartDescriptionView?.text =
                        getString(R.string.chart_linkage_game_description)
                    chartTitleView?.text = getString(R.string.linking_score)
                    chartGameImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.linkage_game_icon_v1
                        )
                    )
                } else {
                    chartDescriptionView?.text =
                        getString(R.string.chart_linkage_game_description_advanced)
                    chartGameImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.sound_game_icon_v2
                        )
                    )
                    chartTitleView?.text = getString(R.string.pronunciation_plus_fluency_score)
                }
            }

            GameType.CONVERSATION_LINKAGE -> {
                if (regularModeOn) {
                    moreLayout?.visibility = View.GONE
                    chartDescriptionView?.text =
                        getString(R.string.chart_linkage_game_description)
                    chartTitleView?.text = getString(R.string.linking_score)
                    chartGameImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.linkage_game_icon_v1
                        )
                    )
                } else {
                    moreLayout?.visibility =
                        if (chartDetails.isEmpty()) View.GONE else View.VISIBLE
                    chartDescriptionView?.text =
                        getString(R.string.chart_conversation_game_description)
                    chartGameImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.convo_game_icon_v2
                        )
                    )
                    chartTitleView?.text = getString(R.string.conversation_score)
                    updateViewMore()
                }
            }
            else -> {
                // Any other type falls back to the generic pronunciation header.
                moreLayout?.visibility = View.GONE
                chartGameImage?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.sound_game_icon_v2
                    )
                )
                chartTitleView?.text = getString(R.string.pronunciation_score)
                chartDescriptionView?.text =
                    getString(R.string.pronunciation_percentage_description)
            }
        }
    }

    /**
     * Fills the seven day rings and today's goal card from DayStatsHandler. Slots are filled in
     * the map's iteration order, the first entry into the first slot, not by weekday; the view
     * names only mark positions, and entries past the seventh are not shown. Each label is the
     * first character of the day key, or "s" for an empty key.
     */
    private fun setupDailyGoal() {
        val dayStatsHandler = DayStatsHandler()
        val dateLessonCountMap = dayStatsHandler.getLessonCountForLastSevenDays()

        val goalReachedTextView = findViewById<TextView>(R.id.daily_goal)
        val todaysGoalTitle = findViewById<TextView>(R.id.todays_goal_title)
        val lessonTotalCompletedTodayTextView =
            findViewById<TextView>(R.id.lesson_finished_count)
        val lessonsLabelTextView = findViewById<TextView>(R.id.lesson_text)

        // Stays 0 when there are no day counts, since the summary below is filled only for a
        // non-empty map.
        lessonTotalCompletedTodayTextView.text = "0"

        val todayLessonCircularProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.lesson_finished_circular_progress_bar)
        // Today's ring uses an 8.5 dp stroke, thicker than the 3.5 dp day rings.
        todayLessonCircularProgressBar.useRoundedCorners(true)
        todayLessonCircularProgressBar.useGradientColors(true)
        todayLessonCircularProgressBar.setBackgroundColor(ContextCompat.getColor(this, R.color.circle_progress_background))
        todayLessonCircularProgressBar.setProgressWidth(ViewUtils.convertDpToPixel(8.5f, applicationContext))



        // Progress indicators (1 to 7)
        val progress1 = findViewById<TextView>(R.id.progress_1) // Saturday
        val progress2 = findViewById<TextView>(R.id.progress_2) // Sunday
        val progress3 = findViewById<TextView>(R.id.progress_3) // Monday
        val progress4 = findViewById<TextView>(R.id.progress_4) // Tuesday
        val progress5 = findViewById<TextView>(R.id.progress_5) // Wednesday
        val progress6 = findViewById<TextView>(R.id.progress_6) // Thursday
        val progress7 = findViewById<TextView>(R.id.progress_7) // Friday

        // Corresponding circular progress bars
        val saturdayProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar_saturday)
        styleProgressBar(saturdayProgressBar)
        val sundayProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar_sunday)
        styleProgressBar(sundayProgressBar)
        val mondayProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar_monday)
        styleProgressBar(mondayProgressBar)
        val tuesdayProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar_tuesday)
        styleProgressBar(tuesdayProgressBar)
        val wednesdayProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar_wednesday)
        styleProgressBar(wednesdayProgressBar)
        val thursdayProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar_thursday)
        styleProgressBar(thursdayProgressBar)
        val fridayProgressBar =
            findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar_friday)
        styleProgressBar(fridayProgressBar)

        // Multiplier that turns a lesson count into ring progress; today's ring uses the same
        // scale as the day rings.
        val max = PracticeLoopHelper.getDailyLimitRoundValue()

        var dayIndex = 1
        // The daily goal count from DailyGoalHelper, compared with today's finished lessons below.
        val dayLetter = DailyGoalHelper().getDailyLesson()
        val dailyGoal = dayLetter

        // Access the last 7 days' lesson counts using the map
        if (dateLessonCountMap != null && dateLessonCountMap.isNotEmpty()) {
            for ((day, lessonCount) in dateLessonCountMap) {
                val dayLetterLessonCount =
                    if (!StringUtils.isNullOrEmpty(day)) day[0].toString() else "s"
                // Assign day letter and progress to the corresponding UI elements
                when (dayIndex) {
                    1 -> {
                        progress1.text = dayLetterLessonCount
                        saturdayProgressBar.setProgress(lessonCount * max)
                    }
                    2 -> {
                        progress2.text = dayLetterLessonCount
                        sundayProgressBar.setProgress(lessonCount * max)
                    }
                    3 -> {
                        progress3.text = dayLetterLessonCount
                        mondayProgressBar.setProgress(lessonCount * max)
                    }
                    4 -> {
                        progress4.text = dayLetterLessonCount
                        tuesdayProgressBar.setProgress(lessonCount * max)
                    }
                    5 -> {
                        progress5.text = dayLetterLessonCount
                        wednesdayProgressBar.setProgress(lessonCount * max)
                    }
                    6 -> {
                        progress6.text = dayLetterLessonCount
                        thursdayProgressBar.setProgress(lessonCount * max)
                    }
                    7 -> {
                        progress7.text = dayLetterLessonCount
                        fridayProgressBar.setProgress(lessonCount * max)
                    }
                }
                dayIndex++
            }

            // Calculate the total number of lessons completed today
            val completedLesson = dayStatsHandler.getLessonsFinishedToday()
            val lessonTextToShow = if (completedLesson <= 1) "Lesson" else "Lessons"
            lessonsLabelTextView.text = lessonTextToShow
            val todayAggregatedProgress = "$completedLesson/$dailyGoal"
            lessonTotalCompletedTodayTextView.text = TextUtils.concat(todayAggregatedProgress)
            todayLessonCircularProgressBar.setProgress(completedLesson * max)

            // Build goal reached message
            todaysGoalTitle?.text =
                if (completedLesson < dailyGoal) getString(R.string.todays_goal)
                else getString(R.string.finished_todays_goal)
            var goalReachedText =
                if (completedLesson < dailyGoal)
                    getString(
                        R.string.finish_more_lessons_to_completed,
                        (dailyGoal - completedLesson).toString()
                    )
                else
                    getString(R.string.practice_more_lessons)
            // When exactly one lesson is left, the word "lessons" in the formatted message is made
            // singular; only text that contains that exact English word changes. Example: goal 3
            // and 2 done leave a difference of 1.
            if (completedLesson < dailyGoal && dailyGoal - completedLesson == 1 && goalReachedText.contains(
                    "lessons"
                )
            ) {
                goalReachedText = goalReachedText.replace("lessons", "lesson")
            }
            goalReachedTextView?.text = goalReachedText
        }
    }

    /**
     * Scrolls the day strip to its right end after 100 ms, giving the layout time to measure,
     * stores the screen width and writes today's date into the date label.
     */
    private fun setupDateAndScroll() {
        val horizontalScrollView = findViewById<HorizontalScrollView>(R.id.days_layout)
        horizontalScrollView.postDelayed(ScrollToRightRunnable(horizontalScrollView), 100)

        screenWidth = getScreenWidth()
        calculateChartWidth()

        findViewById<TextView>(R.id.date_label).text =
            DateUtils.getReadableDayMonthDateFormat(System.currentTimeMillis())
    }

    /**
     * Scrolls the day strip fully to the right so the last slots are in view.
     */
    private inner class ScrollToRightRunnable(private val horizontalScrollView: HorizontalScrollView) :
        Runnable {
        override fun run() {
            horizontalScrollView.fullScroll(View.FOCUS_RIGHT)
        }
    }

    /**
     * Shows the eps score as the user level: N/A and hidden in bootstrap, otherwise the rounded
     * percent, the proficiency name from LevelScreenHelper and a 12.5 dp ring set to the rounded
     * score. The visibility set here is then replaced by updateUserLevelVisibility.
     */
    private fun setupUserLevel() {
        userLevelLayout = findViewById(R.id.ll_user_level)

        userLevel = getEpsScore()
        val showBootstrapState = isBootstrapState()

        userLevelLayout.visibility = if (showBootstrapState) View.GONE else View.VISIBLE

        val scoreText = if (showBootstrapState) {
            "N/A"
        } else {
            ScoreFormatter.getRoundedStringPercent(userLevel)
        }

        userLevelScoreView?.text = scoreText

        // levelScreenHelper is built in onCreate before this runs; without it the name text is set
        // to null.
        val level =
            levelScreenHelper?.getProficiencyLevel(ScoreFormatter.getRoundedPercentage(userLevel))
        levelNameView?.text = level
        levelProgressBar?.useRoundedCorners(true)
        levelProgressBar?.useGradientColors(true)
        levelProgressBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.circle_progress_background))
        levelProgressBar?.setProgressWidth(ViewUtils.convertDpToPixel(12.5f, applicationContext))

        levelProgressBar?.setProgress(ScoreFormatter.getRoundedPercentage(userLevel))

        contentView?.invalidate()

        updateUserLevelVisibility()
    }

    // Builds the score line chart; the percentage view is shown after the chart animation
    private fun setupLineChart() {
        // Clearing all callbacks cancels a percentage reveal left from an earlier run, so a tab
        // switch restarts the hide, animate and reveal sequence.
        handler.removeCallbacksAndMessages(null);
        chartPercentageLayout?.visibility = View.INVISIBLE
        lineChart = findViewById(R.id.line_chart)
        lineChart?.setTouchEnabled(false)
        lineChart?.setPinchZoom(false)
        lineChart?.isClickable = false
        lineChart?.setDoubleTapToZoomEnabled(false)
        lineChart?.isDoubleTapToZoomEnabled = false
        lineChart?.setDrawBorders(false)
        lineChart?.setDrawGridBackground(false)
        lineChart?.description?.isEnabled = false
        lineChart?.legend?.isEnabled = false
        lineChart?.axisLeft?.setDrawGridLines(false)
        lineChart?.axisLeft?.setDrawLabels(false)
        lineChart?.axisLeft?.setDrawAxisLine(false)
        lineChart?.xAxis?.setDrawGridLines(false)
        lineChart?.xAxis?.setDrawLabels(false)
        lineChart?.xAxis?.setDrawAxisLine(false)
        lineChart?.axisRight?.setDrawGridLines(false)
        lineChart?.axisRight?.setDrawLabels(false)
        lineChart?.axisRight?.setDrawAxisLine(false)
        // Starts the linear x animation; the reveal below waits the same CHART_ANIMATION_TIME.
        lineChart?.animateX(CHART_ANIMATION_TIME, Easing.Linear)

        val lineChartEntry = ArrayList<Entry>()
        lineChartEntry.clear()

        // The four toggle types plot the series for the current mode, stress games always the
        // regular series, and any other type the advanced one.
        when (gameType) {
            GameType.PRONUNCIATION,
            GameType.PRONUNCIATION_LINKAGE ->

                lineChartEntry.addAll(if (regularModeOn) regularEntries else advancedEntries)

            GameType.CONVERSATION,
            GameType.CONVERSATION_LINKAGE ->

                lineChartEntry.addAll(if (regularModeOn) regularEntries else advancedEntries)

            GameType.WORD_STRESS,
            GameType.SENTENCE_STRESS ->

                lineChartEntry.addAll(regularEntries)

            else ->
                lineChartEntry.addAll(advancedEntries)
        }

        if (lineChartEntry.isEmpty()) {
            lineChart?.visibility = View.GONE
        } else {
            lineChart?.visibility = View.VISIBLE

            // A new data set each run, colored by getChartColor for the current type and mode,
            // with circles holed in the background color, no values and no fill.
            dataSet = LineDataSet(lineChartEntry, "")
            dataSet?.setDrawIcons(false)
            dataSet?.disableDashedHighlightLine()
            dataSet?.color = getChartColor()
            dataSet?.setCircleColor(getChartColor())
            dataSet?.setDrawCircles(true)
            dataSet?.setDrawFilled(true)
            dataSet?.lineWidth = 3.0f
            dataSet?.circleRadius = 3.0f
            dataSet?.setDrawCircleHole(true)
            dataSet?.circleHoleRadius = 1.0f
            dataSet?.setCircleHoleColor(ContextCompat.getColor(this, R.color.pentagon_bg_color))
            dataSet?.setDrawValues(false)
            dataSet?.setDrawFilled(false)

            val dataSets = ArrayList<ILineDataSet>()
            dataSet?.let { dataSets.add(it) }
            val data = LineData(dataSets)
            lineChart?.data = data

            // Reveals the percentage with a 100 ms zoom once the chart animation has had time to
            // finish.
            handler.postDelayed({
                chartPercentageLayout?.visibility = View.VISIBLE
                YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .playOn(chartPercentageLayout)
            }, CHART_ANIMATION_TIME.toLong())
        }
    }


    /**
     * Shows toggle (advanced/regular) for pronunciation and conversation
     * hide for everything else
     */
    private fun setupToggleButtons() {
        // Tabs appear only for the four types that have both regular and advanced series; stress,
        // video conversation, IELTS and any other type hide them.
        toggleButtonsLayout.visibility = when (gameType) {
            GameType.PRONUNCIATION,
            GameType.CONVERSATION,
            GameType.PRONUNCIATION_LINKAGE,
            GameType.CONVERSATION_LINKAGE -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Shows/hides 'my level' section of this screen
     */
    private fun updateUserLevelVisibility() {

        // Don't show 'user level' end of lesson report when in bootstrap mode
        val showBootstrapState = isBootstrapState()
        if (showBootstrapState) {
            userLevelLayout.visibility = View.GONE

        // If in regular mode: hide user level for all conversation, pronunciation, linkage games on 'simplified feedback mode'
        } else {
            // Missing data or type hides the section; the four toggle types show it only in
            // advanced mode, and every other type shows it.
            val currentGameType = gameType
            if (finishedGameData == null || currentGameType == null) {
                userLevelLayout.visibility = View.GONE

            } else when (currentGameType) {
                GameType.PRONUNCIATION,
                GameType.CONVERSATION,
                GameType.PRONUNCIATION_LINKAGE,
                GameType.CONVERSATION_LINKAGE ->
                userLevelLayout.visibility = if (regularModeOn) View.GONE else View.VISIBLE

                else -> userLevelLayout.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Writes the rounded chart score as "n%", or N/A when it is null or outside 0..100. Example:
     * 105 shows N/A and 87 shows "87%".
     */
    private fun updateChartPercentage() {
        val score = getRoundedChartScore()
        if (score == null || score > 100 || score < 0) {
            chartPercentageView?.text = "N/A"
        } else {
            chartPercentageView?.text = TextUtils.concat("$score%")
        }
    }

    /**
     * Shows or hides the detail list and swaps the label and arrow icon to match expanded.
     */
    private fun updateViewMore() {
        if (expanded) {
            chartDetailList?.visibility = View.VISIBLE
            viewMoreText?.text = getString(R.string.view_less)
            viewMoreIcon?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_arrow_up_white
                )
            )
        } else {
            chartDetailList?.visibility = View.GONE
            viewMoreText?.text = getString(R.string.view_moe)
            viewMoreIcon?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_arrow_down_white
                )
            )
        }
    }

    /**
     * Identifier string this screen returns to ScreenBase.
     */
    override fun getScreenIdentifier(): String {
        return "PL Report Screen V2"
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request codes 548 and 105 are handled; both advance the next-lesson helper, with
        // the flag true only for 105.
        if (requestCode == 548 || requestCode == 105) {
            nextLessonHelper?.advance(requestCode == 105)
        }
    }

    /**
     * Back goes through the same quit handler as the close button instead of the default finish.
     */
    override fun onBackPressed() {
        LessonSessionHandler.quitAndShowNextScreen(this, onBoardingGame)
    }

    /**
     * Loads the finished game, decides mode and type, then runs the setup steps in dependency
     * order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pl_report_screen_v2)

        finishedGameData = GlobalContext.get(GlobalContext.FINISHED_GAME_DATA)
        // Built before the null check, so it may hold null module and lesson ids when the app is
        // about to restart.
        nextLessonHelper = NextLessonSuggestionHelper(this, finishedGameData?.moduleId, finishedGameData?.lessonId)

        finishedGameData?.sisLesson

        // We shouldn't get to this screen without finished game data.
        if (finishedGameData == null) {
            restartApp()
            return
        }

        // Previous skill score handed to the continue button's listener; 0 when absent.
        val prevScore = intent.getFloatExtra("prev.skill.score", 0f)

        var _onBoardingGame = intent.getBooleanExtra("is.onboarding.game", false)
        // An explicit onboarding extra wins; otherwise the module id is compared with the
        // onboarding module.
        if (!_onBoardingGame) {
            _onBoardingGame = (finishedGameData?.moduleId == LessonModule.ONBOARDING.getModule())
        }
        onBoardingGame = _onBoardingGame

        fromD0Initiative = intent.getBooleanExtra("is.from.d0.initiative", false)
        fromCoach = intent.getBooleanExtra("is.from.coach", false)

        fromIelts = intent.getBooleanExtra("is.from.ielts", false)
        // The IELTS flag overrides the game's own type everywhere on this screen except the lesson
        // history query below, which uses the stored type.
        gameType = if (fromIelts) {
            GameType.IELTS
        } else {
            finishedGameData?.gameType
        }

        val isVideoConversationGame = gameType == GameType.VIDEO_CONVERSATION
        prefs = GlobalContext.get(GlobalContext.PREFS)

        // Onboarding, video conversation and IELTS start in advanced mode; other non-stress games,
        // and a null type, use the saved preference; stress games always use regular. Example: a
        // WORD_STRESS lesson ignores a saved advanced preference.
        this.regularModeOn = when {
            onBoardingGame || isVideoConversationGame || fromIelts -> false
            gameType == null || !gameType!!.isStressGame -> prefs.isRegularFeedbackMode
            else -> true
        }

        levelScreenHelper = LevelScreenHelper(this)

        // bindViews precedes setupToggleButtons and every other step, since they touch lateinit
        // views.
        bindViews()
        setupToggleButtons()

        val learningEngine: LearningEngine? = GlobalContext.get(GlobalContext.LEARNING_ENGINE)
        // History for this game type, reversed before plotting; an empty list when no learning
        // engine is registered, which leaves eleven placeholders with the current score last.
        val learnedLessons = learningEngine?.getLearnedLessons(finishedGameData?.gameType)?.reversed() ?: listOf()
        populateChartEntries(learnedLessons)

        // Chart entries are filled just above, so the first chart draws real data.
        setupLineChart()

        // Must precede populateChartDetails, which notifies chartDetailAdapter.
        setupChartDetailList()

        setupDailyGoal()

        setupDateAndScroll()

        // setupUserLevel initializes userLevelLayout, which updateUserLevelVisibility needs here
        // and in the tab listeners.
        setupUserLevel()

        setupWordsPracticed()

        initClicks(prevScore)

        populateChartDetails()

        updateChartPercentage()

        // Initial tab styling follows the mode with the same pairing as the listeners: regular
        // with highlightAdvancedTab, advanced with highlightRegularTab.
        if (regularModeOn) {
            highlightAdvancedTab()
        } else {
            highlightRegularTab()
        }
    }

    /**
     * One row of the score breakdown: drawable id, title, description and the percent text in
     * perctage, which may be N/A.
     */
    data class ChartDetail(
        var icon: Int,
        var title: String,
        var description: String,
        var perctage: String,
    )


    /**
     * Adapter over the shared chartDetails list; it reads the list live, so the owner's clear, add
     * and notify are enough to refresh it.
     */
    class ChartDetailAdapter(private var chartList: ArrayList<ChartDetail>) :
        RecyclerView.Adapter<ChartDetailAdapter.ViewHolder>() {

        /**
         * Each position is its own view type, so a holder is never rebound to a different position
         * and the last-row margin set in onBindViewHolder stays on that row.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getItemCount(): Int {
            return chartList.size
        }

        /**
         * Holds the row's icon, texts and the spacer view whose margin marks the last row.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ivType: ImageView = itemView.findViewById(R.id.iv_Type)
            var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            var tvDescription: TextView = itemView.findViewById(R.id.tv_description)
            var tvPercentage: TextView = itemView.findViewById(R.id.tv_percentage)
            var view: View = itemView.findViewById(R.id.view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lesson_summary_chart, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemList = chartList[position]
            holder.ivType.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.ivType.context,
                    itemList.icon
                )
            )
            holder.tvTitle.text = itemList.title
            holder.tvDescription.text = itemList.description
            holder.tvPercentage.text = itemList.perctage

            // Only the final row gets a 16 dp top margin on its spacer view.
            if (position == chartList.size - 1) {
                // This is the last item, set the margin
                ViewUtils.setMargins(
                    holder.view,
                    0,
                    ViewUtils.convertDpToPixel(16f, holder.view.context).roundToInt(),
                    0,
                    0
                )
            }
        }
    }

    /**
     * Inner adapter for the practiced sentences; it reads the screen's gameType, regularModeOn and
     * finishedGameData at bind time, so notifyDataSetChanged after a mode switch recolors every
     * row and shows or hides its score.
     */
    inner class ExerciseListAdapter(
        contextValue: Context, resource: Int,
        private val resultEntries: List<GameResultEntry>
    ) : ArrayAdapter<GameResultEntry>(contextValue, resource, resultEntries) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val holder: ExerciseViewHolder
            val rowView: View

            // Holder reuse: a new row stores its holder in the tag and a recycled row reads it
            // back, so the tag must always hold an ExerciseViewHolder.
            if (convertView == null) {
                val inflater = LayoutInflater.from(applicationContext)
                rowView =
                    inflater.inflate(
                        R.layout.practice_loop_report_screen_exercise_item_v3,
                        parent,
                        false)

                // Setup view holder
                holder = ExerciseViewHolder()
                holder.setSentenceView(rowView.findViewById(R.id.exercise_sentence))
                holder.setProgressBar(rowView.findViewById(R.id.word_circular_progressBar))
                holder.setPercentageView(rowView.findViewById(R.id.tv_word_percentage))
                holder.setRootLayout(rowView.findViewById(R.id.ll_root))
                holder.setProgressContainer(rowView.findViewById(R.id.fl_circular_progress_bar))
                rowView.tag = holder
            } else {
                // Get holder (for existing view)
                rowView = convertView
                holder = convertView.tag as ExerciseViewHolder
            }

            // Colors the sentence for non-linkage games. Regular mode uses answerPhonemes and
            // colors every accepted phoneme, unscored ones as ERROR; advanced uses resultPhonemes
            // and skips unscored ones. Word stress colors and enlarges markers, sentence stress
            // returns the entry's prepared span, and other types return an empty span so the
            // caller shows the plain sentence.
            fun buildSentenceSpannable(entry: GameResultEntry?): Spannable {
                val sentence = entry?.streamSentence ?: ""
                // Empty text makes the caller fall back to the raw sentence.
                if (finishedGameData == null || sentence.isNullOrEmpty()) return SpannableString("")

                val currentGameType = this@PLReportScreenV2.gameType
                val spannable: Spannable = SpannableString(sentence)

                when (currentGameType) {
                    GameType.PRONUNCIATION,
                    GameType.CONVERSATION,
                    GameType.VIDEO_CONVERSATION,
                    GameType.IELTS -> {
                        if (regularModeOn) {
                            val phonemes = entry?.answerPhonemes

                            if (ListUtils.isNullOrEmpty(phonemes)) return spannable
                            phonemes?.forEach { phoneme ->
                                if (WordBankHelper.canShowResult(phoneme, sentence)) {
                                    // In regular mode a missing or NO_SCORE type is drawn as ERROR
                                    // rather than skipped, unlike the advanced branch below.
                                    val type = if ((phoneme.scoreType != null) && (phoneme.scoreType != PhonemeScoreType.NO_SCORE)) {
                                        phoneme.scoreType
                                    } else {
                                        PhonemeScoreType.ERROR
                                    }

                                    val endIndex = if (phoneme.endIndex + 1 > sentence.length) (sentence.length) else (phoneme.endIndex + 1)
                                    spannable.setSpan(
                                        ForegroundColorSpan(getPhonemeScoreColor(type)), phoneme.startIndex, endIndex,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }
                        } else {
                            val phonemes = entry?.resultPhonemes

                            if (ListUtils.isNullOrEmpty(phonemes)) return spannable
                            phonemes?.forEach { phoneme ->
                                if (WordBankHelper.canShowResult(phoneme, sentence) && ((phoneme.scoreType != null) && (phoneme.scoreType != PhonemeScoreType.NO_SCORE))) {
                                    val type = if ((phoneme.scoreType == PhonemeScoreType.NORMAL) || (phoneme.scoreType == PhonemeScoreType.WARNING)) {
                                        phoneme.scoreType
                                    } else {
                                        PhonemeScoreType.ERROR
                                    }

                                    val endIndex =
                                        if (phoneme.endIndex + 1 > sentence.length) (sentence.length) else (phoneme.endIndex + 1)
                                    spannable.setSpan(
                                        ForegroundColorSpan(getPhonemeScoreColor(type)), phoneme.startIndex, endIndex,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }
                        }

                        return spannable
                    }

                    GameType.WORD_STRESS -> {
                        val markers = entry?.stressMarkers ?: listOf()
                        if (ListUtils.isNullOrEmpty(markers)) return spannable
                        markers.forEach { marker ->
                            if (WordBankHelper.canShowResult(marker, sentence)) {
                                // Markers with no decision or NO_SCORE count as INCORRECT; each
                                // accepted marker is colored and drawn 1.65 times larger.
                                val decScoreType = if ((marker.decisionScoreType != null) && (marker.decisionScoreType != DecisionScoreType.NO_SCORE)) {
                                    marker.decisionScoreType
                                } else {
                                    DecisionScoreType.INCORRECT
                                }

                                val endIndex =
                                    if (marker.endIndex + 1 > sentence.length) (sentence.length) else (marker.endIndex + 1)

                                spannable.setSpan(
                                    ForegroundColorSpan(
                                        getDecisionScoreColor(
                                            decScoreType
                                        )
                                    ),
                                    marker.startIndex, endIndex,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                spannable.setSpan(
                                    RelativeSizeSpan(
                                        1.65f
                                    ),
                                    marker.startIndex, endIndex,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }

                        return spannable
                    }

                    GameType.SENTENCE_STRESS -> {
                        // Uses the prepared intonation span, or the uncolored sentence span when
                        // the entry has none.
                        return entry?.intonationResultSpan ?: spannable
                    }

                    else -> {
                    }
                }

                return SpannableString("")
            }

            // Linkage games use buildEntrySpan with the current mode's linkages; a span with empty
            // text falls back to the raw sentence.
            if ((gameType == GameType.PRONUNCIATION_LINKAGE) || (gameType == GameType.CONVERSATION_LINKAGE)) {
                if (resultEntries.isNotEmpty()) {
                    val span = buildEntrySpan(resultEntries[position])
                    holder.getSentenceView()?.text =
                        if (StringUtils.isNullOrEmpty(span.toString())) resultEntries[position].streamSentence else span
                }
            } else {
                val spannable = buildSentenceSpannable(entry = resultEntries[position])
                holder.getSentenceView()?.text =
                    if (StringUtils.isNullOrEmpty(spannable.toString())) resultEntries[position].streamSentence else spannable
            }

            // Set circular progress bar values
            holder.getProgressBar()?.useGradientColors(true)
            holder.getProgressBar()?.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.circle_progress_background
                )
            )

            holder.getProgressBar()?.setProgressWidth(ViewUtils.convertDpToPixel(4.5f, applicationContext))

            // Conversation games and IELTS show the entry's eps percentage, all other types its
            // overall native percentage.
            var score: Float? = if (GameType.isConversationGame(gameType) || gameType == GameType.IELTS)
                resultEntries[position].epsScorePercentage else resultEntries[position].overallNativeScorePercentageUser
            // If regular mode, don't show the score for this screen
            if (regularModeOn) {
                // INVISIBLE rather than GONE keeps the ring's space, so rows keep the same layout
                // in regular mode.
                holder.getProgressContainer()?.visibility = View.INVISIBLE

                // If advanced mode, show score percentage under the circular progress bar image
            } else {
                holder.getProgressContainer()?.visibility = View.VISIBLE

                // Handle N/A and invalid values
                if (score == null || score > 100 || score < 0) {
                    // Null or out-of-range scores show N/A with an empty ring. Example: -1 and 120
                    // both give N/A.
                    holder.getPercentageView()?.text = "N/A"
                    holder.getProgressBar()?.setProgress(0)
                    contentView?.invalidate()
                } else {
                    // Valid scores show the rounded percent text and a ring at the rounded value.
                    holder.getPercentageView()?.text = ScoreFormatter.getRoundedStringPercent(
                        score.toFloat(),
                        true
                    )
                    holder.getProgressBar()?.setProgress(ScoreFormatter.getRoundedPercentage(score))
                    holder.getRootLayout()?.invalidate()
                }
            }

            return rowView
        }

        // View holder class to store the list row views
        private inner class ExerciseViewHolder {
            /**
             * All fields start null and are set once when the row is inflated; a getter returns
             * null if the row layout lacks that view id.
             */
            private var sentenceView: TextView? = null
            private var progressBar: CircularProgressBarRoundedCorners? = null
            private var percentageView: TextView? = null
            private var rootLayout: LinearLayout? = null
            private var progressContainer: FrameLayout? = null

            fun getSentenceView(): TextView? {
                return sentenceView
            }

            fun setSentenceView(sentenceView: TextView?) {
                this.sentenceView = sentenceView
            }

            fun setProgressBar(progressBar: CircularProgressBarRoundedCorners?) {
                this.progressBar = progressBar
            }

            fun getProgressBar(): CircularProgressBarRoundedCorners? {
                return progressBar
            }

            fun setProgressContainer(progressContainer: FrameLayout?) {
                this.progressContainer = progressContainer
            }

            fun getProgressContainer(): FrameLayout? {
                return progressContainer
            }

            fun setRootLayout(rootLayout: LinearLayout?) {
                this.rootLayout = rootLayout
            }

            fun getRootLayout(): LinearLayout? {
                return rootLayout
            }

            fun setPercentageView(percentageView: TextView?) {
                this.percentageView = percentageView
            }

            fun getPercentageView(): TextView? {
                return percentageView
            }
        }
    }
}
