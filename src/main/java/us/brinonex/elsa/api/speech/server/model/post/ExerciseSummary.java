/*
 * Groups a stream id, an app response string, and user, trial, scores and server info objects into
 * one immutable object. Gson maps each field to a snake_case JSON key through @SerializedName. The
 * constructor sets every field once, and afterwards the object is only read.
 */
package us.brinonex.elsa.api.speech.server.model.post;

import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.screens.game.helper.server.handler.StreamServerInfo;

public class ExerciseSummary {
    @SerializedName("stream_id")
    private final String streamId;

    @SerializedName("app_response")
    private final String appResponse;

    @SerializedName("user_info")
    private final ExerciseUserInfo userInfo;

    @SerializedName("trial_info")
    private final ExerciseTrialInfo trialInfo;

    @SerializedName("scores_info")
    private final ExerciseScoresInfo scoresInfo;

    @SerializedName("server_info")
    private final StreamServerInfo serverInfo;

    public ExerciseSummary(String streamId, String appResponse, ExerciseUserInfo userInfo, ExerciseTrialInfo trialInfo, ExerciseScoresInfo scoresInfo, StreamServerInfo serverInfo) {
        this.streamId = streamId;
        this.appResponse = appResponse;
        this.userInfo = userInfo;
        this.trialInfo = trialInfo;
        this.scoresInfo = scoresInfo;
        this.serverInfo = serverInfo;
    }

    public String getAppResponse() {
        return appResponse;
    }

    public ExerciseScoresInfo getScoresInfo() {
        return scoresInfo;
    }

    public StreamServerInfo getServerInfo() {
        return serverInfo;
    }

    public String getStreamId() {
        return streamId;
    }

    public ExerciseTrialInfo getTrialInfo() {
        return trialInfo;
    }

    public ExerciseUserInfo getUserInfo() {
        return userInfo;
    }
}
