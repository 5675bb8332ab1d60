/*
 * Sends messages to enterprise WeChat over its HTTP API, using the channel settings cached under
 * "weixinqy", and sets the button state of task cards already sent. sendMessage reads corp id,
 * agent id and secret from the cache and fetches an access token. For link messages it turns the
 * URL into an OAuth sign-in redirect, then posts a text or task card body and sets the card's
 * initial button key. dealTodo uses the same token path to mark a card handled or read. Both
 * public methods return the map from MessageUtils.wrapResult, adding "msgid" on success; failures
 * come back as wrapped error text rather than exceptions.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 微信配置服务，底层推送公共方法
 */
public class WeixinqyHandler {
    private static Log logger = LogFactory.getLog(WeixinqyHandler.class);
    /**
     * Key for the channel cache lookup, and also the first argument to the token fetch.
     */
    private final static String WEIXINQY = "weixinqy";
    private final static String TODO = "todo";
    private final static String COMMON = "common";
    private final static String BTN_KEY = "key";
    private final static String BTN_NAME = "name";
    private final static String BTN_REPLACENAME = "replace_name";
    /**
     * Field read from every API response; pushMessage and updateMessage also write it when the
     * HTTP call throws.
     */
    private final static String ERRORCODE = "errcode";
    /**
     * Task id key; wrapMessageBodyJson and updateMessage build its value by the same rule, so an
     * update addresses the card that was sent.
     */
    private final static String TASK_ID = "task_id";


    /**
     * Returns early with a localized message if the channel is not configured or the token is
     * blank; any exception thrown inside the try, such as a non-numeric agent id, is wrapped by
     * its message.
     */
    public static Map<String, Object> sendMessage(WeixinqyMessageInfo messageInfo) {
        logger.info("WeixinqyHandler--sendMessage--推送微信消息" +  messageInfo);
        MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);

        if (weixinCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置企业微信服务，请在系统管理-消息平台检查", "WeixinqyHandler_0", "bos-mservice-message"));
        }
        // The rewrite must run before the body is built, because it replaces the URL on
        // messageInfo and wrapMessageBodyJson then reads getMsgUrl.
        if (messageInfo.isLinkMsg()) {
            wrapWeixinqyMessageUrl(messageInfo, weixinCacheInfo);
            logger.info("WeixinqyHandler--sendMessage--微信消息链接：" + messageInfo.getMsgUrl());
        }
        String corpId = weixinCacheInfo.getCorpid();
        String appId = weixinCacheInfo.getAgentid();
        String appSecret = weixinCacheInfo.getAppsecret();
        Map<String, Object> rs = new HashMap<>();
        try {
            String accessToken = AccessTokenUtils.getDinddingAccessToken(WEIXINQY, appId, appSecret, corpId);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
            }

            // 推送企业微信消息
            JSONObject msgResult = pushMessage(messageInfo, accessToken, weixinCacheInfo);

            // Both 0 and 42014 are accepted as success; any other code returns errmsg. A failed
            // HTTP call comes back as errcode "101", which getInteger reads as 101, so it fails
            // here.
            if (msgResult.getInteger(ERRORCODE) != 0 && msgResult.getInteger(ERRORCODE) != 42014) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("推送企业微信消息失败：%s", "WeixinqyHandler_1", "bos-mservice-message"), msgResult.getString("errmsg")));
            }
            // The initial key is the first button key that buildTaskCardBody creates for the same
            // message type.
            String taskCardType;
            if (TODO.equals(messageInfo.getMsgType())) {
                taskCardType = "todoBtn";
            } else {
                taskCardType = "unreadBtn";
            }
            JSONObject updateBtnResult = updateMessage(messageInfo, accessToken, weixinCacheInfo,taskCardType);
            // Checked with the same two accepted codes as the push result.
            if (updateBtnResult.getInteger(ERRORCODE) != 0 && updateBtnResult.getInteger(ERRORCODE) != 42014) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("推送企业微信消息-更新状态失败：%s", "WeixinqyHandler_6", "bos-mservice-message"), updateBtnResult.getString("errmsg")));
            }
            logger.info("sendMessage--推送企业微信消息success");
            updateMessage(messageInfo, accessToken, weixinCacheInfo,taskCardType);
            rs = MessageUtils.wrapResult("success");
            rs.put("msgid", messageInfo.getMsgId());
            return rs;
        } catch (Exception e) {
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * @param messageInfo
     * @return 企业微信发消息接口返回结果
     */
    private static JSONObject pushMessage(WeixinqyMessageInfo messageInfo, String accessToken, MsgChannelInfo weixinCacheInfo) {
        /**
         * 发消息接口 */
        StringBuilder url = new StringBuilder();
        // The access token goes into the query string as it is, without encoding.
        url.append(RevProxyUtil.addSlash(MessageServiceProperties.wxqyDomain)).append("cgi-bin/message/send?access_token=");
        //accessToken
        url.append(accessToken);
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json;charset=UTF-8");
        header.put("Content-Type", "application/json;charset=UTF-8");

        //发送消息内容
        JSONObject messageBody = wrapMessageBodyJson(messageInfo, weixinCacheInfo);
        String result = "";
        JSONObject msgResult = new JSONObject();
        // On any exception the result takes the same errcode/errmsg shape as an API reply, so
        // callers need only one check.
        try {
            result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
            msgResult = JSONObject.parseObject(result);
        } catch (Exception e) {
            logger.info("pushMessage--take exception by user weixin sendMessage api, msg:" + e.getMessage());
            msgResult.put("errcode", "101");
            msgResult.put("errmsg", e.getMessage());
        }

        return msgResult;
    }


    private static JSONObject wrapMessageBodyJson(WeixinqyMessageInfo messageInfo, MsgChannelInfo weixinCacheInfo) {
        JSONObject body = new JSONObject();
        body.put("touser", messageInfo.getUserIds());
        // Long.valueOf throws on a non-numeric agent id; sendMessage's catch turns that into an
        // error result.
        body.put("agentid", Long.valueOf(weixinCacheInfo.getAgentid()));
        body.put("enable_id_trans", "0");

        if (messageInfo.isLinkMsg()) {
            JSONObject textBody = new JSONObject();
            textBody.put("title", messageInfo.getTitle());
            textBody.put("description", messageInfo.getContent());
            textBody.put("url", messageInfo.getMsgUrl());
            // The task id is msgId followed by a non-blank "uid" param, else by the raw user id
            // string. Example: msgId "1001", uid "u7" gives "1001u7"; with no uid and users "a|b"
            // it gives "1001a|b".
            if (messageInfo.getParams() != null && StringUtils.isNotBlank((Object) messageInfo.getParams().get("uid"))){
                textBody.put(TASK_ID, messageInfo.getMsgId() + String.valueOf((Object) messageInfo.getParams().get("uid")));
            } else {
                textBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getUserIds());
            }
            JSONArray btnBody = buildTaskCardBody(messageInfo.getMsgType());
            textBody.put("btn", btnBody);
            body.put("taskcard", textBody);
            body.put("msgtype", "taskcard");
        } else {
            JSONObject textBody = new JSONObject();
            textBody.put("content", messageInfo.getContent());
            body.put("msgtype", "text");
            body.put("safe", "0");
            body.put("text", textBody);
        }
        return body;
    }

    /**
     * @param type
     * @return 微信任务卡片 按钮样式
     */
    private static JSONArray buildTaskCardBody(String type) {
        // Each button's name and replace_name use the same localized text. Order matters, since
        // sendMessage uses the first key and dealTodo the second key of the pair as clicked_key.
        JSONArray btns = new JSONArray();
        if (TODO.equals(type)) {
            JSONObject todo = new JSONObject();
            todo.put(BTN_KEY, "todoBtn");
            todo.put(BTN_NAME, ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message"));
            todo.put(BTN_REPLACENAME, ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message"));

            JSONObject handled = new JSONObject();
            handled.put(BTN_KEY, "handledBtn");
            handled.put(BTN_NAME, ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message"));
            handled.put(BTN_REPLACENAME, ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message"));


            btns.add(todo);
            btns.add(handled);
        } else {
            JSONObject unread = new JSONObject();
            unread.put(BTN_KEY, "unreadBtn");
            unread.put(BTN_NAME, ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message"));
            unread.put(BTN_REPLACENAME, ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message"));

            JSONObject read = new JSONObject();
            read.put(BTN_KEY, "readBtn");
            read.put(BTN_NAME, ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message"));
            read.put(BTN_REPLACENAME, ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message"));

            btns.add(unread);
            btns.add(read);
        }
        return btns;
    }


    /**
     * 企业微信sso转单登录 URL拼接
     */
    private static void wrapWeixinqyMessageUrl(WeixinqyMessageInfo messageInfo, MsgChannelInfo weixinCacheInfo) {
        // A null URL throws here, and sendMessage's catch wraps it.
        String msgUrl = messageInfo.getMsgUrl();

        //1.分段
        int index = msgUrl.indexOf('?');
        // With no '?', index is -1, so the prefix is empty and the whole URL is split as if it
        // were the query.
        String msgUrlPart1 = msgUrl.substring(0, index + 1);
        String msgUrlPart2 = msgUrl.substring(index + 1);
        String[] msgUrlParts = msgUrlPart2.split("&");

        //2.删除特定的参数
        StringBuilder sb = new StringBuilder(msgUrlPart1);
        for (String up : msgUrlParts) {
            // Drops parameters containing appId=, formId= or pCaption=, except the exact
            // formId=msg_openmessageurl and anything containing mb_formId. Example:
            // "a?formId=bill&x=1&mb_formId=m" becomes "a?x=1&mb_formId=m&" before device is added.
            if ((!up.contains("appId=") && !up.contains("formId=") && !up.contains("pCaption=")) || "formId=msg_openmessageurl".equals(up)) {
                sb.append(up).append("&");
            }
            else if(up.contains("mb_formId")){
                sb.append(up).append("&");
            }
        }
        // Appended after the trailing "&" the loop leaves, so the query ends with device=mob.
        sb.append("device=mob");
        msgUrl = sb.toString();

        //3.拼接新参数
        String url1 = "apptype=wxqyh"
                + "&corpid=" + weixinCacheInfo.getCorpid()
                + "&agentid=" + weixinCacheInfo.getAgentid();
        String urlPart = "?" + url1 + "&";
        // replace swaps every '?', putting the new parameters first. Example: "a?x=1&device=mob"
        // becomes "a?apptype=wxqyh&corpid=C&agentid=A&x=1&device=mob".
        String redirectUrl = msgUrl.replace("?", urlPart);
        logger.info(new StringBuilder().append("wrapWeixinqyMessageUrl: ").append(msgUrl).toString());

        //4.一次encode即可
        String urlEncodeKey = "";
        try {
            // The whole redirect URL is encoded once, so its own ?, & and = travel as one
            // redirect_uri value inside the OAuth URL, whose appid is the corp id.
            urlEncodeKey = URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8.name());
            StringBuilder afterEncodeUrl = new StringBuilder();
            afterEncodeUrl.append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=");
            afterEncodeUrl.append(weixinCacheInfo.getCorpid());
            afterEncodeUrl.append("&redirect_uri=");
            afterEncodeUrl.append(urlEncodeKey);
            afterEncodeUrl.append("&response_type=code&scope=snsapi_base&state=STATE#wechat_redirect");

            //5.替换msgInfo对象
            messageInfo.setMsgUrl(afterEncodeUrl.toString());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset in every Java runtime, so this branch is not expected to
            // run; if it did, messageInfo would keep its original URL.
            logger.info("wrapWeixinqyMessageUrl--企业微信链接encode异常，msg:" + e.getMessage());
        }
    }

    /**
     * Shares sendMessage's config and token checks but sends only the card update, with no new
     * message.
     */
    public static Map<String, Object> dealTodo(WeixinqyMessageInfo messageInfo) {
        logger.info("WeixinqyHandler--sendMessage--消息卡片状态更新" +  messageInfo.toString());
        MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);
        if (weixinCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置企业微信服务，请在系统管理-消息平台检查", "WeixinqyHandler_0", "bos-mservice-message"));
        }
        String corpId = weixinCacheInfo.getCorpid();
        String appId = weixinCacheInfo.getAgentid();
        String appSecret = weixinCacheInfo.getAppsecret();
        Map<String, Object> rs = new HashMap<>();
        try {
            String accessToken = AccessTokenUtils.getDinddingAccessToken(WEIXINQY, appId, appSecret, corpId);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
            }

            String clickedKey;
            // The second key of each button pair moves the card to its final handled or read
            // state.
            if (TODO.equals(messageInfo.getMsgType())) {
                clickedKey = "handledBtn";
            } else {
                clickedKey = "readBtn";
            }
            JSONObject msgResult = updateMessage(messageInfo, accessToken, weixinCacheInfo,clickedKey);

            // Only 0 counts as success here, unlike sendMessage, which also accepts 42014.
            if (msgResult.getInteger(ERRORCODE) != 0) {
                return MessageUtils.wrapResult(String.format(ResManager.loadKDString("推送企业微信消息失败：%s", "WeixinqyHandler_1", "bos-mservice-message"), msgResult.getString("errmsg")));
            }
            logger.info("dealtodo-- 企微任务卡片更新成功");
            rs = MessageUtils.wrapResult("success");
            rs.put("msgid", messageInfo.getMsgId());

        } catch (Exception e) {
            rs = MessageUtils.wrapResult(e.getMessage());
        }

        return rs;
    }

    /**
     * @param   clickedKey 点击按钮的key
     * @return 企业微信更新任务卡片接口返回结果
     */
    private static JSONObject updateMessage(WeixinqyMessageInfo messageInfo, String accessToken, MsgChannelInfo weixinCacheInfo,String clickedKey) {
        // Callers must pass a clickedKey that is one of the keys buildTaskCardBody put on the
        // card.
        logger.info("update taskcard start ,type is " +messageInfo.getMsgType());
        StringBuilder url = new StringBuilder();
        url.append(RevProxyUtil.addSlash(MessageServiceProperties.wxqyDomain)).append("cgi-bin/message/update_taskcard?access_token=");
        url.append(accessToken);
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/json;charset=UTF-8");
        header.put("Content-Type", "application/json;charset=UTF-8");
        JSONObject messageBody = new JSONObject();
        // The agent id is sent as the cached string here, but as a Long in the send body.
        messageBody.put("agentid", weixinCacheInfo.getAgentid());
        // Must build task_id exactly as wrapMessageBodyJson does, or the update would name a card
        // that was never sent.
        if (messageInfo.getParams() != null && StringUtils.isNotBlank((Object) messageInfo.getParams().get("uid"))){
            messageBody.put(TASK_ID, messageInfo.getMsgId() + String.valueOf((Object) messageInfo.getParams().get("uid")));
        } else {
            messageBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getUserIds());
        }

        List<String> userArray = new ArrayList<>();
        // The user ids string uses the same "|" separator as touser, so it is split into separate ids.
        for (String userId : messageInfo.getUserIds().split("\\|")) {
            userArray.add(userId);
        }
        //发送消息内容
        messageBody.put("userids", userArray);
        messageBody.put("clicked_key", clickedKey);

        JSONObject msgResult = new JSONObject();
        // Failures take the same errcode "101" shape as in pushMessage, which the callers'
        // getInteger checks read as a failure.
        try {
            logger.info("updateMessage-- messageinfo is :" + messageBody.toJSONString());
            String result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
            logger.info("updateMessage-- update taskcard get post result is :" + result);
            msgResult = JSONObject.parseObject(result);
        } catch (Exception e) {
            logger.info("updateMessage taskcard is wrong, error info is: " + e.getMessage());
            msgResult.put("errcode", "101");
            msgResult.put("errmsg", e.getMessage());
        }

        return msgResult;
    }

}
