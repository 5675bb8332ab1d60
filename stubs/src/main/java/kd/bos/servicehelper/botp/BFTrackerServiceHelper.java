/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The bill tracker: which bills were made from which. A row of botp_billtracker (sentity, sbillid,
 * tentity, tbillid) links a source bill to a target bill made from it.
 */
public class BFTrackerServiceHelper {
    private static final String TRACKER = "botp_billtracker";

    private BFTrackerServiceHelper() {
    }

    /** Records that the target bill was made from the source bill. */
    static void link(String sourceEntity, Object sourceBillId, String targetEntity, Object targetBillId) {
        DynamicObject row = ORM.create().newDynamicObject(TRACKER);
        row.set("sentity", sourceEntity);
        row.set("sbillid", ((Number) sourceBillId).longValue());
        row.set("tentity", targetEntity);
        row.set("tbillid", ((Number) targetBillId).longValue());
        ORM.create().save(new DynamicObject[] {row});
    }

    private static List<DynamicObject> links(String side, String entityNumber, Long[] billIds) {
        if (billIds == null || billIds.length == 0) {
            return new ArrayList<>();
        }
        return ORM.create().query(TRACKER, "sentity,sbillid,tentity,tbillid", new QFilter[] {
            new QFilter(side + "entity", "=", entityNumber), new QFilter(side + "billid", "in", Arrays.asList(billIds))});
    }

    /** The direct source bills of the bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (DynamicObject link : links("t", entityNumber, billIds)) {
            result.computeIfAbsent(link.getString("sentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return result;
    }

    /** The direct target bills of the bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (DynamicObject link : links("s", entityNumber, billIds)) {
            result.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return result;
    }

    /**
     * For each bill made from others, the tree of its sources up to the first bills; onlyDirect
     * stops after one level. A bill made from none has no entry.
     */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
        Map<Long, BFRowLinkUpNode> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            BFRowLinkUpNode node = new BFRowLinkUpNode(rowId(entityNumber, billId));
            fillUp(node, entityNumber, billId, onlyDirect, new HashSet<>());
            if (!node.getSNodes().isEmpty()) {
                result.put(billId, node);
            }
        }
        return result;
    }

    /** For each bill, the tree of its targets down to the last bills; onlyDirect stops after one level. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
        Map<Long, BFRowLinkDownNode> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(rowId(entityNumber, billId));
            fillDown(node, entityNumber, billId, onlyDirect, new HashSet<>());
            result.put(billId, node);
        }
        return result;
    }

    private static BFRowId rowId(String entityNumber, Long billId) {
        return new BFRowId(ConvertMetaServiceHelper.loadTableDefine(entityNumber).getTableId(), billId);
    }

    private static void fillUp(BFRowLinkUpNode node, String entityNumber, Long billId, boolean onlyDirect, Set<String> seen) {
        if (!seen.add(entityNumber + ":" + billId)) {
            return;
        }
        for (DynamicObject link : links("t", entityNumber, new Long[] {billId})) {
            String source = link.getString("sentity");
            long sourceId = link.getLong("sbillid");
            BFRowLinkUpNode up = new BFRowLinkUpNode(rowId(source, sourceId));
            node.getSNodes().put(up.getRowId(), up);
            if (!onlyDirect) {
                fillUp(up, source, sourceId, false, seen);
            }
        }
        // only the bills of the path walked are not entered again: a bill reached on two paths has its sources on both
        seen.remove(entityNumber + ":" + billId);
    }

    private static void fillDown(BFRowLinkDownNode node, String entityNumber, Long billId, boolean onlyDirect, Set<String> seen) {
        if (!seen.add(entityNumber + ":" + billId)) {
            return;
        }
        for (DynamicObject link : links("s", entityNumber, new Long[] {billId})) {
            String target = link.getString("tentity");
            long targetId = link.getLong("tbillid");
            BFRowLinkDownNode down = new BFRowLinkDownNode(rowId(target, targetId));
            node.getTNodes().put(down.getRowId(), down);
            if (!onlyDirect) {
                fillDown(down, target, targetId, false, seen);
            }
        }
    }
}
