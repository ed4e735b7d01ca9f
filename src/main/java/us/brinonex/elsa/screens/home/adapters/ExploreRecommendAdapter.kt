/*
 * Binds recommended planets into cards showing the name, the score, finished-of-total lessons and
 * the icon. A tap tracks the planet's theme and then opens the levels screen for the planet's
 * modules through the optional topics helper.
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
import us.brinonex.elsa.screens.home.model.ExplorePlanetModel

/**
 * Recommended planets (skills to focus on) with their score and lesson progress; a tap opens the
 * planet's lesson list.
 */
class ExploreRecommendAdapter(val planets: List<ExplorePlanetModel>,
                              val activity: ScreenBase,
                              val topicsHelper: TopicsScreenHelper?) :
    RecyclerView.Adapter<ExploreRecommendAdapter.PlanetViewHolder>() {

    override fun getItemCount(): Int = planets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanetViewHolder =
        PlanetViewHolder(LayoutInflater.from(activity).inflate(R.layout.explore_recommend_listitem, parent, false))

    override fun onBindViewHolder(holder: PlanetViewHolder, position: Int) {
        val planet = planets[position]
        holder.name.text = planet.name
        // Bootstrap planets show no score; other planets show it as a percentage, for example 72
        // as 72%.
        holder.score.text = if (planet.isBootStrap) "" else "${planet.scorePercentage}%"
        // For example, 3 finished of 10 shows as 3/10.
        holder.lessons.text = "${planet.finishedLessonCount}/${planet.totalLessonCount}"
        Glide.with(activity).load(planet.iconLink).into(holder.icon)
        holder.itemView.setOnClickListener {
            topicsHelper?.trackExploreTabScreenAction(section = SECTION_NAME, themeId = planet.themeId)
            // true marks the planet path; a null module list is sent as an empty list.
            topicsHelper?.gotoLevelsScreen(planet.moduleIds ?: emptyList(), true, SECTION_NAME)
        }
    }

    inner class PlanetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_planet_icon)
        val name: TextView = itemView.findViewById(R.id.tv_planet_name)
        val score: TextView = itemView.findViewById(R.id.tv_planet_score)
        val lessons: TextView = itemView.findViewById(R.id.tv_planet_lessons)
    }

    companion object {
        /**
         * Section label sent with the tracking call and the levels-screen launch.
         */
        const val SECTION_NAME = "Focus On Skills"
    }
}
