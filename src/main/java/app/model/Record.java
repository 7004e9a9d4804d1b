/*
 * Value holder for one displayed entry, with titles, links, an image address, a TextStyle type, a
 * label, a description, an author and a count. Every field is final and set once by the
 * constructor. No argument is checked, so any string or the style may be null.
 */
package app.model;

import styles.TextStyle;

public class Record {
    public final String title;
    public final String subtitle;
    public final String url;
    public final String imageUrl;
    public final TextStyle type;
    public final String label;
    public final String description;
    public final String author;
    public final int count;

    public Record(String title, String subtitle, String url, String imageUrl,
                  TextStyle type, String label, String description, String author, int count) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.imageUrl = imageUrl;
        this.type = type;
        this.label = label;
        this.description = description;
        this.author = author;
        this.count = count;
    }
}
