/*
 * Retrofit interface for the content server. Two calls parse the response into the content index
 * or an assessment resource; the other two take a URL from the caller and return the raw
 * ResponseBody.
 */
package us.brinonex.elsa.api.content.server.client;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.api.content.server.model.assessment.AssessmentTestResource;

public interface ContentServerClientInterface {

    @GET("modules/download")
    Call<ElsaContents> getContents();

    @GET
    Call<ResponseBody> downloadLesson(@Url String url);

    @GET
    Call<ResponseBody> downloadFileWithDynamicUrl(@Url String url);

    /**
     * Retrofit URL-encodes assessmentId into the path segment.
     */
    @GET("resources/{assessment_id}")
    Call<AssessmentTestResource> getResourceWithID(@Path("assessment_id") String assessmentId);
}
