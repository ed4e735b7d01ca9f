/*
 * Immutable wrapper for one dictionary definition string, mapped to the JSON key definition.
 */
package us.brinonex.elsa.api.speech.server.model.receiver;

import com.google.gson.annotations.SerializedName;

/**
 * One dictionary definition of the queried word.
 */
public class Definition {
    @SerializedName("definition")
    private final String definition;

    public Definition(String definition) {
        this.definition = definition;
    }

    public String getDefinition() {
        return definition;
    }
}
