/*
 * Result listener with no payload. ProgressStatsHandler calls exactly one of the two methods per
 * request.
 */
package us.brinonex.elsa.screens.helper;

public interface SuccessFailureCallback {
    void onSuccess();

    void onFailure();
}
