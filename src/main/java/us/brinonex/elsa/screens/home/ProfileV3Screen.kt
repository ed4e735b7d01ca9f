/*
 * Drives a profile screen that lives inside an already inflated view: a header with the user's
 * name, picture and pro badge, and a three-page ViewPager of progress, review and assessment or
 * friends content. initView must run first, because it reads three feature flags and binds every
 * view, preference and fragment that the other methods then use through safe calls. The flags fix,
 * once per initView, which fragment fills each pager page and which tab refresh runs for each
 * position. Page swipes and tab taps both end in refreshSelectedTab, which reloads the chosen
 * fragment and recolours the three tab labels.
 */
package us.brinonex.elsa.screens.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.File

import retrofit2.Call
import retrofit2.Response

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.retrofit.CustomCallback
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.CommonHelperClass
import us.brinonex.elsa.screens.helper.DayStatsHandler
import us.brinonex.elsa.screens.helper.ProfileActivityHelper
import us.brinonex.elsa.screens.helper.ProfilePicHandler
import us.brinonex.elsa.screens.home.fragment.FriendsTabFragment
import us.brinonex.elsa.screens.home.fragment.progress.AssessmentFragment
import us.brinonex.elsa.screens.home.fragment.progress.NewAssessmentTestScoreUI
import us.brinonex.elsa.screens.home.fragment.progress.NewProgressPentagonFragment
import us.brinonex.elsa.screens.home.fragment.progress.ProgressFragment
import us.brinonex.elsa.screens.home.fragment.progress.ProgressPentagonFragment
import us.brinonex.elsa.screens.home.fragment.progress.ReviewFragment
import us.brinonex.elsa.screens.iap.SubscriptionUtils
import us.brinonex.elsa.user.FacebookUserProfile
import us.brinonex.elsa.user.UserProfile
import us.brinonex.elsa.user.UserProfileType
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * The screen is not an Activity or Fragment; the host passes in its activity, the root view and a
 * tracker, and calls initView, onProfileScreenV3Selected and onActivityResult from its own
 * lifecycle.
 */
class ProfileV3Screen(val activity: ScreenBase?, val view: View?,
                      val analyticsTracker: AnalyticsTracker?) : View.OnClickListener {

    companion object {
        /**
         * Fixed page count handed to the pager adapter; the adapter maps only positions 0, 1 and 2
         * to real fragments.
         */
        private const val MIN_PAGE_VIEW: Int = 3
    }

    private var viewPager: ViewPager? = null
    private var pentagonProfileTitle: TextView? = null
    private var profileTitle: TextView? = null
    private var progressTab: TextView? = null
    private var assessmentTab: TextView? = null
    private var pentagonProIcon: ImageView? = null
    private var achievementTab: TextView? = null
    private var profileImageLayout: RelativeLayout? = null
    private var pentagonTitleLayout: LinearLayout? = null
    private var titleLayout: RelativeLayout? = null
    private var profileImage: ImageView? = null
    private var reviewFragment: ReviewFragment? = null
    private var assessmentFragment: AssessmentFragment? = null
    private var progressFragment: ProgressFragment? = null
    private var progressPentagonFragment: ProgressPentagonFragment? = null
    private var newProgressPentagonFragment: NewProgressPentagonFragment? = null
    private var newAssessmentFragment: NewAssessmentTestScoreUI? = null
    private var friendsTabFragment: FriendsTabFragment? = null
    /**
     * Pager position of the current tab: 0 progress, 1 review, 2 assessment or friends.
     * onPageSelected writes it, and refreshSelectedTab, onActivityResult and
     * trackProgressScreenShownEvent read it.
     */
    private var selectedTabPosition = 0
    private var userProfile: UserProfile? = null
    private var prefs: Preference? = null
    private var profilePicHandler: ProfilePicHandler? = null
    private var profileActivityHelper: ProfileActivityHelper? = null
    /**
     * These three flags are set only in initView and must stay unchanged afterwards, because the
     * fragments built there and the branches in refreshSelectedTab both depend on the same
     * combination.
     */
    private var pentagonFlag = false
    private var androidProFlag = false
    private var triangleAssessmentFlag = false

    /**
     * Sends the display name to the user server as an account upgrade with every other field null.
     * Only a successful response copies the name into the locally stored profile, so a failed call
     * leaves the local username empty and the header will try again next time.
     */
    private fun updateUserAccount(displayName: String?) {
        if (displayName != null) {
            val service = UserServerClientConfig.getUserServerInterface()
            val prefs = Preference(activity)
            // The body has fifteen positional arguments; only the first, the display name, is
            // filled in.
            val accountUpgradeCall = service.accountUpgradeCall(AccountUpgradeBody(displayName, null,
                    null, null, null, null, null, null, null, null,
                    null, null, null, null))
            accountUpgradeCall.enqueue(object : CustomCallback<AccountUpgradeResult>() {
                override fun failure(viewCall: Call<AccountUpgradeResult>?, t: Throwable?) {
                }

                override fun response(viewCall: Call<AccountUpgradeResult>?, response: Response<AccountUpgradeResult>?) {
                    if (response?.isSuccessful == true) {
                        // Reads the profile fresh from preferences inside the callback instead of
                        // reusing the screen's userProfile field, then writes it back with the new
                        // username.
                        val profile = prefs.getUserProfile()
                        profile.username = displayName
                        prefs.updateUserProfile(profile)
                    }
                }

            })
        }
    }

    /**
     * Returns true when the picture directory has no files, and also when listFiles gives null,
     * which happens if the directory does not exist or cannot be read.
     */
    private fun isProfilePicMissing(): Boolean {
        val directory = File(AppDirectoryPath.PROFILE_PICTURE_PATH)
        val files: Array<out File>? = directory.listFiles()
        return files == null || files.isEmpty()
    }

    /**
     * The shared input-disabled flag blocks a second tap from opening another screen while
     * startActivity runs; input is enabled again as soon as the call returns.
     */
    private fun openUserProfileScreen() {
        if (!ViewUtils.isUserInputDisabled()) {
            ViewUtils.disableUserinput()
            val intent = Intent(activity, UserProfileScreenActivity::class.java)
            activity?.startActivity(intent)
            ViewUtils.enableUserInput()
        }
    }

    /**
     * Fills in the pentagon-style header: the pro icon follows the subscription state, and the
     * title joins a localized prefix with the user's name.
     */
    @SuppressLint("SetTextI18n")
    private fun updateProfileHeader() {
        if (SubscriptionUtils.isElsaPro()) {
            pentagonProIcon?.visibility = View.VISIBLE
        } else {
            pentagonProIcon?.visibility = View.GONE
        }
        // With no stored profile the user type is null and the title is left as it is.
        val userType = userProfile?.getUserType()
        if (userType != null) {
            if (userType == UserProfileType.FACEBOOK_USER) {
                // For Facebook users who have no username yet, the Facebook name is shown instead
                // and is also pushed to the server. Once that succeeds, the stored username is
                // filled and later calls take the else branch below.
                if (userProfile?.username.isNullOrEmpty()) {
                    val fbProfile = prefs?.facebookUserProfile
                    pentagonProfileTitle?.visibility = if (fbProfile?.facebookName.isNullOrEmpty()) View.GONE else View.VISIBLE
                    if (fbProfile?.facebookName.isNullOrEmpty().not()) {
                        pentagonProfileTitle?.text = "${activity?.getString(R.string.pentagon_profile_text)} ${fbProfile?.facebookName}"
                        updateUserAccount(fbProfile?.facebookName)
                    }
                } else {
                    pentagonProfileTitle?.text = "${activity?.getString(R.string.pentagon_profile_text)} ${userProfile?.username}"
                }
            } else {
                // For any other user type the title is hidden when the username is null or empty,
                // but its text is still set.
                pentagonProfileTitle?.visibility = if (StringUtils.isNullOrEmpty(userProfile?.username)) View.GONE else View.VISIBLE
                pentagonProfileTitle?.text = "${activity?.getString(R.string.pentagon_profile_text)} " +
                        userProfile?.username
            }
        }
    }

    /**
     * Loads the header picture and wires its tap handler, then refreshes the header text. The
     * picture comes from a locally saved file when one exists, from the Facebook profile for
     * Facebook users, and otherwise from the bundled default icon.
     */
    private fun setupProfileImage() {
        // Lets the handler check its stored fetch status before this method decides whether a
        // local picture file exists.
        profilePicHandler?.checkFetchStatus(prefs)
        if (isProfilePicMissing()) {
            // A Facebook user without a local file gets a remote Facebook picture request; the
            // handler is told about that address so it can handle the upload state, and Glide
            // loads it with the default icon as placeholder.
            if (userProfile?.getUserType() == UserProfileType.FACEBOOK_USER) {
                val profilePicUrl = "http://=${(userProfile as FacebookUserProfile).facebookId}/picture?type=large"
                profilePicHandler?.checkFbProfilePicUploadStatus(prefs, profilePicUrl)
                val imageUri = Uri.parse(profilePicUrl)
                ViewUtils.setGlideRoundImage(activity, profileImage, imageUri, R.drawable.profile_default_icon)

            } else {
                profileImage?.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.profile_default_icon))
            }
        } else {
            val directory = File(AppDirectoryPath.PROFILE_PICTURE_PATH)
            // Takes the first entry that listFiles returns; isProfilePicMissing has just returned
            // false, so the directory holds at least one file here.
            val file = directory.listFiles()?.get(0)
            val imageUri = Uri.parse("file://${file!!.absolutePath}")
            ViewUtils.setGlideRoundImage(activity, profileImage, imageUri, R.drawable.profile_default_icon)
        }

        // Tapping the picture opens the edit dialog straight away when media permission is already
        // granted; otherwise it first asks for permission and opens the dialog only if the user
        // grants it.
        profileImageLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (activity?.isMediaAccessPermissionsGranted() == true) {
                    profileActivityHelper?.showEditProfilePictureDialog()
                } else {
                    // The storage-permission popup key is set before the request and again when it
                    // is granted; a refusal only shows a toast.
                    prefs?.setKey1PopupStoragePermission(true)
                    activity?.requestMediaAccessPermissions(object : ScreenBase.PermissionsListener {
                        override fun onPermissionsGranted() {
                            prefs?.setKey1PopupStoragePermission(true)
                            profileActivityHelper?.showEditProfilePictureDialog()
                        }

                        override fun onPermissionsRejected() {
                            AlertUtils.showToast(activity.getString(R.string.media_access_permission_denied))
                        }
                    })
                }
            }
        })
        updateProfileHeader()
    }

    /**
     * Picks the refresh method for the current tab from the flags. For example, with pentagonFlag
     * true, androidProFlag false and triangleAssessmentFlag true, position 2 runs
     * updateTriangleAssessmentTab, matching the NewAssessmentTestScoreUI that initView placed on
     * that page.
     */
    private fun refreshSelectedTab() {
        when (selectedTabPosition) {
            0 ->
                if (pentagonFlag) updatePentagonProgressTab() else updateProgressTab()
            1 ->
                if (pentagonFlag) updatePentagonWordBankTab() else updateWordBankTab()
            2 ->
                if (pentagonFlag && androidProFlag && triangleAssessmentFlag) {
                    updateFriendsTab()
                } else if (triangleAssessmentFlag) {
                    updateTriangleAssessmentTab()
                } else updateAssessmentTab()
        }
    }

    /**
     * Simulates a tap on the review tab, which reaches onClick and moves the pager to page 1; the
     * page listener then does the refresh.
     */
    fun onWordBankTabSelected() {
        achievementTab?.performClick()
    }

    fun onDailyGoalTabSelected() {
        progressTab?.performClick()
    }

    /**
     * Each update method below reloads one fragment, gives its tab the white selected background,
     * and resets the other two tabs. Pentagon variants use black text and black backgrounds, while
     * the others use pentagon_tab_text_color and pentagon_tab_bg.
     */
    fun updatePentagonProgressTab() {
        when (androidProFlag) {
            true -> {
                newProgressPentagonFragment?.populateData(true)
            }
            false -> {
                progressPentagonFragment?.populateData(true)
            }
        }
        progressTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.black))
        progressTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
        achievementTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        achievementTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
        assessmentTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        assessmentTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
        // The shown event is posted 500 ms later on the current thread's looper. The fragment it
        // goes to is chosen by androidProFlag when the delay ends.
        Handler().postDelayed({
            if (androidProFlag) newProgressPentagonFragment?.trackProgressScreenShownEvent("None")
            else progressPentagonFragment?.trackProgressScreenShownEvent("None")
        }, 500)
    }

    /**
     * Only this non-pentagon path calls populateData without an argument; the pentagon fragments
     * get true.
     */
    fun updateProgressTab() {
        progressFragment?.populateData()
        progressTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.pentagon_tab_text_color))
        progressTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
        achievementTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        achievementTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)
        assessmentTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        assessmentTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)
    }

    /**
     * The review page is shared by both layouts; only the tab colours differ from
     * updateWordBankTab.
     */
    fun updatePentagonWordBankTab() {
        reviewFragment?.onAchievementSelected(activity)
        achievementTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.black))
        achievementTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
        progressTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        progressTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
        assessmentTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        assessmentTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
    }

    fun updateWordBankTab() {
        reviewFragment?.onAchievementSelected(activity)
        achievementTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.pentagon_tab_text_color))
        achievementTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
        progressTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        progressTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)
        assessmentTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        assessmentTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)
    }

    /**
     * Used for page 2 when triangleAssessmentFlag is off, whatever the pentagon flags are.
     */
    fun updateAssessmentTab() {
        assessmentFragment?.fetchData()
        assessmentTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.pentagon_tab_text_color))
        assessmentTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
        achievementTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        achievementTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)
        progressTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        progressTab?.setBackgroundResource(R.drawable.pentagon_tab_bg)
    }

    /**
     * Used for page 2 when the triangle flag is on but the friends combination (pentagon, pro and
     * triangle all on) is not.
     */
    fun updateTriangleAssessmentTab() {
        newAssessmentFragment?.fetchData()
        assessmentTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.black))
        assessmentTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
        achievementTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        achievementTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
        progressTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        progressTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
    }

    /**
     * Reached only when pentagonFlag, androidProFlag and triangleAssessmentFlag are all true, the
     * same case in which initView labels the tab with the friends string.
     */
    fun updateFriendsTab() {
        friendsTabFragment?.fetchData()
        assessmentTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.black))
        assessmentTab?.setBackgroundResource(R.drawable.profile_screen_v3_white_tab_bg)
        achievementTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        achievementTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
        progressTab?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
        progressTab?.setBackgroundResource(R.drawable.profile_screen_v3_black_bg)
    }

    /**
     * Fires only for the classic progress fragment on page 0; the pentagon progress fragments send
     * their own event from updatePentagonProgressTab.
     */
    fun trackProgressScreenShownEvent() {
        if (selectedTabPosition == 0 && !pentagonFlag) {
            progressFragment?.trackProgressScreenShownEvent("None")
        }
    }

    /**
     * Must run once before any other public method. It reads the flags, binds views and
     * preferences, builds exactly one fragment for each page, installs the adapter and page
     * listener, and shows either the pentagon title bar or the plain one.
     */
    fun initView() {
        val remoteConfig =
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) as FirebaseRemoteConfig?
        androidProFlag = CommonHelperClass.getFlagAndroidProTag()
        // A missing remote-config instance leaves both remote flags false, which selects the
        // classic progress and plain assessment pages.
        pentagonFlag = remoteConfig?.getBoolean("flag_pentagon") ?: false
        triangleAssessmentFlag = remoteConfig?.getBoolean("flag_assessment_triangle_ui") ?: false
        profileImageLayout = view?.findViewById(R.id.rl_profile_image)
        pentagonTitleLayout = view?.findViewById(R.id.title_pentagon_layout)
        titleLayout = view?.findViewById(R.id.title_layout)
        profileImage = view?.findViewById(R.id.profile_image)
        pentagonProfileTitle = view?.findViewById(R.id.tv_pentagon_profile_title)
        profileTitle = view?.findViewById(R.id.tv_profile_title)
        pentagonProIcon = view?.findViewById(R.id.iv_pentagon_pro)
        progressTab = view?.findViewById(R.id.progress_tab)
        achievementTab = view?.findViewById(R.id.achievement_tab)
        assessmentTab = view?.findViewById(R.id.assessment_tab)
        progressTab?.setOnClickListener(this)
        achievementTab?.setOnClickListener(this)
        assessmentTab?.setOnClickListener(this)
        // Stored preferences are the source of userProfile, which the header and picture code read
        // later; the profile is not re-read on each selection.
        prefs = GlobalContext.get(GlobalContext.PREFS)
        userProfile = prefs?.userProfile
        profilePicHandler = ProfilePicHandler(activity)
        profileActivityHelper = ProfileActivityHelper(activity as ScreenBase)
        // The progress tab gets the pentagon label only in pentagon mode without the pro flag;
        // every other combination uses the home progress string.
        progressTab?.text = activity?.getString(
                if (pentagonFlag && !androidProFlag) R.string.pentagon_progress_tab_text
                else R.string.home_tab_progress
        )
        achievementTab?.text = activity?.getString(R.string.review_tab)
        // The third tab label depends only on pentagonFlag and androidProFlag. The friends
        // fragment also needs triangleAssessmentFlag, so with that flag off the tab says friends
        // while page 2 holds an assessment fragment.
        assessmentTab?.text = activity?.getString(if (pentagonFlag && androidProFlag) R.string.friends
        else R.string.progress_screen_assessment_tab)
        // Builds only the fragments the flags select, so the other fragment fields stay null and
        // every update method that targets them does nothing.
        if (pentagonFlag) {
            if (androidProFlag) newProgressPentagonFragment = NewProgressPentagonFragment()
            else progressPentagonFragment = ProgressPentagonFragment()
        } else
            progressFragment = ProgressFragment()
        if (pentagonFlag && androidProFlag && triangleAssessmentFlag) {
            friendsTabFragment = FriendsTabFragment()
        } else if (triangleAssessmentFlag) newAssessmentFragment = NewAssessmentTestScoreUI()
        else assessmentFragment = AssessmentFragment()
        reviewFragment = ReviewFragment()
        viewPager = view?.findViewById(R.id.view_pager_v3)
        val fragmentManager = activity!!.supportFragmentManager
        // These selections repeat the construction conditions above, so each page gets the
        // fragment that was just built and the adapter's non-null assertions hold.
        val finalAssessmentFragment  = if (pentagonFlag && androidProFlag && triangleAssessmentFlag) friendsTabFragment
        else if (triangleAssessmentFlag) newAssessmentFragment
        else assessmentFragment
        val finalProgressFragment = if (pentagonFlag && androidProFlag) newProgressPentagonFragment
        else if (pentagonFlag) progressPentagonFragment
        else progressFragment
        val tabAdapter = TabPagerAdapter(fragmentManager, finalAssessmentFragment,
                reviewFragment, finalProgressFragment, MIN_PAGE_VIEW)
        viewPager?.adapter = tabAdapter
        // Swipes and tab taps both arrive here; scroll callbacks are not used.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // trackProgressScreenShownEvent runs before selectedTabPosition is updated, so it sees
            // the page being left, not the new one.
            override fun onPageSelected(position: Int) {
                trackProgressScreenShownEvent()
                selectedTabPosition = position
                refreshSelectedTab()
            }
        })
        // The settings icon and its surrounding layout both open the user profile screen.
        val settingsIcon: ImageView? = view?.findViewById(R.id.settings_icon)
        val rlSettings: RelativeLayout? = view?.findViewById(R.id.rl_settings)
        if (pentagonFlag) {
            titleLayout?.visibility = View.GONE
            pentagonTitleLayout?.visibility = View.VISIBLE
        } else {
            profileTitle?.text = activity?.getString(R.string.your_profile)
            titleLayout?.visibility = View.VISIBLE
            pentagonTitleLayout?.visibility = View.GONE
        }

        settingsIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                openUserProfileScreen()
            }
        })
        rlSettings?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                openUserProfileScreen()
            }
        })
    }

    /**
     * The host must forward its results here. The storage-permission popup key is set on every
     * result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        prefs?.setKey1PopupStoragePermission(true)
        // Only the classic progress fragment gets the raw result, and only while page 0 is
        // selected; the pentagon progress fragments never get it.
        if (selectedTabPosition == 0) {
            progressFragment?.onActivityResult(requestCode, resultCode, data)
        }
        // Camera and gallery results go to the picture helper only when the user completed the
        // action, and the helper updates profileImage itself.
        if ((requestCode == ProfileActivityHelper.CAMERA_REQUEST_NEW_API ||
                        requestCode == ProfileActivityHelper.CAMERA_REQUEST_OLD_API ||
                        requestCode == ProfileActivityHelper.PICK_IMAGE_REQUEST) && resultCode == Activity.RESULT_OK) {
            profileActivityHelper?.onActivityResult(requestCode, resultCode, data, profileImage)
        }
    }

    /**
     * Called when this screen becomes visible. It fetches daily statistics when none are cached,
     * refreshes the current tab, and rebuilds the picture and header in pentagon mode, the only
     * mode that shows them.
     */
    fun onProfileScreenV3Selected() {
        val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
        // A fresh preferences lookup is used here instead of the prefs field, so this check works
        // even before initView.
        if (prefs?.statisctics == null) {
            DayStatsHandler().fetchDailyStatistics()
        }
        refreshSelectedTab()
        if (pentagonFlag) setupProfileImage()
    }

    /**
     * Tab taps only move the pager with a smooth scroll; the refresh happens in onPageSelected.
     * Selecting the page that is already shown may not trigger a new refresh.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.progress_tab -> {
                viewPager?.setCurrentItem(0, true)
            }
            R.id.achievement_tab -> {
                viewPager?.setCurrentItem(1, true)
            }
            R.id.assessment_tab -> {
                viewPager?.setCurrentItem(2, true)
            }
        }
    }


    /**
     * FragmentStatePagerAdapter can destroy off-screen fragments and keep only their saved state,
     * but this adapter always hands back the same three instances that the screen keeps and
     * refreshes directly.
     */
    private inner class TabPagerAdapter(fragmentManager: FragmentManager?, private val testFragment: Fragment?,
                                        private val reviewFragment: ReviewFragment?, private val progressFragment: Fragment?, private val pageCount: Int) :
            FragmentStatePagerAdapter(fragmentManager!!) {

        /**
         * Always MIN_PAGE_VIEW, which is 3 when this adapter is built in initView.
         */
        override fun getCount(): Int = pageCount

        /**
         * Page order is progress, review, then assessment or friends, matching the positions used
         * by onClick and refreshSelectedTab. The non-null assertions rely on initView having built
         * each fragment.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return progressFragment!!
                1 -> return reviewFragment!!
                2 -> return testFragment!!
            }
            // Any position outside 0 to 2 gets a new empty Fragment; with a count of 3 the pager
            // does not ask for one.
            return Fragment()
        }
    }
}
