/*
 * Immutable video description set once in the constructor. The type and url say where the video
 * comes from. startTime and endTime are kept as the raw strings given, with no parsing and no
 * check that the start comes before the end. The getters return every value as passed in,
 * including the same tags list reference.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.List;

/**
 * A planet (theme) video: "youtube" or "hosted", played from startTime to endTime.
 */
public class PlanetVideoModel {
    private final String type;
    private final String url;
    private final List<String> tags;
    private final String videoTitle;
    private final String startTime;
    private final String endTime;

    public PlanetVideoModel(String type, String url, List<String> tags, String videoTitle, String startTime,
                            String endTime) {
        this.type = type;
        this.url = url;
        this.tags = tags;
        this.videoTitle = videoTitle;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoTitle() {
        return videoTitle;
    }
}
