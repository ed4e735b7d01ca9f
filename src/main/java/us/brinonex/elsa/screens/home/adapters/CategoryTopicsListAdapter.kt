/*
 * Binds one topic card per ExploreTopicModel: a rounded banner, a title with a "new" tag when
 * flagged, a completed-lessons line with a progress bar, and a lock icon for locked topics.
 * Tapping a card records "Topics" as the explore source in GlobalContext, tracks the selection
 * through the helper, then opens the levels screen for the topic's module ids. The recommended-by
 * value comes from the optional category id. That id is read only at tap time, so a later setter
 * call also affects cards that are already bound. A null model list gives zero items.
 */
package us.brinonex.elsa.screens.home.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import us.brinonex.elsa.R
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.TopicsScreenHelper
import us.brinonex.elsa.screens.home.model.ExploreTopicModel
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

class CategoryTopicsListAdapter(val topicModels: List<ExploreTopicModel>?,
                                val activity: ScreenBase,
                                val topicsScreenHelper: TopicsScreenHelper?,
                                private var categoryId: Int? = null) :
        RecyclerView.Adapter<CategoryTopicsListAdapter.TopicViewHolder>() {

    override fun getItemCount(): Int {
        return topicModels?.size ?: 0
    }

    override fun onBindViewHolder(holder: CategoryTopicsListAdapter.TopicViewHolder, position: Int) {
        val item = topicModels?.get(position)

        item?.let {
            loadTopicBannerImage(holder.topicBanner, item.bgImageLink)

            if (item.isNew) {
                // The bracketed prefix is passed as text to the TextViewWithImages title. For
                // example, a new topic named Grammar becomes "[img src=new_tag/] Grammar".
                val topicName = "[img src=new_tag/] ".plus(item.name)
                holder.topicTitle.text = topicName
            } else {
                holder.topicTitle.text = item.name
            }

            // Built as the localized subtitle, a space, then finished/total. With 3 of 10 lessons
            // done it ends in " 3/10".
            holder.lessonsCompletedCount.text = activity.getString(R.string.completed_topics_subtitle)
                    .plus(" ").plus(item.finishedLessonsCount)
                    .plus("/").plus(item.totalLessonsCount)
            // The bar takes a Float, so the model's progress value is converted as it stands, with
            // no scaling.
            holder.lessonsProgressBar.progress = item.progress.toFloat()

            // Both branches set visibility, so a recycled holder never keeps the lock from a
            // previously bound locked topic. GONE leaves no empty space on unlocked cards.
            holder.lockIcon.visibility = if (item.isLocked) View.VISIBLE else View.GONE

            // Each bind replaces the listener, so the click always captures the item currently
            // shown in this holder.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Bound before tracking and navigation, so anything that reads EXPLORE_SOURCE
                    // once the levels screen opens sees "Topics".
                    GlobalContext.bind(GlobalContext.EXPLORE_SOURCE,
                            TopicsScreenHelper.ExploreSource("Topics", null))
                    topicsScreenHelper?.trackTopicSelectedEvent(item.topicId, item.name)
                    // If the helper is null, a tap sets the explore source but neither tracks nor
                    // navigates. The false flag is passed through unchanged.
                    topicsScreenHelper?.gotoLevelsScreen(item.moduleIds, false,
                            topicsScreenHelper.getRecommendedBy(getCategoryId()))
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryTopicsListAdapter.TopicViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.category_topic_listitem,
                parent, false)
        return TopicViewHolder(view)
    }

    inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val topicBanner: ImageView = itemView.findViewById(R.id.banner_image)
        val topicTitle: TextViewWithImages = itemView.findViewById(R.id.topic_title)
        val lessonsCompletedCount: TextView = itemView.findViewById(R.id.lessons_count)
        val lessonsProgressBar: RoundCornerProgressBar = itemView.findViewById(R.id.lessons_progress_bar)
        val lockIcon: ImageView = itemView.findViewById(R.id.lock_icon)

        init {
            // The font is applied once, when the holder is created, rather than on every bind.
            topicTitle.typeface = FontUtils.getSFPRODISPLAYTextSemiBoldTypeFace(activity)
        }
    }

    /**
     * A null or empty link is replaced by "" so Uri.parse never gets null. Glide.with(activity)
     * ties the request to the screen's lifecycle. Loading into the ImageView cancels any earlier
     * request for that view when a holder is rebound. The 8dp corner radius is converted to pixels
     * for the current display.
     */
    private fun loadTopicBannerImage(imageView: ImageView, bannerUrl: String?) {
        val url = if (StringUtils.isNullOrEmpty(bannerUrl)) "" else bannerUrl

        Glide.with(activity)
                .load(Uri.parse(url))
                .transform(RoundedCorners(ViewUtils.convertDpToPixel(8f, activity).toInt()))
                .placeholder(R.drawable.category_topic_placeholder)
                .into(imageView)
    }

    fun getCategoryId() = categoryId

    /**
     * Assigns the id exactly as updateCategoryId does. Either one changes what the next tap passes
     * to getRecommendedBy.
     */
    fun setCategoryId(categoryId: Int?) {
        this.categoryId = categoryId
    }

    fun updateCategoryId(categoryId: Int?) {
        this.categoryId = categoryId
    }
}
