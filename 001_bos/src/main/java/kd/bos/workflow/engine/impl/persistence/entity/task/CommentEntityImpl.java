/*
 * Maps every CommentEntity property onto one key of the wrapped DynamicObject, whose type
 * getDynObjTypeName names. Getters read the key named in their SimplePropertyAttribute, and
 * setters write that same key. Three conversions sit in between: id getters pass the stored long
 * through normalizeId, the message and result name getters reduce a localized value to the current
 * language, and the business number moves between double and BigDecimal. The Comment methods at
 * the end answer from the same keys, so a comment read through either interface shows the same
 * data.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CommentEntityImpl extends AbstractEntity implements CommentEntity {

    /**
     * Takes no DynamicObject, leaving the dynamicObject field to whatever AbstractEntity's
     * no-argument constructor sets. Every accessor below goes through that field.
     */
    public CommentEntityImpl() {
    }

    /**
     * Wraps the given DynamicObject; all reads and writes below go to it.
     */
    public CommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * In each getter, the SimplePropertyAttribute name is the same string as the key the getter
     * reads and its setter writes. Keep all three equal when renaming a property.
     */
    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "userid")
    public Long getUserId() {
        // Ids are read with getLong and passed through normalizeId, while the setter stores the
        // Long it gets unchanged, so only reads take that step. The task, process instance, owner,
        // subprocess, starter and delegate ids work the same way.
        return normalizeId(dynamicObject.getLong("userid"));
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userid", userId);
    }

    @Override
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityid")
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    @SimplePropertyAttribute(name = "message")
    public String getMessage() {
        // The null check makes an absent localized value read as null instead of failing on
        // getLocaleValue.
        ILocaleString value = dynamicObject.getLocaleString("message");
        return value == null ? null : value.getLocaleValue();
    }

    @Override
    public void setMessage(ILocaleString message) {
        dynamicObject.set("message", message);
    }

    @Override
    @SimplePropertyAttribute(name = "resultnumber")
    public String getResultNumber() {
        return dynamicObject.getString("resultnumber");
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set("resultnumber", resultNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "resultname")
    public String getResultName() {
        // Applies the same null-safe reduction as getMessage to the result name. getCommentResult
        // returns the full localized value of this key.
        ILocaleString value = dynamicObject.getLocaleString("resultname");
        return value == null ? null : value.getLocaleValue();
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set("resultname", resultName);
    }

    @Override
    @SimplePropertyAttribute(name = "time")
    public Date getTime() {
        return dynamicObject.getDate("time");
    }

    @Override
    public void setTime(Date time) {
        dynamicObject.set("time", time);
    }

    @Override
    @SimplePropertyAttribute(name = "assignee")
    public ILocaleString getAssignee() {
        // Returned whole, in every language, unlike getMessage. getTaskAssignee hands out this
        // same value.
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    @SimplePropertyAttribute(name = "decisiontype")
    public String getDecisionType() {
        return dynamicObject.getString("decisiontype");
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set("decisiontype", decisionType);
    }

    @Override
    @SimplePropertyAttribute(name = "groupid")
    public String getGroupId() {
        return dynamicObject.getString("groupid");
    }

    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set("groupid", groupId);
    }

    @Override
    @SimplePropertyAttribute(name = "backtoback")
    public String getBackToBack() {
        // Reads the key as a String whichever setBackToBack overload wrote it, including the
        // boolean one.
        return dynamicObject.getString("backtoback");
    }

    @Override
    public void setBackToBack(String backToBack) {
        dynamicObject.set("backtoback", backToBack);
    }

    @Override
    public void setBackToBack(boolean backToBack) {
        // Stores the boolean itself under the same key as the String overload, so whichever
        // overload is called last decides the value.
        dynamicObject.set("backtoback", backToBack);
    }

    @Override
    @SimplePropertyAttribute(name = "activityname")
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    @SimplePropertyAttribute(name = "subactivityname")
    public ILocaleString getSubActivityName() {
        return dynamicObject.getLocaleString("subactivityname");
    }

    @Override
    public void setSubActivityName(ILocaleString subActivityName) {
        dynamicObject.set("subactivityname", subActivityName);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = "ownerid")
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerid"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = "bizidentifykey")
    public String getBizIdentifyKey() {
        return dynamicObject.getString("bizidentifykey");
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        dynamicObject.set("bizidentifykey", bizIdentifyKey);
    }

    @Override
    @SimplePropertyAttribute(name = "step")
    public int getStep() {
        // Returned as a primitive int, as isDisplay returns a primitive boolean, while getIsPublic
        // returns a Boolean object.
        return dynamicObject.getInt("step");
    }

    @Override
    public void setStep(int step) {
        dynamicObject.set("step", step);
    }

    @Override
    @SimplePropertyAttribute(name = "usernameformatter")
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("usernameformatter");
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("usernameformatter", userNameFormatter);
    }

    @Override
    @SimplePropertyAttribute(name = "terminalway")
    public String getTerminalWay() {
        return dynamicObject.getString("terminalway");
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        dynamicObject.set("terminalway", terminalWay);
    }

    @Override
    @SimplePropertyAttribute(name = "assignorname")
    public ILocaleString getAssignorName() {
        return dynamicObject.getLocaleString("assignorname");
    }

    @Override
    public void setAssignorName(ILocaleString assignorName) {
        dynamicObject.set("assignorname", assignorName);
    }

    @Override
    @SimplePropertyAttribute(name = "ispublic")
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("ispublic");
    }

    @Override
    public void setIsPublic(Boolean isPublic) {
        dynamicObject.set("ispublic", isPublic);
    }

    @Override
    @SimplePropertyAttribute(name = "coordinviteopinion")
    public String getCoordInviteOpinion() {
        // Read as a plain String. The key holds a single language whichever setter overload wrote
        // it.
        return dynamicObject.getString("coordinviteopinion");
    }

    @Override
    public void setCoordInviteOpinion(String coordInviteOpinion) {
        dynamicObject.set("coordinviteopinion", coordInviteOpinion);
    }

    @Override
    public void setCoordInviteOpinion(ILocaleString coordInviteOpinion) {
        // Keeps only getLocaleValue's single-language text and hands it to the String overload, so
        // the other languages are dropped; a null argument stores null. For example, a localized
        // opinion read in the current language is saved as that one string, and reading it back
        // gives only that string.
        setCoordInviteOpinion(coordInviteOpinion == null ? null : coordInviteOpinion.getLocaleValue());
    }

    @Override
    @SimplePropertyAttribute(name = "subprocessinstanceid")
    public Long getSubProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("subprocessinstanceid"));
    }

    @Override
    public void setSubProcessInstanceId(Long subProcessInstanceId) {
        dynamicObject.set("subprocessinstanceid", subProcessInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "currentsubject")
    public ILocaleString getCurrentSubject() {
        return dynamicObject.getLocaleString("currentsubject");
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        dynamicObject.set("currentsubject", currentSubject);
    }

    @Override
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @Override
    @SimplePropertyAttribute(name = "entityname")
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityname");
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityname", entityName);
    }

    @Override
    @SimplePropertyAttribute(name = "sendernameformat")
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString("sendernameformat");
    }

    @Override
    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        dynamicObject.set("sendernameformat", senderNameFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "starterid")
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterid"));
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set("starterid", starterId);
    }

    @Override
    @SimplePropertyAttribute(name = "presentassignee")
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString("presentassignee");
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        dynamicObject.set("presentassignee", presentAssignee);
    }

    @Override
    @SimplePropertyAttribute(name = "processingpage")
    public String getProcessingPage() {
        return dynamicObject.getString("processingpage");
    }

    @Override
    public void setProcessingPage(String processingPage) {
        dynamicObject.set("processingpage", processingPage);
    }

    @Override
    @SimplePropertyAttribute(name = "processingmobilepage")
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingmobilepage");
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingmobilepage", processingMobilePage);
    }

    @Override
    @SimplePropertyAttribute(name = "handlestate")
    public String getHandleState() {
        return dynamicObject.getString("handlestate");
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set("handlestate", handleState);
    }

    @Override
    @SimplePropertyAttribute(name = "category")
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    @SimplePropertyAttribute(name = "sendername")
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("sendername");
    }

    @Override
    public void setSenderName(ILocaleString senderName) {
        dynamicObject.set("sendername", senderName);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    @Override
    @SimplePropertyAttribute(name = "executiontype")
    public String getExecutionType() {
        return dynamicObject.getString("executiontype");
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executiontype", executionType);
    }

    @Override
    @SimplePropertyAttribute(name = "display")
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    @SimplePropertyAttribute(name = "endtype")
    public String getEndType() {
        return dynamicObject.getString("endtype");
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endtype", endType);
    }

    @Override
    @SimplePropertyAttribute(name = "billtype")
    public String getBillType() {
        return dynamicObject.getString("billtype");
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billtype", billType);
    }

    @Override
    @SimplePropertyAttribute(name = "delegateid")
    public Long getDelegateId() {
        return normalizeId(dynamicObject.getLong("delegateid"));
    }

    @Override
    public void setDelegateId(Long delegateId) {
        dynamicObject.set("delegateid", delegateId);
    }

    @Override
    @SimplePropertyAttribute(name = "startname")
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startname");
    }

    @Override
    public void setStartName(ILocaleString startName) {
        dynamicObject.set("startname", startName);
    }

    @Override
    @SimplePropertyAttribute(name = "startnameformat")
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startnameformat");
    }

    @Override
    public void setStartNameFormat(ILocaleString startNameFormat) {
        dynamicObject.set("startnameformat", startNameFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_date")
    public Date getBusinessDate() {
        // The business fields use keys with an underscore (biz_date, biz_number, biz_str1,
        // biz_str2), while the format uses bizformat without one. Search by key rather than by
        // method name.
        return dynamicObject.getDate("biz_date");
    }

    @Override
    public void setBusinessDate(Date businessDate) {
        dynamicObject.set("biz_date", businessDate);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_number")
    public double getBusinessNumber() {
        // An unset biz_number reads as 0, so unset and zero look the same to callers. A stored
        // value is converted with doubleValue, so a BigDecimal with more digits than a double can
        // hold comes back rounded. The key is read twice: once for the check and once for the
        // conversion.
        return dynamicObject.getBigDecimal("biz_number") == null ? 0D : dynamicObject.getBigDecimal("biz_number").doubleValue();
    }

    @Override
    public void setBusinessNumber(double businessNumber) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so
        // setBusinessNumber(0.1) stores 0.1 rather than the long binary expansion that new
        // BigDecimal(0.1) would give. NaN or an infinity makes valueOf throw NumberFormatException
        // before anything is stored.
        dynamicObject.set("biz_number", java.math.BigDecimal.valueOf(businessNumber));
    }

    @Override
    @SimplePropertyAttribute(name = "bizformat")
    public String getBusinessFormat() {
        return dynamicObject.getString("bizformat");
    }

    @Override
    public void setBusinessFormat(String businessFormat) {
        dynamicObject.set("bizformat", businessFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_str1")
    public String getBusinessStr1() {
        return dynamicObject.getString("biz_str1");
    }

    @Override
    public void setBusinessStr1(String businessStr1) {
        dynamicObject.set("biz_str1", businessStr1);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_str2")
    public String getBusinessStr2() {
        return dynamicObject.getString("biz_str2");
    }

    @Override
    public void setBusinessStr2(String businessStr2) {
        dynamicObject.set("biz_str2", businessStr2);
    }

    @Override
    @SimplePropertyAttribute(name = "sensitivefieldchange")
    public ILocaleString getSensitivefieldchange() {
        return dynamicObject.getLocaleString("sensitivefieldchange");
    }

    @Override
    public void setSensitivefieldchange(ILocaleString sensitivefieldchange) {
        dynamicObject.set("sensitivefieldchange", sensitivefieldchange);
    }

    @Override
    @SimplePropertyAttribute(name = "richtextmessage")
    public String getRichTextMessage() {
        // A plain String under richtextmessage, stored apart from the localized message key, so
        // setting one leaves the other as it was.
        return dynamicObject.getString("richtextmessage");
    }

    @Override
    public void setRichTextMessage(String richTextMessage) {
        dynamicObject.set("richtextmessage", richTextMessage);
    }

    @Override
    public String getDynObjTypeName() {
        // The wrapped data's type name is wf_hicomment, the history comment type whose keys are
        // used throughout this class.
        return "wf_hicomment";
    }

    @Override
    public ILocaleString getNodeName() {
        // The Comment view of the node name is the activity name, so both read the activityname
        // key.
        return getActivityName();
    }

    @Override
    public ILocaleString getTaskAssignee() {
        // Likewise, the Comment task assignee is read from the assignee key.
        return getAssignee();
    }

    @Override
    public ILocaleString getCommentResult() {
        // Unlike getResultName, returns the whole localized value of resultname rather than one
        // language, with no null check.
        return dynamicObject.getLocaleString("resultname");
    }

    @Override
    public ILocaleString getCommentMessage() {
        // The full localized counterpart of getMessage, read from the same message key.
        return dynamicObject.getLocaleString("message");
    }
}
