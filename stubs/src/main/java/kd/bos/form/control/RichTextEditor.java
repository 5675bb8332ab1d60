/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;

public class RichTextEditor extends Control {
    private final List<InputFocusListener> inputFocusListeners = new ArrayList<>();
    public void setText(String text) {
        view.setCaption(key, text);
    }

    public String getText() {
        return view.getCaption(key);
    }

    public void addInputFocusListener(InputFocusListener listener) {
        inputFocusListeners.add(listener);
    }

    /** Puts the focus in the input; its focus listeners hear it. */
    public void setFocus() {
        view.executeClientCommand("focus", key);
        FireFocusEvent evt = new FireFocusEvent(this);
        for (InputFocusListener listener : new ArrayList<>(inputFocusListeners)) {
            listener.inputFocus(evt);
        }
    }
}
