/*
 * Builds DingTalk request bodies and sends them as JSON posts through one shared helper, post,
 * which the template, approval instance and to-do utilities in this package also use. Every call
 * returns either the server's JSON answer or a local answer with errcode 101, so callers check
 * errcode instead of catching exceptions.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉工作通知，及钉钉接口的公共调用
 */
public class DingdingMessageUtils {
    private static Log logger = LogFactory.getLog(DingdingMessageUtils.class);

    /**
     * Sends a work notice: a link card when the message is a link, else plain text. The answer
     * carries errcode/errmsg and the notice's task_id.
     */
    public static JSONObject sendMessage(Long agentId, String accessToken, DingdingMessageInfo messageInfo) {
        JSONObject msg = new JSONObject();
        // A link card carries title, text and messageUrl; the text form carries only the content,
        // so title and address are dropped when linkMsg is false.
        if (messageInfo.isLinkMsg()) {
            JSONObject link = new JSONObject();
            link.put("title", messageInfo.getTitle());
            link.put("text", messageInfo.getContent());
            link.put("messageUrl", messageInfo.getMsgUrl());
            msg.put("msgtype", "link");
            msg.put("link", link);
        } else {
            JSONObject text = new JSONObject();
            text.put("content", messageInfo.getContent());
            msg.put("msgtype", "text");
            msg.put("text", text);
        }
        JSONObject body = new JSONObject();
        body.put("agent_id", agentId);
        body.put("userid_list", messageInfo.getUserIds());
        body.put("msg", msg);
        return post("topapi/message/corpconversation/asyncsend_v2", accessToken, body);
    }

    /** An address without a scheme is taken as https. */
    public static String wrapDingdingUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return "https://" + url;
    }

    /**
     * Posts the body to the DingTalk server named by the setting dingdingdomain; a failed call
     * gives errcode 101 with the failure's message.
     */
    static JSONObject post(String path, String accessToken, JSONObject body) {
        // The token goes in the query string, and the domain setting is joined with the path
        // before https is added if needed.
        String url = wrapDingdingUrl(RevProxyUtil.addSlash(MessageServiceProperties.ddDomain) + path
                + "?access_token=" + accessToken);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        try {
            JSONObject result = JSONObject.parseObject(HttpClientUtils.postjson(url, header, body.toJSONString()));
            // An empty body parses to null and is reported like a failed call, with errcode 101.
            if (result != null) {
                return result;
            }
            return failure("empty answer");
        } catch (Exception e) {
            logger.info("dingding " + path + " failed: " + e.getMessage());
            return failure(e.getMessage());
        }
    }

    private static JSONObject failure(String message) {
        JSONObject result = new JSONObject();
        result.put("errcode", 101);
        result.put("errmsg", message);
        return result;
    }
}
