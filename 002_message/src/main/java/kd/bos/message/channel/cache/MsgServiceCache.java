/*
 * Reads enabled rows of msg_channel into MsgChannelInfo objects and caches them as JSON text per
 * channel number, under the service config type of MsgServiceCacheMrg. A lookup has three
 * outcomes. Cached data is parsed. A cached loaded marker means the channel was already looked for
 * and is absent. Otherwise the table is queried, and either the data or the marker is stored.
 * refreshMsgChannelCacheInfo clears one entry, so the next lookup queries again.
 */
package kd.bos.message.channel.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.message.channel.model.MsgChannelInfo;

/**
 * 消息渠道配置缓存：按渠道编码缓存启用的渠道配置
 */
public class MsgServiceCache {

    private static final String MSG_CHANNEL = "msg_channel";
    /**
     * toChannelInfo reads each of these fields from the loaded row, so any field it reads must
     * also be listed here.
     */
    private static final String FIELDS = "number,name,serviceclass,enable,smtphost,smtpport,username,password,"
            + "fromaccount,fromusername,tls,domain,smsapiurl,smscode,clientid,clientsecret,mobileappconfig,config";

    /**
     * The enabled channel with this number, or null when there is none. Both answers are cached in
     * the service config type until the channel is refreshed.
     */
    public static MsgChannelInfo getMsgChannel(String number) {
        // A blank number returns null before the cache is consulted, so nothing is ever stored for
        // it.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        String type = MsgServiceCacheMrg.getType4ServiceCfg();
        String value = MsgServiceCacheMrg.getCache(type, number);
        // Each hit is parsed into a new object, so a caller's changes never reach the cache.
        if (MsgServiceCacheMrg.isData(value)) {
            return JSON.parseObject(value, MsgChannelInfo.class);
        }
        // The loaded marker means a missing channel costs one query, not one query per call.
        if (MsgServiceCacheMrg.isLoaded(value)) {
            return null;
        }
        // Both filters must match, so a disabled channel is treated the same as a missing one.
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(MSG_CHANNEL, FIELDS,
                new QFilter[] {new QFilter("number", "=", number), new QFilter("enable", "=", Boolean.TRUE)});
        if (channel == null) {
            // Records the absence, so later calls return null at once until the entry is cleared.
            MsgServiceCacheMrg.dataLoaded(type, number);
            return null;
        }
        MsgChannelInfo info = toChannelInfo(channel);
        MsgServiceCacheMrg.putCache(type, number, JSON.toJSONString(info));
        return info;
    }

    /**
     * Drops the cached settings of the channel; an enabled channel is read again at once.
     */
    public static void refreshMsgChannelCacheInfo(String number, boolean isDisable) {
        MsgServiceCacheMrg.clearCache(MsgServiceCacheMrg.getType4ServiceCfg(), number);
        // A disabled channel is not reloaded; the next lookup queries again, finds no enabled row
        // and caches the marker.
        if (!isDisable) {
            getMsgChannel(number);
        }
    }

    private static MsgChannelInfo toChannelInfo(DynamicObject channel) {
        MsgChannelInfo info = new MsgChannelInfo();
        info.setNumber(channel.getString("number"));
        // The name keeps every language, serialized as JSON text.
        info.setName(SerializationUtils.toJsonString(channel.getLocaleString("name")));
        info.setServiceclass(channel.getString("serviceclass"));
        info.setSmtphost(channel.getString("smtphost"));
        info.setSmtpport(channel.getString("smtpport"));
        info.setUsername(channel.getString("username"));
        info.setPassword(channel.getString("password"));
        info.setFromaccount(channel.getString("fromaccount"));
        Object fromUserName = channel.get("fromusername");
        // A multi-language sender name is reduced to the current language, any other object is
        // kept as its text, and null stays null.
        info.setFromusername(fromUserName instanceof ILocaleString ? ((ILocaleString) fromUserName).getLocaleValue()
                : (fromUserName == null ? null : fromUserName.toString()));
        info.setTls(channel.getBoolean("tls"));
        info.setDomain(channel.getString("domain"));
        info.setSmsapiurl(channel.getString("smsapiurl"));
        info.setSmscode(channel.getString("smscode"));
        info.setClientid(channel.getString("clientid"));
        info.setClientsecret(channel.getString("clientsecret"));
        info.setMobileappconfig(channel.getString("mobileappconfig"));
        info.setConfig(channel.getString("config"));
        // The messengers' apps keep one object; the mobile office channels keep an array of public
        // accounts, read through the engine's account settings.
        Object settings = StringUtils.isNotBlank(info.getMobileappconfig()) ? JSON.parse(info.getMobileappconfig()) : null;
        // Only a JSON object fills agentid, appkey, appsecret and corpid; an array or blank text
        // leaves them null.
        if (settings instanceof JSONObject) {
            JSONObject appConfig = (JSONObject) settings;
            info.setAgentid(appConfig.getString("agentid"));
            info.setAppkey(appConfig.getString("appkey"));
            info.setAppsecret(appConfig.getString("appsecret"));
            info.setCorpid(appConfig.getString("corpid"));
        }
        return info;
    }
}
