/*
 * Drives an explore screen with two sub-tabs: a recommended tab with continue-learning,
 * new-content, recommended-planet and community-join sections, and a topics tab with a horizontal
 * category strip above a topic list. initViews must run first to bind views and layout managers.
 * populateAllContents then refreshes TopicsScreenHelper's sorted planets and category map and
 * refills every section from it. CategoryTabAdapter and updateCategorizedTopics work as a pair: a
 * category click asks updateCategorizedTopics to fill the topic recycler, and only if that
 * succeeds does the adapter mark the pressed category, store it in the helper and rebind. The two
 * tab buttons only toggle which root layout is visible.
 */
package us.brinonex.elsa.screens.home

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.model.Category
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.AssessmentTestHelper
import us.brinonex.elsa.screens.helper.TopicsScreenHelper
import us.brinonex.elsa.screens.home.adapters.AllCategoryTopicsAdapter
import us.brinonex.elsa.screens.home.adapters.CategoryTopicsListAdapter
import us.brinonex.elsa.screens.home.adapters.ExploreContinueAdapter
import us.brinonex.elsa.screens.home.adapters.ExploreNewContentAdapter
import us.brinonex.elsa.screens.home.adapters.ExploreRecommendAdapter
import us.brinonex.elsa.screens.home.model.CategoryTopicModel
import us.brinonex.elsa.screens.home.model.ExplorePlanetModel
import us.brinonex.elsa.screens.home.model.ExploreTopicModel
import us.brinonex.elsa.screens.utils.ScreenTransitionUtils
import us.brinonex.elsa.user.AccountHelper
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.user.UserProfile
import us.brinonex.elsa.utils.LocaleHelper
import us.brinonex.elsa.utils.StringUtils

class CategoryTopicsScreen(val activity: ScreenBase, val view: View, val analyticsTracker: AnalyticsTracker?) {
    private var categoriesRecycler: RecyclerView? = null // Recycler hold category list
    private var topicsRecycler: RecyclerView? = null // Recycler hold topic list
    private var appBarLayout: AppBarLayout? = null
    /**
     * Only one of these two adapters is attached to topicsRecycler at a time; the one not in use
     * is set to null, so switching back rebuilds it.
     */
    private var topicsListAdapter: CategoryTopicsListAdapter? = null
    private var allTopicsAdapter: AllCategoryTopicsAdapter? = null

    /**
     * Built lazily by updateCategoryTabs; its existence decides whether a refresh can keep the
     * current selection.
     */
    private var categoryTabAdapter: CategoryTabAdapter? = null
    private var topicRootLayout: CoordinatorLayout? = null
    private var recommendRootLayout: LinearLayout? = null
    private var recommendedTab: TextView? = null
    private var topicsTab: TextView? = null

    /*Continue learning*/
    private var continueLearningTitle: TextView? = null

    private var continueLeftOffText: TextView? = null
    private var continueLearningRecycler: RecyclerView? = null

    /*New content*/
    private var newContentRecycler: RecyclerView? = null

    private var recommendedForYouTitle: TextView? = null
    private var focusOnSkillsTitle: TextView? = null
    private var recommendRecycler: RecyclerView? = null

    /*Join community*/
    private var joinButton: TextView? = null
    private var joinDescView: TextView? = null
    private var continueDivider: View? = null

    private var assessmentTestHelper: AssessmentTestHelper? = null


    /**
     * Backing lists owned here, handed to the topic adapters and mutated in place before
     * notifyDataSetChanged, so the adapters see new data without being rebuilt.
     */
    private var exploreTopics: MutableList<ExploreTopicModel>? = mutableListOf()
    private var categoryTopics: MutableList<CategoryTopicModel>? = mutableListOf()

    companion object {
        // These four ids form the default recommendation set used when the user has no assessment
        // skills.
        const val PLANET_ID_AE = "selsa----25"
        const val PLANET_ID_R = "THEME_R_SOUND"
        const val PLANET_ID_I = "THEME_SHORT_LONG_I"
        const val PLANET_ID_TH = "THEME_DREADED_TH"
        // The intonation planet never enters the score-based selection; selectRecommendedPlanets
        // adds it on its own while it is under 80% complete.
        const val PLANET_ID_INTONATION = "sintonati21"

        // Which community link opens depends on the user's native language in the join click
        // handler.
        const val FB_URL_GENERAL = "https://www.facebook.com/groups/100000000000001"
        const val FB_URL_VIETNAM = "https://www.facebook.com/groups/example-community-vn/"
    }

    /*Logic*/
    private var topicsHelper: TopicsScreenHelper? =
        TopicsScreenHelper(activity, analyticsTracker, LocaleHelper.getSelectedDisplayLanguageCode(activity))


    // Keeps the planets whose ids are in planetIds, in the order of planets,
    // plus the intonation planet while its lessons are under 80% complete.
    private fun selectRecommendedPlanets(
        planetIds: ArrayList<String>?, // Ids of the planets to show on the recommend tab
        planets: List<ExplorePlanetModel>?
    ): ArrayList<ExplorePlanetModel> {

        // Result order follows planets, not planetIds: planets [A, B, C] with ids [C, A] gives [A,
        // C], and if C is the intonation planet at 50% it is also appended.
        val result = ArrayList<ExplorePlanetModel>()
        var intonationPlanet: ExplorePlanetModel? = null
        // Null planets gives an empty loop and an empty result; null or empty planetIds still lets
        // the loop find the intonation planet.
        for (index in 0 until (planets?.size ?: 0)) {
            if (planetIds != null && !planetIds.isEmpty()) {
                // A planet with no theme id is matched as an empty string.
                val planetId = planets?.get(index)?.getThemeId() ?: ""
                if (planetIds.contains(planetId)) {
                    planets?.get(index)?.let { result.add(it) }
                }
            }

            // For intonation planet
            val planetId = planets?.get(index)?.getThemeId()
            if (planetId == PLANET_ID_INTONATION) {
                intonationPlanet = planets?.get(index)
            }
        }

        //Show intonation planet if that user does not complete the planet
        intonationPlanet?.apply {
            // Once lessons reach 80% or more the intonation planet is left out.
            if (this.getLessonCompletionPercentage() < 80) {
                result.add(this)
            }
        }

        return result
    }

    // Setup actions for Topic and Recommend tab click
    private fun setupTabClickListeners() {
        // setOnClickListener keeps a single listener, so populateAllContents can call this on
        // every refresh without stacking handlers.
        topicsTab?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showTopicsTab()
                topicsHelper?.trackExploreTabScreenAction(subTab = "Topics", isTabClicked = true)
            }
        })

        recommendedTab?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showRecommendedTab()
                topicsHelper?.trackExploreTabScreenAction(subTab = "Recommended", isTabClicked = true)
            }
        })

        joinButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only registered users get the community link; others go to the upgrade flow,
                // matching the button text set by checkSignUpOrJoin.
                if (AccountHelper.isRegisteredUser()) {
                    val userProfile: UserProfile? =
                        GlobalContext.get<Preference>(GlobalContext.PREFS)?.userProfile
                    val nativeLang =
                        userProfile?.nativeLanguage ?: Language.ENGLISH.language
                    val fbUrl: String =
                        if (nativeLang == Language.VIETNAMESE.language)
                            FB_URL_VIETNAM
                        else
                            FB_URL_GENERAL
                    topicsHelper?.trackExploreTabScreenAction(subTab = "Recommended", featureName = "Join our Community")
                    openCommunityLink(fbUrl)
                } else {
                    ScreenTransitionUtils.onUpgradeButtonPress(activity, "Profile Screen", true)
                }
            }
        })
    }

    /**
     * A null currentId or no adapter yet builds a new adapter from the helper's sorted categories
     * and auto-selects the first category already flagged isPressed; if none is flagged, nothing
     * is selected. Otherwise the existing adapter is kept, the pressed flags are reset to match
     * currentId and that category is re-selected. Both paths pass autoPress true, so no selection
     * is tracked.
     */
    private fun updateCategoryTabs(currentId: Int?) {
        if (categoryTabAdapter == null || currentId == null) {
            val sortedCategories = topicsHelper?.getSortedCategories()
            categoryTabAdapter = CategoryTabAdapter(sortedCategories, true)
            categoriesRecycler?.adapter = categoryTabAdapter
            val firstSelectedCategory = (sortedCategories ?: arrayListOf()).firstOrNull { it.isPressed }
            firstSelectedCategory?.let { categoryTabAdapter?.onCategoryClick(it.getId(), true) }
        } else {
            categoryTabAdapter?.categories?.forEach {
                it.isPressed = (it.getId() == currentId)
            }
            categoryTabAdapter?.onCategoryClick(currentId, true)
        }
    }

    /**
     * getApplicationInfo throws when the package is not installed, which lands in the catch and
     * opens the link in the in-app web view; an installed but disabled app falls through to the
     * same web view call at the end.
     */
    private fun openCommunityLink(fbUrl: String?) {
        try {
            val packageManager = activity.packageManager
            val info = packageManager.getApplicationInfo("com.facebook.katana", 0)
            if (info.enabled) {
                //This is a fb native link
                val facebookUrl = "fb://facewebmodal/f?href=$fbUrl"
                val uri = Uri.parse(facebookUrl)
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                return
            }
        } catch (ex: Exception) {
            WebPageLoader.callWebViewLoadUrl(activity, fbUrl)
            return
        }
        WebPageLoader.callWebViewLoadUrl(activity, fbUrl)
    }

    /**
     * The title, subtitle, list and divider are shown or hidden together, so an empty or null
     * saved list leaves no empty header behind.
     */
    private fun updateContinueLearning() {
        val lastSavedItems = topicsHelper?.getLastSavedItems()
        if (!lastSavedItems.isNullOrEmpty()) {
            val continueContentAdapter = ExploreContinueAdapter(lastSavedItems, activity, topicsHelper)
            continueLearningRecycler?.adapter = continueContentAdapter
            continueLearningTitle?.visibility = View.VISIBLE
            continueLeftOffText?.visibility = View.VISIBLE
            continueLearningRecycler?.visibility = View.VISIBLE
            continueDivider?.visibility = View.VISIBLE
        } else {
            continueLearningTitle?.visibility = View.GONE
            continueLeftOffText?.visibility = View.GONE
            continueLearningRecycler?.visibility = View.GONE
            continueDivider?.visibility = View.GONE
        }
    }

    private fun updateNewContent() {
        val newReleasesContent = topicsHelper?.getNewReleasesContent()
        // The adapter is built even when the helper returns null content; no visibility toggling
        // is done for this section.
        val newContentAdapter = ExploreNewContentAdapter(activity, newReleasesContent, topicsHelper)
        newContentRecycler?.adapter = newContentAdapter
    }

    /**
     * Builds the recommended planet list and shows or hides the section. Without assessment skills
     * the four fixed ids are used. With skills it walks the sorted planets, counting only those
     * with a theme id, not bootstrap, with a nonzero score and not the intonation planet.
     */
    private fun updateRecommendPlanets() {
        val returnList = ArrayList<ExplorePlanetModel>()
        val selectedPlanetIds = ArrayList<String>()
        val activatedPlanetIds = ArrayList<String>()
        val incompletedPlanetIds = ArrayList<String>()

        val sortedPlanetModels = topicsHelper?.getSortedPlanetModels() ?: arrayListOf()
        if (sortedPlanetModels.isNotEmpty()) {
            // A null assessmentTestHelper also counts as no skills and takes the fixed default
            // set.
            if (assessmentTestHelper?.getSkills().isNullOrEmpty()) {
                //The user does not does Assessment test. We just display Dreaded TH, Short Long I, R sound and AE
                selectedPlanetIds.clear()
                selectedPlanetIds.add(PLANET_ID_TH)
                selectedPlanetIds.add(PLANET_ID_I)
                selectedPlanetIds.add(PLANET_ID_R)
                selectedPlanetIds.add(PLANET_ID_AE)
            } else {
                //User has done the Assessment test. We display the first 4 planets whose lessons are under 80% complete
                for (index in sortedPlanetModels.indices) {
                    if (!StringUtils.isNullOrEmpty(sortedPlanetModels[index].getThemeId() ?: "")) {
                        if (sortedPlanetModels[index].isBootStrap() != true
                            && sortedPlanetModels[index].getScorePercentage() != 0
                            && !StringUtils.equals(sortedPlanetModels[index].getThemeId() ?: "", PLANET_ID_INTONATION)) {

                            // We store up to 4 planets that already have a score
                            if (activatedPlanetIds.size < 4) {
                                activatedPlanetIds.add(sortedPlanetModels[index].getThemeId() ?: "")
                            }

                            //We just display the planet which the lesson does not complete yet
                            if (sortedPlanetModels[index].getLessonCompletionPercentage() < 80 && incompletedPlanetIds.size < 4) {
                                incompletedPlanetIds.add(sortedPlanetModels[index].getThemeId() ?: "")
                            }
                        }
                    }

                    // The walk stops once four incomplete planets are found; fewer than four means
                    // it scans the whole list.
                    if (incompletedPlanetIds.size == 4) {
                        break
                    }
                }

                selectedPlanetIds.clear()
                // Example: qualifying planets at 90%, 50%, 30%, 95%, 10% completion yield only
                // three incomplete ones, so the first four activated planets (90, 50, 30, 95) are
                // shown instead.
                if (incompletedPlanetIds.size == 4) {
                    selectedPlanetIds.addAll(incompletedPlanetIds)
                } else {
                    //in case the user only does some planet 2 or 3 then other planets we just display the first 4
                    selectedPlanetIds.addAll(activatedPlanetIds)
                }
            }

            // Select the planets according to the sort order of the planets in the theme map
            returnList.clear()
            // selectRecommendedPlanets reorders the chosen ids by the sorted planet order and may
            // append the intonation planet.
            returnList.addAll(selectRecommendedPlanets(selectedPlanetIds, sortedPlanetModels))
        }

        // Display recommend list or not according to the conditions
        if (returnList.isEmpty()) {
            recommendRecycler?.visibility = View.GONE
            recommendedForYouTitle?.visibility = View.GONE
            focusOnSkillsTitle?.visibility = View.GONE
        } else {
            recommendRecycler?.visibility = View.VISIBLE
            recommendedForYouTitle?.visibility = View.VISIBLE
            focusOnSkillsTitle?.visibility = View.VISIBLE

            // Recommend planet list
            val planetsAdapter = ExploreRecommendAdapter(returnList, activity, topicsHelper)
            recommendRecycler?.adapter = planetsAdapter
        }
    }

    /**
     * The selected tab gets the white background and selected text color while the other reverts
     * to the plain tab style; showTopicsTab is the mirror image.
     */
    private fun showRecommendedTab() {
        topicsTab?.setTextColor(ContextCompat.getColor(activity, R.color.white))
        topicsTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)


        recommendedTab?.setTextColor(ContextCompat.getColor(activity, R.color.selected_tab_text_color))
        recommendedTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)



        topicRootLayout?.visibility = View.GONE
        recommendRootLayout?.visibility = View.VISIBLE
    }

    private fun showTopicsTab() {
        recommendedTab?.setTextColor(ContextCompat.getColor(activity, R.color.white))
        recommendedTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)

        topicsTab?.setTextColor(ContextCompat.getColor(activity, R.color.selected_tab_text_color))
        topicsTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)

        topicRootLayout?.visibility = View.VISIBLE
        recommendRootLayout?.visibility = View.GONE
    }

    /**
     * Public so the join text can be refreshed from outside, for example after the account state
     * changes.
     */
    fun checkSignUpOrJoin() {
        if (AccountHelper.isRegisteredUser()) {
            // User registered
            joinButton?.text = activity.getString(R.string.join)
            joinDescView?.text = activity.getString(R.string.join_elsa_global_community)
        } else {
            joinButton?.text = activity.getString(R.string.sign_up_now)
            joinDescView?.text = activity.getString(R.string.explore_signup_desc)
        }
    }

    /**
     * Binds the views of the explore screen and sets up their layout managers.
     */
    fun initViews() {

        /*Bind views*/
        val itemDecorator = DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL)
        // The custom divider drawable replaces the default one and is applied only to the category
        // strip.
        ContextCompat.getDrawable(activity, R.drawable.continue_topic_divider)?.let { itemDecorator.setDrawable(it) }
        /*List of categories*/
        categoriesRecycler = view.findViewById(R.id.categories_list_view)
        categoriesRecycler?.addItemDecoration(itemDecorator)
        val categoriesLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        categoriesRecycler?.layoutManager = categoriesLayoutManager

        topicsRecycler = view.findViewById(R.id.category_topics_list)
        topicsRecycler?.layoutManager = LinearLayoutManager(activity)

        appBarLayout = view.findViewById(R.id.appbar_layout)


        /*New content screen*/
        topicRootLayout = view.findViewById(R.id.cl_topic_root)
        recommendRootLayout = view.findViewById(R.id.ll_recommend_root)
        recommendedTab = view.findViewById(R.id.tab_recommended)
        topicsTab = view.findViewById(R.id.tab_topics)

        continueLearningTitle = view.findViewById(R.id.tv_continue_learning)
        continueLeftOffText = view.findViewById(R.id.tv_continue_left_off)
        continueLearningRecycler = view.findViewById(R.id.rv_continue_learning)

        newContentRecycler = view.findViewById(R.id.rv_new_content)

        recommendedForYouTitle = view.findViewById(R.id.tv_recommended_for_you)
        focusOnSkillsTitle = view.findViewById(R.id.tv_focus_on_skills)
        recommendRecycler = view.findViewById(R.id.rv_recommend)

        joinButton = view.findViewById(R.id.tv_join)
        continueDivider = view.findViewById(R.id.view_continue)

        val joinTitle = view.findViewById<LinearLayout>(R.id.ll_explore_join_elsa)
        joinDescView = view.findViewById(R.id.tv_desc)
        // Needs joinButton and joinDescView bound just above, otherwise the safe calls would
        // silently skip setting the text.
        checkSignUpOrJoin()

        // The recommended layout starts visible, but tab styling is left to the layout until a tab
        // is clicked.
        topicRootLayout?.visibility = View.GONE
        recommendRootLayout?.visibility = View.VISIBLE

        // The three recommended-tab lists scroll horizontally while the topic list keeps the
        // default vertical manager.
        continueLearningRecycler?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        newContentRecycler?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recommendRecycler?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Refreshes the sorted planet list and category map, then fills all sections of the screen
     * @param isUpdate keep the currently selected category instead of the default one
     * @param trackScreenShown whether to track the screen shown event for the current tab
     */
    fun populateAllContents(isUpdate: Boolean = false, trackScreenShown: Boolean = false) {

        // Recreated on each call so updateRecommendPlanets reads current assessment skills.
        assessmentTestHelper = AssessmentTestHelper(activity)
        /*Sort metadata maps based on the score*/
        topicsHelper?.updateSortedPlanetList()
        topicsHelper?.initCategoryTopicMap()

        // With isUpdate false the category strip is rebuilt and the default pressed category is
        // selected.
        val currentSelectedCatId: Int? = if (isUpdate) topicsHelper?.getSelectedCategoryId() else null

        updateCategoryTabs(currentSelectedCatId)
        setupTabClickListeners()


        updateNewContent()
        updateContinueLearning()
        updateRecommendPlanets()

        if (trackScreenShown) {
            // Tracking current selected tab
            topicsHelper?.trackExploreTabScreenShown(if (recommendRootLayout?.visibility == View.VISIBLE) "Recommended" else "Topics")
        }

    }

    /**
     * Returns false when the helper, its topic list or the list's contents are missing, and
     * CategoryTabAdapter then keeps its previous selection.
     */
    fun updateCategorizedTopics(categoryId: Int): Boolean {
        topicsHelper?.getTopicModelsByCategoryId(categoryId)?.let {
            if (it.isNotEmpty()) {

                // Category id 1000 shows every other sorted category as a group with its own
                // topics; id 1000 itself is skipped so it is not nested in its own list.
                if (categoryId == 1000) {
                    topicsHelper?.getSortedCategories()?.let { list ->
                        categoryTopics?.clear()
                        list.forEach { category ->
                            if (category.getId() != 1000) {
                                val topicsByCategoryId = topicsHelper?.getTopicModelsByCategoryId(category.getId())
                                val catTopic = CategoryTopicModel(category.getName(), topicsByCategoryId)
                                categoryTopics?.add(catTopic)
                            }
                        }

                        // The existing adapter already holds categoryTopics, so rebinding is
                        // enough after the list was refilled.
                        if (allTopicsAdapter == null) {
                            allTopicsAdapter = AllCategoryTopicsAdapter(categoryTopics, activity, topicsHelper)
                            topicsRecycler?.adapter = allTopicsAdapter
                        } else {
                            allTopicsAdapter?.notifyDataSetChanged()
                        }
                        // Dropping the single-category adapter makes the next specific category
                        // create and attach a fresh one.
                        topicsListAdapter = null
                    }
                } else {
                    exploreTopics?.clear()
                    exploreTopics?.addAll(it)

                    // An existing adapter only needs the new id, since exploreTopics was refilled
                    // in place above.
                    if (topicsListAdapter == null) {
                        topicsListAdapter = CategoryTopicsListAdapter(
                            exploreTopics ?: arrayListOf(),
                            activity, topicsHelper, categoryId
                        )
                        topicsRecycler?.adapter = topicsListAdapter
                    } else {
                        topicsListAdapter?.updateCategoryId(categoryId)
                        topicsListAdapter?.notifyDataSetChanged()
                    }
                    allTopicsAdapter = null
                }

                return true
            }
        }
        return false
    }

    /*Category tab adapter*/
    inner class CategoryTabAdapter(val categories: List<Category>?, var firstTime: Boolean) : RecyclerView.Adapter<CategoryTabAdapter.CategoryViewHolder>() {

        /**
         * A null category list shows no tabs.
         */
        override fun getItemCount(): Int {
            return categories?.size ?: 0
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val category: Category? = categories?.get(position)
            category?.apply {
                holder.titleView.text = category.getName()

                // Only the first tab shows the left padding view; the right padding view is hidden
                // at every position.
                when (position) {
                    0 -> {
                        holder.leftPaddngView.visibility = View.VISIBLE
                        holder.rightPaddngView.visibility = View.GONE
                    }
                    else -> {
                        holder.leftPaddngView.visibility = View.GONE
                        holder.rightPaddngView.visibility = View.GONE
                    }
                }

                // Pressed state drives both background and text color, so flipping isPressed and
                // rebinding restyles the tabs.
                holder.titleView.setBackgroundResource(
                    if (category.isPressed) R.drawable.category_tab_pressed_bg
                    else R.drawable.category_tab_normal_bg
                )

                holder.titleView.setTextColor(ContextCompat.getColor(activity, if (category.isPressed) R.color.black else R.color.white))

                holder.titleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        this@apply.apply {
                            // Clicking the tab that is already pressed does nothing.
                            if (!this.isPressed)
                                onCategoryClick(this.getId(), autoPress = false)
                        }
                    }
                })

            }
        }

        /**
         * Example: tabs [5 pressed, 7] and a click on 7 with topics available set 5 to unpressed
         * and 7 to pressed, store 7 in the helper, track it as user-selected and rebind; if 7 has
         * no topics nothing changes.
         */
        fun onCategoryClick(id: Int, autoPress: Boolean) {
            if (updateCategorizedTopics(id)) {
                var currentCategory: Category? = null
                (this.categories ?: emptyList()).forEach { category ->
                    category.isPressed = (category.getId() == id)
                    if (category.getId() == id) {
                        currentCategory = category
                    }
                }

                if (id == 1000) {
                    // Collapses the app bar for the all-categories view.
                    appBarLayout?.setExpanded(false)
                }

                // currentCategory stays null when no tab has the given id.
                topicsHelper?.setSelectedSection(currentCategory)

                if (!autoPress) {
                    // This code lines for tracking category selected, once user click on category
                    topicsHelper?.trackCategorySelected(currentCategory?.getName())
                }

                // A full rebind is needed because the pressed flag of two tabs changes at once.
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            // Inflated with the activity context, so colors and drawables resolve against the
            // activity theme.
            return CategoryViewHolder(LayoutInflater.from(activity).inflate(R.layout.category_tab_view, parent, false))
        }

        inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.title_view)
            val leftPaddngView: View = itemView.findViewById(R.id.left_padding_view)
            val rightPaddngView: View = itemView.findViewById(R.id.right_padding_view)
        }
    }
}
