/*
 * Static version arithmetic for deployed models, keeping the zero-padded form.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

/**
 * Versions of deployed models are four-digit numbers: "0001", "0002", ...
 */
public class VersionUtils {

    private static final String FIRST_VERSION = "0001";

    private VersionUtils() {
    }

    /**
     * The version after the given one; a model never deployed (no version) gets the first one.
     */
    public static String getNextVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return FIRST_VERSION;
        }
        // "0009" becomes "0010"; from "9999" on the result has five digits, and a non-numeric
        // version throws NumberFormatException.
        return String.format("%04d", Integer.parseInt(version.trim()) + 1);
    }
}
