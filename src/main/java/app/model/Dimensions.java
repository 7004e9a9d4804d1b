/*
 * Final width and height pair; values are stored unchecked.
 */
package app.model;

public class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
