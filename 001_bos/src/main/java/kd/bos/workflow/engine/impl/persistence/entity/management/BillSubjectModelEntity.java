/*
 * Declares the accessors of a bill's subject model. They cover the subject templates and their
 * names for desktop and mobile, and the bill's name, id and entity number. They also cover the PC
 * and mobile form keys with their names, a sample, field-mapping info, a referenced organization,
 * two plugin names, creator and modifier ids, a main field, and a business trace number with its
 * description. Localized texts are ILocaleString, ids are Long, and the rest are strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * How the subject of the tasks of a bill is built, with the forms and plugins of the bill.
 */
public interface BillSubjectModelEntity extends Entity {

    ILocaleString getBillSubject();

    void setBillSubject(ILocaleString billSubject);

    ILocaleString getBillSubjectName();

    void setBillSubjectName(ILocaleString billSubjectName);

    /**
     * Each subject comes in a desktop and a mobile ("Mob") variant, and each variant has its own
     * separate name.
     */
    ILocaleString getBillSubjectMob();

    void setBillSubjectMob(ILocaleString billSubjectMob);

    ILocaleString getBillSubjectMobName();

    void setBillSubjectMobName(ILocaleString billSubjectMobName);

    ILocaleString getBillName();

    void setBillName(ILocaleString billName);

    String getBillId();

    void setBillId(String billId);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getFormKey();

    void setFormKey(String formKey);

    ILocaleString getFormKeyName();

    void setFormKeyName(ILocaleString formKeyName);

    String getMobileFormKey();

    void setMobileFormKey(String mobileFormKey);

    String getSample();

    void setSample(String sample);

    String getBusinessFieldMappingInfo();

    void setBusinessFieldMappingInfo(String businessFieldMappingInfo);

    String getReferOrganization();

    void setReferOrganization(String referOrganization);

    String getPushStatusPlugin();

    void setPushStatusPlugin(String pushStatusPlugin);

    String getPermissionsPlugin();

    void setPermissionsPlugin(String permissionsPlugin);

    /**
     * Creator and modifier are Long ids, not user objects.
     */
    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    /**
     * Create and modify dates can only be set through this contract; it declares no getters for
     * them.
     */
    void setCreateDate(Date createDate);

    void setModifyDate(Date modifyDate);

    String getMainField();

    void setMainField(String mainField);

    ILocaleString getMobileFormKeyName();

    void setMobileFormKeyName(ILocaleString mobileFormKeyName);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    ILocaleString getBizTraceNoDesc();

    void setBizTraceNoDesc(ILocaleString bizTraceNoDesc);
}
