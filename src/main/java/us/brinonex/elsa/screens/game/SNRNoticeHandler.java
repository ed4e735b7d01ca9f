package us.brinonex.elsa.screens.game;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.RemoteConfigValues;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Decides whether a "background too noisy" notice replaces the regular feedback. The remote config
 * flag holds the signal-to-noise threshold; 0 (the default) turns the notice off.
 */
public class SNRNoticeHandler {

    /**
     * Only a result that is not correct and was recorded below the threshold gets the notice.
     */
    public static boolean canShowSNRNotice(double snr, ScoreType scoreType) {
        if (scoreType == null || scoreType == ScoreType.CORRECT) {
            return false;
        }

        double threshold = getSNRThreshold();
        return threshold > 0 && snr < threshold;
    }

    private static double getSNRThreshold() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String value = config != null ? config.getString(RemoteConfigKeys.FLAG_SNR_NOTICE) : null;
        if (StringUtils.isNullOrEmpty(value)) {
            value = RemoteConfigValues.DEFAULT_FLAG_SNR_NOTICE;
        }

        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
