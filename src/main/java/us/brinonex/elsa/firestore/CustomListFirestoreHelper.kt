/*
 * Reads and writes Firestore data for user-made phrase lists: creating and deleting lists, adding
 * and removing phrases, favourites, votes, flags, per-user pronunciation results, and public lists
 * grouped by tag. One instance, bound in GlobalContext by getFireStoreHelper, holds the signed-in
 * Firestore user id, the tag list and an in-memory cache of public lists keyed by tag id. The init
 * block fills the user id, authenticating first if none is stored, and then fetchCustomListTag
 * loads the tags and runs one query per tag to fill that cache. Most Firestore methods do nothing
 * until a user id is set; they read a document, commit a WriteBatch and report through one of the
 * nested callback interfaces, and many skip their completion work once the ScreenBase reports it
 * is closed. addListener keeps the cache in step with public lists added to or removed from the
 * collection.
 */
package us.brinonex.elsa.firestore

import android.annotation.SuppressLint
import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.firebase.firestore.client.FirestoreClientConfig
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.firestore.model.CLTag
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.firestore.model.CLUserPhrase
import us.brinonex.elsa.firestore.model.CLUserPhraseResult
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.firestore.model.FsUser
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.home.custom.list.model.CLUserCustom
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Per-session state lives in this instance; getFireStoreHelper in the companion returns the one
 * bound in GlobalContext, so the user id, tags and cached lists are shared by every caller that
 * goes through it.
 */
class CustomListFirestoreHelper {
    /**
     * These two counts mirror owned_custom_list_count and favorite_custom_list_count on the user
     * document; getUserMyListCount and addListenerForUserDoc refresh them, and they stay 0 until
     * the first read returns.
     */
    private var ownedCustomListCount = 0
    private var favouriteCustomListCount = 0

    /**
     * Only one dialog reference is kept: showProgressDialog dismisses the current dialog before
     * making a new one, so overlapping operations share it and the first one to finish dismisses
     * it.
     */
    @SuppressLint("StaticFieldLeak")
    private var progressDialog: CustomProgressDialog? = null
    /**
     * An empty userId means no Firestore user yet; hasUserId tests this, and the guarded methods
     * return without calling their callbacks while it is empty.
     */
    internal var userId: String = ""
    internal var userName: String = ""

    //CustomListTag
    internal var listTag: ArrayList<CLTag> = ArrayList()

    /*each CLTag.getTagId() will have a hashmap of String(user_customlist_id) and CLUserCustom
    which will have user details like/favorites
    and properties like modified, created, phrase_count */
    private var customListsByTag: HashMap<String, LinkedHashMap<String, CLUserCustom>> = HashMap()

    /**
     * Runs only when the flag_custom_list remote config value is true, so with the flag off the
     * helper keeps an empty user id and an empty tag list, and almost every method is a no-op.
     */
    init {
        if (isCustomListEnabled()) {
            val helper = FireStoreAuthenticator()
            // Any null along the chain (no Preference bound, no Firestore data, no id) gives an
            // empty id, which sends init down the authentication path.
            this.userId = (GlobalContext.get(GlobalContext.PREFS) as? Preference)
                    ?.firestoreData
                    ?.fsUserId
                    ?: ""
            this.userName = (GlobalContext.get(GlobalContext.PREFS) as? Preference)
                    ?.userProfile
                    ?.username
                    ?: ""

            // Popular and Recent go in first; fetchCustomListTag appends the fetched tags after
            // them, so these two always lead the list, and fetchCustomListsBasedOnTag sees at
            // least two entries.
            listTag = ArrayList()
            listTag.add(getPopularTag())
            listTag.add(getRecentTag())
            // With no stored id the tag fetch must wait for authentication, because
            // fetchCustomListTag returns at once while userId is empty.
            if (userId.isEmpty()) {
                helper.authenticate(object : FireStoreAuthenticator.AuthListener {
                    override fun onSuccess(fsUserId: String?) {
                        // An empty id from authentication leaves userId empty, so tags are never
                        // fetched in this session unless setUserId is called later.
                        if (fsUserId.isNullOrEmpty()) return
                        setUserId(fsUserId)
                        // The callbacks are empty because fetchCustomListTag stores its results in
                        // listTag and customListsByTag, and callers read them from there.
                        fetchCustomListTag(object : TagListFetchCallBack {
                            override fun onSuccess(tagList: List<CLTag>?) {

                            }

                            override fun onFailure() {

                            }
                        })
                    }

                    override fun onFailure() {

                    }
                })
            } else {
                fetchCustomListTag(object : TagListFetchCallBack {
                    override fun onSuccess(tagList: List<CLTag>?) {

                    }

                    override fun onFailure() {
                    }
                })
            }
        }
    }

    /**
     * Walks userCustomListsId one id at a time, recursing from each read's listener, so the reads
     * run one after another and found lists are appended in id order. Each found list is appended
     * to customList and its phrase ids are requested through getUserPhraseIds. When the last id's
     * document is missing or its read fails, onCompleted gets the collected list here.
     */
    internal fun startFetching(index: Int,
                              userCustomListsId: List<String>,
                              customList: ArrayList<CustomList>?,
                              callback: UserCustomListCallback,
                              activity: ScreenBase) {
        // A closed screen ends the walk with onCompleted(null), not with the partial list.
        if (activity.isActivityClosed) {
            callback.onCompleted(null)
            return
        }

        // Once index reaches the size, the recursion stops without calling back from this branch.
        if (index < userCustomListsId.size) {
            val listId = userCustomListsId[index]
            FirestoreUtil.getCLDocRef(listId)
                    .get()
                    .addOnSuccessListener { doc ->
                        val fetchedList: CustomList? = try {
                            // A document that can't be mapped to CustomList, or doesn't exist, is
                            // treated the same as a missing list.
                            doc?.toObject(CustomList::class.java)
                        } catch (e: Exception) {
                            null
                        }
                        if (fetchedList != null) {
                            // listIndex is size - 1, the slot just filled; with a null customList
                            // nothing is added, the index becomes -1, and getUserPhraseIds returns
                            // at once because it finds no list id.
                            customList?.add(fetchedList)
                            //for each custom list fetch the phraseId
                            getUserPhraseIds(index, customList, callback, userCustomListsId.size, (customList?.size ?: 0) - 1)
                        } else if (index == userCustomListsId.size - 1) {
                            callback.onCompleted(customList)
                        }
                        // The next id is requested straight away, without waiting for the
                        // phrase-id read started above.
                        startFetching(index + 1, userCustomListsId, customList, callback, activity)
                    }.addOnCanceledListener {
                        // A cancelled read skips this id and moves on.
                        startFetching(index + 1, userCustomListsId, customList, callback, activity)
                    }.addOnFailureListener {
                        // A failure on the last id finishes the walk with what was collected;
                        // earlier failures only skip that id.
                        if (index == userCustomListsId.size - 1) {
                            callback.onCompleted(customList)
                        } else {
                            startFetching(index + 1, userCustomListsId, customList, callback, activity)
                        }
                    }
        }
    }

    /**
     * Loads up to 100 lists the user authored, most recently added first, skipping ids already
     * present in customList, and fetches them into a new list through startFetching. The
     * customList argument is only used to exclude ids; a missing user id, a null or closed screen,
     * nothing new to fetch, or a failed query all report onCompleted with the empty new list.
     */
    fun getAllPhrases(activity: ScreenBase?,
                      customList: ArrayList<CustomList>?,
                      userCustomListCallback: UserCustomListCallback) {
        val list: ArrayList<CustomList> = ArrayList()
        if (!hasUserId()
                || activity == null
                || activity.isActivityClosed) {
            userCustomListCallback.onCompleted(list)
            return
        }

        // Only the user's list records with is_author true are read, so favourited or voted lists
        // are left out.
        FirestoreUtil.getUserCLRef(userId)
                .orderBy(ADDED, Query.Direction.DESCENDING)
                .whereEqualTo(IS_AUTHOR, true)
                .limit(100)
                .get()
                .addOnSuccessListener { document ->
                    val userCustomListsId: ArrayList<String> = ArrayList()
                    document.forEach {
                        // For example, customList holding A and B and a query returning A and C
                        // leaves only C to fetch.
                        if (!containsListId(it.id, customList)) {
                            userCustomListsId.add(it.id)
                        }
                    }
                    if (userCustomListsId.isNotEmpty()) {
                        startFetching(0, userCustomListsId, list, userCustomListCallback, activity)
                    } else {
                        userCustomListCallback.onCompleted(list)
                    }
                }.addOnFailureListener { userCustomListCallback.onCompleted(list) }
    }

    /**
     * Reads the phrases of the list at customList[listIndex], oldest created first, and passes the
     * result on to PhraseIdsCompleteListener together with index and total. Nothing happens when
     * index has reached total, when there is no user id, or when that slot has no list id.
     */
    internal fun getUserPhraseIds(index: Int,
                                 customList: ArrayList<CustomList>?,
                                 callback: UserCustomListCallback,
                                 total: Int,
                                 listIndex: Int) {
        if (index < total
                && hasUserId()) {

            val clList = customList?.get(listIndex)?.listId
            if (clList.isNullOrEmpty()) return

            // The id was already checked non-empty just above, so the "" fallback is not reached.
            val customListId: String = customList?.get(listIndex)?.listId ?: ""

            FirestoreUtil.getCLPhraseRef(customListId)
                    .orderBy(CREATED, Query.Direction.ASCENDING)
                    .get()
                    .addOnCompleteListener(PhraseIdsCompleteListener(customList, listIndex, callback, index, total))
        }
    }

    /**
     * True as soon as either cached count is at least 1; before the user document has been read
     * both are 0, so this is false.
     */
    fun isCustomListCreated(): Boolean {
        return (favouriteCustomListCount >= 1 || ownedCustomListCount >= 1)
    }

    fun getOwnedCustomListCount(): Int {
        return ownedCustomListCount
    }

    fun setOwnedCustomListCount(ownedCustomListCount: Int) {
        this.ownedCustomListCount = ownedCustomListCount
    }

    fun getFavouriteCustomListCount(): Int {
        return favouriteCustomListCount
    }

    fun setFavouriteCustomListCount(favouriteCustomListCount: Int) {
        this.favouriteCustomListCount = favouriteCustomListCount
    }

    fun getUserId(): String {
        return userId
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun getUserName(): String {
        return userName
    }

    fun setUserName(userName: String) {
        this.userName = userName
    }

    /**
     * Linear scan of listTag, first match wins; a null tagId also matches a tag whose own id is
     * null, and no match gives null.
     */
    fun getTagName(tagId: String?): String? {
        for (tag in listTag.listIterator()) {
            if (tag.tagId == tagId) {
                return tag.tagName
            }
        }
        return null
    }

    /**
     * Same scan as getTagName, returning the icon URL of the first matching tag.
     */
    fun getTagIconUrl(tagId: String?): String? {
        for (tag in listTag.listIterator()) {
            if (tag.tagId == tagId) {
                return tag.tagIconUrl
            }
        }
        return null
    }

    //reads the owned and favourite list counts of the user once
    fun getUserMyListCount() {
        val userDocRef: DocumentReference = FirestoreUtil.getUsersDocRef(userId)
        // Declared before assignment so the listener can remove itself on its first event, which
        // makes this a one-shot read of the user document, possibly served from the local cache.
        var registration: ListenerRegistration? = null

        registration = userDocRef.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                registration?.remove()
                // On an error, or when mapping throws, the cached counts keep their previous
                // values.
                if (error != null) return
                try {
                    val user: FsUser? = snapshot?.toObject(FsUser::class.java)
                    // A missing document or missing fields set the counts to 0.
                    ownedCustomListCount = user?.ownedCustomListCount ?: 0
                    favouriteCustomListCount = user?.favoriteCustomListCount ?: 0
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * The same one-shot read as getUserMyListCount, but it also sends both counts to the analytics
     * tracker as user properties. It is called after writes that change the counts; a null
     * reference adds no listener.
     */
    private fun addListenerForUserDoc(userDocRef: DocumentReference?) {
        var registration: ListenerRegistration? = null
        registration = userDocRef?.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                registration?.remove()
                if (error != null) return
                val user: FsUser? = try {
                    snapshot?.toObject(FsUser::class.java)
                } catch (e: Exception) {
                    null
                }
                if (user != null) {
                    ownedCustomListCount = user.ownedCustomListCount ?: 0
                    favouriteCustomListCount = user.favoriteCustomListCount ?: 0

                    (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) as? AnalyticsTracker)
                            ?.updateUserProperties(hashMapOf<String, Any?>(
                                    "Custom Lists Saved" to user.favoriteCustomListCount,
                                    "Custom Lists Created" to user.ownedCustomListCount))
                }
            }
        })
    }

    //---------------------------------------------------------------------------------------------
    //  |  NEW CUSTOM LIST
    //---------------------------------------------------------------------------------------------

    fun getListTag(): ArrayList<CLTag> {
        // Returns the live list, not a copy; fetchCustomListTag appends fetched tags through this
        // getter.
        return listTag
    }

    /**
     * Replacing the list does not touch customListsByTag, which keeps the lists cached under the
     * old tag ids.
     */
    fun setListTag(listTag: ArrayList<CLTag>) {
        this.listTag = listTag
    }

    /**
     * Returns the same live list as getListTag; the nullable type aside, it is never null.
     */
    fun getTags(): ArrayList<CLTag>? {
        return listTag
    }

    /**
     * Lowercases with the ROOT locale, then replaces only space, slash, backslash and double quote
     * with percent codes. For example, "Food / Travel" becomes "food / travel" and then
     * "food%20%2f%20travel". The codes added contain none of the replaced characters, so the order
     * of the replacements doesn't change the result.
     */
    fun createEncodedTagIdFromTagName(tagName: String): String? {
        return tagName
                .lowercase(Locale.ROOT)
                .replace(" ", "%20")
                .replace("/", "%2f")
                .replace("\\", "%5c")
                .replace("\"","%22")
    }

    /**
     * First tag whose id equals tagId, or null when the tag list has no such id.
     */
    fun getTagFromTagId(tagId: String): CLTag? {
        for (tag in listTag.listIterator()) {
            if (tag.tagId == tagId) {
                return tag
            }
        }
        return null
    }

    /**
     * Known tag ids map to a localized string resource; an unknown id falls back to tagName, or ""
     * when that is null or empty. For example, "food" gives the text of R.string.tag_food, while
     * "hobbies" with tagName "Hobbies" gives "Hobbies".
     */
    fun getResourceStringTagName(activity: Activity?, tagId: String, tagName: String?): String {
        val resId = when (tagId) {
            TAG_POPULAR -> R.string.tag_popular
            TAG_RECENT -> R.string.tag_recent
            TAG_ID_CULTURE -> R.string.tag_culture
            TAG_ID_ENTERTAINMENT -> R.string.tag_entertainment
            TAG_ID_FOOD -> R.string.tag_food
            TAG_ID_OTHER -> R.string.tag_other
            TAG_ID_TRAVEL -> R.string.tag_travel
            TAG_ID_BUSINESS -> R.string.tag_business
            TAG_ID_EXAMS -> R.string.tag_exams
            TAG_ID_RELATIONSHIPS -> R.string.tag_relationships
            TAG_ID_TOEIC -> R.string.tag_toeic
            else -> null
        }

        // For a known id with a null activity the result is "", not tagName.
        return if (resId != null) {
            activity?.resources?.getString(resId) ?: ""
        } else {
            if (tagName.isNullOrEmpty()) {
                ""
            } else {
                tagName
            }
        }
    }

    /**
     * A new CLTag is built on each call; fetchListWithTag matches its TAG_POPULAR id to query all
     * public lists by up-vote count rather than by tag_id.
     */
    fun getPopularTag(): CLTag {
        return CLTag(TAG_POPULAR, 0, POPULAR, "", "", null)
    }

    /**
     * Built fresh like getPopularTag; its TAG_RECENT id makes fetchListWithTag order public lists
     * by modified time.
     */
    fun getRecentTag(): CLTag {
        return CLTag(TAG_RECENT, 0, RECENT, "", "", null)
    }

    /**
     * Reads the user's own record for the list; when it exists, one batch lowers the owned and/or
     * favourite count according to is_author and is_favorite and deletes that record, then the
     * counts are re-read. The dialog is shown only when a callback is given. The cloud function
     * request is sent at the same time, without waiting for any of this.
     */
    fun removeCustomList(activity: ScreenBase?, listId: String?, callback: SuccessFailureCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return
        if (callback != null) {
            showProgressDialog(activity)
        }

        // This is the record under the user's lists collection, not the shared list document.
        val docUserCL: DocumentReference = FirestoreUtil.getUserCLRef(getUserId()).document(listId)
        docUserCL.get().addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                if (activity != null && activity.isActivityClosed) return@addOnCompleteListener
                cancelProgressDialog()
                callback?.onFailure()
                return@addOnCompleteListener
            }
            val write: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
            var userDocRef: DocumentReference? = null
            // When the record doesn't exist the batch stays empty, its commit still completes, and
            // onSuccess is still called.
            if (task.isSuccessful && task.result.exists()) {

                //list doc
                val customListDocumentRef: DocumentReference = task.result.reference

                userDocRef = FirestoreUtil.getUsersDocRef(getUserId())

                //decrease our owned and favourite counts
                val isAuthor = task.result.data?.get(IS_AUTHOR) ?: false
                val isFavorite = task.result.data?.get(IS_FAVORITE) ?: false
                // The stored value is compared with true, so only a stored boolean true lowers the
                // count; a missing field or any other value leaves it alone.
                if (isAuthor == true) {
                    write.update(userDocRef, OWNED_CUSTOM_LIST_COUNT, FieldValue.increment(-1L))
                }
                if (isFavorite == true) {
                    write.update(userDocRef, FAV_CUSTOM_LIST_COUNT, FieldValue.increment(-1L))
                }
                // Only the user's record is deleted here; the shared list document and its phrases
                // are not written by this method.
                write.delete(customListDocumentRef)
            }
            write.commit().addOnCompleteListener {
                if (activity != null && activity.isActivityClosed) return@addOnCompleteListener
                cancelProgressDialog()
                callback?.onSuccess()
            }
            // userDocRef is set only when the record existed, so the counts are re-read only after
            // a real change.
            if (userDocRef != null) {
                addListenerForUserDoc(userDocRef)
            }
        }

        //shoot and forget hit to firebase cloud function
        deleteViaCloudFunction(listId, 0)
    }

    /**
     * Sends deleteList through the Retrofit client asynchronously and ignores the outcome; HTTP
     * error responses land in onResponse and network errors in onFailure, and neither reaches the
     * caller.
     */
    fun deleteViaCloudFunction(listId: String, count: Int) {
        FirestoreClientConfig.getFirestoreClientInterface().deleteList(listId)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(p0: Call<ResponseBody>, p1: Response<ResponseBody>) {  }

                    override fun onFailure(p0: Call<ResponseBody>, p1: Throwable) {  }
                })
    }

    /**
     * Reads the list document for its phrase_count, deletes the phrase document, then lowers
     * phrase_count by one and stamps modified. For example, a count of 1 becomes 0; a count of 0
     * is left as is, and modified is not stamped either. With a closed screen the callback is not
     * called.
     */
    fun removePhraseFromCustomList(activity: ScreenBase?,
                                   listId: String?,
                                   phraseId: String?,
                                   showProgress: Boolean,
                                   callback: SuccessFailureCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty() || phraseId.isNullOrEmpty()) return
        if (showProgress) {
            showProgressDialog(activity)
        }

        val customListRef = FirestoreUtil.getCustomListRef()
        customListRef.document(listId).get().addOnCompleteListener { task ->
            var userListRef: DocumentReference
            var count: Long = 0
            if (task.isSuccessful && task.result.exists()) {
                userListRef = task.result.reference
                // Firestore returns integer fields as Long; a missing field counts as 0.
                count = task.result.data?.get(PHRASE_COUNT) as Long? ?: 0

                val userlistRef: CollectionReference = FirestoreUtil.getCLPhraseRef(listId)
                userlistRef.document(phraseId).delete()
                        .addOnCompleteListener {
                            if (activity != null && activity.isActivityClosed) return@addOnCompleteListener
                            cancelProgressDialog()
                            if (it.isSuccessful) {
                                val write: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
                                if (count >= 1) {
                                    write.update(userListRef, PHRASE_COUNT, FieldValue.increment(-1L))
                                    write.update(userListRef, MODIFIED, FieldValue.serverTimestamp())
                                }
                                // The batch commit is not awaited; onSuccess follows the phrase
                                // delete, not the count update.
                                write.commit()
                                callback?.onSuccess()
                            } else {
                                callback?.onFailure()
                            }
                        }
            } else {
                cancelProgressDialog()
                callback?.onFailure()
            }
        }
    }

    /**
     * Reads the user's entry for the list: an existing document calls onSuccess with the mapped
     * CLUser, or with null when mapping throws; a missing document or failed read calls onFailure.
     * The dialog is dismissed only when this call showed it, and there is no closed-screen check.
     */
    fun getCLUserDocReference(activity: ScreenBase?, listId: String?, showProgress: Boolean, callback: CLUSerCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return
        if (showProgress) {
            showProgressDialog(activity)
        }

        val docUserCLRef: DocumentReference = FirestoreUtil.getCLUserDocReferrence(listId, getUserId())
        docUserCLRef.get().addOnCompleteListener { task ->
            if (showProgress) {
                cancelProgressDialog()
            }
            if (task.isSuccessful && task.result.exists()) {
                val clUser: CLUser? = try {
                    task.result.toObject(CLUser::class.java)
                } catch (ex: Exception) {
                    null
                }
                callback?.onSuccess(clUser)
            } else {
                callback?.onFailure()
            }
        }
    }

    /**
     * Reads the list document; when it exists, one batch moves the list's favorite_users_count and
     * the user's favourite count by +1 or -1 and merges the user's list record with the new
     * is_favorite value. A failed read calls onFailure; a missing list commits an empty batch and
     * still reports success.
     */
    fun updateUserFavStatusToCustomList(activity: ScreenBase?, listId: String?, favStatus: Boolean, callback: SuccessFailureCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return
        if (callback != null) {
            showProgressDialog(activity)
        }

        val task: Task<DocumentSnapshot> = FirestoreUtil.getCLDocRef(listId).get()
        task.addOnCompleteListener { taskClDocRef ->
            if (!taskClDocRef.isSuccessful) {
                if (activity != null && activity.isActivityClosed) return@addOnCompleteListener
                cancelProgressDialog()
                callback?.onFailure()
                return@addOnCompleteListener
            }
            val writeBatch: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
            val clUserDocRef: DocumentReference
            var userDataRef: DocumentReference? = null
            if (taskClDocRef.isSuccessful && taskClDocRef.result.exists()) {
                writeBatch.update(taskClDocRef.result.reference, FAV_USERS_COUNT, FieldValue.increment(if (favStatus) 1L else -1L))

                clUserDocRef = FirestoreUtil.getUserCLRef(userId)
                        .document(listId)
                // These fields are merged into the user's list record, so vote or flag fields
                // already on it are kept; is_author is set to false.
                val imageData: MutableMap<String, Any?> = hashMapOf()
                imageData[LIST_ID] = listId
                imageData[ADDED] = FieldValue.serverTimestamp()
                imageData[IS_AUTHOR] = false
                imageData[IS_FAVORITE] = favStatus
                writeBatch.set(clUserDocRef, imageData, SetOptions.merge())

                userDataRef = FirestoreUtil.getUsersDocRef(userId)
                writeBatch.update(userDataRef, FAV_CUSTOM_LIST_COUNT, FieldValue.increment(if (favStatus) 1L else -1L))
            }
            writeBatch.commit().addOnCompleteListener {
                if (activity != null && activity.isActivityClosed) return@addOnCompleteListener
                cancelProgressDialog()
                callback?.onSuccess()
            }
            // The counts are re-read only when favouriting; after unfavouriting, the cached
            // favourite count keeps its previous value.
            if (favStatus && userDataRef != null) {
                addListenerForUserDoc(userDataRef)
            }
        }
    }

    /**
     * Queries lists by their list_id field rather than by document id; there is no user-id check,
     * and the dialog is shown whenever an activity is given.
     */
    fun getCustomListFromListId(activity: ScreenBase?, listId: String?, callback: customListFetchCallBack?) {
        showProgressDialog(activity)
        FirestoreUtil.getCustomListRef().whereEqualTo(LIST_ID, listId).get()
                .addOnSuccessListener { documentSnapshots ->
                    cancelProgressDialog()
                    var customList: CustomList? = null
                    // When several documents match, the last one that maps wins; none mapping
                    // gives onFailure.
                    for (snapshot in documentSnapshots) {
                        try {
                            customList = snapshot.toObject(CustomList::class.java)
                        } catch (ex: Exception) {
                        }
                    }
                    customList?.let {
                        callback?.onSuccess(it)
                    } ?: callback?.onFailure()
                }.addOnFailureListener {
                    cancelProgressDialog()
                    callback?.onFailure()
                }
    }

    /**
     * The userId parameter is the list's author id and shadows the field; isAuthor compares it
     * with the signed-in user.
     */
    fun checkListAndRemove(activity: ScreenBase?, listId: String?, userId: String?, callback: SuccessFailureCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return
        // The author removes their record through removeCustomList; anyone else has the list
        // unfavourited instead.
        if (isAuthor(userId)) {
            removeCustomList(activity, listId, callback)
        } else {
            updateUserFavStatusToCustomList(activity, listId, false, callback)
        }
    }

    /**
     * Starts one fetchListWithTag query per tag with an id; each query stores its result under its
     * own tag id when it returns, in no fixed order.
     */
    fun fetchCustomListsBasedOnTag() {
        if (!hasUserId()) return

        // With only one tag nothing is fetched; init always adds Popular and Recent, so this stops
        // only after setListTag has replaced the list.
        if (listTag.isEmpty() || listTag.size == 1) return

        for (tag in listTag.listIterator()) {
            if (tag.tagId != null) {
                fetchListWithTag(tag)
            }
        }
    }

    //perform firestore fetches based on certain tags
    fun fetchListWithTag(tagN: CLTag) {
        val tagId: String? = tagN.tagId
        if (tagId == null || tagId.isEmpty()) return

        // Recent gives public lists by modified time, newest first, up to 20; Popular gives public
        // lists by up-vote count, up to 10; any other id gives public lists with that tag_id by
        // up-vote count, up to 10. Each success replaces the tag's cached map; a failed query
        // leaves the old map in place.
        when (tagId) {
            TAG_RECENT ->
                FirestoreUtil.getCustomListRef()
                        .whereEqualTo(IS_PUBLIC, true)
                        .orderBy(MODIFIED, Query.Direction.DESCENDING)
                        .limit(RECENT_TAG_LIMIT)
                        .get()
                        .addOnSuccessListener { querySnapshot ->
                            val customListsAdded = LinkedHashMap<String, CLUserCustom>()
                            // Maps each document reference to its list id, so fetchUserDocs can
                            // attach the user's CLUser to the right cached entry later.
                            val list: HashMap<DocumentReference, String> = HashMap()

                            var customList: CustomList?
                            for (snapshot in querySnapshot) {
                                customList = try {
                                    snapshot.toObject(CustomList::class.java)
                                } catch (ex: Exception) {
                                    null
                                }
                                customList?.let {
                                    // Recent and Popular mix tags, so each entry's tag is looked
                                    // up from its own tag_id; the result is null when that tag is
                                    // not in listTag.
                                    customListsAdded[customList.listId] = CLUserCustom(customList, null, getTagFromTagId(customList.tagId))
                                    list[snapshot.reference] = customList.listId
                                }
                            }
                            // The user reads start before the map is cached, but they write into
                            // this same map object, so the cached entries gain their clUser as
                            // each read returns.
                            fetchUserDocs(customListsAdded, list)
                            customListsByTag[tagId] = customListsAdded
                        }
            TAG_POPULAR ->
                FirestoreUtil.getCustomListRef()
                        .whereEqualTo(IS_PUBLIC, true)
                        .orderBy(UP_VOTE_COUNT, Query.Direction.DESCENDING)
                        .limit(POPULAR_TAG_LIMIT)
                        .get()
                        .addOnSuccessListener { querySnapshot ->
                            val customListsAdded = LinkedHashMap<String, CLUserCustom>()
                            val list: HashMap<DocumentReference, String> = HashMap()

                            var customList: CustomList?
                            for (snapshot in querySnapshot) {
                                customList = try {
                                    snapshot.toObject(CustomList::class.java)
                                } catch (ex: Exception) {
                                    null
                                }
                                customList?.let {
                                    customListsAdded[customList.listId] = CLUserCustom(customList, null, getTagFromTagId(customList.tagId))
                                    list[snapshot.reference] = customList.listId
                                }
                            }
                            fetchUserDocs(customListsAdded, list)
                            customListsByTag[tagId] = customListsAdded
                        }
            else -> {
                FirestoreUtil.getCustomListRef()
                        .whereEqualTo(TAG_ID, tagId)
                        .whereEqualTo(IS_PUBLIC, true)
                        .orderBy(UP_VOTE_COUNT, Query.Direction.DESCENDING)
                        .limit(OTHER_TAG_LIMIT)
                        .get()
                        .addOnSuccessListener { querySnapshot ->
                            val customListsAdded = LinkedHashMap<String, CLUserCustom>()
                            val list: HashMap<DocumentReference, String> = HashMap()

                            var customList: CustomList?
                            for (snapshot in querySnapshot) {
                                customList = try {
                                    snapshot.toObject(CustomList::class.java)
                                } catch (e: Exception) {
                                    null
                                }
                                customList?.let {
                                    // Every result of this query has tagN's id, so tagN is used
                                    // directly.
                                    customListsAdded[customList.listId] = CLUserCustom(customList, null, tagN)
                                    list[snapshot.reference] = customList.listId
                                }
                            }
                            fetchUserDocs(customListsAdded, list)
                            customListsByTag[tagId] = customListsAdded
                        }
            }
        }
    }

    /**
     * For each list reference, reads users/<userId> under it, all in parallel; an existing
     * document sets clUser on the entry with that list id. There is no completion signal, so
     * readers of the cache may see clUser null until each read returns.
     */
    private fun fetchUserDocs(customListsAdded: HashMap<String, CLUserCustom>, list: HashMap<DocumentReference, String>?) {
        if (!hasUserId()) return

        if (list.isNullOrEmpty()) return

        for (item in list.keys.toList()) {
            // The literal "users" subcollection under each list document holds one entry per user
            // id.
            val userDoc: DocumentReference = item.collection("users").document(userId)
            userDoc.get().addOnCompleteListener { task ->
                if (task.isSuccessful && task.result.exists()) {
                    val clUser: CLUser? = try {
                        task.result.toObject(CLUser::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    // Missing documents and failed reads leave clUser as it was.
                    list[item]?.let { customListsAdded[it]?.clUser = clUser }
                }
            }
        }
    }

    /**
     * Refreshes the cached counts, then reads every tag document ordered by its order field,
     * appends each one that maps to listTag, reports the whole list, and starts the per-tag list
     * queries. Tags are appended after whatever listTag already holds, with no check for ones
     * already there. A failed read calls onFailure and starts no list queries.
     */
    fun fetchCustomListTag(customListTagListener: TagListFetchCallBack?) {
        if (!hasUserId()) return
        getUserMyListCount()

        FirestoreUtil.getCustomListTagsref()
                .orderBy(ORDER, Query.Direction.ASCENDING)
                .get()
                .addOnSuccessListener { documentSnapshots ->
                    var customListTag: CLTag?
                    for (snapshot in documentSnapshots) {
                        customListTag = try {
                            snapshot.toObject(CLTag::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                        customListTag?.let {
                            // Appends to the live list behind getListTag, after Popular and
                            // Recent.
                            getListTag().add(customListTag)
                        }
                    }
                    customListTagListener?.onSuccess(getListTag())
                    fetchCustomListsBasedOnTag()
                }.addOnFailureListener { customListTagListener?.onFailure() }
    }

    /**
     * Puts a newly added list at the front of the cached Recent map, but only when Recent is
     * cached, the list isn't in it yet, it was created after the current first entry, and it was
     * written by this user or has at least one phrase. Returns false only for an empty list id;
     * every other path returns true, whether or not the list was added.
     */
    private fun addToRecentTag(newList: CustomList?): Boolean {
        val listId = newList?.listId ?: ""
        if (listId.isEmpty()) return false

        if (customListsByTag.containsKey(TAG_RECENT)) {
            val recentList: LinkedHashMap<String, CLUserCustom>? = customListsByTag[TAG_RECENT]
            if (recentList != null && !recentList.containsKey(listId)) {
                val elements: List<CLUserCustom> = recentList.values.toList()
                // The first value is the newest entry, because the Recent query orders by modified
                // descending and later additions are placed in front.
                val oldList: CLUserCustom? = if (!ListUtils.isNullOrEmpty(elements)) {
                    elements[0]
                } else {
                    null
                }

                //check created first and see if its author is this user or phrase_count >= 1
                val canAdd = isCreatedAfter(oldList?.customLists, newList)
                        && (isAuthor(newList?.authorId) || (newList?.phraseCount ?: 0) > 0)
                // An empty Recent map has no first entry, so isCreatedAfter gets null and nothing
                // is added.
                if (canAdd) {
                    val customListsAdded = LinkedHashMap<String, CLUserCustom>()

                    // LinkedHashMap can't insert at the front, so a new map is built with the new
                    // entry first and the old entries copied after it in order; nothing is
                    // trimmed, so the map can grow past the query limit.
                    customListsAdded[listId] = CLUserCustom(newList, null, getTagFromTagId(newList?.tagId ?: ""))
                    for (item in customListsByTag[TAG_RECENT]?.entries ?: HashMap<String, CLUserCustom>().entries) {
                        customListsAdded[item.key] = item.value
                    }

                    customListsByTag[TAG_RECENT] = customListsAdded
                }
            }
        }
        return true
    }

    /**
     * return true if second custom list is created after first and first is not null
     */
    private fun isCreatedAfter(cl1: CustomList?, cl2: CustomList?): Boolean {
        val created1: Date? = cl1?.created
        val created2: Date? = cl2?.created
        if (created1 != null && created2 != null) {
            return created2.after(created1)
        }
        return false
    }

    /**
     * Removes customListId from hashmap
     */
    private fun removeCustomListFromTag(customListId: String?, tagId: String?): Boolean {
        // True only when the entry was present and removed; an unknown tag or id changes nothing
        // and returns false.
        if (customListId.isNullOrEmpty() || tagId.isNullOrEmpty()) return false

        if (customListsByTag.containsKey(tagId)) {
            val arrayList: LinkedHashMap<String, CLUserCustom>? = customListsByTag[tagId]
            if (arrayList != null && arrayList.containsKey(customListId)) {
                customListsByTag[tagId]?.remove(customListId)
                return true
            }
        }
        return false
    }

    /**
     * With no remote config bound the result defaults to true; with it bound, the flag's
     * configured value decides.
     */
    fun isNewCustomListCreateScreen(): Boolean {
        val remoteConfig: FirebaseRemoteConfig? =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) as? FirebaseRemoteConfig

        return (remoteConfig?.getBoolean("flag_create_new_custom_list_screen") ?: true)
    }

    //search through cuslomList as found in cloudfirestore array list
    private fun containsListId(listId: String?, newValue: ArrayList<CustomList>?): Boolean {
        // A null list or empty id gives false; entries with an empty listId never match.
        if (newValue == null || StringUtils.isNullOrEmpty(listId)) {
            return false
        }

        for (cl in newValue) {
            if (!StringUtils.isNullOrEmpty(cl.listId) && cl.listId == listId) {
                return true
            }
        }
        return false
    }

    //update tags for customList record from hash map refs
    internal fun updateCustomListInTag(customListId: String?, tagId: String?, data: CustomList?, user: CLUser?): Boolean {
        // Updates the cached entry in place: a non-null user replaces clUser and non-null data
        // replaces customLists. Returns true whenever the entry exists, even if both arguments are
        // null.
        if (customListId.isNullOrEmpty() || tagId.isNullOrEmpty()) return false

        if (customListsByTag.containsKey(tagId)) {
            val arrayList: LinkedHashMap<String, CLUserCustom>? = customListsByTag[tagId]
            if (arrayList != null && arrayList.containsKey(customListId)) {
                val customListsAdded = customListsByTag[tagId]
                val clUser: CLUserCustom? = customListsAdded?.get(customListId)

                if (user != null && clUser != null) {
                    clUser.clUser = user
                }
                if (data != null && clUser != null) {
                    clUser.customLists = data
                }
                return true
            }
        }
        return false
    }

    /**
     * Returns the ids of up to 100 of the user's list records, most recently added first, whatever
     * their is_author value; favourite, vote and flag writes all create records in that same
     * collection.
     */
    fun getCustomUserLists(callback: UserListIdCallback?) {
        if (!hasUserId()) return

        // Ordering by added leaves out records without that field; records created only by
        // updateFlagStatusToCustomList have no added field, so they are not returned.
        FirestoreUtil.getUserCLRef(getUserId())
                .orderBy(ADDED, Query.Direction.DESCENDING)
                .limit(100)
                .get()
                .addOnSuccessListener { documentSnapshots ->
                    val userCustomListsId: ArrayList<String> = ArrayList()
                    documentSnapshots?.forEach {
                        userCustomListsId.add(it.id)
                    }
                    callback?.onSuccess(userCustomListsId)
                }
                .addOnFailureListener { callback?.onFailure() }
    }


    /**
     * Firestore field names, tag ids and query limits used by the queries and writes above, plus
     * the remote-config and singleton helpers.
     */
    companion object {
        /**
         * updateFlagStatusToCustomList sets is_flagged on a list once its flagged user count
         * reaches this value.
         */
        const val MAX_FLAG_LIMIT = 10

        //cloudFirestore child element status
        const val CREATED = "created"
        const val MODIFIED = "modified"
        const val ADDED = "added"
        const val UP_VOTE = "up_vote"
        const val DOWN_VOTE = "down_vote"

        //user property
        const val FAV_CUSTOM_LIST_COUNT = "favorite_custom_list_count"
        const val OWNED_CUSTOM_LIST_COUNT = "owned_custom_list_count"
        const val FLAGGED_USERS_COUNT = "flagged_users_count"
        const val UP_VOTE_COUNT = "up_vote_count"
        const val DOWN_VOTE_COUNT = "down_vote_count"
        const val PHRASE_COUNT = "phrase_count"
        const val FAV_USERS_COUNT = "favorite_users_count"

        const val IS_AUTHOR = "is_author"
        const val IS_PUBLIC = "is_public"
        const val IS_FAVORITE = "is_favorite"
        const val IS_FLAGGED = "is_flagged"

        const val TAG_ID = "tag_id"
        const val ORDER = "order"

        const val LIST_ID = "list_id"
        const val USER_ID = "user_id"
        const val USER_NAME = "user_name"

        //tags id's
        const val TAG_RECENT = "tag_recent"
        /**
         * TAG_RECENT and TAG_POPULAR are handled specially in fetchListWithTag and in
         * addListener's removal path; the other tag ids are matched against tag_id and mapped to
         * string resources.
         */
        const val TAG_POPULAR = "tag_popular"
        const val TAG_ID_ENTERTAINMENT = "entertainment"
        const val TAG_ID_CULTURE = "culture"
        const val TAG_ID_FOOD = "food"
        const val TAG_ID_OTHER = "other"
        const val TAG_ID_TRAVEL = "travel"
        const val TAG_ID_RELATIONSHIPS = "relationships"
        const val TAG_ID_EXAMS = "exams"
        const val TAG_ID_BUSINESS = "business"
        const val TAG_ID_TOEIC = "toeic"

        /**
         * Query.limit takes a Long, hence the L suffix.
         */
        const val RECENT_TAG_LIMIT = 20L
        const val POPULAR_TAG_LIMIT = 10L
        const val OTHER_TAG_LIMIT = 10L

        const val POPULAR = "Popular"
        const val RECENT = "Recent"

        /**
         * Defaults to false when no remote config is bound; init does nothing unless this is true.
         */
        fun isCustomListEnabled(): Boolean {
            val remoteConfig: FirebaseRemoteConfig? =
                    GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) as? FirebaseRemoteConfig
            return (remoteConfig?.getBoolean("flag_custom_list") ?: false)
        }

        /**
         * The first call creates and binds the helper, which runs init; later calls return the
         * bound instance.
         */
        fun getFireStoreHelper(): CustomListFirestoreHelper {
            var helper =
                    GlobalContext.get(GlobalContext.FIRESTORE_HELPER) as? CustomListFirestoreHelper
            if (helper == null) {
                helper = CustomListFirestoreHelper()
                GlobalContext.bind(GlobalContext.FIRESTORE_HELPER, helper)
            }
            return helper
        }
    }

    /**
     * Reads the list's "phrases" subcollection, oldest created first; documents that fail to map
     * are skipped. A null listId returns without a callback, as does a closed screen when the read
     * completes.
     */
    fun getPhraseFromList(activity: ScreenBase?, listId: String?, callback: PhraseCallback?, showProgress: Boolean = false) {
        if (!hasUserId()) return
        if (listId == null) return
        if (showProgress) {
            showProgressDialog(activity)
        }

        val customListRef: DocumentReference = FirestoreUtil.getCustomListRef().document(listId)
        customListRef.collection("phrases")
                .orderBy("created", Query.Direction.ASCENDING)
                .get()
                .addOnCompleteListener { phraseTask ->

                    if (activity != null && activity.isActivityClosed) return@addOnCompleteListener

                    cancelProgressDialog()
                    if (phraseTask.isSuccessful) {
                        val phrases: MutableList<CLPhrase> = ArrayList()
                        for (snapshot in phraseTask.result) {
                            val phrase: CLPhrase? = try {
                                snapshot.toObject(CLPhrase::class.java)
                            } catch (e: Exception) {
                                null
                            }
                            if (phrase != null) {
                                phrases.add(phrase)
                            }
                        }

                        callback?.onSuccess(phrases)
                    } else {
                        cancelProgressDialog()
                        callback?.onFailure()
                    }
                }
    }

    /**
     * Returns a new ArrayList in cached order, or an empty one when the tag hasn't been fetched;
     * the CLUserCustom entries themselves are shared, so later clUser updates show through.
     */
    fun getCustomListFromTag(tagId: String?): ArrayList<CLUserCustom> {
        if (tagId.isNullOrEmpty()) return ArrayList()
        if (customListsByTag.containsKey(tagId)) {
            // The cached map keeps query order, so the copy lists entries in that order.
            return ArrayList(customListsByTag[tagId]?.values?.toList() ?: emptyList())
        }
        return ArrayList()
    }

    /**
     * Shortens a count with a suffix from c: floor(log10(value)) gives the number of digits minus
     * one, and dividing that by 3 picks the suffix index. For example, 1234 gives base 3,
     * magnitude 1, 1.234 and "1.2k"; 999 gives base 2 and "999". Fractions are dropped by toLong,
     * and null gives "null".
     */
    fun likeCountFormat(number: Number?): String {
        val c: CharArray = charArrayOf(' ', 'k', 'M', 'B', 'T', 'P', 'E')

        val value: Long? = number?.toLong()

        // For 0, log10 is negative infinity, which toInt turns into Int.MIN_VALUE, so 0 takes the
        // plain branch and prints "0"; a negative value gives NaN, then 0, so -1500 prints
        // "-1,500".
        val base: Int? = if (value != null) Math.floor(Math.log10(value.toDouble())).toInt() else null
        return (if (base != null && value != null) {
            var magnitude: Int = base / 3
            try {
                // A Long never goes past 18 digits, so magnitude stays at 6 or below, within the
                // suffix array.
                if (base < 3 || magnitude >= c.size) {
                    val nf: NumberFormat = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.ROOT))
                    nf.format(value)
                } else {
                    val df = DecimalFormat("#0.0", DecimalFormatSymbols(Locale.ROOT))
                    var scaled: Double = value.toDouble() / Math.pow(10.0, magnitude.toDouble() * 3)
                    // Covers rounding up to the next unit: 999960 gives 999.96, which formats as
                    // "1000.0", so it moves to magnitude 2, giving 0.99996 and "1.0M".
                    if (df.format(scaled).toDouble() >= 1000.0 && magnitude + 1 < c.size) {
                        magnitude++
                        scaled /= 1000.0
                    }
                    String.format(
                            "%s%c",
                            df.format(scaled)
                            , c[magnitude]
                    )
                }
            } catch (nfe: NumberFormatException) {
                number.toString()
            }
        } else number.toString())
    }

    /**
     * Plain string equality; before sign-in userId is "", so an empty authorId also counts as a
     * match.
     */
    fun isAuthor(authorId: String?): Boolean {
        return userId == authorId
    }

    /**
     * Walks the snapshots one at a time by recursion, so results keep snapshot order. A phrase
     * already holding phonemes is added as is; otherwise its "results" subcollection is read and
     * attached, and the phrase is written back with those results before moving on. Documents that
     * fail to map are skipped. onSuccess gets the full list once itemNumber reaches the size.
     */
    fun fetchResultOfUserPhrase(itemNumber: Int,
                                snapshots: List<DocumentSnapshot>,
                                phraseResults: MutableList<UserCLModel>,
                                callback: PhraseResultsCallback?) {
        if (itemNumber < snapshots.size) {
            val clUserPhrassResults: MutableList<CLUserPhraseResult> = mutableListOf()

            val doc = snapshots[itemNumber]
            // A document that fails to map, or maps to null, skips straight to the next index.
            val clUserPhrase: CLUserPhrase = try {
                doc.toObject(CLUserPhrase::class.java)
            } catch (e: Exception) {
                null
            } ?: return fetchResultOfUserPhrase(itemNumber + 1, snapshots, phraseResults, callback)   //pass to next result

            // Phrases with stored phonemes take this path, so no results read is needed for them.
            if (!clUserPhrase.phonemes.isNullOrEmpty()) {
                phraseResults.add(UserCLModel(null, clUserPhrase))
                return fetchResultOfUserPhrase(itemNumber + 1, snapshots, phraseResults, callback)
            }

            // The next item is processed only inside this listener, so each results read finishes
            // before the next one starts.
            doc.reference.collection("results")
                    .get()
                    .addOnCompleteListener { phraseTask: Task<QuerySnapshot> ->
                        //base object
                        val basePhrase: CLUserPhrase = CLUserPhrase().also {
                            it.phrase = clUserPhrase.phrase
                            it.phraseId = clUserPhrase.phraseId
                            it.score = clUserPhrase.score
                        }

                        if (phraseTask.isSuccessful && !phraseTask.result.isEmpty) {

                            phraseTask.result.documents.forEach {
                                val clUserPhraseResult: CLUserPhraseResult? = try {
                                    it.toObject(CLUserPhraseResult::class.java)
                                } catch (ex: Exception) {
                                    null
                                }
                                if (clUserPhraseResult != null) {
                                    clUserPhrassResults.add(clUserPhraseResult)
                                }
                            }

                            if (clUserPhrassResults.isNotEmpty()) {
                                val write: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
                                //append these results to this clUser error correction
                                basePhrase.phonemes = clUserPhrassResults
                                // set without merge replaces the whole phrase document with the
                                // copied phrase, id and score plus the results as phonemes; later
                                // calls then take the stored-phonemes path.
                                write.set(doc.reference, basePhrase)
                                write.commit()
                            }
                        }
                        // Added even when the results read failed or was empty, in which case the
                        // entry has no phonemes.
                        phraseResults.add(UserCLModel(null, basePhrase))
                        fetchResultOfUserPhrase(itemNumber + 1, snapshots, phraseResults, callback) }
        } else {
            callback?.onSuccess(phraseResults)
        }
    }

    /**
     * Shows the dialog when asked, reads the list's phrases oldest created first, and passes the
     * result, this helper and the arguments to PhraseWithUserResultsCompleteListener.
     */
    fun getPhraseWithUserResults(activity: ScreenBase,
                                 isNewCreate: Boolean?,
                                 listId: String?,
                                 showProgress: Boolean,
                                 callback: PhraseResultsCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return

        if (showProgress) {
            showProgressDialog(activity)
        }

        FirestoreUtil.getCLPhraseRef(listId)
                .orderBy(CREATED, Query.Direction.ASCENDING)
                .get()
                .addOnCompleteListener(PhraseWithUserResultsCompleteListener(this, isNewCreate, activity, callback, listId))
    }

    /**
     * First entry whose clUserPhrase has this phraseId; null for an empty id, an empty list, or no
     * match.
     */
    fun fromPhraseID(phraseId: String?, phraseResults: MutableList<UserCLModel>): UserCLModel? {
        if (phraseId.isNullOrEmpty() || phraseResults.isNullOrEmpty()) return null

        phraseResults.forEach {
            val user: UserCLModel = it
            if (user.clUserPhrase != null && user.clUserPhrase?.phraseId == phraseId) {
                return user
            }
        }
        return null
    }

    /**
     * Stores one phrase's score and results under the user's entry for the list; when that entry
     * doesn't exist yet, the same batch creates it with user_id and user_name. A failed read
     * writes nothing, and there is no callback.
     */
    fun addResultsToPhrases(listId: String?, phraseId: String?, phrase: String?, score: Int, results: List<CLUserPhraseResult>) {
        if (!hasUserId() || listId.isNullOrEmpty() || phraseId.isNullOrEmpty() || phrase.isNullOrEmpty()) return

        FirestoreUtil.getCLUserDocReferrence(listId, userId).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val write: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
                // Both branches end at a phrase document under the user's entry, whether the entry
                // exists or is created in this batch.
                val phraseDocRef: DocumentReference = if (task.result.exists()) {
                    FirestoreUtil.getCLUserPhraseCollectionReference(listId, getUserId()).document(phraseId)
                } else {
                    //first result of this user for the list: create the user record
                    val clUserDocRef: DocumentReference = FirestoreUtil.getCLUserCollectionReferrence(listId)
                            .document(getUserId())
                    // Set without merge, so a user entry created here holds only these two fields.
                    write.set(clUserDocRef, hashMapOf(USER_ID to getUserId(), USER_NAME to getUserName()))
                    clUserDocRef.collection("phrases").document(phraseId)
                }
                write.set(phraseDocRef, CLUserPhrase(phraseId, phrase, score, results as MutableList<CLUserPhraseResult>))
                write.commit()
            }
        }
    }

    /**
     * Reads the list and then the user's entry for it, works out the new vote, and commits the
     * count changes and the user's vote state in one batch. onSuccess gets the list as it was read
     * before this commit, so its vote counts don't include this vote.
     */
    fun addVoteCount(activity: ScreenBase?, listId: String?, isUpVote: Boolean, showProgress: Boolean, callback: VoteCountCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return
        if (showProgress) {
            showProgressDialog(activity)
        }

        val customListDoc: DocumentReference = FirestoreUtil.getCLDocRef(listId)
        customListDoc.get().addOnCompleteListener { voteTask ->
            if (activity != null && activity.isActivityClosed) return@addOnCompleteListener
            if (!voteTask.isSuccessful || !voteTask.result.exists()) {
                if (showProgress) {
                    cancelProgressDialog()
                }
                callback?.onFailure()
                return@addOnCompleteListener
            }

            val customListDocumentRef: DocumentReference = voteTask.result.reference
            FirestoreUtil.getCLUserDocReferrence(listId, getUserId()).get().addOnCompleteListener { userTask ->
                if (activity != null && activity.isActivityClosed) return@addOnCompleteListener

                //previous vote of this user
                val oldUser: CLUser? = try {
                    // A missing entry maps to null, and a failed read is treated the same way, so
                    // neither previous vote counts as set.
                    if (userTask.isSuccessful) userTask.result.toObject(CLUser::class.java) else null
                } catch (e: Exception) {
                    null
                }
                val wasUpVote = oldUser?.upVote == true
                val wasDownVote = oldUser?.downVote == true

                // Tapping up toggles the up vote and clears any down vote; tapping down does the
                // same the other way. For example, a previous up vote followed by a down tap gives
                // up false and down true.
                val clUser = CLUser().also {
                    it.docId = listId
                    it.upVote = if (isUpVote) !wasUpVote else false
                    it.downVote = if (isUpVote) false else !wasDownVote
                }
                // Each count moves by new minus old, so the example above gives -1 on up votes and
                // +1 on down votes, and a repeated up tap gives -1 on up votes only.
                val upChange: Long = (if (clUser.upVote == true) 1L else 0L) - (if (wasUpVote) 1L else 0L)
                val downChange: Long = (if (clUser.downVote == true) 1L else 0L) - (if (wasDownVote) 1L else 0L)

                val writeBatch: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
                if (upChange != 0L) {
                    writeBatch.update(customListDocumentRef, UP_VOTE_COUNT, FieldValue.increment(upChange))
                }
                if (downChange != 0L) {
                    writeBatch.update(customListDocumentRef, DOWN_VOTE_COUNT, FieldValue.increment(downChange))
                }
                writeBatch.update(customListDocumentRef, MODIFIED, FieldValue.serverTimestamp())

                val userVoteRef: DocumentReference = FirestoreUtil.getUserCLRef(getUserId()).document(listId)
                val subLists: MutableMap<String, Any?> = hashMapOf()
                subLists[LIST_ID] = listId
                subLists[ADDED] = FieldValue.serverTimestamp()
                subLists[UP_VOTE] = clUser.upVote
                subLists[DOWN_VOTE] = clUser.downVote
                writeBatch.set(userVoteRef, subLists, SetOptions.merge())

                val userStatus: MutableMap<String, Any?> = hashMapOf()
                userStatus[USER_ID] = getUserId()
                userStatus[UP_VOTE] = clUser.upVote
                userStatus[DOWN_VOTE] = clUser.downVote
                writeBatch.set(FirestoreUtil.getCLUserDocReferrence(listId, getUserId()), userStatus, SetOptions.merge())

                writeBatch.commit().addOnCompleteListener { task ->
                    if (activity != null && activity.isActivityClosed) return@addOnCompleteListener
                    if (showProgress) {
                        cancelProgressDialog()
                    }
                    if (task.isSuccessful) {
                        // voteTask holds the snapshot read before the batch, not the updated
                        // document.
                        callback?.onSuccess(voteTask.result.toObject(CustomList::class.java), clUser)
                    } else {
                        callback?.onFailure()
                    }
                }
            }
        }
    }

    /**
     * Reads the list document; when it exists, writes every phrase in one batch with a server
     * created timestamp, then stamps modified and raises phrase_count by the number of phrases
     * passed. For example, 3 phrases raise the count by 3. A failed read or missing list calls
     * onFailure, and with a closed screen no callback is called.
     */
    fun addPhrasesToCustomList(activity: ScreenBase?, listId: String?, phrases: List<CLPhrase>, showProgress: Boolean, callback: SuccessFailureCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return
        if (showProgress) {
            showProgressDialog(activity)
        }

        val parentDocumentReference: DocumentReference = FirestoreUtil.getCustomListRef().document(listId)
        parentDocumentReference.get()
                .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                    override fun onComplete(task: Task<DocumentSnapshot>) {
                        if (task.isSuccessful && task.result.exists()) {
                            if (activity != null && activity.isActivityClosed) return

                            val parentDocumentReference: DocumentReference = task.result.reference
                            val write: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
                            for (list: CLPhrase in phrases) {
                                // document() only makes a reference with a new random id locally;
                                // nothing is written until the batch commits.
                                val documentId = if (StringUtils.isNullOrEmpty(list.phraseId)) {
                                    val userlistRef: CollectionReference = FirestoreUtil.getCLPhraseRef(listId)
                                    val phraseDocRef: DocumentReference = userlistRef.document()
                                    phraseDocRef.id
                                } else {
                                    list.phraseId ?: ""
                                }
                                // The caller's CLPhrase object is changed so it carries the id it
                                // was stored under.
                                list.phraseId = documentId

                                val userlistRef: CollectionReference = FirestoreUtil.getCLPhraseRef(listId)
                                val phraseDocRef: DocumentReference = userlistRef.document(documentId)
                                write.set(phraseDocRef, list)
                                // In the same batch, the update runs after the set, so created
                                // ends up as the server time.
                                write.update(phraseDocRef, CREATED, FieldValue.serverTimestamp())
                            }

                            write.commit().addOnCompleteListener(object : OnCompleteListener<Void?> {
                                override fun onComplete(task: Task<Void?>) {
                                    if (activity != null && activity.isActivityClosed) return
                                    cancelProgressDialog()
                                    if (task.isSuccessful) {
                                        // These two updates are sent separately after the batch
                                        // and not awaited; onSuccess doesn't wait for them.
                                        parentDocumentReference.update(MODIFIED, FieldValue.serverTimestamp())
                                        parentDocumentReference.update(PHRASE_COUNT, FieldValue.increment(phrases.size.toLong()))
                                        callback?.onSuccess()
                                    } else {
                                        callback?.onFailure()
                                    }
                                }
                            })
                        } else {
                            if (activity != null && activity.isActivityClosed) return

                            cancelProgressDialog()
                            callback?.onFailure()
                        }
                    }
                })
    }

    /**
     * Creates a list with a new auto id: the caller's object gets its listId, authorId and, when
     * known, authorName, and one batch writes the list with server created and modified times, the
     * user's is_author record, and a +1 on the owned count. The commit's result decides between
     * onSuccess and onFailure.
     */
    fun addCustomList(customList: CustomList?, callback: SuccessFailureCallback?) {
        if (!hasUserId() || customList == null) return

        val write: WriteBatch
        val customListDocumentRef: DocumentReference
        val documentId: String
        val userlistRef: CollectionReference

        write = FirestoreUtil.getFirestoreRef().batch()
        // The reference is only used to take a fresh auto id; writeCL then points at that same
        // path in the same collection.
        customListDocumentRef = FirestoreUtil.getCustomListRef().document()
        documentId = customListDocumentRef.id
        userlistRef = FirestoreUtil.getCustomListRef()

        val writeCL: DocumentReference = userlistRef.document(documentId)

        customList.listId = documentId
        customList.authorId = userId
        if (userName.isNotEmpty()) {
            customList.authorName = userName
        }
        write.set(writeCL, customList)
        write.update(writeCL, CREATED, FieldValue.serverTimestamp())
        write.update(writeCL, MODIFIED, FieldValue.serverTimestamp())

        //add to users collections for is_author as true
        val userListData: MutableMap<String, Any?> = hashMapOf()
        userListData[IS_AUTHOR] = true
        userListData[LIST_ID] = documentId
        userListData[ADDED] = FieldValue.serverTimestamp()
        val userDocRef: DocumentReference = FirestoreUtil.getUsersDocRef(getUserId())
        write.set(FirestoreUtil.getUserCLRef(getUserId()).document(documentId), userListData)
        // update needs the user document to exist; if it doesn't, the whole batch fails and
        // onFailure is called.
        write.update(userDocRef, OWNED_CUSTOM_LIST_COUNT, FieldValue.increment(1L))
        write
                .commit()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        callback?.onSuccess()
                    } else {
                        callback?.onFailure()
                    }
                }

        // The counts are re-read straight away, without waiting for the commit.
        addListenerForUserDoc(userDocRef)
    }

    /**
     * Listens to the whole custom list collection, tied to the activity so the listener is removed
     * when the activity stops. Only public lists affect the cache: additions go through
     * addToRecentTag and removals drop the list from its tag, Recent and Popular, with onUpdated
     * called when the cache may have changed.
     */
    fun addListener(activity: Activity?, callback: CustomListUpdateCallback?) {
        if (activity == null) return

        FirestoreUtil.getCustomListRef()
                .addSnapshotListener(activity, object : EventListener<QuerySnapshot?> {
                    override fun onEvent(documentSnapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        if (e != null) {
                            return
                        }
                        if (documentSnapshot == null) return

                        // The first snapshot reports every existing document as ADDED, so they all
                        // pass through addToRecentTag, which adds only those that meet its rules.
                        for (dc in documentSnapshot.getDocumentChanges()) {
                            var clListItem: CustomList? = null
                            try {
                                clListItem = dc!!.document?.toObject(CustomList::class.java)
                            } catch (ex: Exception) {
                            }
                            //only show public lists globally
                            clListItem?.let { listItem ->
                                if (listItem.isPublic) {
                                    // Modifications are ignored, so edited lists keep their cached
                                    // data until their tag is fetched again.
                                    when (dc.type) {
                                        DocumentChange.Type.ADDED -> {
                                            val addToRecent: Boolean = addToRecentTag(listItem)
                                            if (addToRecent) {
                                                callback?.onUpdated()
                                            }
                                        }
                                        // All three removals are attempted; onUpdated fires if any
                                        // of them found the list.
                                        DocumentChange.Type.REMOVED -> {
                                            val removeTag: Boolean = removeCustomListFromTag(listItem.listId, listItem.tagId)
                                            val recentRemove: Boolean = removeCustomListFromTag(listItem.listId, TAG_RECENT)
                                            val popularRemove: Boolean = removeCustomListFromTag(listItem.listId, TAG_POPULAR)
                                            if (recentRemove || removeTag || popularRemove) {
                                                callback?.onUpdated()
                                            }
                                        }
                                        DocumentChange.Type.MODIFIED -> {
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
    }

    private fun hasUserId(): Boolean {
        return userId.isNotEmpty()
    }

    /**
     * A null activity still dismisses the current dialog but shows no new one.
     */
    fun showProgressDialog(activity: ScreenBase?) {
        cancelProgressDialog()

        activity?.let {
            progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.loading))
            progressDialog?.show()
        }
    }

    /**
     * Dismisses only a dialog that is showing; the reference is kept, so calling this again does
     * nothing more.
     */
    fun cancelProgressDialog() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * Reads the user's flag entry, then the list, and in one batch moves flagged_users_count, sets
     * is_flagged on the list, and merges the user's flag into the list's user entry and the user's
     * own list record. When the list is missing or its read fails, an empty batch commits and
     * onSuccess reports isFlagged true.
     */
    fun updateFlagStatusToCustomList(activity: ScreenBase?, listId: String?, flagStatus: Boolean, callback: CustomListUserCallback?) {
        if (!hasUserId() || listId.isNullOrEmpty()) return

        if (callback != null) {
            showProgressDialog(activity)
        }

        // The user's own flag record is read first, so the count moves only when this user's flag
        // changes.
        val userFlagTask: Task<DocumentSnapshot> = FirestoreUtil.getCLUserDocReferrence(listId, getUserId()).get()
        // continueWithTask starts the list read however the first read ended; userFlagTask is
        // checked directly below.
        val customListTaskSnapShot: Task<DocumentSnapshot> = userFlagTask.continueWithTask { FirestoreUtil.getCLDocRef(listId).get() }
        customListTaskSnapShot.addOnCompleteListener { flagTask ->
            val write: WriteBatch = FirestoreUtil.getFirestoreRef().batch()
            val customListDocumentRef: DocumentReference
            val clUser: CLUser
            if (flagTask.isSuccessful && flagTask.result.exists()) {
                customListDocumentRef = flagTask.result.reference

                val flaggedCount: Long = flagTask.result.data?.get(FLAGGED_USERS_COUNT) as? Long ?: 0L
                // When the user's record can't be read, the flag counts as a change.
                val wasFlagged: Boolean = if (userFlagTask.isSuccessful) userFlagTask.result.data?.get(IS_FLAGGED) == true else !flagStatus
                // Repeating the current state gives a step of 0, but is_flagged and modified are
                // still rewritten. Unflagging at a stored count of 0 gives -1, clamped to 0 here,
                // so is_flagged becomes false.
                val step: Long = if (flagStatus == wasFlagged) 0L else if (flagStatus) 1L else -1L
                // The stored count moves by a server increment, so flags sent at the same moment all
                // count; is_flagged is worked out from the value just read. For example, 9 flags plus
                // this one gives 10.
                val revisedCount: Long = Math.max(flaggedCount + step, 0L)

                clUser = CLUser().also {
                    it.docId = listId
                    it.isFlagged = flagStatus
                }
                write.update(customListDocumentRef, FLAGGED_USERS_COUNT, FieldValue.increment(step), IS_FLAGGED, revisedCount >= MAX_FLAG_LIMIT, MODIFIED, FieldValue.serverTimestamp())

                //associate the flag with the user's records
                val userStatus: MutableMap<String, Any?> = hashMapOf()
                userStatus[USER_ID] = getUserId()
                userStatus[IS_FLAGGED] = flagStatus
                userStatus[ADDED] = FieldValue.serverTimestamp()

                val flags: MutableMap<String, Any?> = hashMapOf()
                flags[LIST_ID] = listId
                flags[IS_FLAGGED] = flagStatus
                write.set(customListDocumentRef.collection("users").document(getUserId()), userStatus, SetOptions.merge())
                write.set(FirestoreUtil.getUserCLRef(getUserId()).document(listId), flags, SetOptions.merge())
            } else {
                //cant create for this user -- user blocked
                clUser = CLUser().also {
                    it.docId = listId
                    it.isFlagged = true
                }
            }
            // With a closed screen the callback is not called; otherwise the commit's result picks
            // onSuccess or onFailure.
            write.commit().addOnCompleteListener(object : OnCompleteListener<Void?> {
                override fun onComplete(task: Task<Void?>) {
                    if (activity != null && activity.isActivityClosed) return
                    cancelProgressDialog()
                    if (task.isSuccessful) {
                        callback?.onSuccess(clUser)
                    } else {
                        callback?.onFailure()
                    }
                }
            })
        }
    }

    //-------------------------------------------------------------------------
    //  |  CALLBACK INTERFACES
    //-------------------------------------------------------------------------

    interface customListFetchCallBack {
        /**
         * getCustomListFromListId calls onSuccess only with a mapped, non-null list.
         */
        fun onSuccess(cl: CustomList?)
        fun onFailure()
    }

    /**
     * addListener calls this after a public list is added or removed and the cache may have
     * changed.
     */
    interface CustomListUpdateCallback {
        fun onUpdated()
    }

    /**
     * getCLUserDocReference passes null to onSuccess when the entry exists but fails to map.
     */
    interface CLUSerCallback {
        fun onSuccess(clUser: CLUser?)
        fun onFailure()
    }

    /**
     * updateFlagStatusToCustomList reports success through onSuccess with the CLUser it built.
     */
    interface CustomListUserCallback : SuccessFailureCallback {
        fun onSuccess(clUser: CLUser?)
    }

    /**
     * Used with addPhrasesToCustomList; its plain success reports no phrase list.
     */
    interface CustomListPhrasesCallback : SuccessFailureCallback {
        /**
         * Phrase-list form of success; the plain onSuccess below forwards null to it.
         */
        fun onSuccess(clPhrases: List<CLPhrase>?)

        override fun onSuccess() {
            onSuccess(null)
        }
    }

    /**
     * startFetching and getAllPhrases report through onCompleted; a null list there means the
     * screen had closed.
     */
    interface UserCustomListCallback {
        fun onCompleted(list: ArrayList<CustomList>?)
        fun onSuccess(customListObject: CustomList?)
        fun onFailure()
    }

    /**
     * fetchCustomListTag passes the whole live tag list, built-in tags included.
     */
    interface TagListFetchCallBack {
        fun onSuccess(tagList: List<CLTag>?)
        fun onFailure()
    }

    /**
     * getPhraseFromList passes the phrases that mapped, oldest created first.
     */
    interface PhraseCallback {
        fun onSuccess(listPhrase: List<CLPhrase>?)
        fun onFailure()
    }

    /**
     * addVoteCount passes the list as read before the vote and the CLUser with the new vote state.
     */
    interface VoteCountCallback {
        fun onSuccess(cl: CustomList?, clUser: CLUser?)
        fun onFailure()
    }

    /**
     * fetchResultOfUserPhrase passes one entry per mapped phrase document, in snapshot order.
     */
    interface PhraseResultsCallback {
        fun onSuccess(phraseResults: MutableList<UserCLModel>)
        fun onFailure()
    }

    /**
     * getCustomUserLists passes the record ids, most recently added first.
     */
    interface UserListIdCallback {
        fun onSuccess(list: ArrayList<String>)
        fun onFailure()
    }
}
