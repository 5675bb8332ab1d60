/*
 * Helpers that fill the four result keys an upgrade step returns. wrapResultMap writes into a map
 * the caller supplies, and afterExecuteSql builds a new success map through it.
 */
package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills the result map an upgrade step hands back to the host: "success", "log", "el" (the error
 * text) and "info" (what was done, for the user).
 */
public class UpgradeServiceUtil {

    private UpgradeServiceUtil() {
    }

    public static void wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el,
            String info) {
        // success is autoboxed to Boolean, and any existing entries under these four keys are
        // overwritten.
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", el);
        resultMap.put("info", info);
    }

    /**
     * The result of a step with nothing to do after the SQL files ran: a success carrying the given
     * log text, if any.
     */
    public static Map<String, Object> afterExecuteSql(String log) {
        Map<String, Object> resultMap = new HashMap<>();
        // el is an empty string rather than null, and info is null, so a caller reading el on
        // success gets "".
        wrapResultMap(resultMap, true, log, "", null);
        return resultMap;
    }
}
