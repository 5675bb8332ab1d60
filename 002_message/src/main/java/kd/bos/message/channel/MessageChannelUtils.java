/*
 * Helpers over message channel settings: a change stamp in the service cache, the retry settings
 * of an enabled channel parsed from its JSON config text, and a direct check of a channel's
 * category. The config readers go through MsgServiceCache, so they see only enabled channels.
 * isEmailChannel queries msg_channel itself, whether the channel is enabled or not.
 */
package kd.bos.message.channel;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 消息渠道工具类
 */
public class MessageChannelUtils {

    /**
     * Cache key under which the latest change time is stored.
     */
    private static final String CHANNEL_TAG = "msgchanneltag";

    /**
     * Stamps the channel settings with a new tag (the change time), so readers can tell the
     * channels changed since they last looked.
     */
    public static void updateMsgChannelTagKeyInCache() {
        MsgServiceCacheHelper.putCache(CHANNEL_TAG, String.valueOf(System.currentTimeMillis()), 0);
    }

    /**
     * The retry settings of an enabled channel (e.g. timestep, retries); empty when the channel is
     * missing or has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getChannelConfig(String channel) {
        MsgChannelInfo info = MsgServiceCache.getMsgChannel(channel);
        // A missing or disabled channel and a blank config all give a fresh empty map, never null.
        if (info == null || StringUtils.isBlank(info.getConfig())) {
            return new HashMap<>();
        }
        // The text is parsed anew on each call, so callers may change the returned map without
        // touching the cached channel.
        return JSON.parseObject(info.getConfig(), Map.class);
    }

    /**
     * The channel's retry settings (timestep, retries), as kept in its configuration.
     */
    public static Map<String, Object> getChannelRetryConfig(String channel) {
        return getChannelConfig(channel);
    }

    /**
     * True when the channel with this number is a mail channel (its category is email).
     */
    public static boolean isEmailChannel(String channel) {
        // Loads only number and category, and filters on number alone, so a disabled channel is
        // found too.
        DynamicObject channelObject = BusinessDataServiceHelper.loadSingle("msg_channel", "number,category",
                new QFilter[] {new QFilter("number", "=", channel)});
        // Comparing against the literal keeps a null category false, and a missing row gives false
        // as well.
        return channelObject != null && "email".equals(channelObject.get("category"));
    }
}
