/*
 * Counterpart of the create listener for deletions. Removing a rule–task relation subtracts one
 * from the custom task-folder quantity summary, unless the task carries a true
 * "updateQuantitySummaryDone" transient flag. Removing a displayed identity link that has a task
 * id queues a "deleteone" update of the user's to-handle cache, which runs when the command
 * context closes. Other deleted entities, tasks included, are ignored.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;

/**
 * 任务相关实体的删除监听器，更新数量汇总和待办缓存
 */
public class EntityDeleteListener implements ActivitiEventListener {

    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            if (entity instanceof RuleTaskRelationEntity) {
                updateRuleTaskRelationQuantitySummary((RuleTaskRelationEntity) entity);
            } else if (entity instanceof IdentityLinkEntity){
                updatePersonalSettingToHandleTaskIdsCache((IdentityLinkEntity) entity);
            }
        }
    }

    private void updateRuleTaskRelationQuantitySummary(RuleTaskRelationEntity ruleTaskRelationEntity) {
        // The task is looked up in the current command context only to read its transient flag.
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(ruleTaskRelationEntity.getTaskid());
        Object updateQSDone = taskEntity.getTransientVariable("updateQuantitySummaryDone");
        // A flag that is absent or false lets the decrement go ahead; true skips it, so an already
        // adjusted summary is not lowered twice.
        if (updateQSDone != null && (boolean) updateQSDone) {
            return;
        }
        MessageQuantitySummaryUtils.updateCustomTaskFolderQuantitySummary(ruleTaskRelationEntity, QuantitySummary.MINUS);
    }

    private void updatePersonalSettingToHandleTaskIdsCache(IdentityLinkEntity identityLinkEntity) {
        if (WfUtils.isEmpty(identityLinkEntity.getTaskId())){
            return;
        }
        if (identityLinkEntity.isDisplay()){
            // This uses the same "update-psTask-" plus task id listener name as on creation, and
            // the cache sees the removal only after the command ends.
            Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("update-psTask-" + identityLinkEntity.getTaskId()){
                @Override
                public void closed(CommandContext commandContext) {
                    super.closed(commandContext);
                    Long userId = identityLinkEntity.getUserId();
                    Map<Long, Date> sourceData = new HashMap<>();
                    sourceData.put(identityLinkEntity.getTaskId(), identityLinkEntity.getCreateDate());
                    String sourceType = "task";
                    // "deleteone" mirrors the create listener's "addone" for the same
                    // task-id-to-create-date map.
                    String updateType = "deleteone";
                    PersonalSettingInfo personalSettingInfo = new PersonalSettingInfo(userId, sourceData, sourceType, updateType);
                    MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(personalSettingInfo);
                }
            });
        }
    }

    @Override
    public boolean isFailOnException() {
        // Listener exceptions are logged and ignored rather than aborting the delete.
        return false;
    }

}
