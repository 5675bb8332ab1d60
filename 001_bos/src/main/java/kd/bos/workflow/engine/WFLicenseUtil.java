package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/** Licence checks of the workflow: the platform's licence service decides. */
public class WFLicenseUtil {

    private static final String LICENSE_GROUP = "CP_WFS";

    public static String getVersionTooLowNotice() {
        return ResManager.loadKDString("当前许可版本过低，不能使用工作流服务，请联系管理员购买许可。", "WFLicenseUtil_1", "bos-wf-engine");
    }

    public static String getExceedLimitNotice() {
        return ResManager.loadKDString("启用的流程数量超出许可范围，请联系管理员购买许可。", "WFLicenseUtil_2", "bos-wf-engine");
    }

    public static void checkLicenseAllowCount(Long enabledCount) {
        checkLicenseAllowCount(enabledCount, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * Throws unless the licence service grants the workflow group. With adding, one more enabled
     * process is counted; with exceedAsLimit, a refusal reports the exceeded limit, else the
     * missing licence.
     */
    public static void checkLicenseAllowCount(Long enabledCount, Boolean adding, Boolean exceedAsLimit) {
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP);
        long count = (enabledCount == null ? 0L : enabledCount) + (Boolean.TRUE.equals(adding) ? 1L : 0L);
        if (result == null || !Boolean.TRUE.equals(result.getHasLicense())) {
            if (Boolean.TRUE.equals(exceedAsLimit) && count > 0) {
                throw new WFEngineException(WFErrorCode.licenseExceedLimitException(), new Object[] { count });
            }
            throw new WFEngineException(WFErrorCode.licenseVerifyException(), null);
        }
    }
}
