/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private String text;
    private static final long serialVersionUID = 1L;
    private int progress;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    /** The text the progress bar shows. */
    public void setText(String text) {
        this.text = text;
    }
}
