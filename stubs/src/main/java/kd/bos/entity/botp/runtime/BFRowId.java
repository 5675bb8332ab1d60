/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

/** A bill in the bill tracker: the table of its entity and its id. */
public class BFRowId {
    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Objects.equals(mainTableId, ((BFRowId) o).mainTableId)
                && Objects.equals(billId, ((BFRowId) o).billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId);
    }

    @Override
    public String toString() {
        return mainTableId + ":" + billId;
    }
}
