/*
 * Turns a horizontal scroll view into a four-page pager that snaps to a page when the finger is
 * lifted. Drags and other events go to HorizontalScrollView as usual. On release, onTouchEvent
 * measures how far the view moved from the current page's resting position and picks one of three
 * outcomes: move to the next page, move to the previous page, or snap back. The resting offsets
 * are AppUtils.dip2px of 0, 315, 620 and 910, for pages 0 to 3. The state that persists between
 * gestures is nowPage and mBaseScrollX, which are always written together.
 */
package com.valtaria.emdr.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.valtaria.util.AppUtils;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    /**
     * Resting scroll position, in pixels, of the page that nowPage names. Each snap sets it to the
     * same value passed to smoothScrollTo, so the next drag is measured from there.
     */
    private int mBaseScrollX = 0;
    /**
     * Compared directly against pixel differences with no density conversion, so the physical drag
     * needed to change page depends on the screen.
     */
    private int mSnapThreshold = 200;
    /**
     * Page index, kept between 0 and 3. A single release changes it by at most one.
     */
    int nowPage = 0;
    /**
     * Screen size in pixels, read from the application resources once in each constructor.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public CustomHorizontalScrollView(Context context) {
        super(context);
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources()
                .getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources()
                .getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources()
                .getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }

    /**
     * Signed distance between the current scroll position and the current page's rest position;
     * positive means scrolled further right into the content. For example, with the rest position
     * at 600 and getScrollX() at 850, this returns 250.
     */
    private int getBaseScrollX() {
        int scrollX = getScrollX();
        return scrollX - mBaseScrollX;
    }

    /**
     * Vertical target is fixed at 0 because only horizontal scrolling applies.
     */
    private void baseSmoothScrollTo(int destX) {
        this.smoothScrollTo(destX, 0);

    }


    // On release, snap to the neighbouring page depending on how far the view was dragged
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the release is intercepted, so down and move events still drag the content through
        // the superclass.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Offset above 200 moves forward one page. Page 3 has no case, so releasing there
            // changes neither the scroll position nor the state. Example: on page 1 at rest P, a
            // release at P+250 moves to page 2.
            if (getBaseScrollX() > mSnapThreshold) {
                switch (nowPage) {
                    case 0:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 315));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 315);
                        nowPage = 1;
                        break;
                    case 1:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 620));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 620);
                        nowPage = 2;
                        break;
                    case 2:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 910));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 910);
                        nowPage = 3;
                        break;
                }

            } else if (getBaseScrollX() > 0) {
                switch (nowPage) {
                    case 0:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 0));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 0);
                        nowPage = 0;
                        break;
                    case 1:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 315));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 315);
                        nowPage = 1;
                        break;
                    case 2:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 620));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 620);
                        nowPage = 2;
                        break;
                    case 3:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 910));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 910);
                        nowPage = 3;
                        break;
                }
            } else if (getBaseScrollX() > -mSnapThreshold) {
                switch (nowPage) {
                    case 0:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 0));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 0);
                        nowPage = 0;
                        break;
                    case 1:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 315));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 315);
                        nowPage = 1;
                        break;
                    case 2:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 620));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 620);
                        nowPage = 2;
                        break;
                    case 3:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 910));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 910);
                        nowPage = 3;
                        break;
                }
            } else {
                // Offset of -200 or less moves back one page. Page 0 has no case, so it is left as
                // released. Example: on page 1, a release at P-260 goes to page 0.
                switch (nowPage) {
                    case 1:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 0));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 0);
                        nowPage = 0;
                        break;
                    case 2:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 315));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 315);
                        nowPage = 1;
                        break;
                    case 3:
                        baseSmoothScrollTo(AppUtils.dip2px(getContext(), 620));
                        mBaseScrollX = AppUtils.dip2px(getContext(), 620);
                        nowPage = 2;
                        break;
                }
            }
            // Consuming the release means HorizontalScrollView never processes ACTION_UP, so only
            // the snap above decides where the view ends up.
            return true;
        }
        // All non-release events keep the default scrolling behaviour.
        return super.onTouchEvent(ev);
    }

}
