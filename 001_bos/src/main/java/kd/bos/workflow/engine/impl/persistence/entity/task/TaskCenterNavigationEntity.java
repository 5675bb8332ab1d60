package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A node of the task center's navigation: a category (to handle, handled, messages, a user's own
 * rule, ...) with the number of items in it and its child nodes.
 */
public interface TaskCenterNavigationEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    Long getParentid();

    void setParentid(Long parentid);

    String getActivitstate();

    Long getTaskcenterruleid();

    int getCount();

    void setCount(int count);

    String getImgSrc();

    void setImgSrc(String imgSrc);

    String getHoverImgSrc();

    void setHoverImgSrc(String hoverImgSrc);

    List<TaskCenterNavigationEntity> getChildren();

    void setChildren(List<TaskCenterNavigationEntity> children);
}
