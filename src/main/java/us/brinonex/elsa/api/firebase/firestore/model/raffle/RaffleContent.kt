package us.brinonex.elsa.api.firebase.firestore.model.raffle

import com.google.gson.annotations.SerializedName

/**
 * The texts of a raffle draw in one language.
 */
data class RaffleContent(
        @SerializedName("lang")
        val lang: String? = "",

        @SerializedName("screen_title")
        val screenTitle: String? = "",

        @SerializedName("screen_sub_title")
        val screenSubTitle: String? = "",

        @SerializedName("win_steps")
        val winSteps: ArrayList<String>? = arrayListOf(),

        @SerializedName("prizes")
        val prizes: ArrayList<String>? = arrayListOf(),

        @SerializedName("share_text")
        val shareText: String? = "",

        @SerializedName("share_email_subject")
        val shareEmailSubject: String? = "",

        @SerializedName("invite_text")
        val inviteText: String? = "",

        @SerializedName("invite_email_subject")
        val inviteEmailSubject: String? = ""
)
