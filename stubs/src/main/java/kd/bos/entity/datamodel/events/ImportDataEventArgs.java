/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** A row was imported: the row read; a plugin may cancel it with messages. */
public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** A message why the row is refused, at this entry row (-1 for the head). */
    public void addCancelMessage(int type, int rowIndex, String message) {
        cancelMessages.add((rowIndex < 0 ? "" : "row " + rowIndex + ": ") + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
