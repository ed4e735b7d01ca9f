/*
 * Scans the extras of an incoming broadcast for ComponentName values, resolves each one's package
 * to its app label, and records one USER_SHARED analytics event per component found. Referral and
 * reward strings from the same intent become event parameters only when they are non-empty, and
 * the label becomes a lowercase, underscore-joined channel name. A raffle share task also
 * registers raffle points. Each extra is handled inside its own try block, so one failing key does
 * not stop the rest.
 */
package us.brinonex.elsa.screens.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.level.raffle.RaffleEventHelper
import us.brinonex.elsa.utils.StringUtils
import java.util.HashMap
import java.util.Locale

class ApplicationSelectorReceiver : BroadcastReceiver() {

    /**
     * Adds "Module Id" only when the module_id extra is present and non-empty; otherwise the map
     * is left as it was.
     */
    private fun putModuleId(map: HashMap<String,Any>, intent: Intent) {
        if (!intent.getStringExtra("module_id").isNullOrEmpty()) {
            map["Module Id"] = intent.getStringExtra("module_id") ?: ""
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val keys = intent.extras?.keySet()!!

        for (key in keys) {
            try {
                // Every extra is cast to ComponentName, so a value of any other type throws
                // ClassCastException, which the catch below prints before the loop moves on to the
                // next key.
                val componentInfo = intent.extras!!.get(key) as ComponentName?

                if (componentInfo != null) {
                    val pm = context.packageManager
                    // Throws NameNotFoundException when the package is not installed; the catch
                    // below then skips the event for this key.
                    val ai = pm.getApplicationInfo(componentInfo.packageName, PackageManager.GET_META_DATA)

                    val applicationName = pm.getApplicationLabel(ai).toString()

                    val task = intent.getStringExtra("task")
                    val referBy = intent.getStringExtra("~id")
                    val feature = intent.getStringExtra("~feature")
                    val referral_link = intent.getStringExtra("~referring_link")
                    val referralReward = intent.getStringExtra("reward")
                    val tracker = GlobalContext.get<AnalyticsTracker?>(GlobalContext.ANALYTICS_TRACKER)
                    val friendReward = intent.getStringExtra("referrer_reward")
                    val friendsReward = intent.getStringExtra("freinds_reward")


                    // When GlobalContext holds no tracker, nothing is recorded and no raffle
                    // points are registered, though the label lookup above has still run.
                    tracker?.let {
                        val map: HashMap<String, Any> = HashMap()
                        if (referBy != null && !referBy.isEmpty()) {
                            map["REFID"] = referBy
                        }

                        if (feature != null && !feature.isEmpty()) {
                            map["feature"] = feature
                        }

                        if (referral_link != null && !referral_link.isEmpty()) {
                            map["Link"] = referral_link
                        }

                        if (referralReward != null && !referralReward.isEmpty()) {
                            map["Referral Reward"] = referralReward
                        }

                        if (friendReward != null && !friendReward.isEmpty()) {
                            map["Referrer Reward"] = friendReward
                        }

                        if (friendsReward != null && !friendsReward.isEmpty()) {
                            map["Friends Reward"] = friendsReward
                        }

                        if (!applicationName.isNullOrEmpty()) {
                            // For example, a label "My Chat App" becomes channel "my_chat_app".
                            map["channel"] = applicationName.replace(" ","_").lowercase(Locale.getDefault())
                        }

                        // registering raffle points
                        if(StringUtils.equals("raffle_task_share", task)) {
                            val raffleEventHelper = RaffleEventHelper()
                            raffleEventHelper.onEventShared()
                        }
                        putModuleId(map, intent)
                        // Runs once per ComponentName extra, so an intent carrying two of them
                        // records two events.
                        tracker.recordEventWithParams(AnalyticsEvent.USER_SHARED, map)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
