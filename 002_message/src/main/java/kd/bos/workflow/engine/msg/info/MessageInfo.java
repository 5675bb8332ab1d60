package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * One message as the workflow sends it to the message channels: receivers, multi-language title,
 * content and tag, links, the business data it belongs to and free parameters. The plain title,
 * content and tag fall back to the current language of their multi-language forms.
 */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long channelMsgId;
    private List<Long> userIds;
    private boolean toAll;
    private Long senderId;
    private String senderName;
    private ILocaleString messageSenderName;
    private String title;
    private String content;
    private String tag;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private String contentUrl;
    private String mobContentUrl;
    private String url;
    private String type;
    private String bizType;
    private String tplScene;
    private String notifyType;
    private String entityNumber;
    private String operation;
    private Long bizDataId;
    private Long taskId;
    private String source;
    private String pubaccNumber;
    private String templateNumber;
    private String sendEvt;
    private String messageType;
    private boolean notify;
    private boolean signleEmail;
    private Date sendTime;
    private MessageAttachment attachment;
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

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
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

    public ILocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(ILocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public String getTitle() {
        if (title == null && messageTitle != null) {
            return messageTitle.getLocaleValue();
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        if (content == null && messageContent != null) {
            return messageContent.getLocaleValue();
        }
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        if (tag == null && messageTag != null) {
            return messageTag.getLocaleValue();
        }
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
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

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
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

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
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

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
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

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    public void addParam(String key, Object value) {
        putParam(key, value);
    }

    /** A copy of the message: the same values, with lists and parameters of its own. */
    public MessageInfo copy() {
        MessageInfo copy = new MessageInfo();
        copy.id = id;
        copy.channelMsgId = channelMsgId;
        copy.userIds = userIds == null ? null : new ArrayList<>(userIds);
        copy.toAll = toAll;
        copy.senderId = senderId;
        copy.senderName = senderName;
        copy.messageSenderName = messageSenderName;
        copy.title = title;
        copy.content = content;
        copy.tag = tag;
        copy.messageTitle = messageTitle;
        copy.messageContent = messageContent;
        copy.messageTag = messageTag;
        copy.contentUrl = contentUrl;
        copy.mobContentUrl = mobContentUrl;
        copy.url = url;
        copy.type = type;
        copy.bizType = bizType;
        copy.tplScene = tplScene;
        copy.notifyType = notifyType;
        copy.entityNumber = entityNumber;
        copy.operation = operation;
        copy.bizDataId = bizDataId;
        copy.taskId = taskId;
        copy.source = source;
        copy.pubaccNumber = pubaccNumber;
        copy.templateNumber = templateNumber;
        copy.sendEvt = sendEvt;
        copy.messageType = messageType;
        copy.notify = notify;
        copy.signleEmail = signleEmail;
        copy.sendTime = sendTime;
        copy.attachment = attachment;
        return copy;
    }

    @Override
    public String toString() {
        return "MessageInfo [id=" + id + ", type=" + type + ", tplScene=" + tplScene + ", notifyType=" + notifyType
                + ", userIds=" + userIds + ", bizDataId=" + bizDataId + ", entityNumber=" + entityNumber + ", title=" + title + "]";
    }
}
