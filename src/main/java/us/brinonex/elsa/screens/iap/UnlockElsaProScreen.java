package us.brinonex.elsa.screens.iap;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.instamojo.android.Instamojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.speech.server.client.ClientConfig;
import us.brinonex.elsa.api.speech.server.model.post.purchase.InstamojoItem;
import us.brinonex.elsa.api.speech.server.model.post.purchase.InstamojoPurchaseInfo;
import us.brinonex.elsa.api.speech.server.model.receiver.purchase.InstamjoProductInfo;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.receive.purchase.InfoItem;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ProductDetails;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ResultMessage;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Special;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.firebase.model.DiscountContent;
import us.brinonex.elsa.firebase.model.DiscountPackages;
import us.brinonex.elsa.firebase.model.FirebaseJsonUtil;
import us.brinonex.elsa.firebase.model.GetProScreenModel;
import us.brinonex.elsa.firebase.model.LocalizedContent;
import us.brinonex.elsa.firebase.model.MainPaywallConfigurationModel;
import us.brinonex.elsa.firebase.model.OneTimeOffer;
import us.brinonex.elsa.firebase.model.OneTimeOfferText;
import us.brinonex.elsa.firebase.model.PackageDetails;
import us.brinonex.elsa.firebase.model.PaywallId;
import us.brinonex.elsa.firebase.model.PaywallToUse;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.iap.helper.OneTimeOfferHelper;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OneTimeOfferTracker;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.utils.ScreenTransitionUtils;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.FormValidator;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.TimeUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Paywall screen offering the Pro plans.
 */
public class UnlockElsaProScreen extends ScreenBase implements View.OnClickListener {

    //Default configuration of the current paywall, used when remote config is missing
    private static final String DEFAULT_UNLOCK_PRO_CONFIG =
            "[{\"lang\":\"en\",\"title_text\":\"Unlock Acme Pro to learn faster\",\"benefit1_text\":\"6000+ lessons on exclusive topics\",\"benefit2_text\":\"Videos on popular words\",\"background_url\":\"https://cdn.example/_extras_/unlock_bg@3x.jpg\",\"terms_text\":\"Yearly subscription automatically renews each year, quarterly subscription automatically renews every 3 months, and monthly subscriptions automatically renews each month. Cancel anytime in Subscriptions on Google Play.\",\"items\":[{\"package\":\"one_month\",\"title_text\":\"1 Month\",\"description_text\":\"Billed monthly\"},{\"package\":\"three_months\",\"title_text\":\"3 Months\",\"description_text\":\"Billed quarterly\"},{\"package\":\"one_year\",\"title_text\":\"1 Year\",\"description_text\":\"Billed Yearly\",\"banner_text\":\"Super Saving\"}]},"
                    + "{\"lang\":\"vi\",\"title_text\":\"\\\"M\u1edf kho\u00e1\\\" ACME PRO ngay \u0111\u1ec3 kh\u00e1m ph\u00e1 h\u00e0ng ng\u00e0n \u0111i\u1ec1u hay.\",\"benefit1_text\":\"6,000+ b\u00e0i h\u1ecdc vui, b\u1ed5 \u00edch\",\"benefit2_text\":\"S\u1edf h\u1eefu gia s\u01b0 ti\u1ebfng Anh trong l\u00f2ng b\u00e0n tay, 24 gi\u1edd 7 ng\u00e0y\",\"background_url\":\"https://cdn.example/_extras_/unlock_bg@3x.jpg\",\"terms_text\":\"Kho\u1ea3n h\u1ecdc ph\u00ed h\u00e0ng n\u0103m s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i n\u0103m, h\u1ecdc ph\u00ed h\u00e0ng qu\u00fd s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i 3 th\u00e1ng, v\u00e0 h\u1ecdc ph\u00ed h\u00e0ng th\u00e1ng s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i th\u00e1ng. B\u1ea1n c\u00f3 th\u1ec3 hu\u1ef7 gia h\u1ea1n b\u1ea5t c\u1ee9 l\u00fac n\u00e0o trong c\u00e0i \u0111\u1eb7t gia h\u1ea1n tr\u00ean\",\"items\":[{\"package\":\"one_month\",\"title_text\":\"1 th\u00e1ng\",\"description_text\":\"Thanh to\u00e1n h\u1eb1ng th\u00e1ng\"},{\"package\":\"three_months\",\"title_text\":\"3 th\u00e1ng\",\"description_text\":\"Thu ph\u00ed h\u1eb1ng qu\u00fd\"},{\"package\":\"one_year\",\"title_text\":\"1 n\u0103m\",\"description_text\":\"Thu ph\u00ed h\u1eb1ng n\u0103m\",\"banner_text\":\"Ti\u1ebft ki\u1ec7m nh\u1ea5t\"}]},"
                    + "{\"lang\":\"ja\",\"title_text\":\"Unlock ACME PRO to get unlimited access to all lessons\",\"benefit1_text\":\"6000\u4ee5\u4e0a\u306eACME Pro\u30ec\u30c3\u30b9\u30f3\",\"benefit2_text\":\"\u4eba\u6c17\u30ef\u30fc\u30c9\u306e\u52d5\u753b\",\"background_url\":\"https://cdn.example/_extras_/unlock_bg@3x.jpg\",\"terms_text\":\"\u5e74\u4f1a\u54e1\u306f\u6bce\u5e74\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u30013\u30f6\u6708\u4f1a\u54e1\u306f3\u30f6\u6708\u6bce\u306b\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u3001\u6708\u4f1a\u54e1\u306f\u6bce\u6708\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u307e\u3059\u3002Google Play\u306e\u30b5\u30d6\u30b9\u30af\u30ea\u30d7\u30b7\u30e7\u30f3\u3067\u3044\u3064\u3067\u3082\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u3066\u3044\u305f\u3060\u3051\u307e\u3059\u3002\",\"items\":[{\"package\":\"one_month\",\"title_text\":\"1\u30f6\u6708\",\"description_text\":\"\u6bce\u6708\u8acb\u6c42\u3055\u308c\u307e\u3059\"},{\"package\":\"three_months\",\"title_text\":\"3\u30f6\u6708\",\"description_text\":\"\u56db\u534a\u671f\u3054\u3068\u306b\u8acb\u6c42\"},{\"package\":\"one_year\",\"title_text\":\"1\u5e74\",\"description_text\":\"1\u5e74\u3054\u3068\u306b\u304c\u8acb\u6c42\u3055\u308c\u307e\u3059\",\"banner_text\":\"\u30b9\u30fc\u30d1\u30fc\u30bb\u30fc\u30d3\u30f3\u30b0\"}]}]";

    //Default configuration of the test B paywall, used when remote config is missing
    private static final String DEFAULT_MAIN_PAYWALL_CONFIGURATION =
            "{\"id\":\"paywall_test_b\",\"background_image\":\"https://cdn.example/_extras_/backgrounds/paywall_test_b_bg.png\",\"top_icon\":\"https://cdn.example/_extras_/main_paywall_top_icon.png\",\"localizedContent\":["
                    + "{\"lang\":\"en\",\"header_text\":\"Unlock ACME PRO!\",\"bullets\":[\"Access to 1,600+ Lessons\",\"Personal Coaching\",\"Session Summary Analysis\"],\"packages\":[{\"package\":\"one_year\",\"banner_text\":\"Most Popular\",\"title_text\":\"1 Year Plan\",\"price_suffix\":\" Yearly\"},{\"package\":\"three_months\",\"title_text\":\"3 Month Plan\",\"price_suffix\":\" Quarterly\"},{\"package\":\"one_month\",\"title_text\":\"Monthly Plan\",\"price_suffix\":\" Monthly\"}],\"terms_text\":\"Yearly subscription automatically renews each year, quarterly subscription automatically renews every 3 months, and monthly subscriptions automatically renews each month. Cancel anytime in Subscriptions on Google Play.\"},"
                    + "{\"lang\":\"vi\",\"header_text\":\"\u201cM\u1edf kho\u00e1\u201d\\n ACME PRO!\",\"bullets\":[\"1,600+ b\u00e0i h\u1ecdc v\u1edbi h\u01a1n 40 ch\u1ee7 \u0111\u1ec1\",\"H\u1ecdc 1 k\u00e8m 1 v\u1edbi Acme\",\"B\u1ea3ng t\u1ed5ng k\u1ebft cu\u1ed1i ng\u00e0y\"],\"packages\":[{\"package\":\"one_year\",\"banner_text\":\"Ti\u1ebft ki\u1ec7m nh\u1ea5t!\",\"title_text\":\"G\u00f3i 1 N\u0103m\",\"price_suffix\":\" n\u0103m\"},{\"package\":\"three_months\",\"title_text\":\"G\u00f3i 3 Th\u00e1ng\",\"price_suffix\":\" h\u1eb1ng qu\u00fd\"},{\"package\":\"one_month\",\"title_text\":\"G\u00f3i 1 Th\u00e1ng\",\"price_suffix\":\" h\u1eb1ng th\u00e1ng\"}],\"terms_text\":\"Kho\u1ea3n h\u1ecdc ph\u00ed h\u00e0ng n\u0103m s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i n\u0103m, h\u1ecdc ph\u00ed h\u00e0ng qu\u00fd s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i 3 th\u00e1ng, v\u00e0 h\u1ecdc ph\u00ed h\u00e0ng th\u00e1ng s\u1ebd \u0111\u01b0\u1ee3c t\u1ef1 \u0111\u1ed9ng gia h\u1ea1n m\u1ed7i th\u00e1ng. B\u1ea1n c\u00f3 th\u1ec3 hu\u1ef7 gia h\u1ea1n b\u1ea5t c\u1ee9 l\u00fac n\u00e0o trong c\u00e0i \u0111\u1eb7t gia h\u1ea1n tr\u00ean\"},"
                    + "{\"lang\":\"ja\",\"header_text\":\"ACME PRO\u306e\u30ed\u30c3\u30af\u3092\u89e3\u9664!\",\"bullets\":[\"1,600+\u306e\u30ec\u30c3\u30b9\u30f3\u3067\u3088\u308a\u65e9\u304f\u5b66\u3079\u308b\",\"Acme\u306e\u30b3\u30fc\u30c1\u30f3\u30b0\u6a5f\u80fd\u3067\u767a\u97f3\u3092\u6539\u5584\u3067\u304d\u308b\",\"\u30ec\u30c3\u30b9\u30f3\u306e\u307e\u3068\u3081\u3068\u8a55\u4fa1\u306e\u5206\u6790\u3092\u3082\u3089\u3048\u308b\"],\"packages\":[{\"package\":\"one_year\",\"banner_text\":\"\u4eba\u6c17\u5546\u54c1\uff01\",\"title_text\":\"\u5e74\u984d\u5951\u7d04\",\"price_suffix\":\" 1\u5e74\u3042\u305f\u308a \"},{\"package\":\"three_months\",\"title_text\":\"3\u30f6\u6708\u5951\u7d04\",\"price_suffix\":\" 3\u30f6\u6708\u6bce\"},{\"package\":\"one_month\",\"title_text\":\"\u6708\u984d\u5951\u7d04\",\"price_suffix\":\" \u6708\u984d\"}],\"terms_text\":\"\u5e74\u4f1a\u54e1\u306f\u6bce\u5e74\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u30013\u30f6\u6708\u4f1a\u54e1\u306f3\u30f6\u6708\u6bce\u306b\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u3001\u6708\u4f1a\u54e1\u306f\u6bce\u6708\u81ea\u52d5\u7684\u306b\u66f4\u65b0\u3055\u308c\u307e\u3059\u3002Google Play\u306e\u30b5\u30d6\u30b9\u30af\u30ea\u30d7\u30b7\u30e7\u30f3\u3067\u3044\u3064\u3067\u3082\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u3066\u3044\u305f\u3060\u3051\u307e\u3059\u3002\"}]}";

    /**
     * Set to INVISIBLE in onCreate and made visible only after populateProducts has attached an
     * adapter, so an empty or half-built list is never shown.
     */
    private ListView productList;

    /**
     * Supplies Google Play SKU prices, the buy flow and restore; its onDestroy is called from this
     * screen's onDestroy.
     */
    private GooglePlayServPaymentHelper googlePlayHelper;
    /**
     * Holds at most one warning dialog; showMessageDialog dismisses and clears the previous one
     * before creating a new one, and onWarningOkClicked cancels whatever is stored here.
     */
    private AlertDialog alertDialog;

    /**
     * Config for the default paywall layout, set by loadProScreenModel; it stays null when the
     * test B config parses, so every use is guarded or sits on the default-paywall branch.
     */
    private GetProScreenModel proScreenModel;
    /**
     * Chosen once in onCreate and read throughout: it selects the activity layout, the benefit row
     * layout, the adapter and which config supplies titles, packages and terms. loadProScreenModel
     * forces it back to false.
     */
    private boolean isPaywallTestB = false;
    /**
     * Name of the active discount, or empty when none is active; only refreshDiscount writes it.
     * An empty value turns off every discount branch, and a non-empty one is sent with the catalog
     * request and compared case-insensitively against Special names.
     */
    private String discountPercentage = "";
    /**
     * Product last passed to showPaymentOptions; the Instamojo callbacks read it to name the
     * product in purchase analytics.
     */
    private ProductDetails selectedProduct;
    /**
     * Google Play details from the last successful SKU fetch; while empty, getProductPrice returns
     * an empty string and findSpecialSkuPriceInfo returns null, so no special price is shown.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * SKUs recorded as shown on screen, rebuilt by getDisplayedSkus and handed to
     * OneTimeOfferHelper when the user tries to leave.
     */
    private List<String> displayedSkus = new ArrayList<>();
    /**
     * The plain title and this timer layout are kept mutually exclusive by updateTitleVisibility.
     */
    private LinearLayout titleTimerLayout;
    /**
     * Visible exactly when the timer layout is visible; its text starts with a star matching the
     * star appended to the countdown.
     */
    private TextView renewsAtOriginalPrice;
    private TextView titleText;
    /**
     * Passed to PromoCodeDialog.showRedeemDialog from both the duplicate-payment path and the
     * normal promo path.
     */
    private TextView promoPurchaseButton;
    private AnalyticsTracker analyticsTracker;
    private CodHelper codHelper;
    /**
     * Overlay filled by showOneTimeOffer; while it is visible, back leaves the screen instead of
     * looking for another offer.
     */
    private RelativeLayout oneTimeOfferLayout;
    private OneTimeOfferHelper oneTimeOfferHelper;

    //Package details of each matched product
    private Map<ProductDetails, PackageDetails> packageByProduct;
    /**
     * Payment-mode overlay for one product; it swallows all touches while shown and is hidden by
     * its close icon, by back, by the dialogs' select-another-plan action and by
     * closeMultiplePaymentOptionScreen.
     */
    private RelativeLayout paymentOptionsLayout;
    /**
     * Only created when a timed discount is shown; cancelled in onDestroy so its callbacks stop
     * touching views.
     */
    private CountDownTimer countDownTimer;
    /**
     * SKU of the current purchase attempt, reset and chosen per payment mode by startPayment;
     * every purchase analytics event adds it as the SKU property, so events fired before the first
     * startPayment carry none.
     */
    private String selectedSku;
    /**
     * Discount config from DiscountUtils, possibly null; read for the timer flag, the percentage,
     * start and end times and whether a product SKU takes part in the discount.
     */
    private DiscountPackages discountPackages;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Test B config; only set when it parsed, so the test B branches rely on it being non-null
     * whenever isPaywallTestB is true.
     */
    private MainPaywallConfigurationModel paywallConfig;
    /**
     * Entry of paywallConfig for the device language, or the English entry, or null when neither
     * exists.
     */
    private LocalizedContent localizedContent;
    /**
     * Only looked up for test B; populateProducts checks it for null before posting scrollToTop.
     */
    private ScrollView scrollView;

    /**
     * Ensures UPGRADE_SCREEN_SHOWN fires at most once per screen instance, although
     * populateProducts runs again for the cached list, the fetched list and each SKU-details
     * refresh.
     */
    private boolean upgradeScreenLogged = false;
    /**
     * Computed once in onCreate by isDuplicatePaymentBlocked; when true, product taps and the
     * promo button first check the current subscription and may show a warning instead.
     */
    private boolean hasDuplicatePayment = false;
    /**
     * Buyer details from the last Instamojo submission, stored before the order request so a
     * reopened form is prefilled even after a failed attempt.
     */
    private String savedName = "";
    private String savedEmail = "";
    private String savedPhone = "";

    /**
     * Builds the screen in a fixed order: choose the paywall variant and load its config, set the
     * matching layout, wire helpers and listeners, refresh the discount, fill footer, images and
     * benefits, choose title or timer header, then show products. The config must be loaded before
     * setContentView because the layout id depends on isPaywallTestB, and refreshDiscount runs
     * before updateListView because the catalog request and price text read discountPercentage.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; every remote read below then falls back to a bundled default string
        // instead.
        remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);

        //Set payWall identifier
        String mainPaywallConfigString = remoteConfig != null ? remoteConfig.getString("main_paywall_to_use") :
                "{\"id\": \"paywall_current\"}";
        // Only an id equal to PAYWALL_TEST_B's id turns on the test B layout; any other id, or a
        // parse result that is not a PaywallToUse, leaves isPaywallTestB false.
        Object paywallToUseObj = GsonFactory.fromJson(mainPaywallConfigString, PaywallToUse.class);
        if (paywallToUseObj instanceof PaywallToUse) {
            isPaywallTestB = StringUtils.equals(((PaywallToUse) paywallToUseObj).getId(), PaywallId.PAYWALL_TEST_B.getId());
        }

        //Fetch the payWall configuration
        if (isPaywallTestB) {
            // Without a remote config instance the bundled test B JSON is parsed instead.
            String mainPaywallConfigModel = remoteConfig != null ? remoteConfig.getString("android_main_paywall_configuration") : DEFAULT_MAIN_PAYWALL_CONFIGURATION;
            Object mainPaywallConfig = GsonFactory.fromJson(mainPaywallConfigModel, MainPaywallConfigurationModel.class);
            // When the test B config does not parse to the model, the default paywall is loaded;
            // loadProScreenModel also resets isPaywallTestB so the layout chosen below matches the
            // config that was loaded.
            if (mainPaywallConfig instanceof MainPaywallConfigurationModel) {
                paywallConfig = (MainPaywallConfigurationModel) mainPaywallConfig;
                localizedContent = pickLocalizedContent();
            } else {
                loadProScreenModel();
            }
        } else {
            loadProScreenModel();
        }

        //Initialize the instamojo payment library
        Instamojo.getInstance().initialize(this, AppConfig.APP_ENV_MODE == AppEnvMode.PROD ? Instamojo.Environment.PRODUCTION : Instamojo.Environment.TEST);

        // Both layouts must provide every id looked up below, because the results are used without
        // null checks.
        setContentView(isPaywallTestB ? R.layout.activity_main_paywall_layout : R.layout.activity_v2_unlock_pro_screen_google_play);
        titleText = (TextView) findViewById(R.id.title);
        titleTimerLayout = (LinearLayout) findViewById(R.id.title_layout_timer);
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        paymentOptionsLayout = (RelativeLayout) findViewById(R.id.multiple_payment_options_layout);
        // Hidden until a product with more than one payment mode is tapped.
        paymentOptionsLayout.setVisibility(View.GONE);

        //Intercept and stop touch of the main screen, if payment options screen is shown.
        paymentOptionsLayout.setOnTouchListener(UnlockElsaProScreen::consumeTouch);
        // Receives the tracker as read just above, which may be null.
        codHelper = new CodHelper(this, analyticsTracker);
        oneTimeOfferLayout = (RelativeLayout) findViewById(R.id.one_time_offer_layout);
        googlePlayHelper = new GooglePlayServPaymentHelper(this);
        // Uses the shared prefs to track offer exits and counts; it also contributes extra offer
        // SKUs to price and picks the offer shown on back.
        oneTimeOfferHelper = new OneTimeOfferHelper(this, GlobalContext.get(GlobalContext.PREFS));
        // Stops a touch outside the window from finishing the activity.
        this.setFinishOnTouchOutside(false);
        TextView productRestoreButton = (TextView) findViewById(R.id.tvRestorePurchase);
        productRestoreButton.setOnClickListener(this);
        productRestoreButton.setVisibility(View.VISIBLE);

        //Refresh and get the discount content.
        DiscountContent discountContent = refreshDiscount();

        TextView footerText = (TextView) findViewById(R.id.auto_subscription);
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);

        //Set the benefits layout
        LinearLayout benefitsLayout = (LinearLayout) findViewById(R.id.benefits_layout);
        // Starts empty and mutable: test B replaces it with the non-empty bullet list, while the
        // default paywall appends each non-empty benefit, giving zero to three rows.
        List<String> benefits = new ArrayList<>();
        if (isPaywallTestB) {
            scrollView = (ScrollView) findViewById(R.id.paywall_test_b_scrollview);
            // Test B reads localizedContent directly here, so it relies on pickLocalizedContent
            // having found the device language or English.
            String termsText = localizedContent.getTermsText();
            if (!StringUtils.isNullOrEmpty(termsText)) {
                footerText.setText(localizedContent.getTermsText());
            }

            //Set the background image
            String backgroundImageUrl = paywallConfig.getBackgroundImage();
            // A null or empty URL becomes an empty string so Uri.parse is never handed null;
            // setGlideImage also receives the default background drawable.
            backgroundImageUrl = StringUtils.isNullOrEmpty(backgroundImageUrl) ? "" : backgroundImageUrl;
            ViewUtils.setGlideImage(this, backgroundImage, Uri.parse(backgroundImageUrl), R.drawable.default_pro_screen_bg);

            //Set the top icon image
            ImageView topIcon = (ImageView) findViewById(R.id.top_icon);
            String topIconUrl = paywallConfig.getTopIcon();
            topIconUrl = StringUtils.isNullOrEmpty(topIconUrl) ? "" : topIconUrl;
            Uri uri = Uri.parse(topIconUrl);
            // The top icon is loaded straight through Glide with no placeholder, so an empty URL
            // leaves the icon without an image.
            Glide.with(this).load(uri).into(topIcon);

            // The bullets replace the list only when non-empty, otherwise no benefit rows are
            // added.
            if (!ListUtils.isNullOrEmpty(localizedContent.getBullets())) {
                benefits = localizedContent.getBullets();
            }
        } else {
            String termsText = proScreenModel.getTermsText();
            if (!StringUtils.isNullOrEmpty(termsText)) {
                footerText.setText(proScreenModel.getTermsText());
            }

            //Set the background image
            String backgroundImageUrl = proScreenModel.getBackgroundUrl();
            backgroundImageUrl = StringUtils.isNullOrEmpty(backgroundImageUrl) ? "" : backgroundImageUrl;
            ViewUtils.setGlideImage(this, backgroundImage, Uri.parse(backgroundImageUrl), R.drawable.default_pro_screen_bg);
            // Each of the three benefits is checked separately, so a gap such as an empty second
            // benefit just skips that row while the third still shows.
            if (!StringUtils.isNullOrEmpty(proScreenModel.getBenefit1())) {
                benefits.add(proScreenModel.getBenefit1());
            }

            if (!StringUtils.isNullOrEmpty(proScreenModel.getBenefit2())) {
                benefits.add(proScreenModel.getBenefit2());
            }

            if (!StringUtils.isNullOrEmpty(proScreenModel.getBenefit3())) {
                benefits.add(proScreenModel.getBenefit3());
            }
        }
        // Rows are added in list order, each with the bottom margin set by addBenefitView.
        for (String benefit : benefits) {
            addBenefitView(benefitsLayout, benefit);
        }
        renewsAtOriginalPrice = (TextView) findViewById(R.id.renews_at_original_price);
        // The leading star on this note pairs with the " *" that startCountdown appends to each
        // countdown tick.
        final String starSymbol = "*";
        renewsAtOriginalPrice.setText(TextUtils.concat(starSymbol + getString(R.string.renews_at_original_price)));
        // The discount header needs both an active percentage and content from DiscountUtils;
        // discountPackages is non-null inside this branch because refreshDiscount only sets a
        // non-empty percentage from it.
        if (!(StringUtils.isNullOrEmpty(discountPercentage)) && discountContent != null) {
            //Hide the title
            updateTitleVisibility(false);
            // With the timer flag the header stays on the timer layout; without it the plain title
            // comes back at the end of this branch.
            boolean isTimerOn = discountPackages.isTimer();
            TextView offerTitle = (TextView) findViewById(R.id.offer_title);
            TextView offerTimer = (TextView) findViewById(R.id.offer_timer);
            offerTitle.setText(discountContent.getText());
            // Timer branch: counts down from DiscountUtils' remaining millis and records
            // DISCOUNT_SEEN once here, not on each tick.
            if (isTimerOn) {
                startCountdown(DiscountUtils.getDiscountRemainingMillis(), offerTimer);

                //Track the discount visibility.
                analyticsTracker = (analyticsTracker == null ? GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) : analyticsTracker);
                // The discount event is only recorded when a tracker exists, from the field or
                // from GlobalContext.
                if (analyticsTracker != null) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("Text", discountContent.getText());
                    properties.put("Percentage", discountPackages.getPercentage());

                    // Start and end dates are added only when set; DateUtils formats each from its
                    // Unix-millisecond string.
                    if (!StringUtils.isNullOrEmpty(discountPackages.getStartTimer())) {
                        properties.put("Start Date", DateUtils.getYMDTFormatByUnixTimeMillis(discountPackages.getStartTimer()));
                    }

                    if (!StringUtils.isNullOrEmpty(discountPackages.getEndTimer())) {
                        properties.put("End Date", DateUtils.getYMDTFormatByUnixTimeMillis(discountPackages.getEndTimer()));
                    }

                    analyticsTracker.recordEventWithParams(AnalyticsEvent.DISCOUNT_SEEN, properties);
                }
            }
            // Undoes the hide above for untimed discounts: isTimerOn true keeps the timer layout,
            // false shows the title.
            updateTitleVisibility(!isTimerOn);
        } else {
            updateTitleVisibility(true);
        }

        // Read once here; later subscription changes during this screen's life do not change it.
        hasDuplicatePayment = isDuplicatePaymentBlocked();
        productList = findViewById(R.id.product_list);
        // Kept invisible until populateProducts binds an adapter.
        productList.setVisibility(View.INVISIBLE);
        promoPurchaseButton = (TextView) findViewById(R.id.tvPromoPurchase);
        promoPurchaseButton.setOnClickListener(this);
        ImageView closeIcon = (ImageView) findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);
        // Renders cached products at once if any and always starts a catalog refresh.
        updateListView();
    }

    //Consumes every touch event
    static boolean consumeTouch(View view, MotionEvent event) {
        // Returning true marks every event, including the initial down, as handled, so views under
        // the payment options overlay receive none while it is visible.
        return true;
    }

    /**
     * Load the Pro-Screen configuration model
     */
    private void loadProScreenModel() {
        // Loads the default paywall config: the bundled JSON is used when there is no remote
        // config instance or its string is null or empty, FirebaseJsonUtil.getObjectByLang
        // receives the device language and the array type, and GetProScreenModel.getDefault() is
        // used when it returns null. Resetting isPaywallTestB first lets this also serve as the
        // fallback when test B config fails.
        isPaywallTestB = false;
        String remotePaywallModel = remoteConfig != null ? remoteConfig.getString("flag_unlock_pro_v2_android") :
                DEFAULT_UNLOCK_PRO_CONFIG;
        String currentPaywallModel = StringUtils.isNullOrEmpty(remotePaywallModel) ?
                DEFAULT_UNLOCK_PRO_CONFIG : remotePaywallModel;
        Object proScreenObject = FirebaseJsonUtil.getObjectByLang(LocaleHelper.getLanguage(this),
                "flag_unlock_pro_v2_android", currentPaywallModel, GetProScreenModel[].class);
        proScreenModel = (proScreenObject != null) ? (GetProScreenModel) proScreenObject : GetProScreenModel.getDefault();
    }

    /**
     * Pick the localized content of the user's language, falling back to English.
     */
    private LocalizedContent pickLocalizedContent() {
        // Walks the entries once, remembering the last English entry and returning the first whose
        // language equals the device language. Example: entries en, vi, ja with device language vi
        // return vi; with device language de, en is returned. Null comes back when the list is
        // null or empty or holds neither match nor English.
        LocalizedContent englishContent = null;
        if (!ListUtils.isNullOrEmpty(paywallConfig.getLocalizedContent())) {
            String language = LocaleHelper.getLanguage(this);
            for (LocalizedContent content : paywallConfig.getLocalizedContent()) {
                if (StringUtils.equals(content.getLanguage(), Language.ENGLISH.getLanguageCode())) {
                    englishContent = content;
                }
                if (StringUtils.equals(content.getLanguage(), language)) {
                    return content;
                }
            }
        }
        return englishContent;
    }

    /**
     * With a cached product list the screen renders it immediately and refreshes silently without
     * a loader; with no cache it fetches with a loader and shows the plain title until results
     * arrive. Without prefs nothing can be shown, so the retry dialog appears.
     */
    private void updateListView() {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (prefs != null) {
            List<ProductDetails> products = prefs.getProductList();
            if (products == null || products.isEmpty()) {
                fetchProducts(true);
                updateTitleVisibility(true);
            } else {
                fetchProducts(false);
                showProducts(products);
                Special discountSpecial = findDiscountSpecial(products.get(0));
                // The discount header stays only when a discount is active and the first cached
                // product carries a special of that name; only the first product is checked.
                updateTitleVisibility(!StringUtils.isNullOrEmpty(discountPercentage) && discountSpecial != null ? false : true);
            }
        } else {
            showFetchFailedDialog();
        }
    }

    /**
     * Re-renders without scrolling and without forcing a new SKU fetch; the SKU success callback
     * re-enters through here.
     */
    private void showProducts(List<ProductDetails> products) {
        populateProducts(products, false, false);
    }

    /**
     * Ticks every 1000 ms; the reference is stored in countDownTimer so onDestroy can cancel it.
     */
    private void startCountdown(long millis, final TextView timerView) {
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                // Ticks after the activity is closed are skipped so no text is set on a dead
                // screen.
                if (!isActivityClosed()) {
                    // The remaining time is formatted by TimeUtils and followed by " *", pointing
                    // at the starred renewal note.
                    timerView.setText(TextUtils.concat(TimeUtils.getTimeInCountDownFormat(millisUntilFinished, false) + " *"));
                }
            }

            public void onFinish() {
                //The discount timer is over, refresh the discount and the product list.
                refreshDiscount();
                updateListView();
                cancel();
            }
        }.start();
    }

    /**
     * Inflates one benefit row with the decor view as parent only for layout params (not
     * attached), gives it full width and a bottom gap: a dimension resource on test B, otherwise
     * 10 dp converted to pixels, then appends it.
     */
    private void addBenefitView(LinearLayout benefitsLayout, String benefitText) {
        View benefitView = LayoutInflater.from(UnlockElsaProScreen.this).
                inflate(isPaywallTestB ? R.layout.paywall_benefit_list_item : R.layout.benefit_list_item, (ViewGroup) getWindow().getDecorView(), false);

        //Set the benefit text
        TextView text = (TextView) benefitView.findViewById(R.id.benefit_text);
        text.setText(benefitText);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginBottom = isPaywallTestB ? getResources().getDimensionPixelSize(R.dimen.paywall_benefits_space_margin) :
                (int) ViewUtils.convertDpToPixel(10, this);
        params.setMargins(0, 0, 0, marginBottom);
        benefitView.setLayoutParams(params);

        benefitsLayout.addView(benefitView);
    }

    /**
     * Central render step. It first narrows and reorders products to the configured packages
     * (matchPackages edits the list in place), collects the Google Play SKUs of products and their
     * specials plus the one-time offer SKUs, asks googlePlayHelper for prices, logs the screen
     * once and binds the adapter for the active variant.
     */
    private void populateProducts(List<ProductDetails> products, boolean scroll, boolean forceFetch) {
        List<String> skus = new ArrayList<>();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (isPaywallTestB) {
            if (localizedContent != null) {
                // Test B matches against the localized packages; without localized content the
                // server order is kept.
                matchPackages(products, localizedContent.getPackages());
            }
        } else if (proScreenModel != null) {
            matchPackages(products, proScreenModel.getItems());
        }
        // SKUs are only gathered when prefs exist; otherwise no price request is made and prices
        // stay as last loaded.
        if (prefs != null) {
            for (ProductDetails product : products) {
                // A product without a Google Play SKU is skipped, and its specials are skipped
                // with it.
                if (product != null && product.getPaymentOptions() != null
                        && !StringUtils.isNullOrEmpty(product.getPaymentOptions().getGooglePlayStore())) {
                    skus.add(product.getPaymentOptions().getGooglePlayStore());
                    List<Special> specials = product.getSpecial();
                    if (specials != null && !specials.isEmpty()) {
                        for (Special special : product.getSpecial()) {
                            if (special.getPaymentOptions() != null &&
                                    !StringUtils.isNullOrEmpty(special.getPaymentOptions().getGooglePlayStore())) {
                                skus.add(special.getPaymentOptions().getGooglePlayStore());
                            }
                        }
                    }
                }
            }
            // Offer SKUs are priced too, so findSkuPriceInfo can price a one-time offer later on
            // back press.
            skus.addAll(oneTimeOfferHelper.getOfferProductIds());
            if (!skus.isEmpty()) {
                GooglePlayServPaymentHelper.SkuFetchListener listener = null;
                // A listener is attached only when no details are cached or forceFetch is set; its
                // success stores the details and calls showProducts, which re-enters with
                // forceFetch false and a filled list, so that pass attaches no further listener.
                if (ListUtils.isNullOrEmpty(skuDetailsList) || forceFetch) {
                    listener = new GooglePlayServPaymentHelper.SkuFetchListener() {
                        @Override
                        public void onSuccess(@NotNull List<SkuDetails> skuDetails) {
                            skuDetailsList = skuDetails;
                            showProducts(products);
                        }

                        @Override
                        public void onFailure() {
                            //No implementation required
                        }
                    };
                }
                // Called even with a null listener, in which case this screen receives no result
                // from the request.
                googlePlayHelper.getCountryDependantPriceDetails(skus, listener);
            }
        }

        // Test B logs the localized bullets, header and terms; the background URL is passed as
        // null here.
        if (isPaywallTestB) {
            if (localizedContent != null) {
                logUpgradeScreenShown(getDisplayedSkus(products), localizedContent.getBullets(), localizedContent.getHeaderText(),
                        null, localizedContent.getTermsText());
            }
            ProductAdapter productAdapter = new ProductAdapter(this, R.layout.paywall_test_b_item_layout, products);
            productList.setAdapter(productAdapter);
            productList.setVisibility(View.VISIBLE);
            // Scrolling happens only after a fetch that showed the loader, since fetchProducts
            // passes showLoader as scroll.
            if (scroll && scrollView != null) {
                // Posted rather than called directly so the scroll runs later on the UI thread,
                // after this adapter change has been handled.
                scrollView.post(this::scrollToTop);
            }
        } else {
            if (proScreenModel != null) {
                // All three benefits are logged, empty ones included, so logUpgradeScreenShown
                // sees them in fixed positions.
                List<String> benefits = new ArrayList<>();
                benefits.add(proScreenModel.getBenefit1());
                benefits.add(proScreenModel.getBenefit2());
                benefits.add(proScreenModel.getBenefit3());
                logUpgradeScreenShown(getDisplayedSkus(products), benefits, proScreenModel.getTitle(),
                        proScreenModel.getBackgroundUrl(), proScreenModel.getTermsText());
            }
            ProductListAdapter productAdapter = new ProductListAdapter(this, R.layout.product_list_item_v2, products);
            productList.setAdapter(productAdapter);
            productList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get the display SKUs from the products list
     *
     * @param products -The list of products
     * @return a list of SKU displayed on-screen
     */
    private List<String> getDisplayedSkus(List<ProductDetails> products) {
        // Rebuilds the displayedSkus field as a side effect, one entry per product in list order,
        // using the product's Google Play SKU or an empty string for a null product. With a
        // discount active, the special's SKU is used instead when its SKU details exist and the
        // product's SKU is in discountPackages. Example: product sku_a with special sku_b priced
        // in skuDetailsList and sku_a listed gives sku_b; before details load it gives sku_a.
        displayedSkus = new ArrayList<>();
        for (ProductDetails product : products) {
            String sku = "";
            if (product != null && product.getPaymentOptions() != null) {
                sku = product.getPaymentOptions().getGooglePlayStore();
            }

            if (StringUtils.isNullOrEmpty(discountPercentage)) {
                displayedSkus.add(sku);
            } else {
                SkuPriceInfo skuPriceInfo = findSpecialSkuPriceInfo(product);
                // The SKU is normalised to an empty string so containsPackage never receives null.
                boolean containsPackage = DiscountUtils.containsPackage(discountPackages, StringUtils.isNullOrEmpty(sku) ? "" : sku);
                displayedSkus.add(skuPriceInfo != null && containsPackage ?
                        skuPriceInfo.sku : sku);
            }
        }
        return displayedSkus;
    }

    /**
     * Match the package details(if present) and add it to the product list and the PackageByProductMap.
     *
     * @param products list of products from the server
     * @param packages list of package details of an SKU
     */
    private void matchPackages(List<ProductDetails> products, List<PackageDetails> packages) {
        // Keeps products whose Google Play SKU contains a package name, ordered by the package
        // list; for each package the first matching product in current order is taken. Example:
        // packages one_year, three_months, one_month against SKUs ending in one_month,
        // three_months, one_year reorder them to year, quarter, month. On early return
        // packageByProduct keeps its previous contents.
        if (ListUtils.isNullOrEmpty(products) || ListUtils.isNullOrEmpty(packages)) {
            return;
        }

        List<ProductDetails> matchedProducts = new ArrayList<>();
        // Replaced rather than cleared, so from here on only this call's matches are found by
        // getPackageDetails.
        packageByProduct = new HashMap<>();
        boolean isTestA = false;
        for (PackageDetails packageItem : packages) {
            String packageName = packageItem.getPackageItem();
            // Any package with banner text marks the popular banner test as on for the user
            // property below.
            if (!StringUtils.isNullOrEmpty(packageItem.getBannerText())) {
                isTestA = true;
            }
            for (ProductDetails product : products) {
                String googlePlayPackage = product.getPaymentOptions().getGooglePlayStore();
                if (!StringUtils.isNullOrEmpty(googlePlayPackage) &&
                        !StringUtils.isNullOrEmpty(packageName) && googlePlayPackage.contains(packageName)) {
                    matchedProducts.add(product);
                    packageByProduct.put(product, packageItem);
                    break;
                }
            }
        }

        // The user property is true only when some package has banner text and no discount is
        // active, since a discount replaces the banner with the save badge.
        analyticsTracker = analyticsTracker == null ? GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) : analyticsTracker;
        if (analyticsTracker != null) {
            /*
            Set the user-property flag_popular_banner where,
            true with Popular Icon AB Test ON and false with OFF
             */
            analyticsTracker.setUserProperty("abtest flag_popular_banner",
                    isTestA && StringUtils.isNullOrEmpty(discountPercentage));
        }

        //If the list is not empty, then we assign and display.
        //Otherwise, the products are kept as they are.
        if (!matchedProducts.isEmpty()) {
            // Clearing in place changes the caller's list, which is the same list the adapter is
            // built from afterwards.
            products.clear();
            products.addAll(matchedProducts);
        }
    }

    /**
     * Stores the product as selectedProduct and derives its payment modes; with one mode or none
     * it goes straight to Google Play through startPayment, otherwise it fills and shows the
     * options overlay.
     */
    private void showPaymentOptions(final ProductDetails product) {
        selectedProduct = product;
        final List<PaymentMode> paymentModes = PaymentMode.getModesFromOptions(product.getPaymentOptions(), product.getPaymentOptions().getGooglePlayStore());
        if (paymentModes.size() > 1) {
            ImageView closeIcon = (ImageView) paymentOptionsLayout.findViewById(R.id.close_icon_options);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentOptionsLayout.setVisibility(View.GONE);
                }
            });

            TextView price = (TextView) paymentOptionsLayout.findViewById(R.id.price);
            // A null badge view means this price text changes no badge or highlight.
            price.setText(buildPriceText(product, null));
            TextView description = (TextView) paymentOptionsLayout.findViewById(R.id.product_description);
            description.setText(product.getDescription());
            ListView paymentModesList = (ListView) paymentOptionsLayout.findViewById(R.id.payment_method_list);
            PaymentModeAdapter adapter = new PaymentModeAdapter(this, R.layout.payment_mode_list, paymentModes, product);
            paymentModesList.setAdapter(adapter);

            //Show the redeem layout at the bottom of the payment options
            View layout = paymentOptionsLayout.findViewById(R.id.instamojo_redeem_layout);
            // The redeem row needs both an Instamojo mode and the remote flag; a missing remote
            // config counts as flag off. Its button starts a restore through googlePlayHelper.
            boolean isFlagOn = remoteConfig != null && remoteConfig.getBoolean("flag_instamojo_redeem_button");
            if (containsInstamojo(paymentModes) && isFlagOn) {
                layout.setVisibility(View.VISIBLE);
                TextView instamojoRedeemButton = (TextView) paymentOptionsLayout.findViewById(R.id.activate_pro_button);
                instamojoRedeemButton.setOnClickListener(v -> {
                    if (googlePlayHelper != null) {
                        googlePlayHelper.doRestore(false);
                    }
                });
            } else {
                layout.setVisibility(View.GONE);
            }

            paymentOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            startPayment(product, PaymentMode.GOOGLE_PLAY);
        }
    }

    /**
     * True only when the remote flag is on and the current subscription has more than 14 days
     * left; for example 15 days gives true and 14 gives false. A null remote config or no
     * subscription gives false.
     */
    private boolean isDuplicatePaymentBlocked() {
        boolean blocked = false;
        if (remoteConfig != null && remoteConfig.getBoolean("flag_duplicate_payment")) {
            Subscription currentSubscription = SubscriptionUtils.getCurrentSubscription();
            blocked = currentSubscription != null && currentSubscription.getDaysToEnd() > 14;
        }
        return blocked;
    }

    /**
     * Yes retries the fetch with a loader; No finishes the screen, since without products nothing
     * can be bought here.
     */
    private void showFetchFailedDialog() {
        AlertUtils.showYesNoDialog(this, getString(R.string.failed_to_load_purchase_items),
                getString(R.string.retry_fetching_items), new AlertUtils.YesNoCallBack() {
                    @Override
                    public void onYesButtonPress() {
                        fetchProducts(true);
                    }

                    @Override
                    public void onNoButtonPress() {
                        UnlockElsaProScreen.this.finish();
                    }
                });
    }

    /**
     * Checks the current subscription name: a name containing _credit shows the wait-until-expiry
     * warning, one containing lifetime_membership shows the lifetime warning, and anything else,
     * including no subscription, proceeds to the payment options. _credit is checked first, so it
     * wins if both appear.
     */
    private void checkSubscriptionThenPay(ProductDetails product) {
        Subscription subscription = SubscriptionUtils.getCurrentSubscription();
        String name = subscription == null ? "" : subscription.getSubscription();
        if (name.contains("_credit")) {
            String warningMsg = String.format(getResources().getString(R.string.warning_message_switch_from_vouch_to_sub),
                    DateUtils.convertToDateFormat(subscription.getExpireAt()));
            // The analytics text is fixed English while the dialog uses the localized resource, so
            // event text does not vary with language.
            String eventMsg = "You are already a Pro member. Before buying a subscription, please wait until " +
                    "your Pro membership expires on [" + DateUtils.convertToDateFormat(subscription.getExpireAt()) + "].";
            trackInfoMessage(eventMsg);
            showMessageDialog(warningMsg);
        } else if (name.contains("lifetime_membership")) {
            trackInfoMessage("You are already lifetime Pro member. You don\u2019t need to add more Pro access.");
            showMessageDialog(getResources().getString(R.string.warning_message_lifetime));
        } else {
            showPaymentOptions(product);
        }
    }

    /**
     * Uses only the tracker field, without the GlobalContext fallback the purchase events use, so
     * nothing is recorded while it is null.
     */
    private void trackInfoMessage(String eventMsg) {
        if (!StringUtils.isNullOrEmpty(eventMsg) && analyticsTracker != null) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("Text", eventMsg);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.INFO_MESSAGE_SHOWN, properties);
        }
    }

    /**
     * Mirror of checkSubscriptionThenPay for vouchers: a name containing _membership but not
     * lifetime_membership gets the cancel-first warning, lifetime_membership gets the lifetime
     * warning, and anything else, including no subscription or a _credit name, opens the redeem
     * dialog.
     */
    private void checkVoucherRedeem() {
        boolean warningShown = false;
        Subscription subscription = SubscriptionUtils.getCurrentSubscription();
        String name = subscription == null ? "" : subscription.getSubscription();

        //Show dialog when user has a membership plan other than lifetime
        if (name.contains("_membership") &&
                !name.contains("lifetime_membership")) {
            //User has subscription
            String warningMsg = String.format(getResources().getString(R.string.warning_message_switch_from_sub_to_vouch),
                    DateUtils.convertToDateFormat(subscription.getExpireAt()));
            String eventMsg = "You are already a Pro member. Before redeeming a voucher, please cancel your subscription " +
                    "on Google Play and wait until it expires on [" + DateUtils.convertToDateFormat(subscription.getExpireAt())
                    + "].";
            trackInfoMessage(eventMsg);
            showMessageDialog(warningMsg);
            warningShown = true;
        } else if (name.contains("lifetime_membership")) {
            String warningMsg = getResources().getString(R.string.warning_message_lifetime);
            trackInfoMessage(warningMsg);
            showMessageDialog(getResources().getString(R.string.warning_message_lifetime));
            warningShown = true;
        }

        if (!warningShown) {
            PromoCodeDialog purchaseVoucherHelper = new PromoCodeDialog(this);
            purchaseVoucherHelper.showRedeemDialog(promoPurchaseButton);
        }
    }

    /**
     * Non-cancelable, so only the Close button dismisses it; any earlier warning is dismissed
     * first so alertDialog always refers to the one on screen.
     */
    private void showMessageDialog(String warningMsg) {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(warningMsg);
        builder.setCancelable(false);
        builder.setPositiveButton("Close", this::onWarningOkClicked);
        alertDialog = builder.create();
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Cancels through the field rather than the dialog argument; both refer to the same dialog
     * because showMessageDialog keeps only the latest.
     */
    public void onWarningOkClicked(DialogInterface dialog, int which) {
        alertDialog.cancel();
    }

    /**
     * Returns when the activity is closed. Price rule: with a discount special and its SKU
     * details, the introductory price if present, else the special's regular price; otherwise the
     * product's Google Play price, or its server price. Select another plan closes both this
     * dialog and the options overlay, while go back closes only this dialog.
     */
    private void showDirectBankTransferDialog(final ProductDetails product, Special special, final SkuPriceInfo skuPriceInfo) {
        if (isActivityClosed()) {
            return;
        }
        final Dialog dialog = new Dialog(UnlockElsaProScreen.this, R.style.Password_Dialog_No_Border);
        View directBankTransferView = LayoutInflater.from(UnlockElsaProScreen.this).
                inflate(R.layout.direct_bank_transfer_layout, (ViewGroup) paymentOptionsLayout.getParent(), false);

        //Price
        String composedPrice;
        if (special != null && skuPriceInfo != null) {
            composedPrice = !StringUtils.isNullOrEmpty(skuPriceInfo.introductoryPrice) ? skuPriceInfo.introductoryPrice :
                    skuPriceInfo.price;
        } else {
            composedPrice = getProductPrice(product);
        }
        TextView productPrice = (TextView) directBankTransferView.findViewById(R.id.selected_product_price);
        productPrice.setText(composedPrice);

        TextView selectAnotherPlan = (TextView) directBankTransferView.findViewById(R.id.select_another_plan);
        selectAnotherPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                paymentOptionsLayout.setVisibility(View.GONE);
            }
        });
        final TextView transferTo = (TextView) directBankTransferView.findViewById(R.id.transfer_price_to);
        // The price is HTML-escaped before going into transfer_to, which is then parsed by
        // Html.fromHtml, so characters such as & or < in a price show literally instead of being
        // read as markup.
        String encodedPrice = TextUtils.htmlEncode(composedPrice);
        String transferToStr = getResources().getString(R.string.transfer_to, encodedPrice);
        Spanned getSpanned = Html.fromHtml(transferToStr);
        transferTo.setText(getSpanned);

        TextView goBack = (TextView) directBankTransferView.findViewById(R.id.go_back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setContentView(directBankTransferView);
        // Touches outside do not dismiss it, so it closes only through its two buttons.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Returns when the activity is closed and uses the same price rule as the bank transfer
     * dialog. The form is prefilled from the last submission; each field is validated with false
     * when it loses focus and all three with true on continue. The window is made full width after
     * show().
     */
    private void showInstamojoDialog(ProductDetails product, Special special, SkuPriceInfo skuPriceInfo) {
        if (isActivityClosed()) {
            return;
        }
        final Dialog dialog = new Dialog(UnlockElsaProScreen.this, R.style.Instamojo_Dialog);
        View instamojoDialog = LayoutInflater.from(UnlockElsaProScreen.this).
                inflate(R.layout.instamojo_payment, (ViewGroup) paymentOptionsLayout.getParent(), false);

        //Price
        String composedPrice;
        if (special != null && skuPriceInfo != null) {
            composedPrice = !StringUtils.isNullOrEmpty(skuPriceInfo.introductoryPrice) ? skuPriceInfo.introductoryPrice :
                    skuPriceInfo.price;
        } else {
            composedPrice = getProductPrice(product);
        }
        TextView productPrice = (TextView) instamojoDialog.findViewById(R.id.selected_product_price);
        productPrice.setText(composedPrice);

        TextView selectAnotherPlan = (TextView) instamojoDialog.findViewById(R.id.select_another_plan);
        selectAnotherPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                paymentOptionsLayout.setVisibility(View.GONE);
            }
        });

        //Form inputs
        //User Name
        EditText userName = (EditText) instamojoDialog.findViewById(R.id.username);
        if (!StringUtils.isNullOrEmpty(savedName)) {
            userName.setText(savedName);
        }
        // Next-focus ids chain name to email to phone for keyboard navigation.
        userName.setNextFocusDownId(R.id.email);
        final TextInputLayout userNameLayout = (TextInputLayout) instamojoDialog.findViewById(R.id.user_name_edit_layout);
        userNameLayout.setErrorTextAppearance(R.style.error_text_style);
        userName.setOnFocusChangeListener((v, hasFocus) -> onNameFocusChanged(userName, userNameLayout, v, hasFocus));

        //Email
        final EditText email = (EditText) instamojoDialog.findViewById(R.id.email);
        if (!StringUtils.isNullOrEmpty(savedEmail)) {
            email.setText(savedEmail);
        }
        email.setNextFocusDownId(R.id.phone_number);
        final TextInputLayout emailLayout = (TextInputLayout) instamojoDialog.findViewById(R.id.email_edit_layout);
        emailLayout.setErrorTextAppearance(R.style.error_text_style);
        email.setOnFocusChangeListener((v, hasFocus) -> onEmailFocusChanged(email, emailLayout, v, hasFocus));

        //Phone number
        final EditText phoneNumber = (EditText) instamojoDialog.findViewById(R.id.phone_number);
        if (!StringUtils.isNullOrEmpty(savedPhone)) {
            phoneNumber.setText(savedPhone);
        }
        final TextInputLayout phoneNumberLayout = (TextInputLayout) instamojoDialog.findViewById(R.id.phone_number_edit_layout);
        phoneNumberLayout.setErrorTextAppearance(R.style.error_text_style);
        phoneNumber.setOnFocusChangeListener((v, hasFocus) -> onPhoneFocusChanged(phoneNumber, phoneNumberLayout, v, hasFocus));
        TextView continueButton = (TextView) instamojoDialog.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(v -> onContinueClicked(userName, userNameLayout, email, emailLayout, phoneNumber,
                phoneNumberLayout, dialog, v));

        //Set the views
        dialog.setContentView(instamojoDialog);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        dialog.show();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Looks up the product's Google Play SKU in skuDetailsList for the store's formatted price and
     * falls back to product.getPrice() when no entry matches or its price is empty. Returns an
     * empty string for a null product or while no SKU details are loaded, with no server-price
     * fallback in that case.
     */
    private String getProductPrice(ProductDetails product) {
        String composedPrice = "";
        if (product != null && !ListUtils.isNullOrEmpty(skuDetailsList)) {
            for (SkuDetails skuDetails : skuDetailsList) {
                if (StringUtils.equals(skuDetails.getSku(), product.getPaymentOptions().getGooglePlayStore())) {
                    composedPrice = skuDetails.getPrice();
                    break;
                }
            }

            if (StringUtils.isNullOrEmpty(composedPrice)) {
                composedPrice = product.getPrice();
            }
            return composedPrice;
        }
        return composedPrice;
    }

    /**
     * Validates with false on focus loss; onContinueClicked repeats the check with true.
     */
    public void onNameFocusChanged(EditText userName, TextInputLayout userNameLayout, View v, boolean hasFocus) {
        if (!hasFocus) {
            FormValidator.isValidName(this, userName, userNameLayout, false);
        }
    }

    public void onEmailFocusChanged(EditText email, TextInputLayout emailLayout, View v, boolean hasFocus) {
        if (!hasFocus) {
            FormValidator.isValidEmail(this, email, emailLayout, false);
        }
    }

    public void onPhoneFocusChanged(EditText phoneNumber, TextInputLayout phoneNumberLayout, View v, boolean hasFocus) {
        if (!hasFocus) {
            FormValidator.isValidPhone(this, phoneNumber, phoneNumberLayout, false);
        }
    }

    /**
     * The && chain short-circuits, so validation stops at the first invalid field and later fields
     * are not checked with true on this click. Values are trimmed before use.
     */
    public void onContinueClicked(EditText userName, TextInputLayout userNameLayout,
                                  EditText email, TextInputLayout emailLayout,
                                  EditText phoneNumber, TextInputLayout phoneNumberLayout,
                                  final Dialog dialog, View button) {
        if (FormValidator.isValidName(this, userName, userNameLayout, true) &&
                FormValidator.isValidEmail(this, email, emailLayout, true) &&
                FormValidator.isValidPhone(this, phoneNumber, phoneNumberLayout, true)) {
            startInstamojoPayment(userName.getText().toString().trim(), email.getText().toString().trim(),
                    phoneNumber.getText().toString().trim(), dialog);
        }
    }

    /**
     * Three stages: ask the speech server for an order for selectedSku with the buyer details,
     * hand the returned order id to the Instamojo SDK, then confirm the order and payment ids with
     * the server before upgrading contents and moving home. Every failure path records
     * ON_PURCHASE_FAILED with a reason. The progress dialogs are non-cancelable, so back cannot
     * dismiss them while a request runs.
     */
    private void startInstamojoPayment(final String name, final String email, final String phone, final Dialog dialog) {
        savedName = name;
        savedEmail = email;
        savedPhone = phone;
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(
                UnlockElsaProScreen.this, getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        InstamojoItem instamojoItem = new InstamojoItem(selectedSku, name, phone, email);
        ClientConfig.getSpeechServerInterface().getInstamojoPaymentInfo(instamojoItem).enqueue(new CustomCallback<InstamjoProductInfo>() {
            @Override
            public void failure(Call<InstamjoProductInfo> call, Throwable t) {
                // Callbacks can arrive after the screen closed; returning first avoids touching
                // its dialogs.
                if (isActivityClosed()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // The toast is shown only when a network is reported; the failure is tracked
                // either way.
                if (NetworkUtils.isNetworkAvailable(true)) {
                    AlertUtils.showToast(getString(R.string.something_went_wrong));
                }
                //Track the error
                trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), RetrofitUtils.getErrorMessage(t), AnalyticsEvent.ON_PURCHASE_FAILED);
            }

            @Override
            public void response(Call<InstamjoProductInfo> call, Response<InstamjoProductInfo> response) {
                if (isActivityClosed()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                InstamjoProductInfo info;
                if (response.isSuccessful() && (info = response.body()) != null) {
                    // The form dialog closes only once an order exists, so on failure the user can
                    // correct the details and retry.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    Instamojo.InstamojoPaymentCallback paymentCallback = new Instamojo.InstamojoPaymentCallback() {
                        @Override
                        public void onInitiatePaymentFailure(String paymentError) {
                            trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), paymentError, AnalyticsEvent.ON_PURCHASE_FAILED);
                        }

                        @Override
                        public void onInstamojoPaymentComplete(String orderId, String transactionId, String paymentId, String paymentStatus) {
                            // A second progress dialog, separate from the order one, covers the
                            // confirmation request.
                            final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(
                                    UnlockElsaProScreen.this, getResources().getString(R.string.loading));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            ClientConfig.getSpeechServerInterface().confirmInstamojoPayment(new InstamojoPurchaseInfo(orderId, paymentId)).enqueue(new CustomCallback<ResultMessage>() {
                                @Override
                                public void failure(Call<ResultMessage> call, Throwable t) {
                                    if (isActivityClosed()) {
                                        return;
                                    }
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    //Track the error.
                                    trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), RetrofitUtils.getErrorMessage(t), orderId, paymentId,
                                            AnalyticsEvent.ON_PURCHASE_FAILED);
                                }

                                @Override
                                public void response(Call<ResultMessage> call, Response<ResultMessage> response) {
                                    if (isActivityClosed()) {
                                        return;
                                    }
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    // Success is judged by HTTP status only; the ResultMessage
                                    // body is not read.
                                    if (response.isSuccessful()) {
                                        AlertUtils.showToast(getString(R.string.payment_successful_message));
                                        //Refresh the contents and move to the home screen
                                        trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), "", orderId, paymentId, AnalyticsEvent.ON_PURCHASE_SUCCESSFUL);
                                        ScreenTransitionUtils.upgradeContentsAndMoveToHomeScreen(UnlockElsaProScreen.this);
                                    } else {
                                        AlertUtils.showOkDialog(UnlockElsaProScreen.this, getResources().getString(R.string.app_name),
                                                getResources().getString(R.string.payment_failure_message), null);
                                        //Track the purchase failed event.
                                        trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), RetrofitUtils.getErrorMessage(response), orderId, paymentId,
                                                AnalyticsEvent.ON_PURCHASE_FAILED);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onPaymentCancelled() {
                            trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), "User Cancelled", AnalyticsEvent.ON_PURCHASE_FAILED);
                        }
                    };

                    // Payment starts only when the Instamojo instance holds a context; otherwise
                    // it is reported as an init failure.
                    if (Instamojo.getInstance().getContext() != null) {
                        // The initiated event names the SKU as product and places the server's
                        // payment request id in the order id slot.
                        trackPurchaseEvent(selectedSku, "", "", info.getPaymentRequestId(), "", AnalyticsEvent.INSTAMOJO_PAYMENT_INITIATED);
                        Instamojo.getInstance().initiatePayment(UnlockElsaProScreen.this, info.getOrderId(), paymentCallback);
                    } else {
                        AlertUtils.showToast(getString(R.string.something_went_wrong));
                        trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), "Instamojo init() Failed", AnalyticsEvent.ON_PURCHASE_FAILED);
                    }
                } else {
                    //Track the error.
                    AlertUtils.showToast(getString(R.string.something_went_wrong));
                    trackPurchaseEvent(selectedProduct, PaymentMode.INSTAMOJO.toString(), RetrofitUtils.getErrorMessage(response), AnalyticsEvent.ON_PURCHASE_FAILED);
                }
            }
        });
    }

    /**
     * True when any mode in the list is INSTAMOJO; false for a null or empty list.
     */
    private boolean containsInstamojo(List<PaymentMode> paymentModes) {
        if (!ListUtils.isNullOrEmpty(paymentModes)) {
            for (PaymentMode paymentMode : paymentModes) {
                if (paymentMode == PaymentMode.INSTAMOJO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A discount special is used only when a discount is active, the product has a special of that
     * name and the product's Google Play SKU is in discountPackages. selectedSku then comes from
     * the special when its SKU details are loaded, else from the product. Example: an active
     * discount with the special priced gives the special's SKU; before prices load it gives the
     * product's SKU.
     */
    private void startPayment(ProductDetails product, PaymentMode paymentMode) {
        Special discountSpecial = findDiscountSpecial(product);
        if (discountSpecial != null && product.getPaymentOptions() != null &&
                !DiscountUtils.containsPackage(discountPackages, product.getPaymentOptions().getGooglePlayStore())) {
            discountSpecial = null;
        }
        SkuPriceInfo skuPriceInfo = findSpecialSkuPriceInfo(product);
        // Reset first so an earlier SKU is never reused; a mode matching none of the branches
        // below leaves it empty.
        selectedSku = "";
        // Google Play, COD_VN and DBT_VN all use the Google Play store id; ONE_PAY and INSTAMOJO
        // use their own ids from the same PaymentOptions.
        if (paymentMode == PaymentMode.GOOGLE_PLAY || paymentMode == PaymentMode.COD_VN ||
                paymentMode == PaymentMode.DBT_VN) {
            selectedSku = (skuPriceInfo == null || discountSpecial == null) ?
                    product.getPaymentOptions().getGooglePlayStore() : discountSpecial.getPaymentOptions().getGooglePlayStore();
        } else if (paymentMode == PaymentMode.ONE_PAY) {
            selectedSku = (skuPriceInfo == null || discountSpecial == null) ?
                    product.getPaymentOptions().getOnePayStore() : discountSpecial.getPaymentOptions().getOnePayStore();
        } else if (paymentMode == PaymentMode.INSTAMOJO) {
            selectedSku = (skuPriceInfo == null || discountSpecial == null) ?
                    product.getPaymentOptions().getInstamojo() : discountSpecial.getPaymentOptions().getInstamojo();
        }

        //Track the button clicked event.
        trackPurchaseEvent(product, paymentMode.toString(), "", AnalyticsEvent.ON_PURCHASE_BUTTON_PRESS);
        switch (paymentMode) {
            case GOOGLE_PLAY:
                // The product title is passed along for the Google Play purchase.
                googlePlayHelper.clickButtonBuy(selectedSku, product.getTitle());
                break;

            case INSTAMOJO:
                showInstamojoDialog(product, discountSpecial, skuPriceInfo);
                break;

            case DBT_VN:
                showDirectBankTransferDialog(product, discountSpecial, skuPriceInfo);
                break;

            case COD_VN:
                if (codHelper != null) {
                    // The COD flow receives the resolved SKU.
                    codHelper.showCodScreen(selectedSku);
                }
                break;

            case ONE_PAY:
                // ONE_PAY posts the purchase for selectedSku with ONE_PAY's store value; only a
                // 302 reply counts as success.
                final CustomProgressDialog dialog = AlertUtils.getCustomProgressDialog(this, getResources().getString(R.string.loading));
                dialog.setCancelable(false);
                dialog.show();
                InfoItem infoItem = new InfoItem(selectedSku, PaymentMode.ONE_PAY.getStoreValue(), null);
                UserServerClientConfig.getUserServerInterface().postPurchaseOnePay(infoItem).
                        enqueue(new CustomCallback<Void>() {
                            @Override
                            public void response(Call<Void> call, Response<Void> response) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                //If response.code() == 302 then it needs to be redirected to response header Location
                                if (response.code() == 302) {
                                    // On a redirect the Location header is logged as Url with
                                    // ONEPAY_PAYMENT_SCREEN_SHOWN, plus the Transaction-Id header
                                    // when present.
                                    String location = String.valueOf(response.headers().get("Location"));
                                    if (!StringUtils.isNullOrEmpty(location)) {
                                        //Track the event
                                        analyticsTracker = (analyticsTracker == null ? GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) : analyticsTracker);
                                        if (analyticsTracker != null) {
                                            String transactionId = String.valueOf(response.headers().get("Transaction-Id"));
                                            Map<String, Object> properties = new HashMap<>();
                                            properties.put("Url", location);
                                            if (!StringUtils.isNullOrEmpty(transactionId)) {
                                                properties.put("Transaction Ref Key", transactionId);
                                            }
                                            analyticsTracker.recordEventWithParams(AnalyticsEvent.ONEPAY_PAYMENT_SCREEN_SHOWN, properties);
                                        }
                                    } else {
                                        trackPurchaseEvent(product, paymentMode.toString(), "Payment Url Not Found", AnalyticsEvent.ON_PURCHASE_FAILED);
                                        AlertUtils.showToast(getString(R.string.failed_to_load_details_try_again));
                                    }
                                } else {
                                    // Any status other than 302, including 200, is treated as a
                                    // failure.
                                    trackPurchaseEvent(product, paymentMode.toString(), "Payment Url Not Found", AnalyticsEvent.ON_PURCHASE_FAILED);
                                    AlertUtils.showToast(getString(R.string.failed_to_load_details_try_again));
                                }
                            }

                            @Override
                            public void failure(Call<Void> call, Throwable t) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                // The reason checks connectivity with false to choose Network
                                // Error or No Network; the toast appears only when
                                // isNetworkAvailable(true) reports a network.
                                String eventMessage = NetworkUtils.isNetworkAvailable(false) ? "Network Error" : "No Network";
                                trackPurchaseEvent(product, paymentMode.toString(), eventMessage, AnalyticsEvent.ON_PURCHASE_FAILED);
                                if (NetworkUtils.isNetworkAvailable(true)) {
                                    AlertUtils.showToast(getString(R.string.failed_to_load_details_try_again));
                                }
                            }
                        });
                break;

            default:
                //Do Nothing
                break;
        }
    }

    /**
     * Overload without order or payment ids; a null product becomes an empty name, which the full
     * overload then omits.
     */
    private void trackPurchaseEvent(ProductDetails product, String paymentModeName,
                                    String errorMessage, AnalyticsEvent event) {
        trackPurchaseEvent(product != null ? product.getTitle() : "", paymentModeName, errorMessage,
                "", "", event);
    }

    /**
     * Overload with order and payment ids for Instamojo events.
     */
    private void trackPurchaseEvent(ProductDetails product, String paymentModeName, String errorMessage,
                                    String orderId, String paymentId, AnalyticsEvent event) {
        trackPurchaseEvent(product != null ? product.getTitle() : "", paymentModeName, errorMessage,
                orderId, paymentId, event);
    }

    /**
     * Falls back to the global tracker and caches it in the field. Each property is added only
     * when non-empty, and SKU always comes from selectedSku, so it reflects the latest
     * startPayment.
     */
    private void trackPurchaseEvent(String productName, String paymentModeName, String errorMessage,
                                    String orderId, String paymentId, AnalyticsEvent event) {
        if (analyticsTracker == null) {
            analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        }

        if (analyticsTracker != null) {
            Map<String, Object> properties = new HashMap<>();
            if (!StringUtils.isNullOrEmpty(productName)) {
                properties.put("Purchase Item", productName);
            }

            if (!StringUtils.isNullOrEmpty(selectedSku)) {
                properties.put("SKU", selectedSku);
            }

            if (!StringUtils.isNullOrEmpty(paymentModeName)) {
                properties.put("Payment Mode", paymentModeName);
            }

            if (!StringUtils.isNullOrEmpty(errorMessage)) {
                properties.put("Reason", errorMessage);
            }

            if (!StringUtils.isNullOrEmpty(orderId)) {
                properties.put("Order Id", orderId);
            }

            if (!StringUtils.isNullOrEmpty(paymentId)) {
                properties.put("Payment Id", paymentId);
            }

            analyticsTracker.recordEventWithParams(event, properties);
        }
    }

    /**
     * Re-reads discount config, records it as a JSON user property when both config and tracker
     * exist, and sets discountPercentage to the configured percentage only while DiscountUtils
     * reports the discount active, else empty. Returns the content for the header text, which may
     * be null.
     */
    private DiscountContent refreshDiscount() {
        discountPackages = DiscountUtils.getDiscountPackages();
        if (discountPackages != null) {
            if (analyticsTracker != null) {
                analyticsTracker.setUserProperty("abtest discount_packages_v2", GsonFactory.get().toJson(discountPackages));
            }
        }
        DiscountContent discountContent = DiscountUtils.getDiscountContent(this, discountPackages);
        discountPercentage = DiscountUtils.isDiscountActive() ? discountPackages.getPercentage() : "";
        return discountContent;
    }

    /**
     * true shows the plain title and hides the timer layout and renewal note; false does the
     * opposite. The title text is refreshed only when showing it and the active config has
     * non-empty text, otherwise the previous text stays.
     */
    private void updateTitleVisibility(boolean visible) {
        titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
        titleTimerLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            if (isPaywallTestB) {
                if (localizedContent != null && !StringUtils.isNullOrEmpty(localizedContent.getHeaderText())) {
                    titleText.setText(localizedContent.getHeaderText());
                }
            } else {
                if (proScreenModel != null && !StringUtils.isNullOrEmpty(proScreenModel.getTitle())) {
                    titleText.setText(proScreenModel.getTitle());
                }
            }
        }
        renewsAtOriginalPrice.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Null-safe hide of the payment options overlay.
     */
    public void closeMultiplePaymentOptionScreen() {
        if (paymentOptionsLayout != null) {
            paymentOptionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Null when no match map has been built or the product was not matched; ProductListAdapter
     * tolerates this, while ProductAdapter skips binding the row.
     */
    private PackageDetails getPackageDetails(ProductDetails product) {
        if (packageByProduct != null && !packageByProduct.isEmpty() && packageByProduct.containsKey(product)) {
            return packageByProduct.get(product);
        }
        return null;
    }

    /**
     * Passes the badge view but no layout, title or suffix, so a discount can change the badge but
     * highlightPlan does nothing.
     */
    private SpannableString buildPriceText(ProductDetails product, TextView textView) {
        return buildPriceText(product, textView, null, null, null);
    }

    /**
     * No discount: the price plus suffix. With a discount, when the product's special is priced
     * and its SKU is in discountPackages, the special's price is shown, struck through before the
     * introductory price when one exists, and the badge shows the saving and the plan is
     * highlighted. Example: price $9.99, intro $4.99, suffix Yearly gives struck $9.99, two
     * spaces, $4.99 Yearly. Otherwise the badge turns INVISIBLE and the plan is not highlighted.
     */
    private SpannableString buildPriceText(ProductDetails product, TextView popularIcon, RelativeLayout contentLayout,
                                           TextView titleText, String textSuffix) {
        if (StringUtils.isNullOrEmpty(discountPercentage)) {
            String composedPrice = getProductPrice(product);
            composedPrice = !StringUtils.isNullOrEmpty(textSuffix) ? composedPrice + textSuffix : composedPrice;
            return new SpannableString(composedPrice);
        }

        String composedPrice = getProductPrice(product);

        SkuPriceInfo skuPriceInfo = findSpecialSkuPriceInfo(product);
        String discountPackage = "";
        if (product.getPaymentOptions() != null) {
            discountPackage = product.getPaymentOptions().getGooglePlayStore();
        }

        // An empty string stands in for a missing SKU so containsPackage never receives null.
        boolean containsPackage = DiscountUtils.containsPackage(discountPackages,
                StringUtils.isNullOrEmpty(discountPackage) ? "" : discountPackage);

        boolean isDiscountActive = DiscountUtils.hasDiscountPackages(discountPackages);

        RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (skuPriceInfo != null && containsPackage) {
            SpannableStringBuilder priceBuilder = new SpannableStringBuilder();
            String price = skuPriceInfo.price;
            String introductoryPrice = skuPriceInfo.introductoryPrice;

            if (popularIcon != null && isDiscountActive) {
                // The word percent is stripped from the discount name before formatting; for
                // example 30percent becomes 30 in save_percent.
                popularIcon.setText(getString(R.string.save_percent, discountPercentage.replace("percent", "")));
                popularIcon.setVisibility(View.VISIBLE);
                highlightPlan(contentLayout, titleText, true);
            }

            if (!StringUtils.isNullOrEmpty(introductoryPrice)) {
                SpannableString spannableString1 = new SpannableString(price);
                StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                // The strikethrough covers the whole regular price, from index 0 to its length.
                spannableString1.setSpan(strikethroughSpan, 0, price.length(), 0);
                priceBuilder.append(spannableString1).append("  ").append(introductoryPrice);
            } else {
                priceBuilder.append(price);
            }
            if (!StringUtils.isNullOrEmpty(textSuffix)) {
                priceBuilder.append(textSuffix);
            }
            return new SpannableString(priceBuilder);
        }

        // INVISIBLE rather than GONE keeps the badge's space, so rows stay the same height whether
        // or not they are discounted.
        if (isDiscountActive && popularIcon != null) {
            popularIcon.setVisibility(View.INVISIBLE);
            highlightPlan(contentLayout, titleText, false);
        }
        composedPrice = !StringUtils.isNullOrEmpty(textSuffix) ? composedPrice + textSuffix : composedPrice;
        return new SpannableString(composedPrice);
    }

    /**
     * Returns the Google Play price info of the product's discount special, or null when no
     * details are loaded, no special matches, the special lacks a Google Play id, or that id has
     * no details. It does not check discountPackages; callers combine it with containsPackage.
     */
    private SkuPriceInfo findSpecialSkuPriceInfo(ProductDetails product) {
        if (product == null || ListUtils.isNullOrEmpty(skuDetailsList)) {
            return null;
        }

        Special special = findDiscountSpecial(product);
        if (special == null || special.getPaymentOptions() == null ||
                StringUtils.isNullOrEmpty(special.getPaymentOptions().getGooglePlayStore())) {
            return null;
        }

        for (SkuDetails skuDetails : skuDetailsList) {
            if (StringUtils.equals(skuDetails.getSku(), special.getPaymentOptions().getGooglePlayStore())) {
                return new SkuPriceInfo(skuDetails.getPrice(), skuDetails.getIntroductoryPrice(), skuDetails.getSku());
            }
        }
        return null;
    }

    /**
     * Returns the first special whose name equals discountPercentage ignoring case; null when no
     * discount is active or the product has no specials.
     */
    private Special findDiscountSpecial(ProductDetails product) {
        if (!StringUtils.isNullOrEmpty(discountPercentage) && product != null && product.getSpecial() != null && !product.getSpecial().isEmpty()) {
            List<Special> specials = product.getSpecial();
            for (Special special : specials) {
                if (special.getName().equalsIgnoreCase(discountPercentage)) {
                    return special;
                }
            }

        }
        return null;
    }

    /**
     * Looks up any SKU, used for one-time offer packages; null for an empty SKU, unloaded details
     * or no match.
     */
    private SkuPriceInfo findSkuPriceInfo(String sku) {
        if (StringUtils.isNullOrEmpty(sku) ||
                ListUtils.isNullOrEmpty(skuDetailsList)) {
            return null;
        }

        for (SkuDetails skuDetails : skuDetailsList) {
            if (StringUtils.equals(skuDetails.getSku(), sku)) {
                return new SkuPriceInfo(skuDetails.getPrice(), skuDetails.getIntroductoryPrice(), skuDetails.getSku());
            }
        }
        return null;
    }

    /**
     * Read-modify-write of the stored tracker: the offer package's count goes up by one (absent
     * counts as 0, so the first show stores 1) and a new tracker with the same exit count is
     * saved. Does nothing without prefs or a stored tracker.
     */
    private void incrementOfferShownCount(OneTimeOffer offer) {
        if (GlobalContext.get(GlobalContext.PREFS) != null) {
            Preference prefs = (Preference) GlobalContext.get(GlobalContext.PREFS);
            OneTimeOfferTracker tracker = prefs.getOneTimeOfferTracker();

            //Increment the offer count shown
            if (tracker != null) {
                Map<String, Integer> countMap = tracker.getOfferShownCount();
                if (countMap == null) {
                    countMap = new HashMap<>();
                }
                int shownCount = (countMap.containsKey(offer.getOfferPackage())) ? countMap.get(offer.getOfferPackage()) : 0;
                countMap.put(offer.getOfferPackage(), shownCount + 1);
                //Update
                tracker = new OneTimeOfferTracker(tracker.getExitCount(), countMap);
                prefs.updateOneTimeOfferTracker(tracker);
            }
        }
    }

    /**
     * Counts the offer as shown before rendering, fills each text with an empty string when
     * missing and builds the price line like buildPriceText, struck regular price then
     * introductory price, followed by a space and the under-button text. skuPriceInfo must be
     * non-null; onBackPressed checks that before calling.
     */
    private void showOneTimeOffer(final OneTimeOffer offer, String key, int exitCount, final OneTimeOfferText oneTimeText, SkuPriceInfo skuPriceInfo) {
        //Increment the offer count shown
        incrementOfferShownCount(offer);
        //Show the one-time offer UI.
        TextView title = (TextView) findViewById(R.id.onetime_offer_title_text);
        TextView subTitle = (TextView) findViewById(R.id.onetime_offer_sub_title_text);
        TextView benefit = (TextView) findViewById(R.id.onetime_offer_benefit_text);
        TextView buttonText = (TextView) findViewById(R.id.onetime_offer_button_text);
        TextView buttonUnderText = (TextView) findViewById(R.id.onetime_offer_button_under_text);
        TextView skipText = (TextView) findViewById(R.id.onetime_offer_skip_text);

        //Skipping the offer closes the screen
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip logs Cancel and closes the screen outright rather than returning to the
                // plans.
                logOneTimeOfferEvent(offer, oneTimeText, key, exitCount, "Cancel");
                finish();
            }
        });

        title.setText(StringUtils.isNullOrEmpty(oneTimeText.getTitleText()) ? "" : oneTimeText.getTitleText());
        subTitle.setText(StringUtils.isNullOrEmpty(oneTimeText.getSubTitleText()) ? "" : oneTimeText.getSubTitleText());
        benefit.setText(StringUtils.isNullOrEmpty(oneTimeText.getBenefitText()) ? "" : oneTimeText.getBenefitText());
        buttonText.setText(StringUtils.isNullOrEmpty(oneTimeText.getButtonText()) ? "" : oneTimeText.getButtonText());

        String buttonUnderTxt = StringUtils.isNullOrEmpty(oneTimeText.getButtonUnderText()) ? "" : oneTimeText.getButtonUnderText();

        SpannableStringBuilder priceBuilder = new SpannableStringBuilder();
        String price = skuPriceInfo.price;
        String introductoryPrice = skuPriceInfo.introductoryPrice;
        if (!StringUtils.isNullOrEmpty(introductoryPrice)) {
            SpannableString spannableString1 = new SpannableString(price);
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            spannableString1.setSpan(strikethroughSpan, 0, price.length(), 0);
            priceBuilder.append(spannableString1).append("  ").append(introductoryPrice);
        } else {
            priceBuilder.append(price);
        }
        priceBuilder.append(" ").append(buttonUnderTxt);
        SpannableString ss2 = new SpannableString(priceBuilder);
        buttonUnderText.setText(ss2);
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.onetime_offer_button_layout);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOneTimeOfferEvent(offer, oneTimeText, key, exitCount, "Continue");
                // Continue buys the offer package directly through Google Play, bypassing the
                // payment options overlay.
                googlePlayHelper.clickButtonBuy(offer.getOfferPackage(), offer.getPackageTitle());
            }
        });
        oneTimeOfferLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Highlighted plans get the highlighted backgrounds and a 40 dp top margin; others get white
     * backgrounds and no margin. New MATCH_PARENT params replace the layout's params each time.
     * Does nothing when either view is null, as in the list-adapter and overlay price calls.
     */
    private void highlightPlan(RelativeLayout contentLayout, TextView titleText, boolean highlight) {
        if (contentLayout != null && titleText != null) {
            RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayout.setBackgroundResource(highlight ? R.drawable.paywall_test_b_highlighted_item_bg :
                    R.drawable.paywall_test_b_white_item_bg);
            int topMargin = highlight ? (int) ViewUtils.convertDpToPixel(40, this) : 0;
            itemLayoutParams.setMargins(0, topMargin, 0, 0);
            contentLayout.setLayoutParams(itemLayoutParams);
            titleText.setBackgroundResource(highlight ? R.drawable.paywall_test_b_plan_title_highlighted_bg :
                    R.drawable.paywall_test_b_plan_title_bg);
        }
    }

    /**
     * Fires once per instance; with no tracker it returns before setting the flag, so a later call
     * can still log. Non-empty packages are numbered from 1 skipping empties: a, empty, b gives
     * Package1 a and Package2 b. Benefit keys take list positions one to three, and From comes
     * from the from.screen intent extra.
     */
    private void logUpgradeScreenShown(List<String> packages, List<String> benefitLines,
                                       String title, String imageUrl, String termsText) {
        if (analyticsTracker == null || upgradeScreenLogged) {
            return;
        }
        upgradeScreenLogged = true;
        Map<String, Object> properties = new HashMap<>();
        String source = getIntent().getStringExtra("from.screen");
        if (!StringUtils.isNullOrEmpty(source)) {
            properties.put("From", source);
        }
        if (!ListUtils.isNullOrEmpty(packages)) {
            int index = 1;
            for (String pack : packages) {
                if (!StringUtils.isNullOrEmpty(pack)) {
                    properties.put("Package" + index, pack);
                    index++;
                }
            }
        }
        if (!StringUtils.isNullOrEmpty(title)) {
            properties.put("Title Text", title);
        }
        if (!ListUtils.isNullOrEmpty(benefitLines)) {
            properties.put("Benefit1 Text", benefitLines.get(0));
            if (benefitLines.size() > 1) {
                properties.put("Benefit2 Text", benefitLines.get(1));
            }
            if (benefitLines.size() > 2) {
                properties.put("Benefit3 text", benefitLines.get(2));
            }
        }
        if (!StringUtils.isNullOrEmpty(imageUrl)) {
            properties.put("Background URL", imageUrl);
        }
        if (!StringUtils.isNullOrEmpty(termsText)) {
            properties.put("Terms", termsText);
        }
        analyticsTracker.recordEventWithParams(AnalyticsEvent.UPGRADE_SCREEN_SHOWN, properties);
    }

    /**
     * Reads the tracker from GlobalContext each time instead of the field; returns when tracker,
     * offer or texts are null. The exit count from the offer holder is logged as the payment
     * screen count.
     */
    private void logOneTimeOfferEvent(OneTimeOffer offer, OneTimeOfferText oneTimeText, String key,
                                      int paymentScreenCount, String buttonPressed) {
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) == null || offer == null || oneTimeText == null) {
            return;
        }

        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        Map<String, Object> properties = new HashMap<>();
        properties.put("From", getScreenIdentifier());
        if (!StringUtils.isNullOrEmpty(key)) {
            properties.put("ID", key);
        }

        if (!StringUtils.isNullOrEmpty(offer.getOfferPackage())) {
            properties.put("Link", offer.getOfferPackage());
        }

        if (!StringUtils.isNullOrEmpty(buttonPressed)) {
            properties.put("Button Pressed", buttonPressed);
        }

        if (!StringUtils.isNullOrEmpty(oneTimeText.getTitleText())) {
            properties.put("Title", oneTimeText.getTitleText());
        }

        if (!StringUtils.isNullOrEmpty(oneTimeText.getSubTitleText())) {
            properties.put("Subtitle Text", oneTimeText.getSubTitleText());
        }

        if (!StringUtils.isNullOrEmpty(oneTimeText.getButtonText())) {
            properties.put("Button Text", oneTimeText.getButtonText());
        }

        if (!StringUtils.isNullOrEmpty(oneTimeText.getBenefitText())) {
            properties.put("Benefit Text", oneTimeText.getBenefitText());
        }

        if (!StringUtils.isNullOrEmpty(oneTimeText.getBenefitText())) {
            properties.put("Benefit Text", oneTimeText.getBenefitText());
        }

        properties.put("Payment Screen Count", paymentScreenCount);
        tracker.recordEventWithParams(AnalyticsEvent.UPGRADE_TO_PRO_POPUP_SHOWN, properties);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The retry dialog appears only when a loader was showing; background refreshes pass a null
     * dialog, so their failures are silent and the cached list stays.
     */
    private void dismissProgressAndRetry(CustomProgressDialog progressDialog) {
        if (isActivityClosed()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            showFetchFailedDialog();
        }
    }

    /**
     * Requests the catalog, adding discountPercentage as an argument when non-empty. On success it
     * stores the list in prefs, re-renders with scroll equal to showLoader and forceFetch true so
     * Google Play prices refresh, and sets the title from the first product. Offline, only a
     * loader-backed fetch shows the retry dialog.
     */
    private void fetchProducts(boolean showLoader) {
        if (NetworkUtils.isNetworkAvailable(showLoader)) {

            CustomProgressDialog dialog = null;
            if (showLoader) {
                dialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.fetching_purchase_items));
            }
            if (dialog != null) {
                dialog.setCancelable(false);
                dialog.show();
            }
            final CustomProgressDialog dialogRef = dialog;
            UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterface();
            Call<List<ProductDetails>> call = StringUtils.isNullOrEmpty(discountPercentage) ?
                    userServerInterface.getCatalog("us.brinonex.elsa") :
                    userServerInterface.getCatalog("us.brinonex.elsa", discountPercentage);
            call.enqueue(new CustomCallback<List<ProductDetails>>() {
                @Override
                public void response(Call<List<ProductDetails>> call, Response<List<ProductDetails>> response) {
                    if (response.isSuccessful()) {
                        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
                        if (prefs != null) {
                            // The cache is saved before the closed check, so a response arriving
                            // after the screen closed still updates it.
                            prefs.updateProductList(response.body());
                        }
                        List<ProductDetails> products = response.body();
                        if (isActivityClosed()) {
                            return;
                        }
                        populateProducts(products, showLoader, true);
                        if (dialogRef != null && dialogRef.isShowing()) {
                            dialogRef.cancel();
                        }
                        Special discountSpecial = null;
                        if (products != null && !products.isEmpty()) {
                            ProductDetails details1 = products.get(0);
                            discountSpecial = findDiscountSpecial(details1);
                        }
                        // Plain title unless a discount is active and the first product has its
                        // special; for example an active discount with no matching special shows
                        // the title.
                        updateTitleVisibility(StringUtils.isNullOrEmpty(discountPercentage) || discountSpecial == null);
                    } else {
                        dismissProgressAndRetry(dialogRef);
                    }
                }

                @Override
                public void failure(Call<List<ProductDetails>> call, Throwable t) {
                    dismissProgressAndRetry(dialogRef);
                }
            });
        } else if (showLoader) {
            showFetchFailedDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing helper and stops the countdown so onTick and onFinish no longer run
        // on a destroyed screen.
        if (googlePlayHelper != null) {
            googlePlayHelper.onDestroy();
        }
        cancelCountdown();
        super.onDestroy();
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public String getScreenIdentifier() {
        return "Unlock Acme Pro Screen";
    }

    /**
     * Back is handled in priority order: close the COD screen, hide the payment overlay, leave if
     * an offer is already shown, otherwise try to show a one-time offer for displayedSkus. It
     * leaves when there is no offer, no offer text or no Google Play price for the offer package.
     * The close icon routes here, so it follows the same rules.
     */
    @Override
    public void onBackPressed() {
        if (codHelper != null && codHelper.isCodScreenVisible()) {
            codHelper.closeCodScreen(false);
        } else if (paymentOptionsLayout.getVisibility() == View.VISIBLE) {
            paymentOptionsLayout.setVisibility(View.GONE);
        } else if (oneTimeOfferLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            final OneTimeOfferHelper.OneTimeOfferHolder oneTimeOfferHolder = oneTimeOfferHelper.getOneTimeOffer(displayedSkus);
            OneTimeOffer oneTimeOffer = (oneTimeOfferHolder != null) ? oneTimeOfferHolder.getOffer() : null;
            if (oneTimeOffer == null) {
                super.onBackPressed();
            } else {
                OneTimeOfferText oneTimeText = oneTimeOfferHelper.getOneTimeOfferTexts(oneTimeOffer);
                SkuPriceInfo skuPriceInfo = findSkuPriceInfo(oneTimeOffer.getOfferPackage());
                if (oneTimeText == null || skuPriceInfo == null) {
                    super.onBackPressed();
                } else {
                    showOneTimeOffer(oneTimeOffer, oneTimeOfferHolder.getKey(), oneTimeOfferHolder.getExitCount(), oneTimeText, skuPriceInfo);
                }
            }
        }
    }

    /**
     * Promo purchase takes the subscription check only when duplicate payments are blocked;
     * restore goes to googlePlayHelper; close behaves like back.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvPromoPurchase:
                if (hasDuplicatePayment) {
                    checkVoucherRedeem();
                } else {
                    PromoCodeDialog purchaseVoucherHelper = new PromoCodeDialog(this);
                    purchaseVoucherHelper.showRedeemDialog(promoPurchaseButton);
                }
                break;

            case R.id.tvRestorePurchase:
                if (googlePlayHelper != null) {
                    googlePlayHelper.doRestore(false);
                }
                break;

            case R.id.close_icon:
                onBackPressed();
                break;

            default:
                //Do Nothing
                break;
        }
    }

    /**
     * Assumes scrollView is set; populateProducts only posts this after checking it for null.
     */
    public void scrollToTop() {
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Immutable snapshot of one SkuDetails entry: formatted price, introductory price (may be
     * empty) and SKU. Instances come only from skuDetailsList lookups.
     */
    private static final class SkuPriceInfo {
        private final String price;
        private final String introductoryPrice;
        private final String sku;

        private SkuPriceInfo(String price, String introductoryPrice, String sku) {
            this.price = price;
            this.introductoryPrice = introductoryPrice;
            this.sku = sku;
        }
    }

    /**
     * Test B rows: a title from the package config or the product, a banner badge and a price with
     * the package's suffix.
     */
    final class ProductAdapter extends ArrayAdapter<ProductDetails> {
        private final List<ProductDetails> products;

        ProductAdapter(Context context, int resource, List<ProductDetails> products) {
            super(context, resource, products);

            this.products = products;
        }

        /**
         * Tapping a row runs the subscription check first when duplicate payments are blocked.
         */
        public void onProductClicked(ProductDetails product, View v) {
            if (hasDuplicatePayment) {
                checkSubscriptionThenPay(product);
            } else {
                showPaymentOptions(product);
            }
        }

        /**
         * Reuses rows through the ProductViewHolder tag. A row without a matched package is
         * returned without binding. The badge is set from the banner text, shown only without a
         * discount, then buildPriceText may overwrite badge and highlight when the discounted
         * price applies, so the order of these calls matters.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ProductViewHolder productViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(UnlockElsaProScreen.this).
                        inflate(R.layout.paywall_test_b_item_layout, parent, false);
                productViewHolder = new ProductViewHolder();
                productViewHolder.title = (TextView) convertView.findViewById(R.id.product_title);
                productViewHolder.price = (TextView) convertView.findViewById(R.id.price);
                productViewHolder.popularIcon = (TextView) convertView.findViewById(R.id.popular_icon);
                productViewHolder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.content_layout);
                convertView.setTag(productViewHolder);
            } else {
                productViewHolder = (ProductViewHolder) convertView.getTag();
            }
            final ProductDetails product = products.get(position);
            final PackageDetails packageDetails = getPackageDetails(product);
            if (product == null || packageDetails == null) {
                return convertView;
            }
            String productName = StringUtils.isNullOrEmpty(packageDetails.getTitleText()) ? product.getTitle() : packageDetails.getTitleText();
            productViewHolder.title.setText(productName);
            String bannerText = "";
            if (StringUtils.isNullOrEmpty(discountPercentage) && !StringUtils.isNullOrEmpty(packageDetails.getBannerText())) {
                bannerText = packageDetails.getBannerText();
            }

            productViewHolder.popularIcon.setText(bannerText);
            int popularIconVisibility = StringUtils.isNullOrEmpty(bannerText) ? View.INVISIBLE : View.VISIBLE;
            productViewHolder.popularIcon.setVisibility(popularIconVisibility);
            highlightPlan(productViewHolder.contentLayout, productViewHolder.title, !StringUtils.isNullOrEmpty(bannerText));
            productViewHolder.price.setText(buildPriceText(product, productViewHolder.popularIcon,
                    productViewHolder.contentLayout, productViewHolder.title, packageDetails.getPriceSuffix()));
            convertView.setOnClickListener(v -> onProductClicked(product, v));
            return convertView;
        }

        private final class ProductViewHolder {
            TextView title;
            TextView price;
            TextView popularIcon;
            RelativeLayout contentLayout;

        }
    }

    /**
     * Default paywall rows; unlike ProductAdapter, a product without a matched package is still
     * shown using its own title and description.
     */
    private final class ProductListAdapter extends ArrayAdapter<ProductDetails> {
        private final List<ProductDetails> products;

        ProductListAdapter(Context context, int resource, List<ProductDetails> products) {
            super(context, resource, products);

            this.products = products;
        }

        /**
         * Reuses rows through the ProductListViewHolder tag and binds title, banner, price and
         * description; the price call may replace the banner with the discount badge.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ProductListViewHolder productViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(UnlockElsaProScreen.this).
                        inflate(R.layout.product_list_item_v2, parent, false);
                productViewHolder = new ProductListViewHolder();
                productViewHolder.title = (TextView) convertView.findViewById(R.id.product_title);
                productViewHolder.price = (TextView) convertView.findViewById(R.id.price);
                productViewHolder.description = (TextView) convertView.findViewById(R.id.product_description);
                productViewHolder.popularIcon = (TextView) convertView.findViewById(R.id.popular_icon);
                convertView.setTag(productViewHolder);
            } else {
                productViewHolder = (ProductListViewHolder) convertView.getTag();
            }
            final ProductDetails product = products.get(position);
            final PackageDetails packageDetails = getPackageDetails(product);
            if (product == null) {
                return convertView;
            }

            String productName = (packageDetails == null || StringUtils.isNullOrEmpty(packageDetails.getTitleText())) ?
                    product.getTitle() : packageDetails.getTitleText();
            productViewHolder.title.setText(productName);
            String bannerText = "";
            if (StringUtils.isNullOrEmpty(discountPercentage) &&
                    (packageDetails != null && !StringUtils.isNullOrEmpty(packageDetails.getBannerText()))) {
                bannerText = packageDetails.getBannerText();
            }
            // Visibility is set before the text, both from the same banner string, so an empty
            // banner leaves the badge INVISIBLE.
            productViewHolder.popularIcon.setVisibility(!StringUtils.isNullOrEmpty(bannerText) ? View.VISIBLE : View.INVISIBLE);
            productViewHolder.popularIcon.setText(bannerText);
            productViewHolder.price.setText(buildPriceText(product, productViewHolder.popularIcon));
            String description = product.getDescription();
            if (packageDetails != null && !StringUtils.isNullOrEmpty(packageDetails.getDescriptionText())) {
                description = packageDetails.getDescriptionText();
            }
            productViewHolder.description.setText(description);
            // The description row collapses when both package and product descriptions are empty.
            productViewHolder.description.setVisibility(StringUtils.isNullOrEmpty(description) ? View.GONE : View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasDuplicatePayment) {
                        checkSubscriptionThenPay(product);
                    } else {
                        showPaymentOptions(product);
                    }
                }
            });
            return convertView;
        }

        private final class ProductListViewHolder {
            TextView title;
            TextView price;
            TextView description;
            TextView popularIcon;
        }
    }

    /**
     * Lists the product's payment modes in the options overlay; tapping a row starts payment for
     * the product captured at construction with that mode.
     */
    private final class PaymentModeAdapter extends ArrayAdapter<PaymentMode> {
        private final List<PaymentMode> paymentModes;
        private final ProductDetails product;

        PaymentModeAdapter(Context context, int resource, List<PaymentMode> paymentModes, ProductDetails product) {
            super(context, resource, paymentModes);

            this.paymentModes = paymentModes;
            this.product = product;
        }

        /**
         * The renewal note shows only on the Google Play row; a null mode is returned without
         * binding.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            PaymentModeViewHolder paymentModeViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(UnlockElsaProScreen.this).inflate(R.layout.payment_mode_list, parent, false);
                paymentModeViewHolder = new PaymentModeViewHolder();
                paymentModeViewHolder.paymentModeText = (TextView) convertView.findViewById(R.id.payment_mode);
                paymentModeViewHolder.renewsText = (TextView) convertView.findViewById(R.id.renews_at_original_price);
                ImageView selectionIcon = (ImageView) convertView.findViewById(R.id.selection_arrow);
                convertView.setTag(paymentModeViewHolder);
            } else {
                paymentModeViewHolder = (PaymentModeViewHolder) convertView.getTag();
            }
            final PaymentMode mode = paymentModes.get(position);

            if (mode == null) {
                return convertView;
            }
            paymentModeViewHolder.renewsText.setVisibility(mode == PaymentMode.GOOGLE_PLAY ? View.VISIBLE : View.GONE);
            paymentModeViewHolder.paymentModeText.setText(getString(mode.getStringResId()));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOuterScreen().startPayment(product, mode);
                }
            });
            return convertView;
        }

        /**
         * Gives the row listener a named reference to the enclosing screen for startPayment.
         */
        private UnlockElsaProScreen getOuterScreen() {
            return UnlockElsaProScreen.this;
        }

        private final class PaymentModeViewHolder {
            TextView paymentModeText;
            TextView renewsText;
        }
    }
}
