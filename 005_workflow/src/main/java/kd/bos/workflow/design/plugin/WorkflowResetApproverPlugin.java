/*
 * Dialog that replaces one approver with another in workflow roles. On registration it wires the
 * confirm and cancel buttons, and it adds an "externalUserType" = "all" custom parameter to both
 * approver F7 pickers. After the data is created it warns when the opener passed no selected rows,
 * because then every role is affected. Confirm checks permission for the wf_role entrance, then
 * checks that both approvers are set and differ. It then calls the repository service, writes an
 * operation log, returns the service's result to the parent form and closes.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowResetApproverPlugin extends AbstractWorkflowPlugin{

    private static final String BTN_CONFIRM = "btn_confirm";
	private static final String BTN_CANCEL = "btn_cancel";
	private static final String ORIGINALAPPROVER = "originalapprover";
	private static final String APPROVER = "approver";
	
	@Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
    	this.addClickListeners(new String[] { BTN_CANCEL, BTN_CONFIRM });
    	this.showUsersAddCustomParam();
    }
    
	@Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// The opener must supply isSelectedRows as a Boolean. When it is false, the user is warned
    	// before confirming.
    	Boolean isSelectedRows = (Boolean)this.getView().getFormShowParameter().getCustomParam("isSelectedRows");
    	if(!isSelectedRows) {
    		this.getView().showTipNotification(ResManager.loadKDString("未选择工作流角色，该操作会将所有工作流角色中包含的“原审批人”替换为设置后的审批人。","WorkflowResetApproverPlugin_6","bos-wf-formplugin", new Object[0]));
    	}
    }
    
    private void showUsersAddCustomParam() {
		BasedataEdit approver = (BasedataEdit) this.getControl(APPROVER);
		// Both pickers get the same parameter right before their F7 form opens.
		approver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
		BasedataEdit originalApprover = (BasedataEdit) this.getControl(ORIGINALAPPROVER);
		originalApprover.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
	}
    
    @Override
    public void click(EventObject evt) {
        // super.click runs first for every click, before this dialog's own buttons are handled.
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        switch(ctl.getKey()) {
        case BTN_CANCEL:
	        this.getView().close();
            break;
            case BTN_CONFIRM:
            	confirm();
            	break;
            default:
            	break;
        }
    }
    
    /**
     * Each check that fails shows a tip and returns, leaving the dialog open, so the reset runs
     * only after all of them pass.
     */
    private void confirm() {
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	String entrance = (String)formShowParameter.getCustomParam("entrance");
    	@SuppressWarnings("unchecked")
		List<Long> rowIds = (List<Long>)formShowParameter.getCustomParam("rowIds");
    	Boolean isSelectedRows = (Boolean)formShowParameter.getCustomParam("isSelectedRows");
        if("wf_role".equals(entrance)) {
        	// The permission check applies only when the dialog was opened from wf_role, using the
        	// current user id parsed as a long.
        	if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_role", "/AGOO46A0IE8")){
        		this.getView().showTipNotification(ResManager.loadKDString("您没有重新设置审批人的权限。","WorkflowRoleListPlugin_1","bos-wf-formplugin", new Object[0]));
        		return;
        	}
        }
        DynamicObject originalApprover = (DynamicObject)this.getModel().getValue(ORIGINALAPPROVER);
        if(originalApprover == null) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择“原审批人”。","WorkflowResetApproverPlugin_1","bos-wf-formplugin", new Object[0]));
            return ;
        }
        DynamicObject approver = (DynamicObject)this.getModel().getValue(APPROVER);
        if(approver == null) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择 “审批人设置为”。","WorkflowResetApproverPlugin_2","bos-wf-formplugin", new Object[0]));
        	return;
        }
        Long originalApproverId = (Long)originalApprover.getPkValue();
        String originalApproverName = originalApprover.getString("name");
        Long approverId = (Long)approver.getPkValue();
        String approverName = approver.getString("name");
        // Primary keys are compared with Long.equals, so picking the same user for both fields is
        // rejected.
        if(originalApproverId.equals(approverId)) {
        	this.getView().showTipNotification(ResManager.loadKDString("审批人没有发生变化，请重新选择！","WorkflowResetApproverPlugin_3","bos-wf-formplugin", new Object[0]));
        	return;
        }
        // The log is written only after the reset call returns, and the result string reaches the
        // parent before the dialog closes.
        String result = resetApprover(originalApprover, approver,rowIds,isSelectedRows);
        addLog(originalApproverName, approverName);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
    
    /**
     * Writes a "wf_resetapprover" log entry whose message names the original and new approver.
     */
    private void addLog(String originalApproverName, String approverName) {
        WfUtils.addLog("wf_resetapprover",
    			ResManager.loadKDString("重新设置审批人","WorkflowResetApproverPlugin_4","bos-wf-formplugin", new Object[0]), 
    			String.format(ResManager.loadKDString("将工作流角色中所有原审批人为[%1s]的记录重新设置审批人为：[%2s]","WorkflowResetApproverPlugin_5","bos-wf-formplugin", new Object[0]),
                originalApproverName,approverName));
	}

	/**
	 * Passes both approvers, the row ids and the selection flag unchanged to the repository
	 * service, which does the replacement and produces the result string.
	 */
	private String resetApprover(DynamicObject originalApprover, DynamicObject approver,List<Long> rowIds,Boolean isSelectedRows) {
		return getRepositoryService().resetApprover(originalApprover, approver,rowIds,isSelectedRows);
	}   
    
}
