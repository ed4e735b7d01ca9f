/*
 * Holds the onboarding and sign-up screen texts for one language, read from JSON by Gson through
 * the SerializedName keys, and supplies a built-in English set through the companion factory.
 * Every field is a nullable String, so code that reads these texts has to handle null.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

/**
 * The first seven parameters default to an empty string but the last eight have no default, so a
 * Kotlin caller must always pass those eight. The hyphenated JSON keys differ from the property
 * names, so renaming a property does not change the key it reads.
 */
class OnBoardingContent(@SerializedName("lang") val language: String? = "",
                        @SerializedName("screen1-text1") val screen1Text1: String? = "",
                        @SerializedName("screen1-text2") val screen1Text2: String? = "",
                        @SerializedName("screen3-prompt") val screen3Prompt: String? = "",
                        @SerializedName("screen3-question") val screen3Question: String? = "",
                        @SerializedName("screen3-result") val screen3Result: String? = "",
                        @SerializedName("signup-text1") val signupText1: String? = "",

                        @SerializedName("native-language-title") val nativeLanguageTitle: String?,
                        @SerializedName("native-language-subtitle") val nativeLanguageSubtitle: String?,
                        @SerializedName("english-proficiency-title") val englishProficiencyTitle: String?,
                        @SerializedName("english-proficiency-subtitle") val englishProficiencySubtitle: String?,
                        @SerializedName("study-timer-title") val studyTimerTitle: String?,
                        @SerializedName("study-timer-subtitle") val studyTimerSubtitle: String?,
                        @SerializedName("signup-screen-title") val signupScreenTitle: String?,
                        @SerializedName("signin-screen-title") val signinScreenTitle: String?) {

    companion object {
        /**
         * The arguments are positional and follow the parameter order exactly: language "en", then
         * the seven screen and sign-up texts, then the eight title and subtitle texts, fifteen in
         * all. Inserting or reordering a constructor parameter would shift texts into the wrong
         * fields without any compile error.
         */
        fun getOnBoardingContentDefault(): OnBoardingContent = OnBoardingContent("en",
                "The world's smartest pronunciation coach",
                "I helped over 3 million people\nspeak English better. I'm excited to be\nyour personal coach.",
                "Tap the microphone and read the phase below.",
                "Hello Elsa,\nit is very nice to meet you.",
                "Congratulations, you sound %1\$/s like a native speaker. To close the gap, you just need to practice 10 minutes a day.",
                "Sign up to save your progress and get the most of Elsa",

                "What is your native language?",
                "We use this information to build your learning plan.",
                "How good is your English?",
                "We use this information to build your learning plan.",
                "When would you like to practice?",
                "We'll send you a study reminder!",
                "Register to save your progress.",
                "Sign in to continue your progress.")
    }

}
