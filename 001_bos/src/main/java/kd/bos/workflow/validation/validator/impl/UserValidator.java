/*
 * Checks that every user id gathered from a process exists. The ids in the collator's user list
 * are deduplicated and looked up in one query on bos_user. Each data item whose id is not found
 * gets an error built from its own info, with a does-not-exist text appended.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/** Reports the users a process names that do not exist. */
public class UserValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> validationErrors) {
        List<ValidationData> validationDatas = validationDataCollator.getUserIds();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        for (ValidationData data : validationDatas) {
            // Long.parseLong throws on a non-numeric or blank id, which ends the whole check.
            ids.add(Long.parseLong(data.getUserId()));
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id",
                new QFilter[] { new QFilter("id", "in", ids) });
        Set<String> found = new HashSet<>();
        for (DynamicObject user : users) {
            found.add(user.getString("id"));
        }
        for (ValidationData data : validationDatas) {
            // Ids pass through Long before they are compared with the loaded ids, so "0012"
            // matches a user whose id reads "12". Each unmatched item is reported, even when
            // several items share one id.
            if (!found.contains(String.valueOf(Long.parseLong(data.getUserId())))) {
                ValidationError error = ValidatorUtil.getValidationError(data.getValidationInfo());
                error.setInfo(ValidatorUtil.strConcat(data.getValidationInfo().getInfo(),
                        ResManager.loadKDString("不存在", "UserValidator_0", "bos-wf-engine")));
                validationErrors.add(error);
            }
        }
    }
}
