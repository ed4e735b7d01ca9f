package us.brinonex.elsa.api.content.server.model;

/**
 * A screen-specific block attached to a theme or topic. json holds the block's own JSON document
 * as a string, which the screen named by screenId parses into its model.
 */
public class UserInterfaceElement {
    private final String screenId;
    private final String json;

    public UserInterfaceElement(String screenId, String json) {
        this.screenId = screenId;
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public String getScreenId() {
        return screenId;
    }
}
