/*
 * Gets its listener from the host context when the fragment attaches, but only if the host
 * implements OnLanguageSelected, and clears it on detach. It lists every Language except English.
 * A tap hands the language at that position to the host; the fragment itself does not move the
 * pager.
 */
package us.brinonex.elsa.screens.onboarding.v2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import us.brinonex.elsa.R
import us.brinonex.elsa.user.Language

/**
 * Onboarding page listing the languages with their flags; a tap reports the chosen language to the
 * host activity.
 */
class SelectNativeLanguageFragment : Fragment() {
    private var listener: OnLanguageSelected? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the interface, the listener is null and taps do nothing.
        listener = context as? OnLanguageSelected
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener stops the fragment from holding on to the detached activity.
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_native_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The filtered list feeds both the adapter and the tap lookup, so the row positions match.
        val languages = Language.values().filter { it != Language.ENGLISH }
        val listView = view.findViewById<ListView>(R.id.lv_languages)
        listView.adapter = LanguageFlagAdapter(requireContext(), R.layout.language_flag_list_item, languages, true)
        listView.setOnItemClickListener { _, _, position, _ ->
            listener?.onLanguageSelected(languages[position])
        }
    }

    interface OnLanguageSelected {
        fun onLanguageSelected(selectedLanguage: Language)
    }
}
