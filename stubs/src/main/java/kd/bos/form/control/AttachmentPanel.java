/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** A panel of attached files: keeps their urls and tells its listeners of uploads and removals. */
public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Object> urls = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files. */
    public void upload(Object... newUrls) {
        urls.addAll(Arrays.asList(newUrls));
        UploadEvent evt = new UploadEvent(this, newUrls);
        new ArrayList<>(uploadListeners).forEach(l -> l.upload(evt));
    }

    /** The user removes files. */
    public void remove(Object... oldUrls) {
        urls.removeAll(Arrays.asList(oldUrls));
        UploadEvent evt = new UploadEvent(this, oldUrls);
        new ArrayList<>(uploadListeners).forEach(l -> l.remove(evt));
    }

    public List<Object> getUrls() {
        return urls;
    }
}
