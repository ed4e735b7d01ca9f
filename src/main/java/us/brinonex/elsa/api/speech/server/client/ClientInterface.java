/*
 * Declares the speech server's POST endpoints relative to the base URL that ClientConfig resolves.
 * One endpoint is a dictionary lookup that posts a QueryDictionaryBody. The other two are the
 * Instamojo steps: first request payment info for an item, then confirm the purchase and receive a
 * ResultMessage. Each method returns a Retrofit Call that sends nothing until it is executed or
 * enqueued.
 */
package us.brinonex.elsa.api.speech.server.client;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import us.brinonex.elsa.api.speech.server.model.post.QueryDictionaryBody;
import us.brinonex.elsa.api.speech.server.model.post.purchase.InstamojoItem;
import us.brinonex.elsa.api.speech.server.model.post.purchase.InstamojoPurchaseInfo;
import us.brinonex.elsa.api.speech.server.model.receiver.ComputeDictionaryResult;
import us.brinonex.elsa.api.speech.server.model.receiver.purchase.InstamjoProductInfo;
import us.brinonex.elsa.api.user.server.model.receive.purchase.ResultMessage;

public interface ClientInterface {

    @POST("v1/dictionary/compute")
    Call<ComputeDictionaryResult> computeDictionary(@Body QueryDictionaryBody body);

    @POST("v1/instamojo/payment")
    Call<InstamjoProductInfo> getInstamojoPaymentInfo(@Body InstamojoItem item);

    @POST("v1/instamojo/confirm")
    Call<ResultMessage> confirmInstamojoPayment(@Body InstamojoPurchaseInfo purchaseInfo);
}
