// Stand-in for the PinkiePie marker class: it stands where the app's SDK start calls were removed, so it does nothing.
package com;

public final class PinkiePie {

    private PinkiePie() {
    }

    public static void DianePie() {
    }
}
