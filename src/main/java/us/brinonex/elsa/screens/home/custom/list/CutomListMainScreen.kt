/*
 * Shows a strip of tags and, below it, the custom lists for the selected tag, with both lists read
 * from CustomListFirestoreHelper. The host calls initViews first to bind the views and fetch the
 * helper. It then calls updateViews to register the update listener, build the tag adapter, load
 * the rows and build the list adapter, and calls onResume later to register again and redraw. A
 * tag click or a helper update replaces selectedCustomLists and passes the new list to the list
 * adapter. Favourite and vote callbacks patch one row in place and redraw only that position.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.annotation.Nullable
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLTag
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.home.custom.list.adapters.CustomListAdapter
import us.brinonex.elsa.screens.home.custom.list.adapters.CustomTagAdapter
import us.brinonex.elsa.screens.home.custom.list.model.CLUserCustom
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.StringUtils

/**
 * Both constructor values are nullable and every use goes through safe calls, so with a null
 * rootView the view fields stay null and setup changes nothing on screen. The favourite and vote
 * paths cast activity to ScreenBase, so it must be one.
 */
class CutomListMainScreen(val activity: Activity?,
                          private val rootView: View?) {

    private var tagRecyclerView: RecyclerView? = null
    private var listRecyclerView: RecyclerView? = null
    private var myListsLayout: LinearLayout? = null
    private var createListTopBanner: LinearLayout? = null
    private var addNewListButton: RelativeLayout? = null
    private var tagAdapter: CustomTagAdapter? = null
    private var customListAdapter: CustomListAdapter? = null
    private var firestoreHelper: CustomListFirestoreHelper? = null
    /**
     * Starts as "tag_popular" at position 0, changes only on tag clicks, and is handed to each new
     * tag adapter.
     */
    private var selectedTagId: String? = "tag_popular"
    private var selectedTagPosition: Int? = 0
    /**
     * Replaced rather than mutated by loadCustomListsForTag, so an adapter built earlier keeps the
     * old list until setupListAdapter or setData gives it the new one.
     */
    private var selectedCustomLists: ArrayList<CLUserCustom> = ArrayList()
    /**
     * Overwritten in initViews from the helper, and stays true when the helper is null.
     */
    private var useNewCreateScreen: Boolean = true

    private fun openCreateListScreen() {
        trackButtonPressed("New List")
        val intent = Intent(activity,
                if (useNewCreateScreen) CreateListNewScreenActivity::class.java else CreateListScreenActivity::class.java)
        activity?.startActivity(intent)
    }

    /**
     * Does nothing when no tracker is registered. A null or empty name still sends the event, but
     * with an empty parameter map, which happens for a tag whose name was not resolved.
     */
    private fun trackButtonPressed(buttonName: String?) {
        val analyticsTraker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        analyticsTraker?.let {
            val map = HashMap<String, Any>()
            if (!buttonName.isNullOrEmpty()) {
                map["Button Pressed"] = buttonName
            }
            analyticsTraker.recordEventWithParams(AnalyticsEvent.CUSTOM_LIST_MAIN_SCREEN_ACTION, map)
        }
    }

    /**
     * Builds a fresh adapter over the current selectedCustomLists each time, both from updateViews
     * and on every tag click.
     */
    private fun setupListAdapter() {
        listRecyclerView?.layoutManager = LinearLayoutManager(activity);
        customListAdapter = CustomListAdapter(activity, selectedCustomLists, firestoreHelper, object : CustomListAdapter.CustomListAdapterCallBack {
            override fun onItemClick(listId: String?, pos: Int) {
                trackButtonPressed("Study Set Selected")
            }

            override fun updateFavourite(listId: String?, isFavour: Boolean, position: Int) {
                // The position is the one captured at click time; on success the returned CLUser
                // replaces that row's user and only that row is redrawn.
                firestoreHelper?.updateUserFavStatusToCustomList(activity as ScreenBase, listId, isFavour, object : CustomListFirestoreHelper.CustomListUserCallback {
                    override fun onSuccess() {

                    }

                    override fun onSuccess(clUser: CLUser?) {
                        clUser?.let {
                            customListAdapter?.selectedCustomLists?.get(position)?.clUser = clUser
                            customListAdapter?.notifyItemChanged(position)
                        }
                    }

                    override fun onFailure() {
                        AlertUtils.showToast(activity!!.getString(R.string.something_went_wrong))
                    }
                })
            }

            override fun updateVoteCount(listId: String?, isUpVote: Boolean, position: Int) {
                // On success the returned list and user are each copied into the row only when
                // non-null, so a partial result still updates what it can.
                firestoreHelper?.addVoteCount(activity as ScreenBase, listId, isUpVote, true, object : CustomListFirestoreHelper.VoteCountCallback {
                    override fun onSuccess(cl: CustomList?, clUser: CLUser?) {
                        val customList = customListAdapter?.customLists?.get(position)
                        cl?.let { customList?.customLists = cl }
                        clUser?.let { customList?.clUser = clUser }
                        customListAdapter?.notifyItemChanged(position)
                    }

                    override fun onFailure() {
                        AlertUtils.showToast(activity!!.getString(R.string.something_went_wrong))
                    }

                })
            }

        })
        listRecyclerView?.adapter = customListAdapter;
    }

    /**
     * Marks the pending shared list as a favourite. Success clears sharedCustomListId so the next
     * initViews skips it; on failure the id stays and initViews tries again.
     */
    private fun markSharedListFavourite(listId: String?) {
        firestoreHelper?.updateUserFavStatusToCustomList(activity as ScreenBase, listId, true, object : SuccessFailureCallback {
            override fun onSuccess() {
                val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
                preference?.sharedCustomListId = ""
            }

            override fun onFailure() {
            }
        })
    }

    private fun loadCustomListsForTag() {
        // A null result from the helper becomes an empty list, so the adapters never receive null.
        val customLists: ArrayList<CLUserCustom>? = firestoreHelper?.getCustomListFromTag(selectedTagId)
        selectedCustomLists = if (customLists == null) ArrayList() else customLists!!
    }

    private fun setupTagAdapter() {
        // Horizontal layout; the adapter takes the helper's tag list and the currently selected
        // tag id.
        tagRecyclerView?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        tagAdapter = CustomTagAdapter(firestoreHelper?.listTag, firestoreHelper, activity,
                selectedTagId, object : CustomTagAdapter.CustomListTagCallBack {
            override fun tagClickCallBack(t: CLTag?, position: Int) {
                // Stores the click position and id first, because loadCustomListsForTag reads
                // selectedTagId. The tag name is resolved only when both the id and the helper are
                // non-null.
                selectedTagPosition = position
                selectedTagId = t?.tagId
                var resourceTagName: String? = null
                selectedTagId?.let { tagId ->
                    firestoreHelper?.let { helper ->
                        resourceTagName = helper.getResourceStringTagName(activity, tagId, t?.tagName)
                    }
                }
                trackButtonPressed(resourceTagName)
                loadCustomListsForTag()
                setupListAdapter()
            }
        })

        // Scrolls to the remembered tag, position 0 until a tag is clicked, before attaching the
        // new adapter.
        selectedTagPosition?.let { tagRecyclerView?.smoothScrollToPosition(it) }
        tagRecyclerView?.adapter = tagAdapter

    }

    /**
     * Banner state: the add button starts hidden and is shown only when the app bar collapses, as
     * handled in initViews.
     */
    private fun showTopCreateBanner() {
        myListsLayout?.visibility = View.GONE
        createListTopBanner?.visibility = View.VISIBLE
        addNewListButton?.visibility = View.GONE
    }

    private fun showMyListsView() {
        myListsLayout?.visibility = View.VISIBLE
        createListTopBanner?.visibility = View.GONE
        addNewListButton?.visibility = View.VISIBLE
    }

    /**
     * Each update reloads the rows for the tag selected at that moment and hands them to the
     * existing adapter through setData instead of rebuilding it.
     */
    fun attachListener() {
        firestoreHelper?.addListener(activity, object : CustomListFirestoreHelper.CustomListUpdateCallback {
            override fun onUpdated() {
                loadCustomListsForTag()
                customListAdapter?.setData(selectedCustomLists)
            }
        })
    }

    fun initViews() {
        tagRecyclerView = rootView?.findViewById(R.id.rv_tag)
        listRecyclerView = rootView?.findViewById(R.id.rv_list)
        myListsLayout = rootView?.findViewById(R.id.ll_my_lists)
        createListTopBanner = rootView?.findViewById(R.id.ll_create_list_banner)
        // Returning true consumes every touch, so touches on the app bar do not reach the views
        // beneath it.
        rootView?.findViewById<LinearLayout>(R.id.custom_app_bar)
                ?.setOnTouchListener { _, _ -> true }

        // Consume all touches on the lists layout.
        rootView?.findViewById<RelativeLayout>(R.id.rl_lists_layout)
                ?.setOnTouchListener { _, _ -> true }

        firestoreHelper = CustomListFirestoreHelper.getFireStoreHelper()
        useNewCreateScreen = firestoreHelper?.isNewCustomListCreateScreen() ?: true
        addNewListButton = rootView?.findViewById(R.id.add_new_list_button)
        rootView?.findViewById<AppBarLayout>(R.id.appbar_layout)
                ?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                        // Only applies in the banner state. The offset grows more negative as the
                        // bar collapses: at -250 the add button shows, at -100 it hides.
                        if (createListTopBanner?.visibility == View.VISIBLE) {
                            addNewListButton?.visibility = if (verticalOffset < -200) View.VISIBLE else View.GONE
                        }
                    }
                })

        rootView?.findViewById<View>(R.id.new_list_button)?.setOnClickListener({
            openCreateListScreen()
        })

        //addNewListButton click
        addNewListButton?.setOnClickListener({
            openCreateListScreen()
        })
        //my list button click
        myListsLayout?.setOnClickListener {
            trackButtonPressed("My List")
            val intent = Intent(activity, MyCustomListScreenActivity::class.java)
            activity?.startActivity(intent)
        }

        // A shared list id left in preferences is applied once the views and helper are ready.
        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
        val sharedCustomListId: String? = prefs?.sharedCustomListId
        if (!StringUtils.isNullOrEmpty(sharedCustomListId)) {
            markSharedListFavourite(sharedCustomListId)
        }
    }

    fun onResume() {
        attachListener()
        customListAdapter?.notifyDataSetChanged()
    }

    fun updateViews() {
        attachListener()
        // Order matters: the tag adapter reads selectedTagId, and the rows must be loaded before
        // setupListAdapter so that the new adapter wraps them.
        setupTagAdapter()
        loadCustomListsForTag()
        setupListAdapter()


        // When the helper reports an existing list, the screen shows My Lists and the add button;
        // otherwise it shows the create banner.
        if (firestoreHelper?.isCustomListCreated() == true) {
            showMyListsView()
        } else {
            showTopCreateBanner()
        }
    }


    /**
     * Rows are matched by list id and count as changed only when a vote count or the favourite
     * flag differs.
     */
    class CustomListDiffCallback(private val oldList: List<CLUserCustom>,
                                 private val newList: List<CLUserCustom>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows whose customLists or listId are null on both sides compare equal and are
            // treated as the same item.
            return (oldList[oldItemPosition].customLists?.listId == newList[newItemPosition].customLists?.listId)
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldCustomLists: CustomList? = oldList[oldItemPosition].customLists
            val newCustomLists: CustomList? = newList[newItemPosition].customLists
            val oldFav: CLUser? = oldList[oldItemPosition].clUser
            val newFav: CLUser? = newList[newItemPosition].clUser
            // Other fields are not compared, so a change only in them is not reported as a content
            // change.
            return (oldCustomLists?.upvoteCount == newCustomLists?.upvoteCount
                    && oldCustomLists?.downvoteCount == newCustomLists?.downvoteCount
                    && oldFav?.isFavorite == newFav?.isFavorite)
        }

        @Nullable
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return super.getChangePayload(oldItemPosition, newItemPosition)
        }

    }

}
