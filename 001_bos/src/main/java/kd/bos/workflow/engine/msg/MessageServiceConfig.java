/*
 * Plain serializable bean filled through setters. serviceKey is the key the channel is known by
 * and serviceClass is the handler class name. The two derived getters compute the display name and
 * default-channel membership on every call.
 */
package kd.bos.workflow.engine.msg;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * One enabled message channel as read from msg_channel: its key (number), handler class and the
 * mobile app configuration.
 */
public class MessageServiceConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private boolean avaliable;
    private ILocaleString messageServiceName;
    private String serviceKey;
    /**
     * Only a class name string; this bean never loads it.
     */
    private String serviceClass;
    private String mobileappconfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAvaliable() {
        return avaliable;
    }

    public void setAvaliable(boolean avaliable) {
        this.avaliable = avaliable;
    }

    public ILocaleString getMessageServiceName() {
        return messageServiceName;
    }

    public void setMessageServiceName(ILocaleString messageServiceName) {
        this.messageServiceName = messageServiceName;
    }

    /** The channel name in the user's language, or the key when the channel has no name. */
    public String getServiceName() {
        // For example, with no name and key "email" the result is "email".
        return messageServiceName == null ? serviceKey : messageServiceName.getLocaleValue();
    }

    /** True if the channel is one the "message" type sends on by default (its channels in msg_type). */
    public boolean isDefaultService() {
        // Reads the comma-separated channel list of the "message" type on every call and matches
        // whole items only, so key "sms" is found in "email,sms" but not in "email,smsx".
        return Arrays.asList(MessageServiceHelper.getChannelsByMsgTypeNum("message").split(",")).contains(serviceKey);
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getMobileappconfig() {
        return mobileappconfig;
    }

    public void setMobileappconfig(String mobileappconfig) {
        this.mobileappconfig = mobileappconfig;
    }

    @Override
    public String toString() {
        // Leaves out the name and the mobile app configuration.
        return "MessageServiceConfig [id=" + id + ", serviceKey=" + serviceKey + ", serviceClass=" + serviceClass
                + ", avaliable=" + avaliable + "]";
    }
}
