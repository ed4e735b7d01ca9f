/*
 * Names the video kinds, each carrying the lowercase string that toString returns.
 */
package us.brinonex.elsa.api.content.server.model;

public enum VideoType {
    YOUTUBE("youtube");


    private final String type;

    VideoType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
