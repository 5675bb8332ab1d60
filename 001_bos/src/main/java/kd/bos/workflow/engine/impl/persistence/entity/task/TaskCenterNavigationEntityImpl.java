/*
 * Keeps one task center navigation node: number, name, parentid, activitstate and taskcenterruleid
 * go to and from the wrapped row, and the rest lives only on this object. A node that has just
 * been loaded or created starts with count 0, null image paths and an empty, mutable child list.
 * Whatever assembles the tree has to fill those on every load, because reloading the row brings
 * none of them back. The no-argument constructor and the row constructor both feed the same
 * accessors.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.EntityNumberConstant;

/**
 * Navigation node stored as wf_tasknavigation; the count, icons and children are filled when the
 * navigation is built and are not stored.
 */
public class TaskCenterNavigationEntityImpl extends AbstractEntity implements TaskCenterNavigationEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until set, and lost whenever the node is read again from its row.
     */
    private int count;
    private String imgSrc;
    private String hoverImgSrc;
    /**
     * Starts empty and mutable, so children can be appended through getChildren without calling
     * setChildren. setChildren replaces the list object itself, and a null passed to it is
     * returned as is by getChildren.
     */
    private List<TaskCenterNavigationEntity> children = new ArrayList<>();

    public TaskCenterNavigationEntityImpl() {
    }

    public TaskCenterNavigationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The same name the navigation manager gives as its entity name, so both point at the same
        // stored form.
        return "wf_tasknavigation";
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    /**
     * Returned as getLong gives it, without the normalizeId step the rule entity applies to its
     * ids.
     */
    @Override
    public Long getParentid() {
        return dynamicObject.getLong("parentid");
    }

    @Override
    public void setParentid(Long parentid) {
        dynamicObject.set("parentid", parentid);
    }

    /**
     * Read-only here, like taskcenterruleid; no method of this class writes either field.
     */
    @Override
    public String getActivitstate() {
        return dynamicObject.getString("activitstate");
    }

    @Override
    public Long getTaskcenterruleid() {
        return dynamicObject.getLong("taskcenterruleid");
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getImgSrc() {
        return imgSrc;
    }

    @Override
    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    @Override
    public String getHoverImgSrc() {
        return hoverImgSrc;
    }

    @Override
    public void setHoverImgSrc(String hoverImgSrc) {
        this.hoverImgSrc = hoverImgSrc;
    }

    @Override
    public List<TaskCenterNavigationEntity> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<TaskCenterNavigationEntity> children) {
        this.children = children;
    }
}
