/*
 * Status values for DingTalk tasks and approval instances; getNumber gives the string sent, which
 * equals each constant's name.
 */
package kd.bos.message.service.utils;

/**
 * 钉钉待办及审批实例状态
 */
public enum TodoStatus {
    COMPLETED("COMPLETED"),
    TERMINATED("TERMINATED"),
    CANCELED("CANCELED");

    private final String number;

    TodoStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
