/*
 * Validates one in-memory BPMN model, optionally together with a scheme condition rule, and
 * returns every validation error it finds. It first builds a key map describing the main process.
 * That map is handed to the process-level validator and to each flow element's registered
 * validator, and it is copied as the base of each error entry. The condition rule and the
 * validators share one validation-data list, which is collated and checked by the data validator
 * only after the process and element passes, so that order must hold. Only when no error has been
 * found does it try to parse the fork/join structure, turning a parse failure into one more error.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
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
 * 验证BPMN模型
 */
public class ValidateProcessByBpmnModelCmd implements Command<List<ValidationError>> {

    /**
     * Used only to record a failure while reading the process macro property, so that failure does
     * not stop validation.
     */
    private Log logger = LogFactory.getLog(ValidateProcessByBpmnModelCmd.class);

    private BpmnModel bpmnModel;

    /**
     * May be null; when present, its entries add validation data before any validator runs.
     */
    private ConditionalRuleEntity condRule;

    public ValidateProcessByBpmnModelCmd(BpmnModel bpmnModel, ConditionalRuleEntity condRule) {
        this.bpmnModel = bpmnModel;
        this.condRule = condRule;
    }

    @Override
    public List<ValidationError> execute(CommandContext commandContext) {

        // validationErrors collects results from every pass, while validationDatas is shared and
        // is read only in step 3 after all earlier steps have run.
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        List<ValidationData> validationDatas = new ArrayList<ValidationData>();

        kd.bos.workflow.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
        // Context every validator receives and every error entry copies; secondTitle stays empty
        // because no scheme name is involved here.
        HashMap<String, Object> keyMap = new HashMap<>();
        keyMap.put("title", mainProcess.getName());
        keyMap.put("secondTitle", "");
        keyMap.put("defaultDescription", mainProcess.getNumber());
        keyMap.put("entityNumber", mainProcess.getEntraBill());
        keyMap.put("bpmnModel", bpmnModel);
        keyMap.put("extractUserItems", PartRelationValueCalcUtil.getExtractUserItems(mainProcess));
        // If the macro lookup throws, the exception is logged and "procMacro" is simply absent
        // from the map, so the remaining checks still run.
        try {
            keyMap.put("procMacro", ExpressionPropUtils.getProcMacroProp(mainProcess, ConditionalRuleType.skip.toString(), null));
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }

        if (null != condRule) {
            List<ConditionalEntity> conditionRules = condRule.getEntryentity();
            // Works on a copy so that objName, info and ruleType, which describe the scheme
            // condition, never reach the keyMap used by later validators.
            HashMap<String, Object> tMap = new HashMap<>();
            tMap.putAll(keyMap);
            tMap.put("objName", ResManager.loadKDString("方案设置", "ValidateProcessByBpmnModelCmd_2", "bos-wf-engine", new Object[0]));
            tMap.put("objType", "");
            tMap.put("info", ResManager.loadKDString("方案适用条件 ", "ValidateProcessByBpmnModelCmd_3", "bos-wf-engine", new Object[0]));
            tMap.put("ruleType", condRule.getType());

            // Turns the condition rule's entries into validation data in the shared list, so step
            // 3 also checks them.
            ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess, conditionRules, validationDatas, tMap, null);
        }

        //1. 流程级别校验
        ExecMainProcessValidator processValidator = (ExecMainProcessValidator)ValidatorRegistCenter.getValidatorByType(
            "process");

        List<ValidationError> processValidatorErrors = processValidator.validate(mainProcess, validationDatas, keyMap);
        if (!processValidatorErrors.isEmpty()) {
            validationErrors.addAll(processValidatorErrors);
        }

        //2.根据各节点类别验证各节点
        List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
        for (FlowElement flowElement : flowElementList) {
            ExecBaseElementValidator flowElementValidator =
                (ExecBaseElementValidator)ValidatorRegistCenter.getValidatorByType(flowElement.getType());
            // An element type with no registered validator counts as passing and contributes no
            // validation data.
            if (flowElementValidator == null) {
                continue;
            }// 没有定制的节点校验器，节点校验通过&节点不录入校验数据
            List<ValidationError> flowElementValidatorErrors =
                flowElementValidator.validate(mainProcess, flowElement, validationDatas, keyMap);
            if (!flowElementValidatorErrors.isEmpty()) {
                validationErrors.addAll(flowElementValidatorErrors);
            }
        }

        //3. 根据各节点生成的校验数据进行校验
        ValidationDataCollator validationDataCollator = ValidatorUtil.collatValidationDatas(validationDatas);

        // Runs once, over the collated data gathered from the condition rule and all previous
        // validators.
        ExecDataValidator dataValidator =
            (ExecDataValidator)ValidatorRegistCenter.getValidatorByType("data");
        List<ValidationError> dataValidatorErrors = dataValidator.validate(validationDataCollator);
        if (!dataValidatorErrors.isEmpty()) {
            validationErrors.addAll(dataValidatorErrors);
        }

        // Fork/join parsing is attempted only on a model that passed every other check; the
        // getters' results are discarded and they are called only for the exception a malformed
        // branch/join layout may throw.
        if (validationErrors.isEmpty()) {
            try {
                mainProcess.getForkJoinModels();
                mainProcess.getNodeAffectJoinNodeComeFlow();
            } catch (Exception e) {
                // The exception message fills the %s placeholder of the localized text, so the
                // user sees the parser's reason.
                String info = String.format(ResManager.loadKDString("流程分支汇聚模型解析错误，请修改分支汇聚相关节点连线，信息：%s",
                    "ValidateProcessByBpmnModelCmd_1", "bos-wf-engine", new Object[0]), e.getMessage());
                // Copies keyMap so the error keeps the process title and number, then marks it as
                // an error with the composed text.
                HashMap<String, Object> tMap = new HashMap<>();
                tMap.putAll(keyMap);
                tMap.put("info", info);
                tMap.put("infoType", "error");
                validationErrors.add(ValidatorUtil.getValidationError(tMap));
            }
        }

        return validationErrors;
    }

}
