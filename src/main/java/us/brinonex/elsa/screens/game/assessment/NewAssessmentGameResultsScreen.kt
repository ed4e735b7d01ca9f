/*
 * Shows the results of a finished assessment as an Android screen: an overall score ring, an
 * optional IELTS panel, a list of skill rows and a three-axis radar chart. onCreate reads the
 * finished game data from GlobalContext and closes the screen if it is absent. It then binds the
 * views and wires one shared help popup, which both the screen's help icon and each skill row's
 * help icon fill in and show. The helpers must be created before they are read: levelScreenHelper
 * before any skill row is built, since each row draws its level separators from it, and
 * assessmentTestHelper before populateData builds the radar chart. The skill rows are added first
 * and populateData runs last.
 */
package us.brinonex.elsa.screens.game.assessment

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.facebook.FacebookSdk
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.data.RadarDataSet
import com.github.mikephil.charting.data.RadarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet

import java.util.ArrayList
import java.util.Collections

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.model.assessment.Skill
import us.brinonex.elsa.api.user.server.model.receive.state.AssessmentTest
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.game.AssessmentGameFinishedData
import us.brinonex.elsa.game.AssessmentSkillPercentageMap
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.libraryclass.ArcProgress
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.AssessmentTestHelper
import us.brinonex.elsa.screens.helper.LevelScreenHelper
import us.brinonex.elsa.screens.home.fragment.progress.IeltsScoreEnum
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.ListTagHandler
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.MpChartUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Screen built entirely in onCreate; the skill rows and the radar chart are each filled once per
 * creation.
 */
class NewAssessmentGameResultsScreen : ScreenBase() {

    /**
     * The help popup views are shared by the results-screen help icon and every skill row's help
     * icon; the last click decides which title and description are shown.
     */
    private var helpPopupLayout: RelativeLayout? = null
    private var helpTitle: TextView? = null
    private var helpDescription: TextView? = null

    /**
     * Supplies the score ranges that addScoreSeparators turns into tick marks; it is set in
     * onCreate before any skill row is created.
     */
    private var levelScreenHelper: LevelScreenHelper? = null

    private var ieltsLayout: ConstraintLayout? = null
    private var radarChart: RadarChart? = null
    /**
     * The radar values are reset to zero at the start of each populateRadarChart call, so a
     * missing test or missing field leaves 0, which is shown as "N/A".
     */
    private var pronunciationScore = 0f
    private var fluencyScore = 0f
    private var intonationScore = 0f
    private var pronunciationPercentage: TextView? = null
    private var intonationPercentage: TextView? = null
    private var fluencyPercentage: TextView? = null
    private var percentageText: TextView? = null
    private var ieltsScoreText: TextView? = null
    private var ieltsLevelText: TextView? = null
    private var arcProgress: ArcProgress? = null
    private var takeTestButton: TextView? = null

    /**
     * Created in onCreate and read both there, for the EPS and IELTS scores, and later by
     * populateRadarChart.
     */
    private var assessmentTestHelper: AssessmentTestHelper? = null

    /**
     * Inflates one skill row with the theme icon, name, formatted percentage, a help button and a
     * 0–100 progress bar with level separators; the caller adds the returned view to the list.
     */
    private fun createSkillView(parentView: LinearLayout?, skillPercentMap: AssessmentSkillPercentageMap?, skillPercentValue: String,
                                skill: Skill, percentage: Float): View {
        val inflater = LayoutInflater.from(this)
        // The row is inflated against the list's parent with attach set to false, so that parent
        // only supplies layout parameters and the caller decides where the row is added.
        val parent = parentView?.parent as ViewGroup
        val view = inflater.inflate(R.layout.new_assessment_result_detail_test, parent, false)

        // Populate theme icon.
        val themeIcon = view.findViewById<ImageView>(R.id.planet_icon)
        // The icon link comes from the theme whose id matches the skill id; with no content holder
        // or no matching theme, the link stays empty.
        val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        var themeIconLink = ""
        if (contentHolder != null) {
            val skillId = skillPercentMap?.skill?.skillId
            val theme = contentHolder.getThemeFromId(skillId)
            themeIconLink = theme?.iconLink ?: ""
        }

        val imageUrl = if (StringUtils.isNullOrEmpty(themeIconLink)) "" else themeIconLink
        val uri = Uri.parse(imageUrl)
        // The same placeholder drawable is set for loading, fallback and error, so the icon slot
        // always shows an image.
        Glide.with(this).load(uri)
            .placeholder(R.drawable.planet_placeholder)
            .fallback(R.drawable.planet_placeholder)
            .error(R.drawable.planet_placeholder)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(themeIcon)

        // Populate the skill title.
        val skillText = view.findViewById<TextView>(R.id.assesment_ending_sound)
        skillText!!.text = skill.name

        // Populate the skill percentage.
        val skillPercentText = view.findViewById<TextView>(R.id.new_assessment_percentage)
        skillPercentText!!.text = skillPercentValue

        // Help button.
        val helpButton = view.findViewById<ImageView>(R.id.assessment_icon_help)
        // The listener captures this row's skill, so each row fills the shared popup with its own
        // name and description, parsed as HTML with ListTagHandler for list tags.
        helpButton.setOnClickListener {
            helpTitle?.text = Html.fromHtml(skill.name)
            helpDescription?.text = Html.fromHtml(skill.description, null, ListTagHandler())
            helpPopupLayout?.visibility = View.VISIBLE
        }

        // Set the skill percentage to the progress-bar.
        val progressbar = view.findViewById<ProgressBar>(R.id.horizontalProgressbar)
        // The secondary progress fills the whole track as a background, and max 100 lets the
        // percentage map directly; toInt truncates, so 79.6 shows as 79.
        progressbar!!.secondaryProgress = 100
        progressbar.max = 100
        progressbar.progress = percentage.toInt()

        // Add separators to the progress bar.
        addScoreSeparators(view)
        return view
    }

    /**
     * Writes the EPS percentage and shows the IELTS panel only when an IELTS score exists.
     */
    private fun setScores(epsScore: Float, ieltsScore: Float?) {
        val epsString = ScoreFormatter.getRoundedStringPercent(epsScore)
        percentageText?.text = epsString
        if (ieltsScore == null) {
            ieltsLayout?.visibility = View.GONE
        } else {
            // Math.round picks the level band, so 6.5 rounds to 7, while the text keeps 6.5 and
            // the arc gets 6.5 × 10 = 65.
            val ieltsLevel = IeltsScoreEnum.fromScore(Math.round(ieltsScore))
            ieltsLayout?.visibility = View.VISIBLE
            ieltsScoreText?.text = ieltsScore.toString()
            ieltsLevelText?.text = ieltsLevel?.ability
            arcProgress?.progress = ieltsScore * 10
        }
    }

    /**
     * Add the separators to the score bar.
     */
    private fun addScoreSeparators(view: View) {
        val scoreLevelLayout = view.findViewById<LinearLayout>(R.id.ll_black_separate)
        val levelScreenModelList = levelScreenHelper?.getLevelScreenModelList()
        if (levelScreenModelList != null) {
            scoreLevelLayout!!.weightSum = 100f
            for (i in levelScreenModelList.indices) {
                if (levelScreenModelList.size - 1 != i) {
                    val level = LinearLayout(this)
                    val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
                    lp.weight = levelScreenModelList[i].end_score - levelScreenModelList[i].startScore.toFloat()
                    level.gravity = Gravity.END
                    level.layoutParams = lp
                    val space = View(this)
                    space.setBackgroundColor(
                        ContextCompat.getColor(
                        this,
                        R.color.black)
                    )

                    val layoutParams =
                        ViewGroup.LayoutParams(
                            4,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    level.addView(space, layoutParams)
                    scoreLevelLayout.addView(level)
                }
            }
        }
    }

    /**
     * Fixed name for this screen, returned to ScreenBase.
     */
    override fun getScreenIdentifier(): String {
        return "Elsa New Assessment Game Results Screen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetch assessment finished game data from the global holder.
        val assessmentFinishedGameData: AssessmentGameFinishedData? = GlobalContext.get(GlobalContext.ASSESSMENT_FINISHED_GAME_DATA)
        // Returning before setContentView means nothing is inflated or tracked when no
        // finished-game data is stored.
        if (assessmentFinishedGameData == null) {
            finish()
            return
        }

        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)

        setContentView(R.layout.new_assessment_fragment_screen)

        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)

        levelScreenHelper = LevelScreenHelper(this)

        radarChart = findViewById(R.id.rc_triangle)
        pronunciationPercentage = findViewById(R.id.pronunication_percentage)
        intonationPercentage = findViewById(R.id.intonation_percentage)
        fluencyPercentage = findViewById(R.id.fluency_percentage)
        ieltsLayout = findViewById(R.id.const_ielts)
        ieltsScoreText = findViewById(R.id.tv_ielts_score)
        ieltsLevelText = findViewById(R.id.tv_ielts_level)
        arcProgress = findViewById(R.id.semi_circle_progress)
        takeTestButton = findViewById(R.id.btTakeTest)
        takeTestButton?.visibility = View.GONE

        percentageText = findViewById(R.id.tvPercent)
        val info = findViewById<ImageView>(R.id.iv_info)
        info!!.setOnClickListener { AlertUtils.showDisclaimerPopup(this, info) }

        assessmentTestHelper = AssessmentTestHelper(this)
        val assessmentTest: AssessmentTest? = assessmentTestHelper?.getAssessmentTest()
        // setScores runs only when an EPS score is available; otherwise tvPercent is set only by
        // the overall-score block below.
        assessmentTestHelper?.getAssessmentEPSSCore()?.let {
            setScores(it, assessmentTest?.ielts)
        }

        // Help button for the results screen.
        val helpButton = findViewById<ImageView>(R.id.help_icon)
        // The listener dereferences helpTitle and the other popup fields, which are assigned only
        // further down; this works because a click can only arrive after onCreate has finished.
        helpButton!!.setOnClickListener {
            tracker?.recordEvent(AnalyticsEvent.ASSESSMENT_RESULT_SCREEN_SHARE_BUTTON_PRESS)
            helpTitle!!.text = resources.getString(R.string.assessment_result_screen_title)
            helpDescription!!.text = resources.getString(R.string.assessment_result_screen_help_description)
            helpPopupLayout!!.visibility = View.VISIBLE
        }

        /************************ Skill specific Info Popup ************************/

        helpPopupLayout = findViewById(R.id.help_popup_layout)
        // The popup starts hidden and is shown only by one of the help icons.
        helpPopupLayout?.visibility = View.GONE

        helpTitle = findViewById(R.id.help_skill_name)

        helpDescription = findViewById(R.id.help_skill_description)

        val helpCloseIcon = findViewById<ImageView>(R.id.help_close_icon)
        // Closing only hides the popup; the next help click overwrites its texts.
        helpCloseIcon!!.setOnClickListener {
            helpPopupLayout?.visibility = View.GONE
        }

        /************************ End - Skill specific Info Popup ************************/

        /************************* Overall Score ************************ */
        val totalScore = assessmentFinishedGameData.epsPercentage

        // This is the same tvPercent view that setScores wrote, so the total-score text set here
        // is the value left on screen.
        val gameScoreText = findViewById<TextView>(R.id.tvPercent)
        gameScoreText!!.text = ScoreFormatter.getRoundedStringPercent(totalScore, true)

        val gameScoreProgress = findViewById<CircularProgressBarRoundedCorners>(R.id.circularProgressbar)
        // The constant is passed as the ring width in dp and converted to pixels inside
        // styleProgressBar.
        styleProgressBar(gameScoreProgress, CIRCLE_PROGRESS_BAR_HEIGHT)

        gameScoreProgress.setProgress(ScoreFormatter.getRoundedPercentage(totalScore))

        /************************* End - Overall Score ************************* */

        val tvTimeTest = findViewById<TextView>(R.id.tvTimeTest)
        val tv_time_title = findViewById<TextView>(R.id.tv_time_title)
        // The timer title and value are hidden on this screen.
        tv_time_title!!.visibility = View.GONE
        tvTimeTest!!.visibility = View.GONE

        val assessmentLevelText = findViewById<TextView>(R.id.assessment_level)
        // The level label is derived from the total EPS percentage.
        assessmentLevelText.text = AssessmentGameHandler.getNativeScoreLevel(this, totalScore)

        val detailedReport = findViewById<RelativeLayout>(R.id.detailed_report)
        detailedReport!!.visibility = View.VISIBLE
        // Opens the detailed report screen after recording the button press.
        detailedReport.setOnClickListener {
            tracker?.recordEvent(AnalyticsEvent.ASSESSMENT_RESULT_SCREEN_DETAILED_REPORT_BUTTON_PRESS)
            val intent = Intent(this, AssessmentDetailedReportScreen::class.java)
            startActivity(intent)
        }

        // Skill breakdown with progress bars.
        val scoreView = findViewById<LinearLayout>(R.id.detail_test_score)
        val weakSkillList = ArrayList<AssessmentSkillPercentageMap>()
        val strongSkillList = ArrayList<AssessmentSkillPercentageMap>()

        val assessmentSkillPercentage = assessmentFinishedGameData.skillPercentages
        if (!assessmentSkillPercentage.isEmpty()) {
            // Sorts the data object's own list in place, in ascending order; because the
            // difference is truncated to an Int, 45.3 and 45.8 (difference -0.5, giving 0) compare
            // as equal.
            Collections.sort(assessmentSkillPercentage) { o1, o2 -> (o1.percentage - o2.percentage).toInt() }

            for (skillPercentageMap in assessmentSkillPercentage) {
                val skillPercentageValue = skillPercentageMap.percentage

                // Scores below 80 count as weak and scores from 80 up to below 100 as strong; a
                // score of 100 or more lands in neither list and gets no row.
                if (skillPercentageValue < 80) {
                    weakSkillList.add(skillPercentageMap)
                } else if (skillPercentageValue < 100) {
                    strongSkillList.add(skillPercentageMap)
                }
            }
            // Show weak skills, if available. Otherwise, show strong skills.
            val skillList = if (weakSkillList.isEmpty()) strongSkillList else weakSkillList

            for (skillPercentageMap in skillList) {

                val skill = skillPercentageMap.skill
                val score = skillPercentageMap.percentage
                var gamePlayedScore = "0%"

                // A zero score is shown as "0%" without going through the formatter.
                if (score != 0f) {
                    gamePlayedScore = ScoreFormatter.getRoundedStringPercent(score)
                }

                // Each entry must carry a skill, because it is forced non-null here.
                val detailTest = createSkillView(scoreView, skillPercentageMap, gamePlayedScore, skill!!, score)
                scoreView!!.addView(detailTest)
            }

        } else {
            // With no skill percentages at all, the whole breakdown section is hidden.
            scoreView!!.visibility = View.GONE
        }
        
        // Runs after the helpers are set, so the radar chart can read the assessment test.
        populateData()
    }

    /**
     * Applies rounded ends, a two-colour gradient and a background colour, and sets the ring
     * thickness by converting the given dp width to pixels.
     */
    private fun styleProgressBar(gameScoreProgress: CircularProgressBarRoundedCorners?, width: Float) {
        gameScoreProgress?.useRoundedCorners(true)
        gameScoreProgress?.useGradientColors(true)
        gameScoreProgress?.setGradientColors(intArrayOf(
            ContextCompat.getColor(this, R.color.profile_v3_progress_gradient_1),
            ContextCompat.getColor(this, R.color.pentagon_progress_gradient2_color)))
        gameScoreProgress?.setBackgroundColor(ContextCompat.getColor(this, R.color.profile_v3_day_progress_bg_color))
        gameScoreProgress?.setProgressWidth(
            ViewUtils.convertDpToPixel(width, FacebookSdk.getApplicationContext()))
    }

    /**
     * Builds two radar data sets: the user's three scores and a constant 100 on each axis, which
     * draws the full outline behind them.
     */
    private fun populateRadarChart() {
        pronunciationScore = 0f
        fluencyScore = 0f
        intonationScore = 0f
        val assessmentTest: AssessmentTest? = assessmentTestHelper?.getAssessmentTest()
        if (assessmentTest != null) {
            assessmentTest.ons?.let { pronunciationScore = it }
            assessmentTest.fls?.let { fluencyScore = it }
            assessmentTest.sis?.let { intonationScore = it }
        }
        val entries = ArrayList<RadarEntry>()
        val maxEntries = ArrayList<RadarEntry>()
        // The loop index fixes the axis order: 0 pronunciation, 1 fluency and 2 intonation, while
        // each label is set alongside its entry.
        for (index in 0 until 3) {
            when (index) {
                0 -> {
                    entries.add(RadarEntry(pronunciationScore))
                    // Zero or negative values, including a missing field that stays at 0, show
                    // "N/A" instead of a percentage.
                    pronunciationPercentage?.text = if (pronunciationScore <= 0) "N/A" else ScoreFormatter.getRoundedStringPercent(pronunciationScore, true)
                }
                1 -> {
                    entries.add(RadarEntry(fluencyScore))
                    fluencyPercentage?.text = if (fluencyScore <= 0) "N/A" else ScoreFormatter.getRoundedStringPercent(fluencyScore, true)
                }
                2 -> {
                    entries.add(RadarEntry(intonationScore))
                    intonationPercentage?.text = if (intonationScore <= 0) "N/A" else ScoreFormatter.getRoundedStringPercent(intonationScore, true)
                }
            }
            maxEntries.add(RadarEntry(100f))
        }

        // The data set labels never appear, because populateData disables the legend.
        val set1 = RadarDataSet(
            entries,
            "Last Week"
        )
        set1.color = ContextCompat.getColor(this, R.color.pentagon_inside_stroke_color)
        MpChartUtils().setChartFillColor(this, set1, R.drawable.pentagon_inside_gradient, R.color.pentagon_inside_color)
        set1.setDrawFilled(true)
        set1.lineWidth = 2f
        set1.isDrawHighlightCircleEnabled = false
        set1.setDrawHighlightIndicators(false)

        val set2 = RadarDataSet(
            maxEntries,
            "This Week"
        )
        set2.color = ContextCompat.getColor(this, R.color.pentagon_full_color)
        MpChartUtils().setChartFillColor(this, set2, R.drawable.pentagon_full_gradient, R.color.pentagon_full_center_color)
        set2.setDrawFilled(true)
        // A zero line width leaves the 100% outline as a fill without a stroke.
        set2.lineWidth = 0f
        set2.isDrawHighlightCircleEnabled = false
        set2.setDrawHighlightIndicators(false)

        val sets = ArrayList<IRadarDataSet>()
        sets.add(set1)
        sets.add(set2)

        val data = RadarData(sets)
        data.setValueTextSize(8f)
        // The per-point values are hidden, so the text size and colour below do not show.
        data.setDrawValues(false)
        data.setValueTextColor(Color.WHITE)

        radarChart?.setData(data)
        radarChart?.invalidate()
    }

    /**
     * Configures the chart, loads its data and starts a 1.4-second eased animation on both axes,
     * then sets up the axes and legend.
     */
    fun populateData() {
        // customize chart.
        radarChart?.description?.isEnabled = false
        radarChart?.setDrawWeb(true)
        // The web is drawn but in a transparent colour, so its lines do not show.
        radarChart?.webColor = ContextCompat.getColor(this, R.color.transparent)
        // Rotation is turned off, so the user cannot spin the chart.
        radarChart?.isRotationEnabled = false
        populateRadarChart()
        radarChart?.animateXY(1400, 1400, Easing.EaseInOutQuad)

        // Configure the x-axis labels.
        val xAxis: XAxis? = radarChart?.xAxis
        xAxis?.textSize = 9f
        xAxis?.yOffset = 0f
        xAxis?.xOffset = 0f
        xAxis?.valueFormatter = object : ValueFormatter() {
            // All five labels are empty, and the modulo maps any axis index onto them, so no
            // x-axis text shows for the three entries.
            private val labels = arrayOf("", "", "", "",
                "")

            override fun getFormattedValue(value: Float): String {
                return labels[value.toInt() % labels.size]
            }
        }
        xAxis?.textColor = Color.WHITE

        // Configure the radar scale.
        val yAxis: YAxis? = radarChart?.getYAxis()
        // The y-axis starts at 0 with six forced label steps for the scale; its labels are not
        // drawn.
        yAxis?.setLabelCount(6, true)
        yAxis?.textSize = 9f
        yAxis?.axisMinimum = 0f
        yAxis?.setDrawLabels(false)

        // Hide legend.
        val legend: Legend? = radarChart?.getLegend()
        legend?.isEnabled = false
    }

    companion object {
        /**
         * Ring thickness in dp, passed as the width to styleProgressBar.
         */
        private const val CIRCLE_PROGRESS_BAR_HEIGHT: Float = 15f
    }
}
