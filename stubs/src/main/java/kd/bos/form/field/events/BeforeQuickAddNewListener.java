/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.field.events;

/** Told before a base data field opens the form to add a new row of its entity. */
public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
