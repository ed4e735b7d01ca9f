/*
 * Shows the user's own custom lists as rows with a name, a phrase count and a tag icon, which
 * Glide loads from a URL the Firestore helper builds from the list's tagId. Tapping a row stores
 * that list in GlobalContext under CUSTOM_LIST and opens UserListScreenActivity for a result.
 * setData swaps in new contents in place, and DiffUtil, through the screen activity's
 * CustomListDiffCallback, dispatches only the rows that changed.
 */
package us.brinonex.elsa.screens.home.custom.list.adapters

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.ArrayList

import us.brinonex.elsa.R
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.home.custom.list.MyCustomListScreenActivity
import us.brinonex.elsa.screens.home.custom.list.UserListScreenActivity

class MyListAdapter(val activity: Activity?, val myCustomList: ArrayList<CustomList>, val fsHelper: CustomListFirestoreHelper?) :
        RecyclerView.Adapter<MyListAdapter.TopicViewHolder>() {
    override fun getItemCount() = myCustomList.size

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        var customList = myCustomList[position]
        if (customList != null) {
            holder.tvTitle.text = customList.name
            var phrase = activity?.getString(R.string.phrases)
            // The singular is made by text replacement, so it only changes when the resource
            // contains exactly "Phrases". A count of 1 gives "1 Phrase", while 0 and 2 stay
            // plural.
            if (customList.phraseCount == 1) {
                phrase = phrase?.replace("Phrases", "Phrase")
            }
            holder.tvPhraseCount.text = TextUtils.concat(customList.phraseCount.toString(), " $phrase")
            activity?.let {
                Glide.with(it).load(fsHelper?.getTagIconUrl(customList.tagId)).into(holder.ivIcon)
            }
            // The list is handed over through GlobalContext rather than the Intent, so it must be
            // bound before the activity starts. The result comes back with USER_CL_SCREEN_CODE.
            holder.itemView.setOnClickListener {
                GlobalContext.bind(GlobalContext.CUSTOM_LIST, customList)
                val intent = Intent(activity, UserListScreenActivity::class.java)
                activity?.startActivityForResult(intent, MyCustomListScreenActivity.USER_CL_SCREEN_CODE)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        return TopicViewHolder(LayoutInflater.from(activity).inflate(R.layout.my_list_item, parent, false))
    }

    inner class TopicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvPhraseCount = view.findViewById<TextView>(R.id.tv_phrase_count)
        val ivIcon = view.findViewById<ImageView>(R.id.iv_my_list)
    }

    fun setData(list: ArrayList<CustomList>) {
        // The diff is computed before myCustomList is cleared, because the adapter's list is
        // mutated in place and the old contents are needed for the comparison.
        val diffResult = DiffUtil.calculateDiff(MyCustomListScreenActivity.CustomListDiffCallback(myCustomList, list))
        //replace old list with the new list
        myCustomList.clear()
        myCustomList.addAll(list)
        diffResult.dispatchUpdatesTo(this)
    }
}
