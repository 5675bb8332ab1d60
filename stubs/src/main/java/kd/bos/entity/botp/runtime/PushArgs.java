/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/** What to push: source bills of one entity into new bills of the target entity. */
public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean hasRight;
    private boolean autoSave;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final List<String> ruleIds = new ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    /** Whether the push runs with the rights already checked (no further check). */
    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The conversion rules to use (empty: the default rule). */
    public List<String> getRuleIds() {
        return ruleIds;
    }
}
