/*
 * Carries the business keys of the bills for an aggregation call, grouped under their entity
 * number in one map.
 */
package kd.bos.workflow.engine.extitf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What an aggregation plugin is handed: the bills to aggregate, by entity number.
 */
public class AggregateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Set<String>> bills = new HashMap<>();

    /**
     * Replaces any earlier set for the same entity number rather than merging with it, and stores
     * the set as passed.
     */
    public void putBills(String entityNumber, Set<String> businessKeys) {
        bills.put(entityNumber, businessKeys);
    }

    /**
     * Returns the live map, so callers can change its contents.
     */
    public Map<String, Set<String>> getBills() {
        return bills;
    }

    @Override
    public String toString() {
        return "AggregateInfo" + bills;
    }
}
