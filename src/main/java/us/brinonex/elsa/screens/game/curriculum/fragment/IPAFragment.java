/*
 * Shows the IPA transcription through LookUpTextFragment. This class only supplies the layout and
 * the text view that holds it.
 */
package us.brinonex.elsa.screens.game.curriculum.fragment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;

/**
 * Look-up page with the exercise's IPA transcription.
 */
public class IPAFragment extends LookUpTextFragment {

    public IPAFragment() {
        super(R.layout.fragment_ipa, R.id.tv_transcription);
    }

    /**
     * Builds the plain, non-V3 page with no "... More" cut and no GameV3Interface.
     */
    public static IPAFragment newInstance(String text) {
        return newInstance(text, false, null);
    }

    public static IPAFragment newInstance(String text, boolean isGameV3,
                                          GameV3Interface gameV3Interface) {
        return withText(new IPAFragment(), text, isGameV3, gameV3Interface);
    }
}
