/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.fieldtip;

import java.util.ArrayList;
import java.util.List;

/** When a field tip goes away: on this action on these fields. */
public class DeleteRule {
    private String action;
    private List<String> fields = new ArrayList<>();

    public void setAction(String action) {
        this.action = action;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "until " + action + " on " + fields;
    }
}
