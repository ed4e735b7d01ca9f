/*
 * Binds a list of learned exercises to list rows, reusing inflated rows through a ViewHolder kept
 * in each row's tag. getView fills the optional letter header, the exercise text, the first and
 * latest scores and a retry button, then hands the text to styleExerciseText, which adds spans
 * according to the exercise's game type. The showAlphabet flag switches between two modes: with
 * it, rows are grouped under first-letter headers and highlightText is underlined; without it,
 * each phoneme or stress marker is coloured by its score. Rows are read from the exercises field
 * by position, so it must be the same list given to the ArrayAdapter.
 */
package us.brinonex.elsa.screens.home.fragment.progress;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.StringUtils;

public class WordBankProgressAdapter extends ArrayAdapter<LearnedExercise> {
    private final Activity activity;
    private final List<LearnedExercise> exercises;
    /**
     * Layout inflated for each new row; it must contain every id looked up in getView, or the
     * casts and lookups there fail.
     */
    private final int layoutResId;
    /**
     * Chooses between letter-header mode with underlining (true) and score-colouring mode (false);
     * it also decides header and play icon visibility.
     */
    private final boolean showAlphabet;
    /**
     * Underlined in styled rows when showAlphabet is set, located by its first occurrence in the
     * exercise text.
     */
    private final String highlightText;
    /**
     * Passed to WordBankHelper when the retry icon is tapped.
     */
    private final String source;

    public WordBankProgressAdapter(Activity context, SoundPlayer soundPlayer, int layoutResourceId,
                                   List<LearnedExercise> exercises, boolean showAlphabet, String highlightText, String source) {
        super(context, layoutResourceId, exercises);
        this.activity = context;
        this.layoutResId = layoutResourceId;
        this.exercises = exercises;
        this.showAlphabet = showAlphabet;
        this.highlightText = highlightText;
        this.source = source;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; a recycled row reuses the
        // holder stored in its tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_ attributes on the layout's root are not applied
            // against the list view.
            row = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();
            RelativeLayout headerLayout = (RelativeLayout) row.findViewById(R.id.second_layout);
            holder.alphabetText = (TextView) row.findViewById(R.id.alphabet_text);

            TextView firstTitle = (TextView) row.findViewById(R.id.first_title);
            TextView bestTitle = (TextView) row.findViewById(R.id.best_title);
            TextView retryTitle = (TextView) row.findViewById(R.id.retry_title);

            LinearLayout exerciseLayout = (LinearLayout) row.findViewById(R.id.exercise_layout);
            LinearLayout firstScoreLayout = (LinearLayout) row.findViewById(R.id.first_score_layout);
            LinearLayout bestScoreLayout = (LinearLayout) row.findViewById(R.id.best_score_layout);

            holder.exerciseText = (TextView) row.findViewById(R.id.exercise);
            // Remembers the margin from the layout once per row, so later binds can undo the
            // smaller margin that stress rows set.
            holder.exerciseBottomMargin = ((LinearLayout.LayoutParams) holder.exerciseText.getLayoutParams()).bottomMargin;
            holder.playIcon = (ImageView) row.findViewById(R.id.exercise_play_icon);
            holder.firstScoreText = (TextView) row.findViewById(R.id.first_score);
            holder.bestScoreText = (TextView) row.findViewById(R.id.best_score);
            holder.retryIcon = (ImageView) row.findViewById(R.id.retry);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        final LearnedExercise exercise = exercises.get(position);

        // Upper-cased first character, using the English locale so casing does not change with the
        // device locale; for example "apple" gives "A".
        String alphabet = String.valueOf(exercise.getExercise().charAt(0)).toUpperCase(Locale.ENGLISH);
        if (showAlphabet) {
            // The header shows on the first row, or when the letter differs from the row before;
            // for example "bat" after "apple" shows "B", while "ball" after "bat" hides it.
            if (position == 0) {
                holder.alphabetText.setVisibility(View.VISIBLE);
                holder.alphabetText.setText(alphabet);
            } else {
                // Hidden first because a recycled row may still show the header from an earlier
                // position.
                holder.alphabetText.setVisibility(View.GONE);
                LearnedExercise previousExercise = exercises.get(position - 1);
                String previousAlphabet = String.valueOf(previousExercise.getExercise().charAt(0)).toUpperCase(Locale.ENGLISH);
                if (!previousAlphabet.equals(alphabet)) {
                    holder.alphabetText.setVisibility(View.VISIBLE);
                    holder.alphabetText.setText(alphabet);
                }
            }
        } else {
            holder.alphabetText.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.GONE);
        }

        ((LinearLayout.LayoutParams) holder.exerciseText.getLayoutParams()).bottomMargin = holder.exerciseBottomMargin;
        holder.exerciseText.requestLayout();
        styleExerciseText(exercise, exercise.getExercise(), holder);

        int first = exercise.getInitialScore();
        // A score of zero is shown as "N/A"; otherwise, for example, 72 becomes "72%".
        String firstText = first == 0 ? "N/A" : String.valueOf(first + "%");
        holder.firstScoreText.setText(firstText);

        // The latest score fills the view labelled as the best score.
        int best = exercise.getLatestScore();
        String bestText = best == 0 ? "N/A" : String.valueOf(best + "%");
        holder.bestScoreText.setText(bestText);

        // A new listener is set on every bind, capturing this position's exercise so a recycled
        // row opens the right one.
        holder.retryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter's Activity must be a ScreenBase, or this cast throws when the icon
                // is tapped.
                WordBankHelper wordBankHelper = new WordBankHelper((ScreenBase) activity, source);
                wordBankHelper.openLearnedExercise(exercise);
            }
        });

        return row;
    }

    /**
     * Colours or underlines the exercise text according to its game type. Null or empty text, or a
     * game type GameType.from does not recognise, leaves the text shown plain without styling.
     */
    private void styleExerciseText(LearnedExercise exercise, String text, ViewHolder holder) {
        // Plain text is set first, so every path below, including the early return, leaves the
        // text shown.
        holder.exerciseText.setText(text);
        if (StringUtils.isNullOrEmpty(text)) {
            return;
        }

        GameType gameType = GameType.from(exercise.getGameType());
        if (gameType != null) {
            switch (gameType) {
                case PRONUNCIATION:
                    if (!showAlphabet) {
                        // BufferType.SPANNABLE makes getText() return a Spannable that the
                        // following casts can add spans to.
                        holder.exerciseText.setText(text, TextView.BufferType.SPANNABLE);
                        // Display score for phonemes
                        for (Phoneme phoneme : exercise.getPhonemes()) {
                            // Only phonemes that WordBankHelper.canShowResult accepts for this
                            // text are coloured.
                            if (WordBankHelper.canShowResult(phoneme, text)) {
                                // A missing or NO_SCORE score type falls back to the ERROR colour.
                                PhonemeScoreType scoreType = phoneme.getScoreType() != null &&
                                        phoneme.getScoreType() != PhonemeScoreType.NO_SCORE ? phoneme.getScoreType() : PhonemeScoreType.ERROR;

                                // End indices are inclusive, so one is added and the result is
                                // capped at the text length; for example, a phoneme ending at 5 on
                                // a 6-character text gives 6, and on a 5-character text it is
                                // capped to 5.
                                int endIndex = (phoneme.getEndIndex() + 1) > holder.exerciseText.getText().length() ? holder.exerciseText.getText().length() : (phoneme.getEndIndex() + 1);

                                ((Spannable) holder.exerciseText.getText()).setSpan(
                                        new ForegroundColorSpan(activity.getResources().getColor(scoreType.getColor())),
                                        phoneme.getStartIndex(), endIndex,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    } else {
                        // Underlines the first occurrence of highlightText in the exercise text.
                        holder.exerciseText.setText(text, TextView.BufferType.SPANNABLE);
                        ((Spannable) holder.exerciseText.getText()).setSpan(
                                new UnderlineSpan(), text.indexOf(highlightText), text.indexOf(highlightText) + highlightText.length(), 0);
                    }
                    break;
                case WORD_STRESS:
                case SENTENCE_STRESS:
                    if (!showAlphabet) {
                        // Stress rows in score mode always hide the letter header.
                        holder.alphabetText.setVisibility(View.GONE);
                        holder.exerciseText.setText(text, TextView.BufferType.SPANNABLE);
                        Spannable spannable = (Spannable) holder.exerciseText.getText();
                        List<WordStressMarker> wordScores = exercise.getStressMarkers();

                        for (WordStressMarker wordStressMarker : wordScores) {
                            if (WordBankHelper.canShowResult(wordStressMarker, text)) {
                                DecisionScoreType decisionScoreType = null;

                                // When no decision type is set but a word score string exists, the
                                // type is derived from that string; otherwise the stored decision
                                // type is used.
                                if (wordStressMarker.getDecisionScoreType() == null && !StringUtils.isNullOrEmpty(wordStressMarker.getWordScoreType())) {
                                    decisionScoreType = DecisionScoreType.Companion.fromDecision(wordStressMarker.getWordScoreType());
                                } else {
                                    decisionScoreType = wordStressMarker.getDecisionScoreType();
                                }

                                // A missing or NO_SCORE decision is coloured as INCORRECT.
                                decisionScoreType = decisionScoreType == null || decisionScoreType == DecisionScoreType.NO_SCORE ? DecisionScoreType.INCORRECT : decisionScoreType;
                                spannable.setSpan(
                                        new ForegroundColorSpan(activity.getResources().getColor(decisionScoreType.getColor())),
                                        wordStressMarker.getStartIndex(), wordStressMarker.getEndIndex() + 1,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                // Stressed parts are drawn 1.65 times larger over the same
                                // inclusive range as the colour span.
                                spannable.setSpan(new RelativeSizeSpan(1.65f), wordStressMarker.getStartIndex(),
                                        wordStressMarker.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            }
                        }
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.exerciseText.getLayoutParams();
                        // LayoutParams margins are in pixels, so this is 8 pixels; getView puts
                        // the original margin back before the next bind.
                        params.bottomMargin = 8;
                        holder.exerciseText.setLayoutParams(params);
                    } else {
                        holder.exerciseText.setText(text, TextView.BufferType.SPANNABLE);
                        ((Spannable) holder.exerciseText.getText()).setSpan(
                                new UnderlineSpan(), text.indexOf(highlightText), text.indexOf(highlightText) + highlightText.length(), 0);
                    }
                    break;
                case CONVERSATION:
                case VIDEO_CONVERSATION:
                    if (!showAlphabet) {
                        holder.exerciseText.setText(text, TextView.BufferType.SPANNABLE);
                        // Conversation rows colour phonemes as pronunciation rows do, but add one
                        // to the end index without capping it at the text length.
                        for (Phoneme phoneme : exercise.getPhonemes()) {
                            if (WordBankHelper.canShowResult(phoneme, text)) {
                                PhonemeScoreType scoreType = phoneme.getScoreType() != null &&
                                        phoneme.getScoreType() != PhonemeScoreType.NO_SCORE ? phoneme.getScoreType() : PhonemeScoreType.ERROR;
                                ((Spannable) holder.exerciseText.getText()).setSpan(
                                        new ForegroundColorSpan(activity.getResources().getColor(scoreType.getColor())),
                                        phoneme.getStartIndex(), phoneme.getEndIndex() + 1,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    } else {
                        holder.exerciseText.setText(text, TextView.BufferType.SPANNABLE);
                        ((Spannable) holder.exerciseText.getText()).setSpan(
                                new UnderlineSpan(), text.indexOf(highlightText), text.indexOf(highlightText) + highlightText.length(), 0);
                    }
                    break;
            }
        }
    }

    /**
     * Cached row views; exerciseBottomMargin holds the bottom margin the exercise text had when
     * the row was inflated.
     */
    private static final class ViewHolder {
        TextView alphabetText;
        TextView exerciseText;
        int exerciseBottomMargin;
        ImageView playIcon;
        TextView firstScoreText;
        TextView bestScoreText;
        ImageView retryIcon;
    }
}
