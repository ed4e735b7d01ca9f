/*
 * Runs a three-page list-creation wizard inside a ViewPager that cannot be swiped, so pages change
 * only through this activity's methods. Fragments call setDisplayPage or showNextPage to change
 * screenPosition, and setPage then moves the pager and adjusts the title. The same fragments call
 * addListName and addTagId, which build userCreatedCustomList step by step. On the phrases page,
 * back navigation first asks AddPhrasesFragment whether it handled the press itself. On the first
 * page, back closes the screen, and onDestroy clears a GlobalContext binding.
 */
package us.brinonex.elsa.screens.home.custom.list

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import us.brinonex.elsa.R
import us.brinonex.elsa.firestore.CustomListFirestoreHelper
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.home.custom.list.adapters.CreateListPagerAdapter
import us.brinonex.elsa.screens.onboarding.v2.ViewPagerCustom
import us.brinonex.elsa.screens.utils.CommonActivityRequestCodes

class CreateListScreenActivity : ScreenBase() {
    companion object {
        /**
         * Page indices stored in screenPosition; setPage and onBackPressed compare against
         * ADD_PHRASES_SCREEN_POS to give the phrases page special handling.
         */
        const val CREATE_NAME_SCREEN_POS = 0
        const val SELECT_CATEGORY_SCREEN_POS = 1
        const val ADD_PHRASES_SCREEN_POS = 2
    }

    /**
     * The page the wizard should show; the pager is moved to match this value and never read back,
     * so change it through setDisplayPage or showNextPage.
     */
    private var screenPosition = 0
    private var viewPager: ViewPagerCustom? = null
    private var pagerAdapter: CreateListPagerAdapter? = null
    /**
     * Null until the first addListName or addTagId call creates it; outside code can read it but
     * only this class assigns it.
     */
    var userCreatedCustomList: CustomList? = null
        private set
    private var backButton: ImageView? = null
    private var createListTitle: TextView? = null
    /**
     * Kept so addTagId can still fill in the name if it has to create the list itself.
     */
    private var listName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_create_list_screen)


        intent?.getBooleanExtra("is.from.mylist.custom", false)

        createListTitle = findViewById(R.id.create_list_title)

        viewPager = findViewById(R.id.view_pager)
        // With swiping off, only setPage can change the visible page, which keeps screenPosition
        // in step with the pager.
        viewPager?.setEnableSwipe(false)
        pagerAdapter = CreateListPagerAdapter(supportFragmentManager, 3)
        viewPager?.adapter = pagerAdapter
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            // setPage hides the title for the phrases page, so moving back to page 0 or 1 shows it
            // again; page 2 leaves visibility as setPage set it.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0, 1 -> createListTitle?.visibility = View.VISIBLE
                }
            }
        })


        backButton = findViewById(R.id.create_list_back_button)
        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Back arrow on the first page closes the activity; on any other page it follows
                // the same path as the system back key.
                if (screenPosition > 0) {
                    onBackPressed()
                } else {
                    finish()
                }
            }
        })
    }

    fun setPage(smoothScroll: Boolean = true) {
        // The title is hidden before the page moves; onPageSelected restores it for the earlier
        // pages.
        if (screenPosition == ADD_PHRASES_SCREEN_POS) {
            createListTitle?.visibility = View.GONE
        }
        viewPager?.setCurrentItem(screenPosition, smoothScroll)

        // Read after setCurrentItem so the phrases fragment is initialised only once it is the
        // current page.
        val fragment = pagerAdapter?.currentFragment
        if (screenPosition == ADD_PHRASES_SCREEN_POS && fragment is AddPhrasesFragment) {
            fragment?.initCustomList()
        }
    }

    fun setDisplayPage(pos: Int, smoothScroll: Boolean = true) {
        screenPosition = pos
        setPage(smoothScroll)
    }

    fun showBackArrow(show: Boolean = true) {
        backButton?.visibility = if (show == true) View.VISIBLE else View.INVISIBLE
    }

    fun showNextPage(smoothScroll: Boolean = true) {
        ++screenPosition
        setPage(smoothScroll)
    }

    override fun onBackPressed() {

        if (screenPosition > 0) {
            if (screenPosition == ADD_PHRASES_SCREEN_POS) {
                //If not a reset then go back one screen else handled at the fragment
                val fragment = pagerAdapter?.currentFragment
                if (fragment is AddPhrasesFragment) {
                    // Returns true when the fragment handled the press itself; only on false does
                    // the wizard step back, e.g. from 2 to 1 with no animation.
                    val reset = fragment.onBackPressed()

                    //Show only one screen before
                    if (!reset) {
                        setDisplayPage(screenPosition - 1, false)
                    }
                }
            } else {
                // Pre-decrement updates the field before the call, e.g. from 1 the field and the
                // page both become 0.
                setDisplayPage(--screenPosition, false)
            }
        } else {
            // At position 0 the default back behaviour runs, which closes the activity.
            super.onBackPressed()
        }

    }

    //Update results at Add Phrases Fragment
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {

        super.onActivityResult(requestCode,resultCode,data)
        // Practice results are forwarded only when the phrases page is current; otherwise they are
        // ignored.
        if (requestCode == CommonActivityRequestCodes.PRACTICE_LIST_REQUEST_CODE) {
            if(pagerAdapter?.currentFragment is AddPhrasesFragment) {
                val fragment = pagerAdapter?.currentFragment
                if (fragment is AddPhrasesFragment) {
                    fragment?.updateResults()
                }
            }
        }

    }

    override fun getScreenIdentifier(): String = "Create List Screen"

    fun addListName(listName: String) {
        this.listName = listName
        if (userCreatedCustomList == null)
            // First call creates the list with empty text fields, zero counts and not public;
            // later calls only rename it and keep the tag and visibility.
            userCreatedCustomList = CustomList("", null, null, listName, "", "", "", 0, 0, 0, 0, false, 0)
        else {
            userCreatedCustomList?.name = listName
        }

    }

    fun addTagId(tagId: String, isPublic: Boolean) {
        if (userCreatedCustomList == null)
            // Creates the list with the saved listName if the name step never created it;
            // otherwise it updates only the tag and visibility.
            userCreatedCustomList = CustomList("", null, null, listName, "", "", tagId, 0, 0, 0, 0, isPublic, 0)
        else {
            userCreatedCustomList?.tagId = tagId
            userCreatedCustomList?.isPublic = isPublic
        }
    }


    /**
     * Fetched again on each access instead of being stored.
     */
    val firestoreHelper: CustomListFirestoreHelper?
        get() = CustomListFirestoreHelper.getFireStoreHelper()

    override fun onDestroy() {
        super.onDestroy()
        GlobalContext.bind(GlobalContext.USER_CREATED_CUSTOM_LIST,null)
    }
}
