/*
 * Holds one module entry of the user state as Gson reads it: a module id string and the id strings
 * of its played lessons, both fixed by the constructor.
 */
package us.brinonex.elsa.api.user.server.model.receive.state;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A module the user has played, with the ids of its played lessons.
 */
public class UserStateModule {

    @Expose
    @SerializedName("module_id")
    private final String moduleId;
    @Expose
    @SerializedName("lessons")
    private final List<String> lessons;

    public UserStateModule(String moduleId, List<String> lessons) {
        this.moduleId = moduleId;
        // The list is kept as passed, so later changes by the caller show through getLessons.
        this.lessons = lessons;
    }

    public String getModuleId() {
        return moduleId;
    }

    public List<String> getLessons() {
        return lessons;
    }
}
