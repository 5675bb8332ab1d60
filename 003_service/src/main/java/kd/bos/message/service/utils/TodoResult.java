/*
 * Result value sent with a DingTalk task or instance update; getNumber gives the string that is
 * sent.
 */
package kd.bos.message.service.utils;

/**
 * 钉钉待办处理结果
 */
public enum TodoResult {
    AGREE("agree");

    private final String number;

    TodoResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
