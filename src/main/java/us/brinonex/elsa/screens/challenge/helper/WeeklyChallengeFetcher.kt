/*
 * Fetches the weekly challenge JSON and keeps the parsed answer in the companion object, so every
 * instance shares it for the rest of the process. fetch answers from that copy at once when it
 * exists. Otherwise it asks the server, optionally behind a progress dialog, and the response path
 * parses the JSON, stores it and passes it to deliver. deliver picks the running challenge and the
 * soonest upcoming one by comparing Unix-second start and end dates with each challenge's server
 * timestamp, or with the device clock when there is none. A failed request stores nothing, so the
 * next call asks the server again.
 */
package us.brinonex.elsa.screens.challenge.helper

import android.app.Activity
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import us.brinonex.elsa.R
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.Challenge
import us.brinonex.elsa.api.firebase.firestore.model.week.challenge.WeeklyChallenges
import us.brinonex.elsa.api.general.server.client.GenericClientConfig
import us.brinonex.elsa.firebase.RemoteConfigKeys
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog

/**
 * Loads the weekly challenges from the generic server and picks the running challenge and the
 * next one to start. The last answer is kept for later calls in the same run.
 */
class WeeklyChallengeFetcher {

    /**
     * For each request, exactly one of the two methods is called. active and next are null when no
     * challenge is running or none starts later.
     */
    interface FetchListener {
        fun onSuccess(weeklyChallenges: WeeklyChallenges?, activeChallenge: Challenge?, nextChallenge: Challenge?)
        fun onFailure()
    }

    /**
     * False when remote config is not bound in GlobalContext.
     */
    fun isEnabled(): Boolean =
        GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)?.getBoolean(RemoteConfigKeys.FLAG_WEEKLY_CHALLENGE) ?: false

    /**
     * Returns false, and the setter below does nothing, when the preferences are not bound.
     */
    fun isWeeklChallengePopupShown(): Boolean =
        GlobalContext.get<Preference>(GlobalContext.PREFS)?.isWeeklyChallengePopupShown ?: false

    fun onWeeklChallengePopupShown() {
        GlobalContext.get<Preference>(GlobalContext.PREFS)?.setWeeklyChallengePopupShown()
    }

    /**
     * Loads the challenges ahead of time so a later fetch can answer at once.
     */
    fun callApi(activity: Activity) {
        // With no listener, a success only fills the shared copy and a failure is dropped.
        if (isEnabled()) {
            request(null, null)
        }
    }

    fun fetch(activity: Activity, showProgress: Boolean, showPopup: Boolean?, listener: FetchListener?) {
        val cached = cachedChallenges
        // On this path the listener is called before fetch returns, and no progress dialog is
        // shown.
        if (cached != null) {
            deliver(cached, listener)
            return
        }
        val progressDialog = if (showProgress) {
            AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading)).also { it.show() }
        } else null
        // Wraps the caller's listener so the progress dialog is closed before either outcome is
        // passed on.
        request(activity, object : FetchListener {
            override fun onSuccess(weeklyChallenges: WeeklyChallenges?, activeChallenge: Challenge?, nextChallenge: Challenge?) {
                dismiss(activity, progressDialog)
                listener?.onSuccess(weeklyChallenges, activeChallenge, nextChallenge)
            }

            override fun onFailure() {
                dismiss(activity, progressDialog)
                listener?.onFailure()
            }
        })
    }

    private fun dismiss(activity: Activity, progressDialog: CustomProgressDialog?) {
        // Skips a dialog that is already closed or one whose activity is finishing.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing) {
            progressDialog.dismiss()
        }
    }

    private fun request(activity: Activity?, listener: FetchListener?) {
        GenericClientConfig.baseInterface(30).downloadFileWithDynamicUrl(CHALLENGES_PATH)
            .enqueue(object : CustomCallback<ResponseBody>() {
                override fun response(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A failed HTTP status, a missing body or an empty body all lead to onFailure.
                    // So does JSON that does not parse to WeeklyChallenges, because the as? cast
                    // then yields null.
                    val json = if (response.isSuccessful) response.body()?.string() else null
                    val challenges = if (json.isNullOrEmpty()) null
                    else GsonFactory.fromJson(CHALLENGES_PATH, json, WeeklyChallenges::class.java) as? WeeklyChallenges
                    if (challenges == null) {
                        listener?.onFailure()
                        return
                    }
                    // The copy is stored before delivery, so a listener that calls fetch again
                    // gets this same answer at once.
                    cachedChallenges = challenges
                    deliver(challenges, listener)
                }

                override fun failure(call: Call<ResponseBody>, t: Throwable) {
                    listener?.onFailure()
                }
            })
    }

    private fun deliver(challenges: WeeklyChallenges, listener: FetchListener?) {
        // A missing challenge list counts as empty, which gives null for both active and next.
        val list = challenges.challenges ?: emptyList()
        // When several challenges overlap, the first one in list order is the active one.
        val active = list.firstOrNull { isRunning(it) }
        // Example: with a timestamp of 1000, challenges starting at 1200 and at 1500 both start
        // later, and 1200 is chosen as next. A missing start counts as 0 and so never qualifies.
        val next = list.filter { (it.startDate ?: 0L) > now(it) }.minByOrNull { it.startDate ?: 0L }
        listener?.onSuccess(challenges, active, next)
    }

    /**
     * Each challenge carries its own server time. The comparison uses that challenge's timestamp
     * and falls back to the device clock in seconds when it is zero or missing.
     */
    private fun now(challenge: Challenge): Long {
        val serverTime = challenge.timestamp ?: 0L
        // Challenge times are Unix seconds (as DateUtils reads them).
        return if (serverTime > 0L) serverTime else System.currentTimeMillis() / 1000
    }

    /**
     * A challenge with no start is never running. An end of zero or less means it has no end, and
     * at the end second itself it has already stopped. Example: start 900 and end 1100 are running
     * at 1000 but not at 1100.
     */
    private fun isRunning(challenge: Challenge): Boolean {
        val start = challenge.startDate ?: return false
        val end = challenge.endDate ?: 0L
        val now = now(challenge)
        return start <= now && (end <= 0L || now < end)
    }

    companion object {
        const val CHALLENGES_PATH = "clubs-server/v2/weekly_challenges"
        /**
         * No code in this class clears it, so it stays set for the rest of the process once one
         * request succeeds.
         */
        private var cachedChallenges: WeeklyChallenges? = null
    }
}
