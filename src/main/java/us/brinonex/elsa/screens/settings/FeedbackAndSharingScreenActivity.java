/*
 * Runs the settings screen for rating the app, sharing it, emailing feedback and copying the user
 * ID. setupViews wires every control once: star taps save the rating in Preference and open a
 * popup from SettingsAndSharingDialogHelper, and the share link opens that helper's share dialog.
 * Both email buttons call sendFeedbackEmail with a body built from the profile, which attaches a
 * zipped log when file logging is on. The star images are redrawn only by refreshStarViews, from
 * the starRating field.
 */
package us.brinonex.elsa.screens.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import us.brinonex.elsa.R;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.log.FileLogger;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.StringUtils;

public class FeedbackAndSharingScreenActivity extends ScreenBase {

    /**
     * Star views star_one to star_five, held at indexes 0 to 4; refreshStarViews walks them by
     * index.
     */
    private final ImageView[] starViews = new ImageView[5];
    /**
     * Current rating: 0 means none chosen, and clicks set 1 to 5.
     */
    private int starRating = 0;
    /**
     * Created once in setupViews and passed to every share dialog opened from this screen.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_and_sharing_screen);
        // setupViews must follow setContentView, since every view it looks up belongs to that
        // layout.
        setupViews();
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Feedback And Sharing Screen";
    }

    private void setupViews() {
        final Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        //Setup back button
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Setup stars for feedback
        starViews[0] = (ImageView) findViewById(R.id.star_one);
        starViews[1] = (ImageView) findViewById(R.id.star_two);
        starViews[2] = (ImageView) findViewById(R.id.star_three);
        starViews[3] = (ImageView) findViewById(R.id.star_four);
        starViews[4] = (ImageView) findViewById(R.id.star_five);
        // The saved rating is restored and drawn before any star listener exists.
        starRating = prefs.getStarRattingFeedback();
        refreshStarViews();

        View.OnClickListener starClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each case stores the rating in the field before redrawing, then persists it.
                // Ratings 1 to 3 open the popup with false and ratings 4 and 5 with true, so
                // tapping the fourth star opens the write-review variant.
                switch (view.getId()) {
                    case R.id.star_one: {
                        starRating = 1;
                        refreshStarViews();
                        prefs.updateStarRattingFeedback(1);
                        new SettingsAndSharingDialogHelper(FeedbackAndSharingScreenActivity.this).showYellUsPopup(false);
                        break;
                    }
                    case R.id.star_two: {
                        starRating = 2;
                        refreshStarViews();
                        prefs.updateStarRattingFeedback(starRating);
                        new SettingsAndSharingDialogHelper(FeedbackAndSharingScreenActivity.this).showYellUsPopup(false);
                        break;
                    }
                    case R.id.star_three: {
                        starRating = 3;
                        refreshStarViews();
                        prefs.updateStarRattingFeedback(starRating);
                        new SettingsAndSharingDialogHelper(FeedbackAndSharingScreenActivity.this).showYellUsPopup(false);
                        break;
                    }
                    case R.id.star_four: {
                        starRating = 4;
                        refreshStarViews();
                        prefs.updateStarRattingFeedback(starRating);
                        new SettingsAndSharingDialogHelper(FeedbackAndSharingScreenActivity.this).showYellUsPopup(true);
                        break;
                    }
                    case R.id.star_five: {
                        starRating = 5;
                        refreshStarViews();
                        prefs.updateStarRattingFeedback(starRating);
                        new SettingsAndSharingDialogHelper(FeedbackAndSharingScreenActivity.this).showYellUsPopup(true);
                        break;
                    }
                }
            }
        };
        // The shared listener tells the stars apart by view ID, so all five lookups above must
        // have succeeded.
        for (ImageView view : starViews) {
            view.setOnClickListener(starClickListener);
        }

        //Setup the section for Elsa sharing.
        TextView shareElsaWithFriends = (TextView) findViewById(R.id.share_elsa_with_friends);
        shareElsaWithFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh helper per click is enough, since the helper keeps only the activity.
                new SettingsAndSharingDialogHelper(FeedbackAndSharingScreenActivity.this).showElsaShareDialog(shareDialog, callbackManager);
            }
        });

        //Setup the user information section
        UserProfile profile = GlobalContext.get(GlobalContext.PREFS).getUserProfile();
        // A missing ID becomes an empty string, so later checks need only isNullOrEmpty.
        final String userId = !StringUtils.isNullOrEmpty(profile.getUserId()) ? profile.getUserId() : "";

        // The body is built once, when the screen is set up. With ID "42" it reads the greeting, a
        // blank line, "My User ID is 42" and three newlines. Without an ID it is just the
        // greeting.
        final StringBuilder builder = new StringBuilder();
        builder.append("Hello ELSA team,");

        if (!StringUtils.isNullOrEmpty(profile.getUserId())) {
            builder.append("\n\n");
            builder.append("My User ID is ");
            builder.append(profile.getUserId());
            builder.append("\n\n\n");
        }

        TextView emailUsBtn = (TextView) findViewById(R.id.email_us);
        emailUsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedbackEmail("Feedback to Elsa team", builder.toString());
            }
        });

        TextView reportBugBtn = (TextView) findViewById(R.id.report_bug);
        reportBugBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedbackEmail("Report a bug", builder.toString());
            }
        });

        TextView mUserIdTag = (TextView) findViewById(R.id.user_id_tag);
        TextView mCopyToClipBoard = (TextView) findViewById(R.id.copy_to_clip_board);

        // Both views become INVISIBLE rather than GONE when there is no ID, so they keep their
        // place in the layout.
        mUserIdTag.setVisibility(!StringUtils.isNullOrEmpty(userId) ? View.VISIBLE : View.INVISIBLE);
        mCopyToClipBoard.setVisibility(StringUtils.isNullOrEmpty(userId) ? View.INVISIBLE : View.VISIBLE);
        mCopyToClipBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StringUtils.isNullOrEmpty(userId)) {
                    ClipboardManager clipboard = (ClipboardManager) FeedbackAndSharingScreenActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Only PROD mode copies the user ID; every other mode copies the Firebase
                    // instance token instead.
                    ClipData clip = ClipData.newPlainText("USER_ID", AppConfig.APP_ENV_MODE == AppEnvMode.PROD ? userId : FirebaseInstanceId.getInstance().getToken());
                    clipboard.setPrimaryClip(clip);
                    AlertUtils.showShortToast("Copied user id to clipboard");
                }
            }
        });
    }

    private void sendFeedbackEmail(String subject, String text) {
        // ACTION_SENDTO with a bare mailto URI limits handlers to mail apps; the recipient comes
        // from EXTRA_EMAIL.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@contact.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        // Attach the zipped log file when file logging is enabled
        if (FileLogger.INSTANCE.isEnabled()) {
            boolean zipped = FileLogger.INSTANCE.zipFile();
            File logFile = new File(FileLogger.INSTANCE.getZIP_FILE_PATH());
            if (zipped && logFile.exists() && logFile.canRead()) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
            }
        }

        try {
            // If no app can handle the chooser intent, the exception is caught and a toast shows
            // instead.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(FeedbackAndSharingScreenActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills stars below starRating and blanks the rest. For a rating of 3, indexes 0 to 2 get
     * white_star_fill and 3 to 4 get white_star_blank. The loops expect a value from 0 to 5.
     */
    private void refreshStarViews() {
        if (starRating > 0) {
            for (int i = 0; i < starRating; i++) {
                starViews[i].setImageResource(R.drawable.white_star_fill);
            }
        }

        if (starRating < 5) {
            for (int i = starRating; i < 5; i++) {
                starViews[i].setImageResource(R.drawable.white_star_blank);
            }
        }
    }
}
