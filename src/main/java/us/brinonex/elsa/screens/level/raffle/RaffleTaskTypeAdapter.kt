/*
 * Lists raffle tasks as rows. Each row shows the ticket reward, a description chosen by task type,
 * and either a completed icon or a go label. A row's background starts as the selected drawable
 * and is swapped for a type-specific one only while the task is unfinished. Taps on unfinished
 * rows pass the activity and the task type string to RaffleEventHelper.onButtonPressed, and taps
 * on completed rows are ignored.
 */
package us.brinonex.elsa.screens.level.raffle

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import us.brinonex.elsa.R
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleTasks
import us.brinonex.elsa.screens.base.ScreenBase

class RaffleTaskTypeAdapter(val activity: ScreenBase, val raffleTaskLists: ArrayList<RaffleTasks>?, val raffleEventHelper: RaffleEventHelper?) : RecyclerView.Adapter<RaffleTaskTypeAdapter.TaskViewHolder>() {

    /**
     * A null task list yields zero rows.
     */
    override fun getItemCount(): Int = raffleTaskLists?.size ?: 0

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val raffleTasks: RaffleTasks? = raffleTaskLists?.get(position)
        // A null isCompleted counts as not completed, so that row shows the go label and stays
        // tappable.
        val isCompleted: Boolean = if (raffleTasks?.isCompleted != null) raffleTasks.isCompleted!! else false
        if (raffleTasks != null) {
            // For example, a ticketCount of 3 is shown as "+3".
            holder.tvTicketCount.text = TextUtils.concat("+", "${raffleTasks.ticketCount}")
            // The background is reset on every bind because a recycled holder may still carry
            // another row's type background.
            holder.llRaffleTask.background = ContextCompat.getDrawable(activity, R.drawable.raffle_selected_bg)
            holder.ivComplete.visibility = if (isCompleted) View.VISIBLE else View.GONE
            holder.tvGo.visibility = if (!isCompleted) View.VISIBLE else View.GONE
            // The type string is compared with each enum's toString(). A type matching none of
            // them shows an empty description.
            when (raffleTasks.taskType) {
                RaffleTaskTypeEnum.INVITE.toString() -> {
                    if (!isCompleted) {
                        holder.llRaffleTask.background = ContextCompat.getDrawable(activity, R.drawable.raffle_invite_bg)
                    }
                    holder.tvTaskDesc.text = activity.getString(R.string.raffle_task_invite)
                }
                RaffleTaskTypeEnum.COMPLETE_LESSON.toString() -> {
                    if (!isCompleted) {
                        holder.llRaffleTask.background = ContextCompat.getDrawable(activity, R.drawable.raffle_complete_bg)
                    }
                    // The task's value fills the placeholder in the lesson string, so a value of 5
                    // is formatted into that text.
                    holder.tvTaskDesc.text = activity.getString(R.string.raffle_task_complete, "${raffleTasks.value}")
                }
                RaffleTaskTypeEnum.SHARE.toString() -> {
                    if (!isCompleted) {
                        holder.llRaffleTask.background = ContextCompat.getDrawable(activity, R.drawable.raffle_share_bg)
                    }
                    holder.tvTaskDesc.text = activity.getString(R.string.raffle_task_share)
                }
                else -> holder.tvTaskDesc.text = ""
            }
        }
        // The listener is attached even when the item is null. In that case a click does nothing,
        // because the null taskType skips the let block.
        holder.llRaffleTask.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCompleted) {
                    return
                }
                raffleTasks?.taskType?.let { raffleEventHelper?.onButtonPressed(activity, it) }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder =
        TaskViewHolder(LayoutInflater.from(activity).inflate(R.layout.raffle_task_type_item, parent, false))

    /**
     * The child views are looked up once per inflated row and then reused on every rebind of that
     * holder.
     */
    inner class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTicketCount: TextView = itemView.findViewById(R.id.tv_ticket_count)
        val llRaffleTask: LinearLayout = itemView.findViewById(R.id.ll_raffle_task)
        val tvGo: TextView = itemView.findViewById(R.id.tv_go)
        val ivComplete: ImageView = itemView.findViewById(R.id.iv_complete)
        val tvTaskDesc: TextView = itemView.findViewById(R.id.task_desc)
    }
}
