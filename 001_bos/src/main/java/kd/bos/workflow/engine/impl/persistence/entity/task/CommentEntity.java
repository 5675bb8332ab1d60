/*
 * Describes an approval comment as a flat set of typed properties: ids of the user, task, process
 * instance and related users, localized names and texts, result and decision fields, business
 * fields and display flags. It extends Comment, and CommentEntityImpl answers Comment's node name,
 * assignee, result and message views from these same properties. Most properties come as a getter
 * and setter pair. A few setters are overloaded to take a plain, localized or boolean value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Comment;

/**
 * An approval comment kept in the history table.
 */
public interface CommentEntity extends Comment, Entity {

    String getType();

    void setType(String type);

    Long getUserId();

    void setUserId(Long userId);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getActivityId();

    void setActivityId(String activityId);

    /**
     * The message in the current language; getCommentMessage gives all languages.
     */
    String getMessage();

    /**
     * The setter takes the full ILocaleString, but getMessage returns only one language, so
     * writing and reading are not symmetric. Use getCommentMessage to read back what was set.
     */
    void setMessage(ILocaleString message);

    String getResultNumber();

    void setResultNumber(String resultNumber);

    /**
     * The result name in the current language; getCommentResult gives all languages.
     */
    String getResultName();

    /**
     * Has the same asymmetry as the message: a localized name goes in, getResultName gives a
     * single string, and getCommentResult gives the whole value.
     */
    void setResultName(ILocaleString resultName);

    Date getTime();

    void setTime(Date time);

    ILocaleString getAssignee();

    void setAssignee(ILocaleString assignee);

    String getDecisionType();

    void setDecisionType(String decisionType);

    String getGroupId();

    void setGroupId(String groupId);

    String getBackToBack();

    void setBackToBack(String backToBack);

    /**
     * Both overloads write the same stored value, and getBackToBack returns it as a String.
     */
    void setBackToBack(boolean backToBack);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    ILocaleString getSubActivityName();

    void setSubActivityName(ILocaleString subActivityName);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    String getBizIdentifyKey();

    void setBizIdentifyKey(String bizIdentifyKey);

    int getStep();

    void setStep(int step);

    ILocaleString getUserNameFormatter();

    void setUserNameFormatter(ILocaleString userNameFormatter);

    String getTerminalWay();

    void setTerminalWay(String terminalWay);

    ILocaleString getAssignorName();

    void setAssignorName(ILocaleString assignorName);

    /**
     * Returned as a Boolean object, while isDisplay returns a primitive boolean.
     */
    Boolean getIsPublic();

    void setIsPublic(Boolean isPublic);

    String getCoordInviteOpinion();

    void setCoordInviteOpinion(String coordInviteOpinion);

    /**
     * The localized overload keeps only one language's text, because the stored value is the plain
     * string that getCoordInviteOpinion returns.
     */
    void setCoordInviteOpinion(ILocaleString coordInviteOpinion);

    Long getSubProcessInstanceId();

    void setSubProcessInstanceId(Long subProcessInstanceId);

    ILocaleString getCurrentSubject();

    void setCurrentSubject(ILocaleString currentSubject);

    String getBillNo();

    void setBillNo(String billNo);

    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);

    ILocaleString getSenderNameFormat();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    Long getStarterId();

    void setStarterId(Long starterId);

    ILocaleString getPresentAssignee();

    void setPresentAssignee(ILocaleString presentAssignee);

    String getProcessingPage();

    void setProcessingPage(String processingPage);

    String getProcessingMobilePage();

    void setProcessingMobilePage(String processingMobilePage);

    String getHandleState();

    void setHandleState(String handleState);

    String getCategory();

    void setCategory(String category);

    ILocaleString getSenderName();

    void setSenderName(ILocaleString senderName);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    String getExecutionType();

    void setExecutionType(String executionType);

    boolean isDisplay();

    void setDisplay(boolean display);

    String getEndType();

    void setEndType(String endType);

    String getBillType();

    void setBillType(String billType);

    Long getDelegateId();

    void setDelegateId(Long delegateId);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    ILocaleString getStartNameFormat();

    void setStartNameFormat(ILocaleString startNameFormat);

    Date getBusinessDate();

    void setBusinessDate(Date businessDate);

    /**
     * Exposed as a double, though the implementation stores a BigDecimal. An unset value reads as
     * 0.
     */
    double getBusinessNumber();

    void setBusinessNumber(double businessNumber);

    String getBusinessFormat();

    void setBusinessFormat(String businessFormat);

    String getBusinessStr1();

    void setBusinessStr1(String businessStr1);

    String getBusinessStr2();

    void setBusinessStr2(String businessStr2);

    ILocaleString getSensitivefieldchange();

    void setSensitivefieldchange(ILocaleString sensitivefieldchange);

    String getRichTextMessage();

    void setRichTextMessage(String richTextMessage);
}
