/*
 * Shows the phrase with one row per study set, ticks the sets that already hold it, and adds the
 * phrase to a set when its row is tapped. The rows come first from GameScreenHelper, and the
 * helper is then given a fresh Firestore read of the user's sets. Each successful add updates that
 * set's ids and count in memory and redraws only its row. The ids of sets added to are collected
 * and passed to ViewClosedCallBack on dismiss. Creating a set hands off to
 * CreateListNewScreenActivity, started from the host screen.
 */
package us.brinonex.elsa.screens.dialogs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.home.custom.list.CreateListNewScreenActivity
import us.brinonex.elsa.utils.AlertUtils

/**
 * Lets the user add the current phrase to one of their study sets, or create a new set with it
 * (the new set comes back through GlobalContext.CUSTOM_LIST_POP_UP on request 2580). When it
 * closes, the ids of the sets the phrase was added to are reported.
 */
class CustomListDialog : DialogFragment() {
    /**
     * These are set only by newInstance and are not kept in fragment arguments. When they are
     * null, the phrase shows as empty, the list is empty, and the add and create actions return
     * without doing anything.
     */
    private var screen: ScreenBase? = null
    private var gameScreenHelper: GameScreenHelper? = null
    private var phraseId: String? = null
    private var sentence: String? = null
    private var viewClosedCallBack: ViewClosedCallBack? = null
    /**
     * Ids of the sets the phrase was added to while the dialog was open, each held at most once,
     * in the order the adds succeeded.
     */
    private val addedCustomLists = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No title bar; the layout has its own close button.
        setStyle(STYLE_NO_TITLE, R.style.AppCompatAlertDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.custom_list_dialog, container, false)
        view.findViewById<TextView>(R.id.tv_phrase).text = sentence ?: ""
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.ll_create_new_list).setOnClickListener { createNewList() }

        // The adapter keeps this list object. Rows drawn before the fetch below completes show the
        // helper's current sets.
        val lists = gameScreenHelper?.customLists ?: ArrayList()
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_custom_lists)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = ListAdapter(lists)
        // The user's own sets, with the phrases each holds, are fetched each time the picker opens.
        CustomListFirestoreHelper.getFireStoreHelper().getAllPhrases(screen, null, object : CustomListFirestoreHelper.UserCustomListCallback {
            override fun onCompleted(list: ArrayList<CustomList>?) {
                // A null result leaves the rows as they were. The other callback methods do
                // nothing, so a failed read also keeps the current rows.
                gameScreenHelper?.setCustomList(list ?: return)
                recyclerView.adapter?.notifyDataSetChanged()
            }

            override fun onSuccess(customListObject: CustomList?) {}

            override fun onFailure() {}
        })
        return view
    }

    private fun buildPhrase(): CLPhrase {
        // Prefers the helper's dictionary entry with the same id, so the stored phrase carries
        // that entry's data. Otherwise only the id and the sentence are filled in.
        val known = gameScreenHelper?.dictionaryClPhrases?.firstOrNull { it.phraseId == phraseId }
        return known?.copy() ?: CLPhrase(phraseId = phraseId, phrase = sentence)
    }

    private fun createNewList() {
        val activity = screen ?: return
        // Bound before the activity starts, so the create screen can read the phrase from
        // GlobalContext.
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_PHRASE, buildPhrase())
        val intent = Intent(activity, CreateListNewScreenActivity::class.java)
        intent.putExtra("is.from.game.screen", true)
        // Started from the host screen, so the result is delivered there and not to this dialog.
        activity.startActivityForResult(intent, REQUEST_CODE_CREATE_LIST)
    }

    private fun addToList(customList: CustomList, onDone: () -> Unit) {
        val activity = screen ?: return
        val id = phraseId ?: return
        // Tapping a set that already holds the phrase does nothing; the rows never remove a
        // phrase.
        if (customList.phraseIds.contains(id)) {
            return
        }
        CustomListFirestoreHelper.getFireStoreHelper().addPhrasesToCustomList(activity, customList.listId,
            listOf(buildPhrase()), true, object : SuccessFailureCallback {
                override fun onSuccess() {
                    // The in-memory set changes only after Firestore reports success, so the tick
                    // and the count match what was stored. Example: a count of 4 becomes 5.
                    customList.phraseIds.add(id)
                    customList.phraseCount = customList.phraseCount + 1
                    if (!addedCustomLists.contains(customList.listId)) {
                        addedCustomLists.add(customList.listId)
                    }
                    onDone()
                }

                // On failure nothing local changes, and the row stays unticked.
                override fun onFailure() {
                    AlertUtils.showToast(activity.getString(R.string.something_went_wrong))
                }
            })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismiss, including the close button, and passes an empty list when nothing
        // was added.
        viewClosedCallBack?.onViewClosed(addedCustomLists)
    }

    private inner class ListAdapter(private val lists: List<CustomList>) : RecyclerView.Adapter<ListAdapter.ListViewHolder>() {
        override fun getItemCount(): Int = lists.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder =
            ListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_list_dialog_item, parent, false))

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            val customList = lists[position]
            holder.name.text = customList.name
            holder.count.text = customList.phraseCount.toString()
            val added = phraseId != null && customList.phraseIds.contains(phraseId!!)
            // INVISIBLE keeps the tick's space, so the row layout does not shift.
            holder.check.visibility = if (added) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                // The position is read when the add completes, because the row may have moved in
                // the meantime.
                addToList(customList) { notifyItemChanged(holder.adapterPosition) }
            }
        }

        inner class ListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.tv_list_name)
            val count: TextView = itemView.findViewById(R.id.tv_phrase_count)
            val check: ImageView = itemView.findViewById(R.id.iv_check)
        }
    }

    interface ViewClosedCallBack {
        fun onViewClosed(addedCustomList: ArrayList<String>)
    }

    companion object {
        const val REQUEST_CODE_CREATE_LIST = 2580

        /**
         * Factory that stores its arguments straight into the fields; JvmStatic lets Java callers
         * reach it without Companion.
         */
        @JvmStatic
        fun newInstance(screen: ScreenBase?, gameScreenHelper: GameScreenHelper?, phraseId: String?, sentence: String?,
                        viewClosedCallBack: ViewClosedCallBack?): CustomListDialog {
            val dialog = CustomListDialog()
            dialog.screen = screen
            dialog.gameScreenHelper = gameScreenHelper
            dialog.phraseId = phraseId
            dialog.sentence = sentence
            dialog.viewClosedCallBack = viewClosedCallBack
            return dialog
        }
    }
}
