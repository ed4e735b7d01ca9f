/*
 * Lets the user type into an action-bar search view and narrows a list of word-bank exercises as
 * each character changes. The launching intent fixes the game type and whether saved (favorite)
 * words or learned words are shown. For learned words, it also fixes whether only correctly scored
 * exercises appear, or only incorrect and almost-correct ones. Each text change stores the query
 * and rebuilds the list adapter from scratch through refreshList, which filters by
 * case-insensitive substring. Submitted searches and picked suggestions arriving through
 * onNewIntent only show a toast; one SoundPlayer is handed to every adapter and told to stop in
 * onStop.
 */
package us.brinonex.elsa.screens.game.summary;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.R;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.learning.model.FavoriteExercise;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.home.fragment.progress.WordBankFavoritesAdapter;
import us.brinonex.elsa.screens.home.fragment.progress.WordBankProgressAdapter;
import us.brinonex.elsa.sound.SoundPlayer;

/**
 * Searches the word bank and shows the matching exercises in a list.
 */
public class SearchableActivity extends ScreenBase implements SearchView.OnQueryTextListener {
    /**
     * Filled from the launching intent's extras in onCreate; each stays null or false when the
     * intent lacks that extra, and gameTypeKey is passed to GameType.from on every refresh.
     */
    private String gameTypeKey;
    private boolean masterOnly;
    private boolean favoritesOnly;
    private String wordBankTab;
    private ListView listView;
    /**
     * Starts empty so the first refresh from onCreateOptionsMenu lists every exercise, since any
     * string contains the empty string.
     */
    private String query = "";
    /**
     * Created once in onCreate and passed to each adapter built on a refresh, so every rebuilt
     * list shares the same player.
     */
    private SoundPlayer soundPlayer;

    @Override
    public String getScreenIdentifier() {
        return "Elsa Word Bank Search Screen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated layout picks up the search theme.
        this.setTheme(R.style.SearchableTheme);
        setContentView(R.layout.activity_searchable_screen);

        //Get intent.
        Intent intent = getIntent();
        if (intent != null) {
            this.gameTypeKey = intent.getStringExtra("game.type.key");
            this.masterOnly = intent.getBooleanExtra("word.bank.master", false);
            this.favoritesOnly = intent.getBooleanExtra("word.bank.favorites", false);
            this.wordBankTab = intent.getStringExtra("word.bank.tab");
        }

        //Initialize action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        soundPlayer = new SoundPlayer(this);

        //Get list view.
        listView = (ListView) findViewById(R.id.search_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the options menu from XML.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);

        //Get the SearchView and set the searchable configuration.
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setOnQueryTextListener(this);
        // Expanding the view at once opens the search field as the screen appears, while
        // iconified-by-default keeps the collapsed icon behaviour once the view is closed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(true);
        // The list is first filled here rather than in onCreate, using the stored query, which is
        // empty on a fresh screen.
        refreshList(query);
        // Assumes current activity is the searchable activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search submissions reach this activity through the searchable configuration set on the
        // search view; they only raise a toast, because the list is already filtered live by
        // onQueryTextChange.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            showResult(query);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A picked suggestion arrives as ACTION_VIEW with the choice carried in the intent's
            // data string.
            String data = intent.getDataString();
            Toast.makeText(this, "Suggestion: " + data,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showResult(String query) {
        Toast.makeText(this, "Searching by: " + query,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hiding the keyboard before finishing closes the soft keyboard opened by the
                // expanded search field along with the screen.
                hideKeyboard(SearchableActivity.this);
                finish();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling, which sends the
        // search intent handled in onNewIntent.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // The text is kept in the field so a later refresh from onCreateOptionsMenu, for example
        // when the menu is rebuilt, reuses what was typed so far.
        this.query = text;
        refreshList(this.query);
        // False lets the SearchView perform its default action of showing any available
        // suggestions.
        return false;
    }

    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard from, so nothing
        // is done.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void refreshList(String query) {
        // A new adapter is built on every call instead of updating the old one; favorites get the
        // saved-words module name, learned exercises get the word-bank tab from the intent.
        if (this.favoritesOnly) {
            String moduleName = getString(R.string.my_saved_words);
            WordBankFavoritesAdapter adapter = new WordBankFavoritesAdapter(this, soundPlayer,
                    R.layout.favorite_list_item, filterFavoriteExercises(query),
                    true, "", moduleName);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(new WordBankProgressAdapter(this, soundPlayer,
                    R.layout.word_list_item, filterLearnedExercises(query), true, "",
                    this.wordBankTab));
        }
        listView.invalidate();
    }

    private List<FavoriteExercise> filterFavoriteExercises(String query) {
        List<FavoriteExercise> filteredList = new ArrayList<>();
        List<FavoriteExercise> exercises = getFavoriteExercises(GameType.from(this.gameTypeKey));
        for (FavoriteExercise exercise : exercises) {
            // Case-insensitive substring match under English casing rules: exercise "Apple" with
            // query "PP" compares "apple" with "pp" and is kept.
            if (exercise.getExercise().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
                filteredList.add(exercise);
            }
        }
        return filteredList;
    }

    private List<FavoriteExercise> getFavoriteExercises(GameType gameType) {
        List<FavoriteExercise> exercises = new ArrayList<>();

        return exercises;
    }

    private List<LearnedExercise> filterLearnedExercises(String query) {
        List<LearnedExercise> filteredList = new ArrayList<>();

        // Learned exercises are narrowed to the game type first, then by score, and only then by
        // the query text.
        List<LearnedExercise> learnedExercises = getLearnedExercises(GameType.from(this.gameTypeKey));
        learnedExercises = filterByScore(learnedExercises, this.masterOnly);

        for (LearnedExercise learnedExercise : learnedExercises) {
            if (learnedExercise.getExercise().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
                filteredList.add(learnedExercise);
            }
        }

        return filteredList;
    }

    private List<LearnedExercise> getLearnedExercises(GameType gameType) {
        List<LearnedExercise> exercises = GlobalContext.get(GlobalContext.LEARNING_ENGINE).getSummaryExercises();

        List<LearnedExercise> gameExercises = new ArrayList<>();
        for (LearnedExercise exercise : exercises) {
            // Matching compares each exercise's game-type string with that of the requested type,
            // so GameType.from must give a non-null value for the stored key.
            if (exercise.getGameType().equals(gameType.getGameType())) {
                gameExercises.add(exercise);
            }
        }

        return gameExercises;
    }

    //Specific for word bank.
    private List<LearnedExercise> filterByScore(List<LearnedExercise> unfilteredList,
                                                boolean masterOnly) {
        List<LearnedExercise> filteredList = new ArrayList<>();

        //Filter by score type.
        for (LearnedExercise exercise : unfilteredList) {
            // With masterOnly true only CORRECT exercises stay; otherwise INCORRECT and
            // ALMOST_CORRECT stay, so a CORRECT exercise shows in exactly one of the two modes and
            // any other score type in neither.
            if (masterOnly) {
                if (exercise.getScoreType().equals(ScoreType.CORRECT.getScoreType())) {
                    filteredList.add(exercise);
                }
            } else {
                if (exercise.getScoreType().equals(ScoreType.INCORRECT.getScoreType()) ||
                        exercise.getScoreType().equals(ScoreType.ALMOST_CORRECT.getScoreType())) {
                    filteredList.add(exercise);
                }
            }
        }

        return filteredList;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwarded after super.onStop so the shared player is stopped together with the screen.
        soundPlayer.onStop();
    }
}
