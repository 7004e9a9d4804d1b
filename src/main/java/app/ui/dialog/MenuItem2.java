package app.ui.dialog;

import android.graphics.drawable.Drawable;

public class MenuItem2 {
    private int id;
    private String title;
    /**
     * Defaults to false; no member of this class changes it.
     */
    private boolean selected;
    private Drawable icon;

    /**
     * Menu item constructor
     *
     * @param id    of menu item
     * @param title of menu item
     * @param icon  of menu item
     */
    public MenuItem2(int id, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.id = id;
    }

    /**
     * Empty item with id -1 and no title or icon.
     */
    public MenuItem2() {
        this(-1, null, null);
    }

    /**
     * Get selected state
     *
     * @return true, if item is selected, false otherwise
     */
    public boolean isSelected() {
        return selected;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

}
