/*
 * Wrapper for the subscriptions array of a reply, one Subscription per membership; the list is
 * null if the key is absent.
 */
package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Subcriptions {

    @SerializedName("subscriptions")
    private final List<Subscription> subscriptions;

    public Subcriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
