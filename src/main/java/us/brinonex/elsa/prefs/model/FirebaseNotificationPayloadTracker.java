package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Ids of the push notification payloads already handled, and when the last one arrived.
 */
public class FirebaseNotificationPayloadTracker {

    @SerializedName("handled_payload_ids")
    private final List<String> handledPayloadIds;
    @SerializedName("last_received_time_millis")
    private final long lastReceivedTimeMillis;

    public FirebaseNotificationPayloadTracker(List<String> handledPayloadIds, long lastReceivedTimeMillis) {
        this.handledPayloadIds = handledPayloadIds;
        this.lastReceivedTimeMillis = lastReceivedTimeMillis;
    }
}
