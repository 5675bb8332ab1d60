/*
 * Shows or hides the add-sign button on an approval page, opens a modal add-sign form when the
 * button is clicked, and reacts to the result that form returns. beforeBindData decides visibility
 * from page-cache flags. A click on "btnaddsign" arrives through the toolbar listener and passes
 * validate before wf_addsignpage opens with the cached task and process instance ids.
 * closedCallBack reads the returned map and chooses a branch by add-sign type. Type 1 closes this
 * page. Type 2, or a clear result, re-sets combo_decision so that its change handling runs again.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;

public class ApprovalPageAddSignPlugin extends AbstractWorkflowPlugin{
	
	/**
	 * Toolbar whose item clicks are delivered to itemClick; btnaddsign is expected to be one of
	 * its items.
	 */
	private static final String TOOLBARAP="toolbarap";
	/**
	 * Page-cache key for the task's suspension state code, which is compared with
	 * ManagementConstants.SUSPENDED.
	 */
	private static final String SUSPENSIONSTATE="SUSPENSIONSTATE";
	private static final String ADDSIGNCLEARCALLBACK="addSignClearCallBack";
	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners(new String[]{TOOLBARAP});
	}
	@Override
	public void beforeBindData(EventObject e) {
		// Boolean.valueOf(String) gives false for null or for any text other than "true" (ignoring
		// case), so a missing cache entry never hides the button by this flag alone.
		Boolean onlyView=Boolean.valueOf(getPageCache().get("onlyView"));
    	//如果当前人是挂起人不展示加签按钮
    	if(onlyView||isManualSuspend()||isDelegateTask()){
    		this.getView().setVisible(Boolean.FALSE, new String[]{"btnaddsign"});
    	}else{
    		Boolean isAllowAddSign=Boolean.valueOf(getPageCache().get("allowaddsign"));
    		Boolean isTaskCoordinate=Boolean.valueOf(getPageCache().get("is_taskcoordinate"));
    		if(isAllowAddSign&&!isTaskCoordinate){//允许加签并且非协同的流程任务显示加签按钮
    			this.getView().setVisible(Boolean.TRUE, new String[]{"btnaddsign"});
    		}else{
    			this.getView().setVisible(Boolean.FALSE, new String[]{"btnaddsign"});
    		}
    	}
	}
	/**
	 * The cached "isDelegateTask" text wins when present. Otherwise TaskDelegateUtil is asked
	 * about the current user and task. The answer is not written back to the cache, so every
	 * uncached call asks again.
	 */
	protected boolean isDelegateTask() {
		boolean isDelegateTask=false;
		String cachedFlag=getPageCache().get("isDelegateTask");
		if(WfUtils.isEmpty(cachedFlag)){
			String taskId=getPageCache().get("taskid");			
			// A non-numeric cached task id would make Long.valueOf throw here.
			if(!WfUtils.isEmpty(taskId)&&TaskDelegateUtil.isDelegateTask(Long.valueOf(taskId), Long.valueOf(RequestContext.get().getUserId()))){
				isDelegateTask=true;
			}
		}else{
			isDelegateTask=Boolean.parseBoolean(cachedFlag);
		}
		return isDelegateTask;
	}
	/**
	 * Reads only the cached state code, so the answer can be stale. validate re-checks live
	 * suspension through TaskUtils before the form opens.
	 */
	protected boolean isManualSuspend() {
		boolean isManualSuspend=false;
		String suspensionState=this.getPageCache().get(SUSPENSIONSTATE);
		if(WfUtils.isNotEmpty(suspensionState) && ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)){
			isManualSuspend=true;
		}
		return isManualSuspend;
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		 String id = evt.getItemKey();
		if("btnaddsign".equals(id)){
			// validate returns null when every check passes, or a localized message that blocks
			// opening the form.
			String result = validate();
			if(WfUtils.isNotEmpty(result)){
				this.getView().showErrorNotification(result);
				return;
			}
			showAddSignPage();
		}
	}
	/**
	 * The checks run in order: task id present, current user still a participant, task not
	 * suspended. The first failure's message is returned.
	 */
	private String validate(){
		String taskId=getPageCache().get("taskid");
		if(WfUtils.isEmpty(taskId)){
			return ResManager.loadKDString("taskId为空，不能进行操作！", "ApprovalPageAddSignPlugin_0", "bos-wf-formplugin",new Object[0]);
		}
		boolean isParticipant=CoordinateRecordUtil.isParticipant(Long.valueOf(taskId), RequestContext.get().getUserId(), "participant");
		if(!isParticipant){
			return ResManager.loadKDString("您已经不是任务的处理人，不能进行操作！", "ApprovalPageAddSignPlugin_1", "bos-wf-formplugin",new Object[0]);
		}
		if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
			return ResManager.loadKDString("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。", "ApprovalPageAddSignPlugin_2", "bos-wf-formplugin",new Object[0]);
		}
		return null;
	}
	private void showAddSignPage() {
		FormShowParameter parameter=new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_addsignpage");
        parameter.setCustomParam("taskid", getPageCache().get("taskid"));
        parameter.setCustomParam("processInstanceId", getPageCache().get("processInstanceId"));
        // The action id here must equal the string that closedCallBack compares against, or the
        // result is ignored.
        parameter.setCloseCallBack(new CloseCallBack(this,"showAddSignPageCallBack"));
        this.showForm(parameter);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData=e.getReturnData();
		if("showAddSignPageCallBack".equals(e.getActionId())){
			// The child form closed without return data, so nothing changes.
			if(returnData==null){
				return;
			}
			Map<String,Object> result=(Map<String,Object>) returnData;
			String addSignSuccess=(String) result.get("addsignsucces");
			// addsigntype comes back as numeric text, for example "2" parses to 2. When it is
			// absent the type becomes 0, which matches neither add-sign branch.
			int addSignType=result.get("addsigntype")!=null?Integer.parseInt(((String) result.get("addsigntype"))):0;
			if("addsignsucces".equals(addSignSuccess)&&addSignType==1){
				if(this.getView().getParentView()!=null){
					this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
				}
				// Marks the model unchanged so that the close that follows does not treat the page
				// as holding unsaved edits.
				this.getModel().setDataChanged(false);
				this.getView().close();
			}else if("addsignsucces".equals(addSignSuccess)&&addSignType==2){
				// Setting the decision to null and then back to the same value guarantees a
				// property change, so the comment handlers recompute. The cache flags are written
				// first so those handlers can see them.
				String selectValue = (String) this.getModel().getValue("combo_decision");
				if(WfUtils.isNotEmpty(selectValue) && !"choosedesicionresult".equals(selectValue)){
					getPageCache().put("auditCacheUnUsable","false");
					getPageCache().put("addsign", "addsign");//加签标致
					this.getModel().setValue("combo_decision", null);
					this.getModel().setValue("combo_decision", selectValue);
				}
				this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
			}else if(ADDSIGNCLEARCALLBACK.equals(result.get(ADDSIGNCLEARCALLBACK))){//判断是从子页面加签形式
				String selectValue = (String) this.getModel().getValue("combo_decision");
				if(WfUtils.isNotEmpty(selectValue) && !"choosedesicionresult".equals(selectValue)){
					this.getModel().setValue("combo_decision", null);
					this.getModel().setValue("combo_decision", selectValue);
				}
				getPageCache().remove("decisionparticipant");
				this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
				getPageCache().remove("decisionparticipant");
			}
		}
	}
}
