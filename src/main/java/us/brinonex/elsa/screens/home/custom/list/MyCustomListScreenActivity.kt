/*
 * Shows the user's custom study lists along with counts of mastered and needs-work words, and lets
 * the user open either word-bank list, create a new list, or swipe a row to delete or leave a
 * list. After the view setup, list ids come from CustomListFirestoreHelper and each list document
 * is then fetched in turn into customLists. That list is the one source handed to MyListAdapter
 * through setData after every change. Swipe confirmation, removal and result handling find entries
 * in customLists by adapter position or listId, so its order must keep matching what the adapter
 * shows. Word counts are read from the LearningEngine and recomputed after the word-bank fetch
 * ends and on every restart.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

import java.util.ArrayList
import java.util.HashMap

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.FirestoreUtil
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.learning.LearningEngine
import us.brinonex.elsa.learning.model.LearnedExercise
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.helper.SwipeHelper
import us.brinonex.elsa.screens.home.custom.list.adapters.MyListAdapter
import us.brinonex.elsa.screens.home.fragment.progress.WordBankDataFetcher
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.StringUtils

class MyCustomListScreenActivity : ScreenBase(){
    private var noListLayout: LinearLayout? = null
    private var myListsLayout: LinearLayout? = null
    private var createNewListText: TextView? = null
    private var backButton: ImageView? = null
    private var myListsRecycler: RecyclerView? = null
    private var adapter: MyListAdapter? = null
    private var firestoreHelper: CustomListFirestoreHelper? = null
    private var progressLayout: RelativeLayout? = null
    private var titleText: TextView? = null
    /**
     * Read from the "is.coach.review" extra; it picks the title and shows the two coach
     * description texts.
     */
    private var isCoachReview = false
    private var endlessProgressBar: ProgressBar? = null
    /**
     * Mirrors the adapter's rows: view holder positions index straight into this list, so every
     * change is followed by setData.
     */
    private val customLists = ArrayList<CustomList>()
    private var improveLayout: LinearLayout? = null
    private var masteredLayout: LinearLayout? = null
    private var improveCountText: TextView? = null
    private var masterCountText: TextView? = null
    private var masteredExercises = ArrayList<LearnedExercise>()
    private var neededWorkExercises = ArrayList<LearnedExercise>()
    companion object{
        // The only request code onActivityResult reacts to; the result must carry a
        // "custom.list.id" extra for that list to be fetched again.
        const val USER_CL_SCREEN_CODE = 2
    }

    override fun getScreenIdentifier(): String {
        return "My List Screen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_list_screen)
        isCoachReview = intent.getBooleanExtra("is.coach.review", false)
        // Assigned before initViews because the adapter is constructed with it, and before
        // loadUserLists, which calls it.
        firestoreHelper = CustomListFirestoreHelper.getFireStoreHelper()
        initViews()
        // Needs myListsRecycler, so it must run after initViews has found the views.
        setupSwipe()
        loadUserLists()
        fetchWordBankIfNeeded()
    }

    /**
     * Only the word counts are recomputed on return to this screen; the custom lists are not
     * fetched again here.
     */
    override fun onRestart() {
        super.onRestart()
        refreshData()
    }

    // Fetches the lists one after another, updating the adapter after every second visible list
    private fun loadLists(index: Int, listIds: List<String>){
        // Lists load one at a time. The next fetch starts only after the previous one succeeds,
        // fails or is cancelled, so customLists keeps the order of listIds.
        if (index < listIds.size) {
            FirestoreUtil.getCLDocRef(listIds[index]).get()
                .addOnSuccessListener { data ->
                    if (isActivityClosed()) return@addOnSuccessListener
                    // A document that cannot be mapped to CustomList becomes null and is skipped,
                    // but the chain still moves on to the next id.
                    val customList = try {
                        data.toObject(CustomList::class.java)
                    }catch (e: Exception){
                        null
                    }
                    customList?.let {
                        // Only lists this user wrote, or public ones, are kept; private lists by
                        // other authors are dropped without notice.
                        if (firestoreHelper?.isAuthor(it.authorId) == true || it.isPublic) {
                            customLists.add(it)
                            // With three kept lists, the adapter shows two after the second
                            // arrives, and the third appears only when the ids run out.
                            if(customLists.size %2 ==0){
                                if(progressLayout?.visibility == View.VISIBLE){
                                    progressLayout?.visibility = View.GONE
                                }
                                // The small bar stays visible while later lists are still loading;
                                // the full-screen progress layout is hidden by this point.
                                endlessProgressBar?.visibility = View.VISIBLE
                                adapter?.setData(customLists)
                            }
                        }
                    }
                    loadLists(index + 1, listIds)
                }.addOnCanceledListener { loadLists(index + 1, listIds) }
                .addOnFailureListener { loadLists(index + 1, listIds) }
        } else {
            // Reached when all ids are processed; this final setData shows any odd trailing list,
            // and the empty state appears when nothing was kept, e.g. when every id was someone
            // else's private list.
            if(progressLayout?.visibility == View.VISIBLE) {
                progressLayout?.visibility = View.GONE
            }
            endlessProgressBar?.visibility = View.GONE
            adapter?.setData(customLists)
            setEmptyState(customLists.size == 0)
        }
    }

    /**
     * Checks the adapter's size before removing: if it showed exactly one row, the screen switches
     * to the empty layout. An unknown id leaves customLists as it was, but the adapter is still
     * reset.
     */
    private fun removeList(listId: String) {
        val aClList = adapter?.myCustomList
        if(aClList?.size == 1){
            noListLayout?.visibility = View.VISIBLE
            myListsLayout?.visibility = View.GONE
        }
        getItem(listId)?.let { customLists.remove(it) }
        adapter?.setData(customLists)
    }

    /**
     * Keeps the two layouts exclusive, so exactly one of "no lists" and "my lists" is visible.
     */
    private fun setEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            noListLayout?.visibility = View.VISIBLE
            myListsLayout?.visibility = View.GONE
        } else {
            noListLayout?.visibility = View.GONE
            myListsLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * -1 is the position RecyclerView reports for an unbound holder; it and any out-of-range index
     * count as not own, which picks the "remove" wording.
     */
    private fun isOwnList(index: Int): Boolean {
        return if (index != -1 && index < customLists.size) {
            customLists[index].authorId == firestoreHelper?.getUserId()
        } else {
            false
        }
    }

    /**
     * Shows the full-screen progress until the first lists arrive. A failure shows a toast and
     * closes the screen; an empty id list goes straight to the empty state with no document
     * fetches.
     */
    private fun loadUserLists() {
        progressLayout?.visibility = View.VISIBLE
        firestoreHelper?.getCustomUserLists(object : CustomListFirestoreHelper.UserListIdCallback {
            override fun onFailure() {
                progressLayout?.visibility = View.GONE
                AlertUtils.showToast(getString(R.string.something_went_wrong))
                finish()
            }

            override fun onSuccess(listIds: ArrayList<String>) {
                if (isActivityClosed()) return
                if (listIds.isEmpty()) {
                    progressLayout?.visibility = View.GONE
                    setEmptyState(true)
                    return
                }
                loadLists(0, listIds)
            }
        }
        )
    }

    /**
     * Pushes the unchanged customLists back into the adapter so that a swiped row is drawn again
     * after a failed delete.
     */
    private fun refreshAdapter() {
        adapter?.setData(customLists)
    }

    /**
     * Runs only when the stored status is missing or not fully fetched, and blocks the screen with
     * a dialog that cannot be cancelled. Success and failure are handled the same way: the dialog
     * is closed and the counts are recomputed on the UI thread.
     */
    private fun fetchWordBankIfNeeded() {
        val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
        preference?.let {
            val status = preference.status
            if (status == null || !status.isFullyFetched) {
                val progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.loading))
                progressDialog.setCancelable(false)
                progressDialog.show()

                // The status may be null here; it is passed on unchanged.
                val wordBankDataFetcher = WordBankDataFetcher(this, status)
                wordBankDataFetcher.fetchAll(object : SuccessFailureCallback {
                    override fun onSuccess() {
                        if (isActivityClosed()) return
                        runOnUiThread {
                            if (progressDialog.isShowing) {
                                progressDialog.cancel()
                            }
                            refreshData()
                        }
                    }

                    override fun onFailure() {
                        if (isActivityClosed()) return
                        runOnUiThread {
                            if (progressDialog.isShowing) {
                                progressDialog.cancel()
                            }
                            refreshData()
                        }
                    }
                })
            }
        }
    }

    /**
     * Binds views and sets the initial state: the my-lists layout is visible, while the empty
     * layout and the small progress bar are hidden until loading decides.
     */
    private fun initViews() {
        titleText = findViewById(R.id.tv_word_bank_title)
        progressLayout = findViewById(R.id.rl_progress)
        val myListLayout = findViewById<RelativeLayout>(R.id.my_list_layout)
        noListLayout = findViewById(R.id.ll_no_list)
        myListsLayout = findViewById(R.id.ll_my_lists)
        createNewListText = findViewById(R.id.tv_create_new_list)
        myListsRecycler = findViewById(R.id.rv_my_lists)
        backButton = findViewById(R.id.iv_back)
        endlessProgressBar = findViewById(R.id.progress_bar)
        improveLayout = findViewById(R.id.ll_improve)
        masteredLayout = findViewById(R.id.ll_mastered)
        improveCountText = findViewById(R.id.tv_words_improve_count)
        masterCountText = findViewById(R.id.tv_words_master_count)
        findViewById<View>(R.id.vw_word_line)
        endlessProgressBar?.visibility = View.GONE
        noListLayout?.visibility = View.GONE
        myListsLayout?.visibility = View.VISIBLE
        titleText?.text = getString(if (isCoachReview) R.string.coach_v3_review else R.string.progress_screen_word_bank_tab)
        if(isCoachReview) {
            findViewById<TextView>(R.id.review_desc).visibility = View.VISIBLE
            findViewById<TextView>(R.id.study_set_desc).visibility = View.VISIBLE
        }
        // Fills the counts at once from whatever the LearningEngine holds now;
        // fetchWordBankIfNeeded and onRestart refresh them later.
        updateWordCounts()

        // Starts list creation and closes this screen instead of waiting for a result.
        createNewListText?.setOnClickListener {
            startActivity(Intent(this, CreateListScreenActivity::class.java))
            finish()
        }
        backButton?.setOnClickListener {
            onBackPressed()
        }
        improveLayout?.setOnClickListener {
            openWordBankList(false)
        }
        masteredLayout?.setOnClickListener {
            openWordBankList(true)
        }
        myListsRecycler?.layoutManager = LinearLayoutManager(this)
        // Starts empty; loadLists fills it through setData as documents arrive.
        adapter = MyListAdapter(this, ArrayList(), firestoreHelper)
        myListsRecycler?.adapter = adapter
    }


    /**
     * Adds one trash button under each swiped row, with a transparent background and an empty
     * label. Confirming runs a delete or a leave, depending on who wrote the list.
     */
    private fun setupSwipe() {
        object : SwipeHelper(this, myListsRecycler) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>) {
                underlayButtons.add(UnderlayButton("", ContextCompat.getDrawable(this@MyCustomListScreenActivity, R.drawable.my_list_trash_ic), Color.parseColor("#00000000"), object : UnderlayButtonClickListener {
                    override fun onClick(pos: Int) {
                        // The author is asked to delete the list, and anyone else is asked to
                        // remove it; both paths then call checkListAndRemove.
                        val userList = isOwnList(viewHolder.adapterPosition)
                        AlertUtils.showCustomListAlertDialogPopup(
                            this@MyCustomListScreenActivity,
                            this@MyCustomListScreenActivity.resources.getString(R.string.custom_list_alert_title),
                            this@MyCustomListScreenActivity.resources.getString(if (userList) R.string.are_you_sure_delete_study_set else R.string.are_you_sure_remove_study_set),
                            this@MyCustomListScreenActivity.resources.getString(if (userList) R.string.custom_list_alert_delete else R.string.remove),
                            this@MyCustomListScreenActivity.resources.getString(R.string.custom_list_alert_cancel),
                            object : AlertUtils.YesNoCallBack {
                                override fun onNoButtonPress() {
                                }
                                override fun onYesButtonPress() {
                                    // The position is read again at confirmation because the rows
                                    // may have changed while the dialog was open; a stale position
                                    // shows a toast and does nothing.
                                    if (viewHolder.adapterPosition == -1 || viewHolder.adapterPosition >= customLists.size) {
                                        AlertUtils.showToast(getString(R.string.something_went_wrong))
                                        return
                                    }
                                    // The id and author are captured before the async call, so the
                                    // later local removal goes by id and not by a position that
                                    // may have shifted.
                                    val listIdRemove = customLists[viewHolder.adapterPosition].listId
                                    val authorId = customLists[viewHolder.adapterPosition].authorId
                                    // Both success overloads remove the row locally by id, whether
                                    // or not a CLUser comes back.
                                    firestoreHelper?.checkListAndRemove(this@MyCustomListScreenActivity, listIdRemove,authorId, object : CustomListFirestoreHelper.CustomListUserCallback {
                                        override fun onFailure() {
                                            AlertUtils.showToast(getString(R.string.something_went_wrong))
                                            // After a failure the list is drawn again, so the row
                                            // swiped aside returns to its normal state.
                                            refreshAdapter()
                                        }

                                        override fun onSuccess() {
                                            removeList(listIdRemove)
                                        }

                                        override fun onSuccess(clUser: CLUser?) {
                                            removeList(listIdRemove)
                                        }

                                    })
                                }
                            }
                        )
                    }
                }))
            }
        }
    }

    /**
     * Clears both exercise lists and recomputes the two counts from the current LearningEngine.
     */
    private fun refreshData() {
        masteredExercises.clear()
        neededWorkExercises.clear()
        updateWordCounts()
    }

    /**
     * Writes "N <words>" into each count text, then passes the count and that text through
     * StringUtils.changeWordString. Without a LearningEngine both counts are 0.
     */
    @SuppressLint("SetTextI18n")
    private fun updateWordCounts() {
        val learningEngine: LearningEngine? = GlobalContext.get(GlobalContext.LEARNING_ENGINE)
        if(learningEngine == null){
            masterCountText?.text = "0" + " " + getString(R.string.words_small_cap)
            improveCountText?.text = "0" + " " + getString(R.string.words_small_cap)
            this.masterCountText?.text = StringUtils.changeWordString(
                0,
                "${masterCountText?.text}"
            )
            this.improveCountText?.text = StringUtils.changeWordString(
                0,
                "${improveCountText?.text}"
            )
        }else {
            val lexCount1: List<LearnedExercise>? =
                learningEngine.getExercises(LearningEngine.LearnedCategory.MASTERED)
            // A null exercise list counts as 0 words.
            val masterCount: Int = (lexCount1 ?: ArrayList()).size
            val lexCount2: List<LearnedExercise>? =
                learningEngine.getExercises(LearningEngine.LearnedCategory.NEEDED_WORK)
            val improveCount: Int = (lexCount2 ?: ArrayList()).size
            masterCountText?.text = masterCount.toString() + " " + getString(R.string.words_small_cap)
            improveCountText?.text = improveCount.toString() + " " + getString(R.string.words_small_cap)
            this.masterCountText?.text = StringUtils.changeWordString(
                masterCount,
                "${masterCountText?.text}"
            )
            this.improveCountText?.text = StringUtils.changeWordString(
                improveCount,
                "${improveCountText?.text}"
            )
        }
    }

    /**
     * Records a WORD_LIST_PRESS event when a tracker is registered, then opens the word-bank list;
     * "word.bank.master" is true for mastered words and false for difficult ones.
     */
    private fun openWordBankList(isMastered: Boolean) {
        val analyticsTracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        analyticsTracker?.let {
            val params: HashMap<String, String> = HashMap()
            params["Word Bank List"] =
                if (isMastered) "Words Mastered" else "Difficult Words"
            it.recordEventWithParams(AnalyticsEvent.WORD_LIST_PRESS, params)
        }
        val intent = Intent(this, WordBankListScreenActivity::class.java)
        intent.putExtra("word.bank.master", isMastered)
        startActivity(intent)
    }

    /**
     * Linear scan returning the position of the first list with this id. A null or empty id, or no
     * match, gives -1.
     */
    fun getIndex(listId: String?): Int{
        if(listId.isNullOrEmpty()) return -1
        customLists.forEach {
            if(it.listId == listId){
                return customLists.indexOf(it)
            }
        }
        return -1
    }

    /**
     * Same scan as getIndex, but returns the matching object; removeList relies on it to remove by
     * identity.
     */
    fun getItem(listId: String?): CustomList? {
        if(listId.isNullOrEmpty()) return null
        customLists.forEach {
            if(it.listId == listId){
                return it
            }
        }
        return null
    }

    /**
     * Fetches the list again after the screen for one list returns, so edits made there show here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == USER_CL_SCREEN_CODE && data != null) {
            val listId = data.getStringExtra("custom.list.id")
            if (listId.isNullOrEmpty()) return
            FirestoreUtil.getCLDocRef(listId).get()
                    .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                override fun onComplete(task: Task<DocumentSnapshot>) {
                    if (isActivityClosed()) return
                    if (task.isSuccessful) {
                        // If the document still exists it replaces the entry in place; if it is
                        // gone the list is removed locally. A failed fetch changes nothing.
                        if(task.result.exists()){
                            val customList: CustomList? = try {
                                task.result.toObject(CustomList::class.java)
                            }catch (e: Exception){
                                null
                            }
                            if(customList != null){
                                val index = getIndex(customList.listId)
                                if(index != -1){
                                    // Replacing at the same index keeps the order and adapter
                                    // positions; a list not already shown is not added.
                                    customLists[index] = customList
                                    adapter?.setData(customLists)
                                }
                            }
                        }else{
                            removeList(listId)
                        }
                    }
                }
            })
        }
    }

    /**
     * Items match by listId, and their contents count as equal when phraseCount is equal, so a
     * change to any other field alone is not reported as a change.
     */
    class CustomListDiffCallback(private val oldList: List<CustomList>, private val newList: List<CustomList>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].phraseCount == newList[newItemPosition].phraseCount
        }
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].listId == newList[newItemPosition].listId
        }
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            // Keeps the default payload, so changed items are rebound in full.
            return super.getChangePayload(oldItemPosition, newItemPosition)
        }
    }

}
