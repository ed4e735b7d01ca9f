/*
 * Fetches a referral link from the user server and opens the system share chooser with it. Both
 * public generators check the network, show a non-cancelable progress dialog, start a request
 * tracker and enqueue the call. Their callbacks dismiss the dialog, close the tracker and, on
 * success, pass the link to shareLink. shareLink adds one targeted intent per app that can send
 * text, each tagged with a channel derived from that app's label. It attaches a broadcast to
 * ApplicationSelectorReceiver so the chosen app can be reported on API 22 and up; older versions
 * record the share through recordShareEvent before the chooser opens.
 */
package us.brinonex.elsa.screens.helper

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Parcelable

import java.util.Locale

import retrofit2.Call
import retrofit2.Response

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.analytics.ServerRequestEventTracker
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig
import us.brinonex.elsa.api.user.server.model.receive.bucket.InviteFriendRefLink
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.retrofit.RetrofitUtils
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.share.ApplicationSelectorReceiver
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * The reward string is sent to the server and added to analytics only when it is non-empty, and
 * title and message override the default share text.
 */
class InviteFriendLinkGenerator(private val activity: ScreenBase,
                                private val reward: String,
                                private val title: String,
                                private val message: String) {

    companion object {
        const val INVITE_FRIEND_FEATURE = "invite_friend"
    }

    private fun shareLink(referringLink: String?, feature: String?) {
        // A null or empty link ends the flow silently, because the progress dialog has already
        // been dismissed by the caller.
        if (referringLink.isNullOrEmpty()) return

        try {
            val shareIntentList = ArrayList<Intent>()

            val shareFilterIntent = Intent(Intent.ACTION_SEND)
            shareFilterIntent.type = "text/plain"
            // The property is non-null, so the fallback applies only when it is an empty string.
            val title = if (!this.title.isNullOrEmpty()) this.title
            else "How good is your English pronunciation?"

            val message = if (!this.message.isNullOrEmpty()) this.message
            else "Elsa is an app that speaks English with me. Try it with me."

            shareFilterIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            // The generic intent is the chooser's base target and is tagged with the
            // recent_contact channel, unlike the per-app intents built below.
            shareFilterIntent.putExtra(Intent.EXTRA_TEXT, "$message $referringLink?~channel=recent_contact")

            val resolveList: List<ResolveInfo> = activity.packageManager.queryIntentActivities(shareFilterIntent, 0)
            // When no app can handle plain text, no chooser is shown and nothing is recorded.
            if (resolveList.isEmpty()) return

            for (info in resolveList) {
                val targetedShareIntent = Intent(Intent.ACTION_SEND)
                targetedShareIntent.type = "text/plain"

                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
                // For an app labelled "My Chat" the text ends with the link followed by
                // "?~channel=my_chat".
                val linkWithChannelName = "$referringLink${buildChannelSuffix(info)}"
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "$message $linkWithChannelName")
                targetedShareIntent.setPackage(info.activityInfo.packageName)
                shareIntentList.add(targetedShareIntent)
            }

            val broadCastIntent = Intent(activity, ApplicationSelectorReceiver::class.java)
            broadCastIntent.putExtra("~referring_link", referringLink)
            broadCastIntent.putExtra("~feature", feature)
            broadCastIntent.putExtra("reward", reward)

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares,
            // replacing its extras with those of the latest link.
            val pendingIntent = PendingIntent.getBroadcast(activity, 0,
                broadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            var chooserIntent: Intent
            // The IntentSender overload exists only from API 22. Below that there is no callback
            // for the chosen app, which is why the response handlers record the share themselves.
            chooserIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent.createChooser(shareFilterIntent, "Share Via", pendingIntent.intentSender)
            } else {
                Intent.createChooser(shareFilterIntent, "Share Via")
            }
            // The per-app intents are listed ahead of the chooser's own entries.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toTypedArray<Parcelable>())
            activity.startActivity(chooserIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildChannelSuffix(resolveInfo: ResolveInfo?): String {
        // With any missing piece the link is shared without a channel suffix.
        if (resolveInfo == null || resolveInfo.activityInfo == null || resolveInfo.activityInfo.applicationInfo == null) return ""
        val packageName = resolveInfo.activityInfo.applicationInfo.loadLabel(activity.packageManager).toString()
        if (StringUtils.isNullOrEmpty(packageName)) return ""
        // Locale.ROOT keeps lowercasing independent of the device locale, so the channel name is
        // the same on every device.
        return "?~channel=${packageName.replace(" ", "_").lowercase(Locale.ROOT)}"
    }

    private fun dismissProgressDialog(dialog: CustomProgressDialog?) {
        // The dialog is left alone once the screen is closed, and a null or hidden dialog is
        // ignored.
        if (!activity.isActivityClosed && dialog != null && dialog.isShowing) {
            dialog.cancel()
        }
    }

    private fun recordShareEvent(link: String?, feature: String?) {
        // If no tracker is registered in GlobalContext, nothing is recorded.
        val eventTracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        eventTracker?.let {
            val eventParams = HashMap<String, String?>()
            // The link is added only when non-empty, but the feature is always put, even as null.
            if (link != null && link.isNotEmpty()) {
                eventParams["Link"] = link
            }
            eventParams["feature"] = feature
            if (!StringUtils.isNullOrEmpty(reward)) {
                eventParams["Referral Reward"] = reward
            }
            it.recordEventWithParams(AnalyticsEvent.USER_SHARED, eventParams)
        }
    }

    fun generateLink() {
        // Without a network connection no dialog or request is started.
        if (!NetworkUtils.isNetworkAvailable(true)) return
        val progressDialog = AlertUtils.getCustomProgressDialog(activity,
            activity.resources.getString(R.string.loading))
        progressDialog.setCancelable(false)
        progressDialog.show()

        val extraParams = HashMap<String, String>()
        if (!StringUtils.isNullOrEmpty(reward)) {
            extraParams["Referral Reward"] = reward
        }
        val eventTracker = ServerRequestEventTracker("GET", "referral/link", extraParams)
        // onStart opens the timing that each callback branch closes with onFinish.
        eventTracker.onStart(false)

        val serverRequest = UserServerClientConfig.getUserServerInterface().getLink(reward)
        serverRequest.enqueue(object : CustomCallback<InviteFriendRefLink>() {
            override fun failure(call: Call<InviteFriendRefLink>?, t: Throwable?) {
                dismissProgressDialog(progressDialog)
                // The failure toast is shown only if the network is still available at callback
                // time.
                eventTracker.onFinish("NOT OK", RetrofitUtils.getErrorMessageAmplitude(t))
                if (NetworkUtils.isNetworkAvailable(true)) {
                    AlertUtils.showShortToast(activity.resources.getString(R.string.failed_to_load_details_try_again))
                }
            }

            override fun response(call: Call<InviteFriendRefLink>?, response: Response<InviteFriendRefLink>?) {
                dismissProgressDialog(progressDialog)
                // A successful status with an empty body counts as a failure.
                if (response?.isSuccessful == true && response.body() != null) {
                    eventTracker.onFinish()
                    val link = response.body()?.getReferralURL()
                    // Recording happens here only before API 22, matching the chooser branch in
                    // shareLink.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) recordShareEvent(link, INVITE_FRIEND_FEATURE)
                    shareLink(link, INVITE_FRIEND_FEATURE)
                } else {
                    AlertUtils.showShortToast(activity.resources.getString(R.string.failed_to_load_details_try_again))
                    // A null response is reported with code -1.
                    eventTracker.onFinish("NOT OK", response?.toString(), response?.code() ?: -1)
                }
            }
        })
    }

    /**
     * The campaign code is both the request argument and the feature value given to analytics and
     * the share broadcast.
     */
    fun generateLinkWithCampaingCode(campaignCode: String?) {
        // A null or empty code returns before any network check or dialog.
        if (campaignCode.isNullOrEmpty()) return
        if (!NetworkUtils.isNetworkAvailable(true)) return
        val progressDialog = AlertUtils.getCustomProgressDialog(activity,
            activity.resources.getString(R.string.loading))
        progressDialog.setCancelable(false)
        progressDialog.show()

        val extraParams = HashMap<String, String>()
        if (!StringUtils.isNullOrEmpty(campaignCode)) {
            extraParams["Campaign"] = campaignCode!!
        }
        val eventTracker = ServerRequestEventTracker("GET", "referral/invite-friend-link", extraParams)
        eventTracker.onStart(false)

        val serverRequest = UserServerClientConfig.getUserServerInterface().getInviteFrinedLink(campaignCode)
        serverRequest.enqueue(object : CustomCallback<InviteFriendRefLink>() {
            override fun failure(call: Call<InviteFriendRefLink>?, t: Throwable?) {
                dismissProgressDialog(progressDialog)
                eventTracker.onFinish("NOT OK", RetrofitUtils.getErrorMessageAmplitude(t))
                if (NetworkUtils.isNetworkAvailable(true)) {
                    AlertUtils.showShortToast(activity.resources.getString(R.string.failed_to_load_details_try_again))
                }
            }

            override fun response(call: Call<InviteFriendRefLink>?, response: Response<InviteFriendRefLink>?) {
                dismissProgressDialog(progressDialog)
                if (response?.isSuccessful == true && response.body() != null) {
                    eventTracker.onFinish()
                    val link = response.body()?.getReferralURL()
                    // The campaign code takes the place of INVITE_FRIEND_FEATURE as the recorded
                    // feature.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) recordShareEvent(link, campaignCode)
                    shareLink(link, campaignCode)
                } else {
                    AlertUtils.showShortToast(activity.resources.getString(R.string.failed_to_load_details_try_again))
                    eventTracker.onFinish("NOT OK", response?.toString(), response?.code() ?: -1)
                }
            }
        })
    }
}
