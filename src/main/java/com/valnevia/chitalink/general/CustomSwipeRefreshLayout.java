/*
 * Refresh layout that declines to intercept a gesture whose first touch lands more than 100dp
 * below the view's top on screen, leaving such gestures to its children; all other events go to
 * the standard handling.
 */
package com.valnevia.chitalink.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            // At a density of 2.0 the cutoff works out to 200 px.
            float dpiScale = getResources().getDisplayMetrics().density;

            // Ignore touch if it starts below 100dp
            if ((ev.getRawY() - loc[1]) > (100 * dpiScale)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
