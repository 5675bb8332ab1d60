/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.list.events;

/** Told: the selection of a list was cleared. */
public interface ClearSelectionListener {
    void clearSelection(ClearSelectionEvent event);
}
