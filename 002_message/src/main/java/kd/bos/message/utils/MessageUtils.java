/*
 * Static helpers for the messaging module: they build result maps, save message-channel settings
 * to the msg_channel entity and the message service cache, switch channels on or off while keeping
 * msg_type channel lists in step, and look up templates and types from the cache first and the
 * database second. A channel update runs checkChannelNecessaryParam, then the database save, then
 * the cache refresh, and each stage writes an operation log. Disabling a channel through setEnable
 * also rewrites the msg_type records that mention it and re-caches them through getTypeData. Write
 * paths put fresh entries into MsgServiceCacheHelper, and the lookup methods read from it.
 */
package kd.bos.message.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageUtils {
    public static final Log logger = LogFactory.getLog(MessageUtils.class);
    /**
     * Total attachment limit of 5 × 1,048,576 = 5,242,880 bytes, checked by
     * isAttachmentBeyondLimit.
     */
    private final static long ATTACHMENTSIZELIMIT = 1024 * 1024 * 5L;
    /**
     * 1,048,576; isMessageContentBeyondLimit compares the content's character count against half
     * of this, 524,288.
     */
    private final static long CONTETNSIZELIMIT = 1024 * 1024 * 1L;
    private final static String CHANNELS = "channels";
    private final static String ENABLE = "enable";
    private final static String MSG_CHANNEL = "msg_channel";
    private final static String FROMUSERNAME = "fromUserName";
    private final static String PW_FIELD = "password";
    private final static String MODIFYDATE = "modifydate";
    private final static String MESSAGEUTILS_1 = "MessageUtils_1";
    private final static String NUMBER = "number";
    private final static String RESULT = "result";
    private final static String MSGTYPE = "msgtype";
    private final static String SUCCESS = "success";
    private final static String TPLCONTENT = "tplContent";
    private final static String BIZPLUGIN = "bizPlugin";
    private final static String BOSMSERVICEMESSAGE = "bos-mservice-message";
    private final static String BOSMESSAGECOMMON = "bos-message-common";
    private final static String MSGSCENE = "msgscene";
    private final static String COMMONLANG = "commonlang";
    private final static String SYSNOTICE = "sysnotice";

    /**
     * 添加操作日志
     *
     * @param operateFormId
     * @param operateName
     * @param operateDescription
     */
    public static void addOperateLog(String operateFormId, String operateName, String operateDescription) {
        // Fills the log record from the current RequestContext. Any exception, including one from
        // a missing context or a failed write, is logged at info level and swallowed, so a logging
        // failure never aborts the caller's save.
        try {
            AppLogInfo info = new AppLogInfo();
            info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            info.setBizAppID("18XSXYEL8//U");
            info.setBizObjID(operateFormId);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(RequestContext.get().getClient());
            info.setClientIP(RequestContext.get().getLoginIP());
            info.setOpName(operateName);
            info.setOpDescription(operateDescription);
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * Returns the full printed trace, with causes, as one string; a null argument yields a fixed
     * placeholder text, so the result is never null.
     */
    public static String getExceptionStacktrace(Throwable exception) {
        String recultValue = "exception is null!!!!";
        if (exception != null) {
            StringWriter stringWriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringWriter));
            recultValue = stringWriter.toString();
        }
        return recultValue;
    }

    /**
     * A locale string counts as empty when it is null, has no keys, or every language value is
     * blank under isEmpty(String). For example, {zh_CN:"  ", en_US:null} is empty, while
     * {zh_CN:"", en_US:"x"} is not.
     */
    public static boolean isEmpty(ILocaleString value) {
        if (value == null || value.keySet().isEmpty())
            return true;
        else {
            for (String key : value.keySet()) {
                if (isNotEmpty(value.get(key))) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean isNotEmpty(ILocaleString value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(String value) {
        // trim() strips characters up to U+0020, so whitespace-only text counts as empty.
        if (value == null || value.trim().length() <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Long val) {
        // Zero counts as empty, the same as null, so an unset numeric id is treated as absent.
        if (val == null || val == 0L) {
            return true;
        }
        return false;
    }

    /**
     * Runs validation first. Validation also changes channelParam in place: it wraps name and
     * fromUserName as LocaleString and encodes the password before anything is saved. Exceptions
     * from the DB or cache step become a failure map holding the exception message. Because the DB
     * save runs first, a cache failure leaves the record already saved.
     */
    public static Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
        Map<String, Object> result = new HashMap<String, Object>();
        result = checkChannelNecessaryParam(channelParam);
        // wrapResult always stores a Boolean under RESULT, so this unboxing never meets null.
        if (!(Boolean) result.get(RESULT)) {
            return result;
        }
        try {
            updateChannelDBData(channelParam);
            updateChannelCacheData(channelParam);
            result = wrapResult(SUCCESS);
        } catch (Exception e) {
            result = wrapResult(e.getMessage());
        }
        return result;
    }

    /**
     * Localized prefix; callers append the name of the field that failed.
     */
    private static String getParamCheckTip() {
        return ResManager.loadKDString("请检查接口入参属性", MESSAGEUTILS_1, BOSMSERVICEMESSAGE, new Object[0]);
    }

    /**
     * Checks the fields every channel needs, then the extra SMTP fields when number is "email". It
     * returns a success map or a failure map. The type conversions here are not inside
     * updateChannelData's try, so a name or fromUserName that is neither ILocaleString nor String
     * throws ClassCastException to the caller.
     */
    private static Map<String, Object> checkChannelNecessaryParam(Map<String, Object> channelParam) {
        Object number = channelParam.get(NUMBER);
        if (StringUtils.isBlank(channelParam.get(NUMBER))) {
            return wrapResult(getParamCheckTip() + NUMBER);
        }
        if (StringUtils.isBlank(channelParam.get("name"))) {
            return wrapResult(getParamCheckTip() + "name");
        }
        // A plain string name is copied into both the zh_CN and zh_TW slots, so later code can
        // rely on name being an ILocaleString.
        if (!(channelParam.get("name") instanceof ILocaleString)) {
            ILocaleString name = new LocaleString();
            name.setLocaleValue_zh_CN((String) channelParam.get("name"));
            name.setLocaleValue_zh_TW((String) channelParam.get("name"));
            channelParam.put("name", name);
        }
        if (StringUtils.isBlank(channelParam.get("createDate")) || StringUtils.isBlank(channelParam.get(MODIFYDATE))) {
            return wrapResult(getParamCheckTip() + MODIFYDATE);
        }
        if ("email".equals(number)) {
            Object[] arr = {channelParam.get("smtpHost"), channelParam.get("smtpPort"), channelParam.get("userName"),
                    channelParam.get(PW_FIELD), channelParam.get("fromAccount"), channelParam.get(FROMUSERNAME)};

            boolean exitBlankParam = false;
            // Stops at the first blank SMTP field; the failure message does not say which one was
            // blank.
            for (int i = 0; i < arr.length; i++) {
                if (StringUtils.isBlank(arr[i])) {
                    exitBlankParam = true;
                    break;
                }
            }

            if (exitBlankParam) {
                return wrapResult(getParamCheckTip());
            } else if (!(channelParam.get(FROMUSERNAME) instanceof ILocaleString)) {
                ILocaleString fromUserName = new LocaleString();
                fromUserName.setLocaleValue_zh_CN((String) channelParam.get(FROMUSERNAME));
                fromUserName.setLocaleValue_zh_TW((String) channelParam.get(FROMUSERNAME));
                channelParam.put(FROMUSERNAME, fromUserName);
            }
            String pw = (String) channelParam.get(PW_FIELD);
            // A password that already starts with the fixed prefix is kept as is, so a value that
            // already carries it is not passed through Encrypters.encode a second time.
            String pwAfterEncode = pw.startsWith("d@f*g:")? pw:Encrypters.encode(pw);
            channelParam.put(PW_FIELD, pwAfterEncode);
        }

        return wrapResult(SUCCESS);
    }

    /**
     * Works as an upsert keyed by number: it loads the existing msg_channel row with only the
     * listed properties, or creates a new one, then overwrites the fields from the map. A null
     * number matches no row, so a new object is created. Callers ignore the returned map.
     */
    private static Map<String, Object> updateChannelDBData(Map<String, Object> channelParam) {
        Object number = channelParam.get(NUMBER);
        String properties = "number,name,category,mobileapp,serviceclass,enable,modifydate,createdate,smtphost,smtpport,username,password,fromaccount," +
                "fromusername,tls,domain,smsapiurl,smscode,clientid,clientsecret,mobileappconfig,config";
        QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "=", number)};
        DynamicObject targetChannle = BusinessDataServiceHelper.loadSingle(MSG_CHANNEL, properties, filters);
        if (targetChannle == null) {
            targetChannle = BusinessDataServiceHelper.newDynamicObject(MSG_CHANNEL);
        }
        targetChannle.set(NUMBER, number);
        targetChannle.set("name", channelParam.get("name"));
        targetChannle.set("category", channelParam.get("category"));
        targetChannle.set("mobileapp", channelParam.get("mobileApp"));
        targetChannle.set("serviceclass", channelParam.get("serviceClass"));
        targetChannle.set(ENABLE, channelParam.get(ENABLE));
        targetChannle.set(MODIFYDATE, channelParam.get(MODIFYDATE));
        targetChannle.set("createdate", channelParam.get("createDate"));
        // Each channel type gets its own group of fields. Any number other than "email" and "sms",
        // including "yunzhijia", stores only mobileAppConfig.
        if ("email".equals(number)) {
            targetChannle.set("smtphost", channelParam.get("smtpHost"));
            targetChannle.set("smtpport", channelParam.get("smtpPort"));
            targetChannle.set("username", channelParam.get("userName"));
            targetChannle.set(PW_FIELD, channelParam.get(PW_FIELD));
            targetChannle.set("fromaccount", channelParam.get("fromAccount"));
            targetChannle.set(FROMUSERNAME, channelParam.get(FROMUSERNAME));
            targetChannle.set("tls", channelParam.get("tls"));
            targetChannle.set("domain", channelParam.get("domain"));
        } else if ("sms".equals(number)) {
            targetChannle.set("smsapiurl", channelParam.get("smsApiUrl"));
            targetChannle.set("smscode", channelParam.get("smsCode"));
            targetChannle.set("clientid", channelParam.get("clientId"));
            targetChannle.set("clientsecret", channelParam.get("clientSecret"));
        } else if ("yunzhijia".equals(number)) {
            targetChannle.set("mobileappconfig", channelParam.get("mobileAppConfig"));
        } else {
            targetChannle.set("mobileappconfig", channelParam.get("mobileAppConfig"));
        }
        Object timeStep = channelParam.get("timeStep");
        Object retries = channelParam.get("retries");
        // The config column is written only when at least one retry value is given; otherwise an
        // existing row keeps its previous config. fastjson drops null values by default. For
        // example, timeStep 30 with no retries gives {"timestep":30}.
        if (StringUtils.isNotBlank(timeStep) || StringUtils.isNotBlank(retries)) {
            JSONObject retryConfig = new JSONObject();
            retryConfig.put("timestep", timeStep);
            retryConfig.put("retries", retries);
            targetChannle.set("config", retryConfig.toJSONString());
        }

        // The save runs first; the success log is written only if the save did not throw.
        SaveServiceHelper.save(new DynamicObject[]{targetChannle});
        //添加操作记录
        addOperateLog(MSG_CHANNEL, ResManager.loadKDString("保存", "MessageUtils_2", BOSMESSAGECOMMON, new Object[0]),
                String.format(ResManager.loadKDString("%s数据库更新成功", "MessageUtils_3", BOSMESSAGECOMMON, new Object[0]), number));
        return wrapResult(SUCCESS);
    }

    /**
     * Refreshes the channel tag key, then this channel's cache entry. It passes !enable, the same
     * way setEnable does. ENABLE must be a Boolean in the map: a missing value throws on unboxing,
     * and updateChannelData turns that into a failure after the DB row has been saved. It returns
     * null, and the caller ignores it.
     */
    private static Map<String, Object> updateChannelCacheData(Map<String, Object> channelParam) {
        MessageChannelUtils.updateMsgChannelTagKeyInCache();
        String number = (String) channelParam.get(NUMBER);
        boolean enable = ((Boolean) channelParam.get(ENABLE));
        MsgServiceCache.refreshMsgChannelCacheInfo(number, !enable);
        addOperateLog(MSG_CHANNEL, ResManager.loadKDString("保存", "MessageUtils_2", BOSMESSAGECOMMON, new Object[0]),
                String.format(ResManager.loadKDString("%s缓存更新成功", "MessageUtils_4", BOSMESSAGECOMMON, new Object[0]), number));
        return null;
    }

    /**
     * Keeps channels in a group mutually exclusive. When the channel matched by id or number is
     * one of a group, the other members of that group are disabled, each through its own setEnable
     * transaction. Long.equals matches only a Long argument, so an id of another boxed type
     * matches only through number. A blank pkId returns before the number is checked.
     */
    public static void wrapYunzhijiaChannel(Object pkId, String number) {
        if (StringUtils.isBlank(pkId)) return;
        if (pkId.equals(475756772099906560L) || "yunzhijia".equalsIgnoreCase(number)) {
            setEnable(788906877554546688L, false);
            setEnable(1010798510410329088L, false);
        }
        if (pkId.equals(788906877554546688L) || "yunzhijiaeco".equalsIgnoreCase(number)) {
            setEnable(475756772099906560L, false);
            setEnable(1010798510410329088L, false);
        }
        if (pkId.equals(1010798510410329088L) || "yunzhijiaup".equalsIgnoreCase(number)) {
            setEnable(475756772099906560L, false);
            setEnable(788906877554546688L, false);
        }

        // A second, two-member group handled the same way; a channel that is already disabled
        // makes setEnable return false without saving.
        if (pkId.equals(742567749984728064L) || "weixinqy".equalsIgnoreCase(number)) {
            setEnable(1532867705844058112L, false);
        }
        if (pkId.equals(1532867705844058112L) || "kingdee_sky".equalsIgnoreCase(number)) {
            setEnable(742567749984728064L, false);
        }
    }

    /**
     * 设置消息渠道启用\禁用状态
     *
     * @param pkId   消息渠道主键
     * @param enable 启用\禁用
     */
    public static boolean setEnable(Object pkId, boolean enable) {
        // Stays empty when a failure happens before the record is read, so the failure log then
        // carries an empty description.
        String channelName = "";
        // Opens a new transaction that is independent of any outer one. It is closed in finally on
        // every path, including the early return when nothing changes.
        TXHandle tx = TX.requiresNew();
        try {
            // A missing record surfaces as an exception here or on the next line, which goes
            // through the rollback branch and is rethrown.
            DynamicObject msgChannel = BusinessDataServiceHelper.loadSingle(pkId, MSG_CHANNEL);
            // If the state already matches, it returns false with no save, no cache refresh and no
            // log.
            if (msgChannel.getBoolean(ENABLE) == enable) {
                return false;
            }
            channelName = msgChannel.getLocaleString("name").getLocaleValue();
            msgChannel.set(ENABLE, enable);
            // modifydate is set to the current epoch milliseconds as a long.
            msgChannel.set(MODIFYDATE, System.currentTimeMillis());
            SaveServiceHelper.save(new DynamicObject[]{msgChannel});
            MessageChannelUtils.updateMsgChannelTagKeyInCache();

            // The second argument is !enable, matching updateChannelCacheData.
            MsgServiceCache.refreshMsgChannelCacheInfo(msgChannel.getString(NUMBER), !enable);
        } catch (Exception e2) {
            tx.markRollback();
            addOperateLog(MSG_CHANNEL, ResManager.loadKDString("修改消息渠道启用状态", "MessageUtils_5", BOSMESSAGECOMMON, new Object[0]), channelName);
            // The exception is rethrown after logging, so callers such as wrapYunzhijiaChannel see
            // the failure.
            throw e2;
        } finally {
            tx.close();
        }

        if (enable == false) {
            addOperateLog(MSG_CHANNEL, ResManager.loadKDString("禁用消息渠道", "MessageUtils_6", BOSMESSAGECOMMON, new Object[0]),
                    String.format(ResManager.loadKDString("%s渠道禁用成功", "MessageUtils_7", BOSMESSAGECOMMON, new Object[0]), channelName));
            // Runs after the transaction has closed, so removeChannelInMsgType's query for enabled
            // channels no longer includes this one. Each affected type is then re-cached. Enabling
            // a channel does not touch msg_type records.
            List<Object> typeIds = removeChannelInMsgType(pkId, null);
            if (typeIds.isEmpty()) return true;
            for (Object id : typeIds) {
                updateChannelsOfTypeInCache(id);
            }
        } else {
            addOperateLog(MSG_CHANNEL, ResManager.loadKDString("启用消息渠道", "MessageUtils_8", BOSMESSAGECOMMON, new Object[0]),
                    String.format(ResManager.loadKDString("%s渠道启用成功", "MessageUtils_9", BOSMESSAGECOMMON, new Object[0]), channelName));
        }
        return true;
    }

    /**
     * 渠道启用、禁用、修改渠道编码时需要将对应渠道从消息类型里面删除或者修改
     *
     * @param channelId
     * @param channelName
     */
    public static List<Object> removeChannelInMsgType(Object channelId, String channelName) {
        // Finds msg_type rows whose channels text contains the id as a substring. For each row, it
        // rebuilds channels and channelname from the channels that are still enabled and whose id
        // appears in the old text. Any listed channel that is now disabled drops out, not only
        // channelId. For example, old "11,22,33" with 22 disabled gives "11,33". All rows are
        // saved together, and their ids are returned for re-caching.
        logger.info(String.format("chanenl[%s-%s] change", channelId, channelName));
        QFilter[] filters = new QFilter[]{new QFilter(CHANNELS, "like", "%" + channelId + "%")};
        DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type",
                "id," + CHANNELS + ",channelname",
                filters);
        // An empty immutable list tells setEnable that no type needs re-caching.
        if (msgTypes == null || msgTypes.length == 0) {
            return Collections.emptyList();
        } else {
            List<Object> typeIds = new ArrayList<Object>(msgTypes.length);
            // The enabled channels are loaded once and reused for every type.
            QFilter enableFilter = new QFilter(ENABLE, "=", "1");
            DynamicObject[] msgChannels = BusinessDataServiceHelper.load(MSG_CHANNEL,
                    "id,number,name", new QFilter[]{enableFilter});
            for (DynamicObject msgType : msgTypes) {
                String standardChannels = msgType.getString(CHANNELS);
                StringBuilder channels = new StringBuilder();
                ILocaleString channelNames = msgType.getLocaleString("channelname");
                // Blanks every language already present so wrapLocaleString can rebuild the names.
                // Languages the type never had stay absent.
                for (String key : channelNames.keySet()) {
                    channelNames.put(key, "");
                }

                if (msgChannels != null && msgChannels.length > 0) {
                    for (DynamicObject msgChannel : msgChannels) {
                        String channelNumber = msgChannel.getString(NUMBER);
                        // sysnotice is never written back into a type's stored channels;
                        // getTypeData adds it again for the notice type.
                        if (SYSNOTICE.equals(channelNumber) || !standardChannels.contains(msgChannel.getString("id"))) {
                            continue;
                        }
                        channels.append(msgChannel.getString("id")).append(",");
                        ILocaleString name = msgChannel.getLocaleString("name");
                        wrapLocaleString(channelNames, name);
                    }
                }
                String chan = channels.toString();
                // Removes the trailing separator; a type left with no enabled channels stores an
                // empty string.
                if (chan.endsWith(",")) {
                    chan = chan.substring(0, chan.length() - 1);
                }
                msgType.set(CHANNELS, chan);
                msgType.set("channelname", channelNames);
                typeIds.add(msgType.get("id"));
            }
            SaveServiceHelper.save(msgTypes);
            return typeIds;
        }
    }

    /**
     * Appends val's text to src, comma-separated, for each language key that src already has.
     * Languages found only in val are ignored, and blank val items leave src unchanged. For
     * example, src {zh_CN:"A", en_US:""} with val {zh_CN:"B", en_US:"Bee"} becomes {zh_CN:"A,B",
     * en_US:"Bee"}.
     */
    public static void wrapLocaleString(ILocaleString src, ILocaleString val) {
        if (isEmpty(val)) return;
        Set<Map.Entry<String, String>> entrySet = src.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String srcItem = entry.getValue();
            String valItem = val.get(key);
            if (isNotEmpty(valItem)) {
                if (isNotEmpty(srcItem)) {
                    srcItem = srcItem + "," + valItem;
                } else {
                    srcItem = valItem;
                }
                src.put(key, srcItem);
            }
        }
    }

    public static void updateChannelsOfTypeInCache(Object typeId) {
        // typeId must be a Long, or the cast throws. An empty map means getTypeData failed or
        // found nothing, so the cache is left unchanged.
        Map<String, Object> typeInfo = getTypeData((Long) typeId, null);
        if (typeInfo.isEmpty()) return;
        String typeNumber = (String) typeInfo.get(NUMBER);
        // Uses the type number as the key, the same key that getMessageTypeInfo reads.
        MsgServiceCacheHelper.putMessageTypeCache(typeNumber, SerializationUtils.toJsonString(typeInfo));
    }

    /**
     * 封装返回结果值。
     *
     * @param description
     * @return
     */
    public static Map<String, Object> wrapResult(String description) {
        // Only the exact text "success" produces result true with code "0". Anything else,
        // including null, produces result false with code "400", and the text is inserted into the
        // localized failure message. For example, "timeout" gives a description ending in
        // "timeout".
        Map<String, Object> sendResult = new HashMap<>();
        if (SUCCESS.equals(description)) {
            sendResult.put(RESULT, true);
            sendResult.put("code", "0");
            sendResult.put("description", String.format(ResManager.loadKDString("操作成功。", "MessageUtils_10", BOSMESSAGECOMMON, new Object[0])));
        } else {
            sendResult.put(RESULT, false);
            sendResult.put("code", "400");
            sendResult.put("description", String.format(ResManager.loadKDString("操作失败%s", "MessageUtils_11", BOSMESSAGECOMMON, new Object[0]), description));
        }
        // Logs the raw description, not the localized text.
        logger.info("MessageUtils--result: "+description);
        return sendResult;
    }

    /**
     * 封装返回结果值。
     *
     * @param description
     * @param data
     * @return
     */
    public static Map<String, Object> wrapResult(String description, Object data) {
        Map<String, Object> sendResult = wrapResult(description);
        // Adds the payload under "data"; result, code and description still come from the
        // description text.
        sendResult.put("data", data);
        return sendResult;
    }

    /**
     * 封装返回结果值。
     *
     * @param result
     * @param description
     * @param data
     * @return
     */
    public static Map<String, Object> wrapResult(boolean result, String description, Object data) {
        // Only the result flag is overridden. Code and description still follow the text, so
        // wrapResult(true, "x", d) gives result true with code "400".
        Map<String, Object> sendResult = wrapResult(description, data);
        sendResult.put(RESULT, result);
        return sendResult;
    }

    /**
     * 根据消息模板 number 获取消息模板信息
     *
     * @param templateNumber
     * @return
     * @see getMessageTemplateInfo
     */
    public static Map<String, Object> getMessageTemplateLocalByNumber(String templateNumber) {
        logger.info("getMessageTemplateLocalByNumber-templateNumber:" + templateNumber);
        // Passing only a number makes getMessageTemplateInfo skip the type, channel, scene and
        // entity path.
        return getMessageTemplateInfo(templateNumber, null, null, null, null);
    }

    /**
     * 根据消息模板 number 或类型、渠道、场景、实体编码查询模板以及国际化信息
     *
     * @param templateNumber
     * @return
     * @see getMessageTemplateInfo
     */
    public static List<ILocaleString> getMessageTemplateLocale(String templateNumber, String type, String channel, String scene, String entityNumber) {
        // Returns zero or one element. The tplContent JSON is parsed back into a LocaleString,
        // which also contains the commonlang entry added by getMessageTemplateInfo.
        logger.info("getMessageTemplateLocale-api-templateNumber:" + templateNumber);
        List<ILocaleString> templates = new ArrayList<ILocaleString>();
        Map<String, Object> mapData = getMessageTemplateInfo(templateNumber, type, channel, scene, entityNumber);
        if (!mapData.isEmpty()) {
            Object tpl = mapData.get(TPLCONTENT);
            if (StringUtils.isNotBlank(tpl)) {
                ILocaleString template = (ILocaleString) SerializationUtils.fromJsonString((String) mapData.get(TPLCONTENT), LocaleString.class);
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * 根据消息模板的number 优先，获取消息模板，通过类型、渠道、场景、和实体编码，保留兼容性
     *
     * @param templateNumber
     * @return
     */
    public static Map<String, Object> getMessageTemplateInfo(String templateNumber, String type, String channel, String scene, String entityNumber) {

        // A template number takes priority. Without one, type and channel are required, and scene
        // and entity default to "default" and "wf_task". The cache is read first and the database
        // second. The result holds tplContent as JSON, bizPlugin and tplNumber, or is an empty map
        // when nothing matches.
        logger.info(String.format("getMessageTemplateInfo, number:[%s], type:[%s], channel:[%s], scene:[%s], entity:[%s]",
                templateNumber, type, channel, scene, entityNumber));
        Map<String, Object> mapData = new HashMap<>();
        // For example, a blank number with type "notice" but a blank channel returns an empty map
        // without touching the cache or the database.
        if (StringUtils.isBlank(templateNumber) && (StringUtils.isBlank(type) || StringUtils.isBlank(channel))) {
            return mapData;
        }
        String selectFileds = "id, number, msgtype, msgchannel, msgscene, msgentity, msgtemplate, bizplugin, commonlang";
        QFilter[] filters = null;
        String templateCacheData = null;
        boolean isUserTemplateNumber = StringUtils.isNotBlank(templateNumber) ? Boolean.TRUE : Boolean.FALSE;
        //1.先查缓存
        if (isUserTemplateNumber) {
            templateCacheData = MsgServiceCacheHelper.getTemplateCache(templateNumber);
        } else {
            // The defaults are applied before building the cache key, so the cache lookup and the
            // database filter use the same values.
            scene = StringUtils.isBlank(scene) ? "default" : scene;
            entityNumber = StringUtils.isBlank(entityNumber) ? "wf_task" : entityNumber;
            templateCacheData = MsgServiceCacheHelper.getTemplateCache(type, channel, scene, entityNumber);
        }
        // A cache hit is accepted only if the JSON text contains both key names; otherwise the
        // database is queried.
        if (!StringUtils.isBlank(templateCacheData) && templateCacheData.contains(BIZPLUGIN) &&
                templateCacheData.contains(TPLCONTENT)) {
            mapData = (Map<String, Object>) SerializationUtils.fromJsonString(templateCacheData, Map.class);
            return mapData;
        }
        //2.再查库
        if (isUserTemplateNumber) {
            filters = new QFilter[]{new QFilter(NUMBER, "=", templateNumber)};
        } else {
            QFilter f1 = new QFilter(MSGTYPE, "=", type);
            QFilter f2 = new QFilter("msgchannel", "=", channel);
            // The like filter only narrows the rows; the loop below requires an exact,
            // case-insensitive match against one comma-separated scene. For example, scene "audit"
            // matches msgscene "preaudit,x" here but is rejected below.
            QFilter f3 = new QFilter(MSGSCENE, "like", "%" + scene + "%");
            QFilter f4 = new QFilter("msgentity", "=", entityNumber);
            filters = new QFilter[]{f1, f2, f3, f4};
        }
        DynamicObject[] tplObjects = BusinessDataServiceHelper.load("msg_template",
                selectFileds, filters);
        if (tplObjects == null || tplObjects.length == 0) {
            return mapData;
        } else {
            ILocaleString templateContent = new LocaleString();
            String bizPluginInfo = null;
            if (!isUserTemplateNumber) {
                boolean hasScene = false;
                DynamicObject tpl = null;
                OUTER:
                for (int i = 0, len = tplObjects.length; i < len; i++) {
                    tpl = tplObjects[i];
                    String msgScene = tpl.getString(MSGSCENE);
                    String[] msgSceneArr = msgScene.split(",");
                    for (int j = 0, length = msgSceneArr.length; j < length; j++) {
                        if (scene.equalsIgnoreCase(msgSceneArr[j])) {
                            ILocaleString tplContent = tpl.getLocaleString("msgtemplate");
                            for (String lang : tplContent.keySet()) {
                                templateContent.put(lang, tplContent.getItem(lang));
                            }
                            // commonlang is stored as one more key inside the template content
                            // map.
                            templateContent.put(COMMONLANG, tpl.getString(COMMONLANG));
                            bizPluginInfo = tpl.getString(BIZPLUGIN);
                            hasScene = true;
                            break OUTER;
                        }
                    }
                }

                // When no row has an exact scene match, the empty map is returned and nothing is
                // cached.
                if (!hasScene) {
                    return mapData;
                }

                mapData.put(TPLCONTENT, SerializationUtils.toJsonString(templateContent));
                mapData.put(BIZPLUGIN, bizPluginInfo);
                mapData.put("tplNumber", tpl.getString(NUMBER));
                // The result is cached under every non-blank scene of the chosen template, so
                // later lookups for its other scenes hit the cache.
                String[] sceneArray = tpl.getString(MSGSCENE).split(",");
                for (String s : sceneArray) {
                    if (StringUtils.isNotBlank(s)) {
                        MsgServiceCacheHelper.putTemplateCache(type, channel, s, entityNumber, SerializationUtils.toJsonString(mapData));
                    }
                }
                return mapData;
            } else {
                // The number filter uses equality, and the first returned row is used.
                DynamicObject tpl = tplObjects[0];
                ILocaleString tplContent = tpl.getLocaleString("msgtemplate");
                for (String lang : tplContent.keySet()) {
                    templateContent.put(lang, tplContent.getItem(lang));
                }
                templateContent.put(COMMONLANG, tpl.getString(COMMONLANG));
                bizPluginInfo = tpl.getString(BIZPLUGIN);

                mapData.put(TPLCONTENT, SerializationUtils.toJsonString(templateContent));
                mapData.put(BIZPLUGIN, bizPluginInfo);
                mapData.put("tplNumber", tpl.getString(NUMBER));
                // Nothing is cached when no row matches, so a missing template is queried again on
                // every call.
                MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(mapData));
            }
        }
        return mapData;
    }

    /**
     * 校验附件大小是否超过规定值。
     *
     * @param attachments
     * @return
     */
    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        // Sums the byte lengths of all attachments; the limit must be strictly exceeded. For
        // example, two 3 MiB files total 6,291,456 bytes and return true, while exactly 5,242,880
        // bytes returns false.
        boolean isAttachmentBeyondLimit = Boolean.FALSE;
        long size = 0;
        for (byte[] bt : attachments) {
            size += bt.length;
        }
        if (size > ATTACHMENTSIZELIMIT) {
            isAttachmentBeyondLimit = Boolean.TRUE;
        }
        return isAttachmentBeyondLimit;
    }

    /**
     * 校验消息内容是否超过规定值。
     *
     * @param messageContent
     * @return
     */
    public static boolean isMessageContentBeyondLimit(ILocaleString messageContent) {
        // Only the text for the current locale is measured; other languages are not checked. For
        // example, 600,000 characters exceeds 524,288 and returns true.
        boolean isContentBeyondLimit = Boolean.FALSE;
        String content = messageContent.getLocaleValue();
        if (content != null && content.length() > CONTETNSIZELIMIT / 2) {
            isContentBeyondLimit = Boolean.TRUE;
        }
        return isContentBeyondLimit;
    }

    /**
     * 获取消息类型与渠道信息。
     *
     * @param number
     * @return
     */
    public static Map<String, Object> getMessageTypeInfo(String number) {
        // Cached JSON that does not parse is logged and treated as a miss. On a miss the database
        // result is cached even when it is empty. An empty cached "{}" parses to an empty map,
        // which counts as a miss again on the next call, so the database is queried again.
        Map<String, Object> typeInfo = new HashMap<>();
        String typeData = MsgServiceCacheHelper.getMessageTypeCache(number);
        if (StringUtils.isNotBlank(typeData)) {
            try {
                typeInfo = (Map<String, Object>) SerializationUtils.fromJsonString(typeData, Map.class);
            } catch (Exception e) {
                logger.info(String.format("invalid json string[%s] with error[%s]", typeData, e.getMessage()));
            }
        }
        if (StringUtils.isBlank(typeData) || typeInfo.isEmpty()) {
            typeInfo = getTypeData(null, number);
            MsgServiceCacheHelper.putMessageTypeCache(number, SerializationUtils.toJsonString(typeInfo));
        }
        return typeInfo;
    }

    /**
     * Looks up by id when one is given, otherwise by number, and turns the stored comma-separated
     * channel ids into channel numbers. typeInfo is filled only at the end, so any exception,
     * including no matching row or a non-numeric id, yields an empty map.
     */
    private static Map<String, Object> getTypeData(Long typeId, String number) {
        Map<String, Object> typeInfo = new HashMap<>();
        QFilter[] filters = null;
        if (StringUtils.isNotBlank(typeId)) {
            filters = new QFilter[]{new QFilter("id", "=", typeId)};
        } else {
            filters = new QFilter[]{new QFilter(NUMBER, "=", number)};
        }
        String chennelIds = null;
        try {
            DynamicObject typeObj = BusinessDataServiceHelper.loadSingle("msg_type", "id," + NUMBER + "," + CHANNELS, filters);
            String typeNumber = typeObj.getString(NUMBER);
            chennelIds = typeObj.getString(CHANNELS);
            typeId = typeObj.getLong("id");
            StringBuilder channelNumbers = new StringBuilder();
            if (StringUtils.isNotBlank(chennelIds)) {
                // A single leading comma is dropped, and blank pieces are skipped below. For
                // example, ",11,22" becomes the ids [11, 22].
                String channelIDs = chennelIds.trim().startsWith(",") ? chennelIds.substring(1) : chennelIds;
                List<Long> channelIdList = new ArrayList<>();
                for (String channelId : channelIDs.split(",")) {
                    if (channelId == null || StringUtils.isBlank(channelId)) {
                        continue;
                    }
                    channelIdList.add(Long.parseLong(channelId));
                }
                if (channelIdList.size() != 0) {
                    QFilter[] channeleFilters = new QFilter[]{new QFilter("id", "in", channelIdList)};
                    DynamicObject[] channelObjs = BusinessDataServiceHelper.load("msg_channel", "id," + NUMBER, channeleFilters);
                    if (channelObjs != null && channelObjs.length > 0) {
                        for (int i = 0; i < channelObjs.length; i++) {
                            DynamicObject channelObj = channelObjs[i];
                            // Numbers are joined in the order the channels load, which need not
                            // match the stored id order.
                            if (i == channelObjs.length - 1) {
                                channelNumbers.append(channelObj.getString(NUMBER));
                            } else {
                                channelNumbers.append(channelObj.getString(NUMBER)).append(',');
                            }
                        }
                    }
                }
            }

            // The notice type always gets sysnotice appended, which makes up for
            // removeChannelInMsgType never storing it.
            if ("notice".equalsIgnoreCase(typeNumber)) {
                if (channelNumbers.length() != 0) {
                    channelNumbers.append(",").append(SYSNOTICE);
                } else {
                    channelNumbers.append(SYSNOTICE);
                }

            }
            typeInfo.put("id", typeId);
            typeInfo.put(NUMBER, typeNumber);
            typeInfo.put(CHANNELS, channelNumbers.toString());
        } catch (Exception e) {
            logger.info("getTypeData--queryDBHasException:" + e.getMessage());
        }
        return typeInfo;
    }

    /**
     * Strips HTML tags from every language of messageContent in place, and from the plain content.
     * A null messageInfo is a no-op.
     */
    public static void clearHtmlTags(MessageInfo messageInfo) {
        if (messageInfo != null) {
            if (messageInfo.getMessageContent() != null) {
                ILocaleString messageContent = messageInfo.getMessageContent();
                for (Map.Entry<String, String> entry : messageInfo.getMessageContent().entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    messageContent.setItem(k, MessageHtmlFormatUtil.clearHtmlTags(v));
                }
            }
            messageInfo.setContent(MessageHtmlFormatUtil.clearHtmlTags(messageInfo.getContent()));
        }
    }

    /**
     * @param filterStr
     * @return
     */
    public static String removeSurplusMarksInFilter(String filterStr) {
        try {
            // Matches "is not null" in any letter case, followed by two quote characters, single
            // or double and in any mix, with optional whitespace around them. For example, "a IS
            // NOT NULL ''" becomes "a is not null", with the phrase rewritten in lower case.
            String regex = "(?i)is not null(\\s*)(\"|')(\\s*)(\"|')";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(filterStr);
            return matcher.replaceAll("is not null");
        } catch (Exception e) {
            logger.info("MessageUtils_removeSurplusMarksInFilter_这里应该不会报错吧0.0" + e.getMessage());
            // On any exception, including a null filterStr, the input is returned unchanged.
            return filterStr;
        }
    }


    /**
     * eg:{ "col":"{name}",  "operate":" is not null'' and  m0.fdatavalue != '1'",    "value":""}
     * 处理解析解析过滤条件的所有中间实现 后面case补充在此
     * @param sql
     * @param formFieldMapSQLFiled
     */
    public static String dealUnreplacField(String sql, Map<String, String> formFieldMapSQLFiled){
        // For each key, it replaces "and" followed by the key, in any letter case and with the
        // surrounding whitespace, by "and <value> ". For example, key fname with value m0.fname
        // turns "a=1 AND   fname = 'x'" into "a=1 and m0.fname = 'x'". Keys are read as
        // regular-expression text, and values as replacement text where $ and \ are special. An
        // exception is logged and returns the replacements done so far.
        try {
            for (Map.Entry<String, String> entry : formFieldMapSQLFiled.entrySet()) {
                String key_ = entry.getKey();
                String regex_ = "(?i)and(\\s*)" + key_ + "(\\s*)";
                Pattern pattern_ = Pattern.compile(regex_);
                Matcher matcher_ = pattern_.matcher(sql);
                if(matcher_.find()) {
                    sql = matcher_.replaceAll("and " + entry.getValue() + ' ');
                }
            }
        } catch (Exception e) {
            logger.info("MessageListPlugin.dealUnreplacField_解析过滤条件：" + e.getMessage());
        }
        return sql;
    }


    /**
     * 获取三个月零三天前的日期
     * @return
     */
    public static Date getDateBeforeThreeMonths() {
        // Calendar.add clamps the day to the end of a shorter month. For example, starting on the
        // 31st, if the month three months back has 30 days, the month step lands on the 30th and
        // the day step then lands on the 27th.
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MONTH, -3);
        // In add, DAY_OF_WEEK moves the date by whole days, the same way DAY_OF_MONTH does.
        cal.add(Calendar.DAY_OF_WEEK, -3);
        return cal.getTime();
    }
}
