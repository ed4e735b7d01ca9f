/*
 * Combines one Topic with the "flag_influencer_topics" remote config to decide whether it is an
 * influencer topic and which videos it offers. At construction it parses the flag into topicModel
 * and the topic's "influencer_assets" interface element into interfaceElements. Both stay fixed
 * for the object's lifetime. All video lookups read interfaceElements. Gift videos unlock as the
 * count of lessons played in the topic reaches multiples of the mode, which defaults to 5. The
 * intro video is found by tag and a reward video by its order.
 */
package us.brinonex.elsa.screens.helper

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.JsonSyntaxException

import us.brinonex.elsa.api.content.server.model.InfluencerVideosModel
import us.brinonex.elsa.api.content.server.model.InterfaceElements
import us.brinonex.elsa.api.content.server.model.Topic
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.firebase.model.InfluencerTopicModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.utils.StringUtils

class InfluencerTopicsHelper(private val topic: Topic?) {

    companion object {
        const val INFLUENCERS_TAG = "influencers"
        const val GIFT_VIDEO_TAG = "gift_video"
        const val INTRO_VIDEO_TAG = "intro_video"
        const val HOSTED_VIDEO_TYPE = "hosted"
        const val YOUTUBE_VIDEO_TYPE = "youtube"
        const val INFLUENCER_ASSETS = "influencer_assets"

        fun getInfluencerTopicsJson(): String? {
            val remoteConfig: FirebaseRemoteConfig? =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)
            return remoteConfig?.getString("flag_influencer_topics") ?: ""
        }
    }

    /**
     * Initializers run in declaration order, once per instance. Later remote config changes are
     * not seen by an existing helper.
     */
    private val topicModel: InfluencerTopicModel? = parseTopicModel(getInfluencerTopicsJson())
    private val interfaceElements: InterfaceElements? = findInterfaceElements()

    /**
     * A null or empty string, or malformed JSON, yields null. That makes isTopicModelEnabled
     * return false.
     */
    private fun parseTopicModel(influencerTopicsModelJson: String?): InfluencerTopicModel? {
        return if (influencerTopicsModelJson.isNullOrEmpty()) {
            null
        } else {
            try {
                val influencerTopicModel = GsonFactory.fromJson(influencerTopicsModelJson, InfluencerTopicModel::class.java)
                return if(influencerTopicModel is InfluencerTopicModel) influencerTopicModel else null
            }catch (ex: JsonSyntaxException) {
                return null
            }
        }
    }

    /**
     * Uses integer division. Example: 12 lessons played with mode 5 unlock 2 videos. A missing
     * content holder counts as 0 lessons.
     */
    private fun getUnlockedVideoCount(): Int{
        val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        return (contentHolder?.getLessonsPlayedCountInTopic( topic?.topicId) ?: 0) / getMode()
    }

    /**
     * Only the first interface element whose screen id matches is parsed.
     */
    private fun findInterfaceElements(): InterfaceElements? {
        topic?.userInterfaceElements?.find {
            StringUtils.equals(it.screenId, INFLUENCER_ASSETS)
        }?.let {
            val gson = GsonFactory.fromJson(it.json, InterfaceElements::class.java)
            return if(gson is InterfaceElements) gson else null
        }
        return null
    }

    private fun isTopicModelEnabled(): Boolean = topicModel?.isEnabled ?: false

    /**
     * True only when all three hold: the flag model is enabled, influencer assets exist, and the
     * topic carries the "influencers" tag.
     */
    fun isInfluencerTopicEnabled(): Boolean {
        if (isTopicModelEnabled() && interfaceElements != null) {
            topic?.tags?.find {
                it == INFLUENCERS_TAG
            }?.let { return true }
        }
        return false
    }

    fun getTopic(): Topic? {
        return topic
    }

    fun getInfluencerAssets(): InterfaceElements? {
        return interfaceElements
    }

    /**
     * Builds a new list on each call and returns null only when there are no assets. videoUnlocked
     * is set on the shared video objects and is never reset to false here. Example: with 2
     * unlocked, orders 1 and 2 are marked and order 3 is not.
     */
    fun getGiftVideos(): List<InfluencerVideosModel>? {
        interfaceElements?.let { model ->
            val gifts: ArrayList<InfluencerVideosModel> = ArrayList()
            model.videos?.let { videoModel ->
                if(videoModel.isNotEmpty() ){
                    val unlockedCount = getUnlockedVideoCount()
                    for (video in videoModel) {
                        video.tags?.let { tags ->
                            if(tags.isNotEmpty()){
                                for (tag in tags) {
                                    if (tag == GIFT_VIDEO_TAG) {
                                        if( video.order != null && video.order!!.toInt() <= unlockedCount ){
                                            video.videoUnlocked = true
                                        }
                                        gifts.add(video)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // In sortBy, null orders compare lowest, so videos without an order come first.
            gifts.sortBy { it.order }
            return gifts
        }
        return null
    }

    /**
     * Returns the first video, in list order, that is tagged "intro_video".
     */
    fun getInfluencerIntroVideo(): InfluencerVideosModel? {
        interfaceElements?.let { model ->
            model.videos?.let { videoModel ->
                if(videoModel.isNotEmpty() ){
                    for (video in videoModel) {
                        video.tags?.let { tags ->
                            if(tags.isNotEmpty()){
                                for (tag in tags) {
                                    if (tag == INTRO_VIDEO_TAG) {
                                        return video
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    fun getInfluencerTopicModel(): InfluencerTopicModel? {
        return topicModel
    }

    fun getMode(): Int {
        return topicModel?.mode ?: 5
    }

    /**
     * Returns the video order to look up only when the count changed and landed on a multiple of
     * the mode. Example with mode 5: prev 9 and current 10 give 2. Prev 10 and current 10 give -1,
     * and current 11 gives -1.
     */
    fun getNextRewardVideoId(prevLessonCount: Int, currentLessonCount: Int): Int {
        return if( prevLessonCount != currentLessonCount && currentLessonCount % getMode() == 0) currentLessonCount / getMode() else -1
    }

    /**
     * Matches on order alone, ignoring tags, and returns the first video with that order.
     */
    fun getNextRewardVideoModel(videoOrder: Int): InfluencerVideosModel? {
        interfaceElements?.let { model ->
            model.videos?.let { videoModel ->
                if(videoModel.isNotEmpty() ){
                    for (video in videoModel) {
                         if( video.order != null && video.order == videoOrder){
                            return video
                        }
                    }
                }
            }
        }
        return null
    }
}
