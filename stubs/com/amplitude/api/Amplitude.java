// Stand-in for the Amplitude SDK's entry point: hands out the in-memory AmplitudeClient.
package com.amplitude.api;

public class Amplitude {

    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
