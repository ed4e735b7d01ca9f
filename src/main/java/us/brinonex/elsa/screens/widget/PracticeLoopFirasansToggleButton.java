/*
 * A two-segment on/off toggle whose state mirrors the stored feedback mode preference, where true
 * means regular feedback. initView inflates the layout, loads the stored mode into currentState
 * and wires both click handlers. It then clicks the matching segment in code so the selected
 * styling is applied. Later clicks on the other segment flip currentState, notify the listener and
 * write the new mode back to preferences. Optional XML attributes supply the two labels.
 */
package us.brinonex.elsa.screens.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;

public class PracticeLoopFirasansToggleButton extends LinearLayout {
    /**
     * True selects the on segment (regular feedback). The initial true is always replaced from
     * preferences inside initView.
     */
    private boolean currentState = true;
    private TextView onButton;
    private TextView offButton;
    private OnStateChangeListener stateListener;

    public PracticeLoopFirasansToggleButton(Context context) {
        super(context);
        initView(context, null);
    }

    public PracticeLoopFirasansToggleButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PracticeLoopFirasansToggleButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater mlnflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mlnflater.inflate(R.layout.practice_loop_toggle_button_view, this);

        onButton = findViewById(R.id.on);
        offButton = findViewById(R.id.off);

        Preference preferences = GlobalContext.get(GlobalContext.PREFS);
        // This is read before the handlers run, so the performClick below finds currentState
        // already equal to the stored mode. That click only restyles; it doesn't notify anyone or
        // rewrite the preference.
        currentState = preferences.isRegularFeedbackMode();

        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                onButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.toggle_button_selected_blue_background));

                offButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                offButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                // The state flips, the listener is told and the preference is written only when a
                // listener is attached and the mode actually changes. A click on the already
                // selected segment just reapplies the styling.
                if (stateListener != null && !currentState) {
                    currentState = true;
                    stateListener.onStateChanged(currentState);
                    // The listener is notified before the new mode is stored.
                    preferences.updateFeedbackMode(true);
                }
            }
        });

        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                onButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

                offButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                offButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.toggle_button_selected_blue_background));

                // Mirrors the on handler: it acts only when a listener exists and the current
                // state is on.
                if (stateListener != null && currentState) {
                    currentState = false;
                    stateListener.onStateChanged(currentState);
                    preferences.updateFeedbackMode(false);
                }
            }
        });

        // Select the button that matches the stored feedback mode
        if (preferences.isRegularFeedbackMode()) {
            // performClick runs the handler just set. The stored mode is read again here, but it
            // matches currentState at this point.
            onButton.performClick();
        } else {
            offButton.performClick();
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.PracticeLoopFirasansToggleButton, 0, 0);
            // The styleable indices are positional: index 1 gives the on label and index 0 the off
            // label. Without attrs, the labels keep whatever the inflated layout defines.
            String onText = a.getString(1);
            String offText = a.getString(0);
            a.recycle();
            onButton.setText(onText);
            offButton.setText(offText);
        }
    }

    public boolean getCurrentState() {
        return currentState;
    }

    /**
     * The listener is normally attached after construction, so it is never called for the initial
     * state; read getCurrentState for that.
     */
    public void setOnStateChangeListener(OnStateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    public interface OnStateChangeListener {
        void onStateChanged(boolean isRegularFeedback);
    }
}
