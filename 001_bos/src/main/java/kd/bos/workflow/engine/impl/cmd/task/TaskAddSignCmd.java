/*
 * Entry command for adding signers, which validates the request and then dispatches on
 * addSignType. For "addsignafter" and "addsignbefore" it loads the task by taskId, runs
 * TaskAddSignAfterCmd or TaskAddSignBeforeCmd with the task's process instance id, then runs
 * ResumeDelegateTasksCmd and updates the historic task's current assignee. For
 * "addsignafterbyadmin" it uses procinstId and activityId instead, rewrites the type to
 * "addsignafter" and delegates to TaskAddSignAfterByAdminCmd. Validation failures come back as
 * message strings rather than exceptions.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskAddSignCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	
	/**
	 * The default instance is always replaced, because both constructors assign the caller's
	 * object.
	 */
	private AddSignInfo addSignInfo = new AddSignInfo();
	
	private String activityId;
	
	private Long procinstId;
	
	/**
	 * Task-based form used for the two task types; procinstId and activityId stay null.
	 */
	public TaskAddSignCmd(Long taskId, AddSignInfo addSignInfo) {
		this.taskId = taskId;
		this.addSignInfo = addSignInfo;
	}
	
	/**
	 * Admin form used for "addsignafterbyadmin"; taskId stays null, so this form cannot drive the
	 * task-based branches.
	 */
	public TaskAddSignCmd(Long procInstId, String activityId, AddSignInfo addSignInfo) {
		this.procinstId = procInstId;
		this.addSignInfo = addSignInfo;
		this.activityId = activityId;
	}
	
	@Override
	public String execute(CommandContext commandContext) {
		// A non-empty message is returned to the caller as the result, and no engine work is done.
		String result = this.validate();
		if (WfUtils.isNotEmpty(result)) {
			return result;
		}
		String addSignType = addSignInfo.getAddSignType();
		if ("addsignafter".equals(addSignType) || "addsignbefore".equals(addSignType)) {

			// validate only checked that taskId is non-empty; the process instance id is taken
			// from the loaded task, not from the constructor.
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			Long processInstanceId = task.getProcessInstanceId();
			if ("addsignafter".equals(addSignType)) {
				result = new TaskAddSignAfterCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);

			} else if ("addsignbefore".equals(addSignType)) {
				result = new TaskAddSignBeforeCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);
			}
			// The same AddSignInfo is handed on under the key "addSignInfo" with the reason
			// "addsignTask" after the sign-adding command has run.
			Map<String, Object> params = new HashMap<>();
			params.put("addSignInfo", addSignInfo);
			new ResumeDelegateTasksCmd(taskId, "addsignTask", params).execute(commandContext);
			
			// 更新历史任务的当前处理人
			BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
		}else if("addsignafterbyadmin".equals(addSignType)) {
			// This mutates the caller's AddSignInfo, so the delegate sees a plain "addsignafter"
			// type and the caller's object keeps that type after return.
			addSignInfo.setAddSignType("addsignafter");
			result=new TaskAddSignAfterByAdminCmd(procinstId,activityId,addSignInfo).execute(commandContext);
		}
		// validate rejects any other type, so result here is always set by one of the two
		// branches.
		return result;
	}
	
    /**
     * Returns the first failing check's localized message, or null when all pass; type and ids are
     * checked first, then the info, message, users and deal type.
     */
    private String validate() {

        String addSignType = addSignInfo.getAddSignType();
        // Only the three literal types are accepted; an empty or unknown type returns the
        // wrong-type message.
        if (!WfUtils.isEmpty(addSignType) && (("addsignafter".equals(addSignType) || "addsignbefore".equals(addSignType))||"addsignafterbyadmin".equals(addSignType)) ) {
            if("addsignafterbyadmin".equals(addSignInfo.getAddSignType())) {
            	if (WfUtils.isEmpty(procinstId)) {
                    return ResManager.loadKDString("该流程实例不能为空，请验证。", "TaskAddSignCmd_7", "bos-wf-formplugin", new Object[] {});
                }
            	if(WfUtils.isEmpty(activityId)) {
            		 return ResManager.loadKDString("该节点id不能为空，请验证。", "TaskAddSignCmd_8", "bos-wf-formplugin", new Object[] {});
            	}
            }else {
            	if (WfUtils.isEmpty(taskId)) {
                    return ResManager.loadKDString("该任务id不能为空，请验证。", "TaskAddSignCmd_0", "bos-wf-formplugin", new Object[] {});
                }
            }
            

        } else {
            return ResManager.loadKDString("加签方式不对,请验证。", "TaskAddSignCmd_3", "bos-wf-formplugin", new Object[] {});
        }
        if (addSignInfo == null) {
            return ResManager.loadKDString("加签实体不能为空，请验证。", "TaskAddSignCmd_1", "bos-wf-formplugin", new Object[] {});
        }
        Map<String, String> addSingMsg = addSignInfo.getAddSingMsg();
        // The message map must hold a non-null entry for the current request language; a map that
        // has only other languages fails.
        if (addSingMsg != null && !addSingMsg.isEmpty() && addSingMsg.get(RequestContext.get().getLang().toString()) != null) {

        } else {
            return ResManager.loadKDString("加签说明不正确，请检查。", "TaskAddSignCmd_2", "bos-wf-formplugin", new Object[] {});
        }
        List<Long> userIds = addSignInfo.getUserIds();
        if (userIds == null || userIds.isEmpty()) {
            return ResManager.loadKDString("加签人员不能为空，请验证。", "TaskAddSignCmd_4", "bos-wf-formplugin", new Object[] {});
        }
        String addSignDealType = addSignInfo.getAddSignDealType();
        // validateAddSignDealType returns true for an invalid value, so true here means reject.
        if (WfUtils.isEmpty(addSignDealType) || validateAddSignDealType(addSignDealType)) {
            return ResManager.loadKDString("加签处理方式不对，请验证。", "TaskAddSignCmd_5", "bos-wf-formplugin", new Object[] {});
        }
        // 云之家会审需指定会审模式
        String yzjType = addSignInfo.getYzjType();
        // The "yzj" deal type additionally requires yzjType to be either "passByOne" or
        // "oneVoteVeto"; an empty or other value is rejected.
        if ("yzj".equals(addSignDealType) && (WfUtils.isEmpty(yzjType)
                || (!"passByOne".equals(yzjType) && !"oneVoteVeto".equals(yzjType)))) {
            return ResManager.loadKDString("会审模式不对，请验证。", "TaskAddSignCmd_6", "bos-wf-formplugin", new Object[] {});
        }
        return null;
    }

    /**
     * True when the value matches none of the four accepted deal types: one, anyone, seq or yzj.
     */
    private boolean validateAddSignDealType(String addSignDealType) {
        return !"one".equals(addSignDealType) && !"anyone".equals(addSignDealType) && !"seq".equals(addSignDealType)
                && !"yzj".equals(addSignDealType);// 加入云之家会审
    }


}
