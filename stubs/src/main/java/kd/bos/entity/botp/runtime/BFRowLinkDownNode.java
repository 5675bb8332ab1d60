/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bill and, below it, the target bills made from it (each with its own targets). */
public class BFRowLinkDownNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
