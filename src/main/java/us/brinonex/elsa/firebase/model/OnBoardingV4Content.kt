/*
 * Holds one language's English-proficiency title and subtitle, read by Gson from the lang and
 * english-proficiency keys; all three may be null.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class OnBoardingV4Content(
        @SerializedName("lang") val language: String?,
        @SerializedName("english-proficiency-title") val englishProficiencyTitle: String?,
        @SerializedName("english-proficiency-subtitle") val englishProficiencySubtitle: String?)
