/** The kind of a Record (app.model.Record.type). */
package styles;

public enum TextStyle {
}
