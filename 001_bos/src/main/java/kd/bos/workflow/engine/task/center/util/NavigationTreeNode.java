/*
 * Plain mutable bean for one navigation category. It holds the category's identity (id, number,
 * name), a parent id, state and rule references, a count, two image sources and its child nodes. A
 * whole tree hangs off its root through children, and parentid points back up the tree.
 */
package kd.bos.workflow.engine.task.center.util;

import java.util.List;

/**
 * A task-center navigation category as the navigation bar shows it, with its child categories.
 */
public class NavigationTreeNode {

    private String id;
    private String name;
    private String number;
    /**
     * Id of the parent node, held as text. The tree is walked through children, so this field and
     * the children lists are kept in step only by whoever builds the tree.
     */
    private String parentid;
    private String activitstate;
    private String taskcenterruleid;
    /**
     * Primitive int, so a count that was never set reads as 0 rather than null.
     */
    private int count;
    private String imgSrc;
    private String hoverImgSrc;
    /**
     * Null until setChildren is called. There is no default empty list, so a leaf built without it
     * has null children and callers must check before iterating.
     */
    private List<NavigationTreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getActivitstate() {
        return activitstate;
    }

    public void setActivitstate(String activitstate) {
        this.activitstate = activitstate;
    }

    public String getTaskcenterruleid() {
        return taskcenterruleid;
    }

    public void setTaskcenterruleid(String taskcenterruleid) {
        this.taskcenterruleid = taskcenterruleid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getHoverImgSrc() {
        return hoverImgSrc;
    }

    public void setHoverImgSrc(String hoverImgSrc) {
        this.hoverImgSrc = hoverImgSrc;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this node's
     * children.
     */
    public List<NavigationTreeNode> getChildren() {
        return children;
    }

    /**
     * Stores the list as given, without copying it, so the caller and this node share one list.
     */
    public void setChildren(List<NavigationTreeNode> children) {
        this.children = children;
    }
}
