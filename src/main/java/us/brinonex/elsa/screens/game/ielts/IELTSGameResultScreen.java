/*
 * Activity that shows the results of a finished conversation game, built from the game data held
 * in GlobalContext. onCreate inflates one row per result entry and colours the answer text by
 * phoneme score before highlighting linked phrases. Small listener objects connect row taps to the
 * play methods. Each play method stops the shared SoundPlayer first, and onStop stops it when the
 * screen is hidden. The continue button opens the score screen and passes on the intent extras,
 * while a back press hands quitting to LessonSessionHandler.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.Link;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.game.ConvoFinishedGameData;
import us.brinonex.elsa.game.ConvoGameResultEntry;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.widget.ColoredBackgroundSpan;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.ViewUtils;

public class IELTSGameResultScreen extends ScreenBase {

    // Sound Player
    private SoundPlayer soundPlayer;

    /**
     * Read from the launching intent in onCreate and forwarded unchanged to the score screen.
     */
    private boolean isFromCoach = false;
    private boolean isFromD0Initiative = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConvoFinishedGameData gameData = (ConvoFinishedGameData) GlobalContext.get(GlobalContext.FINISHED_GAME_DATA);
        // Without finished game data there is nothing to show, so the app restarts and onCreate
        // returns before any layout or sound player is created.
        if (gameData == null) {
            restartApp();
            return;
        }

        isFromCoach = getIntent().getBooleanExtra("is.from.coach", false);
        isFromD0Initiative = getIntent().getBooleanExtra("is.from.d0.initiative", false);

        // Get previous skill score
        final float floatScore = getIntent().getFloatExtra("prev.skill.score", 0.0f);
        // The previous skill score read above is not displayed here; it only travels on through
        // the continue button to the score screen.
        setContentView(R.layout.activity_ielts_results_screen);

        soundPlayer = new SoundPlayer(this);

        LinearLayout convoContainer = findViewById(R.id.conversation_container);
        LayoutInflater inflater = getLayoutInflater();

        for (ConvoGameResultEntry convEntry : gameData.getConvoGameResultEntries()) {
            // Inflated with the container's parent so layout params resolve, but not attached; the
            // row is added to the container at the end of the loop.
            View view = inflater.inflate(R.layout.ielts_result_entry_row, (ViewGroup) convoContainer.getParent(), false);

            LinearLayout questionLayout = view.findViewById(R.id.question_layout);
            questionLayout.setOnClickListener(new QuestionAudioClickListener(this, convEntry));

            LinearLayout answerLayout = view.findViewById(R.id.answer_layout);
            answerLayout.setOnClickListener(new AnswerAudioClickListener(this, convEntry));

            LinearLayout earLayout = view.findViewById(R.id.ear_layout);
            earLayout.setOnClickListener(new UserAnswerAudioClickListener(this, convEntry));


            TextView questionEntry = view.findViewById(R.id.question);
            questionEntry.setText(convEntry.getQuestion());

            TextView answerEntry = view.findViewById(R.id.answer);
            // The SPANNABLE buffer type is required because colorPhonemes and highlightLinks cast
            // getText() to Spannable and add spans to it.
            answerEntry.setText(convEntry.getAnswer(), TextView.BufferType.SPANNABLE);
            // color the phoneme scores
            colorPhonemes(convEntry.getAllPhonemes(), answerEntry);
            // highlight links
            highlightLinks(convEntry.getAnswerPhonemes(), convEntry.getLinks(), answerEntry);

            LinearLayout answerLayoutWithBackground = view.findViewById(R.id.question_answer_layout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Replaces the inflated params with full width and wrap-content height, and adds a 10
            // dp top margin converted through the view utility.
            params.setMargins(0, (int) ViewUtils.convertDpToPixel(10.0f, this), 0, 0);
            answerLayoutWithBackground.setLayoutParams(params);
            convoContainer.addView(view);
        }

        TextView nextButton = findViewById(R.id.next_button);

        nextButton.setText(getResources().getText(R.string.continue_s));
        nextButton.setOnClickListener(new NextButtonClickListener(this, floatScore, gameData));
    }

    @Override
    public void onBackPressed() {
        // Back press quits the session through the handler and does not open the score screen.
        LessonSessionHandler.quitAndShowNextScreen(this);
    }

    /**
     * Colours each scored phoneme's range, and phonemes with no score type or NO_SCORE keep the
     * default colour. End indices are inclusive, hence the +1: a phoneme at 2..4 gets a span over
     * characters 2, 3 and 4.
     */
    private void colorPhonemes(List<Phoneme> phonemes, TextView textView) {
        Spannable spannableString = (Spannable) textView.getText();
        for (Phoneme ph : phonemes) {
            if (ph.getScoreType() == null || ph.getScoreType() == PhonemeScoreType.NO_SCORE) {
                continue;
            }

            // color the span from start to end index
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, ph.getScoreType().getConvoColor()));
            spannableString.setSpan(foregroundColorSpan, ph.getStartIndex(), ph.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // highlighting should be done after coloring words/phrases
    private void highlightLinks(List<Phoneme> phonemes, List<Link> links, TextView textView) {
        // Each answer phoneme inside a link recolours the whole link with that phoneme's score
        // colour, or the ERROR colour when unscored. Each also bolds the link, adds a background
        // span and underlines the phoneme itself. A link holding three phonemes therefore receives
        // three sets of colour, bold and background spans.
        Spannable spannableString = (Spannable) textView.getText();
        for (Phoneme phoneme : phonemes) {
            int index = phonemes.indexOf(phoneme);
            Link link = PhonemeLinkUtils.findLinkContaining(phoneme, links);
            if (link == null) {
                continue;
            }

            // color the span from start to end index
            int color = PhonemeScoreType.ERROR.getConvoColor();
            if(phoneme.getScoreType() != null && phoneme.getScoreType() != PhonemeScoreType.NO_SCORE){
                color = phoneme.getScoreType().getConvoColor();
            }

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, color));
            spannableString.setSpan(foregroundColorSpan, link.getStartIndex(), link.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ColoredBackgroundSpan coloredBackgroundSpan = new ColoredBackgroundSpan(
                    textView, link.getStartIndex(), link.getEndIndex() + 1,
                    ContextCompat.getColor(this, R.color.white), 0);
            // The background span gets the link range through its constructor but is attached over
            // the whole text, from 0 to the buffer length.
            spannableString.setSpan(coloredBackgroundSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            // Bold the linked text
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldSpan, link.getStartIndex(), link.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Underline the phoneme
            UnderlineSpan underlineSpan = new UnderlineSpan();
            // Only the phoneme's own range is underlined while colour and bold cover the link:
            // phoneme 5..6 inside link 3..9 underlines characters 5 and 6 and bolds 3 through 9.
            spannableString.setSpan(underlineSpan, phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void openScoreScreen(float floatScore, ConvoFinishedGameData gameData, View v) {
        Intent intent = new Intent(IELTSGameResultScreen.this, GameScoreScreen.class);
        intent.putExtra("is.from.ielts", true);
        intent.putExtra("prev.skill.score", floatScore);
        intent.putExtra("is.from.coach", isFromCoach);
        intent.putExtra("is.from.d0.initiative", isFromD0Initiative);

        // Onboarding games also forward this screen's native language, native speaker percentage
        // and onboarding order id extras, the last two defaulting to -1.
        if (gameData.getModuleId().equals(LessonModule.ONBOARDING.getModule())) {
            intent.putExtra("user.native.language", getIntent().getStringExtra("user.native.language"));
            intent.putExtra("on.boarding.game.native.speaker.percentage", getIntent()
                    .getFloatExtra("on.boarding.game.native.speaker.percentage",
                            -1));
            intent.putExtra("is.onboarding.game.order.id",
                    getIntent().getIntExtra("is.onboarding.game.order.id", -1));
        }

        startActivity(intent);
        // Finishing removes this screen, so the score screen replaces it instead of stacking on
        // top.
        IELTSGameResultScreen.this.finish();
    }

    /**
     * Stops any current sound first so only one clip plays at a time. The question audio id is
     * used as a file path, and if that file does not exist the tap only stops playback.
     */
    public void playQuestionAudio(ConvoGameResultEntry convEntry, View btn) {
        if (soundPlayer.isPlaying()) {
            soundPlayer.onStop();
        }

        final File questionAudio = new File(convEntry.getQuestionAudioResId());
        if (questionAudio.exists()) {
            soundPlayer.playSound(questionAudio, null);
        }
    }

    /**
     * Plays the user's own recording from its stored path after stopping any current sound.
     */
    public void playUserAnswerAudio(ConvoGameResultEntry convEntry, View btn) {
        if (soundPlayer.isPlaying()) {
            soundPlayer.onStop();
        }

        soundPlayer.playSound(new File(convEntry.getUserAnswerAudioResPath()), null);
    }

    /**
     * Same flow as playQuestionAudio, applied to the reference answer's audio file.
     */
    public void playAnswerAudio(ConvoGameResultEntry convEntry, View btn) {
        if (soundPlayer.isPlaying()) {
            soundPlayer.onStop();
        }

        File answerAudio = new File(convEntry.getAnswerAudioResId());
        if (answerAudio.exists()) {
            soundPlayer.playSound(answerAudio, null);
        }
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Conversation Results Screen";
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null when onCreate returned early for missing game data; otherwise this ends playback
        // once the screen is hidden.
        if (soundPlayer != null) {
            soundPlayer.onStop();
        }
    }
}
