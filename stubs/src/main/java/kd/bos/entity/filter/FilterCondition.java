/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter as a user builds it in a filter grid: its rows in order. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
