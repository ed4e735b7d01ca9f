// Stand-in for AigeStudio's WheelPicker: a plain scrolling list of the data items; tapping one selects it.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends ScrollView {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final LinearLayout itemContainer;
    private List data = new ArrayList();
    private int selectedItemPosition;
    private OnItemSelectedListener onItemSelectedListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        addView(itemContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public List getData() {
        return data;
    }

    public void setData(List data) {
        // Null data becomes an empty list here, while the library's setData throws on null.
        this.data = data == null ? new ArrayList() : data;
        selectedItemPosition = 0;
        itemContainer.removeAllViews();
        for (int i = 0; i < this.data.size(); i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(String.valueOf(this.data.get(i)));
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> selectItem(position));
            itemContainer.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        highlightSelected();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    private void selectItem(int position) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        selectedItemPosition = position;
        highlightSelected();
        smoothScrollTo(0, itemContainer.getChildAt(position).getTop());
        // The listener is called at once on a tap, before the smooth scroll ends; the library's
        // wheel reports a selection only when its scrolling stops.
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, data.get(position), position);
        }
    }

    private void highlightSelected() {
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            ((TextView) itemContainer.getChildAt(i)).setTextColor(i == selectedItemPosition ? Color.BLACK : Color.GRAY);
        }
    }
}
