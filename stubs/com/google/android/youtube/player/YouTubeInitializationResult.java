// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: no YouTube service is here, so the service is missing.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
