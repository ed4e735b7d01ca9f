/*
 * Shows a weekly challenge screen: it fetches the week's challenges, renders the active challenge,
 * its prize and rules, and the next challenge, then asks a server for the user's progress count
 * and runs a countdown to the challenge's end. Control starts in onCreate with loadChallenges,
 * whose fetch callback stores weeklyChallenges, activeChallenge and upcomingChallenge and calls
 * populateViews, which binds views and then fills each section. fetchProgressCount then picks a
 * count endpoint by challenge type and feeds the result into updateProgressUi. The countdown
 * shares remainingTimeMillis with onPause and onResume, and onFinish reloads challenges until
 * retryCount passes 3. bindViews must run before any populate method, because every view field
 * stays null until then.
 */
package us.brinonex.elsa.screens.challenge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Response
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.Challenge
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.EventPrize
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.WeeklyChallenges
import us.brinonex.elsa.api.general.server.client.GenericClientConfig
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig
import us.brinonex.elsa.api.user.server.model.receive.ChallengeResult
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.challenge.helper.ChallengeType
import us.brinonex.elsa.screens.challenge.helper.WeeklyChallengeFetcher
import us.brinonex.elsa.screens.helper.InviteFriendLinkGenerator
import us.brinonex.elsa.screens.home.NextPlayableLessonHelper
import us.brinonex.elsa.screens.iap.SubscriptionUtils
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.DateUtils
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.TimeUtils
import us.brinonex.elsa.utils.ViewUtils
import kotlin.math.roundToInt

/**
 * Holds the fetched challenge data in nullable fields. UI calls made before the first successful
 * fetch do nothing, because the view references behind them are still null.
 */
class WeeklyChallengeMainScreen : ScreenBase() {
    private var analyticsTracker: AnalyticsTracker? = null
    private var weeklyChallenges: WeeklyChallenges? = null
    private var activeChallenge: Challenge? = null
    private var upcomingChallenge: Challenge? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Wall-clock time of the last onPause. A value of 0 means no pause is pending, and onResume
     * then skips adjusting the countdown.
     */
    private var pauseTimeMillis: Long = 0
    private var resumeTimeMillis: Long = 0
    /**
     * Countdown length for the first timer, taken from DateUtils.getEventExpireTimeInMillis with
     * the active challenge's endDate and timestamp.
     */
    private var expireTimeMillis: Long = 0
    /**
     * Milliseconds left on the countdown, rewritten on every tick. onResume subtracts the paused
     * interval from it and restarts the timer with what remains.
     */
    private var remainingTimeMillis: Long = 0
    /**
     * Counts fetch attempts, successful or failed. onFinish stops auto-reloading once this exceeds
     * 3, and choosing retry in the failure dialog resets it to 0.
     */
    private var retryCount = 0
    /**
     * Both URLs are filled from eventInfo in populateEventInfo. populateRules formats rulesUrl
     * into the rules text, which is why it runs again after the URL is set.
     */
    private var fbUrl = ""
    private var rulesUrl = ""

    companion object {
        const val WEEKLY_CHALLENGE_MAIN_REQUEST_CODE = 1000
        /**
         * Result code returned to the caller when the user picks the study-set action, just before
         * this screen finishes.
         */
        const val WEEKLY_CHALLENGE_MAIN_RESULT_CODE = 1001
    }

    override fun getScreenIdentifier() = "Weekly Challenge Screen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_challenge_main_screen)
        // The tracker comes from GlobalContext and may be null, so every use goes through a safe
        // call.
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        analyticsTracker?.recordEvent(AnalyticsEvent.WEEKLY_CHALLENGE_MAIN_SCREEN_SHOWN)
        // Views are not bound yet at this point. They are bound only when this fetch succeeds and
        // populateViews runs.
        loadChallenges(true)
    }

    override fun onPause() {
        super.onPause()
        pauseTimeMillis = System.currentTimeMillis()
        // A CountDownTimer keeps ticking while the screen is paused, so it is cancelled here and
        // restarted from the adjusted remainder in onResume.
        cancelTimer()
    }

    override fun onResume() {
        super.onResume()
        resumeTimeMillis = System.currentTimeMillis()
        // Example: paused at 10_000 and resumed at 25_000 gives 15_000; a remainingTimeMillis of
        // 60_000 then becomes 45_000 before the restart.
        val elapsedTime = resumeTimeMillis - pauseTimeMillis

        // The first onResume after onCreate has pauseTimeMillis 0. Without this check, elapsedTime
        // would be the whole current epoch time, wiping out the remainder.
        if (activeChallenge == null ||
            activeChallenge?.timestamp == null ||
            pauseTimeMillis <= 0
        ) {
            return
        }
        remainingTimeMillis -= elapsedTime
        // Cleared so that a later onResume without a matching onPause does not subtract the same
        // interval again.
        pauseTimeMillis = 0
        startCountdown(remainingTimeMillis)
    }

    override fun onRestart() {
        super.onRestart()
        // Refreshes the count each time the stopped activity comes back to the foreground, for
        // example after the user leaves to practise or invite. The dialog is shown for this
        // refresh.
        fetchProgressCount(true)
    }

    // Sets up the prizes list
    private fun setupPrizes(prizes: List<EventPrize>) {
        // Vertical list with nested scrolling turned off, set up the same way as the rules list. A
        // new PrizeAdapter replaces any earlier one.
        prizesRecyclerView?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        prizesRecyclerView?.isNestedScrollingEnabled = false
        prizeAdapter = PrizeAdapter(prizes, this)
        prizesRecyclerView?.adapter = prizeAdapter
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupCloseButton() {
        // Records a "Leave" analytics action, then closes the screen.
        closeButton?.setOnClickListener {
            trackButton("Leave")
            finish()
        }
    }

    private fun loadChallenges(showProgressDialog: Boolean) {
        // The third argument is passed as false. Success and failure are both reported through the
        // anonymous FetchListener.
        WeeklyChallengeFetcher().fetch(
            this,
            showProgressDialog,
            false,
            object : WeeklyChallengeFetcher.FetchListener {
                override fun onSuccess(
                    weeklyChallenge: WeeklyChallenges?,
                    activeChallenge: Challenge?,
                    nextChallenge: Challenge?
                ) {
                    // Incremented on success too, so every reload triggered by onFinish counts
                    // toward the limit of 3 checked there.
                    retryCount++
                    when {
                        // Either an active or an upcoming challenge is enough to render the
                        // screen. When both are null, the screen shows an error toast and closes.
                        activeChallenge != null || nextChallenge != null -> {
                            weeklyChallenges = weeklyChallenge
                            this@WeeklyChallengeMainScreen.activeChallenge = activeChallenge
                            upcomingChallenge = nextChallenge
                            // Re-runs findViewById and rebuilds both adapters on every successful
                            // load, including reloads after the countdown ends.
                            populateViews()
                        }
                        else -> {
                            AlertUtils.showToast(getString(R.string.something_went_wrong))
                            finish()
                        }
                    }
                    // Progress is requested only when there is an active challenge. Before the
                    // count arrives, setProgressGoal has already shown a count of 0.
                    if (activeChallenge != null) {
                        fetchProgressCount(true)
                    }
                }

                override fun onFailure() {
                    // The count goes up before the dialog appears. Answering yes resets it and
                    // reloads with a progress dialog; answering no closes the screen.
                    retryCount++
                    AlertUtils.showYesNoDialog(
                        this@WeeklyChallengeMainScreen,
                        getString(R.string.app_name),
                        getString(R.string.something_went_wrong),
                        object : AlertUtils.YesNoCallBack {
                            override fun onYesButtonPress() {
                                retryCount = 0
                                loadChallenges(true)
                            }

                            override fun onNoButtonPress() {
                                finish()
                            }
                        }
                    )
                }
            }
        )
    }

    /**
     * Chooses an endpoint by challenge type and routes both outcomes to the shared handlers. The
     * dialog is shown only when showProgress is true, but each path that sends no request
     * dismisses it at once.
     */
    private fun fetchProgressCount(showProgress: Boolean) {
        val progressDialog =
            AlertUtils.getCustomProgressDialog(this, getString(R.string.loading))
        if (showProgress) progressDialog.show()

        // ChallengeType.from yields null for an unknown or missing type. In that case no request
        // is made and the dialog is dismissed.
        ChallengeType.from(activeChallenge?.type)?.let {
            when (it) {
                ChallengeType.CREATE_STUDY_SET -> {
                    // Study-set progress goes through the generic client. minPhraseCount defaults
                    // to 5, the same default used in the description text in
                    // populateActiveChallenge.
                    GenericClientConfig.baseInterface(30).getCustomListCount(
                        activeChallenge?.startDate, activeChallenge?.endDate, activeChallenge?.minPhraseCount?:5
                    ).enqueue(
                        object : CustomCallback<ChallengeResult>() {
                            override fun failure(
                                call: Call<ChallengeResult>?,
                                throwable: Throwable?
                            ) {
                                handleCountFailure(progressDialog, showProgress)
                            }

                            override fun response(
                                call: Call<ChallengeResult>?,
                                response: Response<ChallengeResult>?
                            ) {
                                handleLessonCountResponse(progressDialog, response)
                            }
                        }
                    )
                }
                else -> {
                    val userServerInterface = UserServerClientConfig.getUserServerInterface()
                    (when (it) {
                        ChallengeType.COMPLETE_LESSON -> userServerInterface.getLessonCount(
                            activeChallenge?.startDate, activeChallenge?.endDate
                        )
                        // The friends count is filtered by the challenge's featureId, the same
                        // value passed to the invite link generator in populateChallengeActions.
                        ChallengeType.INVITE_FRIEND -> userServerInterface.getFriendsCount(
                            activeChallenge?.featureId,
                            activeChallenge?.startDate,
                            activeChallenge?.endDate
                        )
                        else -> null
                    })?.apply {
                        enqueue(object : CustomCallback<ChallengeResult>() {
                            override fun failure(
                                call: Call<ChallengeResult>?,
                                throwable: Throwable?
                            ) {
                                handleCountFailure(progressDialog, showProgress)
                            }

                            override fun response(
                                call: Call<ChallengeResult>?,
                                response: Response<ChallengeResult>?
                            ) {
                                handleLessonCountResponse(progressDialog, response)
                            }
                        })
                    } ?: progressDialog.dismiss()
                }
            }
        } ?: progressDialog.dismiss()
    }

    /**
     * Does nothing once the activity is closed. Otherwise it closes the dialog, and for requests
     * that showed one it calls NetworkUtils.isNetworkAvailable with true.
     */
    private fun handleCountFailure(progressDialog: CustomProgressDialog, showProgress: Boolean) {
        if (isActivityClosed) return
        if (progressDialog.isShowing) progressDialog.dismiss()
        if (showProgress) NetworkUtils.isNetworkAvailable(true)
    }

    private fun handleLessonCountResponse(
        progressDialog: CustomProgressDialog,
        response: Response<ChallengeResult>?
    ) {
        if (isActivityClosed) return
        if (progressDialog.isShowing) progressDialog.dismiss()
        val result = response?.body()
        // A failed response, a missing body or a null count never clears the UI. A null count is
        // shown as 0, and any other failure leaves the zero-progress state from setProgressGoal.
        if (response != null && response.isSuccessful && result != null) {
            showProgress(result.count ?: 0)
        }
    }

    private fun showProgress(progress: Int) {
        // A null goal is treated as 0. Any progress then meets it, so progress 0 against goal null
        // shows as completed.
        activeChallenge?.let { updateProgressUi(it.goal ?: 0, progress) }
    }

    /**
     * View references assigned only in bindViews and read through safe calls.
     */
    private var progressCount: TextView? = null
    private var progressCountText: TextView? = null
    private var progressDescription: TextView? = null
    private var startButton: TextView? = null
    private var upgradeProLayout: LinearLayout? = null
    private var upgradeProButton: TextView? = null
    private var challengeCompletedDescription: TextView? = null
    private var activeChallengeView: View? = null
    private var nextChallengeLayout: RelativeLayout? = null
    private var nextChallengeText: TextView? = null
    private var nextWeekDate: TextView? = null
    private var nextChallengeView: View? = null
    private var closeButton: ImageView? = null
    private var cashPrice: TextView? = null
    private var prizeDescription: TextView? = null
    private var prizesRecyclerView: RecyclerView? = null
    /**
     * Assigned only in setupPrizes, which runs only when eventInfo has a non-empty prize list.
     */
    private lateinit var prizeAdapter: PrizeAdapter
    private var cashPriceLayout: LinearLayout? = null
    private var eventDescription: TextView? = null
    private var rulesRecyclerView: RecyclerView? = null
    /**
     * Rebuilt each time populateRules runs.
     */
    private lateinit var rulesAdapter: RulesAdapter
    private var activeChallengeDetailLayout: LinearLayout? = null
    private var activeChallengeIcon: ImageView? = null
    private var activeChallengeWeek: TextView? = null
    private var activeChallengeDescription: TextView? = null
    private var challengeEndsIn: TextView? = null
    private var challengeTimeLayout: LinearLayout? = null
    private var tvDays: TextView? = null
    private var tvHour: TextView? = null
    private var tvMinutes: TextView? = null
    private var tvSeconds: TextView? = null
    private var llDays: LinearLayout? = null
    private var colonDays: TextView? = null
    private var llSeconds: LinearLayout? = null
    private var colonSeconds: TextView? = null
    private var completedTick: ImageView? = null

    /**
     * Looks up every view. Both HTML descriptions get a placeholder built with an empty URL, and
     * populateEventInfo replaces it once eventInfo supplies fbUrl.
     */
    private fun bindViews() {
        prizeDescription = findViewById(R.id.tv_prize_description)
        prizeDescription?.setText(
            HtmlCompat.fromHtml(
                getString(R.string.weekly_challenge_prize_description, ""),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            ), TextView.BufferType.SPANNABLE
        )

        challengeCompletedDescription = findViewById(R.id.tv_challenge_completed_description)
        challengeCompletedDescription?.setText(
            HtmlCompat.fromHtml(
                getString(R.string.challenge_completed_description, ""),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            ), TextView.BufferType.SPANNABLE
        )
        prizesRecyclerView = findViewById(R.id.rv_prizes)
        cashPriceLayout = findViewById(R.id.ll_cash_price)
        eventDescription = findViewById(R.id.tv_event_description)
        rulesRecyclerView = findViewById(R.id.rv_rules)
        cashPrice = findViewById(R.id.tv_cash_price)
        activeChallengeDetailLayout = findViewById(R.id.ll_active_challenge_detail)
        activeChallengeIcon = findViewById(R.id.iv_active_challenge_icon)
        activeChallengeWeek = findViewById(R.id.tv_active_challenge_week)
        activeChallengeDescription = findViewById(R.id.tv_active_challenge_description)

        challengeEndsIn = findViewById(R.id.tv_challenge_ends_in)
        challengeTimeLayout = findViewById(R.id.ll_challenge_time)
        tvDays = findViewById(R.id.tv_days)
        tvHour = findViewById(R.id.tv_hour)
        tvMinutes = findViewById(R.id.tv_minutes)
        tvSeconds = findViewById(R.id.tv_seconds)
        llDays = findViewById(R.id.ll_days)
        colonDays = findViewById(R.id.colon_days)
        llSeconds = findViewById(R.id.ll_seconds)
        colonSeconds = findViewById(R.id.colon_seconds)
        completedTick = findViewById(R.id.iv_challenge_completed_tick)

        progressCountText = findViewById(R.id.tv_challenge_progress_count_text)
        progressCount = findViewById(R.id.tv_challenge_progress_count)
        progressDescription = findViewById(R.id.tv_challenge_progress_description)
        startButton = findViewById(R.id.tv_start_challenge_button)
        upgradeProLayout = findViewById(R.id.ll_upgrade_pro)
        upgradeProButton = findViewById(R.id.tv_upgrade_pro_button)
        activeChallengeView = findViewById(R.id.view_active_challenge)
        nextChallengeLayout = findViewById(R.id.rl_next_challenge)
        val nextChallengeImage: ImageView? = findViewById(R.id.iv_next_challenge)
        nextChallengeText = findViewById(R.id.tv_next_challenge)
        nextWeekDate = findViewById(R.id.tv_next_week_challenge_date)
        nextChallengeView = findViewById(R.id.view_next_challenge)
        closeButton = findViewById(R.id.iv_close_button)
    }

    /**
     * bindViews must come first. populateRules runs last here and also inside populateEventInfo,
     * so the rules list is built twice when event info is present.
     */
    private fun populateViews() {
        bindViews()
        setupCloseButton()
        populateEventInfo()
        updateVisibility()
        populateNextChallenge()
        populateRules()
    }

    private fun updateVisibility() {
        // A null id counts as 0. The active-challenge section is hidden unless the challenge
        // exists and its id is non-zero.
        val show = activeChallenge != null && (activeChallenge?.id ?: 0) != 0
        activeChallengeView?.visibility = View.VISIBLE.takeIf { show } ?: View.GONE
        activeChallengeDetailLayout?.visibility = View.VISIBLE.takeIf { show } ?: View.GONE
        challengeEndsIn?.visibility = View.VISIBLE.takeIf { show } ?: View.GONE
        progressCountText?.visibility = View.VISIBLE.takeIf { show } ?: View.GONE
        progressCount?.visibility = View.VISIBLE.takeIf { show } ?: View.GONE
        // Text, countdown and actions are filled only for a challenge that will be shown.
        if (show) populateActiveChallenge()
    }

    private fun populateActiveChallenge() {
        // The non-zero id is the first format argument of active_challenge_week, followed by start
        // and end dates formatted as MM/dd. A missing date becomes a single space.
        activeChallenge?.id?.takeIf { it != 0 }?.let {
            activeChallengeWeek?.text = getString(
                R.string.active_challenge_week,
                it.toString(),
                activeChallenge?.startDate?.let {
                    DateUtils.getChallengeYMDTFormatByUnixTimeMillis(
                        activeChallenge?.startDate ?: 0, "MM/dd"
                    )
                } ?: " ",
                activeChallenge?.endDate?.let {
                    DateUtils.getChallengeYMDTFormatByUnixTimeMillis(
                        activeChallenge?.endDate ?: 0, "MM/dd"
                    )
                } ?: " "
            )
        }

        // The challenge's raw type string is compared with each ChallengeType's type value. An
        // unknown type hides the description and makes the icon INVISIBLE, so the icon keeps its
        // layout space.
        when (activeChallenge?.type) {
            ChallengeType.COMPLETE_LESSON.type -> {
                activeChallengeIcon?.visibility = View.VISIBLE
                activeChallengeIcon?.setImageResource(R.drawable.challenge_icon_lesson)
                activeChallengeDescription?.text = getString(
                    R.string.complete_any_lessons_this_week, (activeChallenge?.goal ?: 0).toString()
                )
            }
            ChallengeType.CREATE_STUDY_SET.type -> {
                activeChallengeIcon?.visibility = View.VISIBLE
                activeChallengeIcon?.setImageResource(R.drawable.challenge_icon_custom_list)
                // The goal and the minimum phrase count are both format arguments. The minimum
                // defaults to 5, matching the value sent in the count request.
                activeChallengeDescription?.text = getString(
                    R.string.create_study_set_atleast_phrases,
                    (activeChallenge?.goal ?: 0).toString(), (activeChallenge?.minPhraseCount ?: 5).toString()
                )
            }
            ChallengeType.INVITE_FRIEND.type -> {
                activeChallengeIcon?.visibility = View.VISIBLE
                activeChallengeIcon?.setImageResource(R.drawable.challenge_icon_invite)
                activeChallengeDescription?.text = getString(
                    R.string.invite_friends_to_download_elsa_and_register_for_account,
                    (activeChallenge?.goal ?: 0).toString()
                )
            }
            else -> {
                activeChallengeDescription?.visibility = View.GONE
                activeChallengeIcon?.visibility = View.INVISIBLE
            }
        }

        // Runs only on this path, so the countdown and action buttons are set up only for a
        // challenge that is shown.
        populateChallengeActions()
    }

    private fun populateChallengeActions() {
        activeChallenge?.let {
            // Without both endDate and timestamp no timer starts here, so the countdown views keep
            // whatever state the layout gave them.
            if (it.endDate != null && it.timestamp != null) {
                expireTimeMillis =
                    DateUtils.getEventExpireTimeInMillis(it.endDate ?: 0, it.timestamp ?: 0)
                // The computed value is used as the timer's length. startCountdown cancels any
                // running timer first.
                startCountdown(expireTimeMillis)
            }
        }

        when (activeChallenge?.type) {
            ChallengeType.COMPLETE_LESSON.type -> {
                progressCountText?.text = getString(R.string.lessons_title)
                progressDescription?.text = getString(R.string.completed_this_week)
                startButton?.text = getString(R.string.start_practicing)
                startButton?.setOnClickListener {
                    trackButton("Practice")
                    NextPlayableLessonHelper().startNextLesson(this@WeeklyChallengeMainScreen)
                }
            }
            ChallengeType.CREATE_STUDY_SET.type -> {
                progressCountText?.text = getString(R.string.study_sets)
                progressDescription?.text = getString(R.string.created_this_week)
                startButton?.text = getString(R.string.go_to_study_sets)
                startButton?.setOnClickListener {
                    trackButton("Custom List")
                    val callBackIntent = Intent()
                    // Hands WEEKLY_CHALLENGE_MAIN_RESULT_CODE and an empty intent back to the
                    // caller, then closes. What happens next is left to the screen that started
                    // this one.
                    setResult(WEEKLY_CHALLENGE_MAIN_RESULT_CODE, callBackIntent)
                    finish()
                }
            }
            ChallengeType.INVITE_FRIEND.type -> {
                progressCountText?.text = getString(R.string.friends)
                progressDescription?.text =
                    getString(R.string.downloaded_elsa_and_registered_account)
                startButton?.text = getString(R.string.invite_friends)
                startButton?.setOnClickListener {
                    trackButton("Invite")
                    val title = getString(R.string.study_english_with_me)
                    val message = getString(R.string.elsas_award_winning_ai_speech)
                    val linkGenerator =
                        InviteFriendLinkGenerator(this@WeeklyChallengeMainScreen, "", title, message)
                    // The link is generated with the challenge's featureId as the campaign code.
                    linkGenerator.generateLinkWithCampaingCode(activeChallenge?.featureId)
                }
            }
            else -> {
                // An unknown type hides the progress label, the description and the start button.
                progressCountText?.visibility = View.GONE
                progressDescription?.visibility = View.GONE
                startButton?.visibility = View.GONE
            }
        }
        // Draws the zero-progress state right away, so the screen has a count before the server
        // responds.
        setProgressGoal(activeChallenge?.goal ?: 0)
    }

    private fun updateProgressUi(progressGoal: Int, progressResult: Int) {
        // If SubscriptionUtils.isElsaPro() is false, the count always shows 0 and the upgrade
        // layout replaces the start button. This happens whatever the server reported.
        if (!SubscriptionUtils.isElsaPro()) {
            progressCount?.text = 0.toString()
            upgradeProLayout?.visibility = View.VISIBLE
            startButton?.visibility = View.GONE
            challengeCompletedDescription?.visibility = View.GONE
            completedTick?.visibility = View.GONE
            upgradeProButton?.setOnClickListener {
                trackButton("Upgrade")
                // Opens UnlockElsaProScreen and passes this screen's identifier under the
                // "from.screen" extra.
                val intent = Intent(this, UnlockElsaProScreen::class.java)
                intent.putExtra("from.screen", screenIdentifier)
                startActivity(intent)
            }
        } else {
            progressCount?.text = progressResult.toString()
            // Singular label when exactly one item has been counted
            when (activeChallenge?.type) {
                ChallengeType.COMPLETE_LESSON.type -> {
                    // The switch to singular works only when the current label matches one of
                    // these English literals. Example: label "Lessons" with result 1 becomes
                    // "Lesson"; result 2 resets it to R.string.lessons_title. A label in another
                    // language fails the match and stays plural.
                    if ((StringUtils.equals(progressCountText?.text.toString().trim(), "Lessons")
                                || StringUtils.equals(progressCountText?.text.toString().trim(), "Lesson"))
                        && progressResult == 1
                    ) {
                        progressCountText?.text = "Lesson"
                    } else {
                        progressCountText?.text = getString(R.string.lessons_title)
                    }
                }
                ChallengeType.CREATE_STUDY_SET.type -> {
                    if ((StringUtils.equals(progressCountText?.text.toString().trim(), "Study Sets")
                                || StringUtils.equals(progressCountText?.text.toString().trim(), "Study Set"))
                        && progressResult == 1
                    ) {
                        progressCountText?.text = "Study Set"
                    } else {
                        progressCountText?.text = getString(R.string.study_sets)
                    }
                }
                ChallengeType.INVITE_FRIEND.type -> {
                    if ((StringUtils.equals(progressCountText?.text.toString().trim(), "Friends")
                                || StringUtils.equals(progressCountText?.text.toString().trim(), "Friend"))
                        && progressResult == 1
                    ) {
                        progressCountText?.text = "Friend"
                    } else {
                        progressCountText?.text = getString(R.string.friends)
                    }
                }
            }
            // Example: goal 5 and result 5 show the tick and completion text and hide both
            // buttons. Result 4 shows the start button instead.
            if (progressResult >= progressGoal) {
                completedTick?.visibility = View.VISIBLE
                upgradeProLayout?.visibility = View.GONE
                startButton?.visibility = View.GONE
                challengeCompletedDescription?.visibility = View.VISIBLE
            } else {
                completedTick?.visibility = View.GONE
                upgradeProLayout?.visibility = View.GONE
                startButton?.visibility = View.VISIBLE
                challengeCompletedDescription?.visibility = View.GONE
            }
        }
    }

    /**
     * Draws the UI for zero progress against the given goal. Per the branch above, a goal of 0
     * shows as already completed.
     */
    private fun setProgressGoal(progressGoal: Int) {
        updateProgressUi(progressGoal, 0)
    }

    /**
     * Cancelling first guarantees at most one timer at a time, since this is called from onResume
     * and populateChallengeActions. The timer ticks once per second.
     */
    private fun startCountdown(countdownTimerTimeInMillis: Long) {
        cancelTimer()
        if (activeChallenge != null && activeChallenge?.endDate != null && activeChallenge?.timestamp != null) {
            countDownTimer = object : CountDownTimer(countdownTimerTimeInMillis, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    // Stored before the closed check, so a pause always sees the latest remainder
                    // even when the UI is no longer updated.
                    remainingTimeMillis = millisUntilFinished
                    if (isActivityClosed) return
                    // Each field gets a leading zero when it is a single digit: 7 becomes "07" and
                    // 12 stays "12".
                    TimeUtils.getTime(millisUntilFinished)?.let {
                        tvDays?.text = it.day.toString().takeIf { it.length > 1 }
                            ?: "0${it.day}"
                        tvHour?.text = it.hours.toString().takeIf { it.length > 1 }
                            ?: "0${it.hours}"
                        tvMinutes?.text = it.minutes.toString().takeIf { it.length > 1 }
                            ?: "0${it.minutes}"
                        tvSeconds?.text = it.seconds.toString().takeIf { it.length > 1 }
                            ?: "0${it.seconds}"

                        // With at least one day left, the display shows days, hours and minutes.
                        // Under a day it drops days and shows hours, minutes and seconds.
                        if (it.day > 0) {
                            llSeconds?.visibility = View.GONE
                            colonSeconds?.visibility = View.GONE
                            llDays?.visibility = View.VISIBLE
                            colonDays?.visibility = View.VISIBLE
                        } else {
                            llSeconds?.visibility = View.VISIBLE
                            colonSeconds?.visibility = View.VISIBLE
                            llDays?.visibility = View.GONE
                            colonDays?.visibility = View.GONE
                        }
                    }
                }

                override fun onFinish() {
                    // Skips everything when the activity is closed, when more than 3 fetches have
                    // run, or when the app is not visible. Otherwise it zeroes the display and
                    // reloads, which can pick up the next active challenge.
                    if (isActivityClosed || retryCount > 3 || !isAppVisible()) return
                    tvDays?.text = "00"
                    tvHour?.text = "00"
                    tvMinutes?.text = "00"
                    tvSeconds?.text = "00"
                    loadChallenges(true)
                }

            }.start()
        } else {
            // With no dates to count down from, the "ends in" label and the time row are both
            // hidden.
            challengeEndsIn?.visibility = View.GONE
            challengeTimeLayout?.visibility = View.GONE
        }
    }

    private fun populateEventInfo() {
        weeklyChallenges?.let {
            // Nothing in this method runs without eventInfo. Both HTML descriptions then keep the
            // empty-URL placeholders set in bindViews.
            if (it.eventInfo != null) {
                // Joins the prize value, a space and the localized cash label. A missing prize
                // leaves just the space and the label.
                cashPrice?.text =
                    "${it.eventInfo?.eventPrize ?: ""} ${getString(R.string.cash)}"
                fbUrl = it.eventInfo?.fbUrl ?: ""
                prizeDescription?.setText(
                    HtmlCompat.fromHtml(
                        getString(R.string.weekly_challenge_prize_description, fbUrl),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    ), TextView.BufferType.SPANNABLE
                )
                // LinkMovementMethod makes the links inside the HTML text clickable. The same is
                // done for the completion text below.
                prizeDescription?.movementMethod = LinkMovementMethod.getInstance()

                challengeCompletedDescription?.setText(
                    HtmlCompat.fromHtml(
                        getString(R.string.challenge_completed_description, fbUrl),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    ), TextView.BufferType.SPANNABLE
                )
                challengeCompletedDescription?.movementMethod = LinkMovementMethod.getInstance()

                rulesUrl = it.eventInfo?.rulesUrl ?: ""
                // Rebuilds the rules list now that rulesUrl holds the event's value.
                populateRules()

                // Any display language other than English hides the cash layout and puts the prize
                // value inside the event description instead.
                if (!StringUtils.equals(
                        LocaleHelper.getSelectedDisplayLanguageCode(this),
                        Language.ENGLISH.getLanguageCode()
                    )
                ) {
                    cashPriceLayout?.visibility = View.GONE
                    eventDescription?.setText(
                        HtmlCompat.fromHtml(
                            getString(
                                R.string.complete_challenge_win_4_weeks,
                                it.eventInfo?.eventPrize ?: ""
                            ), HtmlCompat.FROM_HTML_MODE_LEGACY
                        ), TextView.BufferType.SPANNABLE
                    )
                } else {
                    cashPriceLayout?.visibility = View.VISIBLE
                    eventDescription?.text =
                        getString(R.string.complete_the_weekly_challenge_for_win)
                }
                it.eventInfo?.prizes?.let { prizes ->
                    if (prizes.isNotEmpty()) {
                        (prizes as ArrayList<EventPrize>).apply {
                            if (size > 1) sortBy { eventPrize -> eventPrize.order }
                        }
                        setupPrizes(prizes)
                    }
                }
            }
        }
    }

    /**
     * The next-challenge block is always shown. Only its date line and text depend on whether an
     * upcoming challenge exists.
     */
    private fun populateNextChallenge() {
        nextChallengeLayout?.visibility = View.VISIBLE
        nextChallengeView?.visibility = View.VISIBLE
        if (upcomingChallenge != null) {
            nextWeekDate?.visibility = View.VISIBLE
            nextChallengeText?.text = getString(R.string.next_week_s_challenge_starts_on)
            if (upcomingChallenge?.startDate != null) {
                // Formats the start date as "EEEE, MMMM dd", then appends a day suffix below if
                // the text is not blank.
                nextWeekDate?.text = DateUtils.getChallengeYMDTFormatByUnixTimeMillis(
                    upcomingChallenge?.startDate ?: 0,
                    "EEEE, MMMM dd"
                )
                val date = nextWeekDate?.text.toString()
                if (!StringUtils.isNullOrEmpty(date.trim())) {
                    // Formats the day of month as "d" and parses it to get a suffix. If parsing
                    // fails, the suffix stays empty and the date is shown without one.
                    val day = DateUtils.getChallengeYMDTFormatByUnixTimeMillis(
                        upcomingChallenge?.startDate ?: 0,
                        "d"
                    )
                    var daySuffix = ""
                    try {
                        val dayOfMonth = Integer.parseInt(day)
                        daySuffix = DateUtils.getDayOfMonthSuffix(dayOfMonth)
                    } catch (ex: Exception) {
                        //NO-OP
                    }
                    nextWeekDate?.text = "${nextWeekDate?.text.toString().trim()}$daySuffix"
                }
            } else {
                nextWeekDate?.visibility = View.GONE
            }
        } else {
            // No upcoming challenge means the final-week text is shown with no date.
            nextWeekDate?.visibility = View.GONE
            nextChallengeText?.text = getString(R.string.this_is_final_week_challenge)
        }
    }

    /**
     * Builds a single-row list from official_rules formatted with rulesUrl. Each call installs a
     * new adapter.
     */
    private fun populateRules() {
        val rules = ArrayList<String>()
        rules.add(getString(R.string.official_rules, rulesUrl))
        rulesRecyclerView?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rulesRecyclerView?.isNestedScrollingEnabled = false
        rulesAdapter = RulesAdapter(rules)
        rulesRecyclerView?.adapter = rulesAdapter
    }

    class PrizeAdapter(
        val prizeList: List<EventPrize>,
        val activity: Activity
    ) :
        RecyclerView.Adapter<PrizeAdapter.ViewHolder>() {
        /**
         * Returning the position gives every row its own view type. Holders are then never reused
         * between different positions.
         */
        override fun getItemViewType(position: Int) = position
        override fun getItemCount() = prizeList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_weekly_prize_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val prize = prizeList[position]
            holder.tvPrizeAmount.text = prize.prize
            // The title comes from StringUtils.getStringFromKey with the prize's titleKey, passing
            // the text of R.string.prizes as the last argument.
            holder.tvPrizeText.text = StringUtils.getStringFromKey(activity, prize.titleKey, activity.getString(R.string.prizes))
            ViewUtils.setGlideImage(activity, holder.ivPrizeIcon, Uri.parse(prize.iconUrl), -1)
            // Every row except the last gets a 16dp bottom margin. The last row's margin is reset
            // to 0, since a holder's margins are set in place.
            if (position != (prizeList.size - 1)) {
                ViewUtils.setMargins(holder.llRoot, 0, 0, 0, ViewUtils.convertDpToPixel(16f, holder.llRoot.context).roundToInt())
            } else {
                ViewUtils.setMargins(holder.llRoot, 0, 0, 0, 0)
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var llRoot: LinearLayout = itemView.findViewById(R.id.ll_root)
            var ivPrizeIcon: ImageView = itemView.findViewById(R.id.iv_prize_icon)
            var tvPrizeText: TextView = itemView.findViewById(R.id.tv_prize_text)
            var tvPrizeAmount: TextView = itemView.findViewById(R.id.tv_prize_amount)
        }
    }

    class RulesAdapter(val ruleList: List<String>?) :
        RecyclerView.Adapter<RulesAdapter.ViewHolder>() {
        override fun getItemViewType(position: Int) = position
        /**
         * A null rule list gives zero rows.
         */
        override fun getItemCount() = ruleList?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_weekly_challenge_rules, parent, false)
            return ViewHolder(view)
        }

        /**
         * Each rule is parsed as HTML, and LinkMovementMethod makes its links clickable.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvRule.setText(
                HtmlCompat.fromHtml(
                    ruleList?.get(position) ?: "",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                ), TextView.BufferType.SPANNABLE
            )
            holder.tvRule.movementMethod = LinkMovementMethod.getInstance()
            // All rows get 25dp side margins. Every row but the last also gets a 12dp bottom gap.
            if (position != (ruleList?.size ?: 0) - 1) {
                ViewUtils.setMargins(
                    holder.llRoot,
                    ViewUtils.convertDpToPixel(25f, holder.llRoot.context).roundToInt(),
                    0,
                    ViewUtils.convertDpToPixel(25f, holder.llRoot.context).roundToInt(),
                    ViewUtils.convertDpToPixel(12f, holder.llRoot.context).roundToInt()
                )
            } else {
                ViewUtils.setMargins(
                    holder.llRoot,
                    ViewUtils.convertDpToPixel(25f, holder.llRoot.context).roundToInt(),
                    0,
                    ViewUtils.convertDpToPixel(25f, holder.llRoot.context).roundToInt(),
                    0
                )
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var llRoot: LinearLayout = itemView.findViewById(R.id.ll_root)
            var tvRule: TextView = itemView.findViewById(R.id.tv_rule)
        }
    }

    /**
     * Does nothing when no tracker exists. An empty value sends the event without the "Button
     * Pressed" parameter.
     */
    private fun trackButton(value: String) {
        analyticsTracker?.let {
            val params = HashMap<String, Any>()
            if (!StringUtils.isNullOrEmpty(value)) {
                params["Button Pressed"] = value
            }
            it.recordEventWithParams(
                AnalyticsEvent.WEEKLY_CHALLENGE_MAIN_SCREEN_ACTION,
                params
            )
        }
    }

    private fun cancelTimer() {
        // The timer field is kept after cancelling. startCountdown replaces it with a new timer.
        countDownTimer?.cancel()
    }
}
