/*
 * Extends the flowchart viewer with a side panel that shows the bill summary and the approval
 * record for a chosen historic activity. Archive route information is injected into the view both
 * when data is created and when designer init data is built. The panel starts hidden, and
 * updateBillSummaryAndApprovalRecored shows it. That method resolves the business key and the
 * called process instance id, then loads a summary form into a container and fills the
 * approval-record control. The hide icon collapses the panel again.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.ViewBizFlowChartUtil;
import kd.bos.workflow.service.archive.ArchiveFormService;

public class WorkflowViewBPMFlowchartPlugin extends WorkflowViewFlowchartPlugin implements IWorkflowDesigner {

    /**
     * Container key for the combined summary and approval panel, hidden on create and on the
     * hide-icon click, shown on each update.
     */
    public static final String SUMMARYANDAPPROVAL = "summaryandapproval";
    private static final String ICONHIDE = "icon_hide";
    private static final String BILLSUMMARY = "billsummary";
    
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(new String[] { ICONHIDE });
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        // The panel stays hidden until an activity is chosen through
        // updateBillSummaryAndApprovalRecored.
        this.getView().setVisible(Boolean.FALSE, new String[]{SUMMARYANDAPPROVAL});
    }
    
    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        Map<String, Object> data = super.getDesignerInitData(params);
        // When a process instance id is present it must be a Long for the cast, and it is used to
        // set up the float-layer cell ids in the returned data.
        if (data != null && data.get("procinstid") != null) {
            Long procInstId = (Long) data.get("procinstid");
            ViewBizFlowChartUtil.initFloatLayerCellIds(data, procInstId);
        }
        return data;
    }
    
    @Override
    public void click(EventObject evt) {
        // Only the hide icon is handled here, and other click keys are not passed on to the
        // superclass.
        String key = ((Control) evt.getSource()).getKey();
        if (ICONHIDE.equals(key)) {
            this.hideSummaryAndApproval();
        }
    }
    
    private void hideSummaryAndApproval() {
        this.getView().setVisible(Boolean.FALSE, new String[]{SUMMARYANDAPPROVAL});
    }
    
    /**
     * The public entry passes a null business key, so the key is always read from the historic
     * activity record.
     */
    public void updateBillSummaryAndApprovalRecored(String historicActivityInstanceId) {
        this.updateBillSummaryAndApprovalRecored(historicActivityInstanceId, null, null, false);
    }
    
    protected void updateBillSummaryAndApprovalRecored(String historicActivityInstanceId, String entityNumber, String businessKey, boolean openByBillCard) {
        this.getView().setVisible(Boolean.TRUE, new String[]{SUMMARYANDAPPROVAL});
        
        // When no business key is given, the id must parse as a Long, because it is looked up in
        // wf_hiactinst to read the business key.
        if (WfUtils.isEmpty(businessKey)) {
            HistoricActivityInstanceEntity hisActInstEntity = (HistoricActivityInstanceEntity) this.getRepositoryService()
                    .findEntityById(Long.valueOf(historicActivityInstanceId), "wf_hiactinst", "businessKey");
            businessKey = hisActInstEntity.getBusinessKey();
        }
        
        // A value of 0 stays in place when no activity id is given, so the approval query then
        // runs with that default call instance id.
        Long callProcinstId = 0L;
        if (WfUtils.isNotEmpty(historicActivityInstanceId)) {
            callProcinstId = ViewBizFlowChartUtil.getCallProcInstIdByHiActInstId(historicActivityInstanceId);
        }
        
        // Both panels use the same resolved business key, so the summary and the approval records
        // describe the same bill.
        updateBillSummary(historicActivityInstanceId, entityNumber, businessKey, openByBillCard);
        updateApprovalRecord(businessKey, callProcinstId);
        
    }

    private void updateBillSummary(String historicActivityInstanceId, String entityNumber, String businessKey, boolean openByBillCard) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("entityNumber", entityNumber);
        formShowParameter.setCustomParam("businessKey", businessKey);
        formShowParameter.setCustomParam("historicActivityInstanceId", historicActivityInstanceId);
        formShowParameter.setCustomParam("openByBillCard", openByBillCard);
        // The summary form opens inside the billsummary container, so each update replaces what
        // that container shows rather than opening a new window.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(BILLSUMMARY);
        
        formShowParameter.setFormId("bpm_nodebillinfo");
        this.getView().showForm(formShowParameter);
    }

    private void updateApprovalRecord(String businessKey, Long callProcinstId) {
        // Approval records are fetched as groups for the called process instance and the bill,
        // then given to the approvalrecordap control.
        List<IApprovalRecordGroup> allApprovalRecord = getTaskService().queryApprovalRecord(callProcinstId, businessKey);
        ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl("approvalrecordap");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("hideMoreChat", "");
        parameters.put("hideChat", "");
        parameters.put("isPC", "true");
        // The chat options are passed as empty strings, PC mode is set to "true", and
        // approvalIsNew is false.
        parameters.put("approvalIsNew", Boolean.FALSE);
        approvalRecord.setParameters(parameters);
        approvalRecord.setArData(allApprovalRecord);
    }
}
