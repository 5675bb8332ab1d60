/*
 * Accessors for a record that ties a task to an assignment rule: the rule id and type, a mark id,
 * a user or organization id, a priority, a copy of the task subject and the process instance id.
 * RuleTaskRelationEntityImpl implements it by reading and writing a dynamic object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 规则任务关系
 */
public interface RuleTaskRelationEntity extends Entity {
    /**
     * 任务id
     * 
     * @return
     */
    Long getTaskid();

    void setTaskid(Long taskid);

    /**
     * 分派规则id
     * 
     * @return
     */
    Long getRuleid();

    void setRuleid(Long ruleid);

    /**
     * 分派规则类型
     * 
     * @return
     */
    String getRuletype();

    void setRuletype(String ruletype);
    /**
     * 分派标识id
     * 
     * @return
     */
    Long getMarkid();

    void setMarkid(Long markid);

    /**
     * 用户或升序组织id
     * 
     * @return
     */
    Long getUserid();

    void setUserid(Long userid);
    
    /**
     * 优先级
     * @return
     */
    Integer getPriority();
    
    void setPriority(Integer priority);
    
    /**
     * 冗余任务主题
     * @return
     */
    ILocaleString getCurrentSubject();
    
    void setCurrentSubject(ILocaleString subject);

    /**
     * 流程实例id
     * @return
     */
    Long getProcinstId();

    void setProcinstId(Long procinstId);
}
