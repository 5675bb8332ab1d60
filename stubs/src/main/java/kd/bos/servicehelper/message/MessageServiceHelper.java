/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.message;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The message service: channel messages go to the channel handlers of the message application
 * (kd.bos.message.service.handler), the channels of a message type come from msg_type (channels:
 * comma-separated msg_channel ids) and msg_channel (number).
 */
public class MessageServiceHelper {
    private static final String HANDLERS = "kd.bos.message.service.handler.";

    private MessageServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String handler, String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : Class.forName(HANDLERS + handler).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return (Map<String, Object>) m.invoke(null, args);
                }
            }
            throw new IllegalStateException("No message handler method " + handler + "." + method);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No message handler " + handler + ": " + e, e);
        }
    }

    /** The to-do's type ("deal", "delete", else create) picks the DingTalk handler's call. */
    public static Map<String, Object> dingdingTodo(Object todoInfo) {
        String type = String.valueOf(property(todoInfo, "getTodoType"));
        if ("deal".equals(type) || "delete".equals(type)) {
            return call("DingdingHandler", type + "Todo", property(todoInfo, "getProcessInstanceId"),
                    property(todoInfo, "getTaskId"));
        }
        return call("DingdingHandler", "createtodo", todoInfo);
    }

    private static Object property(Object bean, String getter) {
        try {
            return bean.getClass().getMethod(getter).invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No " + getter + " on " + bean.getClass().getName(), e);
        }
    }

    public static Map<String, Object> dingdingMessage(Object messageInfo) {
        return call("DingdingHandler", "sendMessage", messageInfo);
    }

    public static Map<String, Object> queryDDTask(String openId, long offSet, long count, long status) {
        return call("DingdingHandler", "queryDDTask", openId, offSet, count, status);
    }

    public static Map<String, Object> sendWeixinqyMessage(Object messageInfo) {
        return call("WeixinqyHandler", "sendMessage", messageInfo);
    }

    /** The channel numbers of the message type, comma-separated ("" if it has none). */
    public static String getChannelsByMsgTypeNum(String typeNumber) {
        DynamicObject type = ORM.create().queryOne("msg_type", "id,channels", new QFilter[] {new QFilter("number", "=", typeNumber)});
        if (type == null || type.getString("channels") == null) {
            return "";
        }
        List<Long> ids = new ArrayList<>();
        for (String id : type.getString("channels").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        if (ids.isEmpty()) {
            return "";
        }
        DynamicObjectCollection channels = ORM.create().query("msg_channel", "number", new QFilter[] {new QFilter("id", "in", ids)});
        StringBuilder numbers = new StringBuilder();
        for (DynamicObject channel : channels) {
            numbers.append(numbers.length() == 0 ? "" : ",").append(channel.getString("number"));
        }
        return numbers.toString();
    }

    /**
     * A tag of the account's message configuration (types and channels): it changes whenever that
     * configuration changes.
     */
    public static String getHashTag(String accountId) {
        StringBuilder config = new StringBuilder(String.valueOf(accountId));
        for (String entity : new String[] {"msg_type", "msg_channel"}) {
            for (DynamicObject row : ORM.create().query(entity, "*", null)) {
                config.append('|').append(row);
            }
        }
        return Integer.toHexString(config.toString().hashCode());
    }
}
