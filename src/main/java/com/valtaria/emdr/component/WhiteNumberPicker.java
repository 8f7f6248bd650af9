package com.valtaria.emdr.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * The number picker of the blue level screens (emdr_level_pick_blue_activity): white numbers.
 */
public class WhiteNumberPicker extends NumberPicker {

    public WhiteNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * NumberPicker adds its input field while it is built and takes the wheel's paint colour
     * from that field, so colouring it here colours every number.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            ((EditText) child).setTextColor(Color.WHITE);
        }
    }
}
