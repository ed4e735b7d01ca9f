package us.brinonex.elsa.screens.game.curriculum.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * A look-up page showing one text of the exercise in its layout's text view. On the V3 screens long
 * text is cut with a "... More" link that hands the full text to the screen.
 */
public abstract class LookUpTextFragment extends Fragment {

    private static final String ARG_TEXT = "look.up.text";
    private static final String ARG_GAME_V3 = "look.up.game.v3";

    private final int textViewId;
    private GameV3Interface gameV3Interface;

    protected LookUpTextFragment(@LayoutRes int layoutId, @IdRes int textViewId) {
        super(layoutId);
        this.textViewId = textViewId;
    }

    static <F extends LookUpTextFragment> F withText(F fragment, String text, boolean isGameV3,
                                                   GameV3Interface gameV3Interface) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putBoolean(ARG_GAME_V3, isGameV3);
        fragment.setArguments(args);
        ((LookUpTextFragment) fragment).gameV3Interface = gameV3Interface;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (gameV3Interface == null && context instanceof GameV3Interface) {
            gameV3Interface = (GameV3Interface) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TextView textView = view.findViewById(textViewId);
        textView.setText(StringUtils.isNullOrEmpty(args.getString(ARG_TEXT)) ? "" : args.getString(ARG_TEXT));
        onTextShown(textView, args);
        if (args.getBoolean(ARG_GAME_V3)) {
            ViewUtils.isTruncatedOrNot(textView, gameV3Interface);
        }
    }

    /** Lets a page style the text view once its text is set, before any truncation. */
    protected void onTextShown(TextView textView, Bundle args) {
    }
}
