/*
 * Runnable that calls continueToHomeIfOpen on the report screen it was built with.
 */
package us.brinonex.elsa.screens.game.assessment;

public final class DetailedReportRunnable implements Runnable {
    private final AssessmentDetailedReportScreen screen;

    public DetailedReportRunnable(AssessmentDetailedReportScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        screen.continueToHomeIfOpen();
    }
}
