/*
 * Reads the pro-tag flag from remote config, giving false when no config is registered.
 */
package us.brinonex.elsa.screens.helper

import us.brinonex.elsa.firebase.RemoteConfigKeys
import us.brinonex.elsa.global.GlobalContext

class CommonHelperClass {
    companion object {
        /**
         * Renamed on the JVM so that the property getter does not clash with getFlagAndroidProTag.
         */
        @get:JvmName("flagAndroidProTagValue")
        val flagAndroidProTag: Boolean
            get() = getFlagAndroidProTag()

        @JvmStatic
        fun getFlagAndroidProTag(): Boolean {
            return GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
                ?.getBoolean(RemoteConfigKeys.ANDROID_PRO_TAG) ?: false
        }
    }
}
