/*
 * Implements all five Transition.TransitionListener callbacks as no-ops, so a listener can react
 * to, say, only the end of a transition by overriding onTransitionEnd and inheriting empty start,
 * cancel, pause and resume handlers.
 */
package com.brivirio.messenger.common.ui;

import android.transition.Transition;

/**
 * Empty implementation, so subclasses override only the transition callbacks they need.
 */
public class TransitionListenerAdapter implements Transition.TransitionListener {
    @Override
    public void onTransitionStart(Transition transition) {

    }

    @Override
    public void onTransitionEnd(Transition transition) {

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
