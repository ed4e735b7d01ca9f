/*
 * Lets the user pick one category tag while building a list, then hands the chosen tag id and
 * privacy choice to the hosting CreateListScreenActivity. onViewCreated copies the helper's tag
 * list, drops its first two entries, sorts it by name and inflates one chip per tag into the flow
 * layout. Tapping a chip stores its id and display name on the fragment, restyles every chip by
 * comparing its text to that name, shows the privacy row and enables the finish button. The finish
 * button passes the stored id and switch state to the activity and moves to the next page.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.apmem.tools.layouts.FlowLayout
import us.brinonex.elsa.R
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLTag
import us.brinonex.elsa.utils.ViewUtils
import java.util.Collections

class SelectCategoryTagFragment : Fragment() {

    /**
     * Replaced in onViewCreated by a copy of the helper's list, so removing and sorting entries
     * here leaves the helper's list as it was; it becomes null when the helper or its list is
     * null.
     */
    var tags: MutableList<CLTag>? = ArrayList()
    /**
     * Stays empty until a chip is tapped, and updateTagSelection does nothing while it is empty.
     */
    private var selectedTagId: String = ""
    /**
     * Holds the chip's display text rather than the raw name, because chips are matched by their
     * text, not by id.
     */
    private var selectedTagName: String = ""
    private var fsHelper: CustomListFirestoreHelper? = null
    private var tagsLayout: FlowLayout? = null
    private var privacySettingLayout: RelativeLayout? = null
    private var finishButton: TextView? = null
    private var privacySwitch: SwitchCompat? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.custom_list_select_category_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tagsLayout = view.findViewById(R.id.tags_layout)
        privacySettingLayout = view.findViewById(R.id.privacy_setting_layout)
        finishButton = view.findViewById(R.id.continue_button)
        privacySwitch = view.findViewById(R.id.privacy_switch)

        // The host must be CreateListScreenActivity; any other host throws ClassCastException
        // here.
        val activity = activity as CreateListScreenActivity
        this.fsHelper = activity.firestoreHelper
        this.tags = fsHelper?.listTag?.toMutableList()

        // The first two tags are not offered for selection
        if (tags?.size ?: 0 > 0) tags?.removeAt(0)
        // Each removal is guarded, so a list with zero or one tag ends up empty instead of
        // throwing.
        if (tags?.size ?: 0 > 0) tags?.removeAt(0)

        // Sorting must run before addTagViews so chips are added in name order; compareValues puts
        // tags with a null name first.
        sortTags()
        addTagViews(tags)
    }

    private fun addTagViews(tags: List<CLTag>?) {
        val activity = activity ?: return
        val createListScreenActivity = activity as? CreateListScreenActivity
        tags?.let {
            for (tag in it) {
                val view = LayoutInflater.from(this.activity)
                        .inflate(R.layout.custom_list_tag_item_layout, activity.window.decorView as ViewGroup, false)
                val tagView = view.findViewById<TextView>(R.id.tag)
                // A tag with a null id gets null text, which shows as empty.
                tagView.text = tag.tagId?.let {
                    fsHelper?.getResourceStringTagName(this.activity, it, tag.tagName)
                }
                // A gradient list with no color that parses keeps the background from the item
                // layout; a single color fills the tag evenly.
                val colors = getIntColor(tag.tagBgGradientColor)
                if (colors.isNotEmpty()) {
                    val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            if (colors.size == 1) intArrayOf(colors[0], colors[0]) else colors)
                    gd.cornerRadius = ViewUtils.convertDpToPixel(123f, activity)
                    tagView.background = gd
                }
                tagView.setOnClickListener(TagClickListener(tag, this, tags))
                tagsLayout?.addView(view)
            }
        }

        finishButton?.setOnClickListener(FinishButtonClickListener(
                createListScreenActivity, this, tags
        ))
    }

    private fun sortTags() {
        Collections.sort(tags) { first, second -> compareValues(first.tagName, second.tagName) }
    }

    /**
     * Gives the chip whose text equals selectedTagName the white-on-black style and every other
     * chip the grey-on-white style, replacing the gradients set in addTagViews. Two tags with the
     * same display name would both look selected.
     */
    private fun updateTagSelection() {
        if (selectedTagId.isNotEmpty()) {
            val tagsChildCount = tagsLayout?.childCount ?: 0
            for (i in 0 until tagsChildCount) {
                val childView = tagsLayout?.getChildAt(i)
                val textView =
                        if (childView != null) childView.findViewById<TextView>(R.id.tag) else null
                textView?.setTextColor(ContextCompat.getColor(activity!!,
                        if (textView.text == selectedTagName) R.color.white
                        else R.color.custom_list_grey_text_color))
                textView?.setBackgroundResource(if (textView.text == selectedTagName)
                    R.drawable.custom_list_tag_black_bg
                else R.drawable.custom_list_white_bg)
            }
        }
    }

    private class TagClickListener(private val tag: CLTag,
                                   private val fragment: SelectCategoryTagFragment,
                                   tags: List<CLTag>?) : View.OnClickListener {
        override fun onClick(p0: View?) {
            fragment.selectedTagId = tag.tagId ?: ""
            fragment.selectedTagName = if (tag.tagId != null) {
                // The name is resolved the same way as the chip text in addTagViews, so the text
                // comparison in updateTagSelection can match.
                fragment.fsHelper?.getResourceStringTagName(fragment.activity, tag.tagId!!, tag.tagName) ?: ""
            } else ""
            fragment.updateTagSelection()
            fragment.privacySettingLayout?.visibility = View.VISIBLE
            fragment.finishButton?.isEnabled = true
        }
    }

    private class FinishButtonClickListener(private val activity: CreateListScreenActivity?,
                                        private val fragment: SelectCategoryTagFragment, tags: List<CLTag>?) : View.OnClickListener {
        override fun onClick(p0: View?) {
            // Reads the switch at tap time and counts a missing switch as unchecked; the id is
            // whatever the last chip tap stored.
            activity?.addTagId(fragment.selectedTagId, fragment.privacySwitch?.isChecked ?: false)
            activity?.showNextPage()
        }
    }

    /**
     * Parses each code with Color.parseColor and skips any code that throws, so null input, an
     * empty list or only invalid codes give an empty array; for example ["#112233", "x"] gives one
     * int.
     */
    fun getIntColor(colorCodes: List<String>?): IntArray {
        val colors = ArrayList<Int>()
        colorCodes?.forEach {
            try {
                colors.add(Color.parseColor(it))
            } catch (e: Exception) {
            }
        }
        return colors.toIntArray()
    }
}
