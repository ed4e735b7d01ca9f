/*
 * Binds the continue-learning topic cards, with the same banner, new-tag title, completed count
 * and progress bar as the category cards, plus spacing views that only the first card shows. The
 * banner is decoded as a bitmap into a CustomTarget, rounded through ViewUtils, then set on the
 * ImageView. Each target is stored in the view's tag so the next bind can clear it first. A tap
 * tracks the topic under the "Continue Learning" section and opens the levels screen with "Topics"
 * as the recommended-by value.
 */
package us.brinonex.elsa.screens.home.adapters

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import us.brinonex.elsa.R
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.TopicsScreenHelper
import us.brinonex.elsa.screens.home.model.ExploreTopicModel
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

class ContinueRecyclerViewAdapter(val topics: List<ExploreTopicModel>,
                                  val activity: ScreenBase,
                                  val topicsHelper: TopicsScreenHelper?) :
        RecyclerView.Adapter<ContinueRecyclerViewAdapter.ContinueViewHolder>() {


    override fun getItemCount(): Int {
        return topics.size
    }

    override fun onBindViewHolder(holder: ContinueRecyclerViewAdapter.ContinueViewHolder, position: Int) {
        val item = topics[position]

        item?.let {
            loadTopicBannerImage(holder.topicBanner, item.bgImageLink)

            if (item.isNew) {
                val topicName = "[img src=new_tag/] ".plus(item.name)
                holder.topicTitle.text = topicName
            } else {
                holder.topicTitle.text = item.name
            }

            holder.lessonsCompletedCount.text = activity.getString(R.string.completed_topics_subtitle)
                    .plus(" ").plus(item.finishedLessonsCount)
                    .plus("/").plus(item.totalLessonsCount)
            holder.lessonsProgressBar.progress = item.progress.toFloat()

            // Position 0 shows only the left spacer, and every other position hides both spacers.
            // Both views are set in each branch, so a recycled holder never keeps a spacer from
            // its previous position. The right spacer is hidden in every case.
            if (position == 0) {
                holder.leftPaddngView.visibility = View.VISIBLE
                holder.rightPaddngView.visibility = View.GONE
            } else {
                holder.leftPaddngView.visibility = View.GONE
                holder.rightPaddngView.visibility = View.GONE
            }

            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Tracked with the companion's section name rather than through the
                    // explore-source binding used by the category cards.
                    topicsHelper?.trackTopicSelected(
                            CONTINUE_LEARNING_SECTION_NAME, item.topicId, item.name)
                    // Always passes the fixed string "Topics" for recommended-by, whatever list
                    // this card came from.
                    topicsHelper?.gotoLevelsScreen(item.moduleIds, false, "Topics")
                }

            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContinueRecyclerViewAdapter.ContinueViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.continue_topics_lisitem,
                parent, false)
        return ContinueViewHolder(view)
    }

    inner class ContinueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val topicBanner: ImageView = itemView.findViewById(R.id.topic_banner)
        val topicTitle: TextViewWithImages = itemView.findViewById(R.id.topic_title)
        val lessonsCompletedCount: TextView = itemView.findViewById(R.id.lessons_count)
        val lessonsProgressBar: RoundCornerProgressBar = itemView.findViewById(R.id.lessons_progress_bar)
        val leftPaddngView: View = itemView.findViewById(R.id.left_padding_view)
        val rightPaddngView: View = itemView.findViewById(R.id.right_padding_view)

        /**
         * The font is set once per holder when it is created, not on each bind.
         */
        init {
            topicTitle.typeface = FontUtils.getSFPRODISPLAYTextSemiBoldTypeFace(activity)
        }
    }

    private fun loadTopicBannerImage(imageView: ImageView, bannerUrl: String?) {
        // Null or empty links become "" so that Uri.parse receives a non-null string.
        val url = if (StringUtils.isNullOrEmpty(bannerUrl)) "" else bannerUrl

        // A CustomTarget is not bound to the ImageView the way into(imageView) is, so Glide does
        // not cancel it when the holder is reused. The target is kept under this tag key and
        // cleared here so that a late bitmap from the previously bound topic cannot land on this
        // card.
        val previousTarget = imageView.getTag(R.id.topic_banner) as? CustomTarget<*>
        if (previousTarget != null) {
            Glide.with(activity).clear(previousTarget)
        }
        // The new request's target is stored in the tag right away, so the next bind of this view
        // can find it and clear it.
        imageView.setTag(R.id.topic_banner, Glide.with(activity)
                .asBitmap()
                .load(Uri.parse(url))
                .placeholder(R.drawable.continue_topic_placeholder)
                .into(object : CustomTarget<Bitmap>() {
                    // Left empty, so clearing a load keeps the current image on screen until
                    // onLoadStarted of the next request swaps in the placeholder.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    // CustomTarget does not draw placeholders itself, so the placeholder drawable
                    // is set by hand when a load fails.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        imageView.setImageResource(R.drawable.continue_topic_placeholder)
                        super.onLoadFailed(errorDrawable)
                    }

                    // Resets the view to the placeholder when loading starts, so a recycled card
                    // never shows the previous topic's banner while the new one is loading.
                    override fun onLoadStarted(placeholder: Drawable?) {
                        imageView.setImageResource(R.drawable.continue_topic_placeholder)
                        super.onLoadStarted(placeholder)
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Rounds the bitmap at its own decoded width and height, with radius 16
                        // and the four boolean flags passed as given. The result is set on the
                        // view in place of the original resource.
                        val bitmap = ViewUtils.getRoundedCornerBitmap(activity,
                                resource, resource.width, resource.height, 16,
                                true, true, false, false)
                        imageView.setImageBitmap(bitmap)
                    }


                }))
    }

    companion object {
        /**
         * The section name passed to trackTopicSelected for every tap in this list.
         */
        const val CONTINUE_LEARNING_SECTION_NAME = "Continue Learning"
    }
}
