/*
 * Builds an enter and an exit animation for the dialog's content, either supplied by a subclass or
 * defaulting to a slide up from one own height below and a slide down by one parent height.
 * onCreate prepares the defaults, and a subclass may call an initAnimations overload again to
 * replace them. The view animated is mAnimatedLayout when set, otherwise the inherited
 * mContentView. startAnimations is not called in this class, so the enter animation plays only
 * when a subclass calls it.
 */
package com.lannenex.mati_kyc_sdk.base.blur_dialog_fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Slides the content in when it appears. dismiss() first plays the exit animation and removes the
 * dialog only when that animation ends; with no view to animate yet it removes the dialog at once.
 */
public class AnimatedBlurDialogFragment extends BlurDialogFragment
{
    private Animation mContentLayoutStartAnimation;
    private Animation mContentLayoutFinishAnimation;

    protected View mAnimatedLayout;

    /**
     * Set by the first dismiss() and never cleared, so later calls, including back-key presses
     * while the exit animation runs, do nothing.
     */
    protected boolean dismissed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initAnimations();
    }

    @Override
    public void dismiss()
    {
        if (dismissed)
            return;
        dismissed = true;

        if (mAnimatedLayout == null && mContentView == null)
        {
            super.dismiss();
            return;
        }

        startFinishAnimations();
    }

    /**
     * Skips both the exit animation and the dismissed check, so it still removes the dialog after
     * dismiss() has started animating.
     */
    public void dismissImmediately()
    {
        super.dismiss();
    }

    protected void initAnimations()
    {
        initAnimations(null, null);
    }

    protected void initAnimations(int pEnterAnimation, int pExitAnimation)
    {
        initAnimations(AnimationUtils.loadAnimation(getContext(), pEnterAnimation), AnimationUtils.loadAnimation(getContext(), pExitAnimation));
    }

    protected void initAnimations(Animation pEnterAnimation, Animation pExitAnimation)
    {
        if (pEnterAnimation == null)
        {
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setInterpolator(new DecelerateInterpolator(2f));
            // Y goes from 1.0 of the view's own height to 0, x stays put: a 400 px tall view
            // starts 400 px lower and decelerates into place over 220 ms after a 50 ms offset.
            Animation up = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_PARENT, 0);
            animationSet.addAnimation(up);
            animationSet.setDuration(220);

            mContentLayoutStartAnimation = animationSet;
        }
        else
        {
            mContentLayoutStartAnimation = pEnterAnimation;
        }

        // Fill-before holds the view at its start position during the 50 ms offset so it does not
        // first flash in place; fill-after keeps the end position.
        mContentLayoutStartAnimation.setStartOffset(50);
        mContentLayoutStartAnimation.setFillBefore(true);
        mContentLayoutStartAnimation.setFillAfter(true);

        if (pExitAnimation == null)
        {
            AnimationSet animationSet = new AnimationSet(true);
            // Y goes from 0 to one full parent height, so the view leaves the parent whatever its
            // own size: inside a 1000 px parent it ends 1000 px down after 200 ms.
            Animation trans = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1);
            animationSet.addAnimation(trans);
            animationSet.setDuration(200);

            mContentLayoutFinishAnimation = animationSet;
        }
        else
        {
            mContentLayoutFinishAnimation = pExitAnimation;
        }

        // Fill-after keeps the view out of sight between the end of the animation and the dialog's
        // removal.
        mContentLayoutFinishAnimation.setFillAfter(true);
        mContentLayoutFinishAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Calls the base dismiss directly, since this class's dismiss() would now return
                // early because dismissed is already set.
                AnimatedBlurDialogFragment.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    protected void startAnimations()
    {
        if (mAnimatedLayout != null)
        {
            startAnimations(mAnimatedLayout);
        }
        else if (mContentView != null)
        {
            startAnimations(mContentView);
        }
    }

    protected void startFinishAnimations()
    {
        if (mAnimatedLayout != null)
        {
            startFinishAnimations(mAnimatedLayout);
        }
        else if (mContentView != null)
        {
            startFinishAnimations(mContentView);
        }
    }

    protected void startAnimations(View pContentLayout)
    {
        pContentLayout.setVisibility(View.VISIBLE);
        pContentLayout.startAnimation(mContentLayoutStartAnimation);
    }

    protected void startFinishAnimations(View pContentLayout)
    {
        pContentLayout.startAnimation(mContentLayoutFinishAnimation);
    }
}
