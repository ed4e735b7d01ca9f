/*
 * Decides from the android_version_upgrade remote-config JSON whether a forced upgrade is needed
 * and, if so, shows a dialog with a localized message. needForceUpdate parses the JSON and keeps
 * the model in a companion field. showVersionUpgradeDialog reads that field, so it shows nothing
 * unless needForceUpdate has run first and produced a model. Before the dialog appears, it records
 * an analytics event and notifies the runtime config, and its buttons relay to the optional yes/no
 * callback.
 */
package us.brinonex.elsa.screens.helper

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.firebase.model.VersionUpgradeModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.LocaleHelper

class VersionInfoChecker(
        private val activity: ScreenBase,
        private val callBack: AlertUtils.YesNoCallBack?
) {
    companion object {
        /**
         * Shared by all instances and overwritten by each needForceUpdate call, including with
         * null when parsing yields no model.
         */
        private var upgradeModel: VersionUpgradeModel? = null
        @JvmStatic
        fun needForceUpdate(): Boolean {
            val remoteConfig = GlobalContext.get<FirebaseRemoteConfig>(GlobalContext.FIREBASE_REMOTE_CONFIG)
            val json: String = remoteConfig?.getString("android_version_upgrade") ?: ""
            val model = GsonFactory.fromJson("android_version_upgrade", json, VersionUpgradeModel::class.java) as? VersionUpgradeModel
            upgradeModel = model

            model?.let {
                //If minimumSupportedVersion is set any value other than 0 (i.e., 1,2,3,4......),
                //then all the apps having release version below the set value will get forcefully upgrade popup.
                if (it.minimumSupportedVersion != 0 && 287 < (it.minimumSupportedVersion ?: 0)) {
                    return true
                }
                if (!it.specificVersions.isNullOrEmpty()) {
                    //The versions listed in specificVersions also get forcefully upgrade popup.
                    val list = it.specificVersions
                    val iterator = list.iterator()
                    while (iterator.hasNext()) {
                        // Any listed entry equal to 287 forces the upgrade; a null or empty list
                        // skips this loop and leads to false.
                        if (287 == iterator.next().toInt()) {
                            return true
                        }
                    }
                }
            }
            return false
        }
    }

    fun showVersionUpgradeDialog() {
        upgradeModel?.let {
            // The string resource stays as the message when no entry supplies non-empty text.
            var messageToBeShown: CharSequence? = activity.getString(R.string.app_update_message)
            if (!it.messageContents.isNullOrEmpty()) {
                val activityLanguage = LocaleHelper.getLanguage(activity)
                // An entry in the activity's language with text wins and stops the loop. An
                // English entry only sets the message and the scan goes on, so with entries [en,
                // vi] and a vi activity the vi text replaces the English one.
                for (content in it.messageContents) {
                    if (content.language.equals(activityLanguage, ignoreCase = true)) {
                        if (!content.upgradeText.isNullOrEmpty()) {
                            messageToBeShown = content.upgradeText
                            break
                        }
                    }
                    if (content.language.equals(Language.ENGLISH.languageCode, ignoreCase = true)) {
                        //Setting English upgrade text message [by default]
                        if (!content.upgradeText.isNullOrEmpty()) {
                            messageToBeShown = content.upgradeText
                        }
                    }
                }
            }

            GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)?.let {
                val analyticsProperties = HashMap<String, CharSequence?>()
                if (!messageToBeShown.isNullOrEmpty()) {
                    analyticsProperties["Text"] = messageToBeShown
                }
                it.recordEventWithParams(AnalyticsEvent.INFO_MESSAGE_SHOWN, analyticsProperties)
            }
            GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).onVersionUpgradePopupShown()
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle(activity.getString(R.string.app_name))
            alertDialog.setIcon(R.drawable.elsa_logo_footer)
            alertDialog.setMessage(messageToBeShown)
            // The callback runs before the view intent is launched.
            alertDialog.setPositiveButton(activity.getString(R.string.update)) { dialog, which ->
                callBack?.onYesButtonPress()
                val view = Intent(Intent.ACTION_VIEW)
                view.data = Uri.parse("https://downloads.example/application/elsa")
                activity.startActivity(view)
            }
            alertDialog.setNegativeButton(activity.getString(R.string.remind_me_later)) { _, _ -> callBack?.onNoButtonPress() }
            alertDialog.show()
        }
    }
}
