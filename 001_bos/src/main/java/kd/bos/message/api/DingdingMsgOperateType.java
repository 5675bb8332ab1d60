/*
 * getNumber gives the operation text; creating a message is the only operation defined.
 */
package kd.bos.message.api;

/**
 * What a DingTalk message request does: send a new work notice.
 */
public enum DingdingMsgOperateType {
    CREATE("create");

    private final String number;

    DingdingMsgOperateType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
