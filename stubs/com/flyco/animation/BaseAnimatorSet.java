/* Stand-in for FlycoAnimation (com.flyco.animation), which no registry here serves: a dialog's show or dismiss motion. */
package com.flyco.animation;

import android.animation.Animator;
import android.view.View;

public abstract class BaseAnimatorSet {
    protected abstract Animator create(View view);

    public void playOn(View view) {
        Animator animator = create(view);
        animator.setDuration(300);
        animator.start();
    }
}
