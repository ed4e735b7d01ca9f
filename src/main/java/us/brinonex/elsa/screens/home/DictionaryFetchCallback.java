/*
 * Passes the remote-config fetch result back to the dictionary screen: when the fetch finishes,
 * onFinished hands the word this callback was built with to the screen's onRemoteKeysFetched.
 */
package us.brinonex.elsa.screens.home;

import us.brinonex.elsa.firebase.FirebaseRemoteConfigKeyFetcher;

public final class DictionaryFetchCallback implements FirebaseRemoteConfigKeyFetcher.FirebaseRemoteKeyCallBack {
    private final DictionaryScreen screen;
    private final String word;

    public DictionaryFetchCallback(DictionaryScreen dictionaryScreen, String word) {
        this.screen = dictionaryScreen;
        this.word = word;
    }

    @Override
    public final void onFinished() {
        this.screen.onRemoteKeysFetched(word);
    }
}
