/*
 * For each bill that has a primary key, loads the tasks found by that key and keeps those that
 * match the category. For each task that passes the basic check, it runs GetSensitiveFieldInfoCmd
 * in the same command context under the approve operation. The results for each task are collected
 * as maps and serialized once at the end. Empty or fully skipped input gives an empty result map
 * with no key.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.engine.impl.cmd.task.GetSensitiveFieldInfoCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The sensitive-field changes an approval of the given bills makes, for every running task of each
 * bill: the result holds "sensitiveFieldInfos", a JSON list with one entry per task (isSensitiveChange,
 * sensitiveChangeMsg, sensitiveChangeLog, params with the change key).
 */
public class EnterSensitiveFieldChangeCmd implements Command<Map<String, Object>> {

    /**
     * The operation key used for every sensitive-field lookup, and for the basic check on API
     * calls.
     */
    private static final String APPROVE = "approve";

    private final String entityId;
    private final DynamicObject[] dataEntities;
    private final String operationKey;
    private final String category;
    /**
     * When true, the caller's operationKey is ignored and the approve key is checked instead.
     */
    private final boolean fromApi;

    /** wfVar: the caller's workflow variables; the comparison does not need them. */
    public EnterSensitiveFieldChangeCmd(String entityId, DynamicObject[] dataEntities, String operationKey,
            Map<String, Object> wfVar, String category, boolean fromApi) {
        this.entityId = entityId;
        this.dataEntities = dataEntities;
        this.operationKey = operationKey;
        this.category = category;
        this.fromApi = fromApi;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> result = new HashMap<>(2);
        // No bills gives an empty map with no sensitiveFieldInfos key.
        if (dataEntities == null || dataEntities.length == 0) {
            return result;
        }
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            // A bill without a primary key has no business key to find its tasks by, so it is
            // skipped.
            if (dataEntity == null || dataEntity.getPkValue() == null) {
                continue;
            }
            String businessKey = String.valueOf(dataEntity.getPkValue());
            for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByBusinessKey(businessKey)) {
                // A null category on either side keeps the task; only two non-null categories that
                // differ skip it. For example, category "wf" with a task category of null keeps
                // the task.
                if (category != null && task.getCategory() != null && !category.equals(task.getCategory())) {
                    continue;
                }
                // a call from the job handler or the api is an approval under an audit number; a
                // call from a bill operation counts only when its key is an approval
                String opKey = fromApi ? APPROVE : operationKey;
                // The check depends only on the bill, the entity and opKey, so it gives the same
                // answer for every task of one bill.
                if (!SensitiveFieldStartUpUtil.basicCheck("AuditTask", opKey, dataEntity, entityId)) {
                    continue;
                }
                // Always asks with APPROVE and the task id, whatever operationKey was given.
                SensitiveFieldInfo info = new GetSensitiveFieldInfoCmd(entityId, dataEntity, APPROVE, task.getId())
                        .execute(commandContext);
                // Capacity 6 matches the six keys put below.
                Map<String, Object> item = new HashMap<>(6);
                item.put("taskId", task.getId());
                item.put("businessKey", businessKey);
                item.put("isSensitiveChange", info.getIsSensitiveChange());
                item.put("sensitiveChangeMsg", info.getSensitiveChangeMsg());
                item.put("sensitiveChangeLog", info.getSensitiveChangeLog());
                item.put("params", info.getParams());
                infos.add(item);
            }
        }
        if (!infos.isEmpty()) {
            // The list is stored as one JSON string, not as a list, so callers must parse it.
            result.put("sensitiveFieldInfos", SerializationUtils.toJsonString(infos));
        }
        return result;
    }
}
