/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import kd.bos.form.TipsSupport;

public class Label extends TipsSupport {
    public void setText(String text) {
        view.setCaption(key, text);
    }

    public String getText() {
        return view.getCaption(key);
    }
}
