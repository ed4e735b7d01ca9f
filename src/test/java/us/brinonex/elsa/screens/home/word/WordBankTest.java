/*
 * Checks that word-bank entries held on the server reach the app. The entries are posted through
 * the user-server API as bucket entries, then shown in the study-set page's improve and mastered
 * counts and lists. They also appear on the progress screen's word-bank tab, with its type and
 * bucket buttons, its search screen, and the buttons for study sets, mastered words and a review
 * game. Each test posts think with score 42 to elsa-needwork and three with score 91 to
 * elsa-mastered, so each word shows up only under its own bucket. The helpers flatten a ListView's
 * rows or a view tree into bracketed visible texts and find the first view of a type by
 * depth-first search.
 */
package us.brinonex.elsa.screens.home.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.WordBankEntry;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.game.summary.SearchableActivity;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.MyCustomListScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.WordBankListScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.GameTestSupport;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class WordBankTest {
    @Rule public StubServerRule server = new StubServerRule();

    /** What another device of this user left in a word-bank bucket, sent as LearningEngine sends it. */
    private static void postBucketEntry(String bucket, String word, String exerciseId, float score) throws Exception {
        // execute() sends the post synchronously and its success is asserted, so a refused post
        // fails here instead of showing up later as an empty list. Only bucket, word, exercise id
        // and score vary between calls; the word fills two fields, and every entry uses the same
        // lesson and module ids.
        assertTrue(UserServerClientConfig.getUserServerInterface().updateEntry(new WordBankEntry(bucket, word, word, "pronunciation",
                exerciseId, "pron_th", "stub_sounds", Collections.emptyList(), score, null, null, 1)).execute().isSuccessful());
    }

    /** A fresh install signs in to an account whose word bank the server holds: the words come down into the bank. */
    @Test
    public void wordsKeptOnTheServerFillTheWordBank() throws Exception {
        // The entries are posted after sign-in and before any word-bank screen is built, so the
        // lists can only be filled from the server.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        SignedInUser.signInWithStoredSession("bank@example.com");
        postBucketEntry("elsa-needwork", "think", "11", 42f);
        postBucketEntry("elsa-mastered", "three", "12", 91f);
        // Home loads the lesson index the word bank sorts its words by.
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // The word-bank screens are built only after home has put a content holder in
        // GlobalContext, since the bank sorts its words by that lesson index.
        StubServerRule.waitFor(() -> GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null);

        MyCustomListScreenActivity mine = Robolectric.buildActivity(MyCustomListScreenActivity.class).setup().get();
        // Each bucket got one word, so each count starts with "1 "; startsWith leaves the unit
        // text after the number unchecked.
        StubServerRule.waitFor(() -> ((TextView) mine.findViewById(R.id.tv_words_improve_count)).getText().toString().startsWith("1 "));
        assertTrue(((TextView) mine.findViewById(R.id.tv_words_master_count)).getText().toString().startsWith("1 "));

        WordBankListScreenActivity improve = openWordList(mine, R.id.ll_improve);
        String shown = AppFlow.shownText(improve.getWindow().getDecorView());
        // shownText brackets visible texts in order, so the first row must be think followed by
        // its 42% score, and the mastered word must be absent.
        assertTrue(shown, shown.startsWith("[think][42%]"));
        assertTrue(shown, !shown.contains("three"));
        // The row's arrow opens its tries.
        View row = AppFlow.shownRow((RecyclerView) improve.findViewById(R.id.rv_phrase_word_list), 0);
        // Expanding the row shows its tries, and the first try value equals the posted score of
        // 42.
        AppFlow.tap(row.findViewById(R.id.iv_expand));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_try).getVisibility());
        assertEquals("42%", ((TextView) row.findViewById(R.id.tv_first_try_value)).getText().toString());
        String mastered = AppFlow.shownText(openWordList(mine, R.id.ll_mastered).getWindow().getDecorView());
        assertTrue(mastered, mastered.startsWith("[three][91%]"));
        assertTrue(mastered, !mastered.contains("think"));
    }

    /** Taps one of the study-set page's word lists and returns the list screen it opens. */
    private static WordBankListScreenActivity openWordList(MyCustomListScreenActivity mine, int id) {
        // Takes the intent captured from the study-set page, builds the list screen from it, and
        // idles the main looper once so that work posted during setup fills the rows.
        AppFlow.tap(mine.findViewById(id));
        Intent list = shadowOf(mine).getNextStartedActivity();
        assertEquals(WordBankListScreenActivity.class.getName(), list.getComponent().getClassName());
        WordBankListScreenActivity screen = Robolectric.buildActivity(WordBankListScreenActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The word bank on the progress screen's word-bank tab: practised words by game type and list, and its search. */
    @Test
    public void wordBankTabListsPractisedWordsByTypeAndListAndItsSearchFindsThem() throws Exception {
        // signInAndLaunch returns the intent used to build home, which is built only after both
        // entries are posted.
        Intent toHome = SignedInUser.signInAndLaunch();
        postBucketEntry("elsa-needwork", "think", "11", 42f);
        postBucketEntry("elsa-mastered", "three", "12", 91f);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, toHome).setup().get();
        StubServerRule.waitFor(() -> GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null);
        AppFlow.tap(home.findViewById(R.id.nav_progress_layout));
        AppFlow.tap(home.findViewById(R.id.achievement_tab));
        shadowOf(Looper.getMainLooper()).idle();
        View bank = home.findViewById(R.id.word_bank);
        // The score layout is polled until visible before the word list is read, so the list is
        // read only once the tab has finished loading.
        StubServerRule.waitFor(() -> bank.findViewById(R.id.layoutScore).getVisibility() == View.VISIBLE);

        ListView words = bank.findViewById(R.id.word_list);
        // The bucket and type buttons combine: needed work shows think and mastered shows three.
        // Under word stress, needed work is empty, since both entries were posted as pronunciation
        // words.
        AppFlow.tap(bank.findViewById(R.id.btNeededWork));
        assertTrue(rows(words), rows(words).contains("[think]") && !rows(words).contains("three"));
        AppFlow.tap(bank.findViewById(R.id.btMastered));
        assertTrue(rows(words), rows(words).contains("[three]") && !rows(words).contains("think"));
        assertNotNull(bank.findViewById(R.id.btMasteredSelected).getBackground());   // the Mastered tab is marked
        AppFlow.tap(bank.findViewById(R.id.btWordStress));
        AppFlow.tap(bank.findViewById(R.id.btNeededWork));
        // rows builds each row from the adapter directly, so an empty string here means the
        // adapter has no rows, not that they are scrolled off.
        assertEquals("", rows(words));

        // Word sound and needed work are selected again before search, and the search below then
        // finds think but not the mastered three.
        AppFlow.tap(bank.findViewById(R.id.btWordSound));
        AppFlow.tap(bank.findViewById(R.id.btNeededWork));
        AppFlow.tap(bank.findViewById(R.id.layout_search));
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        SearchableActivity searchScreen = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The search field sits behind the action-bar icon, so find takes the first
        // ActionMenuItemView in the tree and, after the tap, the first SearchView.
        AppFlow.tap(find(searchScreen.getWindow().getDecorView(), ActionMenuItemView.class));   // the search icon
        SearchView field = find(searchScreen.getWindow().getDecorView(), SearchView.class);
        // setQuery with submit false filters as typing does: th matches one row, think, and sh
        // matches none.
        field.setQuery("th", false);
        ListView found = searchScreen.findViewById(R.id.search_list);
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(rows(found), rows(found).contains("[think]"));
        field.setQuery("sh", false);
        assertEquals(0, found.getAdapter().getCount());

        // The tab's own buttons: study sets, the mastered words, and the difficult words, whose Review plays them.
        AppFlow.tap(home.findViewById(R.id.ll_study_sets));
        AppFlow.assertStarts(MyCustomListScreenActivity.class, AppFlow.startedBy(home));
        AppFlow.tap(home.findViewById(R.id.ll_mastered));
        assertTrue(AppFlow.startedBy(home).getBooleanExtra("word.bank.master", false));
        AppFlow.tap(home.findViewById(R.id.ll_needed_work));
        GameTestSupport.loadContents();   // this server's lesson links (the held contents may be an earlier test's)
        WordBankListScreenActivity difficult = AppFlow.open(AppFlow.startedBy(home));
        // The review start is polled because its intent is not recorded during the tap. The game
        // then opens on pron_th, the lesson the entries were posted with.
        AppFlow.tap(difficult.findViewById(R.id.review_button));
        StubServerRule.waitFor(() -> shadowOf(difficult).peekNextStartedActivity() != null);
        Intent game = AppFlow.startedBy(difficult);
        AppFlow.assertStarts(CurriculumGameScreenV4.class, game);
        assertEquals("pron_th", game.getStringExtra("lesson.id.key"));
    }

    /** The texts of a list's rows as its adapter makes them, each in brackets. */
    private static String rows(ListView list) {
        // getView is called with no convertView for each position, so every row is built fresh,
        // including rows that would be off screen, and texts gathers its visible text.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), b);
        return b.toString();
    }

    /**
     * Depth-first with parents before children. Only VISIBLE TextViews are appended, but the
     * parent's visibility is not checked, so a visible TextView inside a hidden group still
     * counts.
     */
    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append('[').append(((TextView) v).getText()).append(']');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    /**
     * Preorder depth-first search: returns the view itself if it matches, else the first match
     * among its children in child order, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
