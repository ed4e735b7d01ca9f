// Stands in for the generic server (GenericClientInterface): the weekly-challenge count of custom
// lists that the signed-in user created in the period with enough phrases, read from the
// in-memory Firestore stand-in.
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
}
