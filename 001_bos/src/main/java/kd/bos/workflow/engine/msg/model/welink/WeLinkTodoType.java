/*
 * Three actions, each with a number equal to its lower-cased name; getNumber returns that text,
 * e.g. DEAL gives "deal".
 */
package kd.bos.workflow.engine.msg.model.welink;

/**
 * What a WeLink to-do request does: create the to-do, or remove it once dealt with or deleted.
 */
public enum WeLinkTodoType {
    CREATE("create"), DEAL("deal"), DELETE("delete");

    private final String number;

    WeLinkTodoType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
