/*
 * Lists the events that business plugins can subscribe to, pairing each with a localized display
 * name and a fixed code string. The static getName maps a code back to its display name in the
 * current language.
 */
package kd.bos.message.utils;

import kd.bos.message.mutilLange.MultiLangEnumBridge;

/**
 * 事件类型：
 *      子系统注册的业务插件中可以订阅特定实现消息中心提供事件
 */
public enum MessageEventType {

    /**
     * 推送结果：成功结果
     */
    SUBSCRIBESUCCESSRESULT(new MultiLangEnumBridge("消息推送成功结果订阅",
            "MessageEventType_0", "bos-mservice-message"), "successOfSendMsg"),

    /**
     * 推送结果：失败结果
     */
    SUBSCRIBEFAILRESULT(new MultiLangEnumBridge("消息推送失败结果订阅",
            "MessageEventType_1", "bos-mservice-message"), "failOfSendMsg"),

    /**
     * 业务干预：推送消息前，业务层可对消息做最后的修改
     */
    INTERVENEMSGSSEND(new MultiLangEnumBridge("业务干预消息推送",
            "MessageEventType_2", "bos-mservice-message"), "bizInterveneSendMsg"),

    /**
     * 计算消息内容：由业务插件计算消息内容
     */
    CALCULATEMESSAGECONTENT(new MultiLangEnumBridge("业务插件计算消息内容",
            "MessageEventType_3", "bos-mservice-message"), "calculateMessageContent");

    /**
     * The name is resolved through loadKDString on every getName call, so it follows the current
     * language.
     */
    private MultiLangEnumBridge name;
    private String number;

    MessageEventType(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Linear, case-sensitive scan over all constants; null or an unknown code yields null, e.g.
     * "failOfSendMsg" yields the SUBSCRIBEFAILRESULT name.
     */
    public static String getName(String number) {
        if (number == null) {
            return null;
        }
        for (MessageEventType messageEventType : MessageEventType.values()) {
            if (number.equals(messageEventType.getNumber())) {
                return messageEventType.getName();
            }
        }
        return null;
    }

    public String getName() {
        return name.loadKDString();
    }
}
