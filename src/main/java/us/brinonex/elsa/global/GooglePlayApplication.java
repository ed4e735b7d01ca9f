package us.brinonex.elsa.global;

/**
 * Application for the Google Play flavour.
 */
public class GooglePlayApplication extends ElsaApplication {
    /**
     * Overrides the base hook, which is already empty, with nothing.
     */
    @Override
    protected void doFlavourDependantInit() {
        // no-op
    }
}
