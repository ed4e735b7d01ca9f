/*
 * Fills the friends tab from an InviteFriendHelper. onViewCreated binds the two counters and the
 * invite button and then calls fetchData. fetchData reuses the helper registered in GlobalContext
 * and builds a new one from the host screen and preferences only when none is registered. It is
 * public so the host can refresh the counts later, and it returns early without a ScreenBase host
 * or a view.
 */
package us.brinonex.elsa.screens.home.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import us.brinonex.elsa.R
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.helper.InviteFriendHelper
import us.brinonex.elsa.screens.home.InviteAFriendScreen

/**
 * Friends tab: how many invited friends joined and how many lessons that earned, with a button to
 * invite more.
 */
class FriendsTabFragment : Fragment() {
    private var friendsCount: TextView? = null
    private var lessonsEarned: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_friends_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        friendsCount = view.findViewById(R.id.tv_friends_count)
        lessonsEarned = view.findViewById(R.id.tv_lessons_earned)
        view.findViewById<View>(R.id.tv_invite_friends).setOnClickListener {
            startActivity(Intent(activity, InviteAFriendScreen::class.java))
        }
        fetchData()
    }

    /**
     * The ScreenBase check comes first because a fallback helper needs the screen. The view check
     * stops a call made before onViewCreated, or after onDestroyView, from writing to views that
     * are not shown.
     */
    fun fetchData() {
        val screen = activity as? ScreenBase ?: return
        if (view == null) return
        val helper = GlobalContext.get(GlobalContext.INVITE_FRIEND_HELPER)
            ?: InviteFriendHelper(screen, GlobalContext.get(GlobalContext.PREFS))
        // Counts are shown as plain numbers, so 3 accepted friends displays "3".
        friendsCount?.text = helper.totalFriendsAccepted.toString()
        lessonsEarned?.text = helper.totalLessonEarned.toString()
    }
}
