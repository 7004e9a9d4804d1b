/*
 * Builds a popup menu with one row per MenuItem2. Each row is inflated from a layout and appended
 * to a scrollable container, and its icon or title is hidden when absent. Clicking a row reports
 * its position and id to the item listener, then closes the popup unless that item is selected.
 * Each show method prepares the window through the base class, clears the dismissed-by-item flag
 * and places the popup either by gravity or beside an anchor rectangle. Anchored placement keeps
 * the popup on screen and shrinks the scroller when space is short. The dismiss listener fires
 * only for dismissals that no item click caused.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cambridge.he.spiral.R;

public class AnnotationMenuPopup extends PopupBase implements PopupWindow.OnDismissListener {
    private LayoutInflater inflater;
    /**
     * Kept in the same order as the rows, so the position a row captures also indexes its item
     * here.
     */
    private List<MenuItem2> items = new ArrayList<>();
    private ScrollView scroller;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private int gravityMode;
    private View contentView2;
    /**
     * Zero means not yet measured; the first anchored show stores the measured content width and
     * later shows reuse it.
     */
    private int maxWidth = 0;
    /**
     * Position the next added item will get; addItem increments it after each row.
     */
    private int itemIndex;
    private int defaultIndex;
    private int viewIndex;
    private DismissListener dismissListener;
    /**
     * Set when a row click closes the popup, so onDismiss skips the dismiss listener; each show
     * method clears it.
     */
    private boolean dismissedByItem;
    private ViewGroup trackContainer;
    private ItemClickListener itemClickListener;

    /**
     * Constructor
     *
     * @param context to create
     */
    public AnnotationMenuPopup(final Context context) {
        this(context, LinearLayout.VERTICAL);
    }

    /**
     * Constructor
     *
     * @param context     to create
     * @param orientation of the popup
     */
    public AnnotationMenuPopup(final Context context, int orientation) {
        super(context);
        this.gravityMode = orientation;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run after the inflater is fetched, because it inflates the popup layout and finds
        // the row container that addItem appends to.
        initContentView(R.layout.annotation_menu_popup);
        defaultIndex = 5;
        itemIndex = 0;
    }

    /**
     * Set content view.
     */
    @Override
    public void setContentLayout(int layoutResID) {
        super.setContentLayout(layoutResID);
    }

    /**
     * Add action item
     *
     * @param action {@link MenuItem2} action item
     */
    public void addItem(MenuItem2 action) {

        items.add(action);

        String title = action.getTitle();
        Drawable icon = action.getIcon();

        View container = inflater.inflate(R.layout.custom_popup_item, null);

        ImageView image = (ImageView) container.findViewById(R.id.annotation_icon);
        TextView text = (TextView) container.findViewById(R.id.annotation_name);

        if (icon != null) {
            image.setImageDrawable(icon);
        } else {
            image.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // Copied into finals so each row's listener keeps the position and id it had when it was
        // added.
        final int index = itemIndex;
        final int actionId = action.getId();
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(AnnotationMenuPopup.this, index, actionId);
                }

                // The item is looked up again at click time, so a selected item keeps the popup
                // open.
                if (!getItem(index).isSelected()) {
                    dismissedByItem = true;
                    dismiss();
                }
            }
        });
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the row background once a touch ends, is cancelled or lands outside;
                // returning false lets the click listener still run.
                if ((event.getAction() != MotionEvent.ACTION_DOWN) && ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE))) {
                    v.setBackgroundResource(android.R.color.transparent);
                }
                return false;
            }
        });
        container.setFocusable(true);
        container.setClickable(true);
        trackContainer.addView(container, viewIndex);
        itemIndex++;
        viewIndex++;
    }

    /**
     * Return on action item specified by index.
     *
     * @param index Item position index
     * @return {@link MenuItem2} action item
     */
    public MenuItem2 getItem(int index) {
        return items.get(index);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    public void setDismissListener(DismissListener dismissListener) {
        // The window's dismiss listener is registered only here, so onDismiss runs only after a
        // listener has been set.
        setOnDismissListener(this);
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss() {
        if (!dismissedByItem) {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }

    }

    public void initContentView(int layoutId) {
        // Passes the view to the base setContentView, so the base show no longer throws for a
        // missing view.
        contentView2 = (ViewGroup) inflater.inflate(layoutId, null);
        trackContainer = (ViewGroup) contentView2.findViewById(R.id.tracks);
        arrowDown = (ImageView) contentView2.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) contentView2.findViewById(R.id.arrow_up);
        scroller = (ScrollView) contentView2.findViewById(R.id.scroller);
        contentView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView2);
    }

    public void showAtTopEnd(final View parent, int verticalOffSet, int horizontalOffset) {
        // show configures the window before it is placed, and resetting the flag lets a later
        // outside dismissal reach the dismiss listener.
        show();
        dismissedByItem = false;
        popup.showAtLocation(parent, Gravity.TOP | Gravity.END, verticalOffSet, horizontalOffset);
    }

    public void showAnchored(final View anchor, Rect rect) {
        show();
        dismissedByItem = false;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        // Converts the rect from anchor-relative to screen coordinates; e.g. an anchor at (100,
        // 400) with rect left 20, top 10, 50 wide and 30 tall gives (120, 410, 170, 440).
        Rect anchorRect =
                new Rect(location[0] + rect.left, location[1] + rect.top,
                         location[0] + rect.left + rect.width(), location[1] + rect.top + rect.height());

        int rootWidth = anchorRect.width();
        int rootHeight = anchorRect.height();

        contentView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int popupHeight = contentView2.getMeasuredHeight();

        if (maxWidth == 0) {
            maxWidth = contentView2.getMeasuredWidth();
        }

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        int xPos;
        int yPos;

        // When the popup would pass the right edge, it shifts left so its right edge meets the
        // anchor's. E.g. screen 1080, left 900, maxWidth 300 and anchor width 100 give 900 - 200 =
        // 700; the result is clamped at 0.
        if ((anchorRect.left + maxWidth) > screenWidth) {
            xPos = anchorRect.left - (maxWidth - rootWidth);
            xPos = (xPos < 0) ? 0 : xPos;
            anchorRect.centerX();
        } else {
            // Otherwise the popup is centred over an anchor wider than itself, or left-aligned
            // with it; e.g. left 100, width 500 and maxWidth 300 give 350 - 150 = 200.
            xPos = (anchorRect.width() > maxWidth) ? (anchorRect.centerX() - (maxWidth / 2)) : anchorRect.left;
            anchorRect.centerX();
        }

        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;
        // Picks the side with more room; a tie goes below.
        boolean onTop = (dyTop > dyBottom);

        // more room above the anchor than below it
        if (onTop) {
            // If the popup is taller than the space above, the scroller is capped at that space
            // minus the anchor height and the popup is pinned at y 15; e.g. 1200 px above a 30-px
            // anchor caps it at 1170.
            if (popupHeight > dyTop) {
                scroller.getLayoutParams().height = dyTop - rootHeight;
                yPos = 15;
            } else {
                yPos = anchorRect.top - popupHeight;
            }
        } else {
            // Below the anchor, the scroller is capped at the remaining screen height when the
            // content would not fit.
            yPos = anchorRect.bottom;

            if (popupHeight > dyBottom) {
                scroller.getLayoutParams().height = dyBottom;
            }
        }

        arrowUp.setVisibility(View.INVISIBLE);
        arrowDown.setVisibility(View.INVISIBLE);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void showCentered(final View parent, int verticalOffSet, int horizontalOffset) {
        show();
        dismissedByItem = false;
        popup.showAtLocation(parent, Gravity.CENTER, verticalOffSet, horizontalOffset);
    }

    public void showAtBottom(final View parent, int verticalOffSet, int horizontalOffset) {
        show();
        dismissedByItem = false;
        popup.showAtLocation(parent, Gravity.BOTTOM, verticalOffSet, horizontalOffset);
    }

    public View findItemView(int index) {
        // The argument is used as a view id and searched for within the popup's content view.
        View v = popup.getContentView();
        return v.findViewById(index);
    }

    public interface ItemClickListener {
        /**
         * On popup item click listener events interface
         *
         * @param source Popup window source
         * @param pos    Position of item in list
         * @param actionId action ID
         */
        void onItemClick(AnnotationMenuPopup source, int pos, int actionId);
    }

    public interface DismissListener {
        /**
         * On dismiss event interface for popup window
         */
        void onDismiss();
    }


}
