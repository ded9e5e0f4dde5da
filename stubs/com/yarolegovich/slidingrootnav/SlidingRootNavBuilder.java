// Stand-in for the com.yarolegovich.slidingrootnav library (drawer builder), written for this project.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Puts a menu view under the activity's content. inject() moves the content root into a frame
 * that also holds the menu; opening slides the content right by the drag distance (dp), scales it
 * and moves it down by the Y translation (dp). A drag to the right from the left edge of the
 * closed content opens the menu unless it is locked; a drag to the left closes it.
 */
public class SlidingRootNavBuilder
{
    private final Activity mActivity;
    private View mMenuView;
    private boolean mContentClickable = true;
    private int mDragDistance = 180;
    private float mScale = 0.65f;
    private int mYTranslation = 0;

    public SlidingRootNavBuilder(Activity activity)
    {
        mActivity = activity;
    }

    public SlidingRootNavBuilder withMenuView(View view)
    {
        mMenuView = view;
        return this;
    }

    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable)
    {
        mContentClickable = clickable;
        return this;
    }

    public SlidingRootNavBuilder withDragDistance(int dp)
    {
        mDragDistance = dp;
        return this;
    }

    public SlidingRootNavBuilder withRootViewScale(float scale)
    {
        mScale = scale;
        return this;
    }

    public SlidingRootNavBuilder withRootViewYTranslation(int dp)
    {
        mYTranslation = dp;
        return this;
    }

    public SlidingRootNav inject()
    {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        content.removeView(root);
        float density = mActivity.getResources().getDisplayMetrics().density;
        SlideLayout layout = new SlideLayout(mActivity, root, (int) (mDragDistance * density),
                mScale, mYTranslation * density, mContentClickable);
        if (mMenuView != null)
        {
            layout.addView(mMenuView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mMenuView.setVisibility(View.INVISIBLE);
        }
        layout.addView(root);
        content.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /** Frame holding the menu under the content; moves the content by the drag fraction. */
    static class SlideLayout extends FrameLayout implements SlidingRootNav
    {
        private final View mRoot;
        private final int mDistance;
        private final float mScale;
        private final float mYTranslation;
        private final boolean mContentClickable;
        private final int mTouchSlop;
        private float mFraction;
        private boolean mLocked;
        private boolean mDragging;
        private float mDownX;
        private float mDownY;
        private float mDownFraction;

        SlideLayout(Activity activity, View root, int distance, float scale, float yTranslation, boolean contentClickable)
        {
            super(activity);
            mRoot = root;
            mDistance = distance;
            mScale = scale;
            mYTranslation = yTranslation;
            mContentClickable = contentClickable;
            mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        private void apply(float fraction)
        {
            mFraction = Math.max(0, Math.min(1, fraction));
            float scale = 1 - (1 - mScale) * mFraction;
            mRoot.setTranslationX(mDistance * mFraction);
            mRoot.setTranslationY(mYTranslation * mFraction);
            mRoot.setScaleX(scale);
            mRoot.setScaleY(scale);
            if (getChildCount() > 1)
            {
                getChildAt(0).setVisibility(mFraction > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void moveTo(final float fraction, boolean animated)
        {
            if (!animated)
            {
                apply(fraction);
                return;
            }
            android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofFloat(mFraction, fraction);
            anim.setDuration(250);
            anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator a)
                {
                    apply((Float) a.getAnimatedValue());
                }
            });
            anim.start();
        }

        @Override
        public boolean isMenuClosed()
        {
            return mFraction == 0;
        }

        @Override
        public boolean isMenuOpened()
        {
            return mFraction == 1;
        }

        @Override
        public void closeMenu(boolean animated)
        {
            moveTo(0, animated);
        }

        @Override
        public void openMenu(boolean animated)
        {
            moveTo(1, animated);
        }

        @Override
        public void setMenuLocked(boolean locked)
        {
            mLocked = locked;
        }

        /** Whether a touch at x lies on the (possibly moved) content. */
        private boolean onContent(float x)
        {
            return x >= mDistance * mFraction;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            switch (ev.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    mDownFraction = mFraction;
                    mDragging = false;
                    // With the menu open and a content that takes no clicks, touches on it go here.
                    return mFraction > 0 && !mContentClickable && onContent(ev.getX());
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    boolean edge = mFraction > 0 || mDownX < 24 * getResources().getDisplayMetrics().density;
                    if (!mLocked && edge && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy))
                    {
                        mDragging = true;
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            switch (ev.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mDragging && mDistance > 0)
                    {
                        apply(mDownFraction + (ev.getX() - mDownX) / mDistance);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging)
                    {
                        moveTo(mFraction > 0.5f ? 1 : 0, true);
                    }
                    else if (mFraction > 0 && onContent(ev.getX()))
                    {
                        closeMenu(true);
                    }
                    mDragging = false;
                    return true;
            }
            return super.onTouchEvent(ev);
        }
    }
}
