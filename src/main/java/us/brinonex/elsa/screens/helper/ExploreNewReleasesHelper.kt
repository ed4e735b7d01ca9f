/*
 * Reads the new releases list from remote config JSON and returns null when there is no config, no
 * value or an empty one.
 */
package us.brinonex.elsa.screens.helper

import com.google.gson.reflect.TypeToken
import us.brinonex.elsa.firebase.RemoteConfigKeys
import us.brinonex.elsa.firebase.model.NewReleasesModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory

object ExploreNewReleasesHelper {
    fun getNewReleasesModel(): List<NewReleasesModel>? {
        val json = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            ?.getString(RemoteConfigKeys.FLAG_NEW_RELEASES)
        if (json.isNullOrEmpty()) {
            return null
        }
        val type = object : TypeToken<List<NewReleasesModel>>() {}.type
        // The TypeToken gives Gson the list's element type. filterIsInstance then keeps only
        // parsed NewReleasesModel entries and drops nulls.
        return (GsonFactory.fromJson(RemoteConfigKeys.FLAG_NEW_RELEASES, json, type) as List<*>?)
            ?.filterIsInstance<NewReleasesModel>()
    }
}
