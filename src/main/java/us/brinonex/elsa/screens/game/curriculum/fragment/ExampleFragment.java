/*
 * Shows an example sentence. All the work is done in LookUpTextFragment; this class only names its
 * layout and text view.
 */
package us.brinonex.elsa.screens.game.curriculum.fragment;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface;

/**
 * Look-up page with an example sentence using the exercise's words.
 */
public class ExampleFragment extends LookUpTextFragment {

    public ExampleFragment() {
        super(R.layout.fragment_example, R.id.tv_example_sentence);
    }

    /**
     * Builds the plain, non-V3 page with no "... More" cut and no GameV3Interface.
     */
    public static ExampleFragment newInstance(String text) {
        return newInstance(text, false, null);
    }

    public static ExampleFragment newInstance(String text, boolean isGameV3,
                                              GameV3Interface gameV3Interface) {
        return withText(new ExampleFragment(), text, isGameV3, gameV3Interface);
    }
}
