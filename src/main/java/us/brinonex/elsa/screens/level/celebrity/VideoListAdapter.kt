/*
 * Binds a list of InfluencerVideosModel items into rows of the video_listitem layout for a
 * RecyclerView. onCreateViewHolder inflates a row and caches its views in VideoListViewHolder.
 * onBindViewHolder then styles the row as locked or unlocked from isVideoUnlocked and loads the
 * thumbnail through Glide, using the activity as context. Taps on the thumbnail go to the caller's
 * CelebrityCallbackListener, but only for unlocked videos.
 */
package us.brinonex.elsa.screens.level.celebrity

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.InfluencerVideosModel
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.utils.StringUtils

class VideoListAdapter(val activity: ScreenBase,
                       val videos: List<InfluencerVideosModel>,
                       val celebrityCallbackListener: CelebrityCallbackListener) : RecyclerView.Adapter<VideoListAdapter.VideoListViewHolder>() {

    /**
     * The adapter indexes videos directly by adapter position, so this count must match the list
     * for positions in onBindViewHolder to stay in range.
     */
    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: VideoListViewHolder, position: Int) {
        val model = videos[position]

        // Rows are recycled, so a null or empty title sets the text to empty instead of leaving
        // the previous item's name on the row.
        if (!StringUtils.isNullOrEmpty(model.videoTitle)) {
            holder.tvVideoName.text = model.videoTitle
        } else {
            holder.tvVideoName.text = ""
        }

        // A new listener replaces the previous one on every bind and reads the model captured
        // here. Taps on locked videos do nothing.
        holder.ivThumb.setOnClickListener {
            if (model.isVideoUnlocked) {
                celebrityCallbackListener.celebrityLockedClickCallback(model)
            }
        }

        // Both branches set the same view properties (text colors, lock text and icon, play button
        // visibility, color filter), so a recycled row never keeps the look of the other state.
        if (!model.isVideoUnlocked) {
            // SET LOCKED VIEW
            holder.tvVideoName.setTextColor(ContextCompat.getColor(activity, R.color.video_list_lock_text_color))
            holder.tvLock.setTextColor(ContextCompat.getColor(activity, R.color.video_list_lock_text_color))
            holder.ivLock.setImageResource(R.drawable.celebrity_video_lock)
            holder.tvLock.text = activity.resources.getString(R.string.influencer_locked)

            val matrix = ColorMatrix()
            matrix.setSaturation(0f)  //0 means grayscale
            // The filter stays on the ImageView across drawable changes, so both the placeholder
            // and the loaded thumbnail show in grayscale.
            holder.ivThumb.colorFilter = ColorMatrixColorFilter(matrix)
            holder.ivPlay.visibility = View.GONE

            Glide.with(activity)
                    .load(model.videoThumbnailUrl)
                    .placeholder(R.drawable.influencer_video_list_place_holder)
                    .listener(object : RequestListener<Drawable> {
                        // Returning false from both callbacks lets Glide go on to put the error or
                        // loaded drawable into the target itself.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>,
                                                  isFirstResource: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?,
                                                     dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    })
                    .into(holder.ivThumb)
        } else {

            // SET UNLOCKED VIEW
            holder.tvVideoName.setTextColor(ContextCompat.getColor(activity, R.color.advanced_sound_game_toggle_selected_color))
            holder.tvLock.setTextColor(ContextCompat.getColor(activity, R.color.video_list_unlock_text_color))
            holder.tvLock.text = activity.resources.getString(R.string.influencer_unlocked)
            holder.ivLock.setImageResource(R.drawable.celebrity_video_unlock)
            holder.ivPlay.visibility = View.VISIBLE
            // Clears the grayscale filter that a recycled locked row may still carry.
            holder.ivThumb.colorFilter = null

            // Unlocked thumbnails are center-cropped and load with no placeholder, unlike the
            // locked path.
            Glide.with(activity)
                    .load(model.videoThumbnailUrl)
                    .centerCrop()
                    .into(holder.ivThumb)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoListViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        val view = LayoutInflater.from(activity).inflate(
                R.layout.video_listitem, parent, false)

        return VideoListViewHolder(view)
    }

    /**
     * Looks up the row's views once per holder, so later binds reuse these references instead of
     * searching the layout again.
     */
    inner class VideoListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvVideoName: TextView = itemView.findViewById(R.id.tv_video_name)
        val tvLock: TextView = itemView.findViewById(R.id.tv_lock)
        var ivThumb: ImageView = itemView.findViewById(R.id.iv_thumb)
        var ivLock: ImageView = itemView.findViewById(R.id.iv_lock)
        var ivPlay: ImageView = itemView.findViewById(R.id.iv_play_button)
    }

    /**
     * Supplied by the adapter's caller; it receives the model of the unlocked video whose
     * thumbnail was tapped.
     */
    interface CelebrityCallbackListener {
        fun celebrityLockedClickCallback(influencerVideosModel: InfluencerVideosModel)
    }
}
