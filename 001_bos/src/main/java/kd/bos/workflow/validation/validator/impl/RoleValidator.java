/*
 * Checks the workflow roles gathered by a validation collator. Each referenced role must exist in
 * wf_role and have at least one entry, and every entry must name a user or an alternate user. All
 * roles are loaded in one query, and each ValidationData is then matched to its role by id string.
 * Users named in the entries are gathered as new ValidationData and passed to UserValidator. When
 * a data item asks for dimension validation, bill entities from the role's dimension settings are
 * gathered too and passed to BillValidator. Both append to the same error list, so role-level
 * errors come before user errors and user errors before bill errors.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class RoleValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator,
            List<ValidationError> validationErrors) {
        // Each entry carries a role id in its role-number field. Nothing happens when the list is
        // null or empty.
        List<ValidationData> validationDatas = validationDataCollator.getRoles();

        List<ValidationData> dimensionDatas = new ArrayList<>(0);

        if (validationDatas != null && validationDatas.size() > 0) {
            // Role numbers must be numeric, because they are parsed as Long for the id filter; a
            // non-numeric one throws NumberFormatException. Duplicates collapse to one id in the
            // query, but each ValidationData is still checked on its own, so a repeated missing
            // role yields one error per occurrence.
            Set<Long> roleNumbers = new HashSet<Long>(validationDatas.size());
            for (ValidationData validationData : validationDatas) {
                roleNumbers.add(Long.parseLong(validationData.getRoleNumber()));
            }

            DynamicObject[] roleObjects =
                    BusinessDataServiceHelper.load("wf_role",
                            "roleentry.user,number,roleentry.alternateuser,roledimension",
                            new QFilter[] {new QFilter("id", "in", roleNumbers)});

            // Keyed by the id as a string so it can be looked up with the raw role number.
            // Example: data for roles "1001" and "1002" where only 1001 is stored gives a map with
            // the single key "1001", and the second data falls into the not-found branch.
            Map<String, DynamicObject> roleInfos = new HashMap<>();
            if (roleObjects.length > 0) {
                for (DynamicObject roleObject : roleObjects) {
                    roleInfos.put(roleObject.getString("id"), roleObject);
                }
            }

            // 用户
            List<ValidationData> userIds = new ArrayList<ValidationData>();

            for (ValidationData validationData : validationDatas) {
                DynamicObject roleInfo = roleInfos.get(validationData.getRoleNumber());

                ValidationInfo vInfo = validationData.getValidationInfo();
                // The key map is built once per role and reused for every dimension and user entry
                // below. Its "info" key is overwritten before each buildValidationInfo call, so
                // each derived ValidationInfo carries its own message.
                Map<String, Object> keyMap = new HashMap<>();
                keyMap.put("defaultDescription", vInfo.getDefaultDescription());
                keyMap.put("title", vInfo.getTitle());
                keyMap.put("secondTitle", vInfo.getSecondTitle());
                keyMap.put("objName", vInfo.getObjName());
                keyMap.put("objType", vInfo.getObjType());
                keyMap.put("infoType", vInfo.getInfoType());
                // The base message. Each error and derived check below appends a localized suffix
                // to it through strConcat.
                String info = vInfo.getInfo();

                // 角色不存在
                if (roleInfo == null) {
                    // A missing role gets an error built from the entry's own ValidationInfo, with
                    // the RoleValidator_0 text appended.
                    ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                    String info1 = ValidatorUtil.strConcat(info,
                            ResManager.loadKDString("\u4e0d\u5b58\u5728", "RoleValidator_0",
                                    "bos-wf-engine", new Object[0]));
                    validationError.setInfo(info1);
                    validationErrors.add(validationError);
                } else {
                    // 动态人员
                    Map<String, Object> map = validationData.getGeneralMap();
                    // The flag must be stored as a Boolean, because it is cast and unboxed
                    // directly.
                    if (map != null && map.containsKey("dimensionValidation")
                            && (Boolean) map.get("dimensionValidation")) {
                        // 动态分配里单据维度设置
                        String roleDimension = roleInfo.getString("roledimension");
                        if (WfUtils.isNotEmptyString(roleDimension)) {
                            // roledimension holds a JSON list of RoleDimension. Each entry becomes
                            // a bill check on its entity number, collected into dimensionDatas and
                            // validated only after all roles are processed.
                            List<RoleDimension> rd = SerializationUtils
                                    .fromJsonStringToList(roleDimension, RoleDimension.class);
                            for (RoleDimension dimension : rd) {
                                // 单据实体Number
                                String entityNumber = dimension.getEntityNumber();

                                String info1 = ValidatorUtil.strConcat(info,
                                        String.format(ResManager.loadKDString("\u91cc\u7684\u7ef4\u5ea6\u8bbe\u7f6e(%s)",
                                                "RoleValidator_10",
                                                "bos-wf-engine", new Object[0]), entityNumber));
                                keyMap.put("info", info1);

                                ValidationInfo validationInfo =
                                        ValidatorUtil.buildValidationInfo(keyMap);
                                dimensionDatas.add(ValidatorUtil.getValidationDataByBill("bill",
                                        entityNumber, validationInfo));
                            }
                        }
                    }

                    DynamicObjectCollection roleentrys =
                            roleInfo.getDynamicObjectCollection("roleentry");

                    if (roleentrys.size() > 0) {
                        for (DynamicObject roleentry : roleentrys) {
                            DynamicObject userObject = roleentry.getDynamicObject("user");
                            DynamicObject alternateuserObjecty =
                                    roleentry.getDynamicObject("alternateuser");

                            // An entry with neither a user nor an alternate user reports the role
                            // by number and stops scanning that role's entries. Later entries of
                            // that role contribute no users, while users from earlier entries have
                            // already been collected.
                            if (null == userObject && null == alternateuserObjecty) {
                                ValidationError validationError =
                                        ValidatorUtil.getValidationError(vInfo);
                                String info1 = ValidatorUtil.strConcat(info,
                                        String.format(ResManager.loadKDString("(\u7f16\u7801\uff1a%s)\u91cc\u7684\u4eba\u5458\u7f3a\u5931",
                                                "RoleValidator_12",
                                                "bos-wf-engine", new Object[0]),
                                                roleInfo.get("number")));
                                validationError.setInfo(info1);
                                validationErrors.add(validationError);
                                break;
                            }

                            // A primary user and an alternate user on the same entry each produce
                            // their own user check.
                            if (null != userObject) {
                                String userId = userObject.getString("id");
                                String userNumber = userObject.getString("number");
                                String userName = userObject.getString("name");

                                // 角色指定的人员
                                String info1 = ValidatorUtil.strConcat(info,
                                        String.format(ResManager
                                                .loadKDString("\u91cc\u7684\u4eba\u5458(%s)", "RoleValidator_13",
                                                        "bos-wf-engine", new Object[0]),
                                                ValidatorUtil.strConcat(userName, userNumber)));
                                keyMap.put("info", info1);

                                ValidationInfo validationInfo =
                                        ValidatorUtil.buildValidationInfo(keyMap);
                                userIds.add(ValidatorUtil.getValidationDataByUser("user", userId,
                                        validationInfo));
                            }

                            if (null != alternateuserObjecty) {
                                String userId = alternateuserObjecty.getString("id");
                                String userNumber = alternateuserObjecty.getString("number");
                                String userName = alternateuserObjecty.getString("name");

                                // 备选人员也校验
                                String info1 = ValidatorUtil.strConcat(info,
                                        String.format(ResManager
                                                .loadKDString("\u91cc\u7684\u4eba\u5458(%s)", "RoleValidator_13",
                                                        "bos-wf-engine", new Object[0]),
                                                ValidatorUtil.strConcat(userName, userNumber)));
                                keyMap.put("info", info1);

                                ValidationInfo validationInfo =
                                        ValidatorUtil.buildValidationInfo(keyMap);
                                userIds.add(ValidatorUtil.getValidationDataByUser("user", userId,
                                        validationInfo));
                            }
                        }
                    } else {
                        // 不存在人员明细的异常
                        ValidationError validationError =
                                ValidatorUtil.getValidationError(vInfo);
                        String info1 = ValidatorUtil.strConcat(info,
                                String.format(ResManager.loadKDString("(\u7f16\u7801\uff1a%s)\u91cc\u65e0\u4eba\u5458\u660e\u7ec6",
                                        "RoleValidator_14",
                                        "bos-wf-engine", new Object[0]),
                                        roleInfo.get("number")));
                        validationError.setInfo(info1);
                        validationErrors.add(validationError);
                    }
                }
            }

            // Users are validated in one batch through a fresh collator, so UserValidator sees
            // only these derived entries; its errors go into the same list.
            if (userIds.size() > 0) {
                ValidationDataCollator userValidationDataCollator = new ValidationDataCollator();
                userValidationDataCollator.setUserIds(userIds);

                UserValidator userValidator = new UserValidator();
                userValidator.validate(userValidationDataCollator, validationErrors);
            }

            // Dimension bill checks run last, after the user checks, and reach BillValidator
            // through a fresh collator in the same way.
            if (dimensionDatas.size() > 0) {
                ValidationDataCollator dimensionValidationDataCollator =
                        new ValidationDataCollator();
                dimensionValidationDataCollator.setBills(dimensionDatas);

                BillValidator billValidator = new BillValidator();
                billValidator.validate(dimensionValidationDataCollator, validationErrors);
            }
        }
    }
}
