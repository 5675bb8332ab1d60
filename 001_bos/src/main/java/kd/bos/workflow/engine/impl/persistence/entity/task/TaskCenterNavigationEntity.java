/*
 * Declares a navigation node that carries its own list of children next to its parent id. Callers
 * can therefore hold nodes either as a flat list linked by parent id or as a tree.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A node of the task center's navigation (wf_tasknavigation): a user's own category made from a
 * task center rule, or a node built for the count of tasks or messages of one kind.
 */
public interface TaskCenterNavigationEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    /** The id of the parent node; 0 for a root. */
    Long getParentid();

    void setParentid(Long parentid);

    /**
     * This state and the task center rule id have getters only, so callers cannot change them
     * through this interface.
     */
    String getActivitstate();

    Long getTaskcenterruleid();

    /** The number of tasks or messages under the node (not stored). */
    int getCount();

    void setCount(int count);

    String getImgSrc();

    void setImgSrc(String imgSrc);

    String getHoverImgSrc();

    void setHoverImgSrc(String hoverImgSrc);

    List<TaskCenterNavigationEntity> getChildren();

    void setChildren(List<TaskCenterNavigationEntity> children);
}
