/*
 * Describes an onboarding configuration that Gson reads. It holds flags for skipping registration,
 * showing screen3 and continuing a new lesson, two integer settings, and a mutable list of
 * per-language OnBoardingContent texts.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class OnBoardingVersionModel(@SerializedName("version") val version: String,
                                  @SerializedName("skip_register") val skipRegister: Boolean,
                                  @SerializedName("initial_lesson") val initialLesson: Int,
                                  @SerializedName("mod") val mod: Int,
                                  @SerializedName("new_lesson_continue") val newLessonContinue: Boolean,
                                  @SerializedName("screen3") val screen3: Boolean,
                                  @SerializedName("content") val content: MutableList<OnBoardingContent>) {

    companion object {
        /**
         * Built-in configuration: version "3", screen3 on, the other two flags off and both
         * integers 0. Its empty content list carries no texts.
         */
        fun getOnBoardingVersionDefault(): OnBoardingVersionModel = OnBoardingVersionModel("3", false,
                0, 0, false,
                true, ArrayList())
    }
}
