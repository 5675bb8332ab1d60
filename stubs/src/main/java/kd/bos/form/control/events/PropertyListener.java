/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

/** Told when a property button of a designer is clicked. */
public interface PropertyListener {
    void click(PropertyEvent e);
}
