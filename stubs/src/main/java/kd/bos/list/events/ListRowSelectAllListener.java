/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.events;

/** Told: all rows of a list were selected. */
public interface ListRowSelectAllListener {
    void listRowSelectAll(ListRowSelectAllEvent event);
}
