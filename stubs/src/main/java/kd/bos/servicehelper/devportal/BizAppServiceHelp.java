/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Applications of the development portal (entity bos_devportal_bizapp). */
public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The application the form belongs to, null if the form names none. */
    public static DynamicObject getBizAppByFormID(String formId) {
        String appId = FormMetadataCache.getFormConfig(formId).getAppId();
        return appId == null ? null : BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
    }
}
