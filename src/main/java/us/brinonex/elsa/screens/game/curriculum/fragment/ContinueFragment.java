/*
 * Inflates the continue layout and hands a tap on its button to the hosting activity. It does this
 * only when that activity implements GameV3Interface.
 */
package us.brinonex.elsa.screens.game.curriculum.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;

/**
 * The look-up pager's page with the button that moves the game on to the next exercise.
 */
public class ContinueFragment extends Fragment {

    public static ContinueFragment newInstance() {
        return new ContinueFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_continue, container, false);
        view.findViewById(R.id.continue_button).setOnClickListener(v -> {
            // The host is checked at tap time. A tap while detached, when getActivity is null, or
            // under a host that is not a GameV3Interface does nothing.
            if (getActivity() instanceof GameV3Interface) {
                ((GameV3Interface) getActivity()).onContinueButtonClick();
            }
        });
        return view;
    }
}
