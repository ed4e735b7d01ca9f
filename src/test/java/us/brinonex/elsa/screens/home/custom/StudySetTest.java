/*
 * Runs study sets through the app with the data kept in Firestore. The long test has an author
 * create a public set in a category, add three phrases and swipe one away, bookmark a lesson word
 * into the set and make a second set from the game. A second user then opens the shared set from a
 * launch intent, finds it by category, studies a phrase, upvotes it and flags it. Each step is
 * confirmed by polling the stored documents. setUp clears the shared list helper and stored
 * Firestore data and turns the feature flag on before each test; the helpers open captured
 * intents, read the current pager page, add a searched phrase and drag a row away.
 */
package us.brinonex.elsa.screens.home.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.brinonex.elsa.testing.GameTestSupport.*;
import static us.brinonex.elsa.testing.StubServerRule.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.brinonex.elsa.R;
import us.brinonex.elsa.firestore.CustomListFirestoreHelper;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.game.curriculum.CurriculumGameScreenV4;
import us.brinonex.elsa.screens.game.custom.list.PracticeCutomListScreen;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.CreateListNewScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.CreateListScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.MyCustomListScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.UserListScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.adapters.CreateListPagerAdapter;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.RemoteConfigOverride;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class StudySetTest {
    @Rule public StubServerRule server = new StubServerRule();

    /**
     * newInstall runs before each test, so no list helper or Firestore data left in the shared
     * GlobalContext by an earlier test in the same process carries over.
     */
    @Before
    public void setUp() throws Exception {
        newInstall();
        RemoteConfigOverride.set("flag_custom_list", "true");
    }

    /** The app keeps one list helper and one Firestore identity per install. */
    private static void newInstall() {
        // Unbinding the shared helper means list state cached under an earlier user is not reused
        // by the next one.
        GlobalContext.bind(GlobalContext.FIRESTORE_HELPER, null);
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // Prefs may not be bound when the first test starts, hence the null check before the
        // stored Firestore data is cleared.
        if (prefs != null) prefs.setFirestoreData(null);
    }

    /**
     * The create screen shows its steps as ViewPager pages, and the adapter's current fragment is
     * the visible step. Callers therefore call this again after each continue rather than keeping
     * an older page's view.
     */
    private static View page(CreateListScreenActivity screen) {
        Fragment current = ((CreateListPagerAdapter) ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.view_pager)).getAdapter()).getCurrentFragment();
        return current.getView();
    }

    /**
     * Pops the next intent started by from, checks that it names cls and builds that screen from
     * the same intent. It then runs the main looper through 500 ms of fake time so that posted
     * work and short delays finish. If nothing was started, next is null and this throws.
     */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    /**
     * Task.getResult throws if the task has not completed, so this relies on the Firestore read
     * being complete when it is called, including inside the waitFor polls.
     */
    private static DocumentSnapshot doc(DocumentReference ref) {
        return ref.get().getResult();
    }

    /**
     * Opens the add field, types the text, fires the search IME action, waits until the search
     * result row is shown, then adds that result. Saving is not confirmed here, so callers poll
     * phrase_count afterwards.
     */
    private static void addPhrase(View phrases, String text) {
        AppFlow.tap(phrases.findViewById(R.id.add_phrases_button));
        EditText search = phrases.findViewById(R.id.search_edit);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> phrases.findViewById(R.id.search_phrase_layout).isShown());
        AppFlow.tap(phrases.findViewById(R.id.add_searched_phrase));
    }

    /** Drags the row holding the text leftwards across its list, as a finger swiping it away does. */
    private static void swipeAway(RecyclerView list, String text) {
        // Keeps the last attached child whose shown text contains text. Only on-screen rows are
        // scanned, and if none matches, row stays null and getLocationInWindow throws.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppFlow.shownText(list.getChildAt(i)).contains(text)) row = list.getChildAt(i);
        }
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Eleven events: DOWN at step 0, MOVE for steps 1 to 9 and UP at step 10. x goes from 90%
        // of the row's width down to 90 - 10 × 8 = 10% (step 5 is at 50%), a leftward drag across
        // 80% of the row at its vertical centre.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + row.getWidth() * (0.9f - step * 0.08f), at[1] + row.getHeight() / 2f, 0);
            // Dispatching from the root lets the view hierarchy route the touch down to the list
            // as it would a real one. The 16 ms idle after each event lets each move run on its
            // own frame of fake time.
            list.getRootView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The extra second lets the swipe-away animation and the removal it triggers run before
        // the caller polls the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aSetIsMadeBookmarkedIntoFromAGameAndStudiedVotedAndFlaggedByAnother() throws Exception {
        // The author opens home with study sets on, and creates a public set in a served category,
        // one drawn in a single colour.
        FirebaseFirestore.getInstance().collection("custom_list_tags").document("travel")
                .update("tag_bg_gradient_color", java.util.Collections.singletonList("#3F51B5"));
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_dictionary_layout));
        AppFlow.tap(home.findViewById(R.id.tv_lists_toggle));
        // The helper must hold six tags before the new-list button is used, though the tags page
        // below shows four of them.
        waitFor(() -> CustomListFirestoreHelper.Companion.getFireStoreHelper().getListTag().size() == 6);
        AppFlow.tap(home.findViewById(R.id.new_list_button));
        CreateListScreenActivity create = open(home, CreateListScreenActivity.class);
        ((EditText) page(create).findViewById(R.id.list_name_edittext)).setText("Travel words");
        AppFlow.tap(page(create).findViewById(R.id.continue_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View tags = page(create);
        // shownText brackets each visible text, so this checks both the four tag names and their
        // order. Child 3, tapped next, is therefore Travel, and the set is later stored with
        // tag_id travel.
        assertEquals("[Business][Food][Other][Travel]", AppFlow.shownText(tags.findViewById(R.id.tags_layout)));
        // The privacy switch is set with setChecked rather than a tap, so only its checked-change
        // listener runs, not a click handler.
        AppFlow.tap(((android.view.ViewGroup) tags.findViewById(R.id.tags_layout)).getChildAt(3).findViewById(R.id.tag));
        ((android.widget.CompoundButton) tags.findViewById(R.id.privacy_switch)).setChecked(true);
        AppFlow.tap(tags.findViewById(R.id.continue_button));
        // The query is rerun on each poll, and the first and only document found is taken as the
        // new set.
        waitFor(() -> FirebaseFirestore.getInstance().collection("custom_list").get().getResult().size() == 1);
        DocumentReference set = FirebaseFirestore.getInstance().collection("custom_list").get().getResult().getDocuments().get(0).getReference();
        assertEquals("travel", doc(set).get("tag_id"));
        addPhrase(page(create), "good morning");
        // Each phrase is added only after the count reaches the previous value, so the adds never
        // overlap and the count steps 1, 2, 3.
        waitFor(() -> Long.valueOf(1).equals(doc(set).get("phrase_count")));
        addPhrase(page(create), "thank you");
        waitFor(() -> Long.valueOf(2).equals(doc(set).get("phrase_count")));
        addPhrase(page(create), "see you");
        waitFor(() -> Long.valueOf(3).equals(doc(set).get("phrase_count")));
        // Built without an intent, the study-set page lists the author's sets once they load.
        MyCustomListScreenActivity mine = Robolectric.buildActivity(MyCustomListScreenActivity.class).setup().get();
        waitFor(() -> AppFlow.shownText(mine.getWindow().getDecorView()).contains("Travel words"));
        // She opens it from her sets and swipes a phrase away; the set loses it too.
        AppFlow.tap(AppFlow.shownRow((RecyclerView) mine.findViewById(R.id.rv_my_lists), 0));
        UserListScreenActivity own = open(mine, UserListScreenActivity.class);
        RecyclerView ownPhrases = own.findViewById(R.id.phrases_list);
        // With three phrases stored the adapter holds 4 items, one more than the phrases; the
        // reader's list later also shows 4 for three phrases.
        waitFor(() -> ownPhrases.getAdapter().getItemCount() == 4);
        swipeAway(ownPhrases, "see you");
        waitFor(() -> Long.valueOf(2).equals(doc(set).get("phrase_count")));
        // The phrases subcollection is counted as well, so the swipe must delete the phrase
        // document, not only lower the counter.
        assertEquals(2, set.collection("phrases").get().getResult().size());

        // In a lesson, the bookmark offers the author's set; the word goes into it.
        CurriculumGameScreenV4 game = launch(CurriculumGameScreenV4.class, startLesson("stub_sounds", "pron_th"));
        pass(2500);
        AppFlow.tap(game.findViewById(R.id.fav_icon));
        pass(200);
        // The picker is found by its fragment tag; if the tag differs, picker is null and the next
        // line throws.
        DialogFragment picker = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("custom_list_dialog");
        RecyclerView sets = picker.getView().findViewById(R.id.rv_custom_lists);
        // Exactly one row, because the author owns one set at this point; tapping it adds the
        // lesson word and brings phrase_count from 2 back to 3.
        waitFor(() -> sets.getChildCount() == 1);
        AppFlow.tap(sets.getChildAt(0));
        waitFor(() -> Long.valueOf(3).equals(doc(set).get("phrase_count")));
        // Opened again, the picker marks the set that holds the word (from the set's phrases).
        picker.dismiss();
        // The picker was dismissed first, so this tap shows a fresh picker whose check mark has to
        // come from the stored phrases.
        AppFlow.tap(game.findViewById(R.id.fav_icon));
        pass(500);
        picker = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("custom_list_dialog");
        View row = ((RecyclerView) picker.getView().findViewById(R.id.rv_custom_lists)).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_check).getVisibility());
        // The bookmark also starts a new set holding the word, in a category picked from the list.
        AppFlow.tap(picker.getView().findViewById(R.id.ll_create_new_list));
        CreateListNewScreenActivity fresh = open(game, CreateListNewScreenActivity.class);
        ((EditText) fresh.findViewById(R.id.list_name_edittext)).setText("Lesson words");
        AppFlow.tap(fresh.findViewById(R.id.tv_select_category));
        // No item is chosen before OK, so the assertion below shows that the dialog's default pick
        // is Travel.
        AppFlow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok));
        assertEquals("Travel", ((android.widget.TextView) fresh.findViewById(R.id.tv_select_category)).getText().toString());
        AppFlow.tap(fresh.findViewById(R.id.tv_finish));
        waitFor(fresh::isFinishing);
        // The set is looked up by name because the store now holds two sets.
        DocumentSnapshot made = FirebaseFirestore.getInstance().collection("custom_list").whereEqualTo("name", "Lesson words").get().getResult().getDocuments().get(0);
        assertEquals("travel", made.get("tag_id"));

        // Another user opens the shared set and sees all its phrases.
        newInstall();
        // newInstall just above cleared the helper and stored Firestore data, so this second
        // sign-in starts as a fresh install. The reader's id then keys the per-user results
        // checked later.
        SignedInUser.signInWithStoredSession("reader@example.com");
        String reader = GlobalContext.get(GlobalContext.PREFS).getUserProfile().getUserId();
        // A launch intent with these extras goes through the launcher to home and from home to the
        // set's screen, which is why open is chained twice.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("location", "custom_list").putExtra("custom_list_id", set.getId());
        HomeScreenActivity readerHome = open(Robolectric.buildActivity(LauncherActivity.class, push).setup().get(), HomeScreenActivity.class);
        UserListScreenActivity list = open(readerHome, UserListScreenActivity.class);
        // On the reader's study-set page, the set's category lists it.
        AppFlow.tap(readerHome.findViewById(R.id.nav_dictionary_layout));
        AppFlow.tap(readerHome.findViewById(R.id.tv_lists_toggle));
        // The travel category must hold exactly the one public set before the tag row at position
        // 2 is tapped; the set then appearing in rv_list shows that this row is travel.
        waitFor(() -> CustomListFirestoreHelper.Companion.getFireStoreHelper().getCustomListFromTag("travel").size() == 1);
        AppFlow.tap(AppFlow.shownRow((RecyclerView) readerHome.findViewById(R.id.rv_tag), 2).findViewById(R.id.tv_tag));
        assertTrue(AppFlow.shownText(readerHome.findViewById(R.id.rv_list)).contains("Travel words"));
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.phrases_list)).getAdapter().getItemCount() == 4);
        String shown = AppFlow.shownText(list.findViewById(R.id.phrases_list));
        // think came from the lesson bookmark, so the reader sees the author's two remaining
        // phrases plus the bookmarked word.
        assertTrue(shown, shown.contains("good morning") && shown.contains("thank you") && shown.contains("think"));

        // Studying the set scores the first phrase and keeps the result under the reader.
        AppFlow.tap(list.findViewById(R.id.study_the_set_button));
        // Called before the practice screen opens, because recording happens on that screen.
        microphoneHearsTone();
        PracticeCutomListScreen practice = open(list, PracticeCutomListScreen.class);
        waitFor(() -> practice.findViewById(R.id.record_button).isShown());
        pass(2500);
        // Two record taps 1800 ms apart make a single recording, and exactly one result document
        // is expected under the reader.
        AppFlow.tap(practice.findViewById(R.id.record_button));
        pass(1800);
        AppFlow.tap(practice.findViewById(R.id.record_button));
        // Results are kept under the set's users/<reader id>/phrases path rather than on the set,
        // so each reader's scores stay apart.
        waitFor(() -> set.collection("users").document(reader).collection("phrases").get().getResult().size() == 1);

        // The reader likes the set, then flags it after confirming.
        AppFlow.tap(list.findViewById(R.id.up_vote_button));
        waitFor(() -> Long.valueOf(1).equals(doc(set).get("up_vote_count")));
        AppFlow.tap(list.findViewById(R.id.flag_button));
        // The flag is counted only after the dialog's confirm button, whose id is tv_delete.
        AppFlow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete));
        waitFor(() -> Long.valueOf(1).equals(doc(set).get("flagged_users_count")));
    }

    @Test
    public void tooShortOrOddNamesAreRefused() throws Exception {
        // Home is never opened, so the create screen is built directly without an intent.
        SignedInUser.signInWithStoredSession("names@example.com");
        CreateListScreenActivity screen = Robolectric.buildActivity(CreateListScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View name = page(screen);
        EditText field = name.findViewById(R.id.list_name_edittext);
        // Two characters fail the three-character minimum on the done action alone, before
        // continue is tapped.
        field.setText("ab");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please choose a name that is at least 3 characters long.",
                ((android.widget.TextView) name.findViewById(R.id.warning_text)).getText().toString());
        // Twelve characters pass the length rule, but & fails the character rule. After continue
        // the warning is shown and the pager stays on page 0, so the tags page is not reached.
        field.setText("Words & more");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.tap(name.findViewById(R.id.continue_button));
        assertEquals("Please remove special characters.",
                ((android.widget.TextView) name.findViewById(R.id.warning_text)).getText().toString());
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
