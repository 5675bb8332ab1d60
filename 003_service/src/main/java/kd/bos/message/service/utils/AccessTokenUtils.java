/*
 * Gives the access token of a DingTalk or WeCom app, first from the message service cache and
 * otherwise from the platform's token endpoint. WeCom is asked through getWeixinqyToken with a
 * plain HTTP GET, and DingTalk through its SDK client. A fresh token is written back under the
 * same cache key. Failures are logged and turn into null, so callers must handle a null token.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.response.OapiGettokenResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

/**
 * 获取钉钉、企业微信的访问令牌
 */
public class AccessTokenUtils {
    private static Log logger = LogFactory.getLog(AccessTokenUtils.class);
    private static final String WEIXINQY = "weixinqy";

    /**
     * The access token of the app (DingTalk: appkey and appsecret; WeCom, channel "weixinqy":
     * corpid and the app's secret). A token is cached for three quarters of its lifetime; null when
     * the server gives none.
     */
    public static String getDinddingAccessToken(String channel, String appKey, String appSecret, String corpId) {
        // The key is built from the channel and appKey, so each app on each channel has its own
        // cached token.
        String cacheKey = MsgServiceCacheHelper.getDealMessageKey("accesstoken", channel, appKey);
        String token = MsgServiceCacheHelper.getCache(cacheKey);
        if (StringUtils.isNotBlank(token)) {
            return token;
        }
        long expiresIn;
        try {
            if (WEIXINQY.equals(channel)) {
                JSONObject result = getWeixinqyToken(corpId, appSecret);
                token = result.getString("access_token");
                // getLongValue gives 0 when expires_in is missing, and a lifetime of 0 later skips
                // caching.
                expiresIn = result.getLongValue("expires_in");
            } else {
                // The SDK is pointed at the gettoken path of the configured domain, with https
                // added when the domain has no scheme.
                DefaultDingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils
                        .wrapDingdingUrl(RevProxyUtil.addSlash(MessageServiceProperties.ddDomain) + "gettoken"));
                OapiGettokenRequest request = new OapiGettokenRequest();
                request.setAppkey(appKey);
                request.setAppsecret(appSecret);
                request.setHttpMethod("GET");
                OapiGettokenResponse response = client.execute(request);
                token = response.getAccessToken();
                expiresIn = response.getExpiresIn() == null ? 0L : response.getExpiresIn();
            }
        } catch (Exception e) {
            // Nothing is cached on failure, so the next call asks the server again.
            logger.info(String.format("getAccessToken-%s-%s", channel, e.getMessage()));
            return null;
        }
        if (StringUtils.isBlank(token)) {
            logger.info(String.format("getAccessToken-%s-no token given", channel));
            return null;
        }
        // Multiplying before dividing keeps precision in integer arithmetic: 7200 gives 21600 / 4
        // = 5400, and 7 gives 5 rather than the 3 of 7 / 4 * 3. A token with no lifetime is
        // returned but not cached.
        if (expiresIn > 0) {
            MsgServiceCacheHelper.putCache(cacheKey, token, (int) (expiresIn * 3 / 4));
        }
        return token;
    }

    private static JSONObject getWeixinqyToken(String corpId, String secret) throws Exception {
        // Both corpid and the secret are URL-encoded, so reserved characters in them cannot break
        // the query string.
        String url = RevProxyUtil.addSlash(MessageServiceProperties.wxqyDomain) + "cgi-bin/gettoken?corpid="
                + URLEncoder.encode(corpId, StandardCharsets.UTF_8.name()) + "&corpsecret="
                + URLEncoder.encode(secret, StandardCharsets.UTF_8.name());
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            JSONObject result = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            // An empty body parses to null; returning an empty object makes the caller read a null
            // token and return null instead of failing.
            return result == null ? new JSONObject() : result;
        }
    }
}
