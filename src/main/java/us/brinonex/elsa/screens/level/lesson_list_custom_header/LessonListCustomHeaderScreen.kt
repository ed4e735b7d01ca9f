/*
 * Builds the custom header as soon as the object is constructed, so the activity's header views
 * must already exist at that point. init resolves the topic from the global content holder using
 * topicId and the selected display language, wraps it in a LessonListCustomHeaderHelper, and fills
 * the views. Every view lookup is null-tolerant. The share button collects link parameters and
 * hands them to ShareLinkGenerator.
 */
package us.brinonex.elsa.screens.level.lesson_list_custom_header

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import us.brinonex.elsa.R
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.helper.LessonListCustomHeaderHelper
import us.brinonex.elsa.screens.level.LevelsScreenActivity
import us.brinonex.elsa.screens.share.ShareLinkGenerator
import us.brinonex.elsa.utils.LocaleHelper

/**
 * Fills the lesson list's custom header (image, title, share and close buttons) of a topic whose
 * interface elements define one.
 */
class LessonListCustomHeaderScreen(private val activity: LevelsScreenActivity, private val topicId: String?) {
    /**
     * The helper is built once in init; both initViews and share read its model and its content.
     */
    private val helper: LessonListCustomHeaderHelper

    init {
        val contentHolder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        val lang = LocaleHelper.getSelectedDisplayLanguageCode(activity)
        // A null topicId or a missing content holder gives a null topic, and the helper is still
        // built with that null.
        val topic = contentHolder?.getTopicFromId(topicId)
        helper = LessonListCustomHeaderHelper(topic, lang)
        initViews(topic?.getNamesI18n(lang))
    }

    private fun initViews(topicName: String?) {
        val model = helper.lessonListCustomHeaderModel
        val headerLayout = activity.findViewById<View>(R.id.custom_header_layout)
        // The header is made visible whatever the model holds; if the layout has no such view,
        // this step does nothing.
        headerLayout?.visibility = View.VISIBLE

        val headerImage = activity.findViewById<ImageView>(R.id.iv_custom_header_image)
        // The image is loaded only when the model has a non-empty URL; otherwise the image view
        // keeps whatever the layout gives it.
        if (headerImage != null && !model?.imageUrl.isNullOrEmpty()) {
            Glide.with(activity).load(model?.imageUrl).into(headerImage)
        }

        val title = activity.findViewById<TextView>(R.id.tv_custom_header_title)
        val headerTitle = helper.lessonContent?.title
        // The content title wins when it is non-empty; otherwise the topic name is used, and an
        // empty string if that is null too. For example, a title of "" with the topic name
        // "Travel" shows "Travel".
        title?.text = if (headerTitle.isNullOrEmpty()) topicName ?: "" else headerTitle

        // The close button passes true and the clicked view to the activity's exit handling.
        activity.findViewById<View>(R.id.iv_custom_header_close)?.setOnClickListener { v ->
            activity.onExitClick(true, v)
        }

        val shareButton = activity.findViewById<View>(R.id.iv_custom_header_share)
        // The button is visible only when shareEnabled is exactly true; a null model hides it.
        if (model?.shareEnabled == true) {
            shareButton?.visibility = View.VISIBLE
            shareButton?.setOnClickListener { share() }
        } else {
            shareButton?.visibility = View.GONE
        }
    }

    private fun share() {
        val model = helper.lessonListCustomHeaderModel
        val content = helper.lessonContent
        val userProfile = GlobalContext.get<Preference>(GlobalContext.PREFS)?.userProfile
        // Nulls become empty strings because the map holds String values. The "$" keys are preview
        // data, not link parameters.
        val params = hashMapOf(
            "action" to "goto",
            "location" to "topic",
            "topic_id" to (topicId ?: ""),
            "user_id" to (userProfile?.userId ?: ""),
            "\$og_image_url" to (model?.shareImage ?: ""),
            "\$og_description" to (content?.sharePrefillText ?: "")
        )
        // featureId, the text and the subject may all be null; the generator omits an empty
        // featureId from the link.
        ShareLinkGenerator(activity, model?.featureId, content?.sharePrefillText, content?.shareEmailSubject, params).share()
    }
}
