// Stands in for the cloud functions beside Firestore (FirestoreClientInterface): the raffle draw,
// tickets earned from lessons, shares and accepted invitations (signed bodies checked with the
// caller's access token), and deleteList, which removes a custom list and every reference to it
// from the in-memory Firestore stand-in, as the real function does server side.
package stubserver;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleContent;
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleModel;
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleTasks;
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleTickets;

import static stubserver.LocalServer.body;
import static stubserver.LocalServer.empty;
import static stubserver.LocalServer.json;
import static stubserver.LocalServer.message;
import static stubserver.LocalServer.query;
import static stubserver.LocalServer.str;

final class FunctionsDispatcher {

    /**
     * Lessons count for one ticket per three completed lessons, with integer division. For
     * example, 7 lessons give 2 tickets; adding 1 share and 1 invited account makes 4.
     */
    private static final int LESSONS_PER_TICKET = 3;

    private final Store store;

    FunctionsDispatcher(Store store) {
        this.store = store;
    }

    MockResponse dispatch(RecordedRequest request, String path) {
        if (path.equals("deleteList") && request.getMethod().equals("POST")) {
            return deleteList(query(request, "list_id"));
        }
        if (path.startsWith("images/") && path.endsWith(".png")) {
            return LocalServer.bytes("image/png", Media.png(path));
        }
        if (path.equals("onShared") || path.equals("onInvited")) {
            String original = str(body(request), "original");
            String encrypted = str(body(request), "encrypted");
            if (original == null || !original.contains("@") || !hmac(original, request.getHeader("x-access-token")).equals(encrypted)) {
                return message(403, "Signature does not match");
            }
            Store.Account account = store.accounts.get(original.substring(0, original.indexOf('@')));
            if (account == null) return message(404, "Unknown user");
            if (path.equals("onShared")) {
                account.raffleShares.add(original.substring(original.indexOf('@') + 1));
            } else {
                Store.Account referrer = store.findByReferral(account.referredBy);
                if (referrer == null) return message(404, "User was not invited");
            }
            return empty(200);
        }
        Store.Account account = store.bySession(request.getHeader("x-session-token"));
        if (account == null) return message(401, "Session expired or unknown");
        String drawId = query(request, "draw_id");
        if (drawId == null || drawId.isEmpty()) return message(400, "Missing draw_id");
        if (path.equals("activeDraw")) return json(200, draw(request, account, drawId));
        if (path.equals("getTickets")) return json(200, new RaffleTickets(tickets(account, drawId)));
        return message(404, "No such function: " + path);
    }

    private RaffleModel draw(RecordedRequest request, Store.Account account, String drawId) {
        int lessons = account.lessons.size();
        int invited = store.referredBy(account).size();
        ArrayList<RaffleTasks> tasks = new ArrayList<>(Arrays.asList(
                new RaffleTasks("complete_lesson", lessons >= LESSONS_PER_TICKET, lessons / LESSONS_PER_TICKET, LESSONS_PER_TICKET),
                new RaffleTasks("share", !account.raffleShares.isEmpty(), account.raffleShares.size(), 1),
                new RaffleTasks("invite", invited > 0, invited, 1)));
        ArrayList<RaffleContent> contents = new ArrayList<>();
        // The raffle content is fixed: one English entry whatever the account or draw_id.
        contents.add(new RaffleContent("en", "Weekly draw", "Collect tickets to win",
                new ArrayList<>(Arrays.asList("Finish " + LESSONS_PER_TICKET + " lessons", "Share the app", "Invite a friend")),
                new ArrayList<>(Arrays.asList("One month of ELSA Pro")),
                "Practise English with me", "Join me", "Learn with me", "Join me"));
        String images = ContentDispatcher.base(request) + "functions/images/";
        return new RaffleModel(drawId, contents, tasks, tickets(account, drawId).size(), images + "header.png",
                images + "prizes.png", images + "share.png", images + "invite.png", "raffle_share", "raffle_invite");
    }

    private ArrayList<String> tickets(Store.Account account, String drawId) {
        int count = account.lessons.size() / LESSONS_PER_TICKET + account.raffleShares.size() + store.referredBy(account).size();
        ArrayList<String> out = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Ticket ids are numbered from 1 and rebuilt on each call, so the same account and
            // draw always get the same list.
            out.add(drawId + "-" + account.referralCode + "-" + i);
        }
        return out;
    }

    private static String hmac(String value, String key) {
        if (key == null) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse deleteList(String listId) {
        if (listId == null || listId.isEmpty() || listId.contains("/")) return message(400, "Missing list_id");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if (!db.collection("custom_list").document(listId).get().getResult().exists()) {
            return message(404, "No such list");
        }
        for (String sub : new String[]{"phrases", "users"}) {
            for (DocumentSnapshot doc : db.collection("custom_list").document(listId).collection(sub).get().getResult().getDocuments()) {
                if (sub.equals("users")) {
                    for (DocumentSnapshot phrase : doc.getReference().collection("phrases").get().getResult().getDocuments()) {
                        phrase.getReference().delete();
                    }
                }
                doc.getReference().delete();
            }
        }
        for (DocumentSnapshot user : db.collection("users").get().getResult().getDocuments()) {
            user.getReference().collection("custom_list").document(listId).delete();
        }
        db.collection("custom_list").document(listId).delete();
        return message(200, "List " + listId + " deleted");
    }
}
