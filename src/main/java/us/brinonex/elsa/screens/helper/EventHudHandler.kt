/*
 * Reads the "flag_eventhud" remote config string, parses it into a list of EventHud entries with
 * Gson, and picks out the weekly challenge entry.
 */
package us.brinonex.elsa.screens.helper

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken

import us.brinonex.elsa.firebase.model.EventHud
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory

class EventHudHandler {

    /**
     * Returns the first entry whose type equals "weekly-challenge". It returns null when the
     * config is absent or unparsable, or when no entry matches.
     */
    fun getWeeklyChallenge(): EventHud?{
        val eventHudList: ArrayList<EventHud>? = getEventHud()
        eventHudList?.forEach { e ->
            if( e.type.equals( WEEKLY_CHALLENGE_TYPE )){
                return e
            }
        }
        return null
    }

    fun getEventHud(): ArrayList<EventHud>? {
        val eventHudJson = getEventHudJson()
        val type = object : TypeToken<ArrayList<EventHud>>() {}.type
        // The safe cast turns any result that is not an ArrayList into null.
        return GsonFactory.fromJson("flag_eventhud", eventHudJson, type) as? ArrayList<EventHud>
    }

    fun getEventHudJson(): String {
        val remoteConfig: FirebaseRemoteConfig? = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
        // Returns an empty string when no remote config instance is registered.
        return remoteConfig?.getString("flag_eventhud") ?: ""
    }

    companion object {
        const val WEEKLY_CHALLENGE_TYPE = "weekly-challenge"
    }
}
