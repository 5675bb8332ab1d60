/*
 * Result of an aggregation that can only be read here: whether it is over, and the primary keys of
 * its bills.
 */
package kd.bos.workflow.engine.extitf;

import java.util.Set;

public class AggregateResult {

    private boolean over;

    public boolean isOver() {
        return over;
    }

    private Set<String> billPks;

    public Set<String> getBillPks() {
        return billPks;
    }
}
