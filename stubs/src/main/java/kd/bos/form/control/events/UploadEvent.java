/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files were uploaded to (or removed from) a control: their urls. */
public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls.clone();
    }

    public Object[] getUrls() {
        return urls.clone();
    }
}
