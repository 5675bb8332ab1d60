/*
 * Runs after collection. For each bill entry from the collator, it looks the number up in the
 * entity metadata cache. When the bill is missing, it turns the entry's info into an error,
 * marking it as a business-flow entity error when the entry's general map says so.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/** Reports the bills (entity numbers) a process names that the platform does not know. */
public class BillValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> validationErrors) {
        List<ValidationData> validationDatas = validationDataCollator.getBills();
        // A null list means no bill was collected, so nothing is reported.
        if (validationDatas == null) {
            return;
        }
        for (ValidationData data : validationDatas) {
            if (!exists(data.getBillNumber())) {
                ValidationError error = ValidatorUtil.getValidationError(data.getValidationInfo());
                error.setInfo(ValidatorUtil.strConcat(data.getValidationInfo().getInfo(),
                        ResManager.loadKDString("不存在", "BillValidator_0", "bos-wf-engine")));
                Map<String, Object> generalMap = data.getGeneralMap();
                // The flag is true only when the map holds Boolean TRUE under that key; a missing
                // map, a missing key or any other value gives false.
                error.setBizFlowEntityValidError(generalMap != null
                        && Boolean.TRUE.equals(generalMap.get(ValidatorConstants.KEY_ISBIZFLOWENTITYVALID)));
                if (error.isBizFlowEntityValidError()) {
                    error.setActivityId((String) generalMap.get(ValidatorConstants.KEY_NODEID));
                    error.setEntityNumber(data.getBillNumber());
                }
                validationErrors.add(error);
            }
        }
    }

    private boolean exists(String billNumber) {
        // Null or empty numbers count as missing and are reported without a metadata call.
        if (billNumber == null || billNumber.isEmpty()) {
            return false;
        }
        try {
            return EntityMetadataCache.getDataEntityType(billNumber) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
