/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;

/** A filter of the list's filter schemes: the user picks how to compare the field. */
public class SchemeFilterColumn extends FilterColumn {
    private List<CompareType> compareTypes = new ArrayList<>();

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    public void setCompareTypes(List<CompareType> compareTypes) {
        this.compareTypes = compareTypes;
    }
}
