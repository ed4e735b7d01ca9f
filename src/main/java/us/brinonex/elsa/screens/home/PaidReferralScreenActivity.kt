/*
 * Shows the paid referral screen: offer texts come from the launching intent, a referral link is
 * fetched from the user server, and the user can share or copy that link. onCreate fills the title
 * and description, wires the buttons and calls generateLink, which shows a progress dialog, tracks
 * the request and writes the returned URL into shareLink and the link view. shareReferral and
 * copyLinkToClipboard both read shareLink, so until the request succeeds they use the empty string
 * it starts with. On any failure the user is asked either to retry, which reruns generateLink, or
 * to leave the screen.
 */
package us.brinonex.elsa.screens.home

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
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
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils

class PaidReferralScreenActivity : ScreenBase() {
    /**
     * Label attached to the ClipData in copyLinkToClipboard.
     */
    val COPY_CLIP_LABEL = "Elsa share link"
    /**
     * Holds the fetched referral URL; it is empty until a response in generateLink succeeds, and
     * it is read by both the share and copy actions.
     */
    var shareLink = ""

    /**
     * Each call, retries included, creates its own progress dialog and request tracker, so each
     * callback only closes the dialog of its own attempt.
     */
    private fun generateLink(view: TextView) {
        val progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.loading))
        progressDialog.show()

        val params = HashMap<String, String>()
        params["feature"] = "Paid Referral"
        // Every path through the callbacks below closes this tracker with onFinish: with NOT OK
        // and an error detail on failure, or with the plain form on success.
        val tracker = ServerRequestEventTracker("GET", "referral/user-referral", params)
        tracker.onStart(false)

        val callObj = UserServerClientConfig.getUserServerInterface().prLink
        callObj.enqueue(object: CustomCallback<InviteFriendRefLink>() {
            override fun failure(call: Call<InviteFriendRefLink>?, t: Throwable?) {
                // Callbacks can arrive after the screen is gone; returning early skips dismissing
                // the dialog and showing a dialog on a closed activity.
                if (isActivityClosed) {
                    return
                }
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                tracker.onFinish("NOT OK", RetrofitUtils.getErrorMessageAmplitude(t))
                NetworkUtils.isNetworkAvailable(true)
                AlertUtils.showYesNoDialog(this@PaidReferralScreenActivity, getString(R.string.app_name),
                        getString(R.string.failed_to_load_details_try_again),
                        object : AlertUtils.YesNoCallBack {
                            override fun onNoButtonPress() {
                                onBackPressed()
                            }

                            override fun onYesButtonPress() {
                                generateLink(view)
                            }

                        })
            }

            override fun response(call: Call<InviteFriendRefLink>?, response: Response<InviteFriendRefLink>?) {
                // The URL is read before the closed check so that the validity test below can use
                // it.
                val deepLink = response?.body()?.referralURL
                if (isActivityClosed) {
                    return
                }
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                // A reply counts as success only if the HTTP status is successful and the body
                // holds a non-empty referralURL. For example, a 200 with an empty URL still leads
                // to the retry dialog and is tracked with code 200, while a null response is
                // tracked with -1.
                if (response == null || !response.isSuccessful || deepLink == null || deepLink.isEmpty()) {
                    tracker.onFinish("NOT OK", response?.toString(), response?.code() ?: -1)
                    AlertUtils.showYesNoDialog(
                            this@PaidReferralScreenActivity, getString(R.string.app_name),
                            getString(R.string.failed_to_load_details_try_again),
                            object : AlertUtils.YesNoCallBack {
                                override fun onNoButtonPress() {
                                    onBackPressed()
                                }

                                override fun onYesButtonPress() {
                                    generateLink(view)
                                }

                            })
                    return
                }
                tracker.onFinish()
                // This reads the same body field that deepLink was checked against above, so the
                // empty fallback does not change the value here.
                shareLink = response.body()?.referralURL ?: ""
                view.text = shareLink
            }
        })
    }

    /**
     * Builds a plain-text send intent whose subject and body are the referral templates filled
     * with the two offers.
     */
    private fun shareReferral(referrerOffer: String, friendsOffer: String) {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareSub = StringUtils.getPRFormattedString(getString(R.string.referral_share_email_subject), referrerOffer, friendsOffer)
            // The link is appended after a space, so if it has not loaded yet the body ends with a
            // bare trailing space.
            val shareBody = StringUtils.getPRFormattedString(getString(R.string.referral_share_email_body), referrerOffer, friendsOffer) + " " + shareLink
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub)
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody)

            var chooser: Intent
            // Broadcast intent carrying the offers, the link and the feature name to
            // ApplicationSelectorReceiver.
            val receiver = Intent(this, ApplicationSelectorReceiver::class.java)
            receiver.putExtra("referrer_reward", referrerOffer)
            receiver.putExtra("freinds_reward", friendsOffer)
            receiver.putExtra("~referring_link", shareLink)
            receiver.putExtra("~feature", "Paid Referral")

            // Request code 0 with FLAG_UPDATE_CURRENT means every share reuses the same
            // PendingIntent and overwrites its extras with the current offers and link.
            val pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT)

            // From API 22 the three-argument createChooser fires the broadcast above once a target
            // is picked. Older versions lack it, so the share event is recorded right here, before
            // it is known whether the user finishes sharing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val sender = pendingIntent.intentSender
                chooser = Intent.createChooser(sharingIntent, "Share Via", sender)
            } else {
                recordShareEvent(referrerOffer, friendsOffer)
                chooser = Intent.createChooser(sharingIntent, "Share Via")
            }

            startActivity(chooser)

        } catch (e: Exception) {
            AlertUtils.showToast(getString(R.string.something_went_wrong))
            e.printStackTrace()
        }
    }

    private fun copyLinkToClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(COPY_CLIP_LABEL, shareLink)
        // Assigning primaryClip replaces whatever the clipboard held before.
        clipboard.primaryClip = clip
        Toast.makeText(this, "Saved to clip board", Toast.LENGTH_SHORT).show()
    }

    private fun recordShareEvent(referrerOffer: String, friendsOffer: String) {
        // Record "User Shared" event.
        val analyticsTracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
        // Without a registered analytics tracker the share event is dropped silently.
        if (analyticsTracker == null) {
            return
        }

        val eventParams = HashMap<String, String>()
        eventParams["feature"] = "Paid Referral"
        eventParams["Referral Reward"] = referrerOffer
        eventParams["Friends Reward"] = friendsOffer

        analyticsTracker.recordEventWithParams(AnalyticsEvent.USER_SHARED, eventParams)
    }


    override fun getScreenIdentifier(): String {
        return "Paid Referral Screen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paid_referral_screen)

        // Either extra may be absent. Nulls are passed to getPRFormattedString as they are for the
        // title and description, but the share button replaces them with empty strings.
        val freindsOffer = intent.getStringExtra("pr.friends.offer")
        val referrerOffer = intent.getStringExtra("pr.referrer.offer")
        val analyticsTracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
        analyticsTracker?.recordEvent(AnalyticsEvent.REFERRAL_PAGE_OPENED)

        val textViewTitle = findViewById<TextView>(R.id.tv_referral_title)
        val textViewDesc = findViewById<TextView>(R.id.tv_referral_description)
        val shareButton = findViewById<TextView>(R.id.share_button)
        val backButton = findViewById<ImageView>(R.id.iv_referral_back)
        val clipLayout = findViewById<LinearLayout>(R.id.ll_copy_to_clip_board)
        val clipLink = findViewById<TextView>(R.id.tv_share_link)
        // shareLink is still empty here, so the link view stays blank until generateLink fills it.
        clipLink.text = shareLink

        val referralTitle = getString(R.string.referral_title)
        textViewTitle.text = StringUtils.getPRFormattedString(referralTitle, referrerOffer, freindsOffer)
        val referralDescription = getString(R.string.referral_description)
        textViewDesc.text = StringUtils.getPRFormattedString(referralDescription, referrerOffer, freindsOffer)

        shareButton.setOnClickListener {
            analyticsTracker?.recordEvent(AnalyticsEvent.SHARE_BUTTON_PRESS)
            shareReferral(referrerOffer ?: "", freindsOffer ?: "")
        }
        backButton.setOnClickListener { onBackPressed() }
        clipLayout.setOnClickListener {
            analyticsTracker?.recordEvent(AnalyticsEvent.LINK_COPY_BUTTON_PRESS)
            copyLinkToClipboard()
        }

        // The request starts only after all listeners are wired, so taps made before it completes
        // work with the empty shareLink.
        generateLink(clipLink)
    }
}
