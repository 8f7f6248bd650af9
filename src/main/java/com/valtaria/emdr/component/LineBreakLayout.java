/*
 * Builds one TextView per string and places them left to right, starting a new row when the next
 * one would pass the right edge, with the same gap between labels and between rows. setLabels
 * creates the children and sets the colours. A tap recolours every child and keeps the tapped text
 * as the only entry of the selection list, then calls the listener. onMeasure and onLayout walk
 * the children with the same wrapping rule, the first to size the group and the second to place
 * each child at its measured size.
 */
package com.valtaria.emdr.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtaria.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out text labels in rows, starting a new row when the next label does not fit. A tapped
 * label takes the selected colour and is reported to the listener.
 */
public class LineBreakLayout extends ViewGroup {
    /**
     * Gap in pixels used both between labels in a row and between rows, set once from 10 dp in the
     * two-argument constructor, which the one-argument constructor calls.
     */
    private int spacing;
    private int selectedColor;
    private int unSelectedColor;
    private chooseLabelListener labelClickListener;
    /**
     * Holds at most one label after a tap, because chooseLabel clears it first; it is emptied when
     * setLabels replaces the children but kept when labels are appended.
     */
    private List<String> selectedLabels = new ArrayList<>();

    public interface chooseLabelListener {
        void chooseLabel(String label);
    }

    public LineBreakLayout(Context context) {
        this(context, null);
    }

    public LineBreakLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = AppUtils.dip2px(context, 10);
    }

    public void setLabelClickListener(chooseLabelListener listener) {
        labelClickListener = listener;
    }

    public List<String> getSelectedLabels() {
        return selectedLabels;
    }

    /**
     * @param add keep the labels already shown and append these, else replace them
     * @param selectedColor text colour of a chosen label
     * @param unSelectedColor text colour of the other labels
     * @param background drawable resource behind each label
     */
    public void setLabels(List<String> labels, boolean add, int selectedColor, int unSelectedColor, int background) {
        this.selectedColor = selectedColor;
        this.unSelectedColor = unSelectedColor;
        // Replacing also drops the selection, since the chosen label's view is gone; appending
        // keeps both the views and the selection.
        if (!add) {
            removeAllViews();
            selectedLabels.clear();
        }
        int padH = AppUtils.dip2px(getContext(), 14);
        int padV = AppUtils.dip2px(getContext(), 6);
        // Duplicate strings get separate views, and a tap on either one selects that text.
        for (String text : labels) {
            TextView label = new TextView(getContext());
            label.setText(text);
            label.setTextColor(unSelectedColor);
            label.setBackgroundResource(background);
            label.setPadding(padH, padV, padH, padV);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseLabel((TextView) view);
                }
            });
            addView(label);
        }
    }

    private void chooseLabel(TextView label) {
        // Resets every child to the unselected colour so only one label shows as chosen; the cast
        // relies on every child being a TextView, as setLabels adds them.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(unSelectedColor);
        }
        label.setTextColor(selectedColor);
        selectedLabels.clear();
        selectedLabels.add(label.getText().toString());
        if (labelClickListener != null) {
            labelClickListener.chooseLabel(label.getText().toString());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit the maximum becomes Integer.MAX_VALUE, so no row ever wraps and the
        // children are measured UNSPECIFIED.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth == Integer.MAX_VALUE ? 0 : maxWidth,
                    maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // The x > 0 test keeps a label wider than the row on a row of its own instead of
            // leaving an empty row before it. Example: maxWidth 300 px, spacing 30, labels 120 and
            // 160 wide; the first ends at x = 150, and 150 + 160 = 310 > 300, so the second starts
            // a new row.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            // Subtracting spacing removes the gap added after the row's last label, so usedWidth
            // is the width of the widest row's content.
            usedWidth = Math.max(usedWidth, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row's height is added here because the loop adds a row only when it wraps; with
        // no children the height is just the vertical padding.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // Under EXACTLY the given width is kept; otherwise the widest row plus padding, which
        // resolveSize then caps to an AT_MOST limit.
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : usedWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            // Uses the same wrap test as onMeasure, but with x starting at the left padding, so
            // rows break at the same labels when the final width equals the measured one.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
