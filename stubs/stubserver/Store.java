// Stands in for the user server's database: accounts, sessions, lesson and assessment results,
// word-bank buckets and referral data, kept in memory for the life of the stand-in server; it starts
// with the accounts imported from the old system that stubs/data/accounts.json lists.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import us.brinonex.elsa.api.user.server.model.post.WordBankEntry;

final class Store {

    static final class Account {
        final String userId = UUID.randomUUID().toString().replace("-", "");
        final String referralCode = userId.substring(0, 8);
        final long registeredAt = System.currentTimeMillis();
        String type;
        String email;
        String password;
        String facebookToken;
        String deviceId;
        String username;
        String nativeLanguage;
        float nativeScore;
        boolean finishOnboard;
        Integer selfProficiency;
        Integer learningCommitment;
        String learningPurpose;
        String referredBy;
        boolean host;
        boolean importedFromParse;
        int points;
        int invitesSent;
        int friendsSeen;
        byte[] picture;
        final Map<String, String> extras = new LinkedHashMap<>();
        final List<LessonResult> lessons = new ArrayList<>();
        final List<AssessmentResult> assessments = new ArrayList<>();
        final Map<String, Map<String, WordBankEntry>> buckets = new LinkedHashMap<>();
        final Map<String, String> bucketFirstScores = new LinkedHashMap<>();
        final List<JsonObject> questionnaire = new ArrayList<>();
        final List<String> raffleTickets = new ArrayList<>();
        final List<String> raffleShares = new ArrayList<>();
    }

    static final class LessonResult {
        final long time;
        final String moduleId;
        final String lessonId;
        final String themeId;
        final String gameType;
        final int durationSeconds;
        final Map<String, Float> metrics;
        final int points;

        LessonResult(long time, String moduleId, String lessonId, String themeId, String gameType,
                     int durationSeconds, Map<String, Float> metrics, int points) {
            this.time = time;
            this.moduleId = moduleId;
            this.lessonId = lessonId;
            this.themeId = themeId;
            this.gameType = gameType;
            this.durationSeconds = durationSeconds;
            this.metrics = metrics;
            this.points = points;
        }
    }

    static final class AssessmentResult {
        final String id;
        final String creationDate;
        final Map<String, Float> metrics;
        final Map<String, Float> skills;

        AssessmentResult(String id, String creationDate, Map<String, Float> metrics, Map<String, Float> skills) {
            this.id = id;
            this.creationDate = creationDate;
            this.metrics = metrics;
            this.skills = skills;
        }
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    Store() {
        try {
            String text = new String(Files.readAllBytes(new File(ContentDispatcher.locateData(), "accounts.json").toPath()), StandardCharsets.UTF_8);
            for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Account account = add(new Account());
                account.type = "basic";
                account.email = LocalServer.str(o, "email");
                account.password = LocalServer.str(o, "password");
                account.username = LocalServer.str(o, "username");
                account.nativeLanguage = LocalServer.str(o, "native_language");
                account.finishOnboard = o.get("finish_onboard").getAsBoolean();
                account.importedFromParse = o.get("imported_from_parse").getAsBoolean();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized Account findByEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) {
            if (email.trim().equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    synchronized Account findByFacebook(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (token.equals(a.facebookToken)) return a;
        }
        return null;
    }

    synchronized Account findByDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (a.host && deviceId.equals(a.deviceId)) return a;
        }
        return null;
    }

    synchronized Account findByReferral(String code) {
        if (code == null) return null;
        for (Account a : accounts.values()) {
            if (code.equalsIgnoreCase(a.referralCode)) return a;
        }
        return null;
    }

    synchronized List<Account> referredBy(Account referrer) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (referrer.referralCode.equals(a.referredBy)) out.add(a);
        }
        return out;
    }

    Account add(Account account) {
        accounts.put(account.userId, account);
        return account;
    }

    Account bySession(String sessionToken) {
        if (sessionToken == null) return null;
        String userId = sessions.get(sessionToken);
        return userId == null ? null : accounts.get(userId);
    }

    String[] openSession(Account account) {
        String session = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        sessions.put(session, account.userId);
        refreshTokens.put(refresh, account.userId);
        return new String[]{session, refresh};
    }

    String[] refresh(String refreshToken) {
        String userId = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (userId == null || !accounts.containsKey(userId)) return null;
        sessions.values().removeIf(userId::equals);
        return openSession(accounts.get(userId));
    }

    void closeSession(String sessionToken) {
        String userId = sessions.remove(sessionToken);
        if (userId != null) refreshTokens.values().removeIf(userId::equals);
    }
}
