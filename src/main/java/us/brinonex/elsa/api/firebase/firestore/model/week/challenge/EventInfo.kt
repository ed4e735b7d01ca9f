/*
 * Carries an event's prize text, its rule and winner links, and its list of prizes, mapped from
 * JSON by Gson.
 */
package us.brinonex.elsa.api.firebase.firestore.model.week.challenge

import com.google.gson.annotations.SerializedName

/**
 * The winner_announce_url key fills fbUrl; no property here is nullable or has a default.
 */
data class EventInfo
(

        @SerializedName("event_prize")
        val eventPrize: String,

        @SerializedName("winner_announce_url")
        val fbUrl: String,

        @SerializedName("rules_url")
        val rulesUrl: String,

        @SerializedName("prizes")
        val prizes: List<EventPrize>
)
