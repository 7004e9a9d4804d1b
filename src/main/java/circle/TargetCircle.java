package circle;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The spotlight of a tour target: a clear hole of radius {@code radius} in the dimmed screen,
 * ringed by {@code rings} halo circles out to {@code effectRadius}, filled and stroked as given.
 */
public class TargetCircle {

    public static final TargetCircle DEFAULT_STYLE = new TargetCircle(60f, 90, 0x33FFFFFF, 0xFFFFFFFF, 3f, 1);

    private final float radius;
    private final int effectRadius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final int rings;

    public TargetCircle(float radius, int effectRadius, int fillColor, int strokeColor, float strokeWidth, int rings) {
        this.radius = radius;
        this.effectRadius = effectRadius;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.rings = Math.max(1, rings);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getRadius() {
        return radius;
    }

    /** Draws the halo rings around (x, y); the grown fraction (0..1) animates them outwards. */
    public void draw(Canvas canvas, float x, float y, float fraction) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(fillColor);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setColor(strokeColor);
        float outer = radius + (effectRadius - radius) * fraction;
        for (int i = rings; i >= 1; i--) {
            float r = radius + (outer - radius) * i / rings;
            canvas.drawCircle(x, y, r, fill);
            canvas.drawCircle(x, y, r, stroke);
        }
    }
}
