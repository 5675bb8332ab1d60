/*
 * Lets an administrator add an after-sign to a named node of a running process instance without
 * going through a task. execute first runs validate, which combines the inherited instance checks
 * with checks on the invited users and on the node id, and throws WFException with any message it
 * gets. It then refuses a second admin after-sign on the same node, records an operation log
 * through saveOperationLog, and stores the serialized AddSignInfo on the instance execution.
 * Finally it asks DynProcessProcessorHelper to build the add-sign-after dynamic process for the
 * node. getAddSignMsg and getAddSignMsgStr only shape the per-language note text for the log.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFException;

public class TaskAddSignAfterByAdminCmd extends TaskAddSignValidate implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;
	private Long procInstId;
	private String activityId;
	/**
	 * The constructor always overwrites this default, so a null argument leaves the field null and
	 * execute fails when it reads the add-sign type.
	 */
	private AddSignInfo addSignInfo = new AddSignInfo();

	public TaskAddSignAfterByAdminCmd(Long procInstId, String activityId, AddSignInfo addSignInfo) {
		super();
		this.procInstId = procInstId;
		this.activityId = activityId;
		this.addSignInfo = addSignInfo;
	}

	/*
	 * @see
	 * kd.bos.workflow.engine.impl.interceptor.Command#execute(kd.bos.workflow.
	 * engine.impl.interceptor.CommandContext)
	 */
	@Override
	public String execute(CommandContext commandContext) {

		// Unlike the task-based add-sign commands, which return the message as their result, this
		// one turns any validation message into a WFException before anything is written.
		String result = validate(commandContext, procInstId, activityId, addSignInfo);
		if (WfUtils.isNotEmpty(result)) {
			throw new WFException(result);
		}

		QFilter qInstanceId = new QFilter("processinstanceid", "=", procInstId);
		QFilter qActivityId = new QFilter("activityid", "=", activityId);
		// Looks only at add-sign-after resources on this node recorded with activity instance 0,
		// whereas the task path filters by the execution's current activity instance.
		QFilter qActInstId = new QFilter("activityinstanceid", "=", 0);
		QFilter qType = new QFilter("type", "=", "addsignafter");
		QFilter[] qFilters = new QFilter[] { qActivityId, qActInstId, qType, qInstanceId };

		List<DynamicResourceEntity> dynResources = commandContext.getDynamicResourceEntityManager()
				.findByQueryFilters(qFilters);
		// Any match aborts here, while TaskAddSignAfterCmd instead clears the earlier dynamic
		// process and builds it again.
		if (dynResources != null && dynResources.size() > 0) {// 节点只能加签一次
			throw new WFException(ResManager.loadKDString("该节点已经加签过一次，不能再次加签。", "TaskAddSignAfterByAdminCmd_1",
					"bos-wf-engine", new Object[0]));
		}

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
		bpmnModel.getMainProcess().getFlowElementList();

		// This is looked up on the whole model, while validate checked the main process; the cast
		// to FlowNode below assumes the element is a node.
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);

		// The log is recorded before the execution is touched or the dynamic process is built.
		saveOperationLog(commandContext);

		// This loads the execution whose id equals the process instance id, and the variable is
		// set before the builder runs; the map passed to the builder is empty.
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(procInstId);
		execution.setVariable("addsigninfo", SerializationUtils.toJsonString(this.addSignInfo));
		DynProcessProcessorHelper.createDynProcess(execution, (FlowNode) flowElement, "addsignafter",
				new HashMap<String, Object>());
		return "addsignsucces";
	}

	/**
	 * Runs the checks in order: inherited instance checks, then the invited users, then the
	 * existence of the node. It returns the first failing message, or the inherited result when
	 * all of them pass.
	 */
	private String validate(CommandContext commandContext, Long processInstanceId, String activityId,
			AddSignInfo addSignInfo) {
		String result = super.validateByProcinstId(commandContext, processInstanceId, activityId,
				addSignInfo.getAddSignType());
		if (WfUtils.isNotEmpty(result)) {
			return result;
		}

		List<Long> userIds = addSignInfo.getUserIds();
		if (CollectionUtil.isNotEmpty(userIds)) {
			StringBuilder sb = new StringBuilder();

			DynamicObjectCollection userCols = QueryServiceHelper.query("bos_user", "id,enable,name",
					new QFilter[] { new QFilter("id", "in", userIds) });
			// Each requested id is matched against the query result, and each failing id adds one
			// entry followed by a comma. A disabled user adds "id(name)" plus the not-enabled
			// label; an id absent from the result adds "id", a space and the not-exist label. For
			// ids 101 (enabled) and 102 (absent), only "102 <not-exist label>," is built.
			for (Long userId : userIds) {
				boolean exist = false;
				for (DynamicObject userCol : userCols) {
					if (!userId.equals(userCol.getLong("id"))) {
						continue;
					}
					exist = true;
					if (userCol.getBoolean("enable")) {// 用户是启用的,再检查下一个
						continue;
					}
					sb.append(userId).append('(').append(userCol.getString("name")).append(')')
							.append(WFMultiLangConstants.getNotEnableName()).append(',');
					break;
				}

				if (!exist) {
					sb.append(userId).append(' ').append(WFMultiLangConstants.getNotExistName()).append(',');
				}
			}
			// A length above 1 means at least one entry was added; the substring drops the
			// trailing comma, and all failing users come back as one message.
			if (sb.length() > 1) {
				return sb.substring(0, sb.length() - 1);
			}
		}

		// A missing node gives "<activityId> " followed by the localized not-found text.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
		FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(activityId);
		if (flowElement == null) {
			return String.format("%s %s", activityId, ResManager.loadKDString("不存在，请检查参数是正确。",
					"TaskAddSignAfterByAdminCmd_2", "bos-wf-engine", new Object[0]));
		}

		// Reached only when every check passed, so this is the inherited result, which was empty.
		return result;
	}

	/**
	 * 获取加签信息
	 * 
	 * @param addSingMsg
	 * @return
	 */
	private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {
		// Only zh_CN, zh_TW and en_US are copied, so other languages in the map are dropped; a
		// missing key yields null for that language, and a null map throws.
		LocaleString localeString = new LocaleString();
		localeString.put(Lang.zh_CN.name(), getAddSignMsgStr(addSingMsg.get(Lang.zh_CN.name())));
		localeString.put(Lang.zh_TW.name(), getAddSignMsgStr(addSingMsg.get(Lang.zh_TW.name())));
		localeString.put(Lang.en_US.name(), getAddSignMsgStr(addSingMsg.get(Lang.en_US.name())));
		return localeString;
	}

	/**
	 * 获取加签信息
	 * 
	 * @param addSignMsgStr
	 * @return
	 */
	private String getAddSignMsgStr(String addSignMsgStr) {
		// Null or empty input gives null.
		if (WfUtils.isEmpty(addSignMsgStr)) {
			return null;
		}
		// Keeps the text after the first colon; with no colon, indexOf is -1, so the whole string
		// is kept. For "note:please check" the result is "please check".
		return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
	}

	/**
	 * 保存后加操作日志
	 * 记录操作日志
	 */
	private void saveOperationLog(CommandContext commandContext) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		// Uses the engine clock rather than system time, so the log follows whatever clock the
		// configuration provides.
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		operationLog.setType("addsign");
		// No task is involved, so no taskId is set and the owner is the current request user.
		Long userId = RequestContext.get().getCurrUserId();
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstId);
		// The node name comes from the instance's multi-language data under "<node id>.name", with
		// the model name as the fallback.
		ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, flowElement.getId() + ".name",
				flowElement.getName());
		operationLog.setActivityName(nodeName);
		operationLog.setActivityId(activityId);
		operationLog.setProcInstId(procInstId);

		operationLog.setNOpinion(getAddSignMsg(this.addSignInfo.getAddSingMsg()));
		operationLog
				.setNote(
						WfUtils
								.getPromptWordLocaleString("管理员后加签", "TaskAddSignAfterByAdminCmd_0",
										"bos-wf-engine")
				);
		WfOperationLogUtil.recordOperationLog(commandContext,operationLog);
	}

}
