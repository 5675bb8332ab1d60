/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

/** A saved filter of a list: its condition and whether it is the default one. */
public class FilterScheme {
    private boolean isDefault;
    private FilterCondition filterCondition;

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    private final String name;

    public FilterScheme(String name, boolean isDefault, FilterCondition filterCondition) {
        this.name = name;
        this.isDefault = isDefault;
        this.filterCondition = filterCondition;
    }

    public String getName() {
        return name;
    }

}
