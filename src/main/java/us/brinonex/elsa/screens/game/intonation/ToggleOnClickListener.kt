/*
 * Flips the wrapped toggle button's checked state whenever the view it listens on is clicked.
 */
package us.brinonex.elsa.screens.game.intonation

import android.view.View
import android.widget.ToggleButton

// Toggles the button on click
internal class ToggleOnClickListener(val button: ToggleButton) : View.OnClickListener {
    override fun onClick(view: View?) {
        button.toggle()
    }
}
