/*
 * Prepares what the SMS, mail and other channel handlers send and return. It looks up receivers'
 * phone numbers or mail addresses in bos_user, taking the ids from the to-do when one is given and
 * from the message otherwise. It reads the SMS signature from the cached SMS channel settings,
 * appends a message's link to SMS and mail text, and shapes the map a channel call returns. Both
 * address lookups share one bos_user query, and all methods are static with no shared state.
 */
package kd.bos.workflow.engine.msg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * Helpers of the workflow's channel handlers: receivers' phone numbers and mail addresses, the
 * SMS signature, links in SMS and mail text, and the result maps of channel calls.
 */
public class MessageUtils {
    private static final String SUCCESS = "success";
    private static final String SMS = "sms";
    private static final String EMAIL = "email";

    private MessageUtils() {
    }

    /** True when none of the messages has any text to send. */
    public static boolean isBlankMessage(List<MessageInfo> messages) {
        // A null or empty list counts as blank, so callers can skip the send without looping.
        if (messages == null || messages.isEmpty()) {
            return true;
        }
        for (MessageInfo message : messages) {
            // The first message with non-blank content ends the scan; content made only of
            // whitespace still counts as blank.
            if (StringUtils.isNotBlank(message.getContent())) {
                return false;
            }
        }
        return true;
    }

    /** The result of a channel call: code "0" and result true for "success", code "1" otherwise. */
    public static Map<String, Object> wrapResult(String description, Object data) {
        // Only the exact text "success" counts as success: "Success" or null give code "1" and
        // result false.
        boolean success = SUCCESS.equals(description);
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", success ? "0" : "1");
        result.put("result", success);
        result.put("description", description);
        result.put("data", data);
        return result;
    }

    /** "phones": the receivers' mobile numbers; "useridAndPhone": user id to number. */
    public static Map<String, Object> getPhonesByParamsForSms(ToDoInfo toDoInfo, MessageInfo messageInfo) {
        // The to-do's receivers win even when its list is null or empty, in which case loadUsers
        // returns nothing and both results stay empty.
        List<Long> userIds = toDoInfo != null ? toDoInfo.getUserIds() : messageInfo == null ? null : messageInfo.getUserIds();
        Map<String, Object> useridAndPhone = new HashMap<>();
        List<String> phones = new ArrayList<>();
        for (DynamicObject user : loadUsers(userIds, "phone")) {
            String phone = user.getString("phone");
            // Users without a number are left out of both the list and the map. Map keys are the
            // id as text, e.g. user 1001 gives key "1001"; two users sharing a number add it to
            // the list twice.
            if (StringUtils.isNotBlank(phone)) {
                phones.add(phone);
                useridAndPhone.put(String.valueOf(user.getLong("id")), phone);
            }
        }
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("phones", phones);
        ret.put("useridAndPhone", useridAndPhone);
        return ret;
    }

    /** The receivers' mail addresses ("email") or mobile numbers (any other channel). */
    public static List<String> getPhonesEmailAddressByParams(ToDoInfo toDoInfo, MessageInfo messageInfo, String type) {
        List<Long> userIds = toDoInfo != null ? toDoInfo.getUserIds() : messageInfo == null ? null : messageInfo.getUserIds();
        // Any type other than "email", null included, reads the phone field.
        String field = EMAIL.equals(type) ? "email" : "phone";
        List<String> ret = new ArrayList<>();
        for (DynamicObject user : loadUsers(userIds, field)) {
            String value = user.getString(field);
            if (StringUtils.isNotBlank(value)) {
                ret.add(value);
            }
        }
        return ret;
    }

    private static DynamicObject[] loadUsers(List<Long> userIds, String field) {
        // Returning an empty array avoids a query with an empty "in" filter, and callers' loops
        // then run zero times.
        if (userIds == null || userIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Only id and the one requested field are loaded, so callers must read no other property.
        return BusinessDataServiceHelper.load("bos_user", "id," + field, new QFilter[] { new QFilter("id", "in", userIds) });
    }

    /** The SMS signature of a language, as the SMS channel's settings keep it; "" when none. */
    public static String getSingture(String lang) {
        MsgChannelInfo channel = MsgServiceCache.getMsgChannel(SMS);
        // A missing SMS channel or config gives "" rather than null, so callers can append it to
        // text directly.
        if (channel == null || StringUtils.isBlank(channel.getMobileappconfig())) {
            return "";
        }
        JSONObject config = JSONObject.parseObject(channel.getMobileappconfig());
        // The config is read as a JSON object whose "signature" object maps language codes to
        // signatures.
        JSONObject signatures = config == null ? null : config.getJSONObject("signature");
        if (signatures == null) {
            return "";
        }
        // A blank lang falls back to the current language from Lang.get().
        String value = signatures.getString(StringUtils.isBlank(lang) ? Lang.get().toString() : lang);
        return value == null ? "" : value;
    }

    /**
     * SMS and mail carry the message's link in their text: it is appended to every language of
     * the content, unless the text has it already or the showurlinwfsms parameter turns it off for
     * SMS. Other channels open the link themselves.
     */
    public static void wrapMessageContent(MessageInfo message, String type) {
        if (!SMS.equals(type) && !EMAIL.equals(type)) {
            return;
        }
        // contentUrl is preferred over url when both are set.
        String url = StringUtils.isNotBlank(message.getContentUrl()) ? message.getContentUrl() : message.getUrl();
        if (StringUtils.isBlank(url)) {
            return;
        }
        Object showUrl = message.getParams() == null ? null : message.getParams().get("showurlinwfsms");
        // Only a Boolean.FALSE value turns the link off; a missing parameter, or the text "false",
        // keeps it.
        if (SMS.equals(type) && Boolean.FALSE.equals(showUrl)) {
            return;
        }
        ILocaleString content = message.getMessageContent();
        if (content != null && !content.isEmpty()) {
            // The texts are copied into a new LocaleString that replaces the message's content,
            // rather than edited in place.
            ILocaleString wrapped = new LocaleString();
            for (Map.Entry<String, String> entry : content.entrySet()) {
                wrapped.put(entry.getKey(), appendUrl(entry.getValue(), url, type));
            }
            message.setMessageContent(wrapped);
        }
        // The plain content is extended separately, because it is kept apart from the
        // multi-language content.
        if (message.getContent() != null) {
            message.setContent(appendUrl(message.getContent(), url, type));
        }
    }

    private static String appendUrl(String text, String url, String type) {
        // The contains check keeps a second call from adding the link twice; null text stays null.
        if (text == null || text.contains(url)) {
            return text;
        }
        // For SMS, "Approve" becomes "Approve " followed by the url; for mail, a line break and an
        // anchor whose text is the url are added.
        return EMAIL.equals(type) ? text + "<br/><a href=\"" + url + "\">" + url + "</a>" : text + " " + url;
    }

    /** The text of a multi-language value ({"zh_CN": ..., "en_US": ...}) for the current language. */
    public static String spliceData(JSONObject data) {
        // Delegates to handleData, so both give the same result.
        return handleData(data);
    }

    /** The current language's text of a multi-language value, else its first non-blank text. */
    public static String handleData(JSONObject data) {
        if (data == null) {
            return "";
        }
        // Example: {"zh_CN": "审批", "en_US": "Approve"} with current language en_US gives
        // "Approve".
        String value = data.getString(Lang.get().toString());
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        // When the current language's text is blank, the first non-blank value in the object's
        // iteration order is used, and a null object gives "".
        for (Object v : data.values()) {
            if (StringUtils.isNotBlank(v)) {
                return String.valueOf(v);
            }
        }
        return "";
    }

    /**
     * The channel a link was opened from: links carry their channel as apptype, so the channel
     * number, when known, and otherwise the apptype is the channel.
     */
    public static String getApptypeOrChannelNumber(String channelNumber, String apptype) {
        // Example: a blank channel number with apptype "wechat" gives "wechat".
        return StringUtils.isNotBlank(channelNumber) ? channelNumber : apptype;
    }
}
