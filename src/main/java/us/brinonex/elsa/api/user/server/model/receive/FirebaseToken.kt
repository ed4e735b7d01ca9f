/*
 * Gson-parsed response holding one token string read from the token key.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class FirebaseToken(@SerializedName("token")
                         val token: String)
