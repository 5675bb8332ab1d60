/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import kd.bos.form.TipsSupport;

public class Image extends TipsSupport {
    public void setUrl(String url) {
        view.setCaption(key + ".url", url);
    }
}
