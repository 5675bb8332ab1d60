package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricIdentityLink;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 历史节点处理人实体接口
 *
 */
public interface HistoricIdentityLinkEntity extends HistoricIdentityLink, Entity {


    /**
     * 设置多人审批父任务Id
     *
     * @param compitaskid
     *            多人审批父任务ID
     */
    void setCompositeTaskId(Long compitaskid);

    /**
     * 获取多人审批父任务Id
     *
     * @return
     */
    Long getCompositeTaskId();

    /**
     * 返回是否用户身份关联
     *
     * @return true 为用户，false 为组
     */
    boolean isUser();

    /**
     * 设定身份节点类型
     *
     * @param type
     *            身份节点类型
     */
    void setType(String type);

    /**
     * 设定用户标识
     *
     * @param userId
     *            用户标识
     */
    void setUserId(Long userId);

    /**
     * 设定所属任务标识
     *
     * @param taskId
     *            任务标识
     */
    void setTaskId(Long taskId);

    /**
     * 设定所属流程实例标识
     *
     * @param processInstanceId
     *            流程实例标识
     */
    void setProcessInstanceId(Long processInstanceId);

    /**
     * 设定所属流程定义标识
     *
     * @param processDefId
     *            流程定义标识
     */
    void setProcessDefId(Long processDefId);


    /**
     * 获取加签任务源任务ID
     *
     * @return 加签任务源任务ID
     */
    Long getOwnerId();

    /**
     * 设定加签任务源任务ID
     *
     * @param ownerId
     *            加签任务源任务ID
     */
    void setOwnerId(Long ownerId);


    /**
     * 获取多数模式的通过转审意见
     *
     * @return
     */
    ILocaleString getTransferOpinion();

    /**
     * 设置多数模式的通过转审意见
     *
     * @param transferOpinion
     *            多数模式的通过转审意见
     */
    void setTransferOpinion(ILocaleString transferOpinion);

    /**
     * 获取是否会签加签任务
     *
     * @return 会签加签任务
     */
    boolean getSubscribesign();

    /**
     * 设定会签加签任务
     *
     * @param subscribesign
     *            设定是否是会签加签任务(子任务专属)
     */
    void setSubscribesign(boolean subscribesign);

    /**
     * 获取加签任务源任务父任务ID
     *
     * @return 加签任务源任务父任务ID
     */
    Long getParenttaskid();

    /**
     * 设定加签任务源任务父任务ID
     *
     * @param parenttaskid
     *            加签任务源任务父任务ID
     */
    void setParenttaskid(Long parenttaskid);

    /**
     * 获取任务结束时间
     *
     * @return
     */
    Date getEndTime();

    /**
     * 获取任务耗时
     *
     * @return
     */
    Long getDurationInMillis();

    /**
     * 设置任务结束时间
     *
     * @param endTime
     *          任务结束时间
     */
    void setEndTime(Date endTime);

    /**
     * 设置任务耗时
     *
     * @param durationInMillis
     *          任务耗时
     */
    void setDurationInMillis(Long durationInMillis);

    /**
     * 获取用户优先抄送
     * @return priority
     */
    Integer getPriority();

    /**
     * 设置用户优先抄送
     * @param priority priority
     */
    void setPriority(Integer priority);

    /**
     * 设置用户名称
     *
     * @param name
     */
    void setUserName(ILocaleString name);

    /**
     * 获取用户名称
     *
     * @return
     */
    ILocaleString getUserName();

    /**
     * 设置格式化的用户名称
     *
     * @param userNamefearter
     */
    void setUserNameFormatter(ILocaleString userNamefearter);

    /**
     * 获取格式化的用户名称，为空时返回用户名称
     *
     * @return
     */
    ILocaleString getUserNameFormatter();

    /**
     * 获取委派人的ID
     *
     * @return
     */
    Long getDelegateId();

    /**
     * 设置委派人的ID
     *
     * @param delegateId
     */
    void setDelegateId(Long delegateId);

    /**
     * 是否从办理页面撤回
     *
     * @return
     */
    Boolean isDisplay();

    /**
     * 设置是否从办理页面撤回
     *
     * @param isDisplay
     */
    void setDisplay(Boolean isDisplay);

    /**
     * 设置代理人信息
     *
     * @param trustName
     */
    void setTrustName(ILocaleString trustName);

    /**
     * 获取代理人信息
     *
     * @return
     */
    ILocaleString getTrustName();

    /**
     * 设置原始代理人信息
     *
     * @param trustName
     */
    void setTrustNameFormat(ILocaleString trustName);

    /**
     * 获取原始代理人信息
     *
     * @return
     */
    ILocaleString getTrustNameFormat();

    /**
     * Stores the subject shown to this participant.
     */
    void setCurrenSubject(ILocaleString currentSubject);

    ILocaleString getCurrenSubject();

    /**
     * Time at which the participant read the task; it is also written into the persistent state.
     */
    Date getReadTime();

    void setReadTime(Date readtime);



    Date getCreateDate();

    Date getModifyDate();
}
