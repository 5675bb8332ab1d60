package kd.bos.workflow.validation.validator.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;

/** Builds validation errors, infos and data items, and sorts collected data by kind. */
public class ValidatorUtil {

    /** An error about the object the key map describes (its name, type, kind and info). */
    public static ValidationError getValidationError(Map<String, Object> keyMap) {
        ValidationError error = new ValidationError();
        error.setInfo(text(keyMap, "info"));
        error.setDefaultDescription(text(keyMap, "defaultDescription"));
        error.setTitle(text(keyMap, "title"));
        error.setSecondTitle(text(keyMap, "secondTitle"));
        error.setObjName(text(keyMap, "objName"));
        error.setObjType(text(keyMap, "objType"));
        error.setInfoType(text(keyMap, "infoType"));
        return error;
    }

    public static ValidationError getValidationError(ValidationInfo info) {
        ValidationError error = new ValidationError();
        error.setInfo(info.getInfo());
        error.setDefaultDescription(info.getDefaultDescription());
        error.setTitle(info.getTitle());
        error.setSecondTitle(info.getSecondTitle());
        error.setObjName(info.getObjName());
        error.setObjType(info.getObjType());
        error.setInfoType(info.getInfoType());
        return error;
    }

    public static ValidationInfo buildValidationInfo(Map<String, Object> keyMap) {
        ValidationInfo info = new ValidationInfo();
        info.setInfo(text(keyMap, "info"));
        info.setDefaultDescription(text(keyMap, "defaultDescription"));
        info.setTitle(text(keyMap, "title"));
        info.setSecondTitle(text(keyMap, "secondTitle"));
        info.setObjName(text(keyMap, "objName"));
        info.setObjType(text(keyMap, "objType"));
        info.setInfoType(text(keyMap, "infoType"));
        return info;
    }

    /** The two texts joined; a missing one counts as empty. */
    public static String strConcat(String first, String second) {
        return (first == null ? "" : first) + (second == null ? "" : second);
    }

    public static ValidationData getValidationDataByBill(String type, String billNumber, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setBillNumber(billNumber);
        return data;
    }

    public static ValidationData getValidationDataByBillOperation(String type, String billNumber, String operation,
            ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setBillNumber(billNumber);
        data.setBillOperation(operation);
        return data;
    }

    public static ValidationData getValidationDataByBillSummary(String type, String billSummary, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setBillSummary(billSummary);
        return data;
    }

    public static ValidationData getValidationDataByCondRule(String type, ValidationInfo info) {
        return data(type, info);
    }

    public static ValidationData getValidationDataByExtItf(String type, String extItf, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setExtItf(extItf);
        return data;
    }

    public static ValidationData getValidationDataByOrg(String type, String org, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setOrg(org);
        return data;
    }

    public static ValidationData getValidationDataByUser(String type, String userId, ValidationInfo info) {
        ValidationData data = data(type, info);
        data.setUserId(userId);
        return data;
    }

    /** The collected data sorted into the collator's lists by kind; unknown kinds go to the default list. */
    public static ValidationDataCollator collatValidationDatas(List<ValidationData> validationDatas) {
        ValidationDataCollator collator = new ValidationDataCollator();
        collator.setBills(new ArrayList<>());
        collator.setOperations(new ArrayList<>());
        collator.setExtItfs(new ArrayList<>());
        collator.setSummarys(new ArrayList<>());
        collator.setRoles(new ArrayList<>());
        collator.setUserIds(new ArrayList<>());
        collator.setKs(new ArrayList<>());
        collator.setOrgs(new ArrayList<>());
        collator.setRules(new ArrayList<>());
        collator.setBillCallActivity(new ArrayList<>());
        collator.setBillField(new ArrayList<>());
        collator.setDefaultValidationData(new ArrayList<>());
        if (validationDatas == null) {
            return collator;
        }
        for (ValidationData data : validationDatas) {
            listOf(collator, data.getType()).add(data);
        }
        return collator;
    }

    private static List<ValidationData> listOf(ValidationDataCollator collator, String type) {
        if (type == null) {
            return collator.getDefaultValidationData();
        }
        switch (type) {
            case ValidationDataTypeConstant.BILL:
                return collator.getBills();
            case ValidationDataTypeConstant.BILLOPERATION:
                return collator.getOperations();
            case ValidationDataTypeConstant.EXTITF:
                return collator.getExtItfs();
            case ValidationDataTypeConstant.BIllSUMMARY:
                return collator.getSummarys();
            case ValidationDataTypeConstant.ROLE:
                return collator.getRoles();
            case ValidationDataTypeConstant.USER:
                return collator.getUserIds();
            case ValidationDataTypeConstant.KS:
                return collator.getKs();
            case ValidationDataTypeConstant.ORG:
                return collator.getOrgs();
            case ValidationDataTypeConstant.CONDRULE:
                return collator.getRules();
            case ValidationDataTypeConstant.BILLCALLACTIVITY:
                return collator.getBillCallActivity();
            case ValidationDataTypeConstant.BILLFIELD:
                return collator.getBillField();
            default:
                return collator.getDefaultValidationData();
        }
    }

    private static ValidationData data(String type, ValidationInfo info) {
        ValidationData data = new ValidationData();
        data.setType(type);
        data.setValidationInfo(info);
        return data;
    }

    private static String text(Map<String, Object> keyMap, String key) {
        Object value = keyMap == null ? null : keyMap.get(key);
        return value == null ? null : value.toString();
    }
}
