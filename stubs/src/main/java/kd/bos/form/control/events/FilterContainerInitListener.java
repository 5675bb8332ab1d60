/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control.events;

/** Hears the set-up of a filter panel. */
public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent event);
}
