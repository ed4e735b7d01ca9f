/*
 * Wires the search field, the search icon and the play and add buttons into one lookup flow.
 * search trims the input, shows a progress dialog and posts a QueryDictionaryBody to the speech
 * server, and the callback turns a successful answer into a CLPhrase through showResult. That
 * phrase is held in searchedPhrase, the state shared by the play button (which plays its audioUrl)
 * and the add button (which hands it to the hosting CreateListNewScreenActivity). Until a search
 * succeeds, the result block stays hidden and both buttons do nothing.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import retrofit2.Call
import retrofit2.Response
import us.brinonex.elsa.R
import us.brinonex.elsa.api.speech.server.client.ClientConfig
import us.brinonex.elsa.api.speech.server.model.post.QueryDictionaryBody
import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog

/**
 * Search page of the new-list screen: the typed phrase is looked up on the speech server's
 * dictionary; the result can be heard and added to the list being created.
 */
class AddSearchPhraseFragment : Fragment() {
    private var searchEdit: EditText? = null
    private var resultLayout: View? = null
    private var resultText: TextView? = null
    private var soundPlayer: SoundPlayer? = null
    private var progressDialog: CustomProgressDialog? = null
    /**
     * The last successful lookup; each successful search replaces it, and a failed search leaves
     * it unchanged.
     */
    private var searchedPhrase: CLPhrase? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_add_search_phrase, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        soundPlayer = SoundPlayer(requireActivity())
        searchEdit = view.findViewById(R.id.et_search_phrase)
        resultLayout = view.findViewById(R.id.ll_search_result)
        resultText = view.findViewById(R.id.tv_search_result)
        resultLayout?.visibility = View.GONE
        // Search, Done and Enter all trigger search; returning true consumes the action, and false
        // leaves it to the editor's default handling.
        searchEdit?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                search()
                true
            } else false
        }
        view.findViewById<View>(R.id.iv_search).setOnClickListener { search() }
        view.findViewById<View>(R.id.iv_play_result).setOnClickListener {
            // Plays only after a search has produced a phrase that has an audio URL.
            searchedPhrase?.audioUrl?.let { url -> soundPlayer?.playSound(url, false, null) }
        }
        view.findViewById<View>(R.id.tv_add_result).setOnClickListener {
            // Without a prior successful search the tap is ignored, and the phrase is added only
            // when the host is a CreateListNewScreenActivity.
            val phrase = searchedPhrase ?: return@setOnClickListener
            (activity as? CreateListNewScreenActivity)?.updateListView(phrase)
        }
    }

    /**
     * Blank or whitespace-only input returns before any dialog or request is made. The host must
     * be a ScreenBase, because the progress dialog and the closed-activity checks in the callback
     * both rely on it.
     */
    private fun search() {
        val phrase = searchEdit?.text?.toString()?.trim()
        if (phrase.isNullOrEmpty()) {
            return
        }
        val screen = activity as? ScreenBase ?: return
        progressDialog = AlertUtils.getCustomProgressDialog(screen, getString(R.string.loading)).also { it.show() }
        val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
        // Without a stored profile, an empty string is passed to getCLUserLangCodesToSpeechServer.
        val nativeLanguage: String = preference?.userProfile?.nativeLanguage ?: ""
        // Asks for English together with the user's native-language codes; the last argument is
        // sent as the string "true".
        val body = QueryDictionaryBody(phrase, Language.ENGLISH.languageCode,
            Language.getCLUserLangCodesToSpeechServer(nativeLanguage), "true")
        ClientConfig.getSpeechServerInterface().computeDictionary(body).enqueue(object : CustomCallback<ComputeDictionaryResult>() {
            override fun response(call: Call<ComputeDictionaryResult>?, response: Response<ComputeDictionaryResult>?) {
                // Checks whether the activity is closed before touching the dialog, then whether
                // the fragment is still attached before calling getString or updating views, since
                // either may have gone away while the request was in flight.
                if (screen.isActivityClosed) return
                dismissProgress()
                if (!isAdded) return
                val result = response?.body()
                // A result is shown only when the HTTP call succeeded, a body was parsed and the
                // body's own isSuccess flag is set; any other outcome ends in the generic error
                // toast.
                if (response?.isSuccessful == true && result != null && result.isSuccess) {
                    showResult(phrase, result)
                } else {
                    AlertUtils.showToast(getString(R.string.something_went_wrong))
                }
            }

            override fun failure(call: Call<ComputeDictionaryResult>?, t: Throwable?) {
                if (screen.isActivityClosed) return
                dismissProgress()
                if (!isAdded) return
                AlertUtils.showToast(getString(R.string.something_went_wrong))
            }
        })
    }

    private fun showResult(query: String, result: ComputeDictionaryResult) {
        // The displayed sentence prefers the non-empty transcript words joined by spaces, so
        // "good" and "morning" give "good morning". With no such words it falls back to
        // result.sentence, and then to the typed query.
        val words = result.transcript?.mapNotNull { it.text }?.filter { it.isNotEmpty() }
        val sentence = if (words.isNullOrEmpty()) (result.sentence ?: query) else words.joinToString(" ")
        // Transcript and translation are stored as JSON strings, and as empty strings when absent.
        val transcript = if (result.transcript.isNullOrEmpty()) "" else GsonFactory.get().toJson(result.transcript)
        val translation = if (result.translation.isNullOrEmpty()) "" else GsonFactory.get().toJson(result.translation)
        // Only the first definition is kept, or an empty string when there are none.
        val definition = result.definitions?.firstOrNull()?.definition ?: ""
        // The audio URL is the server's TTS URL; the first argument is empty and the second is
        // null.
        searchedPhrase = CLPhrase("", null, sentence, result.ttsUrl, transcript, translation, definition)
        resultText?.text = sentence
        resultLayout?.visibility = View.VISIBLE
    }

    /**
     * Dismisses only a dialog that is still showing, so both the response path and the failure
     * path can call it.
     */
    private fun dismissProgress() {
        if (progressDialog?.isShowing() == true) {
            progressDialog?.dismiss()
        }
    }

    /**
     * Stops any playback when the view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        soundPlayer?.onStop()
    }
}
