package kd.bos.workflow.engine.impl;

import java.util.StringJoiner;

/** Names traced pieces of work of the engine: the action and what it works on, as one tag value. */
public class WfTracerHelper {

    private WfTracerHelper() {
    }

    /** For example ("startEventReceived", "evt", "1") gives "startEventReceived[evt,1]". */
    public static String wrapTagValue(String action, Object... values) {
        StringJoiner joiner = new StringJoiner(",", action + "[", "]");
        for (Object value : values) {
            joiner.add(String.valueOf(value));
        }
        return joiner.toString();
    }
}
