/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

/** An entry (or the bill itself) whose rows record their source rows (fields key_sbillid, ...). */
public class LinkSetItemElement {
    private final String linkEntityKey;

    public LinkSetItemElement(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
