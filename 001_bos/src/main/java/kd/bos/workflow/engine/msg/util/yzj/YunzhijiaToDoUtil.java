/*
 * Splits workflow to-dos and messages into one copy per receiver language, and prepares and
 * records the Yunzhijia channel's to-dos. The rebuild methods group receivers by their default
 * language and give each copy that language's texts plus a "lang" parameter, which
 * rebuildNewYzjMessage and the handlers read back. transformToDo builds one YzjToDoProperty per
 * receiver with an open id, taking app settings from WfConfigurationUtil. buildYzjBodyData and
 * buildYzjNewBodyData turn it into the request body of the older or the new app.
 * updateYzjTodoState then keeps one wf_yzjtodo row per task and receiver, and
 * deleteYzjTodoStateByProcessInstanceId removes a process's rows.
 */
package kd.bos.workflow.engine.msg.util.yzj;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;

/**
 * Shared helpers of the channel handlers for to-dos and messages: one copy per receiver language,
 * each with the text of that language and the language in its "lang" parameter.
 */
public class YunzhijiaToDoUtil {
    private static final String LANG = "lang";

    private YunzhijiaToDoUtil() {
    }

    /**
     * A new list is returned, so callers may change it without touching the original; null gives
     * an empty list they can add to.
     */
    public static List<Long> cloneUserList(List<Long> userIds) {
        return userIds == null ? new ArrayList<>() : new ArrayList<>(userIds);
    }

    /**
     * One message per language of the receivers. A message to all users, or without receivers,
     * is returned alone with the text of the current language.
     */
    public static List<MessageInfo> rebuildMessage(MessageInfo message) {
        List<MessageInfo> ret = new ArrayList<>();
        // The same message object, not a copy, comes back alone and gets no "lang" parameter.
        if (message.isToAll() || message.getUserIds() == null || message.getUserIds().isEmpty()) {
            ret.add(message);
            return ret;
        }
        // Groups keep the order of each language's first receiver. Example: users 1, 2 and 3 with
        // zh_CN, en_US and zh_CN give a zh_CN copy for [1, 3], then an en_US copy for [2].
        for (Map.Entry<String, List<Long>> group : groupByLang(message.getUserIds()).entrySet()) {
            String lang = group.getKey();
            MessageInfo copy = message.copy();
            copy.setUserIds(group.getValue());
            // Each text is the language's value from the multi-language field, or the message's
            // plain value when that is missing or empty.
            copy.setContent(localeValue(message.getMessageContent(), lang, message.getContent()));
            copy.setTitle(localeValue(message.getMessageTitle(), lang, message.getTitle()));
            copy.setTag(localeValue(message.getMessageTag(), lang, message.getTag()));
            // Handlers read this parameter to know which language a copy is in.
            copy.getParams().put(LANG, lang);
            ret.add(copy);
        }
        return ret;
    }

    /** One to-do per language of the receivers, with the to-do title and content of that language. */
    public static List<ToDoInfo> rebuildToDoInfo(ToDoInfo info) {
        List<ToDoInfo> ret = new ArrayList<>();
        // Without receivers the original to-do is returned alone, with no "lang" parameter.
        if (info.getUserIds() == null || info.getUserIds().isEmpty()) {
            ret.add(info);
            return ret;
        }
        for (Map.Entry<String, List<Long>> group : groupByLang(info.getUserIds()).entrySet()) {
            String lang = group.getKey();
            ToDoInfo copy = new ToDoInfo();
            copy.setTaskId(info.getTaskId());
            copy.setUserIds(group.getValue());
            copy.setNotifyType(info.getNotifyType());
            copy.setUrl(info.getUrl());
            copy.setState(info.getState());
            copy.setCheck(info.isCheck());
            copy.setTodoType(info.getTodoType());
            copy.setBizType(info.getBizType());
            copy.setTplScene(info.getTplScene());
            copy.setSource(info.getSource());
            // The multi-language title and content stay on each copy next to the resolved
            // single-language ones.
            copy.setToDoTitle(info.getToDoTitle());
            copy.setToDoContent(info.getToDoContent());
            copy.setTitle(localeValue(info.getToDoTitle(), lang, info.getTitle()));
            copy.setContent(localeValue(info.getToDoContent(), lang, info.getContent()));
            // The original's params must not be null. Each copy gets its own map, so its "lang"
            // does not reach the others or the original.
            Map<String, Object> params = new HashMap<>(info.getParams());
            params.put(LANG, lang);
            copy.setParams(params);
            ret.add(copy);
        }
        return ret;
    }

    /** The new edition's to-dos: one per language of the receivers, as {@link #rebuildToDoInfo}. */
    public static List<ToDoInfo> rebuildNewYzjToDoInfo(ToDoInfo info) {
        return rebuildToDoInfo(info);
    }

    /**
     * The new edition's messages: one per language of the receivers; a copy without content takes
     * the subject of the task in its language.
     */
    public static List<MessageInfo> rebuildNewYzjMessage(MessageInfo message, DynamicObject task) {
        List<MessageInfo> messages = rebuildMessage(message);
        ILocaleString subject = task == null ? null : task.getLocaleString("subject");
        for (MessageInfo copy : messages) {
            // Only copies whose content is empty take the task's subject; others keep their text.
            if (WfUtils.isEmpty(copy.getContent())) {
                Object lang = copy.getParams() == null ? null : copy.getParams().get(LANG);
                // A copy without "lang" looks up a null language. Like any copy whose language has
                // no text, it falls back to the subject's getLocaleValue, or null without a task.
                copy.setContent(localeValue(subject, lang == null ? null : String.valueOf(lang),
                        subject == null ? null : subject.getLocaleValue()));
            }
        }
        return messages;
    }

    private static Map<String, List<Long>> groupByLang(List<Long> userIds) {
        Map<String, List<Long>> groups = new LinkedHashMap<>();
        for (Long userId : userIds) {
            // One lookup per receiver; users with the same default language end up in one group.
            String lang = WfMultiLangUtils.getUserDefaultLang(userId);
            groups.computeIfAbsent(lang, k -> new ArrayList<>()).add(userId);
        }
        return groups;
    }

    private static String localeValue(ILocaleString value, String lang, String defaultValue) {
        if (value != null) {
            String text = value.get(lang);
            // Empty text counts as missing, so the default is used.
            if (WfUtils.isNotEmpty(text)) {
                return text;
            }
        }
        return defaultValue;
    }

    private static final String STATEENTITY = "wf_yzjtodo";
    private static final String USERENTITY = "bos_user";

    /** The to-do of every receiver that has an open id, with the app settings and addresses of the channel. */
    public static List<YzjToDoProperty> transformToDo(MessageContext ctx, ToDoInfo info, YzjToDoState state, String type) {
        List<YzjToDoProperty> ret = new ArrayList<>();
        // Every to-do of this method uses the FLOWASSIST public account settings.
        String pubacc = YunzhijiaCommonUtil.FLOWASSIST;
        String entityNumber = ctx == null ? null : ctx.getEntityNumber();
        for (MessageUser user : getMessageUsers(info.getUserIds())) {
            // getMessageUsers gives unknown users a null open id, so they are dropped here.
            if (WfUtils.isEmpty(user.getOpenId())) {
                continue;
            }
            YzjToDoProperty property = new YzjToDoProperty();
            property.setTaskId(String.valueOf(info.getTaskId()));
            property.setUserid(String.valueOf(user.getUserId()));
            property.setUserName(user.getUserName());
            property.setOpenId(user.getOpenId());
            // The user's own eid is preferred; otherwise the configured one for the type, account
            // and entity is used.
            property.setEid(WfUtils.isNotEmpty(user.getEid()) ? user.getEid()
                    : WfConfigurationUtil.getLightAppEid(type, pubacc, entityNumber));
            property.setType(type);
            // These settings depend only on type, account and entity, so every receiver's property
            // carries the same values.
            property.setAppId(WfConfigurationUtil.getLightAppId(type, pubacc, entityNumber));
            property.setAppSecret(WfConfigurationUtil.getLightAppSecret(type, pubacc, entityNumber));
            property.setEcoSecret(WfConfigurationUtil.getEcoSecret(type, pubacc, entityNumber));
            property.setAuthUrl(WfConfigurationUtil.getAuthURL(type, pubacc, entityNumber));
            property.setCreateUrl(WfConfigurationUtil.getGenerateTodoUrl(type, pubacc, entityNumber));
            property.setHandleUrl(WfConfigurationUtil.getHandleTodoUrl(type, pubacc, entityNumber));
            property.setCheckUrl(WfConfigurationUtil.getCheckTodoUrl(type, pubacc, entityNumber));
            ret.add(property);
        }
        return ret;
    }

    /**
     * The body of a request of the older app: the to-do (source id, app, receivers) and, on
     * create, its title, text and address; other states name the action on the receiver's item.
     */
    public static JSONObject buildYzjBodyData(ToDoInfo info, YzjToDoProperty property, List<String> openIds,
            YzjToDoState state, String type) {
        JSONObject body = new JSONObject();
        // The app id serves both as the source type and, on create, as appid; the task id is the
        // source item id.
        body.put("sourcetype", property.getAppId());
        body.put("sourceitemid", property.getTaskId());
        if (YzjToDoState.CREATE == state) {
            body.put("title", info.getTitle());
            body.put("content", info.getContent());
            body.put("url", info.getUrl());
            body.put("appid", property.getAppId());
            body.put("headimg", "");
            List<JSONObject> params = new ArrayList<>();
            // A null list gives an empty params array; each receiver gets an empty status object.
            for (String openId : openIds == null ? new ArrayList<String>() : openIds) {
                JSONObject param = new JSONObject();
                param.put("openid", openId);
                param.put("status", new JSONObject());
                params.add(param);
            }
            body.put("params", params);
        } else {
            // Non-create states address only the property's own open id, whatever openIds holds.
            List<String> receivers = new ArrayList<>();
            receivers.add(property.getOpenId());
            body.put("openids", receivers);
            JSONObject action = new JSONObject();
            // A state other than DEAL or DELETE sends an empty actiontype.
            if (YzjToDoState.DEAL == state) {
                action.put("deal", 1);
            } else if (YzjToDoState.DELETE == state) {
                action.put("delete", 1);
            }
            body.put("actiontype", action);
        }
        return body;
    }

    /**
     * The body of a request of the new app. INIT names the process type of the entity; the other
     * states carry the to-do of the task and its receivers. Null when a to-do has no task.
     */
    public static JSONObject buildYzjNewBodyData(ToDoInfo info, YzjToDoProperty property, List<String> openIds,
            YzjToDoState state) {
        // Callers must check for null before sending.
        if (info == null || info.getTaskId() == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        // The app id is always the new app's configured one, not the property's.
        body.put("appId", WfConfigurationUtil.getLightAppId(YunzhijiaCommonUtil.YUNZHIJIANEW, YunzhijiaCommonUtil.FLOWASSIST, null));
        // The to-do's params must not be null; its entityNumber names the process type on INIT.
        Object entityNumber = info.getParams().get("entityNumber");
        // INIT returns with only appId, typeId and typeName.
        if (YzjToDoState.INIT == state) {
            body.put("typeId", entityNumber);
            body.put("typeName", info.getTitle());
            return body;
        }
        body.put("bizId", String.valueOf(info.getTaskId()));
        body.put("flowId", info.getParams().get("businessKey"));
        // openIds is used when given; otherwise the property's single open id, or an empty list
        // when there is no property.
        List<String> receivers = openIds;
        if (receivers == null) {
            receivers = new ArrayList<>();
            if (property != null) {
                receivers.add(property.getOpenId());
            }
        }
        body.put("todoTo", receivers);
        // Only CREATE carries the title, text and links, with the same url for mobile and web.
        if (YzjToDoState.CREATE == state) {
            body.put("title", info.getTitle());
            body.put("content", info.getContent());
            body.put("mobileLink", info.getUrl());
            body.put("webLink", info.getUrl());
        }
        return body;
    }

    /**
     * Records the outcome of each receiver's to-do: sent ones with result "true", failed ones with
     * result "false" and one more retry.
     */
    public static void updateYzjTodoState(Long procInstId, ToDoInfo info, List<YzjToDoProperty> success,
            List<YzjToDoProperty> errors, YzjToDoState state, String type) {
        List<DynamicObject> rows = new ArrayList<>();
        // Null lists are treated as empty.
        if (success != null) {
            for (YzjToDoProperty property : success) {
                rows.add(stateRow(procInstId, info, property, state, type, true));
            }
        }
        if (errors != null) {
            for (YzjToDoProperty property : errors) {
                rows.add(stateRow(procInstId, info, property, state, type, false));
            }
        }
        // No save call is made when both lists are empty.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject stateRow(Long procInstId, ToDoInfo info, YzjToDoProperty property, YzjToDoState state,
            String type, boolean sent) {
        // The property's userid must be numeric text; transformToDo sets it from the user id.
        Long userId = Long.valueOf(property.getUserid());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(STATEENTITY,
                "id,taskid,procinstid,userid,openid,state,result,retries,corpid,appid,appname,appsecret,modifydate",
                new QFilter[] { new QFilter("taskid", "=", info.getTaskId()), new QFilter("userid", "=", userId) });
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(STATEENTITY);
            row.set("taskid", info.getTaskId());
            row.set("userid", userId);
            row.set("retries", 0);
        }
        row.set("procinstid", procInstId);
        row.set("openid", property.getOpenId());
        row.set("state", state.getNumber());
        row.set("result", String.valueOf(sent));
        row.set("corpid", property.getEid());
        row.set("appid", property.getAppId());
        // appname holds the channel type string passed in.
        row.set("appname", type);
        row.set("appsecret", property.getAppSecret());
        if (!sent) {
            // Only failures raise the count; e.g. one failure and then one success leave retries
            // at 1.
            row.set("retries", row.getInt("retries") + 1);
        }
        row.set("modifydate", new Date());
        return row;
    }

    public static void deleteYzjTodoStateByProcessInstanceId(Long processInstanceId) {
        // Removes every row of the process instance in a single statement on the workflow
        // database, without loading them.
        DB.execute(DBRoute.workflow, "DELETE FROM T_WF_YZJTODO WHERE FPROCINSTID = ?", new Object[] { processInstanceId });
    }

    /** Whether the to-do opens by the device type instead of always in the mobile page (a setting). */
    public static boolean isYzjOpenDevicePropCanChange() {
        // An absent property, or any value other than "true" in any letter case, gives false.
        return Boolean.parseBoolean(System.getProperty(YunzhijiaCommonUtil.OPENDEVICEPROPCANCHANGE));
    }

    /** The address of the new app's gateway: the configured domain name before the path. */
    public static String editYzjupUrlWithDomain(String url) {
        String domain = WfConfigurationUtil.getDomainName(YunzhijiaCommonUtil.YUNZHIJIANEW, YunzhijiaCommonUtil.FLOWASSIST, null);
        if (WfUtils.isEmpty(domain)) {
            return url;
        }
        // When the domain ends with "/" and the path starts with one, one slash is dropped; when
        // neither has a slash, the two are joined with none. A blank domain returns the path
        // unchanged.
        return domain.endsWith("/") && url.startsWith("/") ? domain + url.substring(1) : domain + url;
    }

    /** The mobile form of an entity, named after the entity with the mobile suffix. */
    public static String getMobEntityNumber(String entityNumber) {
        // Example: "abc" gives "abc_mob".
        return entityNumber + "_mob";
    }

    /** The receivers with their name and open id, in the order given; an unknown user has neither. */
    public static List<MessageUser> getMessageUsers(List<Long> userIds) {
        List<MessageUser> users = new ArrayList<>();
        if (userIds == null) {
            return users;
        }
        for (Long userId : userIds) {
            // One query per user, so the cost grows with the number of receivers.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(USERENTITY, "id,name,useropenid",
                    new QFilter[] { new QFilter("id", "=", userId) });
            String openId = user == null ? null : user.getString("useropenid");
            String name = user == null ? null : user.getString("name");
            // Unknown users still keep their place and id, with a null name and open id.
            users.add(new MessageUser(userId, openId, name, null));
        }
        return users;
    }

    /** The urgency of the app from the task priority: above the normal 50 is urgent. */
    public static String getTransformUrgency(int priority) {
        // Exactly 50 gives "normal", 51 gives "urgent".
        return priority > 50 ? "urgent" : "normal";
    }

    /** The fields shown on the copy: the bill's number, in the receivers' language. */
    public static List<JSONObject> getMainFieldValue(String entityNumber, String businessKey, String lang) {
        List<JSONObject> fields = new ArrayList<>();
        // The bill is loaded by businessKey as its primary key in entityNumber; without a billno
        // property the list stays empty.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        if (bill != null && bill.containsProperty("billno")) {
            JSONObject field = new JSONObject();
            field.put("name", "billno");
            field.put("value", bill.getString("billno"));
            field.put("lang", lang);
            fields.add(field);
        }
        return fields;
    }

    /** The user's enterprise in the app: the configured eid of the new app. */
    public static String getYzjOrgIdByUserId(Long userId) {
        // The same configured eid is returned for every user.
        return WfConfigurationUtil.getLightAppEid(YunzhijiaCommonUtil.YUNZHIJIANEW, YunzhijiaCommonUtil.FLOWASSIST, null);
    }

    /** Milliseconds left until the due date, 0 without one or when it is past. */
    public static double getTaskExpireTime(Date createDate, Date dueDate) {
        if (dueDate == null) {
            return 0;
        }
        // Example: a due date 3000 ms from now gives 3000; a past one gives 0.
        long left = dueDate.getTime() - System.currentTimeMillis();
        return left > 0 ? left : 0;
    }
}
