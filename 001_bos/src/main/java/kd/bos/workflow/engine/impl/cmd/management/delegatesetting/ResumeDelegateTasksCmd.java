/*
 * Resumes delegated work on a task by taking the delegate participants off it and giving the owner
 * back their plain, visible identity. The command only acts when the task has delegate identities
 * and the current operating user is the owner of the delegation setting. The current user, a scene
 * and extra event parameters are captured at construction and kept with the command. Each delegate
 * link is deleted from the store and from the task's in-memory links. Any team member names on a
 * parent task are rewritten, the owner's own links are restored in both runtime and history data,
 * the resume listeners are notified and the delegates' to-do items are removed.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;

public class ResumeDelegateTasksCmd implements Command<Void>, Serializable{

	private static final long serialVersionUID = 2773244749404519177L;

	private Long taskId;
	/**
	 * Passed unchanged to the delegate-resume listeners; null when one of the shorter constructors
	 * is used.
	 */
	private String scene = null;
	
	// 当前操作用户
    private Long currentUserId = WfUtils.getCurrentUser();
    
    // 设置任务委托恢复事件的附加参数
    private Map<String, Object> params = new HashMap<>();
	
	public ResumeDelegateTasksCmd(Long taskId) {
		this.taskId = taskId;
	}

	public ResumeDelegateTasksCmd(Long taskId, String scene) {
		this.taskId = taskId;
		this.scene = scene;
	}
	
	public ResumeDelegateTasksCmd(Long taskId, String scene, Map<String, Object> params) {
		this.taskId = taskId;
		this.scene = scene;
		this.params = params;
	}
	
	public ResumeDelegateTasksCmd(Long taskId, String scene, Long userId) {
		this.taskId = taskId;
		this.scene = scene;
		this.currentUserId = userId;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {
		resumeDelegateTasks(commandContext, taskId, scene);
		return null;
	}

	
	/**
	 * The steps run in a fixed order: checks, delegate removal, owner restore, listener dispatch
	 * and to-do cleanup. Each return before the loops leaves the task fully untouched.
	 */
	private void resumeDelegateTasks(CommandContext commandContext, Long taskId, String scene) {

		if(!TaskDelegateUtil.isContainDelegateTask(taskId )) {
			return;
		}
		
		// 获取委托设置的所有者
		Long ownerId = TaskDelegateUtil.getDelegateTaskOwnerId(taskId, currentUserId);
        // Only the delegation owner may resume; a null owner id also fails this check and ends the
        // command.
        if(!currentUserId.equals(ownerId))return;


        // 查询任务详情
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		IdentityLinkEntityManager identityLinkManager = commandContext.getIdentityLinkEntityManager();
        // Taken before any delete, so the owner's link is still present when its formatted name is
        // looked up for team member names.
        List<IdentityLinkEntity> participants = identityLinkManager.findIdentityLinksByTaskId(taskId);

        HistoricIdentityLinkEntityManager hiIdentityLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
		// Selects only "participant" links whose delegation owner is ownerId; other owners'
		// delegations on the same task are kept.
		List<IdentityLinkEntity> delegateIdentitys = identityLinkManager.findDelegateIdentityLinkByTaskOwnerAndType(taskId, ownerId,"participant");
		List<Long> delegateUserIds = new ArrayList<Long> ( delegateIdentitys.size());
		for (IdentityLinkEntity delegateIdentity : delegateIdentitys) {
			// 删除实际的委托身份数据
			identityLinkManager.deleteIdentityLink(delegateIdentity, true);
			// 更新任务对象的身份数据
			task.getIdentityLinks().remove(delegateIdentity);
			
			Long delegateUserId = delegateIdentity.getUserId();
			delegateUserIds.add(delegateUserId);
			// 审批人更新委托人信息
			updateYzjTaskMemberInfoVariables(delegateIdentity, task, participants);
			// 删除委托规则与任务的关联关系
			TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, delegateUserId, "delegate");
		}
		
		// 恢复未委托身份的显示名称
		List<IdentityLinkEntity> unDelegateIdentitys = identityLinkManager.findUnDelegateIdentityLinkByTaskUserAndType(taskId, ownerId,"participant");
		for (IdentityLinkEntity unDelegateIdentity : unDelegateIdentitys) {
			// 恢复显示名称
			unDelegateIdentity.setTrustName(null);
			unDelegateIdentity.setTrustNameFormat(null);
            unDelegateIdentity.setDisplay(Boolean.TRUE);
            identityLinkManager.update(unDelegateIdentity);
            // 同步更新历史表的数据
            HistoricIdentityLinkEntity hiIdentity = hiIdentityLinkManager.findById(unDelegateIdentity.getId());
            if (hiIdentity != null){
                hiIdentity.setTrustName(null);
                hiIdentity.setTrustNameFormat(null);
                hiIdentityLinkManager.update(hiIdentity);
            }
		}

		// 触发委托恢复事件监听
		TaskDelegateUtil.dispatchTaskDelegateResumeListener(task, delegateIdentitys, this.scene, this.params);
		
		// 委托恢复的数据，需要删除todo
		if(!delegateUserIds.isEmpty()) {
			commandContext.getMessageService().deleteToDo(taskId, delegateUserIds, false, true);
		}
		
	}

    /**
     * 更新云之家后加签任务成员的人员显示信息
     * @param delegateIdentity
     * @param task
     * @param hiQueryParticipants 任务的参与者身份
     */
    private void updateYzjTaskMemberInfoVariables(IdentityLinkEntity delegateIdentity, TaskEntity task, List<IdentityLinkEntity> hiQueryParticipants) {
        // Rewrites the parent task's "teamMemberNames" and "teamMemberNamesFormat" variables,
        // which hold per-language JSON text. Each language is handled on its own, and a language
        // is left untouched when a name part is missing.
        if (WfUtils.isEmpty(task.getParentTaskId())) {// 只处理有父任务的后加签任务
            return;
        }
        TaskEntity parentTask = task.getParentTaskInstance();
        // 更新取消委托的成员信息
        //delegate依赖zh _CN正常国际化
        ILocaleString delegate= WFMultiLangConstants.getDelegateLocaleString();
        // Both variables are read and written as local variables of the parent task, not of the
        // task being resumed.
        String teamMemberNamesStr = (String) parentTask.getVariableLocal("teamMemberNames");
        
        // 如果存在文本参数
        if (WfUtils.isNotEmpty(teamMemberNamesStr)) {
        	// 取text
        	ILocaleString teamMerberNames = (ILocaleString) SerializationUtils.fromJsonString(teamMemberNamesStr, LocaleString.class);
            ILocaleString trustName = delegateIdentity.getUserName();
            ILocaleString ownerName = WfUtils.findUserName(delegateIdentity.getOwnerId());
            for(Map.Entry<String,String> entry:teamMerberNames.entrySet()){
            	//遍历语言
            	String lang = entry.getKey();
            	String value = entry.getValue();
            	// _CN 可能为空，也可能非空，也可能不存在 条件控制
            	if(WfUtils.isNotEmpty(value)&&
            			trustName!=null&&trustName.get(lang)!= null
            			&&ownerName!=null&&ownerName.get(lang)!=null
            			&&delegate!=null&&delegate.get(lang)!=null){
                	// The language's delegate pattern is filled with the owner name first and the
                	// delegate's name second, and that exact text is replaced with the owner name
                	// alone. For a pattern like "%s→%s" with owner "A" and delegate "B", "A→B" in
                	// the value becomes "A".
                	teamMerberNames.put(lang,value.replace(String.format(delegate.get(lang),ownerName.get(lang), trustName.get(lang)),
                			ownerName.get(lang)));
                }
            }
            // Written back whenever the variable was non-empty, even if no language matched.
            parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
        }

        // 有format同时存在变量中时
       String teamMemberNamesFormatStr = (String) parentTask.getVariableLocal("teamMemberNamesFormat");
        if (WfUtils.isNotEmpty(teamMemberNamesFormatStr)) {
            ILocaleString teamMemberNamesFormat = (ILocaleString) SerializationUtils.fromJsonString(teamMemberNamesFormatStr, LocaleString.class);
            ILocaleString trustFormatName = delegateIdentity.getUserNameFormatter();
            ILocaleString ownerDisplayInfo = null;
            // The owner's formatted name comes from the participant snapshot. If several links
            // belong to the owner, the last one in the list wins.
            for(IdentityLinkEntity participant:hiQueryParticipants){
            	if(participant.getUserId()!=null&&participant.getUserId().equals(delegateIdentity.getOwnerId())){
            		ownerDisplayInfo=participant.getUserNameFormatter();
            	}
            }
            // If any of the three is missing, no language is changed, yet the variable is still
            // written back below.
            if(trustFormatName!=null&&ownerDisplayInfo !=null&&delegate!=null){
            	for(Map.Entry<String,String> entry:teamMemberNamesFormat.entrySet()){
                	//遍历语言
                	String lang = entry.getKey();
                	String value = entry.getValue();
                	if(WfUtils.isNotEmpty(value)
                			&&trustFormatName.get(lang)!= null
                			&&ownerDisplayInfo.get(lang)!=null
                			&&delegate!=null&&delegate.get(lang)!=null){
                		teamMemberNamesFormat.put(lang,value.replace(String.format(delegate.get(lang),
                					ownerDisplayInfo.get(lang), trustFormatName.get(lang)), ownerDisplayInfo.get(lang)));
                    }
                }
            }
            parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(teamMemberNamesFormat));
        }
    }

}
