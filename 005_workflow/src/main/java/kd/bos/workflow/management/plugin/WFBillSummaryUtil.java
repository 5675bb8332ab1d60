/*
 * Decides whether a mobile bill summary configuration allows editing by scanning its entry rows.
 */
package kd.bos.workflow.management.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Helpers for the mobile bill summary configuration (wf_mbillsummary_cfg). */
public class WFBillSummaryUtil {

    private WFBillSummaryUtil() {
    }

    /** True if the configuration lets at least one of its fields be edited. */
    public static boolean editable(DynamicObject summaryConfig) {
        // A missing configuration or a missing entry collection counts as not editable.
        if (summaryConfig == null) {
            return false;
        }
        DynamicObjectCollection entries = summaryConfig.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return false;
        }
        // Stops at the first row flagged editable; an empty collection gives false.
        for (DynamicObject entry : entries) {
            if (entry.getBoolean("editable")) {
                return true;
            }
        }
        return false;
    }
}
