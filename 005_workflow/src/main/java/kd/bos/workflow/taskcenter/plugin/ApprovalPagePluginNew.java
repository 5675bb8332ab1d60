/*
 * Drives the PC approval page of a workflow task. afterCreateNewData reads a TaskHandleContext,
 * decides whether the task is view-only, and then fills either the decision-handling tab or the
 * coordination tab, the toolbar, and the record and feedback tabs, which load lazily. State shared
 * between requests is kept in the page cache as strings or JSON, such as the task id, the chosen
 * decision, the next-node rows under dataItems and per-decision participant overrides under
 * DECISIONPARTICIPANT. Decision values are strings joined by "_and_": segment 1 is read as the
 * audit number and segment 2 as the audit type. Buttons open modal forms whose results come back
 * through closedCallBack and confirmCallBack, keyed by action ids. Approval runs through click,
 * optional signing, beforeShowSubmitApprovalFunc, showSubmitApprovalFunc and doSubmit, and a
 * successful close may start the progress bar, whose onProgress reloads the page as view-only.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.YzjChat;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.engine.task.auditpoint.AuditPointType;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/*
 * 审批页面插件
 */
public class ApprovalPagePluginNew extends ApprovalPluginNew implements RowClickEventListener, TabSelectListener, ProgresssListener{

    private static final long serialVersionUID = 8414258301711270766L;

    /**
     * Key of the hint control shown by showSubmitApprovalFunc when the radio layout is active and
     * no decision is chosen; propertyChanged hides it again as soon as a radio in RADIOGROUPFIELD
     * changes.
     */
    private static final String SELECTDESIGNTIP = "selectdesigntip";

	private static final String APPROVAL_PAGE_PLUGIN_NEW_18 = "ApprovalPagePluginNew_18";

	/**
     * 工具栏
     */
    private static final String TOOLBARAP = "toolbarap";
    private static final String BTNWORKFLOW = "btnworkflow";
    private static final String BTNCIRCULATION = "btncirculation";
    
    private static final String BTNCIRCULATELOG = "circulatelog";
    
    private static final String BTNEXIT = "btnexit";
    /**
     * 单选按钮
     */
    private static final String RADIOGROUPFIELD_TASKDEAL = "radiogroupfield_taskdeal";
    /**
     * Item values of the task-deal radio group; propertyChanged switches on them to show the
     * approval panel (showTaskDeal with no context) or the transfer panel, and ignores any other
     * value.
     */
    private static final String RADIOGROUPFIELD_TASKDEAL_APPROVAL = "approval";
    private static final String RADIOGROUPFIELD_TASKDEAL_TRANSFER = "transfer";
    /*
     * Tab页面
     */
    protected static final String TABAP = "tabap";
    protected static final String TABAP_TASKDEAL = "tabap_taskdeal";
    protected static final String TABPAGEAP_APPROVALRECORD = "tabpageap_approvalrecord";
    protected static final String TABPAGEAP_FEEDBACK = "tabpageap_feedback";
    
    protected static final String DYNPARTICIPANTFLEXPANELAP="dynparticipantflexpanelap";
    
    protected static final String CHECKED="_checked";
    
    /*
     * 正在进行...、讨论组面板
     */
    private static final String FLEXPANELAP_CAMEPROGRESSPANEL = "cameprogresspanel";
    private static final String PROGRESSLABEL = "progresslabel";
    private static final String POSTDISCUSSIONSKEY = "postdiscussions";
    private static final String FLEXPANELAP_SUBSCRIBEPANEL = "subscribepanel";
    private static final String SUBSCRIBESIGN = "subscribe";
    
    /*
     * 处理界面
     */
    private static final String FLEXPANELAP_APPROVAL = "flexpanelap_approval";
    /**
     * 定义属性
     */
    public static final String COMBO_DECISION = "combo_decision";
    
    private static final String FLEXPANELAP_NEXTNODE = "flexpanelap_nextnode";
    private static final String LABELAP_NEXTNODE = "labelap_nextnode";
    protected static final String ENTRYENTITY_NEXTNODE = "entryentity_nextnode";
    public static final String PICTUREFIELD_NEXTNODE = "picturefield_nextnode";
    public static final String TEXTFIELD_NEXTNODE = "textfield_nextnode";
    
    private static final String IMAGEAP_QUESTION = "imageap_question";
    private static final String BTNSUBMIT_APPROVAL = "btnsubmit_approval";
    public static final String MSG_APPROVAL = "msg_approval";
    
    /**
     * Action id of the participant chooser opened by showChoosePage; closedCallBack routes it to
     * modifyPersonCallBack, which checks the same id again before reading the returned map.
     */
    private static final String MODIFYPERSON = "returnPersonCallBack";
    
    private static final String REJECTSTATUS = "rejectstatus";
    
    private static final String ALLINSTANCE = "all";
    
    private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";
    
    private static final String ERRORINFO = "errorinfo";

    private static final String NEXTNODETITLE = "nextnodetitle";
    
    private static final String SELECTNODES = "selectnodes";
    
    private static final String FORMATPERSONSENCE = "personsecne";
    
    private static final String SELECTEDUSER = "selecteduser";
    
    private static final String DEFAULTUSER = "defaultuser";
    
    protected static final String DECISIONPARTICIPANT ="decisionparticipant";
    
    private static final String NEXTNODEDATALIST = "nextNodeDataList";
    
    /*
     * 转交界面
     */
    protected static final String TASKTRANSFER = "tasktransfer";
    protected static final String ENTRYENTITY_TRANSFER = "entryentity_transfer";
    protected static final String FLEXPANELAP_TRANSFER = "flexpanelap_transfer";
    protected static final String PICTUREFIELD_TRANSFER = "picturefield_transfer";
    protected static final String TEXTFIELD_TRANSFERID = "textfield_transferid";
    protected static final String TEXTFIELD_TRANSFERNAME = "textfield_transfername";
    
    protected static final String IMAGEAP_SHOWTRANSFERPAGE = "imageap_showtransferpage";
    protected static final String MSG_TRANSFER = "msg_transfer";
    protected static final String SUBSCRIBE_TRANSFER = "subscribe_transfer";
    protected static final String BTNSUBMIT_TRANSFER = "btnsubmit_transfer";
    
    /**
     * Container whose metadata showTaskDeal replaces with the panel built by createDynamicPanel
     * when the configured design pattern is "radiopattern".
     */
    private static final String KEY_MYFIELDCONTAINER = "designflexpanel";
    /**
     * Group key shared by every generated radio and by the hidden group field, so the radios act
     * as one choice; its model value is the audit-number segment of the chosen decision.
     */
    private static final String RADIOGROUPFIELD = "designradiogroupfield";
    /**
     * Cache key holding the default decision chosen by showComboDecision; showTaskDeal reads it
     * once for the radio default and removes it right after, so a later rebuild cannot reuse a
     * stale default.
     */
    private static final String DEFAULTSELECTVALUE = "defaultSelectValue";	
    
    /*
     * 反馈界面
     */
    protected static final String ENTRYENTITY_FEEDBACK = "entryentity_feedback";
    protected static final String PICTUREFIELD_FEEDBACK = "picturefield_feedback";
    protected static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
    protected static final String TEXTFIELD_FEEDBACKNAME = "textfield_feedbackname";
    protected static final String TEXTFIELD_FEEDBACKTIME = "textfield_feedbacktime";
    protected static final String TEXTFIELD_FEEDBACKCONTENT = "textfield_feedbackcontent";
    protected static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
    protected static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
    
    protected static final String MSG_FEEDBACK = "msg_feedback";
    protected static final String BTNSUBMIT_FEEDBACK = "btnsubmit_feedback";
    protected static final String FLEXPANELAP_FEEDBACKNOMSG = "flexpanelap_feedbacknomsg";
    protected static final String FEEDBACK_CREATORID = "creatorid";
    
    /**
     * Cache key for the JSON of the first user picked in the transfer chooser;
     * setCloseTransferPageData writes it and showSubmitTransferFunc refuses to submit while it is
     * missing or empty.
     */
    private static final String SETCLOSETRANSFERPAGEDATAKEY = "setCloseTransferPageData";
    private static final String SELECTVALUE = "selectValue";
    
    /*
     * PC端展示流程正在进行
     */
	protected final Boolean ISPCSHOWVALUE = Boolean.TRUE;
	
	private static final String WF_APPROVALPAGEREJECT = "wf_approvalpagereject";
	
	/*
	 * 加签页面
	 */
	private static final String WF_TASKCIRCULATION = "wf_taskcirculation";
	
	private static final String WF_TASKCOORDINATE = "wf_taskcoordinate";
	
	//Callback
	
	private static final String SHOWMODIFYPAGE = "showModifyPage";
	
	/**
	 * Action ids given to CloseCallBack when the circulation, transfer-user and coordination forms
	 * are opened; closedCallBack matches them to pick the handler for the returned data.
	 */
	private static final String SHOWCIRCULATIONPAGE = "showCirculationPage";
	private static final String SHOWTRANSFERPAGE = "showTransferPage";
	private static final String SHOWCOORDINATEPAGE = "showCoordinate";
	
	/*
	 * 协办任务界面
	 */
	protected static final String TABAP_TASKCOORDINATE = "tabap_taskcoordinate";
	protected static final String ENTRYENTITY_TASKCOORDINATE = "entryent_taskcoordinate";
	protected static final String PICTUREFIELD_TASKCOORDINATE = "pic_taskcoordinate";
	protected static final String TEXTFIELD_COORDINATE = "textfield_coordinate";
	protected static final String MSG_TASKCOORDINATE = "msg_taskcoordinate";
	protected static final String ATTACHMENT_TASKCOORDINATE = "attachment_taskcoordinate";
	protected static final String BTNSUBMIT_TASKCOORDINATE = "btnsubmit_taskcoordinate";
	protected static final String CONTENT_COORDINATE="content_coordinate";
	
	/**
	 * Progress bar that showClosePageForView makes visible and starts; its progress events reach
	 * onProgress only if initialize found the control and registered this plugin as listener.
	 */
	protected static final String KEY_PROGRESSBAR = "progressbarap";
	   
	/**
	 * Cache key for the success text saved by showClosePageForView and shown by onProgress; when
	 * it is empty onProgress falls back to the default success text.
	 */
	private static final String SUCCESSMSG = "successMsg";
	
	/**
	 * Placeholder value put into combo_decision when no default decision exists; submission,
	 * propertyChanged and showTaskDeal treat it like an empty choice, and it never takes the
	 * "_and_" split path.
	 */
	private static final String COMBO_DECISION_ERROR_VALUE = "choosedesicionresult";
	
	private static final String APPROVALPAGEPLUGINNEW_38 = "ApprovalPagePluginNew_38";
    
    @Override
	public void preOpenForm(PreOpenFormEventArgs e) {
        // All pre-open work is delegated to the inherited setPreOpenForm with TRUE as its second
        // argument.
        super.setPreOpenForm(e, Boolean.TRUE);
	}
	
	@Override
	public void initialize() {
        // The page cache stores strings only, so the flag is written as "true" and has to be
        // parsed back by any reader.
        getPageCache().put("isPCShow", ISPCSHOWVALUE.toString());
		
		// Item clicks on the toolbar go to itemClick and clicks on the listed controls go to
		// click; a key handled in a switch of those methods but not registered here never reaches
		// it.
		addItemClickListeners(new String[] { TOOLBARAP});
		
		this.addClickListeners(new String[] { "btncoordinate", POSTDISCUSSIONSKEY ,"imageap_showchoosepage", "btn_recallmodify", BTNSUBMIT_APPROVAL,
				IMAGEAP_SHOWTRANSFERPAGE,BTNSUBMIT_TRANSFER,REJECTSTATUS, BTN_FEEDBACKRECALL,BTNSUBMIT_FEEDBACK,
				BTNSUBMIT_TASKCOORDINATE,TASKTRANSFER});
		/**
	     * 向Tab控件增加监听
	     */
		 Tab tab = (Tab)this.getControl(TABAP);
		 // Tab switches reach tabSelected, which loads the approval record and feedback pages the
		 // first time each tab is opened.
		 tab.addTabSelectListener(this);
		 
		 ProgressBar progressBar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
		 // The progress bar is optional in the layout; without it no listener is added and
		 // onProgress is never called, so the view-only reload path after a close does not run.
		 if(null != progressBar) {
			 progressBar.addProgressListener(this);
		 }
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		
		// Every step of page setup sits in one try block, so any failure, including the
		// missing-decision exception from setDecisionOptionIntoPageCache, is handed to
		// dealWithExceptionForInitial instead of leaving a half-built page.
		try{
			
			// 注入归档路由信息
			ArchiveFormService.create().injectArchiveRouteInfo(this.getView()); 

			// 获取任务处理上下文，加载审批页面所有需要的信息
	        TaskHandleContext context = this.getTaskHandleContext();
	        /*
             * 如果任务不存在，则退出，并给出任务不存在提示信息。
             */
			if(!context.getTaskExist()) {
				// Only the reason "taskNotExistReason_notExist" records a read time; every
				// missing-task case shows the reason text with callback id "callBack_withdraw",
				// which confirmCallBack turns into a forced window close, and the toolbar is
				// hidden so no action can start meanwhile.
				if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
                    // 如果任务确实不存在，那么记录已读时间（已阅页面）
					ApprovalPluginUtil.callRecordReadTime(context, getView().getFormShowParameter().getCustomParams());
				}
				String taskNotExistInfo = getTaskNotExistInfo(context.getTaskNotExistReason());
				this.getView().showMessage(taskNotExistInfo, MessageTypes.Default,new ConfirmCallBackListener("callBack_withdraw"));
				this.getView().setVisible(false, new String[] { TOOLBARAP });
				return;
			}
			
			// 获取任务对应的审批环节
            UserTask flowElement = context.getFlowElement();
            
            // A task with no flow element, or whose element type string is exactly "UserTask", is
            // forced into view-only mode, so the handling and coordination tabs stay hidden below.
            if(null == flowElement || "UserTask".equals(flowElement.getType())) {
                context.setOnlyView(true);
            }
            
            // 加载单据页
            loadBillPage(context);
            // 根据只读属性控不同Tab页面的显隐
            this.viewStateControl(context.getOnlyView());
            
            // 显示任务协办页签
            Boolean isTaskCoordinate = context.getTaskCoordinate();
            // Stored as a string so hideToolBarItems and showCoordinatePage can read it back with
            // Boolean.valueOf or Boolean.parseBoolean later in this or another request.
            this.getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());
            // Only editable tasks get decision options and a handling tab; the coordination tab
            // and the task-deal tab are made mutually exclusive by the two setVisible calls after
            // the branch.
            if (!context.getOnlyView()) {
            	setDecisionOptionIntoPageCache();
            	
            	Tab tab = (Tab) this.getView().getControl(TABAP);
            	// A coordination task loads its coordination rows and activates that tab; a normal
            	// task first fills the audit cache and then builds the decision panel, which reads
            	// that cache.
            	if(isTaskCoordinate) {
            		loadTaskCoordinateTab();
            		tab.activeTab(TABAP_TASKCOORDINATE);
            	} else {
            		// 设置页面缓存
                    setPageCacheForAudit(context);
                    // 只有活跃的任务才需要加载任务处理界面
                    loadTaskDealTab(context);
            	}
                // 处理不同tab页面的显隐
                this.getView().setVisible(isTaskCoordinate, new String[] { TABAP_TASKCOORDINATE });
                this.getView().setVisible(!isTaskCoordinate, new String[] { TABAP_TASKDEAL});
			}
            
            /// 根据权限动态加载按钮
            addToolBarItems(isTaskCoordinate, context);
            // The feedback tab follows the configuration switch alone, independent of the
            // view-only state.
            this.getView().setVisible(WfConfigurationUtil.getShowTabFeedback(),new String[] { TABPAGEAP_FEEDBACK});
			
			// Runs after addToolBarItems on purpose: addToolBarItems may make the coordination
			// buttons visible, and this pass must be able to hide them again for archived or
			// manually suspended tasks.
			hideToolBarItems(context);
			
			// 记录已阅时间（待办）
			ApprovalPluginUtil.callRecordReadTime(context, this.getView().getFormShowParameter().getCustomParams());
			// The window caption is changed only when the page was opened by URL and a non-empty
			// caption exists.
			if (Boolean.parseBoolean(this.getPageCache().get("isShowByURL"))) {
				ILocaleString caption = getCaptain(Boolean.TRUE, context);
				if (null != caption && !WfUtils.isEmpty(caption.getLocaleValue())) {
					this.getView().executeClientCommand("setCaption", new Object[] { caption.getLocaleValue() });
				}
			}
			
		}catch(Exception e) {
			super.dealWithExceptionForInitial(e);
        }
	}
	
	/* 创建审批决策单选按钮面板
	 *  @param items 审批决策列表
	 * 	@return div控件的headPanelAp
	 */
	private FlexPanelAp createDynamicPanel(List<Map<String, Object>>items) {
		// Builds one RadioField per decision map, all in the group RADIOGROUPFIELD, plus a hidden
		// group field appended last; firRadioId only records the first radio id.
		String firRadioId="";
		FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(DYNPARTICIPANTFLEXPANELAP);
        for (Map<String, Object> map : items) {
        	// 每个按钮的键值
		    String radioValue = (String) map.get("approvaldecisionvalue");
		    // Each decision value must have at least two "_and_" segments; for
		    // "d_and_n1_and_approve" the radio id, key and item value all become "n1", which is
		    // what the group reports as its value.
		    String[] radioIdArr = radioValue.split("_and_");
		    String radioId=radioIdArr[1];
		    if(StringUtils.isBlank(firRadioId)) {
		    	firRadioId = radioId;
		    }
		    String radioName = (String) map.get("approvaldecisiontext");		    
		    FieldAp fieldAp = new FieldAp();
	        fieldAp.setId(radioId);
	        fieldAp.setKey(radioId);
	        // 每个按钮间隔
	        Margin margin = new Margin();
	        margin.setRight("14px");
	        margin.setBottom("-5px");
	        Style style = new Style();
	        style.setMargin(margin);
	        fieldAp.setStyle(style);
	        fieldAp.setWidth(new LocaleString("75px"));
	        fieldAp.setName(new LocaleString(radioName));
	        // Makes a radio change post to the server at once, so propertyChanged can copy the
	        // choice into combo_decision before the user submits.
	        fieldAp.setFireUpdEvt(true);
	        RadioField radiofield = new RadioField();
	        radiofield.setId(radioId);
	        radiofield.setKey(radioId);
	        radiofield.setName(new LocaleString(radioName));
	        // The item value equals the radio id, so selecting this radio sets RADIOGROUPFIELD to
	        // the audit-number segment, the value propertyChanged compares against.
	        radiofield.setItems(radioId);
	        radiofield.setGroup(RADIOGROUPFIELD);
	        fieldAp.setField(radiofield);
	        headPanelAp.getItems().add(fieldAp);
		}
        
        /*
         *   radiogroup不渲染到页面。多个按钮才会起作用
         */
        FieldAp radioGroupAp = new FieldAp();
        radioGroupAp.setKey(RADIOGROUPFIELD);
        // The group field carries no items of its own; it only binds the separate radios under one
        // key so that at most one of them is selected.
        radioGroupAp.setFieldStyle(1);
        RadioGroupField rf = new RadioGroupField();
        rf.setKey(RADIOGROUPFIELD);
        radioGroupAp.setField(rf);
        headPanelAp.getItems().add(radioGroupAp);
        
        return headPanelAp;
	}
	
	/* 根据页面的只读状态控制不同Tab页页展示/不展示
	 *  @param onlyView
	 * 	@return void
	 */
	public void viewStateControl(Boolean onlyView) {

		/*
		 *如果是只读任务，展示任务审批记录Tab页面，隐藏任务处理Tab页面
		 */
		if (onlyView) {
			// Nothing happens when onlyView is false, so calling this on an editable task leaves
			// the tabs as they are.
			showHideTaskDeal();
			this.getView().setVisible(Boolean.FALSE, new String[]{TABAP_TASKCOORDINATE});
		}
	}
	
	public boolean isViewState() {
		// A missing onlyView entry parses as false; the tab hiding of viewStateControl is applied
		// as a side effect before the flag is returned.
		boolean viewState = Boolean.parseBoolean(getPageCache().get("onlyView"));
		viewStateControl(viewState);
		return viewState;
	}
	
	protected void showHideTaskDeal() {
		// 隐藏任务处理界面
		this.getView().setVisible(Boolean.FALSE, new String[]{TABAP_TASKDEAL});
		// 仅仅查看时，激活审批记录界面
		Tab tab = (Tab) this.getView().getControl(TABAP);
		// With the handling tab hidden the approval record tab is activated so the page never
		// rests on an invisible tab.
		tab.activeTab(TABPAGEAP_APPROVALRECORD);
		
	}
	
	private void loadTaskCoordinateTab() {
		// Loads the current user's "coordinate" identity links for the cached task id;
		// Long.parseLong throws if taskid is missing from the cache.
		List<IdentityLinkEntity> identityLinkEntities = this.getTaskService().getIdentityLinkEntitiesByTaskIdUserIdType(
				Long.valueOf(Long.parseLong(this.getPageCache().get("taskid"))), Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), "coordinate");
		setEntryEntityForTaskCoordinate(identityLinkEntities);
	}
	
	private void addToolBarItems(Boolean isTaskCoordinate, TaskHandleContext context) {
		
		// 加载toolbarap
        boolean onlyView = context.getOnlyView();
        // Both flags start as the opposite of onlyView, so a view-only task shows neither button.
        // For an editable task: cache flag btncoordinate true and not a coordination task shows
        // only "btncoordinate"; a coordination task where transfer is allowed and the user is a
        // coordinate participant shows only "btnco_transfer"; anything else hides both.
        boolean isShowCoordinate = !onlyView;
        boolean isShowCoordinateTransfer = !onlyView;
        if(!onlyView) {
        	if(Boolean.parseBoolean(this.getPageCache().get("btncoordinate")) && !isTaskCoordinate) {
            	// 在审批页面，显示发起协办
            	isShowCoordinate = true;
            	isShowCoordinateTransfer = false;
            } else if(isTaskCoordinate && ApprovalPluginUtil.isAllowTransfer(context.getFlowElement(),context.getTask()) 
            		&& CoordinateRecordUtil.isParticipant(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")) {
            	// 在协办页面，转交处理人
            	isShowCoordinate = false;
            	isShowCoordinateTransfer = true;
            } else {
            	isShowCoordinate = false;
            	isShowCoordinateTransfer = false;
            }
        }
        
        this.getView().setVisible(isShowCoordinate, new String[] { "btncoordinate"});
        this.getView().setVisible(isShowCoordinateTransfer, new String[] { "btnco_transfer"});
        
        boolean isAddItems =  true;
		
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// 如果是刷新页面，需要重新刷新Tab页面
		if(null != parameter) {
			Object loadAgain = parameter.getCustomParam("loadAgain");
			
			// An empty loadAgain means a first load; onProgress sets it to "true" before
			// recreating the data, and then the extension and exit buttons are not added again.
			isAddItems = WfUtils.isEmptyString(loadAgain) ? true : !Boolean.parseBoolean((String)loadAgain);
		}
		
		if(isAddItems) {
		
			ArrayList toolbars = new ArrayList<>();
        
			// 加载扩展按钮
			addExtendBtns(toolbars);
        	// 退出
			OpenStyle openStyle = this.getView().getFormShowParameter().getOpenStyle();
			// The exit button is added only when the form was opened as a new tab page targeting
			// "_submaintab_".
			if(null != openStyle && ShowType.NewTabPage == openStyle.getShowType() && "_submaintab_".equals(openStyle.getTargetKey())) {
			    addExitBtn(toolbars);
			}
			Toolbar toolbar = (Toolbar) this.getControl(TOOLBARAP);
			toolbar.addControls(toolbars);
		} else {
			// 重新加载时，移除缓存的Key，以便重新加载对应的Tab页面
			getPageCache().remove(TABPAGEAP_APPROVALRECORD);
			getPageCache().remove(TABPAGEAP_FEEDBACK);
		}
	}

	/**
	 * 隐藏一些Tool按钮
	 */
	private void hideToolBarItems(TaskHandleContext context) {
		/*
		 * 是否显示[加签]按钮
		 */
		boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(this.getView());
		// Circulation stays visible only outside the archive view and when ApprovalPluginUtil
		// allows circulation for this element and task.
		if(isArchiveDB || !ApprovalPluginUtil.isAllowCirculate(context.getFlowElement(),context.getTask())) {
			this.getView().setVisible(Boolean.FALSE, new String[]{BTNCIRCULATION});
		}

		// Transfer is hidden in archive view or when the cached btntransfer flag is not "true";
		// otherwise it is shown only for a task that is neither a coordination task nor view-only.
		Boolean tasktransferExist = Boolean.parseBoolean(getPageCache().get("btntransfer"));
		if(isArchiveDB || !tasktransferExist) {
			this.getView().setVisible(Boolean.FALSE, new String[]{TASKTRANSFER});
		} else {
			// 如果是协办任务或者是仅仅查看，则隐藏转交按钮
			Boolean isHelpTask = Boolean.valueOf(this.getPageCache().get("is_taskcoordinate"));
			Boolean viewState = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
			if(!isHelpTask && !viewState) {
				this.getView().setVisible(Boolean.TRUE, new String[]{TASKTRANSFER});
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[]{TASKTRANSFER});
			}
		}
		/*
		 * 归档或暂停流转状态下，移除发起协办、转交按钮
		 */
		if (isArchiveDB || isManualSuspend()){
			this.getView().setVisible(Boolean.FALSE, new String[]{"btncoordinate", "btnco_transfer", TASKTRANSFER});
		}
	}

	/**
	 * 展示退出按钮
	 */
	private void addExitBtn(ArrayList toolbars) {
		BarItemAp itemAp = null;
		// Id and key are both BTNEXIT, so the click reaches the BTNEXIT case of itemClick.
		itemAp = getBarItemAp(ResManager.loadKDString("退出", "ApprovalPagePluginNew_10", "bos-wf-formplugin"), BTNEXIT,BTNEXIT);
		toolbars.add(itemAp.createControl());
	}

    /**
     * 添加扩展按钮
     *
     * @param toolbars
     */
    private void addExtendBtns(ArrayList toolbars) {
        // Extension buttons are added only for an AuditTask element; buttons with display type
        // "mobile" are skipped, and each other one uses its number as id and key, so itemClick
        // passes it to showExtenBtns through the default case.
        FlowElement flowElement = this.getAuditTaskElements();
        if (AuditTask.class.isInstance(flowElement)) {
            List<ExtendBtn> extendBtns = super.getExtendBtns();
            if (null != extendBtns && 0 != extendBtns.size()) {
                BarItemAp itemAp = null;
                for (ExtendBtn extendBtn : extendBtns) {
                    // 仅在移动端显示的按钮不加到PC端工具栏
                    if ("mobile".equals(extendBtn.getDisplayType())) {
                        continue;
                    }
                    itemAp = getBarItemAp(extendBtn.getBtnName(), extendBtn.getBtnNumber(), extendBtn.getBtnNumber());
                    toolbars.add(itemAp.createControl());
                }
            }
        }
    }

	private BarItemAp getBarItemAp(String btnName, String btnId,String btnKey) {
		BarItemAp itemAp = new BarItemAp();
		itemAp.setName(new LocaleString(btnName));
		itemAp.setId(btnId);
		itemAp.setKey(btnKey);
		itemAp.setButtonStyle(1);
		itemAp.setRadius("0");
		return itemAp;
	}
	
	private void loadTaskDealTab(TaskHandleContext context) {
		// Kept as a separate step so the task-deal tab always goes through showTaskDeal with a
		// non-null context, which is the path that fills the decision controls.
		showTaskDeal(context);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Every item except the exit button first requires the current user to be enabled, so a
		// disabled user can still leave the page.
		String id = evt.getItemKey();
		if (!id.equals("btnexit")) {
			boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
			if (!userEnable) {
				this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
				return;
			}
		}
		// These two keys are ignored here and return before any check.
		if("btnaddsign".equals(id)||"btnhandle".equals(id)){
			return;
		}
		
		// 检测按钮操作
		if("btncoordinate".equals(id) || "btnco_transfer".equals(id)|| TASKTRANSFER.equals(id)) {
			// Coordination and transfer buttons need participant rights on the task; with TRUE as
			// its flag, canDoOperation shows its own prompt before returning false.
			if(!super.canDoOperation("wf_participant", true)) {
				return;// 不能执行此操作时canDoOperation已进行提示
			}
		}
		
		switch (id) {
        case "btncoordinate":
        case "btnco_transfer":
        	showCoordinatePage();
			break;
		case BTNWORKFLOW:
			showViewFlowchart();
			break;
		case TASKTRANSFER:
		    showTaskTransfer();
		    break;
		case BTNCIRCULATION:
			showCirculationPage();
			break;
		case BTNCIRCULATELOG:
			this.showCirculateLog();
			break;
		case BTNEXIT:
			showClosePageNormal(null);
			break;
		default:
			// Any unmatched key is treated as an extension button number.
			super.showExtenBtns(id);
			break;
		}
	}

	/**
	 * 显示流程协办界面
	 */
	private void showCoordinatePage() {

		// showCoordinatePage checks that the task still exists in wf_task and is not suspended,
		// then opens wf_taskcoordinate modally with the task id as a Long and the coordination
		// flag as a string; the result comes back as SHOWCOORDINATEPAGE.
		String taskId = this.getPageCache().get("taskid");
		boolean exists = WfUtils.exist("wf_task", taskId);
		if (!exists){
			this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", APPROVAL_PAGE_PLUGIN_NEW_18, "bos-wf-formplugin"));
			return;
		}
		// A suspended task cannot start coordination or be transferred, so the error names both
		// operations with the configured names.
		if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
			// 任务状态为挂起状态时，不能进行协办/转交操作，需要抛出异常提示
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%1$s或%2$s%3$s，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_26", "bos-wf-formplugin"),
					WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName(),
					WfConfigurationUtil.getTransferName()));
			return;
		}
		Map<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("taskid", Long.parseLong(this.getPageCache().get("taskid")));
		customParams.put("is_taskcoordinate", this.getPageCache().get("is_taskcoordinate"));
		FormShowParameter para = new FormShowParameter();
		
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setFormId(WF_TASKCOORDINATE);
		// The caption combines the coordination and transfer names on a coordination task, and
		// uses the coordination name alone otherwise.
		if(Boolean.parseBoolean(this.getPageCache().get("is_taskcoordinate"))) {
			para.setCaption(String.format(ResManager.loadKDString("%1$s任务%2$s", "ApprovalPagePluginNew_23", "bos-wf-formplugin"),
					WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getTransferName()));
		} else {
			para.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()));
		}
		
		para.setCustomParams(customParams);
		para.setCloseCallBack(new CloseCallBack(this, SHOWCOORDINATEPAGE));
		showForm(para);
	}

	private void showViewFlowchart(){
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Only the combination of fromyzj "true" and device "pc" opens wf_viewflowchart directly,
		// with the process instance id looked up by business key and passed as a client parameter.
		String fromYzj = (String) parameter.getCustomParam("fromyzj");
		String device = (String) parameter.getCustomParam("device");
		String businessKey = this.getPageCache().get("businesskey");
		if ("true".equalsIgnoreCase(fromYzj) && "pc".equalsIgnoreCase(device)) {
			FormShowParameter flowchartParameter = new FormShowParameter();
			Long procInstId = this.getRuntimeService().getProcInstIdByBusKey(businessKey);

			flowchartParameter.setClientParam("procInstId", String.valueOf(procInstId));

			flowchartParameter.setFormId("wf_viewflowchart");
			flowchartParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(flowchartParameter);
		} else {
			// On every other path the cached process instance id is put into the form's custom
			// parameters before the helper opens the chart for this page and business key.
			this.getView().getFormShowParameter().setCustomParam("procInstId",this.getPageCache().get("processInstanceId"));
			WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getPageCache().get("businesskey"));
		}
	}

	/**
	 * 任务转交
	 */
    // 显示任务转交页面
    protected void showTaskTransfer() {
        // The transfer form takes a list of task ids; here it holds only the current task, and the
        // result is handled by taskTransferCallback through the action id "tasktransfercallback".
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(Long.parseLong(this.getPageCache().get("taskid")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_transfertohandletask");
        parameter.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin"), WfConfigurationUtil.getTransferName()));
        parameter.setCustomParam("taskIds", taskIds);
        parameter.setCloseCallBack(new CloseCallBack(this, "tasktransfercallback"));
        this.getView().showForm(parameter);
    }
    
	/**
	 * 显示加签页面
	 */
	private void showCirculationPage() {
		// The task id is passed as a Long; when the circulation form returns data, closedCallBack
		// reads it as the count of contacts shown in the success message.
		HashMap<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("taskid", Long.parseLong(this.getPageCache().get("taskid")));
		
		FormShowParameter para = new FormShowParameter();
		
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setFormId(WF_TASKCIRCULATION);
		para.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin"), WfConfigurationUtil.getCirculationName()));
		para.setCustomParams(customParams);
		para.setCloseCallBack(new CloseCallBack(this, SHOWCIRCULATIONPAGE));
		showForm(para);
	}
	
	/**
	  * 显示处理任务界面
	  * @param context
	  */
	private void showTaskDeal(TaskHandleContext context) {
		
		//显示审批页面，隐藏其他页面
		setPanelVisible(FLEXPANELAP_APPROVAL, new String[]{FLEXPANELAP_TRANSFER});
		// 不等于空说明是释放任务重新加载的
		if(null != context) {
			// The default decision is cached so the radio layout further down can preselect the
			// same choice.
			String selectValue=showComboDecision(context);
			this.getPageCache().put(DEFAULTSELECTVALUE, selectValue);
			// 如果任务存在且为激活状态, 显示正在进行...、订阅讨论等信息
			if(!WfUtils.isEmptyString(selectValue)&&!COMBO_DECISION_ERROR_VALUE.equals(selectValue)){
				this.getView().setVisible(true, new String[]{FLEXPANELAP_NEXTNODE});
				showNextNodePanel(selectValue, context);
			}else{
				this.getView().setVisible(false, new String[]{FLEXPANELAP_NEXTNODE});
			}
			showYunzhijiaPage(Boolean.TRUE, new HashMap<String, Object>(), FLEXPANELAP_CAMEPROGRESSPANEL,
					FLEXPANELAP_SUBSCRIBEPANEL, PROGRESSLABEL);
			// The discussion button is visible only when the configuration check enables the chat
			// service.
			this.getView().setVisible(WfConfigurationUtil.isYunzhijiaEnable(),new String[] { POSTDISCUSSIONSKEY });
			// 展示流程附件
			initProcessAttachment();
			// 展示审批要点
			setEntryEntityForAuditPoint();
			
			// 设置默认“驳回到”值:驳回到（当前节点/结束界面），默认带出上一步处理人
			if(!WfUtils.isEmpty(selectValue)) {
				// Reject-to defaults need at least three segments with a non-empty type; for
				// "d_and_n1_and_reject" the type is "reject" and the node id comes from
				// textfield_nextnodevalue.
				String[] selectSplit = selectValue.split("_and_");
				if(selectSplit.length>=3 && !WfUtils.isEmpty(selectSplit[2])) {
					String auditType = selectSplit[2];
					String nextNodeId = getNextNodeId();
					showRejectBackToNode(auditType,nextNodeId);
				}
			}
			// An empty designpattern setting counts as "selectpattern", which shows the combo box;
			// "radiopattern" hides the combo and builds radios; any other value leaves visibility
			// unchanged.
			String designPattern = WfConfigurationUtil.getConfigValue("designpattern");
			if(WfUtils.isEmpty(designPattern)){
				designPattern = "selectpattern";
			}
			if("selectpattern".equals(designPattern)){
				this.getView().setVisible(Boolean.FALSE, new String[]{"designlabelap","labelap6", SELECTDESIGNTIP,"designflexpanel"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"combo_decision"});
			}else if("radiopattern".equals(designPattern)){
				this.getView().setVisible(Boolean.TRUE, new String[]{"designlabelap","labelap6","designflexpanel"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"combo_decision"});
				// Radios are built only when decisionsInfoMap is cached, and the client metadata
				// of the container is replaced by the newly created panel.
				if(StringUtils.isNotBlank(getPageCache().get("decisionsInfoMap"))){
					Map<String,Object> decisionsInfoMap = SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
					List<Map<String, Object>> items = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
					FlexPanelAp headPanelAp = createDynamicPanel(items);
		            // 动态更新前台元数据
		            this.getView().updateControlMetadata(KEY_MYFIELDCONTAINER, headPanelAp.createControl());
		            String defaultSelectValue = this.getPageCache().get(DEFAULTSELECTVALUE);
		            this.getPageCache().remove(DEFAULTSELECTVALUE);
		            if(!COMBO_DECISION_ERROR_VALUE.equals(defaultSelectValue)){
		            	// The default is split on single "_", so "d_and_n1_and_approve" gives [d,
		            	// and, n1, and, approve] and index 2 is "n1", the radio value, as long as
		            	// segment 0 itself holds no underscore.
		            	String[] selectValueArr = defaultSelectValue.split("_");
		            	this.getModel().setValue(RADIOGROUPFIELD, selectValueArr[2]);
		            }
				}
			}
			
			// Extension plugins run last, after every panel on the handling tab has been filled.
			initApproveExtraPlugins();
		}
	}
	
	/**
	 * 初始化审批面板扩展插件
	 */
	protected void initApproveExtraPlugins() {
		// The event carries the inherited context field, not a method argument, together with the
		// view and the audit task element; FormViewPluginProxy delivers it to the registered
		// plugins.
		AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(this.getView(),
				"keyForAfterCreatNewData",
				"afterCreatNewDataForApprovalCustomEvent", null,
				context,null,getAuditTaskElements());
		
		FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
	}
	
	/**
     * 控制面板显隐
     * 
     * @param showPanel
     * @param hidePanels
     */
	private void setPanelVisible(String showPanel, String[] hidePanels) {
		
		// The panel to show is made visible first; a null or empty hide list returns right after
		// that.
		this.getView().setVisible(Boolean.TRUE, new String[] { showPanel });
		if(null == hidePanels || 0 == hidePanels.length) {
		    return;
		}
		
		for(String panel : hidePanels) {
			this.getView().setVisible(Boolean.FALSE, new String[] { panel });
		}
	}
	
	/*
	 *如果多选了，默认值取按钮排序中的第一个
	 *向下拉列表中添加选项，格式为按钮名称
	 */
	private String showComboDecision(TaskHandleContext context) {

		// The cached SELECTVALUE wins; otherwise the first decision whose approvaldecisionselect
		// is true becomes the default. Example: items A (false), B (true), C (true) give B. With
		// no default, the placeholder item is inserted at index 0 and selected. Requires
		// decisionsInfoMap in the cache.
		List<ComboItem> comboItems = new ArrayList<>();
		ComboItem comboItem = null;

		LocaleString localeString = null;

		String comboValue = null;
		String comboText = null;
		
		String selectValue = this.getPageCache().get(SELECTVALUE);
		Map<String,Object> decisionsInfoMap = SerializationUtils.fromJsonString(this.getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String,Object>> items = (List<Map<String,Object>>)decisionsInfoMap.get("decisionList");
		if (null != items && 0 != items.size()) {
			
			for (Map<String,Object> map : items) {
				// 每个按钮的键值
				comboValue = (String) map.get("approvaldecisionvalue");
				comboItem = new ComboItem();
				// 每个按钮的名称
				comboText = (String) map.get("approvaldecisiontext");
			
				localeString = new LocaleString();
				localeString.setLocaleValue(comboText);
				
				comboItem.setCaption(localeString);
				comboItem.setValue(comboValue);
				comboItems.add(comboItem);
				
				// 默认值选择按钮排序中的第一个,如果本地参数中没有设置默认值时
				if (WfUtils.isEmpty(selectValue)) {
					// approvaldecisionselect is read with toString, so every decision map must
					// carry that key.
					if(Boolean.parseBoolean(map.get("approvaldecisionselect").toString())) {
						selectValue = comboValue;
					}
				}
			}
		} 
		
		// With no default, the placeholder value is both inserted and returned, so callers see the
		// placeholder rather than null.
		if(WfUtils.isEmpty(selectValue)) {
			// 如果没有获取到默认值时
			comboItem = new ComboItem();
			
			selectValue = COMBO_DECISION_ERROR_VALUE;
			localeString = new LocaleString();
			localeString.setLocaleValue(ResManager.loadKDString("请选择审批决策", "ApprovalPagePluginNew_7", "bos-wf-formplugin"));
			comboItem.setCaption(localeString);
			comboItem.setValue(selectValue);
			comboItems.add(0, comboItem);
		} 

		ComboEdit operation = (ComboEdit) this.getControl(COMBO_DECISION);
		operation.setComboItems(comboItems);
		this.getView().getModel().setValue(COMBO_DECISION, selectValue);

		return selectValue;
	}
	
	/**
	 * 选择下拉值后联动的操作
	 * @param selectValue ComboDecision控件的value值
	 * @param context
	 */
	private void showNextNodePanel(String selectValue, TaskHandleContext context) {

		// Segments 1 and 2 are read as audit number and audit type, and the literal "null" becomes
		// a Java null; "d_and_null_and_terminate" gives number null and type "terminate".
		String auditNumber = selectValue.split("_and_")[1].equals("null") ? null
				: selectValue.split("_and_")[1];
		String auditType = selectValue.split("_and_")[2].equals("null") ? null
				: selectValue.split("_and_")[2];
		
		/*
		 *选择终止不显示“下一步节点处理人” ->隐藏整个flexpanelap_nextnode
		 * 选择其他值，显示“下一步节点处理人” ->显示整个flexpanelap_nextnode
		 */
		if ("terminate".equals(auditType)) {
			// Terminate has no following handlers, so the whole next-node panel is hidden and no
			// next-node data is loaded.
			this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAP_NEXTNODE });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELAP_NEXTNODE });
			
			showNextNodeData(auditNumber, auditType, context);
		}
		
		// auditNumber is later read by setDataItems to find the "<auditNumber>pcMode" entry, and
		// SELECTVALUE is reused as the default by showComboDecision.
		Map<String, String> cacheMap = new HashMap<>();
		cacheMap.put("auditNumber", auditNumber);
		cacheMap.put(SELECTVALUE, selectValue);
		this.getPageCache().put(cacheMap);
		
	}

	/**
	 * 
	 * 构造下一个节点数据
	 * @param auditNumber
	 * @param auditType
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	private void showNextNodeData(String auditNumber, String auditType, TaskHandleContext context) {
		/*
		 * 刷新下一节点部分的头部标题，并加载下一节点处理人
		 */
		try{
			// The title is set before the rows are filled; only WFMessageServiceException is shown
			// to the user, any other exception ends this step silently and leaves the previous
			// rows.
			super.setNextNodeTitle(auditType, LABELAP_NEXTNODE,
					Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask")));
			
			Map<String, Object> nextUserTaskNodeMap = getNextNodeData(auditNumber, auditType, context);
				
			// 赋值给entryentity_nextnode个子标题、下一节点处理人
			List<Map<String, Object>> nextNodeMapList = showNextNodeEntryEntity(nextUserTaskNodeMap, auditType, auditNumber, context);
				
			// 赋值给entryentity_nextnode
			setEntryEntityForNextnode(nextNodeMapList, false);
		}catch(Exception e){
			if(e instanceof WFMessageServiceException){
				this.getView().showErrorNotification(((WFMessageServiceException)e).getMessage());
			}
		}
		
	}

	/**
	 * @param nextUserTaskNodeMap
	 * @param auditType
	 * @param auditNumber
	 * @param context
	 * @return
	 */
	private List<Map<String, Object>> showNextNodeEntryEntity(Map<String, Object> nextUserTaskNodeMap, String auditType, String auditNumber, TaskHandleContext context) {
		//获取节点的处理人以及待办类型（以列表方式展示的）
		Map<String, Object> getNextNodeMap = getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber, context);
		// Only the nextNodeMapList entry of the collected node data is used for the rows.
		return (List<Map<String, Object>>)getNextNodeMap.get("nextNodeMapList");
	}

	/**
	 * 显示转交面板
	 */
	public void showTransferPanel() {
		// Shows the transfer panel and hides the approval panel, the reverse of showTaskDeal.
		setPanelVisible(FLEXPANELAP_TRANSFER, new String[]{FLEXPANELAP_APPROVAL});
	}
	
	@Override
	public void click(EventObject evt) {
		// Every click needs an enabled user; the two feedback buttons skip the participant check,
		// so feedback still works for users who no longer handle the task.
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
			return;
		}
		String key = ((Control) evt.getSource()).getKey();
		// 检测按钮操作，反馈相关按钮不检测
		if(!BTN_FEEDBACKRECALL.equals(key) && !BTNSUBMIT_FEEDBACK.equals(key)
				&& !super.canDoOperation("wf_participant", true)) {
			return; // 不能执行此操作时canDoOperation已进行提示
		}
		
		switch (key) {
		// 选择提交类型
		case "imageap_showchoosepage":
		case REJECTSTATUS:
			showChoosePage();
			break;
		// 撤回修改的处理人
		case "btn_recallmodify":
		    showChangePersonRecall();
			break;
		// 提交并退出 - 审批数据
		case BTNSUBMIT_APPROVAL:
		    //检测文档是否加载完毕
		    String loadingEnd = this.getPageCache().get("billLoadingEnded");
		    if(loadingEnd==null){
		        this.getView().showTipNotification(ResManager.loadKDString("当前页面未加载结束，请稍后提交。","ApprovalPagePluginNew_22", "bos-wf-formplugin"),Integer.valueOf(3000));
		        return;
		    }
		    // When doSignOperate returns true none of the checks below run here; the signing
		    // result arrives in signCallback, which calls doSubmit directly.
		    if(!ApprovalPluginUtil.doSignOperate(this.getAuditTaskElements(),this.getView(),
		            this.getPageCache().get("entitynumber"),this.getPageCache().get("businesskey"))) {
		        beforeShowSubmitApprovalFunc();
		    }
			break;
		// 选择转交人弹出转交界面
		case IMAGEAP_SHOWTRANSFERPAGE:
			showTransferPage();
			break;
			
		// 提交并退出 - 转交数据
		case BTNSUBMIT_TRANSFER:
			showSubmitTransferFunc();
			break;
			
		// 反馈回收（删除）反馈意见，重新加载反馈列表
		case BTN_FEEDBACKRECALL:
			showFeedbackRecallFunc();
			break;
			
		// 提交反馈信息
		case BTNSUBMIT_FEEDBACK:
			showSubmitFeedbackFunc();
			break;
		// 发表讨论
		case POSTDISCUSSIONSKEY:
		    postDiscussions();
			break;
			
		// 提交协办任务
		case BTNSUBMIT_TASKCOORDINATE:
			showSubmitTaskCoordinate();
			break;
        default:
            break;
		}
	}

	/*
	 * 签名成功后提交审批
	 */
	@Override
	public void signCallback(SignCallbackEvent evt) {
	    
		// Only a successful signature submits; signSucess is cached as "true" first.
		boolean signSucess = ApprovalPluginUtil.isSignCallBackSucess(evt,this.getView());
		if(signSucess) {
		    this.getPageCache().put("signSucess", "true");
			doSubmit();
		}
		
	}
	
	//提交审批操作
	private void beforeShowSubmitApprovalFunc() {
		
        // Checks run in order: a reject inside a fork that judgeForkTaskCanReject blocks, a
        // suspended task, a user who is no longer a participant, and open coordination work; the
        // first failure stops submission.
        String decisionStr = (String)this.getModel().getValue(COMBO_DECISION);
        // A decision ending in "_reject", such as "d_and_n1_and_reject", triggers the fork check
        // only when a process instance id is cached.
        if(WfUtils.isNotEmpty(decisionStr)&&decisionStr.endsWith("_reject")){
            Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
            if (WfUtils.isNotEmpty(processInstanceId)) {
                String taskdefinitionkey = this.getPageCache().get("taskdefinitionkey");
                boolean removeReject = this.getTaskService().judgeForkTaskCanReject(processInstanceId, taskdefinitionkey);
                if (removeReject) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回！",
                            "ApprovalPagePluginNew_22", "bos-wf-formplugin"), Integer.valueOf(3000));
                    return;
                }
            }
        }
        
		// 检测当前任务是否已经被管理员挂起，是则不能提交，需要抛出异常提示
		String taskId = this.getPageCache().get("taskid");
		if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
			// 任务状态为挂起状态时，不能进行审批操作，需要抛出异常提示
			this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_25", "bos-wf-formplugin"));
			return;
		}
		// Participant status is read fresh, so a task reassigned while the page was open is
		// refused here.
		boolean isParticipant = CoordinateRecordUtil.isParticipant(Long.valueOf(Long.parseLong(taskId)),
				RequestContext.get().getUserId(), "participant");
		if(!isParticipant) {
			this.getView().showErrorNotification(ResManager.loadKDString("您已经不是任务的处理人，不能提交。", "ApprovalPagePluginNew_21", "bos-wf-formplugin"));
			return;
		}
		// 有未处理的协办任务需提示
		boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
		// Open coordination work asks for confirmation; confirmCallBack calls
		// showSubmitApprovalFunc when the answer with id "callBack_isContainUndoCoordinate" is OK
		// or Yes.
		if(isExistUndoCoordinateRecord) {
			this.getView().showConfirm(String.format(ResManager.loadKDString("该任务包含未处理的%s任务，是否继续提交？", "ApprovalPagePluginNew_19", "bos-wf-formplugin"),
					WfConfigurationUtil.getCoordinateName())
					, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBack_isContainUndoCoordinate"));
		} else {
			// 提交审批数据
			showSubmitApprovalFunc();
		}
	}
	/**
	* 发表讨论
	*/
	private void postDiscussions() {
	
	    // The chat control gets the business key and task id first, then the historic participants
	    // of the cached parent task are collected as user ids.
	    String businesskey = super.getPageCache().get("businesskey");
	    Long taskid = WfUtils.normalizeId(super.getPageCache().get("taskid"));
	    // 发表讨论
	    YzjChat yzjChat = (YzjChat) this.getControl("yzjchatap");
	    yzjChat.setYzjParameter(businesskey, String.valueOf(taskid), "wf_taskCenter");
	
	    /*
	     * 查询当前节点的所有参与人，除去当前用户后，与其他参与人创建讨论组
	     */
	    Long currentId = Long.parseLong(RequestContext.get().getUserId());
	    List<HistoricIdentityLinkEntity> entitys = this.getTaskService()
	            .getHiParticipantByParentTaskId(Long.parseLong(this.getPageCache().get("parenttaskid")));
	    boolean canPostDiscussions = false;
	    if (WfUtils.isNotEmptyForCollection(entitys)) {
	        List<Long> userIds = new ArrayList<Long>(entitys.size());
	        for (HistoricIdentityLinkEntity entity : entitys) {
	            userIds.add(entity.getUserId());
	        }
	        // remove is called with a Long, so it removes by value rather than by index.
	        if (userIds.contains(currentId)) {
	            userIds.remove(currentId);
	        }

	        // A chat opens only when other participants remain and at least one open id is
	        // returned; every other case ends in the tip below.
	        if (userIds.size() > 0) {
	            List<String> openIdsList = this.getTaskService().getUserOpenIdsByIds(userIds);
	            if (openIdsList != null && openIdsList.size() > 0) {
	                //有其他参与人时打开讨论组
	                canPostDiscussions = true;
	                yzjChat.openChat(openIdsList.toArray(new String[openIdsList.size()]),ResManager.loadKDString("会审讨论组", "ApprovalPagePluginNew_11", "bos-wf-formplugin"));
	            }
	        }
	    }
	    if (!canPostDiscussions) {
	        this.getView().showTipNotification(
	                ResManager.loadKDString("当前节点参与人只有本人，不能创建讨论组", "ApprovalPagePluginNew_12", "bos-wf-formplugin"),
	                Integer.valueOf(3000));
	    }
	}

	
	
	/**
	 * 显示选择“转交”界面
	 */
	protected void showTransferPage() {
		// Single selection, with results routed through SHOWTRANSFERPAGE to
		// setCloseTransferPageData.
		showBosUserForm(Boolean.FALSE, SHOWTRANSFERPAGE, 
				String.format(ResManager.loadKDString("请选择%s人", "ApprovalPagePluginNew_2", "bos-wf-formplugin"), WfConfigurationUtil.getTransferName()), null);
	}
	
	/**
	 * 提交转交数据方法
	 */
	protected void showSubmitTransferFunc() {
	
	    // showSubmitTransferFunc refuses a suspended task, then needs the cached transfer target;
	    // a missing or empty entry shows the "select a person" tip.
	    String taskid = this.getPageCache().get("taskid");
	    if (TaskUtils.isTaskSuspended(Long.valueOf(taskid))) {
	        // 任务状态为挂起状态时，不能进行转交操作，需要抛出异常提示
	        this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_27", "bos-wf-formplugin"),
	        		WfConfigurationUtil.getTransferName()));
	        return;
	    }
	
	    String tips = String.format(ResManager.loadKDString("请选择%s人。", "ApprovalPagePluginNew_5", "bos-wf-formplugin"), WfConfigurationUtil.getTransferName());
	
	    Map<String, Object> returnData = this.getPageCache().get(SETCLOSETRANSFERPAGEDATAKEY) == null ? null
	            : (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get(SETCLOSETRANSFERPAGEDATAKEY),
	                    Map.class);
	
	    if (null == returnData) {
	        this.getView().showErrorNotification(tips);
	        return;
	    }
	
	    if (0 == returnData.size()) {
	        this.getView().showErrorNotification(tips);
	        return;
	    }
	
	    ILocaleString transferopinion = (ILocaleString) this.getModel().getValue(MSG_TRANSFER);
	    Boolean transferSubscribe = (Boolean) this.getModel().getValue(SUBSCRIBE_TRANSFER);
	
	    // The inherited submit returns the transferee's name, or null, in which case the page
	    // stays open.
	    String transfererName = super.showSubmitTransfer(returnData, taskid, transferopinion, transferSubscribe);
	    // 在转交人员不为空的情况下，执行转交操作
	    if (null != transfererName) {
	        // 关闭界面
	        showClosePage(String.format(ResManager.loadKDString("已成功%1$s至 -- %2$s。", "ApprovalPagePluginNew_37", "bos-wf-formplugin"), 
	        		WfConfigurationUtil.getTransferName(), transfererName));
	    }
	}
	
	private void showSubmitApprovalFunc() {
		//如果审批要点不为空，就检测审批要点是否标注
		DynamicObjectCollection auditPointEntryEntities = this.getModel().getEntryEntity("entryentity_auditpoint");
		if (auditPointEntryEntities!=null && !auditPointEntryEntities.isEmpty()) {

			// Both name lists are built once up front so either message can name every offending
			// row.
			Map<String, String> auditPointValidInfo = getAuditPointValidInfo(auditPointEntryEntities);
			//检测是否所有的手动检查项已经全部标注
			if (!isAllMarked(auditPointEntryEntities)) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("请标注审批要点手动检查项：%s的检查结果。", "ApprovalPagePluginNew_14", "bos-wf-formplugin"),
                                auditPointValidInfo.get("checkResultInfo")));
                return;
            }
			//检测审批要点手动检查项的说明未通过原因是否已全部填写
            if (!isAllInstructe(auditPointEntryEntities)) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("请给审批要点手动检查项：%s说明未通过原因。", "ApprovalPagePluginNew_15",
                                "bos-wf-formplugin"), auditPointValidInfo.get("failedReasonInfo")));
                return;
            }
            //保存审批条件的数据
            updateAuditPoints(auditPointEntryEntities);
		}
		
        String decisionStr = (String) this.getModel().getValue(COMBO_DECISION);
        TaskHandleContext context = this.getTaskHandleContext();
		UserTask element = context.getFlowElement();
		String nodeType = element.getType();
		// 敏感字段变更时弹出确认界面，返回true则中止提交
        if(ApprovalPluginUtil.senstiveFieldChangeShowForm(this.getView(), this, super.getTaskService(),
				getAuditType(decisionStr), "pc", nodeType)){
			return;
		}
		Object checkedValueDecision = this.getModel().getValue("combo_decision");
        // Any real decision submits at once; an empty value or the placeholder falls through to
        // the hints below.
        if (!WfUtils.isEmptyString(checkedValueDecision) && !COMBO_DECISION_ERROR_VALUE.equals(checkedValueDecision)) {
            // 检测完即可进行审批提交
            doSubmit();
            return;
        }

        String designPattern = WfConfigurationUtil.getConfigValue("designpattern");
        if(WfUtils.isEmpty(designPattern)){
            designPattern = "selectpattern";
        }
        // The radio layout shows its own hint control; the combo layout gets a field tip whose
        // delete rule removes it once combo_decision changes; both then show the general
        // notification.
        if("radiopattern".equals(designPattern)){
            this.getView().setVisible(Boolean.TRUE, new String[] { SELECTDESIGNTIP });
        }else{
            // 显示错误提示
            FieldTip fieldTip = new FieldTip();
            fieldTip.setFieldKey("combo_decision");
            fieldTip.setLevel(FieldTip.FieldTipsLevel.Warning);
            fieldTip.setSuccess(false);
            fieldTip.setTipsType(FieldTip.FieldTipsTypes.notNull);
            fieldTip.setTip(ResManager.loadKDString("审批决策不能为空", "ApprovalPagePluginNew_31", "bos-wf-formplugin"));
            DeleteRule deleteRule = new DeleteRule();
            deleteRule.setAction("isChange");
            List<String> filedList = new ArrayList<String>(1);
            filedList.add("combo_decision");
            deleteRule.setFields(filedList);
            fieldTip.setDeleteRule(deleteRule);
            this.getView().showFieldTip(fieldTip);
        }
        
		this.getView().showTipNotification(ResManager.loadKDString("请在任务处理页签中选择您的审批决策，如：同意、驳回等。", "ApprovalPagePluginNew_28", "bos-wf-formplugin"));
	}
	
	/**
	 * 获取审批要点检查的验证信息
	 * @param auditPointEntryEntities
	 * @return
	 */
	private Map<String,String> getAuditPointValidInfo(DynamicObjectCollection auditPointEntryEntities) {
		// Builds space-separated display names for the two error messages; rows A (needs mark,
		// unconfirmed) and B (failed, needs reason, none given) give "A " and "B ".
		Map<String, String> auditPointValidInfo = new HashMap<>();
        StringBuilder checkResultNotify = new StringBuilder();
        StringBuilder failedReasonNotify = new StringBuilder();
        for (int i = 0; i < auditPointEntryEntities.size(); i++) {
            Boolean isNeedMark = auditPointEntryEntities.get(i).getBoolean("isneedmark");
            String checkResult = auditPointEntryEntities.get(i).getString("combo_ispass");
            // An empty check result counts as unconfirmed, like the UNCONFIRMED number.
            if (isNeedMark && (AuditPointCheckResult.UNCONFIRMED.getNumber().equals(checkResult) || WfUtils.isEmpty(checkResult))) {
                String displayName = auditPointEntryEntities.get(i).getString("displayname");
                checkResultNotify.append(displayName).append(' ');
                
            }
            Boolean isNeedReason = auditPointEntryEntities.get(i).getBoolean("isneedreason");
            ILocaleString failedReason = auditPointEntryEntities.get(i).getLocaleString("failedreason");
            if (isNeedReason && WfUtils.isEmpty(failedReason) &&
                    AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                String displayName = auditPointEntryEntities.get(i).getString("displayname");
                failedReasonNotify.append(displayName).append(' ');
            }
        }
        auditPointValidInfo.put("checkResultInfo", checkResultNotify.toString());
        auditPointValidInfo.put("failedReasonInfo", failedReasonNotify.toString());
        return auditPointValidInfo;
	}

	/**
	 * 获取审批要点手动检查项是否全部已经标注
	 * @param auditPointEntryEntities
	 * @return
	 */
	private boolean isAllMarked(DynamicObjectCollection auditPointEntryEntities) {
		// Stops at the first row that needs a mark and has none.
		boolean isAllMarked = true;
		for (DynamicObject auditPointEntryEntity : auditPointEntryEntities) {
			Boolean isNeedMark = auditPointEntryEntity.getBoolean("isneedmark");
			String checkResult = auditPointEntryEntity.getString("combo_ispass");
			if (isNeedMark && (AuditPointCheckResult.UNCONFIRMED.getNumber().equals(checkResult) || WfUtils.isEmpty(checkResult))) {
				isAllMarked = false;
				break;
            }
        }
		return isAllMarked;
	}
	
	/**
	 * 检测审批要点手动检查项的说明未通过原因是否已全部填写
	 * @param auditPointEntryEntities
	 * @return
	 */
	private boolean isAllInstructe(DynamicObjectCollection auditPointEntryEntities) {
		// Scans every row without stopping; false if any failed row that needs a reason has none.
		boolean isAllInstructe = true;
		for (DynamicObject auditPointEntryEntity : auditPointEntryEntities) {
			String checkResult = auditPointEntryEntity.getString("combo_ispass");
			Boolean isNeedReason = auditPointEntryEntity.getBoolean("isneedreason");
			ILocaleString failedReason = auditPointEntryEntity.getLocaleString("failedreason");
			if (isNeedReason && WfUtils.isEmpty(failedReason)
					&& AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
				isAllInstructe = false;
			}
        }
		return isAllInstructe;
	}
	
	/**
	 * 保存审批点的审批数据
	 * @param auditPointEntryEntities
	 */
	private void updateAuditPoints(DynamicObjectCollection auditPointEntryEntities) {

		// updateAuditPoints loads each row's instance by id; only manual-check rows copy their
		// result, and the reason only when failed; assignee id and name are set and saved for
		// every row regardless of type.
		RepositoryService service = this.getRepositoryService();
		String currentUserId = RequestContext.get().getUserId();
		for (DynamicObject auditPointEntryEntity : auditPointEntryEntities) {
			Long auditPointsInsId = auditPointEntryEntity.getLong("auditpointinsid");
			AuditPointInstanceEntity auditPointInstanceEntity = (AuditPointInstanceEntity) service.findEntityById(auditPointsInsId,
					"wf_auditpointinstance");
			// 如果审批条件类型是【手动检查项】，数据才保存，否则不保存
			if (AuditPointType.MANUALCHECKS.getNumber().equals(auditPointEntryEntity.getString("auditpoint_type"))) {
				String checkResult = auditPointEntryEntity.getString(("combo_ispass"));
				auditPointInstanceEntity.setCheckResult(checkResult);
				if(AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
					ILocaleString failedReason = auditPointEntryEntity.getLocaleString("failedreason");
					auditPointInstanceEntity.setFailedReason(failedReason);
				}
			}
			auditPointInstanceEntity.setAssigneeId(Long.valueOf(currentUserId));
			ILocaleString assigneeName = WfUtils.findUserName(Long.valueOf(currentUserId));
			auditPointInstanceEntity.setAssigneeName(assigneeName);
			service.saveOrUpdateEntity(auditPointInstanceEntity);
		}
	}

	/**
	 * 关闭页面，分为两种界面：页面内和页面外
	 */
	protected void showClosePage(String message) {
	    
		// With no message and no cached isClose flag the default success text is used; when
		// isClose is "true" a null message stays null.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		
		String isCloseStr = this.getPageCache().get("isClose");
		boolean isClose = WfUtils.isEmpty(isCloseStr) ? false : Boolean.parseBoolean(isCloseStr);
		if (null == message && !isClose) {
			message = ResManager.loadKDString("操作成功。", "ApprovalPagePluginNew_24", "bos-wf-formplugin"); 
		}
		
		Object closeType = this.getView().getFormShowParameter().getCustomParam("closeType");
		// closeType "closeWin" always takes the normal path, regardless of where the page came
		// from.
		if ("closeWin".equals(closeType)) {
		    showClosePageNormal(message);
		    return;
		}
		
		Object opParamYzj = parameter.getCustomParam("fromyzj");
		Object opParamAdo = parameter.getCustomParam("ado");
		// A fromyzj parameter, ado equal to "view", or the inherited launch-source check selects
		// the progress-bar path, which reloads the page read-only instead of closing it.
		if (WfUtils.isNotEmptyString(opParamYzj)
				|| (WfUtils.isNotEmptyString(opParamAdo) && "view".equals(opParamAdo)) || isFromWeLink()) {
			// 只展示审批流程，单据信息返回单据列表界面
			showClosePageForView(message);
		} else {
			showClosePageNormal(message);
		}
	}
	
	/**
	 * 界面消失逻辑
	 * @param message
	 */
	private void showClosePageNormal(String message) {
	    // With a device parameter, only pc plus closeWin closes the browser window; other devices
	    // use the progress-bar path. Without one, the message goes to a parent wf_msg_center view
	    // before the page closes.
	    FormShowParameter parameter = this.getView().getFormShowParameter();
        Object device = parameter.getCustomParam("device");
        if (null != device) {
            String closeType = (String)parameter.getCustomParam("closeType");
            if ("pc".equalsIgnoreCase(device.toString()) && "closeWin".equalsIgnoreCase(closeType)) {
                if (WfUtils.isNotEmpty(message)) {
                    this.getView().showSuccessNotification(message);
                }
                ApprovalPluginUtil.closeExploreWindow(this.getView());
            } else {
                showClosePageForView(message);
            }
        } else {
            if (WfUtils.isNotEmpty(message)) {
                String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                // 来自消息中心
                if ("wf_msg_center".equals(parentFormId)) {
                    IFormView parentView = this.getView().getParentView();
                    if (null != parentView) {
                        parentView.showSuccessNotification(message);
                    }
                }
            }
            // 关闭不提示保存数据框
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change is read; the handler relies on at least one entry in the change
		// set.
		Object newValue = changeData[0].getNewValue();
		// A real decision restores that decision's participant override from DECISIONPARTICIPANT
		// (keyed by the audit-number segment), rebuilds the next-node panel and sets the chooser
		// and recall buttons; "d_and_n1_and_approve" looks up key "n1".
		if (COMBO_DECISION.equals(propName)) {
			if (!WfUtils.isEmptyString(newValue) && !COMBO_DECISION_ERROR_VALUE.equals(newValue)) {
				//根据下拉选项显示不同的撤回修改处理人按钮
				String decisionParticipantCache = this.getPageCache().get(DECISIONPARTICIPANT);
				Map<String,String> returnParticipantMap = new HashMap<String, String>();
				if(decisionParticipantCache!=null){
					returnParticipantMap = (Map<String,String>)SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
				}
				String selectValue = newValue.toString();
				String auditNum = selectValue.split("_and_")[1].equals("null") ? null
						: selectValue.split("_and_")[1];
				if(returnParticipantMap!=null&&returnParticipantMap.get(auditNum)!=null){
					String returnParticipant = returnParticipantMap.get(auditNum); 
					this.getPageCache().put("participantvariable", returnParticipant);
					this.getView().setVisible(Boolean.TRUE, new String[]{"btn_recallmodify"});
					this.getPageCache().put("btn_recallmodify", String.valueOf(Boolean.TRUE));
				}else{
					this.getPageCache().remove("participantvariable");
					this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
					this.getPageCache().remove("btn_recallmodify");
				}
				
				this.getView().setVisible(true, new String[]{FLEXPANELAP_NEXTNODE});
				// No context is passed; the panel is rebuilt from the new value alone and the
				// value is cached as SELECTVALUE.
				this.showNextNodePanel((String)newValue, null);
				
				//根据是否是普通审批节点以及配置项来控制选择人按钮是否显示
				String auditType = selectValue.split("_and_")[2].equals("null") ? null
						: selectValue.split("_and_")[2];
				String isShowOrHidePariticipant = this.getPageCache().get("isshoworhidepariticipant");
				// The chooser image needs both the cached isshoworhidepariticipant flag and an
				// "approve" type.
				if(isShowOrHidePariticipant!=null&&Boolean.parseBoolean(isShowOrHidePariticipant)&&"approve".equals(auditType)){
					this.getView().setVisible(Boolean.TRUE, new String[]{"imageap_showchoosepage"});
				}else{
					this.getView().setVisible(Boolean.FALSE, new String[]{"imageap_showchoosepage"});
				}
				String isShowOrHideRecallModify = this.getPageCache().get("btn_recallmodify");
				// The recall button, though set visible above, stays only for "approve"; any other
				// type hides it.
				if(isShowOrHideRecallModify!=null&&Boolean.parseBoolean(isShowOrHideRecallModify)&&"approve".equals(auditType)){
					this.getView().setVisible(Boolean.TRUE, new String[]{"btn_recallmodify"});
				}else{
					this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
				}
				
                String nextNodeId = getNextNodeId();
                showRejectBackToNode(auditType,nextNodeId);
                
			} else {
				this.getView().setVisible(false, new String[]{FLEXPANELAP_NEXTNODE});
				// The approval message is cleared unless auditCacheUnUsable is present in the
				// cache.
				if(null == this.getPageCache().get("auditCacheUnUsable")) {
					this.getModel().setValue(MSG_APPROVAL, "");
				}
				this.getView().setVisible(false, new String[]{"backtonodepanel"});
			}

		} else if (RADIOGROUPFIELD_TASKDEAL.equals(propName)) {

			/*
			 * 单选按钮发生改变后，根据所选的按钮，显示“处理任务”“转交”面板
			 */
			switch (newValue.toString()) {
			case RADIOGROUPFIELD_TASKDEAL_APPROVAL:
				showTaskDeal(null);
				break;
			case RADIOGROUPFIELD_TASKDEAL_TRANSFER:
				showTransferPanel();
				break;
            default:
                break;
			}
		}else if(RADIOGROUPFIELD.equals(propName)){
			// The chosen radio value is the audit-number segment; the decision whose "_"-split
			// index 2 matches is copied into combo_decision, so submission reads the same choice.
			this.getView().setVisible(Boolean.FALSE, new String[] { SELECTDESIGNTIP });
			if(StringUtils.isNotBlank(getPageCache().get("decisionsInfoMap"))){
				Map<String,Object> decisionsInfoMap = SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
				List<Map<String, Object>> items = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList"); 
				if(null != items && 0 != items.size()){
					for(Map<String,Object> map : items){
						String designValue = (String) map.get("approvaldecisionvalue");
						String[] designValueArr = designValue.split("_");
						if(designValueArr[2].equals(newValue)){
							this.getModel().setValue("combo_decision", designValue);
						}
					}
				}
			}
		}else if("textfield_nextnodevalue".equals(propName)){
            // Changing the chosen next node re-evaluates the reject-to controls for the current
            // decision's type.
            String checkedValue = (String) this.getModel().getValue(COMBO_DECISION);
            String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
            String nextNodeId = getNextNodeId();
            showRejectBackToNode(auditType, nextNodeId);
        }
	}
	
	private String getNextNodeId(){
	    // Segment 1 of textfield_nextnodevalue is the node id; an empty value, fewer than two
	    // segments or the literal "null" return null.
	    String nextnodevalue = (String) this.getModel().getValue("textfield_nextnodevalue");
        if (!WfUtils.isEmpty(nextnodevalue) && nextnodevalue.split("_and_").length>=2) {
            return nextnodevalue.split("_and_")[1].equals("null") ? null
                    : nextnodevalue.split("_and_")[1];
        }else{
            return null;
        }
	}
	
	
	/**
	 * 修改后续节点参与人的提示
	 * @param personScence
	 * @param nodeAssignValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getNextNodeIfo(String personScence, String nodeAssignValue) {
	    // getNextNodeIfo: "assign" needs a JSON map of node id to name and errors when blank;
	    // "only" names a single cached data item, or the single audit-type node with a name; any
	    // other scene leaves the title null.
	    List<Map<String, Object>> dataItems = SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"),List.class);
		Map<String, String> nextNodeInfo = new HashMap<String, String>();
		String nextNodeText = null;
		String keyListValue = "";
		if ("assign".equals(personScence)) {
			nextNodeInfo.put(FORMATPERSONSENCE, "afterAssignNode");
			if(StringUtils.isBlank(nodeAssignValue)){
				nextNodeInfo.put(ERRORINFO, ResManager.loadKDString("指定后续节点参与人时指定节点不能为空，请联系流程管理员设置。", "ApprovalPagePluginNew_34", "bos-wf-formplugin"));
			}else{
				Map<String,String> nextNodeObject = SerializationUtils.fromJsonString(nodeAssignValue,Map.class);
				// LinkedHashMap keeps the configured node order; nodeTitle ends as the last name
				// but is used only when exactly one node exists.
				Map<String, String> selectNodeInfo = new LinkedHashMap<>(nextNodeObject.size());
				String nodeTitle = null;
				for( Map.Entry<String, String> entry: nextNodeObject.entrySet()){
		        	String nodeId = entry.getKey();
		        	String nodeName = entry.getValue();
		        	nodeTitle = nodeName;
		        	selectNodeInfo.put(nodeId, nodeName);
		        }
				keyListValue = SerializationUtils.toJsonString(selectNodeInfo);
				nextNodeInfo.put(SELECTNODES, keyListValue);
				if(selectNodeInfo.size()==1){
					nextNodeText = String.format(ResManager.loadKDString("指定[%s]参与人", APPROVALPAGEPLUGINNEW_38, "bos-wf-formplugin"),nodeTitle);
				}else{
					nextNodeText = ResManager.loadKDString("指定后续节点参与人", "ApprovalPagePluginNew_36", "bos-wf-formplugin");
				}
			}
		}else if("only".equals(personScence)){
			nextNodeInfo.put(FORMATPERSONSENCE, "nextNode");
			if(dataItems!=null&&dataItems.size()==1){
		        HashMap<String, Object> dataItem = (HashMap<String, Object>)dataItems.get(0);
		        nextNodeText = String.format(ResManager.loadKDString("指定[%s]参与人", APPROVALPAGEPLUGINNEW_38, "bos-wf-formplugin"),(String)dataItem.get("nextNodeText"));
		    }else if(dataItems!=null){
		    	List<String> nextNode = new ArrayList<String>(dataItems.size());
		    	for(Map<String, Object> dataItem:dataItems){
		    		String nodeName = (String)dataItem.get("nextNodeText");
		    		String nodeType = (String)dataItem.get("nextNodeType");
		    		if(WfUtils.isAuditTypeNode(nodeType) && StringUtils.isNotEmpty(nodeName)){
		    			nextNode.add(nodeName);
		    		}
		    	}
		    	if(nextNode.size()==1){
		    		nextNodeText = String.format(ResManager.loadKDString("指定[%s]参与人", APPROVALPAGEPLUGINNEW_38, "bos-wf-formplugin"),nextNode.get(0));
		    	}else{
		    		nextNodeText = ResManager.loadKDString("指定下一步节点参与人", "ApprovalPagePluginNew_35", "bos-wf-formplugin");
		    	}
		    }
		}
		nextNodeInfo.put(NEXTNODETITLE, nextNodeText);
		return nextNodeInfo;
	}
	
	/**
	 * 指定参与人
	 */
	private void showChoosePage(){
		String checkedValue = (String) this.getModel().getValue(COMBO_DECISION);
		String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
		// Only "approve" opens the participant chooser and "reject" opens the reject-node picker;
		// any other type does nothing.
		if ("approve".equals(auditType)) {
			Long processDefinitionId = WfUtils.normalizeId(this.getPageCache().get("processDefinitionId"));
			Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
			String businessKey = this.getPageCache().get("businesskey");
			String businessNum = this.getPageCache().get("entitynumber");
			String taskDefinitionKey = this.getPageCache().get("taskdefinitionkey");
			String personScence = this.getPageCache().get("allowNextPersonScene");	//展示场景
			String personWay = this.getPageCache().get("allowNextPersonWayAssign");	//展示人员样式
			String nodeAssignValue = this.getPageCache().get("sceneNextNodeAssignValue");	//指定节点显示节点数据
			Map<String, String> nextNodeInfo = getNextNodeIfo(personScence, nodeAssignValue);
			// A configuration error is shown as a tip and the chooser does not open.
			if(nextNodeInfo.get(ERRORINFO)!=null){
				this.getView().showTipNotification(nextNodeInfo.get(ERRORINFO));
				return;
			}
			
			ListShowParameter para = ShowFormHelper.createShowListForm("bos_user", true);
			para.setCaption(nextNodeInfo.get(NEXTNODETITLE));
			para.setShowTitle(false);
			para.setShowFrequent(true);
			para.setCustomParam("externalUserType", ALLINSTANCE);//显示类型，显示所有人
			
			para.setCustomParam("taskid", this.getPageCache().get("taskid"));
			para.setCustomParam("processdefinitionid", processDefinitionId);
			para.setCustomParam("processinstanceid", processInstanceId);
			para.setCustomParam("taskdefinitionkey", taskDefinitionKey);
			para.setCustomParam("personscence", nextNodeInfo.get(FORMATPERSONSENCE));
			para.setCustomParam("personway", personWay);
			para.setCustomParam("nodeassignvalue", nextNodeInfo.get(SELECTNODES));
			para.setCustomParam("formnum", businessNum);
			para.setCustomParam("formid", businessKey);
			// Only the "only" scene forwards the cached next-participant information.
			if("only".equals(personScence)){
				String nextParticipantInfo = this.getPageCache().get("nextparticipantinfo");
				para.setCustomParam("nextparticipantinfo", nextParticipantInfo);
			}
			String decisionParticipantCache = this.getPageCache().get(DECISIONPARTICIPANT);
			Map<String,String> returnParticipantMap = new HashMap<String, String>();
			if(decisionParticipantCache!=null){
				returnParticipantMap = (Map<String,String>)SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
			}
			String auditNum = checkedValue.split("_and_")[1].equals("null") ? null
					: checkedValue.split("_and_")[1];
			String returnParticipant = null;
			// A previous override for the current decision is passed on, so the chooser can start
			// from the earlier choice.
			if(returnParticipantMap!=null&&returnParticipantMap.get(auditNum)!=null){
				returnParticipant = returnParticipantMap.get(auditNum); 
			}
			para.setCustomParam("participantvariable", returnParticipant);
			para.setMultiSelect(true);
			para.setFormId(WF_TASKNODEHANDLERLISTF7);// wf_tasknodehandlerlistf7
			CloseCallBack callBack = new CloseCallBack(this, MODIFYPERSON);
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
        } else if ("reject".equals(auditType)) {
            // 弹出一个提示对话框，可以选择退回节点
            showApprovalPageReject(checkedValue);
        }
	}

	/**
	 * 获取指定人的返回值，具体值封装
	 * @param finalValues
	 * @return
	 */
	private Object[] getSelectedPersonValuesFormat(List<Object> finalValues) {
		// An empty list returns null rather than an empty array, so Arrays.equals against a
		// non-empty selection is false.
		return 0 == finalValues.size() ? null : finalValues.toArray(new Object[finalValues.size()]);
	}
	
	/**
	 * 显示选择器列表
	 * 
	 * @param isMultiSelect
	 * @param closeCallBackName
	 * @param caption
	 * @param selectedPersonValues
	 */
	private void showBosUserForm(Boolean isMultiSelect, String closeCallBackName, String caption,
			String[] selectedPersonValues) {

		showEnableBosUserForm(isMultiSelect, closeCallBackName, caption, selectedPersonValues);
	}
	
	
	
	private void showEnableBosUserForm(Boolean isMultiSelect, String closeCallBackName, String caption,
			String[] selectedPersonValues) {

		ListShowParameter para = getBosUserFormParamter(isMultiSelect, closeCallBackName, caption,
				selectedPersonValues);
		List<QFilter> qFilter = new ArrayList<QFilter>();
		// Only enabled users are listed; the filter is attached only when ParticipantRangeUtil
		// returns a parameter.
		qFilter.add(new QFilter("enable", "=", '1'));
		ListFilterParameter listFilterParameter = ParticipantRangeUtil.getListFilterParameter(qFilter);
		if (listFilterParameter != null) {
			para.setListFilterParameter(listFilterParameter);
		}
		showForm(para);
	}
	

	public ListShowParameter getBosUserFormParamter(Boolean isMultiSelect, String closeCallBackName, String caption,
			String[] selectedPersonValues){

		CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackName);
		ListShowParameter para = ParticipantRangeUtil.getFormParameterForNormal(isMultiSelect, closeCallBack, caption,
				selectedPersonValues);
		// The helper's parameter is kept, but the form id is replaced with bos_listf7.
		para.setFormId("bos_listf7");

		return para;
	}

	
	/**
	 * 显示流转至页面，选择流转节点
	 * 
	 * @param checkedValue
	 */
	private void showApprovalPageReject(String checkedValue) {

        // For audit number "n1" the node list is read from "n1pcMode" and the row cached as
        // "n1_currentrow" is removed by map equality, so the picker offers every node except the
        // one already shown.
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        // 将上面获取的参数传递到节点选择界面中去
        Map<String, Object> nextUserTaskNodeMap = (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get(auditNumber+"pcMode"), Map.class);      
        List<Map<String, Object>> nextNodeDataList = (ArrayList<Map<String, Object>>)nextUserTaskNodeMap.get("dataItems");
        // 当点击退回节点后判断该节点是否是当前节点，删除指定节点
        String nextNodeMapByReject = this.getPageCache().get(auditNumber +"_currentrow");
        Map<String, Object>nextNodeRejectMap = (Map<String, Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
        nextNodeDataList.remove(nextNodeRejectMap);
        Map<String, Object> params = new HashMap<String, Object>();   
        params.put("nextNodeDataList", nextNodeDataList);
        params.put("processInstanceId", this.getPageCache().get("processInstanceId"));
        params.put("auditNumber", auditNumber);
        // The second argument is WF_APPROVALPAGEREJECT, the same id closedCallBack matches to
        // handle the picked node.
        showForm(WF_APPROVALPAGEREJECT, WF_APPROVALPAGEREJECT,
                ResManager.loadKDString("请选择驳回至的节点", "ApprovalPagePluginNew_1", "bos-wf-formplugin"), params);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		
		// A dialog closed without return data is ignored for every action id.
		if (null != e.getReturnData()) {
		    Object returnData = e.getReturnData();
		    switch(e.getActionId()) {
                case WF_APPROVALPAGEREJECT:
                    handleApprovalPageRejectCallback(returnData);
                    break;
                case MODIFYPERSON:
                    modifyPersonCallBack(e);
                    break;
                case SHOWCIRCULATIONPAGE:
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功%1$s至%2$s名联系人。", "ApprovalPagePluginNew_13", "bos-wf-formplugin"), 
                    		WfConfigurationUtil.getCirculationName(), returnData));
                    break;
                case SHOWTRANSFERPAGE:
                    setCloseTransferPageData(returnData);
                    break;
                case SHOWCOORDINATEPAGE:
                    this.setCloseCoordinatePageData(returnData);
                    break;
                case "tasktransfercallback":
                    taskTransferCallback(returnData);
                    break;
                case "WfSensitiveCallBackFlag": {
                    // Only a confirmed sensitive-field dialog restarts the submit checks; a
                    // declined one ends here.
                    boolean isConfirm = ApprovalPluginUtil.setCloseSensitiveFieldPageData(returnData, this.getPageCache());
                    if (isConfirm) {
                        beforeShowSubmitApprovalFunc();
                    }
                    break;
                }
                default:
                    break;
            }
		}
	}

    private void setCloseCoordinatePageData(Object returnData) {
        // Expects a JSONObject; retmsg is always shown, and the page also closes when
        // is_taskcoordinate is true in the result.
        if (returnData instanceof JSONObject) {
            JSONObject ret = (JSONObject)returnData;
            this.getView().showSuccessNotification(ret.getString("retmsg"));
            if (ret.getBoolean("is_taskcoordinate")) {
                showClosePage(ret.getString("retmsg"));
            }
        }
    }
	
	/**
	 * 节点选择界面关闭的回调处理
	 * @param returnData
	 */
	private void handleApprovalPageRejectCallback(Object returnData) {
	
	    // The picked node becomes the single next-node row and is cached as the current row, so
	    // the next picker opening excludes it.
	    if (returnData instanceof Map) {
	        Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
	        Map<String, Object> nextNodeRejectMap = (Map<String, Object>)returnDataMap.get("nextNodeMapList");
	        String auditNumber = (String)returnDataMap.get("auditNumber");
    
	        // 列表方式展示下一节点数据
	        List<Map<String, Object>> nextNodeMapList = new ArrayList<>();
	        nextNodeMapList.add(nextNodeRejectMap);
	        setEntryEntityForNextnode(nextNodeMapList, false);
	        this.getPageCache().put(auditNumber +"_currentrow", SerializationUtils.toJsonString(nextNodeRejectMap));
	    }
	}
	
	/**
	 * 获取具体的用户信息（名称、ID）
	 * 
	 * @param userIds
	 * @param returnDataList
	 */
	private void getUserInfo(List<String> userIds, List<Map<String,Object>> returnDataList){
		// Blank ids are skipped; names are resolved one by one, and the output keeps the order of
		// the ids.
		for(String userId : userIds){
			if (StringUtils.isNotBlank(userId)) {
				Long formatUserId = Long.valueOf(userId);
				String userserName = WfUtils.findUserName(formatUserId).getLocaleValue();
				Map<String, Object> userInfo = new LinkedHashMap<String, Object>();
				// 人员Id
				userInfo.put("returnDataUserId", formatUserId);
				// 人员姓名
				userInfo.put("returnDataUserName", userserName);
				returnDataList.add(userInfo);
			}
		}
	}
	/**
	 * 修改参与人回调
	 * @param e
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	private void modifyPersonCallBack(ClosedCallBackEvent e) {
		
		// A plain row collection is ignored; only the map form with SELECTEDUSER and DEFAULTUSER
		// entries is processed.
		if(MODIFYPERSON.equals(e.getActionId()) && null!= e.getReturnData()){
			if(e.getReturnData() instanceof ListSelectedRowCollection){
				return;
			}
			Map<String, Map<String,List<String>>> returnInfo = (Map<String,Map<String,List<String>>>)e.getReturnData();
			Map<String, List<String>> selectRowInfo = returnInfo.get(SELECTEDUSER);
			if(selectRowInfo==null){
				return;
			}
			//根据节点对应关系来添加对应的处理人和CacheKey
			List<Map<String,Object>> dataItems = (List<Map<String,Object>>)SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"), List.class);
			int i =0;
			// Each cached row takes the chooser's users for its node, or else the current handlers
			// from nextDealPersonValueSb, split on "、": "101、102" gives ["101","102"].
			for(Map<String,Object> dataItem:dataItems){
				String nodeName = (String) dataItem.get("nextNodeValue");
				String personId = (String) dataItem.get("nextDealPersonValueSb");
				String[] personIds = personId.split("、");
				// The row index is cached as selectPersonIndex before setCloseModifyPageDataItems
				// is called for that row.
				this.getPageCache().put("selectPersonIndex",String.valueOf(i));
				List<Map<String,Object>> returnDataList = new ArrayList<Map<String,Object>>();
				boolean hasNodeInfo = false;
				if(selectRowInfo!=null&&selectRowInfo.get(nodeName)!=null){
					List<String> userIds = selectRowInfo.get(nodeName);
					getUserInfo(userIds, returnDataList);
					hasNodeInfo = true;
				}else if(nodeName!=null){
					List<String> userList = Arrays.asList(personIds);
					getUserInfo(userList, returnDataList);
					hasNodeInfo = true;
				}
				if(returnDataList!=null&&hasNodeInfo){
					List<Map<String,Object>> pageDataItems = super.setCloseModifyPageDataItems(ENTRYENTITY_NEXTNODE,"textfield_nextnodevalue", returnDataList);
					// The rows are cached in both places setDataItems writes and shown again on
					// the card entry.
					setDataItems(pageDataItems);
					this.setEntryEntityForNextnode(pageDataItems, false);
				}
				i++;
			}
			// A node counts as changed unless its selected list equals the default list; a node
			// without defaults always counts, and both lists empty also counts.
			if(selectRowInfo!=null&&selectRowInfo.size()>0){
				Map<String, List<String>> finalUserInfo = new LinkedHashMap<String, List<String>>();
				Map<String, List<String>> defaultUserInfo = returnInfo.get(DEFAULTUSER);
				Iterator<Entry<String, List<String>>> finalNodes = selectRowInfo.entrySet().iterator();
				while(finalNodes.hasNext()){
					Entry<String, List<String>> finalNode = finalNodes.next();
					String finalNodekey = finalNode.getKey();
					List<String> tempUserList = finalNode.getValue();
					if(defaultUserInfo!=null&&defaultUserInfo.get(finalNodekey)!=null){
						List<String> defaultUserList = defaultUserInfo.get(finalNodekey);
						if(defaultUserList!=null&&(defaultUserList.size()!=tempUserList.size()||tempUserList.containsAll(defaultUserList)==false||defaultUserList.equals(tempUserList)==false||(defaultUserList.isEmpty() && tempUserList.isEmpty()))){
							finalUserInfo.put(finalNodekey, tempUserList);
						}
					}else{
						finalUserInfo.put(finalNodekey, tempUserList);
					}
				}
				//存到指定处理人的缓存中，方便去重
				String decisionParticipantCache = this.getPageCache().get(DECISIONPARTICIPANT);
				Map<String,String> returnParticipantMap = new HashMap<String, String>();
				if(decisionParticipantCache!=null){
					returnParticipantMap = (Map<String,String>)SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
				}
				String checkedValue = (String) this.getModel().getValue(COMBO_DECISION);
				// Changed nodes store their overrides under the decision's audit number and show
				// the recall button; with none changed the decision's override is removed.
				if(finalUserInfo.size()>0&&checkedValue!=null){
					this.getView().setVisible(Boolean.TRUE, new String[]{"btn_recallmodify"});
					this.getPageCache().put("btn_recallmodify", String.valueOf(Boolean.TRUE));
					String participantCache = SerializationUtils.toJsonString(finalUserInfo);
					// The key is segment 1 of the decision (the audit number), the same key that
					// propertyChanged and showChangePersonRecall use to look up DECISIONPARTICIPANT.
					String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null
							: checkedValue.split("_and_")[1];
					returnParticipantMap.put(auditNumber, participantCache);
					this.getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
					this.getPageCache().put("participantvariable", participantCache);
				}else if(checkedValue!=null){
					String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null
							: checkedValue.split("_and_")[1];
					if(returnParticipantMap.get(auditNumber)!=null){
						returnParticipantMap.remove(auditNumber);
						this.getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
					}
					this.getPageCache().remove("participantvariable");
				}
			}
			
		}
	}
	
	protected void setDataItems(List<Map<String,Object>> dataItems){
		// Writes the rows to dataItems and into the cached "<auditNumber>pcMode" map, keeping the
		// reject picker in step; that map must already exist for the cached auditNumber.
		this.getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));
		String auditNumber = this.getPageCache().get("auditNumber");
		Map<String,Object> nextUserTaskNodeMap = (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get(auditNumber+"pcMode"), Map.class);
		nextUserTaskNodeMap.put("dataItems", dataItems);
		this.getPageCache().put(auditNumber+"pcMode", SerializationUtils.toJsonString(nextUserTaskNodeMap));
	}

    /**
     * 任务转交回调处理
     *
     * @param returnData
     */
    private void taskTransferCallback(Object returnData) {
        // A non-blank details entry is an error to show; otherwise the transfer succeeded and the
        // page closes with the default message.
        Map<String, String> returnInfo = (Map<String, String>)returnData;
        if (null != returnInfo) {
            String details = returnInfo.get("details");
            if (StringUtils.isNotBlank(details)) {
                this.getView().showErrorNotification(details);
            } else {
                showClosePage(null);
            }
        }
    }

	/**
	 * 设置转交回调信息
	 * @param returnData
	 */
	private void setCloseTransferPageData(Object returnData) {
	
	    // An empty selection shows the tip; otherwise each user gets an avatar, rows are shown,
	    // and only the first user is cached as the transfer target.
	    List<Map<String, Object>> returnDataList = getReturnDataFromBosUser(returnData, SHOWTRANSFERPAGE);
	
	    if (0 == returnDataList.size()) {
	        this.getView()
	                .showErrorNotification(String.format(ResManager.loadKDString("请选择%s人。", "ApprovalPagePluginNew_5", "bos-wf-formplugin"),
	                		WfConfigurationUtil.getTransferName()));
	        return;
	    }
	
	    // 根据人员的ID查询对应的人员头像
	    String avatar = null;
	    Object userId = null;
	    Map<String, Object> userInfos = null;
	    for (Map<String, Object> returnDataMap : returnDataList) {
	
	        userId = returnDataMap.get("returnDataUserId");
	        if (WfUtils.isNotEmptyString(userId)) {
	            userInfos = super.getTaskService().getUserInfosByUserId(Long.valueOf(userId.toString()));
	            // 头像
	            avatar = userInfos.get("avatar").toString();
	        }
	        // 将人员的头像信息存入总流转人员信息里
	        returnDataMap.put("avatar", avatar);
	    }
	
	    setEntryEntityForTransfer(returnDataList);
	
	    // 缓存数据,关闭方法的后续回调
	    this.getPageCache().put(SETCLOSETRANSFERPAGEDATAKEY, SerializationUtils.toJsonString(returnDataList.get(0)));
	}

	/**
	 * 将返回的人员数据封装成EntryEntity实体
	 * @param returnData
	 * @param showPageType
	 */
	protected List<Map<String, Object>> getReturnDataFromBosUser(Object returnData, String showPageType) {
	
	    // Reads a ListSelectedRowCollection; none or empty returns an empty list, more than 90
	    // rows shows a tip and returns empty; each row loads bos_user data for id and name.
	    List<Map<String, Object>> returnDataList = new ArrayList<>();
	    Object returnPkValue = null;
	    Object returnName = null;
	    Object returnId = null;
	    Map<String, Object> returnDataMap = null;
	    Map<String, Object> noRepeatMap = new HashMap<>();
	    DynamicObject model = null;
	
	    // 返回值是ListSelectedRowCollection
	    List<String> returnDatas = new ArrayList<>();
	    // all方式的返回值
	    List<Object> returnList = new ArrayList<>();
	    ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;
	    if (null != collection) {
	        int valueLength = collection.size();
	        if (0 == valueLength) {
	            return returnDataList;
	        }
	        String billNo = "bos_user";
	        if (valueLength > 90) {
	            this.getView()
	                    .showTipNotification(ResManager.loadKDString("当前设置参与人过多，不能超过90人，请重新设置。", "ApprovalPagePluginNew_30",
	                            "bos-wf-formplugin"));
	            return returnDataList;
	        }
	        MainEntityType dt = EntityMetadataCache.getDataEntityType(billNo);
	        for (ListSelectedRow selectedRow : collection) {
	            returnDataMap = new HashMap<>();
	            returnPkValue = selectedRow.getPrimaryKeyValue();
	            model = this.getModel().loadReferenceData(dt, returnPkValue);
	            returnId = model.get("id");
	            returnList.add((Long) returnPkValue);
	            // 如果存在重复的数据，则不存入缓存中
	            if (!WfUtils.isNotEmptyString(returnId) || noRepeatMap.containsValue(returnId)) {
	                continue;
	            }
	            noRepeatMap.put("returnDataUserId", returnId);
	            returnName = model.get("name");
	            returnDataMap.put("returnDataUserId", returnId);
	            returnDataMap.put("returnDataUserName", WfUtils.isEmptyString(returnName) ? "" : returnName.toString());
	            returnDataList.add(returnDataMap);
	            returnDatas.add(String.valueOf(returnPkValue));
	        }
	
	        // 把all方式取到的人的id缓存中，用于比较
	        if (SHOWMODIFYPAGE.equals(showPageType)) {
	            super.setPageCacheForAllPersonList(returnList);
	            String selectedPersonValueForCurrentString = this.getPageCache().get("selectedPersonValueForCurrent");
	            if (WfUtils.isNotEmpty(selectedPersonValueForCurrentString)) {
	                List<Object> selectedPersonValueForCurrent = (List<Object>)SerializationUtils.fromJsonString(selectedPersonValueForCurrentString, List.class);
	                // 如果二者相等，就不进行处理了，节约性能
	                if (Arrays.equals(getSelectedPersonValuesFormat(selectedPersonValueForCurrent), returnDatas.toArray())) {
	                    returnDataList = null;
	                }
	            }
	        }
	    }
	    logger.info("returnDataList:" + returnDataList);
	    return returnDataList;
	}

	
	
	protected void showFeedbackInfo(){
		// Without a cached "true" isTaskExist the feedback panel is hidden and nothing is queried.
		boolean isTaskExist = Boolean.parseBoolean(this.getPageCache().get("isTaskExist"));
		if(!isTaskExist){
			this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap9"});
			return;
		}
		List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
		
		setEntryEntityForFeedback(feedbackInfos);
	}
	
	/**
	 * 反馈信息-撤回
	 */
    protected void showFeedbackRecallFunc() {

        // 获取当前选中行的数据
        DynamicObject object = (DynamicObject)this.getSelectRowData(ENTRYENTITY_FEEDBACK);
        // 反馈信息的ID
        String feedbackId = (String)object.get(TEXTFIELD_FEEDBACKID);

        // Deletes by the selected row's id and reloads the list so the removed entry disappears.
        super.deleteFeedbackInfoById(feedbackId);

        showFeedbackInfo();

    }
	
	/**
	 * 反馈信息-提交
	 */
	protected void showSubmitFeedbackFunc() {
		ILocaleString feedbackMsg = (ILocaleString)this.getModel().getValue(MSG_FEEDBACK);
		
		// Whitespace-only text counts as empty and is refused.
		if(WfUtils.isEmpty(feedbackMsg) || WfUtils.isEmpty(feedbackMsg.getLocaleValue().trim())) {
			this.getView().showMessage(ResManager.loadKDString("请输入反馈意见。", "ApprovalPagePluginNew_6", "bos-wf-formplugin"));
			return;
		}
		
		// 保存反馈信息
		super.saveFeedbackInfo(feedbackMsg);
		
		// 重新加载表里反馈信息的数据
		showFeedbackInfo();
		
		// 重新设置 ”反馈意见“的文本框内容，置空
		this.getModel().setValue(MSG_FEEDBACK, null);
	}
	
	/**
	 * 撤回修改的参与人，恢复原始数据
	 */
	protected void showChangePersonRecall() {
		
		// showChangePersonRecall drops the current decision's override, then restores
		// originalDatas rows over dataItems by node key and rebuilds rows for audit-type nodes;
		// without both caches it only hides the recall button.
		String decisionParticipantCache = this.getPageCache().get(DECISIONPARTICIPANT);
		Map<String,String> returnParticipantMap = new HashMap<String, String>();
		if(decisionParticipantCache!=null){
			returnParticipantMap = (Map<String,String>)SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
			String checkedValue = (String) this.getModel().getValue(COMBO_DECISION);
			String auditNum = checkedValue.split("_and_")[1].equals("null") ? null
					: checkedValue.split("_and_")[1];
			if(returnParticipantMap.get(auditNum)!=null){
				returnParticipantMap.remove(auditNum);
				this.getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
				this.getPageCache().remove("participantvariable");
			}
		}
		if(this.getPageCache().get("originalDatas")==null||this.getPageCache().get("dataItems")==null){
			this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
			this.getPageCache().remove("btn_recallmodify");
			return;
		}
		
		List<Map<String,Object>> originalDatas = (List<Map<String, Object>>)SerializationUtils.fromJsonString(this.getPageCache().get("originalDatas"), List.class);
		List<Map<String, Object>> dataItems = (List<Map<String, Object>>)SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"), List.class);
		if(originalDatas!=null&&originalDatas.size()>0&&dataItems!=null){
			for(Map<String,Object> originalMap : originalDatas){
				Iterator<Entry<String, Object>> originalInfos = originalMap.entrySet().iterator();
				while(originalInfos.hasNext()){
					Entry<String, Object> originalInfo = originalInfos.next();
					String originalTaskKey = originalInfo.getKey();
					Map<String, Object> selectData = (Map<String, Object>)originalInfo.getValue();
					ListIterator<Map<String, Object>> dataItemsIterator = dataItems.listIterator();
					while(dataItemsIterator.hasNext()){
						Map<String, Object> dataItem = dataItemsIterator.next();
						String dataTaskKey = (String)dataItem.get("nextNodeValue");
						if(originalTaskKey!=null&&originalTaskKey.equals(dataTaskKey)){
							// remove then add through the ListIterator puts the original row in
							// the same position, and the cursor moves past it.
							dataItemsIterator.remove();
							dataItemsIterator.add(selectData);
						}
					}
				}
			}
		}
		
		if(dataItems!=null){
		
			int i = 0;
			for(Map<String,Object> dataItem : dataItems){
				String personId =  (String) dataItem.get("nextDealPersonValueSb");
				String nodeType = (String) dataItem.get("nextNodeType");
				String[] personIds = personId.split("、");
				this.getPageCache().put("selectPersonIndex",String.valueOf(i));
				
				List<Map<String,Object>> returnDataList = new ArrayList<Map<String,Object>>();
				List<String> userList = Arrays.asList(personIds);
				getUserInfo(userList, returnDataList);
				// Only rows whose node type is an audit-type node are rebuilt; other rows keep
				// their current display.
				if(userList!=null&&returnDataList!=null&&nodeType!=null&&WfUtils.isAuditTypeNode(nodeType)){
					List<Map<String, Object>> pageDataItems = super.setCloseModifyPageDataItems(ENTRYENTITY_NEXTNODE, "textfield_nextnodevalue", returnDataList);
					this.setDataItems(pageDataItems);
					this.setEntryEntityForNextnode(pageDataItems, false);
				}
				i++;
			}
		}
		this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
		this.getPageCache().remove("btn_recallmodify");
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		
		// The inherited handler runs first; "callBack_withdraw" closes regardless of the answer,
		// and other ids act only on OK or Yes.
		super.confirmCallBack(messageBoxClosedEvent);
		
		MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if(callBackId.equals("callBack_withdraw")){
		    this.getView().getFormShowParameter().setCustomParam("closeType", "closeWin");
		    showClosePage(null); // 任务不存在时直接退出
		}else{
		    Boolean callBackSure = MessageBoxResult.Yes==callBackResult || MessageBoxResult.OK==callBackResult;
    		if(callBackSure) {
    		    if(callBackId.equals("isSubmitWhenNoNextPerson")) {
    		        // The answer is cached under its own id before showSubmitApprovalFunc runs
    		        // again.
    		        this.getPageCache().put(callBackId, callBackSure.toString());
    	            showSubmitApprovalFunc();
    	        }else if(callBackId.equals("callBack_isContainUndoCoordinate")){
    	        	// 存在未处理的协办任务，确认后继续提交审批数据
    	        	showSubmitApprovalFunc();
    	        }
    		}
		}
		
	}
	
	/**
	 * 给EntryEntity设置值
	 * @param entryData
	 * @param isEmpty
	 */
	protected void setEntryEntityForNextnode(List<Map<String, Object>> entryData, boolean isEmpty) {
	
	    // Clears the card entry and writes one row per map; with no data a single row shows either
	    // blank text (isEmpty true) or the to-do text with the question image.
	    IDataModel model = this.getModel();
	    String entryName = "entryentity_nextnode";
	    super.showClearEntryEntity(model, entryName);
	
	    int i = 0;
	    Boolean isShowHref = false;
	    Boolean isShowPicturefieldNextnode = Boolean.FALSE;
	    Boolean isShowImageapQuestion = Boolean.FALSE;
	    String showText = null;
	    CardEntry cardEntry = (CardEntry)(Object)this.getView().getControl(ENTRYENTITY_NEXTNODE);
	    // The cached isShowHref flag decides per row whether the reject-status link appears on a
	    // "reject" decision; other types always hide it.
	    isShowHref = Boolean.parseBoolean(this.getPageCache().get("isShowHref"));
	    if (null != entryData && 0 < entryData.size()) {
	
	        String auditType = null;
	        Object checkedValueObj = this.getModel().getValue(COMBO_DECISION);
	        if (WfUtils.isNotEmptyString(checkedValueObj)) {
	            String checkedValue = checkedValueObj.toString();
	            auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
	        }
	
	        AllowNextPersonSettingModel allowNextPersonSettingModel = null;
	        // 同意时获取指定下一步参与人的设置
	        if ("approve".equals(auditType)) {
	            UserTask elements = (UserTask)this.getAuditTaskElements();
	            if (null != elements) {
	                allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
	            }
	        }
	        // 批量创建EntryEntity行
	        model.batchCreateNewEntryRow(entryName, entryData.size());
	        boolean isShowHrefFinal = false;
	        for (Map<String, Object> data : entryData) {
	            isShowHrefFinal = isShowHref;
	
	            // “AutoNode”的不显示头像
	            if ("autoNode".equals((String) data.get("nextNodeValue"))
	                    || (null != data.get("isEndEvent") && (Boolean)data.get("isEndEvent"))
	                    || WfUtils.isEmptyString(data.get("nextDealPersonText"))) {
	                isShowPicturefieldNextnode = Boolean.FALSE;
	            } else {
	                isShowPicturefieldNextnode = Boolean.TRUE;
	            }
	            
	            /*
                 * 同意时，非审批类节点、汇聚节点不能指定参与人，其余按指定参与人设置判断
                 */
	            if ("approve".equals(auditType)) {
	            	Object nodeType = data.get("nextNodeType");
	            	if (isShowHrefFinal && (WfUtils.isEmptyString(nodeType) || !WfUtils.isAuditTypeNode(nodeType.toString()))) {
	            		isShowHrefFinal = false;
	            	}
	            	
	            	Object joinNode = data.get("isJoinNode");
	            	if (isShowHrefFinal && null != joinNode && (Boolean)joinNode) {
	            		isShowHrefFinal = false;
	            	}
	            	
	            	if (isShowHrefFinal) {
	            		isShowHrefFinal = this.isAllowNextPerson(allowNextPersonSettingModel, WfUtils.isEmptyString(data.get("nextDealPersonValueSb")));
	            	}
	            }
	
	            // 设置页面值
	            model.setValue(PICTUREFIELD_NEXTNODE, data.get("avatar"), i);
	            showText = getNextNodeEntryEntityText(data);
	            model.setValue(TEXTFIELD_NEXTNODE, showText, i);
	            // textfield_nextnodevalue keeps nextDealPersonValue, which getNextNodeId later
	            // splits on "_and_"; the _c field keeps the node value.
	            model.setValue("textfield_nextnodevalue", data.get("nextDealPersonValue"), i);
	            model.setValue("textfield_nextnodevalue_c", data.get("nextNodeValue"), i);
	            cardEntry.setChildVisible(isShowPicturefieldNextnode, i, new String[] { PICTUREFIELD_NEXTNODE });
	            cardEntry.setChildVisible(isShowImageapQuestion, i, new String[] { IMAGEAP_QUESTION});
	            // 驳回时控制修改节点按钮的显示/隐藏
	            if ("reject".equals(auditType)) {
	                if (isShowHref) {
	                    cardEntry.setChildVisible(true, i, new String[] { REJECTSTATUS });
	                } else {
	                    cardEntry.setChildVisible(false, i, new String[] { REJECTSTATUS });
	                }
	            } else {
	                // 同意等其它情况一律隐藏
	                cardEntry.setChildVisible(false, i, new String[] { REJECTSTATUS });
	            }
	
	            i++;
	        }
	    } else {
	        model.batchCreateNewEntryRow(entryName, 1);
	        if(isEmpty) {
	            isShowImageapQuestion = Boolean.FALSE;
	            showText = " ";
	            isShowHref = false;
	        }else{
	            isShowImageapQuestion = Boolean.TRUE;
	            showText = WFMultiLangConstants.getToDoTextName();
	        }
	        model.setValue(TEXTFIELD_NEXTNODE, showText, i);
	
	        ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), ENTRYENTITY_NEXTNODE, isShowHref,
	                REJECTSTATUS);
	        ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), ENTRYENTITY_NEXTNODE,
	                isShowPicturefieldNextnode, PICTUREFIELD_NEXTNODE);
	        ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), ENTRYENTITY_NEXTNODE, isShowImageapQuestion,
	                IMAGEAP_QUESTION);
	    }
	
	    // dataItems is rewritten from the list given here, so every path that shows rows leaves
	    // the cache matching the display.
	    this.getPageCache().put("dataItems", SerializationUtils.toJsonString(entryData));
	}
	
	/**给反馈信息设值
	 * @param entryData
	 */
	private void setEntryEntityForFeedback(List<Map<String, Object>> entryData){
		
		IDataModel model = this.getModel();
		String entryName = ENTRYENTITY_FEEDBACK;
		super.showClearEntryEntity(model, entryName);
		
		int i = 0;
		// The "no feedback" panel appears only when there is no feedback and the page is
		// view-only.
		Boolean onlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
		Boolean isShowFeedBack = Boolean.FALSE;
		
		if(0 < entryData.size()) {
			
			isShowFeedBack = Boolean.TRUE;
			Date createdate  = null;
			
			// 获取当前用户的ID
			String userid = RequestContext.get().getUserId();
			
			model.batchCreateNewEntryRow(entryName, entryData.size());
			for(Map<String, Object> data : entryData) {
				
				// 时间日期
				createdate = (Date)data.get("createdate");
				if(null != createdate) {
					model.setValue(TEXTFIELD_FEEDBACKTIME, createdate, i);
				}
				// 人员头像
				model.setValue(PICTUREFIELD_FEEDBACK, (String)data.get("avatar"), i);
				// 人员姓名
				model.setValue(TEXTFIELD_FEEDBACKNAME, (String)data.get("username"), i);
				// 反馈内容
				model.setValue(TEXTFIELD_FEEDBACKCONTENT, ((ILocaleString)data.get("feedbackmsg")).toString(), i);
				// 反馈信息的ID
				model.setValue(TEXTFIELD_FEEDBACKID, data.get("id"), i);
				// 判断该条数据是否是当前用户创建的,如果是则显示，不是则隐藏
				if(userid.equals(data.get(FEEDBACK_CREATORID).toString())) {
					
					model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
				} else {
					model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
				}
				i++;
			}
		} 
	
		this.getView().setVisible(isShowFeedBack, new String[]{entryName});
		this.getView().setVisible(!isShowFeedBack && onlyView, new String[]{FLEXPANELAP_FEEDBACKNOMSG});
	}

    /**
     * 转交人头像等信息给转交界面设值
     *
     * @param entryData
     */
    private void setEntryEntityForTransfer(List<Map<String, Object>> entryData) {

        IDataModel model = this.getModel();
        String entryName = ENTRYENTITY_TRANSFER;
        super.showClearEntryEntity(model, entryName);

        int i = 0;


        // An empty list leaves the transfer entry cleared with no rows.
        if (0 < entryData.size()) {
            model.batchCreateNewEntryRow(entryName, entryData.size());
            for (Map<String, Object> data : entryData) {

                // 人员头像
                model.setValue(PICTUREFIELD_TRANSFER, data.get("avatar"), i);
                // 人员id
                model.setValue(TEXTFIELD_TRANSFERID, data.get("returnDataUserId"), i);
                // 人员的姓名
                model.setValue(TEXTFIELD_TRANSFERNAME, data.get("returnDataUserName"), i);

                i++;
            }
        }

    }

	/**
	 * 审批要点给任务处理界面设值：任务上显示的审批要点，手动检查项待标注
	 */
	private void setEntryEntityForAuditPoint() {
		IDataModel model = this.getModel();
		super.showClearEntryEntity(model, ENTRYENTITY_AUDITPOINT);
		Long taskId = Long.valueOf(this.getPageCache().get(TASKID));
		for (AuditPointInstanceEntity auditPoint : super.getTaskService().getAuditPointInstancesByTaskId(taskId)) {
			// Audit points not marked for display get no row, so the submit checks never see them.
			if (!auditPoint.isDisplay()) {
				continue;
			}
			int row = model.createNewEntryRow(ENTRYENTITY_AUDITPOINT);
			model.setValue(AUDITPOINTS_INSID, auditPoint.getId(), row);
			model.setValue(AUDITPOINTS_TYPE, auditPoint.getType(), row);
			model.setValue(AUDITPOINTS_DISPLAYNAME, auditPoint.getDisplayname(), row);
			model.setValue(AUDITPOINTS_ISPASS, auditPoint.getCheckResult(), row);
			model.setValue(AUDITPOINTS_ISNEEDMARK, auditPoint.isNeedMark(), row);
			model.setValue(AUDITPOINTS_ISNEEDREASON, auditPoint.isNeedReason(), row);
			model.setValue(AUDITPOINTS_FAILEDREASON, auditPoint.getFailedReason(), row);
		}
	}

	/**给协办任务界面设值
	 * @param identityLinkEntities
	 */
	private void setEntryEntityForTaskCoordinate(List<IdentityLinkEntity> identityLinkEntities){
		
		// One row per coordination link: the ADMIN owner gets a fixed icon and a name from
		// ParticipantHelper, others an avatar (or a default image) and a formatted name from
		// wf_participant when one exists.
		IDataModel model = this.getModel();
		String entryName = ENTRYENTITY_TASKCOORDINATE;
		super.showClearEntryEntity(model, entryName);
		
		int i = 0;
		
		if(null != identityLinkEntities && !identityLinkEntities.isEmpty()) {
			
			model.batchCreateNewEntryRow(entryName, identityLinkEntities.size());
			Object userName = null;
			StringBuilder nameSb = new StringBuilder();
			FlowElement element = this.getAuditTaskElements();
			String nodeName = ((UserTask) element).getName();
			for(IdentityLinkEntity data : identityLinkEntities) {
				Map userInfo = super.getTaskService().getUserInfosByUserId(data.getOwnerId());
				String contxtPath = UrlService.getDomainContextUrl();
				userName = userInfo.get("username");
				if(WfConstanst.ADMIN.equals(data.getOwnerId())) {
					model.setValue(PICTUREFIELD_TASKCOORDINATE, contxtPath +"/icons/pc/other/xieban.png", i);
					userName = ParticipantHelper.getUserName(element, data.getTaskId());
					model.setValue(TEXTFIELD_COORDINATE, nodeName + "-" + userName, i);
					userName = userInfo.get("username");
				} else {
					
					String avatar = (String) userInfo.get("avatar");
					if(WfUtils.isEmpty(avatar)) {
						avatar = contxtPath+"/images/pc/emotion/default_person_82_82.png";
					}
					model.setValue(PICTUREFIELD_TASKCOORDINATE, avatar, i);
					
					QFilter filter1 = new QFilter("taskid", "=", data.getTaskId());
					QFilter filter2 = new QFilter("userid", "=", data.getOwnerId());
					QFilter[] filters = { filter1, filter2 };
					DynamicObject identityLink = QueryServiceHelper.queryOne("wf_participant", "usernameformatter", filters);
					String userNameFormatter = (String) identityLink.get("usernameformatter");
					if(WfUtils.isNotEmpty(userNameFormatter)){
						model.setValue(TEXTFIELD_COORDINATE, nodeName + "-" + userNameFormatter, i);
					}
					else{
						model.setValue(TEXTFIELD_COORDINATE, nodeName + "-" + userName, i);
					}
				}
				
				nameSb.append(userName).append(',');
				
				i++;
			}
			// The opinion comes from the first link only; the attachments go onto row 0.
			if (WfUtils.isNotEmpty(identityLinkEntities.get(0).getTransferOpinion())) {
				model.setValue(CONTENT_COORDINATE,
						WfUtils.getLocaleValue(identityLinkEntities.get(0).getTransferOpinion()));
			}
			// 协办意见
			String coordinateMsg = CoordinateRecordUtil.getCoordinateMsg(this.getPageCache().get("taskid"),
					RequestContext.get().getUserId(),"coordinate");
			if(coordinateMsg != null) {
				model.setValue(MSG_TASKCOORDINATE, coordinateMsg);
			}
			
			// 添加附件 且添加一行
			Object[] attIds = CoordinateRecordUtil.getCoordinateAttachments(this.getPageCache().get("taskid"),
					RequestContext.get().getUserId());
			if (attIds != null) {
				model.setValue(ATTACHMENT_TASKCOORDINATE, attIds, 0);
			}
			
			if (0 != nameSb.length()) {
				// The trailing comma is trimmed: "A,B," becomes "A,B".
				this.getPageCache().put("taskCoordinateOwnerName", nameSb.substring(0, nameSb.length() - 1));
			}
		} 
	}
	
	/**
	 * 协办任务提交动作
	 */
    private void showSubmitTaskCoordinate() {

        // Checks in order: the task exists, a coordination record exists, the task is not
        // suspended, and an opinion is filled in.
        String taskid = this.getPageCache().get("taskid");
        boolean exists = WfUtils.exist("wf_task", taskid);
        if (!exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该任务不存在，可能已经被处理。", APPROVAL_PAGE_PLUGIN_NEW_18, "bos-wf-formplugin"));
            return;
        }
        exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.parseLong(taskid));
        if (!exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该任务不存在，可能已经被处理。", APPROVAL_PAGE_PLUGIN_NEW_18, "bos-wf-formplugin"));
            return;
        }
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskid))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_25", "bos-wf-formplugin"));
            return;
        }
        ILocaleString taskCoordinateOpinion = (ILocaleString)this.getModel().getValue(MSG_TASKCOORDINATE);
        // 检查信息是否写全
        if (WfUtils.isEmpty(taskCoordinateOpinion)) {
            this.getView().showTipNotification(WFMultiLangConstants.getTaskCoordinateMsgName());
            return;
        }
        Boolean isSuccess = super.showSubmitTaskCoordinate(taskid, taskCoordinateOpinion, ATTACHMENT_TASKCOORDINATE);
        if (isSuccess) {
            // 关闭页面
            showClosePage(this.getTaskCoordinaterpSucMsg(this.getPageCache().get("taskCoordinateOwnerName")));
        }

    }

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// Each tab loads at most once, marked by its key in the cache; any tab key is marked even
		// when it loads nothing.
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin"));
			return;
		}
		ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
		
		/*
		 * 选择审批记录时，加载审批记录
		 * 选择反馈时，加载任务反馈记录
		 */
		String key = evt.getTabKey();
		if(null == this.getPageCache().get(key)) {
			switch(key) {
			    case TABPAGEAP_APPROVALRECORD:
			        super.showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, super.isHideYzj(), Boolean.FALSE);
			        break;
			    case TABPAGEAP_FEEDBACK:
			        if(WfConfigurationUtil.getShowTabFeedback()) {
			            showFeedbackInfo();
			        }
			        break;
                default:
                    break;
			}
			this.getPageCache().put(key, "true");
		}
	
	}

	/*
	 * 当前用户已不能处理该任务时，停止进度条，提示成功并以只读方式重新加载页面
	 */
	@Override
	public void onProgress(ProgressEvent evt) {
	    
	    String taskId = this.getPageCache().get("taskid");
	    // Acts only while a task id is cached and the user can no longer operate on it; FALSE is
	    // passed where the click handlers pass TRUE.
	    if(WfUtils.isNotEmpty(taskId) && !super.canDoOperation("wf_participant", false)) {
	        ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
	        
	        if(null != progressBar) {
	            progressBar.stop();
	        }
	        
	        String message = this.getPageCache().get(SUCCESSMSG);
	        if(WfUtils.isEmpty(message)) {
	            message = ResManager.loadKDString("操作成功。", "ApprovalPagePluginNew_24", "bos-wf-formplugin");
	        }
	        this.getView().showSuccessNotification(message);
	        /*
	         * 更新页面展示
	         */
	        FormShowParameter parameter = this.getView().getFormShowParameter();
	        // Reloads as view-only: loadAgain "true" stops addToolBarItems from adding buttons
	        // again, and type becomes "handled" unless it is "dynApply".
	        parameter.setCustomParam("onlyView", Boolean.TRUE);
	        parameter.setCustomParam("loadAgain", "true");
	        if(!"dynApply".equals(parameter.getCustomParam("type"))){
	            parameter.setCustomParam("type", "handled");
	        }
	        this.getModel().createNewData();
	        this.getView().updateView();
	    }
	}

	/**
     * 保存成功提示消息并启动进度条，进度回调中刷新页面
     * 
     * @param message
     */
    private void showClosePageForView(String message) {
        // The message is cached for onProgress, which shows it once the task is no longer open to
        // the user.
        this.getPageCache().put(SUCCESSMSG, message);

        this.getView().setVisible(Boolean.TRUE, new String[] { KEY_PROGRESSBAR });

        ProgressBar progressBar = (ProgressBar)this.getView().getControl(KEY_PROGRESSBAR);
        if (null != progressBar) {
            progressBar.start();
        }
    }
	
	/**
     * 获取数据获取进行真正的提交动作
     */
    private void doSubmit() {
        
        ILocaleString approvalMsg = (ILocaleString)this.getModel().getValue(MSG_APPROVAL);

        // The subscription flag is read only when the cached isBackToBackVote is false and
        // isYunzhijiaTask is true.
        Boolean isBackToBackVote = Boolean.parseBoolean(this.getPageCache().get("isBackToBackVote"));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
        
        boolean subscribeSign = false;
        if(!isBackToBackVote && isYunzhijiaTask) {
            subscribeSign = (Boolean)this.getModel().getValue(SUBSCRIBESIGN);
        }
        
        String checkedValue = (String) this.getModel().getValue(COMBO_DECISION);

        JSONObject arg = super.showSubmitApprovalData(approvalMsg, subscribeSign,
                this.getView().getPageId(), checkedValue,this.getPageCache().get("dataItems"));

        // Only a successful submit closes the page, with the default message.
        Boolean isSubmitSuccess = super.submitData(arg);
        if(isSubmitSuccess) {
            this.showClosePage(null);
        }
    }
	
	/**
     * 设置审批决策选项到页面Cache
     */
    protected void setDecisionOptionIntoPageCache() {
        
        Map<String, String> pageCacheMap = new HashMap<>();
        // Assigns the inherited decisionOptionList; a missing or empty list throws
        // WFTaskException, which afterCreateNewData hands to its error handler.
        decisionOptionList = this.getDecisionOptions(this.getAuditTaskElements());
        
        if(null == decisionOptionList || decisionOptionList.isEmpty()) {
            throw new WFTaskException(WFErrorCode.decisionOptionsNotExist());
        }
        else {
            pageCacheMap.put("decisionOptionList", SerializationUtils.toJsonString(decisionOptionList));
            this.getPageCache().put(pageCacheMap);
        }
    }

    /**
     * 获取审批决策选项
     */
    public  List<DecisionOption> getDecisionOptions(FlowElement element) {
        
        // Only a UserTask yields options; any other element returns null, which the caller treats
        // as missing.
        if (element instanceof UserTask) {
            return ((UserTask)element).getDecisionOptions();
        }
        return null;
    }
    
    private void showCirculateLog() {
        String taskId = this.getPageCache().get("taskid");
        // The circulation log form is built by WorkflowTCDataPluginUtil from the cached task id
        // and shown as returned.
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));
        this.getView().showForm(para);
    }

}
