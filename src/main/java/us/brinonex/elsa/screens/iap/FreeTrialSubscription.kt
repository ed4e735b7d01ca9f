/*
 * Shows a free-trial paywall in one of four layouts, chosen by the popup version the helper
 * reports, and fills it from that version's popup config. Each setup method hides its content and
 * calls loadSkuPrice, which refreshes the products in the background. The content is shown only
 * when a non-empty price comes back; already-subscribed users, an empty price or a failed load go
 * to LoginHelper instead. Pay actions are tracked and then handed to the helper's purchase flow.
 * Cancel actions either finish the screen, when it was opened on a timer, or continue into login.
 * onCreate must fill the fields before any setup runs, because click handlers and adapters read
 * them later.
 */
package us.brinonex.elsa.screens.iap

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import us.brinonex.elsa.R
import us.brinonex.elsa.firebase.model.FTUEContent
import us.brinonex.elsa.firebase.model.FTUEFreeTrialConfig
import us.brinonex.elsa.firebase.model.GetProPopupInfo
import us.brinonex.elsa.firebase.model.GetProPopupInfoV2
import us.brinonex.elsa.firebase.model.ProPopupBenefit
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.global.RunTimeConfig
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.GenericAPIChecker
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.home.NonScrollListView
import us.brinonex.elsa.screens.login.LoginHelper
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.user.UserProfile
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

class FreeTrialSubscription : ScreenBase() {
    private var helper: FreeTrialSubscriptionHelper? = null
    /**
     * Read from the "is.freetrial.on.timer" extra, defaulting to false; when true, every cancel
     * path calls finish() instead of logging in.
     */
    private var isOnTimer: Boolean = false
    private var lessonId: String? = null
    private var moduleId: String? = null
    private var location: String? = null
    /**
     * Starts as "" but is replaced in onCreate; only "v2", "v3" and "v4" get special handling, and
     * any other value, null included, falls through to the original layout and tracking.
     */
    private var popupVersion: String? = ""
    /**
     * Only onCloseAction, the v4 cancel path, forwards this to LoginHelper; the other cancel and
     * login paths do not pass it.
     */
    private var redirectToD0: Boolean = false

    override fun getScreenIdentifier(): String {
        return "Lumo Free Trial Subscription Screen"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        helper = FreeTrialSubscriptionHelper(this)
        // Must be read before setContentView, because the layout resource is picked from it.
        popupVersion = FreeTrialSubscriptionHelper.getPopupVersion(this)
        isOnTimer = intent.getBooleanExtra("is.freetrial.on.timer", false)
        lessonId = intent.getStringExtra("lesson.id.key")
        moduleId = intent.getStringExtra("module.id.key")
        location = intent.getStringExtra("location")

        // For example "v3" gives the v3 layout, while null or "v1" gives the default
        // activity_free_trial_subscription.
        val layoutId = when (popupVersion) {
            "v4" -> R.layout.activity_free_trial_subscription_v4
            "v2" -> R.layout.activity_free_trial_subscription_v2
            "v3" -> R.layout.activity_free_trial_subscription_v3
            else -> R.layout.activity_free_trial_subscription
        }
        setContentView(layoutId)

        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
        val profile = prefs!!.userProfile
        val upgradeToPro = intent.getBooleanExtra("upgrade.to.pro", false)
        redirectToD0 = intent.getBooleanExtra("redirect.to.d0", false)
        GenericAPIChecker(this).doStatusCheck(true)

        // This branch mirrors the layout choice above. Each setup method looks up view ids of its
        // own layout, so the two version checks must stay in step.
        if (popupVersion == "v4") {
            val info = FreeTrialSubscriptionHelper.getProPopupInfoV4()
            setupV4Layout(info, profile, upgradeToPro)
        } else if (popupVersion == "v2" || popupVersion == "v3") {
            val info = if (popupVersion == "v3") {
                FreeTrialSubscriptionHelper.getProPopupInfoV3(this)
            } else {
                FreeTrialSubscriptionHelper.getProPopupInfoV2(this)
            }
            setupProPopupV2(info, profile, upgradeToPro)
        } else {
            val info = FreeTrialSubscriptionHelper.getProPopupInfo(this)
            setupProPopup(info, profile, upgradeToPro)
        }
    }

    /**
     * Returns the first entry whose lang equals the display language, ignoring case, and stops
     * there. Otherwise it returns the last entry matching the default language, and null when
     * there is no config, no contents or no match. Example: display "vi", default "en", contents
     * [en, vi] gives vi; contents [en, fr] gives en. Entries with an empty lang are skipped.
     */
    private fun findContent(config: FTUEFreeTrialConfig?): FTUEContent? {
        if (config == null) {
            return null
        }

        val displayLanguageCode = LocaleHelper.getSelectedDisplayLanguageCode(this)
        val defaultLanguage = Language.getDefaultLanguage()!!
        val defaultLanguageCode = defaultLanguage.languageCode

        var defaultLangContent: FTUEContent? = null
        var selectedLangContent: FTUEContent? = null

        if (!ListUtils.isNullOrEmpty(config.contents)) {
            for (content in config.contents!!) {
                val contentLang = content.lang
                if (!StringUtils.isNullOrEmpty(contentLang)) {
                    if (contentLang.equals(displayLanguageCode, ignoreCase = true)) {
                        selectedLangContent = content
                        break
                    } else if (contentLang.equals(defaultLanguageCode, ignoreCase = true)) {
                        defaultLangContent = content
                    }
                }
            }
        }

        return selectedLangContent ?: defaultLangContent
    }

    private fun setupV4Layout(config: FTUEFreeTrialConfig?, profile: UserProfile?, upgradeToPro: Boolean) {
        // Logs the screen view with a null action; the same call is later made with "Continue" or
        // "Cancel".
        helper?.trackFreeTrialUpgradeToProV4Screen(null, config?.id)

        val content = findContent(config)

        val mainContent = findViewById<RelativeLayout>(R.id.main_content_layout)
        // INVISIBLE keeps the layout measured while hiding it until loadSkuPrice reports a price;
        // onSuccess makes it visible.
        mainContent.visibility = View.INVISIBLE

        // Background image
        val bgImage = findViewById<ImageView>(R.id.bg_image)
        val bgImageUrl = config?.backgroundImage
        // Without a URL, the image the layout already defines is left in place.
        if (!bgImageUrl.isNullOrEmpty()) {
            ViewUtils.setGlideImageFreeTrial(this, bgImage, Uri.parse(bgImageUrl), R.drawable.free_trial_v4_bg)
        }

        // Top image
        val topImage = findViewById<ImageView>(R.id.top_image)
        val topImageUrl = config?.topImage
        if (!topImageUrl.isNullOrEmpty()) {
            ViewUtils.setGlideImageFreeTrial(this, topImage, Uri.parse(topImageUrl), R.drawable.free_trial_v4_top_icon)
        }

        // Title
        val titleText = findViewById<TextView>(R.id.title_text)
        // Falls back to the hard-coded title when there is no localized content or its title is
        // null.
        titleText?.text = content?.title ?: "LUMO PRO\n7 Days Free Trial!"

        // Benefits
        val benefits = content?.benefits
        // The list gets an adapter only when there are benefits; otherwise it is left with no
        // adapter.
        if (!benefits.isNullOrEmpty()) {
            val benefitsList = findViewById<NonScrollListView>(R.id.benefits_list)
            val adapter = BenefitListAdapter(this, R.layout.free_trial_v4_benefit_item_layout, benefits!!)
            benefitsList.adapter = adapter
        }

        // Price suffix
        val payText = findViewById<TextView>(R.id.pay_suffix_text)
        // This suffix-only text is temporary; onSuccess overwrites it with the price prepended.
        payText?.text = content?.priceSuffix ?: ""

        // Pay button text
        val buttonTextView = findViewById<TextView>(R.id.pay_button_text)
        buttonTextView?.text = content?.payButtonText ?: "Try 7 Days for Free!"
        // Tracks "Continue" before starting the purchase, with the lesson, module and location
        // taken from the intent.
        buttonTextView.setOnClickListener {
            helper?.trackFreeTrialUpgradeToProV4Screen("Continue", config?.id)
            helper?.startGooglePlayPurchase(lessonId, moduleId, location)
        }

        // Continue button text
        val continueButton = findViewById<TextView>(R.id.continue_button)
        continueButton?.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
        continueButton?.text = content?.continueButtonText ?: getString(R.string.pro_popup_continue_limit_access)
        continueButton.setOnClickListener {
            // The button's current text is passed as the tracking action label, so a localized
            // label ends up in the event.
            onCloseAction(config, profile, upgradeToPro, continueButton.text.toString())
        }

        // Close button (cross icon)
        val closeButton = findViewById<ImageView>(R.id.close_button)
        closeButton.setOnClickListener {
            onCloseAction(config, profile, upgradeToPro, "X Button")
        }

        // Empty or null variation shows only the continue link, "1" shows only the X, and "2"
        // shows both. Any other value leaves the visibilities defined in the layout.
        val paywallVariation = helper?.getPaywallVariation()
        if (paywallVariation.isNullOrEmpty()) {
            closeButton.visibility = View.GONE
            continueButton.visibility = View.VISIBLE
        } else if (paywallVariation == "1") {
            closeButton.visibility = View.VISIBLE
            continueButton.visibility = View.GONE
        } else if (paywallVariation == "2") {
            closeButton.visibility = View.VISIBLE
            continueButton.visibility = View.VISIBLE
        }

        val autoSubscription = findViewById<TextView>(R.id.auto_subscription)
        loadSkuPrice(profile, upgradeToPro, object : SkuInitiateListener {
            override fun onSuccess(price: String) {
                mainContent.visibility = View.VISIBLE
                // Price and suffix are joined with no separator, for example "$9.99" and " /
                // quarter after 7 day trial" give "$9.99 / quarter after 7 day trial".
                payText.text = TextUtils.concat(price, content?.priceSuffix ?: " / quarter after 7 day trial")
                // termsText is used as a format string with the price as its argument. When it is
                // null, the return leaves onSuccess, so the terms text keeps its layout value,
                // while the content is already visible and the price text already set.
                autoSubscription.text = String.format(content?.termsText ?: return, price)
            }

            override fun onFailure() {
                navigateToLogin(profile, upgradeToPro)
            }
        })

        val mainLayout = findViewById<ScrollView>(R.id.main_layout)
        // Posted with a 200 ms delay instead of scrolling at once, so the scroll runs after the
        // view has been laid out and brings the bottom of the page into view.
        mainLayout.postDelayed(ScrollToBottomTask(mainLayout), 200)
    }

    /**
     * Tracks "Cancel" with the label of the control that was used, either "X Button" or the
     * continue link text. Unlike handleCancel, the login here forwards redirectToD0 and the
     * lesson, module and location.
     */
    private fun onCloseAction(config: FTUEFreeTrialConfig?, profile: UserProfile?, upgradeToPro: Boolean, action: String) {
        helper?.trackFreeTrialUpgradeToProV4Screen("Cancel", config?.id, action)
        if (isOnTimer) {
            finish()
        } else {
            LoginHelper(this).login(profile, upgradeToPro, redirectToD0, lessonId, moduleId, location)
        }
    }

    /**
     * Default layout: both the main and bottom sections stay invisible until a price arrives.
     */
    private fun setupProPopup(info: GetProPopupInfo?, profile: UserProfile?, upgradeToPro: Boolean) {
        val mainContentLayout = findViewById<LinearLayout>(R.id.main_content_layout)
        val bottomContentLayout = findViewById<LinearLayout>(R.id.bottom_content_layout)
        mainContentLayout.visibility = View.INVISIBLE
        bottomContentLayout.visibility = View.INVISIBLE

        val titleText = findViewById<TextView>(R.id.title_text)
        val subtitleText = findViewById<TextView>(R.id.subtitle_text)
        val subtitleTextHighlighted = findViewById<TextView>(R.id.subtitle_text_highlighted)
        val buttonUnderText = findViewById<TextView>(R.id.button_under_text)
        val benefitsLayout = findViewById<LinearLayout>(R.id.benefits_layout)
        val payButton = findViewById<Button>(R.id.pay_button)
        val continueButton = findViewById<Button>(R.id.continue_button)

        titleText?.text = info?.titleText
        subtitleText?.text = info?.subtitleText
        subtitleTextHighlighted?.text = info?.subtitleTextHighlighted
        loadSkuPrice(profile, upgradeToPro, object : SkuInitiateListener {
            override fun onSuccess(price: String) {
                mainContentLayout.visibility = View.VISIBLE
                bottomContentLayout.visibility = View.VISIBLE
                // The price comes first, followed by a space and the under-button text, for
                // example "$4.99" and "per month" give "$4.99 per month".
                buttonUnderText?.text = TextUtils.concat("$price ${info?.buttonUnderText}")
            }

            override fun onFailure() {
                navigateToLogin(profile, upgradeToPro)
            }
        })

        // Add benefit items
        val benefits: MutableList<String> = mutableListOf()
        // let runs even when the value is null, so the isNullOrEmpty check is what filters. Only
        // non-empty texts are added, benefit 1 before benefit 2.
        info?.benefit1Text.let { if (!it.isNullOrEmpty()) benefits.add(it!!) }
        info?.benefit2Text.let { if (!it.isNullOrEmpty()) benefits.add(it!!) }
        for (benefit in benefits) {
            addBenefitItem(benefitsLayout, benefit)
        }

        // Set up button action/text
        payButton?.text = info?.buttonText
        payButton?.setOnClickListener {
            startPurchase()
        }

        continueButton?.setOnClickListener {
            handleCancel(profile, upgradeToPro)
        }
    }

    /**
     * Shared by v2 and v3; they differ only in the version checks below and in the adapter's row
     * layout and icons.
     */
    private fun setupProPopupV2(info: GetProPopupInfoV2?, profile: UserProfile?, upgradeToPro: Boolean) {
        val mainContentLayout = findViewById<RelativeLayout>(R.id.main_content_layout)
        val scrollView = findViewById<ScrollView>(R.id.main_layout)
        mainContentLayout.visibility = View.INVISIBLE

        val titleText = findViewById<TextView>(R.id.title_text)
        val subtitleText = findViewById<TextView>(R.id.subtitle_text)
        val benefitHeader1 = findViewById<TextView>(R.id.benefit_header_1)
        val benefitHeader2 = findViewById<TextView>(R.id.benefit_header_2)
        val benefitHeader3 = findViewById<TextView>(R.id.benefit_header_3)
        val benefitsListView = findViewById<NonScrollListView>(R.id.benefits_list)
        val payButton = findViewById<RelativeLayout>(R.id.pay_button)
        val payButtonText = findViewById<TextView>(R.id.pay_button_text)
        val payButtonUnderText = findViewById<TextView>(R.id.pay_button_under_text)
        val continueButton = findViewById<TextView>(R.id.continue_button)

        titleText.text = info?.titleText
        subtitleText.text = info?.subtitleText
        // On API 19 only, v3 also hides dummy_layout; on other API levels it keeps its layout
        // visibility.
        if (popupVersion == "v3" && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            val dummyLayout = findViewById<LinearLayout>(R.id.dummy_layout)
            dummyLayout.visibility = View.INVISIBLE
        }
        loadSkuPrice(profile, upgradeToPro, object : SkuInitiateListener {
            override fun onSuccess(price: String) {
                // The background is applied only once a price is known: the v2 drawable for "v2",
                // plain white for anything else reaching here, that is v3.
                scrollView.setBackgroundResource((if (popupVersion == "v2") R.drawable.new_key0_bg else R.color.white))
                mainContentLayout.visibility = View.VISIBLE
                payButtonUnderText.text = TextUtils.concat("$price ${info?.buttonUnderText}")
            }

            override fun onFailure() {
                navigateToLogin(profile, upgradeToPro)
            }
        })

        val benefitHeaders = info?.benefitHeader
        // getOrNull blanks any missing header, so a list with fewer than three entries leaves the
        // rest empty and extra entries are ignored.
        benefitHeader1.text = benefitHeaders?.getOrNull(0) ?: ""
        benefitHeader2.text = benefitHeaders?.getOrNull(1) ?: ""
        benefitHeader3.text = benefitHeaders?.getOrNull(2) ?: ""

        if (popupVersion == "v3") {
            benefitHeader3.setTextColor(ContextCompat.getColor(this, R.color.free_trial_v3_pro_green_color))
        }

        // Benefit items
        info?.benefits?.let {
            // ProFreeBenefitAdapter picks its row layout from popupVersion, so the layout id
            // passed here only reaches the ArrayAdapter base.
            val adapter = ProFreeBenefitAdapter(this, R.layout.free_trial_benefit_item_layout, it)
            benefitsListView.adapter = adapter
        }

        // Set up button action/text
        payButtonText.text = info?.buttonText
        payButton.setOnClickListener {
            startPurchase()
        }

        val continueButtonText = SpannableString(info?.noButtonText)
        // Underlines the whole string, from 0 to its length, with no span flags.
        continueButtonText.setSpan(UnderlineSpan(), 0, continueButtonText.length, 0)
        continueButton.text = continueButtonText
        continueButton.setOnClickListener {
            handleCancel(profile, upgradeToPro)
        }
    }

    /**
     * v2 and v3 share one tracking event and every other version uses the original one. Login then
     * receives only the profile and the upgrade flag.
     */
    private fun handleCancel(profile: UserProfile?, upgradeToPro: Boolean) {
        if (popupVersion == "v2" || popupVersion == "v3") {
            helper?.trackFreeTrialUpgradeToProV2Screen("Cancel")
        } else {
            helper?.trackFreeTrialUpgradeToProScreen("Cancel")
        }

        if (isOnTimer) {
            finish()
        } else {
            LoginHelper(this).login(profile, upgradeToPro)
        }
    }

    /**
     * Shows a progress dialog while the helper refreshes its products. On success there are three
     * outcomes: an already subscribed user goes to login, a non-empty price is sent to the
     * listener, and an empty price also goes to login. A failed refresh dismisses the dialog and
     * goes to login directly.
     */
    private fun loadSkuPrice(profile: UserProfile?, upgradeToPro: Boolean, listener: SkuInitiateListener) {
        val loadingMsg = getString(R.string.loading)
        val progressDialog = AlertUtils.getCustomProgressDialog(this, loadingMsg)
        progressDialog?.show()
        helper?.updateSku(object : SuccessFailureCallback {
            override fun onSuccess() {
                // A subscription is detected either by the helper's purchase state or by
                // SubscriptionUtils.isElsaPro(); either one skips the paywall.
                if (helper?.isUserAlreadySubscribed() == true || SubscriptionUtils.isElsaPro()) {
                    // The dismiss is guarded because the callback can arrive after the activity
                    // has closed.
                    if (!isActivityClosed()) progressDialog?.dismiss()
                    LoginHelper(this@FreeTrialSubscription).login(profile, upgradeToPro)
                } else {
                    val priceValue = helper?.getCountryDependentPrice()
                    if (!isActivityClosed()) progressDialog?.dismiss()

                    if (!priceValue.isNullOrEmpty()) {
                        val runTimeConfig: RunTimeConfig? = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG)
                        // The run-time config is marked only on the path that goes on to reveal
                        // the paywall.
                        runTimeConfig?.onExpireAlertDilaogShown()
                        listener.onSuccess(priceValue)
                    } else {
                        LoginHelper(this@FreeTrialSubscription).login(profile, upgradeToPro)
                    }
                }
            }

            override fun onFailure() {
                if (!isActivityClosed()) progressDialog?.dismiss()
                navigateToLogin(profile, upgradeToPro)
            }
        })
    }

    private fun startPurchase() {
        if (popupVersion == "v2" || popupVersion == "v3") {
            helper?.trackFreeTrialUpgradeToProV2Screen("Continue")
        } else {
            helper?.trackFreeTrialUpgradeToProScreen("Continue")
        }
        // Called for the v1, v2 and v3 pay buttons after tracking; v4 calls the helper directly in
        // setupV4Layout.
        helper?.startGooglePlayPurchase(lessonId, moduleId, location)
    }

    private fun navigateToLogin(profile: UserProfile?, upgradeToPro: Boolean) {
        LoginHelper(this).login(profile, upgradeToPro)
    }

    override fun onBackPressed() {
        // super is not called, so the helper alone decides what Back does, given whether the
        // screen runs on a timer.
        helper?.onBackPressed(isOnTimer)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper is cleaned up after the base class's own onDestroy.
        helper?.onDestroy()
    }

    private fun addBenefitItem(layout: LinearLayout, title: String) {
        val layoutInflater = LayoutInflater.from(this)
        // Passing the decor view as parent with attachToRoot false lets the inflater build layout
        // params without attaching the view. The params are then replaced below.
        val rootLayout = window.decorView as ViewGroup
        val containerView = layoutInflater.inflate(R.layout.free_trial_benefit_item, rootLayout, false)

        val textView = containerView.findViewById<TextView>(R.id.benefit_text)
        textView.text = title

        val marginInDp = 8f
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // 8 dp is converted with the screen density, for example 16 px at density 2.0, and used
        // only as a bottom margin between items.
        val bottomMargin: Int = ViewUtils.convertDpToPixel(marginInDp, this).toInt()
        layoutParams.setMargins(0, 0, 0, bottomMargin)
        containerView.layoutParams = layoutParams

        layout.addView(containerView)
    }

    // ***** Adapters **** //

    private inner class BenefitListAdapter(context: Context,
                                           textViewResourceId: Int,
                                           private val benefits: List<ProPopupBenefit>) :
            ArrayAdapter<ProPopupBenefit>(context, textViewResourceId, benefits) {

        /**
         * Reuses convertView when one is given and inflates the v4 row otherwise; only the benefit
         * title is bound.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context)
                    .inflate(R.layout.free_trial_v4_benefit_item_layout, parent, false)

            val benefit = benefits[position]
            val featureTextView = view?.findViewById<TextView>(R.id.benefit_feature)
            featureTextView?.text = benefit.title

            return view!!
        }
    }

    private inner class ProFreeBenefitAdapter(context: Context,
                                              textViewResourceId: Int,
                                              private val benefits: List<ProPopupBenefit>) :
            ArrayAdapter<ProPopupBenefit>(context, textViewResourceId, benefits) {

        /**
         * The row layout and icons depend on popupVersion: "v2" gets the v2 row, and any other
         * version gets the v3 row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context)
                    .inflate(if (popupVersion == "v2") R.layout.free_trial_benefit_item_layout else R.layout.free_trial_v3_benefit_item_layout, parent, false)

            val benefit = benefits[position]
            val feature = view?.findViewById<TextView>(R.id.benefit_feature)
            val pro = view?.findViewById<TextView>(R.id.pro_text)
            val free = view?.findViewById<TextView>(R.id.free_text)
            val proImage = view?.findViewById<ImageView>(R.id.pro_icon)
            val freeImage = view?.findViewById<ImageView>(R.id.free_icon)

            feature?.text = benefit.benefitFeature

            // The value "check_icon", ignoring case, replaces the pro text with a check image; any
            // other value is shown as text.
            if (benefit.benefitPro.equals("check_icon", true)) {
                pro?.visibility = View.GONE
                proImage?.visibility = View.VISIBLE
                proImage?.setImageResource(if (popupVersion == "v2") R.drawable.free_trial_benefit_check else R.drawable.free_trial_v3_green_check)
            } else {
                pro?.visibility = View.VISIBLE
                proImage?.visibility = View.GONE
                pro?.text = benefit.benefitPro
            }

            // Likewise, "lock_icon" in the free column shows a lock in v2 or a red cross
            // otherwise, instead of text.
            if (benefit.benefitFree.equals("lock_icon", true)) {
                free?.visibility = View.GONE
                freeImage?.visibility = View.VISIBLE
                freeImage?.setImageResource(if (popupVersion == "v2") R.drawable.free_trial_benefit_lock else R.drawable.free_trial_v3_red_cross)
            } else {
                free?.visibility = View.VISIBLE
                freeImage?.visibility = View.GONE
                free?.text = benefit.benefitFree
            }

            if (popupVersion == "v3") {
                // In v3, rows 0, 2, 4 … get the tinted background and odd rows get white, giving
                // alternating stripes.
                if (position % 2 == 0) {
                    view?.setBackgroundColor(ContextCompat.getColor(context, R.color.free_trial_v3_benefit_item_bg_color))
                } else {
                    view?.setBackgroundColor(Color.WHITE)
                }
            }

            return view!!
        }
    }

    /**
     * onSuccess receives the price string that loadSkuPrice got from the helper, already checked
     * to be non-empty.
     */
    interface SkuInitiateListener {
        fun onSuccess(price:String)
        fun onFailure()
    }

    companion object
}
