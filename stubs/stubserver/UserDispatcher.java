// Stands in for the user server (UserServerClientInterface): accounts, sessions, profile, lesson
// and assessment results, statistics, word bank, referrals, catalog and purchases, in memory; the
// weekly challenge's rules and winners pages; and promo codes, which it refuses.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import io.branch.referral.Branch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.post.AssessmentSkillResult;
import us.brinonex.elsa.api.user.server.model.post.WordBankEntry;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.api.user.server.model.receive.ChallengeResult;
import us.brinonex.elsa.api.user.server.model.receive.FirebaseToken;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.LogoutResult;
import us.brinonex.elsa.api.user.server.model.receive.PasswordRecoverResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.api.user.server.model.receive.RefreshSessionResults;
import us.brinonex.elsa.api.user.server.model.receive.Statistics;
import us.brinonex.elsa.api.user.server.model.receive.StatisticsResult;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketData;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketExercise;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketScore;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketScores;
import us.brinonex.elsa.api.user.server.model.receive.bucket.InviteFriendRefLink;
import us.brinonex.elsa.api.user.server.model.receive.lesson.DiscreteScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedAssessmentScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;
import us.brinonex.elsa.api.user.server.model.receive.purchase.PaymentOptions;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ProductDetails;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Special;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subcriptions;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.api.user.server.model.receive.purchase.VoucherResult;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralFriend;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralInfo;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralUnlockedLesson;
import us.brinonex.elsa.api.user.server.model.receive.state.AssessmentTest;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.api.user.server.model.receive.state.UserStateModule;

import static stubserver.LocalServer.body;
import static stubserver.LocalServer.empty;
import static stubserver.LocalServer.json;
import static stubserver.LocalServer.message;
import static stubserver.LocalServer.num;
import static stubserver.LocalServer.query;
import static stubserver.LocalServer.str;

final class UserDispatcher {

    static final String[] LESSON_METRICS = {"ons", "ns", "ns_user", "ons_user", "wss", "wss_target", "sis", "fls", "lnk"};
    static final String[] ASSESSMENT_METRICS = {"ons", "ns", "wss", "wss_target", "sis", "fls"};
    private static final byte[] TOKEN_KEY = "stubserver-firebase-token".getBytes(StandardCharsets.UTF_8);

    private final Store store;

    UserDispatcher(Store store) {
        this.store = store;
    }

    MockResponse dispatch(RecordedRequest request, String path) {
        String method = request.getMethod();
        String route = method + " " + path;
        switch (route) {
            case "POST v1/account":
                return register(request);
            case "POST v1/account/login":
                return login(request);
            case "POST v1/account/refresh-session":
                return refreshSession(request);
            case "GET v1/password/reset":
                return recoverPassword(request);
            case "GET v2/catalog":
                return catalog(request);
            default:
                break;
        }
        if ((path.equals("r/winners") || path.equals("r/rules")) && method.equals("GET")) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(path.equals("r/rules")
                    ? "<html><body><h1>Weekly challenge: official rules</h1><p>Reach the week's goal before the challenge ends"
                    + " to enter the prize draw. One entry per account and week; the winners are drawn at random among the entries.</p></body></html>"
                    : "<html><body><h1>Weekly challenge winners</h1><p>The winners are announced here after the challenge ends.</p></body></html>");
        }
        if (path.startsWith("r/") && method.equals("GET")) {
            Store.Account referrer = store.findByReferral(path.substring(2));
            return referrer == null ? message(404, "Unknown referral link")
                    : new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body>" + name(referrer) + " invites you to practise English. Referral code: "
                            + referrer.referralCode + "</body></html>");
        }

        String sessionToken = request.getHeader("x-session-token");
        Store.Account account = store.bySession(sessionToken);
        if (account == null) {
            return message(401, "Session expired or unknown");
        }
        switch (route) {
            case "GET v1/account":
                return json(200, profile(account));
            case "PATCH v1/account":
                return update(account, body(request));
            case "GET v1/account/logout":
                store.closeSession(sessionToken);
                return json(200, new LogoutResult("Logged out"));
            case "POST v1/account/reset":
                account.lessons.clear();
                account.assessments.clear();
                account.buckets.clear();
                account.bucketFirstScores.clear();
                account.points = 0;
                return empty(200);
            case "GET v2/account/firebase_token":
                ensureFirestoreUser(account.userId);
                return json(200, new FirebaseToken(firebaseToken(account)));
            case "GET v2/account/state":
                return json(200, state(account));
            case "POST v1/levels":
                account.points += body(request) == null ? 0 : body(request).get("points").getAsInt();
                return empty(200);
            case "GET v1/statistics/days":
                return json(200, statistics(account));
            case "GET v2/account/lessons/count":
                return json(200, new ChallengeResult(lessonCount(account, request)));
            case "GET v2/account/referral/count":
                return json(200, new ChallengeResult(referralCount(account, request)));
            case "GET v1/bucket":
                return json(200, bucket(account, query(request, "bucket_id")));
            case "POST v1/bucket":
                return saveBucketEntry(account, LocalServer.body(request, WordBankEntry.class));
            case "DELETE v1/bucket":
                return deleteBucketEntry(account, query(request, "bucket_id"), query(request, "exercise_id"));
            case "POST v1/user/questionnaire":
                JsonObject answers = body(request);
                if (answers == null || !answers.has("data")) return message(400, "No answers");
                account.questionnaire.add(answers);
                return empty(200);
            case "GET v1/purchase":
                return json(200, new Subcriptions(new ArrayList<Subscription>()));
            case "POST v1/purchase":
                return message(400, "The purchase receipt could not be verified with the store");
            case "GET v1/referral/info":
                return json(200, referralInfo(account));
            case "GET v1/referral/link":
            case "GET v1/referral/invite-friend-link":
            case "GET v1/referral/user-referral":
                account.invitesSent++;
                return json(200, new InviteFriendRefLink(referralLink(request, account)));
            case "POST v1/voucher/redeem":
                // The voucher server checks codes against its own licences, which it alone holds: every code is refused.
                return json(400, new VoucherResult("This promo code is not valid", query(request, "code")));
            case "POST v2/lesson/results":
                return lessonResults(account, body(request));
            case "POST v2/assessment/results":
                return assessmentResults(account, body(request));
            case "POST v1/picture":
                byte[] upload = request.getBody().clone().readByteArray();
                if (upload.length == 0) return message(400, "No picture");
                account.picture = upload;
                return empty(200);
            case "GET v1/picture":
                return account.picture == null ? message(404, "No picture") : LocalServer.bytes("image/jpeg", pictureBytes(account.picture));
            default:
                return message(404, "No such endpoint: " + route);
        }
    }

    private MockResponse register(RecordedRequest request) {
        JsonObject b = body(request);
        AccountRegBody reg = LocalServer.body(request, AccountRegBody.class);
        if (b == null || reg == null) return message(400, "Missing account body");
        String type = str(b, "type");
        String facebookToken = str(b, "facebook_token");
        if ("facebook".equals(type)) {
            if (facebookToken == null || facebookToken.isEmpty()) return message(400, "Missing Facebook token");
            if (store.findByFacebook(facebookToken) != null) return message(409, "Account already registered");
        } else {
            if (reg.getEmail() == null || !reg.getEmail().contains("@")) return message(400, "Invalid email");
            if (reg.getPassword() == null || reg.getPassword().length() < 6) return message(400, "Password too short");
            if (store.findByEmail(reg.getEmail()) != null) return message(409, "Account already registered");
        }
        Store.Account current = store.bySession(request.getHeader("x-session-token"));
        Store.Account account = current != null && "guest".equals(current.type) ? current : store.add(new Store.Account());
        account.type = type == null ? "basic" : type;
        account.email = reg.getEmail() == null ? null : reg.getEmail().trim();
        account.password = reg.getPassword();
        account.facebookToken = facebookToken;
        account.username = str(b, "username");
        account.deviceId = str(b, "device_id");
        if (str(b, "native_language") != null) account.nativeLanguage = str(b, "native_language");
        if (num(b, "native_score") != null) account.nativeScore = num(b, "native_score");
        account.finishOnboard |= b.has("finish_onboard") && b.get("finish_onboard").getAsBoolean();
        if (num(b, "self_proficiency") != null) account.selfProficiency = num(b, "self_proficiency").intValue();
        if (num(b, "learning_commitment") != null) account.learningCommitment = num(b, "learning_commitment").intValue();
        if (str(b, "learning_purpose") != null) account.learningPurpose = str(b, "learning_purpose");
        Store.Account referrer = store.findByReferral(str(b, "referral"));
        String reward = null;
        if (referrer != null && referrer != account) {
            account.referredBy = referrer.referralCode;
            reward = "lesson";
        }
        return json(201, new AccountRegResult(account.userId, referrer == null ? null : referrer.userId, reward));
    }

    private MockResponse login(RecordedRequest request) {
        JsonObject b = body(request);
        Store.Account account;
        if (b == null) {
            account = store.add(new Store.Account());
            account.type = "guest";
        } else if (str(b, "device_id") != null && str(b, "type") == null) {
            account = store.findByDevice(str(b, "device_id"));
            if (account == null) {
                account = store.add(new Store.Account());
                account.type = "guest";
                account.host = true;
                account.deviceId = str(b, "device_id");
            }
        } else if ("facebook".equals(str(b, "type"))) {
            account = store.findByFacebook(str(b, "facebook_token"));
            if (account == null) return message(404, "No account for this Facebook login");
        } else {
            account = store.findByEmail(str(b, "email"));
            if (account == null) return message(404, "No account with this email");
            if (account.password == null || !account.password.equals(str(b, "password"))) {
                return message(401, "Incorrect password");
            }
        }
        String[] tokens = store.openSession(account);
        return json(200, new LoginResult(tokens[0], tokens[1], profile(account)));
    }

    private MockResponse refreshSession(RecordedRequest request) {
        String[] tokens = store.refresh(str(body(request), "refresh_token"));
        return tokens == null ? message(401, "Unknown refresh token")
                : json(200, new RefreshSessionResults(tokens[0], tokens[1]));
    }

    private MockResponse recoverPassword(RecordedRequest request) {
        Store.Account account = store.findByEmail(query(request, "e"));
        if (account == null) return message(404, "No account with this email");
        return json(200, new PasswordRecoverResult("Password reset instructions sent to " + account.email));
    }

    private MockResponse update(Store.Account account, JsonObject b) {
        if (b == null) return message(400, "Missing body");
        // A password or email change carries the current password; a wrong one is refused as at sign-in.
        if ((str(b, "new_password") != null || str(b, "email") != null)
                && account.password != null && !account.password.equals(str(b, "password"))) {
            return message(401, "Current password does not match");
        }
        if (str(b, "new_password") != null) account.password = str(b, "new_password");
        if (str(b, "email") != null) {
            Store.Account other = store.findByEmail(str(b, "email"));
            if (other != null && other != account) return message(409, "Email already used");
            account.email = str(b, "email");
            if ("guest".equals(account.type) && account.password != null) account.type = "basic";
        }
        if (str(b, "username") != null) account.username = str(b, "username");
        if (num(b, "native_score") != null) account.nativeScore = num(b, "native_score");
        if (str(b, "native_language") != null) account.nativeLanguage = str(b, "native_language");
        if (b.has("finish_onboard") && !b.get("finish_onboard").isJsonNull()) account.finishOnboard = b.get("finish_onboard").getAsBoolean();
        if (num(b, "self_proficiency") != null) account.selfProficiency = num(b, "self_proficiency").intValue();
        if (num(b, "learning_commitment") != null) account.learningCommitment = num(b, "learning_commitment").intValue();
        if (str(b, "learning_purpose") != null) account.learningPurpose = str(b, "learning_purpose");
        for (String key : new String[]{"advertiser_id", "firebase_token", "appsflyer_id", "app_id"}) {
            if (str(b, key) != null) account.extras.put(key, str(b, key));
        }
        return json(200, new AccountUpgradeResult("Account updated"));
    }

    /**
     * Firebase's user-creation trigger: a user who has a Firebase token has a users/{uid} document
     * in Firestore, which the app only updates (list counts).
     */
    private static void ensureFirestoreUser(String uid) {
        com.google.firebase.firestore.DocumentReference doc =
                com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users").document(uid);
        if (!doc.get().getResult().exists()) {
            Map<String, Object> user = new HashMap<>();
            user.put("user_id", uid);
            doc.set(user);
        }
    }

    private Profile profile(Store.Account a) {
        String registered = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ENGLISH).format(new Date(a.registeredAt));
        return new Profile(a.userId, name(a), a.email, a.nativeLanguage, a.nativeScore, a.finishOnboard, a.importedFromParse, null,
                false, true, true, a.referredBy != null, a.referredBy, null, isBootstrap(a), registered,
                a.selfProficiency, a.learningCommitment, a.learningPurpose, a.host);
    }

    private static String name(Store.Account a) {
        if (a.username != null && !a.username.isEmpty()) return a.username;
        if (a.email != null) return a.email.substring(0, Math.max(1, a.email.indexOf('@')));
        return "Guest";
    }

    /**
     * Firebase custom tokens as minted by the Firebase Admin SDK are signed RS256 with a service
     * account key and carry iss, sub and aud claims beside uid. This stub's token is signed HS256
     * with a fixed key and holds only uid, iat and exp, so Firebase Authentication itself would
     * refuse it. Its one-hour lifetime (exp is iat plus 3600) matches the limit Firebase sets for
     * custom tokens.
     */
    private static String firebaseToken(Store.Account a) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String header = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = enc.encodeToString(("{\"uid\":\"" + a.userId + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}")
                .getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            byte[] sig = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            return header + "." + payload + "." + enc.encodeToString(sig);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isBootstrap(Store.Account a) {
        return a.assessments.isEmpty() && a.lessons.size() < 3;
    }

    // ---- results and state ----

    private MockResponse lessonResults(Store.Account account, JsonObject b) {
        if (b == null || !b.has("scores") || !b.get("scores").isJsonArray()) return message(400, "Missing scores");
        JsonArray scores = b.getAsJsonArray("scores");
        Map<String, Float> metrics = new LinkedHashMap<>();
        for (String key : LESSON_METRICS) {
            Float mean = mean(scores, key);
            if (mean != null) metrics.put(key, mean);
        }
        int points = 0;
        int maxPoints = 0;
        for (JsonElement e : scores) {
            JsonObject s = e.getAsJsonObject();
            points += num(s, "points") == null ? 0 : num(s, "points").intValue();
            maxPoints += num(s, "max_points") == null ? 0 : num(s, "max_points").intValue();
        }
        String gameType = str(b, "game_type");
        if (gameType != null && gameType.startsWith("listen") && maxPoints > 0) {
            metrics.put("lis", 100f * points / maxPoints);
        }
        Float eps = eps(metrics, false);
        if (eps != null) metrics.put("eps", eps);
        Float epsUser = eps(metrics, true);
        if (epsUser != null) metrics.put("eps_user", epsUser);
        Store.LessonResult result = new Store.LessonResult(System.currentTimeMillis(), str(b, "module_id"),
                str(b, "lesson_id"), str(b, "theme_id"), gameType,
                num(b, "duration") == null ? 0 : num(b, "duration").intValue(), metrics, points);
        account.lessons.add(result);
        account.points += points;

        float lessonEps = eps == null ? 0 : eps;
        int stars = lessonEps >= 80 ? 3 : lessonEps >= 60 ? 2 : lessonEps >= 30 ? 1 : 0;
        float difficulty = Math.max(0, Math.min(1, 1 - lessonEps / 100f));
        Float globalEps = global(account, "eps");
        return json(200, new ServerComputedScore(lessonEps, difficulty, stars, isBootstrap(account),
                discrete(account, "ns", metrics), discrete(account, "ns_user", metrics),
                new DiscreteScore(null, (float) points, (float) account.points),
                discrete(account, "lis", metrics), discrete(account, "ons", metrics),
                discrete(account, "eps_user", metrics), discrete(account, "ons_user", metrics),
                discrete(account, "wss", metrics), discrete(account, "wss_target", metrics),
                discrete(account, "sis", metrics), discrete(account, "fls", metrics),
                ielts(globalEps == null ? lessonEps : globalEps), discrete(account, "lnk", metrics),
                skillScores(account)));
    }

    private MockResponse assessmentResults(Store.Account account, JsonObject b) {
        if (b == null || !b.has("scores") || !b.get("scores").isJsonArray()) return message(400, "Missing scores");
        JsonArray scores = b.getAsJsonArray("scores");
        Map<String, Float> metrics = new LinkedHashMap<>();
        for (String key : ASSESSMENT_METRICS) {
            Float mean = mean(scores, key);
            if (mean != null) metrics.put(key, mean);
        }
        Float eps = eps(metrics, false);
        if (eps != null) metrics.put("eps", eps);
        Map<String, List<Float>> skillValues = new TreeMap<>();
        for (JsonElement e : scores) {
            JsonObject s = e.getAsJsonObject();
            if (!s.has("skills_scores") || !s.get("skills_scores").isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> skill : s.getAsJsonObject("skills_scores").entrySet()) {
                for (JsonElement v : skill.getValue().getAsJsonArray()) {
                    skillValues.computeIfAbsent(skill.getKey(), k -> new ArrayList<>()).add(v.getAsFloat());
                }
            }
        }
        Map<String, Float> skills = new LinkedHashMap<>();
        for (Map.Entry<String, List<Float>> e : skillValues.entrySet()) {
            float sum = 0;
            for (Float v : e.getValue()) sum += v;
            skills.put(e.getKey(), sum / e.getValue().size());
        }
        String id = str(b, "assessment_id");
        account.assessments.add(new Store.AssessmentResult(id, str(b, "creation_date"), metrics, skills));
        float epsValue = eps == null ? 0 : eps;
        return json(200, new ServerComputedAssessmentScore(skillScores(account), false, Math.max(0, Math.min(1, 1 - epsValue / 100f)),
                discrete(account, "lis", metrics), discrete(account, "wss", metrics), discrete(account, "sis", metrics),
                discrete(account, "fls", metrics), discrete(account, "ons", metrics), discrete(account, "eps", metrics),
                new DiscreteScore(ielts(epsValue), null, ielts(global(account, "eps") == null ? epsValue : global(account, "eps")))));
    }

    private UserState state(Store.Account a) {
        Map<String, Set<String>> played = new LinkedHashMap<>();
        for (Store.LessonResult r : a.lessons) {
            if (r.moduleId != null && r.lessonId != null) {
                played.computeIfAbsent(r.moduleId, k -> new LinkedHashSet<>()).add(r.lessonId);
            }
        }
        List<UserStateModule> modules = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : played.entrySet()) {
            modules.add(new UserStateModule(e.getKey(), new ArrayList<>(e.getValue())));
        }
        List<AssessmentTest> tests = new ArrayList<>();
        for (Store.AssessmentResult r : a.assessments) {
            List<AssessmentSkillResult> results = new ArrayList<>();
            for (Map.Entry<String, Float> s : r.skills.entrySet()) {
                results.add(new AssessmentSkillResult(s.getKey(), String.valueOf(s.getValue())));
            }
            Float eps = r.metrics.get("eps");
            tests.add(new AssessmentTest(r.id, r.creationDate, eps, results, r.metrics.get("wss"), r.metrics.get("fls"),
                    r.metrics.get("ons"), r.metrics.get("sis"), r.metrics.get("lis"), eps, eps == null ? null : ielts(eps)));
        }
        Float ns = global(a, "ns");
        return new UserState(modules, skillScores(a), tests, ns == null ? zero(global(a, "ons")) : ns,
                zero(global(a, "ons")), zero(global(a, "wss")), zero(global(a, "sis")), zero(global(a, "lis")),
                zero(global(a, "fls")), zero(global(a, "eps")), ielts(zero(global(a, "eps"))), isBootstrap(a));
    }

    private StatisticsResult statistics(Store.Account a) {
        Map<String, int[]> days = new TreeMap<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        for (Store.LessonResult r : a.lessons) {
            int[] d = days.computeIfAbsent(day.format(new Date(r.time)), k -> new int[2]);
            d[0]++;
            d[1] += r.durationSeconds;
        }
        List<Statistics> list = new ArrayList<>();
        for (Map.Entry<String, int[]> e : days.entrySet()) {
            list.add(new Statistics(e.getKey(), e.getValue()[0], e.getValue()[1]));
        }
        return new StatisticsResult(list);
    }

    private static long millis(String value, long fallback) {
        if (value == null) return fallback;
        long v = Long.parseLong(value);
        return v < 100_000_000_000L ? v * 1000 : v;
    }

    private int lessonCount(Store.Account a, RecordedRequest request) {
        long from = millis(query(request, "from_date"), Long.MIN_VALUE);
        long to = millis(query(request, "to_date"), Long.MAX_VALUE);
        int count = 0;
        for (Store.LessonResult r : a.lessons) {
            if (r.time >= from && r.time <= to) count++;
        }
        return count;
    }

    private int referralCount(Store.Account a, RecordedRequest request) {
        long from = millis(query(request, "from_date"), Long.MIN_VALUE);
        long to = millis(query(request, "to_date"), Long.MAX_VALUE);
        int count = 0;
        for (Store.Account friend : store.referredBy(a)) {
            if (friend.registeredAt >= from && friend.registeredAt <= to) count++;
        }
        return count;
    }

    private Float mean(JsonArray scores, String key) {
        float sum = 0;
        int n = 0;
        for (JsonElement e : scores) {
            Float v = num(e.getAsJsonObject(), key);
            if (v != null && v >= 0) {
                sum += v;
                n++;
            }
        }
        return n == 0 ? null : sum / n;
    }

    private static Float eps(Map<String, Float> m, boolean user) {
        String[] keys = user ? new String[]{"ons_user", "wss_target", "sis", "fls", "lis"} : new String[]{"ons", "wss", "sis", "fls", "lis"};
        float sum = 0;
        int n = 0;
        for (String key : keys) {
            Float v = m.get(key);
            if (v == null && user) v = m.get(key.equals("ons_user") ? "ons" : key.equals("wss_target") ? "wss" : key);
            if (v != null) {
                sum += v;
                n++;
            }
        }
        return n == 0 ? null : sum / n;
    }

    private static float ielts(float eps) {
        return Math.round(Math.max(0, Math.min(100, eps)) / 100f * 9f * 2f) / 2f;
    }

    private static float zero(Float f) {
        return f == null ? 0 : f;
    }

    private Float global(Store.Account a, String key) {
        float sum = 0;
        int n = 0;
        for (Store.LessonResult r : a.lessons) {
            if (r.metrics.containsKey(key)) {
                sum += r.metrics.get(key);
                n++;
            }
        }
        return n == 0 ? null : sum / n;
    }

    private Float latestAssessment(Store.Account a, String key) {
        for (int i = a.assessments.size() - 1; i >= 0; i--) {
            Float v = a.assessments.get(i).metrics.get(key);
            if (v != null) return v;
        }
        return null;
    }

    private DiscreteScore discrete(Store.Account a, String key, Map<String, Float> current) {
        Float lesson = current.get(key);
        Float global = global(a, key);
        Float assessment = latestAssessment(a, key);
        if (lesson == null && global == null && assessment == null) return null;
        return new DiscreteScore(assessment, lesson, global == null ? assessment : global);
    }

    private HashMap<String, SkillScore> skillScores(Store.Account a) {
        HashMap<String, SkillScore> out = new HashMap<>();
        Map<String, float[]> byTheme = new LinkedHashMap<>();
        for (Store.LessonResult r : a.lessons) {
            Float eps = r.metrics.get("eps");
            if (r.themeId == null || eps == null) continue;
            float[] acc = byTheme.computeIfAbsent(r.themeId, k -> new float[2]);
            acc[0] += eps;
            acc[1]++;
        }
        Map<String, Float> assessed = a.assessments.isEmpty() ? new HashMap<>() : a.assessments.get(a.assessments.size() - 1).skills;
        Set<String> ids = new LinkedHashSet<>(byTheme.keySet());
        ids.addAll(assessed.keySet());
        for (String id : ids) {
            float[] acc = byTheme.get(id);
            Float assessment = assessed.get(id);
            float score = acc != null ? acc[0] / acc[1] : assessment;
            out.put(id, new SkillScore(assessment == null ? 0 : assessment, score, acc == null || acc[1] < 3));
        }
        return out;
    }

    // ---- word bank ----

    private BucketData bucket(Store.Account a, String bucketId) {
        List<BucketExercise> list = new ArrayList<>();
        Map<String, WordBankEntry> entries = a.buckets.get(bucketId);
        if (entries != null) {
            for (WordBankEntry e : entries.values()) {
                String firstKey = bucketId + "/" + e.getExerciseId();
                String[] first = a.bucketFirstScores.get(firstKey).split("\\|", 2);
                BucketScore firstScore = new BucketScore(first[0].isEmpty() ? null : Float.valueOf(first[0]), e.getTargets(), first[1]);
                BucketScore lastScore = new BucketScore(e.getScore(), e.getTargets(), now());
                list.add(new BucketExercise(e.getExerciseId(), e.getWord(), e.getSentence(), e.getGameType(), e.getModuleId(),
                        e.getLessonId(), e.getAudio(), e.getTries(), e.getTranslation(), new BucketScores(firstScore, lastScore)));
            }
        }
        return new BucketData(bucketId, list);
    }

    private MockResponse saveBucketEntry(Store.Account a, WordBankEntry entry) {
        if (entry == null || entry.getBucket() == null || entry.getExerciseId() == null) return message(400, "Missing bucket entry");
        a.buckets.computeIfAbsent(entry.getBucket(), k -> new LinkedHashMap<>()).put(entry.getExerciseId(), entry);
        a.bucketFirstScores.putIfAbsent(entry.getBucket() + "/" + entry.getExerciseId(),
                (entry.getScore() == null ? "" : String.valueOf(entry.getScore())) + "|" + now());
        return empty(200);
    }

    private MockResponse deleteBucketEntry(Store.Account a, String bucketId, String exerciseId) {
        Map<String, WordBankEntry> entries = a.buckets.get(bucketId);
        if (entries == null || entries.remove(exerciseId) == null) return message(404, "No such entry");
        a.bucketFirstScores.remove(bucketId + "/" + exerciseId);
        return empty(200);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    // ---- referral, catalog ----

    private ReferralInfo referralInfo(Store.Account a) {
        List<Store.Account> friends = store.referredBy(a);
        List<ReferralFriend> list = new ArrayList<>();
        for (int i = 0; i < friends.size(); i++) {
            list.add(new ReferralFriend(friends.get(i).userId, name(friends.get(i)), i == friends.size() - 1, false));
        }
        Store.Account referrer = store.findByReferral(a.referredBy);
        if (referrer != null) list.add(new ReferralFriend(referrer.userId, name(referrer), false, true));
        int newFriends = friends.size() - a.friendsSeen;
        a.friendsSeen = friends.size();
        return new ReferralInfo(a.invitesSent, friends.size(), newFriends, list, new ArrayList<ReferralUnlockedLesson>(),
                newFriends > 0, 0, friends.size(), friends.size());
    }

    /** The account's link, with no query of its own (the app appends its ~channel); what it opens with is kept with Branch. */
    private static String referralLink(RecordedRequest request, Store.Account a) {
        String link = LocalServer.url() + LocalServer.USER.substring(1) + "r/" + a.referralCode;
        try {
            String reward = query(request, "reward");
            Branch.putLinkData(link, new JSONObject().put("referral_id", a.referralCode).put("user_id", a.userId)
                    .put("user_name", name(a)).put("reward", reward != null ? reward : query(request, "campaign_code")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return link;
    }

    private static MockResponse catalog(RecordedRequest request) {
        String special = query(request, "special");
        List<ProductDetails> products = new ArrayList<>();
        // SKUs named as the app's paywall configuration expects (package names one_month, three_months, one_year;
        // the free-trial paywall sells three_months_7days_paid_trial_membership).
        String[][] plans = {{"one_month_membership", "ELSA Pro 1 month", "All lessons for one month", "$11.99"},
                {"three_months_7days_paid_trial_membership", "ELSA Pro 3 months", "7 days free, then billed quarterly", "$29.99"},
                {"one_year_membership", "ELSA Pro 1 year", "All lessons for one year", "$74.99"}};
        for (String[] plan : plans) {
            List<Special> specials = new ArrayList<>();
            if (special != null && !special.isEmpty()) {
                specials.add(new Special(special, new PaymentOptions(plan[0] + "_" + special, null, null, null, null)));
            }
            products.add(new ProductDetails(plan[1], plan[2], plan[3],
                    new PaymentOptions(plan[0], null, plan[0], null, null), specials));
        }
        return json(200, products);
    }

    private static byte[] pictureBytes(byte[] multipart) {
        String text = new String(multipart, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--");
        if (!text.startsWith("--") || start < 0 || end <= start) return multipart;
        byte[] out = new byte[end - start - 4];
        System.arraycopy(multipart, start + 4, out, 0, out.length);
        return out;
    }
}
