/*
 * Runs the mobile approval page for one workflow task. afterCreateNewData resolves the task from
 * the form's custom parameters, fills the bill header, status image, approval record and feedback
 * area, and builds the bottom toolbar at runtime according to the task type: to handle, handled,
 * to apply, or view-only. The key of every generated button is joined with commas into the
 * "btnkeys" page-cache entry, so onGetControl and initialize can attach click and item-click
 * listeners on later requests. Clicks go through click or itemClick into floating forms such as
 * the opinion page, the deal page, the feedback form and the user picker. closedCallBack and
 * confirmCallBack then branch on the returned action id. State shared between these steps,
 * including task id, process instance id and decision strings, travels through the page cache as
 * strings, and each decision string is split on "_and_" into name, number and type.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.UserEdit;
import kd.bos.lang.Lang;
import kd.bos.list.events.DataSelectEvent;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.metadata.form.mcontrol.MToolbarAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

/**
 * 审批界面的plugin
 */

public class ApprovalPageMobPlugin extends ApprovalPluginNew {

	/**
	 * Resource key for the tip shown in confirmCallBack when a coordinate withdraw is refused
	 * because the current user is already an approver (participant) of the task.
	 */
	private static final String APPROVAL_PAGE_MOB_PLUGIN_37 = "ApprovalPageMobPlugin_37";

	/** 工作流单据名称 **/
	private static final String LABELAP_BILLNAME = "labelap_billname";
	
	/**流程状态的Iamge Key*/
	private static final String IMAGEAP_TODO = "imageap_todo"; 
	/**流程状态的Iamge Key*/
	private static final String IMAGEAP_COMP = "imageap_comp"; 
	
	/** 用户F7控件key **/
	protected static final String USERF7CONTROL = "userf7control";
	
	/**审批按钮*/
	private static final String MTOOLBARAP = "mtoolbarap";
	
	/** 是否PC展示标识 **/
	private final Boolean ISPCSHOWVALUE = Boolean.FALSE;
	
	/**未审批的 Key*/
	private static final String UNAUDITED = "unaudited";
	/**进行中的 Key*/
	private static final String PROCESSING = "processing";
	
	/** 不通过 **/
	private static final String NOT_PASS = "not_pass";

	/**完成的 Key*/
	private static final String COMPLETED = "complete";
	
	/**FormShowParameter*/
	private static final String FORMSHOWPARAMETER = "FormShowParameter";
	
	/**CustomParams*/
	private static final String CUSPARAMS = "CustomParams";
	
	/**apptype*/
	private static final String APPTYPE = "apptype";
	
	private static final String MSGID = "msgId";
	
	/**
	 * Key of the toolbar that addDynamicButtons and addDynamicButtonsInView build at runtime. The
	 * same key is passed to showPageForView when the page switches to view mode after an
	 * operation.
	 */
	private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";
	
	/** 反馈添加 **/
	private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";
	/** 反馈数量 **/
	private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";
	/** 反馈信息列表 **/
	private static final String ENTRYENTITY = "entryentity";
	/** 反馈人头像 **/
	private static final String IMAGEAP_FEEDBACK = "imageap_feedback";
	/** 反馈人名称 **/
	private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";
	/**反馈信息 **/
	private static final String FEEDBACKMSG = "feedbackmsg";
	/**是否显示反馈收回 **/
		private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
		/**反馈信息主键 **/
		private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
		/**反馈信息用户 **/
		private static final String FEEDBACK_CREATORID = "creatorid";
	/**反馈收回 **/
	private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
	
	/**添加反馈动态表单*/
	private static final String FEEDBACKMOBILE = "wf_feedbackmobile";
	/**流程审批表单 */
	protected static final String WF_APPROVALDEALPAGEMOBILE = "wf_approvaldealpagemobile";
	/**流程驳回表单 */
	protected static final String WF_APPROVALREJECTMOBILE = "wf_approvalrejectmobile";
	
	/** 转交按钮的btnkey **/
	protected static final String BTNTRANSFER = "btntransfer";
	
	/**群组讨论的名称*/
	private static final String GROUPDISCUSS = "groupdiscuss";
	
	/**评审讨论的名称*/
	private static final String REVIEWDISCUSS = "reviewdiscuss";
	
	/** 协作按钮的btnKey **/
	protected static final String BTNCOORDINATE = "btncoordinate";
	
	/** 显示用户F7页的类型 **/
	protected static final String SHOWPAGETYPE = "showPageType";
	
	/** 显示用户F7页的标题 **/
	protected static final String SHOWPAGETITLE = "showPageTitle";
	
	/** 是否显示用户F7页面 **/
	protected static final String SHOWUSERF7PAGE = "showUserF7Page";
	
	/** 关闭用户F7页面回来的处理类型 **/
	protected static final String SHOWUSERF7PAGEFROMWHERE = "showUserF7PageFromWhere";
	
	/** 关闭用户F7页面回来的处理类型(主表) **/
	protected static final String SHOWUSERF7PAGEFROMMAIN = "showUserF7PageFromMain";
	
	/** 关闭用户F7页面回来的处理类型(明细) **/
	protected static final String SHOWUSERF7PAGEFROMDETAIL = "showUserF7PageFromDetail";
		
	/**同意的名称*/
	private static final String MBARITEM_APPROVAL = "mbaritem_approval";
	
	/**驳回的名称*/
	private static final String MBARITEM_REJECT = "mbaritem_reject";
	
	/**更多的名称*/
	private static final String MBARITEM_MORE = "mbaritem_more";
	
	/**协作处理的名称*/
	private static final String  MBARITEM_COORDINATE  = "mbaritem_coordinate";
	
	/**抄送按钮的btnKey **/
	protected static final String BTNCIRCULATION = "btncirculation";
	
	 /** 工作流用户选择页--撤回按钮key  */
	private static final String BTNWITHDRAW = "btnwithdraw";
	
	 /** 工作流用户选择页--催办按钮key  */
	protected static final String BTNREMINDER = "btnreminder";
			 
		/**菜单中按钮列表*/
	private static final String BTNKEYS = "btnkeys";
	
	/**
	 * Lower-camel variant of the custom-parameter key; the page cache and form parameters in this
	 * class use the CUSPARAMS spelling instead.
	 */
	private static final String CUSTOMPARAMS = "customParams";
	
	/**
	 * Action id given to the add-feedback floating form; closedCallBack matches it
	 * case-insensitively and then reloads the feedback entry rows.
	 */
	private static final String ADDFEEDBACKCALLBACK = "addfeedbackcallback";
	
	/** 审批按钮 **/
	protected static final String APPROVALBTN = "approvalBtn";
	/**下一个节点的节点信息**/
	protected static final String GETNEXTNODEMAP = "getNextNodeMap";
	/**decision参数**/
	protected static final String DECISION = "decision";
	
	/** 是否从审批动态表单界面过来的按钮（vue审批界面） **/
	protected static final String ISFROMAPPROVALDEALPAGE = "isFromApprovalDealPage";
	/** 是否从审批动态表单界面过来的按钮（审批界面） **/
	protected static final String FROMREJECTMOBILE = "fromRejectMobile";
		
	/**当前节点名称**/
	protected static final String NODETEXT = "nodetext";
	
	/** 审批成功页面 **/
	protected static final String WF_APPROVALMOBSUCCESS = "wf_approvalmobsuccess";
	
	/** 审批成功提示成功提示信息 **/
	protected static final String SUCCESSINFO = "successInfo";
	
	/** 审批成功提示详细信息 **/
	protected static final String SUCCESSDETAILINFO = "successDetailInfo";
	
	/** 取消操作 **/
	protected static final String OPERATION_CANCEL = "cancel";
	
	/**
	 * Page-cache key that holds the full "name_and_number_and_type" decision string of a pending
	 * terminate decision, written by showApprovalBtn and read back by showSubmitTerminate.
	 */
	private static final String OPERATEFORTERMINATE = "operateforterminate";
	
	private static final String BACKCOLORFORAPPROVAL = "#4598F0";
	private static final String FORECOLORFORAPPROVAL = "#FFFFFF";
	
	/** 用户ids **/
	protected static final String USER_IDS = "user_ids";


	/**
	 * Delegates to the parent's setPreOpenForm with Boolean.FALSE, the same value this class
	 * stores as its isPCShow flag.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.setPreOpenForm(e, Boolean.FALSE);
	}
	
	/**
	 * Order matters here. The isPCShow flag goes into the custom parameters before the task is
	 * resolved. The applier cache is written before showInitUserInfo reads "bizApplierName".
	 * showDetailPageByType writes the "imageName" entry that showInitUserInfo later reads. Any
	 * exception goes to the parent's initial-error handler, so a partially rendered page is
	 * possible.
	 */
	@Override
	public void afterCreateNewData(EventObject evt) {
		try {
			// 显示单据信息面板，隐藏用户F7控件
			this.getView().setVisible(Boolean.TRUE, "flexpanelap_billinfo");
			// The user F7 control stays hidden; it is only opened programmatically by
			// showUserF7PageByType through showDataSelect.
			this.getView().setVisible(Boolean.FALSE, "userf7control");

			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// The flag is put into the live custom-parameter map, so the map later handed to
			// getTypeFromParams, getTaskInfoByParams and callRecordReadTime already carries it.
			customParams.put("isPCShow", ISPCSHOWVALUE);
			
			ApprovalPluginUtil.getTypeFromParams(customParams);
			
			TaskHandleContext context = super.getTaskInfoByParams(customParams);
			// When the task cannot be resolved, nothing else is rendered. The read time is still
			// recorded, but only when the reason is "taskNotExistReason_notExist".
			if (!context.getTaskExist()) {
				if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
					ApprovalPluginUtil.callRecordReadTime(context, customParams);
				}
				// confirmCallBack sets "notShowConfirmTips" to "true" after a withdraw, so the
				// not-exist message is suppressed on the page reload that follows a withdraw by
				// this user.
				String notShowConfirmTips = getPageCache().get("notShowConfirmTips");
				if (!Boolean.parseBoolean(notShowConfirmTips)) {
					String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
					// The callback id "callBack_withdraw" makes confirmCallBack close the page
					// once the user dismisses this message, whatever button was pressed.
					getView().showMessage(taskNotExistInfo, MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));
				}
				return;
			}
			// 缓存申请人信息
			this.setPageCacheForApplierInfo(context.getTask());
			
			// Must run before showInitUserInfo. It also decides, through the cached task type,
			// which toolbar variant is built later in the flow.
			this.showDetailPageByType(context);// 展示动态表单

			super.loadBillPage(context);// 展示单据

			// The first argument is the mobile flag (false), so the record is rendered in its
			// mobile form.
			super.showApprovalRecord(ISPCSHOWVALUE, Boolean.TRUE, super.isHideYzj(), Boolean.TRUE);// 流程意见展示

			this.showInitUserInfo(context);// 基础信息展示

			// 样式
			this.showStyleForPanel();

			this.showMobileBillForExtendBtn(context);// 审批按钮 及扩展按钮
						
			// The read time is recorded only after all rendering steps succeed; an exception in
			// any earlier step skips it.
			ApprovalPluginUtil.callRecordReadTime(context, customParams);			
		} catch (Exception e) {
			super.dealWithExceptionForInitial(e);
		}
	}
	

	/**
	 * 缓存申请人信息
	 * @param task
	 */
	private void setPageCacheForApplierInfo(TaskInfo task) {
		// Both values are cached as strings. The starter name is stored in the request's locale
		// value, and showInitUserInfo composes it into the bill title.
		this.getPageCache().put("bizApplier", String.valueOf(task.getStarterId()));
		this.getPageCache().put("bizApplierName", task.getStartName().getLocaleValue());
	}
	
	/**
	 * 样式
	 */
	private void showStyleForPanel(){
		// Pushes the same "rd" metadata property to the left and right style panels with mirrored
		// value strings, so the two panels get opposite corner settings. Capacity 1 matches the
		// single entry.
		Map<String, Object> prop_left = new HashMap<String, Object>(1);
		prop_left.put("rd", "0 10px 10px 0");
		this.getView().updateControlMetadata("flexpanelap_style_left", prop_left);
		Map<String, Object> prop_right = new HashMap<String, Object>(1);
		prop_right.put("rd", "10px 0 0 10px");
		this.getView().updateControlMetadata("flexpanelap_style_right", prop_right);
	}
	

	/**
	 * Runs on every request for this form. The listener rebinding below happens at most once: only
	 * when "isInitial" is still unset, the last closeCallBack operation cached by closedCallBack
	 * was "cancel", and a button-key list exists. Setting "isInitial" afterwards stops any repeat.
	 */
	@Override
	public void initialize() {
		/** 检测该处理是否来着移动端 **/
		this.getPageCache().put("isPCShow", ISPCSHOWVALUE.toString());

		String closeCallBackCache = this.getPageCache().get("closeCallBack");
		String btnkeys = this.getPageCache().get("btnkeys");
		if(WfUtils.isEmpty(this.getPageCache().get("isInitial")) && WfUtils.isNotEmpty(closeCallBackCache) && (OPERATION_CANCEL.equals(closeCallBackCache) && WfUtils.isNotEmpty(btnkeys))){
			// The same comma-joined key list is used for both click and item-click listeners,
			// because toolbar items can raise either event.
			this.addClickListeners(btnkeys.split(","));
			this.addItemClickListeners(btnkeys.split(","));
			this.getPageCache().put("isInitial","true");
		}
	}

	
	/**
	 * @param context
	 */
	private void showDetailPageByType(TaskHandleContext context) {
		// Reads the task type from the page cache, not from the context. The image cache is always
		// filled first, so status pictures appear in view mode as well.
		String type = this.getPageCache().get("tasktype");
		
		this.setPageCacheForImageByType(type);// 设置状态图片缓存
		
		Boolean onlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
		Boolean fromHistory = Boolean.parseBoolean(this.getPageCache().get("fromHistory"));
		// View mode applies when any one of these holds: onlyView, type "applyed", a history entry
		// opened as "toHandle", or "isBillExist" not "true". For example, fromHistory=true with
		// type "toHandle" gives view mode even if onlyView is false.
		if (onlyView || "applyed".equals(type) || (fromHistory && "toHandle".equals(type)) 
				|| !Boolean.parseBoolean(this.getPageCache().get("isBillExist"))) {
			logger.info("是查看状态");
			this.getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
			this.getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);
			
			// The view-mode toolbar offers at most a withdraw button plus the flow-chart button.
			this.addDynamicButtonsInView(type,context);
		} else {
			// 设置一些页面中需要用到的
			if (isFromDingDing() && !AuditTask.class.isInstance(context.getFlowElement()) && "toHandle".equals(type)) {
				type = "toApply";
				this.getPageCache().put("tasktype", type);
			}
			this.getView().setVisible(Boolean.TRUE, MTOOLBARAPBUTTNOS);
			this.getView().setVisible(Boolean.TRUE, LABELAP_ADDFEEDBACK);
			
			// Audit-related cache entries are prepared only for live tasks; tasks opened from
			// history skip this step.
			if (!fromHistory) {
				super.setPageCacheForAudit(context);
			}
			this.addDynamicButtons(type, context.getTaskCoordinate(), context.getTaskId());
		}
	}
	
	/**
	 * 查看状态下的按钮：满足条件时显示撤回按钮，并始终显示流程图按钮
	 */
	private void addDynamicButtonsInView(String type,TaskHandleContext context) {
		String backColor = "#ffffff";
		String foreColor = "#1D1D1D";
		MToolbarAp mToolbarAp = new MToolbarAp();
		mToolbarAp.setKey(MTOOLBARAPBUTTNOS);
		MBarItemAp itemAp = null;
		StringBuilder btnkeys = new StringBuilder();
		
		// Checks whether the current user holds a "coordinate" participant record for this task;
		// the result feeds the withdraw-button condition below.
		boolean participant = CoordinateRecordUtil.isParticipant(context.getTaskId(), RequestContext.get().getUserId(), "coordinate"); 
		Object isCirculateTaskStr = this.getView().getFormShowParameter().getCustomParam("onlyView");
		// A missing onlyView parameter counts as false; any other value is read through its
		// toString.
		boolean isCirculateTask = (null == isCirculateTaskStr ? false : Boolean.parseBoolean(isCirculateTaskStr.toString()));
		if (!isCirculateTask && ((context.getTaskCoordinate() && participant) 
				|| (!context.getPcShow() && "handled".equals(context.getType())))
				&& CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")) {
			// 当有参与者记录那么就显示撤回按钮
			String btnTextName = ResManager.loadKDString("撤回任务", "ApprovalPageMobPlugin_12", "bos-wf-formplugin",
					new Object[] {});
			itemAp = this.setMBarItem(btnTextName, BTNWITHDRAW, backColor,
					foreColor, PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
			mToolbarAp.getItems().add(itemAp);
			btnkeys.append(BTNWITHDRAW).append(',');
		}
		
		// The flow chart is the one button every view-mode toolbar carries, so the saved key list
		// is never empty here.
		itemAp = this.setMBarItem(WFMultiLangConstants.getFlowChartName(), "btnviewflowchart", backColor,foreColor, PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		mToolbarAp.getItems().add(itemAp);
		btnkeys.append("btnviewflowchart").append(',');
		mToolbarAp.setItemStyle(3);
		// The parent resolves the toolbar control's real name, and the generated metadata replaces
		// that control wholesale.
		String realMToolbarName = super.getMToolbarName(getView(), MTOOLBARAP);
		this.getView().updateControlMetadata(realMToolbarName, mToolbarAp.createControl());
		
		// Stored with a trailing comma, for example "btnwithdraw,btnviewflowchart,"; onGetControl
		// and initialize consume this string.
		this.getPageCache().put(BTNKEYS, btnkeys.toString());
	}

	/**
	 *根据参数动态添加按钮
	 * @param type
	 * @param isTaskCoordinate
	 * @param taskId
	 */
	private void addDynamicButtons(String type, Boolean isTaskCoordinate, Long taskId) {
		// Cached so that closedCallBack, on the btncoordinate action, knows whether the task
		// itself is a coordination task; showDealPageInfoForUserF7 also forwards it.
		this.getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());
		
		String backColor = "#ffffff";
		String foreColor = "#1D1D1D";
		MToolbarAp mToolbarAp = new MToolbarAp();
		mToolbarAp.setKey(MTOOLBARAPBUTTNOS);
		MBarItemAp itemAp = null;
		StringBuilder btnkeys = new StringBuilder();
		if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
			// A coordination task shows only the coordinate-handle button. Decisions and
			// discussion apply only to ordinary approval tasks.
			if (isTaskCoordinate) {
				this.addDynamicButtonsForCoordinate(btnkeys, backColor, foreColor, mToolbarAp);
			} else {
				this.addDynamicButtonsForDecision(btnkeys, backColor, foreColor, mToolbarAp);
				this.addDynamicButtonsForDiscuss(btnkeys, backColor, foreColor, mToolbarAp);
			}
			this.addDynamicButtonsForMore(btnkeys, backColor, foreColor, mToolbarAp, isTaskCoordinate);
		} else if ("handled".equals(type)) {
			// Withdraw stays visible only while the historic instance has no end time and the
			// cached assignee id parses to a value above 0. For example, an "assigneeid" of "0" or
			// a missing one hides it.
			Boolean isShowWithdraw = Boolean.TRUE;
			
			String processInstanceId = this.getPageCache().get("processInstanceId");
			if (WfUtils.isNotEmpty(processInstanceId)) {
				// A missing history record leaves the flag true, so the assignee check alone
				// decides.
				HistoricProcessInstanceEntity entity = this.getHistoryService().getHistoricProcessInstance(Long.valueOf(processInstanceId));
				if (null != entity && null != entity.getEndTime()) {
					isShowWithdraw = Boolean.FALSE;
				}
			}
			if (isShowWithdraw) {
				String assigneeId = this.getPageCache().get("assigneeid");
				if (WfUtils.isNotEmpty(assigneeId)) {
					isShowWithdraw = (Long.parseLong(assigneeId) > 0);
				} else {
					isShowWithdraw = Boolean.FALSE;
				}
			}   
			if (isShowWithdraw) {
				// 流程未结束且有处理人时显示撤回按钮
				String btnTextName = ResManager.loadKDString("撤回任务", "ApprovalPageMobPlugin_12", "bos-wf-formplugin",
						new Object[] {});
				itemAp = this.setMBarItem(btnTextName, BTNWITHDRAW, backColor,
						foreColor, PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
				mToolbarAp.getItems().add(itemAp);
				btnkeys.append(BTNWITHDRAW).append(',');
			}
			itemAp = this.setMBarItem(WFMultiLangConstants.getFlowChartName(), "btnviewflowchart", backColor,foreColor, PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			mToolbarAp.getItems().add(itemAp);
			btnkeys.append("btnviewflowchart").append(',');
		} else if ("toApply".equals(type)){
			// 流程撤销与催办按钮
			String processInstanceId = this.getPageCache().get("processInstanceId");
			if (WfUtils.isNotEmpty(processInstanceId)) {
				ExecutionEntity entity = this.getRuntimeService().getProcessInstance(Long.valueOf(processInstanceId));
				if (entity != null) {
					String btnTxtValue = ResManager.loadKDString("撤销流程", "ApprovalPageMobPlugin_41", "bos-wf-formplugin",
							new Object[] {});
					// Revoke reuses the BTNWITHDRAW key, so clicking it goes through the same
					// confirm-and-withdraw path in click and confirmCallBack.
					itemAp = this.setMBarItem(btnTxtValue, BTNWITHDRAW, backColor,
							foreColor, PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
					mToolbarAp.getItems().add(itemAp);
					btnkeys.append(BTNWITHDRAW).append(',');

					itemAp = this.setMBarItem(WfConfigurationUtil.getUrgeName(), BTNREMINDER, backColor,
							foreColor, PictureResourceEnum.MOBILE_APPROVAL_REMIND.getValue());
					mToolbarAp.getItems().add(itemAp);
					btnkeys.append(BTNREMINDER).append(',');
				}
			}
		} 
		// All runtime toolbars use item style 3.
		mToolbarAp.setItemStyle(3);
		String realMToolbarName = super.getMToolbarName(getView(), MTOOLBARAP);
		this.getView().updateControlMetadata(realMToolbarName, mToolbarAp.createControl());
		
		// Overwrites any earlier list, so onGetControl only binds the buttons of the toolbar built
		// last.
		this.getPageCache().put(BTNKEYS, btnkeys.toString());
	}
	
	/**
	 * 设置详情页中图片资源
	 * @param type
	 */
	private void setPageCacheForImageByType(String type){
		String imageName = null;
		String imageValue = null;
		Boolean isShowMToolbar = Boolean.TRUE;
		Boolean isShowWithdraw = Boolean.TRUE;
		String imageType = null;
		String lang = RequestContext.get().getLang().toString();
		if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
			imageName = IMAGEAP_TODO;
			imageType = UNAUDITED;
			imageValue = this.getPictureResource(imageType, lang);
		} else if ("handled".equals(type)) {
			String processInstanceId = this.getPageCache().get("processInstanceId");
			// The historic instance can only be looked up when the cache holds a process instance
			// id; without one, "handled" gets no image.
			if (WfUtils.isNotEmpty(processInstanceId)) {
				HistoricProcessInstanceEntity entity = this.getHistoryService().getHistoricProcessInstance(Long.valueOf(processInstanceId));
				if (null != entity) {
					Date endTime = entity.getEndTime();
					if (null == endTime) {
						imageName = IMAGEAP_TODO;
						imageType = PROCESSING;
						imageValue = this.getPictureResource(imageType, lang);
					} else {
						// For a finished instance both flags become false before the reason is
						// inspected.
						isShowWithdraw = Boolean.FALSE;
						isShowMToolbar = Boolean.FALSE;
						String reason = entity.getDeleteReason();
						if (WfUtils.isEmpty(reason)) {
							imageName = IMAGEAP_COMP;
							imageType = COMPLETED;
							imageValue = this.getPictureResource(imageType, lang);
						} else if(reason.contains("terminate end event")) {
							imageName = IMAGEAP_COMP;
							imageType = NOT_PASS;
							imageValue = this.getPictureResource(imageType, lang);
						}
					}
				}
			}
		}else if ("toApply".equals(type)) {
				imageName = IMAGEAP_TODO;
				imageType = PROCESSING;
				imageValue = this.getPictureResource(imageType, lang);
		}
		// The badge is cached under two entries: "imageName" names the image control, and an entry
		// keyed by that control name holds the URL that showInitUserInfo applies.
		if (WfUtils.isNotEmpty(imageName)) {
			this.getPageCache().put("imageName", imageName);
			this.getPageCache().put(imageName,imageValue);
		}
		// Both flags are always written, as "true" unless a handled instance has already ended.
		this.getPageCache().put("isShowMToolbar", isShowMToolbar.toString());
		this.getPageCache().put("isShowWithdraw", isShowWithdraw.toString());		
	}
	
	/**
	 * 获取右上角标签页图片路径
	 * @param imageType
	 * @param lang
	 * @return
	 */
	private String getPictureResource(String imageType, String lang){
		String ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();
		
		if(Locale.SIMPLIFIED_CHINESE.toString().equals(lang)){
			switch (imageType) {
			case UNAUDITED:ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_CN.getValue();break;
			case PROCESSING:ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_CN.getValue();break;
			case NOT_PASS:  ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_CN.getValue();break;
			case COMPLETED: ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_CN.getValue();break;
			default:break;
			}
		}else if(Locale.TRADITIONAL_CHINESE.toString().equals(lang)){
			switch (imageType) {
			case UNAUDITED:ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_TW.getValue();break;
			case PROCESSING:ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_TW.getValue();break;
			case NOT_PASS:  ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_TW.getValue();break;
			case COMPLETED: ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_TW.getValue();break;	
			default:break;
			}
		}else{
			switch (imageType) {
			case UNAUDITED:ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();break;
			case PROCESSING:ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_US.getValue();break;
			case NOT_PASS:  ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_US.getValue();break;
			case COMPLETED: ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_US.getValue();break;		
			default:break;
			}
		}
		return ret;
	}
	
	/**
	 * 讨论控制条件
	 * @param btnkeys
	 * @param backColor
	 * @param foreColor
	 * @param mToolbarAp
	 */
	private void addDynamicButtonsForDiscuss(StringBuilder btnkeys, String backColor, 
			String foreColor, MToolbarAp mToolbarAp) {
		
		if (WfConfigurationUtil.isYunzhijiaEnable() && !super.isHideYzj() && !super.isHideDiscuess()) {
			String imageUrl = PictureResourceEnum.MOBILE_DISCUSS_BAR.getValue();// 群组讨论按钮
			Boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
			MBarItemAp itemApDiscuss = null;
			// When the cached "isYunzhijiaTask" is "true", a "discuss" bar item carries two
			// dropdown entries, group and review, and all three keys are recorded. Otherwise a
			// single bar item keyed groupdiscuss opens the group discussion directly.
			if(isYunzhijiaTask){
				String discussTxt =ResManager.loadKDString("讨论", "ApprovalPageMobPlugin_18", "bos-wf-formplugin",new Object[] {});
				itemApDiscuss = this.setMBarItem(discussTxt, "discuss", backColor,foreColor, imageUrl);
				btnkeys.append("discuss").append(',');	
				DropdownItem dropdownItemForGroup = this.setDropdownItem(GROUPDISCUSS, WFMultiLangConstants.getGroupDiscussName(), null);
				itemApDiscuss.getDropdownItems().add(dropdownItemForGroup);
				btnkeys.append(GROUPDISCUSS).append(',');	
				DropdownItem dropdownItemForReview = this.setDropdownItem(REVIEWDISCUSS, WFMultiLangConstants.getReviewDiscussName(), null);
				itemApDiscuss.getDropdownItems().add(dropdownItemForReview);
				btnkeys.append(REVIEWDISCUSS).append(',');	
			}else{
				String discussTxt =ResManager.loadKDString("讨论", "ApprovalPageMobPlugin_18", "bos-wf-formplugin",new Object[] {});			
				itemApDiscuss = this.setMBarItem(discussTxt, GROUPDISCUSS, backColor,foreColor, imageUrl);
				btnkeys.append(GROUPDISCUSS).append(',');
			}
			mToolbarAp.getItems().add(itemApDiscuss);	
		}
	}

	/**
	 * 显示协作按钮
	 * @param btnkeys
	 * @param backColor
	 * @param foreColor
	 * @param mToolbarAp
	 */
	private void addDynamicButtonsForCoordinate(StringBuilder btnkeys, String backColor, 
			String foreColor, MToolbarAp mToolbarAp) {
		MBarItemAp itemApApproval = this.setMBarItem(String.format(ResManager.loadKDString("%s处理", "ApprovalPageMobPlugin_10", "bos-wf-formplugin",new Object[] {}),WfConfigurationUtil.getCoordinateName()), 
				MBARITEM_COORDINATE, backColor,foreColor, null);
		btnkeys.append(MBARITEM_COORDINATE).append(',');
		mToolbarAp.getItems().add(itemApApproval);
	}

	/**
	 * 拼接审批
	 * @param btnkeys
	 * @param backColor
	 * @param foreColor
	 * @param mToolbarAp
	 */
	private void addDynamicButtonsForDecision(StringBuilder btnkeys, String backColor, 
			String foreColor, MToolbarAp mToolbarAp) {
		// 依据每一个审批决策值，动态生成点击事件(一个决策项对应一个点击决策项)
		String approvalUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE.getValue();// 同意鼠标未点击状态按钮
		String rejectUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE_NOT.getValue();// 拒绝鼠标未点击状态按钮
		
		DropdownItem dropdownItem = null;
		Map<String, Object> decisionsInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString( 
				this.getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String, Object>> decisionList= (List<Map<String, Object>>)decisionsInfoMap.get("decisionList");
		
		// An empty decision list adds no buttons, leaving the toolbar with the discussion and More
		// items only.
		if(0!=( decisionList).size()){
			MBarItemAp itemApApproval = null;
			MBarItemAp itemApReject = null;
			Map<String, Boolean> decisionIsMore = (Map<String, Boolean>)decisionsInfoMap.get("decisionIsMore");
			Boolean decisionApprovalMore = decisionIsMore.get("decisionApprovalMore");
			Boolean decisionNotApprovalMore = decisionIsMore.get("decisionNotApprovalMore");
			// When the flag is on, the parent bar item is created before the loop, so the non-null
			// checks below route every matching decision into its dropdown.
			if(decisionApprovalMore){
				String approvalTxtValue = ResManager.loadKDString("同意", "ApprovalPageMobPlugin_7", "bos-wf-formplugin",new Object[] {});
				itemApApproval = this.setMBarItem(approvalTxtValue, MBARITEM_APPROVAL, backColor,foreColor, approvalUrl);
				btnkeys.append(MBARITEM_APPROVAL).append(',');				
			}
			if(decisionNotApprovalMore){
				String rejectTxtValue = ResManager.loadKDString("退回", "ApprovalPageMobPlugin_8", "bos-wf-formplugin",new Object[] {});
				itemApReject = this.setMBarItem(rejectTxtValue, MBARITEM_REJECT, backColor,foreColor, rejectUrl);
				btnkeys.append(MBARITEM_REJECT).append(',');				
			}
			
			String decision = null;
			String auditName = null;
			String auditNumber = null;
			String auditType = null;
			for (Map<String, Object> decisionItem : decisionList) {
				decision = (String) decisionItem.get("approvaldecisionvalue");
				// Worked example: "Agree_and_A01_and_approve" gives auditName "Agree", auditNumber
				// "A01" and auditType "approve".
				auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
				auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
				auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
				if("approve".equals(auditType)){
					if (decisionApprovalMore && null !=itemApApproval) {
						dropdownItem = this.setDropdownItem(auditNumber, auditName, null);
						itemApApproval.getDropdownItems().add(dropdownItem);
					} else {
						itemApApproval = this.setMBarItem(auditName, auditNumber, backColor,foreColor, approvalUrl);
					}
				} else if("reject".equals(auditType) || "terminate".equals(auditType)) {
					if (decisionNotApprovalMore && null !=itemApReject) {
						dropdownItem = this.setDropdownItem(auditNumber, auditName, null);
						itemApReject.getDropdownItems().add(dropdownItem);
					} else {
						itemApReject = this.setMBarItem(auditName, auditNumber, backColor,foreColor, rejectUrl);
					}
				} 
				// Keys are recorded in lower case, for example "a01,", while the button key itself
				// keeps its case. click passes the original-case key to showApprovalBtn, which
				// reads the cache entry auditNumber+"mobMode".
				if (auditNumber != null) {
					btnkeys.append(auditNumber.toLowerCase()).append(',');
				}
			}
			// At most one approve item and one reject item reach the toolbar, in that order.
			if(null!=itemApApproval){
				mToolbarAp.getItems().add(itemApApproval);
			}
			if(null!=itemApReject){
				mToolbarAp.getItems().add(itemApReject);
			}
		}
		
	}
	 
	/**
	 * 拼装更多按钮
	 * @param btnkeys
	 * @param backColor
	 * @param foreColor
	 * @param mToolbarAp
	 * @param isTaskCoordinate 
	 */
	private void addDynamicButtonsForMore(StringBuilder btnkeys, String backColor, 
			String foreColor, MToolbarAp mToolbarAp, Boolean isTaskCoordinate) {
		String moreBtnTxtValue = ResManager.loadKDString("更多", "ApprovalPageMobPlugin_9", "bos-wf-formplugin",new Object[] {});
		MBarItemAp itemApMore = this.setMBarItem(moreBtnTxtValue, MBARITEM_MORE, backColor, foreColor, PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());
		Integer moreBtnNo = Integer.valueOf(0);// 统计更多菜单中的按钮数量
		// A manually suspended task ("manualSuspend" = "true") hides transfer, coordinate and
		// add-sign; circulation and the flow chart stay available.
		Boolean manualSuspend = Boolean.parseBoolean(this.getPageCache().get("manualSuspend"));
		if (AuditTask.class.isInstance(this.getAuditTaskElements())) {// 该判断用于判断是否为人工任务，若是人工任务，配置了扩展按钮就要进行扩展按钮的初始化
			// 动态表单扩展按钮
			Integer extendBtnsCount = this.addDynamicButtonsForMoreExtendBtns(btnkeys, itemApMore);
			moreBtnNo += extendBtnsCount.intValue();
		}
		if (!isTaskCoordinate) {
			Boolean btntransferVisible = Boolean.parseBoolean(this.getPageCache().get(BTNTRANSFER));
			if (btntransferVisible && !manualSuspend) {
				this.addDynamicButtonsForDropdownItem(BTNTRANSFER, WfConfigurationUtil.getTransferName(),
						PictureResourceEnum.MOBILE_TRANSFER.getValue(), btnkeys, itemApMore);
				moreBtnNo++;
			}
		}
		// Circulation depends only on its cached flag, so coordination tasks can circulate too.
		if (Boolean.parseBoolean(this.getPageCache().get(BTNCIRCULATION))) {
			this.addDynamicButtonsForDropdownItem(BTNCIRCULATION, WfConfigurationUtil.getCirculationName(),
					PictureResourceEnum.MOBILE_TRANSFER.getValue(), btnkeys, itemApMore);
			moreBtnNo++;
		}
		// 协作按钮
		if (Boolean.parseBoolean(this.getPageCache().get(BTNCOORDINATE)) && !isTaskCoordinate && !manualSuspend) {
			this.addDynamicButtonsForDropdownItem(BTNCOORDINATE, WfConfigurationUtil.getCoordinateName(),
					PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
			moreBtnNo++;
		} else if (Boolean.parseBoolean(this.getPageCache().get("isAllowTransfer"))
				&& isTaskCoordinate && !manualSuspend) {// 协作的转交按钮
			this.addDynamicButtonsForDropdownItem(BTNCOORDINATE, WFMultiLangConstants.getCoTransferName(),
					PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
			moreBtnNo++;
		}
		// 加签
		Boolean isAllowAddSign = Boolean.parseBoolean(this.getPageCache().get("allowaddsign"));
		if (isAllowAddSign && !isTaskCoordinate && !manualSuspend) {
			this.addDynamicButtonsForDropdownItem("btnaddsign", WFMultiLangConstants.getTitleAddSign(),
					PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue(), btnkeys, itemApMore);
			moreBtnNo++;
		}
		// 显示流程图
		this.addDynamicButtonsForDropdownItem("btnviewflowchart", WFMultiLangConstants.getFlowChartName(),
				PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(), btnkeys, itemApMore);
		moreBtnNo++;

		// Cached as a decimal string, for example "3" for transfer, circulation and the flow
		// chart.
		this.getPageCache().put("moreBtnNo", moreBtnNo.toString());
		// 拼装菜单栏并设置点击事件
		btnkeys.append(MBARITEM_MORE).append(',');
		mToolbarAp.getItems().add(itemApMore);
	}

	/**
	 * 更多中的扩展项
	 * @param btnkeys
	 * @param itemApMore
	 * @return
	 */
	private Integer addDynamicButtonsForMoreExtendBtns(StringBuilder btnkeys, MBarItemAp itemApMore) {
		Integer extendBtnsCount = Integer.valueOf(0);
		
		String formkey = this.getPageCache().get("realFormKey");
		if(WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()== false && WfUtils.isNotEmpty(formkey) && (formkey.endsWith("$") || formkey.contains("billSummary"))){
			return extendBtnsCount;
		}
		
		String btnImgUrl = null;
		
		String isShowExtendBtns =this.getPageCache().get("showExtbtns");
		if(null != isShowExtendBtns && !Boolean.parseBoolean(isShowExtendBtns)){
			return extendBtnsCount;
		}
		
		// 动态表单扩展按钮
		List<ExtendBtn> extendBtns = super.getExtendBtns();
		if (null != extendBtns && 0 != extendBtns.size()) {
			for (ExtendBtn extendBtn : extendBtns) {
				// 如果是移动端的才进行显示
				if (!"pc".equals(extendBtn.getDisplayType())) {
					btnImgUrl = extendBtn.getBtnImgUrl();
					// Each extended button's operation number becomes its key; the
					// general-function picture is used when the button has no image URL.
					this.addDynamicButtonsForDropdownItem(extendBtn.getOperationNumber(), extendBtn.getBtnName(), WfUtils.isNotEmpty(btnImgUrl) ? btnImgUrl : PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue(),
							btnkeys, itemApMore);
					extendBtnsCount++;
				}
			}
		}

		return extendBtnsCount;
	}

	/**
	 * @param btnkeys
	 * @param itemApMore
	 * @param key
	 * @param title
	 * @param imageKeyUrl
	 */
	private void addDynamicButtonsForDropdownItem(String key, String title, String imageKeyUrl, StringBuilder btnkeys, MBarItemAp itemApMore) {
		DropdownItem dropdownItem = this.setDropdownItem(key, title, imageKeyUrl);
		btnkeys.append(key).append(',');
		itemApMore.getDropdownItems().add(dropdownItem);
	}

	/**
	 * 设置下拉项
	 * @param key
	 * @param title
	 * @param imageKeyUrl
	 * @return
	 */
	private DropdownItem setDropdownItem(String key, String title, String imageKeyUrl) {
		DropdownItem item = new DropdownItem();
		item.setKey(key);
		item.setTitle(new LocaleString(title));
		return item;
	}

	/**
	 * 批量设置按钮
	 * @param title
	 * @param key
	 * @param backColor
	 * @param foreColor
	 * @param imageKeyUrl
	 * @return
	 */
	private MBarItemAp setMBarItem(String title, String key, String backColor, String foreColor, String imageKeyUrl) {
		MBarItemAp itemAp = new MBarItemAp();
		itemAp.setName(new LocaleString(title));
		itemAp.setId(key);
		itemAp.setKey(key);
		itemAp.setHeight(new LocaleString("100%"));
		itemAp.setButtonStyle(1);
		itemAp.setRadius("0");
		itemAp.setBackColor(backColor);
		itemAp.setForeColor(foreColor);
		itemAp.setFontSize(16);
		if (WfUtils.isNotEmpty(imageKeyUrl)) {
			itemAp.setImageKey(imageKeyUrl);
			if ("btnviewflowchart".equals(key)) {
				itemAp.setImgHeight("28px");
				itemAp.setImgWidth("28px");
			} else {
				itemAp.setImgHeight("18px");
				itemAp.setImgWidth("18px");
			}
		}
		return itemAp;
	}

	/**
	 * The toolbar is generated at runtime, so the framework has no control instances for its
	 * items. When the requested key occurs in the cached key list (a substring test on the
	 * comma-joined string), a fresh Button is returned with this plugin as both click and
	 * item-click listener. Other keys fall through to the parent.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String btnkeys = this.getPageCache().get(BTNKEYS);
		if (null != btnkeys && btnkeys.contains(e.getKey())) {
			Button btn = new Button();
			btn.setKey(e.getKey());
			btn.addClickListener(this);
			/**
			 * 是必须要加的，不然您点击控件是无法进入到 itemClick 事件方法中
			 */
			btn.addItemClickListener(this);
			e.setControl(btn);
		}
		super.onGetControl(e);
	}

	/**
	 * Handles dropdown entries and bar items. A disabled account is refused first, then the item
	 * key is lowercased. Transfer, coordinate and add-sign require the "wf_participant" permission
	 * before their picker opens. Any other key is treated as an extended operation when the source
	 * is the More button; otherwise it is an approval decision, for example a dropdown entry under
	 * the approve button.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {

 		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		
		if(!userEnable){
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[]{}));
			return;
		}
		
		String id = evt.getItemKey().toLowerCase();
		CloseCallBack callBack = null;
		logger.info("ApprovalPageMobPlugin.itemClick 事件：" + id);
		// The permission check covers only these three keys; circulation and discussion open
		// without it.
		if(BTNTRANSFER.equals(id) || BTNCOORDINATE.equals(id) || "btnaddsign".equals(id)){
			if(!super.canDoOperation("wf_participant", Boolean.TRUE)){
				return;
			}
		}
		switch (id) {
		case BTNTRANSFER:
			// All three user-picker flows return through the action id showUserF7PageFromMain,
			// which closedCallBack routes to showDealDataFromUserF7.
			callBack=new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
			this.showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), SHOWUSERF7PAGEFROMMAIN, null,callBack);
			break;
		case BTNCIRCULATION:
			callBack=new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
			this.showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(),SHOWUSERF7PAGEFROMMAIN, null,callBack);
			break;
		case BTNCOORDINATE:
			callBack=new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
			this.showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
			break;
		case "btnaddsign":
			this.showAddSignPageMobile();
			break;
		case GROUPDISCUSS:	
			super.showGroupDiscussFunc();
			break;
		case REVIEWDISCUSS:	
			super.showReviewDiscussFunc();
			break;
		case "btnviewflowchart":
			this.showViewFlowChartFunc();
			break;
		default:
			Object source = evt.getSource();
			if (Button.class.isInstance(source)) {
				if (MBARITEM_MORE.equals(((Button)source).getKey())) {
					super.showExtenBtns(id);
				} else {
					if (!super.canDoOperation("wf_participant", Boolean.TRUE)) {
						return;
					}
					// The decision key passed here is lowercased, so the "mobMode" cache entry
					// must match in lower case for the opinion page to open.
					this.showApprovalBtn(id, null);
				}
			}
			break;
		}
	}


	/**
	 * 同意、退回、终止等按钮的点击功能，Btn的key即为决策编码(auditNumber)
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
 		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		
		if(!userEnable){
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[]{}));
			return;
		}
		Button btn = (Button) evt.getSource();
		String auditNumber = btn.getKey();
		logger.info("ApprovalPageMobPlugin.click 事件：" + auditNumber);
		String id = btn.getKey().toLowerCase();
		switch (id) {
		case LABELAP_ADDFEEDBACK:
			this.showAddFeedbackClickHandler();//添加反馈
			break;
		case BTN_FEEDBACKRECALL:
			this.showFeedbackRecallFunc();//反馈收回
			break;
		case BTNWITHDRAW:
			// Withdraw and urge both open a Yes/No confirm box whose callback id is the button
			// key; the action itself runs in confirmCallBack.
			this.showConfirmFunc(id);//撤回操作
			break;
		case BTNREMINDER:
			this.showConfirmFunc(id);//催办操作
			break;
		case MBARITEM_COORDINATE:
			if(!super.canDoOperation("wf_participant", Boolean.TRUE)){
				return;
			}
			this.showCoordinateFunc();
			break;
		case GROUPDISCUSS:	
			this.showGroupDiscussFunc();
			break;
		case REVIEWDISCUSS:	
			this.showReviewDiscussFunc();
			break;
		case "btnviewflowchart":
			this.showViewFlowChartFunc();
			break;
		default:
			if(!super.canDoOperation("wf_participant", Boolean.TRUE)){
				return;
			}
			this.showApprovalBtn(auditNumber, null);
			break;
		}
	}

	/**
	 * Opens the coordinate-handle deal page. It first checks that the task still exists in
	 * "wf_task" and that a coordinate record exists for it, and shows the same "already handled"
	 * tip for either failure. The parameters come from the page cache, plus apptype read from the
	 * cached FormShowParameter JSON.
	 */
	private void showCoordinateFunc() {
		String taskId = this.getPageCache().get("taskid");
		boolean exists = WfUtils.exist("wf_task", taskId);
		if (!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "ApprovalPageMobPlugin_30", "bos-wf-formplugin",new Object[] {}));
			return;
		}
		exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskId));
		if (!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "ApprovalPageMobPlugin_30", "bos-wf-formplugin",new Object[] {}));
			return;
		}
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("taskid", this.getPageCache().get("taskid"));
		customParam.put("auditType", "audittype_coordinaterp");
		customParam.put(NODETEXT, this.getCurrentNodeText());
		customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
		customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
		customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
		customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
		customParam.put("businesskey", this.getPageCache().get("businesskey"));
		customParam.put("billPageId", this.getPageCache().get("billPageId"));
		String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
		if (WfUtils.isNotEmpty(formShowParameter)) {
			Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(formShowParameter, Map.class);
			// The cached FormShowParameter is parsed as a map whose "CustomParams" entry is itself
			// a map; apptype is added only when that cache entry exists.
			String apptype = mapData.get(CUSPARAMS).get(APPTYPE);
			customParam.put(APPTYPE, apptype);
		}
		this.initBillSummaryBillInfo(customParam);
		// The action id mbaritem_coordinate brings the result back to closedCallBack, which
		// switches the page to view mode.
		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam,String.format(ResManager.loadKDString("进行%s", "ApprovalPageMobPlugin_17", "bos-wf-formplugin",new Object[] {}),WfConfigurationUtil.getCoordinateName()), this.getPluginName(), MBARITEM_COORDINATE, getView());
	}

	/**
	 * Picks the confirm text for withdraw or urge; the urge text is a template filled with the
	 * configured urge name. The button key becomes the callback id that confirmCallBack branches
	 * on.
	 */
	private void showConfirmFunc(String btnName) {
		String title = null;
		if(BTNWITHDRAW.equals(btnName)){
			title = ResManager.loadKDString("确定要撤回操作吗？", "ApprovalPageMobPlugin_14", "bos-wf-formplugin",new Object[] {});
		}else if(BTNREMINDER.equals(btnName)){
			title = String.format(ResManager.loadKDString("确定要%s吗？", "ApprovalPageMobPlugin_15", "bos-wf-formplugin",new Object[] {}),WfConfigurationUtil.getUrgeName());
		}
		this.getView().showConfirm(title, MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnName));
	}
	
	

	/**
	 * Runs after the urge confirmation. The cached process instance id is passed as the execution
	 * id to showTaskReminderResult in "query" mode. A non-empty "message" is shown as an error.
	 * Otherwise the summary keys are removed so that only per-user entries remain, and those open
	 * the deal page as type "audittype_reminder".
	 */
	private void showReminderFunc() {
		// 用于接受催办信息
		Long executionId = Long.valueOf(this.getPageCache().get("processInstanceId"));
		Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""),"query");
		Object message = returnInfo.get("message");
		if (!WfUtils.isEmptyString(message)) {
			this.getView().showErrorNotification(message.toString());
		} else {
			// The removed keys are summary fields; leaving them in would make getReminderData cast
			// their values to maps.
			returnInfo.remove("message");
			returnInfo.remove("allUserIdList");
			returnInfo.remove("allUserName");
			returnInfo.remove("procInstId");
			returnInfo.remove("validUserName");
			returnInfo.remove("displayTask");
			List<Map<String, Object>> returnDataList = this.getReminderData(returnInfo);
			this.showDealPageInfoForUserF7(returnDataList, "audittype_reminder", WfConfigurationUtil.getUrgeName());
		}
	}

	/**
	 * Turns every remaining value of the reminder result into a list element, cast to a map. An
	 * empty or null input gives an empty list, never null.
	 */
	private List<Map<String, Object>> getReminderData(Map<String, Object> returnInfo) {
		List<Map<String, Object>> returnDataList = null;
		if (WfUtils.isNotEmptyForMap(returnInfo)) {
			returnDataList = new ArrayList<Map<String, Object>>(returnInfo.size());
			Set<Map.Entry<String, Object>> infoSet = returnInfo.entrySet();
			if (null != infoSet) {
				for (Map.Entry<String, Object> entry : returnInfo.entrySet()) {
					returnDataList.add((Map<String, Object>) entry.getValue());
				}
			}
		}
		if (WfUtils.isEmptyForCollection(returnDataList)) {
			returnDataList = new ArrayList<Map<String, Object>>();
		}
		return returnDataList;
	}
	
	
	
	/**
	 * 从工作流用户F7页获取数据
	 * 
	 * @param returnUserIds
	 * @param type
	 * @return
	 */
	protected List<Map<String, Object>> getReturnDataListFromUserF7(List<Object> returnUserIds, String type){
		List<Map<String, Object>> returnDataList = new ArrayList<Map<String, Object>>();
		Map<String, Object> returnDataMap = null;
		Map<String, Object> userInfo = null;
		String showUserAvatar = null;
		Long userId = null;
		Object userName = null;
		StringBuilder showUserUserId = new StringBuilder();
		StringBuilder showUserUserName = new StringBuilder();
		for (Object returnId : returnUserIds) {
			if (returnId instanceof Long) {
				userId = (Long) returnId;
				userInfo = TaskUtils.getUserInfo(userId);
				logger.info("showUserF7PageByType--endSelectEventListener--userInfo:          " + userInfo);
				if(null!=userInfo){
					if(null==showUserAvatar){
						showUserAvatar = userInfo.get("avatar").toString();
					}
					userName = userInfo.get("username");
					if("approve".equals(type)){
						returnDataMap = new HashMap<String, Object>();
						returnDataMap.put("returnDataUserId", userId);
						returnDataMap.put("returnDataUserName", userName);
						returnDataList.add(returnDataMap);
					}else{
						showUserUserId.append(userId).append(',');
						showUserUserName.append(userName).append(',');
					}
				}
			}
		}

		// The approve type returns here, so the combined map below is built only for transfer,
		// circulation and coordinate picks.
		if ("approve".equals(type)) {
			return returnDataList;
		}
		returnDataMap = new HashMap<String, Object>();
		returnDataMap.put("avatar", showUserAvatar);
		// The trailing comma left by the loop is dropped by taking every character but the last.
		returnDataMap.put("returnDataUserId", showUserUserId.substring(0, showUserUserId.length() - 1));
		returnDataMap.put("returnDataUserName", showUserUserName.substring(0, showUserUserName.length() - 1));
		logger.info("showUserF7PageByType--endSelectEventListener--returnDataMap:          " + returnDataMap);
		returnDataList.add(returnDataMap);
		logger.info("showUserF7PageByType--endSelectEventListener--returnDataList:          " + returnDataList);
		return returnDataList;
	}

	/**
	 * 动态调用工作流用户选择页，并对参数进行处理
	 * 
	 * @param type
	 * @param title
	 * @param fromWherePage
	 * @param selectedUserIds
	 */
	protected void showUserF7PageByType(String type, String title, String fromWherePage, List<Object> selectedUserIds, CloseCallBack callBack) {
		String taskId = this.getPageCache().get("taskid");
		if(!"audittype_circulation".equals(type) && TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPageMobPlugin_43", "bos-wf-formplugin",new Object[] {}), title));
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		logger.info("showUserF7PageByType--customParams:          " + customParams);
		UserEdit userEdit = this.getView().getControl(USERF7CONTROL);
		logger.info("showUserF7PageByType--userEdit:          " + userEdit);

		Consumer<DataSelectEvent> dataSelectEventListener = new Consumer<DataSelectEvent>() {

			@Override
			public void accept(DataSelectEvent t) {
				boolean isMultiple = false;
				if ("audittype_circulation".equals(type) || "approve".equals(type)
						|| "audittype_coordinate".equals(type)) {
					isMultiple = true;
				}
				t.setMultiple(isMultiple);
				logger.info("showUserF7PageByType--dataSelectEventListener:          " + isMultiple);

				// 处理获取到的下一节点处理人数据
				if (SHOWUSERF7PAGEFROMDETAIL.equals(fromWherePage)) {
					List<Object> selectedValues = null;
					if("approve".equals(type)){
						selectedValues = selectedUserIds;
					}else{				
						Map<String, Object> customParam = (Map<String, Object>)
								SerializationUtils.fromJsonString(ApprovalPageMobPlugin.this.getPageCache().get("dataItems"), Map.class);
						List<Map<String, Object>> returnDataList= (List<Map<String, Object>>) customParam.get("nextNodeMapList");
						Map<String, Object> returnData = returnDataList.get(0);
						String selectOpenIds = returnData.get("returnDataUserId").toString();
						// Split produces strings, so preselected values for non-approve types are
						// string ids such as "11" rather than Long values.
						Object[] openIds = selectOpenIds.split(",");
						selectedValues = Arrays.asList(openIds);
					}
					t.setSelectedValues(selectedValues);
				}
				t.setCloseCallBack(callBack);
			}
		};
		userEdit.addDataSelectEventListener(dataSelectEventListener);

		// 缓存信息，不要乱动
		this.getPageCache().put(SHOWPAGETYPE, type);
		this.getPageCache().put(SHOWPAGETITLE, title);
		this.getPageCache().put(SHOWUSERF7PAGE, "true");
		this.getPageCache().put(SHOWUSERF7PAGEFROMWHERE, fromWherePage);

		userEdit.setMustInput(true);
		if ("auditType_transfer".equals(type) || "audittype_circulation".equals(type)
				|| "audittype_coordinate".equals(type)) {
			// Person filters from ApprovalPluginUtil are applied only to transfer, circulation and
			// coordinate, and only when the list is non-empty.
			List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
			if (null != qFilters && !qFilters.isEmpty()) {
				userEdit.setQFilters(qFilters);
			}
		}
		userEdit.showDataSelect();
	}
	
	/**
	 * Opens the floating add-feedback form with the business key and the process instance id,
	 * parsed to Long. Its close returns under ADDFEEDBACKCALLBACK, which reloads the feedback
	 * list.
	 */
	private void showAddFeedbackClickHandler(){
		String formId = FEEDBACKMOBILE;
		ShowType showType = ShowType.Floating;
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("businesskey", this.getPageCache().get("businesskey"));
		customParam.put("processInstanceId", Long.valueOf(this.getPageCache().get("processInstanceId")));
		ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam, 
				ResManager.loadKDString("添加反馈", "ApprovalPageMobPlugin_3", "bos-wf-formplugin",new Object[] {}), 
				this.getPluginName(), ADDFEEDBACKCALLBACK, getView());
	}

	/**
	 * 用于拼装参数，供转交或加签的审批表单使用
	 * 
	 * @param auditNumber
	 * @param context 
	 */
	public void showApprovalBtn(String auditNumber, TaskHandleContext context) {
		try {
			String taskId = this.getPageCache().get("taskid");
			if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
				this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，请稍后再试或联系管理员解决。", "ApprovalPageMobPlugin_42", "bos-wf-formplugin",new Object[] {}));
				return;
			}			
			String decision = this.getPageCache().get(auditNumber+ "mobMode");
			String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
			Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(formShowParameter, Map.class);
			Object apptypeObj = mapData.get(CUSPARAMS).get(APPTYPE);
			String apptype = ApprovalPluginUtil.getApptype(apptypeObj);
			if (WfUtils.isNotEmpty(decision)) {
				// Segments are the same as in addDynamicButtonsForDecision: index 1 is the real
				// decision number and index 2 is its type; the literal "null" becomes null.
				String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
				String auditNumber_true = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
				if ("terminate".equals(auditType)) {
					// showSubmitTerminate reads the decision back from this cache entry once the
					// opinion page returns the message.
					this.getPageCache().put(OPERATEFORTERMINATE, decision);
					Map<String, Object> customParam = new HashMap<String, Object>();
					customParam.put("auditType", auditType);
					customParam.put("auditNumber", auditNumber_true);
					customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
					customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
					customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
					customParam.put(APPTYPE, apptype);
					ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, "wf_approvalopiniondet_mob", customParam,
							ResManager.loadKDString("审批意见", "ApprovalPageMobPlugin_20", "bos-wf-formplugin", new Object[] {}),
							this.getPluginName(), "terminate", getView());
				} else {
					String formId = null;
					ShowType showType = null;
					String auditName = ResManager.loadKDString("审批意见", "ApprovalPageMobPlugin_20", "bos-wf-formplugin",new Object[] {});
					Map<String, Object> getNextNodeMap =  null;
					String callBackId = null;
					if ("reject".equals(auditType)) {
						// For reject, only the first data item of the next-node data is kept
						// before the entry data is built, so the reject page offers a single
						// target list.
						Map<String, Object> nextUserTaskNodeMap = super.getNextNodeData(auditNumber_true, auditType, context);
						if (WfUtils.isNotEmptyForMap(nextUserTaskNodeMap)) {
							Object dataItemsObj = nextUserTaskNodeMap.get("dataItems");
							if (dataItemsObj instanceof List<?>) {
								List<?> dataItem = (List<?>) dataItemsObj;
								if (WfUtils.isNotEmptyForCollection(dataItem)) {
									List<Object> dataItemN = new ArrayList<Object>();
									dataItemN.add(dataItem.get(0));
									nextUserTaskNodeMap.put("dataItems", dataItemN);
								}
							}
						}
						
						// Approve decisions leave getNextNodeMap null; only reject fills it.
						getNextNodeMap = super.getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber_true, context);
					}
						formId = "wf_approvalopiniondet_mob";
						showType = ShowType.Floating;
						callBackId = APPROVALBTN;
					Map<String, Object> customParam = getSumbitDataParams(getNextNodeMap, auditType, decision,auditNumber_true);
					customParam.put(APPTYPE, apptype);
					this.initBillSummaryBillInfo(customParam);
					// Shows a tip when a reject has no target nodes.
					this.showDealPageTips(auditType, customParam);
					// The full parameter map is kept as JSON under "approvalmobtest".
					this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
					ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam, auditName,this.getPluginName(), callBackId, getView());
				}
			}
		} catch (Exception e) {
			if (e instanceof WFMessageServiceException) {
				this.getView().showErrorNotification(((WFMessageServiceException) e).getMessage());
			}
		}

	}

	/**
	 * 终止流程，确认后调用这个方法
	 */
	private String showSubmitTerminate() {
		String successMsg = null;
		
		String decision = this.getPageCache().get(OPERATEFORTERMINATE);
		// Parsing relies on the "_and_" layout stored by showApprovalBtn under
		// operateforterminate; that entry must exist before this method runs.
		String auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
		String auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
		String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("auditNumber", auditNumber);
		mapParams.put("auditName", auditName);
		mapParams.put("auditType", auditType);
		String terminateMsg = this.getPageCache().get("terminatemsg");
		if (StringUtils.isNotBlank(terminateMsg)) {
			mapParams.put("auditMessage", terminateMsg);
		} else {
			mapParams.put("auditMessage", ResManager.loadKDString("终止", "ApprovalPageMobPlugin_21", "bos-wf-formplugin",new Object[] {}));
		}
		mapParams.put("dynType", "auditAbort");
		mapParams.put("terminal", this.getTerminalWay("mobile"));
		try {
			TaskService taskService = super.getTaskService();
			// updateBillAndComplete receives the cached task id and null as its second argument,
			// with the decision details carried entirely in mapParams.
			taskService.updateBillAndComplete(Long.valueOf(this.getPageCache().get("taskid")), null, mapParams);
			successMsg = ApprovalPluginUtil.getSuccessTips(
					ResManager.loadKDString("终止", "ApprovalPageMobPlugin_23", "bos-wf-formplugin",new Object[] {}), null);
		} catch (Exception e) {
			if (e instanceof WFBizOperationException) {
				this.getView().showOperationResult(((WFBizOperationException) e).getOperationResult());
			} else if (e instanceof WFBizException) {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("执行业务操作时发生未知异常。", "ApprovalPageMobPlugin_24", "bos-wf-formplugin",
								new Object[] {}));
			} else if (e instanceof WFEngineException) {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("工作流引擎异常。", "ApprovalPageMobPlugin_25", "bos-wf-formplugin",
								new Object[] {}));
			} else if(e instanceof WFObjectNotFoundException){
				// A task that no longer exists gets the plain "already dealt" message instead of
				// an error stack.
				this.getView().showMessage(WFMultiLangConstants.getTaskAlreadyDealName());
			}else {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("系统异常。", "ApprovalPageMobPlugin_26", "bos-wf-formplugin",
								new Object[] {}));
			}
		}
		
		return successMsg;
	}

	/**
	 * 驳回时没有可驳回的节点则弹出提示
	 * 
	 * @param auditType
	 * @param customParam
	 */
	private void showDealPageTips(String auditType, Map<String, Object> customParam) {
		Boolean showDealPage = Boolean.TRUE;
		if ("reject".equals(auditType)) {
			Map<String, Object> getNextNodeMap= (Map<String, Object>) customParam.get(GETNEXTNODEMAP);
			List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>) getNextNodeMap.get("nextNodeMapList");
			showDealPage = (null != nextNodeMapList && 0 != nextNodeMapList.size());
			if (!showDealPage) {
				this.getView().showTipNotification(ResManager.loadKDString("没有可驳回的节点。", "ApprovalPageMobPlugin_27", "bos-wf-formplugin",new Object[] {}), 3000);
			}
		}
	}

	/**
	 * 获取审批意见页面的参数
	 * 
	 * @param getNextNodeMap
	 * @param auditType
	 * @param decision 
	 * @param auditNumber
	 */
	private Map<String, Object> getSumbitDataParams(Map<String, Object> getNextNodeMap, String auditType, String decision,String auditNumber) {
		Map<String, Object> customParam = new HashMap<String, Object>(20);
		customParam.put(GETNEXTNODEMAP, getNextNodeMap);
		customParam.put("auditType", auditType);
		customParam.put(DECISION, decision);
		customParam.put("taskid", this.getPageCache().get("taskid"));
		customParam.put("businesskey", this.getPageCache().get("businesskey"));
		customParam.put("isBackToBackVote",this.getPageCache().get("isBackToBackVote"));
		customParam.put("isYunzhijiaTask",this.getPageCache().get("isYunzhijiaTask"));
		customParam.put("parenttaskid",this.getPageCache().get("parenttaskid"));
		customParam.put("processDefinitionId",this.getPageCache().get("processDefinitionId"));
		customParam.put("taskdefinitionkey",this.getPageCache().get("taskdefinitionkey"));
		customParam.put("isPCShow",this.getPageCache().get("isPCShow"));
		customParam.put("processInstanceId",this.getPageCache().get("processInstanceId"));
		customParam.put("billPageId",this.getPageCache().get("billPageId"));
		customParam.put("realFormKey",this.getPageCache().get("realFormKey"));
		customParam.put("auditNumber",auditNumber);
		customParam.put("validateOperation",this.getPageCache().get("validateOperation"));
		customParam.put("SUSPENSIONSTATE",this.getPageCache().get("SUSPENSIONSTATE"));
		customParam.put("ACTIVESTATE",this.getPageCache().get("ACTIVESTATE"));
		customParam.put("BILLNO",this.getPageCache().get("BILLNO"));
		customParam.put("entitynumber",this.getPageCache().get("entitynumber"));
		customParam.put("decisionsInfoMap",this.getPageCache().get("decisionsInfoMap"));
		
		return customParam;
	}

	/**
	 * Dispatches closed child forms by action id. The user-picker and feedback ids are matched
	 * case-insensitively and the rest exactly. After a successful operation, the page either
	 * switches to view mode through showPageForView, when the parent says so, or closes through
	 * showAfterClosePage.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		if (SHOWUSERF7PAGEFROMMAIN.equalsIgnoreCase(actionId)) {
			this.showDealDataFromUserF7(e);
		} else if (ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId)) {
			this.showFeedbackInfo();
		}else if (FROMREJECTMOBILE.equals(actionId)) {// 关闭驳回弹层
			ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE,
					(Map<String, Object>) e.getReturnData(), ResManager.loadKDString("驳回", "ApprovalPageMobPlugin_28",
							"bos-wf-formplugin", new Object[] {}), this.getPluginName(), APPROVALBTN, getView());
		}else if (BTNTRANSFER.equals(actionId) || APPROVALBTN.equals(actionId)) {
			String operation =(String)e.getReturnData();
			// A "cancel" return leaves the page as it is. Any other result refreshes it, and a
			// finished transfer also marks the parameters as view-only "toHandle" for the current
			// task.
			if (!OPERATION_CANCEL.equals(operation)) {
				if(super.isShowPageForView()){
					super.showPageForView(MTOOLBARAPBUTTNOS);					
				}else{
					Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
					if (BTNTRANSFER.equals(actionId)) {
						customParams.put("onlyView", Boolean.TRUE);
						customParams.put("taskId", this.getPageCache().get("taskid"));
						customParams.put("type", "toHandle");
					}
					ApprovalPluginUtil.showAfterClosePage(this.getView());
				}
			}
			// The returned operation is cached even on cancel; initialize checks for "cancel" to
			// re-register the button listeners.
			this.getPageCache().put("closeCallBack", operation);
		} else if (MBARITEM_COORDINATE.equals(actionId)) {//协作按钮提交
			if(super.isShowPageForView()){
				super.showPageForView(MTOOLBARAPBUTTNOS);
			}else{
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				customParams.put("onlyView", Boolean.TRUE);
				ApprovalPluginUtil.showAfterClosePage(this.getView());
			}
		} else if (BTNCOORDINATE.equals(actionId)) {// 协作加签提交
			// A coordinate invitation from an ordinary task leaves the page open; only when the
			// task itself is a coordination task does the page refresh or close.
			boolean isTaskCoordinate = Boolean.parseBoolean(this.getPageCache().get("is_taskcoordinate"));
			if(isTaskCoordinate){//协作中的处理才做此操作
				if(super.isShowPageForView()){
					super.showPageForView(MTOOLBARAPBUTTNOS);
				}else{
					ApprovalPluginUtil.showAfterClosePage(this.getView());
				}
			}
		} else if ("showAddSignPageCallBack".equals(actionId)) {
			Map<String, Object> result = (Map<String, Object>) e.getReturnData();
			// The add-sign form reports success by putting the string "addsignsucces" under the
			// same key; any other result leaves the page unchanged.
			if (result != null && "addsignsucces".equals((String) result.get("addsignsucces"))) {
				if(this.getView().getParentView()!=null){
					this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
				}
				if(super.isShowPageForView()){
					super.showPageForView(MTOOLBARAPBUTTNOS);
				}else{
					ApprovalPluginUtil.showAfterClosePage(this.getView());
				}
			}
		} else if ("terminate".equals(actionId)) {
			// The opinion page returns the terminate message as a string; a null return means the
			// user backed out, and nothing is submitted.
			Object returnData = e.getReturnData();
			if (returnData != null) {
				this.getPageCache().put("terminatemsg", (String) returnData);
				String successMsg = this.showSubmitTerminate();
				if(WfUtils.isNotEmpty(successMsg)){
					this.getView().showSuccessNotification(successMsg);
					ApprovalPluginUtil.showAfterClosePage(this.getView());

					super.showPageForView(MTOOLBARAPBUTTNOS);
				}
			}
		}
	}

	/**
	 * Handles the picker's result. It returns silently unless the result is a non-empty
	 * ListSelectedRowCollection. The cached picker type and title are consumed and removed, then
	 * the picked primary keys are converted and the matching deal page is opened.
	 */
	private void showDealDataFromUserF7(ClosedCallBackEvent e) {
		ListSelectedRowCollection returnDatas = null;
		Object returnData = e.getReturnData();
		if(returnData instanceof ListSelectedRowCollection){
			returnDatas = (ListSelectedRowCollection) returnData;
		}
		if (null == returnDatas || 0 == returnDatas.size()) {
			return;
		}
		
		// Primary-key values drive getReturnDataListFromUserF7, which only accepts Long ids.
		List<Object> returnUserIds = Arrays.asList(returnDatas.getPrimaryKeyValues());
		logger.info("showUserF7PageByType--endSelectEventListener--t.getData():          " + returnData);
		logger.info("showUserF7PageByType--endSelectEventListener--returnOpenIds:          " + returnDatas);
		String type = this.getPageCache().get(SHOWPAGETYPE);
		String title = this.getPageCache().get(SHOWPAGETITLE);
		this.getPageCache().remove(SHOWPAGETYPE);
		this.getPageCache().remove(SHOWPAGETITLE);
		
		if (null == returnUserIds || 0 == returnUserIds.size()) {
			return;
		}

		List<Map<String, Object>> returnDataList = this.getReturnDataListFromUserF7(returnUserIds, type);
		this.showDealPageInfoForUserF7(returnDataList, type, title);
	}

	/**
	 * 确认框关闭后的回调处理
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if("callBack_withdraw".equals(callBackId)){
			ApprovalPluginUtil.showAfterClosePage(this.getView());
			return;
		}
		// 用于判断用户的确定事件
		if (MessageBoxResult.Yes.equals(messageResult) || MessageBoxResult.OK.equals(messageResult)) {
			if(BTNREMINDER.equals(callBackId)){
				this.showReminderFunc();
			}else{
				String successMsg =null;
				if (BTNWITHDRAW.equals(callBackId)) {
					 Long executionId = null;
					 Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
					 // The custom parameter "taskId" is preferred as the execution id; the cached
					 // "executionid" is used only when that parameter is empty.
					 Object executionIdObj = customParams.get("taskId");
					if(!WfUtils.isEmptyString(executionIdObj)){
						executionId = Long.valueOf(executionIdObj.toString());
					}else{
						executionId = Long.valueOf(this.getPageCache().get("executionid"));
					}
					Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
					// Coordinate withdraws are checked in order. If the task is gone, only a
					// historic "participant" may still withdraw. Open coordinate records, being an
					// approver, having transferred, or lacking a historic "coordinate" record each
					// refuse with a tip. Only then does taskCoordinateWithdraw run.
					boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(taskId, RequestContext.get().getUserId());
					if (isCoordianteRecored) {
						boolean exist = QueryServiceHelper.exists("wf_task", taskId);
						if (!exist) {
							if (CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "participant")) {
								successMsg = ApprovalPluginUtil.showWithdrawFunc("handled", taskId, null, getView());
								if(WfUtils.isNotEmpty(successMsg)){
									this.getView().showSuccessNotification(successMsg);
									ApprovalPluginUtil.showAfterClosePage(this.getView());
								}
								return;
							}
							this.getView().showTipNotification(ResManager.loadKDString("任务已处理，不能撤回。", "ApprovalPageMobPlugin_35", "bos-wf-engine",new Object[] {}));
							return;
						}
						exist = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
						if (exist) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString(
									"还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。",
									"ApprovalPageMobPlugin_36", "bos-wf-formplugin", new Object[] {}),
									WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
							return;
						}
						boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(),
								"participant");
						if (isParticipant) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString(
									"您已经是任务的审批人，%s任务不能撤回。", ApprovalPageMobPlugin.APPROVAL_PAGE_MOB_PLUGIN_37,
									"bos-wf-formplugin", new Object[] {}),
									WfConfigurationUtil.getCoordinateName()));
							return;
						}
						Boolean isTransfered = CoordinateRecordUtil.isTransfered(taskId, RequestContext.get().getUserId());
						if (isTransfered) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString(
									"您已经将任务%1$s给其他人，%2$s任务不能撤回。",
									"ApprovalPageMobPlugin_38", "bos-wf-formplugin", new Object[] {}),
									WfConfigurationUtil.getTransferName(), WfConfigurationUtil.getCoordinateName()));
							return;
						}
						boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "coordinate");
						if (!isHiparticipant) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString(
									"可能任务有%1$s过给您又被撤回的相关操作，%2$s任务不能撤回。",
									"ApprovalPageMobPlugin_39", "bos-wf-formplugin", new Object[] {}),
									WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
							return;
						}
						WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
						successMsg =wfService.getTaskService().taskCoordinateWithdraw(taskId);// 协作的撤回
					} else {
						// An ordinary withdraw goes through ApprovalPluginUtil with the cached
						// task type and the resolved execution id.
						successMsg = ApprovalPluginUtil.showWithdrawFunc(this.getPageCache().get("tasktype"), taskId, executionId, getView());
					}
					// Set after every withdraw attempt that reaches this point, so the reloaded
					// page does not show the task-not-exist dialog again.
					this.getPageCache().put("notShowConfirmTips", "true");
				} else if(OPERATEFORTERMINATE.equals(callBackId)) {
					successMsg = this.showSubmitTerminate();
				}
				if(WfUtils.isNotEmpty(successMsg)){
					this.getView().showSuccessNotification(successMsg);
					ApprovalPluginUtil.showAfterClosePage(this.getView());

					super.showPageForView(MTOOLBARAPBUTTNOS);
				}
			}
		}
	}

	/**
	 * Opens the approval deal page for transfer, circulation, coordinate or urge results. Urge
	 * sends the process instance id as "executionid" and no task id or node text. Coordinate picks
	 * are validated first and carry the cached joined user ids. The callback id is set only for
	 * transfer and coordinate; other types return with a null id.
	 */
	public void showDealPageInfoForUserF7(Object returnData, final String audiType, String title) {
		logger.info("showTransferOrCirculationOrReminderInfo接收参数returnData：           " + returnData);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数audiType：           " + audiType);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数title：           " + title);
		List<Map<String, Object>> returnDataList = null;
		Map<String, Object> customParam = new HashMap<String, Object>();
		String nodeText = null;
		
		returnDataList = (List<Map<String, Object>>) returnData;
		if ("audittype_reminder".equals(audiType)) {
			customParam.put("executionid", Long.valueOf(this.getPageCache().get("processInstanceId")));
		} else {
			if("audittype_coordinate".equals(audiType)){
				// Validation also caches the picked ids under user_ids, which the next line
				// forwards; it must therefore run before that read.
				if(!showValidateCoordinate(returnDataList)){
					return;
				}
				customParam.put(USER_IDS, this.getPageCache().get(USER_IDS));
			}
			logger.info("showTransferOrCirculationOrReminderInfo接收参数returnDataList：           " + returnDataList);
			nodeText = this.getCurrentNodeText();
			customParam.put("taskid", this.getPageCache().get("taskid"));
		}
		customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
		customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
		customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));
		customParam.put("auditType", audiType);
		customParam.put(NODETEXT, nodeText);
		customParam.put("nextNodeMapList", returnDataList);
		logger.info("转交跳转参数："+customParam);		
		customParam.put("is_taskcoordinate", this.getPageCache().get("is_taskcoordinate"));
		String callBackId = null;
		if("auditType_transfer".equals(audiType)){
			callBackId =  BTNTRANSFER;
		}else if("audittype_coordinate".equals(audiType)){
			callBackId =  BTNCOORDINATE;
		}
		this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam, title, this.getPluginName(), callBackId, getView());
	}
	
	/**
	 * 获取当前节点名称 用户审批、正在审批、下一节点的起始节点名称
	 * @return
	 */
	private String getCurrentNodeText() {
		Long processInstanceId = Long.valueOf(this.getPageCache().get("processInstanceId"));
		Long processDefinitionId = Long.valueOf(this.getPageCache().get("processDefinitionId"));
		String actId = this.getPageCache().get("taskdefinitionkey");
		Task task = super.getTaskService().getBPMNTaskInfoByProcessInstanceIdAndActId(processInstanceId, processDefinitionId,actId);
		logger.info("当前节点名称：" + task.getName());
		return task.getName();
	}

	/**
	 * Checks picked coordinators against the task's existing participants. Every entry's
	 * "returnDataUserId" is split on commas and each id is looked up. Existing "participant" users
	 * block the invitation first; otherwise existing "coordinate" users block it. For example, if
	 * "11,12" is returned and 12 is a pending coordinator, the error lists 12's name. On success
	 * the joined ids are cached under user_ids.
	 */
	protected boolean showValidateCoordinate(List<Map<String, Object>> returnDataList) {
		if (returnDataList == null || returnDataList.size() == 0) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("选%s人，传回来的为空,请联系管理员！", "ApprovalPageMobPlugin_40", "bos-wf-formplugin",new Object[] {}),WfConfigurationUtil.getCoordinateName()));
			return false;
		}
		Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
		Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
		List<String> existPartipanters = new ArrayList<String>();
		List<String> existCoordinaters = new ArrayList<String>();
		StringBuilder userIds = new StringBuilder();
		for (Map<String, Object> userInfo : returnDataList) {
			String returnId = (String) userInfo.get("returnDataUserId");
			String[] returnUserIds = returnId.split(",");
			for (int i = 0; i < returnUserIds.length; i++) {
				// Ids are parsed as long and auto-boxed for the map lookup.
				long userId = Long.parseLong(returnUserIds[i]);
				if (userInfos.get(userId) != null) {
					ILocaleString userName = WfUtils.findUserName(userId);
					if ("participant".equals(userInfos.get(userId))) {
						existPartipanters.add(userName.getLocaleValue());
					} else if ("coordinate".equals(userInfos.get(userId))) {
						existCoordinaters.add(userName.getLocaleValue());
					}
				}
				userIds.append(userId).append(',');
			}
		}
		if (existPartipanters.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("其中：", "ApprovalPageMobPlugin_32", "bos-wf-formplugin",new Object[] {}));
			// 参与者提示
			if (existPartipanters.size() > 0) {
				sb.append(existPartipanters);
				sb.append(String.format(ResManager.loadKDString(
						" 为任务的参与人,不能邀请%s。",
						"ApprovalPageMobPlugin_33", "bos-wf-formplugin", new Object[] {}),
						WfConfigurationUtil.getCoordinateName()));
			}
			this.getView().showErrorNotification(sb.toString());
			return false;
		} else if (existCoordinaters.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("其中：", "ApprovalPageMobPlugin_32", "bos-wf-formplugin",new Object[] {}));
			// 协作人提示
			if (existCoordinaters.size() > 0) {
				sb.append(existCoordinaters);
				sb.append(String.format(ResManager.loadKDString(
						" 为节点的%1$s人,且还未处理%2$s,不能再次邀请%3$s。",
						"ApprovalPageMobPlugin_34", "bos-wf-formplugin", new Object[] {}),
						WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(),
						WfConfigurationUtil.getCoordinateName()));
			}
			this.getView().showErrorNotification(sb.toString());
			return false;
		}
		// The last character, the trailing comma, is cut off, so for example "11,12," is stored as
		// "11,12".
		this.getPageCache().put(USER_IDS,userIds.substring(0, userIds.length() - 1));
		return true;
	}

	/**
	 * Fills the header. The title joins the applier name, the localized "的" and the entity name,
	 * with spaces around the joiner for en_US; without an applier it is just the entity name. It
	 * also sets the status badge cached by setPageCacheForImageByType, the applier's avatar
	 * fetched by starter id, and the "subjectformob" text.
	 */
	protected void showInitUserInfo(TaskHandleContext context) {
		String entityName = this.getPageCache().get("entityname");
		String startName = this.getPageCache().get("bizApplierName");
		
		String billName = "";
		if(WfUtils.isNotEmpty(startName)){
			String de = ResManager.loadKDString("的", "ApprovalPageMobPlugin_29", "bos-wf-formplugin", new Object[]{});
            billName = startName+de+entityName;
            if(RequestContext.get().getLang().toString().equals(Lang.en_US.toString())){
            	billName=startName+" "+ de + " "+entityName;
        	}
		}else{
			billName = entityName;
		}
		
		Label labelap_billname = (Label)this.getControl("billname");
		if(null!=labelap_billname){
			labelap_billname.setText(billName);
		}
		String imageap_name = this.getPageCache().get("imageName");
		if(WfUtils.isNotEmpty(imageap_name)){
			// The control key and the cache key are the same name, for example imageap_todo, whose
			// cache value is the picture URL.
			Image imageap = (Image)this.getControl(imageap_name);
			if(null!=imageap){
				imageap.setUrl(this.getPageCache().get(imageap_name));
			}
			this.getView().setVisible(Boolean.TRUE, imageap_name);
		}
		
		TaskInfo task = context.getTask();
		Long applierId = task.getStarterId();
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		Map<String, Object> userInfo = wfService.getTaskService().getUserInfosByUserId(applierId);
		
		Image applierImg = (Image) this.getControl("applierimg");
		if (null != applierImg)
			applierImg.setUrl((String)userInfo.get("avatar"));
		
		Label billnoNumber =  (Label) this.getControl("billno_number");
		if(null != billnoNumber)
			billnoNumber.setText(this.getPageCache().get("subjectformob"));
	}
	
	/**
	 * Rebuilds the feedback entry. Rows are cleared, the count label is set, and one row is
	 * created per feedback record with avatar, user name, message and id. The recall flag is "1"
	 * only for the current user's own feedback when the page is not onlyView. The entry is visible
	 * only when at least one record exists.
	 */
	private void showFeedbackInfo() {
		IDataModel model = this.getModel();
		String entryName = ENTRYENTITY;
		super.showClearEntryEntity(model, entryName);
		
		Boolean isShowFeedBack = Boolean.FALSE;
		List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
		if (null != feedbackInfos) {
			Label labelap_feedbackcount = (Label)this.getControl(LABELAP_FEEDBACKCOUNT);
			labelap_feedbackcount.setText(feedbackInfos.size() + "");
			if (0 < feedbackInfos.size()) {
				isShowFeedBack = Boolean.TRUE;
				int i = 0;
				String userid = RequestContext.get().getUserId();
				
				Boolean onlyView =Boolean.parseBoolean(this.getPageCache().get("onlyView")) ;
				
				// Rows are created in one batch first, so the loop index i addresses row i
				// directly.
				model.batchCreateNewEntryRow(entryName,feedbackInfos.size());
				for (Map<String, Object> feedbackInfo : feedbackInfos) {
					model.setValue(IMAGEAP_FEEDBACK, (String) feedbackInfo.get("avatar"), i);
					model.setValue(FEEDBACK_USERNAME_FIELD, (String) feedbackInfo.get("username"), i);
					model.setValue(FEEDBACKMSG, ((ILocaleString) feedbackInfo.get(FEEDBACKMSG)).toString(), i);
					
					model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i);
					if(userid.equals(feedbackInfo.get(FEEDBACK_CREATORID).toString())&&!onlyView){
						model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
					}else{
						model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
					}
					i++;	
				}
				
			}
		}
		this.getView().setVisible(isShowFeedBack, entryName);
		
	}
	
	/**
	 * Deletes the feedback of the selected entry row by its stored id, then rebuilds the list so
	 * the count and rows reflect the deletion.
	 */
	private void showFeedbackRecallFunc() {
		
		DynamicObject object=(DynamicObject)this.getSelectRowData(ENTRYENTITY);
		String feedbackId=(String)object.get(TEXTFIELD_FEEDBACKID);
		super.deleteFeedbackInfoById(feedbackId);
		//删除成功后在刷新反馈信息
		this.showFeedbackInfo();
	}

}
