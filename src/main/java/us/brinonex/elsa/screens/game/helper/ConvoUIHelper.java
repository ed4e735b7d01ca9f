package us.brinonex.elsa.screens.game.helper;

import android.view.View;
import android.widget.TextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.tutorial.GameTutorialTracker;
import us.brinonex.elsa.tutorial.TutorialHolder;
import us.brinonex.elsa.utils.StringUtils;

/**
 * The conversation screen's UI helper: besides the record button and dot progress it keeps the
 * info line under the answer, which shows an instruction or the feedback of the last try.
 */
public class ConvoUIHelper extends UIHelper {

    private final TextView infoView;
    private final GameTutorialTracker tutorialTracker;

    public ConvoUIHelper(GameBaseActivity activity, GameInterface gameInterface, View gameView,
                         GameTutorialTracker tutorialTracker, boolean soundGameV3) {
        super(activity, gameInterface, gameView, soundGameV3);
        this.infoView = gameView.findViewById(R.id.info_view);
        this.tutorialTracker = tutorialTracker;
    }

    public void setInfoText(String text) {
        if (infoView == null) {
            return;
        }

        infoView.setText(text);
        infoView.setVisibility(StringUtils.isNullOrEmpty(text) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The line is hidden while recording, while the score is awaited and while audio plays, and
     * before any question is shown. After a try whose feedback is showing it shows that feedback;
     * otherwise the last instruction stays.
     */
    public void updateInfoViews(boolean feedbackShowing, boolean isRecording, boolean isPlaying,
                                int attemptCount, int questionIndex, String feedback) {
        if (infoView == null) {
            return;
        }

        if (questionIndex < 0 || isRecording || isPlaying || isDotProgressShowing()) {
            infoView.setVisibility(View.INVISIBLE);
            return;
        }

        if (feedbackShowing && attemptCount > 0 && !StringUtils.isNullOrEmpty(feedback)) {
            setInfoText(feedback);
            markWordColorHintShown();
        } else {
            infoView.setVisibility(StringUtils.isNullOrEmpty(infoView.getText().toString())
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void markWordColorHintShown() {
        Game game = gameInterface.currentGame();
        if (tutorialTracker == null || game == null) {
            return;
        }

        if (!tutorialTracker.isHintShown(game.getModuleId(), game.getLessonId(), TutorialHolder.WORD_COLOR_HINT)) {
            tutorialTracker.onHintShown(game.getModuleId(), game.getLessonId(), TutorialHolder.WORD_COLOR_HINT);
        }
    }
}
