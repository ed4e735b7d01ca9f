/*
 * Lists the learning purposes offered during onboarding, each pairing a stored id, an English
 * label and a string resource; getId maps a label back to its id.
 */
package us.brinonex.elsa.screens.onboarding

import us.brinonex.elsa.R

enum class LearningPurpose(val id: String, val value: String, val stringId: Int) {

    TRAVEL("travel", "Travel", R.string.travel),
    JOB_OPPORTUNITIES("job_opportunities", "Job Opportunities", R.string.job_opportunities),
    EDUCATION("education", "Education", R.string.education),
    LIVE_AND_WORK_ABROAD("live_and_work_abroad", "Live & Work Abroad", R.string.live_work_abroad),
    CULTURE_AND_ENTERTAINMENT("culture_and_entertainment", "Culture & Entertainment", R.string.culture_and_entertainment),
    OTHER("other", "Other", R.string.other);

    companion object {

        /**
         * Matching is exact and case-sensitive on the label, so "Travel" gives "travel", while
         * "travel", an unknown label or null gives an empty string.
         */
        fun getId(value: String?): String = values().firstOrNull { value == it.value }?.id ?: ""
    }

}
