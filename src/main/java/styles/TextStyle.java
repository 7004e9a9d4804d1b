package styles;

/** The kind of a Record (app.model.Record.type). */
public enum TextStyle {
}
