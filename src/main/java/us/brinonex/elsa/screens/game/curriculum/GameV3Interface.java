package us.brinonex.elsa.screens.game.curriculum;

/**
 * Callbacks from the look-up pages of the V3 game screens.
 */
public interface GameV3Interface {

    void onContinueButtonClick();

    /**
     * The full text of a truncated page, when its "... More" link is tapped.
     */
    void seeMoreButtonClickCallback(String message);
}
