package icon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** The marker drawn on a tour target's centre: a (rounded) square outline of a size and colour. */
public class TargetIcon {

    public static final TargetIcon DEFAULT_STYLE = new TargetIcon(0f, 0xFFFFFFFF, 96f);

    private final float cornerRadius;
    private final int color;
    private final float size;

    public TargetIcon(float cornerRadius, int color, float size) {
        this.cornerRadius = cornerRadius;
        this.color = color;
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    /** Draws the marker centred on (x, y), with the given opacity (0..1). */
    public void draw(Canvas canvas, float x, float y, float alpha) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(color);
        paint.setAlpha((int) (255 * alpha));
        float half = size / 2;
        canvas.drawRoundRect(new RectF(x - half, y - half, x + half, y + half), cornerRadius, cornerRadius, paint);
    }
}
