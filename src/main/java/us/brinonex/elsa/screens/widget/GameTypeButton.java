/*
 * A text view styled as a tab: its selected flag picks both the background drawable and the text
 * color. The font and the initial unselected look are applied at construction, except in the
 * layout editor.
 */
package us.brinonex.elsa.screens.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.fonts.FontUtils;

public class GameTypeButton extends AppCompatTextView {
    /**
     * Kept apart from View's own selected state; this class never calls setSelected.
     */
    private boolean selected;

    public GameTypeButton(Context context) {
        super(context);
        initView(context);
    }

    public GameTypeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GameTypeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor both the font and the initial background are skipped.
        if (isInEditMode()) {
            return;
        }

        Typeface typeface = FontUtils.INSTANCE.getFiraSansRegularTypeFace(context);
        setTypeface(typeface);

        // selected is still false here, so the unselected background and text color are applied.
        updateBackground(selected);
    }

    public void updateBackground(boolean selected) {
        this.selected = selected;
        // The same flag drives both the background here and the text color on the next line, so
        // they always change together.
        setBackgroundResource(this.selected ? R.drawable.bg_tab_word_blank_selected : R.drawable.bg_tab_word_blank);
        setTextColor(this.selected ? getResources().getColor(R.color.white) : getResources().getColor(R.color.tab_wb_text_color));
    }
}
