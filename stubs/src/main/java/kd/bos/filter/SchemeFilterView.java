/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/** The filter scheme panel of a list: its filter columns. */
public class SchemeFilterView {
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
