/*
 * Drives the game screen's record button and dot-style progress indicator, and reports the paused
 * state through the menu dialog helper. The constructor looks up the views and starts with the
 * progress hidden and stopped. The soundGameV3 flag decides whether the record button view is
 * treated as an AnimatedImageView or a RecordButton, and each button method branches on it. Once
 * setKaraokeGame is called, the button and progress setters return without doing anything.
 */
package us.brinonex.elsa.screens.game.helper;

import android.view.View;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.widget.AnimatedImageView;
import us.brinonex.elsa.screens.widget.RecordButton;
import us.brinonex.elsa.utils.DotProgressBar;

public class UIHelper {

    /**
     * May be null, since two constructors pass null, so every use checks it first.
     */
    private final GameBaseActivity activity;
    final GameInterface gameInterface;
    GameMenuDialogHelper menuHelper;
    private final View dotProgressLayout;
    private final DotProgressBar dotProgressBar;
    /**
     * Only one of recordButton and animatedRecordButton is assigned, chosen by soundGameV3, and
     * both come from the same view id.
     */
    private RecordButton recordButton;
    private AnimatedImageView animatedRecordButton;
    /**
     * Set only by setPulsationModeInwards and never cleared in this class, so inward mode lasts
     * for the life of the instance.
     */
    private boolean pulsateInwards = false;
    private final boolean soundGameV3;
    /**
     * Once true it stays true. Every record-button and dot-progress method except
     * getRecordButtonView then returns early, and isDotProgressShowing reports false.
     */
    private boolean karaokeGame = false;

    public UIHelper(final GameBaseActivity activity, final GameInterface gameInterface,
                    final View gameView) {
        this(activity, gameInterface, gameView, false);
    }

    public UIHelper(final GameBaseActivity activity, final GameInterface gameInterface,
                    final View gameView, boolean soundGameV3) {
        this.activity = activity;
        this.gameInterface = gameInterface;
        this.menuHelper = new GameMenuDialogHelper(gameInterface);
        this.dotProgressLayout = gameView.findViewById(R.id.dot_progress_layout);
        this.dotProgressLayout.setVisibility(View.GONE);
        this.dotProgressBar = gameView.findViewById(R.id.dot_progress_bar);
        this.dotProgressBar.setVisibility(View.GONE);
        this.dotProgressBar.stop();

        // Init record buttons.
        this.soundGameV3 = soundGameV3;
        if (!soundGameV3) {
            recordButton = gameView.findViewById(R.id.record_button);
        } else {
            animatedRecordButton = gameView.findViewById(R.id.record_button);
        }
    }

    public UIHelper(final GameInterface gameInterface, final View gameView) {
        this(null, gameInterface, gameView);
    }

    public UIHelper(final GameInterface gameInterface, final View gameView, boolean soundGameV3) {
        this(null, gameInterface, gameView, soundGameV3);
    }

    // Getter for record-button.
    public View getRecordButtonView() {
        // Returns whichever button field soundGameV3 selected. It is null if the layout has no
        // view with that id.
        return soundGameV3 ? animatedRecordButton : recordButton;
    }

    // Hides the dot-animation progress and stops it too.
    public void hideDotProgress() {
        if (karaokeGame) {
            return;
        }

        dotProgressLayout.setVisibility(View.GONE);
        dotProgressBar.setVisibility(View.GONE);
        dotProgressBar.stop();

        // Only the activity is told here; gameInterface hears only when progress starts.
        if (activity != null) {
            activity.onStopDotProgress();
        }
    }

    // Checks if we're currently showing the 'dot-animation' for progress.
    public boolean isDotProgressShowing() {
        // Always false in karaoke mode. Otherwise it is true when the bar itself is visible or the
        // activity says it is showing progress, so text-only mode counts only through the
        // activity.
        return karaokeGame ? false
                : (dotProgressBar.getVisibility() == View.VISIBLE) ||
                ((activity != null) && activity.isShowingDotProgress());
    }

    // Is the game-screen currently in 'paused' mode?
    public boolean isScreenInPausedMode() {
        // Paused means the menu dialog is showing; there is no separate pause flag.
        return menuHelper.isMenuDialogShowing();
    }

    // Is the 'soundGameV3' flag being set?
    public boolean isSoundGameV3() {
        return soundGameV3;
    }

    // Shows the menu dialog box.
    public void onMenuButtonPress(View menuButton) {
        menuHelper.showMenuDialogBox(menuButton);
    }

    // Pulsates the record-button.
    public void pulsateRecordButton(float radius) {
        if (karaokeGame) {
            return;
        }

        if (soundGameV3) {
            if (animatedRecordButton != null) {
                animatedRecordButton.pulsate(radius);
            }
        } else {
            if (recordButton != null) {
                // A radius of -1 selects a fixed size: 0.7 inwards, otherwise 0.9 for an
                // intonation game or 1.52. Any other radius gets 0.7 added when pulsating
                // outwards, so 0.5 becomes 1.2, and is used as is inwards.
                if (radius == -1) {
                    final float DEFAULT_RADIUS = 0.7f;
                    float newRadius = pulsateInwards ? DEFAULT_RADIUS
                            : (recordButton.isIntonationGame() ? 0.9f : 1.52f);
                    recordButton.setRadius(newRadius);
                } else {
                    radius += pulsateInwards ? 0 : 0.7f;
                    recordButton.setRadius(radius);
                }
                // Redraws the button so the new radius shows.
                recordButton.invalidate();
            }
        }
    }

    // Resets the record-button animation.
    public void resetRecordButton() {
        if (karaokeGame) {
            return;
        }

        if (soundGameV3) {
            if (animatedRecordButton != null) {
                animatedRecordButton.stopRecordingAnimation();
            }
        } else {
            if (recordButton != null) {
                recordButton.clearView();
            }
        }
    }

    // Calling this method, indicates that we're dealing with Karaoke-version of App!
    public void setKaraokeGame() {
        karaokeGame = true;
    }

    // Sets the pulsation mode to 'inwards'.
    public void setPulsationModeInwards() {
        pulsateInwards = true;
    }

    // Sets the user's record-button to 'active' state.
    public void setRecordButtonActive(boolean active) {
        if (karaokeGame) {
            return;
        }

        if (soundGameV3) {
            if (animatedRecordButton != null) {
                animatedRecordButton.setActive(active);
            }
        } else {
            if (recordButton != null) {
                recordButton.setActive(active);
            }
        }
    }

    // Disables record-button.
    public void setRecordButtonDisabled() {
        if (karaokeGame) {
            return;
        }

        if (soundGameV3) {
            if (animatedRecordButton != null) {
                animatedRecordButton.setEnabled(false);
            }
        } else {
            if (recordButton != null) {
                recordButton.setEnabled(false);
            }
        }
    }

    // Shows the 'dot-animation' progress on screen.
    public void showDotProgress() {
        if (karaokeGame) {
            return;
        }

        // gameInterface is notified before the views change, and the activity after.
        gameInterface.onStartShowingDotProgress();
        dotProgressLayout.setVisibility(View.VISIBLE);
        dotProgressBar.setVisibility(View.VISIBLE);
        dotProgressBar.start();

        if (activity != null) {
            activity.onShowDotProgress();
        }
    }

    // Shows the 'dot-animation' text on screen without adding the progress dots.
    public void showDotProgressTextOnly() {
        if (karaokeGame) {
            return;
        }

        // Shows the container but leaves the bar hidden and not started, so the bar check in
        // isDotProgressShowing does not see it.
        dotProgressLayout.setVisibility(View.VISIBLE);
        dotProgressBar.setVisibility(View.GONE);
    }

}
