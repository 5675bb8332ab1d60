/*
 * Builds the approval history of one workflow instance as a list of display groups. execute
 * resolves the instance, loads its BPMN model, gathers finished comment records and then open
 * tasks, running call activities and RPA tasks, and hands them to formatData. formatData groups
 * items by group id from newest to oldest and reverses the result; getChildren fills in user,
 * delegation and add-sign details for each item. At the end, type-specific formatter plugins may
 * replace each group's children. Instance fields carry state between these steps, such as the
 * countersign parent ids in groups, the current-node items and the coordinate cache, and nothing
 * resets them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 返回任务实例审批记录<br>
 * 
 */
public class ApprovalRecordCmd implements Command<List<IApprovalRecordGroup>> {

	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Participant and comment type value for coordination: rows of this type are left out of both
	 * record builders, and setAutoCoordinateValue searches for it to flag groups.
	 */
	public static final String COORDINATE = "coordinate";
	/**
	 * Lower-case substring looked for in lower-cased activity ids; matching open tasks show a
	 * pending-assignment result instead of their state label.
	 */
	private static final String SSCAPPROVE = "sscapprove";
	/**
	 * When scene equals this value, getChildren keeps the activity name on every child instead of
	 * blanking the names in multi-child groups.
	 */
	public static final String SCENE_API = "scene_api";
	/**
	 * Handle state and group decision type used for tasks that have recorded manual suspend
	 * durations; getState maps it to its own label.
	 */
	private static final String MANUALSUSPENDED = "manualSuspended";
	/**
	 * Task ids that act as group parents. createApprovalRecordItems adds countersign parent ids
	 * and removes an id once it has handled the parent's own row. getCurrentApprovalItems adds
	 * every top-level task id.
	 */
	private Set<String> groups = new HashSet<String>();
	/**
	 * When non-empty, execute picks the items whose task id matches this value (ignoring case) as
	 * the current node items; otherwise it uses all open items.
	 */
	private String curTaskId = null;
	/**
	 * Only read in formatData, where it lets a manually suspended group take the activity name of
	 * its newest item.
	 */
	private Boolean isNewApprovalRecord = false;
	/**
	 * Filled in execute before formatData runs, then passed to each item for the length of its
	 * format plugin call in getChildren.
	 */
	private List<IApprovalRecordItem> curNodeApprovalItems = new ArrayList<>();
	/**
	 * Add-sign messages keyed by activity id followed by a language name, for example "AuditTask1"
	 * + "zh_CN"; filled by initBpmnModelInfo and read by getChildren.
	 */
	private Map<String,String> addSignMsgInfos = new HashMap<>();
	/**
	 * Cache for getShowCoordinate keyed by "taskId,userId", holding Boolean results so each pair
	 * is looked up once per run.
	 */
	private Map<String,Object> showCoordinates = new HashMap<>();
	private String scene;
	private boolean containCallActivity = false;
	private boolean containRPATask = false;
	/**
	 * Captured from the request context when the command is built; compared as a string with item
	 * user ids to decide what the viewer sees.
	 */
	private String currentUserId = RequestContext.get().getUserId(); //当前登录用户
	/**
	 * Lazily loaded global display setting; null means it has not been read yet.
	 */
	private Boolean isDisplaySetting = null;

	protected Long processInstanceId;
	protected String businesskey;

	public ApprovalRecordCmd(Long processInstanceId, String businesskey) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
	}

	/**
	 * A null or empty current task id is stored as "", so later isNotEmpty checks treat it as no
	 * task.
	 */
	public ApprovalRecordCmd(Long processInstanceId, String businesskey,String curTaskId,String scene) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.scene = scene;
		this.curTaskId = WfUtils.isEmpty(curTaskId) ? "" : curTaskId;
	}

	/**
	 * Unlike the scene constructor, this one stores curTaskId as given, so it may be null; execute
	 * checks it with isNotEmpty before use.
	 */
	public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.curTaskId = curTaskId;
	}
	
	public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.curTaskId = curTaskId;
		this.isNewApprovalRecord = isNewApprovalRecord;
	}

	/**
	 * Order matters here. Finished records are gathered first, because getCurrentApprovalItems may
	 * remove some of them from the same list when a task was sent back for re-approval. Open
	 * items, call activities and RPA items follow, and grouping and plugin formatting come last.
	 * Any KDException from the main path is logged and turns into an empty list, not an error.
	 */
	@Override
	public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
		logger.info("审批记录，businessKey："+businesskey);
		Long processDefinitionId = 0l;
		try {
			// Returns false when a business key matches no top-level history instance, or when a
			// business flow has no audit flow; the caller then returns an empty list.
			boolean success=initProcessProcinstId(commandContext,processDefinitionId);
			if(!success) return Collections.emptyList();
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId,processInstanceId);
			Process process = bpmnModel.getMainProcess();
			// Must run before the item queries: it fills addSignMsgInfos and sets the
			// call-activity and RPA flags that decide whether those extra queries run.
			initBpmnModelInfo(bpmnModel);

			List<ApprovalRecordItem> itemList = new ArrayList<>();
			List<ApprovalRecordItem> allApprovalItems = getApprovaledItems(process);
			itemList.addAll(allApprovalItems);
			// itemList is passed in, so back-to-back tasks found here can drop their superseded
			// finished records from it.
			List<ApprovalRecordItem> curTempItems = getCurrentApprovalItems(itemList,process);
			// Running call activities and open RPA tasks are queried only when the model contains
			// such elements, and they are appended after the open user tasks.
			if(containCallActivity) {
				getCurrentCallActivityItems(commandContext, curTempItems);
			}
			if (containRPATask){
				addRPATaskCurrentItems(commandContext, curTempItems);
			}
			itemList.addAll(curTempItems);


			// The match is checked against every item, finished ones included, so a task id that
			// has both finished comments and an open row gets all of them.
			if(!itemList.isEmpty() &&WfUtils.isNotEmpty(curTaskId)) {
				for(ApprovalRecordItem item:itemList) {
					if(curTaskId.equalsIgnoreCase(item.getTaskId())) {
						curNodeApprovalItems.add(item);
					}
				}
			}
			else {
				curNodeApprovalItems.addAll(curTempItems);
			}

			List<IApprovalRecordGroup> list=formatData(itemList,process);
			logger.info("itemList before:"+SerializationUtils.toJsonString(list));
			logger.info("list size before format is:"+list.size());

			try {
				// For each group, the first child's activity type selects a formatter plugin from
				// the dynamic model config; when one is configured, its returned list replaces the
				// children.
				Map<String, Map<String, UserTask>> configCache =commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
				for(IApprovalRecordGroup group : list) {
					String actId=group.getChildren().get(0).getActivityId();
					if(WfUtils.isNotEmpty(actId)) {
						FlowElement element = process.getFlowElement(group.getChildren().get(0).getActivityId());
						String type=element.getType();
						String formatter= ModelConfigUtil.getFormatRecordsPlugin(type, configCache);
						if(WfUtils.isNotEmpty(formatter)) {
							List<IApprovalRecordItem> ret = (List<IApprovalRecordItem>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORDS, formatter, group.getChildren());
							group.setChildren(ret);
						}
					}
				}
			}catch(KDException e) {
				logger.info(e.getStackTraceMessage());
			}

			logger.info("itemList after:"+SerializationUtils.toJsonString(list));
			logger.info("list size after format is:"+list.size());
			return list;
		}catch(KDException e) {
			logger.info(e.getStackTraceMessage());
			return Collections.emptyList();
		}
	}

	private boolean initProcessProcinstId(CommandContext commandContext,Long processDefinitionId){
		String workFlowType=null;
		// A lookup by business key runs only when no instance id was supplied. It loads top-level
		// history instances (superprocessinstanceid 0) sorted by createdate. Each entry overwrites
		// the previous one, so the values of the last entry iterated win.
		if(WfUtils.isNotEmpty(this.businesskey)&&WfUtils.isEmpty(processInstanceId)){
			QFilter q1 = new QFilter("businesskey", QCP.equals, businesskey);
			QFilter q2 = new QFilter("superprocessinstanceid", QCP.equals,0);
			Map<Object, DynamicObject>  hiprocinsts = BusinessDataServiceHelper.loadFromCache("wf_hiprocinst", "processdefinitionid,processinstanceid,processtype", new QFilter[] { q1, q2 }, "createdate");
			if(hiprocinsts==null||hiprocinsts.isEmpty()) return false;
			for (DynamicObject hiprocinst : hiprocinsts.values()) {
				processInstanceId = hiprocinst.getLong("processinstanceid");
				processDefinitionId = hiprocinst.getLong("processdefinitionid");
				workFlowType=hiprocinst.getString("processtype");
			}
		}
		// The type stays null unless the business-key lookup ran, so it is otherwise looked up
		// from the instance and definition ids.
		if(WfUtils.isEmpty(workFlowType))
			workFlowType = ViewFlowchartUtil.getWorkFlowType(processInstanceId, processDefinitionId);
		// A business flow has no approval records of its own, so the command switches to the first
		// audit-flow history instance that has the same business key.
		if(ProcessType.BizFlow.name().equals(workFlowType)){
			QFilter pFilter = new QFilter("processtype", "=", ProcessType.AuditFlow.name());
			QFilter bFilter =  new QFilter("businessKey", "=", businesskey);
			List<HistoricProcessInstanceEntity> hpies = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(new QFilter[]{pFilter,bFilter});
			if(!CollectionUtil.isNotEmpty(hpies))
				return false;
			HistoricProcessInstanceEntity historicProcessInstanceEntity = hpies.get(0);
			processInstanceId = historicProcessInstanceEntity.getProcessInstanceId();
			processDefinitionId = historicProcessInstanceEntity.getProcessDefinitionId();
		}
		return true;
	}

	private void getCurrentCallActivityItems(CommandContext commandContext, List<ApprovalRecordItem> curTempItems) {
		// Selects call activities of this instance that have not ended (endTime null), meaning
		// their sub-processes are still shown as in progress.
		QFilter q1 = new QFilter("activityType","=","CallActivity");
		QFilter q2 = new QFilter("processInstanceId","=",processInstanceId);
		QFilter q3 = new QFilter("endTime","is null",true);
		List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[]{q1,q2,q3});
		if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
			for(HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
				ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
				approvalRecordItem.setActivityId(historicActivityInstanceEntity.getActivityId());
				Date time = historicActivityInstanceEntity.getCreateDate();
				if (time != null) {
					// The creation time is converted to the user's zone three times over: as a
					// display string, as epoch millis for formatTime, and as "MM/dd HH:mm" (for
					// example "03/07 14:05").
					approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
					Date userZoneDate = WfUtils.getUserZoneDate(time);
					approvalRecordItem.setFormatTime(userZoneDate.getTime());
					approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
				}
				approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName1());
				Long subProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
				// Only activities that already have a called sub-instance produce an item; the
				// item's message is the sub-process model's name.
				if(WfUtils.isNotEmpty(subProcessInstanceId)){
					BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(subProcessInstanceId);
					approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
					approvalRecordItem.setCallActivity(true);
					approvalRecordItem.setProcInstId(String.valueOf(subProcessInstanceId));
					approvalRecordItem.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue()+" ");
					// An execution row for the sub-instance means it is still running: suspension
					// state "2" shows as suspended, and any other state gets decision type wait.
					// No execution row shows the item as approved.
					ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(subProcessInstanceId);
					if (executionEntity!=null){
						if("2".equals(executionEntity.getSuspensionState())){
							approvalRecordItem.setResult(getState("suspended"));
						}else{
							approvalRecordItem.setDecisionType("wait");
						}
					}else {
						approvalRecordItem.setResult(getState("approved"));
					}
					// Grouping by sub-instance id gives each sub-process its own group; formatData
					// sees "CallActivity" in the activity id and keeps it as a one-item group.
					approvalRecordItem.setGroup(String.valueOf(subProcessInstanceId));
					curTempItems.add(approvalRecordItem);
				}
			}
		}
		return;
	}

	/**
	 * 添加RPA审批记录
	 * @param commandContext 上下文
	 * @param curTempItems 待添加审批节点
	 */
	private void addRPATaskCurrentItems(CommandContext commandContext, List<ApprovalRecordItem> curTempItems) {
		// Open RPA activity instances (endTime null) of this instance, oldest first. Each gets its
		// own group keyed by the activity instance id, plus a fixed message and avatar from
		// RPAUtil.
		QFilter[] filters = {
				new QFilter("processInstanceId", "=", processInstanceId),
				new QFilter("activityType", "=", "RPATask"),
				new QFilter("endTime", "is null", null)
		};
		String sort = String.format("%s ASC", "createDate");
		List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(filters, null, sort);
		// Nothing is added when no RPA activity is open.
		if (actInsts.isEmpty()) return;
		for (HistoricActivityInstanceEntity actInst : actInsts) {
			ApprovalRecordItem item = new ApprovalRecordItem();
			item.setGroup(String.valueOf(actInst.getId()));
			item.setActivityId(actInst.getActivityId());
			item.setActivityName(actInst.getActivityName().getLocaleValue());
			item.setTime(WfUtils.parseToUserZoneDateString(actInst.getCreateDate()));
			item.setMessage(RPAUtil.getSendStartRPAProcMsgText().getLocaleValue());
			item.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
			curTempItems.add(item);
		}
	}

	private void initBpmnModelInfo(BpmnModel bpmnModel) {
		List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
		if(flowElementList != null && !flowElementList.isEmpty()){
			for(FlowElement flowElement : flowElementList){
				// For each audit task with add-sign messages, stores the zh_CN, zh_TW and en_US
				// texts under activity id + language name; a missing language stores null.
				if(flowElement instanceof AuditTask){
					AuditTask auditTask = (AuditTask)flowElement;
					final Map<String, String> addSignMsg = auditTask.getAddSignMsg();
					if(addSignMsg != null){
						addSignMsgInfos.put(auditTask.getId()+Lang.zh_CN.name(), addSignMsg.get(Lang.zh_CN.name()));
						addSignMsgInfos.put(auditTask.getId()+Lang.zh_TW.name(), addSignMsg.get(Lang.zh_TW.name()));
						addSignMsgInfos.put(auditTask.getId()+Lang.en_US.name(), addSignMsg.get(Lang.en_US.name()));
					}
				}
				// These flags decide in execute whether the call-activity and RPA queries run at
				// all.
				if("CallActivity".equals(flowElement.getType())){
					containCallActivity = true;
				}
				if("RPATask".equals(flowElement.getType())){
					containRPATask = true;
				}
			}
		}
	}

	/**
	 * Builds one group per distinct group id. The items are walked backwards so the newest item of
	 * a group creates it and decides its decision type, and the list is reversed at the end.
	 * Example: items A(g1), B(g2), C(g1) give groups in the order g1 (from C), then g2; reversing
	 * yields [g2, g1], so groups are ordered by their latest record.
	 */
	public List<IApprovalRecordGroup> formatData(List<ApprovalRecordItem> items, Process process) {
		List<IApprovalRecordGroup> approvalRecordItems = new ArrayList<>();
		if (WfUtils.isNotEmptyForCollection(items)) {
			// 遍历了taskid,相同的就不用遍历了
			Set<String> groupIds = new HashSet<>(items.size());
			int size = items.size();
			for (int i = size - 1; i >= 0; i--) {
				ApprovalRecordItem item = items.get(i);
				// A third-party comment whose task also has a standard comment is never used to
				// create a group, but getChildren still collects it when another item creates that
				// group.
				boolean canContinue = getCanContinue(item, items);
				if (canContinue) {
					logger.info("canContinue" + SerializationUtils.toJsonString(item));
					continue;
				}

				String groupId = item.getGroup();
				// Set.add returns false for a group id already seen, so each group is built only
				// once.
				if (groupIds.add(groupId)) {
					ApprovalRecordGroup approvalRecordGroup = new ApprovalRecordGroup();
					approvalRecordGroup.setGroup(item.getGroup());
					// 记录审批状态
					String groupDecisionType = item.getGroupDecisionType();
					// An explicit group decision type (for example submit, wait or
					// manualSuspended) wins over the item's own decision type.
					if (WfUtils.isEmpty(groupDecisionType)) {
						approvalRecordGroup.setGroupDecisionType(item.getDecisionType());
					} else {
						approvalRecordGroup.setGroupDecisionType(groupDecisionType);
						if (MANUALSUSPENDED.equals(groupDecisionType)&&this.isNewApprovalRecord) {
							approvalRecordGroup.setActivityName(item.getActivityName());
						}
					}
					List<IApprovalRecordItem> children = new ArrayList<>();
					// Call-activity items form a one-item group and are formatted right here,
					// because getChildren is not called for them.
					if(item.getActivityId() != null && item.getActivityId().contains("CallActivity")){
						children.add(item);
						approvalRecordGroup.setCallActivity(Boolean.TRUE);
						FlowRecordUtil.executeFormatPlugin(process, item);
					}else{
						children = getChildren(groupId, items, process);
					}
					// The first child's model element sets the display for Yunzhijia (countersign)
					// and audit task groups: group type "huiqian", node name and vote rule for the
					// first, and the add-sign message in the request language for the second.
					if (CollectionUtil.isNotEmpty(children)){
						String actId=children.get(0).getActivityId();
						Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, false);
						if(element != null && "YunzhijiaTask".equals(element.getType())){
							approvalRecordGroup.setGroupType("huiqian");
							approvalRecordGroup.setActivityName(element.getName() + " ");
							approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask) element));

						}
						if (element instanceof AuditTask){
							Map<String, String> addSignMsg = ((AuditTask) element).getAddSignMsg();
							if (addSignMsg != null) {
								approvalRecordGroup.setAddSignMsg(addSignMsg.get(RequestContext.get().getLang().toString()));
							}
						}
					}

					// Groups with several children take the node name from the model, since
					// getChildren blanks the per-child names. Yunzhijia nodes get their vote rule,
					// and audit tasks other than SSCApprove get the approve-by-anyone rule.
					if(children.size() > 1) {
						String actId=children.get(0).getActivityId();
						if(WfUtils.isNotEmpty(actId)){
							Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, false);
							String elementType = element.getType();
							approvalRecordGroup.setActivityName(element.getName()+" ");
							if("YunzhijiaTask".equals(elementType)){
								//云之家任务节点计算通过规则
								approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask) element));
								approvalRecordGroup.setGroupType("huiqian");
							}else if(BpmnModelUtil.instanceofAuditTask(elementType) && !"SSCApprove".equals(elementType)){
								approvalRecordGroup.setThroughRule(WFMultiLangConstants.getApprovalByAnyoneName());
							}
						}
						logger.info("actId:"+actId+" children size:"+SerializationUtils.toJsonString(children));
					}

					// Only waiting groups get the coordinate flag; in them, any third-party
					// comment hides the standard children.
					if ("wait".equals(approvalRecordGroup.getGroupDecisionType())) {
						boolean showCoordinate = isShowCoordinate(children);
						approvalRecordGroup.setShowCoordnate(showCoordinate);
						excludeStandardComment(children);
					}
					approvalRecordGroup.setChildren(children);
					approvalRecordItems.add(approvalRecordGroup);
				}
			}
			// Needs the full set of group ids, so it runs after all groups are built and before
			// the order is reversed.
			setAutoCoordinateValue(approvalRecordItems,groupIds);
			Collections.reverse(approvalRecordItems);
		}
		return approvalRecordItems;
	}

	/**
	 * Works out the vote rule text from the variables stored on the item's parent task. Pass type
	 * is chosen in this order: passFraction when present, then passType (pass by anyone), then
	 * passPercentage. Display settings come from the variables when present and otherwise from the
	 * model node. With no variables at all, the node itself is used.
	 */
	private String getYunzhijiaVoteRule(IApprovalRecordItem item, YunzhijiaTask currentNode) {
		String message = null;
		CommandContext commandContext = Context.getCommandContext();
		// The item's task id must be numeric, since it is parsed as a Long.
		Long taskId = Long.valueOf(item.getTaskId());
		HistoricTaskInstanceEntity hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		Map<String, HistoricVariableInstanceEntity> varMap =
				commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(
						hitask.getParentTaskId(), varnames);
		if(!varMap.isEmpty()) {
			YunzhijiaTask yzjTask = new YunzhijiaTask();
			yzjTask.setBusinessModel(varMap.get("businessModel").getTextValue());
			HistoricVariableInstanceEntity value = varMap.get("passFraction");
			HistoricVariableInstanceEntity valuePassType = varMap.get("passType");
			if (value != null) {
				yzjTask.setPasstype("passByFraction");
				yzjTask.setPassfraction(value.getTextValue());
			} else if (valuePassType != null) {
				yzjTask.setPasstype("passByAnyOne");
			} else {
				yzjTask.setPasstype("passByPercent");
				value = varMap.get("passPercentage");
				if (value != null) {
					yzjTask.setPassPercentage(value.getDoubleValue());
				} else {
					logger.info("The variable passPercentage value is null!");
				}
			}
			//设置通过规则
			HistoricVariableInstanceEntity showThroughRulesEntity = varMap.get("showThroughRules");
			HistoricVariableInstanceEntity throughRulesTypeEntity = varMap.get("throughRulesType");
			HistoricVariableInstanceEntity rulesContentEntity = varMap.get("rulesContent");

			boolean isShowThroughRules = showThroughRulesEntity == null ? currentNode.isShowThroughRules() : Boolean.parseBoolean(showThroughRulesEntity.getTextValue());
			String throughRulesType = throughRulesTypeEntity == null ? currentNode.getThroughRulesType() : throughRulesTypeEntity.getTextValue();
			String rulesContent = rulesContentEntity == null ? currentNode.getRulesContent() : rulesContentEntity.getTextValue();
			yzjTask.setShowThroughRules(isShowThroughRules);
			yzjTask.setThroughRulesType(throughRulesType);
			yzjTask.setRulesContent(rulesContent);
			message = BpmnModelUtil.getYunzhijiaThroughRules(yzjTask, hitask.getProcessInstanceId());
		}else {
			message = BpmnModelUtil.getYunzhijiaThroughRules(currentNode, hitask.getProcessInstanceId());
		}
		return message;
	}

	/**
	 * If any child comes from a third-party comment, the list is cut down in place to only those
	 * children; for example [comment, thirdComment, comment] becomes [thirdComment]. With none,
	 * the list is unchanged.
	 */
	private void excludeStandardComment(List<IApprovalRecordItem> children) {
		if (CollectionUtil.isNotEmpty(children)) {
			boolean hasTrdComment = false;
			for (IApprovalRecordItem child : children) {
				if ("thirdComment".equals(child.getSource())) {
					hasTrdComment = true;
					break;
				}
			}
			if (hasTrdComment) {
				List<IApprovalRecordItem> temp = new ArrayList<>();
				for (IApprovalRecordItem child : children) {
					if ("thirdComment".equals(child.getSource())) {
						temp.add(child);
					}
				}
				children.clear();
				children.addAll(temp);
			}
		}
	}

	/**
	 * Flags each group that has an automatic coordination record, meaning a coordinate-type entry
	 * owned by the admin user. Three queries are checked: participants whose taskid is a group id,
	 * participants whose parenttaskid is a group id (adding those rows' own taskid), and history
	 * comments whose groupid is a group id.
	 */
	private void setAutoCoordinateValue(List<IApprovalRecordGroup> approvalRecordItems,Set<String> groupIds) {
		List<Long> groupIdList = new ArrayList<>();
		if(groupIds !=null && !groupIds.isEmpty()) {
			for(String id: groupIds) {
				// Group ids must be numeric strings here, because each is parsed as a Long for the
				// participant queries.
				groupIdList.add(Long.parseLong(id));
			}
		}

		// 是否存在自动协调记录
		Set<String> hasAutoCoordinateGroupIds = new HashSet<>(approvalRecordItems.size());

		QFilter q1 = new QFilter("type", QCP.equals, COORDINATE);
		QFilter q2 = new QFilter("ownerid", QCP.equals, WfConstanst.ADMIN);
		QFilter q3 = new QFilter("taskid", QCP.in, groupIdList);
		DynamicObject[] dynamicObjects1 = BusinessDataServiceHelper.load("wf_participant", "id,taskid",
				new QFilter[] { q3, q2, q1 });
		if (dynamicObjects1 != null && dynamicObjects1.length > 0) {
			getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects1, "taskid");
		}
		QFilter q4 = new QFilter("parenttaskid", QCP.in, groupIdList);
		DynamicObject[] dynamicObjects2 = BusinessDataServiceHelper.load("wf_participant", "id,taskid",
				new QFilter[] { q4, q2, q1 });
		if (dynamicObjects2 != null && dynamicObjects2.length > 0) {
			getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects2, "taskid");
		}
		QFilter q5 = new QFilter("groupid", QCP.in, groupIds);
		DynamicObject[] dynamicObjects3 = BusinessDataServiceHelper.load("wf_hicomment", "id,groupid",
				new QFilter[] { q2, q1, q5 });
		if (dynamicObjects3 != null && dynamicObjects3.length > 0) {
			getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects3, "groupid");
		}
		// Every group gets an explicit TRUE or FALSE, not just the matching ones; the cast assumes
		// the groups were built as ApprovalRecordGroup by formatData.
		for (IApprovalRecordGroup approvalRecordGroup : approvalRecordItems) {
			if (hasAutoCoordinateGroupIds.contains(approvalRecordGroup.getGroup())) {
				((ApprovalRecordGroup) approvalRecordGroup).setShowAutoCoordinate(Boolean.TRUE);
			} else {
				((ApprovalRecordGroup) approvalRecordGroup).setShowAutoCoordinate(Boolean.FALSE);
			}
		}

	}

	/**
	 * Adds the string value of the given field of each row to the set, so that task ids and group
	 * ids can be compared as strings with group ids.
	 */
	private void getAutoCoordinateTaskIds(Set<String> hasAutoCoordinateGroupIds, DynamicObject[] dynamicObjects,
			String key) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			String groupId = dynamicObject.getString(key);
			hasAutoCoordinateGroupIds.add(groupId);
		}
	}

	// 子节点是否有协调未处理记录
	private boolean isShowCoordinate(List<IApprovalRecordItem> children) {
		// Only children that carry the coordinate flag and are still in willApproval state are
		// checked against the coordinate lookup; the first true result ends the scan.
		if (CollectionUtil.isEmpty(children)) {
			return false;
		}
		boolean showCoordinate = false;
		for (IApprovalRecordItem child : children) {
			// The cast assumes the children were built as ApprovalRecordItem, which holds for
			// lists made by getChildren.
			ApprovalRecordItem item = (ApprovalRecordItem) child;
			boolean coordinate = item.isCoordinate();// 是否有协调未处理记录
			if (!coordinate || !"willApproval".equals(item.getHandleState())) {// 没有协调记录或者不是待审核状态，则不显示
				continue;
			}
			showCoordinate = getShowCoordinate(item.getTaskId(),currentUserId);
			if (showCoordinate) {
				break;
			}
		}
		return showCoordinate;
	}

	/**
	 * Collects the items of one group in list order and enriches each one: user avatar and name
	 * display, delegation text, add-sign message and the format plugin call. The item objects
	 * themselves are changed, not copies.
	 */
	public List<IApprovalRecordItem> getChildren(String group, List<ApprovalRecordItem> items, Process process) {
		List<IApprovalRecordItem> children = new ArrayList<>();
		// Counts children already added, so that activity names can be cleared from the second
		// child on.
		int i = 0;
		// Shared user-info cache for WfUtils.getUserInfo, so a user who appears in several items
		// of this group is looked up once.
		Map<Long, Map<String, String>> userInfos = new HashMap<>();
		for (ApprovalRecordItem item : items) {
			if (group.equals(item.getGroup())) {
				Long userid = item.getUserId();
				String taskId = item.getTaskId();
				item.setUserStr(userid + "");
				// The coordinate flag is reset first and set again only for items with a positive
				// user id, so system rows (user id -1 or missing) never show it.
				item.setCoordinate(false);
				item.setScene("approvalRecord");
				String uName = "";
				if (userid != null && userid > 0) {
					boolean showCoordinate = getShowCoordinate(taskId, currentUserId);
					item.setCoordinate(showCoordinate);
					// 获取用户信息
					Map<String, String> assigneeInfo = WfUtils.getUserInfo(userInfos, userid, item.getAssignee(), false);
					if (assigneeInfo != null && WfUtils.isNotEmpty(item.getActivityId())) {
						// The cast assumes that every item with a user and an activity id points
						// to a UserTask in the model.
						UserTask userTask = (UserTask)process.getFlowElement(item.getActivityId());
						boolean participantdisplaysetting = false;
						if (userTask.getParticipant() != null) {
							participantdisplaysetting = userTask.getParticipant().isDisplaySetting();
						}
						item.setAvatar(assigneeInfo.get("imgsrc"));
						// Name-format display is on when either the node's participant setting or
						// the global setting asks for it.
						if (participantdisplaysetting || isDisplaySetting()) {
							item.setShowUserNameFormat(true);
						}
						uName = assigneeInfo.get("ftruename");
						// The open id is exposed only for other users, never for the viewer's own
						// records.
						if (userid != null && !currentUserId.equals(userid.toString())) {
							item.setOpenId(assigneeInfo.get("fopenid"));
						}
					}
				}
				// Transfer text is added only when the item has an owner and a resolved assignee
				// name, and the task is not a delegate task for this user.
				if (WfUtils.isNotEmpty(item.getOwnerId()) && WfUtils.isNotEmpty(uName) && !TaskDelegateUtil.isDelegateTask(Long.valueOf(taskId), userid)) {
					Map<String, String> ownerInfo = WfUtils.getUserInfo(userInfos, item.getOwnerId(), item.getOwnerName(), false);
					if (ownerInfo != null) {
						if (WfUtils.isNotEmpty(item.getMessage())) {
							// add 委托原委托人显示委托名称
							String entrust =  WfConfigurationUtil.getTransferName();
							if ("en_US".equals(Lang.get().toString())) {// 英文需要在语句前后加空格
								entrust = " " + entrust + " ";
							}
							// 获取简码信息
							String usernameFormat = item.getUserNameFormat();
							ILocaleString userName =  WfUtils.findUserName(userid);
							if (WfUtils.isNotEmpty(usernameFormat)) {
								userName = new LocaleString(usernameFormat);
							}
							// 查捞委任表中的委任人和被委任人
							QFilter filter1 = new QFilter("taskid", QCP.equals, Long.valueOf(item.getTaskId()));
							QFilter filter2 = new QFilter("type", QCP.equals, "transfer");
							QFilter filter3 = new QFilter("ownerid", QCP.equals, item.getOwnerId());
							QFilter[] filters = new QFilter[] { filter1, filter2, filter3 };
							DynamicObject taskHandleLog = QueryServiceHelper.queryOne("wf_taskhandlelog", "ownerformat,assigneeformat", filters);

							String truename = ownerInfo.get("ftruename");
							// Name formats stored in the transfer handle log take priority over
							// the names looked up live.
							if (taskHandleLog != null && WfUtils.isNotEmpty(taskHandleLog.getString("ownerformat"))) { // 如果数据库中存在，优先用数据中的保存
								truename = taskHandleLog.getString("ownerformat");
								userName = new LocaleString(taskHandleLog.getString("assigneeformat"));
							}
							// The message gets a suffix with the owner, the transfer word and the
							// user. Example: message "Agree", owner "Owner", user "User" gives
							// "Agree (Owner" + transfer word + "User)"; in en_US the word is
							// padded with spaces.
							item.setMessage(item.getMessage() + " (" + truename + entrust + (WfUtils.isNotEmpty(userName) ? userName : "") + ')');
						}
						item.setShowTransferRecord(true);
					}
				}
				// Outside the API scene, a group with two or more children has every child's
				// activity name blanked, including the first one's when the second child arrives.
				// A single child keeps its name, and formatData sets the group name for
				// multi-child groups.
				if (i > 0 && !SCENE_API.equals(scene)) {
					if (i == 1) {
						children.get(0).setActivityName("");
					}
					item.setActivityName("");
				}
				item.setCurrentUserId(currentUserId);
				// 第三方提交审批记录节点动态展示
				try {
					// The plugin sees the current node items only for the length of its call;
					// finally clears them again, even when the plugin throws. A failure is logged
					// and the item is still added.
					if( curNodeApprovalItems != null && !curNodeApprovalItems.isEmpty()) {
						item.setCurrentApprovalRecordItem(curNodeApprovalItems);
					}
					FlowRecordUtil.executeFormatPlugin(process, item);
				}catch(Exception e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}finally {
					item.setCurrentApprovalRecordItem(null);
				}
				// Built from the three language entries stored for this activity; activities
				// without add-sign messages give an empty LocaleString.
				LocaleString addSignMsg = new LocaleString();
				addSignMsg.setLocaleValue_zh_CN(addSignMsgInfos.get(item.getActivityId()+Lang.zh_CN.name()));
				addSignMsg.setLocaleValue_zh_TW(addSignMsgInfos.get(item.getActivityId()+Lang.zh_TW.name()));
				addSignMsg.setLocaleValue_en(addSignMsgInfos.get(item.getActivityId()+Lang.en_US.name()));
				item.setAddSignMsg(addSignMsg.toString());
				children.add(item);
				i++;
			}
		}
		return children;
	}

	/**
	 * True when the item is a third-party comment and some standard item has the same task id, so
	 * that formatData does not open a group from the duplicate.
	 */
	private boolean getCanContinue(ApprovalRecordItem item, List<ApprovalRecordItem> items) {
		boolean canContinue = false;

		if ("thirdComment".equals(item.getSource())) {
			for (ApprovalRecordItem tempItem : items) {
				if (!"thirdComment".equals(tempItem.getSource()) && item.getTaskId() != null
						&& item.getTaskId().equals(tempItem.getTaskId())) {
					canContinue = true;
				}
			}
		}

		return canContinue;
	}

	/**
	 * Reads the configuration once per command and returns the cached value after that.
	 */
	protected boolean isDisplaySetting() {
		if (isDisplaySetting == null) {
			isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		}
		return isDisplaySetting;
	}

	/**
	 * Builds the comment query for the given main table and its multi-language table, taking
	 * localized message, result, assignee, activity and name-format columns through
	 * WfMultiLangUtils. The first placeholder is the business key (third-party table with no
	 * instance id) or the instance id. The second is the locale. Rows are ordered by step and then
	 * time.
	 */
	private StringBuilder getApprovalItemsSql(String tableName,String tableMultiName) {
		StringBuilder sql = new StringBuilder();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_hicomment";

		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fmessage","fmessage","message");
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fresultname","fresultname","resultname");
		String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fassignee","fassignee","assignee");
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"factivityname","factivityname","activityname");
		String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fsubactivityname","subactivityname","subactivityname");
		String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fusernameformatter","fusernameformatter","usernameformatter");
		String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"ftrustname","assignorname","assignorname");

		sql.append("select ").append(messageSQL).append(", a.frichtextmessage richTextMessage,");
		sql.append(userNameFormatterSQL).append(" ,a.fid,a.ftaskid,a.ftype,a.fuserid,").append(resultNameSQL);
		sql.append(",a.fdecisiontype,a.fownerid,a.ftime,a.fgroupid,a.fbusinesskey,a.fentitynumber,").append(assigneeSQL).append(",a.factivityid,");
		sql.append(activityNameSQL).append(',').append(subActivityNameSQL).append(", a.FRESULTNUMBER resultNumber,").append(assignorNameSQL).append(',');
		// handlestate is selected as an empty literal and filled in later from wf_task; facttype
		// repeats the activity id under another alias for setNodeType.
		sql.append(" '' handlestate, a.fispublic,a.fbizidentifykey,a.factivityid facttype,a.fstep fstep,a.fterminalway fterminalway,a.fsubprocessinstanceid fsubprocessinstanceid ");
		sql.append("from ").append(tableName).append(" a left join ").append(tableMultiName).append(" b on a.fid=b.fid ");
		if ("T_WF_TRDHICOMMENT".equals(tableName) && WfUtils.isEmpty(processInstanceId)) {
			sql.append("where a.fbusinesskey=?");
		} else {
			sql.append("where a.fprocinstid=?");
		}
		sql.append(" and b.FLOCALEID = ? ORDER BY a.fstep ,a.ftime ASC ");
		return sql;
	}

	/**
	 *
	 * @param process 流程对象
	 * @param approvalRecordItems 节点记录项集合
	 * @param recordMap 单个节点记录项与记录id对应map
	 * @param tableName 审批记录表
	 * @param tableMultiName 审批记录多语言表
	 * @param source 来源
	 */
	private void queryApprovalItems(Process process, List<ApprovalRecordItem> approvalRecordItems, Map<Long, ApprovalRecordItem> recordMap,
									String tableName, String tableMultiName, String source) {
		// Runs the comment query for one table and turns each row into an item; recordMap collects
		// comment ids for the later attachment lookup.
		String lang = RequestContext.get().getLang().toString();
		Object[] params = new Object[] { processInstanceId, lang };
		// The parameter choice must follow the same condition as getApprovalItemsSql, so that the
		// bound value matches the placeholder's column.
		if ("T_WF_TRDHICOMMENT".equals(tableName) && WfUtils.isEmpty(processInstanceId)) {
			params = new Object[] { businesskey, lang };
		}

		List<Long> taskIds = new ArrayList<>();
		StringBuilder sql = getApprovalItemsSql(tableName, tableMultiName);
		try (DataSet ds = DB.queryDataSet("ApprovalPageListPlugin.wf_hicomment.queryHicommentInfo", WfUtils.WFS,
				sql.toString(), params)) {
			for (final Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
				final Row row = iter.next();
				// Every row's task id is collected, even for rows skipped below, so that handle
				// states can be looked up in a single query.
				taskIds.add(row.getLong("ftaskid"));
				Long userId = row.getLong("fuserid");
				String activityId = row.getString("factivityid");
				String groupId = row.getString("FGROUPID");

				boolean isExist = false;
				// System rows (user id -1) that carry a group id are dropped when an item with the
				// same user, activity and group is already present, so repeated system records
				// show once.
				if (-1 == userId && groupId != null) {
					for (int i = 0; i < approvalRecordItems.size(); i++) {
						ApprovalRecordItem approvalRecordItem = approvalRecordItems.get(i);
						if (userId.equals(approvalRecordItem.getUserId()) && activityId.equals(approvalRecordItem.getActivityId())
								&& approvalRecordItem.getGroup().equals(groupId)) {
							isExist = true;
							break;
						}
					}
				}

				if (!isExist) {
					if (activityId != null && activityId.contains("CallActivity")) {
						createCallActivityRecordItems(approvalRecordItems, row);
					} else {
						createApprovalRecordItems(approvalRecordItems, row, recordMap, source);
					}
				}
			}
			// 由于需要将注释人后续操作状态带上，所以查询task后存入集合
			Map<Long, DynamicObject> taskMapping = new HashMap<>();
			if (!taskIds.isEmpty()) {
				DynamicObject[] taskObjects = BusinessDataServiceHelper.load("wf_task", "id,handlestate", new QFilter[] { new QFilter("id", QCP.in, taskIds) });
				if (taskObjects != null && taskObjects.length > 0) {
					for (DynamicObject task : taskObjects) {
						taskMapping.put(task.getLong("id"), task);
					}
				}
				if (!taskMapping.isEmpty()) {
					for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {
						if (WfUtils.isEmpty(approvalRecordItem.getTaskId())) {
							continue;
						}
						Long taskId = Long.valueOf(approvalRecordItem.getTaskId());
						if (taskMapping.containsKey(taskId)) {
							approvalRecordItem.setHandleState(taskMapping.get(taskId).getString("handlestate"));
						}
					}
				}
			}
		}
	}

	/**
	 * Sorts by time, ascending, with the format "yyyy-MM-dd HH:mm:ss". Items without a time go
	 * last. A time that cannot be parsed is logged and compares as equal. List.sort is stable, so
	 * equal times keep their query order.
	 */
	private void sortApprovalRecords(List<ApprovalRecordItem> approvalRecordItems) {
		// SimpleDateFormat is not thread-safe; this instance is local to one sort call.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		approvalRecordItems.sort(new Comparator<IApprovalRecordItem>() {
			@Override
			public int compare(IApprovalRecordItem iApprovalRecordItemBefore,
							   IApprovalRecordItem iApprovalRecordItemAfter) {

				String beforeRecord = iApprovalRecordItemBefore.getTime();
				String afterRecord = iApprovalRecordItemAfter.getTime();
				// Records without a time are placed after those with one.
				if (beforeRecord == null || afterRecord == null) {
					return beforeRecord == null ? (afterRecord == null ? 0 : 1) : -1;
				}
				try {
					long beforeRecordTime = sdf.parse(beforeRecord).getTime();
					long afterRecordTime = sdf.parse(afterRecord).getTime();
					return (beforeRecordTime > afterRecordTime) ? 1 : ((beforeRecordTime >= afterRecordTime) ? 0 : -1);
				} catch (ParseException e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
					return 0;
				}

			}
		});
	}

	/**
	 * Standard comments are loaded first and third-party comments are added when configured. Each
	 * query is ordered on its own, so the merged list is sorted by time only when both sources
	 * were read. Attachments are then matched to items through recordMap.
	 */
	private List<ApprovalRecordItem> getApprovaledItems(Process process) {
		List<ApprovalRecordItem> approvalRecordItems = new ArrayList<>();
		Map<Long, ApprovalRecordItem> recordMap = new HashMap<>();

		// 查询标准节点的审批记录
		queryApprovalItems(process, approvalRecordItems, recordMap, "T_WF_HICOMMENT",
				"T_WF_HICOMMENT_L", "comment");

		// 查询审批记录三期信息
		Boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();
		if (showTrdApprovalRecord) {
			queryApprovalItems(process, approvalRecordItems, recordMap, "T_WF_TRDHICOMMENT",
					"T_WF_TRDHICOMMENT_L", "thirdComment");
		}
		if (showTrdApprovalRecord && approvalRecordItems.size() > 0) {
			sortApprovalRecords(approvalRecordItems);
		}
		setAttachmentInfo(approvalRecordItems, recordMap);

		return approvalRecordItems;
	}

	// 处理审批附件
	private void setAttachmentInfo(List<ApprovalRecordItem> approvalRecordItems,
			Map<Long, ApprovalRecordItem> recordMap) {
		// Loads attachments of this instance whose content id is one of the collected comment ids
		// (user id 1 excluded), newest first, and attaches them to the matching items. An empty
		// item list skips the query.
		if (approvalRecordItems.isEmpty()) {
			return;
		}

		String inCondition = getInCondition(recordMap.keySet());

		StringBuilder sql = new StringBuilder();
		sql.append("select a.furlid attachmentId, a.fcontentid commentId from t_wf_hiattachment a ");
		sql.append("left join t_wf_hiattachment_l b on b.fid = a.fid and b.flocaleid = ? ");
		sql.append("where a.fprocinstid = ? and a.fuserid != 1 and a.fcontentid in ").append(inCondition).append(' ');
		sql.append("order by a.fcreatedate desc");

		String lang = RequestContext.get().getLang().toString();
		Object[] params = { lang, processInstanceId };
		// 由评论id与附件集合组成
		final Map<String, RecordItemAttachmentInfo> recordAttachmentMap = new HashMap<>();
		// 附件id与评论id组成
		final Map<String, RecordItemAttachmentInfo> attIdRefCommentId = new HashMap<>();

		List<Long> allAttachmentIds = new ArrayList<>();
		RecordItemAttachmentInfo recordAttachmentInfo = null;
		try (DataSet ds = DB.queryDataSet("getProcessAttachments", DBRoute.workflow, sql.toString(), params)) {
			for (final Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				final Row r = iter.next();
				// The comment id is turned into a string the same way as item.getCommentId() is
				// set in createApprovalRecordItems, so the map keys match.
				String commentId = String.valueOf((Object) r.get("commentId"));
				Long attachmentId = r.getLong("attachmentId");

				recordAttachmentInfo = recordAttachmentMap.get(commentId);
				if (recordAttachmentInfo == null) {
					recordAttachmentInfo = new RecordItemAttachmentInfo();
					recordAttachmentMap.put(commentId, recordAttachmentInfo);
				}

				allAttachmentIds.add(attachmentId);
				// A second index, from attachment id to the comment's info, lets the attachment
				// details loaded below find their comment.
				attIdRefCommentId.put(String.valueOf(attachmentId), recordAttachmentInfo);
				recordAttachmentInfo.getAttachmentIds().add(attachmentId);
			}
		}

		// Attachment details are loaded in one call for all ids; details whose id was not returned
		// by the query are ignored.
		List<ApprovalAttachmentInfo> approvalAttachments = CoordinateRecordUtil.getApprovalAttachments(allAttachmentIds);
		for(ApprovalAttachmentInfo attachment : approvalAttachments){
			recordAttachmentInfo = attIdRefCommentId.get(attachment.getId());
			if(recordAttachmentInfo != null){
				recordAttachmentInfo.getAttachments().add(attachment);
			}
		}

		// 设置attachmentId
		for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {
			recordAttachmentInfo = recordAttachmentMap.get(approvalRecordItem.getCommentId());
			if (recordAttachmentInfo != null && !recordAttachmentInfo.getAttachmentIds().isEmpty()) {
				// The attachment ids go into the item's state field as a string, alongside the
				// detailed attachment list.
				approvalRecordItem.setState(recordAttachmentInfo.getStringIds());
				approvalRecordItem.setAttachments(recordAttachmentInfo.getAttachments());
			}
		}
	}

	/**
	 * Joins the ids into an SQL IN list, for example {5, 7} gives "(5,7)"; the values are Longs,
	 * so only digits and signs are written.
	 */
	private String getInCondition(Set<Long> keys) {
		int index = 0;
		final int size = keys.size();
		StringBuilder sb = new StringBuilder("(");

		for (Long key : keys) {
			sb.append(key);
			if (index < size - 1) {
				sb.append(',');
			}
			index++;
		}
		sb.append(')');

		return sb.toString();
	}

	/**
	 * 构建子流程发起记录
	 * @param approvalRecordItems 待构建审批记录集合
	 * @param row 查询结果行
	 */
	private void createCallActivityRecordItems(List<ApprovalRecordItem> approvalRecordItems, Row row) {
		// A time on the row means the sub-process was started: the result shows as started and the
		// decision type is approve. Otherwise the default state name is used.
		ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
		approvalRecordItem.setActivityId(row.getString("factivityid"));
		approvalRecordItem.setUserNameFormat(row.getString("fusernameformatter"));
		Date time = row.getDate("ftime");
		if (time != null) {
			approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
			Date userZoneDate = WfUtils.getUserZoneDate(time);
			approvalRecordItem.setFormatTime(userZoneDate.getTime());
			approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
			approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName2());
			approvalRecordItem.setDecisionType("approve");
		} else {
			approvalRecordItem.setResult(WFMultiLangConstants.getDefaultStateName());
		}
		String subProcessInstanceId = row.getString("fsubprocessinstanceid");
		// Rows without a sub-instance id, or with "0", produce no item; others are grouped by the
		// sub-instance id like running call activities.
		if (WfUtils.isNotEmpty(subProcessInstanceId)&&!"0".equals(subProcessInstanceId)){
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(Long.valueOf(subProcessInstanceId));
			approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
			approvalRecordItem.setCallActivity(true);
			approvalRecordItem.setProcInstId(String.valueOf(subProcessInstanceId));
			approvalRecordItem.setActivityName(row.getString("factivityname") + " ");
			approvalRecordItem.setGroup(String.valueOf(subProcessInstanceId));
			approvalRecordItems.add(approvalRecordItem);
		}
	}

	/**
	 * 构建节点审批记录
	 * @param approvalRecordItems 待构建审批记录集合
	 * @param row 查询结果行
	 * @param recordMap 关系记录map
	 * @param source 来源
	 */
	private void createApprovalRecordItems(List<ApprovalRecordItem> approvalRecordItems, Row row, Map<Long, ApprovalRecordItem> recordMap, String source) {
		// Turns one finished comment row into an item. Coordination rows are dropped. Countersign
		// (Yunzhijia) rows are grouped under their parent task, and the parent's own row is only
		// used to set the group decision type. RPA rows are grouped by parent task or comment id,
		// and all other rows by their own task id.
		Long userId = null;
		String userName = null;
		String type = row.getString("ftype");
		String taskId = row.get("ftaskid").toString();
		// 屏蔽协调的人工节点
		if (COORDINATE.equals(type)) return;

		ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
		String activityid = row.get("factivityid").toString();
		// A row for a task id that is in groups is the parent of earlier countersign rows. It
		// copies its decision type onto the group decision of those items that have a decision
		// type, and removes the id so this happens once. For a Yunzhijia parent the row itself is
		// not added. Example: children with fgroupid 100 register 100; the later row for task 100
		// sets their group decision and returns.
		if (WfUtils.isNotEmpty(taskId) && groups.contains(taskId)) {
			for (ApprovalRecordItem entity : approvalRecordItems) {
				if (taskId.equalsIgnoreCase(entity.getGroup()) && WfUtils.isNotEmpty(entity.getDecisionType())) {
					entity.setGroupDecisionType(row.getString("fdecisiontype"));
				}
			}
			this.groups.remove(taskId);
			// 如果是会签，只拿审批记录中的一条数据
			if (activityid.contains("YunzhijiaTask")) {
				return;
			}
		}

		approvalRecordItem.setSource(source);
		approvalRecordItem.setCommentId(String.valueOf((Object) row.get("fid")));
		approvalRecordItem.setBizIdentifyKey(row.getString("fbizidentifykey"));
		approvalRecordItem.setTaskId(row.getLong("ftaskid").toString());
		approvalRecordItem.setHandleState(row.getString("handlestate"));
		// Rich-text content, when present, takes priority over the plain message.
		String richTextMessage = row.getString("richTextMessage");
		if(WfUtils.isNotEmpty(richTextMessage)) {
			approvalRecordItem.setMessage(richTextMessage);
		}else {
			approvalRecordItem.setMessage(row.getString("fmessage"));
		}
		approvalRecordItem.setBusinessKey(row.getString("fbusinesskey"));
		approvalRecordItem.setEntityNumber(row.getString("fentitynumber"));
		// The leading space separates the result from the text shown before it.
		approvalRecordItem.setResult(" " + row.getString("fresultname"));
		approvalRecordItem.setDecisionType(row.getString("fdecisiontype"));
		Date time = row.getDate("ftime");
		if (time != null) {
			approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
			Date userZoneDate = WfUtils.getUserZoneDate(time);
			approvalRecordItem.setFormatTime(userZoneDate.getTime());
			approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
		}
		approvalRecordItem.setActivityId(row.getString("factivityid"));
		approvalRecordItem.setActivityName(row.getString("factivityname") + " ");
		approvalRecordItem.setSubactivityname(row.getString("subactivityname") + " ");
		Long ownerId = row.getLong("fownerid");
		if (WfUtils.isNotEmpty(ownerId) && ownerId > 0) {
			approvalRecordItem.setOwnerId(ownerId);
		}
		userId = row.getLong("fuserid");
		String userNameFormatter = row.getString(FUSERNAMEFORMATTER);
		approvalRecordItem.setUserNameFormat(userNameFormatter);
		userName = ParticipantHelper.getUserName(row.getString(FASSIGNEE), userNameFormatter);
		// The assignor name comes from the row, formatted with the name format recorded for the
		// owner on this task. When both an owner and an assignor name exist, the item is marked
		// delegated and the assignee text is rebuilt in "replace" form.
		ILocaleString assignorNameFormat = ParticipantHelper.getUserNameFormatByHiIdent(Context.getCommandContext(),ownerId, Long.valueOf(taskId));
		String assignorName = ParticipantHelper.getUserName(row.getString(ASSIGNORNAME), assignorNameFormat.getLocaleValue());
		if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {
			approvalRecordItem.setDelegate(true);
			userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName, "replace");
		}

		if (WfUtils.isNotEmpty(userId) && userId > 0) {
			approvalRecordItem.setUserStr(userId + "");
		}
		approvalRecordItem.setUserId(userId);
		approvalRecordItem.setAssignee(userName);
		// Submit and save records get group decision type submit, so the group shows as a
		// submission.
		if ("submit".equals(row.getString("resultNumber"))||"save".equals(row.getString("resultNumber"))) {
			approvalRecordItem.setGroupDecisionType("submit");
		}

		String parentTaskId = row.get("fgroupid").toString();
		// A countersign row is grouped under its parent task and starts with group decision wait,
		// which the parent's own row may replace later (see above). The parent id is registered
		// only when it differs from the row's own task id.
		if (WfUtils.isNotEmpty(parentTaskId) && activityid.contains("YunzhijiaTask")) {
			approvalRecordItem.setGroup(parentTaskId);
			// 一个父节点只添加了一次group,所以这里需要设置groupDecisionType
			approvalRecordItem.setGroupDecisionType("wait");
			if (!taskId.equals(parentTaskId)) {
				this.groups.add(parentTaskId);
			}
		} else if (activityid.contains("RPATask")){ // RPA任务以父任务id或评论id作为group
			if (!WfUtils.isEmpty(parentTaskId) && !"0".equals(parentTaskId)){
				approvalRecordItem.setGroup(parentTaskId);
			}else {
				approvalRecordItem.setGroup(approvalRecordItem.getCommentId());
			}
			approvalRecordItem.setLinks(RPAUtil.createViewLogLink(parentTaskId));
			approvalRecordItem.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
		} else {
			approvalRecordItem.setGroup(taskId);
		}
		// 设置节点类型
		String actType = row.getString("facttype");
		approvalRecordItem.setNodeType(actType);
		approvalRecordItem.setTerminalWay(row.getString("fterminalway"));
		approvalRecordItems.add(approvalRecordItem);
		// Keyed by the comment's fid so that setAttachmentInfo can build its IN list and match
		// attachments back to the item.
		recordMap.put(row.getLong("fid"), approvalRecordItem);

		// 三期记录需要补上节点的显示记录，操作人没有留下记录时按照规范如下指定
		if ("thirdComment".equals(source)) {
			if (WfUtils.isEmpty(approvalRecordItem.getHandleState())) {
				approvalRecordItem.setHandleState("approve");
			}
			if (WfUtils.isEmpty(approvalRecordItem.getDecisionType())) {
				approvalRecordItem.setDecisionType("approve");
			}
		}
	}

	/**
	 * Lists open tasks of this instance together with their participants, as waiting items.
	 * Coordination participants and top-level countersign tasks are skipped. For tasks sent back
	 * for re-approval, only the viewer's own row is kept and the superseded finished records are
	 * removed from approvalRecordList.
	 */
	private List<ApprovalRecordItem> getCurrentApprovalItems(List<ApprovalRecordItem> approvalRecordList,Process process) {
		String lang = RequestContext.get().getLang().toString();
		List<ApprovalRecordItem> currentRecordItems = new ArrayList<>();

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_task";

		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fname","activityName","name");
		String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fsubactivityname","subactivityname","subactivityname");
		String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant","c","d","fusername","username","username");
		String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant","c","d","fusernameformatter",FUSERNAMEFORMATTER,"usernameformatter");
		String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant","c","d",FTRUSTNAME,TRUSTNAME,TRUSTNAME);
		String trusteeNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant","c","d",FTRUSTNAMEFORMAT,TRUSTNAMEFORMAT,TRUSTNAMEFORMAT);
		StringBuilder sql = new StringBuilder();

		sql.append("select c.fid participantId, a.ftaskdefid actid,a.fid taskid,a.fparenttaskid parentTaskId,a.fbusinesskey businesskey,a.fentitynumber entitynumber,");
		sql.append(userNameFormatterSQL).append(",a.fcategory category,").append(subActivityNameSQL).append(",a.fhandlestate state,").append(activityNameSQL);
		sql.append(",c.ftype type,c.fownerid ownerid,c.fuserid userid,c.fispublic ispublic,a.fcreatedate createdate,a.fyzjgroupid backtoback,a.fstarterid starterid,");
		sql.append(usernameSQL).append(',').append(trusteeNameSQL).append(',').append(trusteeNameFormatSQL);
		sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");//t_wf_task
		sql.append("left join t_wf_participant c on a.fid = c.ftaskid left join t_wf_participant_l d on c.fid = d.fid and d.flocaleid = ? ");//t_wf_participant
		// Only participant rows with fdelegateid 0 are joined. Rows come in creation order and
		// then participant id order, so within a task the participants keep a fixed order.
		sql.append("where a.fprocinstid = ? and c.fdelegateid = 0 ORDER BY createdate asc,participantId asc");


		// The parameters follow the placeholders in order: task locale, participant locale,
		// instance id.
		Object[] params = new Object[] { lang, lang, processInstanceId };
		try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow,
				sql.toString(), params)) {
			String taskId;
			Long userId = null, ownerId;
			String userName = null;
			
			CommandContext commandContext = Context.getCommandContext();
			for (final Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
				final Row r = iter.next();
				// 如果任务是协调任务，这不显示出来 taskid
				taskId = r.get("taskid").toString();
				if(COORDINATE.equals(r.getString("type"))) continue;
				ApprovalRecordItem approvalRecordItem;
				userId = r.getLong("userId");
				String userNameFormatter = r.getString(FUSERNAMEFORMATTER);
				userName = ParticipantHelper.getUserName(r.getString(USERNAME), userNameFormatter);
				String parentTaskId = r.get("parentTaskId").toString();
				String actid = r.getString(ACTID);
				// 会签的任务和多实例这边只取父节点
				if ("0".equals(parentTaskId)) {
					this.groups.add(taskId);
					// 处理会签的情况
					if (actid.contains("YunzhijiaTask")) {
						continue;
					}
				}
				// 处理回退再审批任务，在审批记录里面只显示回退再审批后的节点
				if("1".equals(r.getString("backtoback")) && WfUtils.isNotEmpty(parentTaskId)){
					if(WfUtils.isNotEmpty(userId) && !currentUserId.equals(userId.toString())){
						continue;
					}
					removeApprovaledByGroupId(approvalRecordList, parentTaskId);
				}

				approvalRecordItem = new ApprovalRecordItem();
				// A trustee name marks the item as delegated and rebuilds the assignee text in
				// "entrust" form.
				String trusteeName = ParticipantHelper.getUserName(r.getString(TRUSTNAME), r.getString(TRUSTNAMEFORMAT));
				if (!WfUtils.isEmpty(trusteeName)) {
					approvalRecordItem.setDelegate(true);
					userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trusteeName, "entrust");
				}

				// Countersign and add-sign sub-tasks share their parent's group, so formatData
				// shows them together.
				if (actid.contains("YunzhijiaTask") && !"0".equals(parentTaskId)) {// 加签的和会签的显示在一个group里
					approvalRecordItem.setGroup(parentTaskId);
				} else {
					approvalRecordItem.setGroup(taskId);
				}
				String category = r.getString("category");
				approvalRecordItem.setNodeType(category);
				approvalRecordItem.setSource("comment");
				approvalRecordItem.setScene("approvalRecord");// 设置来源，为查看界面
				approvalRecordItem.setArtificialNode(BpmnModelUtil.instanceofUserTaskOnly(category));
				approvalRecordItem.setTaskId(taskId);
				approvalRecordItem.setActivityName(r.getString("activityName"));
				// Open items default to group decision wait; the manual suspend branch below
				// replaces it.
				approvalRecordItem.setGroupDecisionType("wait");
				approvalRecordItem.setBusinessKey(r.getString("businessKey"));
				approvalRecordItem.setEntityNumber(r.getString("entityNumber"));
				// 手动挂起状态
				DurationDetailEntityManager durationManager = commandContext.getDurationDetailEntityManager();
				// Any recorded manual suspend duration for the task makes it show as manually
				// suspended, whatever its stored state.
				Long durations = durationManager.getManualSuspendDurationsCountByTaskId(Long.valueOf(taskId));
				if(durations> 0l) {
					String state = getState(MANUALSUSPENDED);
					approvalRecordItem.setState(state);
					approvalRecordItem.setResult(" "+state);
					approvalRecordItem.setHandleState(MANUALSUSPENDED);
					// 数据库中的状态和审批状态分开存储， 用handleState设置审批的真实状态用于其他逻辑中，然后groupDecisionType用于审批界面显示
					approvalRecordItem.setGroupDecisionType(MANUALSUSPENDED);
				}else {
					approvalRecordItem.setState(getState(r.getString("state")));
					approvalRecordItem.setResult(" "+getState(r.getString("state")));
					approvalRecordItem.setHandleState(r.getString("state"));
					// Activities whose id contains the SSC approve marker show a
					// pending-assignment result, but keep their real state and handle state.
					if(WfUtils.isNotEmpty(actid) && actid.toLowerCase().contains(SSCAPPROVE)){
						approvalRecordItem.setResult(ResManager.loadKDString(" 待分配","ApprovalRecordCmd_5", "bos-wf-engine", new Object[0]));
					}
				}
				
				approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(r.getDate("createDate")));
				approvalRecordItem.setActivityId(r.getString(ACTID));
				approvalRecordItem.setSubactivityname(" " +r.getString("subactivityname"));
				if (WfUtils.isNotEmpty(userId)) {
					approvalRecordItem.setUserId(userId);
					approvalRecordItem.setUserStr(userId + "");
				}
				approvalRecordItem.setUserNameFormat(userNameFormatter);
				approvalRecordItem.setAssignee(userName);
				ownerId = r.getLong("ownerId");
				if (WfUtils.isNotEmpty(ownerId)) {
					approvalRecordItem.setOwnerId(ownerId);
				}
				
				// The business identify key is taken from the model node, because open tasks have
				// no comment row that carries it.
				if(process != null && WfUtils.isNotEmpty(approvalRecordItem.getActivityId())) {
					FlowElement elem = process.getFlowElement(approvalRecordItem.getActivityId());
					if(elem instanceof UserTask) {
						approvalRecordItem.setBizIdentifyKey(((UserTask)elem).getBizIdentifyKey());
					}
				}
				currentRecordItems.add(approvalRecordItem);
			}
		}
		return currentRecordItems;
	}

	/**
	 * Removes by index from the end, so deleting does not shift the positions still to be checked.
	 */
	private void removeApprovaledByGroupId(List<ApprovalRecordItem> approvalRecordList, String parentTaskId) {
		// 删除group 相同的审批任务
		for (int i = approvalRecordList.size() - 1; i >= 0; i--) {
			if(parentTaskId.equals(approvalRecordList.get(i).getGroup())) {
				approvalRecordList.remove(i);
			}
		}
	}

	/**
	 * Maps handle-state codes to localized labels; unknown codes are returned unchanged.
	 * "suspended" and manualSuspended are matched case-sensitively, the others ignoring case.
	 */
	private String getState(String state) {
		if ("dismissed".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine", new Object[0]);
		} else if ("willApproval".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine", new Object[0]);
		} else if ("willHandled".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine", new Object[0]);
		} else if ("freeze".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine", new Object[0]);
		} else if ("approved".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine", new Object[0]);
		}else if ("suspended".equals(state)){
			return ResManager.loadKDString("已挂起","ApprovalRecordCmd_11","bos-wf-engine",new Object[0]);
		}else if(MANUALSUSPENDED.equals(state)) {
			return ResManager.loadKDString("已手动挂起","ApprovalRecordCmd_12","bos-wf-engine",new Object[0]);
		}
		return state;
	}



	public static final String BACKTOBAKCK = "1";
	/**
	 * Short display time pattern, for example "03/07 14:05", used for formatStrTime.
	 */
	private static final String MMDDHHMM = "MM/dd HH:mm";
	private static final String FTRUENAME = "ftruename";
	private static final String FMESSAGE = "fmessage";
	private static final String FRESULTNAME = "fresultname";
	private static final String FASSIGNEE = "fassignee";
	private static final String FACTIVITYNAME = "factivityname";
	private static final String SUBACTIVITYNAME = "subactivityname";
	private static final String FUSERNAMEFORMATTER = "fusernameformatter";
	private static final String FACTIVITYID = "factivityid";
	private static final String FTASKID = "ftaskid";
	private static final String USERNAME = "username";
	private static final String ACTID = "actid";
	private static final String STATE = "state";
	private static final String TASKID = "taskid";
	private static final String ASSIGNORNAME = "assignorname";
	private static final String FTRUSTNAME = "ftrustname";
	private static final String TRUSTNAME = "trustname";
	private static final String FTRUSTNAMEFORMAT = "ftrustnameformat";
	private static final String TRUSTNAMEFORMAT = "trustnameformat";
	
	/**
	 * Variable names read from a countersign parent task by getYunzhijiaVoteRule.
	 */
	private static String[] varnames = {"businessModel","passPercentage","passFraction","showThroughRules","throughRulesType","rulesContent","passType"};

	/**
	 * Cached per task and user pair; both ids must be numeric strings, since the first lookup
	 * parses them as Longs before calling CoordinateRecordUtil.
	 */
	public boolean getShowCoordinate(String taskId, String userId) {
		String key = new StringBuilder().append(taskId).append(",").append(userId).toString();
		Object object = showCoordinates.get(key);
		if (object==null) {
			object = CoordinateRecordUtil.isShowCoordinate(Long.parseLong(taskId), Long.parseLong(userId));
			showCoordinates.put(key, object);
		}
		return ((Boolean)object).booleanValue();
	}

}
