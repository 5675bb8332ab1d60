/*
 * Reads and writes the per-user quantity summaries through MsgServiceCacheHelper as JSON text;
 * this class only converts between JSONObject and that text.
 */
package kd.bos.message.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.channel.cache.MsgServiceCacheHelper;

/**
 * Keeps each user's message quantity summary in the cache, one entry per user:
 * {userId:xxx, data:{datatype:{billtype:quantitysum}}, hashCode:xxx}.
 */
public class MessageQuantitySummaryCacheUtils {

    private static final String USERID = "userId";

    public static JSONObject getQuantitySummaryCacheData(Long userId) {
        String value = MsgServiceCacheHelper.getMsgQuantitySummaryCache(userId);
        // A missing or empty entry gives null rather than an empty object.
        if (value == null || value.isEmpty()) {
            return null;
        }
        return JSON.parseObject(value);
    }

    /**
     * Entries are keyed by the map's user id, whatever userId the JSON itself holds.
     */
    public static void pushQuantitySummaryCache(Map<Long, JSONObject> quantitySummaryCacheDatas) {
        for (Map.Entry<Long, JSONObject> entry : quantitySummaryCacheDatas.entrySet()) {
            MsgServiceCacheHelper.putMsgQuantitySummaryCache(entry.getKey(), entry.getValue().toJSONString());
        }
    }

    /**
     * Here the key is read from each item's own userId field, so every item needs to carry it.
     */
    public static void pushQuantitySummaryCache(JSONArray quantitySummaryCacheDatas) {
        for (int i = 0; i < quantitySummaryCacheDatas.size(); i++) {
            JSONObject qsCache = quantitySummaryCacheDatas.getJSONObject(i);
            MsgServiceCacheHelper.putMsgQuantitySummaryCache(qsCache.getLong(USERID), qsCache.toJSONString());
        }
    }
}
