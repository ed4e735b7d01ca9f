/*
 * Pairs one event's info with its list of challenges as a single object for Gson.
 */
package us.brinonex.elsa.api.firebase.firestore.model.week.challenge

import com.google.gson.annotations.SerializedName

/**
 * This is a plain class rather than a data class, so it has no generated equals or copy.
 */
class WeeklyChallenges
(
        @SerializedName("event_info")
        val eventInfo: EventInfo,

        @SerializedName("challenges")
        val challenges: List<Challenge>
)
