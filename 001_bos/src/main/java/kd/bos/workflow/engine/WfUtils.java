/*
 * Provides static helpers shared across the workflow engine: null-safe emptiness checks for
 * strings, ids, collections and multi-language strings, lookups of users, bills, entity names and
 * operations, vote-threshold math, formatting of dates and numbers for the current user, and
 * assembly of message texts and URLs. Asynchronous jobs rely on a pair of methods here:
 * dumpRequestContext captures user, org and client fields, and restoreRequestContext later reads
 * them back from the "_requestContext_" entry of a job configuration into a fresh RequestContext.
 * User names are cached through WfCacheHelper, and full bill loads are cached per command in the
 * CommandContext. Static state is limited to the sync flag read at class load and curNodeIp, which
 * getServerHost fills once it finds this node's address.
 */
package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 工具类
 */
public class WfUtils {

    /**
     * Key shared by getEntityProperties, which stores the entity caption under it, and
     * getEntityName, which reads it back, so both depend on this single constant.
     */
    private static final String ENTITY_NAME = "entityName";
    /**
     * BPM应用ID
     */
    public static final String BPMAPPID = "194JD185SVFC";

    /**
     * 审批流应用ID,本体
     */
    public static final String APPIDFORWF = "a479ec06000000ac";
    
    /**
     * 审批流任务应用ID
     */
    public final static String APPIDFORWFTASK = "wftask";

    public static final String WFAPPNUMBER = "wf";
    
    /**
     * BPM应用编号
     */
    public static final String BPMAPPNUMBER = "bpm";
    
    /**
     * 任务处理上下文对象
     */
    public static final String TASKHANDLECONTEXT = "taskHandleContext";

    /**
     * 数据路由
     */
    public static final DBRoute WFS = new DBRoute("wfs");

    private static Log logger = LogFactory.getLog(WfUtils.class);

    /**
     * Read once when the class loads, so changing the workflow.runtime.sync system property
     * afterwards has no effect; isSyncRun ORs this with the database setting.
     */
    private static boolean localSyncRun = "true".equals(System.getProperty("workflow.runtime.sync"));

    /**
     * USERID and ORGID name entries of the map written by dumpRequestContext and read by
     * restoreRequestContext; the user-specific restore overwrites the USERID entry before
     * replaying the map.
     */
    private static final String USERID = "userId";
    private static final String ORGID = "orgId";
    /**
     * Entity number used for every user load in this class and for the duplicate-name query in
     * isUserNameRepeat.
     */
    private static final String BOS_USER = "bos_user";
    private static final String NUMBER = "number";
    /**
     * ISPASS and ISOVER are the only two keys of the result map returned by
     * isPassByPassProportion; callers read the outcome through them.
     */
    private static final String ISPASS = "ispass";
    private static final String ISOVER = "isover";

    /**
     * Key of the display name in the per-user maps built by getUserInfo; it may carry the main job
     * after a " | " separator.
     */
    private static final String FTRUENAME = "ftruename";
    private static final String CLIENT = "client";
    /**
     * Address found by getServerHost; it is set only when a suitable IPv4 address is found, so
     * until then every call scans the network interfaces again.
     */
    private static String curNodeIp;

    /**
     * Task type value from MessageSystemParamterUtils that makes entity names come from the entity
     * caption instead of from the bill type.
     */
    private static final String BYBILLNAME = "bybillname";
    



    public static boolean isTesting() {
        // True when the current trace is flagged as a test run or the performance-testing
        // configuration is on.
        return WfTraceType.getOrCreate().isTesting() || WfConfigurationUtil.isPerformanceTesting();
    }

    /**
     * 是否以同步模式执行
     * 
     * @return boolean
     */
	public static boolean isSyncRun() {
		// The wf_confcenter row keyed workflow.runtime.sync is read through the data cache; only
		// the first returned entry is examined and only the exact text "true" enables sync. Either
		// that stored flag or the system property captured in localSyncRun is enough to return
		// true.
		boolean syncRunning = false;
		String FIELD_VALUE = "value";
		QFilter[] filters = {new QFilter("key", "=", "workflow.runtime.sync")};
		Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE, filters);
		if (config != null && !config.isEmpty()) {
			syncRunning = "true".equals(config.entrySet().iterator().next().getValue().getString(FIELD_VALUE));
		}
		return syncRunning || localSyncRun;
	}

    
    public static String subStringForMax(String value, int max) {
        // Null and short values come back unchanged; longer ones are cut, e.g. "abcdef" with max 4
        // gives "abcd".
        if (value != null && value.length() > max) {
        	return value.substring(0, max);
        }
        return value;
    }
    
    
    public static ILocaleString subILocaleString(ILocaleString value, int max) {
        
        // Every language value is truncated in place through subStringForMax and the same object
        // is returned, not a copy; a null or empty value is returned as is.
        if (value != null && !value.isEmpty()) {
            for (Map.Entry<String, String> entry: value.entrySet()) {
                String val = entry.getValue();
                
                value.put(entry.getKey(), subStringForMax(val, max));
            }
        }
        
        return value;
    }

    /**
     * 是否存在
     * @param arr
     * @param value 比较值
     * @return boolean
     */
    public static boolean exist(String[] arr, String value) {
        // Compares with equals and skips null entries, so a null value never matches; arr itself
        // must not be null.
        for (String tmp : arr) {
            if ((tmp != null) && tmp.equals(value)) {
                return true;
            }
        }

        return false;
    }

	public static boolean isTestingPlan() {
		return false;
	}

    /**
     * 为空判断
     *
     * @param value
     * @return boolean
     */
    public static boolean isEmpty(ILocaleString value) {
        // A locale string counts as empty when it is null, has no keys, or every language value is
        // blank after trimming; a single non-blank value in any language makes it non-empty.
        if ((value == null) || value.keySet().isEmpty()) {
            return true;
        } else {
            for (String key : value.keySet()) {
                if (isNotEmpty(value.get(key))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 不为空判断
     *
     * @param value
     * @return boolean
     */
    public static boolean isNotEmpty(ILocaleString value) {
        return !isEmpty(value);
    }

    /**
     * 为空判断(去除两端空字符产后是否为空)
     *
     * @param value
     * @return boolean
     */
    public static boolean isEmpty(String value) {
        // Whitespace-only text counts as empty, e.g. "   " gives true, as does null.
        return ((value == null) || (value.trim().length() <= 0));
    }

    /**
     * 不为空判断(去除两端空字符产后是否为空)
     *
     * @param value
     * @return boolean
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * 是否空对象
     * @param obj
     * @return boolean
     */
    public static boolean isNullObject(Object obj) {
        return obj == null;
    }

    /**
     * 是否空值判断
     * @param value
     * @return isEmpty
     */
    public static boolean isEmptyString(Object value) {
        // Only strings, numbers, characters, booleans and string builders are judged by their
        // text; any other non-null object, such as a map or list, is treated as non-empty without
        // inspecting it.
        if (value == null) {
            return true;
        } else if ((value instanceof String) || (value instanceof Number) || (value instanceof Character) ||
                (value instanceof Boolean) || (value instanceof StringBuffer) || (value instanceof StringBuilder)) {
            return isEmpty(value.toString());
        }

        //其他类型对象
        return false;
    }

    public static boolean isNotEmptyString(Object value) {
        if (value == null) {
            return false;
        }

        // Unlike isEmptyString, every non-null object is judged by its toString text here, so an
        // object of any type whose text is blank counts as empty.
        return isNotEmpty(value.toString());
    }

    /**
     * 获取日志跟踪方式，默认为WORKFLOW
     * @return String
     */
    public static String getTraceType(String defaultVal) {
        // A null defaultVal becomes "WORKFLOW"; a trace type set on the current WfTraceType takes
        // precedence over either default.
        defaultVal = ((defaultVal != null) ? defaultVal : "WORKFLOW");

        return (((WfTraceType.get() == null) || (WfTraceType.get().getTraceType() == null)) ? defaultVal
                                                                                           : WfTraceType.get()
                                                                                                        .getTraceType());
    }

    /**
     * 生成上下文记录
     * @param context
     * @return Map&lt;String, Object&gt;
     */
    public static Map<String, Object> dumpRequestContext(RequestContext context) {
        // Captures only the context fields that restoreRequestContext replays; the key names
        // written here must match the ones read there. The unitTest entry comes from the current
        // trace rather than from the context.
        Map<String, Object> requestContext = new HashMap<String, Object>();
        requestContext.put(USERID, context.getUserId());
        requestContext.put("userName", context.getUserName());
        requestContext.put(ORGID, context.getOrgId());
        requestContext.put("clientUrl", context.getClientUrl());
        requestContext.put("unitTest", WfTraceType.getOrCreate().isTesting());
        requestContext.put("clientFullContextPath", context.getClientFullContextPath());
        requestContext.put(CLIENT, context.getClient());

        return requestContext;
    }
    
    private static void restoreRequestContext(RequestContext context, Map<String, Object> requestContext) {

        // Values are cast back to String, so the map must hold user id, name, URL, path and client
        // as strings.
        context.setUserId((String) requestContext.get(USERID));
        context.setUserName((String) requestContext.get("userName"));
        // The org id may arrive as a number or as text after a JSON round trip; a missing entry or
        // the text "null" leaves the org unset instead of failing in parseLong.
        if (requestContext.get(ORGID) != null && !requestContext.get(ORGID).equals("null")) {
            context.setOrgId(Long.parseLong(String.valueOf(requestContext.get(ORGID))));
        }
        context.setClientUrl((String) requestContext.get("clientUrl"));
        // The login IP is not taken from the map; it is set to this server's address from
        // getServerHost.
        context.setLoginIP(getServerHost());
        context.setClientFullContextPath((String) requestContext.get("clientFullContextPath"));
        context.setClient((String) requestContext.get(CLIENT));
        // The testing flag is copied to the current trace only when the map carries it, so maps
        // written without it leave the trace unchanged.
        Object unitTest = requestContext.get("unitTest");
        if (unitTest != null) {
            WfTraceType.getOrCreate().setTesting((Boolean) unitTest);
        }
    	
    }


    /**
     * 根据任务配置恢复计时器对应的上下文环境
     * @param wfJob 任务
     */
    public static void restoreRequestContext(JobEntity wfJob) {
        // Delegates with the job's handler configuration, which must be a JSON map carrying the
        // "_requestContext_" entry.
        restoreRequestContext(wfJob.getJobHandlerConfiguration());
    }
    
    /**
     * 根据任务配置恢复计时器对应的上下文环境
     * @param configuration 任务配置
     */
    public static void restoreRequestContext(String configuration) {
        // In synchronous mode the job runs on the caller's thread, so the caller's context is kept
        // and nothing is replayed.
        if (isSyncRun()) { //同步执行时不恢复上下文
            return;
        }
        
        Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);

        // The stored context map sits under "_requestContext_" in the configuration JSON and is
        // handed to the private restore.
        Map<String, Object> context = (Map<String, Object>) payload.get("_requestContext_");
        // These five identifiers are read before RequestContext.create() replaces the current
        // context, then copied onto the new one, so the job keeps the current tenant, account,
        // trace and session while user, org and client come from the stored map.
        String traceId = RequestContext.get().getTraceId();
        String tenantId = RequestContext.get().getTenantId();
        String tenantCode = RequestContext.get().getTenantCode();
        String accountId = RequestContext.get().getAccountId();
        String globalSessionId = RequestContext.get().getGlobalSessionId();
		RequestContext rc = RequestContext.create(); // 重新生成一个空的上下文对象，以免上个环节的上下文对象在本环节未设置的参数值沿用上一个环节；
        restoreRequestContext(rc, context);
        rc.setAccountId(accountId);
        rc.setTraceId(traceId);
        rc.setTenantCode(tenantCode);
        rc.setTenantId(tenantId);
        rc.setGlobalSessionId(globalSessionId);
    }
    
    /**
     * 根据任务配置恢复上下文环境，并以指定用户作为上下文用户
     * @param configuration 任务配置
     * @param userId 用户ID
     */
    public static void restoreRequestContext(String configuration, String userId) {
        if (isSyncRun()) { //同步执行时不恢复上下文
            return;
        }
        
        Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);

        // The configuration must contain the "_requestContext_" map, since the given user id is
        // written straight into it.
        Map<String, Object> context = (Map<String, Object>) payload.get("_requestContext_");
        
        //替换上下文用户ID为指定用户ID
        context.put(USERID, userId);
        
        // As in the single-argument restore, these are read before create() and copied onto the
        // new context so tenant, account, trace and session carry over.
        String traceId = RequestContext.get().getTraceId();
        String tenantId = RequestContext.get().getTenantId();
        String tenantCode = RequestContext.get().getTenantCode();
        String accountId = RequestContext.get().getAccountId();
        String globalSessionId = RequestContext.get().getGlobalSessionId();
		RequestContext rc = RequestContext.create(); // 重新生成一个空的上下文对象，以免上个环节的上下文对象在本环节未设置的参数值沿用上一个环节；
        restoreRequestContext(rc, context);
        rc.setAccountId(accountId);
        rc.setTraceId(traceId);
        rc.setTenantCode(tenantCode);
        rc.setTenantId(tenantId);
        rc.setGlobalSessionId(globalSessionId);
    }

    /**
     * 从map中弹出对象值
     * @param payload
     * @param property
     * @return Object
     */
    public static Object pop(Map<String, Object> payload, String property) {
        // Removes the entry, so a second pop of the same property returns null; a null map also
        // yields null.
        if (payload != null) {
            return payload.remove(property);
        }

        return null;
    }

    /**
     * 获取异常堆栈
     * @param exception 异常
     * @return
     */
    public static String getExceptionStacktrace(Throwable exception) {
        // A null throwable yields a fixed marker text rather than null, so the result can always
        // be logged.
        if (exception == null) {
            return "exception is null!!!!";
        }

        // License verification and license-limit errors, matched by error code ignoring case, are
        // reported by message only; every other exception yields its full stack trace text.
        // checkLicense raises the first of these.
        if ((exception instanceof WFEngineException) && (((WFEngineException) exception).getErrorCode() != null) &&
                (WFErrorCode.licenseVerifyException().getCode()
                            .equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode()) ||
                WFErrorCode.licenseExceedLimitException().getCode()
                                  .equalsIgnoreCase(((WFEngineException) exception).getErrorCode().getCode()))) {
            return exception.getMessage();
        } else {
            return ExceptionUtils.getStackTrace(exception);
        }
    }

    public static String getLocaleValue(ILocaleString val) {
        // A null value gives "" rather than null; a blank current-language text falls back to the
        // "GLang" item, which may itself be null.
        if (val == null) {
            return "";
        } else {
            String localValue = val.getLocaleValue();
            if (WfUtils.isEmpty(localValue)) {
                localValue = val.getItem("GLang");
            }

            return localValue;
        }
    }

    /**
     * 根据类名，获取流程动态业务对象的对象类型
     * @return String
     */
    public static String getDynObjectTypeName(String className) {
    	// Drops the last ten characters of the class name, lowercases the rest and prefixes "wf_";
    	// a name shorter than ten characters makes substring throw.
    	return "wf_"+ className.substring(0, className.length() - 10).toLowerCase();
    }


    /**
     * 根据用户ID获取用户
     * @param userId
     * @return User
     */
    public static User findUserById(long userId) {
        try {
            // Loads only id, name, number, picture and open-id fields through the cache; any
            // failure is logged and a UserInfo wrapping null is returned, so this method never
            // returns null.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache((Long)userId, BOS_USER, new StringBuilder().append("id,name,"+NUMBER+",picturefield,").append("useropenid").toString());

            return new UserInfo(user);
        } catch (Exception e) {
            logger.error(getExceptionStacktrace(e));
        }

        return new UserInfo(null);
    }

    /**
     * 获取用户们的名称，支持多语言
     *
     * @param userIds
     * @return ILocaleString
     */
    public static ILocaleString getILocaleUsersName(List<Long> userIds) {
        // The result is never null; null or empty ids give an empty LocaleString.
        ILocaleString userName = new LocaleString();

        if ((userIds == null) || userIds.isEmpty()) {
            return userName;
        }

        Lang[] languages = WfUtils.getSupportLangs();

        for (Long uid : userIds) {
            // Users whose name cannot be resolved are logged and skipped rather than leaving a gap
            // in the list.
            ILocaleString uName = findUserName(uid);

            if (uName == null) {
                logger.info("unfinduser:" + uid);
                continue;
            }

            // For each of zh_CN, zh_TW and en_US the user's name in that language is used, falling
            // back to the "GLang" value, and appended after a comma; ids [1, 2] with names A and B
            // give "A,B" in every language.
            for (Lang language : languages) {
                String lang = language.toString();
                String name = (isEmpty(uName.getItem(lang))) ? uName.get("GLang")
                                                                      : uName.getItem(lang);

                if (isEmpty(userName.getItem(lang))) {
                    userName.setItem(lang, name);
                } else {
                    userName.setItem(lang, String.format("%s,%s", userName.getItem(lang), name));
                }
            }
        }

        return userName;
    }

    /**
     * 获取用户名称,例如 用户1,用户2
     * @param userIds
     * @return String
     */
    public static String getUsersName(List<Long> userIds) {
        // Each found name is prefixed with a comma in the current language and the leading comma
        // is cut at the end, e.g. names A and B give "A,B"; unknown users are skipped and no match
        // yields "".
        StringBuilder usb = new StringBuilder();

        ILocaleString userName = null;

        for (Long uid : userIds) {
            userName = findUserName(uid);

            if (null != userName) {
                usb.append(",").append(userName.getLocaleValue());
            }
        }

        if (usb.length() > 0) {
            return usb.substring(1);
        }

        return "";
    }

    /**
     * 根据用户ID获取用户名
     * @param userId
     * @return ILocaleString
     */
    public static ILocaleString findUserName(Long userId) {
       	ILocaleString userName = null;
        
        // isNotEmpty(Long) also rejects 0, so null and zero ids return null without any lookup.
        if ((userId != null) && isNotEmpty(userId)) {
            // Id -1 is answered with the localized automatic-approval name from
            // getAutoApproverName, without a user lookup.
            if (userId.equals(-1L)) {
                return getAutoApproverName();
            }

            try {
            	logger.info("WfUtils.findUserName_userId:" + userId);
            	// A cached name is returned directly; on a miss the user is loaded, its name is
            	// built per language and cached, so later calls skip both the load and the
            	// duplicate-name query.
            	ILocaleString ls = WfCacheHelper.getUserName(String.valueOf(userId));
            	logger.info("WfUtils.findUserName_userNameFromCache:" + ls);
            	if (ls != null) {
            		return ls;
            	}
            	
            	ILocaleString userNameTemp = null;
                User user = findUserById(userId);
                if ((user != null) && ((userNameTemp = user.getName()) != null)) {
                	Object number = null;
                    String name = userNameTemp.getLocaleValue(); 
                    logger.info("WfUtils.findUserName_userNameTemp:" + userNameTemp);
                    // When isUserNameRepeat finds another user with the same current-language
                    // name, the work number is appended to each language value, e.g. "A" becomes
                    // "A(1001)"; values that already contain the number stay as they are.
                    if((name != null) && isNotEmpty(name)) {
                    	// 用户姓名重复时展示成【张三(工号)】
                    	if(WfUtils.isUserNameRepeat(name,userId)) {
                    		number = user.getNumber();
                    	}

                    }

                    // 按用户名称的各语言构建
                    userName = new LocaleString();
                    // Blank language values are left out of the result.
                    Set<String> userKeySet = userNameTemp.keySet();
                	if(null != userKeySet && !userKeySet.isEmpty()) {
                		String value = null;
                		for (String key : userKeySet) {
                			value = userNameTemp.get(key);
                			if(value != null && isNotEmpty(value) ) {
                				if(isNotEmptyString(number) && number != null && !value.contains(number.toString()))  {
                					userName.put(key, String.format("%s(%s)", value, number));
                				}else {
                					userName.put(key, String.format("%s", value));
                				}
                				
                        		
                        	}
                		}
                	}
                	// Only users with a name reach this point, so missing users are not cached and
                	// the method returns null for them.
                	WfCacheHelper.putUserName(String.valueOf(userId), userName);
                	logger.info("WfUtils.findUserName_userName:" + userName);
                }
            } catch (Exception e) {
                // Errors are logged and swallowed; the method then returns whatever was built so
                // far, which is null when the failure came before the result map was created.
                logger.error(getExceptionStacktrace(e));
            }
        }
                 

        return userName;
    }

    /**
     * 根据用户ID获取用户名，只取中文简体用户名
     * @param userId
     * @return String
     */
    public static String findUserNameForSimplifiedCHINESE(Long userId) {
    	String userName = null;
        
        // Returns only the zh_CN text; null or zero ids, a missing user or a missing name give
        // null, and id -1 gives the localized automatic-approval text.
        if (isNotEmpty(userId)) {
            if (userId.equals(-1L)) {
            	return ResManager.loadKDString("自动审核","WfUtils_5", "bos-wf-engine", new Object[0]);
            }

            try {
                User user = findUserById(userId);
                if (null == user) {
                	return userName;
                }
                ILocaleString userNameLocal = user.getName();
                if (null == userNameLocal) {
                	return userName;
                }
                return userNameLocal.getLocaleValue_zh_CN();
            } catch (Exception e) {
                logger.error(getExceptionStacktrace(e));
            }
        }

        return userName;
    }

    /**
     * 检测当前环境中是否存在同名
     * @param userName,userId
     * @return booleam,true=重复
     */
    public static boolean isUserNameRepeat(String userName, Long userId) {
    	// Gated by a configuration switch: when it is off no query runs and names never count as
    	// duplicates.
    	boolean enableUserNameRepeatFormat = WfConfigurationUtil.isEnableUserNameRepeatFormat();
    	if(enableUserNameRepeatFormat) {
    		//与用户id不同的且用户名相同的数据存在则判断当前用户名重复
    		QFilter[] qFilters = {new QFilter("name", "=", userName), new QFilter("id","!=",userId)};
    		ORM orm = ORM.create();
            orm.hint().setLang(RequestContext.get().getLang());
            DynamicObject userRepeat = orm.queryOne(BOS_USER, "id", qFilters);
    		return  null != userRepeat ? true : false ;
    	}else {
    		return false;
    	}
    	
    }
    
    /**
     * 检测当前环境中是否存在同名,若存在，则格式化合并用户名
     * @param userName,userId
     * @return String
     */
    public static String getUserNameForFinal(Long userId, String userName, String userNumber) {
    	String userNameForFinal = null;
    	// Returns "" when the id is null or zero or the name is blank; the number is appended in
    	// parentheses only when it is present and isUserNameRepeat reports another user with the
    	// same name, e.g. ("A", "1001") gives "A(1001)".
    	if(isNotEmpty(userId) && isNotEmpty(userName)) {
    		if(isNotEmpty(userNumber)) {
    			// 用户姓名重复时展示成【张三(工号)】
            	if(WfUtils.isUserNameRepeat(userName,userId)) {
            		userNameForFinal = userName + "(" +userNumber+")";
            	} else {
            		userNameForFinal = userName;
            	}
    		} else {
    			userNameForFinal = userName;
    		}
    	} else {
    		return "";
    	}
    	return userNameForFinal;
    }

    /**
     * 替换字符串
     *
     * @param src
     * @param val
     * @param newVal
     * @return void
     */
    public static void replaceLocaleString(ILocaleString src, ILocaleString val, String newVal) {
        // Does nothing when either locale string is empty or newVal is null; languages where the
        // source or target text is blank keep their text.
        if (isEmpty(src) || isEmpty(val) || (newVal == null)) {
            return;
        }

        String srcValForReplace = null;
        String tgtValForReplace = null;
        for (String key : src.keySet()) {
            String srcVal = src.get(key);
            String tgtVal = val.get(key);

            if (isNotEmpty(srcVal) && isNotEmpty(tgtVal)) {
            	// 去掉括号后再构建正则表达式，避免“()”的影响
            	srcValForReplace = srcVal.replaceAll("\\(","").replaceAll("\\)", "");
            	tgtValForReplace = tgtVal.replaceAll("\\(","").replaceAll("\\)", "");
            	// The pattern also consumes one following comma: source "A,B,C", target "B" and
            	// newVal "" give "A,C"; source "A,B" gives "A," and the trailing comma is then cut
            	// to leave "A".
            	String nv = srcValForReplace.replaceAll(String.format("%s,?", tgtValForReplace), newVal);
                // 去掉末尾多余的逗号（，或,）
                nv = (nv.endsWith("，") || nv.endsWith(",")) ? nv.substring(0, nv.length() - 1) : nv;
                src.put(key, nv);
            }
        }
    }

    /**
     * 替换本地字符串，即用新的本地字符串对象替换掉指定的原字符串
     * @param src
     * @param val
     * @param newVal
     */
    public static void replaceLocaleString(ILocaleString src, ILocaleString val, ILocaleString newVal) {
        // Does nothing when any of the three is empty; a language missing from val or newVal keeps
        // its source text.
        if (isEmpty(src) || isEmpty(val) || isEmpty(newVal)) {
            return;
        }

        for (String key : src.keySet()) {
            String value = src.get(key);

            if ((value != null) && (val.get(key) != null) && (newVal.get(key) != null)) {
                // Replaces every literal occurrence of the target text in that language.
                src.put(key, value.replace(val.get(key), newVal.get(key)));
            }
        }
    }

    /**
     * 替换第一个字符串中指定字符串
     *
     * @param src
     * @param val
     * @param newVal
     * @return void
     */
    public static void replaceFirstLocaleString(ILocaleString src, ILocaleString val, ILocaleString newVal) {
        if (isEmpty(src) || isEmpty(val) || isEmpty(newVal)) {
            return;
        }

        for (String key : src.keySet()) {
            String value = src.get(key);

            if ((value != null) && (val.get(key) != null) && (newVal.get(key) != null)) {
                // replaceFirst treats the target as a regular expression and newVal as a
                // replacement pattern, unlike the literal replace in replaceLocaleString, and
                // changes only the first match per language.
                src.put(key, value.replaceFirst(val.get(key), newVal.get(key)));
            }
        }
    }

    /**
     * 删除指定字符串
     *
     * @param src
     * @param val
     * @return void
     */
    public static void removeLocaleString(ILocaleString src, ILocaleString val) {
        if (isEmpty(src) || isEmpty(val)) {
            return;
        }

        for (String key : src.keySet()) {
            String value = src.get(key);

            if ((value != null) && (val.get(key) != null)) {
                // Removes every literal occurrence, then at most one trailing comma of either
                // width, e.g. "A,B" minus "B" gives "A".
                String sn = value.replace(val.get(key), "");
                sn = ((sn.endsWith("，") || sn.endsWith(",")) ? sn.substring(0, sn.length() - 1) : sn);
                src.put(key, sn);
            }
        }
    }

    public static Long getCurrentUser() {
        // Parses the context user id, so a missing or non-numeric id makes Long.valueOf throw.
        return Long.valueOf(RequestContext.get().getUserId());
    }

    public static boolean isEmpty(Long val) {
        // Zero counts as empty, matching ids that were never set.
        return ((val == null) || (val.longValue() == 0L));
    }

    public static boolean isNotEmpty(Long val) {
        return !isEmpty(val);
    }
    
    /**
     * 统一id返回,兼容接口返回空值得问题
     * @param id
     * @return
     */
    public static Long normalizeId(long id) {
    	// Zero maps to null so callers can treat a 0 id and a missing id alike.
    	if (id == 0) {
    		return null;
    	}
    	return id;
    }

    /** 
     * 统一id返回,兼容接口返回空值得问题
     * @param id
     * @return
     */
    public static Long normalizeId(Long id) {
    	if (id == null || id == 0L) {
    		return null;
    	}
    	return id;
    }

    /** 
     * 统一id返回,兼容接口返回空值得问题
     * @param val
     * @return
     */
    public static Long normalizeId(String val) {
    	if (isNotEmpty(val)) {
    		// Blank text gives null and "0" gives null; non-numeric text throws
    		// NumberFormatException from parseLong.
    		return Long.parseLong(val) == 0 ? null : Long.valueOf(val);
    	} else {
    		return null;
    	}
    }
    
    /**
     * 任务ID转为字符串
     *
     * @param taskid
     * @return String
     */
    public static String idToString(Long taskid) {
        if (taskid == null) {
            return null;
        }

        return String.valueOf(taskid);
    }

    /**
     * 统一id返回,兼容接口返回空值得问题
     * @param obj
     * @return
     */
    public static Object normalizeId(Object obj) {
    	if (obj == null) {
    		return null;
    	}
    	// Only Integer, Long and String are normalized, with zero becoming null; any other type,
    	// such as a Short zero, is returned unchanged.
    	if (obj instanceof Integer) {
    		return ((Integer)obj).intValue() == 0 ? null : obj;
    	}
    	if (obj instanceof Long) {
    		return normalizeId((Long)obj);
    	}
    	if (obj instanceof String) {
    		return normalizeId((String)obj);
    	}
    	return obj;
    }
    
    /**
     * 判断对象是否为null 有前置条件要求时使用
     * @param arg
     * @return T
     * @exception KDException
     */
    public static <T> T requireNonNull(T arg) {
        // Throws a KDException with the illegal-argument workflow code and a localized message
        // instead of a NullPointerException; otherwise returns arg so the check can be used
        // inline.
        if (arg == null) {
            throw new KDException(WFErrorCode.illegAlargumentException(),
                    ResManager.loadKDString("空指针", "WfUtils_2", "bos-wf-engine", new Object[0]));
        }

        return arg;
    }

    /**
     * 创建算法常量
     *
     * @param className
     * @return String
     */
    public static String createAlgoKey(String className) {
        // Frame 0 is getStackTrace and frame 1 this method, so frame 2 is the caller: a call from
        // method load with className "Foo" yields "bos.wf.Foo.load". Calling through another
        // helper puts that helper's name in the key.
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

        return new StringBuffer().append("bos.wf.").append(className).append(".").append(methodName).toString();
    }

    /**
     * 获取业务实体
     *
     * @param businessKey
     * @param entityNumber
     * @return DynamicObject
     */
    public static DynamicObject findBusinessObject(String businessKey,
        String entityNumber) {
    	// Passing null fields enables the per-command cache and the entry limit in the overload
    	// below.
    	return findBusinessObject(businessKey,entityNumber,null);
    }
    
    /**
     * 获取业务实体
     * @param businessKey
     * @param entityNumber
     * @param fields
     * @return
     */
    public static DynamicObject findBusinessObject(String businessKey,
            String entityNumber, String fields) {
        // A blank business key returns null without touching metadata or cache.
        if (isEmpty(businessKey)) {
            return null;
        }
        
        try {
        	// Inside a command, full loads are cached per command under
        	// "findbizobj_<entity>.<key>", so repeated lookups in one command return the same
        	// object; loads with an explicit field list bypass the cache because they hold only
        	// part of the bill.
        	CommandContext commandContext = Context.getCommandContext();
        	
            String cacheKey = String.format("findbizobj_%s.%s", entityNumber, businessKey);
            if (commandContext != null && fields == null) {
            	DynamicObject obj = (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
            	if (obj != null) {
            		return obj;
            	}
            }

        	MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            DynamicObject dynObj = null;
            int limit = WfConfigurationUtil.getMaxEntryCount(entityNumber);
            // The key text is converted to Long when the primary key is a long property and passed
            // as text otherwise. An explicit field list loads only those fields; otherwise a
            // getMaxEntryCount value of -1 loads the whole bill and any other value is passed as
            // the limit.
            if (entity.getPrimaryKey() instanceof LongProp) {
            	if (fields != null) {
            		dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber, fields);
            	} else if(limit == -1){
            		dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entityNumber);
            	} else{
            		dynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), entity, -1, limit);
            	}
            } else {
            	if (fields != null) {
            		dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber, fields);
            	} else if(limit == -1){
            		dynObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            	}else {
            		dynObj =  BusinessDataServiceHelper.loadSingle(businessKey, entity, -1, limit);
            	}
            }

            // A null load result is cached as well, but the cache read treats null as a miss, so
            // such bills are loaded again on the next call.
            if (commandContext != null && fields == null) {
            	commandContext.getCachedDynamicObj().put(cacheKey, dynObj);
            }
            
            return dynObj;
        } catch (Exception e) {
        	// Any failure, such as a deleted bill or a key that does not parse, is logged at info
        	// level and returns null.
        	logger.info(String.format("单据[%s]可能已被删除,错误原因[%s]", businessKey,e.getMessage()));
            return null;
        }
    }
    
    /**
     * 获取单据号，即流程关联单据的指定字段值，如果没有指定字段返回单据编号
     * @param entityNumber
     * @param businessKey
     * @return String
     */
    public static String getBizTraceNo(String entityNumber, String businessKey) {
        String bizTraceNo = null;
        
        //查询字段
        QFilter[] filters = new QFilter[] {new QFilter("entityNumber", "=", entityNumber)};
        // The per-entity "biztraceno" setting in wf_billsubjectmodel is an expression, evaluated
        // by contentParser against the loaded bill and its business-model scope.
        DynamicObject result = QueryServiceHelper.queryOne("wf_billsubjectmodel", "biztraceno", filters);
        
        if (result != null) {
            bizTraceNo = result.getString("biztraceno");
            
            //提取单据值
            if (isNotEmpty(bizTraceNo)) {
                DynamicObject dynamicObject = findBusinessObject(businessKey, entityNumber);                
                BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);                
                bizTraceNo = ExpressionCalculatorUtil.contentParser(bizTraceNo, dynamicObject, bizScope, false);
            }
        }
        
        //兜底处理
        if (isEmpty(bizTraceNo)) {
            return TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey);
        } else {
            return WfUtils.subStringForMax(bizTraceNo, 255);
        }
    }
    
    /**
     * 判定业务实体是否存在
     *
     * @param businessKey
     * @param entityNumber
     * @return boolean
     */
    public static boolean exist(String entityNumber, Object businessKey) {
        // Returns false for a null key or a blank entity number, and also when metadata loading or
        // key conversion fails.
        if ((businessKey == null) || isEmpty(entityNumber)) {
            return false;
        }
        
        try {
        	MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
        	// For long primary keys any key type is converted through its text, e.g. "123" becomes
        	// 123L; other keys are passed unchanged.
        	if (entity.getPrimaryKey() instanceof LongProp) {
        		if (businessKey instanceof Long) {
        			return QueryServiceHelper.exists(entityNumber, (Long)businessKey);
        		} else {
        			return QueryServiceHelper.exists(entityNumber, Long.valueOf(Long.parseLong(String.valueOf(businessKey))));
        		}
        			
               
            } else {
                
                return QueryServiceHelper.exists(entityNumber, businessKey);
            }
        	
        } catch (Exception e) {
        	logger.info(String.format("单据[%s]可能已被删除,错误原因[%s]", businessKey,e.getMessage()));
        	return false;
        }
    }

    /**
     * 获取当前节点对应的服务器IP
     * @return
     */
    public static String getServerHost() {
        // Returns the cached address once an earlier call found one.
        if (isNotEmpty(curNodeIp)) {
            return curNodeIp;
        }

        Enumeration allNetInterfaces = null;
        try {
            // If the interfaces cannot be listed, the address from getTargetAddRess is returned
            // and nothing is cached.
            allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return getTargetAddRess();
        }
         
        InetAddress ip = null;
        NetworkInterface netInterface = null;
        boolean hasGet = false;
        String ipStr = null;
        // Takes the first IPv4 address that differs from the getTargetAddRess address and caches
        // it. If none differs, the last IPv4 address seen is returned without caching, or null
        // when there is none.
        while (allNetInterfaces.hasMoreElements()) {
            netInterface = (NetworkInterface) allNetInterfaces.nextElement();
             
            Enumeration addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                ip = (InetAddress) addresses.nextElement();
                if (ip instanceof Inet4Address) {
                    ipStr = ip.getHostAddress();
                    if ((null != ipStr) && !ipStr.equals(getTargetAddRess())) {                                         
                        curNodeIp = ipStr;
                        hasGet = true;
                        break;
                    }
                }
            }
            if(hasGet) {
            	return ipStr;
            }
        }
        return ipStr;
    }

    private final static String[] ids = new String[]{"127", "0", "0", "1"};

    private static String getTargetAddRess() {
        return StringUtils.join(ids, '.');
    }

    public static Long[] stringListToLongArray(Collection<String> otherSrcBills) {
        // Null or empty input gives an empty array; each string must parse as a long or
        // NumberFormatException is thrown.
        if ((otherSrcBills == null) || otherSrcBills.isEmpty()) {
            return new Long[0];
        }

        Long[] ret = new Long[otherSrcBills.size()];
        int i = 0;

        for (String st : otherSrcBills) {
            ret[i] = Long.parseLong(st);
            i++;
        }

        return ret;
    }

    public static Collection<Long> stringToCollection(String val, String split) {
        List<Long> list = new ArrayList<Long>();

        // Blank parts are skipped and the rest parsed, e.g. "1,,2" with "," gives [1, 2];
        // non-numeric parts throw. A blank val gives an empty list.
        if (isNotEmpty(val)) {
            String[] arr = StringUtils.split(val, split);

            for (String t : arr) {
                if (isNotEmpty(t)) {
                    list.add(Long.valueOf(t));
                }
            }
        }

        return list;
    }

    public static String listToString(Collection<?> userIds, String split) {
        StringBuilder sb = new StringBuilder();

        // Appends each item and separator, then removes exactly one trailing character, so a
        // one-character separator gives "1,2,3" for [1, 2, 3]; null or empty input gives "".
        if ((userIds != null) && !userIds.isEmpty()) {
            for (Object obj : userIds) {
                sb.append(String.valueOf(obj)).append(split);
            }
        }

        if (sb.length() > 0) {
            return sb.toString().substring(0, sb.length() - 1);
        }

        return sb.toString();
    }

    public static String listToStringWithQuotes(Collection<?> keys, String split) {
        StringBuilder sb = new StringBuilder();

        if ((keys != null) && !keys.isEmpty()) {
            for (Object obj : keys) {
                // Each value is wrapped in single quotes as written, e.g. [a, b] with "," gives
                // "'a','b'"; like listToString only one trailing character is removed.
                sb.append("'").append(String.valueOf(obj)).append("'").append(split);
            }
        }

        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }

        return sb.toString();
    }

    public static String strAppend(String pref, String split, String... args) {
        // pref is followed directly by the first arg, each arg gets the separator and the last
        // character is removed: "a", ",", "b", "c" give "ab,c". With no args the last character of
        // pref itself is removed.
        StringBuilder sb = new StringBuilder(pref);

        if ((args != null) && (args.length > 0)) {
            for (String arg : args) {
                sb.append(arg).append(split);
            }
        }

        return sb.substring(0, sb.length() - 1);
    }


    /**
     * 解析决策选项
     * @param auditTask
     * @return
     */
    public static DecisionOption getDefaultDecision(AuditTask auditTask) {
        if ((auditTask == null) || (auditTask.getDecisionOptions() == null)) {
            return null;
        }

        // Returns the first option marked as default, or null when none is.
        for (DecisionOption decision : auditTask.getDecisionOptions()) {
            if (decision.isDefaultDecision()) {
                return decision;
            }
        }

        return null;
    }

    /**
     * 根据编码查找决策选项
     * @param auditTask
     * @param autoDecisionWhenMatch
     * @return
     */
    public static DecisionOption getDecisionOption(AuditTask auditTask, String autoDecisionWhenMatch) {
        if ((auditTask == null) || (auditTask.getDecisionOptions() == null)) {
            return null;
        }

        // Option numbers are matched ignoring case and the first match wins; null when nothing
        // matches.
        for (DecisionOption option : auditTask.getDecisionOptions()) {
            if (option.getNumber().equalsIgnoreCase(autoDecisionWhenMatch)) {
                return option;
            }
        }

        return null;
    }

    /**
     * 获取操作名称
     * @param entityNumber
     * @param value
     * @return String
     */
    public static String getOperationName(String entityNumber, String value) {
        // Returns "" for blank inputs and null when the operation or its name map is missing;
        // otherwise the name in the current request language. Metadata errors are logged and
        // treated as missing.
        if (isEmpty(value) || isEmpty(entityNumber)) {
            return "";
        }

        Map<String, Object> map = null;
        try {
            map = EntityMetadataCache.getDataEntityOperate(entityNumber, value);
        } catch (Exception e) {
            logger.error(getExceptionStacktrace(e));
        }
        if ((map != null) && (map.get("name") != null)) {
            return ((Map<String, String>) map.get("name")).get(RequestContext.get().getLang().name());
        } else {
            return null;
        }
    }
    
    /**
     * 获取操作名称，多语言处理
     * @param entityNumber
     * @param operation
     * @return ILocaleString
     */
    public static ILocaleString getOperationLocaleName(String entityNumber, String operation) {
    	ILocaleString localName = new LocaleString();
        // Picks the zh_CN, zh_TW and en_US entries of the operation's name map; without names an
        // empty LocaleString is returned. Unlike getOperationName, metadata errors propagate to
        // the caller.
        Map<String, Object> opInfo = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
        if (opInfo != null && !opInfo.isEmpty()) {
        	Map<String, String> name = (Map<String, String>)opInfo.get("name");
        	if (name != null && !name.isEmpty()) {
        		localName = getMultiLangValue(name.get(Locale.SIMPLIFIED_CHINESE.toString()),
        				name.get(Locale.TRADITIONAL_CHINESE.toString()), name.get(Locale.US.toString()));
        	}
        	
        }
        return localName;
    }

    public static void checkLicense() {
        // Throws a WFEngineException with the license-verification code when the "CP_WFS" group is
        // not licensed; getExceptionStacktrace later reports such errors by message only.
        LicenseCheckResult ret = LicenseServiceHelper.checkPerformGroup("CP_WFS");

        if (!ret.getHasLicense()) {
        	throw new WFEngineException(WFErrorCode.licenseVerifyException(), null);
        }
    }

    public static void addLog(String entityNumber, String opName, String opDescription) {
        // Builds an application log entry for the workflow app from the current request context;
        // any failure, including a non-numeric user id, is logged and swallowed so logging never
        // interrupts the caller.
        try {
            AppLogInfo info = new AppLogInfo();
            info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            info.setBizAppID(APPIDFORWF);
            info.setBizObjID(entityNumber);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(now());
            info.setClientType(RequestContext.get().getClient());

            // When running under a job, detected by job info on the trace, the client IP is
            // written as DESENSITIZED_IP; otherwise the login IP of the request is recorded.
            String clientIP = ((WfTraceType.get() != null) && (WfTraceType.get().getJobInfo() != null)) ? DESENSITIZED_IP
                                                                                                        : RequestContext.get()
                                                                                                                        .getLoginIP();
            info.setClientIP(clientIP);

            info.setOpName(opName);

            info.setOpDescription(opDescription);

            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 获取业务实体的应用ID
     *
     * @param entitynumber
     * @return String
     */
    public static String getAppIdForEntity(String entitynumber) {
        // Reads the app id from the cached form configuration of the entity.
        return FormMetadataCache.getFormConfig(entitynumber).getAppId();
    }
    
    /**
     * 根据表单编号获取应用ID
     * @return
     */
    public static String getApplicationIdByBillId(String entraBillId) {
    	// Returns "" when no application is found for the form id.
    	String applicationId = "";
    	DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(entraBillId);
    	if (dynamicObject != null) {
    		applicationId = (String) dynamicObject.get("id");
    	}
    	return applicationId;
    }
    

    public static String checkPath(String path) {
        // Replaces every "../" with "#", e.g. "a/../b" becomes "a/#b".
        return path.replace("../", "#");
    }

    public static String getFullPachForStaticResource(String relativePath) {
        // Concatenates directly, adding no slash between the domain context URL and relativePath.
        return UrlService.getDomainContextUrl() + relativePath;
    }
    
    /**
     * 简单集合为空判定
     * @param collection
     * @return boolean
     */
    public static boolean isEmptyForCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }
    
    /**
     * 简单集合非空判定
     * @param collection
     * @return boolean
     */
    public static boolean isNotEmptyForCollection(Collection collection) {
        return !isEmptyForCollection(collection);
    }
    
    /**
     * 简单Map为空判定
     * @param map
     * @return boolean
     */
    public static boolean isEmptyForMap(Map map) {
        return map == null || map.isEmpty();
    }
    
    /**
     * 简单Map非空判定
     * @param map
     * @return boolean
     */
    public static boolean isNotEmptyForMap(Map map) {
        return !isEmptyForMap(map);
    }
    
    /**
     * 获取日志描述
     * @param preTitle
     * @param numbers
     * @return String
     */
    private static String getOpDescriptionForLog(String preTitle, List numbers) {
        // Produces "preTitle：n1，n2" with a full-width colon and commas and drops the trailing
        // comma; an empty or null list gives a localized "no data" message instead.
        if (isNotEmptyForCollection(numbers)) { 
            StringBuilder opDescriptionForLog = new StringBuilder();
            opDescriptionForLog.append(preTitle).append('：');
            
            for (Object primaryKey : numbers) {
                opDescriptionForLog.append(primaryKey).append('，');
            }
            
            return opDescriptionForLog.substring(0,opDescriptionForLog.length() - 1);
        }
        
        return ResManager.loadKDString("没有操作数据！", "WfUtils_3", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 批量操作日志记录
     * @param entityNumber
     * @param opName
     * @param preTitle
     * @param numbers
     */
    public static void addLogForBatch(String entityNumber, String opName, String preTitle, List numbers) {
    	// Delegates without detail text.
    	addLogForBatch(entityNumber,opName,preTitle,numbers,null);
    }
    
    public static Object getUserText(Long userId) {
        Object userText = null;
        // Returns the user's name, or when it is blank a localized work-number label filled with
        // the user's number; null when the user info map is empty.
        Map userInfo = UserServiceHelper.getUserInfoByID(userId.longValue());
        if (isNotEmptyForMap(userInfo)) {
            userText = userInfo.get("name");
            if (isEmptyString(userText)) {
                userText = String.format(ResManager.loadKDString("工号_%1$s", "WfUtils_4",
                        "bos-wf-engine", new Object[0]), userInfo.get(NUMBER));
            }
        }
        return userText;
    }

    /**
     * 批量操作日志记录
     * @param entityNumber
     * @param opName
     * @param preTitle
     * @param numbers
     * @param detailInfo
     */
    public static void addLogForBatch(String entityNumber, String opName, String preTitle, List numbers,
    		String detailInfo) {
        StringBuilder finalInfo = new StringBuilder();
        // The detail text, when not blank, is appended after a single space to the generated
        // description before logging.
        finalInfo.append(getOpDescriptionForLog(preTitle, numbers));
        
        if (isNotEmpty(detailInfo)) {
        	finalInfo.append(' ').append(detailInfo);
        }
        
        addLog(entityNumber, opName, finalInfo.toString());
    }
    
    /**
     * 判断数组中是否包含指定值，注意仅适用于String类型，且忽略大小写
     * @param arr
     * @param val
     * @return boolean
     */
    public static boolean inArray(String[] arr,String val) {
    	  boolean find = false;
    	  // Null-safe on both the array and its items and case-insensitive; a null val never
    	  // matches because equalsIgnoreCase(null) is false.
    	  if(arr != null && arr.length > 0) {
    		  for(String item : arr) {
    			  if(item != null && item.equalsIgnoreCase(val)) {
    				  find = true;
    				  break;
    			  }
    		  }
    		  
    	  }
    	  
    	  return find;
    }
    


    /**
     * 查找同意所占比例
     * 
     * @param passType
     * @param passPercentage
     * @param passfraction
     * @param numForVote
     * @param numForTotal
     * @return boolean
     */
    public static boolean isPassForVote(String passType, double passPercentage,
            String passfraction, int numForVote, int numForTotal) {
        boolean pass = false;
        // A blank passType means percentage mode. Example: 2 of 3 votes gives 200 / 3.0 = 66.67,
        // which passes a threshold of 60; "passByAnyOne" needs a single vote and unknown types
        // never pass.
        if (WfUtils.isEmpty(passType) || "passByPercent".equals(passType)) {
            pass = (((numForVote * 100) / Double.parseDouble(String.valueOf(numForTotal))) >= passPercentage);
        } else if ("passByFraction".equals(passType)) {
            pass = isPassByFraction(numForVote, numForTotal, passfraction);
        } else if ("passByAnyOne".equals(passType)) {
            pass = (numForVote >= 1);
        }
        return pass;
    }

    /**
     * 查找同意所占比例是否通过
     * 
     * @param numForVote
     * @param numForTotal
     * @param passFraction
     * @return boolean
     */
    public static boolean isPassByFraction(int numForVote, int numForTotal,
            String passFraction) {
        // passFraction must have the form "a/b". Cross-multiplication checks vote/total ≥ a/b in
        // integers without rounding: 2 of 3 with "2/3" gives 6 vs 6, compare 0 > -1, so it passes;
        // 1 of 3 gives 3 vs 6 and fails.
        String[] passFractionArr = passFraction.split("/"); // 通过比例
        int passFractionOne = Integer.parseInt(passFractionArr[0]);
        int passFractionTwo = Integer.parseInt(passFractionArr[1]);
        // 同意/总数 >= 通过比例
        return Integer.compare(numForVote * passFractionTwo,
                numForTotal * passFractionOne) > -1;
    }
    
    /**
     * 判断是否通过并是否已完成
     *
     * @param passType 通过类型
     * @param passPercentage 通过百分比
     * @param passFraction 通过分数
     * @param approveResult 审批同意数
     * @param nrOfCompletedInstances 已完成数
     * @param nrOfInstances 总数
     * @return java.util.Map<java.lang.String,java.lang.Boolean>
     */
    public static Map<String, Boolean> isPassByPassProportion(String passType, double passPercentage,
            String passFraction, int approveResult, int nrOfCompletedInstances, int nrOfInstances) {
        // 结果
        Map<String, Boolean> result = new HashMap<>(); 
        // 通过百分比
        double passProportion = ((approveResult * 100) / Double.parseDouble(String.valueOf(nrOfInstances)));
        // 目标通过百分比
        double targetPassProportion = 0;
        // The target comes from the percentage or from a/b scaled to percent, e.g. "2/3" gives
        // 66.67; any other passType keeps the target at 0.
        if (WfUtils.isEmpty(passType) || "passByPercent".equals(passType)) {
            targetPassProportion = passPercentage;
        } else if ("passByFraction".equals(passType)) {
            String[] passFractionArr = passFraction.split("/"); // 通过比例
            int passFractionOne = Integer.parseInt(passFractionArr[0]);
            int passFractionTwo = Integer.parseInt(passFractionArr[1]);
            targetPassProportion = ((passFractionOne * 100) / Double.parseDouble(String.valueOf(passFractionTwo)));
        }

        // 当前通过百分比达到目标通过百分比，活动结束
        if (passProportion >= targetPassProportion) {
            result.put(ISPASS, true);
            result.put(ISOVER, true);
            return result;
        }
        // 当前完成度等于总数
        if (nrOfCompletedInstances == nrOfInstances) {
            result.put(ISPASS, false);
            result.put(ISOVER, true);
            return result;
        }
        // 假设剩余全部同意时的通过百分比
        double ifPassProportion = (((nrOfInstances - nrOfCompletedInstances) + approveResult) * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
        // 剩余全部同意仍可能通过，未结束
        if (ifPassProportion >= targetPassProportion) {
            result.put(ISPASS, false);
            result.put(ISOVER, false);
        } else {// 剩余全部同意也无法通过，结束
            result.put(ISPASS, false);
            result.put(ISOVER, true);
        }

        return result;
    }

    /**
     * 批量更新
     * @param batchSql
     * @param paramsList
     * @param batchCount
     */
    @Deprecated
    public static int executeBatch(String batchSql, List<Object[]> paramsList, Integer batchCount) {
    	// Delegates unchanged to WfDBUtils.executeBatch.
    	return WfDBUtils.executeBatch(batchSql, paramsList, batchCount);
    }

    /**
     * 把参数划分成符合数据库in查询的代码<p>
     * 例如：('p1','p2',...)的sql片段，每个片段最多size个参数
     * @param args
     * @param size
     * @param hasQuotes
     * @return List<String>
     */
    public static List<String> formatInQueryParam(List<Object> args, int size, boolean hasQuotes) {
    	int argsLen = args.size();
    	// One extra loop always runs; when args.size() is a multiple of size it yields an empty
    	// slice, which is skipped because "(" does not end with ",". Example: [1, 2, 3], size 2,
    	// quotes gives "('1','2')" and "('3')"; without quotes values are padded with spaces, "( 1
    	// , 2 )". Empty args give an empty list.
    	int loopCount = args.size() / size + 1;
    	List<String> ret = new ArrayList<String>(loopCount);
    	for (int cursor = 0; cursor < loopCount; cursor++) {
    		int left = cursor*size;
    		int right = left + size > argsLen ? argsLen:left+size;
    		StringBuilder ps = new StringBuilder();
    		ps.append('(');
    		for (Object p : args.subList(left, right)) {
    			char c = hasQuotes ? '\'' : ' ';
    			ps.append(c).append(p).append(c).append(',');
    		}
    		if (ps.toString().endsWith(",")) {
    			ret.add(ps.substring(0, ps.length() - 1) + ')');
    		}
    	}
    	return ret;
    }
    
    /**
     * 批量查询，按in的行数切分
     * @param sql
     * @param params
     * @param algoKey
     * @param cacheException 出错时是否抛出异常
     * @return
     */
    public static DataSet batchQueryByIn(String sql, List<String> params, String algoKey, boolean cacheException) {
    	// Runs sql followed by each fragment, such as those from formatInQueryParam, on the
    	// workflow route and unions the results; the caller must close the returned DataSet. With
    	// no params the result is null.
    	DataSet unionDs = null;
        boolean closeDataSet = false;
        try {
            for (String param : params) {
                logger.info("current query is " + sql + param);
                DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql + param);
                if (unionDs == null) {
                    unionDs = ds;
                } else {
                    unionDs = unionDs.union(ds);
                }

            }
        } catch (Exception e) {
            logger.info("batchQueryByIn error : " + getExceptionStacktrace(e));
            closeDataSet = true;
            // On failure the partial union is closed; with cacheException true the error is
            // rethrown, otherwise null is returned.
            if (cacheException) {
                throw e;
            }
        } finally {
            if (closeDataSet && unionDs != null) {
                unionDs.close();
                unionDs = null;
                logger.info("close DataSet!");
            }
        }
    	return unionDs;
    }

    
    /**
     * 从参数值获取对象封装值
     * @param value
     * @param valueType
     * @return T
     */
    public static <T> T transferToTypeValueFromStringValue(String value, Class<?> valueType) {
    	T typeValue = null;

        // Returns null for blank text or when JSON deserialization fails, logging the error; the
        // unchecked cast means a mismatch between T and valueType only surfaces where the caller
        // uses the value.
        if (WfUtils.isNotEmpty(value)) {
            try {
                typeValue = (T) SerializationUtils.fromJsonString(value, valueType);
            } catch (Exception e) {
                logger.error(getExceptionStacktrace(e));
            }
        }

        return typeValue;
    	
    }
    
    /**
     * 从变量域中获取实体编码
     * @param variableScope
     * @return
     */
    public static String getEntityNumberFromVariableScope(VariableScope variableScope) {
    	String entityNumber = null;
    	// For a business-model scope the loaded model's entity name wins over its stored entity
    	// number; execution, precomputation and task entities report their own entity number, and
    	// any other scope gives null.
    	if (variableScope instanceof BusinessModelVariableScope) {
    		BusinessModelVariableScope scope = (BusinessModelVariableScope) variableScope;
    		if (scope.getModel() != null) {
    			entityNumber = scope.getModel().getDataEntityType().getName();
    		} else {
    			entityNumber = scope.getEntityNumber();
    		}
    	} else if (variableScope instanceof ExecutionEntityImpl) {
    		entityNumber = ((ExecutionEntityImpl) variableScope).getEntityNumber();
    	} else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
    		entityNumber = ((PreComputatorExecutionEntityImpl) variableScope).getEntityNumber();
    	} else if (variableScope instanceof TaskEntityImpl) {
    		entityNumber = ((TaskEntityImpl)variableScope).getEntityNumber();
    	}
    	
    	return entityNumber;
    }
    
    public static ILocaleString getMultiLangValue(String value) {
    	ILocaleString result = new LocaleString();
    	// Puts the same text under zh_CN, zh_TW and en_US.
    	result.put(Locale.SIMPLIFIED_CHINESE.toString(), value);
    	result.put(Locale.TRADITIONAL_CHINESE.toString(), value);
    	result.put(Locale.US.toString(), value);
    	return result;
    }
    
    /**
     * 按简体中文、繁体中文、英文构建多语言值
     * @param zhValue
     * @param twValue
     * @param enValue
     * @return
     */
    public static ILocaleString getMultiLangValue(String zhValue, String twValue, String enValue) {
    	ILocaleString result = new LocaleString();
    	result.put(Locale.SIMPLIFIED_CHINESE.toString(), zhValue);
    	result.put(Locale.TRADITIONAL_CHINESE.toString(), twValue);
    	result.put(Locale.US.toString(), enValue);
    	return result;
    }
    
    public static ILocaleString getAutoApproverName(){
        // Each of the three languages is looked up through getPromptWordLocaleString; findUserName
        // returns this for id -1.
        return getPromptWordLocaleString("自动审核", "WfUtils_5", "bos-wf-engine");
    }

    /**
     * 按照指定参数名从缓存Map中获取多语言参数值
     * @param variables
     * @param key
     * @return
     */
    public static ILocaleString getLocaleStringVariable(Map<String, Object> variables, String key) {
    	// A null map or a missing key gives null; values of any other non-null type are wrapped as
    	// the same text in all three languages.
    	if (variables == null) {
    		return null;
    	}
    	
    	Object value = variables.get(key);
    	if (value instanceof ILocaleString) {
    		return (ILocaleString)value;
    	}
    	// a multi-language value read back from JSON is a map by locale
    	if (value instanceof Map) {
    		return LocaleString.fromMap((Map) value);
    	}
    	
    	if (value != null) {
    		return getMultiLangValue(value.toString());
    	}
    	return null;
    }
    
    public static WorkflowService getWfService() {
    	return ServiceFactory.getService(WorkflowService.class);
    }
    
    /**
     * 删除Map中空值记录
     * @param cacheMap
     */
    public static void getCacheMapForFilter(Map<String,String> cacheMap) {
        // Removes entries whose value is null or blank through the iterator, which avoids a
        // ConcurrentModificationException from removing during iteration.
        if (isNotEmptyForMap(cacheMap)) {
            Map.Entry<String, String> entry = null;
            Set<Map.Entry<String, String>> entrySet = cacheMap.entrySet();
            Iterator<Map.Entry<String, String>> setIte = entrySet.iterator();
            while(setIte.hasNext()) {
                entry = setIte.next();
                if (WfUtils.isEmptyString(entry.getValue())) {
                    setIte.remove();
                }
            }
        }
    }

    public static void mapFilter(Map<String, Object> map) {
        if (null == map || 0 == map.size()) {
            return;
        }
        // Removes only an entry with a null key; entries with null values stay.
        if (map.containsKey(null)) {
            map.remove(null);
        }
    }

    /**
     * 复制Map
     * @param sourceMap
     * @return
     */
    public static Map<String, Object> shallowCopyMap(Map<String, Object> sourceMap) {
        Map<String, Object> targetMap = null;
        // Copies the entries into a new HashMap while the values themselves stay shared with the
        // source; null input gives null.
        if (sourceMap != null) {
            targetMap = new HashMap<String, Object>(sourceMap.size());
            targetMap.putAll(sourceMap);
        }
        return targetMap;
    }
    
    /**
     * 通过实体编号获取实体名称
     * @param entityNumber
     * @return
     */
    public static LocaleString getEntityNameByNumber(String entityNumber) {
        LocaleString localString = null;
        
        // Blank numbers, missing form configurations and lookup errors all give an empty
        // LocaleString, never null.
        if (!isNotEmpty(entityNumber)) {
            return new LocaleString();
        }
        
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(entityNumber);
            if (null != formConfig) {
                localString = formConfig.getCaption();
            }
        } catch (Exception e) {
            logger.error(getExceptionStacktrace(e));
        }
        
        return (null == localString) ? new LocaleString() : localString ;
    }

    /**
     * 通过单据类型获取实体名称
     * @param billType
     * @return
     */
    private static LocaleString getEntityNameByBillType(String billType) {
        LocaleString entityName = null;
        
        if (!isNotEmpty(billType)) {
            return new LocaleString();
        }
        
        try {
            // Looks the bill type up by number in bos_billtype and copies its name into a new
            // LocaleString, one item per language; failures are logged and yield an empty result.
            QFilter[] filters = {new QFilter(NUMBER, "=", billType)};
            DynamicObject billTypeDyobj = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filters);
            if (billTypeDyobj != null) {
                ILocaleString name = billTypeDyobj.getLocaleString("name");
                entityName = new LocaleString();
                for (Map.Entry<String, String> entry : name.entrySet()) {
                    entityName.setItem(entry.getKey(), entry.getValue());
                }
                
                
            }
        } catch (Exception e) {
            logger.error(getExceptionStacktrace(e));
        }
        
        return (null == entityName) ? new LocaleString() : entityName;
        
    }
    
    /**
     * 获取实体名称属性
     * @param entityNumber
     * @param billType
     * @return
     */
    public static LocaleString getEntityNameProperty(String entityNumber, String billType) {
    	
    	LocaleString entityName = null;
        // A blank entity number uses the bill type name and a blank bill type the entity caption.
        // With both present, the caption is used when they are equal ignoring case or the task
        // type is "bybillname", otherwise the bill type name.
        if (isEmpty(entityNumber)) {
            entityName = getEntityNameByBillType(billType);
        } else if (isEmpty(billType)) {
            entityName = getEntityNameByNumber(entityNumber);
        } else if(entityNumber.equalsIgnoreCase(billType) || BYBILLNAME.equals(MessageSystemParamterUtils.getTaskType())) {
            entityName = getEntityNameByNumber(entityNumber);
        } else {
            entityName = getEntityNameByBillType(billType);
        }
    	
    	return entityName;
    }
    
    /**
     * 通过实体编码和单据ID获取实体名称
     * @param entityNumber
     * @param businessKey
     * @return
     */
    public static LocaleString getEntityName(String entityNumber, String businessKey) {
        LocaleString entityName = null;
        // The name computed by getEntityProperties is returned, with an empty LocaleString instead
        // of null.
        Map<String, Object> entityMap = getEntityProperties(entityNumber, businessKey);
        if (!entityMap.isEmpty()) {
            entityName = (LocaleString) entityMap.get(ENTITY_NAME); 
        } 
        

        return (null == entityName) ? new LocaleString() : entityName ;
    }

    /**
     * 通过实体编码和单据ID获取实体名称,单据类型
     * @param entityNumber
     * @param businessKey
     * @return
     */
    public static Map<String, Object> getEntityProperties(String entityNumber, String businessKey) {
        Map<String, Object> resMap = new HashMap<>();
        String billType = "";
        LocaleString entityName = null;
        boolean noBillTypeProperty = true;
        
        try {
            // Skipped when the key is blank or the task type is "bybillname"; otherwise, for bill
            // entities with a bill-type field, the bill is loaded and the bill type it references
            // supplies both the name and the number.
            if ((isNotEmpty(businessKey))  && !BYBILLNAME.equals(MessageSystemParamterUtils.getTaskType())) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                if (entityType instanceof BillEntityType) {
                    String billTypeName = ((BillEntityType) entityType).getBillType();
                    
                    if (StringUtils.isNotBlank(billTypeName)) { // 单据类型不为空，取单据分类
                        DynamicObject dynObj = findBusinessObject(businessKey, entityNumber);
                        if (dynObj != null) {
                            Object billTypeObjet = dynObj.get(billTypeName);
                            if (billTypeObjet != null) {    
                                DynamicObject billTypeDynObj = (DynamicObject)billTypeObjet;
                                Map<String, String> entityNameMap = (Map<String, String>)billTypeDynObj.getLocaleString("name");
                                entityName = new LocaleString();
                                for (Map.Entry<String, String> entry : entityNameMap.entrySet()) {
                                    entityName.setItem(entry.getKey(), entry.getValue());
                                }
                                                                
                                billType = billTypeDynObj.getString(NUMBER);
                                noBillTypeProperty = false;
                            }
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            logger.info(getExceptionStacktrace(e));
        }
        
        // Fallback whenever no bill type was found or a step failed: the entity caption, with the
        // entity number reported as the bill type.
        if (noBillTypeProperty) {
            entityName = getEntityNameByNumber(entityNumber);
            billType = entityNumber;
        }
        
        resMap.put("billType", billType);
        resMap.put(ENTITY_NAME, entityName);
        
        return resMap;
    }

    /**
     * 获取实体属性
     * @param sql
     * @return
     */
    public static List<Map<String,Object>> getEntityProperties(String sql, Object[] params){
        // The query must return billtype, entityname and entitynumber columns. Rows are grouped by
        // bill type and only the first row of each type is used, its name replaced by the
        // localized name from getEntityNameProperty when one exists; the bill type is returned
        // under "entityNumber". The DataSet is closed by try-with-resources.
        try(DataSet ds = DB.queryDataSet("WFUtils.getEntityProperties", WfUtils.WFS, sql, params)){
            Iterator<Row> iterator = ds.iterator();
            Map<String,Map<String,Object>> entitysMap = new HashMap<>();
            while (iterator.hasNext()){
                Row r = iterator.next();
                String billType = r.getString("billtype");
                String entityName = r.getString("entityname");
                if (entitysMap.get(billType) == null) {
                    String entityNumber = r.getString("entitynumber");
                    LocaleString localEntityName = getEntityNameProperty(entityNumber, billType);
                    if (isNotEmpty(localEntityName)) {
                        entityName = localEntityName.getLocaleValue();
                    }
                    Map<String, Object> m = new HashMap<>();
                    m.put("entityName",entityName);
                    m.put("entityNumber",billType);
                    entitysMap.put(billType,m);
                }
            }
            return new ArrayList<>(entitysMap.values());
        }
    }

    public static Long getLongValueFromObj(Object obj) {
        // Converts through the text, so 0 or "0" gives null and non-numeric text throws.
        return null == obj ? null : WfUtils.normalizeId(obj.toString());
    }

    /**
     * 获取用户信息
     * 
     * @param uid
     * @return
     */
    public static Map<String, String> getUserInfo(Map<Long, Map<String, String>> userInfos, Long uid, String uName, boolean isWithJobInfo) {
        // The user is loaded, first from cache and then from the database, only when uid is not
        // already in userInfos; the entry holds imgsrc, ftruename, name, fjob and fopenid.
        if (isEmptyForMap(userInfos) || !userInfos.containsKey(uid)) {
            String userNameForFinal = null;
            QFilter filter = new QFilter("id", "=", uid);
            QFilter[] qFilters = { filter };
            String fields = "useropenid,name,picturefield,id";
            DynamicObject dynObjs = BusinessDataServiceHelper.loadSingleFromCache(BOS_USER, fields, qFilters);
            if (null == dynObjs) {
                dynObjs = BusinessDataServiceHelper.loadSingle(BOS_USER, fields, qFilters);
            }
            if (null != dynObjs) {
                Map<String, String> m = new HashMap<>();
                Long uId = dynObjs.getLong("id");
                m.put("imgsrc", WfUtils.getAbsAvatarPath(dynObjs.get("picturefield")));

                // A given uName overrides the stored name. When the main job is known, ftruename
                // becomes "name | job" if isWithJobInfo is set, e.g. "A | Manager"; job lookup
                // errors are logged and ignored.
                if (WfUtils.isNotEmpty(uName)) {
                    userNameForFinal = uName;
                } else {
                    userNameForFinal = dynObjs.getString("name");
                }
                if (WfUtils.isNotEmpty(userNameForFinal)) {
                    String job = "";
                    try {
                        job = UserServiceHelper.getUserMainJob(uId);
                    } catch (Exception e) {
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    }
                    if (job != null && job.length() > 0) {
                        m.put("fjob", job);
                        if (isWithJobInfo) {
                            m.put(FTRUENAME, userNameForFinal + " | " + job);
                        } else {
                            m.put(FTRUENAME, userNameForFinal);
                        }
                        
                    } else {
                        m.put(FTRUENAME, userNameForFinal);
                    }
                    m.put("name", userNameForFinal);
                } else {
                    // A blank name leaves ftruename as "" and writes no "name" entry.
                    m.put(FTRUENAME, "");
                }
                if (dynObjs.get("useropenid") != null) {
                    m.put("fopenid", dynObjs.get("useropenid").toString());
                } else {
                    m.put("fopenid", "");
                }
                // When userInfos is null or empty a new local map is used, so the entry is
                // returned but not stored in the caller's map; a non-empty caller map does gain
                // the entry.
                if (isEmptyForMap(userInfos)) {
                    userInfos = new HashMap<Long, Map<String, String>>();
                }
                userInfos.put(uId, m);
            }
        }
        if (isNotEmptyForMap(userInfos)) {
            return userInfos.get(uid);
        }
        // Reached only when no user was found and no map was available.
        return new HashMap<String, String>();
    }
    
    /**
     * 使用实体动态对象主键类型适配业务主键值
     * <p>保存到数据库中的主键有的为长整型，有的为字符串类型，<br/>
     * 因此不同实体之间业务主键值类型不一样，给实体动态对象的业务主键赋值时需要使用该方法进行<br/>
     * 转换处理</p>
     * @param businessKey
     * @param entityNumber
     * @return Object
     */
    public static Object getBusinessKeyFromEntityType(String businessKey, String entityNumber) {
    	// Converts to Long for long primary keys, e.g. "123" gives 123L, and keeps the text
    	// otherwise; null when the entity number is blank or no metadata is found.
    	if (isNotEmpty(entityNumber)) {
    		MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
    		if (null != entity) {
    			if (entity.getPrimaryKey() instanceof LongProp) {
    				return Long.valueOf(businessKey);
    			}
    			
    			return businessKey;
    		}
    		
    	}
    	return null;
    }

    public static String getPromptWord(String srcTran, String resId, String language, String projectNum) {
        // A new cache accessor is created on each call.
        PromptWordCacheNew promptWordCacheNew = new PromptWordCacheNew();
        return promptWordCacheNew.getPromptWord(srcTran, resId, language, projectNum);

    }

    public static ILocaleString getPromptWordLocaleString(String srcTran, String resId, String projectNum){
        // Looks up the prompt once for each of the three supported locales and packs the results
        // with getMultiLangValue.
        String zhValue = getPromptWord(srcTran, resId, Locale.SIMPLIFIED_CHINESE.toString(), projectNum);
        String twValue = getPromptWord(srcTran, resId, Locale.TRADITIONAL_CHINESE.toString(), projectNum);
        String enValue = getPromptWord(srcTran, resId, Locale.US.toString(), projectNum);
        return getMultiLangValue(zhValue, twValue, enValue);
    }

    /**
     * 转换为用户时区下的时间
     * @param date 时间
     * @param onlyDate 是否仅转日期
     * @return
     */
    public static Date parseToUserZoneDate(Date date, boolean onlyDate) {
        if (date == null) {
            return null;
        }

        try {
            // Shifts the time into the user's zone, then formats and parses with the user's
            // pattern, which drops any field the pattern does not show, such as the time of day
            // for a date-only pattern. Without a user format the zone-shifted date is returned
            // unchanged.
            Date dateParse = getUserZoneDate(date);
            SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
            if (simpleDateFormat == null) {
                return date;
            }

            String dateFormatString = simpleDateFormat.format(dateParse);
            return simpleDateFormat.parse(dateFormatString);
        } catch (ParseException e) {
            throw new KDBizException(BosErrorCode.filterSqlBuilder,
                String.format(ResManager.loadKDString("日期时间格式错误，转化失败。原因：%1$s", "WfUtils_7", "bos-wf-engine", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 用户时区下，时间转字符串
     * @param date
     * @param onlyDate 是否仅转日期
     * @return
     */
    public static String parseToUserZoneDateString(Date date, boolean onlyDate) {
        if (date == null) {
            return null;
        }

        Date dateParse = getUserZoneDate(date);
        SimpleDateFormat simpleDateFormat = getUserDateFormat(onlyDate);
        // Returns null when the current user has no format settings.
        if (simpleDateFormat != null) {
            return simpleDateFormat.format(dateParse);
        }

        return null;
    }

    /**
     * 用户时区下，时间转字符串
     * @param date
     * @return
     */
    public static String parseToUserZoneDateString(Date date) {
        return parseToUserZoneDateString(date, false);
    }

    /**
     * 获取用户时区下时间
     * @param date
     * @return
     */
    public static Date getUserZoneDate(Date date) {
        if (date == null) {
            return null;
        }

        try {
            // 按用户时区格式化
            DateFormat userZoneDateFormat = KDDateFormatUtils.getUserZoneDateFormat();
            if (userZoneDateFormat == null) {
                return date;
            }

            String dateString = userZoneDateFormat.format(date);
            // 按系统时区解析回时间类型
            DateFormat systemTimeZoneDateFormat = KDDateFormatUtils.getSystemTimeZoneDateFormat();
            if (systemTimeZoneDateFormat == null) {
                return date;
            }

            return systemTimeZoneDateFormat.parse(dateString);
        } catch (ParseException e) {
            throw new KDBizException(BosErrorCode.filterSqlBuilder,
                String.format(ResManager.loadKDString("日期时间格式错误，转化失败。原因：%1$s", "WfUtils_7", "bos-wf-engine", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 获取当前登陆用户格式化信息
     * @param date
     * @return
     */
    private static SimpleDateFormat getUserDateFormat(boolean date) {
        // True picks the Date format type, false the Time type; null when the current user has no
        // format settings or the type has no format. The result is cast, so the format must be a
        // SimpleDateFormat.
        FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
        if (formatObject != null) {
            IFormat format = FormatFactory.get(date ? FormatTypes.Date : FormatTypes.Time);
            if (format != null) {
                return (SimpleDateFormat)format.getFormat(formatObject);
            }
        }

        return null;
    }

    /**
     * 使用用户格式化配置，格式化金额和数字
     * @param object
     * @param type
     * @param currency
     * @return
     */
    public static Object numberOrCurrencyFormat(Object object, FormatTypes type, DynamicObject currency) {
        if (object == null) {
            return null;
        }

        FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
        // Integer and Long values are shown without decimals; for currency, the currency's number
        // and sign override the user's defaults when not blank. These settings are applied to the
        // FormatObject returned by FormatFactory.getFormat.
        if (FormatTypes.Number.equals(type) && ((object instanceof Integer) || (object instanceof Long))) {
            formatObject.getNumberFormat().setMinimumFractionDigits(0);
        } else if (FormatTypes.Currency.equals(type) && currency != null) {
            String currencyNumber = (String)currency.get("number");
            if (isNotEmpty(currencyNumber)) {
                formatObject.getCurrencyFormat().setCurrencyNumber(currencyNumber);
            }

            String currencySymbols = (String)currency.get("sign");
            if (isNotEmpty(currencySymbols)) {
                formatObject.getCurrencyFormat().setCurrencySymbols(currencySymbols);
            }
        }

        Format format = FormatFactory.get(type).getFormat(formatObject);

        return format == null ? null : format.format(object);
    }
    
    public static Date now() {
        // Time comes from TimeServiceHelper rather than the local clock.
        return TimeServiceHelper.now();
    }
    
    /**
     * 非空数组判定
     * @param arrays
     * @return boolean
     */
    public static <T> boolean isNotEmptyForArrays(T[] arrays) {
        return !isEmptyForArrays(arrays);
    }
    
    /**
     * 空数组判定
     * @param arrays
     * @return boolean
     */
    public static <T> boolean isEmptyForArrays(T[] arrays) {
        return null == arrays || 0 == arrays.length;
    }
    
    /**
     * 校验指定字符串是否为空，如果为空返回空串
     * @param value
     * @return String
     */
    public static String getEmptyStringValue(String value) {
        if (isNotEmpty(value)) {
            return value;
        }
        
        return "";
    }

    /**
     * 获取多语言字符串对应语言值，如果为空，获取默认值；如果默认值为空，返回空串；
     * @param value
     * @param language
     * @return String
     */
    public static String getEmptyStringValue(ILocaleString value, String language) {
        if (value == null) {
            return "";
        }
        
        // Falls back to the object's toString text when the language entry is blank, and to ""
        // when that is blank too.
        String localeValue = value.get(language);
        String glValue = value.toString();
        
        if (isNotEmpty(localeValue)) {
            return localeValue;
        }
        
        if (isNotEmpty(glValue)) {
            return glValue;
        }
        
        return "";
    }

    /**
     * 截断多语言字符串的各语言值
     * @param str 字符串
     * @param length 该字符串的最大长度
     * @param suffix 后缀（未使用）
     * @return
     */
    public static ILocaleString substringLocaleStr(ILocaleString str, int length, String suffix) {
        ILocaleString ret = new LocaleString();
        // Each language value is cut to length characters with no suffix; a null or empty input
        // gives a new empty LocaleString, never null.
        if (str != null && !str.isEmpty()) {
            Iterator<Map.Entry<String,String>> iter = str.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String,String> entry = iter.next();
                String subVal = substring(entry.getValue(), length, "");
                ret.put(entry.getKey(), subVal);
            }
        }
        return ret;
    }

    /**
     * 截断字符串
     * @param str 字符串
     * @param length 该字符串的最大长度
     * @param suffix 表示该字符串被截断后追加的后缀
     * @return str 最大长度不超过 length， 如果被截断了 则后缀为  suffix
     */
    public static String substring(String str, int length, String suffix) {
        if (str == null) {
            return str;
        }
        // Non-positive lengths return the text uncut. The suffix counts toward the length:
        // "abcdef", 4, ".." gives "ab..".
        if (str.length() <= length || length <= 0) {
            return str;
        }
        suffix = (suffix == null ? "" : suffix);
        int tmp = length - suffix.length();
        return str.substring(0, tmp) + suffix;
    }

    public static String getUserFormatInfo(List<Long> dest) {
        // More than ten ids skip the user lookup and return the raw ids joined with ","; otherwise
        // each user is shown as "name(number)" and the entries are joined with ",".
        if (dest != null && dest.size() > 10) {
            return listToString(dest, ",");
        }

        StringBuilder msg = new StringBuilder();
        //用户名称格式：名称(编码)
        List<Map<String, Object>> ubs = UserServiceHelper.getUserInfoByID(dest);
        if (ubs != null && !ubs.isEmpty()) {
            for (Map<String, Object> user : ubs) {
                msg.append(user.get("name")).append('(').append(user.get(NUMBER)).append(')').append(',');
            }
        }
        if (msg.length() > 0) {
            return msg.substring(0, msg.length() - 1);
        }
        return msg.toString();
    }

    public static String getOrgName(String orgFun, Long org) {
        // Returns null when the org lookup finds nothing.
        Map<String, Object> ret = OrgServiceHelper.getOrgLongProperty(orgFun, org);
        return ret == null ? null : (String) ret.get("name");
    }

    public static Lang[] getSupportLangs() {
        // Order zh_CN, zh_TW, en_US; getILocaleUsersName builds one name list for each of these.
        return new Lang[] { Lang.zh_CN, Lang.zh_TW, Lang.en_US};
    }

    /**
     * 过滤已禁用用户
     * @param userIds
     * @return List<Long>
     */
    public static List<Long> filterEnableUsers(List<Long> userIds) {
       // Removes disabled users from the passed list in place and returns the same list, so the
       // list must support removal and every id needs an entry in the returned map.
       if (userIds != null && !userIds.isEmpty()) {
           Map<Long, Boolean> ret = UserServiceHelper.isUserEnable(userIds);
           Iterator<Long> userIdsIterator = userIds.iterator();
           while (userIdsIterator.hasNext()) {
               Long userId = userIdsIterator.next();
               if (!ret.get(userId)) {
                   userIdsIterator.remove();
               }
           }
       }
       return userIds;
    }
    
    /**
     * 是否是审批型节点
     * @param nodeType
     * @return boolean
     */
    public static boolean isAuditTypeNode(String nodeType) {
       
        // Case-insensitive match against three node type names.
        return ("UserTask".equalsIgnoreCase(nodeType) || "AuditTask".equalsIgnoreCase(nodeType)
                || "YunzhijiaTask".equalsIgnoreCase(nodeType));
    }
    
    public static String getOrderBy(Object sortField, Object sortType) {
        StringBuilder sb = new StringBuilder();
        
        // The whole clause is lowercased, e.g. ("CreateTime", "DESC") gives "createtime desc"; a
        // blank field gives "" and a blank sort type leaves only the field.
        if (isNotEmptyString(sortField)) {
            if (isNotEmptyString(sortType)) {
                sb.append(sortField).append(" ").append(sortType);
            } else {
                sb.append(sortField);
            }

        }
      
        return sb.toString().toLowerCase();
    }
    
    /**
     * 毫秒转小时
     * @param timeMillis
     * @return double
     */
    public static double timeMillisConvertToDoubleHour(Long timeMillis) {
    	double result = 0d;
    	
    	// Rounds hours to two decimals: 5,400,000 ms gives 1.5 and 1,000,000 ms gives round(27.78)
    	// / 100 = 0.28; null or zero gives 0.
    	if (!isEmpty(timeMillis)) {
    		Double doubleTimeMillis = (double) timeMillis;
    		result = Math.round(doubleTimeMillis / (1000 * 60 * 60) * 100) / 100.00;
    	}
    	
    	return result;
    }

    /**
     * 获取用户头像path
     * @param avatarPath
     * @return absAvatarPath
     */
    public static String getAbsAvatarPath(Object avatarPath){
        String absAvatarPath = null;
        // Blank paths get the default person image; paths starting with "http" in any case are
        // used as given; the five fixed paths below get the domain URL prefixed, and any other
        // path goes through UrlService.getImageFullUrl.
        if (StringUtils.isBlank(avatarPath)) {
            absAvatarPath = getAbsAvatarPathDefault("/images/pc/emotion/default_person_82_82.png");
        }else {
            String avatarPathStr = avatarPath.toString().toLowerCase(Locale.getDefault());
            if (avatarPathStr.startsWith("http")) {
                absAvatarPath = avatarPath.toString();
            }else {
                final String AVATAR_ADMIN = "/icons/pc/other/superAdministrators_38_38.png";
                final String AVATAR_COSMIC_AD = "/private/universe_ad.png";
                final String AVATAR_SUPER_AD = "/private/super_ad.png";
                final String AVATAR_AUDIT_AD = "/private/audit_ad.png";
				final String AVATAR_SAFE_AD = "/private/safe_ad.png";
                if(AVATAR_ADMIN.equals(avatarPath)
                        || AVATAR_COSMIC_AD.equals(avatarPath)
                        || AVATAR_SUPER_AD.equals(avatarPath)
                        || AVATAR_AUDIT_AD.equals(avatarPath)
						|| AVATAR_SAFE_AD.equals(avatarPath)){
                    absAvatarPath = getAbsAvatarPathDefault(avatarPath.toString());
                }else {
                    absAvatarPath = UrlService.getImageFullUrl(avatarPath.toString());
                }
            }
        }
        return absAvatarPath;
    }

    public static String getAbsAvatarPathDefault(String avatarPath){
        String domainConfig = UrlService.getDomainContextUrl();
        // One trailing slash is removed from the domain so that avatarPath, which starts with "/",
        // does not produce a double slash.
        if(null != domainConfig && domainConfig.endsWith("/")){
            domainConfig = domainConfig.substring(0, domainConfig.length() - 1);
        }
        return domainConfig + avatarPath;
    }
    
    /**
     * Written in place of the client IP by addLog for entries made while running a job.
     */
    private static final String DESENSITIZED_IP = "******";
    
    /**
     * 是否满足标识规则
     *
     * @param businessId
     * @return  String 错误信息
     */
    public static String validateBusinessId(String businessId){
        // Returns "" when valid, else a localized message. Rules in order: start with a letter and
        // use only letters, digits and underscores; at most 80 characters; no letter directly
        // followed by a flow keyword. "1abc" fails the first rule, "myTask" the third, while
        // "Task" alone passes because no letter precedes it.
        String errorMsg = "";
        //流程业务标识
        if (null == businessId || !Pattern.matches("^[A-Za-z][A-Za-z0-9_]*$", businessId)) {
            errorMsg = String.format(
                    ResManager.loadKDString("%1$s流程标识请使用字母、数字、下划线的组合方式，且必须以字母开头。", "MainProcessValidator_14",
                            "bos-wf-engine", new Object[0]),
                    errorMsg);
        } else {
            //长度校验
            if (businessId.length() > 80) {
                errorMsg = String.format(
                        ResManager.loadKDString("%1$s流程标识长度不能超过80个字符。", "MainProcessValidator_16", "bos-wf-engine",
                                new Object[0]),
                        errorMsg);
            } else {
                //业务词不能为xxTask xxActivity xxGateway xxFlow xx SubProcess、xxNode、xxElement、xxEvent
                if (Pattern.matches("([A-Za-z0-9_])*[A-Za-z](Task|Activity|SubProcess|Node|Element|Gateway|Flow|Event)([A-Za-z0-9_])*", businessId)) {
                    errorMsg += ResManager.loadKDString(
                            "流程标识不能包含XxxTask、XxxActivity、XxxSubProcess、XxxNode、XxxElement、XxxGateway、XxxFlow、XxxEvent等流程关键字。",
                            "MainProcessValidator_17",
                            "bos-wf-engine", new Object[0]);
                }
            }
        }
        return errorMsg;
    }
    
    /**
     * 比对数组是否相等
     * @param arr1
     * @param arr2
     * @return boolean
     */
    public static boolean compareToArr(Object[] arr1, Object[] arr2) {
        // Equal only when both arrays are non-null, equally long and equal element by element; a
        // null element in arr1 makes the result false even if arr2 has null at the same place.
        if (arr1 == null || arr2 == null) {
            return false;
        }
        
        if (arr1.length != arr2.length) {
            return false;
        }
        
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] == null) {
                return false;
            }
            
            if (!arr1[i].equals(arr2[i])) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * 是否设置了 人员展示前缀
     * 
     * @param task
     * @return Boolean true-是，false否; 
     */
	public static boolean isUserDisplaySetting(UserTask task) {
		
        // Either the task participant's own setting or the global configuration turns display on;
        // the task's participant must not be null.
        return task.getParticipant().isDisplaySetting() || WfConfigurationUtil.isDisplaySetting();
	}
	
	

	/**
	 * 获取用户的主岗
	 * 
	 * @param userId
	 * @param lang
	 * @return String 职位
	 */
	public static String getUserMainJob(Long userId, String lang) {
		// Loads the user's positions whose ispartjob is false and uses the first one; its text in
		// lang falls back to the default item, and null is returned when no position is found.
		String position = null;
		String selectFields = "user.id,position";
		QFilter idFilter = new QFilter("user.id", "=", userId);
		QFilter mainFilter = new QFilter("ispartjob", "=", Boolean.FALSE);
		QFilter[] filters = new QFilter[] {idFilter, mainFilter};
		DynamicObject[] userCol = BusinessDataServiceHelper.load("bos_userposition", selectFields, filters);

		DynamicObject dynamicObject = null;
		if (userCol != null && userCol.length > 0) {
			dynamicObject = userCol[0];
		}

		if (dynamicObject != null) {
			ILocaleString positionLocaleString = dynamicObject.getLocaleString("position");
			if (positionLocaleString != null && WfUtils.isNotEmpty(positionLocaleString)) {
				position = (isNotEmpty(positionLocaleString.getItem(lang))) ? positionLocaleString.getItem(lang) : (String) positionLocaleString.getDefaultItem();
			}

			logger.info("positionLocaleString" + positionLocaleString + ";position:" + position);
		}

		logger.info("解析出来的职位为：" + position);
		return position;
	}
	
	/**
	 * 判断值是否为json字符串格式
	 * @param object
	 * @return
	 */
	public static boolean isJSONFormat(Object object) {
		// Checks only that the text starts with "{" and ends with "}", so "{x}" counts;
		// isJSONObject parses the text fully instead.
		if(null != object) {
			String objectStr = object.toString();
			return objectStr.startsWith("{") && objectStr.endsWith("}");
		} else {
			return false;	
		}
	}
	/**
	 * 是否为JSON对象
	 * @param object
	 * @return
	 */
	public static boolean isJSONObject(Object object) {
		// Blank values are false and any parse failure returns false instead of propagating.
		if (StringUtils.isNotBlank(object)) {
			try {
				JSONObject.parseObject(object.toString());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
    public static String mapToStr(Object obj) {

		String value = "";

		// Maps become JSON text; any other value is cast to String, so values that are neither
		// maps nor strings throw ClassCastException, while null stays null.
		if (obj instanceof java.util.Map) {
			value = SerializationUtils.toJsonString(obj);
		} else {
			value = (String) obj;
		}

		return value;
	}

    public static String buildUrlInfo(DynamicObject obj, VariableScope bvs, Map<String, Object> configMap, String pk) {
        String formId = "";
        String mobFormId = "";
        Long pkId = null;
        // pk must be numeric when not blank. Every configMap value is an expression evaluated
        // against the bill and scope: "formId" and "mob_formId" choose the PC and mobile forms,
        // other entries become URL parameters, and "src" is forced to "wf". The URL is read from
        // the "data" entry of the result.
        if (!StringUtils.isBlank(pk)) {
            pkId = Long.valueOf(pk);
        }
        Map<String, Object> param = new HashMap<String, Object>();
        Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if ("formId".equals(entry.getKey())) {
                formId = (String)ExpressionCalculatorUtil.parseValue(obj, bvs, (String)entry.getValue(), new HashMap<String, Object>());
            } else if ("mob_formId".equals(entry.getKey())) {
                mobFormId = (String)ExpressionCalculatorUtil.parseValue(obj, bvs, (String)entry.getValue(), new HashMap<String, Object>());
            } else {
                param.put(entry.getKey(), (String)ExpressionCalculatorUtil.parseValue(obj, bvs, (String)entry.getValue(), new HashMap<String, Object>()));
            }
        }
        param.put("src", "wf");
        Map<String, Object> builMessageUrl = MessageCenterServiceHelper.builMessageUrl(formId, mobFormId, pkId, param);
        return (String)builMessageUrl.get("data");
    }
    
    @Deprecated
    public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
    	// Delegates unchanged to BecUtils.pluginCalculator.
    	return BecUtils.pluginCalculator(pluginMap, edContext);
    }

    /**
     * 构建通知内容、通知标题（多语言）
     * @param title
     * @param content
     * @param busineseeKey
     * @param entityNumber
     * @param bvs
     * @param messageInfo
     */
    public static void wrapMessageInfoMutil(String title, String content,String busineseeKey, String entityNumber, BusinessModelVariableScope bvs, MessageInfo messageInfo) {
        String lang = RequestContext.get().getLang().toString();
        ILocaleString emailContentLocales = new LocaleString();
        ILocaleString emailTitleLocales = new LocaleString();
        // When either text is a JSON object, both are parsed as maps from language to template and
        // each template is evaluated for its own language; otherwise both are evaluated once in
        // the request language. The results replace the message's content and title.
        if(isJSONObject(title) || isJSONObject(content)) {// 多语言
            JSONObject contentObj = JSONObject.parseObject(content);
            Set<Map.Entry<String, Object>> entrySetContent = contentObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetContent) {
                //通知内容
                emailContentLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String)entry.getValue(), busineseeKey, entityNumber, bvs, entry.getKey(), false));
            }

            JSONObject titleObj = JSONObject.parseObject(title);
            Set<Map.Entry<String, Object>> entrySetTitle = titleObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetTitle) {
                //通知标题
                emailTitleLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String)entry.getValue(), busineseeKey, entityNumber, bvs, entry.getKey(), false));
            }
        } else {
            emailContentLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(content, busineseeKey, entityNumber, bvs, lang, false));
            emailTitleLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(title, busineseeKey, entityNumber, bvs, lang, false));
        }
        messageInfo.setMessageContent(emailContentLocales);
        messageInfo.setMessageTitle(emailTitleLocales);
    }

    /**
     * 包装消息标题和内容
     *
     * @param title
     * @param content
     * @param vs
     * @param messageInfo
     */
    public static void wrapMessageInfoMutil(String title, String content, VariableScope vs, MessageInfo messageInfo) {
        String lang = RequestContext.get().getLang().toString();
        ILocaleString emailContentLocales = new LocaleString();
        ILocaleString emailTitleLocales = new LocaleString();
        // Same branching as the other overload, but the language reaches expression evaluation
        // through the scope variable "lang" instead of an argument.
        if (isJSONObject(title) || isJSONObject(content)) {// 多语言

            JSONObject contentObj = JSONObject.parseObject(content);
            Set<Map.Entry<String, Object>> entrySetContent = contentObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetContent) {
                // The "lang" transient variable is set before each template so evaluation renders
                // that language, and it is removed afterwards so it does not leak into later
                // evaluations on the same scope.
                vs.setTransientVariable("lang", entry.getKey());
                //通知内容
                emailContentLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String) entry.getValue(), null, vs, false));
            }

            JSONObject titleObj = JSONObject.parseObject(title);
            Set<Map.Entry<String, Object>> entrySetTitle = titleObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetTitle) {
                vs.setTransientVariable("lang", entry.getKey());
                //通知标题
                emailTitleLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String) entry.getValue(), null, vs, false));
            }
        } else {
            vs.setTransientVariable("lang", RequestContext.get().getLang().toString());
            emailContentLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(content, null, vs, false));
            emailTitleLocales.setItem(lang, ExpressionCalculatorUtil.contentParser(title, null, vs, false));
        }
        vs.removeTransientVariable("lang");
        messageInfo.setMessageContent(emailContentLocales);
        messageInfo.setMessageTitle(emailTitleLocales);

    }
    
    public static boolean isEmailChannel(String channelName) {
        // Looks the channel up by number and checks that its category is "email"; an unknown
        // channel gives false.
        DynamicObject channelObjects = BusinessDataServiceHelper.loadSingle("msg_channel", " number,category", new QFilter[] {new QFilter("number", "=", channelName)});
        if(channelObjects != null) {
           return "email".equals(channelObjects.get("category")); 
        }
        return false;
    }

    public static boolean contains(Object[] arrays, Object obj) {
        // An empty or null array and a blank or null obj give false; otherwise membership is
        // decided by equals.
        if (isNotEmptyForArrays(arrays) && StringUtils.isNotBlank(obj)){
            List<Object> list = Arrays.asList(arrays);
            return list.contains(obj);
        }
        return false;
    }
}
