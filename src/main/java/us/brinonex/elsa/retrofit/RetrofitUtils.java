/*
 * Turns network failures and HTTP error replies into text for logs, analytics and toasts, and
 * decides whether a request is worth retrying. A thrown exception is classed first by whether the
 * network is reachable, then by type, with timeouts and interrupted I/O grouped together. HTTP
 * errors use the status code and, where present, a JSON error body parsed into RetrofitError. The
 * toast helpers take their Context from GlobalContext and return silently when it is absent.
 */
package us.brinonex.elsa.retrofit;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.server.handler.SpeechServerConnectionMode;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

public class RetrofitUtils {
    /**
     * The network check comes first, so a timeout while offline is reported as no connection.
     */
    public static String getErrorMessage(Throwable t) {
        if (!NetworkUtils.isNetworkAvailable(false)) {
            return "NO NETWORK CONNECTION";
        } else {
            if (t instanceof SocketTimeoutException || t instanceof InterruptedIOException) {
                return "NETWORK TIMEOUT";
            } else {
                return "UNKNOWN NETWORK ERROR";
            }
        }
    }

    /**
     * Example: a 400 reply with the body {"message":"Bad email"} gives "Code : 400, Message : Bad
     * email". A body that is empty, lacks a message, or fails to read or parse leaves just "Code :
     * 400". A null response gives an empty string.
     */
    public static String getErrorMessage(Response resp) {
        if (resp == null) {
            return "";
        }

        String errorMsg = "Code : " + String.valueOf(resp.code());
        if (resp.errorBody() != null) {
            try {
                String responseStr = resp.errorBody().string();
                if (!StringUtils.isNullOrEmpty(responseStr)) {
                    Gson gson = GsonFactory.get();
                    RetrofitError error =  gson.fromJson(responseStr, RetrofitError.class);
                    if (error != null && !StringUtils.isNullOrEmpty(error.message())) {
                        errorMsg = "Code : " + resp.code()  + ", Message : " + error.message();
                    }
                }
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }

        return errorMsg;
    }

    /**
     * Unlike getErrorMessage, this returns the exception's own localized message for unclassified
     * errors, which can be null. A null throwable is reported as unknown.
     */
    public static String getErrorMessageAmplitude(Throwable t) {
        if (!NetworkUtils.isNetworkAvailable(false)) {
            return "NO NETWORK CONNECTION";
        } else {
            if (t != null) {
                if (t instanceof SocketTimeoutException || t instanceof InterruptedIOException) {
                    return "NETWORK TIMEOUT";
                } else {
                    return t.getLocalizedMessage();
                }
            } else {
                return "UNKNOWN NETWORK ERROR";
            }
        }
    }

    /**
     * Only 404 and 403 count, and only while a network is available; false means no alert is
     * shown.
     */
    public static boolean isRetriableAskElsaError(int code) {
        return (code == 404 || code == 403) && NetworkUtils.isNetworkAvailable(false);
    }

    /**
     * Retriable just means a network is available now, checked without an alert.
     */
    public static boolean isRetriableError() {
        return NetworkUtils.isNetworkAvailable(false);
    }

    public static boolean isRetriableError(boolean showNoNetworkAlert) {
        return NetworkUtils.isNetworkAvailable(showNoNetworkAlert);
    }

    public static void showFailureToast(Throwable t) {
        if (GlobalContext.getContext() == null) {
            return;
        }

        Context context = GlobalContext.getContext();
        //Check network
        if (!NetworkUtils.isNetworkAvailable(true)) {
            return;
        }

        String message;
        if (t instanceof SocketTimeoutException || t instanceof InterruptedIOException) {
            message = context.getString(R.string.connection_timeout_try_again);
        } else if (t instanceof UnknownHostException) {
            message = context.getString(R.string.unknown_network_error_try_again);
        } else {
            message = context.getString(R.string.unknown_network_error_try_again);
        }

        AlertUtils.showToast(message);
    }

    /**
     * Picks two texts: a short error type for analytics and a user-facing message for the toast. A
     * thrown exception wins over retrofitError, being offline wins over the exception type, and a
     * FileNotFoundException is read as a recording failure. With neither an exception nor a server
     * error, generic unknown-error texts are used.
     */
    public static void showRecorderError(GameScreenHelper gameScreenHelper, View visibilityView,
                                         RetrofitError retrofitError, Throwable t, SpeechServerConnectionMode connectionMode, boolean showToast, String recordingFile) {
        //Record error
        String errorType;
        String errorMessage;
        String tempErrorMessage;
        Resources resources = gameScreenHelper.getActivity().getResources();
        if (t != null) {
            //Check for network connection
            if (!NetworkUtils.isNetworkAvailable(false)) {
                tempErrorMessage = resources.getString(R.string.no_network_connection);
                errorMessage = resources.getString(R.string.no_network_check_internet_connection);
            } else {
                if (t instanceof SocketTimeoutException || t instanceof InterruptedIOException) {
                    tempErrorMessage = resources.getString(R.string.network_timeout);
                    errorMessage = resources.getString(R.string.connection_timeout_try_again);
                } else if (t instanceof UnknownHostException) {
                    tempErrorMessage = resources.getString(R.string.unknown_network_error);
                    errorMessage = resources.getString(R.string.unknown_network_error_try_again);
                } else if (t instanceof FileNotFoundException) {
                    tempErrorMessage = resources.getString(R.string.recorder_error);
                    errorMessage = resources.getString(R.string.error_in_recording_voice);
                } else {
                    tempErrorMessage = t.getMessage();
                    errorMessage = resources.getString(R.string.unknown_network_error_try_again);
                }
            }
        } else {
            // With only a server error, the type is "Error " plus the status, e.g. "Error 503",
            // and the message is the back-end text, which may be empty.
            if (retrofitError != null) {
                tempErrorMessage = String.valueOf("Error " + retrofitError.status());
                errorMessage = retrofitError.message();
            } else {
                tempErrorMessage = resources.getString(R.string.unknown_network_error);
                errorMessage = resources.getString(R.string.please_try_again);
            }
        }

        if (showToast) {
            // An empty message falls back to the generic unknown-error text before it is shown and
            // sent to analytics.
            if (StringUtils.isNullOrEmpty(errorMessage)) {
                errorMessage = resources.getString(R.string.unknown_network_error);
            }

            //Show last occurred error
            AlertUtils.showToast(errorMessage);

            AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            if (tracker != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Text", errorMessage);
                tracker.recordEventWithParams(AnalyticsEvent.INFO_MESSAGE_SHOWN, params);
            }
        }

        // Tracking is skipped when there is no tracker or no error type, as with an unclassified
        // exception that has no message. The toast above has already been shown by then.
        if (StringUtils.isNullOrEmpty(tempErrorMessage) || GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) == null) {
            return;
        }

        // The tracked event also needs the current game's module and lesson ids, the exercise
        // index and the sentence, all read from gameScreenHelper.
        errorType = tempErrorMessage;
        //Track the stopped recording with the error
        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).trackRecordingStopped(connectionMode, errorType, recordingFile,
                gameScreenHelper.getCurrentGame().getModuleId(), gameScreenHelper.getCurrentGame().getLessonId(),
                gameScreenHelper.getCurrentExerciseIndex(), gameScreenHelper.getCurrentSentence());
    }

    public static void showUserServerError(int errorCode) {
        showUserServerError(errorCode, false);
    }

    /**
     * Maps a user-server status to a toast, defaulting to the generic try-again text. A 409 reads
     * as an already registered account only when signUpError is set. Nothing is shown without a
     * Context or while offline.
     */
    public static void showUserServerError(int errorCode, boolean signUpError) {
        if (GlobalContext.getContext() == null) {
            return;
        }

        Context context = GlobalContext.getContext();
        //Check network
        if (!NetworkUtils.isNetworkAvailable(true)) {
            return;
        }

        String errorMessage = context.getString(R.string.unknown_network_error_try_again);
        switch (errorCode) {
            case 401:
                errorMessage = GlobalContext.getContext().getString(R.string.password_incorrect_error);
                break;

            case 404:
                errorMessage = GlobalContext.getContext().getString(R.string.invalid_email_password_entered);
                break;

            case 409:
                if (signUpError) {
                    errorMessage = GlobalContext.getContext().getString(R.string.account_already_registered);
                } else {
                    errorMessage = GlobalContext.getContext().getString(R.string.something_went_wrong);
                }

                break;

            case 500:
                errorMessage = GlobalContext.getContext().getString(R.string.internal_server_error);
                break;

            default:
                break;
        }

        AlertUtils.showShortToast(errorMessage);
    }
}
