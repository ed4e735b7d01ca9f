/*
 * Checks RECORD_AUDIO when the start button is tapped and, if it is already granted, asks the host
 * activity to show the next page. Otherwise it requests the permission through the fragment's own
 * deprecated API, and onRequestPermissionsResult advances only when the first result is a grant. A
 * denial leaves the user on this page, and the button can be tapped again.
 */
package us.brinonex.elsa.screens.onboarding.v2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import us.brinonex.elsa.R

/**
 * Introduces the speaking game: the start button asks for the microphone first and moves on once
 * it is granted.
 */
class ElsaGameIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_elsa_game_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_start_game).setOnClickListener {
            // A fragment that is not attached has no context, so the tap is ignored.
            val context = context ?: return@setOnClickListener
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted()
            } else {
                // The request code is checked when the result arrives.
                @Suppress("DEPRECATION")
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array happens when the request is interrupted; like a denial, it
        // does nothing.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted()
        }
    }

    /**
     * The page only advances when the host is ElsaOnBoardingV2BaseScreenActivity; any other host
     * makes this a no-op.
     */
    private fun onPermissionGranted() {
        (activity as? ElsaOnBoardingV2BaseScreenActivity)?.showNextPage()
    }

    interface PermissionListener {
        fun onRecordingPermissionGranted()
        fun onRecordingPermissionDenied()
    }

    companion object {
        const val REQUEST_RECORD_AUDIO = 1001
    }
}
