// Stands in for the speech-scoring websocket (the protocol of SpeechServerHandlerWebSocket):
// wsConnect, start_stream → start_stream_result + ready, an audioACK per binary packet, and after
// last_packet and the final packet a decoding_result scored from the sentence it was given and the
// audio it received: each word is placed on the voiced part of the recording, and its phonemes
// (from the transcript it was sent, else from the spelling) are scored from how much of the word's
// time was voiced and how the spoken duration compares with the duration expected for that many
// phonemes. Silent or too-short audio scores as no speech. Words are linked where one ends in a
// consonant sound and the next, after nothing but a space, starts with a vowel sound ("pick it up");
// each link is scored from how much of the time around the junction was voiced, and linked words go
// out as one word spanning them, carrying that linkage. Word and phoneme scores go out as 0..1,
// sentence scores as percentages.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import us.brinonex.elsa.api.speech.server.model.receiver.Feedback;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;
import us.brinonex.elsa.api.speech.server.model.receiver.WordLinkage;
import us.brinonex.elsa.api.speech.server.model.receiver.WordProminenceMarker;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.PacketAckData;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.PacketAckMessage;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.SpeechResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.StartStreamASRResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.StartStreamResult;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.StreamResultData;
import us.brinonex.elsa.api.speech.server.model.receiver.Websocket.WebSocketMessage;
import us.brinonex.elsa.gson.GsonFactory;

import static stubserver.LocalServer.str;

final class SpeechSocket extends WebSocketListener {

    private static final double SECONDS_PER_PHONEME = 0.1;
    private static final double MIN_SPEECH_SECONDS = 0.2;
    /** Speaking up to this factor (as a log ratio, about 1.6x) faster or slower than expected costs nothing. */
    private static final double TEMPO_TOLERANCE = Math.log(1.6);

    private final String sessionToken;
    private JsonObject streamInfo;
    private String streamId;
    private boolean lastPacketAnnounced;
    private final List<Media.Audio> packets = new ArrayList<>();

    SpeechSocket(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    @Override
    public void onOpen(WebSocket ws, Response response) {
        send(ws, new WebSocketMessage("ELSA:wsConnect"));
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ws, new WebSocketMessage("ELSA:error"));
            return;
        }
        String type = str(message, "type");
        if ("ELSA:start_stream".equals(type)) {
            JsonObject data = message.has("data") && message.get("data").isJsonObject() ? message.getAsJsonObject("data") : new JsonObject();
            streamInfo = data.has("stream_info") && data.get("stream_info").isJsonObject() ? data.getAsJsonObject("stream_info") : new JsonObject();
            streamId = UUID.randomUUID().toString();
            packets.clear();
            lastPacketAnnounced = false;
            String host = "stubserver-" + (sessionToken == null ? "anonymous" : "session");
            send(ws, new StartStreamResult("ELSA:start_stream_result", new StreamResultData(streamId, "local", host, "127.0.0.1")));
            send(ws, new WebSocketMessage("ELSA:ready"));
        } else if ("ELSA:last_packet".equals(type)) {
            lastPacketAnnounced = true;
        }
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
        if (streamId == null) {
            send(ws, new WebSocketMessage("ELSA:error"));
            return;
        }
        packets.add(Media.analyse(bytes.toByteArray()));
        send(ws, new PacketAckMessage("ELSA:audioACK", new PacketAckData(packets.size() - 1)));
        if (lastPacketAnnounced) {
            SpeechRecorderResult result = score(streamInfo, packets);
            if (result.isHasSpeech() && str(streamInfo, "sentence") != null) {
                send(ws, new StartStreamASRResult("ELSA:asr_result", new ArrayList<>(Arrays.asList(str(streamInfo, "sentence")))));
            }
            send(ws, new SpeechResult("ELSA:decoding_result", result));
            streamId = null;
            streamInfo = null;
            lastPacketAnnounced = false;
            packets.clear();
        }
    }

    @Override
    public void onClosing(WebSocket ws, int code, String reason) {
        ws.close(1000, null);
    }

    private static void send(WebSocket ws, Object message) {
        ws.send(GsonFactory.get().toJson(message));
    }

    private static String scoreType(double score) {
        return score >= 80 ? "correct" : score >= 55 ? "almost_correct" : "incorrect";
    }

    static SpeechRecorderResult score(JsonObject info, List<Media.Audio> packets) {
        String sentence = str(info, "sentence");
        List<Phonetics.Word> words = Phonetics.words(sentence);
        JsonArray transcript = info.has("transcript") && info.get("transcript").isJsonArray() ? info.getAsJsonArray("transcript") : new JsonArray();

        double total = Media.totalSeconds(packets);
        double regionStart = -1;
        double regionEnd = -1;
        double voiced = 0;
        double voicedLevel = 0;
        double quietLevel = 0;
        int quietCount = 0;
        double t = 0;
        for (Media.Audio a : packets) {
            if (a.voiced()) {
                if (regionStart < 0) regionStart = t;
                regionEnd = t + a.seconds;
                voiced += a.seconds;
                voicedLevel += a.level * a.seconds;
            } else {
                quietLevel += a.level;
                quietCount++;
            }
            t += a.seconds;
        }
        boolean decoded = !words.isEmpty();
        boolean hasSpeech = decoded && voiced >= MIN_SPEECH_SECONDS;
        double region = hasSpeech ? regionEnd - regionStart : 0;
        double snr = !hasSpeech ? 0 : quietCount == 0 ? 30
                : Math.max(0, Math.min(40, 10 * Math.log10((voicedLevel / voiced + 1e-4) / (quietLevel / quietCount + 1e-4))));

        int[] counts = new int[words.size()];
        int totalPhonemes = 0;
        for (int i = 0; i < words.size(); i++) {
            String expected = i < transcript.size() ? str(transcript.get(i).getAsJsonObject(), "transcript") : null;
            words.set(i, Phonetics.transcribed(words.get(i), expected));
            counts[i] = words.get(i).units.size();
            totalPhonemes += counts[i];
        }
        double expectedSeconds = totalPhonemes * SECONDS_PER_PHONEME + Math.max(0, words.size() - 1) * 0.05;
        double ratio = hasSpeech && expectedSeconds > 0 ? region / expectedSeconds : 0;
        double deviation = hasSpeech ? Math.max(0, Math.abs(Math.log(ratio)) - TEMPO_TOLERANCE) : 0;
        double tempo = hasSpeech ? Math.exp(-1.2 * deviation) : 0;

        List<Phoneme> phonemes = new ArrayList<>();
        List<WordFeedbackResult> wordResults = new ArrayList<>();
        double[] wordScores = new double[words.size()];
        double[] wordStarts = new double[words.size()];
        double[] wordEnds = new double[words.size()];
        double weighted = 0;
        int done = 0;
        for (int i = 0; i < words.size(); i++) {
            Phonetics.Word w = words.get(i);
            double w0 = regionStart + region * done / Math.max(1, totalPhonemes);
            double w1 = regionStart + region * (done + counts[i]) / Math.max(1, totalPhonemes);
            double coverage = hasSpeech ? voicedOverlap(packets, w0, w1) / Math.max(1e-6, w1 - w0) : 0;
            double wordScore = Math.round(100 * coverage * tempo);
            wordScores[i] = wordScore;
            weighted += wordScore * counts[i];
            int k = 0;
            for (Phonetics.Unit u : w.units) {
                double p0 = w0 + (w1 - w0) * k / w.units.size();
                double p1 = w0 + (w1 - w0) * (k + 1) / w.units.size();
                double penalty = hasSpeech ? 0.25 * deviation * (u.isVowel() ? 1 : 0.5) : 1;
                double score = Math.round(Math.max(0, Math.min(100, wordScore * (1 - penalty))));
                String type = scoreType(score);
                String ipa = Phonetics.IPA.get(u.base());
                String error = type.equals("correct") ? "" : coverage < 0.5 ? "missing" : ratio < 1 ? "too_short" : "too_long";
                String errorArpabet = error;
                if (error.startsWith("too_") && u.isVowel() && !u.base().equals("AH")) {
                    // A vowel cut short or drawn out is heard as the neutral AH: a substitution, "expected - heard".
                    error = ipa + " - " + Phonetics.IPA.get("AH");
                    errorArpabet = u.base() + " - AH";
                }
                phonemes.add(new Phoneme(u.base(), (float) score / 100, (float) score / 100, type, u.start, u.end, 1, error,
                        sentence.substring(u.start, u.end + 1), errorArpabet, ipa, u.arpabet,
                        hasSpeech ? p0 : 0, hasSpeech ? p1 : 0, new ArrayList<Feedback>(), -1, -1, null));
                k++;
            }
            wordStarts[i] = hasSpeech ? w0 : 0;
            wordEnds[i] = hasSpeech ? w1 : 0;
            done += counts[i];
        }
        float nativeness = totalPhonemes == 0 ? 0 : (float) Math.round(weighted / totalPhonemes);

        // linkScores[i]: the link from word i to word i + 1 (-1 where there is none), scored on the
        // junction: the last phoneme of word i and the first of word i + 1.
        double[] linkScores = new double[words.size()];
        Arrays.fill(linkScores, -1);
        double linkSum = 0;
        int linkCount = 0;
        for (int i = 0; i + 1 < words.size(); i++) {
            Phonetics.Word w = words.get(i);
            Phonetics.Word next = words.get(i + 1);
            if (!sentence.substring(w.end + 1, next.start).trim().isEmpty() || w.units.get(w.units.size() - 1).isVowel()
                    || !next.units.get(0).isVowel()) continue;
            double j0 = wordEnds[i] - (wordEnds[i] - wordStarts[i]) / w.units.size();
            double j1 = wordStarts[i + 1] + (wordEnds[i + 1] - wordStarts[i + 1]) / next.units.size();
            double coverage = hasSpeech ? voicedOverlap(packets, j0, j1) / Math.max(1e-6, j1 - j0) : 0;
            linkScores[i] = Math.round(100 * coverage * tempo);
            linkSum += linkScores[i];
            linkCount++;
        }
        for (int i = 0; i < words.size(); i++) {
            // A run of linked words goes out as one word, scored by its weakest link.
            int last = i;
            double wordSum = wordScores[i] * counts[i];
            int wordPhonemes = counts[i];
            double linkScore = 100;
            StringBuilder arpabet = new StringBuilder(words.get(i).arpabet());
            while (linkScores[last] >= 0) {
                linkScore = Math.min(linkScore, linkScores[last]);
                last++;
                wordSum += wordScores[last] * counts[last];
                wordPhonemes += counts[last];
                arpabet.append(' ').append(words.get(last).arpabet());
            }
            Phonetics.Word first = words.get(i);
            double wordScore = Math.round(wordSum / wordPhonemes);
            WordLinkage linkage = last == i ? null : new WordLinkage(wordScore / 100, scoreType(wordScore), linkScore / 100,
                    scoreType(linkScore), true, new ArrayList<Feedback>());
            wordResults.add(new WordFeedbackResult(sentence.substring(first.start, words.get(last).end + 1), first.start,
                    words.get(last).end, wordStarts[i], wordEnds[last], arpabet.toString(), wordScore / 100, wordScore / 100,
                    hasSpeech, snr, scoreType(wordScore), new ArrayList<Feedback>(), new ArrayList<String>(), false, linkage));
            i = last;
        }
        Float linkageScore = linkCount == 0 ? null : (float) Math.round(linkSum / linkCount);

        List<List<Integer>> targets = ranges(info, "target");
        double targetSum = 0;
        int targetCount = 0;
        for (Phoneme p : phonemes) {
            if (inAny(targets, p.getStartIndex(), p.getEndIndex())) {
                targetSum += 100 * p.getNativenessScore();
                targetCount++;
            }
        }
        Float targetScore = targetCount == 0 ? nativeness : (float) Math.round(targetSum / targetCount);

        List<WordStressMarker> stress = new ArrayList<>();
        List<List<Integer>> stressTargets = ranges(info, "target_stress");
        int stressCorrect = 0;
        for (int i = 0; i < words.size(); i++) {
            Phonetics.Word w = words.get(i);
            for (Phonetics.Unit u : w.units) {
                if (!u.isVowel() || w.countVowels() < 2 && stressTargets.isEmpty()) continue;
                if (!stressTargets.isEmpty() && !inAny(stressTargets, w.start, w.end)) continue;
                boolean expectedHigh = u.arpabet.endsWith("1");
                boolean realisedHigh = wordScores[i] >= 60 == expectedHigh;
                boolean right = realisedHigh == expectedHigh;
                if (right) stressCorrect++;
                stress.add(new WordStressMarker("stress", (float) wordScores[i] / 100, (float) wordScores[i] / 100, w.start, w.end,
                        u.start, u.end, right ? "correct" : "incorrect", realisedHigh ? "high" : "low", w.text, u.arpabet,
                        sentence.substring(u.start, u.end + 1), null, null, scoreType(wordScores[i])));
            }
        }
        Float stressScore = stress.isEmpty() ? null : (float) Math.round(100.0 * stressCorrect / stress.size());

        List<WordProminenceMarker> prominence = new ArrayList<>();
        int prominenceCorrect = 0;
        if (info.has("target_intonation") && info.get("target_intonation").isJsonArray()) {
            for (JsonElement e : info.getAsJsonArray("target_intonation")) {
                JsonObject target = e.getAsJsonObject();
                int start = target.has("start_index") ? target.get("start_index").getAsInt() : 0;
                int end = target.has("end_index") ? target.get("end_index").getAsInt() : start;
                double wordScore = 0;
                for (int i = 0; i < words.size(); i++) {
                    if (words.get(i).start <= end && words.get(i).end >= start) wordScore = wordScores[i];
                }
                boolean right = wordScore >= 60;
                if (right) prominenceCorrect++;
                String expectedProminence = str(target, "prominence") == null ? "low" : str(target, "prominence");
                String expectedDuration = str(target, "duration") == null ? "normal" : str(target, "duration");
                prominence.add(new WordProminenceMarker(start, end,
                        right ? expectedProminence : expectedProminence.equals("high") ? "low" : "high", right ? "correct" : "incorrect",
                        right ? expectedDuration : expectedDuration.equals("slow") ? "normal" : "slow", right ? "correct" : "incorrect"));
            }
        }
        Float intonation = prominence.isEmpty() ? null : (float) Math.round(100.0 * prominenceCorrect / prominence.size());

        float fluency = hasSpeech ? (float) Math.round(100 * tempo * Math.min(1, voiced / Math.max(1e-6, region))) : 0;
        double epsSum = nativeness + fluency;
        int epsCount = 2;
        if (stressScore != null) {
            epsSum += stressScore;
            epsCount++;
        }
        if (intonation != null) {
            epsSum += intonation;
            epsCount++;
        }
        float eps = (float) Math.round(epsSum / epsCount);
        StringBuilder ipa = new StringBuilder();
        for (Phonetics.Word w : words) ipa.append(ipa.length() == 0 ? "" : " ").append(w.ipa());
        String nativenessType = scoreType(nativeness);

        return new SpeechRecorderResult(packets.size() - 1, 0, 0, 0, phonemes, stress, true, false,
                nativenessType, nativenessType, nativeness, nativeness, true, wordResults, snr, hasSpeech,
                !hasSpeech, decoded, total, prominence, intonation, prominence.size(),
                intonation == null ? null : scoreType(intonation), targetScore, targetCount, stressScore, stress.size(),
                targetScore, stressScore, stress.size(), fluency, intonation,
                stressScore == null ? null : scoreType(stressScore), scoreType(targetScore),
                intonation == null ? null : scoreType(intonation), scoreType(fluency), eps, scoreType(eps),
                hasSpeech ? "normal" : "no_speech", new ArrayList<Feedback>(), ipa.toString(), linkageScore,
                linkageScore == null ? null : scoreType(linkageScore), (float) Math.min(1, total / 2), linkCount);
    }

    private static double voicedOverlap(List<Media.Audio> packets, double from, double to) {
        double t = 0;
        double overlap = 0;
        for (Media.Audio a : packets) {
            if (a.voiced()) overlap += Math.max(0, Math.min(to, t + a.seconds) - Math.max(from, t));
            t += a.seconds;
        }
        return overlap;
    }

    private static List<List<Integer>> ranges(JsonObject info, String name) {
        List<List<Integer>> out = new ArrayList<>();
        if (!info.has(name) || !info.get(name).isJsonArray()) return out;
        for (JsonElement e : info.getAsJsonArray(name)) {
            JsonArray pair = e.getAsJsonArray();
            if (pair.size() >= 2) out.add(Arrays.asList(pair.get(0).getAsInt(), pair.get(1).getAsInt()));
        }
        return out;
    }

    private static boolean inAny(List<List<Integer>> ranges, int start, int end) {
        for (List<Integer> r : ranges) {
            if (start <= r.get(1) && end >= r.get(0)) return true;
        }
        return false;
    }
}
