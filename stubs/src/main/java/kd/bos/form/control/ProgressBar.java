/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: while started, each poll of the client asks the listeners for the progress. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** Sets the percent and the text the bar shows. */
    public void setPercent(int percent, String text) {
        this.percent = percent;
        view.setCaption(key, text);
    }

    public int getPercent() {
        return percent;
    }

    /** The client polls: the listeners set the progress (the bar's percent) and its text (the bar's caption). */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this, percent);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(evt);
        }
        percent = evt.getProgress();
        if (evt.getText() != null) {
            view.setCaption(key, evt.getText());
        }
    }

    private String text;

    public String getText() {
        return text;
    }

}
