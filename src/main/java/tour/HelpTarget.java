package tour;

import android.graphics.PointF;
import android.view.View;

import circle.TargetCircle;
import icon.TargetIcon;

/** One step of a help tour: a point on screen to highlight and the card view shown with it. */
public class HelpTarget {

    private final PointF center;
    private final TargetIcon icon;
    private final TargetCircle circle;
    private final View view;
    private final TargetListener listener;

    private HelpTarget(HelpTargetBuilder b) {
        center = b.center;
        icon = b.icon;
        circle = b.circle;
        view = b.view;
        listener = b.listener;
    }

    public PointF getCenter() {
        return center;
    }

    /** May be null: no marker on the centre. */
    public TargetIcon getIcon() {
        return icon;
    }

    /** May be null: the screen is dimmed without a spotlight. */
    public TargetCircle getCircle() {
        return circle;
    }

    public View getView() {
        return view;
    }

    public TargetListener getListener() {
        return listener;
    }

    public static class HelpTargetBuilder {
        private PointF center = new PointF();
        private TargetIcon icon;
        private TargetCircle circle;
        private View view;
        private TargetListener listener;

        public HelpTargetBuilder center(float x, float y) {
            center = new PointF(x, y);
            return this;
        }

        public HelpTargetBuilder icon(TargetIcon icon) {
            this.icon = icon;
            return this;
        }

        public HelpTargetBuilder circle(TargetCircle circle) {
            this.circle = circle;
            return this;
        }

        public HelpTargetBuilder view(View view) {
            this.view = view;
            return this;
        }

        public HelpTargetBuilder listener(TargetListener listener) {
            this.listener = listener;
            return this;
        }

        public HelpTarget build() {
            return new HelpTarget(this);
        }
    }
}
