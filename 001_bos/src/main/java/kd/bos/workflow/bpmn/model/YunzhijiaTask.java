/*
 * Holds the vote settings of a countersign task on top of AuditTask. AuditRuleForYzjUtil reads
 * them to decide whether the approvals counted so far carry the node. businessModel picks the
 * rule, and votePercentage serves the proportion vote. passtype, with passfraction or
 * passPercentage, serves the pass-by-proportion vote. noNeedCountersign allows an automatic pass
 * from the last run's approvals. Several fields are protected and have only a getter, so they are
 * assigned from this package or from a subclass.
 */
package kd.bos.workflow.bpmn.model;

public class YunzhijiaTask extends AuditTask {
    /**
     * AuditRuleForYzjUtil reads this as passByOne, oneVoteVeto, allVote, voteOnProportion or
     * voteByPassProportion; any other value, null included, never carries the node.
     */
    protected String businessModel;

    public String getBusinessModel() {
        return businessModel;
    }

    public void setBusinessModel(String businessModel) {
        this.businessModel = businessModel;
    }

    protected boolean backToBackVote;

    public boolean getBackToBackVote() {
        return backToBackVote;
    }

    protected boolean showThroughRules;

    public boolean isShowThroughRules() {
        return showThroughRules;
    }

    protected String throughRulesType;

    public String getThroughRulesType() {
        return throughRulesType;
    }

    protected String rulesContent;

    public String getRulesContent() {
        return rulesContent;
    }

    /**
     * passByAnyOne needs a single approval, passByFraction uses passfraction, and any other value
     * falls back to passPercentage.
     */
    protected String passtype;

    public String getPasstype() {
        return passtype;
    }

    protected String passfraction;

    public String getPassfraction() {
        return passfraction;
    }

    /**
     * Uses a 0 to 100 scale and is compared with approvals times 100 over the total: with 66 set,
     * 2 of 3 approvals (66.67) pass.
     */
    protected double passPercentage;

    public double getPassPercentage() {
        return passPercentage;
    }

    protected double votePercentage;

    public double getVotePercentage() {
        return votePercentage;
    }

    protected String customClassName;

    public String getCustomClassName() {
        return customClassName;
    }

    protected boolean noNeedCountersign;

    public boolean isNoNeedCountersign() {
        return noNeedCountersign;
    }

    public void setPasstype(String passtype) {
        this.passtype = passtype;
    }

    public void setShowThroughRules(boolean showThroughRules) {
        this.showThroughRules = showThroughRules;
    }

    public void setThroughRulesType(String throughRulesType) {
        this.throughRulesType = throughRulesType;
    }

    public void setRulesContent(String rulesContent) {
        this.rulesContent = rulesContent;
    }

    protected String signType;

    public String getSignType() {
        return signType;
    }

    public void setPassfraction(String passfraction) {
        this.passfraction = passfraction;
    }

    /**
     * A null becomes 0, and any approval count meets 0 because the computed share is never
     * negative.
     */
    public void setPassPercentage(Double passPercentage) {
        this.passPercentage = passPercentage == null ? 0 : passPercentage;
    }
}
