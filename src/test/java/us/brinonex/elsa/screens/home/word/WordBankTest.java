package us.brinonex.elsa.screens.home.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.MyCustomListScreenActivity;
import us.brinonex.elsa.screens.home.custom.list.WordBankListScreenActivity;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class WordBankTest {
    @Rule public StubServerRule server = new StubServerRule();

    /** What another device of this user left in a word-bank bucket, sent as LearningEngine sends it. */
    private static void postBucketEntry(String bucket, String word, String exerciseId, float score) throws Exception {
        assertTrue(UserServerClientConfig.getUserServerInterface().updateEntry(new WordBankEntry(bucket, word, word, "pronunciation",
                exerciseId, "pron_th", "stub_sounds", Collections.emptyList(), score, null, null, 1)).execute().isSuccessful());
    }

    /** A fresh install signs in to an account whose word bank the server holds: the words come down into the bank. */
    @Test
    public void wordsKeptOnTheServerFillTheWordBank() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        SignedInUser.signInWithStoredSession("bank@example.com");
        postBucketEntry("elsa-needwork", "think", "11", 42f);
        postBucketEntry("elsa-mastered", "three", "12", 91f);
        // Home loads the lesson index the word bank sorts its words by.
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        StubServerRule.waitFor(() -> GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null);

        MyCustomListScreenActivity mine = Robolectric.buildActivity(MyCustomListScreenActivity.class).setup().get();
        StubServerRule.waitFor(() -> ((TextView) mine.findViewById(R.id.tv_words_improve_count)).getText().toString().startsWith("1 "));
        assertTrue(((TextView) mine.findViewById(R.id.tv_words_master_count)).getText().toString().startsWith("1 "));

        mine.findViewById(R.id.ll_improve).performClick();
        Intent list = shadowOf(mine).getNextStartedActivity();
        assertEquals(WordBankListScreenActivity.class.getName(), list.getComponent().getClassName());
        WordBankListScreenActivity screen = Robolectric.buildActivity(WordBankListScreenActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = AppFlow.shownText(screen.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("[think][42%]"));
        assertTrue(shown, !shown.contains("three"));
    }
}
