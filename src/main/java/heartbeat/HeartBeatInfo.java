/*
 * Contract for asking whether a heartbeat is due for a given key, with the result code reported
 * for each outcome.
 */
package heartbeat;

public interface HeartBeatInfo {
    public HeartBeatResult checkHeartBeat(String info);

    /**
     * Result of a heartbeat check.
     */
    public enum HeartBeatResult {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartBeatResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
