// Stands in for the generic server (GenericClientInterface): the weekly-challenge count of custom
// lists that the signed-in user created in the period with enough phrases, read from the
// in-memory Firestore stand-in; and the weekly challenges (WeeklyChallengeFetcher): this week's
// lesson challenge, running since yesterday, and next week's study-set challenge; and the coach's
// lesson recommendations, picked from the served content (stubs/data/contents.json) by the coach
// mode and the user's posted lesson results.
package stubserver;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import us.brinonex.elsa.api.general.server.model.RecommendedLesson;
import us.brinonex.elsa.api.user.server.model.receive.ChallengeResult;

import static stubserver.LocalServer.json;
import static stubserver.LocalServer.message;
import static stubserver.LocalServer.query;
import static stubserver.LocalServer.str;

final class GenericDispatcher {

    private final Store store;

    GenericDispatcher(Store store) {
        this.store = store;
    }

    MockResponse dispatch(RecordedRequest request, String path) {
        if (path.equals("clubs-server/v2/weekly_challenges") && request.getMethod().equals("GET")) {
            return weeklyChallenges();
        }
        if (path.equals("recommendation/recommend") && request.getMethod().equals("GET")) {
            return recommend(request);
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
        // Values below 10^11 are taken as Unix seconds and scaled to milliseconds; larger ones are
        // taken as already in milliseconds. For example, 1700000000 becomes 1700000000000. A
        // non-numeric value throws, and the router turns that into a 500.
        return v < 100_000_000_000L ? v * 1000 : v;
    }

    private static long time(Object value) {
        if (value instanceof Date) return ((Date) value).getTime();
        // Numbers stored in Firestore go through the same seconds-or-milliseconds rule. A value of
        // any other type counts as time 0.
        if (value instanceof Number) return millis(String.valueOf(((Number) value).longValue()), 0);
        return 0;
    }

    static final long DAY = 24L * 60 * 60;

    /** Dates in Unix seconds (as DateUtils reads them); current_timestamp is the server's clock, which the app counts down from. */
    private static MockResponse weeklyChallenges() {
        long now = System.currentTimeMillis() / 1000;
        java.util.Map<String, Object> prize = new java.util.LinkedHashMap<>();
        prize.put("icon_url", LocalServer.url() + "functions/images/prize.png");
        // The prize, its amount and the event links are fixed values, not read from any data file.
        prize.put("prize_value", "$100");
        prize.put("order", 1);
        prize.put("title_lokalise_key", "first_prize");
        java.util.Map<String, Object> info = new java.util.LinkedHashMap<>();
        info.put("event_prize", "$100");
        info.put("winner_announce_url", LocalServer.url() + "user/r/winners");
        info.put("rules_url", LocalServer.url() + "user/r/rules");
        info.put("prizes", java.util.Collections.singletonList(prize));
        // The lesson challenge started a day ago and ends six days from now, so its status is
        // active. The study-set challenge starts when that one ends, so it is upcoming.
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

    private static final java.util.List<String> LEVELS = java.util.Arrays.asList("beginner", "intermediate", "advanced");

    /**
     * {@code number} unlocked lessons of the served content, chosen by the mode_type in
     * recommendation_params: "review" the lessons the user played, weakest best score first;
     * "ftue" beginner lessons; any other mode the lessons not played yet, easiest first, then
     * the played ones, weakest first.
     */
    private MockResponse recommend(RecordedRequest request) {
        Store.Account account = store.bySession(request.getHeader("x-session-token"));
        if (account == null) return message(401, "Session expired or unknown");
        JsonObject params;
        int number;
        try {
            number = Integer.parseInt(query(request, "number"));
            params = JsonParser.parseString(query(request, "recommendation_params")).getAsJsonObject();
        } catch (RuntimeException e) {
            return message(400, "number and recommendation_params are required");
        }
        java.util.Map<String, Float> best = new java.util.HashMap<>();
        for (Store.LessonResult r : account.lessons) {
            Float eps = r.metrics.get("eps");
            best.merge(r.moduleId + "/" + r.lessonId, eps == null ? 0f : eps, Math::max);
        }
        java.util.List<JsonObject> fresh = new java.util.ArrayList<>();
        java.util.List<JsonObject> played = new java.util.ArrayList<>();
        try {
            JsonObject tree = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                    new java.io.File(ContentDispatcher.locateData(), "contents.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement m : tree.getAsJsonArray("modules")) {
                for (JsonElement l : m.getAsJsonObject().getAsJsonArray("lessons")) {
                    JsonObject lesson = l.getAsJsonObject();
                    if (lesson.has("unlocked") && !lesson.get("unlocked").getAsBoolean()) continue;
                    lesson.addProperty("module_id", str(m.getAsJsonObject(), "module_id"));
                    (best.containsKey(key(lesson)) ? played : fresh).add(lesson);
                }
            }
        } catch (java.io.IOException e) {
            return message(500, e.toString());
        }
        fresh.sort(java.util.Comparator.comparingInt(GenericDispatcher::level));
        played.sort(java.util.Comparator.comparing(l -> best.get(key(l))));
        String mode = str(params, "mode_type");
        java.util.List<JsonObject> picked = new java.util.ArrayList<>("review".equals(mode) ? played : fresh);
        if (!"review".equals(mode)) picked.addAll(played);
        if ("ftue".equals(mode)) picked.removeIf(l -> level(l) != 0);
        java.util.List<RecommendedLesson> out = new java.util.ArrayList<>();
        // The requested number is clamped to the list size. A negative number gives an empty list,
        // and 10 with 4 picked lessons gives 4.
        for (JsonObject lesson : picked.subList(0, Math.max(0, Math.min(number, picked.size())))) {
            // Every recommendation carries the fixed values false and 0 here, whatever the user's
            // history.
            out.add(new RecommendedLesson(str(lesson, "lesson_id"), str(lesson, "module_id"), false, 0));
        }
        return json(200, out);
    }

    private static String key(JsonObject lesson) {
        return str(lesson, "module_id") + "/" + str(lesson, "lesson_id");
    }

    private static int level(JsonObject lesson) {
        int level = LEVELS.indexOf(str(lesson, "difficulty_level"));
        return level < 0 ? LEVELS.size() : level;
    }
}
