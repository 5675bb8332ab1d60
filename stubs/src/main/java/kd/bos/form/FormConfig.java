/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form's settings: its caption. */
public class FormConfig {
    private String appId;
    private String bizAppNumber;
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }
}
