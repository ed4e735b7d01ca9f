/*
 * Decides once, when constructed, whether slow playback is offered, and keeps that answer for the
 * life of the instance. The JSON comes from remote config. The built-in default is used instead
 * when no config is registered or its value is empty. The JSON is parsed into a model whose flag
 * alone counts.
 */
package us.brinonex.elsa.screens.game.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonSyntaxException;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.RemoteConfigValues;
import us.brinonex.elsa.firebase.model.PlaybackSpeedModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Whether the slow playback button is offered, from the remote config JSON {"flag": true|false}.
 */
public class PlaybackSpeedHelper {

    private final boolean slowPlaybackEnabled;

    public PlaybackSpeedHelper() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String json = config != null ? config.getString(RemoteConfigKeys.FLAG_PLAYBACK_SPEED) : null;
        if (StringUtils.isNullOrEmpty(json)) {
            json = RemoteConfigValues.DEFAULT_FLAG_PLAYBACK_SPEED;
        }

        PlaybackSpeedModel model;
        try {
            model = GsonFactory.get().fromJson(json, PlaybackSpeedModel.class);
        } catch (JsonSyntaxException e) {
            model = null;
        }
        // Only an explicit true flag enables slow playback; malformed JSON, a null model or a
        // missing flag all give false.
        slowPlaybackEnabled = model != null && Boolean.TRUE.equals(model.getFlag());
    }

    public boolean isSlowPlaybackEnabled() {
        return slowPlaybackEnabled;
    }
}
