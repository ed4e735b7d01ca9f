// Stand-in for Appsee's session recorder: start() is accepted and nothing is recorded.
package com.appsee;

public final class Appsee {

    private Appsee() {
    }

    public static void start() {
    }
}
