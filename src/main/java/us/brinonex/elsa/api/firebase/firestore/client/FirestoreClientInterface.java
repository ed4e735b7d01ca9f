/*
 * Declares the Retrofit calls to the raffle and list cloud functions, relative to the base URL
 * that FirestoreClientConfig picks. Draw and list ids go as query parameters. Share and invite
 * reports post a RaffelHashBody and expect no body back. deleteList returns the raw response body.
 */
package us.brinonex.elsa.api.firebase.firestore.client;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffelHashBody;
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleModel;
import us.brinonex.elsa.api.firebase.firestore.model.raffle.RaffleTickets;

public interface FirestoreClientInterface {

    @GET("activeDraw")
    Call<RaffleModel> activeDraw(@Query("draw_id") String drawId);

    @GET("getTickets")
    Call<RaffleTickets> getTickets(@Query("draw_id") String drawId);

    @POST("onShared")
    Call<Void> onShared(@Body RaffelHashBody body);

    @POST("onInvited")
    Call<Void> onInvited(@Body RaffelHashBody body);

    @POST("deleteList")
    Call<ResponseBody> deleteList(@Query("list_id") String listId);
}
