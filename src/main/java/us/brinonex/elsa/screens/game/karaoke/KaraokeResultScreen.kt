/*
 * Shows the karaoke score passed in by the game screen as a circular gauge, a bar with level
 * separators and a proficiency label, and offers share, retry and dismiss actions. onCreate reads
 * the intent extras once; id and mediaUrl are kept in fields because the analytics helper and the
 * retry handler read them later. Retry sends the same extras back to the game screen, while
 * sharing renders the share panel through a generator built on first use.
 */
package us.brinonex.elsa.screens.game.karaoke

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.LevelScreenHelper
import us.brinonex.elsa.screens.share.ShareLinkGenerator
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

class KaraokeResultScreen : ScreenBase() {
    /**
     * Label from the level helper for the score; it is shown as "--" when it comes back empty.
     */
    var proficiencyLevel: String = ""

    private var shareLinkGenerator: ShareLinkGenerator? = null

    private var mediaUrl: String? = ""
    private var id: String? = ""

    override fun getScreenIdentifier(): String {
        return "Karaoke Result Screen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_karaoke_result_screen)

        // A missing progress extra defaults to 0, which is still logged and displayed as a score.
        val progressValue = intent.getIntExtra("karaoke.progress", 0)
        val filePath = intent.getStringExtra("karaoke.json.key")
        val mediaPath = intent.getStringExtra("karaoke.media.path")
        mediaUrl = intent.getStringExtra("karaoke.media.url")
        id = intent.getStringExtra("karaoke.id")
        val emailSubject = getString(R.string.covid_sharing_email_subject)
        val emailText = getString(R.string.covid_sharing_text_android)

        // Logged before any view setup, with the score attached as Average EPS.
        logEvent(AnalyticsEvent.KARAOKE_SCORE_SCREEN_SHOWN, progressValue)

        findViewById<CircularProgressBarRoundedCorners>(R.id.circular_progressbar).setProgress(progressValue)
        findViewById<CircularProgressBarRoundedCorners>(R.id.circular_progressbar).useRoundedCorners(true)
        findViewById<CircularProgressBarRoundedCorners>(R.id.circular_progressbar).useGradientColors(true)
        findViewById<CircularProgressBarRoundedCorners>(R.id.circular_progressbar).setBackgroundColor(ContextCompat.getColor(this, R.color.practice_loop_progress_bg_color))
        // The stroke width is given in dp and turned into pixels for the current screen density.
        findViewById<CircularProgressBarRoundedCorners>(R.id.circular_progressbar).setProgressWidth(ViewUtils.convertDpToPixel(17.8f, applicationContext))
        val tvProgress = findViewById<TextView>(R.id.tv_progress_value)
        tvProgress.setText(progressValue.toString())

        findViewById<ImageView>(R.id.iv_tooltip).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                showTooltip()
            }
        })

        findViewById<TextView>(R.id.tv_share).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The generator is created on the first tap and reused afterwards, keeping the id
                // and text read in onCreate.
                if (shareLinkGenerator == null) {
                    shareLinkGenerator = ShareLinkGenerator(
                        this@KaraokeResultScreen,
                        id,
                        emailText,
                        emailSubject,
                        hashMapOf()
                    )
                }
                shareLinkGenerator?.shareWithBitmap(findViewById(R.id.ll_share))
            }
        })

        findViewById<TextView>(R.id.tv_retry).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                logEvent(AnalyticsEvent.KARAOKE_RETRY_PRESS, null)
                // Restarts the game with the same lyrics file, media and id, then finishes this
                // screen so going back does not land on the old result.
                val intent = Intent(this@KaraokeResultScreen, KaraokeGameScreen::class.java)
                intent.putExtra("karaoke.json.key", filePath)
                intent.putExtra("karaoke.media.path", mediaPath)
                intent.putExtra("karaoke.id", id)
                intent.putExtra("karaoke.media.url", mediaUrl)
                startActivity(intent)
                finish()
            }

        })

        findViewById<TextView>(R.id.tv_do_later).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })

        val tvProficiencyLevel = findViewById<TextView>(R.id.tv_proficiency_level)
        val tvShareProficiencyLevel = findViewById<TextView>(R.id.tv_share_proficiency)
        val levelScreenHelper = LevelScreenHelper(this)
        proficiencyLevel = levelScreenHelper.getProficiencyLevel(progressValue)

        if (StringUtils.isNullOrEmpty(proficiencyLevel)) {
            tvProficiencyLevel.text = "--"
        } else {
            tvProficiencyLevel.text = proficiencyLevel
        }

       if (StringUtils.isNullOrEmpty(proficiencyLevel)) {
           tvShareProficiencyLevel.text = "--"
       } else {
           tvShareProficiencyLevel.text = proficiencyLevel
       }

        val resultProgressBar = findViewById<ProgressBar>(R.id.result_progress_bar)
        resultProgressBar.progress = progressValue

        val tvShareProgress = findViewById<TextView>(R.id.tv_share_progress)
        // The share card shows the score with a percent sign, e.g. 72 becomes "72%".
        tvShareProgress.text = TextUtils.concat("$progressValue%")

        val llBlackSeparate = findViewById<LinearLayout>(R.id.ll_black_separate)
        var listModule = levelScreenHelper.getLevelScreenModelList()
        // Draws a thin black bar at the right end of a cell sized by each level's score span,
        // skipping the last level so bars mark only the borders between levels; with weightSum 100
        // and levels 0–40, 40–70 and 70–100, the cells weigh 40 and 30 and the bars fall at 40%
        // and 70% of the width.
        if (listModule != null) {
            llBlackSeparate.weightSum = 100f
            for (index in listModule.indices) {
                if ((listModule.size - 1) != index) {
                    val moduleCell = LinearLayout(this)
                    val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
                    layoutParams.weight = listModule[index].end_score - listModule[index].startScore.toFloat()
                    moduleCell.gravity = Gravity.END
                    moduleCell.layoutParams = layoutParams
                    val view = View(this)
                    view.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
                    // Each separator is 4 pixels wide, not dp, so its visible width depends on
                    // screen density.
                    val params = ViewGroup.LayoutParams(4, ViewGroup.LayoutParams.MATCH_PARENT)
                    moduleCell.addView(view, params)
                    llBlackSeparate.addView(moduleCell)
                }
            }
        }

    }

    /**
     * Builds a fresh dialog on every tap; touching outside does not close it, so the got-it button
     * is the expected way out, and the clear window background lets the layout's own shape show.
     */
    private fun showTooltip() {
        val tooltip = Dialog(this)
        tooltip.setContentView(R.layout.covid_tooltip)
        tooltip.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val gotIt = tooltip.findViewById<TextView>(R.id.covid_eps_tooltip_got_it)
        gotIt.setOnClickListener(DismissOnClickListener(tooltip))
        tooltip.setCanceledOnTouchOutside(false)
        tooltip.show()
    }

    /**
     * Builds the parameter map only from the values that are present: id becomes From as
     * "<id>_hud", mediaUrl becomes Video and score becomes Average EPS, so a retry press with a
     * null score sends no score. When no tracker is registered in GlobalContext, nothing is
     * recorded.
     */
    private fun logEvent(event: AnalyticsEvent, score: Int?) {
        val analyticsTracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        analyticsTracker?.let {
            val map = hashMapOf<String, Any>().apply {
                id?.let {
                    put("From", "${it}_hud")
                }
                mediaUrl?.let {
                    put("Video", it)
                }
                score?.let {
                    put("Average EPS", it)
                }
            }
            analyticsTracker.recordEventWithParams(event, map)
        }
    }

}
