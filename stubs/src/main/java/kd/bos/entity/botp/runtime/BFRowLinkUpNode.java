/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bill and, above it, the source bills it was made from (each with its own sources). */
public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
