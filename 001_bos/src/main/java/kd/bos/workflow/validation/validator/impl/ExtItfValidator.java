/*
 * Checks the external-interface settings gathered for workflow validation. Each entry's interface
 * string is split into a type and a value. For the "operation" type, the value is parsed as a JSON
 * map whose "forward" and "withdraw" operation keys must exist on the bill's entity; any other
 * type only needs a non-empty value. Each error copies the entry's validation info and appends a
 * localized message. Operation metadata is loaded once per entity number and cached on the
 * validator instance.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * <p>
 * 外部接口检查
 * </p>
 */
public class ExtItfValidator extends DataValidatorImpl {
    // 日志记录器
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * 表单、操作信息
     */
    private Map<String, Map<String, Operation>> entityOperations = new HashMap<String, Map<String, Operation>>();

    /**
     * An absent or empty list of external-interface entries yields no errors.
     */
    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {

        List<ValidationData> datas = validationDataCollator.getExtItfs();

        if (datas == null || datas.isEmpty()) {
            return;
        }

        for (ValidationData data : datas) {

            String entityNumber = data.getBillNumber();
            ValidationInfo info = data.getValidationInfo();
            String extItf = data.getExtItf();

            String type = ExternalInterfaceUtil.getExtItfType(extItf);
            String typeName = ExternalInterfaceType.getTypeName(type);
            String value = ExternalInterfaceUtil.getExtItfValue(extItf);

            // Only the "operation" type is looked up in metadata; an empty operation value
            // produces a map with no keys and so no error.
            if ("operation".equals(type)) {

                validateOperations(info, typeName, value, entityNumber, errors);
            } else {

                // typeName is inserted into the message as returned by
                // ExternalInterfaceType.getTypeName for the extracted type.
                if (WfUtils.isEmpty(value)) {

                    ValidationError error = ValidatorUtil.getValidationError(info);
                    error.setInfo(ValidatorUtil.strConcat(info.getInfo(),
                            String.format(ResManager.loadKDString("%s 不能为空！", "ExtItfValidator_2",
                                    "bos-wf-engine", new Object[0]), typeName)));
                    errors.add(error);
                }
            }
        }
    }

    private void validateOperations(ValidationInfo info, String typeName, String operExtItf, String entityNumber,
                                    List<ValidationError> errors) {

        // Values under "forward" and "withdraw" are cast to String, and each non-empty one is
        // checked on its own, so one entry can produce two errors.
        Map<String, Object> opers = ExternalInterfaceUtil.castJSONToMap(operExtItf);

        String forwardOper = (String) opers.get("forward");
        if (WfUtils.isNotEmpty(forwardOper)) {

            validateOperation(info, typeName, entityNumber, forwardOper, errors);
        }

        String withdrawOper = (String) opers.get("withdraw");
        if (WfUtils.isNotEmpty(withdrawOper)) {

            validateOperation(info, typeName, entityNumber, withdrawOper, errors);
        }
    }

    private void validateOperation(ValidationInfo info, String typeName, String entityNumber, String operation,
                                   List<ValidationError> errors) {

        // A null result means either the key is not among the entity's operations or the entity's
        // metadata could not be loaded; both report that the operation does not exist.
        Operation entityOper = getOperation(entityNumber, operation);
        if (entityOper == null) {

            ValidationError error = ValidatorUtil.getValidationError(info);
            error.setInfo(ValidatorUtil.strConcat(info.getInfo(),
                    String.format(ResManager.loadKDString("%1$s %2$s 不存在", "ExtItfValidator_1",
                            "bos-wf-engine", new Object[0]), typeName, operation)));
            errors.add(error);
        }
    }

    /**
     * <p>
     * 获取表单单据某个操作元数据定义
     * </p>
     *
     * @param entityNumber 业务单据标识
     * @param operationKey 操作关键字/标识
     */
    private Operation getOperation(String entityNumber, String operationKey) {

        // The cache is keyed by entity number, with inner maps keyed by operation key, so each
        // entity's metadata is read at most once per validator instance.
        Map<String, Operation> operationMap = entityOperations.get(entityNumber);
        if (operationMap == null) {
            operationMap = new HashMap<>();
            List<Operation> operations = getEntityOperations(entityNumber);
            if (operations != null) {
                for (Operation operation : operations) {
                    operationMap.put(operation.getKey(), operation);
                }
            }

            // The map is cached even when empty after a failed load, so a failing entity is not
            // retried and all its operations report as missing.
            entityOperations.put(entityNumber, operationMap);
        }

        return operationMap.get(operationKey);
    }

    private List<Operation> getEntityOperations(String entityNumber) {

        // Resolves the form id from the bill number, reads the form's runtime metadata for its
        // entity id, reads the entity metadata, and takes the root entity's operations. Any
        // exception along this chain is logged with its stack trace, and null is returned.
        try {
            MetadataReader reader = new MetadataReader();
            String formId = reader.loadIdByNumber(entityNumber, MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            String entityId = formMetadata.getEntityId();
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            return metadata.getRootEntity().getOperations();
        } catch (Exception e) {
            log.error(String.format("get %s operations error! %s", entityNumber, WfUtils.getExceptionStacktrace(e)));
        }

        return null;
    }

}
