package app.flashcard.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation listener.
 * */
public final class  FlipAnimationListener implements Animation.AnimationListener{
    /**
     * true when the front is turning away; passed unchanged to FlipRunnable, which shows the other
     * side.
     */
    private boolean isForward;
    View frontView, backView;

    public FlipAnimationListener(boolean isForward, View frontView, View backView) {
        this.isForward = isForward;
        this.frontView = frontView;
        this.backView = backView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // move the appearance of the other side to after the first half of the flip
        frontView.post((Runnable) new FlipRunnable(isForward,frontView,backView));
    }
}
