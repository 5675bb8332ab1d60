/*
 * Looks up a testing plan's decision for a workflow task by combining the task's history row with
 * the plan's wf_testingdecision rows.
 */
package kd.bos.workflow.unittest.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of testing plans.
 */
public class TestingPlanUtil {

    private static final String TESTINGDECISION = "wf_testingdecision";

    private TestingPlanUtil() {
    }

    /**
     * The decision a testing plan gives a node on the pass the task belongs to: a node met for the
     * n-th time in its process instance takes the plan's decision for cycle n. Null when the task is
     * unknown or the plan sets none for that pass.
     */
    public static String getCycleDecisionByTaskId(Long taskId, Long planId) {
        if (taskId == null || planId == null) {
            return null;
        }
        // Reads the task's process instance id and node definition key; the result is null when no
        // row has this id.
        Object[] task = DB.query(DBRoute.workflow, "SELECT fprocinstid, ftaskdefkey FROM t_wf_hitaskinst WHERE fid = ?",
            new Object[]{taskId}, rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getString(2)} : null);
        if (task == null || task[1] == null) {
            return null;
        }
        String taskDefKey = (String) task[1];
        // Counts this node's tasks in the same instance whose id is not above taskId, which relies
        // on ids growing with creation. For example, tasks 10, 20 and 30 of one node give task 20
        // the cycle 2.
        Integer cycle = DB.query(DBRoute.workflow,
            "SELECT COUNT(fid) FROM t_wf_hitaskinst WHERE fprocinstid = ? AND ftaskdefkey = ? AND fid <= ?",
            new Object[]{task[0], taskDefKey, taskId}, rs -> rs.next() ? rs.getInt(1) : 0);
        DynamicObjectCollection decisions = QueryServiceHelper.query(TESTINGDECISION, "nodeid,cycle,decision",
            new QFilter[]{new QFilter("planid", "=", planId)});
        for (DynamicObject decision : decisions) {
            String nodeId = decision.getString("nodeid");
            // A row matches when its node id ends the definition key and its cycle equals the
            // count; the first such row in query order wins.
            if (nodeId != null && taskDefKey.endsWith(nodeId) && decision.getInt("cycle") == cycle) {
                return decision.getString("decision");
            }
        }
        return null;
    }
}
