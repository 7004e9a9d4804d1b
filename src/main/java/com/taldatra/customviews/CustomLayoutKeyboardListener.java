/*
 * Reports soft keyboard show and hide to a listener by comparing each new height offered by the
 * parent with the height from the previous measure pass.
 */
package com.taldatra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomLayoutKeyboardListener extends RelativeLayout {

    private SoftKeyboardListener softKeyboardListener;

    public CustomLayoutKeyboardListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (softKeyboardListener != null) {
            // This runs before super.onMeasure, so getMeasuredHeight still holds the last pass. A
            // smaller new height counts as shown, and an equal or larger one, including the first
            // pass from zero, counts as hidden.
            final int newHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (getMeasuredHeight() > newHeight) {
                softKeyboardListener.onKeyboardShown();
            } else {
                softKeyboardListener.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setOnSoftKeyboardListener(SoftKeyboardListener listener) {
        softKeyboardListener = listener;
    }

    public interface SoftKeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }
}
