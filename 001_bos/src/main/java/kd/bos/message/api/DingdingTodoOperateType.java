/*
 * Each operation carries its text form, read with getNumber; the enum name and that text differ
 * only in case.
 */
package kd.bos.message.api;

/**
 * What a DingTalk to-do request does: create the to-do, mark it done, or cancel it.
 */
public enum DingdingTodoOperateType {
    CREATE("create"), DEAL("deal"), DELETE("delete");

    private final String number;

    DingdingTodoOperateType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
