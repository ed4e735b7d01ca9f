/*
 * Collects the list name on the first wizard page and passes it to CreateListScreenActivity. Each
 * keystroke checks the trimmed text and turns the continue button on or off without showing a
 * warning. Warnings appear only when the user presses IME Done or taps continue. A valid name has
 * its newlines replaced by spaces and is trimmed, then stored through addListName, and the wizard
 * moves forward with showNextPage.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.regex.Pattern
import us.brinonex.elsa.R
import us.brinonex.elsa.fonts.FontUtils

class CreateNameFragment : Fragment() {

    private var listNameEdit: EditText? = null
    private var mainActivity: CreateListScreenActivity? = null
    private var warningText: TextView? = null
    private var warningBox: View? = null

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.custom_list_create_name_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Null if the host is some other activity, and the addListName and showNextPage calls then
        // do nothing.
        mainActivity = activity as? CreateListScreenActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        warningBox = view.findViewById(R.id.warning_box)
        warningText = view.findViewById(R.id.warning_text)

        // Continue button.
        val continueButton = view.findViewById<TextView>(R.id.continue_button)

        // Listen edit text.
        listNameEdit = view.findViewById<EditText>(R.id.list_name_edittext)
        // activity!! throws if the view is created while the fragment is detached.
        listNameEdit?.setTypeface(FontUtils.getSFPRODISPLAYTextBoldTypeFace(activity!!))
        listNameEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            // A warning is cleared only once the text becomes valid, so it stays visible while the
            // name is still invalid.
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Enable or disable continue button depending on list name value.
                val text = this@CreateNameFragment.listNameEdit?.text.toString()
                if (isValidName(text.trim(), false)) {
                    continueButton.isEnabled = true
                    hideWarning()
                } else {
                    continueButton.isEnabled = false
                }
            }
        })

        listNameEdit?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val text = listNameEdit?.text.toString()
                // Returns false even after showing a warning, so the keyboard's default Done
                // handling still runs.
                isValidName(text.trim(), true)
            }

            false
        }

        continueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val text = listNameEdit?.text.toString()
                if (isValidName(text.trim(), true)) {
                    // e.g. "My\nList " becomes "My List".
                    val newName = listNameEdit?.text.toString()
                            .replace("[\n]".toRegex(), " ")
                            .trim()
                    mainActivity?.addListName(newName)
                    mainActivity?.showNextPage()
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Checks run in order and the first failure picks the message: blank, then fewer than 3
     * characters, then any listed special character. Callers pass trimmed text, so " ab " fails
     * the length check.
     */
    private fun isValidName(name: String, showWarning: Boolean): Boolean {
        // Special characters that are not allowed in a list name.
        val regex = "[\$&+,:;=\\\\?@#|/'<>.^*()%!]"

        val pattern = Pattern.compile(regex)

        if (name.length == 0 || name.isBlank()) {
            if (showWarning) {
                showWarning("Enter a name for the list.")
            }
            return false
        } else if (name.length < 3) {
            if (showWarning) {
                showWarning("Please choose a name that is at least 3 characters long.")
            }
            return false
        } else if (pattern.matcher(name).find()) {
            if (showWarning) {
                showWarning("Please remove special characters.")
            }
            return false
        }

        return true
    }

    /**
     * Show warning message.
     */
    private fun showWarning(message: String) {
        // The warning background stays in place until hideWarning restores the normal one.
        warningBox?.visibility = View.VISIBLE
        warningText?.text = message
        listNameEdit?.setBackgroundResource(R.drawable.custom_list_create_name_edit_text_warning_bg)
    }

    /**
     * Hide warning message.
     */
    private fun hideWarning() {
        warningBox?.visibility = View.GONE
        listNameEdit?.setBackgroundResource(R.drawable.custom_list_edit_text_bg)
    }
}
