/*
 * Holds a navigation target parsed by Gson from snake_case JSON keys; any key absent from the
 * payload leaves its nullable field null.
 */
package us.brinonex.elsa.branch

import com.google.gson.annotations.SerializedName

data class BranchGotoInfo(
    @SerializedName("location") val location: String?,
    @SerializedName("topic_id") val topicId: String?,
    @SerializedName("theme_id") val themeId: String?,
    @SerializedName("lesson_id") val lessonId: String?,
    @SerializedName("module_id") val moduleId: String?,
    @SerializedName("custom_list_id") val listId: String?,
    @SerializedName("download_word") val downloadWord: String?
)
