/*
 * Builds and shows the phrase info dialog for a CLPhrase, hiding the definition, translation and
 * play views whenever their values are empty. getTranslation supports this by picking the user's
 * native-language entry out of the stored translation JSON. The dialog plays audio through the
 * caller's SoundPlayer and stops it when the dialog is dismissed.
 */
package us.brinonex.elsa.screens.home.custom.list.utils

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import us.brinonex.elsa.R
import us.brinonex.elsa.firestore.model.CLPhrase
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.user.Language

object CLViewUtils {

    /**
     * Shows a study-set phrase with its definition and the translation into the user's native
     * language (stored as a language-to-text JSON map); the speaker plays its audio.
     */
    fun showPhraseInfoPopup(activity: Activity?, soundPlayer: SoundPlayer?, clPhrase: CLPhrase?) {
        // Nothing is shown when the activity is missing or finishing, or when the phrase is null.
        if (activity == null || activity.isFinishing || clPhrase == null) {
            return
        }
        val dialog = Dialog(activity, R.style.Password_Dialog_No_Border)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = View.inflate(activity, R.layout.custom_list_phrase_info_popup, null)
        view.findViewById<TextView>(R.id.tv_phrase).text = clPhrase.phrase ?: ""

        val definitionView = view.findViewById<TextView>(R.id.tv_definition)
        definitionView.text = clPhrase.definition ?: ""
        definitionView.visibility = if (clPhrase.definition.isNullOrEmpty()) View.GONE else View.VISIBLE

        val translation = getTranslation(clPhrase.translation)
        val translationView = view.findViewById<TextView>(R.id.tv_translation)
        translationView.text = translation ?: ""
        translationView.visibility = if (translation.isNullOrEmpty()) View.GONE else View.VISIBLE

        val playButton = view.findViewById<View>(R.id.iv_play_phrase)
        playButton.visibility = if (clPhrase.audioUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        playButton.setOnClickListener { soundPlayer?.playSound(clPhrase.audioUrl, false, null) }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dialog.dismiss() }

        // Stopping the player on dismiss covers the close icon, back and a touch outside alike, so
        // audio does not continue after the dialog is gone.
        dialog.setOnDismissListener { soundPlayer?.onStop() }
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Returns null for null or empty input, and the raw string when the parsed value is not a map.
     * Otherwise it returns the native-language entry, falling back to the map's first value. For
     * example, with {"es":"hola","fr":"bonjour"}, a user whose code is "fr" gets "bonjour" and a
     * user with no matching code gets "hola".
     */
    private fun getTranslation(json: String?): String? {
        if (json.isNullOrEmpty()) return null
        val type = object : TypeToken<Map<String, String>>() {}.type
        @Suppress("UNCHECKED_CAST")
        val map = GsonFactory.fromJson(json, type) as? Map<String, String> ?: return json
        val nativeLanguage = GlobalContext.get<Preference>(GlobalContext.PREFS)?.userProfile?.nativeLanguage
        // The profile's native language goes through getCodeByName to produce the map key.
        val code = Language.getCodeByName(nativeLanguage)
        return map[code] ?: map.values.firstOrNull()
    }
}
