/*
 * Fills the approval-opinion field of an approval page with a default text and shows or hides the
 * common-comment icon. On the approval event it takes the first decision flagged as default, or a
 * new empty DecisionOption if none is flagged. initAuditComment then reads the audit task's
 * comment model, stores the comment list, the decision list and the match flag in the page cache
 * as strings, and chooses a branch. If comments match, the text comes from the name of a
 * "wf_commonauditcommenttree" record; otherwise it comes from the decision's multilingual name.
 * Clicking the icon opens the "wf_commonapprovalcomment" form as a hover tip, and closedCallBack
 * writes the chosen comment into msg_approval. The cache entries "processInstanceId", "nodeId" and
 * "billPageId" are read here but never written, so they must already be in the page cache.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Registers itself as both tips and click listener on the icon, and
 * FloatCommonApprovalOpinionsPlugin reads the page-cache entries written here.
 */
public class AbstractCommonApprovalOpinionsPlugin extends ApprovalPageTpl implements TipsListener {

    /**
     * Key of the icon control; closedCallBack also uses it as the action id it answers to.
     */
    protected static final String COMMONAUDITCOMMENT = "commonauditcomment";
    /**
     * Model field that receives the default opinion text and the text picked in the popup.
     */
    protected static final String MSG_APPROVAL = "msg_approval";

    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
        // With a null or empty list, the else branch only shows an error, and the opinion field
        // and icon visibility are left unchanged.
        List<DecisionOption> decisionList = e.getDecisionOptionList();
        if (decisionList != null && !decisionList.isEmpty()) {
            FlowElement flowElement = e.getFlowElement();
            // This fallback is used when no decision is flagged as default, so initAuditComment
            // never gets null from this method.
            DecisionOption defaultDecisionOption = new DecisionOption();
            for (DecisionOption decisionOption : decisionList) {
                if (decisionOption.isDefaultDecision()) {
                    defaultDecisionOption = decisionOption;
                    break;
                }
            }
            initAuditComment(flowElement, decisionList, defaultDecisionOption);
        } else {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u52a0\u8f7d\u5e38\u7528\u5ba1\u6279\u610f\u89c1\u65f6\u65e0\u51b3\u7b56\u9879\uff0c\u8bf7\u68c0\u67e5\u3002","AbstractCommonApprovalOpinionsPlugin_1",
                            "bos-wf-formplugin"));
        }

    }

    @Override
    public void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent e) {
        // Coordination tasks use no common comments, so the icon is hidden and no default text is
        // set.
        getView().setVisible(Boolean.FALSE, new String[] {COMMONAUDITCOMMENT});
    }

    @Override
    public void initialize() {
        // The control may not be in the layout, so listeners are only added when it is found.
        Vector icon = (Vector)this.getControl(COMMONAUDITCOMMENT);
        if (icon != null) {
            icon.addTipsListener(this);
            icon.addClickListener(this);
        }
    }

    /**
     * Only AuditTask elements are handled; any other flow element leaves the page as it is. A task
     * without a comment model goes straight to the decision-name text.
     */
    protected void initAuditComment(FlowElement flowElement, List<DecisionOption> decisionList, DecisionOption defaultDecisionOption) {
        if (!(flowElement instanceof AuditTask)) {
            return;
        }
        AuditTask auditTask = (AuditTask)flowElement;
        AuditCommentModel auditCommentModel = auditTask.getAuditCommentModel();
        if (auditCommentModel == null) {
            initMsgApprovalWhenFalse(defaultDecisionOption);
            return;
        }
        List<AuditComment> auditCommentList = auditCommentModel.getAuditComments();
        boolean auditCommentWhenMatch = auditCommentModel.isAuditCommentWhenMatch();
        IPageCache pageCache = this.<IPageCache> getPageCache();
        // The comment list is cached only when it is non-empty, so readers of "auditCommentList"
        // can get null.
        if (auditCommentList != null && !auditCommentList.isEmpty()) {
            pageCache.put("auditCommentList", SerializationUtils.toJsonString(auditCommentList));
        }
        if (decisionList != null && !decisionList.isEmpty()) {
            pageCache.put("decisionList", SerializationUtils.toJsonString(decisionList));
        }else{
            // With no decision list, the existing "decisionOptionList" cache value is serialized
            // again under "decisionList".
            pageCache.put("decisionList", SerializationUtils.toJsonString(getPageCache().get("decisionOptionList")));
        }
        // The cache keeps the model's configured flag, taken before the downgrade below, while
        // visibility uses the downgraded value. Example: flag true with an empty comment list
        // caches "true", hides the icon and uses the decision-name text.
        pageCache.put("auditCommentWhenMatch", String.valueOf(auditCommentWhenMatch));
        if (auditCommentList == null || auditCommentList.isEmpty() || defaultDecisionOption==null) {
           auditCommentWhenMatch = false;
        }
        this.getView().setVisible(auditCommentWhenMatch, new String[] {COMMONAUDITCOMMENT});
        if (auditCommentWhenMatch) {
            this.initMsgApprovalWhenTrue(auditCommentList, defaultDecisionOption);
        } else {
            this.initMsgApprovalWhenFalse(defaultDecisionOption);
        }
    }

    /**
     * Takes the first comment whose decision value contains the default decision's number; later
     * matches are ignored.
     */
    protected void initMsgApprovalWhenTrue(List<AuditComment> auditComments, DecisionOption defaultDecisionOption) {
        String defaultAuditNumber = defaultDecisionOption.getNumber();
        AuditComment defaultAuditComment = null;
        for (AuditComment auditComment : auditComments) {
            if (auditComment.getDecision().contains(defaultAuditNumber)) {
                defaultAuditComment = auditComment;
                break;
            }
        }
        DynamicObject auditCommentDynamicObject=null;
        if (defaultAuditComment != null) {
            // Looks up the matched comment's basedata id and loads only the "name" field.
            QFilter[] filters = new QFilter[] {new QFilter("id", "=", defaultAuditComment.getBasedataid())};
            auditCommentDynamicObject = BusinessDataServiceHelper.loadSingle("wf_commonauditcommenttree",
                    "name", filters);

        }
       // If no comment matched or no record was found, falls back to the decision-name text, which
       // also hides the icon again.
       if(auditCommentDynamicObject!=null){
           ILocaleString auditText=auditCommentDynamicObject.getLocaleString("name");
           this.getView().setVisible(Boolean.TRUE, new String[] {COMMONAUDITCOMMENT});
           this.getView().getModel().setValue(MSG_APPROVAL,ApprovalPluginUtil.getDefaultApprovalMsg(auditText));
       }else{
           initMsgApprovalWhenFalse(defaultDecisionOption);
       }
    }
    
    /**
     * A null decision only gets the error notification; the icon visibility and field stay as they
     * are.
     */
    protected void initMsgApprovalWhenFalse(DecisionOption defaultDecisionOption) {
        if (defaultDecisionOption == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\u52a0\u8f7d\u5e38\u7528\u5ba1\u6279\u610f\u89c1\u65f6\u65e0\u51b3\u7b56\u9879\uff0c\u8bf7\u68c0\u67e5\u3002","AbstractCommonApprovalOpinionsPlugin_1",
                            "bos-wf-formplugin"));
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[] {COMMONAUDITCOMMENT});
        
        IPageCache pageCache = this.<IPageCache> getPageCache();
        String processInstanceId = pageCache.get("processInstanceId");
        String nodeId = pageCache.get("nodeId");
        
        String name = defaultDecisionOption.getName();
        String decisionId = defaultDecisionOption.getId();
        // Long.valueOf throws NumberFormatException when "processInstanceId" is missing from the
        // cache or not numeric.
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(Long.valueOf(processInstanceId));
        // The multilingual key is built from the node id and the decision id, and the plain
        // decision name is passed together with it to resolve the localized text.
        String multiKey = BpmnModelUtil.getDecisionNameMultiKey(nodeId, decisionId);
        ILocaleString auditText = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, name);
        auditText = ApprovalPluginUtil.getDefaultApprovalMsg(auditText);
        this.getView().getModel().setValue(MSG_APPROVAL, auditText);
    }

    @Override
    public void click(EventObject evt) {
        // Clicks are ignored unless canDoOperation("wf_participant", true) passes.
        if (!this.canDoOperation("wf_participant", true)) {
            return;
        }
        String key = ((Control)evt.getSource()).getKey();
        if (COMMONAUDITCOMMENT.equals(key)) {
            Vector icon = (Vector)this.getControl(COMMONAUDITCOMMENT);
            // The tip anchor id joins the page id, the icon key and "_tips"; for page id "p1" it
            // is "p1_commonauditcomment_tips".
            String elementId = new StringBuilder().append(this.getView().getPageId()).append("_").append(COMMONAUDITCOMMENT)
                    .append("_tips").toString();
            icon.showFormByTips("wf_commonapprovalcomment", elementId, "hover");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only results for this icon's action id that are ILocaleString values are used;
            // anything else is ignored.
            if (COMMONAUDITCOMMENT.equals(closedCallBackEvent.getActionId()) && returnData instanceof ILocaleString) {
                ILocaleString msg = ApprovalPluginUtil.getDefaultApprovalMsg((ILocaleString)returnData);
                // When the processed message is empty, the current language's entry is filled with
                // the returned value's zh_CN text before it is stored.
                if (WfUtils.isEmpty(msg)) {
                    msg.put(Lang.get().toString(), ((ILocaleString)returnData).getLocaleValue_zh_CN());
                }
                this.getModel().setValue(MSG_APPROVAL, msg);
            }
        }

    }

    @Override
    public String getApprovalPageId() {
        return getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // Read from the page cache; returns null when no "billPageId" entry is present.
        return this.<IPageCache> getPageCache().get("billPageId");
    }

    @Override
    public boolean isPCShow() {
        return false;
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent arg0) {
        // Tip events are only logged; the subclass extends beforeShowTips to pass data to the
        // popup.
        logger.info("afterShowTips");
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent arg0) {
        logger.info("beforeShowTips");
    }

}
