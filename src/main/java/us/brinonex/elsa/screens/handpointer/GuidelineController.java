/*
 * Only static methods build the animations, and the private constructor keeps the class from being
 * instantiated. Both entry points make the views visible and start an animation that repeats
 * forever, reversing each time, so the hand goes from start to end and back every 1600 ms. The
 * started Animator is returned because nothing else stops it; the caller must cancel it to end the
 * guide.
 */
package us.brinonex.elsa.screens.handpointer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Animates the hand pointers that show new users where to tap: the hand moves back and forth
 * between two offsets along one axis, without end, while the circle behind the target pulses.
 */
public class GuidelineController {
    private static final long DURATION_MS = 800;

    private GuidelineController() {
    }

    public static Animator doTranslationAnimation(View background, View hand, TranslationType type,
                                                  float start, float end) {
        ObjectAnimator handAnimator = handAnimator(hand, type, start, end);
        // Without a background this call does the same as the overload that takes only the hand.
        if (background == null) {
            handAnimator.start();
            return handAnimator;
        }
        background.setVisibility(View.VISIBLE);
        // The background pulses between 30% and full opacity in step with the hand, because both
        // share the same duration and repeat mode.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofFloat(background, "alpha", 0.3f, 1f);
        backgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
        backgroundAnimator.setRepeatMode(ValueAnimator.REVERSE);
        backgroundAnimator.setDuration(DURATION_MS);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(handAnimator, backgroundAnimator);
        set.start();
        return set;
    }

    public static Animator doTranslationAnimation(View hand, TranslationType type, float start, float end) {
        ObjectAnimator animator = handAnimator(hand, type, start, end);
        animator.start();
        return animator;
    }

    private static ObjectAnimator handAnimator(View hand, TranslationType type, float start, float end) {
        hand.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(hand, type.getProperty(), start, end);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(DURATION_MS);
        return animator;
    }
}
