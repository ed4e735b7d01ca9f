/*
 * Runs the after-lesson check for the store-rating popup and, when the check passes, the popup
 * itself. checkForStarRating reads its settings from remote config, counts the lesson in shared
 * preferences, and tests the schedule, score, last-shown day, earlier rating and Pro condition;
 * when any test fails it reports completion at once. showRatingPopup stores the show before
 * building the dialog. A submitted rating is stored and sends the user either to the store or to
 * the feedback popup, and completion is reported from the dismiss listener.
 */
package us.brinonex.elsa.screens.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.R;
import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.model.RatingContent;
import us.brinonex.elsa.firebase.model.StarRatingModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.StoreRatingPopupStatus;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.settings.SettingsAndSharingDialogHelper;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

/**
 * After a lesson, asks for a store rating when the "flag_store_rating_popup" config says so: from
 * its initial lesson count on, every "mod" lessons, for a good enough score, at most once a day,
 * until the user rated.
 * The listener always hears back once the check (and any popup) is over.
 */
public class StoreRatingPopupHandler {
    private static final String LESSON_COUNT_KEY = "store.rating.lesson.count";

    private final ScreenBase screen;
    private final Preference preference;

    public StoreRatingPopupHandler(ScreenBase screen, Preference preference) {
        this.screen = screen;
        this.preference = preference;
    }

    public interface StarRatingListener {
        void onCheckComplete();
    }

    private StarRatingModel getModel() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String json = config != null ? config.getString(RemoteConfigKeys.FLAG_STORE_RATING_POPUP) : null;
        // No config entry, or an empty one, disables the popup.
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }
        Object model = GsonFactory.fromJson(RemoteConfigKeys.FLAG_STORE_RATING_POPUP, json, StarRatingModel.class);
        return model instanceof StarRatingModel ? (StarRatingModel) model : null;
    }

    public void checkForStarRating(int score, final StarRatingListener listener) {
        StarRatingModel model = getModel();
        // This early path returns before the lesson counter is touched, so lessons played without
        // a config are not counted.
        if (preference == null || model == null || screen.isActivityClosed()) {
            complete(listener);
            return;
        }
        // Every call past the guard counts, whether or not the popup then shows.
        int lessonCount = preference.getPrefs().getInt(LESSON_COUNT_KEY, 0) + 1;
        preference.getPrefs().edit().putInt(LESSON_COUNT_KEY, lessonCount).apply();

        int initialLesson = model.getInitialLesson() != null ? model.getInitialLesson() : 0;
        int initialScore = model.getInitialScore() != null ? model.getInitialScore() : 0;
        // A missing mod becomes -1, which turns off repeats. Missing lesson and score limits
        // become 0, and a missing proOnly becomes false.
        int mod = model.getMod() != null ? model.getMod() : -1;
        boolean proOnly = model.isProOnly() != null && model.isProOnly();
        // Example: initial lesson 3 with mod 5 matches at lessons 3, 8 and 13, but not at 4 to 7.
        // With mod 0 or missing, only lesson 3 matches. With initial lesson 0 and mod 5 the first
        // match is lesson 5, since the count starts at 1.
        boolean lessonMatches = lessonCount == initialLesson
                || (mod > 0 && lessonCount > initialLesson && (lessonCount - initialLesson) % mod == 0);
        // Any stored rating above 0 stops all further prompts.
        boolean alreadyRated = preference.getStarRattingFeedback() > 0;
        StoreRatingPopupStatus status = preference.getStoreRatingStatus();
        boolean shownToday = status != null && DateUtils.isSameDay(status.getLastShownTimeMillis(), System.currentTimeMillis());

        if (!alreadyRated && !shownToday && lessonMatches && score >= initialScore && (!proOnly || SubscriptionUtils.isElsaPro())) {
            showRatingPopup(model, listener);
        } else {
            complete(listener);
        }
    }

    private RatingContent findContent(StarRatingModel model) {
        if (model.getRatingContent() == null) {
            return null;
        }
        String lang = LocaleHelper.getLanguage(screen);
        RatingContent english = null;
        for (RatingContent content : model.getRatingContent()) {
            if (content == null) continue;
            if (StringUtils.equals(content.getLanguage(), lang)) return content;
            if (StringUtils.equals(content.getLanguage(), "en")) english = content;
        }
        // Null when neither the app language nor English has an entry; the layout's own texts then
        // stay.
        return english;
    }

    private void showRatingPopup(StarRatingModel model, final StarRatingListener listener) {
        // The show is stored before the dialog appears, so closing it at once still counts for the
        // once-a-day rule.
        StoreRatingPopupStatus status = preference.getStoreRatingStatus();
        preference.updateStoreRatingStatus(new StoreRatingPopupStatus((status != null ? status.getShownCount() : 0) + 1,
                System.currentTimeMillis()));
        final Dialog dialog = new Dialog(screen, R.style.Password_Dialog_No_Border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(screen, R.layout.store_rating_popup, null);
        RatingContent content = findContent(model);
        TextView title = view.findViewById(R.id.tv_title);
        TextView message = view.findViewById(R.id.tv_message);
        TextView submit = view.findViewById(R.id.tv_submit);
        final RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        if (content != null) {
            if (!StringUtils.isNullOrEmpty(content.getTitle())) title.setText(content.getTitle());
            if (!StringUtils.isNullOrEmpty(content.getMessage())) message.setText(content.getMessage());
            if (!StringUtils.isNullOrEmpty(content.getSubmitButton())) submit.setText(content.getSubmitButton());
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar's value is rounded; with no stars chosen, submit does nothing and the
                // dialog stays open.
                int rating = Math.round(ratingBar.getRating());
                if (rating <= 0) {
                    return;
                }
                preference.updateStarRattingFeedback(rating);
                dialog.dismiss();
                // Example: 4 or 5 stars open the store page, while 1 to 3 open the feedback popup
                // instead.
                if (rating >= 4) {
                    openStore();
                } else {
                    new SettingsAndSharingDialogHelper(screen).showYellUsPopup(false);
                }
            }
        });
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Submit, close and a back-key cancel all end in this dismiss, so completion is reported
        // once after the popup, however it closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                complete(listener);
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Makes the window full width, with a height that fits its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void openStore() {
        String packageName = screen.getPackageName();
        try {
            // The market link is tried first; when no app handles it, the web page for the same
            // package is opened.
            screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            screen.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void complete(StarRatingListener listener) {
        if (listener != null) {
            listener.onCheckComplete();
        }
    }
}
