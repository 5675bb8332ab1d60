/*
 * Sends WeChat Work messages through the public channel and later updates the task cards it sent.
 * sendMessage and dealMessage both look up the channel row whose service class is
 * WeixinqyPublicServiceHandler, build a JSON body and go through post, which takes a token from
 * getToken and posts to the channel's domain. A sent card is found again by the task id that
 * taskId builds from the same message. Its button keys are the clicked keys dealMessage sends, so
 * the two sides must agree. No public method throws: every failure comes back as a result map
 * holding a message.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.workflow.engine.msg.handler.WeixinqyPublicServiceHandler;

/**
 * The WeChat Work public app channel: cards to the receivers' encrypted user ids, sent through the
 * relay service whose address is the channel's domain (msg_channel), with its corp id, agent id
 * and secret.
 */
public class WeixinqyPublicHandler {
    private static final Log logger = LogFactory.getLog(WeixinqyPublicHandler.class);
    /**
     * Message type whose card gets the to-do buttons; every other type gets the unread and read
     * buttons.
     */
    private static final String TODO = "todo";
    private static final String ERRCODE = "errcode";
    private static final String TASK_ID = "task_id";

    private WeixinqyPublicHandler() {
    }

    /** Sends the message: a task card with its link (to-do or unread buttons), else plain text. */
    public static Map<String, Object> sendMessage(WeixinqyMessageInfo messageInfo) {
        logger.info("WeixinqyPublicHandler--sendMessage " + messageInfo);
        // The channel is looked up on each call; with none configured nothing is sent.
        MsgChannelInfo channel = getChannel();
        if (channel == null) {
            return MessageUtils.wrapResult("public weixinqy channel is not configured");
        }
        JSONObject body = new JSONObject();
        // touser takes the user ids text as given, while dealMessage splits that same text on "|",
        // so several receivers come in that form.
        body.put("touser", messageInfo.getUserIds());
        body.put("agentid", channel.getAgentid());
        if (messageInfo.isLinkMsg()) {
            JSONObject card = new JSONObject();
            card.put("title", messageInfo.getTitle());
            card.put("description", messageInfo.getContent());
            card.put("url", messageInfo.getMsgUrl());
            // The task id must be built here the same way as in dealMessage, or the later card
            // update finds no card.
            card.put(TASK_ID, taskId(messageInfo));
            card.put("btn", buttons(messageInfo.getMsgType()));
            body.put("msgtype", "taskcard");
            body.put("taskcard", card);
        } else {
            JSONObject text = new JSONObject();
            text.put("content", messageInfo.getContent());
            body.put("msgtype", "text");
            body.put("text", text);
        }
        Map<String, Object> result = post(channel, "cgi-bin/message/send", body);
        result.put("msgid", messageInfo.getMsgId());
        return result;
    }

    /** Marks the card of the message as dealt with: a to-do as handled, a notice as read. */
    public static Map<String, Object> dealMessage(WeixinqyMessageInfo messageInfo) {
        logger.info("WeixinqyPublicHandler--dealMessage " + messageInfo);
        MsgChannelInfo channel = getChannel();
        if (channel == null) {
            return MessageUtils.wrapResult("public weixinqy channel is not configured");
        }
        JSONObject body = new JSONObject();
        body.put("agentid", channel.getAgentid());
        body.put(TASK_ID, taskId(messageInfo));
        JSONArray users = new JSONArray();
        // Receivers come as one text joined by "|": "u1|u2" becomes ["u1","u2"].
        users.addAll(Arrays.asList(messageInfo.getUserIds().split("\\|")));
        body.put("userids", users);
        // The clicked key names a button of the card built by buttons: handledBtn for a to-do,
        // readBtn for any other type.
        body.put("clicked_key", TODO.equals(messageInfo.getMsgType()) ? "handledBtn" : "readBtn");
        return post(channel, "cgi-bin/message/update_taskcard", body);
    }

    private static MsgChannelInfo getChannel() {
        // Only the number is loaded; the full channel settings come from MsgServiceCache by that
        // number. No matching row gives null, which the callers turn into a "not configured"
        // result.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("msg_channel", "number",
                new QFilter[] {new QFilter("serviceclass", "=", WeixinqyPublicServiceHandler.class.getName())});
        return row == null ? null : MsgServiceCache.getMsgChannel(row.getString("number"));
    }

    /** The card of a message and receiver: the message id followed by the receiver's user id. */
    private static String taskId(WeixinqyMessageInfo messageInfo) {
        Object uid = messageInfo.getParams() == null ? null : messageInfo.getParams().get("uid");
        // No separator is used, so message id 1001 and uid 42 give "100142". Without a uid the
        // whole user ids text is appended, so the id then depends on the receiver list.
        return messageInfo.getMsgId() + (uid == null ? messageInfo.getUserIds() : String.valueOf(uid));
    }

    private static JSONArray buttons(String msgType) {
        JSONArray btns = new JSONArray();
        // Each pair holds a pending key and a done key; the done keys are the ones dealMessage
        // sends as clicked_key.
        if (TODO.equals(msgType)) {
            btns.add(button("todoBtn", ResManager.loadKDString("待处理", "WeixinqyPublicHandler_0", "bos-mservice-message")));
            btns.add(button("handledBtn", ResManager.loadKDString("已处理", "WeixinqyPublicHandler_1", "bos-mservice-message")));
        } else {
            btns.add(button("unreadBtn", ResManager.loadKDString("未读", "WeixinqyPublicHandler_2", "bos-mservice-message")));
            btns.add(button("readBtn", ResManager.loadKDString("已读", "WeixinqyPublicHandler_3", "bos-mservice-message")));
        }
        return btns;
    }

    private static JSONObject button(String key, String name) {
        JSONObject btn = new JSONObject();
        btn.put("key", key);
        btn.put("name", name);
        btn.put("replace_name", name);
        return btn;
    }

    /**
     * Turns every outcome into a result map. It holds "success" only when the answer parses and
     * errcode is 0. Otherwise it holds errmsg, or the raw answer when that parses to nothing, or
     * the exception message.
     */
    private static Map<String, Object> post(MsgChannelInfo channel, String path, JSONObject body) {
        try {
            String token = getToken(channel);
            // A blank token stops the call before any request is made.
            if (StringUtils.isBlank(token)) {
                return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
            }
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json;charset=UTF-8");
            String answer = HttpClientUtils.postjson(RevProxyUtil.addSlash(channel.getDomain()) + path + "?access_token=" + token,
                    header, body.toJSONString());
            JSONObject result = JSONObject.parseObject(answer);
            // getIntValue gives 0 when errcode is absent, so an answer without errcode counts as
            // success.
            if (result == null || result.getIntValue(ERRCODE) != 0) {
                return MessageUtils.wrapResult(String.valueOf(result == null ? answer : result.getString("errmsg")));
            }
            return MessageUtils.wrapResult("success");
        } catch (Exception e) {
            logger.info("WeixinqyPublicHandler--post " + path + " failed: " + e.getMessage());
            return MessageUtils.wrapResult(e.getMessage());
        }
    }

    /** The relay's access token, cached for part of its lifetime. */
    private static String getToken(MsgChannelInfo channel) throws java.io.IOException {
        // The cache read takes no channel, so one token is shared for the public channel rather
        // than kept per channel or agent.
        String token = MsgServiceCacheHelper.getWxqyPublicToken();
        if (StringUtils.isNotBlank(token)) {
            return token;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("corpid", channel.getCorpid());
        params.put("agentid", channel.getAgentid());
        params.put("corpsecret", channel.getAppsecret());
        JSONObject answer = JSONObject.parseObject(HttpClientUtils.get(RevProxyUtil.addSlash(channel.getDomain()) + "cgi-bin/gettoken", null, params));
        // A failed token request is logged and gives null, which post turns into the "accessToken
        // is null" result.
        if (answer == null || answer.getIntValue(ERRCODE) != 0) {
            logger.info("WeixinqyPublicHandler--gettoken failed: " + answer);
            return null;
        }
        token = answer.getString("access_token");
        // expires_in is handed over as it is; getIntValue gives 0 when it is missing.
        MsgServiceCacheHelper.putWxqyPublicTokenCache(token, answer.getIntValue("expires_in"));
        return token;
    }
}
