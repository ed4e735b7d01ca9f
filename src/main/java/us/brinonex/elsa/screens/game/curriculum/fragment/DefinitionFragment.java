/*
 * Shows a definition through LookUpTextFragment's shared text handling. It adds one thing of its
 * own: the definition's language, which is stored in the arguments and applied as the text view's
 * locale.
 */
package us.brinonex.elsa.screens.game.curriculum.fragment;

import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Look-up page with the meaning of the exercise, in English or in the user's language.
 */
public class DefinitionFragment extends LookUpTextFragment {

    private static final String ARG_LANGUAGE = "definition.language";

    public DefinitionFragment() {
        super(R.layout.fragment_definition, R.id.tv_definition);
    }

    /**
     * Builds the plain, non-V3 page with no GameV3Interface.
     */
    public static DefinitionFragment newInstance(String text, String language) {
        return newInstance(text, language, false, null);
    }

    public static DefinitionFragment newInstance(String text, String language, boolean isGameV3,
                                                 GameV3Interface gameV3Interface) {
        DefinitionFragment fragment = withText(new DefinitionFragment(), text, isGameV3, gameV3Interface);
        // requireArguments succeeds here because withText has just set the bundle, and the
        // language goes into that same bundle.
        fragment.requireArguments().putString(ARG_LANGUAGE, language);
        return fragment;
    }

    @Override
    protected void onTextShown(TextView textView, Bundle args) {
        String language = args.getString(ARG_LANGUAGE);
        // A null or empty language leaves the view's default locale. Otherwise the code, such as
        // "en", sets how the text is drawn for that language.
        if (!StringUtils.isNullOrEmpty(language)) {
            textView.setTextLocale(new Locale(language));
        }
    }
}
