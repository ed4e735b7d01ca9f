// Stands in for the content server (ContentServerClientInterface): the content index built from
// stubs/data/contents.json, each lesson of stubs/data/lessons packed as a .tgz on request (its
// audio and images generated from the lesson text), lesson.json for lazy loading, single files,
// the assessment resource from stubs/data/assessment.json, the karaoke songs of stubs/data/karaoke;
// speech audio for a text (media/tts.wav), which also stands as the topic's hosted reward video.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.api.content.server.model.assessment.AssessmentTestResource;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.TimeConvertor;
import us.brinonex.elsa.utils.TimeUtils;

import static stubserver.LocalServer.json;
import static stubserver.LocalServer.message;
import static stubserver.LocalServer.str;

final class ContentDispatcher {

    private final File dataDir = locateData();

    static File locateData() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) return new File(configured);
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/data");
            if (new File(candidate, "contents.json").isFile()) return candidate;
        }
        throw new IllegalStateException("stubs/data not found; set -Dstubserver.data=<dir>");
    }

    MockResponse dispatch(RecordedRequest request, String path) {
        if (!request.getMethod().equals("GET")) return message(405, "Only GET is served here");
        String base = base(request);
        try {
            if (path.equals("modules/download")) return json(200, contents(base));
            if (path.startsWith("resources/")) return assessment(base, path.substring("resources/".length()));
            if (path.startsWith("assessment/")) {
                String[] p = path.split("/", 3);
                return p.length < 3 ? message(404, "No such file") : file(assessmentSource(p[1], base), p[2]);
            }
            if (path.startsWith("lessons/") && path.endsWith(".tgz")) {
                String[] p = path.substring("lessons/".length(), path.length() - 4).split("/");
                return p.length != 2 ? message(404, "No such lesson") : archive(base, p[0], p[1]);
            }
            if (path.startsWith("lessons/")) {
                String[] p = path.substring("lessons/".length()).split("/", 3);
                if (p.length != 3) return message(404, "No such file");
                JsonObject lesson = lesson(base, p[0], p[1]);
                if (lesson == null) return message(404, "No such lesson");
                if (p[2].equals("lesson.json")) return json(200, lesson);
                return file(lesson, p[2]);
            }
            if (path.startsWith("karaoke/")) return karaoke(path.substring("karaoke/".length()));
            if (path.equals("media/tts.wav")) {
                String text = LocalServer.query(request, "text");
                return LocalServer.bytes("audio/wav", Media.speech(text == null ? "" : text));
            }
        } catch (IOException e) {
            return message(500, e.toString());
        }
        return message(404, "No such content: " + path);
    }

    static String base(RecordedRequest request) {
        // The request argument is ignored: every link comes from this server's own base URL.
        // Responses therefore always point back to the local server, whatever host the client
        // named.
        return LocalServer.url();
    }

    private JsonObject read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private ElsaContents contents(String base) throws IOException {
        JsonObject tree = read(new File(dataDir, "contents.json"));
        for (JsonElement t : tree.getAsJsonArray("topics")) {
            // Topic assets that this server serves are named by path ("/content/…"): linked back to it.
            if (!t.getAsJsonObject().has("user_interface_elements")) continue;
            for (JsonElement e : t.getAsJsonObject().getAsJsonArray("user_interface_elements")) {
                JsonObject element = e.getAsJsonObject();
                element.addProperty("json", str(element, "json").replace("\"/content/", "\"" + base + "content/"));
            }
        }
        for (JsonElement m : tree.getAsJsonArray("modules")) {
            String moduleId = str(m.getAsJsonObject(), "module_id");
            for (JsonElement l : m.getAsJsonObject().getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                String lessonId = str(lesson, "lesson_id");
                String folder = str(lesson, "source") != null ? str(lesson, "source") : moduleId + "/" + lessonId;
                File json = new File(dataDir, "lessons/" + folder + "/lesson.json");
                String prefix = base + "content/lessons/" + moduleId + "/" + lessonId;
                lesson.addProperty("module_id", moduleId);
                lesson.addProperty("resource_path", moduleId + "/" + lessonId);
                lesson.addProperty("download_link", prefix + ".tgz");
                lesson.addProperty("download_json_link", prefix + "/lesson.json");
                // The updated value is the lesson.json file's modification time in whole seconds.
                // Editing a lesson file on disk changes the timestamp the app sees for that
                // lesson.
                lesson.addProperty("updated", String.valueOf(json.lastModified() / 1000));
            }
        }
        return GsonFactory.get().fromJson(tree, ElsaContents.class);
    }

    /**
     * A lesson's folder under lessons/: its own, or the one its index entry names as "source" (a
     * lesson reused in another module under its own id).
     */
    private String folder(String moduleId, String lessonId) throws IOException {
        for (JsonElement m : read(new File(dataDir, "contents.json")).getAsJsonArray("modules")) {
            for (JsonElement l : m.getAsJsonObject().getAsJsonArray("lessons")) {
                if (moduleId.equals(str(m.getAsJsonObject(), "module_id")) && lessonId.equals(str(l.getAsJsonObject(), "lesson_id"))
                        && str(l.getAsJsonObject(), "source") != null) {
                    return str(l.getAsJsonObject(), "source");
                }
            }
        }
        return moduleId + "/" + lessonId;
    }

    /** lesson.json with links back to this server for every file it names. */
    private JsonObject lesson(String base, String moduleId, String lessonId) throws IOException {
        File file = new File(dataDir, "lessons/" + folder(moduleId, lessonId) + "/lesson.json");
        if (!file.isFile() || moduleId.contains("..") || lessonId.contains("..")) return null;
        JsonObject lesson = read(file);
        link(lesson, base + "content/lessons/" + moduleId + "/" + lessonId + "/");
        return lesson;
    }

    private static void link(JsonElement e, String filesBase) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) link(c, filesBase);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "audio_path") != null && !o.has("audio_link")) o.addProperty("audio_link", filesBase + str(o, "audio_path"));
            if (str(o, "image_path") != null && !o.has("image_link")) o.addProperty("image_link", filesBase + str(o, "image_path"));
            if (str(o, "path") != null && !o.has("url")) o.addProperty("url", filesBase + str(o, "path"));
            for (Map.Entry<String, JsonElement> c : o.entrySet()) link(c.getValue(), filesBase);
        }
    }

    private MockResponse archive(String base, String moduleId, String lessonId) throws IOException {
        JsonObject lesson = lesson(base, moduleId, lessonId);
        if (lesson == null) return message(404, "No such lesson");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(lessonId + "/lesson.json", GsonFactory.get().toJson(lesson).getBytes(StandardCharsets.UTF_8));
        Map<String, String> files = new LinkedHashMap<>();
        collect(lesson, files);
        // Every entry is generated on each request rather than read from disk. Only wav and png
        // names without a slash are packed; other files a lesson names are left out of the
        // archive.
        for (String name : files.keySet()) {
            entries.put(lessonId + "/" + name, generate(lesson, name, files.get(name)));
        }
        return LocalServer.bytes("application/gzip", Media.tgz(entries));
    }

    private MockResponse file(JsonObject source, String name) {
        Map<String, String> files = new LinkedHashMap<>();
        collect(source, files);
        if (!files.containsKey(name)) return message(404, "No such file: " + name);
        byte[] data = generate(source, name, files.get(name));
        return LocalServer.bytes(name.endsWith(".png") ? "image/png" : "audio/wav", data);
    }

    /** Every file named by the lesson, with the sentence of the object that names it. */
    private static void collect(JsonElement e, Map<String, String> files) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collect(c, files);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String key : new String[]{"audio_path", "image_path", "bg_image", "path"}) {
                String name = str(o, key);
                if (name != null && (name.endsWith(".wav") || name.endsWith(".png")) && !name.contains("/")) {
                    files.putIfAbsent(name, str(o, "sentence") == null ? name : str(o, "sentence"));
                }
            }
            for (Map.Entry<String, JsonElement> c : o.entrySet()) collect(c.getValue(), files);
        }
    }

    private static byte[] generate(JsonObject source, String name, String text) {
        if (name.endsWith(".png")) return Media.png(text);
        // A name with no sentence of its own gets a silent-free tone rather than speech. Its
        // length is the latest end_time in the lesson plus one second, and never below one second;
        // for example, a latest end_time of 4.5 s gives a 5.5 s tone.
        if (name.equals(text)) return Media.tone(videoSeconds(source));
        return Media.speech(text);
    }

    private static double videoSeconds(JsonElement e) {
        double max = 1;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) max = Math.max(max, videoSeconds(c));
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "end_time") != null) max = Math.max(max, new TimeConvertor().convertToMillis(str(o, "end_time")) / 1000.0 + 1);
            for (Map.Entry<String, JsonElement> c : o.entrySet()) max = Math.max(max, videoSeconds(c.getValue()));
        }
        return max;
    }

    /** A song of stubs/data/karaoke: its lyrics JSON, or as .wav a tone lasting a second past its last line. */
    private MockResponse karaoke(String name) throws IOException {
        File file = new File(dataDir, "karaoke/" + name.replaceFirst("\\.wav$", ".json"));
        if (name.contains("/") || name.contains("..") || !file.isFile()) return message(404, "No such song");
        JsonObject song = read(file);
        if (!name.endsWith(".wav")) return json(200, song);
        long end = 0;
        for (JsonElement line : song.getAsJsonArray("singalong")) {
            end = Math.max(end, TimeUtils.INSTANCE.timeConvert(str(line.getAsJsonObject(), "end_time")));
        }
        // The song's audio is a generated tone, not music. A last line ending at 30000 ms gives a
        // 31-second tone.
        return LocalServer.bytes("audio/wav", Media.tone(end / 1000.0 + 1));
    }

    private JsonObject assessmentSource(String id, String base) throws IOException {
        JsonObject assessment = read(new File(dataDir, "assessment.json"));
        assessment.addProperty("assessment_id", id);
        String filesBase = base + "content/assessment/" + id + "/";
        for (JsonElement s : assessment.getAsJsonArray("sentences")) {
            JsonObject sentence = s.getAsJsonObject();
            if (str(sentence, "audio_path") != null) sentence.addProperty("audio_url", filesBase + str(sentence, "audio_path"));
            if (str(sentence, "bg_image") != null) sentence.addProperty("bg_url", filesBase + str(sentence, "bg_image"));
        }
        return assessment;
    }

    private MockResponse assessment(String base, String id) throws IOException {
        if (id.isEmpty() || id.contains("/")) return message(404, "No such resource");
        JsonObject resource = new JsonObject();
        resource.addProperty("assessment_id", id);
        resource.add("assessment", assessmentSource(id, base));
        return json(200, GsonFactory.get().fromJson(resource, AssessmentTestResource.class));
    }
}
