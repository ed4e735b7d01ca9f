package us.brinonex.elsa.firebase;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.global.GlobalContext;

/**
 * Fetches the Remote Config values and activates them, so the next reads see the server values.
 */
public class FirebaseRemoteConfigKeyFetcher {
    /**
     * Fetched values are reused for an hour; in the DEV environment every fetch goes to the server.
     */
    private static final long CACHE_EXPIRATION_SECONDS = 3600;

    private final Activity activity;

    public interface FirebaseRemoteKeyCallBack {
        void onFinished();
    }

    public FirebaseRemoteConfigKeyFetcher(Activity activity) {
        this.activity = activity;
    }

    public void execute() {
        execute(null);
    }

    /**
     * The callback runs when the fetch is over, whether it succeeded or not (the defaults or the
     * values activated before then stay in force).
     */
    public void execute(final FirebaseRemoteKeyCallBack callBack) {
        final FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (remoteConfig == null) {
            if (callBack != null) {
                callBack.onFinished();
            }
            return;
        }

        long cacheExpiration = AppConfig.APP_ENV_MODE == AppEnvMode.DEV ? 0 : CACHE_EXPIRATION_SECONDS;
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }
                if (callBack != null) {
                    callBack.onFinished();
                }
            }
        });
    }
}
