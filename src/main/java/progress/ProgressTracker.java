/*
 * Tracks one transfer: a mode, label, progress and state code, a failure cause, and a total
 * against which advance computes a clamped percentage. reset clears the counters but keeps state,
 * error and the paused and finished flags.
 */
package progress;

public class ProgressTracker {

    private int mode;
    private int progress;
    private String label;
    private int percent;
    private boolean paused;
    private long total;
    private long transferred;
    private int state;
    private Throwable error;
    private boolean finished;

    public ProgressTracker() {
        reset();
        percent = 0;
    }

    public void fail(Throwable e) {
        reset();
        state = 2;
        error = e;
    }

    public void restart() {
        reset();
        state = 0;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isFinished() {
        return finished;
    }

    public void reset() {
        mode = -1;
        progress = 0;
        label = null;
        total = 0;
        transferred = 0;
        this.percent = 0;
    }

    public void setMode(int m) {
        mode = m;
    }

    public void setLabel(String l) {
        label = l;
    }

    public void setState(int s) {
        state = s;
    }

    public void setProgress(int p) {
        progress = p;
    }

    public void setTotal(long t) {
        total = t;
    }

    /**
     * Adds x to the running count. When total is positive, the percentage is the count times 100
     * divided by total, capped at 100, so total 200 after 50 gives 25. It then blocks the calling
     * thread while paused is set, polling every 150 ms, and an interrupt does not end the wait.
     */
    public void advance(long x) {
        transferred += x;
        if (total > 0L) {
            percent = (int) (transferred * 100L / total);
            if (percent > 100)
                percent = 100;
        }
        while (paused) {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
            }
        }
    }
}
