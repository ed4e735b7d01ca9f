/*
 * Shows the results of a finished conversation game. onCreate reads intent extras and the finished
 * game data from the global context, then populateResultRows turns each question/answer entry into
 * a card with tap-to-play audio, coloured answer text and a ranking label. A toggle switches
 * between regular feedback and advanced phoneme feedback by flipping regularFeedbackMode and
 * rebuilding every card; the two spannable builders colour the answer for each mode. The continue
 * button forwards the relevant extras to either the influencer reward screen or the score screen
 * and finishes this one, while back and the menu icon hand off to the lesson session handler.
 */
package us.brinonex.elsa.screens.game.conversation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.Topic;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.game.ConvoFinishedGameData;
import us.brinonex.elsa.game.ConvoGameResultEntry;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.helper.InfluencerTopicsHelper;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.level.celebrity.InfluencerRewardScreen;
import us.brinonex.elsa.screens.widget.FirasansToggleButton;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Conversation game results screen.
 */
public class ConversationGameResultsScreen extends ScreenBase {
    // Sound player.
    private SoundPlayer soundPlayer;

    // Conversation container.
    private LinearLayout conversationContainer;

    // Flag to check if coming from coach.
    private boolean isFromCoach = false;

    // Flag to check if coming from d0 initiative.
    private boolean isFromD0Initiative = false;

    // User's preference to show either regular feedback words or advanced feedback phonemes.
    private boolean regularFeedbackMode = true;

    @Override
    public String getScreenIdentifier() {
        return "Elsa Conversation Results Screen";
    }

    @Override
    public void onBackPressed() {
        // Leaves through the lesson session handler instead of the default back behaviour; the
        // menu icon calls this method, so it exits the same way.
        LessonSessionHandler.quitAndShowNextScreen(ConversationGameResultsScreen.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Preference preference = GlobalContext.get(GlobalContext.PREFS);

        //Get the topic Id & lesson played count from the intent
        String topicId = getIntent().getStringExtra("topic.id.key");

        // Defaults to 0 when absent; like the topic id, it is forwarded only when the topic is an
        // influencer topic.
        int lessonPlayedCount = getIntent().getIntExtra("topic.lessons.played.count.key", 0);

        //Is from coach check
        isFromCoach = getIntent().getBooleanExtra("is.from.coach", false);

        //Is from d0 initiative check
        isFromD0Initiative = getIntent().getBooleanExtra("is.from.d0.initiative", false);

        //Feedback mode from preferences
        regularFeedbackMode = preference.isRegularFeedbackMode();

        //Get finished game data.
        final ConvoFinishedGameData finishedGameData = (ConvoFinishedGameData) GlobalContext.get(GlobalContext.FINISHED_GAME_DATA);
        // Without finished game data there is nothing to show, so the app restarts and onCreate
        // returns before the layout and sound player are set up.
        if (finishedGameData == null) {
            restartApp();
            return;
        }

        //Get the current skill score
        final float prevSkillScore = getIntent().getFloatExtra("prev.skill.score", 0);

        // Show the layout.
        setContentView(R.layout.activity_convo_results_screen);

        //Get screen realEstate
        TextView totalScoreTextView = findViewById(R.id.total_score_view);

        // Menu icon.
        ImageView menuIcon = findViewById(R.id.menu_bar);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Total score.
        totalScoreTextView.setText(TextUtils.concat(finishedGameData.getCurrentScore() + ""));

        // Play sound.
        soundPlayer = new SoundPlayer(this);

        // Conversation container.
        conversationContainer = findViewById(R.id.conversation_container);

        //Set toggles buttons to enable regular and advance mode for conversation game
        FirasansToggleButton toggleButton = findViewById(R.id.toggle_mode);
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setOnStateChangeListener(new FirasansToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean isLeftState) {
                // The left state means regular feedback. Existing cards are removed first;
                // otherwise each toggle would append a second full set of cards below the first.
                regularFeedbackMode = isLeftState ? true : false;
                conversationContainer.removeAllViews();
                populateResultRows(finishedGameData);
            }
        });

        populateResultRows(finishedGameData);

        //Check if topic played recently is from influencer & accordingly take action
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        // Coach sessions skip the topic lookup, so they never count as an influencer topic; a
        // topic id the holder does not resolve likewise ends up false.
        Topic topic = isFromCoach ? null : contentHolder.getTopicFromId(topicId);
        final boolean isFromInfluencerTopic = topic != null && new InfluencerTopicsHelper(topic).isInfluencerTopicEnabled();

        //Continue button.
        TextView nextButton = findViewById(R.id.next_button);
        nextButton.setText(getResources().getText(R.string.continue_s));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (isFromInfluencerTopic) {
                    intent = new Intent(ConversationGameResultsScreen.this, InfluencerRewardScreen.class);
                } else {
                    intent = new Intent(ConversationGameResultsScreen.this, GameScoreScreen.class);
                }
                intent.putExtra("prev.skill.score", prevSkillScore);
                intent.putExtra("is.from.coach", isFromCoach);
                intent.putExtra("is.from.d0.initiative", isFromD0Initiative);
                // Onboarding-only extras are copied from the incoming intent, with -1 defaults
                // when they were absent.
                if (finishedGameData.getModuleId().equals(LessonModule.ONBOARDING.getModule())) {
                    intent.putExtra("user.native.language", getIntent().getStringExtra("user.native.language"));
                    intent.putExtra("on.boarding.game.native.speaker.percentage", getIntent().getFloatExtra("on.boarding.game.native.speaker.percentage", -1f));
                    intent.putExtra("is.onboarding.game.order.id", getIntent().getIntExtra("is.onboarding.game.order.id", -1));
                }
                if (isFromInfluencerTopic) {
                    intent.putExtra("topic.id.key", topicId);
                    intent.putExtra("module.id.key", finishedGameData.getModuleId());
                    intent.putExtra("topic.lessons.played.count.key", lessonPlayedCount);
                }
                startActivity(intent);
                // Finishing removes the results screen from the back stack, so returning from the
                // next screen does not land here.
                finish();
            }
        });
    }

    //Populate the Result rows from finished Convo data(Conversation window Q & A flow)
    private void populateResultRows(ConvoFinishedGameData finishedGameData) {
        LayoutInflater inflater = this.getLayoutInflater();
        // Called once from onCreate and again after every toggle. The current mode is read for
        // each card, so all cards built in one pass share the same mode.
        for (final ConvoGameResultEntry entry : finishedGameData.getConvoGameResultEntries()) {
            // Create the conversation row.
            View view = inflater.inflate(R.layout.conversation_result_entry_row,
                    (ViewGroup) conversationContainer.getParent(), false);

            // Question icon.
            ImageView questionerIconImageView = view.findViewById(R.id.questioner_icon);
            // A missing or empty icon URL falls back to the coach drawable; otherwise the image
            // loads from the URL with the disabled neutral icon as placeholder.
            if (!StringUtils.isNullOrEmpty(entry.getQuestionerIconUrl())) {
                ViewUtils.setGlideImage(ConversationGameResultsScreen.this, questionerIconImageView, Uri.parse(entry.getQuestionerIconUrl()),
                        R.drawable.convo_chat_netral_icon_disabled);
            } else {
                questionerIconImageView.setImageResource(R.drawable.coach);
            }

            // Play question sound.
            LinearLayout questionLayout = view.findViewById(R.id.question_layout);
            questionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any playing sound is stopped first so only one clip plays at a time; the
                    // question clip plays only if its file exists on disk.
                    if (soundPlayer.isPlaying()) {
                        soundPlayer.onStop();
                    }
                    File soundFile = new File(entry.getQuestionAudioResId());
                    if (soundFile.exists()) {
                        soundPlayer.playSound(soundFile, null);
                    }
                }
            });

            // Answer text.
            TextView answerTextView = view.findViewById(R.id.answer);
            // The answer background also follows the mode, so a toggle changes both the text
            // colouring and the card background.
            answerTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                    regularFeedbackMode ? R.color.convo_summary_user_text_bg : R.color.convo_summary_advanced_answer_text_bg));
            answerTextView.setText(regularFeedbackMode ? buildAnswerPhonemesSpannable(entry) : buildAllPhonemesSpannable(entry));

            // Play answer sound.
            answerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (soundPlayer.isPlaying()) {
                        soundPlayer.onStop();
                    }
                    File soundFile = new File(entry.getAnswerAudioResId());
                    if (soundFile.exists()) {
                        soundPlayer.playSound(soundFile, null);
                    }
                }
            });

            //Button to play Answer
            ImageView playAnswerIcon = view.findViewById(R.id.play_answer);
            playAnswerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The play icon reuses the answer text's click handler, so both play the same
                   // answer clip.
                   answerTextView.performClick();
                }
            });

            // Play user's record.
            ImageView playUserRecord = view.findViewById(R.id.play_user_record);
            playUserRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (soundPlayer.isPlaying()) {
                        soundPlayer.onStop();
                    }
                    // The user's recording path is played directly, without the existence check
                    // used for the question and answer clips.
                    soundPlayer.playSound(new File(entry.getUserAnswerAudioResPath()), null);
                }
            });

            //Check and assign ranking for particular Q & A card
            TextView rankingResultTextView = view.findViewById(R.id.tv_ranking_result);
            // No ranking is shown when the entry has no regular score type, even in advanced mode
            // where the stream score type is used instead.
            if (entry.getScoreType() != null) {
                String nativePercentageText = getAdvancedNativePercentageText(entry.getNativenessScorePercentageUser());
                ScoreType scoreType = regularFeedbackMode ? entry.getScoreType() : entry.getStreamScoreTypeUser();
                if (scoreType != null) {
                    // Selected by the position of the score type in ScoreType
                    switch (scoreType.ordinal()) {
                        case 3:
                            rankingResultTextView.setText(regularFeedbackMode ? getString(R.string.excellent) : nativePercentageText);
                            rankingResultTextView.setTextColor(getResources().getColor(R.color.darker_green));
                            break;
                        case 2:
                            rankingResultTextView.setText(regularFeedbackMode ? getString(R.string.almost_there) : nativePercentageText);
                            rankingResultTextView.setTextColor(getResources().getColor(R.color.color_speak_almost_dark));
                            break;
                        case 1:
                            rankingResultTextView.setText(regularFeedbackMode ? getString(R.string.not_quite) : nativePercentageText);
                            rankingResultTextView.setTextColor(getResources().getColor(R.color.red));
                            break;
                        default:
                            break;
                    }
                }
            }

            // Question text.
            TextView questionTextView = view.findViewById(R.id.question);
            questionTextView.setText(entry.getQuestion());

            //Add spaces between each Question->Answer card
            LinearLayout questionAnswerLayout = view.findViewById(R.id.question_answer_layout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 14 dp to pixels with rounding: at density 2.0, 14 * 2 + 0.5 = 28.5, which
            // the cast turns into 28.
            params.setMargins(0, (int) (14 * getResources().getDisplayMetrics().density + 0.5f), 0, 0);
            questionAnswerLayout.setLayoutParams(params);

            // Add view.
            conversationContainer.addView(view);
        }
    }

    //Called when advanced mode is being used and not regular feedback mode
    private Spannable buildAllPhonemesSpannable(ConvoGameResultEntry turn) {
        // Phoneme indices are inclusive at both ends, hence the +1 for the exclusive span end. For
        // the answer "hello" (length 5), start 1 and end 3 colour "ell", while an end index of 5
        // fails the bounds check and that phoneme is skipped.
        int length = turn.getAnswer().length();
        Spannable spannable = new SpannableString(turn.getAnswer());
        for (Phoneme phoneme : turn.getAllPhonemes()) {
            //Check if phoneme/word start/end index is within the answer string and the phoneme is scored
            if ((phoneme.getStartIndex() >= 0 && phoneme.getStartIndex() < length &&
                    phoneme.getEndIndex() >= 0 && phoneme.getEndIndex() < length) &&
                    phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                // NORMAL maps to green and WARNING to the almost colour. Every other type not
                // equal to NO_SCORE becomes red, including a null type, since this condition does
                // not test for null.
                int color = (phoneme.getScoreType() == PhonemeScoreType.NORMAL) ? getResources().getColor(R.color.darker_green) :
                        (phoneme.getScoreType() == PhonemeScoreType.WARNING) ? getResources().getColor(R.color.color_speak_almost_dark) :
                                getResources().getColor(R.color.red);
                spannable.setSpan(new ForegroundColorSpan(color), phoneme.getStartIndex(),
                        phoneme.getEndIndex() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    //Called when regular feedback mode is being used and not advanced mode
    private Spannable buildAnswerPhonemesSpannable(ConvoGameResultEntry turn) {
        Spannable spannable = new SpannableString(turn.getAnswer());
        for (Phoneme phoneme : turn.getAnswerPhonemes()) {
            //Check if phoneme and score type are not empty
            if (phoneme.getScoreType() != null && phoneme.getScoreType() != PhonemeScoreType.NO_SCORE &&
                    phoneme.getStartIndex() >= 0 && phoneme.getStartIndex() < spannable.length() &&
                    phoneme.getEndIndex() >= 0 && phoneme.getEndIndex() < spannable.length()) {
                int color = (phoneme.getScoreType() == PhonemeScoreType.NORMAL) ? ContextCompat.getColor(getApplicationContext(), R.color.darker_green) :
                        (phoneme.getScoreType() == PhonemeScoreType.WARNING) ? ContextCompat.getColor(getApplicationContext(), R.color.color_speak_almost_dark) :
                                ContextCompat.getColor(getApplicationContext(), R.color.red);
                spannable.setSpan(new ForegroundColorSpan(color), phoneme.getStartIndex(),
                        phoneme.getEndIndex() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    @SuppressLint("StringFormatInvalid")
    private String getAdvancedNativePercentageText(double nativenessScorePercentageUser) {
        // The cast truncates, so a score of 87.9 is shown as 87.
        return getResources().getString(R.string.advanced_native_percentage, (int) nativenessScorePercentageUser);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers the early return in onCreate, where the sound player is never
        // created.
        if (soundPlayer != null) {
            soundPlayer.onStop();
        }
    }
}
