/*
 * Gson-mapped, mutable timing entry for one sentence of a song, with start and end held both as
 * strings and as longs.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class SongMetaData(

    @SerializedName("start_time")
    var startTime: String = "",

    @SerializedName("end_time")
    var endTime: String = "",

    @SerializedName("sentence")
    var sentence: String = "",

    @SerializedName("start_long")
    var startLong: Long = 0,

    @SerializedName("end_long")
    var endLong: Long = 0
)
