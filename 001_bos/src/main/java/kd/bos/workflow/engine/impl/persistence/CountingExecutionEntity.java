/*
 * Each counted kind of row, from event subscriptions and tasks through the four job tables to
 * variables and identity links, has a plain int getter and setter. Callers change a count by
 * reading it and setting the new value. setCountEnabled takes a Boolean, while isCountEnabled
 * returns a boolean.
 */
package kd.bos.workflow.engine.impl.persistence;

/**
 * An execution that keeps counts of the rows that hang on it, so that they need not be counted
 * when it ends. The counts are kept only while counting is enabled on it.
 */
public interface CountingExecutionEntity {

    boolean isCountEnabled();

    void setCountEnabled(Boolean countEnabled);

    int getEventSubscriptionCount();

    void setEventSubscriptionCount(int count);

    int getTaskCount();

    void setTaskCount(int count);

    int getJobCount();

    void setJobCount(int count);

    int getTimerJobCount();

    void setTimerJobCount(int count);

    int getSuspendedJobCount();

    void setSuspendedJobCount(int count);

    int getDeadLetterJobCount();

    void setDeadLetterJobCount(int count);

    int getVariableCount();

    void setVariableCount(int count);

    int getIdentityLinkCount();

    void setIdentityLinkCount(int count);
}
