/*
 * Decides whether a form operation on a workflow document should open the next-participant
 * assignment window, and gathers the process and node data the caller needs. execute first runs
 * AssignPersonUtil.basicCheck and can reload the business object by primary key. firstProcStart
 * then reads the document's wf_task rows to fill procdefId, procInstId and nodeIdType; when no
 * task exists, AddressProcessCmd resolves the process definition instead.
 * getAllowNextPersonSettingModel picks the matching settings and sets nodeIdForCurrent and
 * isInsideTask, and showFinalResult applies them and writes the result keys into taskInfo. The
 * instance fields carry state between these steps, so they must run in this order.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.participant.ParticipantSceneContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 获取是否启用审批人指派
 *
 */
public class GetWfAssignPersonsCmd implements Command<Map<String, Object>> {

	private Log logger = LogFactory.getLog(this.getClass());

	private static final String MODELTYPE = "modeltype";
	private static final String MOBILEBASE = "mobilebase";
	private static final String MOBILEBILL = "mobilebill";
	private static final String MOBILEFORM = "mobileform";
	private static final String MOBILELIST = "mobilelist";

	private static final String ACTIVE = "active";
	private static final String USERTASK = "UserTask";
	private static final String CATEGORY = "category";
	private static final String BYIDS = "byIds";
	private static final String WF_TASK = "wf_task";
	private static final String REJECT = "reject";

	private String formId;
	// 按钮标识
	private String opKey;
	// 数据对象的参数
	private DynamicObject dataEntity;
	// 流程id
	private Long procdefId;
	//流程实例id
	private Long procInstId;
	//nodeId和是否处于驳回状态的对应关系
	private Map<String, Boolean> nodeIdType = new HashMap<String, Boolean>();
	//当前操作对应的节点id
	private String nodeIdForCurrent = null;
	/**
	 * Kept from execute so that isReEnter, the submit-rule checks and ParticipantSceneContext can
	 * query history and precomputed nodes with the same context.
	 */
	private CommandContext commandContext;
	//调用方附加参数，如modeltype、byIds
	private Map<String, Object> param;
	// 当前节点驳回是否允许指派人员
	private Boolean isInsideTask = Boolean.FALSE; 

	/**
	 * Values of the caller's "modeltype" parameter that whetherOpenWindow and isMob treat as a
	 * mobile client.
	 */
	private static final String[] mobileType = new String[] { MOBILEBASE, MOBILEBILL, MOBILEFORM, MOBILELIST };


	/**
	 * Without param, no reload by primary key happens, and whetherOpenWindow and isMob treat the
	 * caller as non-mobile.
	 */
	public GetWfAssignPersonsCmd(String formId, String opKey, DynamicObject dataEntity) {
		this.formId = formId;
		this.opKey = opKey;
		this.dataEntity = dataEntity;
	}

	/**
	 * param may carry MODELTYPE for the mobile checks and BYIDS; any non-null BYIDS value triggers
	 * a reload of dataEntity by its primary key.
	 */
	public GetWfAssignPersonsCmd(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param) {
		this.formId = formId;
		this.opKey = opKey;
		this.dataEntity = dataEntity;
		this.param = param;
	}

	/**
	 * Returns a map that always holds "wfAssignPersons"; it stays false on every early return,
	 * meaning the basic check failed, no definition was found or no settings matched.
	 */
	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		this.commandContext = commandContext;
		Map<String, Object> taskInfo = new HashMap<String,Object>();
		taskInfo.put("wfAssignPersons", Boolean.FALSE);
		//基础校验不通过直接返回
		boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
		if (!isThroughBasicCheck) {
			return taskInfo;
		}
		// 按主键重新加载业务数据
		if (param != null && param.get(BYIDS) != null && dataEntity != null && dataEntity.getPkValue() != null) {
			// If the reload fails or finds nothing, the passed-in dataEntity is kept and the
			// failure is only logged.
			try {
				String entityId = dataEntity.getDataEntityType().getName();
				DynamicObject businessObject = WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
				if (businessObject != null) {
					dataEntity = businessObject;
				}
			} catch (Exception ex) {
				logger.info("get wfmsg:" + WfUtils.getExceptionStacktrace(ex));
			}
		}
		// businessKey stays null when there is no entity or primary key, and firstProcStart then
		// treats the document as starting a process for the first time.
		String businessKey = null;
		if (null != dataEntity && dataEntity.getPkValue() != null) {
			businessKey = String.valueOf(dataEntity.getPkValue());
		}
		// 第一次进入流程标识
		boolean isFirstProcStart = firstProcStart(businessKey, taskInfo);

		// 非第一次进入流程且查不到流程定义，直接返回
		if (!isFirstProcStart && WfUtils.isEmpty(procdefId)) {
			return taskInfo;
		}
		// 若第一次进入流程，则先寻址获取流程定义id
		if (isFirstProcStart) {
			AddressProcessCmd addressProcessCmd = new AddressProcessCmd(opKey, dataEntity);
			procdefId = addressProcessCmd.execute(commandContext);
			if (WfUtils.isEmpty(procdefId)) {
				return taskInfo;
			}
		}

		logger.info(String.format("GetWfAssignPersonsCmd procdefId is [%s]!", procdefId));
		AllowNextPersonSettingModel allowNextPersonSettingModel = getAllowNextPersonSettingModel(isFirstProcStart);
		// A null model means no start-process or active-node settings applied, so taskInfo keeps
		// only the default flag and any "procinstid" set by firstProcStart.
		if (allowNextPersonSettingModel != null) {
			showFinalResult(allowNextPersonSettingModel, taskInfo);
		}

		logger.info(String.format("the value of isAllowNextParticipant from cache is [%s][%s][%s]!",
				taskInfo.get("wfAssignPersons"), formId, opKey));
		logger.info(String.format("there is a query for nextstep person and processdefition! value is [%s][%s][%s]",
				SerializationUtils.toJsonString(taskInfo), formId, opKey));
		return taskInfo;
	}

	/**
	 * 是否打开指派窗口
	 * 
	 * @param personScene:分配场景
	 *            可选值为：assign（指派），only（下一步唯一）
	 * @return
	 */
	private Boolean whetherOpenWindow(String personScene) {
		// A null modelType is never in the list, so the window is allowed. Example: "mobilebill"
		// with scene "assign" gives FALSE; "mobilebill" with "only" gives TRUE.
		String modelType = param == null ? null : (String) param.get(MODELTYPE);
		List<String> mobileTypeList = Arrays.asList(mobileType);
		if (mobileTypeList.contains(modelType) && "assign".equals(personScene)) {
			//移动端的指派场景不弹窗
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * 是否为移动端标识
	 * 
	 * @return
	 */
	private Boolean isMob() {
		String modelType = param == null ? null : (String) param.get(MODELTYPE);
		List<String> mobileTypeList = Arrays.asList(mobileType);
		if (mobileTypeList.contains(modelType)) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * 根据人员分配场景计算是否弹出指派窗口，并把下一节点等信息写入taskInfo
	 * @param allowNextPersonSettingModel
	 * @param taskInfo
	 */
	private void showFinalResult(AllowNextPersonSettingModel allowNextPersonSettingModel, Map<String, Object> taskInfo) {
		//当前节点是否处于驳回状态
		Boolean dismissed = Boolean.FALSE;
		// On a first start nodeIdForCurrent has no entry in nodeIdType, so get returns null and
		// dismissed stays false.
		if (nodeIdType != null && nodeIdType.get(nodeIdForCurrent) != null) {
			dismissed = nodeIdType.get(nodeIdForCurrent);
		}

		Boolean isWfAssignPersons = Boolean.FALSE;
		String allowNextPersonScene = null;
		String allowNextPersonWayAssign = null;
		String sceneNextNodeAssignValue = null;
		AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
		// Only settings flagged as matching reach the scene logic; otherwise only the form-level
		// "stop when next person is empty" rule is applied.
		if (allowNextPersonSetting != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
			ParticipantSceneContext participantSceneContext = new ParticipantSceneContext(allowNextPersonSetting);
			//设置分配的场景
			allowNextPersonScene = participantSceneContext.getParticipantScene();
			//是否为移动端并且分配场景为assign（指派）时，不打开指派窗口
			Boolean whetherOpenWindow = whetherOpenWindow(allowNextPersonScene);
			if (whetherOpenWindow) {
				//读取指定节点配置
				sceneNextNodeAssignValue = participantSceneContext.getSceneNextNodeAssignValue();
				logger.info("GetWfAssignPersonsCmd.showFinalResult allowNextPersonScene：" + allowNextPersonScene + "，sceneNextNodeAssignValue："
					+ sceneNextNodeAssignValue + "，allowNextPersonWayAssign：" + allowNextPersonWayAssign);
				//是否重新进入
				boolean reEnter = isReEnter();
				//允许指派人员并且被驳回或重新进入，不打开指派窗口直接提交
				if (procInstId != null && isInsideTask != null && isInsideTask && (dismissed || reEnter)) {
					whetherOpenWindow = Boolean.FALSE;
				} else {
					whetherOpenWindow = participantSceneContext.getIsAllowOpenWinow(procInstId, procdefId, nodeIdForCurrent, dataEntity, commandContext, null);
				}

				if (whetherOpenWindow) {
					//人员分配方式
					allowNextPersonWayAssign = participantSceneContext.getParticipantWay();
					//分配人员场景为“指派”，读取“指定节点”传递到前端
					if ("assign".equals(allowNextPersonScene)) {
						// In the assign scene, at least one chosen successor node is required; a
						// blank value aborts the operation with a business error.
						if (StringUtils.isBlank(sceneNextNodeAssignValue)) {
							//指定人员后续节点策略1：但指定或排除人员却无后续节点或为选中，则弹出错误提示
							throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyNotNodes());
						}
						Map<String, String> selectNodeInfo = new LinkedHashMap<>();

						if (StringUtils.isNotBlank(sceneNextNodeAssignValue)) {
							// The value is a JSON object of node id to node name. It is copied
							// into a LinkedHashMap, which keeps the parsed order, and stored back
							// as JSON under "nodeassignvalues".
							Map<String, String> nextNodeObject = SerializationUtils.fromJsonString(sceneNextNodeAssignValue, Map.class);
							for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
								String selectNodeId = entry.getKey();
								String selectNodeName = entry.getValue();
								selectNodeInfo.put(selectNodeId, selectNodeName);
							}
							String keyListValue = SerializationUtils.toJsonString(selectNodeInfo);
							taskInfo.put("nodeassignvalues", keyListValue);
						}
						//分配人员场景为“下一步唯一”
					} else if ("only".equals(allowNextPersonScene)) {
						// With exactly one successor, its name, id and the full list are returned.
						// With several, the first node's id is used and its name is added only for
						// mobile. With none, the window is not opened.
						List<IPreComputorRecordItem> preComputorRecordItemList = participantSceneContext.getPreComputorRecordItemList(); 
						if (preComputorRecordItemList.size() == 1) {
							IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
							String nextNodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
							taskInfo.put("nextnodename", nextNodeName);
							taskInfo.put("nextNodeId", iPreComputorRecordItem.getNodeId());
							taskInfo.put("nextNodes", SerializationUtils.toJsonString(preComputorRecordItemList));
						} else if (preComputorRecordItemList.size() > 1) {
							IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
							//目前只有移动端显示下一节点名称
							if (isMob()) {
								String nextNodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
								taskInfo.put("nextnodename", nextNodeName);
							}
							taskInfo.put("nextNodeId", iPreComputorRecordItem.getNodeId());
							taskInfo.put("nextNodes", SerializationUtils.toJsonString(preComputorRecordItemList));
						} else if (preComputorRecordItemList.size() == 0) {
							whetherOpenWindow = Boolean.FALSE;
						}
					}
				} else {
					//流程正常前进扭转，需要查找管理节点的后续节点，才能按场景校验
					if (participantSceneContext.getPreComputorRecordItemList().size() == 0) {
						participantSceneContext.setPreComputorRecordItemList(procInstId, procdefId, nodeIdForCurrent, dataEntity, commandContext, null);	
					}
					checkSubmitRuls(participantSceneContext, allowNextPersonScene);
				}
			} else {
				//不弹窗时按后续节点校验提交规则
				Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getNextPreComputorRecordItem(procInstId, procdefId, dataEntity, commandContext, nodeIdForCurrent);
				List<IPreComputorRecordItem> filterPreComputorRecordItemList = (List<IPreComputorRecordItem>) afterPreComputorRecordItem
						.get("afternodes");
				checkSubmitRuls(participantSceneContext, allowNextPersonScene, filterPreComputorRecordItemList);
			}
			
			isWfAssignPersons = whetherOpenWindow;

		} else {
			//配置了“后续节点无指定人场景提交规则”：后续节点无指定人，不能提交，按照任务指定人的策略校验
			boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formId);
			if (isStopSubmit) {
				try {
					stopProcessWhenNextPersonEmpty();
				} catch (Exception exception) {
					throw exception;
				}
			}
		}

		// The scheme id is filtered by procdefId using the document's data as variables. It and
		// the other keys are written on every path that reaches this point.
		VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
		Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procdefId, variableScope);
		taskInfo.put("schemeid", schemeId);
		taskInfo.put("wfAssignPersons", isWfAssignPersons);
		taskInfo.put("procdefid", procdefId);
		taskInfo.put("nodeId", nodeIdForCurrent);
		taskInfo.put("procinstid", procInstId);
		taskInfo.put("participantscene", allowNextPersonScene);
		taskInfo.put("participantway", allowNextPersonWayAssign);		

	}

	/**
	 * True only when reAssignPerson is on and the instance and node are known, and either this
	 * node already has a finished activity in the instance or it is the process's first user task.
	 */
	private boolean isReEnter() {
		boolean isReEnter = false;
		if (WfUtils.isNotEmpty(procInstId) && WfUtils.isNotEmpty(nodeIdForCurrent) && isInsideTask != null
				&& isInsideTask) {
			HistoricActivityInstanceEntityManager hiActInstEntityManager = commandContext
					.getHistoricActivityInstanceEntityManager();
			QFilter q1 = new QFilter("processInstanceId", "=", procInstId);
			QFilter q2 = new QFilter("activityId", "=", nodeIdForCurrent);
			QFilter q3 = new QFilter("endTime", "is not null", null);
			List<HistoricActivityInstanceEntity> hiActInstEntities = hiActInstEntityManager
					.findByQueryFilters(new QFilter[] { q1, q2, q3 });
			if (hiActInstEntities != null && hiActInstEntities.size() > 0) {
				isReEnter = true;
			}

			if (!isReEnter) {
				kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
				UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
				if (firstUserTask != null && WfUtils.isNotEmpty(nodeIdForCurrent)
						&& nodeIdForCurrent.equals(firstUserTask.getId())) {
					isReEnter = true;
				}
			}
		}
		return isReEnter;
	}

	/**
	 * Walks every successor node. Nodes with assignees are skipped, and the first audit-type node
	 * with none throws through throwEmptyException.
	 */
	private void stopProcessWhenNextPersonEmpty() {
		Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getNextPreComputorRecordItem(procInstId, procdefId, dataEntity, commandContext, nodeIdForCurrent);
		List<IPreComputorRecordItem> preComputorRecordItemList = (List<IPreComputorRecordItem>) afterPreComputorRecordItem
				.get("afternodes");
		if (preComputorRecordItemList != null && preComputorRecordItemList.size() > 0) {
			for (IPreComputorRecordItem preComputorRecordItem : preComputorRecordItemList) {
				List<Long> assigneeList = preComputorRecordItem.getAssignee();
				if (assigneeList.size() > 0) {
					continue;
				}
				String nodeType = preComputorRecordItem.getNodeType();
				String nodeName = preComputorRecordItem.getNodeName().getLocaleValue();
				if (WfUtils.isEmptyForCollection(assigneeList) && WfUtils.isAuditTypeNode(nodeType)) {
					throwEmptyException(nodeName);
				}
			}
		}

	}

	/**
	 * Always throws. The message carries the main process number, which is null when the model or
	 * process cannot be loaded, plus the node name.
	 */
	private void throwEmptyException(String nodeName) {
		String procDefKey = null;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procInstId);
		if (null != bpmnModel) {
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			if (null != process) {
				procDefKey = process.getNumber();
			}
		}
		throw new KDBizException(WFErrorCode.stopProcessWhenNextPersonEmptyError(), procDefKey, nodeName);
	}
	
	/**
	 * A null list makes the three-argument form use the successors already stored in the scene
	 * context.
	 */
	public void checkSubmitRuls(ParticipantSceneContext participantSceneContext, String allowNextPersonScene) {
		checkSubmitRuls(participantSceneContext, allowNextPersonScene, null);
	}
	
	/**
	 * Only the first successor is checked. Example: with successors [A with no assignee and of
	 * audit type, B] and the form's stop-submit setting on, the call throws naming A. The
	 * participant strategy of A is then checked as well.
	 */
	public void checkSubmitRuls(ParticipantSceneContext participantSceneContext, String allowNextPersonScene, List<IPreComputorRecordItem> preComputorRecordItemList) {
		// Stays empty unless the first successor has no assignees.
		String emptyParticipantNodeName = "";
		String nextNodeName = null;
		String nextNodeType = null;
		List<Long> nextAssignList = null;
		if (preComputorRecordItemList == null) {
			//参与者管理节点的后续节点列表
			preComputorRecordItemList = participantSceneContext.getPreComputorRecordItemList();	
		}
		if (preComputorRecordItemList.size() > 0) {
			IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
			nextNodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
			nextNodeType = iPreComputorRecordItem.getNodeType();
			nextAssignList = iPreComputorRecordItem.getAssignee();
			if (nextAssignList.size() == 0) {
				emptyParticipantNodeName = nextNodeName;
				checkWFConfigRul(allowNextPersonScene, nextNodeType, emptyParticipantNodeName);
			}
		}
		
		checkAssignPersonRul(preComputorRecordItemList);
	}

	/**
	 * Throws only when both conditions hold: the node is of audit type and the form is configured
	 * to stop on an empty next participant.
	 */
	private void checkWFConfigRul(String allowNextPersonScene, String nextNodeType, String emptyParticipantNodeName) {
		//后续审批节点无参与人且配置了阻断提交时，弹出错误提示
		boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formId);
        if (WfUtils.isAuditTypeNode(nextNodeType) && isStopSubmit) {
        	throwEmptyException(emptyParticipantNodeName);
		}
	}



	/**
	 * Reads the participant strategy of the first successor, or of node id "" when the list is
	 * empty. Only AuditTask elements are checked.
	 */
	private void checkAssignPersonRul(List<IPreComputorRecordItem> preComputorRecordItemList) {
		//管理节点的第一个后续节点，任务的参与者策略。策略：仅指定一个任务参与者
		String nextNodeId = "";
		List<Long> assignList = new ArrayList<>();
		if (preComputorRecordItemList != null && preComputorRecordItemList.size() > 0) {
			IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
			assignList = iPreComputorRecordItem.getAssignee();
			nextNodeId = iPreComputorRecordItem.getNodeId();
		}
        
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(nextNodeId);
        
        if (flowElement instanceof AuditTask) {
        	AuditTask auditTask = (AuditTask) flowElement;
        	ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
        	
        	if (participantStrategy != null) {
        		//仅指定一个任务参与者
        		Boolean isSinglePersonAssign = participantStrategy.isSingleParticipant();
        		//允许指定任务参与者为空
        		Boolean isEmptyparticipant = participantStrategy.isEmptyParticipant();
        	
				// Example: single-participant on and 2 assignees throws the "not single" error.
				// The empty-participant flag on and 0 assignees throws the "is empty" error.
				if (isSinglePersonAssign != null && isSinglePersonAssign.booleanValue() || isEmptyparticipant != null && isEmptyparticipant) {
	                // 参与者策略触发且上下文数据不满足时弹出错误提示
					if(isSinglePersonAssign != null && isSinglePersonAssign.booleanValue() && assignList != null && assignList.size() > 1) {
						throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyNotSingle());
					} else if (isEmptyparticipant != null && isEmptyparticipant && assignList != null && assignList.size() == 0) {
						throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyIsEmpty());
					}
				}
        	}
        }
	}

	/**
	 * 1. 启动流程节点 或者 当前执行节点 2. 指派按钮：根据nodeIdType中不是驳回的节点去对应的节点model里去取人员分配场景配置，哪个匹包含配置就显示哪个
	 * 
	 * @param isFirstProcStart
	 * @return
	 */
	private AllowNextPersonSettingModel getAllowNextPersonSettingModel(boolean isFirstProcStart) {
		// On a first start, uses the process-level settings and sets the current node to the first
		// user task. Otherwise it returns the settings of the first active user task whose
		// operations include opKey and whose settings match. If none match, the last node checked
		// with a matching operation supplies the result and nodeIdForCurrent is left at the last
		// key visited; showFinalResult re-checks the match flag.
		AllowNextPersonSettingModel allowNextPersonSettingModel = null;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procInstId);
		if (null != bpmnModel) {
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			if (isFirstProcStart && null != process) {

				allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();
				UserTask userTask = BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
				if (userTask != null) {
					nodeIdForCurrent = userTask.getId();
				}
			} else {
				// 没有激活的节点时直接返回
				if (WfUtils.isEmptyForMap(nodeIdType)) {
					return allowNextPersonSettingModel;
				}

				// nodeIdType is a HashMap, so when several nodes are active the order in which
				// they are tried is not defined.
				Set<String> set = nodeIdType.keySet();
				Iterator<String> ite = set.iterator();
				while (ite.hasNext()) {
					nodeIdForCurrent = ite.next();
					FlowElement element = bpmnModel.getFlowElement(nodeIdForCurrent);
					if (element instanceof UserTask && null != element) {
						UserTask userTask = (UserTask) element;
						// 该节点允许指派人员并且opkey符合
						String operation = userTask.getOperationStr();
						List<String> operationList = new ArrayList<>(4);
						// The operation string is comma-separated: "submit,audit" gives
						// ["submit","audit"], and "submit" gives ["submit"].
						if (operation.contains(",")) {
							String[] operations = operation.split(",");
							operationList = Arrays.asList(operations);
						} else {
							operationList.add(operation);
						}

						if (WfUtils.isNotEmpty(operation) && operationList.contains(opKey)) {
							allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
							if (null != allowNextPersonSettingModel && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
								// 是否已驳回状态的配置
								AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel
										.getAllowNextPersonSetting();
								if (allowNextPersonSetting != null) {
									Boolean reAssignPerson = allowNextPersonSetting.getReAssignPerson();
									// A null reAssignPerson counts as false, so rejected or
									// re-entered nodes then go through the normal window decision.
									isInsideTask = (reAssignPerson == null) ? Boolean.FALSE : reAssignPerson;
								}
								return allowNextPersonSettingModel;
							}
						}
					}
				}
			}
		}
		return allowNextPersonSettingModel;
	}

	/**
	 * <pre>
	 * 	判断是否首次进入流程：单据没有流程任务时为首次进入；
	 *  否则记录激活的用户任务节点及其是否处于驳回状态
	 * </pre>
	 *
	 * @param businessKey
	 * @param taskInfo
	 * @return
	 */
	private boolean firstProcStart(String businessKey, Map<String, Object> taskInfo) {
		// Stays true when there is no usable business key or the key is "0", because such a
		// document cannot have tasks yet.
		boolean isProcStart = true;
		if (StringUtils.isNotBlank(businessKey) && !"0".equalsIgnoreCase(businessKey)) {
			QFilter q1 = new QFilter("businesskey","=",businessKey);
			QFilter[] filters = new QFilter[]{q1};
			Map<Object, DynamicObject> tasks = BusinessDataServiceHelper.loadFromCache(WF_TASK,
					"handlestate,taskdefinitionkey,processinstanceid,processdefinitionid,category,active", filters);
			// Any task row, active or not, marks the document as already in a process. Only active
			// UserTask rows fill the ids, so procdefId can stay empty and execute returns early.
			if (WfUtils.isNotEmptyForMap(tasks)) {
				isProcStart = false;
				String taskKey = null;
				for (DynamicObject task : tasks.values()) {
					//活动的节点才计入处理过程中
					if (null != task && task.getBoolean(ACTIVE) && USERTASK.equals(task.get(CATEGORY))) {
						// The first active task sets the definition and instance ids; later tasks
						// do not overwrite them.
						if (WfUtils.isEmpty(procdefId)) {
							procdefId = task.getLong("processdefinitionid");
						}
						if (WfUtils.isEmpty(procInstId)) {
							procInstId = task.getLong("processinstanceid");
							taskInfo.put("procinstid", procInstId);
						}

						taskKey = task.getString("taskdefinitionkey");
						// Each active node is recorded with whether its handle state is
						// "dismissed" (rejected). For a repeated node id, the last row read wins.
						nodeIdType.put(taskKey, "dismissed".equals(task.getString("handlestate")));
					}
				}
			}
		}
		return isProcStart;
	}

}
