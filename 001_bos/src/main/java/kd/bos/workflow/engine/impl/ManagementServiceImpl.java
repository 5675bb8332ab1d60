package kd.bos.workflow.engine.impl;

import java.util.List;

import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.GetEnableDelegateSettingEntitiesCmd;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import java.util.Set;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.UpdateWorkflowRoleCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.CleanMultiLangDirtyDataCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetBillPageByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.management.IsUserBelongToRoleCmd;
import kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd;
import kd.bos.workflow.engine.impl.cmd.management.RevokeSuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.SetProcessInstanceStateByUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.ValidateApiCmd;

public class ManagementServiceImpl extends ServiceImpl implements ManagementService {
    public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId) {
        return commandExecutor.execute(new GetEnableDelegateSettingEntitiesCmd(curDelegateId));
    }

    @Override
    public List<ModelModifyLogEntity> compareVersionDifference(String modelJson, String origModelJson,
            IModelModifyLog entity, Set<String> ignoredProps) {
        return commandExecutor.execute(new CompareVersionDifferenceCmd(modelJson, origModelJson, entity, ignoredProps));
    }

    @Override
    public String validateApi(Long id, String type) {
        return commandExecutor.execute(new ValidateApiCmd(id, type));
    }

    @Override
    public String validateApi(Long taskId, String type, AddSignInfo addSignInfo) {
        return commandExecutor.execute(new ValidateApiCmd(taskId, type, addSignInfo));
    }

    @Override
    public String validateApi(Long processInstanceId, String type, String srcNodeId, String destNodeId) {
        return commandExecutor.execute(new ValidateApiCmd(processInstanceId, type, srcNodeId, destNodeId));
    }

    @Override
    public void jumpToNode(long processInstanceId, String destNodeId, boolean isSuspend, String srcNodeId) {
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, srcNodeId, destNodeId, isSuspend));
    }

    @Override
    public void jumpToNode(long processInstanceId, String destNodeId, String srcNodeId) {
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, srcNodeId, destNodeId, false));
    }

    @Override
    public void abandonProcessInstance(long processInstanceId, ILocaleString cause) {
        commandExecutor.execute(new AbandonProcessCmd(processInstanceId, cause, "forceAbort"));
    }

    @Override
    public void abandonProInstance(Long processInstanceId) {
        commandExecutor.execute(new AbandonProcessCmd(processInstanceId));
    }

    @Override
    public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
        commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId));
    }

    @Override
    public void revokeSuspendProcessInstancesByIds(Long deadLetterJobId, Long processInstanceId) {
        commandExecutor.execute(new RevokeSuspendProcessInstanceCmd(deadLetterJobId, processInstanceId));
    }

    @Override
    public void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString suspendReason) {
        commandExecutor.execute(new SetProcessInstanceStateByUserIdCmd(userId, true, suspendReason));
    }

    @Override
    public void activateProcessInstanceAndRuleByUserId(Long userId) {
        commandExecutor.execute(new SetProcessInstanceStateByUserIdCmd(userId, false, null));
    }

    @Override
    public boolean isUserBelongToRole(Long userId, String roleNumber) {
        return commandExecutor.execute(new IsUserBelongToRoleCmd(userId, roleNumber));
    }

    @Override
    public WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles) {
        return commandExecutor.execute(new UpdateWorkflowRoleCmd(roles));
    }

    @Override
    public List<Map<String, Object>> getBillPageByType(String entityId, String modelType) {
        return commandExecutor.execute(new GetBillPageByTypeCmd(entityId, modelType));
    }

    @Override
    public void cleanMultiLangDirtyData(String tables) {
        commandExecutor.execute(new CleanMultiLangDirtyDataCmd(tables));
    }

    @Override
    public void insertBaseChangeLogsEntity(Long baseFormId, String type, String op, ILocaleString title,
            ILocaleString detail, String modifier) {
        commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd(baseFormId, type,
                op, title, detail, modifier));
    }


}
