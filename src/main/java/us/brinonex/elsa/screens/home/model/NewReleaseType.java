package us.brinonex.elsa.screens.home.model;

import java.util.List;

/**
 * The "new" badge of an explore card: new content or a new feature. A module carries its badge as
 * one of its tags.
 */
public enum NewReleaseType {
    CONTENT("new_content"),
    FEATURE("new_feature");

    private final String type;

    NewReleaseType(String type) {
        this.type = type;
    }

    /**
     * The badge of the first tag that is one, or null when no tag is.
     */
    public static NewReleaseType findTag(List<String> tags) {
        if (tags == null) {
            return null;
        }
        for (String tag : tags) {
            for (NewReleaseType releaseType : values()) {
                if (releaseType.type.equalsIgnoreCase(tag)) {
                    return releaseType;
                }
            }
        }
        return null;
    }

    /**
     * The badge named by tag; anything else counts as a new feature.
     */
    public static NewReleaseType getNewTag(String tag) {
        for (NewReleaseType releaseType : values()) {
            if (releaseType.type.equalsIgnoreCase(tag)) {
                return releaseType;
            }
        }
        return FEATURE;
    }

    public String getType() {
        return type;
    }
}
