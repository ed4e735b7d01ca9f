/*
 * Builds and shows the get-Pro dialog and handles its buttons. The type fixed at construction
 * picks the remote config entry whose per-language list supplies the texts. Both show methods
 * resolve one GetProPopUpModel and pass it to show, which fills a fresh Dialog, wires the unlock,
 * close and back-key handlers and records a shown event. The package-private on* methods each
 * cancel the dialog; all but the back key record a button press, unlock and package open the Pro
 * screen and report onNext, and close and back report onCancel, when a listener was given. The
 * dialog field holds at most one dialog: show cancels any earlier one and cancel always clears it.
 */
package us.brinonex.elsa.screens.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.model.GetProPopUpModel;
import us.brinonex.elsa.firebase.model.Key1Package;
import us.brinonex.elsa.firebase.model.Key1V3PopupModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

/**
 * The "unlock ELSA Pro" popup. Its texts come from the remote config entry of the popup type, or
 * from the built-in defaults. The unlock button opens the Pro screen; closing it reports a cancel.
 */
public class PopupConfirmUnlockPro {

    public enum TYPE {
        NORMAL,
        FINISH_1_FREE_LESSON,
        FINISH_ALL_FREE_LESSON
    }

    public interface ButtonPressListener {
        void onNext();

        void onCancel();
    }

    private final ScreenBase screen;
    private final AnalyticsTracker analyticsTracker;
    private final String screenId;
    private final ButtonPressListener listener;
    private final TYPE type;
    private Dialog dialog;

    public PopupConfirmUnlockPro(ScreenBase screen, AnalyticsTracker analyticsTracker, String screenId, TYPE type) {
        this(screen, analyticsTracker, screenId, null, type);
    }

    public PopupConfirmUnlockPro(ScreenBase screen, AnalyticsTracker analyticsTracker, String screenId,
                                 ButtonPressListener listener, TYPE type) {
        this.screen = screen;
        this.analyticsTracker = analyticsTracker;
        this.screenId = screenId;
        this.listener = listener;
        // A null type becomes NORMAL, so the switch in getRemoteConfigKey and type.name() in the
        // shown event never meet null.
        this.type = type != null ? type : TYPE.NORMAL;
    }

    private String getRemoteConfigKey() {
        switch (type) {
            case FINISH_1_FREE_LESSON:
                return RemoteConfigKeys.GET_PRO_KEY2_INFO;
            case FINISH_ALL_FREE_LESSON:
                return RemoteConfigKeys.GET_PRO_KEY3_INFO;
            default:
                return RemoteConfigKeys.GET_PRO_POPUP_TITLE_BUTTON_V1;
        }
    }

    private GetProPopUpModel getPopupModel() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String key = getRemoteConfigKey();
        // With no remote config registered the JSON is null, which sends the lookup to the type's
        // defaults.
        return getPopupModel(key, config != null ? config.getString(key) : null);
    }

    /** The entry of a popup list (JSON) for the app's language, else the English one, else the type's defaults. */
    private GetProPopUpModel getPopupModel(String key, String json) {
        if (!StringUtils.isNullOrEmpty(json)) {
            // The result is checked by type next, so a null or any other non-array result falls
            // through to the defaults.
            Object models = GsonFactory.fromJson(key, json, GetProPopUpModel[].class);
            if (models instanceof GetProPopUpModel[]) {
                String lang = LocaleHelper.getLanguage(screen);
                GetProPopUpModel english = null;
                // An exact language match returns at once; English is only a fallback, and a later
                // English entry replaces an earlier one. Example: entries [en, vi] with app
                // language vi return vi; with fr the loop ends and en is returned; with de and
                // only [fr] the defaults are used.
                for (GetProPopUpModel model : (GetProPopUpModel[]) models) {
                    if (model == null) continue;
                    if (StringUtils.equals(model.getLanguage(), lang)) {
                        return model;
                    }
                    if (StringUtils.equals(model.getLanguage(), "en")) {
                        english = model;
                    }
                }
                if (english != null) {
                    return english;
                }
            }
        }
        return GetProPopUpModel.getDefault(screen, type);
    }

    public void showConfirmUnlockPro() {
        GetProPopUpModel model = getPopupModel();
        // The description is shown when set; a null or empty one falls back to the subtitle.
        show(model.getTitle(), StringUtils.isNullOrEmpty(model.getDescription()) ? model.getSubtitle() : model.getDescription(),
                model, screenId);
    }

    /**
     * A discount push hands its own popup list (get_pro_popup_info) and its campaign id; the
     * campaign names the push and is not shown.
     */
    public void showKey1ConfirmUnlockPro(String popupJson, String campaign, String source) {
        // Without a pushed list the normal config entry for the type is used; a pushed list is
        // parsed under the Android popup-info key and goes through the same language choice.
        // Unlike showConfirmUnlockPro, the message here is always the subtitle, and the source is
        // the one given rather than screenId.
        GetProPopUpModel model = StringUtils.isNullOrEmpty(popupJson) ? getPopupModel()
                : getPopupModel(RemoteConfigKeys.GET_PRO_POPUP_INFO_ANDROID, popupJson);
        show(model.getTitle(), model.getSubtitle(), model, source);
    }

    private void show(String title, String message, GetProPopUpModel model, String source) {
        // Nothing is built or recorded once the activity is closed.
        if (screen.isActivityClosed()) {
            return;
        }
        // Any dialog from an earlier call is cancelled first, so only one is held in the field.
        cancel();
        dialog = new Dialog(screen, R.style.Password_Dialog_No_Border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(screen, R.layout.popup_confirm_unlock_pro, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        TextView messageView = view.findViewById(R.id.tv_message);
        messageView.setText(message);
        // An empty message hides its view instead of leaving a blank line.
        messageView.setVisibility(StringUtils.isNullOrEmpty(message) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_benefit_1)).setText(model.getBenefit1());
        ((TextView) view.findViewById(R.id.tv_benefit_2)).setText(model.getBenefit2());
        TextView unlockButton = view.findViewById(R.id.tv_unlock_pro);
        unlockButton.setText(StringUtils.isNullOrEmpty(model.getButtonText())
                ? screen.getString(R.string.upgrade_to_pro_popup_button_text) : model.getButtonText());
        TextView underText = view.findViewById(R.id.tv_button_under_text);
        underText.setText(model.getButtonUnderText());
        underText.setVisibility(StringUtils.isNullOrEmpty(model.getButtonUnderText()) ? View.GONE : View.VISIBLE);
        ImageView background = view.findViewById(R.id.iv_background);
        // Without a URL no image is loaded and the layout's own background stays.
        if (!StringUtils.isNullOrEmpty(model.getBackgroundUrl())) {
            Glide.with(screen).load(model.getBackgroundUrl()).into(background);
        }

        String eventName = AnalyticsEvent.UPGRADE_TO_PRO_POPUP_SHOWN.name();
        // Both handlers get the shown event's name, screenId as the screen, and the source from
        // the caller.
        unlockButton.setOnClickListener(new ConfirmUnlockProClickListener(this, eventName, screenId, source, (Key1V3PopupModel) null));
        view.findViewById(R.id.iv_close).setOnClickListener(new UnlockProPopupClickListener(this, eventName, screenId, source, (Key1V3PopupModel) null));

        dialog.setContentView(view);
        // Back stays enabled but outside taps do not close the dialog. The back key's release is
        // taken by onDialogKey, which also reports onCancel.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new ConfirmUnlockProKeyListener(this));
        dialog.show();

        // Example params: Screen = screenId, Source only when non-empty, and Type = NORMAL for a
        // default popup.
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Screen", screenId);
            if (!StringUtils.isNullOrEmpty(source)) {
                params.put("Source", source);
            }
            params.put("Type", type.name());
            analyticsTracker.recordEventWithParams(AnalyticsEvent.UPGRADE_TO_PRO_POPUP_SHOWN, params);
        }
    }

    private void trackButton(String screenName, String source, String button) {
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Screen", screenName);
            if (!StringUtils.isNullOrEmpty(source)) {
                params.put("Source", source);
            }
            params.put("Button Pressed", button);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.GET_ELSA_PRO_BUTTON_PRESS, params);
        }
    }

    private void openUnlockProScreen(String fromScreen) {
        Intent intent = new Intent(screen, UnlockElsaProScreen.class);
        // The screen name travels to the Pro screen in the "from.screen" extra.
        intent.putExtra("from.screen", fromScreen);
        screen.startActivity(intent);
    }

    void onConfirmUnlockProClick(String eventName, String screenName, String source, Key1V3PopupModel popupModel, View view) {
        trackButton(screenName, source, "Unlock");
        // The popup is cancelled before the Pro screen starts and before onNext.
        cancel();
        openUnlockProScreen(screenName);
        if (listener != null) {
            listener.onNext();
        }
    }

    void onUnlockProPopupClick(String eventName, String screenName, String source, Key1V3PopupModel popupModel, View view) {
        trackButton(screenName, source, "Close");
        cancel();
        if (listener != null) {
            listener.onCancel();
        }
    }

    void onUnlockPackageClick(Key1Package unlockPackage, String productId, TextView priceView, String currency,
                              String sourceName, View view) {
        // Recorded as the product id, or as "Package" when the package has none.
        trackButton(screenId, sourceName, StringUtils.isNullOrEmpty(productId) ? "Package" : productId);
        cancel();
        openUnlockProScreen(screenId);
        if (listener != null) {
            listener.onNext();
        }
    }

    boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Only the release of back acts, and returning true consumes it. The press and every other
        // key return false and go on to the dialog's own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            cancel();
            if (listener != null) {
                listener.onCancel();
            }
            return true;
        }
        return false;
    }

    public void cancel() {
        // The dialog is cancelled only while it shows and the activity is open. The field is
        // cleared either way, so isShowing is false afterwards and the next show starts from
        // scratch.
        if (dialog != null && dialog.isShowing() && !screen.isActivityClosed()) {
            dialog.cancel();
        }
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
