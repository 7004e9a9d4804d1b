/*
 * Turns touch events on a view into swipe callbacks. onTouch passes each event to a
 * GestureDetector, whose FlingListener finds the dominant axis of a fling and calls the matching
 * onSwipe method when both distance and speed pass their thresholds. Subclasses override the
 * callbacks they need; up and down do nothing by default.
 */
package app.book.reader;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private float density;

    public SwipeGestureListener(Activity context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Density scales the velocity threshold so that it stands for the same physical speed on
        // every screen.
        density = outMetrics.density;
    }

    public void onSwipeRight() {
        // Throws unless overridden.
        throw null;
    }

    public void onSwipeLeft() {
        // Throws unless overridden.
        throw null;
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The distance threshold is in raw pixels and is not scaled by density.
         */
        private final static int SWIPE_MIN_DISTANCE = 75;
        private float swipeThresholdVelocity = 300.0F;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // These hold signed deltas despite their names; screen y grows downward, so a
                // positive value means a downward swipe.
                float diffAbsY = e2.getY() - e1.getY();
                float diffAbsX = e2.getX() - e1.getX();
                // At density 2.0 the threshold is 600 px/s, so a fling at 500 px/s is ignored.
                float swipeVelocityThreshold = swipeThresholdVelocity * density;
                // Equal deltas fall through to the vertical branch.
                if (Math.abs(diffAbsX) > Math.abs(diffAbsY)) {
                    if (Math.abs(diffAbsX) > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > swipeVelocityThreshold) {
                        if (diffAbsX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffAbsY) > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > swipeVelocityThreshold) {
                        if (diffAbsY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions from the callbacks are printed, not thrown, so an onSwipeLeft or
                // onSwipeRight that is not overridden ends up here as a NullPointerException.
                e.printStackTrace();
            }
            // Returning false leaves the fling unconsumed.
            return false;
        }
    }
}
