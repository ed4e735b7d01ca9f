/*
 * Shows one custom list of phrases and lets the user act on it. The list comes either from an id
 * in the launching intent, fetched through CustomListFirestoreHelper, or from the CustomList
 * stored in GlobalContext; after that the user's own state and the phrase results are fetched in
 * parallel. Phrases appear in a RecyclerView whose adapter appends one footer row to the shared
 * list, which is why every phrase count subtracts one. The author can look up a word through the
 * speech server's dictionary call, preview its audio, add it and swipe phrases away. Other users
 * can bookmark, flag, vote and share, and practice runs in another screen that exchanges the
 * phrase list through GlobalContext.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Base64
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
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Response

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.client.ClientConfig
import us.brinonex.elsa.api.speech.server.client.ClientInterface
import us.brinonex.elsa.api.speech.server.model.post.QueryDictionaryBody
import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult
import us.brinonex.elsa.api.speech.server.model.receiver.Definition
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.firestore.model.CLUser
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.fonts.FontUtils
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
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.user.UserProfile
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

class UserListScreenActivity : ScreenBase() {
    private var backButton: ImageView? = null
    private var topMarginView: View? = null
    /**
     * The last dictionary result, built in showSearchResult. updateListView inserts this value as
     * the new row after a successful add, so it must be set before addPhrases succeeds.
     */
    private var searchedPhrase: CLPhrase? = null
    private var adapter: PhrasesListAdapter? = null
    /**
     * The current user's state for this list (favorite, flag, up vote). While it is null, every
     * toggle reads as false and its icon shows as unselected.
     */
    var clUser: CLUser? = null
    /**
     * Set in loadListData before initScreen runs, because initScreen picks button visibility and
     * the author name from it.
     */
    private var isAuthor = false
    /**
     * Only a successful vote sets this. closeScreen reads it to decide whether to hand the list id
     * back to the caller.
     */
    var isListUpdated = false
    /**
     * Counts dictionary attempts for the current search. searchPhrase resets it, and every
     * response or failure increments it.
     */
    private var retryCount = 0
    private var progressDialog: CustomProgressDialog? = null
    var customList: CustomList? = null
    var firestoreHelper: CustomListFirestoreHelper? = null
    private var soundPlayer: SoundPlayer? = null
    private var addPhrasesLayout: LinearLayout? = null
    private var searchScreenLayout: LinearLayout? = null
    private var searchPhraseLayout: RelativeLayout? = null
    private var emptyListLayout: LinearLayout? = null
    private var phraseScoreLayout: LinearLayout? = null
    private var phrasesCountText: TextView? = null
    private var audioButton: ImageView? = null
    private var phraseText: TextView? = null
    private var addSearchedPhraseButton: ImageView? = null
    private var searchEditText: EditText? = null
    private var phrasesList: RecyclerView? = null
    private var studyButton: TextView? = null
    private var favButton: ImageView? = null
    private var flagButton: ImageView? = null
    private var upVoteButton: ImageView? = null
    private var downVoteButton: ImageView? = null
    private var upVoteCountText: TextView? = null
    /**
     * The backing list for the adapter. PhrasesListAdapter appends its footer to this same
     * instance, so after refreshAdapter it holds n phrases plus one footer.
     */
    private var userCustomList: MutableList<UserCLModel> = ArrayList()
    private var listId = ""
    /**
     * Read from the intent and passed through to getPhraseWithUserResults.
     */
    private var isNewCreate = false

    /**
     * The list must be known before loadListData, which reads customList for authorship, name and
     * tag. Each source path therefore calls loadListData only once customList is available.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_list_user_edit_screen_activity)

        firestoreHelper = CustomListFirestoreHelper.getFireStoreHelper()
        listId = intent.getStringExtra("custom.list.id") ?: ""
        isNewCreate = intent.getBooleanExtra("is.new.create.custom.list.screen", false)

        // With no id in the intent, the list object is taken from GlobalContext. If that gives no
        // id either, the screen cannot load anything and closes.
        if (listId.isEmpty()) {
            customList = GlobalContext.get(GlobalContext.CUSTOM_LIST)
            listId = customList?.listId ?: ""
            if (listId.isEmpty()) {
                showToast(getString(R.string.something_went_wrong))
                finish()
                return
            }

            loadListData()
        } else {
            // With an id, the list is fetched first and loaded in the success callback. After
            // that, the user's favorite status for the list is set to true.
            firestoreHelper?.getCustomListFromListId(
                this,
                listId,
                object : CustomListFirestoreHelper.customListFetchCallBack {
                    override fun onSuccess(customList: CustomList?) {
                        this@UserListScreenActivity.customList = customList
                        loadListData()

                        firestoreHelper?.updateUserFavStatusToCustomList(
                            this@UserListScreenActivity,
                            listId,
                            true,
                            object : CustomListFirestoreHelper.CustomListUserCallback {
                                override fun onSuccess() {
                                }

                                // A null user leaves the current views unchanged.
                                override fun onSuccess(clUser: CLUser?) {
                                    if (clUser != null) {
                                        this@UserListScreenActivity.clUser = clUser
                                        updateUserStateViews()
                                    }
                                }

                                override fun onFailure() {
                                    showToast(getString(R.string.something_went_wrong))
                                }
                            })
                    }

                    // Without the list there is nothing to show, so the screen closes.
                    override fun onFailure() {
                        showToast(getString(R.string.something_went_wrong))
                        finish()
                    }
                })
        }
    }

    /**
     * Binds the views, then starts two independent fetches that may finish in either order: the
     * user's document and the phrases with their results.
     */
    private fun loadListData() {
        isAuthor = firestoreHelper?.isAuthor(customList?.authorId) == true
        initScreen(listId)

        firestoreHelper?.getCLUserDocReference(
            this,
            listId,
            false,
            object : CustomListFirestoreHelper.CLUSerCallback {
                override fun onSuccess(clUser: CLUser?) {
                    this@UserListScreenActivity.clUser = clUser
                    updateUserStateViews()
                }

                // A failed user fetch still redraws the icons, so they show their unselected
                // defaults and a zero count.
                override fun onFailure() {
                    updateUserStateViews()
                }
            })

        firestoreHelper?.getPhraseWithUserResults(
            this,
            isNewCreate,
            listId,
            true,
            object : CustomListFirestoreHelper.PhraseResultsCallback {
                // The list is cleared in place, which also removes the footer added by the earlier
                // refreshAdapter. refreshAdapter then builds a new adapter that appends a fresh
                // footer. Swipe to delete is attached only for the author.
                override fun onSuccess(phraseResults: MutableList<UserCLModel>) {
                    userCustomList.clear()
                    userCustomList.addAll(phraseResults)
                    refreshAdapter()
                    if (isAuthor) setSwipeToDelete()
                    trackEvent(AnalyticsEvent.CUSTOM_LIST_PERSONAL_LIST_SHOWN)
                }

                // Without phrases the screen cannot work, so it closes.
                override fun onFailure() {
                    AlertUtils.showShortToast(getString(R.string.something_went_wrong))
                    finish()
                }
            })
    }

    /**
     * Takes the list left under USER_CREATED_CUSTOM_LIST as the local list, then asks the current
     * adapter to redraw. The cast is unchecked, so a value of another type fails at runtime with a
     * ClassCastException.
     */
    private fun refreshFromGlobalList() {
        val updatedGlobalList: Any = GlobalContext.get(GlobalContext.USER_CREATED_CUSTOM_LIST)
        @Suppress("UNCHECKED_CAST")
        userCustomList = updatedGlobalList as MutableList<UserCLModel>
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns the first row that has a phrase but no user result. The footer has no phrase, so it
     * never matches. Example: for rows [played, unplayed, footer] the result is 1. The result is 0
     * when every phrase has a result.
     */
    private fun findFirstUnplayedIndex(): Int {
        for (i in userCustomList.indices) {
            val item = userCustomList[i]
            if (item.clPhrase != null && item.clUserPhrase == null) {
                return i
            }
        }
        return 0
    }

    private fun isListEmpty(): Boolean {
        // Before any adapter exists this returns true, whether or not the user is the author.
        val currentAdapter = adapter ?: return true
        // Only the footer row left. The prompt deletes the list, so it is for the author only.
        return isAuthor && currentAdapter.getUserCustomList().size <= 1
    }

    /**
     * For an empty list, the author is asked whether to exit. Yes deletes the list remotely, and
     * the screen closes only after the removal succeeds. On failure an error dialog appears whose
     * buttons do nothing, so the screen stays open. When the list is not empty, the screen closes
     * at once.
     */
    private fun confirmCloseEmptyList() {
        if (isListEmpty()) {
            AlertUtils.showCustomListAlertDialogPopup(
                this,
                resources.getString(R.string.custom_list_alert_title),
                resources.getString(R.string.custom_list_closing_the_empty_list),
                resources.getString(R.string.exit_text),
                resources.getString(R.string.custom_list_alert_cancel),
                object : AlertUtils.YesNoCallBack {
                    override fun onYesButtonPress() {
                        firestoreHelper?.removeCustomList(
                            this@UserListScreenActivity,
                            customList?.listId,
                            object : SuccessFailureCallback {
                                override fun onSuccess() {
                                    closeScreen()
                                }

                                override fun onFailure() {
                                    AlertUtils.showYesNoDialog(
                                        this@UserListScreenActivity,
                                        getString(R.string.app_name),
                                        getString(R.string.something_went_wrong),
                                        object : AlertUtils.YesNoCallBack {
                                            override fun onYesButtonPress() {
                                            }

                                            override fun onNoButtonPress() {
                                            }
                                        }
                                    )
                                }
                            })
                    }

                    override fun onNoButtonPress() {}
                })
        } else {
            closeScreen()
        }
    }

    /**
     * Needs customList and isAuthor set beforehand. Each call creates a new SoundPlayer and
     * rebinds every click listener.
     */
    private fun initScreen(listId: String) {
        soundPlayer = SoundPlayer(this)
        addPhrasesLayout = findViewById(R.id.add_phrases_layout)
        emptyListLayout = findViewById(R.id.empty_list_layout)
        phraseScoreLayout = findViewById(R.id.ll_phrase_score)
        phrasesCountText = findViewById(R.id.tv_phrases_count)
        phrasesList = findViewById(R.id.phrases_list)
        phrasesList?.layoutManager = LinearLayoutManager(this)
        studyButton = findViewById(R.id.study_the_set_button)
        val clName = findViewById<TextView>(R.id.list_name)
        val authorName = findViewById<TextView>(R.id.author_name)
        val tagIcon = findViewById<ImageView>(R.id.tag_icon)
        // The author sees their own name from the helper; other users see the name stored on the
        // list.
        val userName = if (isAuthor) firestoreHelper?.getUserName() else customList?.authorName
        authorName.text = "${getString(R.string.by)} $userName"
        clName.text = customList?.name

        val icon = firestoreHelper?.getTagIconUrl(customList?.tagId).orEmpty()
        // Both listener callbacks return true, which tells Glide the event was handled, so Glide
        // does not set the target itself. The loaded drawable becomes the view's background
        // instead, and a failed load falls back to none_icon.
        Glide.with(this)
            .load(Uri.parse(icon))
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    tagIcon.background = ContextCompat.getDrawable(
                        this@UserListScreenActivity,
                        R.drawable.none_icon
                    )
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    tagIcon.background = resource
                    return true
                }
            })
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(tagIcon)

        val addPhrasesButton = findViewById<LinearLayout>(R.id.add_phrases_button)
        // Only the author can add phrases.
        addPhrasesButton.visibility = if (isAuthor) View.VISIBLE else View.GONE
        addPhrasesButton.setOnClickListener { showAddPhrasesSearch() }

        val bookmarkNotification = findViewById<LinearLayout>(R.id.ll_bookmark_notification)
        // The bookmark banner stays hidden until a tap adds a bookmark.
        bookmarkNotification.visibility = View.GONE

        favButton = findViewById(R.id.fav_button)
        // Bookmarking is offered only to users other than the author. Each tap requests the
        // opposite of the current favorite state, and only adding a bookmark is tracked as a
        // Bookmark press.
        favButton?.visibility = if (isAuthor) View.GONE else View.VISIBLE
        favButton?.setOnClickListener {
            val isFav = clUser?.isFavorite == true

            if (!isFav) trackButtonPress("Bookmark")

            firestoreHelper?.updateUserFavStatusToCustomList(
                this,
                listId,
                !isFav,
                object : CustomListFirestoreHelper.CustomListUserCallback {
                    override fun onSuccess() {

                    }

                    override fun onSuccess(clUser: CLUser?) {
                        // isFav holds the state from the moment of the tap, so the banner shows
                        // only when the tap added a bookmark. A delayed post hides it again after
                        // 2000 ms.
                        if (!isFav) {
                            bookmarkNotification.visibility = View.VISIBLE
                            Handler().postDelayed(
                                {
                                    bookmarkNotification.visibility = View.GONE
                                }, 2000
                            )
                        }
                        if (clUser != null) {
                            this@UserListScreenActivity.clUser = clUser
                            updateUserStateViews()
                        }
                    }

                    override fun onFailure() {
                        showToast(getString(R.string.something_went_wrong))
                    }
                })
        }
        flagButton = findViewById(R.id.flag_button)
        // Flagging is offered only to users other than the author. Flagging asks for confirmation
        // first; removing a flag goes through at once.
        flagButton?.visibility = if (isAuthor) View.GONE else View.VISIBLE
        flagButton?.setOnClickListener {
            val isFlagged = clUser?.isFlagged == true
            if (!isFlagged) {
                AlertUtils.showCustomListAlertDialogPopup(
                    this,
                    getString(R.string.report),
                    getString(R.string.are_u_sure_about_flag),
                    getString(R.string.flag),
                    getString(R.string.action_cancel),
                    object : AlertUtils.YesNoCallBack {
                        override fun onYesButtonPress() {
                            updateFlagStatus(listId, !isFlagged)
                        }

                        override fun onNoButtonPress() {}
                    })
            } else {
                updateFlagStatus(listId, !isFlagged)
            }
        }

        topMarginView = findViewById(R.id.top_margin_view)
        backButton = findViewById(R.id.back_button)
        backButton?.setOnClickListener {
            onBackPressed()
        }

        val phraseBackButton = findViewById<ImageView>(R.id.phrase_back_button)
        phraseBackButton.visibility = View.VISIBLE
        phraseBackButton.setOnClickListener {
            onBackPressed()
        }

        upVoteButton = findViewById(R.id.up_vote_button)
        upVoteButton?.setOnClickListener {
            // The tap requests the opposite of the user's current up vote.
            val isUpVote = clUser?.upVote == true
            val isDownVote = clUser?.downVote == true

            addVote(listId, !isUpVote)
        }
        downVoteButton = findViewById(R.id.down_vote_button)
        // A tap on downVoteButton shares the list through ShareLinkGenerator and records a Share
        // press.
        downVoteButton?.setOnClickListener {
            val share = buildShareLinkGenerator()
            share.share()
            trackButtonPress("Share")
        }

        upVoteCountText = findViewById(R.id.up_vote_count)

        // Must run after upVoteButton and upVoteCountText are bound, since it sets their
        // visibility along with the share row.
        updateShareVisibility()

        initSearchLayout()

        // At this point userCustomList is still empty, so the adapter holds only its footer and
        // the count reads zero until the phrases fetch replaces it.
        refreshAdapter()
    }

    /**
     * Redraws the bookmark, flag and vote icons from clUser. The vote count comes from customList
     * rather than clUser, and a missing count shows as 0.
     */
    private fun updateUserStateViews() {
        val isFav = clUser?.isFavorite == true
        val isFlagged = clUser?.isFlagged == true
        val isUpVote = clUser?.upVote == true

        val totalUpVotes = customList?.upvoteCount ?: 0

        favButton?.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isFav) R.drawable.list_book_mark_select else R.drawable.list_book_mark_unselect
            )
        )

        flagButton?.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isFlagged) R.drawable.list_flag_ic_select else R.drawable.list_flag_unselect_ic
            )
        )

        upVoteButton?.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isUpVote) R.drawable.custom_list_liked_thumb else R.drawable.custom_list_unlike_thumb
            )
        )

        upVoteCountText?.text = firestoreHelper?.likeCountFormat(totalUpVotes)

        // The selected vote uses the bold face and the selected color; otherwise the semibold face
        // and the default color are used.
        upVoteCountText?.typeface =
            if (isUpVote) FontUtils.getSFPRODISPLAYTextBoldTypeFace(this) else FontUtils.getSFPRODISPLAYTextSemiBoldTypeFace(
                this
            )

        upVoteCountText?.setTextColor(
            ContextCompat.getColor(
                this,
                if (isUpVote) R.color.custom_vote_selected_color else R.color.custom_vote_default_color
            )
        )
    }

    /**
     * Builds the share request for this list. Missing profile fields become empty strings.
     */
    private fun buildShareLinkGenerator(): ShareLinkGenerator {
        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
        val userProfile = prefs?.userProfile
        val userId = userProfile?.userId ?: ""
        val userName = userProfile?.username ?: ""

        val message = getString(R.string.custom_list_share_message)
        val subject = getString(R.string.custom_list_share_email_subject)

        // The dollar signs are escaped in Kotlin, so these two keys begin with a literal "$".
        val shareParams = hashMapOf(
            "action" to "goto",
            "location" to "custom_list",
            "custom_list_id" to (customList?.listId ?: ""),
            "user_id" to userId,
            "user_name" to userName,
            "\$og_image_url" to SHARE_LINK,
            "\$og_description" to message
        )

        return ShareLinkGenerator(
            this,
            "custom_list",
            message,
            subject,
            shareParams
        )
    }

    /**
     * Colors each scored phoneme's character range: NORMAL is green, WARNING uses
     * color_speak_almost, any other type is red, and NO_SCORE is skipped. A phoneme's endIndex is
     * inclusive, so one is added to get the exclusive span end, capped at the phrase length.
     * Example: for "hello" (length 5), a phoneme at 3..4 spans 3 to 5, and one ending at 6 is also
     * capped to 5.
     */
    private fun buildPhraseSpannable(model: UserCLModel?): Spannable {
        val phrase = model?.clPhrase?.phrase
        if (phrase.isNullOrEmpty()) {
            // An empty result makes the caller fall back to the plain phrase text.
            return SpannableString("")
        }

        val phraseSpannable = SpannableString(phrase)
        // A phrase the user has not practiced has no phonemes, so it is returned uncolored.
        val phonemeList = model?.clUserPhrase?.phonemes ?: ArrayList()

        if (ListUtils.isNullOrEmpty(phonemeList)) {
            return phraseSpannable
        }

        for (phoneme in phonemeList) {
            if (StringUtils.equals(phoneme.scoreType, PhonemeScoreType.NO_SCORE.name)) {
                continue
            }

            val colorResId = if (StringUtils.equals(
                    phoneme.scoreType,
                    PhonemeScoreType.NORMAL.name
                )
            ) {
                R.color.darker_green
            } else if (StringUtils.equals(phoneme.scoreType, PhonemeScoreType.WARNING.name)) {
                R.color.color_speak_almost
            } else {
                R.color.red
            }

            val endIndex = if (phoneme.endIndex + 1 > phrase.length) {
                phrase.length
            } else {
                phoneme.endIndex + 1
            }

            phraseSpannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, colorResId)),
                phoneme.startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return phraseSpannable
    }

    /**
     * Yes repeats the whole search, including input checks and a new progress dialog. No leaves
     * the search screen as it is.
     */
    private fun showSearchError(query: String) {
        AlertUtils.showYesNoDialog(
            this,
            getString(R.string.app_name),
            getString(R.string.something_went_wrong),
            object : AlertUtils.YesNoCallBack {
                override fun onYesButtonPress() {
                    searchPhrase(query)
                }

                override fun onNoButtonPress() {
                }
            })
    }

    private fun initSearchLayout() {
        searchScreenLayout = findViewById(R.id.search_screen_layout)
        searchPhraseLayout = findViewById(R.id.search_phrase_layout)
        audioButton = findViewById(R.id.audio_button)
        phraseText = findViewById(R.id.phrase_text)
        addSearchedPhraseButton = findViewById(R.id.add_searched_phrase)

        searchEditText = findViewById(R.id.search_edit)
        val clearButton = findViewById<ImageView>(R.id.iv_phrase_search_clear)
        // The clear icon only empties the field; the TextWatcher below then hides the icon.
        clearButton.setOnClickListener { searchEditText?.setText("") }
        findViewById<TextView>(R.id.done_button).setOnClickListener {
            // Done sends the text as typed, without trimming.
            searchPhrase(
                searchEditText?.text.toString()
            )
        }
        searchEditText?.setOnEditorActionListener { _, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimming with it <= ' ' strips leading and trailing spaces and control
                // characters.
                val searchedWord = searchEditText?.text.toString().trim { it <= ' ' }
                searchPhrase(searchedWord)
            }
            // Returning false lets the editor's default action handling run as well.
            false
        }
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The clear icon is visible only while the field has text.
                clearButton.visibility =
                    if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        })
    }

    private fun searchPhrase(word: String) {
        ViewUtils.hideKeyboard(this)
        if (StringUtils.isNullOrEmpty(word)) {
            Toast.makeText(
                this,
                resources.getString(R.string.text_search_empty),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Verify the string contains at least one ASCII letter or digit.
        val speicalCharMatcher = Pattern.compile("[a-zA-Z0-9]").matcher(word)

        // Example: "!!!" has no match and is rejected, while "a!" passes.
        if (!speicalCharMatcher.find()) {
            // Display message that the entered text seems like a special character.
            Toast.makeText(
                this,
                resources.getString(R.string.special_character_message),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Hides the previous result. Resetting retryCount gives each new search the full budget of
        // MAX_RETRIES_COUNT attempts.
        searchPhraseLayout?.visibility = View.GONE
        retryCount = 0
        progressDialog = AlertUtils.getCustomProgressDialog(
            this,
            getString(R.string.checking).toString() + " \"" + word + "\""
        )
        progressDialog?.show()

        requestDictionary(word)
    }

    /**
     * Sends the word with the English language code, a variant derived from the user's native
     * language and the flag "true". The call runs asynchronously. Each retry calls this method
     * again with a new call, and all attempts share retryCount.
     */
    private fun requestDictionary(word: String) {
        val speechServerInterface: ClientInterface = ClientConfig.getSpeechServerInterface()
        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
        val userProfile: UserProfile? = prefs?.userProfile
        val nativeLanguage = userProfile?.nativeLanguage ?: ""
        val englishVariant = Language.getCLUserLangCodesToSpeechServer(nativeLanguage)
        val queryDictionaryBody =
            QueryDictionaryBody(word, Language.ENGLISH.languageCode, englishVariant, "true")
        val call =
            speechServerInterface.computeDictionary(queryDictionaryBody)

        call.enqueue(object : CustomCallback<ComputeDictionaryResult?>() {
            override fun response(
                call: Call<ComputeDictionaryResult?>?,
                response: Response<ComputeDictionaryResult?>?
            ) {
                if (response != null && response.isSuccessful) {
                    val body = response.body()
                    // A successful body counts as one attempt. It is accepted when translation is
                    // null or not empty and ttsUrl is present. Because && binds tighter than ||,
                    // reaching MAX_RETRIES_COUNT also ends the loop; if ttsUrl is still missing
                    // then, the error dialog is shown.
                    if (body != null && body.isSuccess) {
                        retryCount++
                        val ttsUrl = body.ttsUrl
                        if ((body.translation?.isNotEmpty() ?: true) && !StringUtils.isNullOrEmpty(
                                ttsUrl
                            ) || retryCount >= MAX_RETRIES_COUNT
                        ) {
                            // When isActivityClosed is set, the result is dropped and nothing is
                            // shown.
                            if (!isActivityClosed) {
                                if (progressDialog?.isShowing == true) {
                                    progressDialog?.cancel()
                                }
                                if (StringUtils.isNullOrEmpty(ttsUrl)) {
                                    showSearchError(word)
                                } else {
                                    // A missing or empty translation becomes an empty string;
                                    // otherwise it is serialized as JSON and stored on the
                                    // CLPhrase.
                                    val translationJson: String =
                                        if (body.translation.isNullOrEmpty())
                                            ""
                                        else
                                            GsonFactory.get().toJson(body.translation)
                                    showSearchResult(body, translationJson)
                                }
                            }
                        } else {
                            requestDictionary(word)
                        }
                    } else {
                        // An unsuccessful body counts as an attempt. The request is repeated until
                        // five attempts in total, then the error dialog is shown.
                        retryCount++
                        if (retryCount < MAX_RETRIES_COUNT) {
                            requestDictionary(word)
                        } else {
                            if (progressDialog?.isShowing == true) {
                                progressDialog?.cancel()
                            }
                            showSearchError(word)
                        }
                    }
                } else {
                    // A missing response counts as code 0. This branch increments retryCount; it
                    // retries while the helper reports the code as retriable and the count is
                    // below the limit.
                    retryCount++
                    if (RetrofitUtils.isRetriableAskElsaError(response?.code() ?: 0) && retryCount < MAX_RETRIES_COUNT) {
                        requestDictionary(word)
                    } else {
                        if (progressDialog?.isShowing == true) {
                            progressDialog?.cancel()
                        }
                        showSearchError(word)
                    }
                }
            }

            override fun failure(call: Call<ComputeDictionaryResult?>?, t: Throwable?) {
                // A canceled call stops here with no retry and no dialog.
                if (call != null && call.isCanceled) {
                    return
                }

                // When the helper does not report the error as retriable, the error dialog is
                // shown at once.
                retryCount++
                if (RetrofitUtils.isRetriableError() && retryCount < MAX_RETRIES_COUNT) {
                    requestDictionary(word)
                } else {
                    if (progressDialog?.isShowing == true) {
                        progressDialog?.cancel()
                    }
                    showSearchError(word)
                }
            }
        })
    }

    /**
     * Saves the returned audio, builds an unsaved CLPhrase with an empty id and shows it. The
     * CLPhrase holds the transcript text, the tts URL, the transcript JSON, the translation JSON
     * and the first definition. The add button later sends this single phrase to addPhrases.
     */
    private fun showSearchResult(result: ComputeDictionaryResult, search: String) {
        val isFileSaved = saveTtsAudio(result.ttsBytes)
        val clPhrase = CLPhrase(
            "",
            null,
            getTranscriptText(result),
            result.ttsUrl,
            transcriptToJson(result.transcript),
            search,
            firstDefinition(result.definitions)
        )

        searchedPhrase = clPhrase
        searchPhraseLayout?.visibility = View.VISIBLE
        phraseText?.text = clPhrase.phrase

        audioButton?.setOnClickListener {
            // The file name is fixed, so each search overwrites the previous audio.
            val searchAudioFile = File(AppDirectoryPath.USER_SEARCH_DIRECTORY + "/search.mp3")

            // Plays the local file only if it was written and still exists; otherwise the audio is
            // streamed from the phrase's audioUrl.
            if (!isFileSaved || !searchAudioFile.exists()) {
                soundPlayer?.playSound(clPhrase.audioUrl, false, null)
            } else {
                soundPlayer?.playSound(searchAudioFile, null)
            }
        }

        addSearchedPhraseButton?.setOnClickListener {
            addPhrases(listOf(clPhrase))
        }
    }

    /**
     * Returns the list id with RESULT_OK only after a vote changed the list. Sound is stopped
     * after finish is called.
     */
    internal fun closeScreen() {
        if (isListUpdated) {
            val intent = Intent()
            intent.putExtra("custom.list.id", customList?.listId ?: "")
            setResult(RESULT_OK, intent)
        }

        finish()
        soundPlayer?.onStop()
    }

    /**
     * An open search view goes back to the list. When the list id is known, the empty list check
     * decides how to close; otherwise default back handling applies.
     */
    override fun onBackPressed() {
        if (searchScreenLayout?.visibility == View.VISIBLE) {
            soundPlayer?.onStop()
            showListView()
        } else if (!customList?.listId.isNullOrEmpty()) {
            confirmCloseEmptyList()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Decodes the Base64 audio and writes it to search.mp3 in the user search directory, returning
     * the writer's result. Any exception, such as malformed Base64, gives false.
     */
    private fun saveTtsAudio(ttsAudio: String?): Boolean {
        return if (ttsAudio.isNullOrEmpty()) {
            false
        } else try {
            val growingFile = FileUtils.getUserSearchDirectory()
            val path = growingFile.absolutePath + "/search.mp3"

            val audioBytes: ByteArray = Base64.decode(ttsAudio, Base64.DEFAULT)
            FileDLHelper.writeAudioBytesToDisk(audioBytes, path)

        } catch (e: Exception) {
            return false
        }
    }

    private fun firstDefinition(definitions: List<Definition?>?): String {
        // Only the first definition is used. A null entry or null text gives an empty string.
        return if (!ListUtils.isNullOrEmpty(definitions)) definitions?.get(0)?.definition ?: ""
        else ""
    }

    private fun transcriptToJson(transcript: List<TranscriptArpabet>?): String {
        // An empty transcript gives an empty string rather than "[]".
        return if (transcript.isNullOrEmpty()) "" else GsonFactory.get().toJson(transcript)
    }

    /**
     * Joins the non-empty arpabet texts, each followed by a space. Example: ["see", "", "you"]
     * gives "see you " with a trailing space. With no usable texts, the sentence from the result
     * is used instead.
     */
    private fun getTranscriptText(result: ComputeDictionaryResult): String {
        val transcript = result.transcript
        if (transcript.isNullOrEmpty()) {
            return result.sentence
        }

        val sb = StringBuilder()
        for (arpabet in transcript) {
            if (StringUtils.isNullOrEmpty(arpabet.text)) {
                continue
            }
            sb.append(arpabet.text).append(" ")
        }

        return if (sb.toString().isEmpty()) result.sentence else sb.toString()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showAddPhrasesSearch() {
        // INVISIBLE rather than GONE keeps the space of the add row. The old query and result are
        // cleared so each visit starts fresh.
        addPhrasesLayout?.visibility = View.INVISIBLE
        searchScreenLayout?.visibility = View.VISIBLE
        backButton?.visibility = View.GONE
        topMarginView?.visibility = View.GONE
        searchEditText?.setText("")
        searchPhraseLayout?.visibility = View.GONE

        // Keeps touches from reaching the views behind the search layout
        searchScreenLayout?.setOnTouchListener { _, _ ->
            true
        }
    }

    /**
     * Undoes showAddPhrasesSearch and shows the list header and add row again.
     */
    private fun showListView() {
        backButton?.visibility = View.VISIBLE
        topMarginView?.visibility = View.VISIBLE
        searchScreenLayout?.visibility = View.GONE
        addPhrasesLayout?.visibility = View.VISIBLE
    }

    fun addPhrases(clPhrases: List<CLPhrase>) {
        addPhrases(clPhrases, null)
    }

    /**
     * Without a list id the call returns silently. The fourth argument is true when pd is null or
     * not showing. On success, updateListView inserts searchedPhrase as the local row, and pd is
     * canceled on either outcome if it is showing.
     */
    fun addPhrases(clPhrases: List<CLPhrase>, pd: CustomProgressDialog?) {
        val listId = customList?.listId ?: return
        firestoreHelper?.addPhrasesToCustomList(
            this,
            listId,
            clPhrases,
            if (pd?.isShowing != true) true else false,
            object :
                CustomListFirestoreHelper.CustomListPhrasesCallback {
                override fun onSuccess(clPhrases: List<CLPhrase>?) {
                    if (pd?.isShowing == true) {
                        pd.cancel()
                    }
                    updateListView()
                }

                override fun onFailure() {
                    if (pd?.isShowing == true) {
                        pd.cancel()
                    }
                    showToast(getString(R.string.something_went_wrong))
                }
            })
    }

    /**
     * Same vote styling as in updateUserStateViews, but driven by the vote just requested instead
     * of clUser.
     */
    private fun updateVoteUi(isUpVote: Boolean) {
        val totalUpVotes = customList?.upvoteCount ?: 0

        upVoteButton?.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isUpVote) R.drawable.custom_list_liked_thumb else R.drawable.custom_list_unlike_thumb
            )
        )

        upVoteCountText?.text = firestoreHelper?.likeCountFormat(totalUpVotes)

        upVoteCountText?.typeface =
            if (isUpVote) FontUtils.getSFPRODISPLAYTextBoldTypeFace(this) else FontUtils.getSFPRODISPLAYTextSemiBoldTypeFace(
                this
            )

        upVoteCountText?.setTextColor(
            ContextCompat.getColor(
                this,
                if (isUpVote) R.color.custom_vote_selected_color else R.color.custom_vote_default_color
            )
        )
    }

    /**
     * Only adding a vote is tracked as a Like. On success, customList and clUser are replaced only
     * when the callback supplies them, so the count comes from the updated list, and isListUpdated
     * is set for closeScreen.
     */
    private fun addVote(listId: String, isUpVote: Boolean) {
        if (isUpVote) trackButtonPress("Like")
        firestoreHelper?.addVoteCount(
            this,
            listId,
            isUpVote,
            true,
            object :  CustomListFirestoreHelper.VoteCountCallback {
                override fun onSuccess(
                    customList: CustomList?,
                    clUser: CLUser?
                ) {
                    customList?.let { this@UserListScreenActivity.customList = it }
                    clUser?.let { this@UserListScreenActivity.clUser = it }

                    updateVoteUi(isUpVote)
                    isListUpdated = true
                }

                override fun onFailure() {
                    showToast(getString(R.string.something_went_wrong))
                }
            })
    }

    /**
     * Builds a new adapter each time, which appends a footer to userCustomList, so size minus one
     * is the phrase count. Example: 3 phrases make size 4 and the text "Phrases: 3". Study needs
     * at least one phrase besides the footer. It shares the list through GlobalContext and starts
     * at the first unplayed phrase.
     */
    private fun refreshAdapter(){
        adapter = PhrasesListAdapter(userCustomList)
        phrasesList?.adapter = adapter
        emptyListLayout?.visibility = View.GONE
        phrasesList?.visibility = View.VISIBLE
        phraseScoreLayout?.visibility = View.VISIBLE
        phrasesCountText?.text = "${getString(R.string.phrases)}: ${userCustomList.size-1}"
        studyButton?.visibility = View.VISIBLE

        studyButton?.setOnClickListener {
            if (userCustomList.size > 1) {
                trackButtonPress("Practice")
                GlobalContext.bind(GlobalContext.USER_CREATED_CUSTOM_LIST, userCustomList)
                val intent = Intent(this, PracticeCutomListScreen::class.java)
                intent.putExtra("custom.list.id", customList?.listId)
                intent.putExtra("custom.list.unplayed.phrase.index", findFirstUnplayedIndex())
                startActivityForResult(intent, PRACTICE_REQUEST_CODE)
            }
        }
    }

    /**
     * Holds and mutates the list it is given rather than a copy, so the activity's list and this
     * adapter see the same rows.
     */
    inner class PhrasesListAdapter(private val userCustomList: MutableList<UserCLModel>) : RecyclerView.Adapter<PhrasesListAdapter.PhraseHolder>() {

        init {
            // The last item is always the footer
            userCustomList.add(UserCLModel(null, null))
        }

        override fun getItemCount(): Int = userCustomList.size

        /**
         * Every position except the last is a phrase; the last is the footer. Example: with size
         * 4, positions 0 to 2 are phrases and 3 is the footer. A size of 0 cannot follow init, and
         * there it would return the normal type.
         */
        override fun getItemViewType(position: Int): Int {
            return if (userCustomList.size == 0 || position < userCustomList.size - 1)
                NORMAL_VIEW_TYPE else
                FOOTER_VIEW_TYPE
        }

        fun getUserCustomList(): MutableList<UserCLModel> = userCustomList

        override fun onBindViewHolder(holder: PhraseHolder, position: Int) {
            // Only phrase rows are bound; the footer layout has no data.
            if (getItemViewType(position) == NORMAL_VIEW_TYPE) {
                val model = userCustomList[position]
                val clPhrase = model.clPhrase
                holder.phraseId = clPhrase?.phraseId

                holder.audioButton?.setOnClickListener {
                    soundPlayer?.playSound(model.clPhrase?.audioUrl, false, null)
                }
                holder.phraseText?.text = clPhrase?.phrase
                holder.infoButton?.setOnClickListener {
                    CLViewUtils.showPhraseInfoPopup(
                        this@UserListScreenActivity,
                        soundPlayer,
                        model.clPhrase
                    )
                }

                val score = model.clUserPhrase?.score
                // A missing or zero score both show as "0%".
                val scoreText = if (score == null || score == 0) "0%" else "${score}%"
                holder.scoreText?.text = scoreText

                val phraseScore: Spannable = buildPhraseSpannable(model)

                // The colored phrase replaces the plain text set above whenever it is not empty.
                holder.phraseText?.text = if (phraseScore.isNotEmpty()) {
                    phraseScore
                } else {
                    model.clPhrase?.phrase
                }
                // The first row gets rounded top corners and the others plain white. This is set
                // on every bind because holders are recycled between positions.
                holder.itemView.setBackgroundResource(
                    if (position == 0) R.drawable.top_cornered_white_bg else R.color.white
                )

                // Tapping a phrase stops playback and starts practice at this row's position.
                holder.phraseText?.setOnClickListener {
                    soundPlayer?.onStop()
                    trackButtonPress("Practice")
                    GlobalContext.bind(GlobalContext.USER_CREATED_CUSTOM_LIST, getUserCustomList())
                    val intent = Intent(this@UserListScreenActivity, PracticeCutomListScreen::class.java)
                    intent.putExtra("custom.list.id", customList?.listId)
                    intent.putExtra("custom.list.unplayed.phrase.index", position)
                    startActivityForResult(intent, PRACTICE_REQUEST_CODE)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhraseHolder {
            val itemView: View = LayoutInflater.from(this@UserListScreenActivity).inflate(
                if (viewType == NORMAL_VIEW_TYPE) R.layout.phrases_list_item_layout
                else R.layout.cutom_list_phrases_footer_empty_item, parent, false
            )
            return PhraseHolder(itemView)
        }

        inner class PhraseHolder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Read by the swipe handler to know which phrase to delete.
             */
            var phraseId: String? = null
            val audioButton: ImageView? = v.findViewById(R.id.audio_button)
            val infoButton: ImageView? = v.findViewById(R.id.info_button)
            val phraseText: TextView? = v.findViewById(R.id.phrase_text)
            val scoreText: TextView? = v.findViewById(R.id.score_percentage)
        }
    }

    /**
     * Size 2 means one phrase plus the footer.
     */
    internal fun hasSinglePhrase(): Boolean {
        val adapter = adapter
        return adapter != null && adapter.getUserCustomList().size == 2
    }

    /**
     * Allows left swipes only; onMove returns false, so rows cannot be dragged.
     */
    private fun setSwipeToDelete() {
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            override fun getSwipeDirs(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // The footer item can't be swiped away
                return if (viewHolder.itemViewType == FOOTER_VIEW_TYPE) 0
                else super.getSwipeDirs(recyclerView, viewHolder)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                removePhraseById((viewHolder as? PhrasesListAdapter.PhraseHolder)?.phraseId)
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(phrasesList)
    }

    /**
     * Removes the first row whose phrase id matches, redraws and updates the count. It then
     * requests remote deletion with no callback, so the local row is gone whatever the remote
     * result. A null phraseId matches the first row whose phrase or id is null.
     */
    private fun removePhraseById(phraseId: String?) {
        val adapterList = adapter?.getUserCustomList()
        // Remove the first matching phrase from the adapter list
        val iterator = adapterList?.listIterator()
        while (iterator != null && iterator.hasNext()) {
            val item = iterator.next()
            if (phraseId == item.clPhrase?.phraseId) {
                iterator.remove()
                break
            }
        }
        adapter?.notifyDataSetChanged()
        // A missing list gives 0.
        phrasesCountText?.text = "${getString(R.string.phrases)}: ${(adapterList?.size ?: 1) - 1}"
        firestoreHelper?.removePhraseFromCustomList(this, customList?.listId, phraseId, false, null)
    }

    private fun trackButtonPress(button: String) {
        // Nothing is recorded when no tracker is bound. An empty button name records the event
        // without the Button Pressed parameter.
        val analyticsTracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER) ?: return
        val map: HashMap<String, Any> = HashMap()
        if (button.isNotEmpty()) map["Button Pressed"] = button
        analyticsTracker.recordEventWithParams(AnalyticsEvent.CUSTOM_LIST_INSIDE_LIST_ACTION, map)
    }

    /**
     * Only the shown and reported events produce output; any other event is ignored. Empty strings
     * are left out of the parameters rather than sent.
     */
    private fun trackEvent(analyticsEvent: AnalyticsEvent) {
        val analyticsTracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER) ?: return
        when (analyticsEvent) {
            AnalyticsEvent.CUSTOM_LIST_PERSONAL_LIST_SHOWN, AnalyticsEvent.CUSTOM_LIST_REPORTED -> {
                val map: HashMap<String?, Any?> = HashMap()

                customList?.name?.takeIf { it.isNotEmpty() }?.let { map["List Name"] = it }
                firestoreHelper?.getTagName(customList?.tagId)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { map["Category"] = it }
                customList?.listId?.takeIf { it.isNotEmpty() }?.let { map["List ID"] = it }
                customList?.authorId?.takeIf { it.isNotEmpty() }?.let { map["User ID"] = it }
                map["Status"] = if (customList?.isPublic == true) "Public" else "Private"
                map["Is Author"] = isAuthor
                // The footer is excluded. When the shown event fires, refreshAdapter has just
                // added the footer, so 4 rows report 3 phrases.
                map["Total Phrases"] = userCustomList.size -1
                map["Total Upvotes"] = customList?.upvoteCount ?: 0
                map["Total Downvotes"] = customList?.downvoteCount ?: 0
                map["Total Favorited"] = customList?.favoriteUsersCount ?: 0
                map["Total Reported"] = customList?.flaggedUsersCount ?: 0
                // The cast is unchecked, but generics are erased at runtime, so the same map
                // object is passed through.
                @Suppress("UNCHECKED_CAST")
                analyticsTracker.recordEventWithParams(analyticsEvent, map as HashMap<String, Any>)
            }
            else -> {
                return
            }
        }
    }

    override fun getScreenIdentifier(): String {
        return "User List Screen"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from practice triggers a refresh from the shared list.
        if (requestCode == PRACTICE_REQUEST_CODE) {
            refreshFromGlobalList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears both shared entries so a later screen does not pick up this list.
        GlobalContext.bind(GlobalContext.CUSTOM_LIST, null)
        GlobalContext.bind(GlobalContext.USER_CREATED_CUSTOM_LIST, null)
    }

    private fun showToast(msg: String) {
        AlertUtils.showToast(msg)
    }

    /**
     * Private lists hide the share row and the voting controls.
     */
    private fun updateShareVisibility() {
        val lLShare = findViewById<LinearLayout>(R.id.ll_share)
        val isPublic = customList?.isPublic == true

        lLShare.visibility = if (isPublic) View.VISIBLE else View.GONE
        upVoteButton?.visibility = if (isPublic) View.VISIBLE else View.GONE
        upVoteCountText?.visibility = if (isPublic) View.VISIBLE else View.GONE
    }

    /**
     * Inserts searchedPhrase just before the footer. Example: size 3 (2 phrases plus footer)
     * inserts at index 2, moving the footer to 3, and the count reads 3. Without an adapter, the
     * phrase is appended first and the new adapter then adds the footer after it.
     */
    fun updateListView() {
        showListView()
        val newItem = UserCLModel(searchedPhrase, null)

        if (adapter == null) {
            userCustomList.add(newItem)
            adapter = PhrasesListAdapter(userCustomList)
            phrasesList?.adapter = adapter
        } else {
            val lastPosition = userCustomList.size - 1
            userCustomList.add(lastPosition, newItem)
            adapter?.notifyDataSetChanged()
        }

        phraseScoreLayout?.visibility = View.VISIBLE
        phrasesCountText?.text = "${getString(R.string.phrases)}: ${userCustomList.size - 1}"
    }

    /**
     * isFlagged is the new status requested. The reported event fires only when a flag is set and
     * the callback returns a user.
     */
    internal fun updateFlagStatus(
        listId: String,
        isFlagged: Boolean
    ) {
        firestoreHelper?.updateFlagStatusToCustomList(
            this,
            listId,
            isFlagged,
            object : CustomListFirestoreHelper.CustomListUserCallback {
                override fun onSuccess() {
                }

                override fun onSuccess(clUser: CLUser?) {
                    clUser?.let {
                        this@UserListScreenActivity.clUser = it
                        updateUserStateViews()
                        if (isFlagged) trackEvent(AnalyticsEvent.CUSTOM_LIST_REPORTED)
                    }
                }

                override fun onFailure() {
                    showToast(getString(R.string.something_went_wrong))
                }
            })
    }

    companion object {
        /**
         * FOOTER_VIEW_TYPE and NORMAL_VIEW_TYPE are the adapter's view types. MAX_RETRIES_COUNT
         * caps dictionary attempts per search, and PRACTICE_REQUEST_CODE matches results coming
         * back from practice.
         */
        const val FOOTER_VIEW_TYPE = 0
        const val NORMAL_VIEW_TYPE = 1
        /**
         * Sent as the share link's image parameter.
         */
        const val SHARE_LINK =
            "https://content-media.example/_extras_/custom_list/custom_share_ic.jpg"
        private const val MAX_RETRIES_COUNT = 5
        private const val PRACTICE_REQUEST_CODE = 395
    }
}
