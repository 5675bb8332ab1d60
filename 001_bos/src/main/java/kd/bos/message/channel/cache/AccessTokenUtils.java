/*
 * Fetches a WeLink access token by posting the app id and secret to the tickets API, and caches it
 * by channel and app id. A cached, non-blank token is returned without any request. A failed
 * request, an answer that parses to nothing, or a blank token is logged where noted and gives
 * null, and nothing is cached then.
 */
package kd.bos.message.channel.cache;

import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.msg.util.welink.WeLinkHandleUtil;

/**
 * The access token of a WeLink app (app id and secret). A token is cached for three quarters of its
 * lifetime; null when the server gives none. The open platform's address is the one
 * WeLinkHandleUtil reads from its setting.
 */
public class AccessTokenUtils {
    private static Log logger = LogFactory.getLog(AccessTokenUtils.class);

    public static String getAccessToken(String channel, String appId, String appSecret, String corpId) {
        // The key is built from the channel and the app id, so each app of a channel keeps its own
        // token.
        String cacheKey = MsgServiceCacheHelper.getDealMessageKey("accesstoken", channel, appId);
        String token = MsgServiceCacheHelper.getCache(cacheKey);
        if (StringUtils.isNotBlank(token)) {
            return token;
        }
        long expiresIn;
        try {
            JSONObject body = new JSONObject();
            body.put("client_id", appId);
            body.put("client_secret", appSecret);
            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            JSONObject result = JSONObject.parseObject(
                    HttpClientUtils.postjson(WeLinkHandleUtil.getApiUrl() + "/api/auth/v2/tickets", header, body.toJSONString()));
            if (result == null) {
                return null;
            }
            token = result.getString("access_token");
            expiresIn = result.getLongValue("expires_in");
        } catch (Exception e) {
            logger.info(String.format("getAccessToken-%s-%s", channel, e.getMessage()));
            return null;
        }
        if (StringUtils.isBlank(token)) {
            logger.info(String.format("getAccessToken-%s-no token given", channel));
            return null;
        }
        // Caching for three quarters of expires_in means 7200 gives 5400. When expires_in is
        // missing or zero, fastjson's getLongValue gives 0, the token is returned uncached, and
        // the next call asks the server again.
        if (expiresIn > 0) {
            MsgServiceCacheHelper.putCache(cacheKey, token, (int) (expiresIn * 3 / 4));
        }
        return token;
    }
}
