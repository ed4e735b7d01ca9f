/*
 * Binds a non-null list of PlanetVideoModel to rows inflated from video_planet_listitem. Each bind
 * sets the title and attaches the same callback to both the row and the play icon. That callback
 * passes the bound model to the listener supplied by the host.
 */
package us.brinonex.elsa.screens.level.video_planet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.PlanetVideoModel
import us.brinonex.elsa.screens.base.ScreenBase

/**
 * One tile per planet video: its title and a play icon; tapping it plays that video.
 */
class VideoPlanetListAdapter(val activity: ScreenBase,
                             val videos: List<PlanetVideoModel>,
                             val listener: VideoPlanetCallbackListener) : RecyclerView.Adapter<VideoPlanetListAdapter.VideoViewHolder>() {

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val model = videos[position]
        // A null title shows an empty text.
        holder.tvVideoName.text = model.videoTitle ?: ""
        // The listeners are reset on every bind so that a recycled holder reports the model at its
        // current position. The icon needs its own listener because a clickable child takes the
        // click instead of its parent row.
        holder.itemView.setOnClickListener { listener.videoPlanetClickCallback(model) }
        holder.ivPlay.setOnClickListener { listener.videoPlanetClickCallback(model) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder =
        VideoViewHolder(LayoutInflater.from(activity).inflate(R.layout.video_planet_listitem, parent, false))

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvVideoName: TextView = itemView.findViewById(R.id.tv_video_name)
        val ivPlay: ImageView = itemView.findViewById(R.id.iv_play_button)
    }

    /**
     * Implemented by the host, which decides how the tapped video is played.
     */
    interface VideoPlanetCallbackListener {
        fun videoPlanetClickCallback(planetVideoModel: PlanetVideoModel)
    }
}
