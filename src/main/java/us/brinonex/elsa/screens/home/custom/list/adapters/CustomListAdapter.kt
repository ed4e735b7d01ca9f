/*
 * Shows custom lists in a RecyclerView. Each row has a title, an author, a tag icon loaded with
 * Glide, and an upvote count and thumb colored by the user's vote. The adapter works directly on
 * the selectedCustomLists list it is given, and setData replaces that list's contents in place
 * after computing a DiffUtil diff against the old items. Tapping a row notifies the callback, then
 * binds the list into GlobalContext and opens UserListScreenActivity; tapping the like area asks
 * the callback to flip the upvote.
 */
package us.brinonex.elsa.screens.home.custom.list.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import us.brinonex.elsa.R
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.home.custom.list.CutomListMainScreen
import us.brinonex.elsa.screens.home.custom.list.UserListScreenActivity
import us.brinonex.elsa.screens.home.custom.list.model.CLUserCustom

/**
 * selectedCustomLists is the live backing list, and setData clears and refills it, so the
 * ArrayList the caller passed in changes too.
 */
class CustomListAdapter(val activity: Activity?, var selectedCustomLists: ArrayList<CLUserCustom>,
                        val fsHelper: CustomListFirestoreHelper?, val customListAdapterCallBack: CustomListAdapterCallBack): RecyclerView.Adapter<CustomListAdapter.TopicViewHolder>() {

    /**
     * Read-only view of the same backing list, not a copy.
     */
    val customLists: List<CLUserCustom>
        get() = selectedCustomLists

    override fun getItemCount(): Int = selectedCustomLists.size

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        val clUser = selectedCustomLists[position].clUser
        val customList = selectedCustomLists[position].customLists
        val isAuthor = fsHelper?.isAuthor(customList?.authorId ?: "") ?: false
        val isFavourite = clUser?.isFavorite ?: false
        val isUpVote = clUser?.upVote ?: false
        val isDownVote = clUser?.downVote ?: false
        val upVoteCount = customList?.upvoteCount ?: 0
        val downVoteCount = customList?.downvoteCount ?: 0

        holder.tvTitle.text = customList?.name
        holder.tvAuthorName.text = activity?.getString(R.string.by)+" "+selectedCustomLists[position].customLists?.authorName
        activity?.let {
            Glide.with(activity).load(selectedCustomLists[position].clTag?.tagIconUrl)
                .into(holder.ivCustomListIcon)
        }

        holder.tvUpVoteCount.text = fsHelper?.likeCountFormat(upVoteCount)
        activity?.let {
            val colorCode = ContextCompat.getColor(it,
                if (isUpVote) R.color.custom_list_like_color_selected
                else R.color.custom_list_like_color)
            holder.tvUpVoteCount.setTextColor(colorCode)
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses adapterPosition at click time rather than the bound position, because
                // setData's diff may have moved the row; NO_POSITION means the row is no longer
                // bound.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                customListAdapterCallBack.onItemClick(customList?.listId, holder.adapterPosition)
                val index = holder.adapterPosition

                // The list object reaches the next screen through GlobalContext rather than the
                // Intent, so binding must happen before startActivity.
                GlobalContext.bind(GlobalContext.CUSTOM_LIST, selectedCustomLists[index].customLists)
                val intent = Intent(this@CustomListAdapter.activity, UserListScreenActivity::class.java)
                this@CustomListAdapter.activity?.startActivity(intent)
            }

        })

        holder.llLikeDislike.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val index = holder.adapterPosition
                if (index == RecyclerView.NO_POSITION) return
                // Asks for the opposite of the upvote state captured at bind time; for example, a
                // row bound with upVote true asks for false. The thumb and count set here change
                // only when the row is bound again.
                customListAdapterCallBack.updateVoteCount(customList?.listId, !isUpVote, index)
            }
        })

        holder.ivUpvote.setImageDrawable(activity?.let {
            ContextCompat.getDrawable(it, (
                if (isUpVote) R.drawable.ic_green_thumb else R.drawable.ic_gray_thumb
            ))
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        val view =  LayoutInflater.from(activity).inflate(R.layout.custom_list_list_item,parent,false)
        return TopicViewHolder(view)
    }

    /**
     * Ignores null or empty input, so setData never empties the list. The new items are copied
     * first, because customLists may be the same object as selectedCustomLists, which clear()
     * would otherwise wipe. The diff is computed while the backing list still holds the old items.
     * dispatchUpdatesTo runs last so the notifications describe the data now in place.
     */
    fun setData(customLists:ArrayList<CLUserCustom>?){
        if (customLists == null || customLists.isEmpty()) return

        val newItems = ArrayList(customLists)
        val diffResult = DiffUtil.calculateDiff(CutomListMainScreen.CustomListDiffCallback(selectedCustomLists, newItems))
        selectedCustomLists.clear()
        selectedCustomLists.addAll(newItems)
        diffResult.dispatchUpdatesTo(this)
    }

    inner class TopicViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val ivCustomListIcon: ImageView = itemView.findViewById(R.id.iv_custom_list_ic)
        val tvTitle: TextView = itemView.findViewById(R.id.custom_list_title)
        val tvAuthorName: TextView = itemView.findViewById(R.id.custom_list_author_name)
        val tvUpVoteCount: TextView = itemView.findViewById(R.id.tv_up_vote_count)
        val ivUpvote: ImageView = itemView.findViewById(R.id.up_vote_button)
        val llLikeDislike: LinearLayout = itemView.findViewById(R.id.ll_like_dislike)
    }

    /**
     * The position arguments are adapter positions taken at click time.
     */
    interface CustomListAdapterCallBack {
        fun updateFavourite(listId: String?, isFavour: Boolean, position: Int)
        fun updateVoteCount(listId: String?, isUpVote: Boolean, position: Int)
        fun onItemClick(listId: String?, position: Int)
    }
}
