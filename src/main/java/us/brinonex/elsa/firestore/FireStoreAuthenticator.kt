package us.brinonex.elsa.firestore

import android.util.Base64
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig
import us.brinonex.elsa.api.user.server.model.receive.FirebaseToken
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.prefs.model.FireStoreData
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.screens.helper.SuccessFailureCallback

/**
 * Gets the user's Firestore identity from the user server (GET v2/account/firebase_token). The
 * token is a Firebase custom token (a JWT); its "uid" claim is the Firestore user id, which is
 * stored in Preference.firestoreData together with the token.
 */
class FireStoreAuthenticator {

    interface AuthListener {
        fun onSuccess(fsUserId: String?)
        fun onFailure()
    }

    fun authenticate(listener: AuthListener?) {
        fetchToken(object : TokenListener {
            override fun onToken(fsUserId: String) {
                listener?.onSuccess(fsUserId)
            }

            override fun onFailure() {
                listener?.onFailure()
            }
        })
    }

    /**
     * Fetches a fresh token for the user; used when a call with the stored token was refused.
     * The stored id is replaced by the one in the new token.
     */
    fun refreshToken(uid: String?, callback: SuccessFailureCallback?) {
        fetchToken(object : TokenListener {
            override fun onToken(fsUserId: String) {
                callback?.onSuccess()
            }

            override fun onFailure() {
                callback?.onFailure()
            }
        })
    }

    private interface TokenListener {
        fun onToken(fsUserId: String)
        fun onFailure()
    }

    private fun fetchToken(listener: TokenListener) {
        val sessionInfo = GlobalContext.get<Preference>(GlobalContext.PREFS)?.userSessionInfo
        if (sessionInfo == null || sessionInfo.sessionToken.isNullOrEmpty()) {
            listener.onFailure()
            return
        }
        UserServerClientConfig.getUserServerInterface().getFirebaseToken().enqueue(object : CustomCallback<FirebaseToken>() {
            override fun response(call: Call<FirebaseToken>?, response: Response<FirebaseToken>?) {
                val token: String? = response?.body()?.token
                val fsUserId = if (response != null && response.isSuccessful) getUidFromToken(token) else null
                if (token == null || fsUserId.isNullOrEmpty()) {
                    listener.onFailure()
                    return
                }
                GlobalContext.get<Preference>(GlobalContext.PREFS)?.firestoreData = FireStoreData(fsUserId, token)
                listener.onToken(fsUserId)
            }

            override fun failure(call: Call<FirebaseToken>?, t: Throwable?) {
                listener.onFailure()
            }
        })
    }

    private fun getUidFromToken(token: String?): String? {
        val parts = token?.split(".") ?: return null
        if (parts.size != 3) {
            return null
        }
        return try {
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
            JSONObject(payload).optString("uid").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }
}
