// Stand-in for the Facebook SDK's GraphResponse: the JSON reply or the error of a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookException error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookException error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    public FacebookException getError() {
        return error;
    }
}
