/*
 * Holds final scheduling data: a deadline, details, priority and version. It exposes its size and
 * toggle through Metrics.
 */
package app.model;

public class Snapshot implements Metrics {
    public final long deadline;
    public final SnapshotDetails details;
    public final Dimensions size;
    public final Toggle flag;
    public final int priority;
    public final int version;

    public Snapshot(long deadline, SnapshotDetails details, Dimensions size, Toggle flag, int priority, int version) {
        this.deadline = deadline;
        this.details = details;
        this.size = size;
        this.flag = flag;
        this.priority = priority;
        this.version = version;
    }

    @Override
    public Dimensions getDimensions() {
        return size;
    }

    @Override
    public Toggle getToggle() {
        return flag;
    }

    public SnapshotDetails getDetails() {
        return details;
    }

    public long getDeadline() {
        return deadline;
    }

    /**
     * Strict comparison: with deadline 100, isBefore(100) is false and isBefore(101) is true.
     */
    public boolean isBefore(long time) {
        return deadline < time;
    }
}
