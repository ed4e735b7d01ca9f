/*
 * Shows a word-list share card built from launch extras and lets the user share a snapshot of it.
 * onCreate reads all display text, image links and flags from the intent extras, fills the views,
 * loads images with Glide and wires the share button to one of two paths. The default path runs
 * saveLayoutAsUri and shareViaIntent to share through the system chooser; when the Facebook-only
 * flag is set, the card goes out as a photo post through the Facebook ShareDialog instead. Both
 * paths turn the on-screen card into a bitmap with createViewBitmap, so the layout must already
 * have been measured. Facebook results come back through onActivityResult into the callbackManager
 * created on the click, and outcomes are logged through recordShareEvent.
 */
package us.brinonex.elsa.screens.home.word.list

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * The only state kept across calls is callbackManager, set on a Facebook share click; everything
 * else lives in onCreate locals captured by the click listener.
 */
class WordListShareScreen : ScreenBase() {

    /**
     * Created anew on every Facebook-path click, so onActivityResult must check that it is
     * initialized before forwarding results to it.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Title length thresholds, in characters, used by the when block in onCreate to pick the title
     * text size.
     */
    private val mediumTitleLength = 30
    private val longTitleLength = 60

    /**
     * Intent extra keys read in onCreate; a missing key yields an empty string or false.
     */
    companion object {
        private const val WORD_LIST_SHARE_NAME = "word.list.share.name"
        private const val WORD_LIST_SHARE_TITLE = "word.list.share.title"
        private const val WORD_LIST_SHARE_IMAGE_LINK = "word.list.share.image.link"
        private const val WORD_LIST_SHARE_IMAGE_TITLE = "word.list.share.image.title"
        private const val WORD_LIST_SHARE_MESSAGE = "word.list.share.message"
        private const val WORD_LIST_SHARE_EMAIL_SUBJECT = "word.list.share.email.subject"
        private const val WORD_LIST_SHARE_BUTTON_TEXT = "word.list.share.button.text"
        private const val WORD_LIST_SHARE_DEEP_LINK = "word.list.share.deep.link"
        private const val WORD_LIST_SHARE_FACEBOOK_ONLY = "word.list.share.facebook.only"
        private const val WORD_LIST_SHARE_FACEBOOK_SENT_EMAIL = "word.list.share.facebook.sent.email"
        private const val WORD_LIST_SHARE_FACEBOOK_EMAIL_SUBJECT = "word.list.share.facebook.email.subject"
        private const val WORD_LIST_SHARE_FACEBOOK_EMAIL_BODY = "word.list.share.facebook.email.body"
        private const val WORD_EPS= "eps"
        private const val WORD_LIST_SHARE_FINISHED_COUNT = "word.list.share.finished.count"
        private const val WORD_LIST_ICON = "word.list.icon"
        private const val WORD_LIST_SHARE_SPONSOR_ICON_LINK = "word.list.share.sponsor.icon.link"
    }

    override fun getScreenIdentifier(): String {
        return "Event Word List Share Screen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.word_list_share_screen)

        // The extras may be null, so every lookup falls back to an empty string or false, and the
        // screen still renders with empty text.
        val bundle = intent.extras
        val name = bundle?.getString(WORD_LIST_SHARE_NAME) ?: ""
        val title = bundle?.getString(WORD_LIST_SHARE_TITLE) ?: ""
        val imageLink = bundle?.getString(WORD_LIST_SHARE_IMAGE_LINK) ?: ""
        val imageTitle = bundle?.getString(WORD_LIST_SHARE_IMAGE_TITLE) ?: ""
        val message = bundle?.getString(WORD_LIST_SHARE_MESSAGE) ?: ""
        val emailSubject = bundle?.getString(WORD_LIST_SHARE_EMAIL_SUBJECT) ?: ""
        val buttonTitle = bundle?.getString(WORD_LIST_SHARE_BUTTON_TEXT) ?: ""
        val deepLink = bundle?.getString(WORD_LIST_SHARE_DEEP_LINK) ?: ""
        // getBoolean already returns false for a missing key; the elvis covers only a null bundle.
        val facebookOnly = bundle?.getBoolean(WORD_LIST_SHARE_FACEBOOK_ONLY) ?: false
        val sendFacebookEmail = bundle?.getBoolean(WORD_LIST_SHARE_FACEBOOK_SENT_EMAIL) ?: false
        val facebookEmailSubject = bundle?.getString(WORD_LIST_SHARE_FACEBOOK_EMAIL_SUBJECT) ?: ""
        val facebookEmailBody = bundle?.getString(WORD_LIST_SHARE_FACEBOOK_EMAIL_BODY) ?: ""
        val eps = bundle?.getString(WORD_EPS) ?: ""
        val finishedEpsCount = bundle?.getString(WORD_LIST_SHARE_FINISHED_COUNT) ?: ""
        val wordListIcon = bundle?.getString(WORD_LIST_ICON) ?: ""
        val wordListBannerIconLink = bundle?.getString(WORD_LIST_SHARE_SPONSOR_ICON_LINK) ?: ""

        val wordListIconView = findViewById<ImageView>(R.id.word_list_icon)
        // The bundled icon drawable shows while the remote icon loads.
        Glide.with(this)
            .load(wordListIcon)
            .placeholder(R.drawable.word_list_icon)
            .into(wordListIconView)

        val sponsorIcon = findViewById<ImageView>(R.id.sponsor_icon)
        // With no sponsor link the icon is GONE, so it takes no layout space; otherwise Glide
        // loads it resized to 600 pixels wide by the sponsor_icon_height dimension.
        if (wordListBannerIconLink.isEmpty()) {
            sponsorIcon.visibility = View.GONE
        } else {
            val sponsorIconHeight =
                resources.getDimension(R.dimen.sponsor_icon_height).toInt()
            Glide.with(this)
                .load(wordListBannerIconLink)
                .apply(RequestOptions().override(600, sponsorIconHeight))
                .into(sponsorIcon)
        }

        val shareButton = findViewById<Button>(R.id.btn_share)
        shareButton.text = buttonTitle

        val shareTitle = findViewById<TextView>(R.id.tv_share_title)
        shareTitle.text = title
        // Longer titles get smaller text. A 45-character title exceeds 30 but not 60 and gets the
        // small size, and a 61-character title gets the smaller size. Exactly 60 still counts as
        // small. The longest check must come first, or it would never match.
        val sizeRes = when {
            title.length > longTitleLength -> R.dimen.wordlist_share_text_size_smaller
            title.length > mediumTitleLength -> R.dimen.wordlist_share_text_size_small

            else -> R.dimen.wordlist_share_text_size
        }
        // getDimension returns pixels, so the unit must be COMPLEX_UNIT_PX to avoid scaling the
        // value a second time.
        shareTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(sizeRes))

        val epsPercent = findViewById<TextView>(R.id.tv_eps_percent)
        epsPercent.text = eps

        val wordListCount = findViewById<TextView>(R.id.tv_completed_count)
        wordListCount.text = finishedEpsCount

        val imageTitleView = findViewById<TextView>(R.id.tv_share_img_title)
        imageTitleView.text = imageTitle
        // With a sponsor icon present, the image title shrinks to 15, in sp, the default unit of
        // the one-argument setTextSize.
        if (wordListBannerIconLink.isNotEmpty()) {
            imageTitleView.setTextSize(15f)
        }
        // This layout is the card that both share paths snapshot into a bitmap.
        val shareImgLayout = findViewById<RelativeLayout>(R.id.const_share_purple)

        val shareImageView = findViewById<ImageView>(R.id.iv_share_image_link)
        Glide.with(this)
            .load(imageLink)
            .placeholder(R.drawable.wordlist_share_bg)
            .into(shareImageView)

        // The share path is chosen at click time from the captured facebookOnly flag.
        shareButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!facebookOnly) {
                    shareViaIntent(name, deepLink, emailSubject, message, shareImgLayout)
                } else {
                    // The Facebook path runs only when isPackageInstalled reports the package as
                    // present and enabled; otherwise the failure is logged and a toast asks the
                    // user to install the app.
                    if (isPackageInstalled(this@WordListShareScreen)) {
                        val shareDialog = ShareDialog(this@WordListShareScreen)
                        callbackManager = CallbackManager.Factory.create()
                        shareDialog.registerCallback(
                            callbackManager,
                            object : FacebookCallback<Sharer.Result> {
                                // Success logs status OK and, if the launch extras asked for it,
                                // opens a prefilled support email via sentEmail.
                                override fun onSuccess(result: Sharer.Result?) {
                                    recordShareEvent(
                                        AnalyticsEvent.WORD_LIST_FACEBOOK_SHARE_BUTTON_PRESS,
                                        "",
                                        "",
                                        "",
                                        "OK",
                                        ""
                                    )
                                    if (sendFacebookEmail) {
                                        sentEmail(facebookEmailSubject, facebookEmailBody)
                                    }
                                }

                                // Cancel and error both log NOT OK; the reason is either fixed
                                // text or the exception's message, and recordShareEvent drops it
                                // when it is null or empty.
                                override fun onCancel() {
                                    recordShareEvent(
                                        AnalyticsEvent.WORD_LIST_FACEBOOK_SHARE_BUTTON_PRESS,
                                        "",
                                        "",
                                        "",
                                        "NOT OK",
                                        "User Cancelled"
                                    )
                                }

                                override fun onError(error: FacebookException?) {
                                    recordShareEvent(
                                        AnalyticsEvent.WORD_LIST_FACEBOOK_SHARE_BUTTON_PRESS,
                                        "",
                                        "",
                                        "",
                                        "NOT OK",
                                        error?.localizedMessage
                                    )
                                }

                            })
                        // The snapshot uses the layout's current size, so it depends on the card
                        // having been laid out before the click.
                        val bitmap =
                            createViewBitmap(shareImgLayout, shareImgLayout.width, shareImgLayout.height)
                        // The message extra is reused as the post's hashtag.
                        val hashtag = ShareHashtag.Builder()
                            .setHashtag(message)
                            .build()
                        val photo = SharePhoto.Builder().setBitmap(bitmap).build()
                        val content = SharePhotoContent.Builder()
                            .addPhoto(photo)
                            .setShareHashtag(hashtag)
                            .build()
                        ShareDialog.show(this@WordListShareScreen, content)
                    } else {
                        recordShareEvent(
                            AnalyticsEvent.WORD_LIST_FACEBOOK_SHARE_BUTTON_PRESS,
                            "",
                            "",
                            "",
                            "NOT OK",
                            "Facebook App Not Installed"
                        )
                        AlertUtils.showToast(getString(R.string.fb_install_message))
                    }
                }
            }
        })

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            this@WordListShareScreen.finish()
        }
    }

    /**
     * Results reach the Facebook SDK only after a Facebook click has created callbackManager;
     * without the guard, reading the lateinit field before then would throw.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (this::callbackManager.isInitialized) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Draws the view's current state into a new ARGB_8888 bitmap of the given size.
     * Bitmap.createBitmap throws if width or height is zero, for example when the view has not
     * been measured yet.
     */
    private fun createViewBitmap(view: View, width: Int, height: Int): Bitmap {
        val returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        view.draw(canvas)
        return returnedBitmap
    }

    /**
     * Writes the card snapshot as a PNG under the cache directory's Images folder and returns a
     * FileProvider content URI that other apps can read. The same file name is reused, so each
     * share overwrites the previous image. The authority passed is the package name, so a provider
     * with that authority must be declared.
     */
    private fun saveLayoutAsUri(shareImgLayout: RelativeLayout): Uri {
        val bitmap = createViewBitmap(shareImgLayout, shareImgLayout.width, shareImgLayout.height)
        val bytes = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val dir = FileUtils.getDirectoryFile(
            cacheDir.absolutePath + File.separator + "/Images",
            false
        )
        val imagePath = dir.absolutePath + "/word_list_share.png"
        val file = File(imagePath)
        FileUtils.saveImageFile(bytes, file.absolutePath)
        return FileProvider.getUriForFile(this, packageName, file)
    }

    // Builds the "?~channel=<app label>" suffix for the target app's share link
    private fun buildChannelParam(info: ResolveInfo?): String {
        var channelParam = ""
        // Returns an empty string when the resolve info, its activity info or its application info
        // is null, or when the label is empty. For example, the label "My App" gives
        // "?~channel=my_app". The root locale keeps lowercasing independent of the device
        // language.
        if (info != null && info.activityInfo != null && info.activityInfo.applicationInfo != null) {
            val labelRaw = info.activityInfo.applicationInfo.loadLabel(packageManager).toString()
            if (!StringUtils.isNullOrEmpty(labelRaw)) {
                channelParam =
                    "?~channel=" + labelRaw.replace(" ", "_").lowercase(Locale.ROOT)
            }
        }
        return channelParam
    }

    /**
     * Shares the card image plus text and link through the system chooser. A blank shareUrl
     * returns without sharing or logging. Any exception, including one from bitmap creation or
     * saving the file, is logged as NOT OK and shown as a generic toast.
     */
    private fun shareViaIntent(
        name: String,
        shareUrl: String,
        subject: String,
        message: String,
        shareImgLayout: RelativeLayout
    ) {
        try {
            if (StringUtils.isNullOrEmpty(shareUrl)) return

            val uri = saveLayoutAsUri(shareImgLayout)
            val intentList = ArrayList<Intent>()

            //Base intent, used to find the apps to share with and for the chooser
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/png"

            // Empty subject or message extras fall back to fixed default texts.
            val emailSubject = if (!StringUtils.isNullOrEmpty(subject)) subject else "How good is your English pronunciation?"
            val emailText = if (!StringUtils.isNullOrEmpty(message)) message else "Lumora is an app that speaks English with me. Try it with me."
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            // The base intent's text carries a fixed recent_contact channel, while each per-app
            // intent below carries its own app's channel.
            intent.putExtra(Intent.EXTRA_TEXT, emailText + " " + shareUrl + "?~channel=recent_contact")
            intent.putExtra(Intent.EXTRA_STREAM, uri)

            // Lists every activity that accepts an image/png send; if none is found, the method
            // ends without starting anything or logging.
            val resInfo = packageManager.queryIntentActivities(intent, 0)
            if (resInfo.isNotEmpty()) {

                // Builds one intent per app, pinned with setPackage, so each target gets a link
                // tagged with its own label via buildChannelParam.
                for (info in resInfo) {
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "image/png"
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                    sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        emailText + " " + shareUrl + buildChannelParam(info)
                    )
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    sharingIntent.setPackage(info.activityInfo.packageName)
                    intentList.add(sharingIntent)
                }
                // The chooser wraps the base intent and adds the per-app intents as initial
                // entries through EXTRA_INITIAL_INTENTS.
                val chooserIntent = Intent.createChooser(intent, "Share Via")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())

                startActivity(chooserIntent)
                // Logged when the chooser starts, not when the user completes a share; the message
                // travels in the fourth argument, which recordShareEvent stores under the Message
                // key.
                recordShareEvent(AnalyticsEvent.WORD_LIST_SHARE_BUTTON_PRESS, name, shareUrl, message, "", "")
            }
        } catch (e: Exception) {
            recordShareEvent(AnalyticsEvent.WORD_LIST_SHARE_BUTTON_PRESS, "", "", "", "NOT OK", e.localizedMessage)
            AlertUtils.showToast(getString(R.string.something_went_wrong))
            e.printStackTrace()
        }
    }

    /**
     * Sends an analytics event with only the non-empty values as parameters; the fourth argument,
     * although named imageLink, is stored under Message. If GlobalContext holds no tracker,
     * nothing is recorded.
     */
    private fun recordShareEvent(
        event: AnalyticsEvent,
        name: String?,
        shareUrl: String?,
        imageLink: String?,
        status: String?,
        reason: String?
    ) {
        val tracker: AnalyticsTracker? =
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) as AnalyticsTracker?

        if (tracker != null) {
            val params = HashMap<String, String>()
            if (!shareUrl.isNullOrEmpty()) params["Url"] = shareUrl
            if (!imageLink.isNullOrEmpty()) params["Message"] = imageLink
            if (!name.isNullOrEmpty()) params["Name"] = name
            if (!status.isNullOrEmpty()) params["Status"] = status
            if (!reason.isNullOrEmpty()) params["Reason"] = reason
            tracker.recordEventWithParams(event, params)
        }
    }

    /**
     * True only when the named package exists and is enabled; a missing package raises
     * NameNotFoundException, which maps to false.
     */
    private fun isPackageInstalled(context: Context): Boolean {
        val packageManager = context.packageManager
        return try {
            val info = packageManager.getApplicationInfo("com.facebook.katana", 0)
            info.enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Opens an email chooser to the support address. The body holds a greeting, then the given
     * text or a string-resource default, then the user's ID when one is known. The user profile
     * comes from the Preference stored in GlobalContext.
     */
    fun sentEmail(subject: String?, body: String?) {
        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS) as Preference?
        val profile = prefs?.userProfile!!
        val userId =
            if (!StringUtils.isNullOrEmpty(profile.userId)) profile.userId else ""

        val msgBuilder = StringBuilder()
        msgBuilder.append("Hi Lumora Team,")
        msgBuilder.append("\n\n")
        msgBuilder.append(if (body.isNullOrEmpty()) getString(R.string.get_raffel_id) else body)
        msgBuilder.append("\n\n")
        // The User ID line is left out when the profile has no ID.
        if (userId.isNotEmpty()) {
            msgBuilder.append("User ID: ").append(userId)
            msgBuilder.append("\n\n\n")
        }

        // ACTION_SENDTO with a bare mailto URI limits matching apps to email clients.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")

        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@support.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, if (subject.isNullOrEmpty()) "How good is your English pronunciation?" else subject)
        intent.putExtra(Intent.EXTRA_TEXT, msgBuilder.toString())

        // An ActivityNotFoundException from startActivity becomes a short toast instead of a
        // crash.
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }
}
