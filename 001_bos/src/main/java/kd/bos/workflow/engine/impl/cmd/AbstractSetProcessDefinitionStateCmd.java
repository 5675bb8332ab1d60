/*
 * Suspends or activates process definitions, either at once or later through timer jobs. execute
 * resolves the target definitions from a given entity, an ID or a key. It then either schedules
 * one timer per definition when an execution date is set, or applies the new state immediately.
 * Subclasses choose the target suspension state, the operation log name, the timer job handler
 * type and the matching process instance command.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 设置流程定义的状态（激活或冻结）
 * 
 * 
 */
public abstract class AbstractSetProcessDefinitionStateCmd implements Command<List<ProcessDefinitionEntity>> {

    protected static Log logger = LogFactory.getLog(AbstractSetProcessDefinitionStateCmd.class);

    protected Long processDefinitionId;
    protected String processDefinitionKey;
    protected ProcessDefinitionEntity processDefinitionEntity;
    protected boolean includeProcessInstances = false;
    /**
     * When null, the state changes within this command; otherwise it is the due date of the timer
     * jobs created instead.
     */
    protected Date executionDate;

    public AbstractSetProcessDefinitionStateCmd(ProcessDefinitionEntity processDefinitionEntity, Date executionDate) {
        this.processDefinitionEntity = processDefinitionEntity;
        this.executionDate = executionDate;
    }

    public AbstractSetProcessDefinitionStateCmd(Long processDefinitionId, String processDefinitionKey, Date executionDate) {
        this.processDefinitionId = processDefinitionId;
        this.processDefinitionKey = processDefinitionKey;
        this.executionDate = executionDate;
    }

    @Override
    public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
        // Resolution runs first in both branches, so a missing definition fails before any timer
        // or state change is made.
        List<ProcessDefinitionEntity> processDefinitions = findProcessDefinition(commandContext);
        if (executionDate != null) {
            createTimerForDelayedExecution(commandContext, processDefinitions);
        } else {
            changeProcessDefinitionState(commandContext, processDefinitions);
        }

        return processDefinitions;
    }

    /**
     * Precedence is the given entity, then the ID, then the key. An ID yields at most one
     * definition, while a key yields every definition stored under it; e.g. three versions of one
     * key give a list of three, and all of them are changed.
     */
    protected List<ProcessDefinitionEntity> findProcessDefinition(CommandContext commandContext) {
        if (this.processDefinitionEntity != null) {
            // The singleton list is immutable; the callers here only iterate it.
            return Collections.singletonList(this.processDefinitionEntity);
        }

        if (processDefinitionId == null && processDefinitionKey == null) {
            throw new WFIllegalArgumentException("Process definition id or key cannot be null");
        }

        // Find the process definition
        List<ProcessDefinitionEntity> processDefinitionEntities = new ArrayList<ProcessDefinitionEntity>();
        ProcessDefinitionEntityManager processDefinitionManager = commandContext.getProcessDefinitionEntityManager();
        if (processDefinitionId != null) {
            ProcessDefinitionEntity processDefinitionEntity = processDefinitionManager.findById(processDefinitionId);
            if (processDefinitionEntity == null) {
                // An unknown ID fails with WFObjectNotFoundException, while an unknown key fails
                // with WFEngineException below.
                throw new WFObjectNotFoundException("Cannot find process definition for id '" + processDefinitionId + "'", ProcessDefinition.class);
            }
            processDefinitionEntities.add(processDefinitionEntity);
        } else {
            EntityQueryBuilder qb =  processDefinitionManager.createQueryBuilder()
            		.addFilter("key", processDefinitionKey);

            List<ProcessDefinitionEntity> processDefinitions = processDefinitionManager.findByQueryBuilder(qb);
            if (processDefinitions.isEmpty() ) {
                throw new WFEngineException("Cannot find process definition for key '" + processDefinitionKey + "'");
            } 
            for(ProcessDefinition processDefinition : processDefinitions){
            	processDefinitionEntities.add((ProcessDefinitionEntity)processDefinition);
            }
        }
        
        return processDefinitionEntities;
    }

    /**
     * No state changes here: each definition gets its own timer job due at executionDate, and the
     * subclass handler type decides what runs when it fires.
     */
    protected void createTimerForDelayedExecution(CommandContext commandContext, List<ProcessDefinitionEntity> processDefinitions) {
    	for(ProcessDefinitionEntity processDefinition : processDefinitions){
    		TimerJobEntity timer = commandContext.getTimerJobEntityManager().create();
            timer.setJobType("timer");
            timer.setProcessDefinitionId(processDefinition.getId());
            timer.setDuedate(executionDate);
            timer.setJobHandlerType(getDelayedExecutionJobHandlerType());
            commandContext.getJobManager().scheduleTimerJob(timer);
    	}
        
    }

    protected void changeProcessDefinitionState(CommandContext commandContext, List<ProcessDefinitionEntity> processDefinitions) {
    	for(ProcessDefinitionEntity processDefinition : processDefinitions){
    		// The state is set on the entity, while the operation log entry is deferred to a close
    		// listener that is written when the command context closes and reads the definition's
    		// ID, key and version at that moment.
    		SuspensionState.SuspensionStateUtil.setSuspensionState(processDefinition, getProcessDefinitionSuspensionState());
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("SuspensionState"){

    			@Override
                public void closed(CommandContext commandContext) {
                    WfUtils.addLog("wf_processdefinition", getOperationLogName(),
                            String.format(ResManager.loadKDString("流程定义ID: %1$s 编码: %2$s 版本: %3$s", "AbstractSetProcessDefinitionStateCmd_1",
                                    "bos-wf-engine", new Object[0]), processDefinition.getId(), processDefinition.getKey(),
                                    processDefinition.getVersion()));
    			}

    		});

            // In the publish environment only the state change and the log listener apply; the
            // cache removal and the config update below are skipped for that definition.
            String env = (String)commandContext.getAttribute("env");
            if(env != null && "publish".equalsIgnoreCase(env))continue ;

            // 流程定义已修改, 触发删除缓存
            commandContext.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache().remove(processDefinition.getId());
            
            WfCacheHelper.updateProcessDefWhenStateChange(commandContext, processDefinition.getEntraBill(), null);

            // The config's enabled flag comes from the definition's enable text compared
            // case-insensitively with "enable"; the boolean passed first says whether the
            // definition type is BizFlow.
            boolean enable = "enable".equalsIgnoreCase(processDefinition.getEnable());
            commandContext.getProcessConfigEntityManager().updateProcessConfigEnableState(
                    ModelType.BizFlow.name().equals(processDefinition.getType()), processDefinition.getId(), enable);
    		
    	}
        
    }

    /**
     * Target state that the immediate path applies to every resolved definition.
     */
    protected abstract SuspensionState getProcessDefinitionSuspensionState();

    /**
     * Operation name used for the log entry written on context close.
     */
    protected abstract String getOperationLogName();

    /**
     * Handler type stored on each delayed timer job.
     */
    protected abstract String getDelayedExecutionJobHandlerType();

    protected abstract AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(ProcessInstance processInstance);

}
