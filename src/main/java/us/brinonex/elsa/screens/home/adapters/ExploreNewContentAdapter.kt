/*
 * Shows new-release cards from a list that may be null, which counts as empty. Bind fills the
 * title (localized first, then plain), the description, an optional tag and the background image,
 * and routes a tap to onItemClick. onItemClick sends a card with a module id to that module's
 * levels screen and a card with a feature id to the matching screen, tab switch or popup. In both
 * cases the tap is tracked first.
 */
package us.brinonex.elsa.screens.home.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import us.brinonex.elsa.R
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.TopicsScreenHelper
import us.brinonex.elsa.screens.helper.VIPEventPopupHelper
import us.brinonex.elsa.screens.home.HomeScreenActivity
import us.brinonex.elsa.screens.home.InviteAFriendScreen
import us.brinonex.elsa.screens.home.custom.list.CutomListMainScreen
import us.brinonex.elsa.screens.home.model.ExploreNewReleaseItem
import us.brinonex.elsa.screens.home.model.NewFeatureReleaseId

/**
 * "New releases" cards: a new module opens its lesson list, a feature card opens the feature.
 */
class ExploreNewContentAdapter(val activity: ScreenBase,
                               val items: List<ExploreNewReleaseItem>?,
                               val topicsHelper: TopicsScreenHelper?) :
    RecyclerView.Adapter<ExploreNewContentAdapter.NewContentViewHolder>() {

    /**
     * A null list gives zero items, so bind is never called for it.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewContentViewHolder =
        NewContentViewHolder(LayoutInflater.from(activity).inflate(R.layout.explore_new_content_listitem, parent, false))

    override fun onBindViewHolder(holder: NewContentViewHolder, position: Int) {
        // The early return only covers a null list.
        val item = items?.get(position) ?: return
        // The localized title wins, then the plain title, then empty; for example, a null
        // localTitle with title "Coach" shows Coach.
        holder.title.text = item.localTitle ?: item.title ?: ""
        holder.description.text = item.localDescription ?: ""
        holder.tag.text = item.tag ?: ""
        // The tag is hidden when null or empty and shown again on a recycled view that gets a tag.
        holder.tag.visibility = if (item.tag.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!item.bgImageLink.isNullOrEmpty()) {
            Glide.with(activity).load(item.bgImageLink).into(holder.image)
        } else {
            // With no link, any pending Glide load for this recycled view is cancelled and its
            // drawable removed, so an earlier card's image does not linger.
            Glide.with(activity).clear(holder.image)
            holder.image.setImageDrawable(null)
        }
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    private fun onItemClick(item: ExploreNewReleaseItem) {
        val moduleId = item.moduleId
        // A module id takes priority: a card that has both a module id and a feature id opens the
        // module.
        if (!moduleId.isNullOrEmpty()) {
            topicsHelper?.trackExploreTabScreenAction(section = SECTION_NAME, moduleId = moduleId)
            topicsHelper?.gotoLevelsScreen(listOf(moduleId), false, SECTION_NAME)
            return
        }
        // A card with neither id does nothing on tap and tracks nothing.
        val feature = item.customId ?: return
        topicsHelper?.trackExploreTabScreenAction(section = SECTION_NAME, featureName = feature.id)
        when (feature) {
            // The coach tab can only be reached from the home screen; with any other host the as?
            // cast gives null, and the tap only tracks.
            NewFeatureReleaseId.COACH -> (activity as? HomeScreenActivity)?.moveToCoachScreen()
            NewFeatureReleaseId.CUSTOM_LIST -> activity.startActivity(Intent(activity, CutomListMainScreen::class.java))
            NewFeatureReleaseId.INVITE_FRIEND -> activity.startActivity(Intent(activity, InviteAFriendScreen::class.java))
            // Each tap builds a new popup helper.
            NewFeatureReleaseId.VIP_EVENT -> VIPEventPopupHelper(activity).showPopup()
            else -> {}
        }
    }

    inner class NewContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv_new_content_image)
        val title: TextView = itemView.findViewById(R.id.tv_new_content_title)
        val description: TextView = itemView.findViewById(R.id.tv_new_content_description)
        val tag: TextView = itemView.findViewById(R.id.tv_new_content_tag)
    }

    companion object {
        /**
         * Section label used for tracking and for the levels-screen launch.
         */
        const val SECTION_NAME = "New Releases"
    }
}
