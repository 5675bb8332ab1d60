/*
 * Runs configured external interfaces, stored as small JSON strings such as {"type":"class",
 * "value":"a.b.C"}, and builds, parses and formats those strings. executeExtItf parses the string
 * into a map and picks an executor by its "type". For "class" entries it first pushes typed plugin
 * parameters onto any workflow context found in the arguments. It then runs the executor locally
 * or as a microservice, wraps failures into business exceptions and clears the parameters in a
 * finally block. The getExtItf* readers use EXTITFVALREGEX on the raw text, while the
 * getFormatted* and buildExtItfOperation* writers emit strings in the same field order that the
 * regex accepts.
 */
package kd.bos.workflow.engine.extitf;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.handler.MessageContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.lang.StringUtils;

public class ExternalInterfaceUtil {

    private static Log log = LogFactory.getLog(ExternalInterfaceUtil.class);

    /**
     * Groups: 1 is the optional microservice clause and 2 its true/false, 3 is the value, 4 is the
     * optional params clause and 5 its raw text. The value group is lazy, so it stops just before
     * a trailing ', "params":' clause when one exists. There must be no space after "type":, but a
     * space is allowed after each comma.
     */
    public final static String EXTITFVALREGEX = "^\\{\"type\":\"[a-zA-Z]+\"(,\\s*\"microservice\":(true|false))?,\\s*\"value\":(.+?)(,\\s*\"params\":(.+))?\\}$";

    /**
     * An explicit entry decides on its own: only Boolean TRUE selects the microservice, so false,
     * or a string such as "true", runs locally. Only a missing entry (null) falls back to the
     * global configuration.
     */
    private static boolean isMicroserviceExecute(Object microService) {
        if (microService != null) {
            return Boolean.TRUE.equals(microService);
        }
        return WfConfigurationUtil.isEnableMicroservice();
    }

    /**
     * Returns null without running anything when the string is empty or its value is null or
     * blank. The meaning and order of args depend on the caller type; invokeValidateExtItf, for
     * example, passes (billInfo, params).
     */
    public static Object executeExtItf(ExtItfCallerType type, String extItfValue, Object... args) {
        if (WfUtils.isEmpty(extItfValue)) {
            return null;
        }

        // {"type": "class", "value": "path.to.className"}
        // {"type": "script", "value": {"number":"script.number", ...}}
        HashMap<String, Object> map = castJSONToMap(extItfValue);
        IExternalInterfaceExecutor executor = ExtItfExecutorFactory.getExecutor((String)map.get("type"));
        Object value = map.get("value");
        // The value may be a String, such as a class name, or a parsed object, such as a script
        // map. Only a blank string counts as absent here.
        if (value == null || value instanceof String && WfUtils.isEmpty(value.toString())) {
            return null;
        }

        // This runs before the try, so the finally clears only what was actually set. A bad
        // parameter value, such as "abc" for a Long, throws from here without being wrapped into a
        // business exception.
        boolean isNeedRemovePluginParams = setExtItfPluginParams((String)map.get("type"), map.get("params"), args);

        try {
            log.info("--execute external interface: " + value);
            Object microService = map.get("microservice");
            if (isMicroserviceExecute(microService)) {
                return executor.executeByMicroService(type, value, args);
            }
            return executor.execute(type, value, args);
        } catch (KDBizException e) {
            Object ctx = findExecutionContext(args);
            ErrorCode code = e.getErrorCode();
            if (code == null) {
                code = WFErrorCode.businessBizOperationError();
            }

            throw ExceptionUtil.createBusinessException(ctx, e, extItfValue, code);
        } catch (Exception e) {
            Object ctx = findExecutionContext(args);

            Throwable t = e;
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException)e;
                t = ite.getTargetException();
            }
            if (t instanceof KDBizException) {
                ErrorCode code = ((KDBizException)t).getErrorCode();
                if (code == null) {
                    code = WFErrorCode.businessBizOperationError();
                }

                throw ExceptionUtil.createBusinessException(ctx, t, extItfValue, code);
            } else if (t instanceof WFBizException) {
                throw (WFBizException)t;
            } else {
                throw ExceptionUtil.createBusinessException(ctx, t, extItfValue);
            }
        } finally {
            // Runs on success and on every failure path, so parameters set for this call do not
            // remain on the shared context objects for later calls.
            removeExtItfPluginParams(isNeedRemovePluginParams, args);
        }
    }

    /**
     * Uses the same instanceof order as setExtItfPluginParams. An argument that implements several
     * of these types is cleared through the first matching branch only, which is the same branch
     * that set it.
     */
    private static void removeExtItfPluginParams(boolean isNeedRemovePluginParams, Object[] args) {
        if (isNeedRemovePluginParams) {
            for (Object arg : args) {
                if (arg instanceof DelegateExecution) {
                    DelegateExecution execution = (DelegateExecution)arg;
                    execution.setCurrentWFPluginParams(null);
                    log.info("DelegateExecution清除外部接口插件参数成功！");
                } else if (arg instanceof BusinessModelVariableScope) {
                    BusinessModelVariableScope variableScope = (BusinessModelVariableScope)arg;
                    variableScope.setCurrentWFPluginParams(null);
                    log.info("BusinessModelVariableScope清除外部接口插件参数成功！");
                } else if (arg instanceof DelegateTask) {
                    DelegateTask delegateTask = (DelegateTask)arg;
                    delegateTask.setCurrentWFPluginParams(null);
                    log.info("DelegateTask清除外部接口插件参数成功！");
                }
            }
        }
    }

    /**
     * Applies only to "class" entries whose params is a list of maps with "number", "type" and
     * "value". For example [{"number":"n","type":"Long","value":"5"}] becomes {n=5L}. The
     * LinkedHashMap keeps the configured order, and a repeated number keeps the later value. The
     * single map instance is shared by every matching argument. Returns true only when at least
     * one argument received it; an empty list returns false.
     */
    private static boolean setExtItfPluginParams(String type, Object pluginParams, Object[] args) {
        boolean isNeedRemovePluginParams = false;
        if ("class".equals(type) && isValidParameterValues(pluginParams)) {
            // Unchecked cast: every element is read as a map, so an element of another type fails
            // with ClassCastException in the loop.
            List<Map<String, Object>> paramsList = (List<Map<String, Object>>)pluginParams;
            if (WfUtils.isNotEmptyForCollection(paramsList)) {
                Map<String, Object> wfPluginParams = new LinkedHashMap<>(paramsList.size());
                for (Map<String, Object> map : paramsList) {
                    String parameterNumber = (String)map.get("number");
                    String parameterType = (String)map.get("type");
                    Object parameterValue = getParameterValue(parameterType, map.get("value"));
                    wfPluginParams.put(parameterNumber, parameterValue);
                }

                for (Object arg : args) {
                    if (arg instanceof DelegateExecution) {
                        DelegateExecution execution = (DelegateExecution)arg;
                        execution.setCurrentWFPluginParams(wfPluginParams);
                        isNeedRemovePluginParams = true;
                        log.info(String.format("DelegateExecution设置外部接口插件参数成功，参数值：%s", wfPluginParams));
                    } else if (arg instanceof BusinessModelVariableScope) {
                        BusinessModelVariableScope variableScope = (BusinessModelVariableScope)arg;
                        variableScope.setCurrentWFPluginParams(wfPluginParams);
                        isNeedRemovePluginParams = true;
                        log.info(String.format("BusinessModelVariableScope设置外部接口插件参数成功，参数值：%s", wfPluginParams));
                    } else if (arg instanceof DelegateTask) {
                        DelegateTask delegateTask = (DelegateTask)arg;
                        delegateTask.setCurrentWFPluginParams(wfPluginParams);
                        isNeedRemovePluginParams = true;
                        log.info(String.format("DelegateTask设置外部接口插件参数成功，参数值：%s", wfPluginParams));
                    }
                }
            }
        }
        log.info(String.format("执行Java插件，外部接口参数设置结果最终为：%s", isNeedRemovePluginParams));
        return isNeedRemovePluginParams;
    }

    /**
     * Only a List passes this check. Null, a map or a string is logged and rejected.
     */
    private static boolean isValidParameterValues(Object params) {
        if (params instanceof List) {
            return true;
        }
        log.info(String.format("当前外部接口插件参数[%s]，为空或无效！", params));
        return false;
    }

    /**
     * The value goes through String.valueOf first, so JSON numbers parse too. The number 5 gives
     * 5L under "Long", but 5.0 throws NumberFormatException. "Boolean" is true only for
     * case-insensitive "true". A blank or unknown type, or a null value, yields null, and the
     * caller still stores that null under the parameter's number.
     */
    private static Object getParameterValue(String type, Object value) {
        Object returnValue = null;
        if (StringUtils.isNotBlank(type) && value != null) {
            String valueStr = String.valueOf(value);
            switch (type) {
                // 文本
                case "String":
                    returnValue = valueStr;
                    break;
                // 整数
                case "Long":
                    returnValue = Long.parseLong(valueStr);
                    break;
                // 数值
                case "BigDecimal":
                    returnValue = new BigDecimal(valueStr);
                    break;
                // 布尔
                case "Boolean":
                    returnValue = Boolean.parseBoolean(valueStr);
                    break;
                default:
                    break;
            }
        }
        return returnValue;
    }

    /**
     * Returns the first argument that is a VariableScope, AbstractJobEntity or MessageContext, or
     * null when there is none. The result is used only to give the wrapped exception its context.
     */
    private static Object findExecutionContext(Object[] args) {
        if (args != null && args.length > 0) {
            for (Object obj : args) {
                if (obj instanceof VariableScope || obj instanceof AbstractJobEntity
                    || obj instanceof MessageContext) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Maps each caller type to a method name and returns null for types not listed. A null type
     * throws NullPointerException from the enum switch.
     */
    public static String getMethodName(ExtItfCallerType type) {
        switch (type) {
            case PARTICIPANT:
                return "calcUserIds";
            case CONDITIONALRULE:
                return "hasTrueCondition";
            case LISTENER:
                return "notify";
            case LISTENER_WITHDRAW:
                return "notifyByWithdraw";
            case OPERATION:
                return "forward";
            case OPERATION_WITHDRAW:
                return "withdraw";
            case FORMATFLOWRECORD:
                return "formatFlowRecord";
            case FORMATFLOWRECORDS:
                return "formatFlowRecords";
            case BILLSUBJECT:
                return "parseBillSubject";
            case TIMECONTROL:
                return "getExpireTime";
            case LISTENER_CANWITHDRAW:
                return "canWithdraw";
            case AFTERHANDLETASK:
                return "afterHandleTask";
            case TRDPRINTFORMATRECORDS:
                return "formatTrdPrintRecords";
            case VALIDATION:
                return "validate";
            case GETPUSHSTATUS:
                return "getPushStatusInfo";
            case GETPERMISSIONS:
                return "getBillPermissions";
            case CUSTOMAPPROVALRECORD:
                return "getCustomApprovalRecordGroup";
            case CALCULATEPARTICIPANT:
                return "filterParticipant";
            case CUSTOMBUSINESS:
                return "getJointAuditResult";
            case AFTERSUSPENDPROCESS:
                return "afterSuspendProcess";
            case AFTERACTIVEPROCESS:
                return "afterActiveProcess";
            default:
                return null;
        }
    }

    /**
     * Returns an empty map instead of throwing when the input is empty or JSONUtils raises an
     * IOException. Callers such as executeExtItf then read null for every key.
     */
    public static HashMap<String, Object> castJSONToMap(Object jsonStr) {
        HashMap<String, Object> valMap = new HashMap<>();
        try {
            if (WfUtils.isNotEmptyString(jsonStr)) {
                valMap = (HashMap<String, Object>)JSONUtils.cast((String)jsonStr, HashMap.class);
            }
        } catch (IOException e) {
            log.error(String.format("%s %s %s", "JSON字符串转Map出错！", WfUtils.getExceptionStacktrace(e), e.getStackTrace()));
        }
        return valMap;
    }

    /**
     * Falls back to "{}" when serialization raises an IOException.
     */
    public static String castObjectToJSON(Object value) {
        String json = "{}";
        try {
            json = JSONUtils.toString(value);
        } catch (IOException e) {
            log.error(String.format("%s %s %s", "Object转JSON字符串出错！", WfUtils.getExceptionStacktrace(e), e.getStackTrace()));
        }
        return json;
    }

    /**
     * Builds a format with one %s per element and then fills it, which joins the elements with
     * commas. For example ("a","b","c") gives "%s,%s,%s", then "a,b,c". The elements are passed as
     * format arguments, so a % inside them is not read as a specifier. A single element is
     * returned as is. An empty array leaves one %s with no argument and throws
     * MissingFormatArgumentException.
     */
    public static String getTypes(String... types) {
        int len = types.length;
        if (len == 1) {
            return types[0];
        }

        StringBuilder sb = new StringBuilder();
        while (len-- > 1) {
            sb.append("%s,");
        }
        sb.append("%s");
        Object[] params = new Object[types.length];
        System.arraycopy(types, 0, params, 0, types.length);
        return String.format(sb.toString(), params);
    }

    /**
     * An invalid value gives the type "" to the lookup.
     */
    public static String getExtItfTypeName(String value) {
        String type = getExtItfType(value);
        return ExternalInterfaceType.getTypeName(type);
    }

    /**
     * Requires a comma right after the type's closing quote. Every string accepted by isValidValue
     * has one, because the mandatory value clause starts with a comma. Returns "" rather than
     * null, which getFormattedShowValue's switch depends on.
     */
    public static String getExtItfType(String value) {
        if (isValidValue(value)) {
            Pattern pattern = Pattern.compile("\\{\"type\":\"(\\w+)\",");
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * String.matches needs the whole text to fit the pattern, so leading or trailing whitespace
     * makes a value invalid.
     */
    public static boolean isValidValue(String value) {
        if (value == null) {
            return false;
        }
        return value.matches(EXTITFVALREGEX);
    }

    /**
     * An invalid input, including null, is returned unchanged. An object value starting with { is
     * returned raw. Any other value has every double quote removed, so "a.b.C" becomes a.b.C, and
     * true or 5 pass through.
     */
    public static String getExtItfValue(String value) {
        if (!isValidValue(value)) {
            return value;
        }

        Pattern pattern = Pattern.compile(EXTITFVALREGEX);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            String val = matcher.group(3);
            if (val.startsWith("{")) {
                return val;
            }
            return val.replaceAll("\"", "");
        }
        return value;
    }

    /**
     * Returns the params text as raw JSON, or null when the value is invalid or has no params
     * clause.
     */
    public static String getExtItfParams(String value) {
        if (!isValidValue(value)) {
            return null;
        }
        Pattern pattern = Pattern.compile(EXTITFVALREGEX);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            String params = matcher.group(5);
            if (WfUtils.isNotEmpty(params)) {
                return params;
            }
        }
        return null;
    }

    /**
     * A value starting with { is embedded as a JSON object; anything else is wrapped in quotes as
     * is. For example ("class", " a.b.C ") gives {"type":"class", "value":"a.b.C"}, which
     * EXTITFVALREGEX accepts. A null value becomes "".
     */
    public static String getFormattedValue(String type, String value) {
        value = (value == null) ? "" : value.trim();
        if (!value.startsWith("{")) {
            value = String.format("\"%s\"", value);
        }
        return String.format("{\"type\":\"%s\", \"value\":%s}", type, value);
    }

    /**
     * With the microservice flag true, the value is always quoted, even when it starts with {. The
     * field order type, microservice, value is the order the regex expects. False or null writes
     * no microservice key, so execution falls back to the global setting.
     */
    public static String getFormattedPluginValue(String type, Boolean microService, String value) {
        if (Boolean.TRUE.equals(microService)) {
            value = String.format("\"%s\"", (value == null) ? "" : value.trim());
            return String.format("{\"type\":\"%s\", \"microservice\":%s, \"value\":%s}", type, microService, value);
        }
        return getFormattedValue(type, value);
    }

    /**
     * paramsValue is inserted raw as JSON. A null paramsValue prints as null, which the regex
     * still accepts as group 5. It then parses to null and is rejected by isValidParameterValues.
     */
    public static String getFormattedPluginValueWithParams(String type, Boolean microService, String pluginValue,
        String paramsValue) {
        if (Boolean.TRUE.equals(microService)) {
            pluginValue = String.format("\"%s\"", (pluginValue == null) ? "" : pluginValue.trim());
            return String.format("{\"type\":\"%s\", \"microservice\":%s, \"value\":%s, \"params\":%s}", type,
                microService, pluginValue, paramsValue);
        }
        pluginValue = (pluginValue == null) ? "" : pluginValue.trim();
        if (!pluginValue.startsWith("{")) {
            pluginValue = String.format("\"%s\"", pluginValue);
        }
        return String.format("{\"type\":\"%s\", \"value\":%s, \"params\":%s}", type, pluginValue, paramsValue);
    }

    /**
     * An invalid or null input leaves type "" and falls to the default branch. A blank or null
     * value yields "".
     */
    public static String getFormattedShowValue(String value) {
        String type = getExtItfType(value);
        String fmtVal = getExtItfValue(value);
        if (fmtVal == null || fmtVal.trim().length() < 1) {
            return "";
        }

        HashMap<String, Object> data = null;
        switch (type) {
            case "class":
                // Keeps the text after the last occurrence of character 46. When there is none,
                // lastIndexOf gives -1 and the whole string is kept.
                fmtVal = fmtVal.substring(fmtVal.lastIndexOf(46) + 1);
                break;
            case "script":
                data = castJSONToMap(fmtVal);
                // The script value is a JSON object and only its "number" is shown. This is null
                // when that key is absent.
                fmtVal = (String)data.get("number");
                break;
            case "operation":
                data = castJSONToMap(fmtVal);
                fmtVal = getOperationFormattedShowValue(data);
                break;
            default:
                break;
        }

        return fmtVal;
    }

    /**
     * Each name falls back to its number. With both numbers non-empty, both parts are shown. With
     * an empty withdraw number, only the forward part is shown, even when forward is empty too.
     * Otherwise only the withdraw part is shown. The templates are loaded through ResManager by
     * key.
     */
    private static String getOperationFormattedShowValue(Map<String, Object> data) {
        Object number = data.get("forward");
        Object name = data.get("forward_name");
        Object withdrawNumber = data.get("withdraw");
        Object withdrawName = data.get("withdraw_name");

        name = (name != null) ? name : number;
        withdrawName = (withdrawName != null) ? withdrawName : withdrawNumber;
        if (WfUtils.isNotEmptyString(number) && WfUtils.isNotEmptyString(withdrawNumber)) {
            return String.format(
                ResManager.loadKDString("正向流转时: %1$s(%2$s), 反向撤回时: %3$s(%4$s)", "ExternalInterfaceUtil_1",
                    "bos-wf-engine", new Object[0]),
                name, number, withdrawName, withdrawNumber);
        } else if (WfUtils.isEmptyString(withdrawNumber)) {
            return String.format(
                ResManager.loadKDString("正向流转时: %1$s(%2$s)", "ExternalInterfaceUtil_2", "bos-wf-engine",
                    new Object[0]),
                name, number);
        } else {
            return String.format(ResManager.loadKDString("反向撤回时: %1$s(%2$s)", "ExternalInterfaceUtil_3",
                "bos-wf-engine", new Object[0]), withdrawName, withdrawNumber);

        }
    }

    /**
     * Returns null only when both numbers are null. A missing side is written as empty strings,
     * and a missing name takes its number. For example ("save", null, null, null) gives
     * {"forward":"save", "forward_name":"save", "withdraw":"", "withdraw_name":""}.
     */
    public static String buildExtItfOperation(String forward, String forwardName, String withdraw,
        String withdrawName) {
        if (forward == null && withdraw == null) {
            return null;
        }

        if (forward == null) {
            forwardName = "";
            forward = "";
        } else if (forwardName == null) {
            forwardName = forward;
        }

        if (withdraw == null) {
            withdrawName = "";
            withdraw = "";
        } else if (withdrawName == null) {
            withdrawName = withdraw;
        }

        return String.format(
            "{\"forward\":\"%s\", \"forward_name\":\"%s\", \"withdraw\":\"%s\", \"withdraw_name\":\"%s\"}",
            forward, forwardName, withdraw, withdrawName);
    }

    /**
     * The operation JSON starts with {, so getFormattedValue embeds it as an object.
     * getFormattedShowValue can later read it back through its "operation" branch.
     */
    public static String buildExtItfOperationValue(String forward, String forwardName, String withdraw,
        String withdrawName) {
        String operation = buildExtItfOperation(forward, forwardName, withdraw, withdrawName);
        if (operation == null) {
            return null;
        }
        return getFormattedValue("operation", operation);
    }

    /**
     * The plugin receives the bill and a fresh empty map. Only a result whose text is "true",
     * ignoring case, counts as passing; null or any other result fails.
     */
    public static boolean invokeValidateExtItf(DynamicObject billInfo, String extItfValue) {
        Map<String, Object> params = new HashMap<String, Object>();
        Object ret = executeExtItf(ExtItfCallerType.VALIDATION, extItfValue, billInfo, params);
        return ret != null && Boolean.parseBoolean(String.valueOf(ret));
    }

    /**
     * Beyond plain assignability, this accepts the boxed/primitive pairs for int, long, double and
     * boolean in either direction. For example (int.class, Integer.class) is true, while
     * (long.class, Integer.class) is false, because other widenings and primitive types are not
     * covered.
     */
    public static boolean isSameClass(Class<?> targetClass, Class<?> originClass) {
        if (targetClass.isAssignableFrom(originClass)) {
            return true;
        }

        if (int.class.equals(targetClass) && Integer.class.equals(originClass)
            || (int.class.equals(originClass) && Integer.class.equals(targetClass))) {
            return true;
        }

        if (long.class.equals(targetClass) && Long.class.equals(originClass)
            || (long.class.equals(originClass) && Long.class.equals(targetClass))) {
            return true;
        }

        if (double.class.equals(targetClass) && Double.class.equals(originClass)
            || (double.class.equals(originClass) && Double.class.equals(targetClass))) {
            return true;
        }

        if (boolean.class.equals(targetClass) && Boolean.class.equals(originClass)
            || (boolean.class.equals(originClass) && Boolean.class.equals(targetClass))) {
            return true;
        }

        return false;
    }

    public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String extItfValue,
        String businesskey) {
        Map<String, Object> params = new HashMap<String, Object>();
        QFilter qFilter = new QFilter("businesskey", "=", businesskey);
        String field = "entitynumber";
        // Loads the process-instance history for the business key, sorted by creatorid in
        // descending order, reading only the entity number field.
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("wf_hiprocinst", field, new QFilter[] {qFilter}, "creatorid desc");
        String entityNumber = null;
        // 取第一条实体编码不为空的流程实例记录
        if (dynamicObjects.length > 0) {
            // Takes the first record in that order whose entity number is not empty.
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (WfUtils.isNotEmpty(dynamicObject.getString(field))) {
                    entityNumber = dynamicObject.getString(field);
                    break;
                }
            }
        }

        // Both values are needed as plugin arguments. An empty list is returned instead of calling
        // the plugin, even though the query above has already run.
        if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)) {
            return new ArrayList<IApprovalRecordGroup>();
        }
        // Arguments go in the order business key, entity number, then an empty params map. A null
        // result becomes an empty list, so callers never receive null.
        List<IApprovalRecordGroup> ret = (List<IApprovalRecordGroup>)executeExtItf(
            ExtItfCallerType.CUSTOMAPPROVALRECORD, extItfValue, businesskey, entityNumber, params);
        return ret != null ? ret : new ArrayList<IApprovalRecordGroup>();
    }
}
