/*
 * Keeps a store of per-channel message deliveries that did not go through, in the
 * wf_msg_failmessage entity, and sends them again. saveFailMessage and dealFailMessage write the
 * records. getFailMessageData joins each record with its wf_msg_message row, or with message
 * fields embedded in the record's JSON config when the noSaveMessage key is set.
 * getFailMessageById turns that joined map into display values. batchResendFailMessage rebuilds
 * MessageInfo objects from the same data and publishes them in batches of 100, either to the
 * messagecenter_service queue or as a deal-message business event; updateFailMessage then deletes
 * the record or bumps its retry count and state. A record's id is the channel message id, which is
 * how existence checks and updates find it again.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息失败处理工具类
 */
public class FailMessageUtil {
    private static Log logger = LogFactory.getLog(FailMessageUtil.class);
    private static final String USERIDS = "userids";
    private static final String CONFIG = "config";
    private static final String CHANNEL = "channel";
    private static final String PARAM = "param";
    private static final String EMAIL = "email";
    private static final String TPLSCENE = "tplscene";
    private static final String MESSAGEID = "messageid";
    private static final String SENDERNAME = "sendername";
    private static final String ENTITYNAME = "entityname";
    private static final String CREATEDATE = "createdate";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String COMMONLANG = "commonlang";
    private static final String GLANG = "GLang";
    private static final String ATTACHMENTURLS = "attachmentUrls";
    private static final String TEMPLATE = "template";
    /**
     * Entity holding one record per failed channel delivery; saveFailMessage sets its id to the
     * MessageInfo channel message id.
     */
    private static final String WF_MSG_FALILMESSAGE = "wf_msg_failmessage";
    private static final String RETRY = "retry";
    /**
     * Record states: saveFailMessage starts records at normal and updateFailMessage moves them to
     * success or fail. dealFailMessage creates and updates records in dealfail, and resending
     * routes those to the deal-message publish path.
     */
    public static final String NORMAL = "normal";		//初始
    public static final String FAIL = "fail";			//失败
    public static final String SUCCESS = "success";		//成功
    public static final String DEALFAIL = "dealfail";	//处理待办失败
    /**
     * Key in a record's JSON config. When it is present, saveMessageInfoToConfig embeds the
     * message fields under messageInfo, and setMsgDataFromConfig reads them back instead of
     * querying wf_msg_message.
     */
    public static final String NOSAVEMESSAGE = "noSaveMessage";


    /**
     * 获取待重发消息详情信息
     *
     * @param failMsgId
     * @return
     */
    public static Map<String, Object> getFailMessageById(Long failMsgId) {
        // Reuses the batch loader with a one-element list; an unknown id yields no data and the
        // method returns an empty map rather than null.
        List<Long> failMsgIds = new ArrayList<>();
        failMsgIds.add(failMsgId);
        List<Map<String, Object>> failMsgDatas = getFailMessageData(failMsgIds);
        Map<String, Object> failMessageInfo = null;
        if (failMsgDatas != null && failMsgDatas.size() > 0) {
            Map<String, Object> failMsgData = failMsgDatas.get(0);
            failMessageInfo = new HashMap<String, Object>(failMsgData.size());
            Object receiverIds = failMsgData.get(USERIDS);
            StringBuilder usernames = new StringBuilder();
            // Named receivers take priority: userids is a comma-separated id string, e.g.
            // "101,102", resolved here to user names. Only when it is blank is the channel address
            // taken from config instead.
            if (StringUtils.isNotBlank(receiverIds)) {
                String[] receiverArray = ((String) receiverIds).split(",");
                List<Long> reIds = new ArrayList<>(receiverArray.length);
                for (String ra : receiverArray) {
                    reIds.add(Long.parseLong(ra));
                }
                DynamicObject[] userdoArray = BusinessDataServiceHelper.load("bos_user", "id, name",
                        new QFilter[]{new QFilter("id", "in", reIds)});
                if (userdoArray != null && userdoArray.length != 0) {
                    // Names are joined with commas in the order the load returns them, with no
                    // trailing comma after the last one.
                    for (int i = 0; i < userdoArray.length; i++) {
                        if (i == userdoArray.length - 1) {
                            usernames.append(userdoArray[i].getLocaleString("name").getLocaleValue());
                        } else {
                            usernames.append(userdoArray[i].getLocaleString("name").getLocaleValue()).append(",");
                        }
                    }
                }
            } else {
                Object configData = failMsgData.get(CONFIG);
                if (StringUtils.isNotBlank(configData)) {
                    // For sms and email only the phone or email entry of the config JSON is shown,
                    // blank when missing; any other channel shows the whole config map's toString.
                    Map<String, Object> param = Map.class.cast(SerializationUtils.fromJsonString((String) configData, Map.class));
                    String channel = (String) failMsgData.get(CHANNEL);
                    if ("sms".equals(channel)) {
                        failMessageInfo.put(PARAM, StringUtils.isBlank(param.get("phone")) ? "" : param.get("phone").toString());
                    } else if (EMAIL.equals(channel)) {
                        failMessageInfo.put(PARAM, StringUtils.isBlank(param.get(EMAIL)) ? "" : param.get(EMAIL).toString());
                    } else {
                        failMessageInfo.put(PARAM, param.toString());
                    }
                }
            }
            String tplScene = (String) failMsgData.get(TPLSCENE);
            // The type id comes from the joined wf_msg_message row; its name is looked up here and
            // used below, falling back to blank when no type row matches.
            DynamicObjectCollection typedo = QueryServiceHelper.query(
                    "msg_type",
                    "name",
                    new QFilter[]{new QFilter("id", "=", failMsgData.get("type"))});
            if (StringUtils.isNotBlank(tplScene)) {
                // An unknown scene number shows as blank, while a blank scene leaves the tplscene
                // key absent from the result.
                DynamicObject scenedo = BusinessDataServiceHelper.loadSingle("msg_tplscene","number, name",new QFilter[]{new QFilter("number", "=",tplScene)} );
                failMessageInfo.put(TPLSCENE, scenedo==null?"":scenedo.getLocaleString("name").getLocaleValue());
            }
            //查询消息具体模板name
            Object templateNumber = failMsgData.get(TEMPLATE);
            if(StringUtils.isNotBlank(templateNumber)){
                DynamicObject tplObj = BusinessDataServiceHelper.loadSingle("msg_template", "number, name", new QFilter[]{new QFilter("number", "=", templateNumber)});
                if(tplObj != null){
                    // Stored as the localized object itself, not as a resolved string like the
                    // other names.
                    failMessageInfo.put("tpl", tplObj.getLocaleString("name"));
                }
            }

            // channelcontent is the per-channel text saved on the fail record; when it exists but
            // is empty, the message's own content is shown instead. A null channelcontent stays
            // null and becomes an empty LocaleString below.
            Object channelContent = failMsgData.get("channelcontent");
            if(channelContent != null && MessageUtils.isEmpty((ILocaleString)channelContent)){
                channelContent = failMsgData.get(CONTENT);
            }
            // This is the fail record's own id: putFailMsgData writes the record id after any id
            // from config, and the message join skips id.
            failMessageInfo.put("id", failMsgData.get("id"));
            failMessageInfo.put(MESSAGEID, failMsgData.get(MESSAGEID));
            ILocaleString senderName = wrapLocalStringProperty(failMsgData.get(SENDERNAME));
            failMessageInfo.put(SENDERNAME, senderName.getLocaleValue());
            // The StringBuilder is stored as is; it stays empty when userids was blank or no user
            // matched.
            failMessageInfo.put("receiver", usernames);
            ILocaleString entityName = wrapLocalStringProperty(failMsgData.get(ENTITYNAME));
            failMessageInfo.put(ENTITYNAME, entityName.getLocaleValue());
            failMessageInfo.put("type", (typedo != null && typedo.size() > 0) ? typedo.get(0).getString("name") : "");
            ILocaleString channelName = wrapLocalStringProperty(failMsgData.get("channelname"));
            failMessageInfo.put(CHANNEL, channelName.getLocaleValue());
            LocaleString messageTag  =   wrapLocalStringProperty(failMsgData.get("tag"));
            failMessageInfo.put("tag", messageTag.getLocaleValue());
            // The displayed create date is the record's last modify date, which updateFailMessage
            // refreshes on every retry.
            failMessageInfo.put(CREATEDATE, failMsgData.get("modifydate"));
            ILocaleString title = wrapLocalStringProperty(failMsgData.get(TITLE));
            // Title and content resolve to the current locale and fall back to the GLang item when
            // that locale's value is empty.
            failMessageInfo.put(TITLE, getGLang(title));
            ILocaleString content = wrapLocalStringProperty(channelContent);
            failMessageInfo.put(CONTENT, getGLang(content));
            failMessageInfo.put("msgurl", failMsgData.get("mobcontenturl"));
            failMessageInfo.put("failreason", failMsgData.get("reason"));
            failMessageInfo.put("config", failMsgData.get("config"));
            failMessageInfo.put("state", failMsgData.get("state"));
            failMessageInfo.put("toall", failMsgData.get("toall"));
        }

        return failMessageInfo == null ? new HashMap<String, Object>() : failMessageInfo;
    }

    /**
     * 针对失败消息重新分批次重发，每批100条
     *
     * @param failMsgIds
     * @return 返回发送成功的ids
     */
    public static List<Long> batchResendFailMessage(List<Long> failMsgIds, List<MessageInfo> failMsgInfos) {
        logger.info("batchSendFailMessageByIds--resendMsg");

        List<Long> successIds = new ArrayList<>();
        // Work is split into pages of 100, e.g. 250 entries give pageCount 3 with ranges [0,100),
        // [100,200) and [200,250); a total of 0 gives no pages.
        int batchCount = 100;
        // When failMsgIds is null the MessageInfo list sets the total, so at least one of the two
        // lists must be non-null.
        int totalCount = failMsgIds == null ? failMsgInfos.size() : failMsgIds.size();
        int pageCount = totalCount % batchCount != 0 ? totalCount / batchCount + 1 : totalCount / batchCount;
        try {
            for (int i = 0; i < pageCount; i++) {
                int startIndex = i * batchCount;
                int endIndex = (i + 1) * batchCount > totalCount ? totalCount : (i + 1) * batchCount;
                // Ids take priority whenever non-empty. Each subList is a view of the caller's
                // list, so that list must not change during the call.
                if (failMsgIds != null && failMsgIds.size() != 0) {
                    List<Long> msgIds = failMsgIds.subList(startIndex, endIndex);
                    resendMsgByIds(msgIds, successIds);
                } else {
                    List<MessageInfo> failMessageList = failMsgInfos.subList(startIndex, endIndex);
                    resendMsgByInfos(failMessageList, successIds);
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining pages but still returns the ids counted by earlier
            // pages.
            logger.info("batchResendFailMessage--exception:" + MessageUtils.getExceptionStacktrace(e));
        }

        return successIds;
    }

    /**
     * Rebuilds MessageInfo objects from stored fail records and sends them with isMsgInfo false,
     * so no fail record is inserted first.
     */
    private static void resendMsgByIds(List<Long> msgIds, List<Long> successIds) {
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }

        List<Map<String, Object>> failMsgDatas = getFailMessageData(msgIds);
        logger.info("resendMsgByIds--find data");
        List<MessageInfo> failMessageList = new ArrayList<>();
        if (failMsgDatas != null && failMsgDatas.size() > 0) {
            for (int i = 0; i < failMsgDatas.size(); i++) {
                Map<String, Object> failMsg = failMsgDatas.get(i);
                MessageInfo messageInfo = wrapMessageInfo(failMsg);
                // dealfail records are flagged in params so sendFailMessage sends them as a
                // deal-message event instead of a queue message.
                if(DEALFAIL.equals(failMsg.get("state"))){
                    messageInfo.putParam("state", DEALFAIL);
                }
                failMessageList.add(messageInfo);
            }
            List<Long> ids = sendFailMessage(failMessageList, Boolean.FALSE);
            successIds.addAll(ids);
        }

    }

    /**
     * For messages that may not yet have a fail record; sendFailMessage with true stores the
     * missing records before publishing.
     */
    private static void resendMsgByInfos(List<MessageInfo> failMsgInfos, List<Long> successIds) {
        if (failMsgInfos == null || failMsgInfos.isEmpty()) {
            return;
        }
        List<Long> ids = sendFailMessage(failMsgInfos, Boolean.TRUE);
        successIds.addAll(ids);
    }

    /**
     * Builds a sendable MessageInfo from one joined data map as produced by getFailMessageData: id
     * is the original message id and channelMsgId the fail record id.
     */
    @SuppressWarnings("unchecked")
    private static MessageInfo wrapMessageInfo(Map<String, Object> failMsg) {
        List<Long> userIdList = null;
        Object uId = failMsg.get("userids");
        // Blank entries and the text null are skipped, e.g. "101,,null,102" gives [101, 102]; a
        // blank userids leaves the list null.
        if (StringUtils.isNotBlank(uId)) {
            String[] userIdStr = ((String) uId).split(",");
            userIdList = new ArrayList<Long>(userIdStr.length);
            for(String userId : userIdStr){
                if(StringUtils.isNotBlank(userId) && !("null".equalsIgnoreCase(userId))){
                    userIdList.add(Long.valueOf(userId));
                }
            }

        }
        Object channelContent = failMsg.get("channelcontent");
        // Same fallback as the display path: empty per-channel content is replaced by the
        // message's own content.
        if(channelContent != null && MessageUtils.isEmpty((ILocaleString)channelContent)){
            channelContent = failMsg.get("content");
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setId((Long) failMsg.get(MESSAGEID));
        messageInfo.setChannelMsgId((Long) failMsg.get("id"));
        messageInfo.setUserIds(userIdList);
        messageInfo.setMessageTitle(wrapLocalStringProperty(failMsg.get(TITLE)));
        messageInfo.setMessageContent(wrapLocalStringProperty(channelContent));
        // A missing sender becomes 0, which getSenderName treats the same as having no sender.
        messageInfo.setSenderId(StringUtils.isNotBlank(failMsg.get("sender")) ? Long.parseLong((String) failMsg.get("sender")) : 0L);
        messageInfo.setMessageSenderName(wrapLocalStringProperty(failMsg.get(SENDERNAME)));
        messageInfo.setContentUrl((String) failMsg.get("contenturl"));
        messageInfo.setMobContentUrl((String) failMsg.get("mobcontenturl"));
        messageInfo.setEntityNumber((String) failMsg.get("entitynumber"));
        messageInfo.setOperation((String) failMsg.get("operation"));
        messageInfo.setBizDataId(StringUtils.isNotBlank(failMsg.get("bizdataid")) ? (Long) failMsg.get("bizdataid") : null);
        messageInfo.setMessageTag(wrapLocalStringProperty(failMsg.get("tag")));
        messageInfo.setSource((String) failMsg.get("source"));
        messageInfo.setPubaccNumber((String) failMsg.get("pubaccnumber"));
        messageInfo.setTplScene((String) failMsg.get(TPLSCENE));
        messageInfo.setNotifyType((String) failMsg.get(CHANNEL));
        String config = (String) failMsg.get(CONFIG);
        // An empty JSON object is treated like no config, leaving params unset.
        if (StringUtils.isNotBlank(config) && !"{}".equals(config)) {
            Map<String, Object> param = Map.class.cast(SerializationUtils.fromJsonString(config, Map.class));
            messageInfo.setParams(param);
            // Attachment URLs in config mean storeMessageAttachment saved the email attachments
            // earlier; they are loaded back into the message before resending.
            if(param.containsKey(ATTACHMENTURLS)){
                //附件信息设置
                MessageAttachmentUtils.downloadAttachmentData(messageInfo);
            }
        }
        messageInfo.setTemplateNumber((String) failMsg.get(TEMPLATE));
        messageInfo.setToAll((Boolean) failMsg.get("toall"));
        return messageInfo;
    }

    /**
     * Turns a stored locale map, e.g. {zh_CN: x, en_US: y}, into a LocaleString. Null gives zh_CN,
     * zh_TW and en_US entries set to the empty string, so callers never get null.
     */
    private static LocaleString wrapLocalStringProperty(Object property) {
        LocaleString ls = new LocaleString();
        if (property != null) {
            // Every value in the map must be a String, or the cast below fails.
            Map<String, Object> tmap = (Map<String, Object>) property;
            for (Map.Entry<String, Object> entry : tmap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                ls.setItem(key, (String) value);
            }
        } else {
            ls.put(Locale.SIMPLIFIED_CHINESE.toString(), "");
            ls.put(Locale.TRADITIONAL_CHINESE.toString(), "");
            ls.put(Locale.US.toString(), "");
        }
        return ls;
    }

    /**
     * Two-step join: loads the fail records, then the wf_msg_message rows for the message ids they
     * reference, and merges both into one map per fail record.
     */
    private static List<Map<String, Object>> getFailMessageData(List<Long> failMsgIds) {
        List<Map<String, Object>> failMsgDatas = new ArrayList<>();
        QFilter[] filter1s = new QFilter[]{new QFilter("id", "in", failMsgIds)};
        //失败消息字段
        String msgFailFields = "id,messageid,userids,tplscene,reason,pubaccnumber,channel,serviceclass,config,template,title,sendername,entityname,channelname,toall,modifydate,state,channelcontent";
        // The order of the resulting list follows the records the load returns, not the order of
        // failMsgIds.
        DynamicObject[] failMsgDos = BusinessDataServiceHelper.load(WF_MSG_FALILMESSAGE, msgFailFields, filter1s);
        //将失败消息设置到集合对象中
        List<Long> messageIds = putFailMsgData(msgFailFields, failMsgDos, failMsgDatas, Boolean.FALSE);

        // When every record embeds its message data in config, or nothing matched, the second
        // query is skipped.
        if (messageIds.isEmpty()) {
            return failMsgDatas;
        }

        QFilter[] filter2s = new QFilter[]{new QFilter("id", "in", messageIds)};
        //消息字段
        String msgFields = "ID,TYPE,MOBCONTENTURL,SENDER,CONTENTURL,ENTITYNUMBER,OPERATION,BIZDATAID,SOURCE,TAG,CONTENT";
        // These field names are upper case; putFailMsgData lower-cases them, so they land under
        // keys such as mobcontenturl and bizdataid.
        DynamicObject[] messageDos = BusinessDataServiceHelper.load("wf_msg_message", msgFields, filter2s);
        //将消息数据设置到集合对象中
        putFailMsgData(msgFields, messageDos, failMsgDatas, Boolean.TRUE);

        return failMsgDatas;
    }

    /**
     * 将查询到的数据按字段放入失败消息数据集合
     *
     * @return 失败消息数据时返回需要再查询的消息id，消息数据时返回null
     */
    private static List<Long> putFailMsgData(String properties, DynamicObject[] msgDos, List<Map<String, Object>> failMsgDatas, boolean isMessage) {
        List<Long> messageIds = null;
        String[] propertyList = properties.split(",");
        if (!isMessage) {
            messageIds = new ArrayList<>(msgDos.length);
            for (DynamicObject msgDo : msgDos) {

                // The extra capacity leaves room for the eleven fields setMsgDataFromConfig may
                // add.
                Map<String, Object> data = new HashMap<>(propertyList.length + 11);
                // Config data goes in first, so the record's own fields written after it,
                // including id, replace any config entries with the same name.
                boolean hasSetMsgDataFromConfig = setMsgDataFromConfig(msgDo, data);
                for (String property : propertyList) {
                    String p = property.trim();
                    // A record whose config already carries the message data needs no
                    // wf_msg_message lookup, so its message id is not collected.
                    if ("messageid".equalsIgnoreCase(p) && !hasSetMsgDataFromConfig) {
                        messageIds.add(Long.valueOf(msgDo.getLong(p)));
                    }
                    data.put(p.toLowerCase(), msgDo.get(p));
                }
                failMsgDatas.add(data);
            }
        } else {
            for (Map<String, Object> failMsgData : failMsgDatas) {
                Object messageId = failMsgData.get(MESSAGEID);
                DynamicObject targetMsgDo = null;
                for (DynamicObject msgDo : msgDos) {
                    // Linear search per record; a record whose message row is missing keeps only
                    // its own fields.
                    if (messageId.equals(msgDo.getLong("id"))) {
                        targetMsgDo = msgDo;
                        break;
                    }
                }
                if (targetMsgDo != null) {
                    for (String property : propertyList) {
                        String p = property.trim();
                        // id is skipped so the fail record's id is not overwritten by the message
                        // id.
                        if (!"id".equalsIgnoreCase(p)) {
                            failMsgData.put(p.toLowerCase(), targetMsgDo.get(p));
                        }
                    }
                }
            }
        }

        return messageIds;
    }

    /**
     * Returns true only when config parses and contains the noSaveMessage key. It then expects a
     * messageInfo map in config, as written by saveMessageInfoToConfig.
     */
    private static boolean setMsgDataFromConfig(DynamicObject msgDo, Map<String, Object> data) {
        if (msgDo == null) {
            return false;
        }
        String configStr = msgDo.getString(CONFIG);
        if (configStr == null || configStr.isEmpty()) {
            return false;
        } else {
            Map<String, Object> configMap = Map.class.cast(SerializationUtils.fromJsonString(configStr, Map.class));
            Object noSaveMessage = configMap.get(NOSAVEMESSAGE);
            if (noSaveMessage == null) {
                return false;
            }
            Map<String, Object> messageInfo = (Map<String, Object>) configMap.get("messageInfo");
            data.put("id", messageInfo.get("id"));
            data.put("type", messageInfo.get("type"));
            data.put("mobcontenturl", messageInfo.get("mobcontenturl"));
            data.put("sender", messageInfo.get("sender"));
            data.put("contenturl", messageInfo.get("contenturl"));
            data.put("entitynumber", messageInfo.get("entitynumber"));
            data.put("operation", messageInfo.get("operation"));
            data.put("bizdataid", messageInfo.get("bizdataid"));
            data.put("source", messageInfo.get("source"));
            data.put("tag", messageInfo.get("tag"));
            data.put(CONTENT, messageInfo.get(CONTENT));
            return true;
        }
    }

    /**
     * 发送失败消息
     *
     * @param failMessageList
     * @return 返回发送成功的ids
     */
    private static List<Long> sendFailMessage(List<MessageInfo> failMessageList, boolean isMsgInfo) {
        List<Long> sendSuccessIds = new ArrayList<>();
        MessagePublisher publisher = null;
        try {
            //带mesInfo的是消息中心未保存的消息重发
            if (isMsgInfo) {
                //插入未保存的失败消息集合
                List<MessageInfo> needStoreFailMsg = getMessageInfoOfNotExist(failMessageList);
                if(needStoreFailMsg.size() != 0){
                    saveFailMessage(needStoreFailMsg);
                }
            }

            logger.info("sendFailMessage-- batch send fail message & message publisher");
            // One publisher serves the whole batch, and the finally block closes it even when a
            // send throws.
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");

            for (MessageInfo channelMessage : failMessageList) {

                // dealfail messages go to the business-message publish path; all others get their
                // title and content filled in and go to the queue.
                if(channelMessage.getParams() != null && "dealfail".equals(channelMessage.getParams().get("state"))){
                    MessageBussinessInfo info = buildDealMessagePublishData(channelMessage);
                    MessageBussinessPublishUtil.publishBizMessage(info);

                }else{
                    wrapMessageMutilLan(channelMessage);
                    publisher.publish(channelMessage);
                }
                // An id counts as a success once the message is handed off, not once the channel
                // delivers it.
                sendSuccessIds.add(channelMessage.getChannelMsgId());
            }
        } catch (Exception e) {
            // The loop stops at the first exception: ids added before it are returned, and later
            // messages in the batch are neither sent nor counted.
            logger.info("sendFailMessage-- message save or publish failed, description：" + e.getMessage());
            return sendSuccessIds;
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        return sendSuccessIds;
    }


    /**
     * Builds a deal-message event for one message; only the first receiver is used, and 0 when
     * there is none.
     */
    private static  MessageBussinessInfo buildDealMessagePublishData(MessageInfo channelMessage){
        MessageBussinessInfo info = new MessageBussinessInfo();

        Map<String, Object> params = new HashMap<>();
        List<Long> userIds = channelMessage.getUserIds();
        Long userId = 0L;
        if(userIds != null && !userIds.isEmpty()){
            userId = channelMessage.getUserIds().get(0);
        }
        params.put("userId", userId);
        List<Long> ids = new ArrayList<>(1);
        ids.add(channelMessage.getId());
        params.put("messageIds", ids);
        params.put(CHANNEL, channelMessage.getNotifyType());
        // isResend marks the event as a repeat of an earlier failed deal.
        params.put("isResend", Boolean.TRUE);

        info.setData(params);
        info.setType(MessageBussinessInfo.Type.DEALMESSAGE.getNumber());

        return info;
    }

    /**
     * 获取failmessage表中没有的消息
     * @param failMessageList
     * @return
     */
    private static List<MessageInfo> getMessageInfoOfNotExist(List<MessageInfo> failMessageList) {
        // Returns the messages whose channel message id has no fail record yet.
        List<Long> ids = new ArrayList<>(failMessageList.size());
        for(MessageInfo messageInfo :failMessageList){
            ids.add(messageInfo.getChannelMsgId());
        }
        //查询
        DynamicObject[] exitsFailMsgs = BusinessDataServiceHelper.load(WF_MSG_FALILMESSAGE, "id", new QFilter[]{new QFilter("id", "in", ids)});
        //处理已存在的failmessage
        List<MessageInfo> needStoreFailMsg = new ArrayList<>();
        // If no record is found, every message must be stored. If the found count equals the list
        // size, all are taken as existing and the empty list is returned.
        if (exitsFailMsgs == null || exitsFailMsgs.length == 0){
            needStoreFailMsg = failMessageList;
        } else if(exitsFailMsgs.length != failMessageList.size()){//查询到的条数与发送条数不同说明存在需要保存的failmessage
            for(MessageInfo messageInfo:failMessageList){
                //查询元素中是否有该条消息
                boolean isNotExits = true;//不存在
                for(DynamicObject failMsg :exitsFailMsgs){
                    // Each message is compared against every found record, so cost grows with the
                    // product of both sizes.
                    if(messageInfo.getChannelMsgId() ==failMsg.getLong("id")){
                        isNotExits = false;
                        break;
                    }
                }
                //不存在保存原消息
                if(isNotExits){
                    needStoreFailMsg.add(messageInfo);
                }
            }
        }
        return needStoreFailMsg;
    }

    /**
     * 消息转换成多语言
     * @param message
     */

    private static void wrapMessageMutilLan(MessageInfo message) {


        // Fills an empty localized content or title from the plain string, copying it into zh_CN,
        // zh_TW and en_US; values that are already set are left as they are.
        ILocaleString messageContent = message.getMessageContent();
        if(StringUtils.isBlank(messageContent)){
            String content = message.getContent();
            ILocaleString mcontent = getMultiLangValue(content);
            message.setMessageContent(mcontent);
        }

        ILocaleString messageTitle = message.getMessageTitle();
        if(StringUtils.isBlank(messageTitle)){
            String title = message.getTitle();
            ILocaleString mtitle = getMultiLangValue(title);
            message.setMessageTitle(mtitle);
        }
    }

    /**
     * Puts the same value under all three locales, e.g. "Hi" becomes zh_CN=Hi, zh_TW=Hi, en_US=Hi.
     */
    private static ILocaleString getMultiLangValue(String value) {
        ILocaleString result = new LocaleString();
        result.put(Locale.SIMPLIFIED_CHINESE.toString(),value);
        result.put(Locale.TRADITIONAL_CHINESE.toString(),value);
        result.put(Locale.US.toString(),value);
        return result;
    }


    /**
     * 删除或更新失败消息记录
     *
     * @param msgFailReason 失败原因
     */
    public static Map<String, Object> updateFailMessage(MessageInfo message, boolean isDeleteMsg, String msgFailReason) {

        // With isDeleteMsg true the record is removed, along with its stored email attachments,
        // and an empty map is returned. Otherwise the record is updated and the map carries its
        // new retry count.
        Map<String, Object> map = new HashMap<>();
        if (isDeleteMsg) {
            //删除已发送的消息
            Map<String, Object> param = message.getParams();
            // Attachment cleanup happens only when the email still carries attachments and params
            // recorded their URLs; params must not be null on this path.
            if (message.getNotifyType().equals(EMAIL)  && message.getAttachment() != null && param.containsKey(ATTACHMENTURLS)) {
                //附件删除
                MessageAttachmentUtils.deleteAttachmentData(message);
            }
            DeleteServiceHelper.delete(WF_MSG_FALILMESSAGE, new QFilter[]{new QFilter("id", "=", message.getChannelMsgId())});
        } else {
            // The record must exist: the update reads retry from the row saveFailMessage wrote
            // under this id.
            DynamicObject msg = BusinessDataServiceHelper.loadSingle(message.getChannelMsgId(), WF_MSG_FALILMESSAGE);
            int retrySize = msg.getInt(RETRY);
            // A null reason means the send worked, e.g. a record at retry -1 moves to retry 0 with
            // state success; a non-null reason gives state fail.
            msg.set("state", msgFailReason == null ? SUCCESS : FAIL);  //状态
            msg.set(RETRY, ++retrySize);        //次数
            msg.set("reason", msgFailReason);
            msg.set("modifydate", System.currentTimeMillis());
            // commonlang items are renamed to GLang before storing, which is the item getGLang
            // falls back to.
            msg.set(TITLE, commonlangToGlang(message.getMessageTitle()));
            //消息内容
            msg.set("channelcontent", commonlangToGlang(message.getMessageContent()));
            //模板为空，且传入模板不为空则更新
            if(StringUtils.isBlank(msg.get(TEMPLATE)) && StringUtils.isNotBlank(message.getTemplateNumber())){
                msg.set(TEMPLATE, message.getTemplateNumber());
            }
            // Must run before the save so that an updated config with attachment URLs is written
            // in the same save.
            storeMessageAttachment(message, msg);
            SaveServiceHelper.save(new DynamicObject[]{msg});
            map.put("retrysize", retrySize);
        }
        return map;
    }


    /**
     * Uploads email attachments once per record and records their names and URLs in config, so
     * later resends can load them back.
     */
    private static void storeMessageAttachment(MessageInfo message, DynamicObject msg) {
        // 邮件附件支持
        if(message.getNotifyType().equals(EMAIL) && message.getAttachment() != null){
            Object param = msg.get(CONFIG);
            boolean needStoreAttachment = Boolean.FALSE;
            Map<String, Object> config = null;
            if(StringUtils.isNotBlank(param)){
                config = Map.class.cast(SerializationUtils.fromJsonString((String) param, Map.class));
                if(!config.containsKey(ATTACHMENTURLS)){
                    //表示不存在附件
                    needStoreAttachment = Boolean.TRUE;
                }
            }else{
                //首次更新，创建map，处理附件
                config = new HashMap<>();
                needStoreAttachment = Boolean.TRUE;
            }
            if(needStoreAttachment){
                List<String> attachmentUrls = MessageAttachmentUtils.putAttachmentData(message);
                MessageAttachment attachments = message.getAttachment();
                // Config is only updated when every attachment got a URL. Otherwise nothing is
                // written and the error is logged, so a later update tries the upload again.
                if(attachmentUrls.size() == attachments.getAttachmentNames().size()){
                    config.put("attachmentNames", attachments.getAttachmentNames());
                    config.put(ATTACHMENTURLS, attachmentUrls);
                    msg.set(CONFIG, SerializationUtils.toJsonString(config));
                }else{
                    logger.info("FailMessageUtil-storeAttachment is error msgid:"+message.getChannelMsgId());
                }
            }
        }
    }

    /**
     * 依据条件创建对应渠道的待重发消息
     *
     * @param messageList 消息数据
     */
    public static void saveFailMessage(List<MessageInfo> messageList) {
        // Inserts one record per message in its own new transaction. Any exception marks the
        // transaction for rollback, so the batch is saved whole or not at all, and the error is
        // logged rather than thrown.
        if (messageList == null || messageList.isEmpty()) {
            return;
        }

        DynamicObject[] failMsgArray = null;
        try (TXHandle tx = TX.requiresNew("MessageCenterServiceImpl_saveFailMessage")) {
            try {
                failMsgArray = new DynamicObject[messageList.size()];
                for (int i = 0; i < messageList.size(); i++) {
                    MessageInfo message = messageList.get(i);
                    // A channel missing from the cache gives an empty channel name and an empty
                    // service class.
                    MsgChannelInfo channelCfgInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());

                    //消息与消息内容使用多语言编码
                    ILocaleString messageTitle = StringUtils.isBlank(message.getMessageTitle()) ?
                            new LocaleString(message.getTitle()) : message.getMessageTitle();
                    ILocaleString messageContent = StringUtils.isBlank(message.getMessageContent()) ?
                            new LocaleString(message.getContent()) : message.getMessageContent();

                    ILocaleString senderName = StringUtils.isBlank(message.getMessageSenderName()) ?
                            getSenderName(message) : message.getMessageSenderName();

                    ILocaleString channelName = channelCfgInfo != null ? getChannelName(channelCfgInfo.getName()) : new LocaleString("");
                    String serviceClass = channelCfgInfo != null ? channelCfgInfo.getServiceclass() : "";
                    //新建消息对象
                    DynamicObject failMsgObject = BusinessDataServiceHelper.newDynamicObject(WF_MSG_FALILMESSAGE);
                    // The record id is the channel message id; getMessageInfoOfNotExist and
                    // updateFailMessage rely on this.
                    failMsgObject.set("id", message.getChannelMsgId());
                    failMsgObject.set(MESSAGEID, message.getId());
                    failMsgObject.set(USERIDS, getUserIds(message));
                    failMsgObject.set(TITLE, messageTitle);
                    failMsgObject.set(ENTITYNAME, getEntityName(message));
                    failMsgObject.set(SENDERNAME, senderName);
                    failMsgObject.set("pubaccnumber", message.getPubaccNumber());
                    failMsgObject.set(TPLSCENE, message.getTplScene());
                    failMsgObject.set(CHANNEL, message.getNotifyType());
                    failMsgObject.set("channelname", channelName);
                    failMsgObject.set("serviceclass", serviceClass);
                    // Retry starts at -1 so the first updateFailMessage call brings it to 0.
                    failMsgObject.set(RETRY, -1);//默认为-1
                    failMsgObject.set("state", NORMAL);
                    failMsgObject.set(CREATEDATE, System.currentTimeMillis());
                    failMsgObject.set("modifydate", System.currentTimeMillis());

                    Map<String, Object> param = message.getParams();
                    // params must not be null here; an empty map stores no config.
                    if (!param.isEmpty()) {
                        // 是否保存messageinfo的信息
                        saveMessageInfoToConfig(param, message);
                        failMsgObject.set(CONFIG, SerializationUtils.toJsonString(param));
                    }
                    failMsgObject.set(TEMPLATE, message.getTemplateNumber());
                    failMsgObject.set("toall", message.isToAll());
                    failMsgObject.set("channelcontent", messageContent);
                    failMsgArray[i] = failMsgObject;
                }

                SaveServiceHelper.save(failMsgArray);
            } catch (Exception e) {
                printStackTrace(e);
                logger.info("MessageCenterServiceImpl--message data save failmsg db error" + e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * 是否保存消息信息的配置
     * @param param
     * @param message
     */
    private static void saveMessageInfoToConfig(Map<String, Object> param, MessageInfo message) {
        // Acts only when the noSaveMessage key is present. It then stores the message fields that
        // setMsgDataFromConfig later reads back in place of a wf_msg_message row.
        if (param != null ) {
            if(param.get(NOSAVEMESSAGE) == null){
                return;
            }
            Map<String, Object> messageInfo = new HashMap<>(11);
            messageInfo.put("id", message.getId());
            // type is stored as the type id taken from the looked-up type info.
            Map<String,Object> typeCacheData = MessageUtils.getMessageTypeInfo(message.getType());
            messageInfo.put("type",typeCacheData.get("id"));
            messageInfo.put("mobcontenturl", message.getMobContentUrl());
            // The sender is stored as a string, "0" when unset, because wrapMessageInfo parses it
            // with Long.parseLong.
            messageInfo.put("sender", message.getSenderId() == null ? "0" : String.valueOf(message.getSenderId()));
            messageInfo.put("contenturl", message.getContentUrl());
            messageInfo.put("entitynumber", message.getEntityNumber());
            messageInfo.put("operation", message.getOperation());
            messageInfo.put("bizdataid", message.getBizDataId());
            messageInfo.put("source", message.getSource());
            ILocaleString messageTag = message.getMessageTag();
            // Prefers the localized tag and falls back to the plain tag.
            if(messageTag != null){
                //多语
                messageInfo.put("tag", messageTag);
            }else{
                messageInfo.put("tag", message.getTag());
            }
            //消息内容
            messageInfo.put(CONTENT, message.getContent());

            param.put("messageInfo", messageInfo);
        }
    }

    /**
     * Picks the sender name in this order: the localized sender name, the plain sender name, the
     * user record's name for senderId, then a localized system-sender default. Every path but the
     * first also sets the result on the message.
     */
    public static ILocaleString getSenderName(MessageInfo message) {
        ILocaleString messageSenderName = new LocaleString();
        if (!MessageUtils.isEmpty(message.getSenderName())
                || !MessageUtils.isEmpty(message.getMessageSenderName())) {
            if (!MessageUtils.isEmpty(message.getMessageSenderName())) {
                messageSenderName = message.getMessageSenderName();
                return messageSenderName;
            } else {
                messageSenderName = new LocaleString(message.getSenderName());
                message.setMessageSenderName(messageSenderName);
                return messageSenderName;
            }
        } else {
            messageSenderName = new LocaleString(ResManager.loadKDString("系统发送", "MessageCenterServiceImpl_1", "bos-wf-message"));
            // A blank or 0 sender id means the message is system-sent.
            if (StringUtils.isBlank(message.getSenderId()) || message.getSenderId() == 0L) {
                message.setMessageSenderName(messageSenderName);
                return messageSenderName;
            } else {
                DynamicObject userObject = BusinessDataServiceHelper.loadSingle(message.getSenderId(), "bos_user");
                if (userObject == null) {
                    message.setMessageSenderName(messageSenderName);
                    return messageSenderName;
                } else {
                    messageSenderName = userObject.getLocaleString("name");
                    message.setMessageSenderName(messageSenderName);
                    return messageSenderName;
                }
            }
        }
    }

    /**
     * Returns the form caption for the entity number; a blank number or any lookup error gives an
     * empty LocaleString.
     */
    private static LocaleString getEntityName(MessageInfo message) {
        String entityNumber = message.getEntityNumber();
        LocaleString entityName = new LocaleString();
        try {
            if (StringUtils.isNotBlank(entityNumber)) {
                entityName = FormMetadataCache.getFormConfig(entityNumber).getCaption();
            }
        } catch (Exception e) {
            logger.info("SaveChannelMessage and getEntityNameIsError" + e.getMessage());
        }

        return entityName;
    }

    /**
     * Joins receiver ids with commas, e.g. [1, 2, 3] gives "1,2,3"; null or empty gives "".
     */
    private static String getUserIds(MessageInfo message) {
        List<Long> receiverUserIds = message.getUserIds();
        StringBuilder sb = new StringBuilder();
        if (receiverUserIds != null && receiverUserIds.size() != 0) {
            for (int j = 0; j < receiverUserIds.size(); j++) {
                if (j == receiverUserIds.size() - 1) {
                    sb.append(receiverUserIds.get(j));
                } else {
                    sb.append(receiverUserIds.get(j)).append(",");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Logs each stack frame on its own line; the exception message itself is not included.
     */
    private static void printStackTrace(Throwable e) {
        StringBuilder traceLog = new StringBuilder();
        StackTraceElement[] stackElements = e.getStackTrace();
        if (stackElements != null) {
            for (int i = 0; i < stackElements.length; i++) {
                String str = stackElements[i].toString();
                traceLog.append(str).append("\n");
            }
            logger.info(traceLog.toString());
        }
    }

    /**
     * 针对消息集合进行按照渠道拆分成消息集合
     *
     * @param mcMessage
     * @return
     */
    public static List<MessageInfo> wrapChannelMessage(MessageInfo mcMessage) {

        // Splits a message into one copy per channel listed in its comma-separated notify type,
        // e.g. "email, sms" gives two copies, each with its own new channel message id.
        List<MessageInfo> messageList = new ArrayList<>();
        String messageChannel = mcMessage.getNotifyType();
        // A notify type that is just mcenter yields no channel copies.
        if("mcenter".equalsIgnoreCase(messageChannel) ){
            return messageList;
        }
        if (StringUtils.isNotBlank(messageChannel)) {
            String[] channels = messageChannel.split(",");
            if (channels != null && channels.length > 0) {
                for (String c : channels) {
                    if (StringUtils.isNotBlank(c.trim())){
                        // Skips mcenter entries, and skips sysnotice unless the message type is
                        // notice or activity. For example, type notice with "sms,sysnotice" keeps
                        // both, while any other type keeps only sms.
                        if(!c.trim().equalsIgnoreCase("mcenter") &&
                                //対于通知类型、活动类型可以存入系统公告
                                !(!("notice".equals(mcMessage.getType())||"activity".equals(mcMessage.getType())) && c.trim().equalsIgnoreCase("sysnotice"))){
                            messageList.add(clone(mcMessage, c.trim())) ; //按渠道复制出一份消息
                        }else{
                            logger.info(
                                    String.format(
                                            "sendMessage-wrapChannelMessage-不允许除公告之外的消息类型使用 系统公告渠道:%s",
                                            messageChannel
                                    )
                            );
                        }
                    }
                }
            }
        }
        return messageList;
    }


    /**
     * 消息转为渠道消息
     * @param mcMessage
     * @param channelNumber
     * @return
     */
    private static MessageInfo clone(MessageInfo mcMessage, String channelNumber) {
        // The copy gets the single channel and a fresh global id, which becomes the fail record id
        // if the send fails.
        MessageInfo channelMessage = mcMessage.copy();
        channelMessage.setNotifyType(channelNumber);
        channelMessage.setAttachment(mcMessage.getAttachment());
        //email可以带附件
        if(!EMAIL.equals(channelNumber)){
            channelMessage.setAttachment(null);
        }
        channelMessage.setChannelMsgId(DBServiceHelper.genGlobalLongId());
        return channelMessage;
    }

    /**
     * Parses the channel's stored name, a JSON object of locale to text, into a LocaleString; a
     * blank name gives an empty one.
     */
    private static ILocaleString getChannelName(String channel) {
        ILocaleString channelName = new LocaleString("");
        if (!StringUtils.isBlank(channel)){
            Map<String,String> map = (Map<String, String>) SerializationUtils.fromJsonString(channel, Map.class);
            for (Map.Entry<String, String>  entry: map.entrySet()) {
                channelName.setItem(entry.getKey(),entry.getValue());
            }
        }
        return channelName;
    }

    /**
     * Renames a non-empty commonlang item to GLang in place and returns the same object.
     */
    private static ILocaleString commonlangToGlang(ILocaleString str) {
        if(MessageUtils.isNotEmpty(str)){
            if(MessageUtils.isNotEmpty(str.getItem(COMMONLANG))){
                str.setItem(GLANG, str.getItem(COMMONLANG));
                str.remove(COMMONLANG);
            }

        }
        return str;
    }

    /**
     * Uses the current-locale value first, then the GLang item; empty input gives "".
     */
    private static String getGLang(ILocaleString localStr) {
        String str = "";
        if(MessageUtils.isNotEmpty(localStr)){
            str = localStr.getLocaleValue();
            if(MessageUtils.isEmpty(str)){
                str = localStr.getItem(GLANG);
            }
        }
        return str;
    }

    /**
     * 处理待办消息结果：删除已成功的失败记录，更新或新增处理失败的记录
     */
	@SuppressWarnings("unchecked")
	public static void dealFailMessage(JSONObject failMsgs, Map<Long, Map<String, MessageInfo>> successMsgs) {
        // failMsgs maps a message id string to a JSON object of channel to {failReason, message};
        // successMsgs maps message id to channel to MessageInfo. Both are merged into one id set
        // so existing records are loaded in a single query.
        Set<Long> allMsgIds = new HashSet<Long>();
		boolean hasSuccessMsgs = false;
        boolean hasFailMsgs = false;
        if(failMsgs != null && !failMsgs.isEmpty()){
            Set<String> keySet = failMsgs.keySet();
            keySet.forEach(
            		id -> allMsgIds.add(Long.valueOf(id))
            );
            hasFailMsgs = true;
        }

		if (successMsgs != null && !successMsgs.isEmpty()) {
			allMsgIds.addAll(successMsgs.keySet());
			hasSuccessMsgs = true;
		}
		// 查询相关消息已有的失败记录
		QFilter filter = new QFilter(MESSAGEID, "in", allMsgIds);
		DynamicObject[] msgs = BusinessDataServiceHelper.load(WF_MSG_FALILMESSAGE,
				"id,messageid,channel,retry,state,reason,modifydate,title,channelcontent,userids",
				new QFilter[] { filter });

		//移除成功、更新失败的点
		List<Long> deleteMsgList = new ArrayList<Long>(msgs.length);
        List<DynamicObject> updateMsgList = new ArrayList<DynamicObject>(msgs.length);
        List<String> cacheKeys = new ArrayList<String>();
		// Each existing record is either deleted because its channel succeeded, updated in place
		// because it is still failing and already dealfail, or left unchanged.
		for (DynamicObject msg : msgs) {
			String channel = msg.getString(CHANNEL);
			Long messageId = msg.getLong(MESSAGEID);
			// Success is matched per channel, so a message that succeeded on one channel keeps the
			// records of its other channels.
			if (hasSuccessMsgs && successMsgs.get(messageId) != null && successMsgs.get(messageId).get(channel) != null) {
				MessageChannelUtils.getChannelConfig(channel);
				deleteMsgList.add(msg.getLong("id"));
			} else {
				//deal fail
				String state = msg.getString("state");
				JSONObject messageJson = hasFailMsgs ? failMsgs.getJSONObject(messageId.toString()) : null;
				// Only dealfail records are updated and removed from failMsgs. A failing channel
				// whose record is in another state stays in failMsgs and gets a new dealfail
				// record below.
				if(messageJson != null && messageJson.get(channel) != null && DEALFAIL.equals(state)){
					JSONObject channelMessageJson = messageJson.getJSONObject(channel);
					String msgFailReason = channelMessageJson.getString("failReason");
					int retrySize = msg.getInt(RETRY);
					// 更新失败结果
					msg.set(RETRY, ++retrySize);
					msg.set("reason", msgFailReason);
					msg.set("modifydate", System.currentTimeMillis());
					// 缓存标记，避免重复更新
					String cacheKey = MsgServiceCacheHelper.getDealMessageKey(messageId.toString(), msg.getString("userids"), channel);
					Object cache = MsgServiceCacheHelper.getCache(cacheKey);
					if ( cache == null) {
						updateMsgList.add(msg);
						MsgServiceCacheHelper.putDealMessageCache(cacheKey, "dealMessage");
						cacheKeys.add(cacheKey);
					}
					// Removing the handled channel, and the message once no channel is left, keeps
					// the insert pass below from creating a second record for it.
					messageJson.remove(channel);
					if(messageJson.isEmpty()){
						failMsgs.remove(messageId.toString());
					}
				}
			}
		}
		
		//新增失败记录，失败记录是一个map，值是需要记录的消息
		if(hasFailMsgs){
            // Every failure still left gets a new record in state dealfail with retry -1 and the
            // failure reason.
            failMsgs.forEach((messageId,json)-> {
                JSONObject messageJson = (JSONObject) json;
                messageJson.forEach((channel, channelMessage) -> {
                	
                	JSONObject channelMessageJson = (JSONObject) channelMessage;
            		MessageInfo message = (MessageInfo) channelMessageJson.get("message");
            		String msgFailReason = channelMessageJson.getString("failReason");
				
            		MsgChannelInfo channelCfgInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());
				
            		//消息与消息内容使用多语言编码
            		ILocaleString messageTitle = StringUtils.isBlank(message.getMessageTitle()) ?
            				new LocaleString(message.getTitle()) : message.getMessageTitle();
            				ILocaleString messageContent = StringUtils.isBlank(message.getMessageContent()) ?
            						new LocaleString(message.getContent()) : message.getMessageContent();

            						ILocaleString senderName = StringUtils.isBlank(message.getMessageSenderName()) ?
            								getSenderName(message) : message.getMessageSenderName();

            								ILocaleString channelName = channelCfgInfo != null ? getChannelName(channelCfgInfo.getName()) : new LocaleString("");
                                            String serviceClass = channelCfgInfo != null ? channelCfgInfo.getServiceclass() : "";
									
            								//新建消息对象
            								DynamicObject failMsgObject = BusinessDataServiceHelper.newDynamicObject(WF_MSG_FALILMESSAGE);
            								String userIds = getUserIds(message);
            								failMsgObject.set(MESSAGEID, message.getId());
            								failMsgObject.set(USERIDS, userIds);
            								failMsgObject.set(TITLE, messageTitle);
            								failMsgObject.set(ENTITYNAME, getEntityName(message));
            								failMsgObject.set(SENDERNAME, senderName);
            								failMsgObject.set("pubaccnumber", message.getPubaccNumber());
            								failMsgObject.set(TPLSCENE, message.getTplScene());
            								failMsgObject.set(CHANNEL, message.getNotifyType());
            								failMsgObject.set("channelname", channelName);
            								failMsgObject.set("serviceclass", serviceClass);
            								failMsgObject.set(RETRY, -1);//默认为-1
            								failMsgObject.set("state", DEALFAIL);
            								failMsgObject.set(CREATEDATE, System.currentTimeMillis());
            								failMsgObject.set("modifydate", System.currentTimeMillis());
            								failMsgObject.set("reason", msgFailReason);
								
            								Map<String, Object> param = message.getParams();
            								if (!param.isEmpty()) {
            									//不需要保存消息信息
            									failMsgObject.set(CONFIG, SerializationUtils.toJsonString(param));
            								}
								
            								failMsgObject.set("toall", message.isToAll());
            								failMsgObject.set("channelcontent", messageContent);
            								// This key is not added to cacheKeys, so the
            								// deleteCache call at the end does not clear it.
            								String cacheKey = MsgServiceCacheHelper.getDealMessageKey( message.getId().toString(), userIds, channel);
            								Object cache = MsgServiceCacheHelper.getCache(cacheKey);
            								if ( cache == null) {
												updateMsgList.add(failMsgObject);
												MsgServiceCacheHelper.putDealMessageCache(cacheKey, "dealMessage");
											}
                          
                        });
                    });
            
		}
		
		
		// Deletes run before saves, and the update cache keys are released only after the save
		// returns.
		if(!deleteMsgList.isEmpty()){
			DeleteServiceHelper.delete(WF_MSG_FALILMESSAGE, new QFilter[] { new QFilter("id", "in", deleteMsgList) });
		}
		
		if(!updateMsgList.isEmpty()){
			SaveServiceHelper.save(updateMsgList.toArray(new DynamicObject[updateMsgList.size()]));
			MsgServiceCacheHelper.deleteCache(cacheKeys.toArray(new String[cacheKeys.size()]));
		}
		
    }

}
