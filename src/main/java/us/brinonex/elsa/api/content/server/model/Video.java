/*
 * Carries one video record as immutable fields that the constructor sets once and plain getters
 * read back, with no conversion or checks.
 */
package us.brinonex.elsa.api.content.server.model;

public class Video {
    private final int id;
    private final String path;
    private final String meta;
    private final String mime;
    /**
     * Kept as the raw int, and type as the raw string; nothing here maps them to VideoType or
     * checks their range.
     */
    private final int status;
    private final String type;
    private final String url;
    private final int order;

    public Video(int id, String path, String meta, String mime, int status, String type, String url, int order) {
        this.id = id;
        this.path = path;
        this.meta = meta;
        this.mime = mime;
        this.status = status;
        this.type = type;
        this.url = url;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public String getMeta() {
        return meta;
    }

    public String getMime() {
        return mime;
    }

    public int getOrder() {
        return order;
    }

    public String getPath() {
        return path;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
