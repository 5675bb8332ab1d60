/*
 * Works out the localized subject of a bill for the current workflow node and returns one string
 * per language key. It first tries the subject models configured on the node. A model is picked
 * either by the transient "taskscene" variable or by whether the current task is a reject. When
 * that yields nothing usable, it falls back to the subject defined for the entity. The node and
 * process instance are read from the VariableScope, which is handled as an ExecutionEntity or a
 * TaskEntity. A "{{id}}" placeholder in a node subject is replaced with the entity-level subject
 * before BillSubjectCalculatorUtil resolves the field values for each language.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class BillSubjectCalculatorImpl implements BillSubjectCalculator{

	private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Provides the subject entity manager, the task helper, and the execution and history lookups
     * used below.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;
    
    public BillSubjectCalculatorImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
    	this.processEngineConfiguration = processEngineConfiguration;
    }
	
	/**
	 * A null or empty model list skips the model step. Because the check uses WfUtils.isEmpty, a
	 * model result that comes back empty also falls through to the entity subject. The method
	 * returns null when neither source gives a subject.
	 */
	@Override
	public ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels,
			String businessKey, String entityNumber, VariableScope scope) {
		logger.info(String.format("计算单据 %s[%s] 的单据主题", entityNumber, businessKey));
		BillSubjectModelEntityManager dataManager = processEngineConfiguration.getBillSubjectModelEntityManager();
		// A blank scene becomes null, so getSubjectFromBillSubjectModel skips scene matching and
		// goes straight to reject/normal timing.
		String taskScene = StringUtils.isNotBlank(scope.getTransientVariable("taskscene"))? (String)scope.getTransientVariable("taskscene") : null;
		ILocaleString subject = null;
		if(billSubjectModels != null && !billSubjectModels.isEmpty()) {//BpmnModel模型上配置了单据主题
			logger.info(String.format("BpmnModel模型上单据主题不为空！--%s", businessKey));
			subject = getSubjectFromBillSubjectModel(billSubjectModels, dataManager, businessKey, entityNumber, scope, taskScene);
		}
		if(WfUtils.isEmpty(subject)) {//从单据流程属性解析
			logger.info(String.format("BpmnModel模型上单据主题为空，从单据流程属性解析！--%s", businessKey));
			subject = getSubjectFromBillSubjectEntity(businessKey, entityNumber, dataManager, scope);
		}
		return subject;
	}

	/**
	 * Resolves the entity-level definition one language at a time and stores each result under its
	 * language key. It returns null rather than an empty subject when no definition exists, so
	 * callers can tell that nothing was found.
	 */
	private ILocaleString getSubjectFromBillSubjectEntity(String businessKey, String entityNumber, BillSubjectModelEntityManager dataManager, VariableScope scope) {
		ILocaleString subjectDef = BillSubjectCalculatorUtil.getSubjectDef(dataManager, entityNumber, scope, true);
		if(WfUtils.isNotEmpty(subjectDef)) {			
			ILocaleString subject = new LocaleString();
			for(Map.Entry<String,String> entry : subjectDef.entrySet()){  
				String key = entry.getKey();  
				String value = entry.getValue();  
				String subjectValue = BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, value, scope, key);
				subject.put(key, subjectValue);
			} 
			return subject;
		}
		return null;
	}

	/**
	 * When a scene is set, a model whose timing equals the scene wins. Otherwise the entity
	 * subject is tried with the same-scene flag set. Only if that is also empty does the code fall
	 * back to timing-based matching.
	 */
	private ILocaleString getSubjectFromBillSubjectModel(List<BillSubjectModel> billSubjectModels,
			BillSubjectModelEntityManager dataManager, String businessKey, String entityNumber, VariableScope scope,
			String taskScene) {
		if(StringUtils.isNotBlank(taskScene)) {
			BillSubjectModel matchSubjectModel = matchSubjectModel(billSubjectModels, scope, taskScene);
			if(matchSubjectModel != null) {
				return getSubject(dataManager, matchSubjectModel, businessKey, entityNumber, scope);
			}else {//单据主题和任务主题对应不上，则从单据流程属性上解析主题
				try {
					scope.setTransientVariable("isonlymatchsamescene", Boolean.TRUE);//设置主题和单据场景匹配指定
					ILocaleString subjectFromBillSubjectEntity = getSubjectFromBillSubjectEntity(businessKey, entityNumber, dataManager, scope);//去单据配置上去单据映射的主题配置
					if(WfUtils.isNotEmpty(subjectFromBillSubjectEntity)) {
						return subjectFromBillSubjectEntity;
					}
				}finally {
					// The finally block removes the flag even if the lookup throws, so later
					// calculations on the same scope do not inherit it.
					scope.removeTransientVariable("isonlymatchsamescene");//清除该标识
				}
			}
		}
		return getSubjectFromBillSubjectModel(billSubjectModels, dataManager, businessKey, entityNumber, scope);//从模型上解析
	}

	private ILocaleString getSubjectFromBillSubjectModel(List<BillSubjectModel> billSubjectModels,
			BillSubjectModelEntityManager dataManager, String businessKey, String entityNumber, VariableScope scope) {
		// The timing strings "reject" and "normal" are compared directly against each model's
		// getTiming value.
		boolean isReject = isRejectTask(scope);
		String timing = isReject ? "reject" : "normal";
		BillSubjectModel matchSubjectModel = matchSubjectModel(billSubjectModels,scope, timing);
		logger.info(String.format("从模型上解析单据主题：isReject: %s，timing: %s", isReject, timing));
		return getSubject(dataManager, matchSubjectModel, businessKey, entityNumber, scope);
	}

	/**
	 * Only models with a non-empty custom subject and a timing equal to taskScene are considered,
	 * so taskScene must be non-null. The first model whose rule is true wins at once. Otherwise
	 * the first model without a rule is returned, or null if there is none. For example, with [A
	 * no rule, B rule false, C rule true], C is returned; if C's rule were false, A would be
	 * returned.
	 */
	private BillSubjectModel matchSubjectModel(List<BillSubjectModel> billSubjectModels, VariableScope scope, String taskScene) {
		String nodeNumber = getNodeNumber(scope);
		// The condition key comes from the node number, so a rule is evaluated against the current
		// node.
		String key = ConditionUtil.getConInstKey(nodeNumber, "billSubject");
		BillSubjectModel subjectWithMatchRule = null;
		BillSubjectModel subjectWithOutRule = null;
		for (BillSubjectModel billSubjectModel : billSubjectModels) {
			logger.info(String.format("BillSubjectModel: %s %s", billSubjectModel.getCustomSubject(), billSubjectModel.getTiming()));
			if(!WfUtils.isEmpty(billSubjectModel.getCustomSubject())
					&& taskScene.equals(billSubjectModel.getTiming())){
				if(billSubjectModel.getRule() == null) {
					if(subjectWithOutRule == null) {
						subjectWithOutRule = billSubjectModel;
					}
				}else if (ConditionUtil.hasTrueCondition(billSubjectModel.getRule(), scope, key)){
					subjectWithMatchRule = billSubjectModel;
					break;
				} else {
					logger.info("没有找到有条件并且条件为真的任务主题内容！");
				}
			}
		}
		return subjectWithMatchRule  != null ? subjectWithMatchRule : subjectWithOutRule;
	}

	/**
	 * Returns false for any scope that is neither an execution nor a task. For a task, the task
	 * definition key serves as the activity id, and its execution must be present.
	 */
	private boolean isRejectTask(VariableScope scope) {
		TaskHelper taskHelper = processEngineConfiguration.getTaskHelper();
		boolean isRejectTask = false;
        if(scope instanceof ExecutionEntity) {
        	ExecutionEntity execution = (ExecutionEntity)scope;
        	isRejectTask = taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(), execution.getCurrentActivityId());
        }else if (scope instanceof TaskEntity) {
        	TaskEntity taskEntity = (TaskEntity)scope;
        	isRejectTask = taskHelper.isRejectTask(taskEntity.getProcessInstanceId(), taskEntity.getExecution().getCurrentActInstId(), taskEntity.getTaskDefinitionKey());
        }
        return isRejectTask;
	}

	/**
	 * Returns null for other scope types, which sends getMultiLangSubject down its path without
	 * per-language data.
	 */
	private String getNodeNumber(VariableScope scope) {
		String activityId = null;
      	if(scope instanceof ExecutionEntity) {
        	ExecutionEntity execution = (ExecutionEntity)scope;
        	activityId = execution.getActivityId();
        }else if (scope instanceof TaskEntity) {
        	TaskEntity taskEntity = (TaskEntity)scope;
        	activityId = taskEntity.getTaskDefinitionKey();
        }
		return activityId;
	}

	/**
	 * A missing model, or one with an empty custom subject, falls back to the entity-level
	 * subject.
	 */
	private ILocaleString getSubject(BillSubjectModelEntityManager dataManager, BillSubjectModel model, String businessKey,
			String entityNumber, VariableScope scope) {
		if(model == null || WfUtils.isEmpty(model.getCustomSubject())) {
			logger.info(String.format("模型中未找到满足条件的单据主题，从单据流程属性中解析！--%s", businessKey));
			return getSubjectFromBillSubjectEntity(businessKey, entityNumber, dataManager, scope);
		}
		logger.info(String.format("已找到满足条件的单据主题，开始解析！--%s %s", businessKey, model.getCustomSubject()));
		return getMultiLangSubject(dataManager, model, businessKey, entityNumber, scope, model.getCustomSubject());
	}

	private ILocaleString getMultiLangSubject(BillSubjectModelEntityManager dataManager, BillSubjectModel model, String businessKey,
			String entityNumber, VariableScope scope, String customSubject) {
		String activityId = getNodeNumber(scope);
		logger.info(String.format("解析单据主题，ActivityId: %s", activityId));
		// Without an activity id, no per-language data can be located, so only the raw custom
		// subject is expanded.
		if(WfUtils.isEmpty(activityId)) {
			logger.info("解析单据主题，ActivityId为空！");
			return getSubjectResult(customSubject, businessKey, entityNumber, dataManager, scope);
		}
		ILocaleString subject = new LocaleString();
		String multiKey = "";
		if(model != null) {
			// The model's subject is stored as the default value first; the per-language entries
			// below are then added on top of it.
			subject = new LocaleString(model.getCustomSubject()); 
			// For activity "T1" and model id 5, this key is "T1.subject.[5].customSubject" and the
			// old key is "T1.subject.customSubject".
			multiKey = String.format("%s.subject.[%s].customSubject", activityId, model.getId());
		}
		String oldMultiKey = String.format("%s.subject.customSubject", activityId);
		Long procInstanceId = null;
		// Prefers the active execution at this node and otherwise uses the latest historic
		// instance. That path expects a historic instance to exist for the business key, because
		// its id is read without a check.
		ExecutionEntity e = processEngineConfiguration.getExecutionEntityManager().findActiveExecutionByBusinessKeyAndActivityId(businessKey, activityId);
		if(e != null) {
			 procInstanceId = e.getProcessInstanceId();
		}else {
			HistoricProcessInstance entity = processEngineConfiguration.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
			procInstanceId = entity.getId();
		}
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstanceId);
		logger.info(String.format("BusinessKey: %s MultiLangDatas: %s", businessKey, multiLangDatas));
		// Each key is a language code. For each language, the model-specific key is tried first,
		// then the old node key, then the model's subject; languages with none of these are
		// skipped.
		for(String key : multiLangDatas.keySet()) {
			JSONObject datas = multiLangDatas.getJSONObject(key);
			String subjectDef = (String)datas.get(multiKey);
			if(WfUtils.isEmpty(subjectDef)) {//取以前挂在任务节点上的多语言数据
				subjectDef = (String)datas.get(oldMultiKey);
			}
			if(WfUtils.isEmpty(subjectDef) && model != null) {//取模型上单据主题
				subjectDef = model.getCustomSubject();
			}
			if(WfUtils.isEmpty(subjectDef)) {
				continue;
			}
			// The placeholder is expanded with the entity subject in the same language before
			// field values are resolved.
			subjectDef = getCustomSubject(dataManager, subjectDef, entityNumber,key);//单据上可能定义了单据主题，需要进行嵌套计算
			subject.put(key, BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, subjectDef, scope, key));
			logger.info(String.format("解析后的单据主题: %s -- %s", key, subject));
		}
		return subject;
	}

	/**
	 * Only the first "{{...}}" match is used, though replace swaps every occurrence of that same
	 * placeholder. If the entity subject is missing or empty for the language, the placeholder is
	 * left in place. For example, "{{s1}} approve" with an entity subject of "Order" becomes
	 * "Order approve".
	 */
	private String getCustomSubject(BillSubjectModelEntityManager dataManager, String subjectDef, String entityNumber, String lang) {
		Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");//截取单据中单据主题配置的形式
		Matcher matcher = pattern.matcher(subjectDef);
		if (matcher.find()) {
			String subjectId = matcher.group(1);
			BillSubjectModelEntity subjectModel = dataManager.findBillSubjectByEntityNumber(entityNumber);
			if(subjectModel != null) {
				ILocaleString generalSub = subjectModel.getBillSubject();
				if(generalSub != null ) {
					String value = generalSub.get(lang);
					if(WfUtils.isNotEmpty(value)) {
						subjectDef = subjectDef.replace("{{" + subjectId + "}}", value);
					}
				} 
			} else {
				logger.info(String.format("%s 的单据主题为空！", entityNumber));
			}
		}
		return subjectDef;
	}

	/**
	 * The raw definition is kept as the default value. Values are resolved only for languages
	 * whose entity subject is non-empty, and only when a placeholder is present; without one, the
	 * definition is returned unresolved.
	 */
	private ILocaleString getSubjectResult(String subjectDef, String businessKey, String entityNumber, BillSubjectModelEntityManager dataManager, VariableScope scope) {
		ILocaleString ret = new LocaleString(subjectDef);
		if(WfUtils.isNotEmpty(subjectDef)) {
			Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");//截取单据中单据主题配置的形式
			Matcher matcher = pattern.matcher(subjectDef);
			
			if (matcher.find()) {
				String subjectId = matcher.group(1);
				BillSubjectModelEntity subjectModel = dataManager.findBillSubjectByEntityNumber(entityNumber);
				if(subjectModel != null) {
					ILocaleString generalSub = subjectModel.getBillSubject();
					if(generalSub != null ) {			
						for(Map.Entry<String,String> entry : generalSub.entrySet()){  
							String key = entry.getKey();  
							String value = entry.getValue();
							if(WfUtils.isNotEmpty(value)) {
								ret.put(key, BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, subjectDef.replace("{{" + subjectId + "}}", value), scope, key));
							}
						} 
					} 
				}else {
					logger.info(String.format("%s 的单据主题为空！", entityNumber));
				}
			}
		}
		return ret;
	}
}
