/*
 * Static helpers behind the workflow process-instance monitoring screens decide which toolbar
 * buttons are enabled for the current selection and carry out the actions those buttons trigger.
 * Each action first checks a specific permission for the current user, using the app id and entity
 * chosen by getPermissionAppId and getPermissionEntity. It then either opens a list or modal form
 * filtered by process instance ids, or calls the workflow engine's management service. Suspend,
 * jump and force-terminate run in two steps: a first call validates and shows a confirm box or
 * form, and a later call (confirmSuspend, skipSuspend, realAbandon, adminAbandonOpionCallback)
 * makes the change once the calling plugin receives the answer. WorkflowService is fetched from
 * ServiceFactory inside each method, and nothing is kept between calls except the page cache
 * handed to skipSuspend.
 */
package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.plugin.WorkflowViewFlowchartPlugin;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * Only static members are used. The private constructor keeps callers from creating instances, so
 * the inherited plugin behaviour never runs through this type.
 */
public class ProcessInstancePluginUtil extends WorkflowTCDataPlugin {

    /**
     * Custom-parameter key set to TRUE on the dead-letter job list opened by openErrorMSGList. It
     * is public so the list's own plugin can read the same key.
     */
    public static final String HIDDEN_DEAD_LETTER_JOB_FILTER = "hiddenDeadLetterJobFilter";

	/**
	 * 异常信息按钮 
	 */
	private static final String BAR_ERROR_MESSAGE = "barerrormessage";	
	/**
	 * 挂起标识
	 */
	private static final String BAR_SUSPEND = "suspend";
	/**
	 * 撤销挂起
	 */
	private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
	/**
	 * 挂起参与人
	 */
	private static final String DYNAMIC_UPDATE_PROCINST= "updateprocinst";
	/**
	 * 强制终止
	 */
	private static final String BAR_FORCETERMINATE= "feiqi";
    /**
     * 解决方案
     */
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";
    /**
     * Callback id for the confirm box that abandon shows when a shared-approval node is involved;
     * the calling plugin matches its confirm result on this id.
     */
    private static final String CONFIRMABANDONFROMSHARED = "confirmAbandonFromShared";
    /**
     * Page-cache keys read by skipSuspend: the selected instance id, the target node and the
     * source node of a jump.
     */
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";
    /**
     * Toolbar key of the jump button; it is enabled or disabled in buttonAvailable together with
     * the other action buttons.
     */
    private static final String BAR_SKIP = "skip";
    /**
     * Page-cache flag that skipSuspend reads after a jump. When it holds "true", the current view
     * is closed and its parent list is refreshed.
     */
    private static final String OPENBILL = "openbill";
    /**
     * Field names shared by the QFilters and queries below. PROCESSINSTANCEID is used as the
     * filter field on every entity this class queries.
     */
    private static final String ERRORTYPE = "errortype";
    private static final String PROCESSINSTANCEID = "processinstanceid";

    private ProcessInstancePluginUtil(){
		
	}
	/**
	 * Logger used to trace force-terminate steps and to record engine stack traces when revoking a
	 * suspension or abandoning an instance fails.
	 */
	private static Log log = LogFactory.getLog(ProcessInstancePluginUtil.class);
	
	/**
	 * 按钮是否可用
	 * 
	 * @param executionIds
	 *            流程实例id集合
	 * @param pkidO
	 *            业务单据id
	 * @param formView
	 *            模板对象
	 * @param size
	 *            集合大小
	 */
	public static void buttonAvailable(List<Long> executionIds,Object pkidO,IFormView formView,int size){
        // A zero Long or an empty String key means there is no business bill behind the view. In
        // that case the buttons are simply enabled and the method returns before any engine query.
        // The Long branch also enables skip and feiqi; the String branch leaves those two as they
        // were.
        if (pkidO instanceof Long) {
            long pkid = (Long)pkidO;
            if (pkid == 0) {
            	formView.setEnable(Boolean.TRUE, new String[] { BAR_ERROR_MESSAGE });
            	formView.setEnable(Boolean.TRUE, new String[] { BAR_SUSPEND });
                formView.setEnable(Boolean.TRUE, new String[] { BAR_REVOKE_SUSPEND });
                formView.setEnable(Boolean.TRUE, new String[] { DYNAMIC_UPDATE_PROCINST });
                formView.setEnable(Boolean.TRUE, new String[] { BAR_PROCESS_SALUTION });
                formView.setEnable(Boolean.TRUE, new String[] { BAR_SKIP });
                formView.setEnable(Boolean.TRUE, new String[] { BAR_FORCETERMINATE });
				return;
            }
        } else if (pkidO instanceof String) {
        	String pkid = (String)pkidO;
            if (pkid == null || "".equals(pkid)) {
            	formView.setEnable(Boolean.TRUE, new String[] { BAR_ERROR_MESSAGE });
            	formView.setEnable(Boolean.TRUE, new String[] { BAR_SUSPEND });
                formView.setEnable(Boolean.TRUE, new String[] { BAR_REVOKE_SUSPEND });
                formView.setEnable(Boolean.TRUE, new String[] { DYNAMIC_UPDATE_PROCINST });
                formView.setEnable(Boolean.TRUE, new String[] { BAR_PROCESS_SALUTION });
				return;
			}
		}
		// The runtime and repository services are fetched once here and reused by all checks
		// below.
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		RuntimeService runtimeService = wfService.getRuntimeService();
		RepositoryService repositoryService = wfService.getRepositoryService();
		boolean flag = true;
		// Revoke-suspend is enabled only when every selected instance comes back as suspended. The
		// comparison uses the caller's size, not executionIds.size(): for size 3 and 2 suspended
		// executions, flag becomes false and both revoke-suspend and updateprocinst are disabled.
		List<ExecutionEntity> es = runtimeService.getSuspendedExecutions(executionIds);
		if (size != es.size()) {
			flag = false;
		}
		if (flag) {
			formView.setEnable(Boolean.TRUE, new String[] { BAR_REVOKE_SUSPEND });
		}else{
			formView.setEnable(Boolean.FALSE, new String[] { BAR_REVOKE_SUSPEND });
			formView.setEnable(Boolean.FALSE, new String[] { DYNAMIC_UPDATE_PROCINST });
        }
        // Sets the error-message button from the dead-letter job count before the other rules run;
        // no later step touches that button.
        setErrorMsgBtn(repositoryService, executionIds, formView);
		if (flag) {
			// Runs only when everything selected is suspended. It counts duration rows of type
			// manual suspend whose undosuspendtime is still null, meaning the manual suspension is
			// still open.
			QFilter qFilter1 = new QFilter(PROCESSINSTANCEID,"in",executionIds);
			QFilter qFilter2 = new QFilter("type","=",SuspendType.MANUALSUSPEND.getCode());
			QFilter qFilter3 = new QFilter("undosuspendtime","is null",null);
			Long durations = repositoryService.getEntityCountByFilter("wf_durationdetail", new QFilter[]{qFilter1,qFilter2,qFilter3});
	    	
	    	
			// updateprocinst is enabled only when there is neither an open manual suspension nor
			// an SSC, auto or notify task. For example, one open manual suspension and zero such
			// tasks still disables it.
			int SSCOrAutoOrNotifyTaskCount = runtimeService.getSSCOrAutoOrNotifyTaskCount(executionIds);
			if(SSCOrAutoOrNotifyTaskCount > 0 || durations > 0L ){
				formView.setEnable(Boolean.FALSE, new String[] { DYNAMIC_UPDATE_PROCINST });
	        }else{
	        	formView.setEnable(Boolean.TRUE, new String[] { DYNAMIC_UPDATE_PROCINST });
	        }
		}
		// 单选时根据流程定义和流程实例调整解决方案按钮是否可用
		if (size == 1 && !executionIds.isEmpty()) {
            // The runtime execution is looked up first. For a finished instance it is absent, and
            // the history record is used instead.
            Long procDefId = null;
            Long procInstId = null;
            Long executionId = executionIds.get(0);
			ExecutionEntity entity = repositoryService.findEntityById(executionId,"wf_execution");
            if (entity != null) {
                procDefId = entity.getProcessDefinitionId();
                procInstId = entity.getProcessInstanceId();
                // viewbillrelation is enabled only when the execution's process type is BizFlow.
                // It is not changed when only the history record exists.
                formView.setEnable(Boolean.valueOf(ModelType.BizFlow.name().equals(entity.getProcessType())), new String[] { "viewbillrelation" });
            }

            // A null procDefId means no runtime execution was found. If history has no record
            // either, baritemap1 is hidden and both ids stay null, which disables the solution
            // button in the next step.
            if (procDefId == null) {
                HistoricProcessInstanceEntity processInstance = wfService.getHistoryService().getHistoricProcessInstance(executionId);
                if (processInstance == null) {
                    formView.setVisible(false, new String[] { "baritemap1" });
                } else {
                    procDefId = processInstance.getProcessDefinitionId();
                    procInstId = processInstance.getProcessInstanceId();
                }
            }

            // The solution button is disabled for one fixed definition id, for an empty instance
            // id, or when ViewFlowchartUtil reports an auto-test version. Otherwise it is enabled.
            if ("886006942529487872".equals(String.valueOf(procDefId)) || WfUtils.isEmpty(procInstId)
                    || ViewFlowchartUtil.isAutoTestVersion(procInstId)) {
                formView.setEnable(Boolean.FALSE, new String[] { BAR_PROCESS_SALUTION });
            } else {
                formView.setEnable(Boolean.TRUE, new String[] { BAR_PROCESS_SALUTION });
            }
        } else {
            // With several instances or none selected, the solution button is disabled unless the
            // form was opened with source "taskmonitor". In that case its state is left untouched.
            String source = (String) formView.getFormShowParameter().getCustomParam("source");
            if (!"taskmonitor".equals(source)) {
                formView.setEnable(Boolean.FALSE, new String[] { BAR_PROCESS_SALUTION });
            }
        }
		// The engine decides whether every selected instance may be suspended; a single refusal
		// disables the button for the whole selection.
		if(runtimeService.isAllProcInstAllowSuspend(executionIds)){
			formView.setEnable(Boolean.TRUE, new String[] { BAR_SUSPEND });
		}else{
			formView.setEnable(Boolean.FALSE, new String[] { BAR_SUSPEND });
		}
		// These two checks run last on purpose: they only ever disable buttons, so they override
		// any enabling done above. Moving them earlier would let the enable steps switch the
		// buttons back on.
		if(isAdministratorOperability(executionIds)){
			//存在由管理员挂起导致的异常，撤销挂起、跳转、强制终止按钮禁用
			formView.setEnable(Boolean.FALSE, new String[] { BAR_REVOKE_SUSPEND,BAR_SKIP,BAR_FORCETERMINATE });
		}
		if(isSuspendParticipantAvailable(executionIds)) {
			// 参与人异常的流程实例数与选中数不一致时，禁用设置挂起参与人
			formView.setEnable(Boolean.FALSE, new String[] {DYNAMIC_UPDATE_PROCINST});
		}
	}
	
	/**
	 * Counts dead-letter jobs for the given instances whose jobHandlerType is one of RuntimeUtil's
	 * running job types. Zero disables the error-message button and any other count enables it.
	 */
	private static void setErrorMsgBtn(RepositoryService repositoryService,List<Long> procInstIds,IFormView formView) {
		QFilter qFProcInstId = new QFilter(PROCESSINSTANCEID, "in", procInstIds);
		QFilter qTypes = new QFilter("jobHandlerType", "in", Arrays.asList(RuntimeUtil.getRunningJobStr()));
		Long deadLetterJobs = repositoryService.getEntityCountByFilter("wf_deadletterjob", new QFilter[] { qFProcInstId, qTypes });
		if(deadLetterJobs == 0) {// 无阻塞异常，置灰异常信息按钮
			formView.setEnable(Boolean.FALSE, new String[] { BAR_ERROR_MESSAGE });
		} else { // 存在阻塞异常，显示异常信息按钮
			formView.setEnable(Boolean.TRUE, new String[] { BAR_ERROR_MESSAGE });
		}
	}
	/**
	 * 挂起还是参与人存在异常，挂起参与人按钮禁用
	 * @param procInstIds
	 * @return
	 */
	public static boolean isSuspendParticipantAvailable(List<Long> procInstIds) {
		// Reads the errortype of every dead-letter job with errortype nullParticipant for the
		// selected instances. It returns true when the row count differs from the number of ids.
		// For 3 selected and 2 rows the result is true; for 3 and 3 it is false. Rows are counted,
		// not distinct instances, so an instance with two such jobs counts twice. A null id list
		// gives false.
		QFilter filter1 = new QFilter(PROCESSINSTANCEID,"in",procInstIds);
		QFilter filter2 = new QFilter(ERRORTYPE, "=", "nullParticipant");
		QFilter[] filters = {filter1, filter2};
		DynamicObjectCollection durationDetailCollection = QueryServiceHelper.query("wf_deadletterjob", ERRORTYPE, filters);
		boolean isSuspend = false;
		if(durationDetailCollection != null && procInstIds != null) {
			//如果有存在参与人异常的流程实例数与选中流程实例数不一致时，返回true
			if(durationDetailCollection.size() != procInstIds.size()) {
				isSuspend = true;
			}
		}
		return isSuspend;
	}
	/**
	 * 打开异常信息List
	 * @param list
	 * @param view
	 */
	public static void openErrorMSGList(List<Long> list,IFormView view){
		// Every action method starts with a check of this kind. It tests a specific permission
		// item for the current user id, against the app id and entity that depend on where the
		// form was opened. On failure it shows a tip and does nothing else.
		if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view),getPermissionEntity(view),"47150e89000000ac")){
			view.showTipNotification(ResManager.loadKDString("您没有查看错误信息的权限！", "ProcessInstancePluginUtil_1", "bos-wf-formplugin", new Object[0]));
			return ;
		}
		if(list != null && list.size() > 0){
			// If the view sits inside a tab control, the list is shown in that control and the
			// action is pushed through the current view. Otherwise the list opens as a non-modal
			// window, replacing the new-tab show type set below.
			IFormView settingsFormView = DesignerModelUtil.getTabControlView(view);
			ListShowParameter parameter = new ListShowParameter();  
			parameter.setBillFormId("wf_deadletterjob");
			parameter.setParentPageId(view.getPageId());
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.setCaption(ResManager.loadKDString("挂起流程", "ProcessInstancePluginUtil_2", "bos-wf-formplugin", new Object[0]));
			parameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
			Map<String, Object> customParams = new HashMap<>();
			customParams.put(HIDDEN_DEAD_LETTER_JOB_FILTER, Boolean.TRUE);
			parameter.setCustomParams(customParams);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			// The list shows only the selected instances' jobs, with errortype rpa left out.
			QFilter qFilter = new QFilter(PROCESSINSTANCEID,"in",list);
			qFilter.and(new QFilter(ERRORTYPE, "!=", "rpa"));
			listFilterParameter.setFilter(qFilter);
			parameter.setListFilterParameter(listFilterParameter);
			
			if(settingsFormView == null) {
				parameter.getOpenStyle().setShowType(ShowType.NonModal);
				view.showForm(parameter);
			} else {
				settingsFormView.showForm(parameter);
				view.sendFormAction(settingsFormView);
			}
		}else{
			view.showTipNotification(ResManager.loadKDString("请选择挂起流程", "ProcessInstancePluginUtil_3", "bos-wf-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Opens the dynamic configuration scheme of the instance's definition. A runtime execution
	 * supplies the definition, the scheme and the current activity. The history record supplies
	 * only the first two, so for finished instances no activity is preselected.
	 */
	public static void showProcessConfiguration(IFormView view, Long procInstId) {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(view), getPermissionEntity(view), "47150e89000000ac")) {
            view.showTipNotification(ResManager.loadKDString("您没有查看流配置方案的权限！", "ProcessInstancePluginUtil_24", "bos-wf-formplugin",
                    new Object[0]));
            return;
        }

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        ExecutionEntity entity = (ExecutionEntity)wfService.getRepositoryService().findEntityById(procInstId, "wf_execution");
        Long procDefId = Long.valueOf(0L);
        Long schemeId = Long.valueOf(0L);
        String currentActivityId = null;
        if (entity != null) {
            procDefId = entity.getProcessDefinitionId();
            schemeId = entity.getSchemeId();
            currentActivityId = entity.getCurrentActivityId();
        } else {
            HistoricProcessInstanceEntity processInstance = wfService.getHistoryService().getHistoricProcessInstance(procInstId);
            procDefId = processInstance.getProcessDefinitionId();
            schemeId = processInstance.getSchemeId();
        }
        openModifyForm(procDefId, schemeId, currentActivityId, view);
    }

    /**
     * When the current activity id holds several comma-separated ids, only the first is passed on;
     * "a,b" becomes "a". The model type given to the designer comes from the main process type in
     * the definition's BPMN model.
     */
    private static void openModifyForm(Long procDefId, Long schemeId, String currentActivityId, IFormView view) {
        String itemId = null;
        if (currentActivityId != null && WfUtils.isNotEmpty(currentActivityId)) {
            String[] itemIds = currentActivityId.split(",");
            itemId = itemIds[0];
        }
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        BpmnModel bpmnModel = service.getRepositoryService().getBpmnModel(procDefId, null);
        String type = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        DesignerModelUtil.openDynamicConfigScheme(type, view, procDefId, schemeId, itemId);
    }

    /**
	 * 撤销挂起
	 * @param view
	 * @param pkValue
	 */
	public static void revokeSuspend(IFormView view,List<Long> pkValue){
		// Each id is checked with canContinue before its suspension is revoked. A failure for one
		// instance is added to the error text, and the loop moves on to the next instance.
		if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view),getPermissionEntity(view),"/8M3MNJNJZE5")){
			view.showTipNotification(ResManager.loadKDString("您没有激活流程的权限！", "ProcessInstancePluginUtil_4", "bos-wf-formplugin", new Object[0]));
			return ;
		}

		// Both builders are filled while the loop runs. errorMSG decides between the error and
		// success notification. processInstanceIds feeds the operation log.
		StringBuilder errorMSG = new StringBuilder();
        StringBuilder processInstanceIds = new StringBuilder();
		if(pkValue!=null && !pkValue.isEmpty()){
			try{
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				for (Long processInstanceId : pkValue) {
                    processInstanceIds.append(processInstanceId).append(',');
					if(canContinue(processInstanceId,view)){
						try{
							wfService.getManagementService().revokeSuspendProcessInstancesByIds(null,processInstanceId);
						}catch(Exception e){
							errorMSG.append(ResManager.loadKDString("流程实例Id为：", "ProcessInstancePluginUtil_5", "bos-wf-formplugin", new Object[0])).append(processInstanceId);
							errorMSG.append(ResManager.loadKDString("撤销挂起失败。\r\n", "ProcessInstancePluginUtil_6", "bos-wf-formplugin", new Object[0]));
						}
					}else{
						// When canContinue refuses an instance, the method returns at once.
						// Instances earlier in the list have already been revoked, and for this
						// call no summary notification, log entry or list refresh is produced;
						// only canContinue's tip is shown.
						return ;
					}
				}
			}catch(Exception e){
				errorMSG.append(ResManager.loadKDString("流程引擎异常：", "ProcessInstancePluginUtil_7", "bos-wf-formplugin", new Object[0])).append(e.getMessage());
				log.error(WfUtils.getExceptionStacktrace(e));
			}
			if(errorMSG.length()>0)
				view.showErrorNotification(errorMSG.toString());
			else
				view.showSuccessNotification(ResManager.loadKDString("撤销挂起成功。", "ProcessInstancePluginUtil_8", "bos-wf-formplugin", new Object[0]),3000);

			// The log text lists every id that was handled, with the trailing comma cut off; for
			// ids 11 and 12 it reads "11,12".
			WfUtils.addLog("wf_execution",
					ResManager.loadKDString("撤销挂起", "ProcessInstancePluginUtil_9", "bos-wf-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("将流程实例Id[%s]撤销挂起",
							"ProcessInstancePluginUtil_10", "bos-wf-formplugin", new Object[0]),
							processInstanceIds.substring(0, processInstanceIds.length() - 1)));
			// Only list views are refreshed, and their selection is cleared first so that stale
			// rows stay unselected.
			if(view instanceof IListView)
				refresh((IListView)view);
		}else{
			view.showTipNotification(ResManager.loadKDString("请选择撤销挂起的流程", "ProcessInstancePluginUtil_11", "bos-wf-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Asks the repository for the instance's handling state. Deleted, running and retrying each
	 * show their own tip and return false. A null state or any other state returns true, so the
	 * caller may go ahead.
	 */
	public static boolean canContinue(Long pk,IFormView view){
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		ProcessInstanceHandleState state = wfService.getRepositoryService().isProcessInstanceHandled(pk);
		if(state != null){
			if(ProcessInstanceHandleState.NOTEXIST==state){
				view.showTipNotification(ResManager.loadKDString("该流程实例已经被删除，请刷新。", "ProcessInstancePluginUtil_12", "bos-wf-formplugin", new Object[0]));
				return false;
			}else if(ProcessInstanceHandleState.ISRUNNING==state){
				view.showTipNotification(ResManager.loadKDString("该流程实例正在运行，请稍后再试。", "ProcessInstancePluginUtil_13", "bos-wf-formplugin", new Object[0]));
				return false;
			}else if(ProcessInstanceHandleState.ISRETRYING==state){
				view.showTipNotification(ResManager.loadKDString("该流程实例正在重试，请稍后再试。", "ProcessInstancePluginUtil_14", "bos-wf-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Clears the stored selection before refreshing, so rows that are no longer present are not
	 * left selected.
	 */
	private static void refresh(IListView view){
	    WorkflowTCDataPluginUtil.clearSelectData(view);
		view.refresh();
	}
	
	
	/**
	 * 当前任务
	 * @param view
	 * @param procInstIds 流程实例id
	 */
	public static void viewCurrentTask(IFormView view,List<Long> procInstIds){
		// Opens the task monitoring list filtered to the selected instances. It uses the same
		// tab-control or non-modal choice as the error list, but sets no parent page id.
		if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view),getPermissionEntity(view), "05VKOWGDW44=")){
			view.showTipNotification(ResManager.loadKDString("您没有查看当前任务的权限！", "ProcessInstancePluginUtil_15", "bos-wf-formplugin", new Object[0]));
			return ;
		}
		
		if(procInstIds!=null && procInstIds.size() > 0){
			IFormView settingsFormView = DesignerModelUtil.getTabControlView(view);
			
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("wf_taskmonitoring");
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.setCaption(ResManager.loadKDString("当前任务", "ProcessInstancePluginUtil_16", "bos-wf-formplugin", new Object[0]));
			parameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			QFilter qFilter = new QFilter(PROCESSINSTANCEID,"in",procInstIds);
			listFilterParameter.setFilter(qFilter);
			parameter.setListFilterParameter(listFilterParameter);
			
			
			if(settingsFormView==null){
				parameter.getOpenStyle().setShowType(ShowType.NonModal);
				view.showForm(parameter);
			}else{
				settingsFormView.showForm(parameter);
				view.sendFormAction(settingsFormView);
			}
		}else{
			view.showTipNotification(ResManager.loadKDString("请选择一条流程实例。", "ProcessInstancePluginUtil_17", "bos-wf-formplugin", new Object[0]));
		}
	}
	
	
    /**
	 * 改写流程参与人
	 * @param view
	 * @param procInstIds 流程实例id
	 */
	public static void updateProcInst(IFormView view,final List<Long> procInstIds){
		// The whole id list is passed as the procInstId custom parameter of the modal
		// wf_dynmodifyuser form. That form does the actual participant change.
		if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view),getPermissionEntity(view),"018KF2ZNSR7J")){
			view.showTipNotification(ResManager.loadKDString("您没有设置挂起参与人的权限！", "ProcessInstancePluginUtil_18", "bos-wf-formplugin", new Object[0]));
			return ;
		}
		if(procInstIds!=null && !procInstIds.isEmpty()){
			FormShowParameter parameter = new FormShowParameter();
	    	parameter.setFormId("wf_dynmodifyuser");
	    	parameter.getOpenStyle().setShowType(ShowType.Modal);
	    	parameter.setCustomParam("procInstId", procInstIds);
		    parameter.setCaption(ResManager.loadKDString("设置挂起参与人", "ProcessInstancePluginUtil_33", "bos-wf-formplugin", new Object[0]));
	    	view.showForm(parameter);
		}else{
			view.showTipNotification(ResManager.loadKDString("请选择流程实例。", "ProcessInstancePluginUtil_19", "bos-wf-formplugin", new Object[0]));
		}
	}

    /**
     * 获取流程跳转的权限并跳转
     * 
     * @param view
     *            当前模板
     * @param procInstIds
     *            流程实例id
     * @param plugin
     *            当前插件
     */
	public static void skip(IFormView view, List<Long> procInstIds, IFormPlugin plugin) {
        // A jump needs exactly one selected instance that canContinue accepts and whose workflow
        // type is not BizFlow. Otherwise a tip names the problem, and for a wrong selection it
        // reports the count, with null counted as 0.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				getPermissionAppId(view), getPermissionEntity(view),"/8M3P61RNHXZ")) {
            view.showTipNotification(ResManager.loadKDString("您没有流程跳转的权限！", "ProcessInstancePluginUtil_20",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }

        if (procInstIds != null && procInstIds.size() == 1) {
            Long pk = procInstIds.get(0);
            if (canContinue(pk, view)) {
                String workFlowType = ViewFlowchartUtil.getWorkFlowType(pk);
                if (ProcessType.BizFlow.name().equals(workFlowType)) {
                    view.showTipNotification(
                        ResManager.loadKDString("业务流不支持跳转", "ProcessInstancePluginUtil_32", "bos-wf-formplugin", new Object[0]));
                    return;
                }

                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter
                    .setCaption(ResManager.loadKDString("工作流可选节点", "ProcessInstancePluginUtil_23", "bos-wf-formplugin", new Object[0]));
                parameter.setFormId("wf_skipnode");// 可选节点表单页面
                parameter.setCustomParam("permission", "wfexecution");
                parameter.setCustomParam("executionId", pk);
                // The close callback is keyed by the wf_skipnode form id, so the target node
                // chosen there is returned to the given plugin's close handler.
                parameter.setCloseCallBack(new CloseCallBack(plugin, parameter.getFormId()));
                view.showForm(parameter);
            }
        } else {
            view.showTipNotification(String.format(
                ResManager.loadKDString("请选择一条流程实例，您选择了%s条。", "ProcessInstancePluginUtil_21", "bos-wf-formplugin", new Object[0]),
                procInstIds != null ? procInstIds.size() : 0));
        }
    }
    /**
     * 查看流转日志
     * @param view
     * @param list
     */
    public static void showTransferLog(IFormView view,List<Long> list){
        // Opens the event log entry list filtered to the selected instances. It uses the same
        // permission item as the error-message list, and the same tab-control or non-modal choice.
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(view),getPermissionEntity(view),"47150e89000000ac")){
			view.showTipNotification(ResManager.loadKDString("您没有查看流转日志的权限！", "ProcessInstancePluginUtil_24", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if(list != null && list.size() > 0){
            if(view instanceof IFormView){
            	IFormView settingsFormView = DesignerModelUtil.getTabControlView(view);
            	ListShowParameter parameter = new ListShowParameter();  
                parameter.setBillFormId("wf_eventlogentry");
                parameter.setParentPageId(view.getPageId());
                parameter.getOpenStyle().setTargetKey("_submaintab_");
    			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
    			parameter.setCaption(ResManager.loadKDString("流转日志", "ProcessInstancePluginUtil_25", "bos-wf-formplugin", new Object[0]));
    			parameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
    			ListFilterParameter listFilterParameter = new ListFilterParameter();
    			QFilter qFilter = new QFilter(PROCESSINSTANCEID,"in",list);
    			listFilterParameter.setFilter(qFilter);
    			parameter.setListFilterParameter(listFilterParameter);
    			
    			if(settingsFormView == null) {
					parameter.getOpenStyle().setShowType(ShowType.NonModal);
					view.showForm(parameter);
				} else {
					settingsFormView.showForm(parameter);
					view.sendFormAction(settingsFormView);
				}
            }
        }else{
			view.showTipNotification(ResManager.loadKDString("请选择一条流程实例。", "ProcessInstancePluginUtil_17", "bos-wf-formplugin", new Object[0]));
        }
    }
	
	/**
	 * 强制终止
	 */
    public static void abandon(IFormView view, Long procInstId, IFormPlugin plugin) {
        // Force-terminate first checks permission and canContinue. If the instance is at a
        // shared-approval node, a yes/no confirm warns that the shared task must be removed by
        // hand. Otherwise abandonConfirm decides between a plain confirm and the opinion form.
        log.info("admin force abandon: " + procInstId);
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				getPermissionAppId(view), getPermissionEntity(view),"/8M3RG6213GO")) {
            view.showTipNotification(ResManager.loadKDString("您没有强制终止流程的权限！", "ProcessInstancePluginUtil_26",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (canContinue(procInstId, view)) {
            List<Long> pks = new ArrayList<>(1);
            pks.add(procInstId);
            if (isInstanceofSSCApprover(pks)) {
                String message = ResManager.loadKDString(
                    "在共享节点强制终止流程后，请手工删除对应共享任务。\r\n删除路径：“共享任务中心”应用-“任务管理”列表。\r\n您确定要强制终止吗？", "WorkflowTCDataPlugin_38",
                    "bos-wf-formplugin", new Object[0]);
                view.showConfirm(message, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CONFIRMABANDONFROMSHARED));
            } else {
                abandonConfirm(plugin, view);
            }
        }
    }

    /**
     * 流程作废，弹出作废表单
     * 
     * @param view 当前模板
     * @param procInstId 流程实例id
     * @param plugin 当前插件
     */
    public static void abandonBill(IFormView view, Long procInstId, IFormPlugin plugin) {
        // Unlike abandon, this does not call canContinue or look for shared-approval nodes. It
        // opens the modal wf_abandon form for the instance and returns its result to the plugin
        // under the same form id.
        log.info("admin force abandonBill: " + procInstId);
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(view), getPermissionEntity(view), "/8M3RG6213GO")) {
            view.showTipNotification(ResManager.loadKDString("您没有强制终止流程的权限！", "ProcessInstancePluginUtil_26",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_abandon");
        parameter.setCustomParam("processInstanceId", procInstId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "wf_abandon"));
        view.showForm(parameter);
    }

	/**
	 * Abandons with no opinion text; it delegates with a null message.
	 */
	public static void realAbandon(IFormView view, String id) {
        realAbandon(view, id, null);
	}

    /**
     * An empty id does nothing. A non-null msg goes to abandonProcessInstance along with the id,
     * and otherwise abandonProInstance is called with the id only. Any exception, including a
     * non-numeric id, is logged and shown as an error notification instead of being thrown.
     */
    public static void realAbandon(IFormView view, String id, ILocaleString msg) {
        log.info(String.format("admin force real abandon: %s  msg: %s ", id, msg));
        if (WfUtils.isNotEmpty(id)) {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            try {
                if (msg != null) {
                    wfService.getManagementService().abandonProcessInstance(Long.parseLong(id), msg);
                } else {
                    wfService.getManagementService().abandonProInstance(Long.parseLong(id));
                }
                view.showSuccessNotification(ResManager.loadKDString("强制终止成功。", "ProcessInstancePluginUtil_28",
                    "bos-wf-formplugin", new Object[0]), 3000);
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
                view.showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * 管理员放弃时，输入意见回调方法
     * 
     * @param view
     * @param id 流程实例id
     * @param returnData 意见
     */
    public static void adminAbandonOpionCallback(IFormView view, final String id, final Object returnData) {
        // 未返回意见时不做处理
        if (returnData == null) {
            log.info("admin abandon opinion is null");
            return;
        }
        log.info(String.format("admin abandon: %s opinion: %s", id, returnData));
        // A Map result is copied entry by entry into a LocaleString, and each key becomes a locale
        // key of the opinion. A non-null result that is not a Map abandons with no opinion at all.
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>)returnData;
            ILocaleString data = new LocaleString();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            realAbandon(view, id, data);
        } else {
            realAbandon(view, id);
        }
	}

    /**
     * 流程跳转：从缓存区取值，调用引擎的跳转代码实现流程的跳转
     * 
     * @param view
     * @param pageCache 缓存区
     */
    public static void skipSuspend(IFormView view, IPageCache pageCache) {
        try {
            String openBillCache;
            // Reads the jump data the calling plugin stored in the page cache. If the instance key
            // is missing, Long.valueOf throws, and the catch below reports it as a failed jump.
            Long pk = Long.valueOf(pageCache.get(CURSELPROCESSINSTANCEID));
            String destId = pageCache.get(DESTNODEID);
            String srcId = pageCache.get(SRCID);

            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            // The jump call passes true as its third argument, between the target and source node
            // ids.
            wfService.getManagementService().jumpToNode(pk, destId, true, srcId);

            view.showSuccessNotification(
                ResManager.loadKDString("跳转成功。", "ProcessInstancePluginUtil_29", "bos-wf-formplugin", new Object[0]), 3000);
            // Only the instance and target keys are removed after a successful jump; SRCID stays
            // in the cache. When the engine call fails, all keys stay.
            pageCache.remove(CURSELPROCESSINSTANCEID);
            pageCache.remove(DESTNODEID);

            openBillCache = pageCache.get(OPENBILL);
            // The open-bill flag is removed only when it is "true", and then the current view is
            // closed and its parent list refreshed.
            if (openBillCache != null && Boolean.parseBoolean(openBillCache)) {
                pageCache.remove(OPENBILL);
                closeAndRefreshParentView(view);
            }
        } catch (Exception exception) {
            view.showErrorNotification(String.format(ResManager.loadKDString("跳转失败，失败原因为：%s",
                    "ProcessInstancePluginUtil_34", "bos-wf-formplugin", new Object[0]), exception.getMessage()));
        }
    }

	/**
	 * 挂起
	 */
	public static void suspend(IFormView view, List<Long> pkValues) {
        // Validates only, then asks for confirmation. The suspension itself happens in
        // confirmSuspend once the plugin receives a yes for the confirm tagged with the suspend
        // key. Any instance that is deleted, running or retrying blocks the whole request with a
        // combined tip.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				getPermissionAppId(view), getPermissionEntity(view),"0YS1GTBP53D6")) {
            view.showTipNotification(ResManager.loadKDString("您没有挂起流程实例的权限！", "WorkflowProcessInstancePlugin_46",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (pkValues == null || pkValues.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择一条或多条流程实例。", "WorkflowProcessInstancePlugin_47",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }
        StringBuilder tipNotification = getSuspendTipNotification(pkValues);
        if (!WfUtils.isEmpty(tipNotification.toString())) {
            view.showTipNotification(tipNotification.toString());
            return;
        }
        String message = "";
        // The shared-approval warning wins over the single or plural wording. For two plain
        // instances the plural text is shown.
        if (isInstanceofSSCApprover(pkValues)) {
            message = ResManager.loadKDString(
                "任务在共享节点挂起时，对应共享任务不会删除，无法审核提交，“撤销挂起”恢复后可正常提交审核。\r\n您确定要挂起吗？", "WorkflowProcessInstancePlugin_53",
                "bos-wf-formplugin", new Object[0]);
        } else if (pkValues.size() == 1) {
            message = ResManager.loadKDString("确定要挂起该流程实例？挂起后该流程实例对应的待办任务将不能被处理。",
                    "WorkflowProcessInstancePlugin_48", "bos-wf-formplugin", new Object[0]);
        } else {
            message = ResManager.loadKDString("确定要挂起这些流程实例？挂起后这些流程实例对应的待办任务将不能被处理。",
                    "WorkflowProcessInstancePlugin_49", "bos-wf-formplugin", new Object[0]);
        }
        view.showConfirm(message, MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(BAR_SUSPEND));
	}

    /**
     * Builds one tip for every instance that cannot be suspended now. The bill number is loaded
     * only to name running and retrying instances in the text. Deleted instances add the same
     * generic sentence once each, and an empty result means all instances may go ahead.
     */
    private static StringBuilder getSuspendTipNotification(List<Long> pkValues) {
        StringBuilder tipNotification = new StringBuilder();
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = wfService.getRepositoryService();
        for (Long pkValue : pkValues) {
            String billNo = "";
			ExecutionEntity execution = repositoryService.findEntityById(pkValue, "wf_execution", "billno");
            if (execution != null) {
                billNo = execution.getBillNo();
            }
            ProcessInstanceHandleState state = repositoryService.isProcessInstanceHandled(pkValue);
            if (state != null) {
                if (ProcessInstanceHandleState.NOTEXIST == state) {
                    tipNotification.append(ResManager.loadKDString("您选择的流程实例中包含已经被处理或被删除的流程实例，请刷新列表后再试。",
                            "WorkflowProcessInstancePlugin_50", "bos-wf-formplugin", new Object[0]));
                } else if (ProcessInstanceHandleState.ISRUNNING == state) {
                    tipNotification.append(
                            String.format(ResManager.loadKDString("单据编号为：[%s]的流程实例正在流转中，请稍后再试。 ",
                                    "WorkflowProcessInstancePlugin_51", "bos-wf-formplugin", new Object[0]), billNo));
                } else if (ProcessInstanceHandleState.ISRETRYING == state) {
                    tipNotification.append(
                            String.format(ResManager.loadKDString("单据编号为：[%s]的流程实例正在重试中，请稍后再试。 ",
                                    "WorkflowProcessInstancePlugin_52", "bos-wf-formplugin", new Object[0]), billNo));
                }
            }
        }
        return tipNotification;
    }

    /**
     * Suspends each instance on its own, so one failure does not stop the rest; it counts
     * successes and failures. List views get a summary message with failure details plus a cleared
     * selection and refresh. Other views get a notification, and a flowchart plugin is told to
     * reload its page. The operation log is written in both cases.
     */
    public static void confirmSuspend(IFormView view, List<Long> pkValues, boolean isListView, IFormPlugin plugin) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        ManagementService managementService = wfService.getManagementService();
        StringBuilder procInstIds = new StringBuilder();
        StringBuilder failedProcInstIds = new StringBuilder();
        StringBuilder errorMessage = new StringBuilder();
        int successCount = 0;
        int failedCount = 0;

        for (Long processInstanceId : pkValues) {
            procInstIds.append(processInstanceId).append(",");
            try {
                managementService.suspendProcessInstanceByProcessInstanceId(processInstanceId);
                successCount++;
            } catch (Exception e) {
                errorMessage.append(e.getMessage()).append("。");
                failedProcInstIds.append(processInstanceId);
                if (failedCount > 0) {
                    failedProcInstIds.append(",");
                }
                failedCount++;
                failedProcInstIds.append(String.format(
                        ResManager.loadKDString("流程实例Id为[%s]的流程实例挂起失败。", "WorkflowProcessInstancePlugin_41", "bos-wf-formplugin", new Object[0]),
                        processInstanceId));
            }
        }

        // The view must be an IListView when isListView is true, because it is cast to that type
        // after the message is shown.
        if (isListView) {
            String title = String.format(ResManager.loadKDString("流程实例挂起成功%1$s条，失败%2$s条。", "WorkflowProcessInstancePlugin_42",
                    "bos-wf-formplugin", new Object[0]), successCount, failedCount);
            if (WfUtils.isEmpty(failedProcInstIds.toString())) {
                view.showMessage(title);
            } else {
                String details = String.format(ResManager.loadKDString("失败详情：流程实例Id为[%s]挂起失败。", "WorkflowProcessInstancePlugin_43",
                        "bos-wf-formplugin", new Object[0]),
                        failedProcInstIds.substring(0, failedProcInstIds.length() - 1));
                view.showMessage(title, details, null);
            }
            ((IListView)view).clearSelection();
            ((IListView)view).refresh();
        } else {
            if (WfUtils.isEmpty(errorMessage.toString())) {
                view.showSuccessNotification(
                        ResManager.loadKDString("挂起成功。", "ProcessInstancePluginUtil_30", "bos-wf-formplugin", new Object[0]), 3000);
            } else {
                view.showErrorNotification(String.format(
                        ResManager.loadKDString("挂起失败，原因：%s", "ProcessInstancePluginUtil_31", "bos-wf-formplugin", new Object[0]),
                        errorMessage));
            }
            if (plugin instanceof WorkflowViewFlowchartPlugin) {
                ((WorkflowViewFlowchartPlugin)plugin).refreshPage();
            }
        }
        // Logs every id that was attempted, failed ones included, with the trailing comma cut off.
        WfUtils.addLog("wf_execution", ResManager.loadKDString("挂起", "WorkflowProcessInstancePlugin_44", "bos-wf-formplugin", new Object[0]),
                String.format(ResManager.loadKDString("将流程实例Id为[%s]的流程实例挂起。", "WorkflowProcessInstancePlugin_45",
                        "bos-wf-formplugin", new Object[0]), procInstIds.substring(0, procInstIds.length() - 1)));
	}
	/**
	 * 如果存在由管理员挂起导致的异常，返回true
	 * @param procInstIds
	 * @return
	 */
	public static boolean isAdministratorOperability(List<Long> procInstIds) {
		// Reads the errortype of every duration-detail row for the given instances. It returns
		// true as soon as one row has suspendByUserId, and false for no rows or for none of that
		// type.
		QFilter filter1 = new QFilter(PROCESSINSTANCEID,"in",procInstIds);
		QFilter[] filters = {filter1};
		DynamicObjectCollection durationDetailCollection = QueryServiceHelper.query("wf_durationdetail", ERRORTYPE, filters);
		boolean flag = false;
		if(durationDetailCollection != null && !durationDetailCollection.isEmpty()) {
			for (DynamicObject dynamicObject : durationDetailCollection) {
				if("suspendByUserId".equals(dynamicObject.get(ERRORTYPE))) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

    /**
     * 关闭当前模板，并刷新listview
     *
     * @param currentView 当前模板
     */
    public static void closeAndRefreshParentView(IFormView currentView) {
        // The view is closed first; its show parameter is still read afterwards to find the
        // parent. When the listView custom parameter holds a page id, that page is cast to
        // ListView, updated, and its action is sent through the closing view. Without the
        // parameter, only the close happens.
        currentView.close();

        String listViewId = (String)currentView.getFormShowParameter().getCustomParam("listView");
        if (listViewId != null) {
            ListView parentView = (ListView)currentView.getView(listViewId);
            parentView.updateView();
            currentView.sendFormAction(parentView);
        }
    }

    /**
     * Opens the modal admin opinion form. Its result comes back to the plugin under the form's id
     * and is then passed to adminAbandonOpionCallback.
     */
    public static void openAdminOpinion(IFormPlugin plugin, IFormView view) {
        log.info("show admin abandon opinion");
        FormShowParameter form = new FormShowParameter();
        form.setFormId("wf_adminabandon_option");
        form.setCustomParam("permission", "wfexecution");

        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCloseCallBack(new CloseCallBack(plugin, "wf_adminabandon_option"));
        view.showForm(form);
    }

    public static void abandonConfirm(IFormPlugin plugin, IFormView view) {
        // Only the exact string "false" from the config center gives the plain yes/no confirm
        // tagged with the feiqi key. Any other value, including a missing one, opens the opinion
        // form, so abandoning then requires an opinion.
        Object configIsOpen = WfConfigurationUtil.getConfigCenterVal("workflow.config.abandonOption");
        log.info("admin force abandon confirm: " + configIsOpen);
        if ("false".equals(configIsOpen)) {
            view.showConfirm(ResManager.loadKDString("确定要强制终止?", "ProcessInstancePluginUtil_27", "bos-wf-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(BAR_FORCETERMINATE));
        } else {
            openAdminOpinion(plugin, view);
        }
    }

    /**
     * Returns true when at least one of the given instances has a FACTID containing SSCApprove. An
     * empty id list queries nothing and returns false.
     */
    public static boolean isInstanceofSSCApprover(List<Long> pks) {
        boolean isIncludeSSCApprover = false;
        List<Object> args = new ArrayList<>(pks.size());
        for (Long pkValue : pks) {
            args.add(pkValue);
        }

        // The ids are copied into an Object list because WfUtils.formatInQueryParam takes one. The
        // parameter strings it returns are combined with the SELECT by WfUtils.batchQueryByIn.
        List<String> params = WfUtils.formatInQueryParam(args, 500, false);
        String sql = "select FACTID from t_wf_execution where fid in ";

        DataSet ds = null;
        try {
            ds = WfUtils.batchQueryByIn(sql, params, "wf.execution.actIdQuery", true);
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // Stops at the first matching row. Rows with an empty FACTID are skipped.
                if (WfUtils.isNotEmpty(row.getString("FACTID")) && row.getString("FACTID").contains("SSCApprove")) {
                    isIncludeSSCApprover = true;
                    break;
                }
            }
        } finally {
            // The DataSet is closed in finally, so it is released after an early break or an
            // exception as well.
            if (ds != null) {
                ds.close();
            }
        }
        return isIncludeSSCApprover;
    }

    /**
     * 获取流程监控管理权限
     * 
     * @param view
     * @return
     */
    public static String getPermissionAppId(IFormView view) {
        // The openappid custom parameter is checked first, then the form's own app id. If either
        // is "bpm", the alternate permission app id is used, otherwise the default one. This must
        // stay in step with getPermissionEntity, since every permission check passes both results
        // together.
        FormShowParameter parameter = view.getFormShowParameter();
        String openAppId = (String) parameter.getCustomParam("openappid");
        if ("bpm".equals(openAppId)) {
            return "194JD185SVFC";
        }

        if ("bpm".equals(parameter.getAppId())) {
            return "194JD185SVFC";
        }

        return "a479ec06000000ac";
    }

    /**
     * 获取流程监控管理权限entity
     * 
     * @param view
     * @return
     */
    public static String getPermissionEntity(IFormView view) {
        // Uses the same two "bpm" checks in the same order as getPermissionAppId. It chooses the
        // tree entity for bpm and wf_execution otherwise.
        FormShowParameter parameter = view.getFormShowParameter();
        String openAppId = (String) parameter.getCustomParam("openappid");
        if ("bpm".equals(openAppId)) {
            return "wf_execution_tree";
        }

        if ("bpm".equals(view.getFormShowParameter().getAppId())) {
            return "wf_execution_tree";
        }
        return "wf_execution";
    }
}
