/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** Rows are about to be imported into a form: the rows read from the file. */
public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
