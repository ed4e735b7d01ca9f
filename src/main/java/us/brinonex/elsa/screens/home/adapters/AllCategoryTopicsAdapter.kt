/*
 * Builds a list of categories in which each row shows a category name above a nested RecyclerView
 * of that category's topic cards. When a row is bound, it gets a fresh LinearLayoutManager and a
 * CategoryTopicsListAdapter over the category's topic list, and the same screen and helper are
 * passed down. All nested lists share one view pool, and a null category list yields zero rows.
 */
package us.brinonex.elsa.screens.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.TopicsScreenHelper
import us.brinonex.elsa.screens.home.model.CategoryTopicModel

class AllCategoryTopicsAdapter(val categoryTopicModels: List<CategoryTopicModel>?,
                               val activity: ScreenBase,
                               val topicsScreenHelper: TopicsScreenHelper?) :
        RecyclerView.Adapter<AllCategoryTopicsAdapter.TopicViewHolder>() {
    /**
     * Handed to every nested topic list, so topic card views that scroll out of one category row
     * can be reused by another row instead of being inflated again.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    override fun getItemCount(): Int {
        return categoryTopicModels?.size ?: 0
    }

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        val item = categoryTopicModels?.get(position)
        item?.let {
            holder.categoryName.text = item.categoryName

            // A new layout manager is made on each bind because a layout manager can be attached
            // to only one RecyclerView at a time.
            val layoutManager = LinearLayoutManager(activity)
            holder.rvTopic.layoutManager = layoutManager
            // No category id is passed, so this nested adapter's getCategoryId returns null when a
            // card is tapped, unless its setter is called later.
            holder.rvTopic.adapter = CategoryTopicsListAdapter(item.topicModelList, activity, topicsScreenHelper)
            holder.rvTopic.setRecycledViewPool(recycledViewPool)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): AllCategoryTopicsAdapter.TopicViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.category_listitem,
                parent, false)
        return TopicViewHolder(view)
    }

    inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rvTopic: RecyclerView = itemView.findViewById(R.id.rv_topics_list)
        val categoryName: TextView = itemView.findViewById(R.id.tv_category_name)
    }
}
