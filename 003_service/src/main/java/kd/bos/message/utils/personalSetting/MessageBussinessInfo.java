/*
 * Carries one message-center job as a serializable pair: a type string and a data map.
 * MessageBussinessPublishUtil puts such objects on a queue, which is why the class is
 * Serializable.
 */
package kd.bos.message.utils.personalSetting;

import java.io.Serializable;
import java.util.Map;

/** A business job for the message center, e.g. marking messages dealt with; type is a Type number. */
public class MessageBussinessInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Nothing here checks this value against the Type constants, so any string is kept as given.
     */
    private String type;
    /**
     * The payload is stored and returned as the same map instance, and no key is required here.
     */
    private Map<String, Object> data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Each constant only carries the string that getNumber returns and that setType expects.
     */
    public enum Type {
        DEALMESSAGE("dealMessage"),
        RECORDREADTIME("recordReadTime");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
