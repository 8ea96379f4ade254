/*
 * Static helpers that animate Android views: property animators for translation with alpha and for
 * rotation, a view-animation rotation about the centre, and a plain translation. Each helper
 * except rotateAnimation starts its animation itself; the two rotation overloads hand back the
 * running animator so the caller can add listeners, cancel it or seek it.
 */
package velsatec.com.arduinocommanderapp.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.RotateAnimation;

public class AnimationUtils {

    /**
     * Each view gets its own animator with the same values and duration. With slidingIn true the
     * view moves from (x, y) to its laid-out position (translation 0); with false it moves from 0
     * out to (x, y). Example: x = 100, y = 0, slidingIn true moves from translationX 100 to 0
     * while alpha goes from startAlpha to endAlpha.
     */
    public static void translateWithAlpha(float x, float y, float startAlpha, float endAlpha,
                                          int time, boolean slidingIn, View... views) {
        float pointAX, pointAY, pointBX, pointBY;
        pointAX = slidingIn ? x : 0.0f;
        pointBX = slidingIn ? 0.0f : x;
        pointAY = slidingIn ? y : 0.0f;
        pointBY = slidingIn ? 0.0f : y;

        for (View currentView : views) {
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX",
                                                    pointAX, pointBX);
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY",
                                                    pointAY, pointBY);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha",
                                                    startAlpha, endAlpha);

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(currentView, translationX,
                                                    translationY, alpha);
            animator.setDuration(time);
            animator.start();
        }
    }

    /**
     * The rotation property turns the view about its pivot, which is the view's centre unless a
     * pivot has been set.
     */
    public static ObjectAnimator rotateAroundOrigin(float start, float end, long time,
                                                View currentView) {
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation", start, end);
        ObjectAnimator rotationAnim = ObjectAnimator.ofPropertyValuesHolder(currentView, rotation);
        rotationAnim.setDuration(time);
        rotationAnim.start();

        return rotationAnim;
    }

    /**
     * Same as the overload above, but the animator waits for delay milliseconds before it starts
     * rotating.
     */
    public static ObjectAnimator rotateAroundOrigin(float start, float end, long delay, long time,
                                                View currentView) {
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation", start, end);
        ObjectAnimator rotationAnim = ObjectAnimator.ofPropertyValuesHolder(currentView, rotation);
        rotationAnim.setDuration(time);
        rotationAnim.setStartDelay(delay);
        rotationAnim.start();

        return rotationAnim;
    }

    /**
     * The pivot is taken in pixels from the current size, so a view that is not yet laid out (0 by
     * 0) rotates about its top-left corner. The animation is only built, not started; fillAfter
     * keeps the end angle once it finishes.
     */
    public static RotateAnimation rotateAnimation(View view, float start, float end, long time) {
        float pivotX = view.getWidth() / 2f;
        float pivotY = view.getHeight() / 2f;
        RotateAnimation rotateAnimation = new RotateAnimation(start, end, pivotX, pivotY);
        rotateAnimation.setDuration(time);
        rotateAnimation.setFillAfter(true);

        return rotateAnimation;
    }

    /**
     * x and y are absolute translation targets, not offsets, so calling this twice with the same
     * values leaves the views where they are.
     */
    public static void translate(float x, float y, int time, View... views) {
        for (View view : views)
            view.animate().translationX(x).translationY(y).setDuration(time).start();
    }

}
