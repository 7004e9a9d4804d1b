/*
 * Runs the second half of a card flip once the first half has left the visible face edge-on. It
 * swaps which face is visible, brings the new face forward and turns it from edge-on back to flat
 * over 200 ms, decelerating. The isForward value given to the constructor picks which face appears
 * and which way it turns.
 */
package app.flashcard.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Second half of the flip animation.
 * */
public final class  FlipRunnable implements Runnable{
    private boolean isForward;
    View frontView, backView;

    public FlipRunnable(boolean isForward, View frontView, View backView) {
        this.isForward = isForward;
        this.frontView = frontView;
        this.backView = backView;
    }

    @Override
    public void run() {

        final Animation rotation;
        // The pivot uses the front view's size for both faces, so both turn about the same axis.
        final float centerX = frontView.getWidth() / 2.0f;
        final float centerY = frontView.getHeight() / 2.0f;

        if (isForward) {
            frontView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
            backView.bringToFront();
            // Starts at -90 so the back enters from the side the front left at +90.
            rotation = new Rotate3DAnimation(-90, 0, centerX, centerY);
        }
        else {
            backView.setVisibility(View.GONE);
            frontView.setVisibility(View.VISIBLE);
            frontView.bringToFront();
            // Starts at 90, mirroring the -90 the back reached on the way out.
            rotation = new Rotate3DAnimation(90, 0, centerX, centerY);
        }

        rotation.setFillAfter(true);
        rotation.setDuration(200);
        rotation.setFillBefore(true);
        rotation.setInterpolator(new DecelerateInterpolator());

        if (isForward) {
            backView.startAnimation(rotation);
        }
        else {
            frontView.startAnimation(rotation);
        }
    }
}
