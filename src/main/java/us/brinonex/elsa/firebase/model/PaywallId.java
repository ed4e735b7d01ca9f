package us.brinonex.elsa.firebase.model;

/**
 * The upgrade screen variants that remote config can choose (key main_paywall_to_use).
 */
public enum PaywallId {
    PAYWALL_CURRENT("paywall_current"),
    PAYWALL_TEST_B("paywall_test_b");

    private final String id;

    PaywallId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
