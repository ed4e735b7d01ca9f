/*
 * Renders a row of custom-list tags and highlights the one whose tagId equals selectedTagId. Each
 * label comes from the Firestore helper, which gets the tag's id and its stored name. A tap
 * updates selectedTagId, reports the tag and its position through CustomListTagCallBack, then
 * rebinds every row so the highlight moves to the tapped tag.
 */
package us.brinonex.elsa.screens.home.custom.list.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import us.brinonex.elsa.R
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLTag

class CustomTagAdapter(val tagList: List<CLTag>?, val fsHelper: CustomListFirestoreHelper?, val activity: Activity?, var selectedTagId: String?, val customListTagCallBack: CustomListTagCallBack) : RecyclerView.Adapter<CustomTagAdapter.TopicViewHolder>() {
    override fun getItemCount() = tagList?.size ?: 0

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        // The label is looked up only when the tag and its tagId are non-null. Otherwise, or when
        // fsHelper is null, the text is set to null, which clears any label left over from a
        // recycled row.
        holder.tvTag.text = tagList?.get(position)?.takeIf { tagList != null && it != null && it.tagId != null }?.let { fsHelper?.getResourceStringTagName(activity, it.tagId!!, tagList[position].tagName) }
        // A null tagList or a tag with no tagId gives null here, so such rows are styled as
        // selected whenever selectedTagId is also null.
        if (tagList?.get(position)?.tagId == selectedTagId) {
            holder.tvTag.background = activity?.let { ContextCompat.getDrawable(it, R.drawable.code_redeem_popup_white_bg) }
            activity?.let {
                val textColor = ContextCompat.getColor(it, R.color.custom_list_tag_text_color)
                holder.tvTag.setTextColor(textColor)
            }
        } else {
            holder.tvTag.background = activity?.let { ContextCompat.getDrawable(it, R.drawable.dark_custom_list_dictionary_bg) }
            activity?.let {
                val textColor = ContextCompat.getColor(it, R.color.advanced_sound_game_toggle_selected_color)
                holder.tvTag.setTextColor(textColor)
            }
        }

        holder.tvTag.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Uses the position captured at bind time. A tag without an id falls back to
                // "tag_recent" as the selection, and notifyDataSetChanged afterwards restyles both
                // the old and new selection.
                selectedTagId = tagList?.get(position)?.tagId ?: "tag_recent"
                customListTagCallBack.tagClickCallBack(tagList?.get(position), position)
                notifyDataSetChanged()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        return TopicViewHolder(LayoutInflater.from(activity).inflate(R.layout.custom_list_tag_item, parent, false))
    }

    interface CustomListTagCallBack {
        fun tagClickCallBack(tag: CLTag?, position: Int)
    }

    inner class TopicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTag: TextView = view.findViewById(R.id.tv_tag)
    }
}
