/*
 * Evaluates workflow conditions against a variable scope and records each evaluation in process
 * history. A condition is a conditional rule, a raw expression string or a plugin identifier. The
 * sequence-flow overloads pass the flow number as the record key to the rule overload. That
 * overload sends expressions to the string overload and calls plugins through the external
 * interface, and both paths finish in recordConditionInst. The macro helpers rewrite proc.*
 * references before next-node calculation and may park assignee values in the transient variable
 * "getnextnode_variable". The string overload removes that variable after each evaluation, so the
 * helper must run just before it.
 */
package kd.bos.workflow.engine.impl.util.condition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.odysseus.el.context.WFElContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.Condition;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.UelExpressionCondition;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFConditionParseException;

public class ConditionUtil{

	private static Log logger = LogFactory.getLog(ConditionUtil.class.getName());
	public static final String SYMBOL_DOLLAR = "$";
	public static final String SYMBOL_SHARP = "#";
	public static final String PARTICIPANTCONDITION = "participant";
	public static final String COMPLETIONCONDITION = "completion";
	public static final String MSGCONDITION = "msg";
	public static final String STARTCONDITION = "addressProcess";
	public static final String SCHEMECONDITION = "addressScheme";
	public static final String TASKAUTORULECONDITION = "taskAutoRule";
	public static final String SKIPCONDITION = "skip";
	public static final String AUTOAUDITCONDITION = "autoAudit";
	public static final String AUDITPOINTCONDITION = "auditPoint";
	public static final String BILLSUBJECTCONDITION = "billSubject";
	public static final String DELEGATESETTING ="delegateSetting";
	/**
	 * Suffix pattern for record keys: key "F1" with activity instance id "123" becomes "F1_[123]".
	 */
	private final static String FORMATSTRING = "%s_[%s]";
	
	
	/**
	 * Delegates with the flow's number as the record key; a flow without a conditional rule
	 * evaluates to true.
	 */
	public static boolean hasTrueCondition(SequenceFlow sequenceFlow,
			DelegateExecution execution) {
		 String key = sequenceFlow.getNumber();
		return hasTrueCondition(sequenceFlow.getConditionalRule(), execution,key);
	}
	public static boolean hasTrueCondition(SequenceFlow sequenceFlow,
			TaskEntity task) {
		 String key = sequenceFlow.getNumber();
		return hasTrueCondition(sequenceFlow.getConditionalRule(), task,key);
	}
	/**
	 * The result starts as true, so a null rule, or a rule with neither expression nor plugin,
	 * yields true and records nothing. An expression wins over a plugin when both are set. Any
	 * exception is recorded and then surfaced as a WFConditionParseException: one is rethrown
	 * unchanged, others are wrapped with the expression and scope.
	 */
	public static boolean hasTrueCondition(ConditionalRuleEntity conditionalRule,
			VariableScope variableScope,String key) {
		boolean result = true;
		if (conditionalRule != null) {
			
			String conditionExpression = null;
			try {
				if (WfUtils.isNotEmpty(conditionalRule.getExpression())) 
				{
					conditionExpression = conditionalRule.getExpression();
					
					result = hasTrueCondition(conditionExpression, variableScope,key);
				} 
				else if (WfUtils.isNotEmpty(conditionalRule.getPlugin())) {
					// A plugin counts as true only when it returns a Boolean true; null or any
					// other type leaves false.
					result = false;


					// Only these three scope types yield an execution; for any other scope the
					// plugin is called with null.
					ExecutionEntity execution = null;
					if (variableScope instanceof ExecutionEntityImpl) {
						execution = (ExecutionEntityImpl) variableScope;
					}else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
						execution = (PreComputatorExecutionEntityImpl) variableScope;
					} else if (variableScope instanceof TaskEntityImpl) {
						execution = ((TaskEntityImpl) variableScope)
								.getExecution();
					}
					conditionExpression = conditionalRule.getPlugin();
					
					// 插件类型的条件表达式
					Object ret = 
							ExternalInterfaceUtil.executeExtItf(
									ExtItfCallerType.CONDITIONALRULE, 
									conditionExpression, 
									execution);
					if (ret instanceof Boolean) {
						result = ((Boolean) ret).booleanValue();
					}
					recordConditionInst(conditionExpression, variableScope, key, result, null);
				}

			}  
			catch (Exception e) {
				recordConditionInst(conditionExpression, variableScope, key, result, e);
				if (e instanceof WFConditionParseException) {
					throw (WFConditionParseException) e;
				} else {

					throw ExceptionUtil.createWFConditionParseException(conditionExpression,variableScope,e);
				}
			}
			
		 }
			return result;
	}

	/**
	 * Builds a record key and log text for one evaluation and writes it through the history
	 * manager. An empty markKey means log only: the placeholder key is built but nothing is
	 * written to the database. Recording failures are caught and logged, so they never replace the
	 * evaluation result or the caller's exception.
	 */
	private static void recordConditionInst(String conditionalRule,
			VariableScope variableScope,
			String markKey,
			boolean ret,
			Exception e) 
	{
		try 
		{
			
			
			boolean insertDB = WfUtils.isNotEmpty(markKey);
			if (!insertDB) {
				markKey = String.format("%s-%s", "only","log");
			}


			ExecutionEntity execution = null;
			String businessKey = null;
			// Each branch appends the current activity instance id or, for a business-model scope,
			// the business key, so one flow's key stays distinct across activity instances.
			if (variableScope instanceof ExecutionEntityImpl) {
				execution = (ExecutionEntityImpl) variableScope;
				businessKey = execution.getBusinessKey();
				markKey = String.format(FORMATSTRING, markKey, execution.getCurrentActInstId());
			}else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
				execution = (PreComputatorExecutionEntityImpl) variableScope;
				businessKey = execution.getBusinessKey();
				markKey = String.format(FORMATSTRING, markKey, execution.getCurrentActInstId());
			} 
			else if (variableScope instanceof TaskEntityImpl) {
				execution = ((TaskEntityImpl) variableScope)
						.getExecution();
				businessKey = execution.getBusinessKey();
				markKey = String.format(FORMATSTRING, markKey, execution.getCurrentActInstId());
			}
			else if (variableScope instanceof BusinessModelVariableScope) {
				businessKey = ((BusinessModelVariableScope)variableScope).getBusinessKey();
				markKey = String.format(FORMATSTRING, markKey, businessKey);
			}
			// Scopes that are not VariableScopeImpl carry no cached EL context, so nothing is
			// recorded for them.
			if(variableScope instanceof VariableScopeImpl)
			{
				ELContext eContext = (ELContext)((VariableScopeImpl)variableScope).getCachedElContext();
				if(eContext instanceof WFElContext)
				{
					// Messages gathered by the EL context during evaluation are joined with ';'.
					// On failure the property being evaluated, the error message and the stack
					// trace are appended and also logged.
					List<String> msgs = ((WFElContext)eContext).getLogMsg();
					String logmsg = "";
					StringBuilder sb = new StringBuilder();
					for(String msg : msgs)
					{
						sb.append(msg).append(';');
					}
					if(e!=null)
					{
						String currentProp = ((WFElContext)eContext).getCurrentProp();
						
						String msg = String.format(ResManager.loadKDString("%1$s计算错误:%2$s,堆栈信息:%3$s", "ConditionUtil_1", "bos-wf-engine", new Object[0]),
								currentProp,
								e.getMessage(),
								WfUtils.getExceptionStacktrace(e));
						logger.info(msg);
						
						 sb.append(msg);
					}
					 if(sb.length()>0)
					 {
						 // logmsg keeps the empty string unless the joined text ends with ';',
						 // which also drops that trailing separator.
						 if(sb.toString().endsWith(";"))
						 {
							 logmsg = sb.substring(0, sb.length()-1);
						 }
					 }
					 
					 if(insertDB)
					 {
						 Context.getCommandContext().getHistoryManager()
							.recordConditionRuleInstance(conditionalRule,execution,logmsg,markKey,businessKey);
					 }
					
				}
				else
				{
					// Without a WFElContext only failures are stored, with the stack trace as the
					// log text.
					if(e!=null) 
					{
						if(insertDB)
						{
							Context.getCommandContext().getHistoryManager()
							.recordConditionRuleInstance(conditionalRule,execution,WfUtils.getExceptionStacktrace(e),markKey,businessKey);
						}
					}
				}
			}
		}
		catch(Exception ee)
		{
			logger.info(String.format("recordConditionInst error:%s",WfUtils.getExceptionStacktrace(ee)));
			if(e!=null)
			{
				logger.info(String.format("hasTrueCondition error: %s",WfUtils.getExceptionStacktrace(e)));
			}
		}
		
	}
	/**
	 * Values the external interface accepts as valid run as plugins. A task scope hands the plugin
	 * its execution, and a non-Boolean return counts as false. Any other string is compiled by the
	 * engine's expression manager and evaluated as a UEL condition. Both outcomes are recorded,
	 * and failures are rethrown as WFConditionParseException.
	 */
	public static boolean hasTrueCondition(String conditionExpression, VariableScope variableScope,String key) {
		boolean ret = false;
		try {
			if (ExternalInterfaceUtil.isValidValue(conditionExpression)) {
				Object result = Boolean.FALSE;
				if (variableScope instanceof TaskEntity) {
					result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, conditionExpression,
							((TaskEntity) variableScope).getExecution());
				} else {
					result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, conditionExpression,
							variableScope);
				}
				ret = result instanceof Boolean ? ((Boolean) result).booleanValue() : false;
			} else {
				Expression expression = Context.getProcessEngineConfiguration().getExpressionManager()
						.createExpression(conditionExpression);
				Condition condition = new UelExpressionCondition(expression);
				if (condition.evaluate(variableScope)) {
					ret = true;
				}
			}
			recordConditionInst(conditionExpression, variableScope, key, ret, null);
		} catch (Exception e) {
			recordConditionInst(conditionExpression, variableScope, key, ret, e);
			throw ExceptionUtil.createWFConditionParseException(conditionExpression, variableScope, e);
		} finally {
			// Clears the transient variable set by handleMacroForCalculateNextNode, on success or
			// failure, so its values never leak into later evaluations on the same scope.
			if (variableScope != null && variableScope.getTransientVariable("getnextnode_variable") != null)
				variableScope.removeTransientVariable("getnextnode_variable");
		}
		return ret;

	}
	
	/**
	 * Returns the value from elementProperties under propertyName when that key is present: JSON
	 * null gives null and anything else gives its text. A missing key, or null properties, keeps
	 * originalValue.
	 */
	protected static String getActiveValue(String originalValue, String propertyName,
			ObjectNode elementProperties) {
		String activeValue = originalValue;
		if(elementProperties!=null)
		{
			JsonNode overrideValueNode = elementProperties.get(propertyName);
			if (overrideValueNode != null) {
				if (overrideValueNode.isNull()) {
					activeValue = null;
				} else {
					activeValue = overrideValueNode.asText();
				}
			}
		}
		return activeValue;
	  }
	
	/**
	 * Replaces proc.lastAssignee with the current user id in quotes, e.g. user 5 turns
	 * proc.lastAssignee=="5" into "5"=="5". The node-specific proc.{nodeId}Assignee is replaced
	 * only when lastAssignee is absent. conditionExpression must not be null.
	 */
	public static String handleMacro(String conditionExpression, String nodeId){
		if(conditionExpression.contains("proc.lastAssignee"))
			conditionExpression = conditionExpression.replace("proc.lastAssignee","\""+ RequestContext.get().getUserId() + "\"");
		else {
			if(nodeId != null){
				if(conditionExpression.contains("proc." + nodeId + "Assignee"))
					conditionExpression = conditionExpression.replace("proc." + nodeId + "Assignee","\""+ RequestContext.get().getUserId() + "\"");
			}
		}
		
		return conditionExpression;
	}
	
	/**
	 * 计算下一节点调用的表达式宏替换函数
	 * @param conditionExpression 连线表达式
	 * @return 替换后的表达式
	 */
	public static String handleMacroForCalculateNextNode(String conditionExpression,Map<String,String> nodeIdMapItAuditNumber,Map<String,String> nodeIdMapItAssigneeId, String lastAssign,Map<String,String> nodeIdMapExecutionType, VariableScope variableScope){
		Map<String,Object> transientVariable = new HashMap<String,Object>();
		
		if (conditionExpression.contains("proc.lastAssignee") && WfUtils.isNotEmpty(lastAssign)){
			//lastAssignee不做文本替换，放在transientVariable里面
			transientVariable.put("lastAssignee", lastAssign);
		}
		
		Iterator<Map.Entry<String,String>> nodeIdEntry = nodeIdMapItAuditNumber.entrySet().iterator();
		// The process is found only for execution or task scopes; otherwise absenum audit-number
		// forms stay unreplaced.
		kd.bos.workflow.bpmn.model.Process process = null;
		if (variableScope instanceof ExecutionEntity) {
			process = ProcessDefinitionUtil.getProcessByProcInstId(((ExecutionEntity) variableScope).getProcessInstanceId());
		} else if (variableScope instanceof TaskEntity) {
			process = ProcessDefinitionUtil.getProcessByProcInstId(((TaskEntity) variableScope).getProcessInstanceId());
		}
		while(nodeIdEntry.hasNext()){
			Map.Entry<String,String>entry = nodeIdEntry.next();
			String nodeId = entry.getKey();
			String auditNumber = entry.getValue();
			String nodeAuditNumber = String.format("%s.%s", "proc", nodeId + "AuditNumber");

			// replaceAll treats the pattern as a regex, so its dots match any character. With
			// nodeId "N1" and audit number "A", proc.N1AuditNumber becomes "A".
			if(auditNumber != null && conditionExpression.contains(nodeAuditNumber)){
				String absEnumAN = String.format("absenum(%s)", nodeAuditNumber);
				// When the absenum form is present only that form is rewritten, here to the
				// option's display name, and bare occurrences elsewhere remain.
				if (conditionExpression.contains(absEnumAN)) {
					if (process != null) {
						// The element is cast to UserTask. If no decision option's number matches,
						// the absenum form stays.
						UserTask ut = (UserTask) process.getFlowElement(nodeId);
						List<DecisionOption> decisionOptions = ut.getDecisionOptions();
						for (DecisionOption op : decisionOptions) {
							if (op.getNumber().equals(auditNumber)) {
								conditionExpression = conditionExpression.replaceAll(
										String.format("absenum\\(%s\\)", nodeAuditNumber),
										"\"" + op.getName() + "\"");
								break;
							}
						}
					}
				} else {
					conditionExpression = conditionExpression.replaceAll(nodeAuditNumber,"\"" + auditNumber + "\"");
				}
			}
		}
		
		// Assignee ids are stored under "{nodeId}Assignee" for the expression to resolve at
		// evaluation time rather than being inlined.
		for (Map.Entry<String, String> entry : nodeIdMapItAssigneeId.entrySet()) {
			String nodeId = entry.getKey();
			if(nodeIdMapItAssigneeId.get(nodeId)!=null && conditionExpression.contains("proc." + nodeId + "Assignee")){
				transientVariable.put(nodeId + "Assignee", nodeIdMapItAssigneeId.get(nodeId));
			}
		}

		// Maps execution-type codes to localized labels for absenum replacement. An unlisted code
		// looks up null and is inlined as the text "null" in quotes.
		Map<String,String> types = new LinkedHashMap<>();
		types.put("byHand", ResManager.loadKDString("人工", "ExpressionPropUtils_15", "bos-wf-engine", new Object[0]));
		types.put("byAuto", ResManager.loadKDString("自动", "ExpressionPropUtils_16", "bos-wf-engine", new Object[0]));
		types.put("skip", ResManager.loadKDString("跳过", "ExpressionPropUtils_17", "bos-wf-engine", new Object[0]));
		types.put("jump", ResManager.loadKDString("跳转", "ExpressionPropUtils_18", "bos-wf-engine", new Object[0]));
		
		for (Map.Entry<String, String> entry : nodeIdMapExecutionType.entrySet()) {
			String nodeId = entry.getKey();
			String executionType = entry.getValue();
			String nodeExeType = "proc." + nodeId + "ExecutionType";
			if(nodeIdMapExecutionType.get(nodeId)!=null && conditionExpression.contains(nodeExeType)){
				String absEnumNodeET = String.format("absenum(%s)", nodeExeType);
				if (conditionExpression.contains(absEnumNodeET)) {
					conditionExpression = conditionExpression.replaceAll(String.format("absenum\\(%s\\)", nodeExeType),
							"\"" + types.get(executionType) + "\"");
				} else {
					//proc.{}ExecutionType in (stepAudit.execRelatedType.byHand)
					conditionExpression = conditionExpression.replaceAll(nodeExeType,"\"" + executionType + "\"");
				}
			}
		}

		// Only a non-empty map is stored; the string overload's finally block removes it after the
		// next evaluation.
		if(!transientVariable.isEmpty()){
			//获取下一节点时用来支持proc.lastAssignee、proc.{nodeId}Assignee变量的计算
			variableScope.setTransientVariable("getnextnode_variable", transientVariable);
		}

		return conditionExpression;
	
	}
	
	
	/**
	 * Matches the cases in which the rule overload actually evaluates something rather than
	 * defaulting to true.
	 */
	public static boolean isConditionAvailable(ConditionalRuleEntity condition){
		if(condition != null && (WfUtils.isNotEmpty(condition.getExpression()) || WfUtils.isNotEmpty(condition.getPlugin()))){
			return true;
		}
		return false;
	}
	/**
	 * Identifier comes first: node "N1" with identify "skip" gives "[skip]_[N1]".
	 */
	public static String getConInstKey(String nodeNumber,String identify)
	{
		return String.format("[%s]_[%s]",identify,nodeNumber);
	}
	/**
	 * Entity "E", operation "op" and number "1" give "[addressProcess]_[E]_[op]_[1]".
	 */
	public static String getStartConInstKey(String entityNumber,String operation,String number)
	{
		
		return String.format("[%s]_[%s]_[%s]_[%s]",STARTCONDITION,entityNumber,operation,number);
	}
	/**
	 * Process definition "P" and number "1" give "[addressScheme]_[P]_[1]".
	 */
	public static String getSchmeConInstKey(String prodefNum,String number)
	{
		
		return String.format("[%s]_[%s]_[%s]",SCHEMECONDITION,prodefNum,number);
	}

}
