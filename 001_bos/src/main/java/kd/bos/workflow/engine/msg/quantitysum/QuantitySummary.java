/*
 * Each constant carries the signed step, +1 or -1, that getValue returns for moving a counter.
 */
package kd.bos.workflow.engine.msg.quantitysum;

/**
 * Whether a change adds one to a user's counter or takes one away.
 */
public enum QuantitySummary {
    PLUS(1), MINUS(-1);

    private final int value;

    QuantitySummary(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
