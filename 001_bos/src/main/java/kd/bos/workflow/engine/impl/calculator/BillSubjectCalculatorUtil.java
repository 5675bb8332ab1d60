/*
 * Resolves a workflow task's bill subject for each language. getSubjectDef reads the entity's
 * configured subject JSON, using the PC or the mobile variant. For each locale it picks the entry
 * whose scene matches the transient "taskscene" and whose rule is true, or else the first entry
 * with no rule. Only in the common "task" scene does it fall back to a bill-number or name
 * template built from entity metadata. getSubjectValue then evaluates each chosen definition
 * against the business object, either through an external interface or through the expression
 * parser, with the language held in the scope as a transient variable while it runs.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 单据主题解析工具类
 * 
 */
public class BillSubjectCalculatorUtil {
    private static Log logger = LogFactory.getLog(BillSubjectCalculatorUtil.class);
    /**
     * Scene used when the scope's "taskscene" variable or a subject entry's "scene" is blank, and
     * the only scene for which a default subject is generated from metadata.
     */
    public static final String COMMONTASKSCENE="task";
    /**
     * 获取单据主题，从单据流程属性中获取
     * @param entityNumber
     * @param scope
     * @param subjectForPC 是否是PC端
     * @return 单据主题，包括语言
     */
    public static ILocaleString getSubjectDef(BillSubjectModelEntityManager dataManager, String entityNumber, VariableScope scope,Boolean subjectForPC) {
        // Keyed by language; it is returned empty when nothing is configured or matched and the
        // scene is not "task".
        ILocaleString subjectDef = new LocaleString();
        logger.info(String.format("从单据流程属性查询单据 %s 的主题！", entityNumber));
        BillSubjectModelEntity subjectEntity = dataManager.findBillSubjectByEntityNumber(entityNumber);
        String taskScene = StringUtils.isNotBlank(scope.getTransientVariable("taskscene"))? (String) scope.getTransientVariable("taskscene") : COMMONTASKSCENE; //默认为通用任务消息
        ILocaleString billSubject = null;
        if (subjectEntity != null) {
            if(subjectForPC){
                billSubject = subjectEntity.getBillSubject();
            } else {
                billSubject = subjectEntity.getBillSubjectMob();
            }
            if (billSubject != null) {
                ILocaleString def = new LocaleString();
                // Each locale value is a JSON array of subject entries, matched on its own, so
                // different locales can resolve to different entries.
                for (Map.Entry<String, String> entry : billSubject.entrySet()) {
                    String key = entry.getKey();
                    String subjectStr = entry.getValue();
                    String matchSubjectDef = getMatchSubjectDef(subjectStr, entityNumber, scope,taskScene);
                    // Outside the common scene an unmatched locale keeps a null value instead of a
                    // default.
                    if(WfUtils.isEmpty(matchSubjectDef) && COMMONTASKSCENE.equals(taskScene)){
                        // The metadata default is built only while def is still empty, so later
                        // unmatched locales reuse it; a locale missing from it gets null.
                        if(WfUtils.isEmpty(def)){
                            def = getSubjectFrommainEntity(entityNumber, new LocaleString());
                        }
                        logger.info(String.format("%s 单据定义单据流程属性在【%s】语音环境中未找到符合条件的单据主题，生成默认的单据主题！",entityNumber,key));
                        matchSubjectDef = def.get(key);
                    }
                    subjectDef.put(key, matchSubjectDef);
                }
            }
        }
        // Also reached when a model exists but yields no entries for this device; the whole
        // metadata default then replaces the empty result.
        if(WfUtils.isEmpty(subjectDef) && COMMONTASKSCENE.equals(taskScene)) {
            logger.info(String.format("%s 单据未定义单据流程属性，生成默认的单据主题！", entityNumber));
            subjectDef = getSubjectFrommainEntity(entityNumber, subjectDef);
        }    
        return subjectDef;
    }
    
    /**
     * Returns a template rather than final text: "Name:{%s}" for basedata or "Bill No.:{%s}" for
     * bills, with %s replaced by the name or bill-number property key, so a bill-number property
     * "billno" gives "{billno}", which is parsed later against the object. Other entity types
     * return the incoming subjectDef unchanged.
     */
    private static ILocaleString getSubjectFrommainEntity(String entityNumber, ILocaleString subjectDef) {
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (KDException e) {
            logger.error("mainEntityType number[" + entityNumber + "] error:" + e.getMessage());
            // mainEntityType stays null here, so the error prompt skips the block below and is
            // returned as the subject.
            subjectDef = WfUtils.getPromptWordLocaleString("获取元数据异常，可能已经删除，无法解析任务主题!", "BillSubjectCalculatorUtil_1", "bos-wf-engine");
        }
        if (!WfUtils.isNullObject(mainEntityType)) {
            String billNoOrName = null;
            if (mainEntityType instanceof BasedataEntityType) {
                billNoOrName = ((BasedataEntityType) mainEntityType).getNameProperty();
                subjectDef = WfUtils.getPromptWordLocaleString("名称:{%s}", "BillSubjectCalculatorUtil_6", "bos-wf-engine");
            } else if (mainEntityType instanceof BillEntityType) {
                billNoOrName = ((BillEntityType) mainEntityType).getBillNo();
                subjectDef = WfUtils.getPromptWordLocaleString("单据编号：{%s}", "BillSubjectCalculatorUtil_7", "bos-wf-engine");
            }
            // With no property key the templates keep their "%s" placeholder.
            if (!WfUtils.isEmpty(billNoOrName)){
                for (Map.Entry<String, String> entry : subjectDef.entrySet()) {
                    subjectDef.setItem(entry.getKey(), String.format(entry.getValue(), billNoOrName));
                }
            }
        }
        return subjectDef;
    }

    /**
     * Matches only against the common scene; if matching throws, for example because subjectStr is
     * plain text in the older format and not a JSON array, the raw string is returned as the
     * subject.
     */
    private static String getMatchSubjectDef(String subjectStr, String entityNumber,
            VariableScope scope) {
        try {
            logger.info(String.format("从单据流程属性中找满足条件的单据主题：%s %s", entityNumber, subjectStr));
            String subjectDef = matchSubjectDef(subjectStr, scope, COMMONTASKSCENE);
            logger.info(String.format("从单据流程属性中解析找到的单据主题：%s", subjectDef));
            return subjectDef;
        } catch (Exception e) {
            logger.info(String.format("编码为[%s]的单据上的单据主题是旧版的！", entityNumber)); 
        }
        return subjectStr; 
    }
    
    /**
     * Blank input gives null. Otherwise it matches taskScene first, and unless the transient
     * "isonlymatchsamescene" is true, a null result is retried in the common scene; on an
     * exception the raw string is returned.
     */
    private static String getMatchSubjectDef(String subjectStr, String entityNumber,
            VariableScope scope,String taskScene) {
        try {
            logger.info(String.format("从单据流程属性中找满足条件的单据主题：%s %s", entityNumber, subjectStr));
            if(WfUtils.isEmpty(subjectStr)){
                return null;
            }
            Boolean isOnlyMatchSameScene = StringUtils.isNotBlank(scope.getTransientVariable("isonlymatchsamescene")) ?
                    (Boolean) scope.getTransientVariable("isonlymatchsamescene") : Boolean.FALSE;
            //未要求完全按场景匹配时，当前场景找不到则按通用任务场景再匹配
           String subjectDef = matchSubjectDef(subjectStr, scope, taskScene);
           if(!isOnlyMatchSameScene && subjectDef == null){
               return getMatchSubjectDef(subjectStr, entityNumber, scope);
           }
           logger.info(String.format("从单据流程属性中解析找到的单据主题：%s", subjectDef));
           return subjectDef;
        } catch (Exception e) {
            logger.info(String.format("编码为[%s]的单据上的单据主题是旧版的！", entityNumber)); 
        }
        return subjectStr; 
    }

    /**
     * Scans the entries in order and skips other scenes. The first entry whose rule is true wins
     * at once, and the first entry with no rule is kept as the fallback; the result is that
     * entry's "customSubject", or null. Example: [A rule false, B no rule, C rule true] returns C;
     * [A rule false, B no rule] returns B.
     */
    private static String matchSubjectDef(String subjectStr, VariableScope scope, String taskScene) {
        String subjectRuleStr = null;
        JSONObject subjectWithMatchRule = null;
        JSONObject subjectWithOutRule = null;
        String activityId = getNodeNumber(scope);
        // The condition key is built from the current node id, so rule results are tied to the
        // activity being evaluated.
        String key = ConditionUtil.getConInstKey(activityId, "billSubject");
        JSONArray subjectJson = JSONArray.parseArray(subjectStr);
        for (Object subjectObject : subjectJson) {
            JSONObject subject = (JSONObject) subjectObject; 
            String scene = StringUtils.isNotBlank(subject.getString("scene")) ? subject.getString("scene") : COMMONTASKSCENE; 
            if(!taskScene.equals(scene)){//跳过其他场景的主题
                continue;
            }
            subjectRuleStr = subject.getString("rule");
            if(!WfUtils.isNotEmpty(subjectRuleStr)){
                if(subjectWithOutRule == null){
                    subjectWithOutRule = subject;
                }
                continue;
            }
            // The rule JSON carries an "expression"; when it is empty, the "plugin" value is
            // passed to the condition evaluator instead.
            JSONObject ruleObject = JSON.parseObject(subjectRuleStr);
            String rule = ruleObject.getString("expression");
            if(WfUtils.isEmpty(rule)){
                rule = ruleObject.getString("plugin"); 
            }
            boolean hasTrueCondition = ConditionUtil.hasTrueCondition(rule, scope, key);
            if(hasTrueCondition){
                subjectWithMatchRule = subject;
                break;
            } else {
                logger.info("没有找到有条件并且条件为真的单据主题内容！");
            }
        }
        String subjectDef = null;
        if(subjectWithMatchRule != null){
            subjectDef = subjectWithMatchRule.getString("customSubject");
        } else if(subjectWithOutRule != null){
            subjectDef = subjectWithOutRule.getString("customSubject"); //如果都没命中的，取第一个无条件的主题
        }
        return subjectDef;
    }

    /**
     * For an execution the node id is its activity id, for a task its definition key, and for any
     * other scope null.
     */
    private static String getNodeNumber(VariableScope scope) {
        String activityId = null;
        if (scope instanceof ExecutionEntity) {
            activityId = ((ExecutionEntity) scope).getActivityId();
        } else if (scope instanceof TaskEntity) {
            activityId = ((TaskEntity) scope).getTaskDefinitionKey();
        }
        return activityId;
    }

    /**
     * 获取单据的主题
     * @param businessKey
     * @param entityNumber
     * @param subjectDef
     * @param scope
     * @param lang
     * @return
     */
    public static String getSubjectValue(String businessKey, String entityNumber, String subjectDef, VariableScope scope,String lang) {
        logger.info(String.format("开始计算 %s 单据 %s 在 %s 下的单据主题！ %s",entityNumber,businessKey,lang,subjectDef));
        // Stays empty when the business object is not found; exceptions are logged and not
        // rethrown, so the caller gets whatever subject held at that point.
        String subject = "";
        try {
            DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
            if (dynObj == null) {
                return subject;
            }
            // Exposes the language to the parser or interface; the finally block removes it so it
            // does not carry over to later evaluations on the same scope.
            scope.setTransientVariable("lang", lang);//设置语言
            // A definition recognized as an external interface runs the BILLSUBJECT interface, and
            // for a task its execution is passed instead of the task itself.
            if (ExternalInterfaceUtil.isValidValue(subjectDef)) {
                if(scope instanceof TaskEntity){
                    subject = (String) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.BILLSUBJECT, subjectDef, ((TaskEntity)scope).getExecution(), lang);
                }else {
                    subject = (String) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.BILLSUBJECT, subjectDef, scope, lang);      
                }
            } else {
                // 按是否考虑货币型基础数据显示格式解析单据表达式
                if (!WfConfigurationUtil.isCurrencyFormat()) {
                    subject = ExpressionCalculatorUtil.contentParser(subjectDef, dynObj, scope, false);
                } else {
                    subject = ExpressionCalculatorUtil.contentParser(subjectDef, dynObj, scope, true);
                }
            }
            // Caps the subject at 2000 characters; a 2500-character result keeps its first 2000.
            if(subject.length() > 2000){
                subject = subject.substring(0, 2000);
            }
            logger.info(String.format("解析后的单据主题：%s",subject));
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
        } finally{
            scope.removeTransientVariable("lang"); //解析完后，移除语言
        }
        return subject;
    }
    
    /**
     * 获取单据的主题
     * @param businessKey
     * @param entityNumber
     * @return
     */
    public static ILocaleString getSubjectValue(String businessKey, String entityNumber, VariableScope scope,BillSubjectModelEntityManager dataManager,Boolean subjectForPC) {
        // Each key of the resolved definition is passed as the language, so ret has the same
        // locale keys, each holding its evaluated text.
        ILocaleString ret = new LocaleString();
        ILocaleString subject = getSubjectDef(dataManager, entityNumber,scope,subjectForPC);
        if (subject != null) {
            for (Map.Entry<String, String> entry : subject.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                ret.put(key, getSubjectValue(businessKey, entityNumber, value, scope,key));
            }
        } else {
            logger.info(String.format("%s %s 的单据主题为空！", entityNumber, subjectForPC));
        }
        return ret;
    }

}
