/*
 * A mutable bean that carries a message to the sending code, with plain and multi-language
 * variants of its title, content, sender name and tag. getTitle and getContent prefer the plain
 * text and fall back to the multi-language one. params is kept non-null by its initializer and by
 * setParams, so putParam and addParam can write without a check. copy duplicates the lists, the
 * map, the language texts and the date, and shares only the attachment and the values inside
 * params.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import java.util.Date;

/**
 * A message to send: its receivers, texts (plain and per language), links, the business object it
 * is about, the channels to send it through (notifyType, comma separated) and extra parameters.
 */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identifiers are boxed, so an unset id is null rather than 0.
     */
    private Long id;
    private Long channelMsgId;
    /**
     * Unlike params, this list is not initialized: it is null until set, and copy keeps it null.
     */
    private List<Long> userIds;
    private String type;
    private String title;
    private String content;
    /**
     * Multi-language texts; the plain title and content take priority whenever they are set.
     */
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageSenderName;
    private ILocaleString messageTag;
    private String tag;
    private Long senderId;
    private String senderName;
    private String contentUrl;
    private String mobContentUrl;
    private String entityNumber;
    private String operation;
    private Long bizDataId;
    private String source;
    private String pubaccNumber;
    private String tplScene;
    /**
     * One or more channel names separated by commas.
     */
    private String notifyType;
    private String templateNumber;
    /**
     * Shared by copy, not duplicated.
     */
    private MessageAttachment attachment;
    /**
     * A primitive flag, false unless set.
     */
    private boolean toAll;
    /**
     * Starts as an empty map, so parameters can be added at once.
     */
    private Map<String, Object> params = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getChannelMsgId() {
        return channelMsgId;
    }

    public void setChannelMsgId(Long channelMsgId) {
        this.channelMsgId = channelMsgId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The plain title, or else the multi-language title's text in the current language. */
    public String getTitle() {
        // Only null falls back: an empty plain title is returned as it is. With title null and
        // messageTitle holding text for the current language, that text is returned; with both
        // null, the result is null.
        return title == null && messageTitle != null ? messageTitle.getLocaleValue() : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The plain content, or else the multi-language content's text in the current language. */
    public String getContent() {
        // Follows the same rule as the title, so content "" is returned even when messageContent
        // holds text.
        return content == null && messageContent != null ? messageContent.getLocaleValue() : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(ILocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPubaccNumber() {
        return pubaccNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // A null map is replaced by a new empty one; any other map is kept by reference, so later
        // changes through either side are shared.
        this.params = params == null ? new HashMap<>() : params;
    }

    public void putParam(String key, Object value) {
        // Overwrites any earlier value under the same key.
        params.put(key, value);
    }

    /** A copy that shares no list, map or language text with this message; the attachment is shared. */
    public MessageInfo copy() {
        MessageInfo c = new MessageInfo();
        c.id = id;
        c.channelMsgId = channelMsgId;
        // A new list of the same ids, so adding receivers to the copy leaves this message
        // unchanged.
        c.userIds = userIds == null ? null : new ArrayList<>(userIds);
        c.type = type;
        c.title = title;
        c.content = content;
        // Each language text is rebuilt through LocaleString.fromMap, so the copy's texts are
        // separate objects.
        c.messageTitle = messageTitle == null ? null : LocaleString.fromMap(messageTitle);
        c.messageContent = messageContent == null ? null : LocaleString.fromMap(messageContent);
        c.messageSenderName = messageSenderName == null ? null : LocaleString.fromMap(messageSenderName);
        c.messageTag = messageTag == null ? null : LocaleString.fromMap(messageTag);
        c.tag = tag;
        c.senderId = senderId;
        c.senderName = senderName;
        c.contentUrl = contentUrl;
        c.mobContentUrl = mobContentUrl;
        c.entityNumber = entityNumber;
        c.operation = operation;
        c.bizDataId = bizDataId;
        c.source = source;
        c.pubaccNumber = pubaccNumber;
        c.tplScene = tplScene;
        c.notifyType = notifyType;
        c.templateNumber = templateNumber;
        // The attachment is shared: changes to its name and content lists through one message show
        // in the other.
        c.attachment = attachment;
        c.toAll = toAll;
        // The map is new, but its values are the same objects.
        c.params = new HashMap<>(params);
        // These fields are declared below copy, and any new field must be added to this list too,
        // or the copy leaves it at its default.
        c.url = url;
        c.bizType = bizType;
        c.taskId = taskId;
        c.sendEvt = sendEvt;
        c.messageType = messageType;
        c.notify = notify;
        c.signleEmail = signleEmail;
        // Date is mutable, so the copy gets its own instance holding the same time.
        c.sendTime = sendTime == null ? null : new Date(sendTime.getTime());
        return c;
    }

    private String url;

    private String bizType;

    private Long taskId;

    private String sendEvt;

    private String messageType;

    /**
     * notify and signleEmail are primitives, false unless set.
     */
    private boolean notify;

    private boolean signleEmail;

    /**
     * Set and returned by reference; only copy makes a new Date.
     */
    private Date sendTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getSendEvt() {
        return sendEvt;
    }

    public void setSendEvt(String sendEvt) {
        this.sendEvt = sendEvt;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isSignleEmail() {
        return signleEmail;
    }

    public void setSignleEmail(boolean signleEmail) {
        this.signleEmail = signleEmail;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Does the same as putParam.
     */
    public void addParam(String key, Object value) {
        putParam(key, value);
    }

    @Override
    public String toString() {
        // Only these fields are printed. title is the raw field, not getTitle, so a message with
        // only a multi-language title prints title=null. Content, the language texts and params
        // are left out.
        return "MessageInfo [id=" + id + ", type=" + type + ", tplScene=" + tplScene + ", notifyType=" + notifyType
                + ", userIds=" + userIds + ", bizDataId=" + bizDataId + ", entityNumber=" + entityNumber + ", title=" + title + "]";
    }

}
