/*
 * Declares the user server's REST endpoints as Retrofit methods, and UserServerClientConfig turns
 * this interface into a live client whose base URL all relative paths resolve against. Each method
 * returns an unexecuted Call that the caller runs with execute() or enqueue(), and JSON bodies and
 * replies go through the configured Gson converter. Several methods share one path and differ only
 * in the body they send or in the type the reply is parsed into.
 */
package us.brinonex.elsa.api.user.server.client;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

import us.brinonex.elsa.api.speech.server.model.post.ExerciseSummary;
import us.brinonex.elsa.api.user.server.model.post.AccountDeleteBody;
import us.brinonex.elsa.api.user.server.model.post.AccountRegBody;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.post.AssessmentLessonScore;
import us.brinonex.elsa.api.user.server.model.post.HostLoginBody;
import us.brinonex.elsa.api.user.server.model.post.InfoCollector;
import us.brinonex.elsa.api.user.server.model.post.LessonScore;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.api.user.server.model.post.PointsEarned;
import us.brinonex.elsa.api.user.server.model.post.RedeemLesson;
import us.brinonex.elsa.api.user.server.model.post.RefreshTokenBody;
import us.brinonex.elsa.api.user.server.model.post.WordBankEntry;
import us.brinonex.elsa.api.user.server.model.receive.AccountDeleteResult;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.api.user.server.model.receive.AchievementsResult;
import us.brinonex.elsa.api.user.server.model.receive.ChallengeResult;
import us.brinonex.elsa.api.user.server.model.receive.CountryInfo;
import us.brinonex.elsa.api.user.server.model.receive.FirebaseToken;
import us.brinonex.elsa.api.user.server.model.receive.LevelPoints;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.LogoutResult;
import us.brinonex.elsa.api.user.server.model.receive.PasswordRecoverResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.api.user.server.model.receive.ProgressImprovementResult;
import us.brinonex.elsa.api.user.server.model.receive.RefreshSessionResults;
import us.brinonex.elsa.api.user.server.model.receive.StatisticsResult;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketData;
import us.brinonex.elsa.api.user.server.model.receive.bucket.InviteFriendRefLink;
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedAssessmentScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedScore;
import us.brinonex.elsa.api.user.server.model.receive.purchase.CodapayProductInfo;
import us.brinonex.elsa.api.user.server.model.receive.purchase.InfoItem;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ProductDetails;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ResultMessage;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subcriptions;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ViettelProductInfo;
import us.brinonex.elsa.api.user.server.model.receive.purchase.VoucherResult;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralInfo;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;

public interface UserServerClientInterface {

    @POST("v1/account/reset")
    Call<Void> reset();

    @GET("v2/account/state")
    Call<UserState> getState();

    @POST("v1/account")
    Call<AccountRegResult> accountRegCall(@Body AccountRegBody accountBody);

    @PATCH("v1/account")
    Call<AccountUpgradeResult> accountUpgradeCall(@Body AccountUpgradeBody accountBody);

    @HTTP(method = "DELETE", path = "v1/account", hasBody = true)
    Call<AccountDeleteResult> accountDeleteCall(@Body AccountDeleteBody accountDeleteBody);

    /**
     * login, loginHost and loginGuest all post to this path and differ only in their body: a
     * LoginBody, a HostLoginBody, or none for loginGuest.
     */
    @POST("v1/account/login")
    Call<LoginResult> login(@Body LoginBody loginBody);

    @POST("v1/account/login")
    Call<LoginResult> loginHost(@Body HostLoginBody hostLoginBody);

    @GET("v1/account")
    Call<Profile> getProfile();

    /**
     * Boxed Long parameters can be null, and Retrofit leaves a null query parameter out of the
     * URL, so either bound of the date range can be omitted.
     */
    @GET("v2/account/lessons/count")
    Call<ChallengeResult> getLessonCount(@Query("from_date") Long from, @Query("to_date") Long to);

    @GET("v2/account/achievement")
    Call<AchievementsResult> getAchievements();

    @GET("v2/account/referral/count")
    Call<ChallengeResult> getFriendsCount(@Query("campaign_code") String campaignCode, @Query("from_date") Long from, @Query("to_date") Long to);

    @GET("v2/account/progress")
    Call<ProgressImprovementResult> getProgressImprovements();

    @GET("v2/account/firebase_token")
    Call<FirebaseToken> getFirebaseToken();

    @GET("v1/statistics/days")
    Call<StatisticsResult> getStatistics();

    /**
     * Sends the email under the single-letter query key e, as getResendMail does.
     */
    @GET("v1/password/reset")
    Call<PasswordRecoverResult> recoverPassword(@Query("e") String email);

    /**
     * With Call<Void> any reply body is ignored, and only the HTTP status reaches the caller.
     */
    @POST("v1/levels")
    Call<Void> postPoints(@Body PointsEarned points);

    @GET("v1/levels")
    Call<LevelPoints> getLevelPoints();

    @POST("v1/exercise/summary")
    Call<ResultMessage> postExerciseSummary(@Body ExerciseSummary summary);

    /**
     * getData, updateEntry and deleteEntry share this path: GET and DELETE identify the entry by
     * query parameters, while POST sends a WordBankEntry body.
     */
    @GET("v1/bucket")
    Call<BucketData> getData(@Query("bucket_id") String bucketId);

    @POST("v1/bucket")
    Call<Void> updateEntry(@Body WordBankEntry entry);

    @DELETE("v1/bucket")
    Call<Void> deleteEntry(@Query("bucket_id") String bucketId, @Query("exercise_id") String exerciseId);

    @POST("v1/account/refresh-session")
    Call<RefreshSessionResults> refreshSession(@Body RefreshTokenBody body);

    @POST("v1/user/questionnaire")
    Call<Void> postInfoCollector(@Body InfoCollector infoCollector);

    /**
     * Both getCatalog overloads hit the same path, and the second adds a special query parameter;
     * passing null for it produces the same request as the first.
     */
    @GET("v2/catalog")
    Call<List<ProductDetails>> getCatalog(@Query("platform") String platformType);

    @GET("v2/catalog")
    Call<List<ProductDetails>> getCatalog(@Query("platform") String platformType, @Query("special") String special);

    @GET("v1/purchase")
    Call<Subcriptions> getPurchase();

    /**
     * postPurchase, postPurchaseOnePay, getViettelPurchaseInfo and getCodapayPurchaseInfo all post
     * an InfoItem to this path. Only the declared return type changes how the reply is parsed, so
     * the caller must pick the method whose type matches the reply it expects.
     */
    @POST("v1/purchase")
    Call<ResultMessage> postPurchase(@Body InfoItem id);

    @POST("v1/purchase")
    Call<Void> postPurchaseOnePay(@Body InfoItem id);

    @POST("v1/purchase")
    Call<ViettelProductInfo> getViettelPurchaseInfo(@Body InfoItem id);

    @POST
    Call<VoucherResult> purchaseVoucher(@Url String url);

    @POST("v1/purchase")
    Call<CodapayProductInfo> getCodapayPurchaseInfo(@Body InfoItem id);

    @GET("v1/backdoor/codapay")
    Call<ResultMessage> verifyTransaction(@Query("txn_id") String txId);

    @GET("v1/referral/info")
    Call<ReferralInfo> getReferralInfo();

    @GET("v1/referral/link")
    Call<InviteFriendRefLink> getLink(@Query("reward") String reward);

    /**
     * The Java parameter is named reward, but the annotation sends it as campaign_code.
     */
    @GET("v1/referral/invite-friend-link")
    Call<InviteFriendRefLink> getInviteFrinedLink(@Query("campaign_code") String reward);

    @GET("v1/referral/user-referral")
    Call<InviteFriendRefLink> getPRLink();

    @POST("v2/assessment/results")
    Call<ServerComputedAssessmentScore> postAssessmentResults(@Body AssessmentLessonScore assessmentScore);

    @POST("v2/lesson/results")
    Call<ServerComputedScore> postLessonResults(@Body LessonScore lessonScore);

    @POST("v1/referral/redeem")
    Call<Void> redeemLessons(@Body RedeemLesson body);

    /**
     * Uses a caller-supplied URL, so the request can reach a host other than the user server.
     */
    @GET
    Call<CountryInfo> getCountryInfo(@Url String url);

    @Multipart
    @POST("v1/picture")
    Call<Void> upload(@Part MultipartBody.Part file);

    /**
     * Returns the raw ResponseBody instead of a parsed model, so the caller reads the image bytes
     * and must close the body.
     */
    @GET("v1/picture")
    Call<ResponseBody> getProfilePic();

    @GET("v1/account/logout")
    Call<LogoutResult> logout();

    @GET("v1/email/resend")
    Call<ResultMessage> getResendMail(@Query("e") String email);

    /**
     * Sends no body, unlike login and loginHost on the same path.
     */
    @POST("v1/account/login")
    Call<LoginResult> loginGuest();
}
