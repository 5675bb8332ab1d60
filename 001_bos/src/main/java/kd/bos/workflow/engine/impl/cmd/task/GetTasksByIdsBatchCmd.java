/*
 * Loads lightweight task objects for a list of ids through the batch-query base class. `getTotal`
 * supplies every id as a string. For each sub-list, `createSQL` builds an `in (...)` query and
 * `createParameter` supplies matching Long values. `handleResult` turns each row into a task
 * object: a `HistoricTaskInstanceEntityImpl` when `type` is `hitask`, otherwise a `TaskEntityImpl`
 * with three extra pending-task fields. Only id, process ids, task definition key, category,
 * source and control are filled, plus batch op, handle state and trace number for pending tasks.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;

public class GetTasksByIdsBatchCmd extends AbstractBatchQueryCmd<List<TaskInfo>> {

    private List<Long> taskIds;
    private String type;
    private static final String HITASKTYPE = "hitask";

    public GetTasksByIdsBatchCmd(List<Long> taskIds, String type) {
        // Sets the inherited `count` field to 500 for this query.
        this.count = 500;
        this.taskIds = taskIds;
        this.type = type;
    }

    @Override
    protected void handleResult(List<TaskInfo> list, Row row) {
        Long id = row.getLong("id");
        Long processInstanceId = row.getLong("processInstanceId");
        Long processDefinitionId = row.getLong("processDefinitionId");
        String taskDefinitionKey = row.getString("taskDefinitionKey");
        String category = row.getString("category");
        String source = row.getString("source");
        String control = row.getString("control");
        // The type check ignores case, so `HITASK` also builds historic entities.
        if (HITASKTYPE.equalsIgnoreCase(this.type)) {
            HistoricTaskInstanceEntity hitask = new HistoricTaskInstanceEntityImpl();
            hitask.setId(id);
            hitask.setProcessInstanceId(processInstanceId);
            hitask.setProcessDefinitionId(processDefinitionId);
            hitask.setTaskDefinitionKey(taskDefinitionKey);
            hitask.setCategory(category);
            hitask.setSource(source);
            hitask.setControl(control);
            list.add(hitask);
        } else {
            // Only the pending-task query selects these three columns, so they are read only on
            // this branch.
            String batchOp = row.getString("batchOp");
            String handleState = row.getString("handleState");
            String bizTraceNo = row.getString("biztraceno");
            TaskEntity task = new TaskEntityImpl();
            task.setId(id);
            task.setProcessInstanceId(processInstanceId);
            task.setProcessDefinitionId(processDefinitionId);
            task.setTaskDefinitionKey(taskDefinitionKey);
            task.setCategory(category);
            task.setSource(source);
            task.setBatchOp(batchOp);
            task.setControl(control);
            task.setHandleState(handleState);
            task.setBizTraceNo(bizTraceNo);
            list.add(task);
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String taskId : subList) {
            params[i] = Long.parseLong(taskId);
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        String tableName = "t_wf_task";
        // Historic tasks live in `t_wf_hitaskinst`; every other type reads `t_wf_task`.
        if (HITASKTYPE.equals(this.type)) tableName = "t_wf_hitaskinst";
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(getSelectFields());
        sql.append("from ");
        sql.append(tableName);
        sql.append(" where fid in (");
        StringJoiner sj = new StringJoiner(",");

        // One placeholder per id. For three ids the query ends `where fid in ( ?, ?, ?)`.
        for (int i = 0, len = subList.size(); i < len; i++) {
            sj.add(" ?");
        }
        sql.append(sj);
        sql.append(")");
        return sql.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        // Ids become strings for the base class and are parsed back to Long in `createParameter`.
        List<String> list = new ArrayList<>(taskIds.size());
        taskIds.forEach(id -> list.add(String.valueOf(id)));
        return list;
    }

    @Override
    protected List<TaskInfo> createRet() {
        return new ArrayList<>();
    }

    /**
     * Both field lists end in a space so the appended `from` stays a separate word. The historic
     * list reads `FTASKDEFKEY`, while the pending list reads `FTASKDEFID`, both under the alias
     * `taskDefinitionKey`.
     */
    private StringBuilder getSelectFields() {
        StringBuilder selectFields = new StringBuilder();
        if (HITASKTYPE.equalsIgnoreCase(this.type)) {
            selectFields.append("FID id,FPROCINSTID processInstanceId,FPROCDEFID processDefinitionId,");
            selectFields.append("FTASKDEFKEY taskDefinitionKey,FCATEGORY category,FSOURCE source,FCONTROL control ");
        } else {
            selectFields.append("FID id,FPROCINSTID processInstanceId,FPROCDEFID processDefinitionId,");
            selectFields.append("FTASKDEFID taskDefinitionKey,FCATEGORY category,FSOURCE source,FCONTROL control,");
            selectFields.append("FBATCHOP batchop,FHANDLESTATE handlestate,FBIZTRACENO biztraceno ");
        }
        return selectFields;
    }
}
