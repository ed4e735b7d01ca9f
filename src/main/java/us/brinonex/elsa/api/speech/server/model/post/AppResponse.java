package us.brinonex.elsa.api.speech.server.model.post;

/**
 * What the app got back for a stream that did not end with a result; sent in the exercise
 * summary's app_response.
 */
public enum AppResponse {
    TIMEOUT("timeout");

    private final String response;

    AppResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return response;
    }
}
