/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

/** A control showing html content. */
public class Html extends Control {
    public void setConent(String content) {
        view.setCaption(key + ".content", content);
    }
}
