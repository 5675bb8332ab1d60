/*
 * Validates every dynamic config scheme of each given process definition id and returns all errors
 * in one list. For each scheme it loads the scheme's own BPMN model and condition rule and builds
 * a key map. It then runs the process-level and per-element validators, mirroring the single-model
 * check. The validation-data list is shared across every scheme and every id, and the data
 * validator runs just once after both loops, so data checks see entries from all schemes together.
 * The fork/join parse check looks at the accumulated error list, so an error in an earlier scheme
 * skips that check for all later ones.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetDynamicConfigSchemesByProcDefId;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.validation.ExecBaseElementValidator;
import kd.bos.workflow.validation.ExecDataValidator;
import kd.bos.workflow.validation.ExecMainProcessValidator;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.ValidatorRegistCenter;
import kd.bos.workflow.validation.validator.util.PartRelationValueCalcUtil;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 验证流程
 */
public class ValidateProcessByProceIdsCmd implements Command<List<ValidationError>> {

    /**
     * Replaced by the constructor argument; execute iterates it directly, so it must not be null.
     */
    private List<Long> processIds = new ArrayList<Long>();
    

    public ValidateProcessByProceIdsCmd(List<Long> processIds) {
        this.processIds = processIds;
    }
    
    @Override
    public List<ValidationError> execute(CommandContext commandContext) {

        // Both lists live for the whole command rather than per scheme, so errors and validation
        // data from all processes end up merged.
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        
        List<ValidationData> validationDatas = new ArrayList<ValidationData>();
        
        for (Long processId : processIds) {
            // A process id with no schemes (null or empty result) adds neither errors nor
            // validation data.
            List<DynamicConfigSchemeEntity> dynamicConfigSchemeEntitys =
                new GetDynamicConfigSchemesByProcDefId(processId,false ).execute(commandContext);
            if (CollectionUtils.isNotEmpty(dynamicConfigSchemeEntitys)) {
                for (DynamicConfigSchemeEntity dynamicConfigSchemeEntity : dynamicConfigSchemeEntitys) {
                    DynamicObject dynamicObject = dynamicConfigSchemeEntity.getDynamicObject();
                    // The scheme's "id" field selects the BPMN model stored for that scheme, not
                    // the process definition's model.
                    Long schemeId = dynamicObject.getLong("id");
                    BpmnModel bpmnModel = new GetConfigSchemeBpmnModelCmd(schemeId).execute(commandContext);
                    kd.bos.workflow.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
                    HashMap<String, Object> keyMap = new HashMap<>();
                    keyMap.put("title", mainProcess.getName());
                    // The scheme's localized name becomes the second title, so errors from
                    // different schemes of one process can be told apart.
                    keyMap.put("secondTitle", dynamicObject.getLocaleString("name").getLocaleValue());
                    keyMap.put("defaultDescription", mainProcess.getNumber());
                    keyMap.put("entityNumber", mainProcess.getEntraBill());
                    keyMap.put("bpmnModel", bpmnModel);
                    keyMap.put("extractUserItems", PartRelationValueCalcUtil.getExtractUserItems(mainProcess));
                    // Here a failure in the macro lookup is not caught, so it propagates out of
                    // execute and aborts validation of all remaining schemes.
                    keyMap.put("procMacro",
                        ExpressionPropUtils.getProcMacroProp(mainProcess, ConditionalRuleType.skip.toString(), null));

                    // The rule is found by the scheme's condition id; when none is found,
                    // condition-derived validation data is skipped for this scheme.
                    ConditionalRuleEntity condRule = commandContext.getConditionRuleEntityManager().findById(dynamicConfigSchemeEntity.getConditionId());
                    if (null != condRule) {
                        List<ConditionalEntity> conditionRules = condRule.getEntryentity();
                        // A copy keeps the scheme-specific objName, info and ruleType keys out of
                        // the keyMap shared by this scheme's validators.
                        HashMap<String, Object> tMap = new HashMap<>();
                        tMap.putAll(keyMap);
                        tMap.put("objName", ResManager.loadKDString("方案设置", "ValidateProcessByProceIdsCmd_3", "bos-wf-engine", new Object[0]));
                        tMap.put("objType", "");
                        tMap.put("info", ResManager.loadKDString("方案适用条件 ", "ValidateProcessByProceIdsCmd_4", "bos-wf-engine", new Object[0]));
                        tMap.put("ruleType", condRule.getType());

                        ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess, conditionRules, validationDatas, tMap,
                            null);
                    }
                    //1. 流程级别校验
                    ExecMainProcessValidator processValidator =
                        (ExecMainProcessValidator)ValidatorRegistCenter.getValidatorByType("process");
                    
                    // The list passed here already holds validation data collected from earlier
                    // schemes and process ids, not only the current one.
                    List<ValidationError> processValidatorErrors = processValidator.validate(mainProcess, validationDatas,keyMap);
                    if (CollectionUtils.isNotEmpty(processValidatorErrors)) {
                        validationErrors.addAll(processValidatorErrors);
                    }
                    
                    //2.根据各节点类别验证各节点
                    List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
                    for (FlowElement flowElement : flowElementList) {
                        ExecBaseElementValidator flowElementValidator =
                            (ExecBaseElementValidator)ValidatorRegistCenter.getValidatorByType(flowElement.getType());
                        // Element types without a registered validator pass silently and record no
                        // validation data.
                        if (flowElementValidator == null) {
                            continue;
                        }// 没有定制的节点校验器，节点校验通过&节点不录入校验数据
                        List<ValidationError> flowElementValidatorErrors =
                                flowElementValidator.validate(mainProcess, flowElement, validationDatas, keyMap);
                        if (CollectionUtils.isNotEmpty(flowElementValidatorErrors)) {
                            validationErrors.addAll(flowElementValidatorErrors);
                        }
                    }

                    // Checks the cumulative list, not this scheme's own errors; for example, if
                    // the first scheme of the first id produced one error, no later scheme gets
                    // the fork/join parse check.
                    if (CollectionUtils.isEmpty(validationErrors)) {
                        try {
                            // Called only for the exception a malformed branch/join layout may
                            // raise; the returned values are unused.
                            mainProcess.getForkJoinModels();
                            mainProcess.getNodeAffectJoinNodeComeFlow();
                        } catch (Exception e) {
                            String info = String.format(ResManager.loadKDString("流程分支汇聚模型解析错误，请修改分支汇聚相关节点连线，信息：%s",
                                "ValidateProcessByProceIdsCmd_2", "bos-wf-engine", new Object[0]), e.getMessage());
                            // The error inherits this scheme's title, second title and number from
                            // keyMap, plus the parse message as error info.
                            HashMap<String, Object> tMap = new HashMap<>();
                            tMap.putAll(keyMap);
                            tMap.put("info", info);
                            tMap.put("infoType", "error");
                            validationErrors.add(ValidatorUtil.getValidationError(tMap));
                        }
                    }
                }
            }
        }
        // Collated once after all loops, so one data check covers every scheme's entries; with no
        // schemes at all it still runs on an empty list.
        ValidationDataCollator validationDataCollator = ValidatorUtil.collatValidationDatas(validationDatas);
            
        ExecDataValidator dataValidator =
            (ExecDataValidator)ValidatorRegistCenter.getValidatorByType("data");
        List<ValidationError> dataValidatorErrors = dataValidator.validate(validationDataCollator);
        if (CollectionUtils.isNotEmpty(dataValidatorErrors)) {
            validationErrors.addAll(dataValidatorErrors);
        }
        return validationErrors;
    }

}
