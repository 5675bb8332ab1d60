/*
 * Declares a lookup in both directions between bills, keyed by entity number, plus an optional
 * conversion that throws unless an implementation overrides it.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One way of finding related bills (conversion records, correlation, cost records, ...): the
 * direct source bills of target bills and the direct target bills of source bills, as entity
 * number to bill ids.
 */
public interface IRelationService {
    Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks, Map<String, Object> extraParams);

    Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks, Map<String, Object> extraParams);

    /** Converts source bills into target bills and gives the target ids; only conversion records can do it. */
    default List<String> convert(String srcEntity, String targetEntity, List<String> srcPks, String afterOperation, Map<String, Object> extraParams) {
        // The message names the implementing class; for a class named X it reads "X does not
        // convert bills", which shows which service was asked.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not convert bills");
    }
}
