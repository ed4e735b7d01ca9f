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

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Look-up page with the exercise's IPA transcription. On the V3 screens long text is cut
 * with a "... More" link that hands the full text to the screen.
 */
public class IPAFragment extends Fragment {

    private static final String ARG_TEXT = "ipa.text";
    private static final String ARG_GAME_V3 = "ipa.game.v3";

    private GameV3Interface gameV3Interface;

    public static IPAFragment newInstance(String text) {
        return newInstance(text, false, null);
    }

    public static IPAFragment newInstance(String text, boolean isGameV3,
                                          GameV3Interface gameV3Interface) {
        IPAFragment fragment = new IPAFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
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
        View view = inflater.inflate(R.layout.fragment_ipa, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        TextView transcriptView = view.findViewById(R.id.tv_transcription);
        transcriptView.setText(StringUtils.isNullOrEmpty(args.getString(ARG_TEXT)) ? "" : args.getString(ARG_TEXT));
        if (args.getBoolean(ARG_GAME_V3)) {
            ViewUtils.isTruncatedOrNot(transcriptView, gameV3Interface);
        }
        return view;
    }
}
