package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * A lesson finished within a session, with the session result reported for it.
 */
public class LessonData {

    @SerializedName("id")
    private final String id;
    @SerializedName("name")
    private final String name;
    @SerializedName("result")
    private final String result;

    public LessonData(String id, String name, String result) {
        this.id = id;
        this.name = name;
        this.result = result;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getResult() {
        return result;
    }
}
