/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

/** A filter a user saved for a list under a name; one may be the default. */
public class FilterScheme {
    private final String name;
    private final boolean isDefault;
    private final FilterCondition filterCondition;

    public FilterScheme(String name, boolean isDefault, FilterCondition filterCondition) {
        this.name = name;
        this.isDefault = isDefault;
        this.filterCondition = filterCondition;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
