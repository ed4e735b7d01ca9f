/*
 * Shows the in-game pause menu as a borderless dialog whose entries resume, quit, restart or open
 * feedback through the GameInterface. A flag set by the menu entries tells the shared cancel
 * listener whether a menu entry closed the dialog. If the dialog was cancelled any other way, such
 * as with the back key, the listener resumes the level.
 */
package us.brinonex.elsa.screens.game.helper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.FeedbackDialogScreen;
import us.brinonex.elsa.screens.game.base.GameInterface;

class GameMenuDialogHelper {

    Dialog menuDialog;
    /**
     * True only while a menu entry is closing the dialog, so that the cancel listener does not
     * resume a second time or resume after quit or restart.
     */
    private boolean dismissedByMenuAction;
    final ScreenBase activity;
    final GameInterface gameInterface;

    public GameMenuDialogHelper(GameInterface gameInterface) {
        this.gameInterface = gameInterface;
        this.activity = (ScreenBase) gameInterface.getActivity();
    }

    public boolean isMenuDialogShowing() {
        return menuDialog != null && menuDialog.isShowing();
    }

    public void showMenuDialogBox(View view) {
        // Reset on every show, because a new Dialog is built each time and the flag would
        // otherwise keep the last session's value.
        dismissedByMenuAction = false;
        menuDialog = new Dialog(activity, R.style.Password_Dialog_No_Border);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View menuDialogView = inflater.inflate(R.layout.game_menu_dialog_box, (ViewGroup) view.getParent(), false);
        // resume
        TextView resume = menuDialogView.findViewById(R.id.resume_game);
        resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before cancel(), since cancel triggers the
                // OnCancelListener, which checks it.
                dismissedByMenuAction = true;
                menuDialog.cancel();
                gameInterface.resumeLevel();
            }
        });
        // go to home screen
        TextView gotoHomeScreen = menuDialogView.findViewById(R.id.back_to_home);
        gotoHomeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissedByMenuAction = true;
                menuDialog.cancel();
                gameInterface.quitLevel();
            }
        });
        // restart level
        TextView restart = menuDialogView.findViewById(R.id.restart_level);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissedByMenuAction = true;
                // Unlike resume and quit, restart is called before the dialog closes. The flag is
                // already set, so the cancel listener adds no extra resume.
                gameInterface.restartLevel();
                menuDialog.cancel();
            }
        });

        TextView feedback = menuDialogView.findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback leaves the menu open and the level paused.
                new FeedbackDialogScreen(activity).showRatingScreen();
            }
        });

        menuDialog.setContentView(menuDialogView);
        // Touches outside the dialog are ignored, so the menu closes only through an entry or
        // cancellation.
        menuDialog.setCanceledOnTouchOutside(false);
        menuDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // This path covers cancellation not caused by a menu entry, such as the back key,
                // and resumes the level.
                if (!dismissedByMenuAction) {
                    gameInterface.resumeLevel();
                }
            }
        });
        menuDialog.show();
    }
}
