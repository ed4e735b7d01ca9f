/*
 * Three screen flags for the assessment (game, results, loading), read by Gson from snake_case
 * keys.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class AssessmentV2Model(
    @SerializedName("game_screen") val gameScreen: Boolean,
    @SerializedName("results_screen") val resultsScreen: Boolean,
    @SerializedName("loading_screen") val loadingScreen: Boolean,
)
