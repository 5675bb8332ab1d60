/*
 * Intercepts the approval page's custom before-submit event, but only for decisions whose audit
 * type is "reject". It then does one of four things: block the submit, submit straight to a single
 * reject target, open a modal reject-settings form, or let the submit pass. The process definition
 * id, instance id, task key and other values come from the page cache, which must already hold
 * them, because Long.valueOf fails on a missing id. The reject options are first filtered for the
 * process instance. Their count, plus the current node's allow-reject-and-go-back setting, then
 * picks the branch. The modal's close callback is bound to the WorkflowFloatPageUDPlugin instance
 * found through the view's plugin proxy, not to this plugin.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;

/**
 * 任务中心悬浮窗下的驳回使用
 */
public class FloatRejectPlugin extends ApprovalPageTpl {

    /**
     * Key of the panel that showRejectBackToNode shows or hides.
     */
    protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";

    protected static final String FLOAT = "float";

    @Override
    public void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {

        // 决策选项
        DecisionOption decisionOption = e.getDecisionOption();
        // A null decision, or any audit type other than "reject", returns with nothing changed, so
        // the submit goes on as normal.
        if (decisionOption == null || !"reject".equals(decisionOption.getAuditType())) {
            return;
        }
        // 当前节点驳回选项
        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        
        //审批页面配置是否驳回打回
        Boolean isRejectBackToNode = showRejectBackToNode(decisionOption.getAuditType());
        
        // 过滤不可流转的驳回选项
        Long procId = Long.valueOf(this.getPageCache().get("processInstanceId"));
        // The filtered list may come back null or empty; the next check handles both cases.
        rejectOptions = ApprovalPageUDUtil.filterUnFlowThrough(rejectOptions, procId);

        //不弹驳回页面
        Boolean notShowRejectPage  = Boolean.valueOf(getPageCache().get("notShowRejectPage"));
        // 若驳回选项只有一项时(且驳回不是驳回后打回时)，驳回任务，不展示《驳回设置》窗口
        if (rejectOptions == null || rejectOptions.isEmpty()) {
            // Cancelling and setting verify information stops the submit and shows the "no node to
            // reject to" message.
            e.setCancel(true);
            e.setVerifyInformation(
                ResManager.loadResFormat(
                    "无可驳回节点，请联系管理员修改流程", "FloatRejectPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }else if (rejectOptions.size() == 1 && !isRejectBackToNode) {
            String itemId = rejectOptions.get(0).getItemId();
            // 填充到驳回节点
            getPageCache().put("rejectNode", itemId);
            e.getVariables().put("nextNodeId", itemId);
        }else if ((rejectOptions.size() > 1 || isRejectBackToNode) && !notShowRejectPage) {
            this.showRejectPage(decisionOption, rejectOptions);
            e.setCancel(true);
        }else {
            this.getPageCache().remove("notShowRejectPage");
        }
    }

    /**
     * 显示驳回设置页面
     */
    private void showRejectPage(DecisionOption decisionOption, List<SelectNodesModel> rejectOptions) {

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("驳回设置", "WorkflowFloatPageUDPlugin_6", "bos-wf-formplugin", new Object[0]));
        // 父视图插件
        IFormPlugin plugin = getPlugin();
        // The "rejectSetting" close action goes to the parent float-page plugin returned by
        // getPlugin.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "rejectSetting"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_approvalpageud_reject");
        // 决策选项列表
        String decisionOptionList = this.getPageCache().get("decisionOptionList");
        parameter.setCustomParam("decisionOptionList", decisionOptionList);
        // 决策选项类型
        parameter.setCustomParam("auditType", decisionOption.getAuditType());
        // 决策选项编码
        parameter.setCustomParam("auditNumber", decisionOption.getNumber());
        // The filtered options are sent as JSON, so the dialog offers only the nodes that passed
        // the filter.
        parameter.setCustomParam("rejectOptions", SerializationUtils.toJsonString(rejectOptions));

        IPageCache pageCache = getPageCache();
        Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String taskDefinitionKey = pageCache.get("taskDefinitionKey");
        parameter.setCustomParam("processInstanceId", String.valueOf(processInstanceId));
        parameter.setCustomParam("processDefinitionId", String.valueOf(processDefinitionId));
        parameter.setCustomParam("taskDefinitionKey", taskDefinitionKey);
        parameter.setCustomParam("taskId", pageCache.get("taskId"));

        // The cast on the next line requires the current node to be an AuditTask.
        FlowElement flowElement = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        boolean isDynamicReject = ((AuditTask)flowElement).isDynamicReject();
        parameter.setCustomParam("isDynamicReject", String.valueOf(isDynamicReject));
        
        //businesskey
        parameter.setCustomParam("businesskey", pageCache.get("businesskey"));
        
        this.showForm(parameter);
    }

    /**
     * 设置驳回打回页面是否显示
     */
    protected Boolean showRejectBackToNode(String auditType) {

        // Defaults to false, so the panel stays hidden for non-audit nodes, YunzhijiaTask nodes,
        // or when go-back is not allowed.
        Boolean showRejectBackToNode = Boolean.FALSE;
        IPageCache pageCache = this.getPageCache();
        Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String taskDefinitionKey = pageCache.get("taskDefinitionKey");
        FlowElement auditTask = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        if (auditTask instanceof AuditTask && !(auditTask instanceof YunzhijiaTask)) {    
            if (((AuditTask)auditTask).isAllowRejectAndGoBack() && "reject".equals(auditType)) {
                showRejectBackToNode = Boolean.TRUE;
            }
        }
        // Besides returning the flag, each call also sets the panel's visibility on the view.
        this.getView().setVisible(showRejectBackToNode, new String[]{FLEXPANEL_BACKTONODE});
        return showRejectBackToNode;
    }

    /**
     * Finds the WorkflowFloatPageUDPlugin instance registered on the same view through its plugin
     * proxy.
     */
    protected IFormPlugin getPlugin() {
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        return proxy.getPlugin(WorkflowFloatPageUDPlugin.class.getCanonicalName());
    }
    
    @Override
    public String getApprovalPageId() {
        return getView().getPageId();
    }
    
    @Override
    public String getBillPageId() {
        // The bill page id is read from the page cache under "billPageId".
        return this.getPageCache().get("billPageId");
    }
    
    @Override
    public boolean isPCShow() {
        return true;
    }
}
