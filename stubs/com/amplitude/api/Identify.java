// Stand-in for Amplitude's Identify: the user-property operations ($set) the app builds; nothing is sent.
package com.amplitude.api;

public class Identify {

    public Identify set(String property, boolean value) {
        return this;
    }

    public Identify set(String property, String value) {
        return this;
    }
}
