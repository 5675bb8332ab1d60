/*
 * Compares versions numerically, part by part, and pads the shorter one with zeros. So "1.2"
 * equals "1.2.0", and "1.10" comes after "1.9".
 */
package kd.bos.workflow.engine;

/**
 * The engine's version, written into each new graph as its "bosVersion", and the comparison of
 * such dotted versions ("1.1.631").
 */
public class WFEngineVersion {

    private static final String VERSION = "1.1.631";

    private WFEngineVersion() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Whether the version comes before the base version; a graph without a version is older than
     * any.
     */
    public static boolean isPreviousVersion(String version, String baseVersion) {
        if (version == null || version.trim().isEmpty()) {
            return true;
        }
        String[] parts = version.trim().split("\\.");
        String[] baseParts = baseVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(parts.length, baseParts.length); i++) {
            // A missing part counts as 0: "1.1" against "1.1.631" compares 0 with 631 on the third
            // part and returns true.
            long part = i < parts.length ? toNumber(parts[i]) : 0L;
            long basePart = i < baseParts.length ? toNumber(baseParts[i]) : 0L;
            if (part != basePart) {
                return part < basePart;
            }
        }
        // Every part is equal, so the version is not earlier than the base.
        return false;
    }

    private static long toNumber(String part) {
        // Keeps only the leading digits: "631a" gives 631 and "rc1" gives 0, so a part that starts
        // with a letter compares as 0.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }
}
