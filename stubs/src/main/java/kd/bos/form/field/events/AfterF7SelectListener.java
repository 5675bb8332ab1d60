/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

/** Told after a value was picked in a base data field's pick list. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
