/*
 * Declares the GET calls made through the clients from GenericClientConfig. Each returns a Call
 * that the caller must execute or enqueue.
 */
package us.brinonex.elsa.api.general.server.client

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

import us.brinonex.elsa.api.general.server.model.BranchRefLinkInfo
import us.brinonex.elsa.api.general.server.model.RecommendedLesson
import us.brinonex.elsa.api.user.server.model.receive.ChallengeResult

interface GenericClientInterface {
    @GET
    fun downloadFileWithDynamicUrl(@Url fileUrl: String): Call<ResponseBody>

    @GET("v1/url")
    fun getBranchInfo(@Query("url") bucketId: String, @Query("branch_key") branchKey: String): Call<BranchRefLinkInfo>

    @GET
    fun downloadLesson(@Url lessonUrl: String): Call<ResponseBody>

    @GET("clubs-server/v2/custom_lists/stats")
    fun getCustomListCount(@Query("from_date") from: Long?,
                           @Query("to_date") toDate: Long?,
                           @Query("min_phrases_count") phraseCount: Int?): Call<ChallengeResult>

    @GET("recommendation/recommend")
    fun getRecommendationLessons(@Query("number") number: Int,
                                 @Query("recommendation_params") recommendationParams: String): Call<List<RecommendedLesson>>
}
