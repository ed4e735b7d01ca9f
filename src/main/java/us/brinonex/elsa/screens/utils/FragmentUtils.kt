package us.brinonex.elsa.screens.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Adds the fragment into the container view and commits at once.
 */
fun addFragment(fragment: Fragment, fragmentManager: FragmentManager, containerId: Int) {
    fragmentManager.beginTransaction()
            .add(containerId, fragment)
            .commit()
}
