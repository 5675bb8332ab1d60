/*
 * Five states, each with a number equal to its lower-cased name, e.g. CHECK gives "check";
 * getNumber returns that text.
 */
package kd.bos.workflow.engine.msg.model.yzj;

/**
 * The state a mobile to-do moves to; the number selects the request sent to the channel.
 */
public enum YzjToDoState {
    INIT("init"), CREATE("create"), DEAL("deal"), DELETE("delete"), CHECK("check");

    private final String number;

    YzjToDoState(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
