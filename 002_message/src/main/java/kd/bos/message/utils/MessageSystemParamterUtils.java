/*
 * Reads message-center application parameters for the current user and turns them into typed
 * settings with defaults. Every getter goes through getSysParamConfig, which builds an AppParam
 * for the fixed app id and the user's main organization and loads the value from the parameter
 * cache. The int and boolean getters catch any exception, log it at info level and keep their
 * defaults; getTaskType and getLinkWhiteList return null instead, and getMsgSaveDate logs an error
 * and returns null. Only constants and the logger are shared.
 */
package kd.bos.message.utils;

import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

/**
 * 系统参数工具类
 *
 */
public class MessageSystemParamterUtils {
    /**
     * 注册到后台，消息中台到appid
     */
    
    private static final String MESSAGECENTERAPPID = "L+YYPU4WNDE";

    /**
     * 参数默认值及参数编码
     */
    
    private static final int   STANDARDLIMITFAILWARNING = 100;
    /**
     * Default resend range used when the parameter is missing or cannot be read.
     */
    private static final int   STANDARDRESENDRANGE      = 15;
    private static final String TASKTYPE = "tasktype";
    public static final String BYBILLNAME = "bybillname";
    /**
     * Fallback in checkMsgSaveDate when the text is not an integer.
     */
    private static final Integer MSGSAVEDATEDEFAULT = 6;//默认消息保存日期

    
    /**
     * 是否为整数正则表达式
     */
    private static final String ISINTEGERPATTERN        = "^[-\\+]?[\\d]*$";
    /**
     * 消息中心日志类
     */
    public static final Log logger = LogFactory.getLog(MessageSystemParamterUtils.class);
    
    
    /**
     * 跳转链接白名单中默认包含的域名
     */
    private static final String[] LINKWHITELIST = new String[] { "https://vip.vendor.example",
            "https://mp.weixin.qq.com", "http://survey.vendor.example" };


    /**
     * 
     * 获取个人设置包含个人参数的系统参数
     * 【有缓存】
     * @param key 参数编码
     * @return
     */
    private static Object getSysParamConfig(String key) {
    	
        AppParam param = new AppParam();
        param.setAppId(MESSAGECENTERAPPID);
        String userId = RequestContext.get().getUserId();

        // A non-numeric user id throws NumberFormatException here, which reaches the caller's
        // catch block.
        Long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId));
        // With no main organization the root organization is used, so a parameter can still be
        // resolved.
        if (MessageUtils.isEmpty(mainOrgId)) {
            param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        } else {
            param.setOrgId(mainOrgId);
        }
        param.setViewType("01");
        
        Object obj = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        logger.info("getSysParamConfig may has exception:"+param.getOrgId()+" and result:"+obj);
        return obj;
    }
    
    private static boolean getBooleanConfigValue(String key){
        Object value = getSysParamConfig(key);
        // Missing yields false; a value that is not a Boolean throws ClassCastException, and this
        // helper has no catch.
        return null == value ? false : (boolean) value;
    }
    
    public static int getFailMsgResendRange() {
        int resendRange = STANDARDRESENDRANGE;
        try {
            Object range = getSysParamConfig("resendrange");
            // When the check passes the value is cast to Integer; any other type throws, the catch
            // logs it, and 15 is kept.
            if (StringUtils.isNotBlank(range)) {
                resendRange = (int) range;
            }
        } catch (Exception e) {
            logger.info(String.format("MessageSystemParamterUtils-%s-%s", "resendrange", e.getMessage()));
        }
        return resendRange;
    }
    
    public static int getFailMsgAlarmLimit() {

        int limitOfFailWarning = STANDARDLIMITFAILWARNING;
        try {
            Object limit = getSysParamConfig("alarmlimitsize");
            // Same pattern as the resend range: default 100 unless a value passes the check and
            // casts to Integer.
            if (StringUtils.isNotBlank(limit)) {
                limitOfFailWarning = (int) limit;
            }
        } catch (Exception e) {
            logger.info(String.format("MessageSystemParamterUtils-%s-%s", "alarmlimitsize", e.getMessage()));
        }
        return limitOfFailWarning;
    }
    
    

    /**
     * 获取任务类型
     * @return
     */
    public static String getTaskType() {
        try {
            Object taskType = getSysParamConfig(TASKTYPE);
            // Note the negation: a value that fails isNotBlank returns null.
            if (!StringUtils.isNotBlank(taskType)) {
                return null;
            }
            return (String) taskType;
        } catch (Exception e) {
            logger.info(String.format("MessageSystemParamterUtils-%s-%s", TASKTYPE, e.getMessage()));
            return null;
        }
   }
    
    /**
     * 获取是否缓存个人设置
     * @return
     */
    public static boolean isUseCacheInPersonalSetting() {
        // Defaults to true, so the personal-setting cache is used unless the parameter says
        // otherwise.
        boolean isUseCache = Boolean.TRUE;
        try {
            Object useCache = getSysParamConfig("isusecache");
            if (StringUtils.isNotBlank(useCache)) {
                isUseCache = (boolean) useCache;
            }
        } catch (Exception e) {
            logger.info(String.format("MessageSystemParamterUtils-%s-%s", "isUseCacheInPersonalSetting", e.getMessage()));
        }
        return isUseCache;
    }

    
    /**
     * 跳转链接白名单
     * @return
     */
    public static String getLinkWhiteList() {
        try {
            // Result order: configured list, a comma if it does not already end with one, the
            // domain context URL, then the three built-in entries each led by a comma; e.g.
            // configured "x" gives "x,<context>,<e1>,<e2>,<e3>".
            StringBuilder sb = new StringBuilder();
            Object whiteList = getSysParamConfig("linkwhitelist");
            if (StringUtils.isNotBlank(whiteList)) {
                sb.append(whiteList);
                // A configured value that is not a String throws ClassCastException, which makes
                // the method return null.
                if (!StringUtils.endsWith((String) whiteList, ",")) {
                    sb.append(',');
                }
            }
            sb.append(UrlService.getDomainContextUrl());
            for (int i = 0; i < LINKWHITELIST.length; i++) {
                sb.append(",").append(LINKWHITELIST[i]);
            }

            return sb.toString();
        } catch (Exception e) {
            logger.info(String.format("MessageSystemParamterUtils-%s-%s", "linkwhitelist", e.getMessage()));
            return null;
        }
    }


    /**
     * 平台是否自动启动业务流程，值为true启动，默认为false
     * 
     * @return 是否启动的标签
     */

    public static boolean startBizFlow() {
        // Defaults to false; only a value that passes the check and casts to Boolean changes it.
        boolean startBizFlow = Boolean.FALSE;
        try {
            Object startBizFlowValue = getSysParamConfig("startbizflow");
            if (StringUtils.isNotBlank(startBizFlowValue)) {
                startBizFlow = (boolean) startBizFlowValue;
            }
        } catch (Exception e) {
            logger.info(String.format("MessageSystemParamterUtils-%s-%s", "startBizFlow", e.getMessage()));
        }
        return startBizFlow;
    }


    /**
     * 消息保存日期，未配置时返回0，出错时返回null
     * @return
     */
    public static Integer getMsgSaveDate() {
        try {
            Object object = getSysParamConfig("msgsavedate");
            logger.info(String.format("MessageSystemParamterUtils-%s-%s", "msgsavedate", object));
            // A DynamicObject is read through its "number" field and a String is used directly;
            // any other type, including null, returns 0.
            Integer msgSaveDate = 0;
            if (object instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject)object;
                // A null "number" makes Pattern.matcher throw NullPointerException, so the method
                // returns null.
                msgSaveDate = checkMsgSaveDate((String)obj.get("number"));
            } else if (object instanceof String){
                msgSaveDate = checkMsgSaveDate((String)object);
            }
            return msgSaveDate;
        } catch (Exception e) {
            logger.error(String.format("MessageSystemParamterUtils-%s-%s", "getMsgSaveDate is error", e.getMessage()));
            return null;
        }
    }
    
    public static Integer checkMsgSaveDate(String saveDate){
        Integer msgSaveDate = MSGSAVEDATEDEFAULT;
        Pattern pattern = Pattern.compile(ISINTEGERPATTERN);
        // The pattern accepts an optional sign and digits, e.g. "12" gives 12 and "abc" gives 6;
        // digit strings beyond int range throw NumberFormatException, which is not caught here.
        if(pattern.matcher(saveDate).matches()){
            msgSaveDate = Integer.valueOf(saveDate);
        }
        return msgSaveDate;
    }
}
