/*
 * Works out the user's daily practice goal from stored preferences and a table of goal tiers.
 * getDailyMinutes reads the active commitment. If it is missing, it falls back to the profile
 * value and then to 10, and saves the result. getSavedDailyGoal keeps a separate saved value in
 * step with the profile. updateDailyGoalForToday copies that saved value into the active
 * commitment. getDailyLesson maps the active minutes to a lesson count through the goal list.
 * Throughout, -1 marks an unset value.
 */
package us.brinonex.elsa.screens.helper

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken

import us.brinonex.elsa.R
import us.brinonex.elsa.firebase.model.CoachDailyGoalModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference

class DailyGoalHelper {

    /**
     * May be null. Every access uses a safe call, so without preferences the reads fall back to
     * the defaults and the writes do nothing.
     */
    private val preferences: Preference? = GlobalContext.get(GlobalContext.PREFS)

    companion object {
        const val DEFAULT_LEARNING_COMMITMENT = 10
        const val DEFAULT_LESSON_COUNT = 5

        const val CASUAL_GOAL_TYPE = "casual"
        const val MEDIUM_GOAL_TYPE = "medium"
        const val SERIOUS_GOAL_TYPE = "serious"

        // Returns a string resource id. A null or unrecognised type returns 0, so callers must
        // check before resolving it.
        fun getGoalNameId(goalType: String?): Int {
            return when (goalType) {
                CASUAL_GOAL_TYPE -> R.string.casual_practice
                MEDIUM_GOAL_TYPE -> R.string.medium_practice
                SERIOUS_GOAL_TYPE -> R.string.serious_practice
                else -> 0
            }
        }
    }

    // The remote config is fetched, but the built-in goal list is always returned.
    private fun getDefaultGoalJson(): String {
        val remoteConfig: FirebaseRemoteConfig? = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
        return "[{\"type\":\"casual\",\"learning_commitment\":10,\"lesson_count\":5},{\"type\":\"medium\",\"learning_commitment\":15,\"lesson_count\":7},{\"type\":\"serious\",\"learning_commitment\":20,\"lesson_count\":10}]"
    }

    /**
     * The fallback from CoachDailyGoalModel.getDefaultGoals is used only when Gson returns null. A
     * non-null result that is not a List gives null instead.
     */
    fun getCoachDailyGoalModel(): List<CoachDailyGoalModel>? {
        val type = object : TypeToken<List<CoachDailyGoalModel>>() {}.type
        val defaultGoalJson = getDefaultGoalJson().ifEmpty { "[{\"type\":\"casual\",\"learning_commitment\":10,\"lesson_count\":5},{\"type\":\"medium\",\"learning_commitment\":15,\"lesson_count\":7},{\"type\":\"serious\",\"learning_commitment\":20,\"lesson_count\":10}]" }
        if (GsonFactory.fromJson(defaultGoalJson, type) != null) {
            val coachDailyGoalModelList = GsonFactory.fromJson(defaultGoalJson, type)
            return if (coachDailyGoalModelList is List<*>) {
                coachDailyGoalModelList as List<CoachDailyGoalModel>
            } else {
                null
            }
        }
        return CoachDailyGoalModel.getDefaultGoals()
    }


    /**
     * Example: if daily minutes are 15, the medium entry matches and the result is 7. If daily
     * minutes are 12, nothing matches and the result stays 5. A null list also gives 5.
     */
    fun getDailyLesson(): Int {
        val learningCommitment = getDailyMinutes()
        var lessonCount = DEFAULT_LESSON_COUNT
        val coachDailyGoalModels = getCoachDailyGoalModel()
        coachDailyGoalModels?.let {
            for (coachDailyGoalModel in it) {
                // Entries with a null commitment are skipped, and the first matching entry wins.
                if (coachDailyGoalModel.learningCommitment != null && coachDailyGoalModel.learningCommitment == learningCommitment) {
                    lessonCount = coachDailyGoalModel.lessonCount ?: DEFAULT_LESSON_COUNT
                    break
                }
            }
        }
        return lessonCount
    }

    /**
     * Example: the preference holds -1 and the profile holds 20. The method returns 20 and stores
     * it, so later calls read the preference directly.
     */
    fun getDailyMinutes(): Int {
        var learningCommitment: Int = preferences?.learningCommitment ?: -1
        if (learningCommitment == -1) {
            learningCommitment = preferences?.userProfile?.learningCommitment ?: -1
            if (learningCommitment == -1) {
                learningCommitment = DEFAULT_LEARNING_COMMITMENT
            }
            preferences?.learningCommitment = learningCommitment
        }
        return learningCommitment
    }

    /**
     * The saved value is kept only while it equals the profile's commitment. Otherwise it is reset
     * to the profile value, or to 10, and stored. Example: saved 15 and profile 20 return 20 and
     * save 20.
     */
    fun getSavedDailyGoal(): Int {
        var savedLearningCommitment: Int = preferences?.savedLearningCommitment ?: -1
        val oldPracticeCommit: Int = preferences?.userProfile?.learningCommitment ?: -1
        if (savedLearningCommitment != -1 && savedLearningCommitment == oldPracticeCommit) {
            return savedLearningCommitment
        }

        savedLearningCommitment = preferences?.userProfile?.learningCommitment ?: -1
        if (savedLearningCommitment == -1) {
            savedLearningCommitment = DEFAULT_LEARNING_COMMITMENT
        }
        preferences?.savedLearningCommitment = savedLearningCommitment

        return savedLearningCommitment
    }

    fun updateDailyGoalForToday() {
        val savedDailyGoal = getSavedDailyGoal()
        // getDailyMinutes may store a fallback first. It is then overwritten here whenever it
        // differs from the saved goal.
        if (getDailyMinutes() != savedDailyGoal) {
            preferences?.learningCommitment = savedDailyGoal
        }
    }
}
