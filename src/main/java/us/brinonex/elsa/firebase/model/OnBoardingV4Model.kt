/*
 * Pairs a version string with a nullable, mutable list of per-language OnBoardingV4Content
 * entries.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class OnBoardingV4Model(
        @SerializedName("version") val version: String?,
        @SerializedName("content") val content: MutableList<OnBoardingV4Content>?)
