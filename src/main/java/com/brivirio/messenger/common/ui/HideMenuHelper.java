/*
 * Shows and hides a menu container view with either a circular reveal anchored at its bottom-right
 * corner or a slide animation, chosen on each call by SDK level and the subclass's
 * isUseNewAnimation. The animated paths change the container's visibility only when the animation
 * ends, while mAnimtionInProgress and mVisibleByMethodCall are updated as soon as the call is
 * made. Subclasses may override the before and after hooks. After release, show, hide and isOpen
 * throw NullPointerException until setMenuContainer supplies a new view.
 */
package com.brivirio.messenger.common.ui;

import android.animation.Animator;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivirio.messenger.R;

/**
 * 메뉴 컨테이너 View의 Show/Hide 동작을 도와준다.
 */
public abstract class HideMenuHelper {
    private View mMenuContainer;

    /**
     * True from an animation's start until its end listener runs; the non-animated hide clears it,
     * but showMenuInstantly leaves it unchanged.
     */
    private boolean mAnimtionInProgress;
    /**
     * show 메소드를 호출해서 보여준 상태인가 여부.
     *
     * getVisibility 로 호출원에서 체크하게 되면 animation 등 상황에서 잘못된 결과를 리턴할 수
     * 있다.
     */
    protected boolean mVisibleByMethodCall;

    public HideMenuHelper(View container) {
        this.mMenuContainer = container;
    }

    /**
     * release 를 호출하고 다시 menuContainer 를 설정할 요량으로 호출한다.. {@link #release()}.
     */
    protected void setMenuContainer(View container) {
        this.mMenuContainer = container;
    }

    public View getMenuContainer() {
        return mMenuContainer;
    }

    public void hideMenu(boolean animated) {
        // The hook runs before the visibility check, so it fires even when the menu is already
        // hidden and nothing else happens.
        onBeforeHide();

        if (mMenuContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        if (!animated) {
            mMenuContainer.setVisibility(View.GONE);
            mVisibleByMethodCall = false;
            mAnimtionInProgress = false;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isUseNewAnimation()) {
            int cx = mMenuContainer.getRight();
            int cy = mMenuContainer.getBottom();

            // The circle shrinks around the bottom-right corner from a radius equal to the
            // container width down to 0.
            int initialRadius = mMenuContainer.getWidth();

            Animator anim = ViewAnimationUtils.createCircularReveal(mMenuContainer, cx,
                                                                    cy, initialRadius, 0);
            // The view stays VISIBLE while the animation runs, so isOpen still returns true until
            // this listener hides it.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mMenuContainer.setVisibility(View.GONE);
                    mAnimtionInProgress = false;
                }
            });

            mAnimtionInProgress = true;
            anim.start();
        } else {
            Animation animation = AnimationUtils.loadAnimation(mMenuContainer.getContext(),
                                                               R.anim.slide_in_bottom);
            animation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mMenuContainer.setVisibility(View.GONE);
                    mAnimtionInProgress = false;
                }
            });

            mAnimtionInProgress = true;

            mMenuContainer.startAnimation(animation);
        }

        // Cleared at once, before any animation ends, unlike the visibility itself.
        mVisibleByMethodCall = false;
    }

    public void showMenu() {
        onBeforeShow();

        if (mMenuContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isUseNewAnimation()) {
            // Visibility is set first so that the growing circle is drawn; otherwise the view
            // would stay hidden during the reveal.
            mMenuContainer.setVisibility(View.VISIBLE);
            int cx = mMenuContainer.getRight();
            int cy = mMenuContainer.getBottom();
            // The circle grows from radius 0 to the larger of the width and height.
            int finalRadius = Math.max(mMenuContainer.getWidth(), mMenuContainer.getHeight());

            Animator anim = ViewAnimationUtils.createCircularReveal(mMenuContainer, cx,
                                                                    cy, 0, finalRadius);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mMenuContainer.setVisibility(View.VISIBLE);

                    // The Handler binds to the looper of the thread running this listener, and
                    // onAfterShow is posted to run 100 ms later, so mAnimtionInProgress is already
                    // false when that hook runs.
                    Handler handler = new Handler();
                    final Runnable waitAfterShow = new Runnable() {
                        @Override
                        public void run() {
                            onAfterShow();
                        }
                    };
                    handler.removeCallbacks(waitAfterShow);
                    handler.postDelayed(waitAfterShow, 100L);
                    mAnimtionInProgress = false;
                }
            });

            mAnimtionInProgress = true;
            anim.start();
        } else {
            Animation animation = AnimationUtils.loadAnimation(mMenuContainer.getContext(),
                                                               R.anim.slide_out_bottom);
            animation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mMenuContainer.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    final Runnable waitAfterShow = new Runnable() {
                        @Override
                        public void run() {
                            onAfterShow();
                        }
                    };
                    handler.removeCallbacks(waitAfterShow);
                    handler.postDelayed(waitAfterShow, 100L);
                    mAnimtionInProgress = false;
                }
            });
            mAnimtionInProgress = true;
            mMenuContainer.startAnimation(animation);
        }

        // Set as soon as the animation starts, not when it ends.
        mVisibleByMethodCall = true;
    }

    /**
     * 즉시 보여준다.
     */
    public void showMenuInstantly() {
        // Skips onBeforeShow and any animation but still runs onAfterShow, synchronously rather
        // than after a delay.
        mMenuContainer.setVisibility(View.VISIBLE);

        onAfterShow();
        mVisibleByMethodCall = true;
    }

    public void toggleMenu() {
        // Decides by visibility, so during a running hide animation the still-VISIBLE container
        // makes this call hideMenu again.
        if (isOpen()) {
            hideMenu(true);
        } else {
            showMenu();
        }
    }

    public boolean isOpen() {
        return mMenuContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isAnimationInProgress() {
        return mAnimtionInProgress;
    }

    /**
     * Lollipop 이상에서 circular reveal 애니메이션을 사용할지 결정한다.
     */
    protected abstract boolean isUseNewAnimation();

    /**
     * The hooks are empty by default; onBeforeShow and onBeforeHide run on every call, even when
     * the menu is already in the requested state.
     */
    public void onBeforeShow() {
    }

    public void onAfterShow() {
    }

    public void onBeforeHide() {
    }

    /**
     * member destroy 등 사용을 다했을 때 호출시켜주어야 한다.
     */
    public void release() {
        // After this, every method that touches the container throws NullPointerException until
        // setMenuContainer supplies a new view.
        mMenuContainer = null;
    }

    /**
     * show 메소드 호출로 보여진 상태인가. animation 진행 여부는 따지지 않는다.
     */
    public boolean isVisibleByMethodCall() {
        return mVisibleByMethodCall;
    }
}
