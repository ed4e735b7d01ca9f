// Stands in for the speech server's REST API (api/speech/server/client/ClientInterface): the
// dictionary (synthesised speech, ARPAbet/IPA transcript, a definition worked out from the word's
// form, a word-by-word translation from a small glossary) and Instamojo payments, which are never
// paid here.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Definition;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.purchase.InstamjoProductInfo;

import static stubserver.LocalServer.body;
import static stubserver.LocalServer.json;
import static stubserver.LocalServer.message;
import static stubserver.LocalServer.str;

final class SpeechDispatcher {

    private static final Map<String, Map<String, String>> GLOSSARY = new HashMap<>();

    static {
        String[][] rows = {
                {"hello", "xin chào", "hola", "bonjour"}, {"hi", "chào", "hola", "salut"},
                {"thank", "cảm ơn", "gracias", "merci"}, {"thanks", "cảm ơn", "gracias", "merci"},
                {"you", "bạn", "tú", "vous"}, {"i", "tôi", "yo", "je"}, {"good", "tốt", "bueno", "bon"},
                {"morning", "buổi sáng", "mañana", "matin"}, {"water", "nước", "agua", "eau"},
                {"coffee", "cà phê", "café", "café"}, {"tea", "trà", "té", "thé"}, {"cup", "cốc", "taza", "tasse"},
                {"think", "nghĩ", "pensar", "penser"}, {"three", "ba", "tres", "trois"},
                {"banana", "chuối", "plátano", "banane"}, {"computer", "máy tính", "computadora", "ordinateur"},
                {"ship", "tàu", "barco", "navire"}, {"sheep", "cừu", "oveja", "mouton"}, {"city", "thành phố", "ciudad", "ville"},
                {"sea", "biển", "mar", "mer"}, {"small", "nhỏ", "pequeño", "petit"}, {"big", "lớn", "grande", "grand"},
                {"house", "nhà", "casa", "maison"}, {"friend", "bạn bè", "amigo", "ami"}, {"love", "yêu", "amor", "amour"},
                {"work", "làm việc", "trabajo", "travail"}, {"walk", "đi bộ", "caminar", "marcher"},
                {"weather", "thời tiết", "clima", "temps"}, {"today", "hôm nay", "hoy", "aujourd'hui"},
                {"please", "làm ơn", "por favor", "s'il vous plaît"}, {"yes", "vâng", "sí", "oui"}, {"no", "không", "no", "non"},
                {"the", "", "el", "le"}, {"a", "một", "un", "un"}, {"is", "là", "es", "est"}, {"and", "và", "y", "et"},
                {"my", "của tôi", "mi", "mon"}, {"want", "muốn", "querer", "vouloir"}, {"drink", "uống", "beber", "boire"},
                {"nice", "vui", "agradable", "agréable"}, {"meet", "gặp", "conocer", "rencontrer"}};
        String[] langs = {"vi", "es", "fr"};
        for (String[] row : rows) {
            Map<String, String> byLang = new HashMap<>();
            for (int i = 0; i < langs.length; i++) byLang.put(langs[i], row[i + 1]);
            GLOSSARY.put(row[0], byLang);
        }
    }

    private final Map<String, String> orders = new LinkedHashMap<>();

    synchronized MockResponse dispatch(RecordedRequest request, String path) {
        if (!request.getMethod().equals("POST")) return message(405, "Only POST is served here");
        JsonObject b = body(request);
        switch (path) {
            case "v1/dictionary/compute":
                return dictionary(request, b);
            case "v1/instamojo/payment": {
                String product = str(b, "product_id");
                if (product == null || str(b, "email") == null) return message(400, "Missing product or buyer");
                String orderId = "order_" + UUID.randomUUID().toString().substring(0, 8);
                String requestId = "pr_" + UUID.randomUUID().toString().substring(0, 12);
                orders.put(requestId, orderId);
                long price = product.contains("year") ? 599900 : 99900;
                return json(200, new InstamjoProductInfo(orderId, requestId, product, price));
            }
            case "v1/instamojo/confirm": {
                String requestId = str(b, "payment_request_id");
                if (requestId == null || !orders.containsKey(requestId)) return message(404, "Unknown payment request");
                return message(402, "Payment " + str(b, "payment_id") + " was not completed");
            }
            default:
                return message(404, "No such endpoint: " + path);
        }
    }

    private MockResponse dictionary(RecordedRequest request, JsonObject b) {
        String sentence = str(b, "sentence");
        if (sentence == null || sentence.trim().isEmpty()) {
            return json(200, new ComputeDictionaryResult(false, "", "", new ArrayList<>(), new ArrayList<>(), new HashMap<>(), ""));
        }
        sentence = sentence.trim();
        List<Phonetics.Word> words = Phonetics.words(sentence);
        List<TranscriptArpabet> transcript = new ArrayList<>();
        for (Phonetics.Word w : words) transcript.add(new TranscriptArpabet(w.text, w.arpabet(), w.ipa()));
        List<Definition> definitions = new ArrayList<>();
        definitions.add(new Definition(define(sentence, words)));
        Map<String, String> translation = new LinkedHashMap<>();
        if (b.has("user_lang") && b.get("user_lang").isJsonArray()) {
            for (com.google.gson.JsonElement lang : b.getAsJsonArray("user_lang")) {
                String t = translate(words, lang.getAsString());
                if (t != null) translation.put(lang.getAsString(), t);
            }
        }
        String ttsBytes = Base64.getEncoder().encodeToString(Media.speech(sentence));
        String ttsUrl = HttpUrl.get(ContentDispatcher.base(request)).newBuilder()
                .addPathSegments("content/media/tts.wav").addQueryParameter("text", sentence).build().toString();
        return json(200, new ComputeDictionaryResult(true, ttsBytes, ttsUrl, definitions, transcript, translation, sentence));
    }

    private static String define(String sentence, List<Phonetics.Word> words) {
        if (words.size() != 1) {
            return "A phrase of " + words.size() + " words: \"" + sentence + "\".";
        }
        Phonetics.Word w = words.get(0);
        String s = w.text.toLowerCase(Locale.ROOT);
        String kind;
        if (s.endsWith("ing") && s.length() > 5) kind = "the present participle of \"" + s.substring(0, s.length() - 3) + "\"";
        else if (s.endsWith("ed") && s.length() > 4) kind = "the past tense of \"" + s.substring(0, s.length() - 2) + "\"";
        else if (s.endsWith("ly") && s.length() > 4) kind = "an adverb formed from \"" + s.substring(0, s.length() - 2) + "\"";
        else if (s.matches(".*(tion|ness|ment|ity|er|or)$")) kind = "a noun";
        else if (s.matches(".*(ful|ous|ive|able|ible|al|ic)$")) kind = "an adjective";
        else if (s.endsWith("s") && !s.endsWith("ss") && s.length() > 3) kind = "the plural of \"" + s.substring(0, s.length() - 1) + "\"";
        else kind = "a word";
        int syllables = w.countVowels();
        return "\"" + w.text + "\" is " + kind + " of " + syllables + (syllables == 1 ? " syllable" : " syllables")
                + ", said /" + w.ipa() + "/.";
    }

    private static String translate(List<Phonetics.Word> words, String lang) {
        StringBuilder out = new StringBuilder();
        int known = 0;
        for (Phonetics.Word w : words) {
            Map<String, String> row = GLOSSARY.get(w.text.toLowerCase(Locale.ROOT));
            String t = row == null ? null : row.get(lang);
            if (t != null) known++;
            String piece = t == null ? w.text : t;
            if (!piece.isEmpty()) out.append(out.length() == 0 ? "" : " ").append(piece);
        }
        return known == 0 ? null : out.toString();
    }
}
