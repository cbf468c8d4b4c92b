/*
 * Adapts Transition.TransitionListener so that subclasses implement only onTransitionEnd; the
 * start, cancel, pause and resume callbacks are empty and can be overridden if needed.
 */
package com.player.emp.ui.adapters;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;

/**
 * A transition listener for callers that only care about the end of a transition.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class TransitionEndListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
