/*
 * Shows the onboarding introduction page and hands both of its buttons to the hosting activity.
 * Get started moves to the next page, and close acts as a back press.
 */
package us.brinonex.elsa.screens.onboarding.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

import us.brinonex.elsa.R

class ElsaIntroductionFragmentV4_2 : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_elsa_introduction_v5, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The as? cast means that under any other host activity these clicks do nothing rather
        // than throw.
        view.findViewById<TextView>(R.id.btn_get_started).setOnClickListener {
            (activity as? ElsaOnBoardingV2BaseScreenActivity)?.showNextPage()
        }
        view.findViewById<View>(R.id.close_button).setOnClickListener {
            (activity as? ElsaOnBoardingV2BaseScreenActivity)?.onBackPressed()
        }
    }
}
