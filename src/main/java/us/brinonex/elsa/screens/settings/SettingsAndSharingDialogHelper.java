/*
 * Builds the app's share dialog and its feedback popups on top of one activity. Each public method
 * inflates a layout into a borderless Dialog, binds click listeners, and shows it. The private
 * helpers start an SMS, email or Messenger intent through the activity. Every dialog action starts
 * its intent and then cancels the dialog.
 */
package us.brinonex.elsa.screens.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;

import us.brinonex.elsa.R;

public class SettingsAndSharingDialogHelper {
    /**
     * Used to inflate layouts, host dialogs, start intents and show toasts.
     */
    private final Activity activity;

    public SettingsAndSharingDialogHelper(Activity activity) {
        this.activity = activity;
    }

    private void shareViaSms() {
        // ACTION_VIEW with the SMS/MMS type opens a messaging app with the text prefilled in
        // sms_body.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        // Html.fromHtml returns a Spanned, and the concatenation turns it into its plain text.
        sendIntent.putExtra("sms_body", "Check out ELSA, an award-winning mobile app to help you speak English like a native speaker!"
                + Html.fromHtml("http://www.app-home.example/"));

        try {
            // The ActivityNotFoundException is caught, so a device without a matching app gets a
            // toast instead of a crash.
            activity.startActivity(sendIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, "Can't sent SMS", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmailWithBody(String to, String subject, String body) {
        // The address goes into the mailto URI itself; an empty string leaves the recipient for
        // the user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openMessenger() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/PAGE_ID"));

        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, "Please Install Facebook Messenger", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dialog that allow user to share elsa via other social website. Like sms, facebook, email
     */
    public void showElsaShareDialog(ShareDialog shareDialog, CallbackManager callbackManager) {
        // Offers sharing by SMS and email, plus a Facebook option that starts hidden; each option
        // closes the dialog after starting its intent.
        final Dialog elsaDialog = new Dialog(activity, R.style.Password_Dialog_No_Border);
        View innerView = View.inflate(activity, R.layout.elsa_share_dialog, null);

        //Setup the textview for share by SMS
        final TextView message_share = (TextView) innerView.findViewById(R.id.text_message_share);
        message_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareViaSms();
                // The dialog closes even when no SMS app was found, since that failure is handled
                // inside shareViaSms.
                elsaDialog.cancel();
            }
        });

        final TextView facebook_share = (TextView) innerView.findViewById(R.id.facebook_share);
        // GONE hides the Facebook option without leaving space for it; its listener is still bound
        // below.
        facebook_share.setVisibility(View.GONE);
        facebook_share.setOnClickListener(new FacebookShareClickListener(this, shareDialog, callbackManager, elsaDialog));

        //Setup the textview for share by email
        final TextView email_share = (TextView) innerView.findViewById(R.id.email_share);
        email_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty recipient leaves the address blank in the mail app.
                sendEmailWithBody("", "Improve your English pronunciation with Elsa",
                        "Check out ELSA, an award-winning mobile app to help you speak English like a native speaker! "
                        + Html.fromHtml("http://www.app-home.example/"));
                elsaDialog.cancel();
            }
        });

        //Setup the cancel button
        final TextView cancel = (TextView) innerView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elsaDialog.cancel();
            }
        });

        //Open the sharing dialog
        elsaDialog.setContentView(innerView);
        // Touches outside the dialog do not dismiss it, so the options and Cancel are the ways
        // out.
        elsaDialog.setCanceledOnTouchOutside(false);
        elsaDialog.show();
    }

    /**
     * Shows a feedback popup. When forWriteReviewPopup is true, it asks for a review, and item_1
     * opens the review web page. When false, it asks for complaints, and item_1 sends email while
     * item_2 opens Messenger.
     */
    public void showYellUsPopup(final boolean forWriteReviewPopup) {
        final Dialog popup = new Dialog(activity, R.style.Password_Dialog_No_Border);
        View view = View.inflate(activity, R.layout.yell_and_email_dialog, null);

        //Setup content for popup
        final TextView mainText = (TextView) view.findViewById(R.id.main_text);
        final TextView description = (TextView) view.findViewById(R.id.description);
        final TextView item_1 = (TextView) view.findViewById(R.id.item_1);
        final TextView item_2 = (TextView) view.findViewById(R.id.item_2);
        final View dividerLine = view.findViewById(R.id.divider_line);
        final TextView cancel = (TextView) view.findViewById(R.id.cancel);

        // Review mode hides item_2 and the divider, leaving one action plus Cancel.
        if (forWriteReviewPopup) {
            //Setup the content for write review full poup.
            mainText.setText(R.string.write_us_review);
            description.setText(R.string.feedback_your_review_and_encouragement);
            item_1.setText(R.string.feedback_write_review);
            cancel.setText(R.string.feedback_dont_write_review);
            item_2.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        } else {
            //Setup the content for yell to us popup.
            mainText.setText(R.string.feedback_give_earful);
            description.setText(R.string.feedback_let_us_have_it);
            item_1.setText(R.string.feedback_yell_email);
            item_2.setText(R.string.feedback_yell_facebook);
            cancel.setText(R.string.feedback_yell_later);
        }

        //Setup the events for popup item
        item_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the flag captured when the popup was built, so item_1 matches
                // the texts set above.
                if (forWriteReviewPopup) {
                    //Open the website for write review
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://contact.example/application/review"));
                    activity.startActivity(intent);
                } else {
                    //open the email template
                    sendEmailWithBody("support@app-home.example", "Feedback to ELSA team", "Hello ELSA team,");
                }
                popup.cancel();
            }
        });

        // item_2 is bound in both modes but is visible only in the complaint popup.
        item_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMessenger();
                popup.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.cancel();
            }
        });

        popup.setContentView(view);
        popup.setCanceledOnTouchOutside(false);
        popup.show();
    }
}
