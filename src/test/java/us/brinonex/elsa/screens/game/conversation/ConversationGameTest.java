package us.brinonex.elsa.screens.game.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class ConversationGameTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void answerIsRecordedAndScored() throws Exception {
        GameTestSupport.signInGuest();
        GameTestSupport.loadContents();
        Intent intent = GameTestSupport.downloadAndStart(GameTestSupport.host(), "stub_talk", "convo_greeting");
        assertEquals(ConversationGameScreen.class.getName(), intent.getComponent().getClassName());

        ConversationGameScreen game = Robolectric.buildActivity(ConversationGameScreen.class, intent).setup().get();
        GameTestSupport.recordFor(3000);
        View record = game.findViewById(R.id.record_button);
        System.out.println("record enabled " + record.isEnabled() + " vis " + record.getVisibility());
        GameTestSupport.microphone(true);
        record.performClick();
        GameTestSupport.recordFor(2500);
        record.performClick();
        TextView ranking = game.findViewById(R.id.tv_ranking_result);
        StubServerRule.waitFor(() -> ranking.getVisibility() == View.VISIBLE);
        System.out.println("ranking " + ranking.getText());
    }
}
