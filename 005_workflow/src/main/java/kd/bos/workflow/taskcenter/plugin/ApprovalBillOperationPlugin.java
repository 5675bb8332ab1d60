/*
 * Connects the operations run on a bill opened from a task page to that page's workflow task.
 * Before an operation runs, it reads the operation keys configured on the current user task in the
 * process model. It cancels any of those operations while the node has a manual suspension still
 * in force. After a configured operation succeeds, it completes the parent page's task, passing
 * the first saved bill id, and closes this view. It also writes the parent page's cached "isClose"
 * flag: a "close" operation sets it to true, task completion sets it to false if unset, and
 * closing this view sets it to true if still unset.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;

/**
 * 处理分单据展示时，单据上的提交动作
 */
public class ApprovalBillOperationPlugin extends AbstractWorkflowPlugin {
	
	public static final String PLUGIN_NAME = "kd.bos.workflow.taskcenter.plugin.ApprovalBillOperationPlugin";
	/**
	 * These are the custom parameters the view is opened with. The two process ids must be Long
	 * values and the node key must be a String.
	 */
	public static final String PROCESSDEFINITIONID = "processDefinitionId";
	public static final String PROCESSINSTANCEID = "processInstanceId";
	public static final String TASKDEFINITIONKEY = "taskdefinitionkey";
	public static final String TYPE= "type";
	public static final String PARENTPAGEID= "parentPageId";
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// A failed operation, or one with no result, leaves the task and both pages untouched.
		if (null == afterDoOperationEventArgs || null == afterDoOperationEventArgs.getOperationResult() || !afterDoOperationEventArgs.getOperationResult().isSuccess())
			return;
	
		// 获取节点配置属性
		
		IFormView parentView = null;
		
		String operations = getOperationsFromBPMNModel();
		String operateKey = afterDoOperationEventArgs.getOperateKey();
	
		// parentPageId names the page that holds the task. Without it, no task is completed and
		// isClose is never set, but the view still closes after a configured operation.
		String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam(PARENTPAGEID);
		
		//获取父页面
		if(WfUtils.isNotEmpty(parentPageId)) {
			parentView = this.getView().getViewNoPlugin(parentPageId);
		}
		if(parentView != null && "close".equals(operateKey)) {
			//单据执行该动作时，应该设置父页面的isClose=true
			parentView.getPageCache().put("isClose", "true");
		}
		
		// This is an exact match against the comma-separated keys. For example, "submit,audit"
		// splits into [submit, audit], which matches the operate key "audit".
		if (WfUtils.isNotEmpty(operations) && Arrays.asList(operations.split(",")).contains(operateKey)) {
			//执行任务
			if(parentView != null) {
				// The parent may carry the task id as a String under "tId", or as a Long or String
				// under "taskId". Any other type leaves it empty, and then no task is completed.
				String taskId = (String) parentView.getFormShowParameter().getCustomParam("tId");
				if(WfUtils.isEmpty(taskId)) {
					Object taskIdParam=parentView.getFormShowParameter().getCustomParam("taskId");
					if(taskIdParam instanceof Long){
						taskId =((Long)taskIdParam).longValue()+"";
					}else if(taskIdParam instanceof String) {
						taskId = (String)taskIdParam;
					}
				}
				if(WfUtils.isNotEmpty(taskId)) {
					String bkId = "";
					// The first successful primary key is passed as the business key on
					// completion. With no keys, an empty string is passed.
					List<Object> successPkIds= afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
					if(successPkIds!=null && !successPkIds.isEmpty() ){
						bkId = String.valueOf(successPkIds.get(0));
					}

					getTaskService().completeUserTaskById(Long.valueOf(taskId), bkId);
				}
				
				//设置页面缓存
				IPageCache parentPageCache = parentView.getPageCache();
				if(null != parentPageCache) {
					String isClose = parentPageCache.get("isClose");
					// This only fills an unset flag, so a "true" written by an earlier "close"
					// operation is kept. A "false" written here stops beforeClosed from later
					// marking the parent as closed.
					if(WfUtils.isEmpty(isClose)) {
						parentPageCache.put("isClose", "false");
					}
				}
			}
			
			this.getView().getActionResult();
			this.getView().close();
		}
	}
	
	/**
	 * The node found under taskdefinitionkey is treated as a UserTask. An absent node yields an
	 * empty string, which turns off both operation hooks.
	 */
	private String getOperationsFromBPMNModel() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Long processDefinitionId = (Long) formShowParameter.getCustomParam(PROCESSDEFINITIONID);
		Long processInstanceId = (Long) formShowParameter.getCustomParam(PROCESSINSTANCEID);
		String taskdefinitionkey = (String) formShowParameter.getCustomParam(TASKDEFINITIONKEY);

		BpmnModel bpmnModel = super.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
		UserTask element = (UserTask) bpmnModel.getFlowElement(taskdefinitionkey);
		return null == element ? "" : element.getOperationStr();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// Un-submitting from a page of type "toApply" sets the form status value to 1 before the
		// operation runs.
		if (beforeDoOperationEventArgs.getSource() instanceof UnSubmit
				&& "toApply".equals(formShowParameter.getCustomParam(TYPE))) {
			formShowParameter.setStatusValue(1);
		}
		// 检查当前任务是否挂起, #operationKey为提交类操作
		String operations = getOperationsFromBPMNModel();
		String operationKey = ((FormOperate) beforeDoOperationEventArgs.getSource()).getOperateKey();
		
		// Unlike afterDoOperation, this is a substring test on the raw comma-joined string, not a
		// match on the split keys.
		if (WfUtils.isNotEmpty(operations) && operations.contains(operationKey)) {
			Long processInstanceId = (Long) formShowParameter.getCustomParam(PROCESSINSTANCEID);
			String taskdefinitionkey = (String) formShowParameter.getCustomParam(TASKDEFINITIONKEY);
	        // The query counts duration-detail rows for this instance and node that record a
	        // manual suspension with no undo time, meaning a suspension still in force. Any such
	        // row cancels the operation.
	        QFilter filterProcInstId = new QFilter("processinstanceid", "=", processInstanceId);
	        QFilter filterActivityId = new QFilter("activityid", "=", taskdefinitionkey);
	        QFilter filterSuspendType = new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
	        QFilter filterTime = new QFilter("undosuspendtime", "is null", null);
	        QFilter[] filters = {filterProcInstId, filterActivityId, filterSuspendType, filterTime};
	        Long durations = getRepositoryService().getEntityCountByFilter("wf_durationdetail", filters);
	        if (durations > 0L) {
	        	getView().showErrorNotification(
	        			ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决！", "ApprovalBillOperationPlugin_0", "bos-wf-formplugin"));
	            beforeDoOperationEventArgs.setCancel(true);
	        }
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IFormView parentView = null;
		// This marks the parent as closing unless an operation already set the flag. For example,
		// a "false" left by task completion stays "false".
		String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam(PARENTPAGEID);
		
		//获取父页面
		if(WfUtils.isNotEmpty(parentPageId)) {
			parentView = this.getView().getViewNoPlugin(parentPageId);
		}
		if(parentView != null) {
			//设置页面缓存
			IPageCache parentPageCache = parentView.getPageCache();
			if(null != parentPageCache) {
				String isClose = parentPageCache.get("isClose");
				if(WfUtils.isEmpty(isClose)) {
					parentPageCache.put("isClose", "true");
				}
			}
		}
	}
}
