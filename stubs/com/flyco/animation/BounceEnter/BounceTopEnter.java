/* Stand-in for FlycoAnimation (com.flyco.animation), which no registry here serves: drops a view in from above. */
package com.flyco.animation.BounceEnter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.flyco.animation.BaseAnimatorSet;

public class BounceTopEnter extends BaseAnimatorSet {
    @Override
    protected Animator create(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -view.getResources().getDisplayMetrics().heightPixels / 4f, 0);
        animator.setInterpolator(new OvershootInterpolator());
        return animator;
    }
}
