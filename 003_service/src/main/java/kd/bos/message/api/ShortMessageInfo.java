/*
 * Serializable holder for one short message and the business record it concerns, set field by
 * field and read back unchanged. The phone list and the map are kept as given, not copied. Every
 * field stays null until it is set.
 */
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A short message: text, signature, phone numbers ("cc-number" or a country code for all) and the business data it is about. */
public class ShortMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String message;
    private String signature;
    /**
     * Kept as the caller's list, so later changes to that list show here; null means no numbers
     * have been set.
     */
    private List<String> phone;
    private String countryCode;
    private String entityNumber;
    private String bizDataId;
    private String tag;
    /**
     * Values are typed Object, so readers must cast them to whatever type the writer put in.
     */
    private Map<String, Object> useridAndPhone;
    /**
     * Boxed, so null means no message id has been set.
     */
    private Long messageId;
    private String type;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(String bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Map<String, Object> getUseridAndPhone() {
        return useridAndPhone;
    }

    public void setUseridAndPhone(Map<String, Object> useridAndPhone) {
        this.useridAndPhone = useridAndPhone;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
