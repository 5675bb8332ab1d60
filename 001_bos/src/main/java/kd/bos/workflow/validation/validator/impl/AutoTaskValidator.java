/*
 * Checks an automatic node only through the base flow rules. When the node has external interfaces
 * configured, it adds one data entry per interface, tied to the node's bill, so the data
 * validators can check them later.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 自动节点验证器: flows, and the node's external interfaces on its bill.
 */
public class AutoTaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        validateBaseInfo(flowElement, errors, keyMap);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        AutoTask autoTask = (AutoTask) flowElement;
        // No interfaces means nothing to collect; the bill number is not even looked up.
        if (autoTask.getExtItf() == null) {
            return;
        }
        // the node's bill is the entity (an id) picked in its panel, else the process's bill, as the panel reads it
        String billNumber = WfUtils.isNotEmpty(autoTask.getEntityId())
                ? MetadataDao.getEntityNumberById(autoTask.getEntityId()) : (String) keyMap.get("entityNumber");
        for (String extItf : autoTask.getExtItf()) {
            // Built inside the loop, once per interface, from the key map, and then labelled as an
            // external interface.
            ValidationInfo info = ValidatorUtil.buildValidationInfo(keyMap);
            info.setInfo(ResManager.loadKDString("外部接口 ", "AutoTaskValidator_0", "bos-wf-engine", new Object[0]));
            // Each stored interface string is parsed by AutoTaskUtil.getServiceInfoFromString, and
            // only its extItf part is kept alongside the bill number.
            validationDatas.add(ValidatorUtil.getValidationDataByExtItf(billNumber,
                    AutoTaskUtil.getServiceInfoFromString(extItf).getExtItf(), info));
        }
    }
}
