/*
 * Decides after a lesson whether to show a modal celebrating the learner's skill-score gain, and
 * builds that modal. check reads a remote-config JSON flag and a required minimum increase, then
 * compares the rounded current and previous scores for the theme of the given module, and only
 * then calls showPopup. showPopup finds the theme in the sorted home-screen theme list and fills
 * in the title, planet image, gain, total, and a progress bar with level dividers, then wires up
 * the buttons. Paths that show no dialog call onCheckComplete directly; once the dialog is shown,
 * its buttons and cancel do so instead.
 */
package us.brinonex.elsa.screens.helper

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.model.Theme
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.firebase.model.PlanetProgressModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GlobalScoreHandler
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.StringUtils

/**
 * The activity is the only state kept, and it serves as the context for dialogs, views, Glide and
 * strings.
 */
class PlanetProgressPopupHandler constructor(private val activity: ScreenBase) {

    /**
     * Fired when the check finishes, whether or not the modal was shown.
     */
    interface PlanetProgressListener {
        fun onCheckComplete()
    }

    /**
     * Records the next-lesson event, then notifies the listener; the caller dismisses the dialog
     * before this runs.
     */
    private class NextLessonClickListener constructor(private val listener: PlanetProgressListener?) : View.OnClickListener {
        override fun onClick(v: View?) {
            GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)?.recordEvent(AnalyticsEvent.UM_MODAL_NEXT_LESSON)
            listener?.onCheckComplete()
        }
    }

    /**
     * Calls cancel rather than dismiss so that the dialog's cancel listener runs and notifies the
     * listener.
     */
    private class DismissClickListener constructor(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)?.recordEvent(AnalyticsEvent.UM_MODAL_DISMISS)
            dialog.cancel()
        }
    }

    /**
     * Runs on the close button and on the back key, since cancelling by touching outside is turned
     * off.
     */
    private class CancelListener constructor(private val listener: PlanetProgressListener?) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            listener?.onCheckComplete()
        }

    }

    private fun getPlanetProgressModel(): PlanetProgressModel? {
        // Fallback when remote config is unavailable: the feature is off, and the required
        // increase is 5.
        val defaultModeJson = "{\"flag\":false,\"percentage_increase_mode\":5}"
        val remoteConfig = GlobalContext.get<FirebaseRemoteConfig>(GlobalContext.FIREBASE_REMOTE_CONFIG)
        val planetFlagModelJson = remoteConfig?.getString("flag_planet_progress") ?: defaultModeJson
        // The safe cast gives null if the parse yields another type, and check treats null as
        // disabled.
        return GsonFactory.fromJson(planetFlagModelJson, PlanetProgressModel::class.java) as? PlanetProgressModel
    }

    private fun loadPlanetImage(tempImageView: ImageView, url: String?) {
        var iconUrl = url
        // A null or empty URL becomes an empty string so that Uri.parse gets a non-null value; the
        // placeholder covers both loading and failed loads.
        if (StringUtils.isNullOrEmpty(iconUrl)) {
            iconUrl = ""
        }
        val imageUri = Uri.parse(iconUrl!!)

        //set up image
        Glide.with(activity)
                .load(imageUri)
                .placeholder(R.drawable.planet_placeholder)
                .error(R.drawable.planet_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade(250))
                .into(tempImageView)
    }

    private fun showPopup(submittedTheme: Theme?, prevOverallScore: Float, listener: PlanetProgressListener?) {
        val prefs: Preference = GlobalContext.get<Preference>(GlobalContext.PREFS)
        val themeInfoList = prefs.homeScreenSortedThemesInfo
        // A null theme, a missing or empty theme list, or a previous score of exactly zero skips
        // the dialog.
        var allowEvaluation = (submittedTheme != null && themeInfoList != null && themeInfoList.isNotEmpty() && prevOverallScore != 0f)

        if (allowEvaluation) {
            val dialogBuilder = AlertDialog.Builder(activity)
            val modalView = View.inflate(activity, R.layout.planet_progress_popup_layout, null)
            dialogBuilder.setView(modalView)
            val dialog = dialogBuilder.create()

            val skillTitle = modalView.findViewById<TextView>(R.id.tv_skill_title)
            val planetImage = modalView.findViewById<ImageView>(R.id.planet_image)
            val progressPercentage = modalView.findViewById<TextView>(R.id.increased_percentage_text)
            val totalProgressPercentage = modalView.findViewById<TextView>(R.id.score_percentage_text)
            val progressBar = modalView.findViewById<ProgressBar>(R.id.horizontalProgressbar)
            val llTotalSplit = modalView.findViewById<LinearLayout>(R.id.ll_black_separate)
            val tvSoundImproved = modalView.findViewById<TextView>(R.id.score_improve_description)
            val tvClose = modalView.findViewById<TextView>(R.id.close_button)
            val tvNextLesson = modalView.findViewById<TextView>(R.id.next_lesson_button)

            val homeScreenVisualChange = HomeScreenHelper.getHomeScreenVisualChange()
            // With no visual-change config, the list is treated as not reversed.
            val isLevelReverse = homeScreenVisualChange?.reverse ?: false

            //theme
            val index = themeInfoList!!.indexOfLast {
                // Takes the last matching entry; entries with a null themeId never match, even
                // when the submitted theme's id is null.
                it.themeId != null && it.themeId == submittedTheme!!.themeId
            }

            // A theme missing from the sorted list gets no dialog, and the listener is told at once.
            if (index == -1) {
                listener?.onCheckComplete()
                return
            }

            val currentScore = GlobalScoreHandler().getSkillScore(submittedTheme!!.themeId)
            val roundedPrevPercent = ScoreFormatter.getRoundedPercentage(prevOverallScore)
            val roundedPercent = ScoreFormatter.getRoundedPercentage(currentScore)

            val lang = LocaleHelper.getSelectedDisplayLanguageCode(activity)
            // Example: with five themes and the match at index 1, normal order gives 5 - 1 = 4 and
            // reversed order gives 1 + 1 = 2.
            val themeNumber = if (isLevelReverse) index + 1 else themeInfoList.size - index
            // The title is a fixed prefix, then the theme number, then the theme name in the
            // selected display language.
            val skillString = StringBuilder().append("مهارت ").append(themeNumber)
                    .append(" - ").append(submittedTheme?.getNamesI18n(lang))
            skillTitle.text = skillString.toString()

            loadPlanetImage(planetImage, submittedTheme?.iconLink)
            // The gain is rounded current minus rounded previous, so 62 and 55 show "+7%".
            progressPercentage.text = TextUtils.concat("+" + (roundedPercent - roundedPrevPercent) + "%")


            // update total score percentage
            totalProgressPercentage.text = ScoreFormatter.getRoundedStringPercent(currentScore)

            //progress bar
            progressBar.max = 100
            // toInt truncates, so a score of 67.8 fills the bar to 67 of 100.
            progressBar.progress = (currentScore).toInt()

            // draw progress line in the ProgressBar
            val levelModelList = LevelScreenHelper(activity).levelScreenModelList
            if (levelModelList != null) {
                // With a weightSum of 100, each level's score span becomes its share of the width;
                // for example, a level from 0 to 30 takes 30 percent.
                llTotalSplit.weightSum = 100f
                for (i in 0 until levelModelList.size) {
                    //if last level, skip adding border of the level
                    if (levelModelList.size - 1 != i) {
                        val levelCell = LinearLayout(activity)
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
                        params.weight = levelModelList[i].end_score - levelModelList[i].startScore.toFloat()
                        levelCell.gravity = Gravity.END
                        levelCell.layoutParams = params

                        val divider = View(activity)
                        val divParams = ViewGroup.LayoutParams(4, ViewGroup.LayoutParams.MATCH_PARENT)
                        divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.black))

                        levelCell.addView(divider, divParams)
                        llTotalSplit.addView(levelCell)
                    }
                }
            }

            //sound improved text
            tvSoundImproved.text = activity.getString(R.string.your_sound_improved_from, ScoreFormatter.getRoundedStringPercent(prevOverallScore),
                    ScoreFormatter.getRoundedStringPercent(currentScore))


            val nextLessonClickListener = NextLessonClickListener(listener)
            // dismiss does not fire the cancel listener, so the listener is notified once, through
            // NextLessonClickListener.
            tvNextLesson.setOnClickListener { v ->
                dialog.dismiss()
                nextLessonClickListener.onClick(v)
            }
            tvClose.setOnClickListener(DismissClickListener(dialog))
            dialog.setOnCancelListener(CancelListener(listener))

            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // With touch outside off, the dialog closes only through the two buttons or the back
            // key.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } else {
            listener?.onCheckComplete()
        }
    }

    /**
     * prevSkillScorePercentage is the skill score before the lesson; moduleId selects the theme to
     * compare.
     */
    fun check(prevSkillScorePercentage: Float, moduleId: String?, listener: PlanetProgressListener?) {
        val planetFlagModel = getPlanetProgressModel()
        val enableRule = planetFlagModel?.flag ?: false
        // A disabled flag, an unparsed config or a null module id ends the check at once.
        if (!enableRule || moduleId == null) {
            listener?.onCheckComplete()
            return
        }

        val submittedTheme = GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)?.getThemeFromModuleId(moduleId)

        // A theme not found for the module passes a null id here.
        val currentOverallScore = GlobalScoreHandler().getSkillScore(submittedTheme?.themeId)
        val overAllIncreasedScore = ScoreFormatter.getRoundedPercentage(currentOverallScore) - ScoreFormatter.getRoundedPercentage(prevSkillScorePercentage)
        val percentageIncreaseMode = planetFlagModel?.percentageIncreaseMode
        // The popup needs a configured minimum of at least 1 and a rounded gain at least that
        // large. With a minimum of 5, going from 55 to 62 (+7) shows it and going from 55 to 58
        // (+3) does not; a minimum of 0 never shows it.
        if (1 <= percentageIncreaseMode!! && overAllIncreasedScore >= percentageIncreaseMode) {
            showPopup(submittedTheme, prevSkillScorePercentage, listener)
        } else {
            listener?.onCheckComplete()
        }
    }
}
