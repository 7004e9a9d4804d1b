/*
 * TargetSequenceBuilder gathers the settings, then start() lays one FrameLayout over the window's
 * decor view. The layer holds a Spotlight that paints the dim and the hole, plus the current
 * target's card. The index field tracks the shown target; layer and spotlight are non-null only
 * between start() and cancel(), and next() and previous() do nothing outside that span. Each
 * show() swaps the card, calls the target's listener and runs a new animator, and the circle and
 * icon draw with its fraction.
 */
package tour;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a help tour over an activity: a full-screen dimmed layer with a spotlight on the current
 * target and that target's card on top. next()/previous() step through the targets, cancel()
 * (or stepping past the last one) removes the layer.
 */
public class TargetSequence {

    private final Activity activity;
    private final List<HelpTarget> targets;
    private final int backgroundColor;
    private final long duration;
    private final TimeInterpolator interpolator;
    private FrameLayout layer;
    private Spotlight spotlight;
    /**
     * -1 means no target is shown; show() sets it, cancel() resets it, and previous() uses it to
     * stop at 0.
     */
    private int index = -1;

    private TargetSequence(TargetSequenceBuilder b) {
        activity = b.activity;
        targets = b.targets;
        // The builder holds a colour resource id, which is resolved once here against the
        // activity; the default transparent resource gives no visible dimming.
        backgroundColor = ContextCompat.getColor(b.activity, b.backgroundColorRes);
        duration = b.duration;
        interpolator = b.interpolator;
    }

    public void start() {
        // With no targets nothing is attached, so layer stays null and the later calls change
        // nothing on screen.
        if (targets.isEmpty()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        layer = new FrameLayout(activity);
        spotlight = new Spotlight(activity);
        layer.addView(spotlight, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layer takes every touch, so the screen below stays still during the tour.
        layer.setClickable(true);
        decor.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        show(0);
    }

    public void next() {
        if (layer == null) {
            return;
        }
        // Stepping past the last target ends the tour: with 3 targets, next() at index 2 sees 3 >=
        // 3 and cancels.
        if (index + 1 >= targets.size()) {
            cancel();
        } else {
            show(index + 1);
        }
    }

    public void previous() {
        if (layer != null && index > 0) {
            show(index - 1);
        }
    }

    public void cancel() {
        if (layer != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
            layer = null;
            spotlight = null;
        }
        // This is reset even when no layer exists, so the first show() after a new start() removes
        // no stale card.
        index = -1;
    }

    private void show(int position) {
        // The previous target's card leaves the layer first; on the first show index is -1, so
        // nothing is removed.
        if (index >= 0 && targets.get(index).getView() != null) {
            layer.removeView(targets.get(index).getView());
        }
        index = position;
        final HelpTarget target = targets.get(index);
        if (target.getListener() != null) {
            target.getListener().onPrepare();
        }
        spotlight.setTarget(target);
        View card = target.getView();
        if (card != null) {
            // A view can have only one parent, and adding an attached view throws, so a card still
            // attached elsewhere is detached first.
            if (card.getParent() != null) {
                ((ViewGroup) card.getParent()).removeView(card);
            }
            layer.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Each step runs a new 0-to-1 animation, and every value redraws the spotlight so the
        // circle and icon fade in.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The tour may be cancelled while the animation still runs; spotlight is then null
                // and later updates are ignored.
                if (spotlight != null) {
                    spotlight.setFraction((Float) animation.getAnimatedValue());
                }
            }
        });
        animator.start();
        // onShown fires right after the animation starts, not when it ends.
        if (target.getListener() != null) {
            target.getListener().onShown();
        }
    }

    /** The dimmed layer with a clear hole at the current target. */
    private class Spotlight extends View {
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private HelpTarget target;
        private float fraction = 1f;

        Spotlight(Context context) {
            super(context);
            // A software layer lets the CLEAR transfer mode punch a transparent hole through the
            // dim drawn on this view.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        void setTarget(HelpTarget target) {
            this.target = target;
            invalidate();
        }

        void setFraction(float fraction) {
            this.fraction = fraction;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The order matters: dim everything, draw the circle, clear its area, then draw the
            // icon last so the clear does not erase it.
            canvas.drawColor(backgroundColor);
            if (target == null) {
                return;
            }
            float x = target.getCenter().x;
            float y = target.getCenter().y;
            if (target.getCircle() != null) {
                target.getCircle().draw(canvas, x, y, fraction);
                // The hole is cut at the circle's full radius whatever the fraction, so only the
                // circle's own drawing animates.
                canvas.drawCircle(x, y, target.getCircle().getRadius(), clear);
            }
            if (target.getIcon() != null) {
                target.getIcon().draw(canvas, x, y, fraction);
            }
        }
    }

    public static class TargetSequenceBuilder {
        private final Activity activity;
        private List<HelpTarget> targets = new ArrayList<HelpTarget>();
        private int backgroundColorRes = android.R.color.transparent;
        /**
         * By default a step animates for 300 ms with deceleration.
         */
        private long duration = 300L;
        private TimeInterpolator interpolator = new DecelerateInterpolator();

        public TargetSequenceBuilder(Activity activity) {
            this.activity = activity;
        }

        public TargetSequenceBuilder targets(List<HelpTarget> targets) {
            // The list is kept and not copied, so changes to it after build() reach the running
            // tour.
            this.targets = targets;
            return this;
        }

        /** A colour resource id. */
        public TargetSequenceBuilder backgroundColor(int colorRes) {
            this.backgroundColorRes = colorRes;
            return this;
        }

        public TargetSequenceBuilder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public TargetSequenceBuilder interpolator(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public TargetSequence build() {
            return new TargetSequence(this);
        }
    }
}
