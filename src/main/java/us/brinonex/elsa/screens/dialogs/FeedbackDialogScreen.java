/*
 * Shows a five-star rating dialog that starts from the rating saved in preferences. When a star is
 * tapped, the code redraws the stars, saves the new rating, and opens the follow-up popup from
 * SettingsAndSharingDialogHelper. showRatingScreen builds the views and fills starViews, and
 * updateStars depends on that array already being filled. The rating field is shared between the
 * click listener and updateStars.
 */
package us.brinonex.elsa.screens.dialogs;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import us.brinonex.elsa.R;
import us.brinonex.elsa.fonts.FiraSansRegularTextView;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.settings.SettingsAndSharingDialogHelper;

public class FeedbackDialogScreen {
    private final ScreenBase screen;
    /**
     * Holds the number of filled stars, from 0 to 5. updateStars uses it as an array bound, so any
     * value above 5 would index past starViews.
     */
    private int rating = 0;
    /**
     * Each slot is empty until showRatingScreen looks up the five star views. Slot i is the star
     * for rating i+1.
     */
    private final ImageView[] starViews = new ImageView[5];

    public FeedbackDialogScreen(ScreenBase screen) {
        this.screen = screen;
    }

    /**
     * Fills stars 0..rating-1 and empties stars rating..4. For example, rating 3 fills indices 0–2
     * and empties 3–4. Rating 0 skips the first loop and empties all five, and rating 5 skips the
     * second loop.
     */
    private void updateStars() {
        if(rating > 0) {
            for (int i = 0; i < rating; i++) {
                starViews[i].setImageResource(R.drawable.star_filled);
            }
        }
        if(rating < 5) {
            for (int i = rating; i < 5; i++) {
                starViews[i].setImageResource(R.drawable.star);
            }
        }
    }

    public void showRatingScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(screen);
        View view = View.inflate(screen, R.layout.dialog_feedback_screen, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);


        FiraSansRegularTextView description = view.findViewById(R.id.description);
        EditText comment = view.findViewById(R.id.rate_edittext);
        final LinearLayout starsLayout = view.findViewById(R.id.stars_layout);
        starViews[0] = view.findViewById(R.id.star_one);
        starViews[1] = view.findViewById(R.id.star_two);
        starViews[2] = view.findViewById(R.id.star_three);
        starViews[3] = view.findViewById(R.id.star_four);
        starViews[4] = view.findViewById(R.id.star_five);
        // Restores the stored rating so the stars match the user's last choice before any tap.
        rating = prefs.getStarRattingFeedback();

        updateStars();

        // Every star goes through the same steps: set the rating, redraw, save, then open the
        // helper popup. Stars one to three pass false and stars four and five pass true. The
        // rating dialog itself stays open while the follow-up popup opens.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.star_one:
                        rating = 1;
                        updateStars();
                        prefs.updateStarRattingFeedback(rating);
                        new SettingsAndSharingDialogHelper(screen)
                                .showYellUsPopup(false);
                        break;
                    case R.id.star_two:
                        rating = 2;
                        updateStars();
                        prefs.updateStarRattingFeedback(rating);
                        new SettingsAndSharingDialogHelper(screen)
                                .showYellUsPopup(false);
                        break;
                    case R.id.star_three:
                        rating = 3;
                        updateStars();
                        prefs.updateStarRattingFeedback(rating);
                        new SettingsAndSharingDialogHelper(screen)
                                .showYellUsPopup(false);
                        break;
                    case R.id.star_four:
                        rating = 4;
                        updateStars();
                        prefs.updateStarRattingFeedback(rating);
                        new SettingsAndSharingDialogHelper(screen)
                                .showYellUsPopup(true);
                        break;
                    case R.id.star_five:
                        rating = 5;
                        updateStars();
                        prefs.updateStarRattingFeedback(rating);
                        new SettingsAndSharingDialogHelper(screen)
                                .showYellUsPopup(true);
                        break;
                }
            }
        };


        // One shared listener tells the stars apart by view id, so each star must keep its id from
        // the switch.
        for (ImageView starView : starViews) {
            starView.setOnClickListener(listener);
        }

        // The close icon is the only control here that dismisses the dialog, because outside
        // touches are turned off below.
        ImageView closeIcon = (ImageView) view.findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });


        // Makes the window background transparent, so only the inflated layout's own drawing shows
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        // Skips showing when the activity has closed, because attaching a dialog window to a
        // finished activity fails.
        if (!screen.isActivityClosed()) {
            dialog.show();
        }
    }
}
