/*
 * An EditText that shows a clear icon while it is focused and holds text, and empties itself when
 * that icon is tapped. The view registers itself as its own touch, focus and text-change listener.
 * Its overridden setOnTouchListener and setOnFocusChangeListener only store outside listeners,
 * which are called after the built-in handling so callers can't displace it. updateIconDrawable
 * takes the icon from whatever drawable already sits in the chosen compound slot, falling back to
 * a default clear button. setClearIconVisible then puts that icon into the slot or takes it out.
 */
package us.brinonex.elsa.screens.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import us.brinonex.elsa.R;
import us.brinonex.elsa.fonts.FontUtils;
import us.brinonex.elsa.utils.StringUtils;

public class CustomEditText extends AppCompatEditText implements View.OnTouchListener,
        View.OnFocusChangeListener, TextListenerAdapter.TextChangeListener {
    /**
     * Notified after a tap on the icon has emptied the text.
     */
    private ClearTextListener clearTextListener;
    /**
     * Called from onKeyPreIme when the back key is released.
     */
    private KeyboardBackButtonListener listener;
    private Drawable iconDrawable;
    /**
     * Default font path; the two-argument constructor replaces it with the XML attribute value,
     * which is null when the attribute is absent.
     */
    private String fontPath = "fonts/firasans-regular.ttf";
    /**
     * Location.id indexes the four-element getCompoundDrawables array, where 0 is the left
     * drawable and 2 the right.
     */
    private Location iconLocation = Location.END;

    /**
     * Outside listeners stored by the overridden setters and called only after this view's own
     * handling.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;

    public CustomEditText(Context context) {
        super(context);
        initView(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);
        try {
            // Index 0 is the first attribute of the CustomEditText styleable; initView runs inside
            // the try, so the array is recycled even if font loading throws.
            fontPath = typedArray.getString(0);
            initView(context);
        } finally {
            typedArray.recycle();
        }
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This constructor reads no styled attributes, so the default font path is kept.
        initView(context);
    }

    private void updateIconDrawable() {
        Drawable[] modifiedCompoundDrawables = null;
        iconDrawable = null;
        // A drawable already in the chosen slot, for example one set in XML, becomes the clear
        // icon in place of the default.
        if (iconLocation != null) {
            modifiedCompoundDrawables = getCompoundDrawables();
            iconDrawable = modifiedCompoundDrawables[iconLocation.id];
        }

        if (iconDrawable == null) {
            // Fallback when the location is null or its slot is empty.
            iconDrawable = getResources().getDrawable(R.drawable.edittext_clear_button);
        }

        // Drawables given to setCompoundDrawables need explicit bounds, so the icon's intrinsic
        // size is used.
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());

        // Height needed to show the icon with vertical padding: 8 px top, a 24 px icon and 8 px
        // bottom give 40 px.
        int padding = getPaddingTop() + iconDrawable.getIntrinsicHeight() + getPaddingBottom();

        if (getSuggestedMinimumHeight() < padding) {
            setMinimumHeight(padding);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        // super is used because this class's own setter only stores an outside listener;
        // registering through super makes this view the real listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        // Hooks this view into text changes through the adapter so that onTextChanged below
        // receives them.
        addTextChangedListener(new TextListenerAdapter(this, this));

        // The icon must be resolved before hiding it; the hide call then removes any drawable
        // sitting in the icon slot, so the field starts without a visible icon.
        updateIconDrawable();
        setClearIconVisible(false);

        // In the layout editor only the custom font is skipped; the listeners and icon are still
        // set up.
        if (isInEditMode()) {
            return;
        }

        Typeface typeFace = FontUtils.INSTANCE.getFiraSansTypeFace(context, fontPath);
        setTypeface(typeFace);
    }


    /**
     * An occupied slot is what setClearIconVisible treats as the icon being shown.
     */
    private Drawable getDisplayedDrawable() {
        return (iconLocation != null) ? getCompoundDrawables()[iconLocation.id] : null;
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        // The icon shows only while focused with non-empty text, so losing focus always hides it.
        setClearIconVisible(focus && !StringUtils.isNullOrEmpty(getText().toString()));

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, focus);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == MotionEvent.ACTION_UP
                && listener != null) {
            listener.onBackButtonPress();
        }
        // Back is reported to the listener but not consumed, so the normal handling still runs.
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onTextChanged(EditText editText, String text) {
        // Text changes made while the field is unfocused, such as programmatic ones, do not show
        // the icon.
        if (isFocused()) {
            setClearIconVisible(!StringUtils.isNullOrEmpty(text));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Drawable displayedDrawable =
                getDisplayedDrawable();
        boolean consumeEvent = false;
        if (displayedDrawable != null) {
            // The hit area spans the icon plus the padding on its side, over the full view height:
            // on a 400 px wide view with 16 px right padding and a 24 px icon at END, x from 360
            // to 400 counts.
            int xPos = (int) motionEvent.getX();
            int yPos = (int) motionEvent.getY();

            int startPos;
            int endPos;
            if (iconLocation == Location.START) {
                startPos = 0;
                endPos = getPaddingLeft() + iconDrawable.getIntrinsicWidth();
            } else {
                startPos = getWidth() - getPaddingRight() - iconDrawable.getIntrinsicWidth();
                endPos = getWidth();
            }

            boolean isClearIconTouched = xPos >= startPos && xPos <= endPos
                    && yPos >= 0 && yPos <= (getBottom() - getTop());

            if (isClearIconTouched) {
                // Text is cleared only on ACTION_UP, but every event in the icon area is consumed,
                // so onTouchEvent does not run for it and the outside listener never sees it.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (clearTextListener != null) {
                        clearTextListener.didClearText();
                    }
                }
                consumeEvent = true;
            }
        }

        // The outside listener only receives touches that fall outside the icon area.
        if (!consumeEvent && touchListener != null) {
            consumeEvent = touchListener.onTouch(view, motionEvent);
        }

        return consumeEvent;
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        boolean wasVisible = getDisplayedDrawable() != null;
        // Drawables are rewritten only when visibility changes. super bypasses the override below,
        // whose updateIconDrawable call would find the slot empty after a hide and reset
        // iconDrawable to the default clear button.
        if (visible != wasVisible) {
            Drawable startDrawable = drawables[0];
            Drawable endDrawable = drawables[2];

            if (iconLocation == Location.START) {
                startDrawable = visible ? iconDrawable : null;
                endDrawable = drawables[2];
            } else if (iconLocation == Location.END) {
                startDrawable = drawables[0];
                endDrawable = visible ? iconDrawable : null;
            }

            super.setCompoundDrawables(startDrawable, drawables[1], endDrawable, drawables[3]);
        }
    }

    public void setClearTextListener(ClearTextListener clearTextListener) {
        this.clearTextListener = clearTextListener;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A caller placing a new drawable in the icon slot makes it the clear icon from then on.
        super.setCompoundDrawables(left, top, right, bottom);
        updateIconDrawable();
    }

    public void setIconLocation(Location location) {
        // A null location turns the icon off: getDisplayedDrawable returns null and onTouch skips
        // the hit test.
        this.iconLocation = location;
        updateIconDrawable();
    }

    public void setListener(KeyboardBackButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // super is not called, so this view stays the registered focus listener and forwards to
        // the stored one.
        this.focusChangeListener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    public interface ClearTextListener {
        void didClearText();
    }

    public enum Location {
        START(0),
        END(2);

        final int id;

        Location(int id) {
            this.id = id;
        }
    }

    public interface KeyboardBackButtonListener {
        void onBackButtonPress();
    }
}
