// Stands in for the generic server (GenericClientInterface): the weekly-challenge count of custom
// lists that the signed-in user created in the period with enough phrases, read from the
// in-memory Firestore stand-in; and the weekly challenges (WeeklyChallengeFetcher): this week's
// lesson challenge, running since yesterday, and next week's study-set challenge.
package stubserver;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Date;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import us.brinonex.elsa.api.user.server.model.receive.ChallengeResult;

import static stubserver.LocalServer.json;
import static stubserver.LocalServer.message;
import static stubserver.LocalServer.query;

final class GenericDispatcher {

    private final Store store;

    GenericDispatcher(Store store) {
        this.store = store;
    }

    MockResponse dispatch(RecordedRequest request, String path) {
        if (path.equals("clubs-server/v2/weekly_challenges") && request.getMethod().equals("GET")) {
            return weeklyChallenges();
        }
        if (!path.equals("clubs-server/v2/custom_lists/stats") || !request.getMethod().equals("GET")) {
            return message(404, "No such endpoint: " + path);
        }
        Store.Account account = store.bySession(request.getHeader("x-session-token"));
        if (account == null) return message(401, "Session expired or unknown");
        long from = millis(query(request, "from_date"), Long.MIN_VALUE);
        long to = millis(query(request, "to_date"), Long.MAX_VALUE);
        int minPhrases = query(request, "min_phrases_count") == null ? 0 : Integer.parseInt(query(request, "min_phrases_count"));
        int count = 0;
        for (DocumentSnapshot list : FirebaseFirestore.getInstance().collection("custom_list")
                .whereEqualTo("author_id", account.userId).get().getResult().getDocuments()) {
            Object phrases = list.get("phrase_count");
            long created = time(list.get("created"));
            if (phrases instanceof Number && ((Number) phrases).intValue() >= minPhrases && created >= from && created <= to) {
                count++;
            }
        }
        return json(200, new ChallengeResult(count));
    }

    private static long millis(String value, long fallback) {
        if (value == null) return fallback;
        long v = Long.parseLong(value);
        return v < 100_000_000_000L ? v * 1000 : v;
    }

    private static long time(Object value) {
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Number) return millis(String.valueOf(((Number) value).longValue()), 0);
        return 0;
    }

    static final long DAY = 24L * 60 * 60;

    /** Dates in Unix seconds (as DateUtils reads them); current_timestamp is the server's clock, which the app counts down from. */
    private static MockResponse weeklyChallenges() {
        long now = System.currentTimeMillis() / 1000;
        java.util.Map<String, Object> prize = new java.util.LinkedHashMap<>();
        prize.put("icon_url", LocalServer.url() + "functions/images/prize.png");
        prize.put("prize_value", "$100");
        prize.put("order", 1);
        prize.put("title_lokalise_key", "first_prize");
        java.util.Map<String, Object> info = new java.util.LinkedHashMap<>();
        info.put("event_prize", "$100");
        info.put("winner_announce_url", LocalServer.url() + "user/r/winners");
        info.put("rules_url", LocalServer.url() + "user/r/rules");
        info.put("prizes", java.util.Collections.singletonList(prize));
        java.util.Map<String, Object> lessons = challenge(1, now - DAY, now + 6 * DAY, now, "complete_lesson", 3);
        java.util.Map<String, Object> studySets = challenge(2, now + 6 * DAY, now + 13 * DAY, now, "create_study_set", 1);
        studySets.put("min_phrases_count", 5);
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("event_info", info);
        body.put("challenges", java.util.Arrays.asList(lessons, studySets));
        return json(200, body);
    }

    private static java.util.Map<String, Object> challenge(int id, long start, long end, long now, String type, int goal) {
        java.util.Map<String, Object> c = new java.util.LinkedHashMap<>();
        c.put("id", id);
        c.put("start_date", start);
        c.put("end_date", end);
        c.put("current_timestamp", now);
        c.put("status", start <= now ? "active" : "upcoming");
        c.put("type", type);
        c.put("goal", goal);
        return c;
    }
}
