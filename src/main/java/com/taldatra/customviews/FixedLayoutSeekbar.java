/*
 * Records the last drawable passed to setThumb so getSeekBarThumb can return it.
 */
package com.taldatra.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class FixedLayoutSeekbar extends SeekBar {

   Drawable thumb;

    public FixedLayoutSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb () {
        return thumb;
    }

    @Override
    public void setThumb(Drawable mThumb) {
        super.setThumb(mThumb);
        // Set after the superclass call, and a call from the superclass constructor also sticks,
        // as the field has no initializer.
        thumb = mThumb;
    }

    public FixedLayoutSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
