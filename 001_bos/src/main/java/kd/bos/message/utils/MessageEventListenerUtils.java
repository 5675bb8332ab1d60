package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls the business plugins registered for message events: a plugin is a class named by its
 * full name, with a public method named after the event's number that takes the event's
 * parameters.
 */
public class MessageEventListenerUtils {

    private MessageEventListenerUtils() {
    }

    /** The title and content ("messageTitle", "messageContent") the plugin works out. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> calculateMessageContent(String bizPlugin, Map<String, Object> params)
            throws ReflectiveOperationException {
        Object plugin = Class.forName(bizPlugin).getDeclaredConstructor().newInstance();
        Object result = plugin.getClass().getMethod(MessageEventType.CALCULATEMESSAGECONTENT.getNumber(), Map.class)
                .invoke(plugin, params);
        return result == null ? new HashMap<>() : (Map<String, Object>) result;
    }
}
