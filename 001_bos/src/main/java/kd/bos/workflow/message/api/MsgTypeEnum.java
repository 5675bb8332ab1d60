/*
 * Enum that pairs each workflow message type with the number string that getNumber returns for
 * storing and looking it up.
 */
package kd.bos.workflow.message.api;

/**
 * Message types (msg_type numbers) the workflow sends with its own channels setting.
 */
public enum MsgTypeEnum {
    MESSAGE("message"), TASK("task"), WARNING("warning"), ALARM("alarm");

    private final String number;

    MsgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
