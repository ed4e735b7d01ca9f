/*
 * Pairs a user id with one InfoCollectorData answer; both are fixed at construction and only read
 * through getters.
 */
package us.brinonex.elsa.api.user.server.model.post;

public class InfoCollector {
    private final String userId;
    private final InfoCollectorData data;

    public InfoCollector(String userId, InfoCollectorData data) {
        this.userId = userId;
        this.data = data;
    }

    public InfoCollectorData getData() {
        return data;
    }

    public String getUserId() {
        return userId;
    }
}
