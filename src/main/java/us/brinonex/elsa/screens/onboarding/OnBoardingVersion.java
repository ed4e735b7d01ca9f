/*
 * Onboarding versions; each holds the string that getVersion returns for comparison with the
 * remote config value.
 */
package us.brinonex.elsa.screens.onboarding;

public enum OnBoardingVersion {
    V4("4"),
    V4_2("4.2");

    private final String version;

    OnBoardingVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
