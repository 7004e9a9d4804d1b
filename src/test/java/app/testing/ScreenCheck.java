package app.testing;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks at a laid-out window as a user would: each shown view's size and place, printed, and the faults of each
 * view that code uses (it has an id of the app or is clickable): 0 px, off the window, or not the view a touch at
 * its middle reaches.
 */
public final class ScreenCheck {
    private ScreenCheck() {
    }

    /** The faults of a part of a window (or the whole), each a line, touches going to the whole window; the tree goes to standard output. */
    public static List<String> faults(View root, View part, String name) {
        List<String> found = new ArrayList<>();
        Rect window = new Rect();
        root.getGlobalVisibleRect(window);
        System.out.println("== " + name + " " + window.toShortString());
        walk(root, part, window, "", found);
        return found;
    }

    /** True for a view that shows nothing of its own yet: an image view with no image, a container with nothing shown. */
    private static boolean empty(View view) {
        if (view instanceof android.widget.ImageView) {
            return ((android.widget.ImageView) view).getDrawable() == null && view.getBackground() == null;
        }
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static void walk(View root, View view, Rect window, String indent, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        Rect box = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        String label = label(view);
        System.out.println(indent + label + " " + box.toShortString()
                + (view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : ""));
        boolean used = (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) || view.isClickable() && !(view instanceof ViewGroup);
        if (used) {
            ViewGroup.LayoutParams size = view.getLayoutParams();
            boolean tiny = size != null && (size.width > 0 && size.width <= 2 || size.height > 0 && size.height <= 2);
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                if (!empty(view) && !tiny) {
                    found.add(label + " is 0 px " + box.toShortString());
                }
            } else if (scrolls(view)) {
                // scrolled to by the user
            } else if (!window.contains(box.centerX(), box.centerY())) {
                found.add(label + " is off the window " + box.toShortString());
            } else if (!(view instanceof ViewGroup) || view.isClickable()) {
                View hit = hit(root, box.centerX(), box.centerY());
                if (hit != null && !within(hit, view) && !within(view, hit)) {
                    found.add(label + " is covered by " + label(hit) + " " + box.toShortString());
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(root, group.getChildAt(i), window, indent + "  ", found);
            }
        }
    }

    /** True for a view in a list, a pager or a scroll view, which a user scrolls to. */
    private static boolean scrolls(View view) {
        for (android.view.ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof android.widget.AdapterView || p instanceof android.widget.ScrollView
                    || p instanceof android.widget.HorizontalScrollView || p instanceof androidx.core.widget.NestedScrollView
                    || p instanceof androidx.viewpager.widget.ViewPager || p instanceof androidx.recyclerview.widget.RecyclerView) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(View inner, View outer) {
        for (View v = inner; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == outer) {
                return true;
            }
        }
        return false;
    }

    /** The topmost shown view under the point: the last child drawn that holds it, searched down. */
    private static View hit(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = hit(group.getChildAt(i), x, y);
                if (child != null) {
                    return child;
                }
            }
            if (!view.isClickable() && view.getBackground() == null) {
                return null; // a bare container lets the touch through to what lies under it
            }
        }
        return view;
    }

    private static String label(View view) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = "#" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = "#" + Integer.toHexString(view.getId());
            }
        }
        return view.getClass().getSimpleName() + id;
    }
}
