/*
 * Four ordered levels, each with a lowercase key; the order in which the constants are declared is
 * what isAtLeast compares.
 */
package kd.bos.workflow.engine.impl.history;

/**
 * How much history the engine records, from nothing to everything; each level records all that the
 * levels below it record.
 */
public enum HistoryLevel {

    NONE("none"),
    ACTIVITY("activity"),
    AUDIT("audit"),
    FULL("full");

    private final String key;

    HistoryLevel(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * For example, FULL.isAtLeast(AUDIT) is true and ACTIVITY.isAtLeast(AUDIT) is false.
     */
    public boolean isAtLeast(HistoryLevel level) {
        return this.compareTo(level) >= 0;
    }
}
