/*
 * Shows the ten-minutes-a-day onboarding page. The fragment itself is the click listener for its
 * two views and dispatches on the view id. One view moves the hosting onboarding activity to its
 * next page; the other opens the sign-in/sign-up screen.
 */
package us.brinonex.elsa.screens.onboarding.v2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

import us.brinonex.elsa.R
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity

class JustTenMinuteADayFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_ten_minute_a_day_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickListeners(view)
    }

    /**
     * Both views share this fragment as their listener, so every id registered here needs a
     * matching branch in onClick.
     */
    private fun setClickListeners(view: View) {
        view.findViewById<Button>(R.id.btn_next_step).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_bottom_text).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // This cast is unchecked, unlike the as? casts on the introduction page, so a host
            // other than ElsaOnBoardingV2BaseScreenActivity throws ClassCastException here.
            R.id.btn_next_step -> (activity as ElsaOnBoardingV2BaseScreenActivity).showNextPage()
            R.id.tv_bottom_text -> startActivity(Intent(activity, SignInSignUpScreenActivity::class.java))
        }
    }
}
