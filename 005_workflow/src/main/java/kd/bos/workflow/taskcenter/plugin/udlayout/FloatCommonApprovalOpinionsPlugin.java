/*
 * Extends the common approval-opinion behaviour to a layout that has extra comment icons for a
 * multiline opinion field and a rich-text opinion field. Both default-text hooks are overridden to
 * only log, so after the base approval handling this class only sets visibility from the cached
 * "auditCommentWhenMatch" flag. Before a tip is shown, beforeShowTips passes cached comment data
 * to the popup and registers a close callback keyed by the icon. closedCallBack then sends the
 * returned text to the field for that key.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * The base initAuditComment still runs, fills the page cache and sets the base icon's visibility
 * before the overrides below are reached.
 */
public class FloatCommonApprovalOpinionsPlugin extends AbstractCommonApprovalOpinionsPlugin {

    protected static final String MULTICOMMONAUDITCOMMENT = "multicommonauditcomment";
    protected static final String RICHCOMMONAUDITCOMMENT = "richcommonauditcomment";
    protected static final String MULTILINE_MSG_APPROVAL = "multiline_msg_approval";
    protected static final String RICH_MSG_APPROVAL = "rich_msg_approval";
    protected static final String RICHCOMMONAUDITCFLEXPANEL = "richcommonauditcflexpanel";
    protected static final String MULTICOMMONAUDITFLEXPANEL = "multicommonauditflexpanel";
    protected static final String RICHTEXTVALUECONFIRMTIPS="richTextValueConfirmTips";
    protected static final String APPROVALOPINIONRETURNDATA="approvalOpinionreturnData";
    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
        super.afterCreatNewDataForApprovalCustomEvent(e);
        // Boolean.valueOf of a missing entry gives false, so these icons and panels stay hidden
        // when the base returned early, for example for a non-AuditTask element.
        Boolean auditCommentWhenMatch = Boolean.valueOf(getPageCache().get("auditCommentWhenMatch"));
        getView().setVisible(auditCommentWhenMatch,
                new String[] {MULTICOMMONAUDITCOMMENT, RICHCOMMONAUDITCOMMENT, RICHCOMMONAUDITCFLEXPANEL,
                        MULTICOMMONAUDITFLEXPANEL, "commonauditcommeflexpanel"});

    }

    @Override
    public void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent e) {
        // Does not call super, so only the two extra icons are hidden here.
        getView().setVisible(Boolean.FALSE, new String[] {MULTICOMMONAUDITCOMMENT, RICHCOMMONAUDITCOMMENT});
    }

    @Override
    public void initialize() {
        // super registers the base icon; each extra icon then gets the same listeners if it is in
        // the layout.
        super.initialize();
        Vector multiCommonAuditCommentIcon = (Vector)this.getControl(MULTICOMMONAUDITCOMMENT);
        if (multiCommonAuditCommentIcon != null) {
            multiCommonAuditCommentIcon.addTipsListener(this);
            multiCommonAuditCommentIcon.addClickListener(this);
        }
        Vector richCommonAuditCommentIcon = (Vector)this.getControl(RICHCOMMONAUDITCOMMENT);
        if (richCommonAuditCommentIcon != null) {
            richCommonAuditCommentIcon.addTipsListener(this);
            richCommonAuditCommentIcon.addClickListener(this);
        }
    }

    @Override
    protected void initMsgApprovalWhenFalse(DecisionOption defaultDecisionOption) {
        // Only logs, so msg_approval gets no default text in this layout.
        logger.info("kd.bos.workflow.taskcenter.plugin.udlayout.FloatCommonApprovalOpinionsPlugin.initMsgApprovalWhenFalse(DecisionOption)");
    }

    @Override
    protected void initMsgApprovalWhenTrue(List<AuditComment> auditComments,
            DecisionOption defaultDecisionOption) {
        // Only logs; the matched comment is not loaded and no field is filled.
        logger.info("kd.bos.workflow.taskcenter.plugin.udlayout.FloatCommonApprovalOpinionsPlugin.initMsgApprovalWhenTrue(List<AuditComment>, DecisionOption)");
    }

  

    @Override
    public void beforeShowTips(BeforeShowTipsEvent evt) {
        super.beforeShowTips(evt);
        String key = ((Control)evt.getSource()).getKey();
        FormShowParameter para = evt.getFormshowParameter();
        // A parameter is created when none is supplied so that custom params and the callback can
        // be attached.
        if (para == null) {
            para = new FormShowParameter();
            evt.setFormshowParameter(para);
        }
        if (!COMMONAUDITCOMMENT.equals(key) && MULTICOMMONAUDITCOMMENT.equals(key)
                && RICHCOMMONAUDITCOMMENT.equals(key)) {
            return;
        }
        IPageCache pageCache = this.<IPageCache> getPageCache();
        String auditCommentListStr = pageCache.get("auditCommentList");
        // Reads the "decisionOptionList" entry; the base class writes its serialized list under
        // "decisionList".
        String decisionListStr = pageCache.get("decisionOptionList");
        String auditCommentWhenMatchString = pageCache.get("auditCommentWhenMatch");
        Boolean auditCommentWhenMatch = Boolean.valueOf(auditCommentWhenMatchString);
        // Data and the close callback are attached only when the flag is true; otherwise the popup
        // has no callback and a selection is not written back.
        if (auditCommentWhenMatch) {
            para.setCustomParam("auditCommentList", auditCommentListStr);
            para.setCustomParam("decisionOptionList", decisionListStr);
            // The icon key becomes the callback action id, which closedCallBack uses to pick the
            // target field.
            para.setCloseCallBack(new CloseCallBack(this, key));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // For the base icon's key, super has already written msg_approval, and the branch below
        // also writes the rich-text editor.
        super.closedCallBack(closedCallBackEvent);

        if (closedCallBackEvent.getReturnData() != null) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (MULTICOMMONAUDITCOMMENT.equals(closedCallBackEvent.getActionId())
                    && returnData instanceof ILocaleString) {
                ILocaleString msg = ApprovalPluginUtil.getDefaultApprovalMsg((ILocaleString)returnData);
                // Same empty-text fallback as the base: the current language's entry gets the
                // zh_CN value.
                if (WfUtils.isEmpty(msg)) {
                    msg.put(Lang.get().toString(), ((ILocaleString)returnData).getLocaleValue_zh_CN());
                }
                this.getModel().setValue(MULTILINE_MSG_APPROVAL, msg);
            } else if (RICHCOMMONAUDITCOMMENT.equals(closedCallBackEvent.getActionId())
                    && returnData instanceof ILocaleString) {
                RichTextEditor richText = (RichTextEditor)this.getControl(RICH_MSG_APPROVAL);
                // The rich-text editor gets the current-locale value as it is, without
                // getDefaultApprovalMsg.
                String message = ((ILocaleString)returnData).getLocaleValue();
                richText.setText(message);
            }else if (COMMONAUDITCOMMENT.equals(closedCallBackEvent.getActionId())
                    && returnData instanceof ILocaleString) {
                setValueForSingleOrRichText((ILocaleString)returnData);
            }
        }

    }

    /**
     * Does nothing when the layout has no rich-text editor.
     */
    private void setValueForSingleOrRichText(ILocaleString returnData) {
        if(this.getControl(RICH_MSG_APPROVAL) == null){
            return;
        }
        RichTextEditor richText = (RichTextEditor)this.getControl(RICH_MSG_APPROVAL);
        richText.setText(returnData.getLocaleValue());
    }
    
}
