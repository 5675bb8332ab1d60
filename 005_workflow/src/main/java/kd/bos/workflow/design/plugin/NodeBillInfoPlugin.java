/*
 * Fills a workflow node's bill info panel and handles its three buttons. When the form's data is
 * created, it reads custom parameters from the show parameter: historic activity instance id,
 * entity number, business key and the open-by-bill-card flag. It then loads the historic activity
 * instance and the business bill to set the bill state, bill number, creator avatar and a
 * "creator's bill name" caption, and hides the flowchart and bill summary panels where they do not
 * apply. The buttons open the bill in a tab or a modal, show a called sub-process chart, or send a
 * bill summary request to the parent view's workflow designer. The last two need the parent view
 * to hold a "workflowdesigner" control, and they end with sendFormAction on the parent so its
 * change is pushed.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.ViewBizFlowChartUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;

/**
 * Description: 节点单据信息
 */
public class NodeBillInfoPlugin extends AbstractWorkflowPlugin {

	private static final String USERICON =  "usericon";
	private static final String VIEWBILLSUMMARY = "viewbillsummary";
	private static final String VIEWBILL = "viewbill";
	private static final String VIEWFLOWCHART = "viewflowchart";
	/**
	 * Key of the panel holding the view-flowchart button; afterCreateNewData hides it in two
	 * separate cases.
	 */
	private static final String PANEL_VIEWFLOWCHART = "flexpanelap7";
	
	/**
	 * Custom parameter keys that the opener sets on the show parameter. BUSINESSKEY is also used
	 * as the field name when filtering wf_hiprocinst.
	 */
	public static final String HISTORICACITIVITYID = "historicActivityInstanceId";
	public static final String ENTITYNUMBER = "entityNumber";
	public static final String BUSINESSKEY = "businessKey";
	public static final String OPENBYBILLCARD = "openByBillCard";

	@Override
	public void registerListener(EventObject e) {
		// Only these keys are handled in click, one branch each.
		addClickListeners(VIEWBILLSUMMARY, VIEWFLOWCHART, VIEWBILL);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Passed values are only starting points: a found historic activity instance overrides
		// businessKey and entityNumber with its own non-empty values.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String historicActivityInstanceId = (String)showParameter.getCustomParam(HISTORICACITIVITYID);
		String entityNumber = (String)showParameter.getCustomParam(ENTITYNUMBER);
		String businessKey = (String)showParameter.getCustomParam(BUSINESSKEY);
		boolean openByBillCard = Boolean.TRUE.equals(showParameter.getCustomParam(OPENBYBILLCARD));
		String billState = "";
		String billNo = "";
		// Both stay 0 when no activity instance is loaded; a 0 creator later triggers the fallback
		// to the process start user.
		Long creator = 0L;
		Long processInstanceId = 0L;
		if (WfUtils.isNotEmpty(historicActivityInstanceId)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicActivityInstanceId, "wf_hiactinst");
			if (dynamicObject != null) {
				// A set endTime means the node has finished, which selects state name 2; otherwise
				// state name 1 is used.
				if (dynamicObject.getDate("endTime") != null){
					billState = WFMultiLangConstants.getSSCStateName2();
				} else {
					billState = WFMultiLangConstants.getSSCStateName1();
				}
				if (WfUtils.isNotEmpty(dynamicObject.getString("businessKey"))) {
					businessKey = dynamicObject.getString("businessKey");
				}
				if (WfUtils.isNotEmpty(dynamicObject.getString("entitynumber"))) {
					entityNumber = dynamicObject.getString("entitynumber");
				}
				billNo = dynamicObject.getString("billno");
				processInstanceId = dynamicObject.getLong("processInstanceId");

				// Resolves to this node's own processInstanceId unless a called sub-process id is
				// found.
				Long callProcInstanceId = getCallProcInstId(dynamicObject);
				//主流程节点实例，若直接点的"查看单据"，需隐藏查看流程图
				if (!openByBillCard && dynamicObject.getLong("processInstanceId") == callProcInstanceId) {//获取流程的id，若没有被调用id的，则为当前流程id
					this.getView().setVisible(Boolean.FALSE, PANEL_VIEWFLOWCHART);
				}
				// The model is fetched by process instance id, and the node's activityId is its
				// cell id inside that model.
				BpmnModel bpmnModel = getRepositoryService().getBpmnModel(null, dynamicObject.getLong("processInstanceId"));
				String cellId = dynamicObject.getString("activityId");
				FlowElement flowElement = bpmnModel.getFlowElement(cellId);
				//若节点未配置有效的单据摘要，则隐藏单据摘要面板
				String bizFlowBillSumary = ViewFlowchartUtil.getBizFlowBillSummary(bpmnModel,flowElement,entityNumber);
				// The panel is hidden when the summary is empty or the bill type has no
				// flowchart-scene summary config with this number.
				if (WfUtils.isEmpty(bizFlowBillSumary) || !existsBizFlowBillSummary(bizFlowBillSumary,entityNumber)) {
					this.getView().setVisible(Boolean.FALSE, "billsummarypanel");
				}
			}
		}

		// Also runs without an activity instance when the opener passed both the key and the
		// entity number.
		if (businessKey != null && entityNumber != null) {
			String billNoField = null;
			// "creator" is always queried. The bill number field is appended only for bill entity
			// types that configure one, giving for example "creator, billno".
			String fields = "creator";
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

			if (entityType instanceof BillEntityType) {
				billNoField = ((BillEntityType) entityType).getBillNo();
				if (WfUtils.isNotEmpty(billNoField)) {
					fields = String.format("%s, %s", fields, billNoField);
				}
			}
			DynamicObject billInfo = WfUtils.findBusinessObject(businessKey, entityNumber, fields);
			// Field reads are guarded because the entity may lack them. Failures are only logged,
			// which leaves creator at 0 and billNo as taken from the activity instance.
			try {
				creator = billInfo.getLong("creator_id");
			} catch (Exception exception) {
				logger.info("bill has no creator field..." + WfUtils.getExceptionStacktrace(exception));
			}
			if (WfUtils.isNotEmpty(billNoField)) {
				try {
					billNo = billInfo.getString(billNoField);
				} catch (Exception exception) {
					logger.info("bill has no billno field..." + WfUtils.getExceptionStacktrace(exception));
				}
			}

			// A count below 1 means no process instance was ever started for this business key, so
			// there is no chart to view.
			QFilter[] filters = {
					new QFilter(BUSINESSKEY, "=",businessKey)
			};
			if (getRepositoryService().getEntityCountByFilter("wf_hiprocinst",filters)<1){
				this.getView().setVisible(Boolean.FALSE, PANEL_VIEWFLOWCHART);
			}
		}

		// Falls back to the process start user when the bill gave no creator and a process
		// instance id is known.
		if (WfUtils.isEmpty(creator) && WfUtils.isNotEmpty(processInstanceId)) {
			HistoricProcessInstanceEntity historicProcessInstance = (HistoricProcessInstanceEntity) getRepositoryService().findEntityById(processInstanceId, "wf_hiprocinst", "startUserId");
			creator = historicProcessInstance.getStartUserId();
		}

		this.setUserInfo(entityNumber, creator);
		this.getModel().setValue("billState", billState);
		this.getModel().setValue("billno", billNo);
		
	
		// Opening from the bill card always hides the summary panel, whatever the summary check
		// above decided.
		if(openByBillCard) this.getView().setVisible(Boolean.FALSE, "billsummarypanel");
	}


	/**
	 * True only when one wf_mbillsummary_cfg row matches all three: the summary number, billtype
	 * equal to the entity number, and the flowchart summary scene.
	 */
	private boolean existsBizFlowBillSummary(String bizFlowBillSumary, String entityNumber) {
		QFilter qNumber = new QFilter("number", "=", bizFlowBillSumary);
		QFilter qEntityNumber =  new QFilter("billtype", "=", entityNumber);
		QFilter qScene = new QFilter("scene", "=", BillSummaryType.flowchartSummary);

		QFilter[] qFilters = new QFilter[]{qNumber, qEntityNumber, qScene};
		return  QueryServiceHelper.exists("wf_mbillsummary_cfg", qFilters);
	}


	/**
	 * The avatar control is always made visible. With no image URL it shows a default picture
	 * under the domain context URL.
	 */
	private void setUserInfo(String entityNumber, long creator) {
	    // Get user info by userid
        User userInfo = WfUtils.findUserById(creator);
        this.getView().setVisible(Boolean.TRUE, USERICON);
        if (WfUtils.isNotEmpty(userInfo.getImgUrl())) {
            this.getModel().setValue(USERICON, userInfo.getImgUrl());
        } else {
        	String contxtPath = UrlService.getDomainContextUrl();
            this.getModel().setValue(USERICON, contxtPath + "/images/pc/emotion/default_person_82_82.png");
        }
        
        String billName = getBillName(entityNumber, userInfo);
		this.getModel().setValue("billname", billName );
	}
	

	/**
	 * Builds "<creator name><localized connective><bill name>" from the entity metadata name, or
	 * just the bill name when the user has no name. Any exception, such as metadata not found for
	 * the number, yields the fixed English text below.
	 */
	private String getBillName(String entityNumber, User userInfo) {
		try {
			DynamicObject billEntity = BusinessDataServiceHelper.loadSingleFromCache("bos_entitymeta", "name", 
					new QFilter[]{new QFilter("number", "=",entityNumber )});
			String billName = billEntity.getLocaleString("name").getLocaleValue();
			
			String creator = userInfo.getName() != null ? userInfo.getName().getLocaleValue() : null;
			if(creator==null){
				return billName;
			}
			
			String de = ResManager.loadKDString("的", "WorkflowFloatLayerPlugin_0", "bos-wf-formplugin",  new Object[0]);
			return creator + de + billName;
		} catch (Exception e) {
			// 取不到单据名称时返回默认文本
		}
		return "bill is not exist";
	}

	@Override
	public void click(EventObject evt) {
    	// Dispatches on the key of the clicked control; other keys do nothing.
    	String key = ((Control)evt.getSource()).getKey();
    	if (VIEWBILLSUMMARY.equals(key)) {
    	    viewBillSummary();
        } else if (VIEWFLOWCHART.equals(key)) {
    	    viewFloatChart();
        } else if (VIEWBILL.equals(key)) {
           viewBill();
        }
    }
    
    private void viewBill() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entityNumber = (String)showParameter.getCustomParam(ENTITYNUMBER);
		String businessKey = (String)showParameter.getCustomParam(BUSINESSKEY);
		String historicActivityInstanceId = (String)showParameter.getCustomParam(HISTORICACITIVITYID);
		// With an activity instance id, its entity number and business key replace the passed ones
		// unconditionally, even when empty, unlike afterCreateNewData.
		if (historicActivityInstanceId != null) {
			DynamicObject dynamicObject =BusinessDataServiceHelper.loadSingle(historicActivityInstanceId, "wf_hiactinst");
			entityNumber = dynamicObject.getString("entitynumber");
			businessKey = dynamicObject.getString("businessKey");
		}
		//单据不存在时仅提示，不打开单据
	    if(billIsNotExist(businessKey, entityNumber)){
			this.getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip());
	        return;
        }
		
		BillShowParameter parameter = new BillShowParameter();
		// Both flags are passed as custom parameters to the opened bill, which is shown read-only
		// in VIEW status.
		parameter.setCustomParam("hasright", Boolean.valueOf(true));
		parameter.setCustomParam("isIgnoreLicense",Boolean.valueOf(true));
		parameter.setFormId(entityNumber);
		parameter.setPkId(businessKey);
		parameter.setBillStatus(BillOperationStatus.VIEW);
		// If a tab-control host view is found, the bill opens as a new tab in its "_submaintab_"
		// target and that view is pushed with sendFormAction. Otherwise it opens modally over this
		// view.
		IFormView parentView = ViewFlowchartUtil.getTabControlView(this.getView());
		if (parentView != null) {
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parentView.showForm(parameter);
			this.getView().sendFormAction(parentView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		}
	}
    
    /**
     * A bill counts as missing only when loading throws; any load that returns without an
     * exception counts as existing.
     */
    private boolean billIsNotExist(String businessKey, String entityNumber) {
		try {
			BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	private void viewFloatChart() {
		FormShowParameter showParameter = getView().getFormShowParameter();
		String historicActivityInstanceId = (String) showParameter.getCustomParam(HISTORICACITIVITYID);
		boolean openByBillCard = Boolean.TRUE.equals(showParameter.getCustomParam(OPENBYBILLCARD));
		// Showing a chart needs an activity instance id; without one the click is only logged.
		if(historicActivityInstanceId == null) {
			logger.info("viewFloatChart: historicActivityInstanceId is null.");
			return;
		}
		// Here the call id comes from ViewBizFlowChartUtil by activity instance id, not from
		// getCallProcInstId.
		Long callProcInstanceId = ViewBizFlowChartUtil.getCallProcInstIdByHiActInstId(historicActivityInstanceId);
		if (!openByBillCard) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicActivityInstanceId, "wf_hiactinst");
			if (dynamicObject.getLong("processInstanceId") == callProcInstanceId) {
				// The resolved id is the node's own process, so the chart on screen is already the
				// one asked for and only a tip is shown.
				this.getView().showTipNotification(ResManager.loadKDString("当前流程图即为需要查看的流程图。", "NodeBillInfoPlugin_0",
						"bos-wf-formplugin", new Object[0]));
				return;
			}
		}
		String formId = "wf_viewflowchart";
		// 在父页面的流程设计器中展示被调用流程的流程图
		WorkflowDesigner designer = (WorkflowDesigner)getView().getParentView().getControl("workflowdesigner");
		designer.showChildProcessInfo(String.valueOf(callProcInstanceId), formId);
		getView().getParentView().setVisible(Boolean.FALSE, new String[]{"summaryandapproval"});
		getView().sendFormAction(getView().getParentView());
	}

	/**
	 * Resolution order: the node's own calledProcessInstanceId, then the first non-empty one among
	 * the bill's historic activities in the order the history service returns them, and finally
	 * the node's processInstanceId.
	 */
	private Long getCallProcInstId(DynamicObject dynamicObject) {
		// 默认为本流程实例id
		Long callProcInstanceId = dynamicObject.getLong("processInstanceId");
		if (WfUtils.isNotEmpty(dynamicObject.getLong("calledProcessInstanceId"))) {
			callProcInstanceId = dynamicObject.getLong("calledProcessInstanceId");
		} else {
			// 节点实例上没有calledProcessInstanceId时，从该单据的历史节点实例中查找
			String entityNumber = dynamicObject.getString("entitynumber");
			String businessKey = dynamicObject.getString("businessKey");
			if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
				logger.info(String.format("entityNumber or businessKey is empty! hisActInstId: %s, entityNumber: %s, businessKey: %s",
						dynamicObject.getPkValue(), entityNumber, businessKey));
				// Without entity number and business key the bill's other activities cannot be
				// searched, so the node's own process id is returned.
				return callProcInstanceId;
			}
			List<HistoricActivityInstanceEntity> historicActivityInstanceEntities =
					getHistoryService().getHistoricActivityByBusinessKeyAndEntityNubmer(businessKey, entityNumber);
			for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
				if (WfUtils.isNotEmpty(historicActivityInstanceEntity.getCalledProcessInstanceId())) {
					callProcInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
					break;
				}
			}
		}
		return callProcInstanceId;
	}

	private void viewBillSummary() {
		String historicActivityInstanceId = (String) this.getView().getFormShowParameter().getCustomParam(HISTORICACITIVITYID);
		// A summary needs an activity instance id; without one the click is only logged.
		if (historicActivityInstanceId == null) {
			logger.info("viewBillSummary: historicActivityInstanceId is null.");
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicActivityInstanceId, "wf_hiactinst");
		String entityNumber = dynamicObject.getString("entitynumber");
		String businessKey = dynamicObject.getString("businessKey");

		//单据不存在时仅提示，不展示单据摘要
		if(billIsNotExist(businessKey, entityNumber)){
			this.getView().showTipNotification(WFMultiLangConstants.getBillNotExistTip());
			return;
		}
		//将信息派发到主流程图中
		WorkflowDesigner designer = (WorkflowDesigner)getView().getParentView().getControl("workflowdesigner");

		// The payload marks a bill summary request, stamps it with the current milliseconds, and
		// carries the activity instance id so the designer knows which node to show.
		Map<String, Object> data = new HashMap<>();
		data.put("type", "billSummary");
		data.put("time", System.currentTimeMillis());
		data.put(HISTORICACITIVITYID, historicActivityInstanceId);
		designer.showBillSummaryInfo(data);
		// Pushes the designer change in the parent view to the client.
		getView().sendFormAction(getView().getParentView());
	}
}
