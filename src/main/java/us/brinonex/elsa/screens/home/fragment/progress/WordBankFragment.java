/*
 * Shows a word bank screen with three tabs (word sound, word stress, conversation) and three
 * filters (saved words, needs work, mastered), and lists the matching exercises in a non-scrolling
 * list view. Clicks and onWordBankSelected follow the same path: fetchData rebuilds the lists for
 * the current gameType and filterIndex, updateFilterView fills the title, count and indicators
 * from those lists, and updateListView installs a fresh adapter. tabIndex, filterIndex and
 * gameType hold the shared selection state. onWordBankSelected can also start a background fetch
 * of word bank data when the stored status is not fully fetched, and refreshes the screen when
 * that fetch ends.
 */
package us.brinonex.elsa.screens.home.fragment.progress;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.fonts.FiraSansRegularTextView;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.learning.model.FavoriteExercise;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.WordBankDataFetchStaus;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.summary.SearchableActivity;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.home.NonScrollListView;
import us.brinonex.elsa.screens.widget.GameTypeButton;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * The fragment is its own click listener, so every tab, filter and search view sends its clicks to
 * onClick.
 */
public class WordBankFragment extends Fragment implements View.OnClickListener {
    // Fragment essentials
    private LinearLayout headingStrip;
    /**
     * Selected tab: 0 is word sound, 1 is word stress and 2 is conversation. Each tab click sets
     * it together with gameType, so the two stay in step.
     */
    private int tabIndex = 0;
    /**
     * Selected filter: 0 is saved words, 1 is needs work and 2 is mastered. It decides which list
     * feeds the count, title and adapter, and fetchData uses the value 2 to keep only correct
     * scores.
     */
    private int filterIndex = 0;
    private GameType gameType = GameType.PRONUNCIATION;
    /**
     * Guards refreshContent, because onWordBankSelected may run before the view fields are
     * assigned in onCreateView.
     */
    private boolean isViewCreated = false;

    // UI elements
    //--------------------------------
    private NonScrollListView wordList;
    private TextView titleText;
    private TextView circleCountText;
    private ImageView circleImage;
    private GameTypeButton wordSoundButton;
    private GameTypeButton wordStressButton;
    private GameTypeButton conversationButton;
    private FiraSansRegularTextView favoritesButton;
    private View neededWorkIndicator;
    private View masteredIndicator;
    private View favoritesIndicator;
    private View scoreLayout;
    private View searchLayout;
    private TextView naMessageText;

    //List data
    //--------------------------------
    private List<LearnedExercise> learnedExercises;
    private List<FavoriteExercise> favoriteExercises;
    private SoundPlayer soundPlayer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wordbank, container, false);

        // A newly created view starts on the saved-words filter, while tabIndex and gameType keep
        // the values already held by this fragment instance.
        filterIndex = 0;

        //Association to layout components
        //--------------------------------
        titleText = view.findViewById(R.id.tvTitle);
        circleImage = view.findViewById(R.id.ivCircle);
        circleCountText = view.findViewById(R.id.tvCircleNo);
        wordSoundButton = view.findViewById(R.id.btWordSound);
        wordStressButton = view.findViewById(R.id.btWordStress);
        conversationButton = view.findViewById(R.id.btConversation);
        favoritesButton = view.findViewById(R.id.btFavorites);
        neededWorkIndicator = view.findViewById(R.id.btNeededWorkSelected);
        masteredIndicator = view.findViewById(R.id.btMasteredSelected);
        favoritesIndicator = view.findViewById(R.id.btFavoritesSelected);
        wordList = view.findViewById(R.id.word_list);
        View neededWorkText = view.findViewById(R.id.btNeededWork);
        View masteredText = view.findViewById(R.id.btMastered);
        scoreLayout = view.findViewById(R.id.layoutScore);
        // Stays hidden until updateResultVisibility finds at least one exercise.
        scoreLayout.setVisibility(View.INVISIBLE);
        naMessageText = view.findViewById(R.id.naMessage);
        searchLayout = view.findViewById(R.id.layout_search);
        headingStrip = view.findViewById(R.id.heading_strip);

        //OnClickListeners
        //--------------------------------
        neededWorkText.setOnClickListener(this);
        masteredText.setOnClickListener(this);
        favoritesButton.setOnClickListener(this);
        wordStressButton.setOnClickListener(this);
        wordSoundButton.setOnClickListener(this);
        conversationButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
    }

    @Override
    public void onClick(View v) {
        // The tracker may be null; clicks then still update the lists but record no events.
        AnalyticsTracker eventTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        //Check what should happen on specific button clicks
        switch (v.getId()) {
            case R.id.btWordSound:
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_WORD_SOUND_TAB_BUTTON_PRESS);
                }

                // Switching tabs resets the filter to saved words, so the lists that follow are
                // rebuilt for the new game type on that filter.
                tabIndex = 0;
                filterIndex = 0;
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_FAVORITES_BUTTON_PRESS);
                }
                gameType = GameType.PRONUNCIATION;
                updateTabBackgrounds(tabIndex);
                break;

            case R.id.btWordStress:
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_WORD_STRESS_TAB_BUTTON_PRESS);
                }

                tabIndex = 1;
                filterIndex = 0;
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_FAVORITES_BUTTON_PRESS);
                }
                gameType = GameType.WORD_STRESS;
                updateTabBackgrounds(tabIndex);
                break;

            case R.id.btConversation:
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_CONVERSATION_TAB_BUTTON_PRESS);
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_FAVORITES_BUTTON_PRESS);
                }

                tabIndex = 2;
                filterIndex = 0;
                gameType = GameType.CONVERSATION;
                updateTabBackgrounds(tabIndex);
                break;

            case R.id.layout_search:
                // Search does nothing when the list shown by the current filter is empty: filter 0
                // checks the favorites, and filters 1 and 2 check the learned exercises.
                if ((filterIndex == 0 && ListUtils.isNullOrEmpty(favoriteExercises)) ||
                        (filterIndex != 0 && ListUtils.isNullOrEmpty(learnedExercises))) {
                    return;
                }

                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_SEARCH_BUTTON_PRESS);
                }

                Intent searchIntent = new Intent(getContext(), SearchableActivity.class);
                // The two booleans encode filterIndex for the search screen: filter 0 sends
                // favorites true, filter 2 sends mastered true, and filter 1 sends both false.
                searchIntent.putExtra("game.type.key", gameType.getGameType());
                searchIntent.putExtra("word.bank.master", filterIndex == 2);
                searchIntent.putExtra("word.bank.favorites", filterIndex == 0);
                startActivity(searchIntent);
                break;

            case R.id.btMastered:
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_MASTERED_BUTTON_PRESS);
                }
                filterIndex = 2;
                break;

            case R.id.btNeededWork:
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_NEEDED_WORK_BUTTON_PRESS);
                }
                filterIndex = 1;
                break;

            case R.id.btFavorites:
                if (eventTracker != null) {
                    eventTracker.recordEvent(AnalyticsEvent.WORD_BANK_FRAGMENT_FAVORITES_BUTTON_PRESS);
                }
                filterIndex = 0;
                break;
        }

        // Runs after every handled click, including search. The lists must be rebuilt first
        // because updateFilterView and updateListView both read them.
        fetchData();
        updateFilterView(filterIndex);
        updateListView();
    }

    // Refreshes the word bank and fetches missing word bank data if it is not fully fetched yet
    public void onWordBankSelected(final ScreenBase screen) {
        // Refreshes first from the data already held locally, so the list appears before any
        // download finishes.
        refreshContent();

        AnalyticsTracker eventTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (eventTracker != null) {
            // Records the tab and filter events for the state now shown; for example, tabIndex 1
            // with filterIndex 2 records word stress and then mastered.
            AnalyticsEvent tabEvent = tabIndex == 0 ? AnalyticsEvent.WORD_BANK_FRAGMENT_WORD_SOUND_TAB_BUTTON_PRESS :
                    tabIndex == 1 ? AnalyticsEvent.WORD_BANK_FRAGMENT_WORD_STRESS_TAB_BUTTON_PRESS :
                            AnalyticsEvent.WORD_BANK_FRAGMENT_CONVERSATION_TAB_BUTTON_PRESS;
            AnalyticsEvent filterEvent = filterIndex == 1 ? AnalyticsEvent.WORD_BANK_FRAGMENT_NEEDED_WORK_BUTTON_PRESS :
                    filterIndex == 0 ? AnalyticsEvent.WORD_BANK_FRAGMENT_FAVORITES_BUTTON_PRESS :
                            AnalyticsEvent.WORD_BANK_FRAGMENT_MASTERED_BUTTON_PRESS;
            eventTracker.recordEvent(tabEvent);
            eventTracker.recordEvent(filterEvent);
        }

        Preference pref = GlobalContext.get(GlobalContext.PREFS);
        if (pref == null) {
            return;
        }

        // A null status counts as not fully fetched and is passed to the fetcher unchanged.
        final WordBankDataFetchStaus fetchStaus = pref.getStatus();
        if (fetchStaus != null && fetchStaus.isFullyFetched()) {
            return;
        }

        // Without a screen there is nothing to host the dialog or the fetcher, so no fetch starts.
        if (screen != null) {
            final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(screen,
                    screen.getString(R.string.loading));
            // The dialog is not cancelable, so the user waits until fetchAll calls back.
            progressDialog.setCancelable(false);
            progressDialog.show();

            WordBankDataFetcher fetcher = new WordBankDataFetcher(screen, fetchStaus);
            // Success and failure are handled the same way: each dismisses the dialog and
            // refreshes with whatever is now stored. The work is posted with runOnUiThread because
            // it touches views.
            fetcher.fetchAll(new SuccessFailureCallback() {
                @Override
                public void onSuccess() {
                    // Stops here once the hosting activity is closed, so the views of a finished
                    // activity are not touched.
                    if (screen.isActivityClosed()) {
                        return;
                    }

                    screen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            refreshContent();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    if (screen.isActivityClosed()) {
                        return;
                    }

                    screen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            refreshContent();
                        }
                    });
                }
            });
        }
    }

    // Refreshes tabs, filter, list and result visibility once the view has been created
    private void refreshContent() {
        // onWordBankSelected can reach this before onViewCreated; returning early avoids touching
        // unassigned views.
        if (!isViewCreated) {
            return;
        }

        // Tab backgrounds go first because they make the favorites indicator visible;
        // updateFilterView then sets the indicators for the actual filter.
        updateTabBackgrounds(tabIndex);
        fetchData();
        updateFilterView(filterIndex);
        updateListView();
        updateResultVisibility();
    }

    /**
     * Builds a new list of the learning engine's summary exercises for one game type, leaving out
     * word event lessons. With no engine it returns an empty list rather than null.
     */
    private List<LearnedExercise> getLearnedExercises(GameType type) {
        List<LearnedExercise> learnedExercisesList = new ArrayList<>();
        if (GlobalContext.get(GlobalContext.LEARNING_ENGINE) == null) {
            return learnedExercisesList;
        }

        List<LearnedExercise> learnedExerciseList = GlobalContext.get(GlobalContext.LEARNING_ENGINE).getSummaryExercises();
        for (LearnedExercise learnedExercise : learnedExerciseList) {
            // The conversation tab also takes video conversation exercises; every other type needs
            // an exact game type match.
            boolean isFiltered = type == GameType.CONVERSATION ? learnedExercise.getGameType().equals(GameType.CONVERSATION.getGameType()) ||
                    learnedExercise.getGameType().equals(GameType.VIDEO_CONVERSATION.getGameType()) :
                    learnedExercise.getGameType().equals(type.getGameType());

            if (!isWordEventLesson(learnedExercise.getLessonId()) && isFiltered) {
                learnedExercisesList.add(learnedExercise);
            }
        }

        return learnedExercisesList;
    }

    /**
     * True only for a non-empty lesson id that contains the marker. For example, a lesson id of
     * word_event_3 is left out of the learned lists, while null or empty ids are kept.
     */
    private static boolean isWordEventLesson(String lessonId) {
        return !StringUtils.isNullOrEmpty(lessonId) && lessonId.contains("word_event_");
    }

    //Update button backgrounds for Word Sound, Word Stress and Conversation
    //0 = Word Sound, 1 = Word Stress, 2 = Conversation
    private void updateTabBackgrounds(int tabIndex) {
        // Every case shows the favorites button and its indicator, so the saved-words filter is
        // reachable on all three tabs. Any other index leaves the views unchanged.
        switch (tabIndex) {
            case 0:
                wordSoundButton.updateBackground(true);
                conversationButton.updateBackground(false);
                wordStressButton.updateBackground(false);
                favoritesButton.setVisibility(View.VISIBLE);
                favoritesIndicator.setVisibility(View.VISIBLE);
                break;

            case 1:
                wordSoundButton.updateBackground(false);
                conversationButton.updateBackground(false);
                wordStressButton.updateBackground(true);
                favoritesButton.setVisibility(View.VISIBLE);
                favoritesIndicator.setVisibility(View.VISIBLE);
                break;

            case 2:
                wordSoundButton.updateBackground(false);
                conversationButton.updateBackground(true);
                wordStressButton.updateBackground(false);
                favoritesButton.setVisibility(View.VISIBLE);
                favoritesIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    // Update filter buttons and the selected view
    private void updateFilterView(int filterIndex) {
        // Sets which of the three indicators is visible, along with the title, circle and count.
        // The count comes from favoriteExercises for filter 0 and from learnedExercises, already
        // filtered by score, for filters 1 and 2.
        switch (filterIndex) {
            case 0:
                circleImage.setImageResource(R.drawable.mastered_circle);
                favoritesIndicator.setVisibility(View.VISIBLE);
                neededWorkIndicator.setVisibility(View.INVISIBLE);
                masteredIndicator.setVisibility(View.INVISIBLE);
                // The heading strip is hidden only for saved words and is shown for the two score
                // filters.
                headingStrip.setVisibility(View.GONE);

                titleText.setText(R.string.my_saved_words);
                circleCountText.setText(String.valueOf(favoriteExercises.size()));
                favoritesIndicator.setBackgroundResource(R.color.tab_wb_mastered);
                circleCountText.setTextColor(resolveColor(R.color.tab_wb_mastered));
                break;
            case 1:
                circleImage.setImageResource(R.drawable.needed_work_circle);
                neededWorkIndicator.setVisibility(View.VISIBLE);
                neededWorkIndicator.setBackgroundResource(R.color.tab_wb_needed_work);
                masteredIndicator.setVisibility(View.INVISIBLE);
                favoritesIndicator.setVisibility(View.INVISIBLE);

                titleText.setText(R.string.mispronounced);
                circleCountText.setTextColor(resolveColor(R.color.tab_wb_needed_work));
                circleCountText.setText(String.valueOf(learnedExercises.size()));
                headingStrip.setVisibility(View.VISIBLE);
                break;

            case 2:
                circleImage.setImageResource(R.drawable.mastered_circle);
                neededWorkIndicator.setVisibility(View.INVISIBLE);
                favoritesIndicator.setVisibility(View.INVISIBLE);
                masteredIndicator.setVisibility(View.VISIBLE);
                headingStrip.setVisibility(View.VISIBLE);

                titleText.setText(R.string.items_mastered);
                circleCountText.setText(String.valueOf(learnedExercises.size()));
                masteredIndicator.setBackgroundResource(R.color.tab_wb_mastered);
                circleCountText.setTextColor(resolveColor(R.color.tab_wb_mastered));
                break;
        }
    }

    //List View initialization and updating, will have 2 scenarios:
    //  - Favorite selected, shows the favorite exercises
    //  - Mispronounced and Mastered, shows the exercises from the learning engine
    private void updateListView() {
        // A new SoundPlayer is created on every call and handed to whichever adapter is chosen
        // below.
        soundPlayer = new SoundPlayer(getActivity());
        // Both adapters get the same fixed settings: no transcript and an empty result type.
        final boolean showTranscript = false;
        final String resultType = "";
        if (filterIndex == 0) {
            WordBankFavoritesAdapter wordBankFavoritesAdapter = new WordBankFavoritesAdapter(getActivity(),
                    soundPlayer, R.layout.favorite_list_item, favoriteExercises,
                    showTranscript, resultType, getString(R.string.my_saved_words));
            wordList.setAdapter(wordBankFavoritesAdapter);
        } else {
            // The list name given to the adapter follows the filter: filter 1 gives the
            // mispronounced string and filter 2 the mastered string.
            String listName = getString(filterIndex == 1 ? R.string.mispronounced : R.string.mastered);
            WordBankProgressAdapter adapter = new WordBankProgressAdapter(getActivity(), soundPlayer,
                    R.layout.word_list_item, learnedExercises,
                    showTranscript, resultType, listName);
            wordList.setAdapter(adapter);
        }

        wordList.invalidate();
    }

    private List<FavoriteExercise> getFavoriteExercises(GameType type) {
        List<FavoriteExercise> favoriteExercisesList = new ArrayList<>();
        // With no learning engine an empty list is returned instead of null, so callers can read
        // its size.
        if (GlobalContext.get(GlobalContext.LEARNING_ENGINE) == null) {
            return favoriteExercisesList;
        }

        ArrayList<FavoriteExercise> exercises = new ArrayList<>();
        for (FavoriteExercise exercise : exercises) {
            boolean isFiltered = type == GameType.CONVERSATION ? exercise.getGameType().equals(GameType.CONVERSATION.getGameType()) ||
                    exercise.getGameType().equals(GameType.VIDEO_CONVERSATION.getGameType()) :
                    exercise.getGameType().equals(type.getGameType());

            if (!isWordEventLesson(exercise.getLessonId()) && isFiltered) {
                favoriteExercisesList.add(exercise);
            }
        }

        return favoriteExercisesList;
    }

    /**
     * Rebuilds both lists for gameType. Filter 2 keeps only correct scores and any other filter
     * keeps incorrect and almost-correct ones, so on the saved-words filter learnedExercises holds
     * the needs-work items.
     */
    private void fetchData() {
        boolean isMastered = filterIndex == 2;
        List<LearnedExercise> learnedExerciseList = getLearnedExercises(gameType);
        learnedExercises = filterExercisesByScore(learnedExerciseList, isMastered);
        favoriteExercises = getFavoriteExercises(gameType);
    }

    /**
     * Shows the score layout when any learned list for the three game types, or the pronunciation
     * favorites, is non-empty, whatever tab or filter is selected. For example, a single word
     * stress exercise with any score still shows it; with none at all the message is shown
     * instead.
     */
    private void updateResultVisibility() {
        List<LearnedExercise> pronunciationExercises =
                getLearnedExercises(GameType.PRONUNCIATION);
        List<FavoriteExercise> favoritePronunciationExercises =
                getFavoriteExercises(GameType.PRONUNCIATION);
        List<LearnedExercise> wordStressExercises =
                getLearnedExercises(GameType.WORD_STRESS);
        List<LearnedExercise> conversationExercises =
                getLearnedExercises(GameType.CONVERSATION);
        if ((conversationExercises != null && !conversationExercises.isEmpty())
                || (pronunciationExercises != null && !pronunciationExercises.isEmpty())
                || (wordStressExercises != null && !wordStressExercises.isEmpty())
                || (favoritePronunciationExercises != null && !favoritePronunciationExercises.isEmpty())) {
            scoreLayout.setVisibility(View.VISIBLE);
            naMessageText.setVisibility(View.INVISIBLE);
        } else {
            scoreLayout.setVisibility(View.INVISIBLE);
            naMessageText.setVisibility(View.VISIBLE);
        }
    }

    // Filter exercise by matching score
    private List<LearnedExercise> filterExercisesByScore(List<LearnedExercise> learnedExercisesList, boolean isMastered) {
        // Score types are compared as strings. An exercise whose score type matches none of the
        // three listed types is dropped under every filter.
        List<LearnedExercise> lDataList = new ArrayList<>();
        for (LearnedExercise lData : learnedExercisesList) {
            if (isMastered) {
                if (lData.getScoreType().equals(ScoreType.CORRECT.getScoreType())) {
                    lDataList.add(lData);
                }
            } else {
                if (lData.getScoreType().equals(ScoreType.INCORRECT.getScoreType()) ||
                        lData.getScoreType().equals(ScoreType.ALMOST_CORRECT.getScoreType())) {
                    lDataList.add(lData);
                }
            }
        }

        return lDataList;
    }

    // Safely get the Color value even if Fragments are removed from Activity
    private int resolveColor(int colorId) {
        // Uses the fragment's own resources while it is attached, otherwise the global context's
        // resources, and returns transparent (0) when neither is available.
        if (isAdded()) {
            return getResources().getColor(colorId);
        } else if (GlobalContext.getContext() != null) {
            return GlobalContext.getContext().getResources().getColor(colorId);
        }

        return Color.TRANSPARENT;
    }
}
