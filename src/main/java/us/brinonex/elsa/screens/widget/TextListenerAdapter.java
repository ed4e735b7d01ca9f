/*
 * Adapts TextWatcher to a single callback that receives the full current text along with the
 * EditText this adapter was built for; the before and after hooks do nothing.
 */
package us.brinonex.elsa.screens.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextListenerAdapter implements TextWatcher {
    private final TextChangeListener listener;
    private final EditText editText;

    public interface TextChangeListener {
        void onTextChanged(EditText editText, String newText);
    }

    public TextListenerAdapter(EditText editText, TextChangeListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        return;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s holds the whole text after the change, so the listener gets the complete string, not
        // just the edited range.
        this.listener.onTextChanged(this.editText, s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        return;
    }
}
