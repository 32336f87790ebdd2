/*
 * Gates all touch handling of the pager on one flag. While the flag is false, both touch hooks
 * return false without reaching ViewPager, so the pager neither takes drags from its children nor
 * moves itself.
 */
package com.caldetix.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A ViewPager whose swipes can be switched off, and which keeps the view of each page by its
 * position. Only the Standard transition exists.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard
    }

    private TransitionEffect effect = TransitionEffect.Standard;
    private boolean pagingEnabled = true;
    /**
     * Keyed by position; storing a second view for the same position replaces the first.
     */
    private final Map<Integer, View> objs = new HashMap<Integer, View>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setObjectForPosition(View obj, int position) {
        objs.put(Integer.valueOf(position), obj);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so ViewPager's own handling is not called at all while paging is
        // off.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
