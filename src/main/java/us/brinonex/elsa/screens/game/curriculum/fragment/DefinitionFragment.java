package us.brinonex.elsa.screens.game.curriculum.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Look-up page with the meaning of the exercise, in English or in the user's language. On the V3
 * screens long text is cut with a "... More" link that hands the full text to the screen.
 */
public class DefinitionFragment extends Fragment {

    private static final String ARG_TEXT = "definition.text";
    private static final String ARG_LANGUAGE = "definition.language";
    private static final String ARG_GAME_V3 = "definition.game.v3";

    private GameV3Interface gameV3Interface;

    public static DefinitionFragment newInstance(String text, String language) {
        return newInstance(text, language, false, null);
    }

    public static DefinitionFragment newInstance(String text, String language, boolean isGameV3,
                                                 GameV3Interface gameV3Interface) {
        DefinitionFragment fragment = new DefinitionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_LANGUAGE, language);
        args.putBoolean(ARG_GAME_V3, isGameV3);
        fragment.setArguments(args);
        fragment.gameV3Interface = gameV3Interface;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (gameV3Interface == null && context instanceof GameV3Interface) {
            gameV3Interface = (GameV3Interface) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_definition, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String language = args.getString(ARG_LANGUAGE);

        TextView definitionView = view.findViewById(R.id.tv_definition);
        definitionView.setText(StringUtils.isNullOrEmpty(args.getString(ARG_TEXT)) ? "" : args.getString(ARG_TEXT));
        if (!StringUtils.isNullOrEmpty(language)) {
            definitionView.setTextLocale(new Locale(language));
        }
        if (args.getBoolean(ARG_GAME_V3)) {
            ViewUtils.isTruncatedOrNot(definitionView, gameV3Interface);
        }
        return view;
    }
}
