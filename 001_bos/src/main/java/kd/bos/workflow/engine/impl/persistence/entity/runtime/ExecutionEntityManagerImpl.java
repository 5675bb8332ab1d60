/*
 * Loads, creates and deletes execution rows through the shared entity-manager base, filtering with
 * QFilter arrays whose entries must all hold. Lookups by business key, parent, process instance or
 * super execution find top-level instances (parent id 0 or null), their children, and the
 * instances that call activities started. Creation copies the bill and process fields from the
 * parent and inserts at once. Deletion always clears an execution's tasks, jobs, timer jobs, event
 * subscriptions and variables before removing its row. deleteProcessInstance walks the children
 * first and recurses into called instances when cascading.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * @see ExecutionEntity
 */
public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity> implements ExecutionEntityManager {

    public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExecutionEntity> getManagedEntityClass() {
        return ExecutionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EntityNumberConstant.EXECUTION;
    }

    @Override
    public String getSelectFields() {
        return "id,parentid,processinstanceid,rootprocessinstanceid,superexecutionid,processdefinitionid,schemeid,"
                + "activityid,activityname,currentactinstid,currenttaskid,active,scope,multiinstanceroot,billexecution,"
                + "suspensionstate,businesskey,entitynumber,billno,billtype,biztraceno,subject,name,entrabillname,"
                + "presentassignee,starusernameformat,processtype,startuserid,creatorid,startactivityid,createdate,"
                + "modifydate,mainorgid,countenabled,eventsubscriptioncount,taskcount,jobcount,timerjobcount,suspendedjobcount,"
                + "deadletterjobcount,variablecount,identitylinkcount,eventscope,testingplanid";
    }

    /**
     * Also writes the variables set on the execution before it had its row.
     */
    @Override
    public void insert(ExecutionEntity entity) {
        // Runs before the flush, so the execution's row is written first; an entity that is not a
        // VariableScopeImpl gets no variable flush.
        super.insert(entity);
        if (entity instanceof VariableScopeImpl) {
            ((VariableScopeImpl) entity).flushVariables();
        }
    }

    /**
     * A new active, stored execution below the parent, in the parent's process instance and at
     * the parent's business object.
     */
    @Override
    public ExecutionEntity createChildExecution(ExecutionEntity parentExecution) {
        ExecutionEntity child = create();
        child.setParent(parentExecution);
        // Instance, root and definition ids, business key and bill fields are copied as they
        // stand, so the child stays in the parent's instance and on the parent's bill. Activity,
        // scope and current task are not copied and are left for the caller to set.
        child.setProcessInstanceId(parentExecution.getProcessInstanceId());
        child.setRootProcessInstanceId(parentExecution.getRootProcessInstanceId());
        // the executions of a called process are linked to the execution that called it (JobUtil suspends the caller)
        child.setSuperExecutionId(parentExecution.getSuperExecutionId());
        child.setProcessDefinitionId(parentExecution.getProcessDefinitionId());
        child.setSchemeId(parentExecution.getSchemeId());
        child.setBusinessKey(parentExecution.getBusinessKey());
        child.setEntityNumber(parentExecution.getEntityNumber());
        child.setBillNo(parentExecution.getBillNo());
        child.setBillType(parentExecution.getBillType());
        child.setSubject(parentExecution.getSubject());
        child.setEntraBillName(parentExecution.getEntraBillName());
        child.setBizTraceNo(parentExecution.getBizTraceNo());
        child.setProcessType(parentExecution.getProcessType());
        child.setStartUserId(parentExecution.getStartUserId());
        child.setCreatorId(parentExecution.getCreatorId());
        child.setMainOrgId(parentExecution.getMainOrgId());
        child.setSuspensionState(parentExecution.getSuspensionState());
        child.setActive(true);
        child.setStartTime(getClock().getCurrentTime());
        // Inserting through this class's insert also flushes any variables set on the child so
        // far.
        insert(child);
        // The child joins the parent's in-memory list only after it is stored, so later reads of
        // getExecutions on the parent see it without a query.
        parentExecution.getExecutions().add(child);
        return child;
    }

    @Override
    public ExecutionEntity findProcessInstanceById(Long processInstanceId) {
        ExecutionEntity execution = findById(processInstanceId);
        // A found execution that has a parent is a branch, not an instance, so it yields null just
        // as a missing id does.
        return execution != null && execution.getParentId() == null ? execution : null;
    }

    @Override
    public List<ExecutionEntity> findProcessInstanceByBusinessKey(String businessKey) {
        // Top-level rows are those whose parent id is 0 or null. Results are sorted newest first,
        // which inProcess and inSameProcess rely on when they take the first match.
        return findByQueryFilters(new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("parentid", "=", 0L)
                .or(new QFilter("parentid", "is null", null))}, getSelectFields(), "createdate desc");
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId) {
        return findByQueryFilters(new QFilter[] {new QFilter("parentid", "=", parentExecutionId)});
    }

    /**
     * All executions of the process instance but the instance itself.
     */
    @Override
    public List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
        // The second filter removes the row whose id is the instance id, so the instance never
        // appears among its children; deleteProcessInstance relies on this to delete the instance
        // last and separately.
        return findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId),
                new QFilter("id", "!=", processInstanceId)});
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsBySuperExecId(Long superExecutionId) {
        return findByQueryFilters(new QFilter[] {new QFilter("superexecutionid", "=", superExecutionId)});
    }

    @Override
    public ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId) {
        // Among the executions pointing at this super execution, the first with no parent id is
        // the called instance; its branches have parents and are skipped. Returns null when none
        // qualifies.
        List<ExecutionEntity> executions = findChildExecutionsBySuperExecId(superExecutionId);
        for (ExecutionEntity execution : executions) {
            if (execution.getParentId() == null) {
                return execution;
            }
        }
        return null;
    }

    @Override
    public List<ExecutionEntity> findBillExecutionByBusinesskey(String businessKey) {
        return findByQueryFilters(new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("billexecution", "=", Boolean.TRUE)},
                getSelectFields(), "createdate desc");
    }

    @Override
    public List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businessKey) {
        return findByQueryFilters(new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("active", "=", Boolean.TRUE)});
    }

    @Override
    public ExecutionEntity findActiveExecutionByBusinessKeyAndActivityId(String businessKey, String activityId) {
        // Several active executions may match; the rows are sorted by creation date, newest first,
        // before one is picked.
        return findOneByCondition(new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("activityid", "=", activityId),
                new QFilter("active", "=", Boolean.TRUE)}, getSelectFields(), "createdate desc");
    }

    @Override
    public boolean exist(QFilter[] filters) {
        // Checks for a matching execution row without loading it.
        return QueryServiceHelper.exists(getEntityName(), filters);
    }

    /**
     * The process definitions that running process instances use.
     */
    @Override
    public List<Long> getInProcessProcessDefinitionIds() {
        // A LinkedHashSet drops duplicates and keeps first-seen order: rows with definition ids 5,
        // 7, 5 and 0 give [5, 7], the 0 being skipped by the check below.
        Set<Long> ids = new LinkedHashSet<Long>();
        for (DynamicObject row : QueryServiceHelper.query(getEntityName(), "processdefinitionid",
                new QFilter[] {new QFilter("parentid", "=", 0L).or(new QFilter("parentid", "is null", null))})) {
            long id = row.getLong("processdefinitionid");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return new ArrayList<Long>(ids);
    }

    /**
     * The running process instance of the business object (not one a call activity called), or null.
     */
    @Override
    public Long inProcess(String businessKey) {
        // Instances come newest first, so the newest one with an empty super execution id wins;
        // instances started by a call activity are passed over even when they are newer.
        for (ExecutionEntity instance : findProcessInstanceByBusinessKey(businessKey)) {
            if (WfUtils.isEmpty(instance.getSuperExecutionId())) {
                return instance.getId();
            }
        }
        return null;
    }

    /**
     * The running process instance of the business object under the process definition, or null.
     */
    @Override
    public Long inSameProcess(String businessKey, Long processDefinitionId) {
        for (ExecutionEntity instance : findProcessInstanceByBusinessKey(businessKey)) {
            // A null definition id never matches, so the method then returns null; otherwise the
            // newest instance under that definition wins.
            if (processDefinitionId != null && processDefinitionId.equals(instance.getProcessDefinitionId())) {
                return instance.getId();
            }
        }
        return null;
    }

    @Override
    public void deleteChildrenExecutions(Long parentExecutionId) {
        for (ExecutionEntity child : findChildExecutionsByParentExecutionId(parentExecutionId)) {
            // Grandchildren go first, so each execution is removed only after everything below it;
            // no delete reason is given and cancel is false.
            deleteChildrenExecutions(child.getId());
            deleteExecutionAndRelatedData(child, null, false);
        }
    }

    /**
     * Deletes the execution with its variables, tasks and jobs.
     */
    @Override
    public void deleteExecutionAndRelatedData(ExecutionEntity execution, String deleteReason, boolean cancel) {
        // Related data goes first, while the execution still holds its task, job and variable
        // lists; called instances are not touched, since deleteSubProcessInstances is false here.
        deleteDataForExecution(execution, deleteReason, cancel, false);
        execution.setActive(false);
        delete(execution);
        // The deleted flag and the removal from the parent's list keep in-memory state in line
        // with the row just deleted; when the parent object is null, no list is changed.
        execution.setDeleted(true);
        ExecutionEntity parent = execution.getParent();
        if (parent != null) {
            parent.getExecutions().remove(execution);
        }
    }

    /**
     * Deletes what hangs on the execution (tasks, jobs, variables) and leaves the execution; with
     * deleteSubProcessInstances also the process instances it started.
     */
    @Override
    public void deleteDataForExecution(ExecutionEntity execution, String deleteReason, boolean cancel,
            boolean deleteSubProcessInstances) {
        // The reason is set on the execution before any of the deletes below.
        execution.setDeleteReason(deleteReason);
        if (deleteSubProcessInstances) {
            // The called instance is found through this execution's id as its super execution and
            // is deleted with cascade, so its own called instances go too.
            ExecutionEntity subProcessInstance = findSubProcessInstanceBySuperExecutionId(execution.getId());
            if (subProcessInstance != null) {
                deleteProcessInstance(subProcessInstance.getId(), deleteReason, true);
            }
        }
        // Tasks are deleted from a copy, so a delete that changes the execution's list cannot
        // disturb the loop; the list is cleared afterwards either way.
        for (TaskEntity task : new ArrayList<TaskEntity>(execution.getTasks())) {
            getTaskEntityManager().deleteTask(task, deleteReason, false, cancel);
        }
        execution.getTasks().clear();
        for (JobEntity job : new ArrayList<JobEntity>(execution.getJobs())) {
            getJobEntityManager().delete(job);
        }
        execution.getJobs().clear();
        // a running job of the execution waiting for its retry, and its wait node's timer and event subscription, go with it
        processEngineConfiguration.getTimerJobEntityManager().deleteByFilters(new QFilter[] {new QFilter("executionid", "=", execution.getId()),
                new QFilter("jobHandlerType", "in", Arrays.asList(RuntimeUtil.getRunningJobStr())).or("jobHandlerType", "=", TimingModelJobHandler.TYPE)});
        // Event subscriptions and variable rows are deleted in the store by execution id, and the
        // in-memory variable map is emptied to match.
        processEngineConfiguration.getEventSubscriptionEntityManager().deleteByFilters(new QFilter[] {new QFilter("executionid", "=", execution.getId())});
        getVariableInstanceEntityManager().deleteByFilters(new QFilter[] {new QFilter("executionid", "=", execution.getId())});
        execution.getVariableInstanceEntities().clear();
    }

    @Override
    public List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId),
                new QFilter("active", "=", Boolean.TRUE)});
    }

    /**
     * The active executions of the process instance below its top level (the ones that stand at
     * a business activity).
     */
    @Override
    public List<ExecutionEntity> findBizActivitySubExecutions(Long processInstanceId) {
        List<ExecutionEntity> executions = new ArrayList<ExecutionEntity>();
        // Top-level executions, whose parent id is null, are dropped; the rest keep the query's
        // order.
        for (ExecutionEntity execution : findActiveExecutionsByProcessInstanceId(processInstanceId)) {
            if (execution.getParentId() != null) {
                executions.add(execution);
            }
        }
        return executions;
    }

    /**
     * The executions below the bill execution that run for the bill.
     */
    @Override
    public List<ExecutionEntity> findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String businessKey) {
        // Children are matched on parent id and business key together, so executions under the
        // bill execution for another key are left out.
        return findByQueryFilters(new QFilter[] {new QFilter("parentid", "=", billExecutionId),
                new QFilter("businesskey", "=", businessKey)});
    }

    /**
     * The bill executions of the process instance, keyed by entity number, business key and
     * activity id joined without separator; a bill execution with child executions is marked.
     */
    @Override
    public Map<String, BillExecutionState> findAllBillExecution(Long processInstanceId) {
        Map<String, BillExecutionState> states = new HashMap<String, BillExecutionState>();
        for (ExecutionEntity execution : findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId),
                new QFilter("billexecution", "=", Boolean.TRUE)})) {
            // One extra exist query per bill execution tells whether any row has it as its parent.
            BillExecutionState state = new BillExecutionState(execution.getId(), execution.getEntityNumber(),
                    execution.getBusinessKey(), execution.getActivityId());
            state.setExistChild(exist(new QFilter[] {new QFilter("parentid", "=", execution.getId())}));
            // Parts are joined with no separator: entity number "ab", key "100" and activity "A1"
            // give "ab100A1". A null part becomes "null", and when two bill executions produce the
            // same key, only the later one stays in the map.
            states.put(String.format("%s%s%s", execution.getEntityNumber(), execution.getBusinessKey(), execution.getActivityId()), state);
        }
        return states;
    }

    /**
     * Deletes the process instance and all its executions (with their related data); with
     * cascade also the process instances it started. Its history, when not ended yet, ends with
     * the delete reason and end type "20", which the lists of ended instances and the latest-instance
     * lookups leave out (a withdrawn instance keeps its history row).
     */
    @Override
    public void deleteProcessInstance(Long processInstanceId, String deleteReason, boolean cascade) {
        // An unknown id returns quietly, so a second call for the same instance does nothing.
        ExecutionEntity processInstance = findById(processInstanceId);
        if (processInstance == null) {
            return;
        }
        // Children are read before anything is deleted, because the later steps both record the
        // history from them and delete them.
        List<ExecutionEntity> executions = findChildExecutionsByProcessInstanceId(processInstanceId);
        HistoricProcessInstanceEntity historic = processEngineConfiguration.getHistoricProcessInstanceEntityManager()
                .findById(processInstanceId);
        if (historic != null && historic.getEndTime() == null) {
            // The last child in the result supplies the activity id for the history; with no
            // children, none is given.
            getHistoryManager().recordProcessInstanceEnd(processInstanceId,
                    executions.isEmpty() ? null : executions.get(executions.size() - 1).getActivityId(), deleteReason, "20");
        }
        for (ExecutionEntity execution : executions) {
            // With cascade, a child's called instance is deleted before the child, recursively and
            // also with cascade.
            if (cascade) {
                ExecutionEntity subProcessInstance = findSubProcessInstanceBySuperExecutionId(execution.getId());
                if (subProcessInstance != null) {
                    deleteProcessInstance(subProcessInstance.getId(), deleteReason, true);
                }
            }
            deleteExecutionAndRelatedData(execution, deleteReason, false);
        }
        // The instance row goes last, after all its children.
        deleteExecutionAndRelatedData(processInstance, deleteReason, false);
    }
}
