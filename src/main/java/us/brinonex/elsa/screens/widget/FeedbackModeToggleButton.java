/*
 * A two-option on/off toggle inflated from a layout; its state defaults from the shared
 * feedback-mode preference and is written back on change unless the ignorePrefs attribute is set.
 * Each option's click handler restyles both labels. If the state actually changes and a listener
 * is registered, the handler also updates currentState, notifies the listener and saves the
 * preference. currentState therefore changes on click only while a listener is set. Construction
 * ends by clicking the option that matches the initial state; with no listener yet, this only
 * paints the selection.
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

public class FeedbackModeToggleButton extends LinearLayout {
    private TextView onView, offView;
    /**
     * Typed as FirasansToggleButton's listener interface, so callers must pass that type.
     */
    private FirasansToggleButton.OnStateChangeListener stateChangeListener;
    /**
     * true means the "on" option is selected.
     */
    private boolean currentState = true;
    /**
     * When false, clicks on either option do nothing at all, not even restyling.
     */
    private boolean clickEnabled = true;
    /**
     * Set from XML; when true the toggle always starts on and clicks never write the preference.
     */
    private boolean ignorePrefs = false;

    public FeedbackModeToggleButton(Context context) {
        super(context);
        initViews(context, null);
    }

    public FeedbackModeToggleButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public FeedbackModeToggleButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(final Context context, AttributeSet attrs) {
        // Inflating with this view as root makes the layout's children children of this
        // LinearLayout.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.advanced_sound_game_toggle_view, this);

        onView = findViewById((R.id.on));
        offView = findViewById(R.id.off);

        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FeedbackModeToggleButton, 0, 0);
            // Styleable indices are 2 for the on label, 1 for the off label and 0 for ignorePrefs;
            // a missing label attribute yields null, which shows as empty text.
            String onText = typedArray.getString(2);
            String offText = typedArray.getString(1);
            ignorePrefs = typedArray.getBoolean(0, false);
            typedArray.recycle();

            onView.setText(onText);
            offView.setText(offText);
        }

        // Captured by both click handlers for reading and writing the feedback mode.
        final Preference preference = GlobalContext.get(GlobalContext.PREFS);
        // ignorePrefs forces the initial state to on whatever mode is stored.
        currentState = ignorePrefs || preference.isRegularFeedbackMode();

        onView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickEnabled) {
                    return;
                }

                // Restyling runs on every click, even when the state does not change.
                onView.setTextColor(ContextCompat.getColor(getContext(), R.color.advanced_sound_game_toggle_selected_color));
                onView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.toggle_button_selected_background_v3));

                offView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                offView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

                if (stateChangeListener != null) {
                    // Guards against repeat notification and writes when on is already selected.
                    if (!currentState) {
                        currentState = true;
                        stateChangeListener.onStateChanged(true);
                        if(!ignorePrefs) {
                            preference.updateFeedbackMode(true);
                        }
                    }
                }
            }
        });

        offView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickEnabled) {
                    return;
                }

                onView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                onView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

                offView.setTextColor(ContextCompat.getColor(getContext(), R.color.advanced_sound_game_toggle_selected_color));
                offView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.toggle_button_selected_background_v3));

                if (stateChangeListener != null) {
                    // Same guard for the off side: nothing is notified or written if off is
                    // already selected.
                    if (currentState) {
                        currentState = false;
                        stateChangeListener.onStateChanged(false);
                        if(!ignorePrefs) {
                            preference.updateFeedbackMode(false);
                        }
                    }
                }
            }
        });

        // clickEnabled is still true and no listener exists during construction, so these clicks
        // only apply the styling.
        if (currentState) {
            onView.performClick();
        } else {
            offView.performClick();
        }
    }

    public void enableClick(boolean enable) {
        clickEnabled = enable;
    }

    /**
     * Disabling fades the off label and stops it taking clicks; currentState is left unchanged.
     */
    public void enableOffButton(boolean enabled) {
        if (offView != null) {
            offView.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.black : R.color.opacity_20_black));
            offView.setEnabled(enabled);
            offView.setClickable(enabled);
        }
    }

    public boolean getCurrentState() {
        return currentState;
    }

    /**
     * Forces the on styling and state without notifying the listener or writing the preference.
     */
    public void resetToggle() {
        if (onView == null || offView == null) {
            return;
        }

        onView.setTextColor(ContextCompat.getColor(getContext(), R.color.advanced_sound_game_toggle_selected_color));
        onView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.toggle_button_selected_background_v3));

        offView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        offView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        currentState = true;
    }

    public void setOnStateChangeListener(FirasansToggleButton.OnStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public interface OnStateChangeListener {
        void onStateChanged(boolean state);
    }
}
