package tasks;

/** The task whose outcome a callback is told about; callbacks use it to tell their tasks apart. */
public interface TaskSource {
}
