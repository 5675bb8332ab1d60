/*
 * Chooses which workflow process definition to start for a bill operation, and attaches a bill to
 * a business flow that is already running. `address` builds one diagnostic log line and hands it
 * to either plain selection (`findAppropriateProcessDefinitionInfo`) or org-scoped selection
 * (`findProcdefByOrg`); the org variant falls back to plain selection when the entity has no main
 * org or the bill's org is empty. Both exclude definitions that already have an unfinished
 * instance for the same business key, then rank candidates by whether their start condition is
 * true or empty. `mountBizFlow` tries three attach paths in order: the bill's own existing
 * execution, executions of its direct source bills, and a running instance with the same batch
 * number. When that instance is active, it instead calls `triggerWaitActionsOperation`, which
 * wakes or converts waiting child executions. All agenda work is only planned here and runs later
 * through `Context.getAgenda()`.
 */
package kd.bos.workflow.engine.impl.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitCloseOperation;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMountException;

/**
 * Stateless holder of static helpers; the only shared state is the logger, and `MountResult`
 * objects live only inside one `mountBizFlowBySrcBill` call.
 */
public class AddressProcessUtils {

	private static Log logger = LogFactory.getLog(AddressProcessUtils.class);
	
	/**
	 * Entry point for picking a start definition. Returns null when nothing qualifies. The
	 * `StringBuilder` is passed through every helper so that a single log line records the whole
	 * decision trail.
	 */
	public static ProcessDefinitionStartInfo address(CommandContext commandContext, DynamicObject businessModel, String operation, Long parentProcDefId) {
		StringBuilder sb = new StringBuilder();
		ProcessDefinitionStartInfo processDefinitionInfo = null;
		try {
			// Logs the entity name, primary key, operation, parent definition id and the "only
			// process" switch first, so the log still shows the inputs even if the lookup throws.
			sb.append(String.format("AddressProcess-start:args[%s,%s,%s,%s,%s];", businessModel.getDataEntityType().getName(),
					businessModel.getPkValue(), operation,parentProcDefId,WfConfigurationUtil.isFindTheOnlyProcess()));
			// The global configuration switch picks the org-hierarchy strategy. That strategy may
			// still fall back to the plain strategy internally.
			if (WfConfigurationUtil.isProcessAddressByOrg()) {
				sb.append(String.format("寻址类型：%s;;", "PROCESSADDRESSBYORG"));
				processDefinitionInfo = findProcdefByOrg(commandContext, businessModel, operation, parentProcDefId, sb);
			} else {
				sb.append(String.format("寻址类型：%s;;", "normal"));
				processDefinitionInfo = findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb);
			}
		} catch (Exception e) {
			// The stack trace is appended to the trail and the original exception is rethrown
			// unchanged, so callers see the same failure while the finally block still logs
			// everything.
			sb.append("\r\n").append(WfUtils.getExceptionStacktrace(e));
			throw e;
		} finally {
			logger.info(sb.toString());
		}
		return processDefinitionInfo;
	}	
	
	/**
	 * Plain selection. Business-flow (BizFlow) definitions are checked before approval
	 * definitions. A BizFlow whose condition is true returns at once. An unconditional BizFlow
	 * wins after the loop. Approval flows are chosen by the "only process" rules at the end.
	 */
	private static ProcessDefinitionStartInfo findAppropriateProcessDefinitionInfo(CommandContext commandContext,
			DynamicObject businessModel, String operation, Long parentProcDefId, StringBuilder sb) {
		String entityNumber = businessModel.getDataEntityType().getName();
		String businessKey = String.valueOf(businessModel.getPkValue());
		// Matches instances of this business key that have no end time, i.e. still running, so the
		// same definition is not started twice for one bill.
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey),
				new QFilter("endTime", "is null", null) };
		List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
		Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
		for (HistoricProcessInstanceEntity h : hiPorcInsts) {
			procDefIds.add(h.getProcessDefinitionId());
		}
		// Candidates are the latest enabled definitions for this entity, operation and parent
		// definition. An empty list returns null immediately.
		List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager().findLatestEnabledProcessDefinitions(entityNumber,
				operation, parentProcDefId);
		sb.append(String.format("工作流按照单据和操作过滤出流程[%s]个：", infos.size()));
		if (infos.isEmpty()) {
			return null;
		} 
		
		// In "only process" mode, selection succeeds only when the choice is unambiguous.
		// Otherwise the first qualifying definition in list order wins.
		boolean onlyOne = WfConfigurationUtil.isFindTheOnlyProcess();
		ProcessDefinitionStartInfo startInfo = null;
		ProcessDefinitionStartInfo startInfoWithCondition = null;
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>(infos.size());
		List<ProcessDefinitionStartInfo> startInfoWithConditions = new ArrayList<>(infos.size());
		ProcessDefinitionStartInfo bizStartInfo = null;
		BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
		// List order matters. For BizFlow, the first true condition returns immediately and only
		// the first unconditional definition is kept. For approval flows, `startInfo` and
		// `startInfoWithCondition` hold the first of each kind.
		for (ProcessDefinitionStartInfo info : infos) {
			if (procDefIds.contains(info.getId())) {
				continue;
			}
			// A BizFlow with a true start condition returns at once, even if an unconditional
			// BizFlow appeared earlier in the list. An unconditional one is only remembered and
			// decides the result after the loop.
			if (ModelType.BizFlow.name().equals(info.getProcessType())) {
				sb.append(String.format("业务流程[%s]的启动条件为[%s]，", info.getNumber(), info.getStartCondition()));
				if (WfUtils.isEmpty(info.getStartCondition())) {
					if (bizStartInfo == null) {
						sb.append(String.format("无条件启动的业务流程为[%s] ！", info.getNumber()));
						bizStartInfo = info;
					}	
					continue;
				}
				String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber,
						businessKey, operation);
				boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
				if (ret) {
					sb.append(String.format("满足启动条件的业务流程为[%s] ！", info.getNumber()));
					return info;
				}
			} else {
				// Outside "only process" mode, once one approval flow's condition has matched,
				// every later approval definition is skipped entirely, including its condition
				// evaluation and logging.
				if (startInfoWithCondition == null || onlyOne) {
					sb.append(String.format("审批流程[%s]的启动条件为[%s]，", info.getNumber(), info.getStartCondition()));
					// An empty condition counts as unconditional. The definition goes into
					// `startInfos` so that "only process" mode can count such definitions, and
					// `startInfo` keeps the first one for the other mode.
					if (WfUtils.isEmpty(info.getStartCondition())) {
						if (startInfo == null) {
							startInfo = info;
						}
						sb.append(String.format("无条件启动的审批流程加入[%s] ！", info.getNumber()));
						startInfos.add(info);
						continue;
					}
					String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber,
							businessKey, operation);
					boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
					if (ret) {
						if (startInfoWithCondition == null)
							startInfoWithCondition = info;
						sb.append("满足条件！");
						sb.append("添加流程[").append(info.getNumber()).append("]！");
						startInfoWithConditions.add(info);
					} else {
						sb.append("不满足条件！");
					}
				}
				
			}
		}
		// An unconditional BizFlow is returned ahead of any approval flow. It is only reached when
		// no BizFlow condition returned inside the loop.
		if (bizStartInfo != null) {
			sb.append("存在无条件的业务流程，返回流程[").append(bizStartInfo.getNumber()).append("]！");
			return bizStartInfo;
		}
		// Example in "only process" mode. With matches [P1] it returns P1. With no matches and
		// unconditional [P2] it returns P2. Matches [P1,P3], or no matches with two unconditional
		// definitions, fall through and return null.
		if (onlyOne) {
			sb.append(String.format("现在寻址模式为“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；", startInfoWithConditions.size(), startInfos.size()));
			if (startInfoWithConditions.size() == 1) {
				return startInfoWithConditions.get(0);
			} else if (startInfoWithConditions.isEmpty() && startInfos.size() == 1) {
				return startInfos.get(0);
			}
			sb.append("没有找到流程 ！");
		} else {
			sb.append(String.format("现在寻址模式不是“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；", startInfoWithConditions.size(), startInfos.size()));
			// Outside "only process" mode, the first condition-satisfying approval flow is
			// preferred, then the first unconditional one. The result is null only when neither
			// exists.
			return startInfoWithCondition != null ? startInfoWithCondition : startInfo;
		}
		return null;		
	}
	
	/**
	 * Org-scoped selection. Candidates are grouped by owning org, ordered from the bill's main org
	 * outward through its superior orgs, and only the first group that holds any candidate is
	 * evaluated.
	 */
	private static ProcessDefinitionStartInfo findProcdefByOrg(CommandContext commandContext, DynamicObject businessModel,
			String operation, Long parentProcDefId, StringBuilder sb) {
		ProcessDefinitionStartInfo processDefinition = null;
		IDataEntityType dt = businessModel.getDataEntityType();
		String businessKey = String.valueOf(businessModel.getPkValue());
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey),
				new QFilter("endTime", "is null", null) };
		List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
		Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
		for (HistoricProcessInstanceEntity h : hiPorcInsts) {
			procDefIds.add(h.getProcessDefinitionId());
		}
		String entityNumber = dt.getName();
		String mainOrgFieldNumber = "";
		// Applies only to bill entities that declare a main-org field. The assignment inside the
		// condition captures the field number for the property lookup below. Any other entity
		// falls back to plain selection.
		if (dt instanceof BillEntityType
				&& WfUtils.isNotEmpty(mainOrgFieldNumber = ((BillEntityType) dt).getMainOrg())) {
			BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
			MainOrgProp orgProp = (MainOrgProp) ((BillEntityType) dt).getProperty(mainOrgFieldNumber);
			String orgFunc = orgProp.getOrgFunc(); // 获得业务模型主组织字段的组织职能
			// An empty org function on the property is replaced by the fixed code "15" before
			// superior orgs are queried.
			if (WfUtils.isEmpty(orgFunc)) {
				orgFunc = "15";
			}
			DynamicObject billMainOrg = businessModel.getDynamicObject(orgProp);
			// A bill with no main org value cannot be placed in the hierarchy, so plain selection
			// decides instead.
			if (billMainOrg == null) {
				logger.info(String.format("billMainOrg is null! BusinessKey: %s, Operation: %s", businessKey, operation));
				return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb);
			}
			Long billMainOrgId = (Long) billMainOrg.getPkValue(); // 获得组织ID
			sb.append(String.format("主组织字段[%s]id[%s]；", mainOrgFieldNumber, orgFunc));
			// Superior org ids are looked up for this org function. They determine which
			// definitions can be considered at all, because a definition whose org is outside this
			// chain is dropped.
			List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, billMainOrgId); // 获取上级组织Ids
			sb.append(String.format("获取上级组织[%s]；", WfUtils.listToString(parentIds, ",")));
			List<ProcessDefinitionStartInfo> startInfos = commandContext.getProcessDefinitionEntityManager()
					.findLatestEnabledProcessDefinitions(entityNumber, operation, parentProcDefId);
			// The `LinkedHashMap` fixes the evaluation order: the bill's own org first, then the
			// superior ids in reverse list order. For example, parents [A,B,C] give the order
			// bill, C, B, A. Re-putting an existing key keeps its first position.
			LinkedHashMap<Long, List<ProcessDefinitionStartInfo>> orgGroupProcdefs = new LinkedHashMap<>(startInfos.size() + 1);
			orgGroupProcdefs.put(billMainOrgId, new ArrayList<>());
			for (int i = parentIds.size() - 1; i >= 0; i--) {
				Long parentOrgId = parentIds.get(i);
				orgGroupProcdefs.put(parentOrgId, new ArrayList<>());
			}
			sb.append(String.format("工作流按照单据和操作过滤出流程[%s]个：", startInfos.size()));
			// Definitions already running for this bill are skipped. Definitions whose org has no
			// bucket are silently left out.
			for (ProcessDefinitionStartInfo psi : startInfos) {
				if (procDefIds.contains(psi.getId())) {
					continue;
				}
				Long orgId = psi.getOrgId();
				sb.append(String.format("{组织id[%s]-流程定义[%s]}，", orgId, psi.getNumber()));
				List<ProcessDefinitionStartInfo> procdefs = orgGroupProcdefs.get(orgId);
				if (procdefs != null) {
					procdefs.add(psi);
				}
			}
			// Each group starts empty. The first group with any definitions is evaluated, and the
			// break at the end of the loop stops the search there, even when nothing in that group
			// qualifies.
			List<ProcessDefinitionStartInfo> meetStartConditionProcdefs = new ArrayList<>();
			List<ProcessDefinitionStartInfo> noStartConditionProcdefs = new ArrayList<>();
			for (Map.Entry<Long, List<ProcessDefinitionStartInfo>> procdefsEntry : orgGroupProcdefs.entrySet()) {
				List<ProcessDefinitionStartInfo> procdefs = procdefsEntry.getValue();
				sb.append(String.format("计算[%s]组：", procdefsEntry.getKey()));
				if (!procdefs.isEmpty()) {
					for (ProcessDefinitionStartInfo info : procdefs) {
						String startCondition = info.getStartCondition();
						sb.append(String.format("流程[%s]的启动条件为[%s]，", info.getNumber(), startCondition));
						if (WfUtils.isEmpty(startCondition)) {
							noStartConditionProcdefs.add(info);
							sb.append("添加到无启动条件流程聚合中；");
							continue;
						}
						String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber,
								businessKey, operation);
						boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);
						if (ret) {
							sb.append("条件正确，");
							// A second true condition is added and ends the scan. In "only
							// process" mode, two matches make the size 2, so no definition is
							// returned.
							if (!meetStartConditionProcdefs.isEmpty()) {
								meetStartConditionProcdefs.add(info);
								sb.append(String.format("满足条件的流程成现在不为空，流程[%s]添加进来；直接跳出循环！", info.getNumber()));
								break;
							} else {
								meetStartConditionProcdefs.add(info);
								sb.append(String.format("满足条件的流程成现在为空，流程[%s]添加进来；", info.getNumber()));
							}
							// Outside "only process" mode, the first true condition is final and
							// later definitions in the group are not evaluated.
							if (!WfConfigurationUtil.isFindTheOnlyProcess()) {
								sb.append("不是“唯一流程”，直接跳出循环！");
								break;
							}
						} else {
							sb.append("不满足条件！");
						}
					}
					// This break is reached after the first non-empty group, whatever its outcome,
					// so outer orgs are consulted only when every inner group is empty.
					break;
				}
			}
			// The final choice uses the same rules as plain selection. Unconditional definitions
			// count only if they were scanned before a break.
			if (WfConfigurationUtil.isFindTheOnlyProcess()) {
				sb.append(String.format("现在寻址模式为“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；", meetStartConditionProcdefs.size(),
						noStartConditionProcdefs.size()));
				if (meetStartConditionProcdefs.size() == 1) {
					processDefinition = meetStartConditionProcdefs.get(0);
				} else if (meetStartConditionProcdefs.isEmpty() && noStartConditionProcdefs.size() == 1) {
					processDefinition = noStartConditionProcdefs.get(0);
				}
			} else {
				sb.append(String.format("现在寻址模式不是“唯一流程”，满足条件的流程有[%s]个，没有条件的流程[%s]个；", meetStartConditionProcdefs.size(),
						noStartConditionProcdefs.size()));
				if (!meetStartConditionProcdefs.isEmpty())
					processDefinition = meetStartConditionProcdefs.get(0);
				else if (!noStartConditionProcdefs.isEmpty())
					processDefinition = noStartConditionProcdefs.get(0);
			}
			sb.append(String.format("最终得到流程[%s]!", processDefinition == null ? "空" : processDefinition.getNumber()));
		} else {
			sb.append(String.format("当前实体[%s]中没有主组织字段，按照以前方法寻址！", dt.getName()));
			return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb);
		}
		return processDefinition;	
	}

	
	
	/**
	 * 业务模型挂载工作流
	 */
	public static Boolean mountBizFlow(CommandContext commandContext, String entityNumber, String businessKey, String operation,Map<String, Object> variables) {
		// Returns TRUE when a mount was planned, FALSE when it was not, and possibly null from the
		// source-bill path when executions are waiting for a target node. Any exception is logged
		// and wrapped in `WFMountException`, with the entity, key, operation and stack trace as
		// arguments.
		try {
			// A bill that no longer exists cannot be mounted, so the method returns false before
			// any workflow lookup.
			if (!QueryServiceHelper.exists(entityNumber, businessKey)) {
				logger.info(String.format("%s %s cann't found!", entityNumber,businessKey));
				return false;
			}
			// Definitions that mount on this entity and operation. They are used later both to
			// widen the set of eligible running instances and to decide whether a new mount is
			// possible.
			List<Long> procdefIds = commandContext.getProcessDefinitionEntityManager().getMountOperationProcdefIds(entityNumber, operation);
			QFilter[] filters = new QFilter[] {
					new QFilter("businessKey", "=", businessKey), new QFilter("scope", "=", Boolean.FALSE), new QFilter("processtype", "=", ModelType.BizFlow.name())
			};
			// Non-scope BizFlow executions for this business key, newest first. That order makes
			// the first bill execution found in the loop the most recent one.
			List<ExecutionEntity> execs = commandContext.getExecutionEntityManager().findByQueryFilters(filters, null, "createDate desc");
			if (execs != null && !execs.isEmpty()) {
				// 流程实例存在
				Set<Long> processDefinitionIds = commandContext.getProcessDefinitionInfoEntityManager().findProcDefIdsByEntityAndOperation(entityNumber, operation);
				processDefinitionIds.addAll(procdefIds);
				if (processDefinitionIds.isEmpty()) {
					logger.info(String.format("no processDefinitionIds, entityNumber: %s, operation: %s", entityNumber, operation));
					return false;
				}
				// 选取工作流挂载的执行
				ExecutionEntity last = null;
				List<ExecutionEntity> childExecs = new ArrayList<>(4);
				boolean existActive = false;
				// Executions of other definitions are ignored. Active ones are collected as
				// children to trigger. `last` keeps the newest bill execution whether or not it is
				// active.
				for (ExecutionEntity exec : execs) {
					if (!processDefinitionIds.contains(exec.getProcessDefinitionId())) {
						continue;
					}
					if (exec.isActive() && !existActive) {
						existActive = true;
					}
					if (exec.isActive()) {
						childExecs.add(exec);
					}
					if (last == null && exec.isBillExecution()) {
						last = exec;
					}
				}
				// When any matching execution is still active, the operation is recorded on `last`
				// and waiting children may be triggered. The result is still FALSE, because no new
				// mount happens.
				if (existActive) {
					resetOperation(operation, last);
					// 触发等待关闭的单据操作
					triggerWaitActionsOperation(commandContext, last, childExecs, entityNumber, businessKey, operation);
					logger.info(String.format("mountBizFlow: entityNumber:_%s_ " + "businessKey:_%s_ is in process and it is active.", entityNumber, businessKey));
					return Boolean.FALSE;
				} else {
					// With no active execution, the bill's own newest execution is re-used. If
					// there is none, control falls through to the source-bill and batch-number
					// paths.
					if (last != null) {
						resetOperation(operation, last);
						// 由单据自身的执行挂载
						return mountBizFlowBySelf(entityNumber, businessKey, operation, variables, last);
					}
				}
			}
			// Without mount-operation definitions there is nothing to attach a new bill to, even
			// when running executions were found above.
			if (procdefIds.isEmpty())
				return false;
			List<String> pks = new ArrayList<>(1);
			pks.add(businessKey);
			// Direct source bills of this one bill, keyed by source entity. When any exist, the
			// source path is used; otherwise the batch-number path is tried.
			Map<String, Set<String>> srcBillIds = BillRelationHelper.get().getDirectSourceBill(entityNumber, pks);
			logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ the source bill is [%s]", entityNumber, businessKey,(srcBillIds == null? 0:srcBillIds.size())));
			if (srcBillIds != null && !srcBillIds.isEmpty()) {
				logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountBySrcBill:_%s_procdefids:_%s", entityNumber, businessKey, srcBillIds,WfUtils.listToString(procdefIds, ",")));
				return mountBizFlowBySrcBill(commandContext, entityNumber, businessKey, operation,variables, srcBillIds, procdefIds);
			} else {
				logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountByBatchNumber operation:_%s_", entityNumber, businessKey, operation));
				return mountBizFlowByBatchNumber(commandContext, entityNumber, businessKey, operation);
			}
						
		} catch (Exception e) {
			logger.info(String.format("moutBizFlow failed! %s",WfUtils.getExceptionStacktrace(e)));
			throw new WFMountException(WFErrorCode.getMountException(), new String[] {
					 entityNumber, businessKey,operation,WfUtils.getExceptionStacktrace(e)
			});
		}
		
	}

	/**
	 * Keeps a comma-separated history of operations in the local variable "_operations_", seeded
	 * from "_operation_" when empty. Example: "save,submit" plus "audit" becomes
	 * "save,submit,audit", while "submit" leaves the value unchanged.
	 */
	private static void resetOperation(String operation,ExecutionEntity last) {
		if (WfUtils.isNotEmpty(operation) && last != null) {
			String op = (String) last.getVariableLocal("_operation_");
			String ops = (String) last.getVariableLocal("_operations_");
			if (WfUtils.isEmpty(ops))
				ops = op;
			if (WfUtils.isNotEmpty(ops)) {
				String separator = ",";
				StringBuilder operations = new StringBuilder();
				String[] os = ops.split(separator);
				int length = os.length;
				boolean exist = false;
				// The tokens are rebuilt in their original order while the loop checks for the
				// operation. The rebuilt string is only used when the operation must be appended.
				for (int i = 0; i < length; i++) {
					String o = os[i];
					if (o.equals(operation))
						exist = true;
					operations.append(o);
					if (i < length - 1)
						operations.append(separator);
				}
				if (!exist) {
					operations.append(separator).append(operation);
					ops = operations.toString();
				}
			} else {
				ops = operation;
			}
			// Written even when unchanged. Nothing happens at all when the operation or `last` is
			// empty.
			last.setVariableLocal("_operations_", ops);
		}
	}

	/**
	 * 单据的执行实例自己挂载工作流
	 */
	private static Boolean mountBizFlowBySelf(String entityNumber, String businessKey, String operation,Map<String, Object> variables,
											  ExecutionEntity lastBillExec) {
		// Delegates to the self-execution conversion. TRUE here only means that a conversion was
		// planned, not that it has run.
		if (lastBillExec != null) {
			planExecutionConvertOperationBySelfExec(entityNumber, businessKey, operation, variables, lastBillExec);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Attaches the bill to running BizFlow executions of its source bills, grouped per process
	 * instance. Returns TRUE if any instance planned a conversion, null if none did but at least
	 * one instance was collected, and FALSE if no executions were found or none were collected.
	 */
	private static Boolean mountBizFlowBySrcBill(CommandContext commandContext, String entityNumber, String businessKey,
			String operation, Map<String, Object> variables, Map<String, Set<String>> srcBillIds, List<Long> procdefIds) {
		if (srcBillIds.isEmpty()) {
			logger.info(String.format("no source bill exist %s %s", entityNumber, businessKey));
			return false;
		}
		// Source keys from all source entities are merged into one set, because the query filters
		// on business key only.
		Set<String> sourcePks = new HashSet<>();
		for (Set<String> srcPks : srcBillIds.values()) {
			sourcePks.addAll(srcPks);
		}	
		ExecutionEntityManager execMgr = commandContext.getExecutionEntityManager();
		Set<String> params = new HashSet<>(sourcePks);
		// Plain path executions only: scope, bill and multi-instance-root executions are excluded.
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "in", params), new QFilter("scope", "=", Boolean.FALSE),
				new QFilter("billexecution", "=", Boolean.FALSE), new QFilter("multiInstanceRoot", "=", Boolean.FALSE),
				new QFilter("processtype", "=", ModelType.BizFlow.name()) };
		List<ExecutionEntity> execs = execMgr.findByQueryFilters(filters);
		if (execs.isEmpty()) {
			logger.info(String.format("no current execution is related to srcBill[%s] for current and dest bill[ %s %s]!", WfUtils.listToString(sourcePks, ","), entityNumber, businessKey));
			return false;
		}
		// Mutates the caller's variables map, so the operation is passed to every conversion
		// planned below.
		variables.put("_operation_", operation);
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		StringBuilder sourceEntitys = new StringBuilder();
		Map<Long, MountResult> mountExecutionIds = new HashMap<>(8);
		for(ExecutionEntity entity : execs){
			sourceEntitys.append(entity.getEntityNumber()).append(",");
			TaskEntity task = taskEntityManager.findById(entity.getCurrentTaskId());
			// A live task with execution type "manualpush" is checked against its `BillTask` node.
			// Any other case, including a missing or deleted task, is treated as a path execution.
			if (task != null && !task.isDeleted() && "manualpush".equals(task.getExecutionType())) {
				// 任务为手动推送方式
				BpmnModel bpmn = ProcessDefinitionUtil.getBpmnModel(entity.getProcessDefinitionId(),
						entity.getProcessInstanceId());
				BillTask elem = (BillTask) bpmn.getFlowElement(task.getTaskDefinitionKey());
				logger.info(String.format("exec:%s,task:%s,elem:%s,bill-entity:%s,entity:%s,billoperation:%s,op:%s", entity.getId(), entity.getCurrentTaskId(),
						elem == null ? null : elem.getId(), elem == null ? null : elem.getEntityNumber(), entityNumber,
						elem == null ? null : elem.getOperationStr(), operation));
				// Continuing requires the node's entity to equal the bill entity, ignoring case,
				// and the node's comma-separated operation list to contain the operation. For
				// example, "save,audit" with "audit" gives true.
				boolean sameEntity = elem != null && entityNumber.equalsIgnoreCase(elem.getEntityNumber());
				boolean continueFlow = sameEntity && elem.getOperationStr() != null && Arrays.asList(elem.getOperationStr().split(",")).contains(operation);
				logger.info(String.format("continueFlow:%s, task[%s]", continueFlow, task.getId()));
				// A node that exists but does not accept this bill or operation is collected as a
				// path execution, so `existPatch` can still decide whether it fits.
				if (elem != null && !continueFlow) {
					collectToMountResult(mountExecutionIds, entity, null, entityNumber,
										 businessKey, sourcePks, operation);
					logger.info(String.format("task or actinst is not suitable for mount." + "req[%s %s],elem[%s %s] task[%s] actId[%s]",  entityNumber,operation,  elem.getEntityNumber(),elem.getOperationStr(),entity.getCurrentTaskId(),entity.getId()));
					continue;
				}
				// A suitable manual-push task is collected by task id, which gives it priority
				// over path executions in the final loop.
				if (continueFlow) {
					logger.info(String.format("task is suitable for mount." + "entityNumber[%s],businesskey:[%s],execution[%s],,task:[%s].",  entityNumber,businessKey,entity.getId(),task.getId()));
					collectToMountResult(mountExecutionIds, entity, task.getId(), entityNumber,
										 businessKey, sourcePks, operation);
				} else {
					logger.info(String.format("it cannot reach here:%s %s" , entity.getEntityNumber(),entity.getBusinessKey()));
				}
			} else { // 任务不存在 || 任务已删除 || 任务不是手动推送方式
				logger.info(String.format("task is null or deleted or executionType is not manualpush! exec:%s taskid:%s" ,entity.getId(),entity.getCurrentTaskId()));
				collectToMountResult(mountExecutionIds, entity, null, entityNumber, businessKey,sourcePks,operation);
			}
		}

		// Tri-state fold. For example, instances [waiting, mounted] give null and then TRUE. Once
		// the result is null, later waiting entries leave it null, and any mount turns it TRUE.
		Boolean ret = Boolean.FALSE;
		Set<Map.Entry<Long, MountResult>> set = mountExecutionIds.entrySet();
		ExecutionEntity t = null;
		for(Map.Entry<Long,MountResult> entry : set){
			MountResult result = entry.getValue();
			// Task executions are preferred over path executions, and each is used only if its own
			// bill still exists.
			if ((t = result.getCurTaskExecution()) != null &&
					WfUtils.exist(t.getEntityNumber(), t.getBusinessKey())) {
				planExecutionConvertOperationBySourceExec(entityNumber, businessKey, operation, variables, result.getCurTaskExecution(),result.getTaskExecutionIds());
				logger.info(String.format("mountBizFlowByTask: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ executionId:%s", entityNumber, businessKey,operation,result.getCurTaskExecution().getId()));
				if (!Boolean.TRUE.equals(ret))
					ret = Boolean.TRUE;
			} else if ((t = result.getCurExecution()) != null &&
					WfUtils.exist(t.getEntityNumber(), t.getBusinessKey())) {
				// `upExecutions` will carry every path execution id collected for this instance,
				// while `curExecution` is the last one added.
				planExecutionConvertOperationBySourceExec(entityNumber, businessKey, operation, variables, result.getCurExecution(),result.getExecutionIds());
				logger.info(String.format("mountBizFlowByPath: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ executionId:%s", entityNumber, businessKey,operation,result.getCurExecution().getId()));
				if (!Boolean.TRUE.equals(ret))
					ret = Boolean.TRUE;
			} else {
				logger.info(String.format("wait for target bill node: entityNumber:_%s_ businessKey:_%s_ " + "operation:_%s_ ",entityNumber, businessKey,operation));
				// An instance with no usable execution turns FALSE into null. This separates
				// "waiting for the target node" from "nothing found".
				if (ret != null && !ret)
					ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * 根据单据自身流程实例挂载工作流
	 */
	private static void planExecutionConvertOperationBySelfExec(String entityNumber, String businessKey, String operation,
			Map<String, Object> variables, ExecutionEntity execution) {
		if (execution != null) {
			// The transient variable passes the execution's own id to the planned conversion,
			// which is started with a single-element business-key set.
			execution.setTransientVariable("selfExecutions", String.valueOf(execution.getId()));
			Set<String> businessKeys = new HashSet<>(1);
			businessKeys.add(businessKey);
			variables.put("_operation_", operation);
			Context.getAgenda().planExecutionConvertOperation(execution, entityNumber, businessKeys, variables);
			logger.info(String.format("mount by self, entityNumber:_%s_ businessKey:_%s_ operation:_%s_, execution:%s ", entityNumber, businessKey, operation, execution.getId()));
		}
	}
	
	/**
	 * 根据单据实例挂载流程实例
	 */
	private static void planExecutionConvertOperationBySourceExec(String entityNumber, String businessKey,
			String operation, Map<String, Object> variables, ExecutionEntity execution, Set<Long> executionIds) {
		// Unlike the self path, this does not put "_operation_" itself. It relies on
		// `mountBizFlowBySrcBill` having already put it into `variables`.
		if (execution != null) {
			execution.setTransientVariable("upExecutions", WfUtils.listToString(executionIds, ","));
			Set<String> businessKeys = new HashSet<>(1);
			businessKeys.add(businessKey);
			Context.getAgenda().planExecutionConvertOperation(execution, entityNumber, businessKeys, variables);
			logger.info(String.format("mount by source, entityNumber:_%s_ businessKey:_%s_ operation:_%s_, execution:%s ", entityNumber, businessKey, operation, execution.getId()));
		}
	}
	
	/**
	 * Buckets an execution under its process instance id as a task or path execution. An entry is
	 * stored even when neither applies, so the final fold sees that instance as waiting.
	 */
	private static void collectToMountResult(Map<Long, MountResult> mountExecutionIds, ExecutionEntity entity, Long taskId,
			String tagEntityNumber, String tagBusinessKey, Set<String> sourcePks, String operation) {
		if(entity == null)
			return;
		MountResult ret = mountExecutionIds.get(entity.getProcessInstanceId());
		if (ret == null)
			ret = new MountResult();
		// A non-empty task id always wins, and `existPatch` is not consulted for task executions.
		if (WfUtils.isNotEmpty(taskId)) {
			ret.addTaskExecution(entity);
			logger.info(String.format("mount by task[%s]", taskId));
		} else if (existPatch(entity, tagEntityNumber, tagBusinessKey, operation)) {
			logger.info(String.format("mount by execution[%s]", entity.getId()));
			ret.addExecution(entity);
		} else {
			logger.info(String.format("srcBill[%s] is in bizflow,wait a moment for targetBill[%s][%s] or execution[%s] activity entitynumber is not target.",
					WfUtils.listToString(sourcePks, ","), tagEntityNumber, tagBusinessKey,entity.getId()));
		}
		// Re-putting the same object is harmless, and it creates the entry on first sight of the
		// process instance.
		mountExecutionIds.put(entity.getProcessInstanceId(), ret);
	}
	
	/**
	 * Wakes or converts active child executions when the bill's newest execution sits at, or just
	 * after, a `BillTask` whose close configuration waits for this operation. Guards return early
	 * when `last` or the children are missing, or when `last` belongs to another entity.
	 */
	public static void triggerWaitActionsOperation(CommandContext commandContext, ExecutionEntity last, List<ExecutionEntity> childExecs,
			String entityNumber, String businessKey, String operation) {
		logger.info(String.format("triggerWaitActionsOperation: entityNumber: %s, businessKey: %s, operation: %s", entityNumber, businessKey, operation));
		if (last == null) {
			logger.info(String.format("triggerWaitActionsOperation: entityNumber: %s, businessKey: %s, operation: %s,last:%s", entityNumber, businessKey,
					operation, last == null ? null : last.getId()));
			return;
		}
		if (childExecs == null || childExecs.isEmpty()) {
			logger.info(String.format("childExecs is null: entityNumber: %s, businessKey: %s", entityNumber, businessKey));
			return;
		}
		if (entityNumber != null && !entityNumber.equalsIgnoreCase(last.getEntityNumber())) {
			logger.info(String.format("entity must be equals: entityNumber: %s, businessKey: %s ,last-entitynumber:%s", entityNumber, businessKey,
					last == null ? null : last.getEntityNumber()));
			return;
		}
		// Process definition info rows for this definition and operation name the candidate nodes.
		// If there are none, there is nothing to wait on.
		QFilter[] filters = new QFilter[] { new QFilter("processDefinitionId", "=", last.getProcessDefinitionId()),
				new QFilter("operation", "=", operation) };
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(last.getProcessDefinitionId(), last.getSchemeId(), last.getId());
		List<ProcessDefinitionInfoEntity> procDefInfos = commandContext.getProcessDefinitionInfoEntityManager().findByQueryFilters(filters);
		if (procDefInfos == null || procDefInfos.isEmpty()) {
			logger.info(String.format("no procDefInfos, procDefId: %s, operation: %s", last.getProcessDefinitionId(), operation));
			return; // 无节点
		}
		String actId = null;
		boolean find = false;
		// Node id to its wait-close operation numbers, built once from the model and used to
		// confirm that each candidate node really waits for this operation.
		Map<String, Set<String>> nodeOpersMap = getBillTaskWaitActionsOperation(bpmnModel);
		// A node qualifies only if it is a `BillTask` with a close condition, its info entity
		// matches the bill entity, its wait operations include the info's operation, and `last` is
		// at that node or at one of its previous nodes.
		for (ProcessDefinitionInfoEntity procDefInfo : procDefInfos) {
			actId = procDefInfo.getActId();
			FlowElement element = bpmnModel.getFlowElement(actId);
			if (!(element instanceof BillTask)) {
				continue;
			}
			BillTask billTask = (BillTask) element;
			if (billTask.getBillCloseConfig() == null || billTask.getBillCloseConfig().getBillCloseCondition() == null) {
				logger.info(String.format("%s No closing conditions. operation: %s", actId, operation));
				continue; // 无关闭条件
			}
			if (!entityNumber.equalsIgnoreCase(procDefInfo.getEntityNumber())) {
				logger.info(String.format("EntityNumber mismatch, entityNumber: %s waitEntityNumber: %s", entityNumber, procDefInfo.getEntityNumber()));
				continue; // 实体编号不匹配
			}
			Set<String> operations = nodeOpersMap.get(actId);
			if (operations == null || !operations.contains(procDefInfo.getOperation())) {
				logger.info(String.format("Operation mismatch, ActId: %s Operation: %s", actId, procDefInfo.getOperation()));
				continue;
			}
			if (last.getActivityId().equalsIgnoreCase(actId)
					|| bpmnModel.getPreviousNodeIds(actId).contains(last.getActivityId())) {
				find = true;
				break;
			}
			logger.info(String.format("billexecution actid is not equals def.info wait operation, billActid:%s waitActId: %s Operation: %s",
					last.getActivityId(), actId,procDefInfo.getOperation()));
		}
		// Fallback when no node qualified. A child flagged "MountOperationNotMatch" at a
		// `BillTask` accepting this operation counts. If it has an enabled call activity, it
		// counts only when no execution with its business key exists in another process instance.
		if(!find) {
			for(ExecutionEntity exec : childExecs) {
				Boolean ret = (Boolean)exec.getVariableLocal("MountOperationNotMatch");
				if(ret != null && ret) {
					String executionActId = exec.getActivityId();
					FlowElement element = bpmnModel.getFlowElement(executionActId);
					if (element instanceof BillTask) {
						BillTask ut = (BillTask)element;
						boolean continueFlow = ut.getOperationStr() != null && Arrays.asList(ut.getOperationStr().split(",")).contains(operation);
						if(continueFlow) {
							 CallActivity callActivity = ut.getCallActivity();
							 // A call activity is enabled when it uses "processAddress", or
							 // "bindByProdefId" with a non-empty process number.
							 boolean enableCallActivity = callActivity != null &&  ("processAddress".equals(callActivity.getCalledWay()) ||
									 ("bindByProdefId".equals(callActivity.getCalledWay()) && WfUtils.isNotEmpty(callActivity.getCallProcessNumber())));
							if(!enableCallActivity) {
								find = true;
								break;
							} else {
								// 需要确认子流程没有被调用
								QFilter[] qs = new QFilter[] { new QFilter("businessKey", "=", exec.getBusinessKey()),
										new QFilter("processInstanceId", "!=", exec.getProcessInstanceId()) };
								if(!commandContext.getExecutionEntityManager().exist(qs)) {
									find = true;
									break;
								}
							}
						} 
					}
				}
			}
		}
		if (!find)
			return;

		// From here, `actId` is the value left by the first loop: the matched node when that loop
		// found one, otherwise the last info row examined.
		String billExecutionActId = last.getActivityId();
		FlowElement billExecutionElement = bpmnModel.getFlowElement(billExecutionActId);
		Set<String> billExecutionEntities = BpmnModelUtil.getTargetEntityNumber(billExecutionElement);
		// Only children at flow nodes are handled. A child whose parent id is `last` is given
		// `last` as its parent object before any operation is planned.
		for (ExecutionEntity exec : childExecs) {
			String executionActId = exec.getActivityId();
			FlowElement element = bpmnModel.getFlowElement(executionActId);
			if (!(element instanceof FlowNode)) {
				continue;
			}
			if(exec.getParentId().equals(last.getId()))	{
				exec.setParent(last);
			}
			// A child at the same activity as the bill execution is simply triggered.
			if (executionActId.equals(billExecutionActId)) {
				logger.info(String.format("Activity consistency, trigger.  executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey,
						operation));
				Context.getAgenda().planTriggerExecutionOperation(exec);
				continue;
			}
			Set<String> executionEntities = BpmnModelUtil.getTargetEntityNumber(element);
			// A child whose target entities are a subset of the bill execution's entities, for
			// example {A} within {A,B}, is triggered only at `actId` and otherwise left alone.
			if (Sets.difference(executionEntities, billExecutionEntities).isEmpty()) {
				if (executionActId.equals(actId)) {
					logger.info(String.format("trigger. procDefActId: %s, execActId: %s, billExecActId: %s, executionId: %s, businessKey: %s, operation: %s",
							actId, executionActId, billExecutionActId, exec.getId(), businessKey, operation));
					Context.getAgenda().planTriggerExecutionOperation(exec);
				} else {
					logger.info(String.format("Entity consistency, discard.  executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey,
							operation));
				}
				continue;
			}
			logger.info(
					String.format("Entity not consistency, convert.  executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey, operation));
			// Otherwise the child is converted along each incoming flow whose source node has this
			// entity and whose relationship is automatic BOTP target bills or "sameWithPreNode".
			// Other flows are only logged.
			FlowNode node = (FlowNode) element;
			for (SequenceFlow sf : node.getIncomingFlows()) {
				if (sf.getSourceFlowElement() instanceof IEntitySupport) {
					String entity = ((IEntitySupport)sf.getSourceFlowElement()).getEntityNumber();
					if (!entityNumber.equalsIgnoreCase(entity))
						continue;
					BillRelationshipModel bm = sf.getBillRelationshipModel();
					if (bm == null)
						continue;
					boolean isBotpAutoConvert = "botpTargetBills".equalsIgnoreCase(bm.getRelationType()) && "auto".equalsIgnoreCase(bm.getConversionMode());
					if (isBotpAutoConvert || "sameWithPreNode".equals(bm.getRelationType())) {
						Context.getAgenda().planExecutionConvertOperation(exec, sf.getId());
					} else {
						logger.info(String.format("Non automatic or entityNumber inconformity. executionId: %s, businessKey: %s, relationType: %s, conversionMode: %s",  
								exec.getId(), businessKey, bm.getRelationType(), bm.getConversionMode()));
					}
				}
			}
		}
		
	}
	
	/**
	 * 按单据节点id获得其等待关闭的操作编码
	 */
	private static Map<String, Set<String>> getBillTaskWaitActionsOperation(BpmnModel bpmnModel) {
		// Only `BillTask` nodes of the main process are read. Tasks without a close config, wait
		// actions or operations are left out of the map, and lookups for them return null.
		List<BillTask> billTasks = bpmnModel.getMainProcess().findFlowElementsOfType(BillTask.class);
		if (billTasks == null || billTasks.isEmpty()) {
			return new HashMap<String, Set<String>>();
		}
		Map<String, Set<String>> map = new HashMap<>(billTasks.size());
		BillCloseConfig config = null;
		Set<String> operations = null;
		for (BillTask billTask : billTasks) {
			config = billTask.getBillCloseConfig();
			if (config == null || config.getWaitActions() == null || config.getWaitActions().getOperations() == null)
				continue;
			// The set is created once per task id and filled with the wait operation numbers.
			operations = map.get(billTask.getId());
			if (operations == null) {
				operations = new HashSet<String>(config.getWaitActions().getOperations().size());
				map.put(billTask.getId(), operations);
			}
			for (WaitCloseOperation operation : config.getWaitActions().getOperations()) {
				operations.add(operation.getNumber());
			}
		}
		return map;
	}
	
	/**
	 * Decides whether a path execution can take the target bill. If its activity's target entities
	 * exclude the target entity, the answer is false. If they include the target but not the
	 * execution's own entity, the answer is true. Otherwise, or without a model, history decides.
	 */
	private static boolean existPatch(ExecutionEntity entity, String entityNumber, String tagBusinessKey, String operation) {
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, entity.getProcessInstanceId());
		if (bpmnModel != null) {
			FlowElement elem = bpmnModel.getFlowElement(entity.getActivityId());
			Set<String> fmEntitys = BpmnModelUtil.getTargetEntityNumber(elem);
			if (fmEntitys != null && !fmEntitys.contains(entityNumber))
				return false;
			if (fmEntitys != null && !fmEntitys.contains(entity.getEntityNumber()))
				return true;
		}
		// Falls back to whether this process instance has any historic activity for the target
		// business key.
		QFilter[] filters = new QFilter[] {
				new QFilter("processInstanceId", "=", entity.getProcessInstanceId()),
				new QFilter("businessKey", "=", tagBusinessKey)
		};
		logger.info(String.format("why it can reach here[%s][%s][%s]", entityNumber,tagBusinessKey, entity.getId()));
		return Context.getCommandContext().getHistoricActivityInstanceEntityManager().exist(filters);
	}

	/**
	 * Attaches the bill to the newest running instance of a batch-numbered BizFlow that has the
	 * same evaluated batch number, then creates a bill execution at the first node for this
	 * entity. Returns false at each point where nothing is found.
	 */
	private static boolean mountBizFlowByBatchNumber(CommandContext commandContext, String entityNumber, String businessKey, String operation) {

		if(entityNumber == null || operation == null) {
			logger.info(String.format("entityNumber or operation is null! %s",businessKey));
			return false;
		}
		// Candidates come back with true-condition definitions first, then unconditional ones, so
		// the first definition that has a matching instance wins.
		List<ProcessDefinitionStartInfo> infos = findAppropriateBizFlowProcDefInfos(commandContext, entityNumber, businessKey, operation);
		if(infos.isEmpty()) {
			logger.info(String.format("no appropriate bizFlow! %s",businessKey));
			return false;
		}
		ExecutionEntity processInstance = null;
    	DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
    	BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);
		// A definition whose batch-number expression evaluates empty for this bill is skipped.
		for(ProcessDefinitionStartInfo info : infos){
			String batchNumber = BizFlowUtil.parseBatchNumberValue(bizScope, info.getBatchNumber());
			if(WfUtils.isNotEmpty(batchNumber)){
				logger.info(String.format("mountBizFlow: findSameBatchNumberProcessInstance: entityNumber:_%s_ businessKey:_%s_ operation:_%s_, batchNumber:_%s_", entityNumber, businessKey,operation,batchNumber));
				processInstance = getSameBatchNumberProcessInstance(commandContext, batchNumber, entityNumber,info.getId());
				if(processInstance != null){
					break;
				}
			}
		}
		if(processInstance != null){		
			FlowNode target = findMountNode(entityNumber, processInstance);

			if(target == null){
				logger.info(String.format("%s & %s can not found!", entityNumber,operation));
				return false;
			}

			// The new branch execution continues immediately. The operation is stored on its
			// parent only when that parent is a bill execution.
			ExecutionEntity brachExec = BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, target, entityNumber, businessKey);
			if(brachExec != null && brachExec.getParent() != null && brachExec.getParent().isBillExecution()){
				brachExec.getParent().setVariableLocal("_operation_", operation);
			}
			logger.info(String.format("mount-by-batchNumber,procinstid:_%s_,entitynumber:_%s_,businesskey:_%s_,nodeId:_%s_",processInstance.getId(),entityNumber,businessKey,target.getId()));
			return true;
		}
		return false;
	}

	/**
	 * 查询工作流流程的节点实体是与entityNumber相同的节点
	 */
	private static FlowNode findMountNode(String entityNumber, ExecutionEntity processInstance) {
		// Breadth-first search from the first start event of the main process. It returns the node
		// closest in hops whose entity equals `entityNumber`, or null if none is reachable.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processInstance.getProcessDefinitionId(),processInstance.getSchemeId(),processInstance.getProcessInstanceId());
		Queue<FlowNode> queue = new LinkedList<>();
		// The start event is never tested itself, only nodes reached through outgoing flows.
		StartEvent startEvent = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class).get(0);
		queue.offer(startEvent);
		Set<FlowNode> visited = new HashSet<>();
		visited.add(startEvent);
		while (!queue.isEmpty()) {
			FlowNode flowNode = queue.poll();
			List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
			for(SequenceFlow flow :outgoingFlows) {
				FlowElement targetElement = flow.getTargetFlowElement();
				if(targetElement instanceof FlowNode) {
					FlowNode node = (FlowNode)targetElement;
					String nodeEntityNumber = getEntityNumber(node);
					if(entityNumber.equals(nodeEntityNumber)) {
						return node;
					} else if (visited.add(node)) {
						queue.add(node);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only `UserTask`, `CallActivity` and `AutoTask` carry an entity here. For `AutoTask`, the
	 * entity id is resolved through the metadata cache, and null is returned if it is not found.
	 * Every other element gives null.
	 */
	private static String getEntityNumber(FlowElement element) {
		if(element instanceof UserTask) {
			return ((UserTask)element).getEntityNumber();
		} else if(element instanceof CallActivity) {
			return ((CallActivity)element).getEntityNumber();
		} else if(element instanceof AutoTask) {
			AutoTask autoTask = (AutoTask)element;
			MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(autoTask.getEntityId());
			return entity!= null ?entity.getName():null;
		}
		return null;
	}

	private static ExecutionEntity getSameBatchNumberProcessInstance(CommandContext commandContext, String batchNumber, String entityNumber,Long procDefId){
		ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
		EntityQueryBuilder<ExecutionEntity> queryBuilder = entityManager.createQueryBuilder();
		queryBuilder.addFilter("processDefinitionId",procDefId);
		queryBuilder.addFilter("entityNumber",entityNumber);
		queryBuilder.addFilter("batchnumber", batchNumber);
		// `scope` true selects instance-level executions. Ordering by `createDate` descending
		// makes element 0 the newest match.
		queryBuilder.addFilter("scope", true);
		queryBuilder.orderBy(String.format("%s desc", "createDate"));
		List<ExecutionEntity> result = entityManager.findByQueryBuilder(queryBuilder);
		if(result.isEmpty()) {
			logger.info(String.format("no same batchNumber execution! %s",batchNumber));
			return null;
		}
		return result.get(0);
	}

	/**
	 * Filters the enabled BizFlow definitions that have a batch number for this entity and
	 * operation. True-condition definitions come first in list order, then the unconditional ones;
	 * false conditions are dropped.
	 */
	private static List<ProcessDefinitionStartInfo> findAppropriateBizFlowProcDefInfos(CommandContext commandContext,String entityNumber, String businessKey, String operation) {
		List<ProcessDefinitionStartInfo> conditionStartInfos = new ArrayList<>();
		List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager().findEnabledHadBatchNumberBizFlowProcDefinitions(entityNumber, operation);
		if(infos.isEmpty()) {
			return conditionStartInfos;
		}
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
		// The scope is built from the business key and entity number, not from a loaded object.
		BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
		for (ProcessDefinitionStartInfo info : infos) {
			if(WfUtils.isEmpty(info.getStartCondition())){
				startInfos.add(info);
				continue;
			}
			String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber,
					businessKey, operation);
			boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
			if (ret) {
				conditionStartInfos.add(info);
			}
		}
		conditionStartInfos.addAll(startInfos);
		return conditionStartInfos;
	}

	/**
	 * Per-process-instance collector. Each kind keeps the last execution added as current, plus
	 * the ids of every execution added, which are passed on as "upExecutions".
	 */
	private static class MountResult{
		private ExecutionEntity curExecution = null;
		private Set<Long> executionIds = new HashSet<>(4);
		private ExecutionEntity curTaskExecution = null;
		private Set<Long> taskExecutionIds = new HashSet<>(4);
		/**
		 * Adding overwrites the current task execution but accumulates ids, so the id set can be
		 * larger than the single execution that is converted.
		 */
		public void addTaskExecution(ExecutionEntity entity) {
			this.curTaskExecution = entity;
			this.taskExecutionIds.add(entity.getId());
		}
		public void addExecution(ExecutionEntity entity) {
			this.curExecution = entity;
			this.executionIds.add(entity.getId());
		}
		public ExecutionEntity getCurExecution() {
			return curExecution;
		}
		public Set<Long> getExecutionIds() {
			return executionIds;
		}
		public ExecutionEntity getCurTaskExecution() {
			return curTaskExecution;
		}
		public Set<Long> getTaskExecutionIds() {
			return taskExecutionIds;
		}
	}

}
