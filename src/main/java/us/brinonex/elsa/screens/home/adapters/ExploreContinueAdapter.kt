/*
 * Binds a fixed list of continue-learning items to cards. Each bind fills the title, the progress
 * percentage and the image from either the item's planet or its topic. It also sets a click
 * listener that first reports the tap through the topics helper and then asks the helper to open
 * the levels screen for that item's modules. The helper may be null, in which case a tap does
 * nothing.
 */
package us.brinonex.elsa.screens.home.adapters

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
import us.brinonex.elsa.screens.home.model.ExploreContinueItem
import us.brinonex.elsa.screens.home.model.ExploreContinueType

/**
 * "Continue learning" cards of the explore tab: the planets and topics last played, each with its
 * progress; a tap opens its lesson list.
 */
class ExploreContinueAdapter(val items: List<ExploreContinueItem>,
                             val activity: ScreenBase,
                             val topicsHelper: TopicsScreenHelper?) :
    RecyclerView.Adapter<ExploreContinueAdapter.ContinueViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContinueViewHolder =
        ContinueViewHolder(LayoutInflater.from(activity).inflate(R.layout.explore_continue_listitem, parent, false))

    override fun onBindViewHolder(holder: ContinueViewHolder, position: Int) {
        val item = items[position]
        // The planet is used only when the type is PLANET and a planet is present; any other item
        // falls through to its topic, and an item with neither gets a blank card.
        if (item.type == ExploreContinueType.PLANET && item.planet != null) {
            val planet = item.planet
            holder.title.text = planet.name
            // Shows the value followed by a percent sign; for example, 45 shows as 45%.
            holder.progress.text = "${planet.lessonCompletionPercentage}%"
            Glide.with(activity).load(planet.iconLink).into(holder.image)
            holder.itemView.setOnClickListener {
                topicsHelper?.trackExploreTabScreenAction(section = SECTION_NAME, themeId = planet.themeId)
                // true marks a planet and false (in the topic branch) a topic; a null module list
                // is sent as an empty list rather than skipped.
                topicsHelper?.gotoLevelsScreen(planet.moduleIds ?: emptyList(), true, SECTION_NAME)
            }
        } else if (item.topic != null) {
            val topic = item.topic
            holder.title.text = topic.name
            holder.progress.text = "${topic.progress}%"
            Glide.with(activity).load(topic.bgImageLink).into(holder.image)
            holder.itemView.setOnClickListener {
                topicsHelper?.trackTopicSelected(SECTION_NAME, topic.topicId, topic.name)
                topicsHelper?.gotoLevelsScreen(topic.moduleIds ?: emptyList(), false, SECTION_NAME)
            }
        } else {
            // Clears the texts and the listener of a recycled holder, so an empty item shows no
            // earlier card's text and a tap on it does nothing.
            holder.title.text = ""
            holder.progress.text = ""
            holder.itemView.setOnClickListener(null)
        }
    }

    inner class ContinueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv_continue_image)
        val title: TextView = itemView.findViewById(R.id.tv_continue_title)
        val progress: TextView = itemView.findViewById(R.id.tv_continue_progress)
    }

    companion object {
        /**
         * Section label sent both with the tracking call and with the levels-screen launch.
         */
        const val SECTION_NAME = "Continue Learning"
    }
}
