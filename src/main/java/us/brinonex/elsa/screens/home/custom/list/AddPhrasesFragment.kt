/*
 * Lets a user fill a newly created custom phrase list: it registers the list through the host
 * activity's helper, looks up typed phrases on the speech server, previews each result with audio,
 * and adds chosen phrases to both the remote list and a RecyclerView. Control starts at
 * initCustomList, which must run before any add because addPhrases needs the list ID. From there
 * it goes through showSearchScreen and searchPhrase to fetchDictionary, whose callback builds a
 * CLPhrase in showSearchResult. The add button then calls addPhrases, whose success path passes
 * each phrase through the searchedPhrase field into updateListView. The userCustomList field and
 * the adapter share one list whose last row is a footer appended by the adapter, so every count
 * shown or tracked is the list size minus one. The practice screen receives that list through
 * GlobalContext before it is started.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Base64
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
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Response

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.client.ClientConfig
import us.brinonex.elsa.api.speech.server.model.post.QueryDictionaryBody
import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult
import us.brinonex.elsa.api.speech.server.model.receiver.Definition
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.firestore.model.CLUserPhraseResult
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.retrofit.RetrofitUtils
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.custom.list.PracticeCutomListScreen
import us.brinonex.elsa.screens.game.helper.FileDLHelper
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.home.custom.list.model.UserCLModel
import us.brinonex.elsa.screens.home.custom.list.utils.CLViewUtils
import us.brinonex.elsa.screens.share.ShareLinkGenerator
import us.brinonex.elsa.screens.utils.CommonActivityRequestCodes
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.user.UserProfile
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

// Fragment class for new phrases
class AddPhrasesFragment : Fragment() {
    /**
     * Taken from the host CreateListScreenActivity in onViewCreated; every remote create, add,
     * remove and vote call goes through it.
     */
    private var firestoreHelper: CustomListFirestoreHelper? = null
    private var progressDialog: CustomProgressDialog? = null
    /**
     * Counts dictionary attempts for the current search; searchPhrase resets it to 0, and each
     * fetchDictionary callback path stops retrying once it reaches 5.
     */
    private var retryCount: Int = 0
    private var addPhrasesLayout: LinearLayout? = null
    private var searchScreenLayout: LinearLayout? = null
    private var searchPhraseLayout: RelativeLayout? = null
    private var searchedPhraseText: TextView? = null
    private var audioButton: ImageView? = null
    private var addSearchedPhraseButton: ImageView? = null
    private var searchEditText: EditText? = null
    private var blueAddPhrasesButton: TextView? = null
    /**
     * Rows shown by the adapter, with the footer row last once the adapter exists; the same list
     * object is bound into GlobalContext for the practice screen.
     */
    private var userCustomList: MutableList<UserCLModel> = mutableListOf()
    private var phrasesList: RecyclerView? = null
    private var phrasesAdapter: PhrasesListAdapter? = null
    private var phraseScoreLayout: LinearLayout? = null
    private var phrasesCountText: TextView? = null
    private var emptyListLayout: LinearLayout? = null
    private var studyButton: TextView? = null
    /**
     * Set by showSearchResult and by addPhrases for each added phrase; updateListView reads it to
     * build the new row.
     */
    private var searchedPhrase: CLPhrase? = null
    private var soundPlayer: SoundPlayer? = null
    private var addPhrasesButton: LinearLayout? = null
    /**
     * Null until initCustomList takes it from the host activity, and reset to null if creating it
     * fails; addPhrases does nothing while it or its listId is null.
     */
    private var customList: CustomList? = null
    private var listNameText: TextView? = null
    private var authorNameText: TextView? = null
    private var tagIconView: ImageView? = null
    private var shareLayout: LinearLayout? = null
    private var downVoteButton: ImageView? = null
    private var likeButton: ImageView? = null
    private var upVoteCountText: TextView? = null
    /**
     * Filled only from a successful vote response; the like button sends the opposite of its
     * upVote, or true while it is null.
     */
    private var currentUser: CLUser? = null

    /**
     * View types returned by getItemViewType; the swipe helper also checks FOOTER_VIEW_TYPE to
     * keep the footer row from being swiped.
     */
    companion object {
        const val FOOTER_VIEW_TYPE: Int = 0
        const val NORMAL_VIEW_TYPE: Int = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.custom_list_phrases_screen_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // View is created and click listeners are defined
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host must be a CreateListScreenActivity, because the cast below and the
        // firestoreHelper lookup depend on it.
        super.onViewCreated(view, savedInstanceState)

        val createListScreenActivity = activity as CreateListScreenActivity
        firestoreHelper = createListScreenActivity.firestoreHelper

        // One player is shared by the search preview, the list rows and the info popup, so
        // onBackPressed can stop whatever is playing.
        soundPlayer = SoundPlayer(createListScreenActivity)

        addPhrasesLayout = view.findViewById(R.id.add_phrases_layout)
        blueAddPhrasesButton = view.findViewById(R.id.blue_add_phrases_button)
        var searchIconBgImg = view.findViewById<ImageView>(R.id.add_phrase_bg)
        searchIconBgImg.visibility = View.VISIBLE
        var marginLayout = view.findViewById<View>(R.id.margin_layout)
        marginLayout.visibility = View.VISIBLE

        phraseScoreLayout = view.findViewById(R.id.ll_phrase_score)
        phrasesCountText = view.findViewById(R.id.tv_phrases_count)
        phrasesList = view.findViewById(R.id.phrases_list)
        // The phrase list is a plain vertical list; the adapter is attached later, on the first
        // successful add.
        var layoutManager = LinearLayoutManager(activity)
        phrasesList?.setLayoutManager(layoutManager)
        emptyListLayout = view.findViewById(R.id.empty_list_layout)
        studyButton = view.findViewById(R.id.study_the_set_button)
        listNameText = view.findViewById(R.id.list_name)
        authorNameText = view.findViewById(R.id.author_name)
        tagIconView = view.findViewById(R.id.tag_icon)

        addPhrasesButton = view.findViewById(R.id.add_phrases_button)
        // Both the grey and the blue add buttons open the same search screen.
        addPhrasesButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSearchScreen()
            }
        })

        // Search views must be bound before any phrase is added, because showSearchResult and
        // showSearchScreen use the fields it sets.
        initSearchViews(view)

        blueAddPhrasesButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSearchScreen()
            }
        })
        likeButton = view.findViewById(R.id.up_vote_button)
        shareLayout = view.findViewById(R.id.ll_share)
        downVoteButton = view.findViewById(R.id.down_vote_button)
        upVoteCountText = view.findViewById(R.id.up_vote_count)
    }

    /**
     * Returns true when the back press was handled here. It stops audio, then either leaves the
     * search screen or, once the list has an ID, runs the empty-list exit check. It returns false
     * only when neither applies, so the caller can do its default handling.
     */
    fun onBackPressed(): Boolean {
        soundPlayer?.onStop()
        if(searchScreenLayout?.visibility == View.VISIBLE) {
            showAddPhrasesScreen()
            return true
        } else {
            if (customList?.listId?.isNotEmpty() == true) {
                handleEmptyListExit()
                return true
            }
        }
        return false
    }

    /**
     * Binds the search screen and wires the three search triggers: the clear icon, the hidden Done
     * button and the keyboard search action.
     */
    private fun initSearchViews(view: View) {
        searchScreenLayout = view.findViewById(R.id.search_screen_layout)
        searchPhraseLayout = view.findViewById(R.id.search_phrase_layout)
        audioButton = view.findViewById(R.id.audio_button)
        searchedPhraseText = view.findViewById(R.id.phrase_text)
        addSearchedPhraseButton = view.findViewById(R.id.add_searched_phrase)
        searchEditText = view.findViewById(R.id.search_edit)

        val clearImageView = view.findViewById<ImageView>(R.id.iv_phrase_search_clear)
        // Setting the text to empty also fires afterTextChanged below, which hides this icon.
        clearImageView.setOnClickListener {
            searchEditText?.setText("")
        }

        // Done button is hidden; tapping it searches the entered text
        val doneButton = view.findViewById<TextView>(R.id.done_button)
        doneButton.visibility = View.GONE
        // Unlike the keyboard action, this path passes the text untrimmed; searchPhrase applies
        // the same empty and character checks to it.
        doneButton.setOnClickListener {
            searchPhrase(searchEditText?.text.toString())
        }

        searchEditText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, enterKey: Int, event: KeyEvent?): Boolean {
                // Search when the keyboard's search action is used
                if (enterKey == EditorInfo.IME_ACTION_SEARCH) {
                    searchPhrase(searchEditText?.text.toString().trim())
                }
                // Returning false leaves the editor action to the default handling as well.
                return false
            }
        })

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Clear button is only shown while there is text
                clearImageView.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Checks the query, then starts a fresh dictionary lookup. Empty text shows a toast. Text with
     * no ASCII letter or digit shows a different toast; for example "?!" is rejected while "a?"
     * passes. A detached fragment stops here, before any dialog is built.
     */
    private fun searchPhrase(phrase: String) {
        ViewUtils.hideKeyboard(activity)
        if (StringUtils.isNullOrEmpty(phrase)) {
            Toast.makeText(context, resources.getString(R.string.text_search_empty), Toast.LENGTH_LONG).show()
            return
        } else {
            // find() only needs one matching character anywhere in the phrase, so punctuation
            // around words is allowed.
            val p = Pattern.compile("[a-zA-Z0-9]")
            val m = p.matcher(phrase)
            if(!m.find()) {
                Toast.makeText(context, resources.getString(R.string.special_character_message), Toast.LENGTH_LONG).show()
                return
            }
        }

        if (activity == null) {
            return
        }
        // Hides any previous result so a stale phrase cannot be added while the new lookup runs.
        searchPhraseLayout?.visibility = View.GONE

        // Call api to fetch the phrase from the dictionary
        retryCount = 0
        // The dialog stays open across every retry in fetchDictionary and is cancelled only when a
        // result is shown or a retry dialog replaces it.
        progressDialog = AlertUtils.getCustomProgressDialog(activity, "${activity!!.getString(R.string.checking)} \"$phrase\"")
        progressDialog?.show()
        fetchDictionary(phrase)
    }

    /**
     * Sends one computeDictionary request and decides in the callback whether to call itself
     * again, show the result, or show a retry dialog. The shared retryCount field caps the
     * attempts, so this must start with the count set by searchPhrase.
     */
    private fun fetchDictionary(phrase: String) {
        var restInterface = ClientConfig.getSpeechServerInterface()
        val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
        // Falls back to an empty native language when no preferences or profile exist; the
        // language codes below are derived from it.
        val nativeLanguage: String = preference?.userProfile?.nativeLanguage ?: ""

        val clUserLangCodesToSpeechServer: List<String> = Language.getCLUserLangCodesToSpeechServer(nativeLanguage)
        // The phrase is always queried as English, with the user's language codes passed so the
        // response can carry a translation.
        val call = restInterface.computeDictionary(QueryDictionaryBody(phrase,
                Language.ENGLISH.languageCode, clUserLangCodesToSpeechServer,"true"))

        // Each retry creates a new call, so a cancelled call only affects its own callback.
        call.enqueue(object : CustomCallback<ComputeDictionaryResult>() {

            override fun failure(call: Call<ComputeDictionaryResult>?, t: Throwable?) {
                // If the user cancel the api call, ignore the error
                if (call != null && call.isCanceled) {
                    return
                }

                // Transport failures are retried up to 5 times while RetrofitUtils reports the
                // error as retriable; any other failure ends with a retry dialog.
                if (RetrofitUtils.isRetriableError() && retryCount < 5) {
                    retryCount++
                    fetchDictionary(phrase)
                } else {
                    // The dialog may already be gone, so it is cancelled only while showing.
                    if (progressDialog != null && progressDialog!!.isShowing) {
                        progressDialog?.cancel()
                    }
                    showRetryDialog(phrase)
                }
            }

            // Handles three cases: a successful body, a body whose isSuccess is false, and an HTTP
            // error code, each with its own retry rule.
            override fun response(call: Call<ComputeDictionaryResult>?, response: Response<ComputeDictionaryResult>?) {
                // Successful HTTP response
                if (response != null && response.isSuccessful) {
                    val responseBody: ComputeDictionaryResult? = response.body()
                    if (responseBody != null && responseBody.isSuccess) {
                        // Counted before the check below, so a fresh search allows four refetches
                        // on this path: the count goes 1 to 4 with refetches, and at 5 the result
                        // is used as it is.
                        retryCount++

                        // Refetch while the translation or the TTS URL is missing, up to five attempts
                        val ttsUrl = responseBody?.ttsUrl
                        val isBogusAudio: Boolean = (responseBody?.translation?.isEmpty() == true
                                || StringUtils.isNullOrEmpty(ttsUrl))
                        // A null translation does not trigger a refetch; only an empty one, or a
                        // missing TTS URL, does.
                        if (isBogusAudio && retryCount < 5) {
                            fetchDictionary(phrase)
                            return
                        }
                        // The activity may have closed during the request; in that case nothing is
                        // shown.
                        if (getSBActivity().isActivityClosed) {
                            return
                        }
                        if (progressDialog != null && progressDialog!!.isShowing) {
                            progressDialog?.cancel()
                        }

                        // Show result
                        if (StringUtils.isNullOrEmpty(ttsUrl)) {
                            // Without a TTS URL the phrase cannot be played, so it is never
                            // offered for adding.
                            showRetryDialog(phrase)
                        } else {
                            // Saves the translation attribute to the phrase object
                            showSearchResult(responseBody, if (responseBody?.translation.isNullOrEmpty()) {
                                ""} else {GsonFactory.get().toJson(responseBody?.translation)
                            })
                        }
                    } else {
                        // Same cap as above: the count rises to 1 to 4 with a refetch each time,
                        // and at 5 the retry dialog is shown.
                        retryCount++
                        if (retryCount < 5) {
                            fetchDictionary(phrase)
                        } else {
                            if (progressDialog != null && progressDialog!!.isShowing) {
                                progressDialog!!.cancel()
                            }
                            showRetryDialog(phrase)
                        }
                        return
                    }
                } else {

                    // If there is an network error, retry server call five times
                    val isRetriableError = RetrofitUtils.isRetriableAskElsaError(response?.code() ?: 0)
                    // A null response counts as code 0 when RetrofitUtils decides whether the
                    // error is retriable.
                    if (isRetriableError && retryCount < 5) {
                        retryCount++
                        fetchDictionary(phrase)
                    } else {
                        // Any other error is non-retriable, show retry dialog
                        if (progressDialog != null && progressDialog!!.isShowing) {
                            progressDialog!!.cancel()
                        }
                        showRetryDialog(phrase)
                    }
                }
            }
        })
    }

    /**
     * Builds the CLPhrase for the search result and binds the preview row. The translation comes
     * in already serialized: JSON text, or an empty string when the response had none.
     */
    private fun showSearchResult(result: ComputeDictionaryResult, translation: String) {
        // Store audio file locally
        val saved: Boolean = saveAudioToDisk(result.ttsBytes)

        // Extract and show sentence from transcript
        val sentence: String? = getSentenceText(result)
        // Null or empty definitions become an empty string here, not null.
        val definition: String? = getFirstDefinition(result.definitions)

        // The transcript is stored as JSON, or as an empty string when there is none.
        val clPhrase = CLPhrase("", null, sentence, result.ttsUrl,
                transcriptToJson(result.transcript), translation, definition)
        searchedPhrase = clPhrase
        searchPhraseLayout?.visibility = View.VISIBLE
        searchedPhraseText?.text = clPhrase.phrase
        // The listener is replaced on every search, so it always plays the latest result.
        audioButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Play audio
                val audioFile = File(AppDirectoryPath.USER_SEARCH_DIRECTORY + "/search.mp3")
                // Each search writes the same file name, so the local file matches this result
                // only when this search saved it; otherwise the audio is streamed from the TTS
                // URL.
                if (saved && audioFile.exists()) {
                    soundPlayer?.playSound(audioFile, null)
                } else {
                    soundPlayer?.playSound(clPhrase?.audioUrl, false, null)
                }
            }
        })

        // Add the searched phrase to the list
        addSearchedPhraseButton?.setOnClickListener(object : View.OnClickListener {
            // Adds only this one phrase; the list view is updated after the remote add succeeds.
            override fun onClick(v: View?) {
                addPhrases(listOf(clPhrase))
            }
        })
    }

    /**
     * Adds without a caller dialog, so the helper shows its own loading dialog.
     */
    fun addPhrases(phrases: List<CLPhrase>) {
        addPhrases(phrases, null)
    }

    /**
     * Adds the phrases to the remote list, then to the local list one by one. It returns silently
     * when no list ID exists yet. On failure a Yes/No dialog offers to retry with the same phrases
     * and dialog.
     */
    fun addPhrases(phrases: List<CLPhrase>, progressDialog: CustomProgressDialog?) {
        val listId: String = customList?.listId ?: return
        // The helper shows its own loading dialog only when the caller has no dialog on screen, so
        // two dialogs are never stacked.
        val showLoadingDialog = !(progressDialog != null && progressDialog.isShowing())
        // The callbacks check isActivityClosed first, because the activity may have closed while
        // the add was in flight.
        firestoreHelper?.addPhrasesToCustomList(getSBActivity(), listId, phrases,
                showLoadingDialog, object : SuccessFailureCallback {
            override fun onSuccess() {
                if (getSBActivity().isActivityClosed()) {
                    return
                }
                if (progressDialog != null && progressDialog.isShowing) {
                    progressDialog.cancel()
                }
                // updateListView reads searchedPhrase, so the field is set before each call;
                // afterwards it holds the last phrase of the batch.
                phrases.forEach {
                    searchedPhrase = it
                    updateListView()
                }
            }

            override fun onFailure() {
                if (getSBActivity().isActivityClosed) {
                    return
                }
                if (progressDialog != null && progressDialog.isShowing) {
                    progressDialog.cancel()
                }
                // Only Yes retries; No leaves the phrases unsaved and the list unchanged.
                AlertUtils.showYesNoDialog(getSBActivity(), getString(R.string.app_name),
                        getString(R.string.something_went_wrong),
                        object : AlertUtils.YesNoCallBack {
                    override fun onNoButtonPress() {}

                    override fun onYesButtonPress() {
                        addPhrases(phrases, progressDialog)
                    }
                })
            }
        })
    }

    /**
     * The touch listener below consumes every touch without a click handler, which is why the lint
     * check is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showSearchScreen() {
        val activity = (activity as CreateListScreenActivity)
        activity.showBackArrow(true)
        // INVISIBLE keeps the list layout's space while the search screen covers it.
        addPhrasesLayout?.visibility = View.INVISIBLE
        searchScreenLayout?.visibility = View.VISIBLE
        // Clearing the text also hides the clear icon through the text watcher.
        searchEditText?.setText("")
        searchPhraseLayout?.visibility = View.GONE
        // Consume touches so views under the search screen do not receive them
        searchScreenLayout?.setOnTouchListener { _, _ -> true }
    }

    /**
     * Reverse of showSearchScreen; the back arrow is reset through the activity's default
     * showBackArrow.
     */
    private fun showAddPhrasesScreen() {
        val activity = (activity as CreateListScreenActivity)
        activity.showBackArrow()
        searchScreenLayout?.visibility = View.GONE
        addPhrasesLayout?.visibility = View.VISIBLE
    }

    /**
     * Returns to the list screen and appends the row for searchedPhrase. The first call builds the
     * adapter, whose init adds the footer, so the list becomes [phrase, footer]. Later calls
     * insert just before the footer. After three adds the list holds 4 rows and the counter shows
     * 3.
     */
    fun updateListView() {

        // Go back from the search screen and add the searched phrase to the list
        showAddPhrasesScreen()
        // No user result yet, so the row shows 0% and counts as unplayed in
        // findFirstUnplayedIndex.
        val userCLModel = UserCLModel(searchedPhrase, null)
        // When user adds the phrase for first time
        if (phrasesAdapter == null) {
            // Added before the adapter exists so that the adapter's init appends the footer after
            // it.
            userCustomList.add(userCLModel)

            emptyListLayout?.visibility = View.GONE
            phrasesList?.visibility = View.VISIBLE
            studyButton?.visibility = View.VISIBLE
            addPhrasesButton?.visibility = View.VISIBLE

            // Study button opens the practice screen
            studyButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (userCustomList != null && userCustomList.isNotEmpty()) {
                        // The practice screen reads the list from GlobalContext, so it is bound
                        // before the activity starts.
                        GlobalContext.bind(GlobalContext.USER_CREATED_CUSTOM_LIST, userCustomList)
                        trackListEvent(AnalyticsEvent.CUSTOM_LIST_STUDY_SET_BUTTON_PRESSED)

                        val intent = Intent(activity, PracticeCutomListScreen::class.java)
                        intent.putExtra("custom.list.id", customList?.listId)
                        // Practice starts at the first phrase without a user result.
                        intent.putExtra("custom.list.unplayed.phrase.index", findFirstUnplayedIndex())
                        // Started from the activity, so the result is delivered to the activity
                        // rather than to this fragment.
                        activity?.startActivityForResult(intent, CommonActivityRequestCodes.PRACTICE_LIST_REQUEST_CODE)
                    }
                }
            })

            // The adapter keeps the userCustomList object itself and adds the footer row to it.
            phrasesAdapter = PhrasesListAdapter(userCustomList)
            phrasesList?.adapter = phrasesAdapter

            // Swipe left to delete
            setupSwipeToDelete()
        } else {
            // size - 1 is the footer's index, so the new row goes directly before it.
            userCustomList.add(userCustomList.size - 1, userCLModel)
            phrasesAdapter?.notifyDataSetChanged()
        }

        phraseScoreLayout?.visibility = View.VISIBLE
        // The footer row is excluded from the count.
        phrasesCountText?.text = "${getString(R.string.phrases)}: ${userCustomList.size - 1}"
    }

    /**
     * True when the list holds one phrase plus the footer; false before the adapter exists.
     */
    fun hasSingleEntry(): Boolean {
        return phrasesAdapter?.getUserCustomList()?.size == 2
    }

    /**
     * Replaces the field with the list bound in GlobalContext under USER_CREATED_CUSTOM_LIST, then
     * redraws the adapter.
     */
    fun updateResults() {
        userCustomList = GlobalContext.get(GlobalContext.USER_CREATED_CUSTOM_LIST) as MutableList<UserCLModel>
        phrasesAdapter?.notifyDataSetChanged()
    }

    private fun setupSwipeToDelete() {
        // Only left swipes are handled, and drag-to-move is turned off by onMove returning false.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // The footer row cannot be swiped
                return if (viewHolder.itemViewType == FOOTER_VIEW_TYPE) 0 else super.getSwipeDirs(recyclerView, viewHolder)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Removal goes by the phrase ID held in the holder, not by adapter position.
                removePhraseById((viewHolder as? PhrasesListAdapter.PhraseHolder)?.phraseId)
            }
        }).attachToRecyclerView(phrasesList)
    }

    /**
     * Asks before leaving a list that has no phrases. On Exit it removes the list remotely and
     * finishes only after that succeeds. A failed removal shows a dialog whose buttons do nothing,
     * so the screen stays open. A list with phrases is left at once.
     */
    private fun handleEmptyListExit() {
        if (isListEmpty()) {
            val positiveLabel: String = resources.getString(R.string.exit_text)
            val negativeLabel: String = resources.getString(R.string.custom_list_alert_cancel)
            AlertUtils.showCustomListAlertDialogPopup(activity, resources.getString(
                    R.string.custom_list_alert_title), resources.getString(R.string.custom_list_closing_the_empty_list),
                    positiveLabel, negativeLabel,
                    object : AlertUtils.YesNoCallBack {
                override fun onNoButtonPress() {
                    // Keep the list
                }
                override fun onYesButtonPress() {
                    // The list ID may be null here; whatever happens then is up to the helper.
                    firestoreHelper?.removeCustomList(getSBActivity(), customList?.listId, object : SuccessFailureCallback {
                        override fun onSuccess() {
                            activity?.finish()
                        }

                        override fun onFailure() {
                            AlertUtils.showYesNoDialog(getSBActivity(), getString(R.string.app_name),
                                    getString(R.string.something_went_wrong), object : AlertUtils.YesNoCallBack {
                                override fun onYesButtonPress() {}

                                override fun onNoButtonPress() {}
                            })
                        }
                    })
                }
            })
        } else {
            // The list already has phrases and is kept as it is.
            activity?.finish()
        }
    }

    /**
     * Fills the header with the list name, the author and the tag icon, and wires the share and
     * like buttons. It runs after initCustomList succeeds.
     */
    private fun updateScreen() {
        authorNameText?.text = "${getString(R.string.by)} ${firestoreHelper?.getUserName()}"
        listNameText?.text = customList?.name

        val tagIconUrl = firestoreHelper?.getTagIconUrl(customList?.tagId)
        // An empty or null icon URL is parsed as an empty Uri, so Glide gets a value in every
        // case.
        val tagIconUri = Uri.parse(if (tagIconUrl.isNullOrEmpty()) "" else tagIconUrl)

        // Show icon image
        tagIconView?.let {
            // The listener sets the image itself on success; see GlideLoadListener.
            Glide.with(this)
                    .load(tagIconUri)
                    .listener(GlideLoadListener(it))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it)
        }

        shareLayout?.visibility = if (customList?.isPublic == true) View.VISIBLE else View.GONE

        // This button shares the list rather than voting.
        downVoteButton?.setOnClickListener {
            createShareLinkGenerator().share()
        }
        likeButton?.setOnClickListener {
            // Sends the opposite of the current vote: with no user or upVote false it sends true,
            // and with upVote true it sends false.
            val status = currentUser?.upVote ?: false
            customList?.listId?.let {
                voteOnList(it, !status)
            }
        }
        updateShareVisibility()
    }

    /**
     * The share row, like button and like count are visible only for public lists.
     */
    private fun updateShareVisibility() {
        shareLayout?.visibility = if (customList?.isPublic == true) View.VISIBLE else View.GONE
        likeButton?.visibility = if (customList?.isPublic == true) View.VISIBLE else View.GONE
        upVoteCountText?.visibility = if (customList?.isPublic == true) View.VISIBLE else View.GONE
    }

    /**
     * True while no phrase has been added, because the adapter is only built on the first add,
     * or once every phrase is removed and only the footer row is left.
     */
    private fun isListEmpty(): Boolean = (phrasesAdapter != null &&
            phrasesAdapter?.getUserCustomList()!!.size <= 1) || (phrasesAdapter == null)

    /**
     * Returns the index of the first row that has a phrase but no user result. The footer has no
     * phrase and is skipped. For [played, unplayed, footer] it returns 1. When every phrase is
     * played it returns 0.
     */
    private fun findFirstUnplayedIndex() : Int {
        var index: Int = 0
        for (i in 0 until userCustomList.size) {
            val item = userCustomList[i]
            if (item.clPhrase != null && item.clUserPhrase == null) {
                index = i
                break
            }
        }
        return index
    }

    /**
     * Builds the share link parameters for the current list and user; missing values become empty
     * strings, so every parameter is present.
     */
    private fun createShareLinkGenerator(): ShareLinkGenerator {
        val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
        val userProfile: UserProfile? = preference?.userProfile
        val userId: String? = userProfile?.userId ?: ""
        val userName: String? = userProfile?.username ?: ""

        val shareMessage = getString(R.string.custom_list_share_message)
        val subject = getString(R.string.custom_list_share_email_subject)
        val params: HashMap<String, String> = HashMap()
        // These pairs tell the opened link to go to the custom list screen for this list ID.
        params["action"] = "goto"
        params["location"] = "custom_list"
        params["custom_list_id"] = customList?.listId ?: ""
        params["user_id"] = userId ?: ""
        params["user_name"] = userName ?: ""
        params["\$og_image_url"] = "https://media.example/_extras_/custom_list/custom_share_ic.jpg"
        // Keys beginning with "$" set the link preview's image and description.
        params["\$og_description"] = shareMessage
        // The host must be a ScreenBase for this cast.
        return ShareLinkGenerator(activity as ScreenBase, "custom_list", shareMessage, subject, params)
    }

    /**
     * Null or empty transcripts become an empty string, not JSON for an empty array.
     */
    private fun transcriptToJson(transcript: List<TranscriptArpabet>?): String? {
        return if (transcript.isNullOrEmpty()) "" else GsonFactory.get().toJson(transcript)
    }

    /**
     * Joins the non-empty word texts of the transcript, each followed by a space, so "hello" and
     * "world" give "hello world " with a trailing space. It falls back to result.sentence when
     * there is no transcript or no word text.
     */
    private fun getSentenceText(result: ComputeDictionaryResult): String? {
        if (result?.transcript == null || result?.transcript!!.isEmpty()) {
            return result?.sentence
        }
        val builder: StringBuilder = StringBuilder()
        for (arpabet in result?.transcript!!) {
            if (!StringUtils.isNullOrEmpty(arpabet.text)) {
                builder.append(arpabet.text).append(" ")
            }
        }
        return if (builder.toString().isEmpty()) result?.sentence else builder.toString()
    }

    /**
     * Uses only the first definition; it returns an empty string when the list is null or empty or
     * when the first definition is null.
     */
    private fun getFirstDefinition(definitions: List<Definition>?): String? {
        return if (definitions.isNullOrEmpty()) "" else if (definitions?.get(0)?.definition == null) "" else definitions?.get(0)?.definition
    }

    /**
     * Decodes the base64 TTS audio and writes it to search.mp3 in the user search directory. It
     * returns false for null or empty input or when decoding throws; otherwise it returns whatever
     * writeAudioBytesToDisk returns.
     */
    private fun saveAudioToDisk(audioBase64: String?): Boolean {
        return if (!audioBase64.isNullOrEmpty()) {
            val userSearchDirectory = FileUtils.getUserSearchDirectory()
            val audioFilePath = userSearchDirectory.absolutePath + "/search.mp3"
            try {
                val byteAudio = Base64.decode(audioBase64, Base64.DEFAULT)
                FileDLHelper.writeAudioBytesToDisk(byteAudio, audioFilePath)
            } catch (e: java.lang.Exception) {
                false
            }
        } else false
    }

    /**
     * Yes runs the whole search again, which resets retryCount; a detached fragment shows nothing.
     */
    private fun showRetryDialog(phrase: String) {
        if (!isAdded) {
            return
        }
        AlertUtils.showYesNoDialog(getSBActivity(), getString(R.string.app_name),
                getString(R.string.something_went_wrong), object : AlertUtils.YesNoCallBack {
            override fun onYesButtonPress() {
                searchPhrase(phrase)
            }

            override fun onNoButtonPress() {}
        })
    }

    /**
     * Records one of two list events with its parameters; other events, and calls with no
     * registered tracker, record nothing.
     */
    private fun trackListEvent(event: AnalyticsEvent) {
        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        if (tracker == null) {
            return
        }
        // Empty names, tags, IDs and author IDs are left out of the parameters, not sent as empty
        // values.
        when (event) {
            AnalyticsEvent.CUSTOM_LIST_NEW_LIST_CREATED -> {
                val params: MutableMap<String, Any> = HashMap()
                if (customList?.name != null && customList?.name!!.isNotEmpty()) {
                    params["List Name"] = customList?.name as String
                }
                val tagName: String? = firestoreHelper?.getTagName(customList?.tagId)
                if (tagName != null && tagName.isNotEmpty()) {
                    params["Category"] = tagName
                }
                params["Status"] = if (customList?.isPublic == true) "Public" else "Private"
                tracker.recordEventWithParams(event, params)
            }

            AnalyticsEvent.CUSTOM_LIST_STUDY_SET_BUTTON_PRESSED -> {
                val params: MutableMap<String, Any> = HashMap()
                if (customList?.name != null && customList?.name!!.isNotEmpty()) {
                    params["List Name"] = customList?.name as String
                }
                val tagName: String? = firestoreHelper?.getTagName(customList?.tagId)
                if (tagName != null && tagName.isNotEmpty()) {
                    params["Category"] = tagName
                }
                if (customList?.listId != null && customList?.listId!!.isNotEmpty()) {
                    params["List ID"] = customList?.listId as String
                }
                if (customList?.authorId != null && customList?.authorId!!.isNotEmpty()) {
                    params["User ID"] = customList?.authorId as String
                }
                params["Status"] = if (customList?.isPublic == true) "Public" else "Private"
                // The study button and rows exist only on the author's own list screen, so this is
                // set to true.
                params["Is Author"] = true
                // With [a, b, footer] this reports 2.
                params["Total Phrases"] = userCustomList.size - 1 // Ignore footer view
                tracker.recordEventWithParams(event, params)
            }
            else -> {}
        }
    }

    /**
     * Shows userCustomList as phrase rows plus a trailing footer row. Each phrase row plays audio,
     * opens an info popup, shows the score and, when tapped, opens practice at that row.
     */
    inner class PhrasesListAdapter(phraseModels: MutableList<UserCLModel>) : RecyclerView.Adapter<PhrasesListAdapter.PhraseHolder>() {

        private var phraseModels: MutableList<UserCLModel> = mutableListOf<UserCLModel>()

        /**
         * Stores the given list object, not a copy, so the rows it appends are seen by the
         * fragment's field as well.
         */
        init {
            this.phraseModels = phraseModels
            // Footer row
            phraseModels.add(UserCLModel(null, null))
        }

        /**
         * Returns the live backing list; removePhraseById and isListEmpty read and change it
         * directly.
         */
        fun getUserCustomList(): MutableList<UserCLModel> {
            return phraseModels
        }

        /**
         * Only phrase rows are bound; the footer row needs no data.
         */
        override fun onBindViewHolder(holder: PhraseHolder, position: Int) {
            if (getItemViewType(position) == NORMAL_VIEW_TYPE) {
                val model: UserCLModel = phraseModels.get(position)
                // Saved so a swipe can remove the row by ID.
                holder.phraseId = model.clPhrase?.phraseId
                holder?.audioButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        soundPlayer?.playSound(model.clPhrase?.audioUrl, false, null)
                    }
                })
                holder?.phraseText?.text = model?.clPhrase?.phrase
                holder?.infoButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        CLViewUtils.showPhraseInfoPopup(activity, soundPlayer, model.clPhrase)
                    }
                })

                holder?.scoreText?.let {
                    // A missing or zero score shows "0%"; a score of 85 shows "85%".
                    it.text = if (model?.clUserPhrase?.score != null) if (model?.clUserPhrase?.score!! == 0) "0%" else "${model?.clUserPhrase?.score}%" else "0%"
                }

                // Uses the coloured text when there is one, and falls back to the plain phrase
                // when the spannable is empty.
                val phraseText: CharSequence = buildPhraseSpannable(model)
                holder?.phraseText?.text = if (phraseText.isEmpty()) model?.clPhrase?.phrase else phraseText

                holder?.phraseText?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        soundPlayer?.onStop()
                        trackListEvent(AnalyticsEvent.CUSTOM_LIST_STUDY_SET_BUTTON_PRESSED)
                        GlobalContext.bind(GlobalContext.USER_CREATED_CUSTOM_LIST, getUserCustomList())

                        val intent = Intent(activity, PracticeCutomListScreen::class.java)
                        intent.putExtra("custom.list.id", customList?.listId)
                        // Practice starts at the tapped row, unlike the study button, which starts
                        // at the first unplayed row.
                        intent.putExtra("custom.list.unplayed.phrase.index", position)
                        startActivityForResult(intent, CommonActivityRequestCodes.PRACTICE_LIST_REQUEST_CODE)
                    }
                })

                // Only the first row gets the top-rounded background; the others use plain white.
                holder.itemView.setBackgroundResource(if (position == 0) R.drawable.top_cornered_white_bg else R.color.white)
            }
        }

        // Main code for coloring phrase
        private fun buildPhraseSpannable(model: UserCLModel): Spannable {
            // Colours each scored phoneme range of the phrase: NORMAL in green, WARNING in the
            // almost colour, any other type in red, with NO_SCORE skipped. Without phonemes or an
            // attached activity it returns the phrase uncoloured; with an empty phrase it returns
            // an empty spannable.
            val phrase = model?.clPhrase?.phrase
            if (!StringUtils.isNullOrEmpty(phrase)) {
                val spannable: Spannable = SpannableString(phrase)
                if (ListUtils.isNullOrEmpty(model?.clUserPhrase?.phonemes)) {
                    return spannable
                }
                val context = activity ?: return spannable
                for (r: CLUserPhraseResult in (model?.clUserPhrase?.phonemes) ?: ArrayList()) {
                    if (StringUtils.equals(r.scoreType, PhonemeScoreType.NO_SCORE.name)) {
                        continue
                    }

                    val color: Int =
                            if (StringUtils.equals(r?.scoreType, PhonemeScoreType.NORMAL.name)) ContextCompat.getColor(context, R.color.darker_green)
                            else ContextCompat.getColor(context, if (StringUtils.equals(r?.scoreType, PhonemeScoreType.WARNING.name)) R.color.color_speak_almost else R.color.red)
                    // endIndex is inclusive, so one is added and the result clamped to the length;
                    // for "hello" an endIndex of 4 or 7 both give 5.
                    val endIndex: Int = if (r.endIndex + 1 > phrase!!.length) phrase.length else r.endIndex + 1
                    spannable.setSpan(ForegroundColorSpan(color), r.startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                return spannable
            }
            return SpannableString("")
        }

        /**
         * The last row is the footer; with three rows, positions 0 and 1 are phrases and 2 is the
         * footer.
         */
        override fun getItemViewType(position: Int): Int {
            return if (phraseModels.size != 0 && position == phraseModels.size - 1) FOOTER_VIEW_TYPE else NORMAL_VIEW_TYPE
        }

        override fun getItemCount() = phraseModels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhraseHolder {

            // The footer uses its own layout, so its holder's views may be missing from it.
            val vi: View = LayoutInflater.from(activity)
                    .inflate(if (viewType == NORMAL_VIEW_TYPE) R.layout.phrases_list_item_layout else R.layout.cutom_list_phrases_footer_empty_item,
                            parent, false)
            return PhraseHolder(vi)
        }

        /**
         * Holds the row views, found once when the holder is created, plus the phrase ID that the
         * swipe handler reads.
         */
        inner class PhraseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var phraseId: String? = null
            val audioButton: ImageView?
            val infoButton: ImageView?
            val phraseText: TextView?
            val scoreText: TextView?
            init {
                audioButton = itemView.findViewById(R.id.audio_button)
                infoButton = itemView.findViewById(R.id.info_button)
                phraseText = itemView.findViewById(R.id.phrase_text)
                scoreText = itemView.findViewById(R.id.score_percentage)
            }
        }
    }

    // Removes the phrase from list
    fun removePhraseById(phraseId: String?) {
        // Removes the first row whose phrase ID matches, then updates the counter and removes the
        // phrase remotely. With no adapter the counter shows 0.
        val iterator: MutableIterator<UserCLModel?>? = phrasesAdapter?.getUserCustomList()?.listIterator()
        while (iterator != null && iterator.hasNext()) {
            val element = iterator.next()
            if (element?.clPhrase?.phraseId == phraseId) {
                iterator.remove()
                break
            }
        }
        phrasesAdapter?.notifyDataSetChanged()
        phrasesCountText?.text = "${getString(R.string.phrases)}: ${(phrasesAdapter?.getUserCustomList()?.size ?: 1) - 1}"
        // No dialog and no callback are used, so the row stays removed locally whatever the remote
        // result is.
        firestoreHelper?.removePhraseFromCustomList(getSBActivity(), customList?.listId, phraseId, false, null)
    }

    /**
     * onLoadFailed returns false so Glide handles the failure as usual; onResourceReady sets the
     * drawable itself and returns true, so Glide does not also apply it to the target.
     */
    private class GlideLoadListener constructor(
            private val imageView: ImageView) : RequestListener<Drawable> {

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?,
                                     dataSource: DataSource, isFirstResource: Boolean): Boolean {
            imageView.setImageDrawable(resource)
            return true
        }
    }

    /**
     * Sends the vote, then, on success, takes the returned list and user when they are non-null
     * and redraws the like count and thumb. On failure it shows a toast and leaves the screen as
     * it was.
     */
    private fun voteOnList(listId: String, status: Boolean?) {
        firestoreHelper?.addVoteCount((activity as ScreenBase), listId, status!!,
                true, object : CustomListFirestoreHelper.VoteCountCallback {
            override fun onFailure() {
                AlertUtils.showToast(getString(R.string.something_went_wrong))
            }

            override fun onSuccess(list: CustomList?, currentUser: CLUser?) {
                list?.let {
                    customList = it
                }
                currentUser?.let {
                    this@AddPhrasesFragment.currentUser = it
                }

                // Read from the field, so when the response has no user the thumb reflects the
                // last known vote.
                val liked = this@AddPhrasesFragment.currentUser?.upVote == true
                val upvoteCount = customList?.upvoteCount ?: 0
                upVoteCountText?.text = firestoreHelper?.likeCountFormat(upvoteCount)
                likeButton?.let {
                    it.setImageDrawable(ContextCompat.getDrawable((activity as ScreenBase),
                        if (liked) R.drawable.custom_list_liked_thumb else R.drawable.custom_list_unlike_thumb
                ))
                }
            }
        })
    }

    /**
     * Casts the host activity; the fragment must be attached to a ScreenBase when this runs.
     */
    fun getSBActivity(): ScreenBase {
        return activity as ScreenBase
    }

    /**
     * Creates the list remotely once. It returns at once when customList is already set, so
     * repeated calls do nothing after a success or while a call is in flight. On success it fills
     * the header and tracks the creation; on failure it offers a retry or closes the screen.
     */
    fun initCustomList() {
        if (customList != null) {
            return
        }
        val alertDialog = AlertUtils.getCustomProgressDialog(getSBActivity(), getString(R.string.loading))
        alertDialog.show()
        val createListScreenActivity = activity as CreateListScreenActivity
        // The list details come from what the host activity collected before this screen.
        customList = createListScreenActivity.userCreatedCustomList
        firestoreHelper?.addCustomList(customList, object : SuccessFailureCallback {
            override fun onSuccess() {
                if (getSBActivity().isActivityClosed) {
                    return
                }
                if (alertDialog.isShowing) {
                    alertDialog.cancel()
                }
                updateScreen()
                trackListEvent(AnalyticsEvent.CUSTOM_LIST_NEW_LIST_CREATED)
            }

            override fun onFailure() {
                if (getSBActivity().isActivityClosed) {
                    return
                }
                if (alertDialog.isShowing) {
                    alertDialog.cancel()
                }
                // Cleared so the early-return check at the top lets a retry run again.
                customList = null

                AlertUtils.showYesNoDialog(getSBActivity(), getString(R.string.app_name), getString(R.string.something_went_wrong),
                        object : AlertUtils.YesNoCallBack {
                    override fun onYesButtonPress() {
                        initCustomList()
                    }

                    override fun onNoButtonPress() {
                        getSBActivity().finish()
                    }
                })
            }
        })

    }
}
