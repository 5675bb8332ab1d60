/*
 * Asks the licence service about group CP_WFS and fails with WFEngineException when the licence is
 * missing or when the count of enabled processes, plus one when adding, exceeds the allowed count.
 * The notice getters give the matching localized texts for display.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Checks the workflow licence: it must be held, and it limits how many processes can be enabled.
 */
public class WFLicenseUtil {

    private static final String LICENSE_GROUP = "CP_WFS";

    private WFLicenseUtil() {
    }

    public static String getVersionTooLowNotice() {
        return ResManager.loadKDString("当前产品版本不包含流程服务许可，请联系管理员。", "WFLicenseUtil_1", "bos-wf-engine");
    }

    public static String getExceedLimitNotice() {
        return ResManager.loadKDString("启用的流程数量已超过许可允许的数量，请联系管理员。", "WFLicenseUtil_2", "bos-wf-engine");
    }

    public static void checkLicenseAllowCount(Long enabledCount) {
        // The one-argument form assumes one more process is being enabled and reports a missing
        // licence as a licence failure.
        checkLicenseAllowCount(enabledCount, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * @param adding whether the caller enables one more process than enabledCount
     * @param checkHeld whether a missing licence fails with the licence notice rather than the limit notice
     */
    public static void checkLicenseAllowCount(Long enabledCount, Boolean adding, Boolean checkHeld) {
        LicenseCheckResult ret = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP);
        if (ret == null || !Boolean.TRUE.equals(ret.getHasLicense())) {
            throw new WFEngineException(Boolean.TRUE.equals(checkHeld) ? WFErrorCode.licenseVerifyException()
                    : WFErrorCode.licenseExceedLimitException(), null);
        }
        // A null count counts as 0. With 4 enabled, adding true and 5 allowed, count is 5 and
        // passes; with 5 enabled it is 6 and fails.
        long count = (enabledCount == null ? 0L : enabledCount) + (Boolean.TRUE.equals(adding) ? 1L : 0L);
        if (count > ret.getAllowCount()) {
            throw new WFEngineException(WFErrorCode.licenseExceedLimitException(), null);
        }
    }

}
