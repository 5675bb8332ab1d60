/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form's settings: its caption and the application it belongs to. */
public class FormConfig {
    private LocaleString caption;
    private String appId;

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
}
