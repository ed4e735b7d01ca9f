/*
 * Reads the review size from remote config and uses the built-in default when the config object is
 * missing or the value is zero or negative.
 */
package us.brinonex.elsa.screens.home.fragment.progress;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.RemoteConfigValues;
import us.brinonex.elsa.global.GlobalContext;

/**
 * How many words one word bank review holds ("word_bank_review_count", 10 by default).
 */
public class WordBankReviewCountGenerator {

    public static int getReviewCount() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        long count = config != null ? config.getLong(RemoteConfigKeys.WORD_BANK_REVIEW_COUNT) : 0;
        // Example: a configured 0 or -3 falls back to the default, while 5 gives 5.
        return count > 0 ? (int) count : RemoteConfigValues.DEFAULT_WORD_BANK_REVIEW_COUNT;
    }
}
