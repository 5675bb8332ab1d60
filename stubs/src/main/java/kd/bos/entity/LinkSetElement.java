/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** Where an entity records the source rows its rows were made from. */
public class LinkSetElement {
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
