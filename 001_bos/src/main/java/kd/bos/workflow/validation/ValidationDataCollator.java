/*
 * Groups ValidationData items into separate lists by kind so they can be classified and ordered.
 * The kinds are bills, summaries, control scripts, operations, extension interfaces, roles, users,
 * organizations, condition rules, bills in called processes, bill fields and a default list. It
 * does no grouping itself: every list is null until its setter runs, and each getter hands back
 * the very list that was set, so adding to a returned list changes the collator's content. Nothing
 * here ties an item's type field to the list it is placed in.
 */
package kd.bos.workflow.validation;

import java.util.List;

/**
 * 分类、排序用的数据集合
 */
public class ValidationDataCollator {

    /* 单据 */
    private List<ValidationData> bills;
    /* 单摘要 */
    private List<ValidationData> summarys;
    /* 管控点 */
    private List<ValidationData> ks;
    /* 单据操作 */
    private List<ValidationData> operations;
    /* 接口插件 */
    private List<ValidationData> extItfs;
    /* 角色 */
    private List<ValidationData> roles;
    /* 人员 */
    private List<ValidationData> userIds;
    /* 组织 */
    private List<ValidationData> orgs;
    /* 条件规则 */
    private List<ValidationData> rules;
    /* 单据所在流程 */
    private List<ValidationData> billCallActivity;
    /* 单据字段 */
    private List<ValidationData> billField;
    /* 缺省校验后返回 */
    private List<ValidationData> defaultValidationData;

    /**
     * Like every list here, this returns null until a list has been set, so callers must handle
     * null as well as empty.
     */
    public List<ValidationData> getBillCallActivity() {
        return billCallActivity;
    }

    public void setBillCallActivity(List<ValidationData> billCallActivity) {
        this.billCallActivity = billCallActivity;
    }

    public List<ValidationData> getRules() {
        return rules;
    }

    public void setRules(List<ValidationData> rules) {
        this.rules = rules;
    }

    public List<ValidationData> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<ValidationData> orgs) {
        this.orgs = orgs;
    }

    public List<ValidationData> getBills() {
        return bills;
    }

    public void setBills(List<ValidationData> bills) {
        this.bills = bills;
    }

    public List<ValidationData> getSummarys() {
        return summarys;
    }

    public void setSummarys(List<ValidationData> summarys) {
        this.summarys = summarys;
    }

    public List<ValidationData> getKs() {
        return ks;
    }

    public void setKs(List<ValidationData> ks) {
        this.ks = ks;
    }

    public List<ValidationData> getOperations() {
        return operations;
    }

    public void setOperations(List<ValidationData> operations) {
        this.operations = operations;
    }

    public List<ValidationData> getExtItfs() {
        return extItfs;
    }

    public void setExtItfs(List<ValidationData> extItfs) {
        this.extItfs = extItfs;
    }

    public List<ValidationData> getRoles() {
        return roles;
    }

    public void setRoles(List<ValidationData> roles) {
        this.roles = roles;
    }

    public List<ValidationData> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<ValidationData> userIds) {
        this.userIds = userIds;
    }

    /**
     * Returns a list of items here, whereas ValidationData.getBillField returns a single string;
     * the names match but the types differ.
     */
    public List<ValidationData> getBillField() {
        return billField;
    }

    public void setBillField(List<ValidationData> billField) {
        this.billField = billField;
    }

    /**
     * Held apart from the kind lists; nothing in this class moves items into it or fills it when
     * the other lists are empty.
     */
    public List<ValidationData> getDefaultValidationData() {
        return defaultValidationData;
    }

    public void setDefaultValidationData(List<ValidationData> defaultValidationData) {
        this.defaultValidationData = defaultValidationData;
    }
}
