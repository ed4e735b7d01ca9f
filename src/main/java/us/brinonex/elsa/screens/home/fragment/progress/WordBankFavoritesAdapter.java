package us.brinonex.elsa.screens.home.fragment.progress;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.learning.LearningEngine;
import us.brinonex.elsa.learning.model.FavoriteExercise;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * This class controls how Favorite items get put into the list view
 */
public class WordBankFavoritesAdapter extends ArrayAdapter<FavoriteExercise> {

    private final Activity activity;
    private final int layoutId;
    private final List<FavoriteExercise> exercises;
    private final SoundPlayer soundPlayer;
    //Boolean that is set to true if searching is occurring that changes the look of the listview
    private final boolean searching;
    private final String searchText;
    private final String source;

    //ViewHolder is used to store all the displayed textviews in the listview
    private static final class ViewHolder {
        TextView alphabetText;
        LinearLayout exerciseLayout;
        LinearLayout retryLayout;
        TextView exerciseText;
        ImageView playIcon;
        ImageView favButton;
        Drawable defaultFavIcon;
    }

    public WordBankFavoritesAdapter(Activity activity, SoundPlayer soundPlayer, int layoutId, @NonNull List<FavoriteExercise> exercises, boolean searching, String searchText, String source) {
        // The same list is handed to the superclass and read directly in getView.
        super(activity, layoutId, exercises);
        this.activity = activity;
        this.soundPlayer = soundPlayer;
        this.layoutId = layoutId;
        this.exercises = exercises;
        this.searching = searching;
        this.searchText = searchText;
        LearningEngine learningEngine = GlobalContext.get(GlobalContext.LEARNING_ENGINE);
        this.source = source;
    }

    /**
     * This method loops through the phoneme/phoneme errors and applies the color onto all the letters
     * that were graded as either good/bad/superb etc
     *
     * @param item     FavoriteExercise object
     * @param itemText the letter exercise in proper case sensitivity
     * @param holder   ViewHolder obj
     */
    private void highlightText(FavoriteExercise item, String itemText, ViewHolder holder) {

        if (StringUtils.isNullOrEmpty(itemText)) {
            return;
        }
        GameType gameType = GameType.from(item.getGameType());
        if (gameType == null) {
            return;
        }
        //Stress games use the stress markers, the other supported games use the phonemes below
        switch (gameType) {
            case WORD_STRESS:
            case SENTENCE_STRESS:
                // While searching, score colouring is skipped and only the first occurrence of the
                // search text is underlined.
                if (searching) {
                    //Set the text and apply the searched letters to be underlined
                    holder.exerciseText.setText(itemText, TextView.BufferType.SPANNABLE);
                    ((Spannable) holder.exerciseText.getText()).setSpan(new UnderlineSpan(),
                            itemText.indexOf(this.searchText), itemText.indexOf(this.searchText) + this.searchText.length(), 0);
                    return;
                }
                holder.exerciseText.setText(itemText, TextView.BufferType.SPANNABLE);
                // Taking the stress markers and making the stressed letter larger and color accordingly
                Spannable spannable = (Spannable) holder.exerciseText.getText();
                for (WordStressMarker wordStressMarker : item.getStressMarkers()) {
                    if (WordBankHelper.canShowResult(wordStressMarker, itemText)) {
                        DecisionScoreType decisionScoreType;
                        // The word score type is only consulted when the decision type is null and
                        // the word score type is non-empty.
                        if (wordStressMarker.getDecisionScoreType() == null && !StringUtils.isNullOrEmpty(wordStressMarker.getWordScoreType())) {
                            // Fall back to the word score type when no decision score type is set
                            decisionScoreType = DecisionScoreType.Companion.fromDecision(wordStressMarker.getWordScoreType());
                        } else {
                            decisionScoreType = wordStressMarker.getDecisionScoreType();
                        }
                        // A marker with no usable score is still coloured, using the INCORRECT
                        // colour.
                        if (decisionScoreType == null || decisionScoreType == DecisionScoreType.NO_SCORE) {
                            decisionScoreType = DecisionScoreType.INCORRECT;
                        }
                        spannable.setSpan(new ForegroundColorSpan(activity.getResources().getColor(decisionScoreType.getColor())),
                                wordStressMarker.getStartIndex(), wordStressMarker.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // 33 is the value of Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, so both spans
                        // behave alike. The 1.65 factor enlarges only the stressed letters.
                        spannable.setSpan(new RelativeSizeSpan(1.65f), wordStressMarker.getStartIndex(), wordStressMarker.getEndIndex() + 1, 33);
                    }
                }
                // Stress rows hide the letter header when not searching.
                holder.alphabetText.setVisibility(View.GONE);
                //Setting the bottom margin of the exercise text
                LinearLayout.LayoutParams letters = (LinearLayout.LayoutParams) holder.exerciseText.getLayoutParams();
                // Layout margins are in pixels, so this is 8 px rather than 8 dp.
                letters.bottomMargin = 8;
                holder.exerciseText.setLayoutParams(letters);
                return;
            case PRONUNCIATION:
            case CONVERSATION:
            case VIDEO_CONVERSATION:
                break;
            // Game types not listed here return without setting any text.
            default:
                return;
        }

        //Pronunciation and conversation games are done here
        if (searching) {
            holder.exerciseText.setText(itemText, TextView.BufferType.SPANNABLE);
            ((Spannable) holder.exerciseText.getText()).setSpan(new UnderlineSpan(),
                    itemText.indexOf(this.searchText), itemText.indexOf(this.searchText) + this.searchText.length(), 0);
            return;
        }
        holder.exerciseText.setText(itemText, TextView.BufferType.SPANNABLE);
        //Looping through the phoneme obj
        for (Phoneme phoneme : item.getPhonemes()) {
            if (WordBankHelper.canShowResult(phoneme, itemText)) {
                // A phoneme with a null or NO_SCORE type is shown with the ERROR colour.
                PhonemeScoreType scoreType =
                        phoneme.getScoreType() == null || phoneme.getScoreType() == PhonemeScoreType.NO_SCORE ? PhonemeScoreType.ERROR : phoneme.getScoreType();
                // Only pronunciation items clamp the end to the text length
                int endPoint = gameType == GameType.PRONUNCIATION && (phoneme.getEndIndex() + 1) > holder.exerciseText.getText().length() ? holder.exerciseText.getText().length() : (phoneme.getEndIndex() + 1);
                ((Spannable) holder.exerciseText.getText()).setSpan(new ForegroundColorSpan(activity.getResources().getColor(scoreType.getColor())),
                        phoneme.getStartIndex(), endPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull android.view.ViewGroup parent) {
        ViewHolder holder;

        // Inflate the row layout and cache its views.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The layout must contain every view id looked up below.
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            RelativeLayout secondLayout = (RelativeLayout) convertView.findViewById(R.id.second_layout);
            // Get the progress letter
            holder.alphabetText = (TextView) convertView.findViewById(R.id.alphabet_text);
            // Get the layout that plays the exercise sound when tapped.
            holder.exerciseLayout = (LinearLayout) convertView.findViewById(R.id.exercise_layout);
            holder.retryLayout = (LinearLayout) convertView.findViewById(R.id.retry_layout);
            holder.exerciseText = (TextView) convertView.findViewById(R.id.exercise);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.exercise_play_icon);
            ImageView retryIcon = (ImageView) convertView.findViewById(R.id.retry);
            holder.favButton = (ImageView) convertView.findViewById(R.id.fav_button);
            holder.defaultFavIcon = holder.favButton.getDrawable();
            // The holder is stored on the row so that recycled rows skip the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FavoriteExercise item = exercises.get(position);
        // Get the first character of the text.
        String text = String.valueOf(item.getExercise().charAt(0)).toUpperCase(Locale.ENGLISH);
        if (searching) {
            // Show the letter header when the first letter differs from the previous item.
            if (position == 0) {
                holder.alphabetText.setVisibility(View.VISIBLE);
                holder.alphabetText.setText(text);
            } else {
                // Rows are recycled, so the header is hidden first and only re-shown when this row
                // starts a new letter. This relies on the list being ordered by first letter.
                holder.alphabetText.setVisibility(View.GONE);
                String lastItemText = String.valueOf(exercises.get(position - 1).getExercise().charAt(0)).toUpperCase(Locale.ENGLISH);
                if (!lastItemText.equals(text)) {
                    holder.alphabetText.setVisibility(View.VISIBLE);
                    holder.alphabetText.setText(text);
                }
            }
        } else {
            // Outside search mode, every row hides both the header and the play icon.
            holder.alphabetText.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.GONE);
        }

        highlightText(item, item.getExercise(), holder);

        // Simple Listener on Listview item
        holder.exerciseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a sound is playing, so playback never overlaps.
                if (!soundPlayer.isPlaying()) {
                    //First checking the favorites path and if the file is missing then the summary path
                    File soundFile = new File(FileUtils.getPathToFavorites(item.getElsaSoundPath()));
                    if (!soundFile.exists()) {
                        soundFile = new File(FileUtils.getModifiedPathToSummary(item.getElsaSoundPath()));
                    }
                    if (soundFile.exists()) {
                        soundPlayer.playSound(soundFile, null);
                    }
                }
            }
        });

        // Simple Listener that shows the tapped bookmark icon
        holder.favButton.setImageDrawable(holder.defaultFavIcon);
        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only swaps the icon; the list and the item are unchanged.
                holder.favButton.setImageResource(R.drawable.bookmark_tapped);
            }
        });

        // Simple Listener related to loading the word bank item back into current practice
        holder.retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be a ScreenBase, or this cast fails.
                new WordBankHelper((ScreenBase) activity, source).openFavoriteExercise(item);
            }
        });

        return convertView;
    }
}
