package com.almemex.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to its onScrollListener and can be told
 * not to take touches from its pages (setIntercept(false) while erasing, so a finger drag reaches
 * the DrawView instead of scrolling).
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
    private onScrollListener listener;
    private boolean intercept = true;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setonScrollListener(onScrollListener listener) {
        this.listener = listener;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercept && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.scrollerListener(l, t, oldl, oldt);
        }
    }

    public interface onScrollListener {
        void scrollerListener(int l, int t, int oldl, int oldt);
    }
}
