package us.brinonex.elsa.screens.ftue.d0.regular

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper
import us.brinonex.elsa.utils.IconUtils

/**
 * The day's lessons on the D0 screen: each row shows the game icon, the title and a check mark
 * once played. The next lesson to play is highlighted and the ones after it are dimmed; tapping a
 * row starts its lesson.
 */
class D0RegularListAdapter(
    private val activity: D0RegularActivity,
    private val ftueD0Helper: FTUED0Helper?,
    private val listData: List<D0RegularActivity.RegularListData>?
) : RecyclerView.Adapter<D0RegularListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.rl_root)
        val gameIcon: ImageView = view.findViewById(R.id.iv_game_icon)
        val title: TextView = view.findViewById(R.id.tv_game_title)
        val completeIcon: ImageView = view.findViewById(R.id.iv_complete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.d0_regular_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = listData?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = listData?.get(position) ?: return
        val highlightIndex = listData.indexOfFirst { it.highlight }

        holder.gameIcon.setImageResource(IconUtils().getIconByGameType(data.gameType?.gameType ?: ""))
        holder.title.text = data.lessonTitle ?: ""
        holder.completeIcon.visibility = if (data.isPlayed) View.VISIBLE else View.GONE
        holder.root.isSelected = data.highlight
        holder.root.alpha = if (!data.isPlayed && !data.highlight && highlightIndex != -1 && position > highlightIndex) 0.5f else 1f

        holder.root.setOnClickListener {
            ftueD0Helper?.startLesson(data.gameType, data.lessonId, data.moduleId, activity, position + 1)
        }
    }
}
