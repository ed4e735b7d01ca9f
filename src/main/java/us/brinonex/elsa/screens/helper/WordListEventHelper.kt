/*
 * Reads the word-list event from the FLAG_WORD_LIST_V3 Remote Config string once, in init, and
 * picks the language block that matches the activity's display language. The getters draw on two
 * sources. Fields on the model, such as links, name and Facebook flags, are shared by every
 * language and come back null or false when absent. Texts from the chosen block come back "" when
 * absent. The activity is used only to find the language code.
 */
package us.brinonex.elsa.screens.helper

import android.app.Activity
import us.brinonex.elsa.firebase.RemoteConfigKeys
import us.brinonex.elsa.firebase.model.EventContent
import us.brinonex.elsa.firebase.model.WordListEventModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.prefs.helper.WordListDataPrefsHandler
import us.brinonex.elsa.utils.LocaleHelper

class WordListEventHelper(activity: Activity) {
    private val model: WordListEventModel?
    private val content: EventContent?

    init {
        val json = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)?.getString(RemoteConfigKeys.FLAG_WORD_LIST_V3)
        // A missing or empty string leaves the model null, and every getter then returns its empty
        // default.
        model = if (json.isNullOrEmpty()) null
        else GsonFactory.fromJson(RemoteConfigKeys.FLAG_WORD_LIST_V3, json, WordListEventModel::class.java) as WordListEventModel?
        val lang = LocaleHelper.getSelectedDisplayLanguageCode(activity)
        val contents = model?.contents
        // For example, display language "de" with blocks [fr, en] picks en, and with blocks [fr]
        // only it picks fr.
        content = contents?.firstOrNull { it.lang == lang } ?: contents?.firstOrNull { it.lang == "en" } ?: contents?.firstOrNull()
    }

    fun getwordListDataPrefsHandler(): WordListDataPrefsHandler? =
        GlobalContext.get<Preference>(GlobalContext.PREFS)?.wordListDataPrefsHandler

    fun getTitle(): String = content?.title ?: ""
    fun getSubtitle(): String = content?.subtitle ?: ""
    fun getSponsorIconLink(): String? = model?.sponsorIconLink
    fun getIconLink(): String? = model?.iconLink
    fun getImageLink(): String? = model?.bgImage
    fun getPrizeLink(): String? = model?.prizeLink
    fun getPrizeLinkText(): String = content?.prizeLinkText ?: ""
    fun getReviewTitle(): String = content?.reviewTitle ?: ""
    fun getReviewButtonText(): String = content?.reviewButtonText ?: ""
    fun getShareTitle(): String = content?.shareTitle ?: ""
    fun getShareImageLink(): String? = model?.shareImageLink
    fun getShareImageTitle(): String = content?.shareImageTitle ?: ""
    fun getShareMessage(): String = content?.shareMessage ?: ""
    fun getShareButtonText(): String = content?.shareButtonText ?: ""
    fun getShareEmailSubject(): String = content?.shareEmailSubject ?: ""
    fun getShareDeepLink(): String? = model?.shareDeepLink
    fun getName(): String? = model?.name
    /**
     * With no model, both Facebook flags read false.
     */
    fun isFacebookShare(): Boolean = model?.isFacebookShare ?: false
    fun sentEmailAfterFacebookShare(): Boolean = model?.sentEmailAfterFacebookShare ?: false
    fun getFacebookShareEmailSubject(): String = content?.facebookShareEmailSubject ?: ""
    fun getFacebookShareEmailBody(): String = content?.facebookShareEmailBody ?: ""
}
