/*
 * Finds the VIP-event entry in the new-releases list by matching its feature id, ignoring case,
 * and builds a popup from its icon, title and description. isEnabled needs the entry to exist and
 * the stored popup status not to be true. showPopup checks only that the entry exists and the
 * activity is not finishing, and marks the status true once the dialog is shown. The preference is
 * taken from the global context when the helper is built.
 */
package us.brinonex.elsa.screens.helper

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import us.brinonex.elsa.R
import us.brinonex.elsa.firebase.model.NewReleasesModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.home.model.NewFeatureReleaseId
import us.brinonex.elsa.utils.StringUtils

/**
 * Popup announcing the VIP event that the "new releases" config lists. It is shown once; the
 * deep-link location can show it again while the event is listed.
 */
class VIPEventPopupHelper(private val activity: Activity) {
    private val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)

    /**
     * Reads the list again on every call; the first matching entry wins.
     */
    private fun getEvent(): NewReleasesModel? =
        ExploreNewReleasesHelper.getNewReleasesModel()?.firstOrNull { NewFeatureReleaseId.VIP_EVENT.id.equals(it.feature, ignoreCase = true) }

    fun isAvailable(): Boolean = getEvent() != null

    /**
     * The != true test treats a null status, or a null preference, as not shown yet.
     */
    fun isEnabled(): Boolean = isAvailable() && preference?.vipEventPopupStatus != true

    fun showPopup() {
        // With no entry or a finishing activity, no dialog appears and the stored status is
        // unchanged.
        val event = getEvent() ?: return
        if (activity.isFinishing) {
            return
        }
        val dialog = Dialog(activity, R.style.Password_Dialog_No_Border)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = View.inflate(activity, R.layout.vip_event_popup, null)
        val image = view.findViewById<ImageView>(R.id.iv_event_image)
        val title = view.findViewById<TextView>(R.id.tv_event_title)
        val description = view.findViewById<TextView>(R.id.tv_event_description)
        val closeButton = view.findViewById<View>(R.id.close_button)
        val okButton = view.findViewById<TextView>(R.id.ok_button)
        // Without an icon, the image view keeps whatever the layout gives it.
        if (!event.icon.isNullOrEmpty()) {
            Glide.with(activity).load(event.icon).into(image)
        }
        // The config title and description go through StringUtils.getStringFromKey, which falls
        // back to the localized default strings.
        title.text = StringUtils.getStringFromKey(activity, event.title, activity.getString(R.string.explore_vip_event_title))
        description.text = StringUtils.getStringFromKey(activity, event.description, activity.getString(R.string.explore_vip_event_subtitle))
        closeButton.setOnClickListener { dialog.dismiss() }
        okButton.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Set after show(), whichever way the dialog is later closed. Both buttons only dismiss
        // it.
        preference?.vipEventPopupStatus = true
    }
}
