package us.brinonex.elsa.screens.home.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.learning.WordsTestSupport;
import us.brinonex.elsa.screens.home.custom.list.CreateListScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.MyCustomListScreenActivity;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class StudySetTest {
    @Rule public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        // The app keeps one list helper per process; each test is a new install.
        us.brinonex.elsa.global.GlobalContext.bind(us.brinonex.elsa.global.GlobalContext.FIRESTORE_HELPER, null);
        WordsTestSupport.remoteValue("flag_custom_list", "true");
        Map<String, Object> tag = new HashMap<>();
        tag.put("tag_id", "tag_travel");
        tag.put("tag_name", "Travel");
        tag.put("order", 1);
        FirebaseFirestore.getInstance().collection("custom_list_tags").document("tag_travel").set(tag);
    }

    @After
    public void tearDown() throws Exception {
        WordsTestSupport.clearRemoteValues();
    }

    private static View page(CreateListScreenActivity screen) {
        Object adapter = ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.view_pager)).getAdapter();
        Fragment current = ((us.brinonex.elsa.screens.home.custom.list.adapters.CreateListPagerAdapter) adapter).getCurrentFragment();
        return current.getView();
    }

    @Test
    public void createdListIsStoredForItsAuthor() throws Exception {
        String userId = WordsTestSupport.signUp("sets@example.com");
        MyCustomListScreenActivity mine = Robolectric.buildActivity(MyCustomListScreenActivity.class).setup().get();
        // The list helper signs in to Firestore with the server's firebase token, then reads the categories.
        StubServerRule.waitFor(() -> us.brinonex.elsa.firestore.CustomListFirestoreHelper.Companion.getFireStoreHelper().getListTag().size() == 3);
        StubServerRule.waitFor(() -> mine.findViewById(R.id.tv_create_new_list).isShown());
        mine.findViewById(R.id.tv_create_new_list).performClick();
        Intent create = WordsTestSupport.next(mine);
        assertEquals(CreateListScreenActivity.class.getName(), create.getComponent().getClassName());

        CreateListScreenActivity screen = Robolectric.buildActivity(CreateListScreenActivity.class, create).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ((EditText) page(screen).findViewById(R.id.list_name_edittext)).setText("Travel words");
        page(screen).findViewById(R.id.continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.view.ViewGroup tags = page(screen).findViewById(R.id.tags_layout);
        assertEquals(1, tags.getChildCount());
        tags.getChildAt(0).findViewById(R.id.tag).performClick();
        page(screen).findViewById(R.id.continue_button).performClick();
        Task<QuerySnapshot>[] lists = new Task[1];
        StubServerRule.waitFor(() -> (lists[0] = FirebaseFirestore.getInstance().collection("custom_list").get()).getResult().size() == 1);
        Map<String, Object> list = lists[0].getResult().getDocuments().get(0).getData();
        assertEquals("Travel words", list.get("name"));
        assertEquals(userId, list.get("author_id"));
        assertEquals("tag_travel", list.get("tag_id"));

        MyCustomListScreenActivity again = Robolectric.buildActivity(MyCustomListScreenActivity.class).setup().get();
        StubServerRule.waitFor(() -> WordsTestSupport.shownText(again.getWindow().getDecorView()).contains("Travel words"));

        // Open it from my lists and like it: the vote is counted on the list.
        androidx.recyclerview.widget.RecyclerView rows = again.findViewById(R.id.rv_my_lists);
        rows.getChildAt(0).performClick();
        Intent open = WordsTestSupport.next(again);
        assertEquals(us.brinonex.elsa.screens.home.custom.list.UserListScreenActivity.class.getName(), open.getComponent().getClassName());
        android.app.Activity listScreen = Robolectric.buildActivity(us.brinonex.elsa.screens.home.custom.list.UserListScreenActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        listScreen.findViewById(R.id.up_vote_button).performClick();
        String listId = lists[0].getResult().getDocuments().get(0).getId();
        StubServerRule.waitFor(() -> Long.valueOf(1).equals(FirebaseFirestore.getInstance().collection("custom_list").document(listId).get().getResult().get("up_vote_count")));
    }

    @Test
    public void tooShortOrOddNamesAreRefused() throws Exception {
        WordsTestSupport.signUp("names@example.com");
        CreateListScreenActivity screen = Robolectric.buildActivity(CreateListScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View name = page(screen);
        ((EditText) name.findViewById(R.id.list_name_edittext)).setText("ab");
        name.findViewById(R.id.continue_button).performClick();
        assertEquals("Please choose a name that is at least 3 characters long.",
                ((android.widget.TextView) name.findViewById(R.id.warning_text)).getText().toString());
        ((EditText) name.findViewById(R.id.list_name_edittext)).setText("Words & more");
        name.findViewById(R.id.continue_button).performClick();
        assertEquals("Please remove special characters.",
                ((android.widget.TextView) name.findViewById(R.id.warning_text)).getText().toString());
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
