/*
 * Turns the shared content holder into the data an explore screen shows: listed topics grouped by
 * category with progress percentages, an ordered category strip, a "continue" list rebuilt from
 * saved preferences, and a list of new-release cards, plus analytics events and the launch of the
 * levels screen. initCategoryTopicMap is the main pass: it refills the continue list with one
 * placeholder per saved item, resolves planet and topic entries by index, then drops entries that
 * stayed unresolved. Planet entries resolve only against sortedPlanets, so updateSortedPlanetList
 * has to run first. getSortedCategories reads the map and holder that initCategoryTopicMap stores,
 * and newReleases is built once, when the helper is constructed.
 */
package us.brinonex.elsa.screens.helper

import android.content.Intent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.model.Category
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.firebase.model.NewReleasesModel
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.HomeScreenActivity
import us.brinonex.elsa.screens.home.model.ExploreContinueItem
import us.brinonex.elsa.screens.home.model.ExploreContinueType
import us.brinonex.elsa.screens.home.model.ExploreNewReleaseItem
import us.brinonex.elsa.screens.home.model.ExplorePlanetModel
import us.brinonex.elsa.screens.home.model.ExploreTopicBannerModel
import us.brinonex.elsa.screens.home.model.ExploreTopicModel
import us.brinonex.elsa.screens.home.model.ExploreTopicResponseModel
import us.brinonex.elsa.screens.home.model.NewFeatureReleaseId
import us.brinonex.elsa.screens.home.model.NewReleaseType
import us.brinonex.elsa.screens.level.LevelsScreenActivity
import us.brinonex.elsa.screens.utils.CommonActivityRequestCodes
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.StringUtils

/**
 * Every collaborator is nullable: with a null activity, string lookups give null and no screen is
 * started, and with a null tracker, events are dropped.
 */
class TopicsScreenHelper(private val activity: ScreenBase?,
                         private val analyticsTracker: AnalyticsTracker?,
                         private val displayLanguageCode: String) {
    companion object {
        /**
         * Synthetic id that never comes from the content holder; getSortedCategories strips it
         * before looking categories up and adds its own All Topics entry instead.
         */
        const val ALL_TOPIC_CATEGORY_ID = 1000
        const val ALL_TOPICS_CATEGORY_NAME = "All Topics"
        const val NEW_CATEGORY_ID = 10
        const val NEW_CATEGORY_NAME = "New"
        const val POPULAR_CATEGORY_ID = 11
        const val TRENDING_CATEGORY_ID = 21
    }

    // Selected category for tracking
    private var selectedCategory: Category? = null
    // Key: Category ID - Value: List of Topic
    private val categoryTopicsMap = HashMap<Int, MutableList<ExploreTopicModel>>()
    /**
     * Kept index-aligned with the saved items in preferences until removeInvalidContinueItems
     * compacts it, which is why entries are replaced in place rather than appended.
     */
    private var continueItems: MutableList<ExploreContinueItem?> = mutableListOf()
    /**
     * Set only by initCategoryTopicMap; getTopics works on the holder it is passed and leaves this
     * field alone.
     */
    private var contentHolder: ContentHolder? = null
    private var sortedPlanets: MutableList<ExplorePlanetModel> = mutableListOf()
    /**
     * Computed once during construction, using the constructor's activity and language, and never
     * rebuilt.
     */
    private val newReleases = buildNewReleaseItems()
    /**
     * Read once per helper, so a later change to the flag does not affect topics built by this
     * instance.
     */
    private val androidProTagFlag = CommonHelperClass.flagAndroidProTag

    /**
     * Parses the remote config string as a JSON list and keeps only elements that really are
     * banner models; the result is null when parsing yields null.
     */
    private fun loadTopicBannerModels(): List<ExploreTopicBannerModel>? {
        val remoteConfig: FirebaseRemoteConfig? = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG)

        var topicModel = remoteConfig?.getString("aet_off_topic_banner_v2") ?: ""
        val type = object : TypeToken<List<ExploreTopicBannerModel>>() {}.type
        return (GsonFactory.fromJson("aet_off_topic_banner_v2",
                topicModel, type) as List<*>?)?.filterIsInstance<ExploreTopicBannerModel>()
    }

    /**
     * Returns the first banner whose topic id and title both match exactly, case included, giving
     * its hidden flag and image; null when the list is null or nothing matches.
     */
    fun getExploreTopicModel(topicId: String, topicName: String,
                             exploreTopicBannerModels: List<ExploreTopicBannerModel>?): ExploreTopicResponseModel? {
        exploreTopicBannerModels?.forEach {
            if (topicId.contentEquals(it.topicId) &&
                    topicName.contentEquals(it.title)) {
                return ExploreTopicResponseModel(it.isHidden, it.bgImage)
            }
        }
        return null
    }

    /**
     * Builds a fresh Category on every call, with a name map holding only the English entry.
     */
    fun getAllTopicsCategory(): Category {
        val categoryName: MutableMap<String, String?> = HashMap()
        categoryName[Language.ENGLISH.languageCode] = ALL_TOPICS_CATEGORY_NAME

        return Category(ALL_TOPIC_CATEGORY_ID, ALL_TOPICS_CATEGORY_NAME, categoryName, 0)
    }

    /**
     * Adds one empty placeholder per saved item, in saved order, so later passes can fill a slot
     * by its index; an empty or missing saved list leaves the list empty.
     */
    fun initEmptyContinueItemsList() {
        val preference = GlobalContext.get(GlobalContext.PREFS)
        val savedItems = preference?.contentPrefs?.savedItems
        continueItems.clear()
        if (!savedItems.isNullOrEmpty()) {
            for (index in savedItems.indices) {
                val savedItem = savedItems[index]
                val item = ExploreContinueItem(ExploreContinueType.fromContinueType(savedItem.itemTypeExplore), null, null)
                continueItems.add(item)
            }
        }
    }

    /**
     * Only the first saved topic entry with the same id, compared case-insensitively, is filled;
     * the index guard covers saved items added after the placeholders were made.
     */
    fun addTopicInContinueItemsList(topicModel: ExploreTopicModel) {
        val preference = GlobalContext.get(GlobalContext.PREFS)
        val savedItems = preference?.contentPrefs?.savedItems
        if (!savedItems.isNullOrEmpty()) {
            for (index in savedItems.indices) {
                val savedItem = savedItems[index]
                if (savedItem.itemTypeExplore.equals(ExploreContinueType.TOPIC.type) && savedItem.itemId.equals(topicModel.topicId, true)) {
                    if (index < continueItems.size) {
                        continueItems[index] = ExploreContinueItem(ExploreContinueType.TOPIC, null, topicModel)
                    }
                    break
                }
            }
        }
    }

    /**
     * Returns an empty list until initCategoryTopicMap has filled the map and holder. For example,
     * sorted categories [A, B, C] become [A, All Topics, B, C], and no real categories gives [All
     * Topics].
     */
    fun getSortedCategories(): MutableList<Category> {
        val result: MutableList<Category> = ArrayList()

        if (categoryTopicsMap.isEmpty() || contentHolder == null) {
            return result
        }

        // Get all topic-containing categories, not including the All Topics category
        val categoryIds = ArrayList<Int>(categoryTopicsMap.keys)
        // Removes the value 1000 itself, not an index, because the list holds Int elements.
        categoryIds.remove(ALL_TOPIC_CATEGORY_ID)

        for (catId in categoryIds) {
            val category = contentHolder?.getCategoryById(catId)
            if (category != null) {
                // Category objects come from the holder and are reused across calls, so an earlier
                // selection must be cleared here.
                category.pressed = false
                result.add(category)
            }
        }

        // Sort categories
        result.sortWith(SortedCategoriesComparator())

        // Add All Topics category at the second position, or first when it is the only one
        result.add(minOf(1, result.size), getAllTopicsCategory())

        // Select first item in list
        if (result.isNotEmpty()) {
            // All Topics was just added, so the list is never empty at this point; the first
            // entry, whether a real category or All Topics, starts out selected.
            val firstCategory = result[0]
            firstCategory.pressed = true
        }

        return result
    }

    /**
     * Returns the live list stored in the map, or null for an id that has no visible topics.
     */
    fun getTopicModelsByCategoryId(id: Int): MutableList<ExploreTopicModel>? {
        return categoryTopicsMap[id]
    }

    /**
     * Builds the same progress models as initCategoryTopicMap for the given holder, but without
     * grouping by category, without the pro tag and without the raw lesson counts. It scans every
     * module for each topic and touches neither the stored holder nor the continue list.
     */
    fun getTopics(contentHolder: ContentHolder?): List<ExploreTopicModel> {
        val exploreTopicBannerModels = loadTopicBannerModels()
        val lang = LocaleHelper.getSelectedDisplayLanguageCode(activity)
        val topicList = ArrayList<ExploreTopicModel>()

        if (contentHolder != null && contentHolder.topics != null) {
            for (topic in contentHolder.topics) {
                if (!topic.listed) {
                    continue
                }

                val exploreTopicResponse = getExploreTopicModel(topic.topicId, topic.name, exploreTopicBannerModels)

                val topicModuleIdList: MutableList<String> = mutableListOf()
                var topicEpsTotal = 0
                var topicEpsFinish = 0

                // Collect the modules that belong to this topic
                for (module in contentHolder.modules) {
                    if (topic.topicId == module.topicId) {
                        topicEpsTotal += module.lessons.size
                        topicEpsFinish += contentHolder.getLessonFinishedCount(module)
                        topicModuleIdList.add(module.moduleId)
                    }
                }

                // Topics with no lessons or with a hidden banner are skipped; the percentage is
                // rounded, so 3 of 8 lessons finished gives 37.5, stored as 38.
                if (topicEpsTotal > 0 && exploreTopicResponse?.isHidden != true) {
                    topicList.add(ExploreTopicModel(topic.topicId,
                            topic.getNamesI18n(lang),
                            topic.bgImageLink,
                            Math.round((topicEpsFinish * 100.0 / topicEpsTotal)).toInt(),
                            topicModuleIdList,
                            exploreTopicResponse?.imageLink ?: ""))
                }
            }
        }
        return topicList
    }

    /**
     * When the holder or its topics are missing, the map is not cleared; only the All Topics entry
     * is replaced with an empty list.
     */
    fun initCategoryTopicMap() {
        val exploreTopicBannerModels = loadTopicBannerModels()
        val lang = LocaleHelper.getSelectedDisplayLanguageCode(activity)
        val allCategoryTopicList = ArrayList<ExploreTopicModel>() // Add All Category Manually
        // Stored so that getSortedCategories can later look categories up in the same holder.
        contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER)

        if (contentHolder != null && contentHolder?.topics != null) {
            // Order matters: placeholders first, then planets and topics fill slots by index, and
            // removeInvalidContinueItems runs only after every topic has had its chance to fill
            // one.
            initEmptyContinueItemsList()
            addPlanetsInContinueItemsList()
            categoryTopicsMap.clear()
            val topics = contentHolder?.topics ?: ArrayList()

            for (topic in topics) {
                if (!topic.listed) {
                    continue
                }

                // Null names and ids become empty strings only for banner matching; the model
                // itself is built from the topic's own values.
                val topicName = if (topic.name.isNullOrEmpty()) "" else topic.name
                val topicId = if (topic.topicId.isNullOrEmpty()) "" else topic.topicId
                val exploreTopicResponse = getExploreTopicModel(topicId, topicName, exploreTopicBannerModels)

                val topicModuleIdList: MutableList<String> = mutableListOf()
                var topicEpsTotal = 0
                var topicEpsFinish = 0
                // Lets the holder pick the topic's modules rather than scanning every module as
                // getTopics does.
                val modulesFromTopicId = contentHolder?.getModulesFromTopicId(topic.topicId)

                for (module in modulesFromTopicId ?: emptyList()) {
                    topicEpsTotal += module.lessons.size

                    topicEpsFinish += contentHolder?.getLessonFinishedCount(module) ?: 0

                    topicModuleIdList.add(module.moduleId)
                }

                // Skipping topics without lessons also keeps the percentage below from dividing by
                // zero.
                if (topicEpsTotal <= 0 || exploreTopicResponse?.isHidden == true) {
                    continue
                }

                // The pro tag shows only when the flag is on and the holder reports every lesson
                // in the topic's modules as locked.
                val showProTag = androidProTagFlag && contentHolder?.isAllLessonsLocked(modulesFromTopicId) == true

                // Progress is the finished share rounded to a whole percent, for example 1 of 3
                // giving 33, and the raw counts are kept alongside it.
                val exploreTopicModel = ExploreTopicModel(topic.topicId,
                        topic.getNamesI18n(lang),
                        topic.bgImageLink,
                        Math.round((topicEpsFinish * 100.0 / topicEpsTotal)).toInt(),
                        topicModuleIdList,
                        exploreTopicResponse?.imageLink?:"",
                        topicEpsFinish,
                        topicEpsTotal, showProTag)

                // Every visible topic lands in All Topics, whatever its categories.
                allCategoryTopicList.add(exploreTopicModel)
                // Fills this topic's continue slot, if one was saved, before categories are
                // processed.
                addTopicInContinueItemsList(exploreTopicModel)
                val topicCategories = topic.categories
                // A topic may belong to several categories; the same model object is shared by all
                // their lists, so marking it new from one category shows in every list. Ids the
                // holder does not know are skipped.
                for (catId in topicCategories) {
                    // Get a category by id
                    val category = contentHolder?.getCategoryById(catId)
                    if (category != null) {
                        if (!categoryTopicsMap.containsKey(category.id)) {
                            categoryTopicsMap[category.id] = java.util.ArrayList<ExploreTopicModel>()
                        }

                        // A topic is marked new by a case-insensitive match on the category name,
                        // not on NEW_CATEGORY_ID.
                        if (NEW_CATEGORY_NAME.equals(category.name, true)) {
                            exploreTopicModel.isNew = true
                        }

                        categoryTopicsMap[category.id]?.add(exploreTopicModel)
                    }
                }
            }
            // Drops saved entries that stayed empty: topics that were unlisted, hidden or had no
            // lessons, planets missing from sortedPlanets, and items of any other type.
            removeInvalidContinueItems()
        }
        categoryTopicsMap[ALL_TOPIC_CATEGORY_ID] = allCategoryTopicList
    }

    fun setSelectedSection(category: Category?) {
        selectedCategory = category
    }

    /**
     * Nothing is recorded when the section is null.
     */
    fun trackCategorySelected(sectionName: String?) {
        sectionName?.let {
            val params = HashMap<String, String?>()
            params["Section"] = it
            analyticsTracker?.recordEventWithParams(AnalyticsEvent.TOPICS_SCREEN_SECTION_CLICK, params)
        }
    }

    /**
     * An event needs both a section and a topic id; the title is added only when present.
     */
    fun trackTopicSelected(sectionName: String?, topicId: String?, topicName: String?) {
        if (!sectionName.isNullOrEmpty() && !topicId.isNullOrEmpty()) {
            val params = HashMap<String, String?>()
            params["Section"] = sectionName
            params["Topic ID"] = topicId

            if (!StringUtils.isNullOrEmpty(topicName)) {
                params["Topic Title"] = topicName
            }
            analyticsTracker?.recordEventWithParams(AnalyticsEvent.TOPICS_SCREEN_TOPIC_SELECT, params)
        }
    }

    /**
     * Uses the name of the category stored by setSelectedSection, so nothing is recorded until a
     * category has been selected.
     */
    fun trackTopicSelectedEvent(topicId: String?, topicName: String?) {
        trackTopicSelected(selectedCategory?.name, topicId, topicName)
    }

    /**
     * The topics and planet extras are always opposites. Because isFromPlanet has a default but
     * comes before recommendedBy, callers that omit it must pass recommendedBy by name. The result
     * comes back to the activity under the topic request code.
     */
    fun gotoLevelsScreen(moduleIds: List<String>, isFromPlanet: Boolean = false, recommendedBy : String?) {
        val intent = Intent(activity, LevelsScreenActivity::class.java)
        intent.putStringArrayListExtra("modules.array.key", ArrayList(moduleIds))
        intent.putExtra("is.from.topics", !isFromPlanet)
        intent.putExtra("is.from.planet", isFromPlanet)
        intent.putExtra("is.from.explore", true)
        recommendedBy?.let {
            intent.putExtra("recommended.by", it)
        }
        activity?.startActivityForResult(intent, CommonActivityRequestCodes.TOPIC_START_GAME_REQUEST_CODE)
    }

    /**
     * Hands out the live list, which is never null and is refilled in place by
     * updateSortedPlanetList.
     */
    fun getSortedPlanetModels(): MutableList<ExplorePlanetModel>? {
        return sortedPlanets
    }

    fun getNewReleasesContent(): List<ExploreNewReleaseItem> {
        return newReleases
    }

    /**
     * Returns a filtered copy, so callers cannot change the stored list through it.
     */
    fun getLastSavedItems(): List<ExploreContinueItem> {
        return continueItems.filterNotNull()
    }

    /**
     * Keeps the old list when no holder is available.
     */
    fun updateSortedPlanetList() {
        val holder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        if (holder != null) {
            sortedPlanets.clear()
            val planetList = holder.getSortedPlanets(displayLanguageCode)
            sortedPlanets.addAll(planetList)
        }
    }

    /**
     * Returns the first planet with a matching theme id, or null, including when sortedPlanets is
     * still empty.
     */
    private fun findPlanetByThemeId(themeId: String): ExplorePlanetModel? {
        sortedPlanets.forEach {
            if (StringUtils.equals(themeId, it.themeId)) return it
        }
        return null
    }

    /**
     * A planet that cannot be found is still stored with a null planet; removeInvalidContinueItems
     * drops that slot afterwards.
     */
    fun addPlanetsInContinueItemsList() {
        val preference = GlobalContext.get(GlobalContext.PREFS)
        val savedItems = preference?.contentPrefs?.savedItems
        if (savedItems.isNullOrEmpty()) {
            return
        }
        for (index in savedItems.indices) {
            val savedItem = savedItems[index]
            if (savedItem.itemTypeExplore.equals(ExploreContinueType.PLANET.type)) {
                val planet = findPlanetByThemeId(savedItem.itemId)
                if (index < continueItems.size) {
                    continueItems[index] = ExploreContinueItem(ExploreContinueType.PLANET, planet, null)
                }
            }
        }
    }

    /**
     * An iterator is used so entries can be removed while walking the list; null entries are
     * removed as well.
     */
    private fun removeInvalidContinueItems() {
        if (continueItems.isNotEmpty()) {
            val iterator = continueItems.iterator()
            while (iterator.hasNext()) {
                val continueItem = iterator.next()
                if (continueItem?.planet == null && continueItem?.topic == null) {
                    iterator.remove()
                }
            }
        }
    }

    fun getSelectedCategoryId(): Int? {
        return selectedCategory?.id
    }

    /**
     * Card order: content modules with a recognised tag, the custom list card, the invite card
     * only for a home screen activity with invites enabled, the coach card, then the cards from
     * config. With no holder, the list is empty.
     */
    private fun buildNewReleaseItems(): List<ExploreNewReleaseItem> {
        val result: MutableList<ExploreNewReleaseItem> = mutableListOf()

        val holder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)

        holder?.let {
            if (!it.newReleaseModules.isNullOrEmpty()) {

                it.newReleaseModules.forEach { module ->

                    val type = NewReleaseType.findTag(module.tags)

                    // Each module card is given the CONTENT item type, while its tag text follows
                    // the type found from the module's tags.
                    type?.let {
                        result.add(ExploreNewReleaseItem(
                                itemType = NewReleaseType.CONTENT,
                                moduleId = module.moduleId,
                                title = module.getNamesI18n(Language.ENGLISH.languageCode),
                                bgImageLink = module.bgImageLink,
                                localTitle = module.getNamesI18n(displayLanguageCode),
                                localDescription = module.getDescriptionI18n(displayLanguageCode),
                                tag =  activity?.getString(if (type == NewReleaseType.CONTENT) R.string.new_content else R.string.new_feature)
                        ))
                    }
                }
            }

            result.add(ExploreNewReleaseItem(NewReleaseType.FEATURE, customId = NewFeatureReleaseId.CUSTOM_LIST, bgImageLink = "https://media.example/_extras_/explore_tab/explore_custom_list_feature_bg.png", localTitle = activity?.getString(R.string.explore_our_custom_list), localDescription = activity?.getString(R.string.explore_create_your_study_set),
                    tag =  activity?.getString(R.string.new_feature)))

            if (activity is HomeScreenActivity && activity.isInviteFriendEnabled()) {
                result.add(ExploreNewReleaseItem(NewReleaseType.FEATURE, customId = NewFeatureReleaseId.INVITE_FRIEND, bgImageLink = "https://media.example/_extras_/explore_tab/explore_invite_friend_feature_bg.png", localTitle = activity.getString(R.string.explore_invite_your_friend),
                        localDescription = activity.getString(R.string.explore_invite_your_friend_and_get_lessons), tag = activity.getString(R.string.new_feature)))
            }

            result.add(ExploreNewReleaseItem(NewReleaseType.FEATURE, customId = NewFeatureReleaseId.COACH, bgImageLink = "https://media.example/_extras_/explore_tab/explore_coach_feature_bg.png", localTitle = activity?.getString(R.string.explore_improve_faster_with_coach), localDescription = activity?.getString(R.string.explore_get_your_daily),
                    tag =  activity?.getString(R.string.new_feature)))

            // Add the supported new release items, at their requested position if valid
            val configItems: List<NewReleasesModel>? = ExploreNewReleasesHelper.getNewReleasesModel()
            configItems?.forEach { item ->
                if (NewFeatureReleaseId.isFeatureSupported(item.feature)) {
                    // Positions are 1-based. With 3 cards, position 1 becomes index 0 and 3
                    // becomes index 2, while 4 or a missing position appends. Position 0 stays 0
                    // and also inserts at the front.
                    var pos = item.position ?: -1
                    if (pos > result.size) {
                        pos = -1
                    } else if (pos > 0) --pos

                    // Fallback text used when the config's title or description key gives no
                    // string.
                    val title = activity?.getString(R.string.explore_vip_event_title) ?: ""
                    val description = activity?.getString(R.string.explore_vip_event_subtitle) ?: ""

                    val newTag = NewReleaseType.getNewTag(item.tag)
                    // Every supported config item becomes a VIP event card, whatever its feature
                    // value; the tag text follows the type mapped from the item's tag.
                    val newRelease = ExploreNewReleaseItem(newTag, customId = NewFeatureReleaseId.VIP_EVENT, bgImageLink = item.icon, localTitle = StringUtils.getStringFromKey(activity, item.title, title),
                            localDescription = StringUtils.getStringFromKey(activity, item.description, description),
                            tag =  activity?.getString(if (newTag == NewReleaseType.CONTENT) R.string.new_content else R.string.new_feature))

                    if (pos != -1) {
                        result.add(pos, newRelease)
                    } else {
                        result.add(newRelease)
                    }
                }
            }
        }

        return result
    }

    /**
     * isTabClicked decides whether subTab is logged as the pressed button or as the sub-tab; null
     * arguments are left out of the event.
     */
    fun trackExploreTabScreenAction(subTab: String? = null, section: String? = null, moduleId: String? = null, themeId: String? = null, featureName: String? = null, topicId: String? = null, isTabClicked : Boolean = false) {
        val params = HashMap<String, String?>()
        subTab?.let {
            if(isTabClicked) params["Button Pressed"] = it else  params["SubTab"] = it
        }
        section?.let {
            params["Section"] = it
        }
        moduleId?.let {
            params["Module Id"] = it
        }
        themeId?.let {
            params["Theme Id"] = it
        }
        featureName?.let {
            params["Feature Name"] = it
        }
        topicId?.let {
            params["Topic ID"] = it
        }
        analyticsTracker?.recordEventWithParams(AnalyticsEvent.EXPLORE_TAB_SCREEN_ACTION, params)
    }

    fun trackExploreTabScreenShown(subTab: String?) {
        val params = HashMap<String, String?>()
        subTab?.let {
            params["SubTab"] = it
        }
        analyticsTracker?.recordEventWithParams(AnalyticsEvent.EXPLORE_TAB_SCREEN_SHOWN, params)
    }

    /**
     * Any other id, including null, maps to the generic category source.
     */
    fun getRecommendedBy(categoryId: Int?): String{
        return when(categoryId){
            NEW_CATEGORY_ID -> "topic_new"
            TRENDING_CATEGORY_ID -> "topic_trending"
            POPULAR_CATEGORY_ID -> "topic_popular"
            else -> "topic_category"
        }
    }

    data class ExploreSource(val subTab: String?, val sectionName: String?)
}
