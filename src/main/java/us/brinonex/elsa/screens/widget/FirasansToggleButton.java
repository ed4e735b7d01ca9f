/*
 * A two-option on/off toggle bound to the shared feedback-mode preference, whose initial state
 * comes from that preference. A click on either option restyles both labels. If the state changes
 * while a listener is set, the click also updates currentState, notifies the listener and writes
 * the preference. Construction ends by clicking the option that matches the stored mode to paint
 * the selection, then sets the label text from XML attributes.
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

public class FirasansToggleButton extends LinearLayout {
    private TextView onView, offView;
    private OnStateChangeListener stateChangeListener;
    /**
     * true means the "on" option is selected.
     */
    private boolean currentState = true;

    public FirasansToggleButton(Context context) {
        super(context);
        initViews(context, null);
    }

    public FirasansToggleButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public FirasansToggleButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(final Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.toggle_button_view, this);

        onView = findViewById((R.id.on));
        offView = findViewById(R.id.off);

        final Preference preference = GlobalContext.get(GlobalContext.PREFS);
        // Set before the initial click below, so that click finds no change; with no listener yet,
        // nothing is notified or written anyway.
        currentState = preference.isRegularFeedbackMode();
        onView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Styling is applied on every click, whether or not the state changes.
                onView.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                onView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.toggle_button_selected_background));

                offView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                offView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

                if (stateChangeListener != null) {
                    // State, notification and the preference write happen only on a real change
                    // and only with a listener set.
                    if (!currentState) {
                        currentState = true;
                        stateChangeListener.onStateChanged(true);
                        preference.updateFeedbackMode(true);
                    }
                }
            }
        });

        offView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                onView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

                offView.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                offView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.toggle_button_selected_background));

                // Same guard for the off side, leaving a repeated off click without effect beyond
                // styling.
                if (stateChangeListener != null) {
                    if (currentState) {
                        currentState = false;
                        stateChangeListener.onStateChanged(false);
                        preference.updateFeedbackMode(false);
                    }
                }
            }
        });

        // Paints the initial selection from the stored mode.
        if (preference.isRegularFeedbackMode()) {
            onView.performClick();
        } else {
            offView.performClick();
        }

        // Labels are set after the initial click, which only changed colors and backgrounds; the
        // on text comes from styleable index 1 and the off text from index 0.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FirasansToggleButton, 0, 0);
            String onText = typedArray.getString(1);
            String offText = typedArray.getString(0);
            typedArray.recycle();

            onView.setText(onText);
            offView.setText(offText);
        }
    }

    public boolean getCurrentState() {
        return currentState;
    }

    /**
     * Registered after construction, so the listener hears only later clicks, not the initial
     * selection.
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public interface OnStateChangeListener {
        void onStateChanged(boolean state);
    }
}
