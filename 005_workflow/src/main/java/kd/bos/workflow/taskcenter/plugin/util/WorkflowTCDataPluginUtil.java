/*
 * Opens workflow task pages from a form view: a task's approval page, a bill for manual draw, a
 * modal push dialog and the circulation log. Each tab page gets a random page id, which is stored
 * in the page cache of the parent view. The cache key is built from type, task id, user id and
 * parent page id. Before opening a tab again, hasCurrentPageTab looks up that key and activates
 * the existing tab instead. getApprovalParameter checks the task and its bill and reports a
 * failure only through the "errorInfo" custom parameter. showApprovalPageDetail reads that
 * parameter to decide between returning false, showing a tip or showing the form.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WorkflowTCDataPluginUtil {
    private final static String ERROR_INFO = "errorInfo";
    public final static String TASKISNOTEXIST = "taskIsNotExist";
    public static final String HANDLEDATA = "handleData";
    /**
     * Returns TRUE when an existing tab is reactivated, when the page opens, or when a tip is
     * shown. It returns FALSE only when the task cannot be found, so callers can treat that case
     * themselves.
     */
    public static Boolean showApprovalPage(Long taskId, IFormView view, CloseCallBack callBack, String type) {
        //当前页面是否存在审批页面标签
        if(hasCurrentPageTab(taskId,type,view)){
            return Boolean.TRUE;
        }
        return showApprovalPageDetail(view, taskId, callBack, type);
    }

    /**
     * 打开审批页面，任务不存在时返回false
     */
    private static Boolean showApprovalPageDetail(IFormView view, Long taskId, CloseCallBack callBack, String type) {

        // Builds the parameter against the parent view, so the page id is cached under the same
        // key that hasCurrentPageTab looks up through view.getParentView().
        FormShowParameter parameter = getApprovalParameter(taskId, callBack, view.getParentView(), type);

        ArchiveFormService.create().setArchiveRouteInfo(view,parameter);

        Object errorInfo = parameter.getCustomParam("errorInfo");
        if (WfUtils.isNotEmptyString(errorInfo)) {
			// A missing task is passed back as FALSE without any message; every other error text
			// is shown as a 3000 ms tip and the method still returns TRUE.
			if (TASKISNOTEXIST.equals(errorInfo)) {
				return Boolean.FALSE;
			} else {
				view.showTipNotification((String) errorInfo, 3000);
			}
        } else {
            IFormView formView = view.getParentView();
            if (null != formView) {
                // The form is shown in the parent view, and sendFormAction forwards that view's
                // pending action through the current view.
                formView.showForm(parameter);
                view.sendFormAction(formView);
            } else {
                // Without a parent view, getPageId cached nothing, and the NewTabPage style set in
                // getApprovalParameter is replaced by a non-modal window in the current view.
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                view.showForm(parameter);
            }
        }
        return Boolean.TRUE;
    }

    public static boolean hasCurrentPageTab(long taskId,String type,IFormView view) {
    	// Page ids are cached only in the parent view's page cache, so without a parent there is
    	// nothing to look up.
    	if(view.getParentView()==null) {
    		return false;
    	}
        IFormView formView = getCurrentPageTab(taskId,type,view.getParentView());
        if(formView!=null){
            formView.activate();
            // On a hit, the current list's selection is cleared and the activation is sent to the
            // parent view. The caller must then skip opening a new page.
            clearSelectData(view);
            view.sendFormAction(formView);
            return true;
        }
        return false;
    }

    public static void clearSelectData(IFormView formView) {
        // Only list views have a selection to clear; any other view is left untouched.
        if(formView instanceof IListView){
            IListView listView = (IListView)formView;
            listView.clearSelection();
        }
    }

    public static String getPageId(long taskId,String type,IFormView view) {
        // Each call makes a fresh UUID, so every opening overwrites the cached id for its key.
        // With a null view, the id is returned but never cached and cannot be found later.
        String pageId = UUID.randomUUID().toString();
        if(null!=view){
            IPageCache parentPageCache = view.getService(IPageCache.class);
            parentPageCache.put(getPageIdKey(taskId,type,view), pageId);
        }
        return pageId;
    }

    public static String getTargetTab() {
        return "_submaintab_";
    }

    public static IFormView getCurrentPageTab(long taskId,String type,IFormView view) {
        IFormView formView = null;
        // An empty type is replaced by HANDLEDATA before the key is built. The result is null when
        // the view is null or no page id is cached for the key.
        if(WfUtils.isEmpty(type)){
            type = HANDLEDATA;
        }
        if(null!=view){
            String pageIdkey = getPageIdKey(taskId,type,view);
            IPageCache parentPageCache = view.getService(IPageCache.class);
            String pageId = parentPageCache.get(pageIdkey);
            if(WfUtils.isNotEmpty(pageId)){
                formView = view.getViewNoPlugin(pageId);
            }
        }
        return formView;
    }

    public static FormShowParameter getApprovalParameter(Long taskId, CloseCallBack callBack, IFormView view) {
        // Defaults the type to "toHandle", the only type that the approval page opens without the
        // onlyView flag.
        return getApprovalParameter(taskId, callBack, view, "toHandle");
    }
    public static FormShowParameter getApprovalParameter(Long taskId, CloseCallBack callBack, IFormView view, String type) {
        FormShowParameter parameter = new FormShowParameter();
        // Checks run in order: the task exists, its bill exists, and the task is active. The first
        // check that fails writes ERROR_INFO and leaves the form id unset.
        TaskInfo entity = ServiceFactory.getService(WorkflowService.class).getTaskService().findTaskByIdAndType(taskId, type);
        if (entity == null) {
            parameter.setCustomParam(ERROR_INFO, TASKISNOTEXIST);
        } else {
            // 判断单据是否存在
            boolean isBillExist = true;
            try {
                isBillExist = ORM.create().exists(entity.getEntityNumber(), entity.getBusinessKey());
            } catch (Exception e){
                isBillExist = false;
            }
            if(!isBillExist){
                parameter.setCustomParam(ERROR_INFO, WFMultiLangConstants.getBillNotExistTip());
            }else {
                Boolean active = entity.isActive();
                if (StringUtils.isNotBlank(active) && !active) {
                    parameter.setCustomParam(ERROR_INFO, ResManager.loadKDString("这条任务已经冻结，不能处理。",
                            "WorkflowTCDataPluginUtil_1", "bos-wf-formplugin", new Object[0]));
                } else {
                    String processingpage = entity.getProcessingPage();
                    // An empty processing page and the plain approval page both become
                    // "wf_approvalpage_bac".
                    if (WfUtils.isEmpty(processingpage) || processingpage.equals("wf_approvalpage")) {
                        processingpage = "wf_approvalpage_bac";
                    }

                    HashMap<String, Object> customParams = new HashMap<>();
                    customParams.put("taskId", taskId);
                    customParams.put("type", type);
                    customParams.put("billExist", Boolean.TRUE);
                    String startName = entity.getStartName().getLocaleValue();
                    String de = ResManager.loadKDString("的", "WorkflowTCDataPluginUtil_2", "bos-wf-formplugin", new Object[0]);
                    String entityName = entity.getEntityName().getLocaleValue();
                    String caption = entityName;
                    if (WfUtils.isNotEmptyString(startName)) {
                        // With starter S and entity name E, an en_US request gives "S <de> E" with
                        // spaces, and any other language gives "S<de>E". If the starter name is
                        // empty, the caption is just E.
                        if (Locale.US.toString().equals(RequestContext.get().getLang().toString())) {
                            caption = startName + " " + de + " " + entityName;
                        } else {
                            caption = startName + de + entityName;
                        }
                    }
                    customParams.put("pCaption", caption);
                    if (!"toHandle".equals(type)) {
                        customParams.put("onlyView", Boolean.TRUE);
                    }
                    // 下推处理页面改为只读的审批页面
                    if ("botp_convertop".equals(processingpage)) {
                        processingpage = "wf_approvalpage_bac";
                        customParams.put("onlyView", Boolean.TRUE);
                    }
                    // 传递配置页面传递的流程控制参数到审批页面
                    if (entity.getControl() != null) {
                        customParams.put("control", entity.getControl());
                    }
                    // 传递流程单据实体标识到审批页面
                    if (entity.getEntityNumber() != null) {
                        customParams.put("entityNumber", entity.getEntityNumber());
                    }
                    // Stores the new page id under this view's key, which is where
                    // getCurrentPageTab later finds the tab.
                    parameter.setPageId(getPageId(taskId, type, view));
                    parameter.getOpenStyle().setTargetKey(getTargetTab());
                    parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                    parameter.setCustomParams(customParams);
                    if (null != callBack) {
                        parameter.setCloseCallBack(callBack);
                    }
                    parameter.setFormId(processingpage);
                }
            }
        }
        return parameter;
    }

    public static void manualDraw(Long taskId, AbstractFormPlugin plugin,String closecallbackafterconvert) {
        IFormView formView = plugin.getView().getParentView();
        // The type "toHandle_button" keeps this bill tab's cache key separate from the approval
        // page of the same task.
        String formatType = String.format("%s%s","toHandle","_button");
        if(hasCurrentPageTab(taskId,formatType,plugin.getView())){
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPageId(getPageId(taskId,formatType,formView));
        billShowParameter.getOpenStyle().setTargetKey(getTargetTab());
        billShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        WorkflowService wfService =ServiceFactory.getService(WorkflowService.class);
        Map<String,Object> params = wfService.getTaskService().getTargetEntityInfoByTaskId(taskId);
        String targetEntityNumber = (String)params.get("entityNumber");
        if(WfUtils.isEmpty(targetEntityNumber)){
            // The error is stored on the parameter only so that it can be read back for the tip;
            // the form is never shown.
            billShowParameter.setCustomParam(ERROR_INFO, ResManager.loadKDString("计算当前单据为空，请检查配置。",
                    "WorkflowTCDataPluginUtil_5", "bos-wf-formplugin", new Object[0]));
            plugin.getView().showTipNotification((String) billShowParameter.getCustomParam(ERROR_INFO));
            return;
        }
        billShowParameter.setFormId(targetEntityNumber);
        billShowParameter.addCustPlugin("kd.bos.workflow.runtime.plugin.BillConvertControlPlugin");
        billShowParameter.setHasRight(true);
        // The map returned by the task service is changed in place and becomes the bill's custom
        // parameters, with the license flag and "taskid" added.
        params.put("isIgnoreLicense", Boolean.TRUE);
        params.put("taskid", taskId);
        billShowParameter.setCustomParams(params);
        billShowParameter.setCloseCallBack(new CloseCallBack(plugin, closecallbackafterconvert));
        formView.showForm(billShowParameter);
        plugin.getView().sendFormAction(formView);
    }

    public static void manualPush(List<Long> taskIds, String processingPage, AbstractFormPlugin plugin,
                                  String callbackKey) {
        try {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            // Builds one convert parameter for all the given tasks and passes it to the modal
            // dialog as JSON under "opparam".
            ConvertOpParameter opParameter = wfService.getTaskService().buildConvertOpParameter(taskIds);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(processingPage);
            showParameter.getCustomParams().put("opparam", SerializationUtils.toJsonString(opParameter));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("下推", "WorkflowTCDataPluginUtil_3",
                    "bos-form-business", new Object[0]));
            showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackKey));
            showParameter.setHasRight(true);
            showParameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
            plugin.getView().showForm(showParameter);
        } catch (WFEngineException e) {
            // Workflow engine errors are shown as a plain tip. Any other exception is shown as an
            // error message with its stack trace.
            plugin.getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            plugin.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("系统异常！", "WorkflowTCDataPluginUtil_4",
                            "bos-wf-formplugin", new Object[0]));
        }
    }

    private static String getPageIdKey(long taskId, String type,IFormView view) {
        // For type "toHandle" and task 100, the key is "toHandle100", then the request user id,
        // then the view's page id. Each of the last two parts is left out when its context or view
        // is null.
        String pageIdkey = type + taskId;
        if (null != RequestContext.get()) {
            pageIdkey += RequestContext.get().getUserId();
        }
        if(null!=view) {
            pageIdkey += view.getPageId();
        }
        return pageIdkey;
    }

    /**
     * 传阅记录
     */
    public static FormShowParameter getCirculateLogParameter(Long taskId) {
        // Opens the circulation log as a modal dialog and passes the task id under the lowercase
        // key "taskid".
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcirculationlog");
        para.setCustomParam("taskid", taskId);
        para.setCaption(ResManager.loadKDString("传阅记录", "WorkflowTCDataPluginUtil_6",
                "bos-wf-formplugin", new Object[0]));
        return para;
    }
}
