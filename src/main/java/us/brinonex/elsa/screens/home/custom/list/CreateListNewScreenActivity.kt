/*
 * Runs the screen where a user builds a new custom list: a name, a category picked from a wheel
 * popup, a public or private switch, and phrases that reach updateListView from the search
 * fragment or from a phrase bound in GlobalContext. Each added phrase goes into two lists in the
 * same order: userCustomList feeds the RecyclerView adapter, and clPhraseList is what gets
 * uploaded. Finish calls saveList, which fills userCreatedCustomList through addListName and
 * addTagId. It then calls initCustomList, which uploads the list; only after that succeeds does
 * addPhrases upload the phrases under the new list ID. At the end the screen either returns a
 * result to its caller or opens UserListScreenActivity, depending on the is.from.game.screen
 * extra.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aigestudio.wheelpicker.WheelPicker

import java.util.regex.Pattern

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.firestore.model.CLTag
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils

class CreateListNewScreenActivity : ScreenBase() {
    /**
     * Set in onCreate from getFirestoreHelper; every upload, tag lookup and tag fetch goes through
     * this reference, and each of those calls is skipped when it is null.
     */
    private var firestoreHelper: CustomListFirestoreHelper? = null
    private var tvSelectCategory: TextView? = null
    private var privacySwitch: SwitchCompat? = null
    private var tvAddPhrasesButton: TextView? = null
    private var containerLayout : RelativeLayout? = null
    private var rvPhraseList:RecyclerView? = null
    private var tvFinish:TextView? = null
    private var ivBack:ImageView? = null
    private var llAddPhrase = null as LinearLayout?
    private var tvPhrases:TextView?=null
    /**
     * Category tags taken from the helper's listTag. The first two entries are dropped both in
     * onCreate and after a fetch, so the popup and the name-to-ID lookup both work on the trimmed
     * list.
     */
    var tags: MutableList<CLTag>?  = mutableListOf()
    /**
     * Built lazily by whichever of addListName or addTagId runs first, and completed by the other.
     * saveList runs both before the upload.
     */
    var userCreatedCustomList: CustomList? = null
        private set
    private var customListPhrase : CLPhrase? = null
    private var listNameEdit: EditText? = null
    private var warningBox: View? = null
    private var warningText: TextView? = null
    private var fromGameScreen = false
    /**
     * The same object as userCreatedCustomList at upload time. It is set back to null when the
     * list upload fails, and addPhrases then returns without doing anything.
     */
    private var createdList:CustomList? = null
    private var listName: String = ""
    /**
     * An empty string means no category has been chosen yet. isFormValid and the Finish click both
     * require it to be non-empty.
     */
    private var tagId: String = ""
    /**
     * One fragment instance, added into rl_container by showAddPhrasesFragment and removed again
     * by onBackPressed or updateListView.
     */
    var addSearchFragment = AddSearchPhraseFragment()
    /**
     * Parallel to clPhraseList: each add and each trash removal touches both lists at the same
     * index, so they must keep the same order and size.
     */
    private var userCustomList: MutableList<UserCLModel> = mutableListOf()
    private var clPhraseList:MutableList<CLPhrase> = mutableListOf()
    private var phrasesAdapter: NewPhrasesListAdapter? = null
    private var soundPlayer: SoundPlayer? = null


    /**
     * Maps a displayed, localised tag name back to its tag ID by resolving each tag's resource
     * name and comparing the text exactly. An empty tag list or no match gives an empty string, so
     * tagId stays empty and the form stays invalid.
     */
    private fun findTagIdByName(tagName: String): String? {
        if (tags.isNullOrEmpty()) return ""

        for (tag in tags!!) {
            val resourceTagName = tag.tagId?.let { tagId ->
                firestoreHelper?.getResourceStringTagName(this, tagId, tag.tagName)
            }

            // The first tag whose resolved name equals the text wins, so two tags that resolve to
            // the same text always map to the earlier one.
            if (resourceTagName != null && resourceTagName == tagName) {
                return tag.tagId
            }
        }
        return ""
    }

    /**
     * Shows a full-screen wheel of tag names that can only be closed with its own buttons. OK
     * stores the matching tag ID in tagId and shows the name in the category field; Cancel puts
     * back the name of the tag that is already stored.
     */
    private fun showTagPopup(tagsList: List<String?>) {
        val dialog = Dialog(this)
        // Stays empty until the wheel reports a scroll. If the user presses OK without scrolling,
        // the first entry of the wheel data is used.
        var selectedItem = ""
        dialog.setContentView(R.layout.tag_popup_spinner)
        val wheelView = dialog.findViewById<WheelPicker>(R.id.wheel_view)
        val cancel = dialog.findViewById<TextView>(R.id.tv_cancel)
        val okay = dialog.findViewById<TextView>(R.id.tv_ok)
        wheelView.data = tagsList
        okay.setOnClickListener {
            // Example: the user opens the popup and taps OK at once, so selectedItem is "" and the
            // wheel's first name is chosen and looked up.
            val selectedTag = if (selectedItem.isNotEmpty()) selectedItem else wheelView.data[0].toString()
            tagId = findTagIdByName(selectedTag).toString()
            tvSelectCategory?.text = if (selectedItem.isNotEmpty()) selectedItem else wheelView.data[0].toString()
            if (!StringUtils.isNullOrEmpty(tvSelectCategory?.text.toString())) {
                trackButtonPressedEvents("Category Input")
            }
            updateFinishButtonColor()
            dialog.cancel()
        }
        cancel.setOnClickListener {
            // If no tag matches the stored tagId, for example when nothing was ever picked, the
            // category text is left as it is.
            tags?.firstOrNull { it.tagId == tagId }?.let { tag ->
                firestoreHelper?.getResourceStringTagName(this, tagId, tag.tagName)?.let { tvSelectCategory?.text = it }
            }
            dialog.cancel()
        }
        wheelView.setOnItemSelectedListener(object : WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                selectedItem = data as String
            }
        })
        // Touching outside the popup does not close it; only the two buttons do.
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.getWindow()
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setBackgroundDrawable(
                ColorDrawable(ContextCompat.getColor(this, R.color.custom_list_popup_dim_transparent))
            )
        }
        dialog.show()
    }

    /**
     * Newlines are turned into spaces before trimming. For example, "Trip\nWords " becomes "Trip
     * Words". The result is written to listName and to the list object's name, creating the list
     * object if it does not exist yet.
     */
    fun addListName() {
        val name = listNameEdit?.text.toString().replace("[\n]".toRegex(), " ").trim()
        listName = name
        if (userCreatedCustomList == null)
            // The new list is created with an empty tag and as private. addTagId, which saveList
            // calls right after, overwrites both values.
            userCreatedCustomList = CustomList("", null, null, listName,
                "", "", "",
                0, 0, 0, 0, false, 0
            )
        else {
            userCreatedCustomList?.name = listName
        }
    }

    /**
     * Sends analytics only when a tracker is bound in GlobalContext. Parameters are taken from
     * createdList, and empty names, categories and IDs are left out instead of being sent as
     * blanks.
     */
    private fun trackAnalyticsEvent(event: AnalyticsEvent) {
        val tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) as AnalyticsTracker?
        if (tracker == null) return
        when(event){
            AnalyticsEvent.CUSTOM_LIST_NEW_LIST_CREATED ->{
                val map: MutableMap<String, Any?> = java.util.HashMap()
                createdList?.name?.let { if (it.isNotEmpty()) map["List Name"] = it }
                firestoreHelper?.getTagName(createdList?.tagId)?.let { if (it.isNotEmpty()) map["Category"] = it }
                // A missing createdList, or a null isPublic, is reported as Private.
                map["Status"] = if (createdList?.isPublic == true) "Public" else "Private"
                tracker.recordEventWithParams(
                    AnalyticsEvent.CUSTOM_LIST_NEW_LIST_CREATED,
                    map
                )
            }

            AnalyticsEvent.CUSTOM_LIST_STUDY_SET_BUTTON_PRESSED ->{
                val map: MutableMap<String, Any?> = java.util.HashMap()
                createdList?.name?.let { if (it.isNotEmpty()) map["List Name"] = it }
                firestoreHelper?.getTagName(createdList?.tagId)?.let { if (it.isNotEmpty()) map["Category"] = it }
                createdList?.listId?.let { if (it.isNotEmpty()) map["List ID"] = it }
                createdList?.authorId?.let { if (it.isNotEmpty()) map["User ID"] = it }
                map["Status"] = if (createdList?.isPublic == true) "Public" else "Private"
                map["Is Author"] = true
                map["Total Phrases"] = userCustomList.size - 1
                tracker.recordEventWithParams(
                    AnalyticsEvent.CUSTOM_LIST_STUDY_SET_BUTTON_PRESSED,
                    map
                )
            }
            else ->{}
        }
    }

    /**
     * Checks run in order: empty or blank, then shorter than 3 characters, then any character from
     * the special-character class. Only the first failure is reported. Example: "ab" fails on
     * length, and "My list!" fails on the "!". The warning is shown only when shouldShowWarning is
     * true.
     */
    private fun isValidListName(listNameText: String, shouldShowWarning: Boolean): Boolean {
        val regex : Pattern = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!]")

        if (listNameText.isEmpty() || listNameText.isBlank()) {
            if (shouldShowWarning) {
                showWarning("Enter a name for the list.")
            }
            return false
        }
        if (listNameText.length < 3) {
            if (shouldShowWarning) {
                showWarning("Please choose a name that is at least 3 characters long.")
            }
            return false
        }
        if (regex.matcher(listNameText).find()) {
            if (shouldShowWarning) {
                showWarning("Please remove special characters.")
            }
            return false
        }

        return true
    }

    /**
     * Shows the container and adds the search fragment into it on the back stack. onBackPressed
     * checks this container's visibility to decide whether back should close the fragment or leave
     * the screen.
     */
    private fun showAddPhrasesFragment() {
        containerLayout?.visibility = View.VISIBLE
        supportFragmentManager.beginTransaction().apply {
            add(R.id.rl_container, addSearchFragment,"")
                .addToBackStack("")
            commit()
        }
    }

    /**
     * Shows the message box and switches the name field to its warning background. hideWarning
     * undoes both.
     */
    private fun showWarning(message: String) {
        warningBox?.visibility = View.VISIBLE
        warningText?.text = message
        listNameEdit?.setBackgroundResource(R.drawable.custom_list_create_name_edit_text_warning_bg)
    }

    /**
     * Drives only the colour of the Finish text. It needs a non-blank name, a chosen tag and at
     * least one phrase, but it does not check the name's length or characters the way
     * isValidListName does.
     */
    private fun isFormValid(): Boolean {
        val listName = listNameEdit?.text.toString()
        return listName.trim().isNotEmpty() && tagId.isNotEmpty() && userCustomList.size>=1
    }

    /**
     * The order matters: the name and tag must be written into userCreatedCustomList before
     * initCustomList copies it into createdList and uploads it.
     */
    private fun saveList() {
        addListName()
        addTagId(tagId,privacySwitch?.isChecked == true)
        initCustomList()
    }

    private fun updateFinishButtonColor() {
        tvFinish?.setTextColor(
            ContextCompat.getColor(
                this,
                if (isFormValid()) R.color.custom_list_new_finish_enable_color else R.color.custom_list_new_finish_disable_color
            )
        )
    }

    /**
     * Each call also records a "Title Input" funnel event. The text watcher calls it on every
     * change while the name is valid, so one typed name can record several events.
     */
    private fun hideWarning() {
        trackButtonPressedEvents("Title Input")
        warningBox?.visibility = View.GONE
        listNameEdit?.setBackgroundResource(R.drawable.custom_list_edit_text_bg)
    }

    /**
     * Tags without an ID, or whose resource name resolves to null, are skipped. The returned names
     * can therefore be fewer than the tags.
     */
    private fun getTagNames(): List<String> {
        val tagNames: MutableList<String> = ArrayList()
        if (tags.isNullOrEmpty()) return tagNames

        for (tag in tags!!) {
            tag.tagId?.let { tagId ->
                firestoreHelper?.getResourceStringTagName(this, tagId, tag.tagName)?.let { tagNames.add(it) }
            }
        }
        return tagNames
    }

    /**
     * Overload used for retries and for the first upload after the list is created: with no dialog
     * passed, the helper is asked to show its own progress.
     */
    fun addPhrases(clPhrases: List<CLPhrase>) {
        addPhrases(clPhrases, null)
    }

    /**
     * Uploads the phrases under createdList's listId and returns early when there is no list ID.
     * On success it leaves the screen; on failure it offers a retry that calls this method again
     * without a dialog.
     */
    fun addPhrases(clPhrases: List<CLPhrase>, pd: CustomProgressDialog?) {
        val screen: CreateListNewScreenActivity = this

        val packId = createdList?.listId ?: return
        // The helper shows a progress dialog only when the caller has none showing. This avoids
        // two loading dialogs at once.
        val showPD = !(pd?.isShowing ?: false)
        firestoreHelper?.addPhrasesToCustomList(this, packId, clPhrases, showPD, object : SuccessFailureCallback {
            override fun onSuccess() {
                // Callbacks can arrive after the screen has closed; touching the UI or finishing
                // again is skipped in that case.
                if (screen.isActivityClosed()) return

                if (pd != null && pd.isShowing) {
                    pd.dismiss()
                }

                // The phrase IDs are cleared first, so in the game path they hold only the phrases
                // from this upload.
                createdList?.phraseIds?.clear()

                if (fromGameScreen) {
                    // Phrases with null or empty IDs are left out. Example: three phrases where
                    // one has an empty ID give phraseIds of size 2 and a phraseCount of 2.
                    for (clPhrase in clPhrases) {
                        if (!StringUtils.isNullOrEmpty(clPhrase.phraseId)) {
                            createdList?.phraseIds?.add(clPhrase.phraseId ?: "")
                        }
                    }
                    createdList?.phraseCount = createdList?.phraseIds?.size ?: 0
                    GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, createdList)
                    val intent = Intent()
                    screen.setResult(RESULT_OK, intent)
                    screen.finish()
                } else {
                    // The created list is handed to the next screen through GlobalContext, and the
                    // extra marks it as newly created.
                    GlobalContext.bind(GlobalContext.CUSTOM_LIST, createdList)
                    val intent = Intent(screen, UserListScreenActivity::class.java)
                    intent.putExtra("is.new.create.custom.list.screen", true)
                    screen.startActivity(intent)
                    screen.finish()
                }
            }

            override fun onFailure() {
                if (screen.isActivityClosed()) return

                if (pd != null && pd.isShowing) {
                    pd.dismiss()
                }
                AlertUtils.showYesNoDialog(screen, screen.getString(R.string.app_name), screen.getString(R.string.something_went_wrong), object : AlertUtils.YesNoCallBack {
                    override fun onYesButtonPress() {
                        addPhrases(clPhrases)
                    }

                    // Declining the retry closes the screen only when it was opened from the game
                    // screen; otherwise the user stays on the form.
                    override fun onNoButtonPress() {
                        if (fromGameScreen) {
                            screen.finish()
                        }
                    }
                })
            }
        })
    }

    /**
     * Sets the category and privacy on the list object, creating it if needed. When it is created
     * here, the name comes from the current listName field value.
     */
    fun addTagId(tagId: String, isPublic: Boolean) {
            if (userCreatedCustomList == null)
                userCreatedCustomList = CustomList("", null, null, listName,
            "", "", tagId,
                    0, 0, 0, 0, isPublic, 0
                )
            else {
                userCreatedCustomList?.tagId = tagId
                userCreatedCustomList?.isPublic = isPublic
            }
    }

    /**
     * Returns the shared helper instance from CustomListFirestoreHelper rather than creating a new
     * one.
     */
    fun getFirestoreHelper(): CustomListFirestoreHelper? {
        return CustomListFirestoreHelper.getFireStoreHelper()
    }
    override fun getScreenIdentifier(): String {
        return "Create List New Screen"
    }

    /**
     * Shows a loading dialog and uploads the list object. On success it records the creation event
     * and then uploads clPhraseList through addPhrases. On failure it clears createdList and asks
     * whether to retry this upload or close the screen.
     */
    fun initCustomList() {
        val screen: CreateListNewScreenActivity = this

        val progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.loading))
        progressDialog.show()
        // createdList and userCreatedCustomList point to the same object, so addPhrases can later
        // read the listId that the helper sets on it.
        createdList = userCreatedCustomList
        firestoreHelper?.addCustomList(createdList, object : SuccessFailureCallback {
            override fun onSuccess() {
                if (screen.isActivityClosed()) return

                if (progressDialog.isShowing) {
                    progressDialog.cancel()
                }
                trackAnalyticsEvent(AnalyticsEvent.CUSTOM_LIST_NEW_LIST_CREATED)
                addPhrases(clPhraseList)
            }

            override fun onFailure() {
                if (screen.isActivityClosed()) return

                if (progressDialog.isShowing) {
                    progressDialog.cancel()
                }
                // Clearing createdList makes any later addPhrases call return at once until a
                // retry of the list upload succeeds.
                createdList = null

                AlertUtils.showYesNoDialog(screen, getString(R.string.app_name), getString(R.string.something_went_wrong), object : AlertUtils.YesNoCallBack {
                    override fun onYesButtonPress() {
                        initCustomList()
                    }

                    override fun onNoButtonPress() {
                        screen.finish()
                    }
                })
            }
        })
    }

    /**
     * Back first closes the phrase search if it is open. Otherwise, with at least one phrase
     * added, it asks before discarding progress; with none it records the event and leaves.
     */
    override fun onBackPressed() {
         if (containerLayout?.visibility == View.VISIBLE) {
             supportFragmentManager.beginTransaction().apply {
                 remove(addSearchFragment)
                     .commit()
             }
             containerLayout?.visibility = View.GONE
        } else {
            // Any added phrase counts as progress here, even when the name or category is still
            // empty.
            if(userCustomList.size>=1)showProgressLossPopup()
            else {
                trackButtonPressedEvents("Back Button")
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_create_list_new_screen)

        // Opened from the game screen: success returns RESULT_OK to the caller instead of opening
        // the list screen, and deleting a phrase closes the screen.
        fromGameScreen = intent.getBooleanExtra("is.from.game.screen", false)
        soundPlayer = SoundPlayer(this)
        listNameEdit = findViewById<EditText?>(R.id.list_name_edittext)
        warningBox= findViewById(R.id.warning_box)
        warningText= findViewById(R.id.warning_text)
        tvSelectCategory=findViewById(R.id.tv_select_category)
        privacySwitch=findViewById(R.id.privacy_switch)
        tvAddPhrasesButton=findViewById(R.id.blue_add_phrases_button)
        llAddPhrase=findViewById(R.id.ll_add_phrase)
        containerLayout= findViewById(R.id.rl_container)
        containerLayout?.visibility= View.GONE
        rvPhraseList=findViewById(R.id.rv_phrase_list)
        tvPhrases=findViewById(R.id.tv_phrases)
        tvFinish= findViewById(R.id.tv_finish)
        ivBack= findViewById(R.id.iv_back)
        tvPhrases?.visibility = View.GONE
        rvPhraseList?.visibility = View.GONE
        // Finish does nothing while there are no phrases. With phrases, it shows the name warning
        // if needed and saves only when the name passes and a category is set.
        tvFinish?.setOnClickListener {
            if(userCustomList.size>=1){
                val listName = listNameEdit?.text.toString().trim()
                if (isValidListName(listName, true) && tagId.isNotEmpty()) {
                    saveList()
                }
            }
        }
        firestoreHelper = getFirestoreHelper()
        tags = firestoreHelper?.listTag?.toMutableList()
        // The same two removals happen again after a tag fetch, so both sources give the popup the
        // same shape of list.
        if ((tags?.size ?: 0) > 0) tags?.removeAt(0)
        if ((tags?.size ?: 0) > 0) tags?.removeAt(0)
        listNameEdit?.setTypeface(FontUtils.getSFPRODISPLAYTextBoldTypeFace(this))
        listNameEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(s: Editable?) {}

            // The Finish colour is refreshed on every change. The warning is hidden once the name
            // becomes valid, but it is never shown from here; only Done or Finish show it.
            override fun onTextChanged(charSequence: CharSequence?, s: Int, s1: Int, s2: Int) {
                updateFinishButtonColor()
                val text = listNameEdit?.text.toString().trim()
                if (isValidListName(text, false)) {
                    hideWarning()
                }
            }
        })
        listNameEdit?.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val listName = listNameEdit?.text.toString().trim()
                isValidListName(listName, true)
            }
            // Returning false lets the keyboard go on with its own handling of the action, such as
            // closing.
            false
        }
        // Uses the cached tags when there are any. Otherwise it needs a network connection, shows
        // a loading dialog and fetches the tags, and opens the popup only if the fetched list
        // still has entries after the first two are dropped.
        tvSelectCategory?.setOnClickListener {
            if (!tags.isNullOrEmpty()) {
                showTagPopup(getTagNames())
                return@setOnClickListener
            }
            if (!NetworkUtils.isNetworkAvailable(true)) {
                return@setOnClickListener
            }
            val dialog = AlertUtils.getCustomProgressDialog(this, this.getString(R.string.loading))
            if (!dialog.isShowing) {
                dialog.show()
            }
            firestoreHelper?.fetchCustomListTag(object : CustomListFirestoreHelper.TagListFetchCallBack {
                override fun onSuccess(clTagList: List<CLTag>?) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    // The helper's own progress dialog, if it opened one, is closed as well as
                    // this screen's dialog.
                    firestoreHelper?.cancelProgressDialog()

                    tags = firestoreHelper?.listTag?.toMutableList()
                    if ((tags?.size ?: 0) > 0) tags?.removeAt(0)
                    if ((tags?.size ?: 0) > 0) tags?.removeAt(0)
                    if (!tags.isNullOrEmpty()) {
                        showTagPopup(getTagNames())
                    }
                }

                // On failure the dialog is closed and the popup is not shown. The user can tap the
                // category field again to retry.
                override fun onFailure() {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            })
        }
        tvAddPhrasesButton?.setOnClickListener{
            trackButtonPressedEvents("Add Phrases Start")
            showAddPhrasesFragment()
        }
        ivBack?.setOnClickListener{
            onBackPressed()
        }
        // A phrase bound in GlobalContext is added right away when the screen comes from the game.
        // The add-phrase area is hidden, so this list starts with that phrase.
        customListPhrase = GlobalContext.get(GlobalContext.CUSTOM_LIST_PHRASE) as CLPhrase?
        if (fromGameScreen && customListPhrase != null && !StringUtils.isNullOrEmpty(customListPhrase!!.phraseId)) {
            llAddPhrase?.visibility = View.GONE
            updateListView(customListPhrase!!)
        }
    }

    /**
     * Clears the CUSTOM_LIST binding whenever this screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        GlobalContext.bind(GlobalContext.CUSTOM_LIST, null)
    }

    /**
     * A full-screen confirmation like the tag popup. Leave records "Quit Early" and finishes
     * without saving; Cancel only closes the dialog.
     */
    fun showProgressLossPopup() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.custom_list_progress_lose_layout)
        val cancel = dialog.findViewById<TextView>(R.id.tv_cancel)
        val leave=dialog.findViewById<TextView>(R.id.tv_leave)
        leave.setOnClickListener{
            dialog.cancel()
            trackButtonPressedEvents("Quit Early")
            finish()
        }
        cancel.setOnClickListener{
            dialog.cancel()
        }
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.getWindow()
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setBackgroundDrawable(
                ColorDrawable(ContextCompat.getColor(this, R.color.custom_list_popup_dim_transparent))
            )
        }
        dialog.show()
    }

    /**
     * Records one funnel event with the button label. Nothing is sent when no tracker is bound or
     * the label is empty.
     */
    fun trackButtonPressedEvents(buttonPressed: String){
        val tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) as AnalyticsTracker?
        if(tracker != null && !StringUtils.isNullOrEmpty(buttonPressed)) {
            val map: MutableMap<String, Any?> = java.util.HashMap()
            if(!StringUtils.isNullOrEmpty(buttonPressed)) {
                map["Button Pressed"] = buttonPressed
            }
            tracker.recordEventWithParams(
                AnalyticsEvent.CUSTOM_LIST_NEW_LIST_FUNNEL,
                map
            )
        }
    }

    /**
     * Closes the search fragment, shows the phrase list, and appends the phrase to both parallel
     * lists. A new adapter and layout manager are set on every call, so the whole list is redrawn
     * from userCustomList.
     */
    fun updateListView(clPhrase: CLPhrase) {
        supportFragmentManager.beginTransaction().apply {
            remove(addSearchFragment)
                .commit()
        }
        containerLayout?.visibility = View.GONE
        tvPhrases?.visibility = View.VISIBLE
        rvPhraseList?.visibility = View.VISIBLE
        val model = UserCLModel(clPhrase, null)
        userCustomList.add(model)
        clPhraseList.add(clPhrase)
        // The adapter holds this same list object, so its trash button removes items from the
        // activity's list directly.
        phrasesAdapter = NewPhrasesListAdapter(userCustomList)
        val layoutManager = LinearLayoutManager(this)
        rvPhraseList?.layoutManager = layoutManager
        rvPhraseList?.adapter = phrasesAdapter
        updateFinishButtonColor()
    }

    /**
     * Lists the phrases with a play button and a trash button. Removal uses the holder's live
     * position, because positions shift after earlier removals.
     */
    inner class NewPhrasesListAdapter(val userCustomList: MutableList<UserCLModel>) : RecyclerView.Adapter<NewPhrasesListAdapter.PhraseHolder>() {
        override fun getItemCount(): Int {
            return userCustomList.size
        }

        override fun getItemViewType(position: Int): Int {
            // Each size gives a different view type. Items are all inflated from the same layout
            // in onCreateViewHolder whatever the type.
            return userCustomList.size
        }

        override fun onBindViewHolder(holderPhrase: PhraseHolder, position: Int) {
            val model: UserCLModel = userCustomList.get(position)
            val clPhrase: CLPhrase? = model.clPhrase
            holderPhrase.phraseId = clPhrase?.phraseId
            // Plays the phrase audio from its URL through the screen's shared SoundPlayer.
            holderPhrase.audioButton?.setOnClickListener {
                soundPlayer?.playSound(
                    model.clPhrase?.audioUrl,
                    false,
                    null
                )
            }

            holderPhrase.phraseText?.text = clPhrase?.phrase
            holderPhrase.ivTrash?.setOnClickListener{
                //Removing the phrase on click of trash icon
                val pos = holderPhrase.adapterPosition
                userCustomList.removeAt(pos)
                notifyItemRemoved(pos)
                // Rebinds the rows after the removed one so that their views match the shifted
                // list.
                notifyItemRangeChanged(pos, userCustomList.size)
                // Removes by the same live adapterPosition as userCustomList; the two lists are
                // meant to stay in the same order.
                clPhraseList.removeAt(pos)
                // When the last phrase is removed, the list and its header are hidden, and
                // isFormValid then fails on the phrase count.
                if(userCustomList.size == 0){
                    tvPhrases?.visibility = View.GONE
                    rvPhraseList?.visibility = View.GONE
                }
                updateFinishButtonColor()
                // In the game flow, any phrase deletion closes the screen without saving or
                // setting a result.
                if(fromGameScreen)finish()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhraseHolder {
            val view = LayoutInflater.from(this@CreateListNewScreenActivity).inflate(R.layout.phrases_list_item_new_layout, parent, false)
            return PhraseHolder(view)
        }

        /**
         * Looks up the row's views once when the holder is created. onBindViewHolder then only
         * sets text, the phrase ID and click listeners.
         */
        inner class PhraseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val audioButton: ImageView?
            val phraseText: TextView?
            val ivTrash: ImageView?
            var phraseId: String? = null

            init {
                audioButton = itemView.findViewById<ImageView?>(R.id.audio_button)
                phraseText = itemView.findViewById<TextView?>(R.id.phrase_text)
                ivTrash = itemView.findViewById(R.id.delete_phrase)
            }
        }
    }

}
