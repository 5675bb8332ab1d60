/*
 * An immutable value: the row index, id and name are fixed at construction and can only be read
 * afterwards.
 */
package kd.bos.workflow.management.plugin.scheme;

/**
 * The scheme card selected in the dynamic config scheme list: its row, id and name.
 */
public class SelectedScheme {

    /**
     * Row position as the caller gives it; it is not checked against the list.
     */
    private final int index;
    private final Long schemeId;
    private final String name;

    public SelectedScheme(int index, Long schemeId, String name) {
        this.index = index;
        this.schemeId = schemeId;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getName() {
        return name;
    }
}
