/*
 * Handles a cloud-function delete of a custom list: a successful response ends there, while a
 * failure either retries once after a token refresh or deletes the list document directly.
 */
package us.brinonex.elsa.firestore

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.screens.helper.SuccessFailureCallback

class DeleteCloudFunctionCallback(private val helper: CustomListFirestoreHelper, private val retryCount: Int, private val listId: String) : CustomCallback<ResponseBody>() {

    override fun failure(call: Call<ResponseBody>?, t: Throwable?) {
    }

    override fun response(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
        if (response == null || !response.isSuccessful) {
            // A 401 on the first attempt (retryCount 0) refreshes the token and retries with
            // retryCount 1. A second 401 arrives with retryCount 1 and takes the direct-delete
            // branch instead.
            if (response != null && response.code() == 401 && retryCount < 1) {
                FireStoreAuthenticator().refreshToken(helper.userId, object : SuccessFailureCallback {

                    override fun onSuccess() {
                        helper.deleteViaCloudFunction(listId, retryCount + 1)
                    }

                    override fun onFailure() {
                    }

                })
            } else {
                FirestoreUtil.getCLDocRef(listId).delete()
            }
        }
    }

}
