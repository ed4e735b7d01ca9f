/*
 * Shows the word editor as a no-title dialog in the app theme. A caller first registers its close
 * callback with init, then passes the current word with sendData, which also clears any earlier
 * outcome. Done, search, Enter and the done icon close with the trimmed text, while the close icon
 * clears it. An empty outcome just dismisses the dialog; a non-empty one is handed to
 * DictionaryHelper.
 */
package us.brinonex.elsa.screens.home.fragment.dictionary;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.helper.DictionaryHelper;

/**
 * Full-screen editor for the dictionary search word. The edited word is kept in getUpdatedWord
 * and the callback given to init runs when the editor closes. Done with a word searches it in the
 * dictionary.
 */
public class DialogDictionaryFrag extends DialogFragment {
    /**
     * Run from onDismiss; while init has not been called it is null and closing runs nothing.
     */
    private Runnable onClosedCallback;
    /**
     * The text the editor opens with; it is never null, because sendData replaces null with an
     * empty string.
     */
    private String word = "";
    /**
     * Outcome of the last close: the trimmed text when the word was kept, otherwise empty.
     */
    private String updatedWord = "";
    private EditText wordInput;

    public void init(Runnable onClosedCallback) {
        this.onClosedCallback = onClosedCallback;
    }

    /**
     * Works before or after the view exists. Before, the word is only stored and onCreateView
     * shows it; after, the field is updated directly. The cursor goes to the end, so "apple"
     * places it at 5.
     */
    public void sendData(String word) {
        this.word = word != null ? word : "";
        this.updatedWord = "";
        if (wordInput != null) {
            wordInput.setText(this.word);
            wordInput.setSelection(this.word.length());
        }
    }

    public String getUpdatedWord() {
        return updatedWord;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title and applies AppTheme to the dialog window.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dictionary_fragment, container, false);
        wordInput = view.findViewById(R.id.et_dictionary_word);
        // Shows the word from sendData, which may have been called before the view was built.
        wordInput.setText(word);
        wordInput.setSelection(word.length());
        wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for IME actions, so it is checked only for the Enter key.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    close(true);
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.iv_dictionary_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
        view.findViewById(R.id.iv_dictionary_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
        return view;
    }

    private void close(boolean keepWord) {
        // A kept word that trims to nothing counts as cancelled, so "  " gives an empty outcome
        // and a plain dismiss. The dialog also just dismisses when the fragment has no activity.
        updatedWord = keepWord && wordInput != null ? wordInput.getText().toString().trim() : "";
        if (updatedWord.isEmpty() || getActivity() == null) {
            dismissAllowingStateLoss();
            return;
        }
        // The helper opens UserSearchWordScreen with the result and then dismisses this dialog.
        new DictionaryHelper(this).searchWord(updatedWord, true);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onClosedCallback != null) {
            onClosedCallback.run();
        }
    }
}
