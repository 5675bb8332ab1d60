/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/** What a form is opened with: its id, caption, style, custom parameters and close call-back. */
public class FormShowParameter {
    private String rootPageId;
    private String formId;
    private String caption;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String serviceAppId;
    private OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final Map<String, Object> clientParams = new LinkedHashMap<>();
    private final List<String> custPlugins = new ArrayList<>();
    private boolean showTitle = true;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> values) {
        customParams.putAll(values);
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    /** Adds a plugin class the opened form runs besides its own. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public String toString() {
        return (formId == null ? "" : formId) + " " + openStyle.getShowType() + " " + customParams;
    }

    /** The page the chain of opened pages started from (this page when opened alone). */
    public String getRootPageId() {
        return rootPageId == null ? pageId : rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    /** Sets the status by its number (0 new, 1 edit, 2 view). */
    public void setStatusValue(int value) {
        setStatus(OperationStatus.values()[value]);
    }

    /** A parameter from a map: formId, caption, pageId, appId and the rest as custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> values) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {
                case "formId":
                    parameter.setFormId((String) value);
                    break;
                case "caption":
                    parameter.setCaption((String) value);
                    break;
                case "pageId":
                    parameter.setPageId((String) value);
                    break;
                case "appId":
                    parameter.setAppId((String) value);
                    break;
                default:
                    parameter.setCustomParam(entry.getKey(), value);
            }
        }
        return parameter;
    }
}
