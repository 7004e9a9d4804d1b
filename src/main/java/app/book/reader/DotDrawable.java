/*
 * Draws a filled, anti-aliased circle 10 dp in radius whose colour keeps the caller's RGB but
 * always uses a fixed partial alpha. The radius is converted to pixels once, at construction, from
 * the context's display metrics; recolouring swaps the paint and requests a redraw.
 */
package app.book.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DotDrawable extends Drawable {
    private float radius;
    private Paint paint;
    private Context context;

    public DotDrawable(Context passedContext, int color) {
        super();
        context = passedContext;
        // The context must be assigned first, since dpToPx reads display metrics through it; at
        // density 2.0 this gives a 20 px radius.
        radius = dpToPx(10);
        setCircleColor(color);
    }

    private float dpToPx(int dps) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, metrics);
    }

    public float getRadius() {
        return radius;
    }

    public void setCircleColor(int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int mask = 0x00FFFFFF;
        int opacity = 0xA0000000;
        // Keeps the low 24 colour bits and forces alpha to 0xA0, so 0xFF336699 becomes 0xA0336699.
        paint.setColor((mask & color) | (opacity));
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    protected final boolean onStateChange(int[] stateSet) {
        invalidateSelf();
        // A redraw is requested, but false tells the caller that the appearance does not change
        // with state.
        return false;
    }

    @Override
    public final void draw(Canvas canvas) {
        int centreY = getBounds().centerY();
        float centreX = getBounds().centerX();
        // The centre sits one radius to the right of the bounds' centre.
        canvas.drawCircle(centreX + radius, centreY, radius, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        // Intrinsic size is the diameter, truncated to whole pixels.
        return (int) (radius * 2);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (radius * 2);
    }

}
