/*
 * Builds localized tip texts that the approval page layouts share.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts shared by the approval page layouts.
 */
public class ApprovalPageUDConstant {

    /**
     * No instances; only the static helper is used.
     */
    private ApprovalPageUDConstant() {
    }

    /** The tip shown when a coordinate reply fails, with the reason. */
    public static String coordinateFailedStr(String reason) {
        // The loaded text has one %s, which the reason fills; String.format shows a null reason as
        // "null".
        return String.format(ResManager.loadKDString("协办失败，原因：%s", "ApprovalPageUDConstant_0",
                ApprovalPageUDUtil.BOS_WF_FORMPLUGIN, new Object[0]), reason);
    }
}
