package events;

/**
 * What the data layer hands its observers: the name of what happened and its data.
 */
public class DataEvent {
    public final String name;
    public final Object data;

    public DataEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
