package kd.bos.workflow.taskcenter.plugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {
	
	public String getTipsForModifyPerson(List<Map<String,Object>> returnDataList){
		StringBuilder tips = new StringBuilder();
		int requiredNum = 0;
		String taskdefinitionkey = (String) this.getPageCache().get("currenttaskdefinitionkey");
		// The cache key is suffixed with the task definition key, so each node keeps its own
		// required-person setting.
		String isShowRequiredPerson = (String) this.getPageCache().get("isShowRequiredPerson"+taskdefinitionkey);
		if(WfUtils.isNotEmpty(isShowRequiredPerson) && Boolean.parseBoolean(isShowRequiredPerson)){
			List requiredPerson = (List) WfUtils.transferToTypeValueFromStringValue(this.getPageCache().get("btnAllowNextPerson_allow_required_list"+taskdefinitionkey), List.class);
			if(null != requiredPerson && 0 != requiredPerson.size()){
				for (Object value:requiredPerson){
					for(Map<String,Object> map : returnDataList){
						if(value.toString().equals(map.get("returnDataUserId").toString())){
							requiredNum++;
						}
					}
				}
				// The tip is built only when the number of matches differs from the number of
				// required persons. With the setting off or nothing required, an empty string is
				// returned.
				if(requiredNum != requiredPerson.size()){
					tips.append(ResManager.loadKDString("其中 ","ApprovalPluginNew_30", "bos-wf-formplugin"));
					Map<String,Object> userInfo = null;
					// Every required person is listed in the tip, not only the ones missing from
					// the returned data.
					for(Object value:requiredPerson){
						// Required ids are expected to come back from the page cache as Integer
						// values; any other numeric type fails this cast.
						userInfo = UserServiceHelper.getUserInfoByID(((Integer)value).longValue());
						tips.append(userInfo.get("name")).append('、');
					}
					// Drops the trailing '、' separator. The list is non-empty here, so at least
					// one separator was appended.
					tips.deleteCharAt(tips.length()-1).append(ResManager.loadKDString(" 为必选人员，不可以删除，请重新选择。", "ApprovalPluginNew_31", "bos-wf-formplugin"));
				}
			}
		}
		return tips.toString();
	}
	
	/**
	 * 过滤的子类实现
	 */
	public List<QFilter> getFilterForPlugin() {
		return null;
	}
	/**
	 * 关掉云之家操作
	 */
	protected boolean isHideYzj(){
		// When opened by URL, the yunzhijiaup app type is never hidden, and other entries are
		// hidden unless fromyzj is "true". Otherwise the operation is hidden only for DingDing,
		// Wxqyh and WeLink entries.
		boolean isShowByURL = Boolean.parseBoolean((String)this.getPageCache().get("isShowByURL"));
		logger.info("isHideYzj isShowByURL:" + isShowByURL);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		logger.info("isHideYzj customParams:" + customParams);
		if(isShowByURL){
			Object appType = customParams.get("apptype");
			// This comparison ignores case, while the other app type checks in this class match
			// exactly.
			if(null != appType && "yunzhijiaup".equalsIgnoreCase((String) appType)){
				logger.info("isHideYzj yzjup");
				return Boolean.FALSE;
			}else{
				Object fromYzj = customParams.get("fromyzj");
				logger.info("isHideYzj fromYzj:" + fromYzj);
				return WfUtils.isEmptyString(fromYzj) || !Boolean.parseBoolean(fromYzj.toString());
			}
		}else{
			return isFromDingDing() || isFromWxqyh() || isFromWeLink();
		}
	}
	
	protected boolean isFromDingDing(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		return isFromDingDing(customParams);
	}
	
	protected boolean isFromDingDing(Map<String, Object> customParams) {
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("apptype");
			// Only an exact "dd" app type counts as DingDing.
			return WfUtils.isNotEmptyString(appType) && "dd".equals(appType);
		}
		return false;
	}
	
	/**
	 * 是否以查看模式展示页面
	 */
	public boolean isShowPageForView(){
		// Any one of these entry conditions is enough to show the page read-only.
		return isFromDingDing() || showViewAfterDoOperation() || isFromWeLink() || isFromDynApply();
	}
	
	private boolean isFromDynApply() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object type = customParams.get("type");
			return WfUtils.isNotEmptyString(type) && "dynApply".equals(type);
		}
		return false;
		
	}

	public boolean isFromWxqyh(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("apptype");
			return WfUtils.isNotEmptyString(appType) && "wxqyh".equals(appType);
		}
		return false;
	}

	public boolean isNotFromYZJ() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object fromyzj = customParams.get("fromyzj");
			if(WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString()))
				return false;
		}
		return true;
	}

	/**
	 * 以查看模式重新展示当前页面
	 */
	public void showPageForView(String mToolBarButtonsName) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// These params change how the page renders once it is rebuilt. createNewData and
		// updateView below redraw the page with them.
		parameter.setCustomParam("onlyView", Boolean.TRUE);
		parameter.setCustomParam("mToolBarButtonsName", mToolBarButtonsName);
		parameter.setCustomParam("showPageForView", true);
		// A dynApply type is kept so that isFromDynApply stays true after the reload.
		if(!"dynApply".equals(parameter.getCustomParam("type"))){
			parameter.setCustomParam("type", "handled");
		}
		this.getModel().createNewData();
		this.getView().updateView();
	}

	public boolean isHideWidthdraw(){
		return isFromDingDing() || isFromWxqyh();
	}

	protected void showViewFlowChartFunc() {
		ViewFlowchartUtil.viewFlowChartOnMobile(this.getView(), (String) this.getPageCache().get("processInstanceId"));
	}
	
	protected void showDiscussFunc(List openIds,String groupName,String controlName){
		LinkedHashMap param = this.getParameterForYzjChat(false);
		// List.remove(Object) removes only the first occurrence of the current user's open id.
		if(0 != openIds.size()){
			openIds.remove(RequestContext.get().getUserOpenId());//避免自己给自己发消息
		}
		param.put("openIds", openIds);
		param.put("groupName", groupName);
		//云之家待办使用父任务ID作为讨论组业务键，否则使用当前任务ID
		String businessKeyForGroup = null;
		// A missing cache value parses as false, so the current task id is used.
		Boolean isYunzhijiaTask = Boolean.valueOf((String) this.getPageCache().get("isYunzhijiaTask"));
		if(isYunzhijiaTask){
			businessKeyForGroup = (String) this.getPageCache().get("parenttaskid");
		}else{
			businessKeyForGroup = (String) this.getPageCache().get("taskid");
		}
    	param.put("businesskey", businessKeyForGroup);
		param.put("assignGroupOwner", Boolean.FALSE);	// 不指派讨论组群主
		ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl(controlName);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("isPC", "false");
		approvalRecord.setParameters(parameters);
		approvalRecord.itemClick(param);
	}
	
	/**
	 * 云之家小群聊天参数
	 */
	protected LinkedHashMap<String, Object> getParameterForYzjChat(boolean isPC){
		String content = null;
		if(isPC){
			content = (String) this.getPageCache().get("subject");
		}else{
			content = (String) this.getPageCache().get("subjectformob");
		}
		// When no subject is cached for this device, the bill number becomes the chat content.
		if(WfUtils.isEmpty(content)){
			content = String.format(ResManager.loadKDString("单据编码：%s", "ApprovalPluginNew_42", "bos-wf-formplugin"),this.getPageCache().get("BILLNO"));
		}
		String title = null;
		String entityName = (String) this.getPageCache().get("entityname");//单据表单名称
		String startName = (String) this.getPageCache().get("startName");//流程发起人名称
		// The literal text "null" is treated like a missing starter name, and the title falls back
		// to the entity name alone.
		if(WfUtils.isEmpty(startName) || "null".equals(startName)){
			title = entityName;
		}else{
			title = String.format(ResManager.loadKDString("%1$s的%2$s", "ApprovalPluginNew_28", "bos-wf-formplugin"), startName,entityName);
		}
		LinkedHashMap<String,Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("openChatForMob", Boolean.TRUE);
		parameters.put("content", content);
		parameters.put("title", title);
		parameters.put("webpageUrl", this.getTaskService().getWebPageUrlByTaskId(Long.valueOf((String) this.getPageCache().get("taskid")), (String) this.getPageCache().get("processingMobilePage")));
		String lightAppId = "";
		// The light app id comes from the standard configuration when it is enabled, otherwise
		// from the eco edition. It is only added when non-empty.
		if(WfConfigurationUtil.isEnabled("yunzhijia")){
			lightAppId = WfConfigurationUtil.getLightAppId("yunzhijia", "flowassist", null);
		}else{
			lightAppId = WfConfigurationUtil.getLightAppId("yunzhijiaeco", "flowassist", null);
		}
		if(WfUtils.isNotEmpty(lightAppId)){
			parameters.put("lightAppId", YunzhijiaCommonUtil.encode(lightAppId));
		}
		parameters.put("thumbUrl", PictureResourceEnum.DISCUSS_YZJ_YDSP.getValue());
		return parameters;
	}
	
	/***************移动审批门户通用根据标识跳转界面********************/
	/************************待办任务处理页面展示通用方法开始********************************/
	/**
	 * 根据标识跳转移动端单据汇总展示界面
	 * @param isPCShow 当前是否为PC端展示
	 */
	protected void showBillPageForSummary(String formkey, String businesskey,
			TaskInfo task, TaskHandleContext context,Boolean isPCShow,String targetKey) {
		UserTask flowElement = context.getFlowElement();
		String type = context.getType();
		//显示单据汇总移动端界面
		String billSummaryNumber = formkey.substring(0, formkey.length()-1);
		//单据汇总是以移动模式进行的展示
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(billSummaryNumber);
		showParameter.setCustomParam("billid", businesskey);
		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				"wf_mbillsummary_cfg",
				"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.fieldtype,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
				new QFilter[] { qfilter });
		// The bill is loaded by the bill type held in the summary config, so a config record must
		// exist for this number.
		DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey,dynamicObject.getString("billtype_id"));
		showParameter.setCustomParam("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
		showParameter.setCustomParam("billtype", dynamicObject.getString("billtype_id"));
		showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
		showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
		showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
		showParameter.setCustomParam("applier", task.getStarterId());
		showParameter.setCustomParam("billsummaryid", dynamicObject.get("id"));
		showParameter.setCustomParam("billsummarynumber", billSummaryNumber);
		showParameter.setCustomParam("disvisblenumber", getDisVisbleNumbersForBill(flowElement,isPCShow));
		showParameter.setCustomParam("appliername", task.getStartName().getLocaleValue());
		showParameter.setCustomParam("type", type);
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// Edit status only applies to a task still to be handled whose summary config is editable.
		// A coordinate task drops back to view unless auto-coordination allows field modification.
		if ("toHandle".equals(type) && WFBillSummaryUtil.editable(dynamicObject)) {
			showParameter.setStatus(OperationStatus.EDIT);
			//协办且又都是查看权限，那么就都设置为查看状态
			if(context.getTaskCoordinate() && (null == flowElement.getAutoCoordinateModel() || !flowElement.getAutoCoordinateModel().isAutoCoordianteFieldModify())){
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setCustomParam("type", "handled");
			}
		}else {
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("type", "handled");
		}
		// 流程实例挂起，单据必须以查看状态打开
		if(ManagementConstants.SUSPENDED.getStateCode().equals(this.getPageCache().get("SUSPENSIONSTATE"))){
			showParameter.setCustomParam("type", "handled");
			showParameter.setStatus(OperationStatus.VIEW);
		}
		//生成新的pageid并记入页面缓存
		String pageId = UUID.randomUUID().toString();
		this.getPageCache().put("pageid",pageId );
		showParameter.setPageId(pageId );
		this.showForm(showParameter);
	}
	
	
	/**
	 * A null element leaves the cache map untouched.
	 */
	private void setPageCacheInfoFlowElement(UserTask element, Map<String,String> cacheMap){
	   //缓存单据唯一标识业务键和高级审批方案
		if(null == element){
			return;
		}

		String bizIdentifyKey = element.getBizIdentifyKey();
		if(WfUtils.isNotEmpty(bizIdentifyKey)) {
			cacheMap.put("bizIdentifyKey", bizIdentifyKey);
		}
		// Only audit tasks carry an advanced approval scheme.
		if(element instanceof AuditTask){
			AuditTask task = (AuditTask)element;
			setPageCacheForAdvAppScheme(task, cacheMap);
		}

	}
	
	protected void showAddSignPageMobile(){
		// This flag is set before the suspension check, so it stays set even when adding a signer
		// is refused.
		this.getPageCache().put("auditCacheUnUsable", "true");
		String taskId = (String) this.getPageCache().get("taskid");
		//判断是否为挂起状态，挂起状态不能加签
		if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
			this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。", "ApprovalPluginNew_", "bos-wf-formplugin"));
			return;
		}
		MobileFormShowParameter parameter = new MobileFormShowParameter();
    	parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCaption(WFMultiLangConstants.getTitleAddSign());
		parameter.setFormId("wf_addsignmobile");
		parameter.setCustomParam("device", "mobile");
		parameter.setCustomParam("taskid",taskId);
		parameter.setCustomParam("processInstanceId", (String) this.getPageCache().get("processInstanceId"));
		parameter.setCloseCallBack(new CloseCallBack(this,"showAddSignPageCallBack"));
		this.showForm(parameter);
	}
	
	protected void showReviewDiscussFunc(){
    	List openIds = null;
		// The result is cached only when non-empty, so an empty result is queried again on every
		// call.
		String pagecache = (String) this.getPageCache().get("approvalRecordOpenIdsForReview");//加一个缓存，避免重复的加载
		if(WfUtils.isNotEmpty(pagecache)) {
			openIds = (List) SerializationUtils.fromJsonString(pagecache, List.class);
		}else {
	    	Long parenttaskid = WfUtils.normalizeId((String) this.getPageCache().get("parenttaskid"));
			openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecordReview(super.getTaskService(), parenttaskid);
			if(WfUtils.isNotEmptyForCollection(openIds)) {
				this.getPageCache().put("approvalRecordOpenIdsForReview", SerializationUtils.toJsonString(openIds));
			}
		}
		this.showDiscussFunc(openIds, ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-formplugin"), "approvalrecordap");
    }
	
	protected void showGroupDiscussFunc(){
		List openIds = null;
		// Same rule as the review discussion: only non-empty id lists are cached.
		String pagecache = (String) this.getPageCache().get("approvalRecordItems");//加一个缓存，避免重复的加载
		if(WfUtils.isNotEmpty(pagecache)) {
			openIds = (List) SerializationUtils.fromJsonString(pagecache, List.class);
		}else {
			
	    	Long processInstanceId = WfUtils.normalizeId((String) super.getPageCache().get("processInstanceId"));
	    	String businesskey = (String) super.getPageCache().get("businesskey");
	    	String curTaskId = (String) this.getPageCache().get("taskid");
	    	openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(super.getTaskService(), processInstanceId, businesskey,curTaskId,Boolean.FALSE);
	    	if(WfUtils.isNotEmptyForCollection(openIds)) {
	    		this.getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
	    	}
		}
		this.showDiscussFunc(openIds, ResManager.loadKDString("群组讨论", "ApprovalPluginNew_45", "bos-wf-formplugin"), "approvalrecordap");
    }
	
	protected boolean canDoOperation(String entityName,boolean isShowTips){
		String taskId = (String) this.getPageCache().get("taskid");
		// An empty task id is passed as null. Both participant and coordinate roles count as
		// handlers.
		boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId)? null:Long.valueOf(taskId), RequestContext.get().getUserId(), 
				new String[]{"participant", "coordinate"}, entityName);
		if(!isParticipant && isShowTips){
			this.getView().showTipNotification(ResManager.loadKDString("您已经不是任务的处理人，不能操作。", "ApprovalPluginNew_44", "bos-wf-formplugin"));
		}
		return isParticipant;
	}

	protected boolean showViewAfterDoOperation(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("ado");
			return WfUtils.isNotEmptyString(appType) && "view".equals(appType);
		}
		return false;
	}
	
	protected boolean isFromWeLink(){
		return isExpectValueFromParams("apptype", "wl");
	}

	protected boolean isExpectValueFromParams(String customParamKey,String expectValue){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(WfUtils.isNotEmptyForMap(customParams)) {
			Object customParamValue = customParams.get(customParamKey);
			// The value must equal the expected value exactly and case-sensitively. An empty or
			// absent params map gives false.
			return WfUtils.isNotEmptyString(customParamValue) && expectValue.equals(customParamValue);
		}
		return false;
	}
	
	/**
	 * 是否隐藏群组讨论/会审讨论
	 */
	protected Boolean isHideDiscuess(){
		// Discussion is hidden unless a Yunzhijia configuration enables it.
		boolean hideDiscuss = true;
		if(WfConfigurationUtil.isEnabled("yunzhijia") || WfConfigurationUtil.isEnabled("yunzhijiaup")){
			hideDiscuss = false;
		}else if(WfConfigurationUtil.isEnabled("yunzhijiaeco")){//如果是云之家生态版，应该是主企业的用户才能看到群聊天操作
			//记录主企业的id
			String ecoMainEid = WfConfigurationUtil.getEcoMainEid("yunzhijiaeco", "flowassist", null);
			logger.info("isHideDiscuess ecoMainEid:" + ecoMainEid);
			if(null != ecoMainEid && WfUtils.isNotEmpty(ecoMainEid)){
				DynamicObject userDynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getUserId()), "bos_user", "id,eid");
				if(null != userDynObj){
					Object eidObj = userDynObj.get("eid");
					logger.info("isHideDiscuess eidObj:" + eidObj);
					if(null != eidObj && ecoMainEid.equals(eidObj.toString())){
						hideDiscuss = false;
					}
				}
			}
		}
		logger.info("isHideDiscuess hideDiscuss:" + hideDiscuss);
		return hideDiscuss;
	}
	
	private void setPageCacheForAdvAppScheme(AuditTask task, Map<String,String> cacheMap){
		if(null != task){
			AdvAppSchemeModel advAppSchemeModel = task.getAdvAppSchemeModel();
			// Scheme numbers are cached only when the scheme applies on match and at least one
			// scheme exists.
			if(null != advAppSchemeModel && advAppSchemeModel.isAdvAppSchemeWhenMatch()){
				List<AdvAppScheme> advAppSchemes = advAppSchemeModel.getAdvAppSchemes();
				if(null != advAppSchemes && !advAppSchemes.isEmpty()){
					StringBuilder advAppSchemeSb = new StringBuilder();
					for(AdvAppScheme advAppScheme : advAppSchemes){
						if(null != advAppScheme){
							advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
						}
					}
					// The trailing comma is removed, so "A,B," becomes "A,B". If every scheme was
					// null the builder is empty and nothing is cached.
					if(null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)){
						cacheMap.put("schemeNumber", advAppSchemeSb.substring(0, advAppSchemeSb.length()-1));
					}
				}
			}
		}
	}
	/************************待办任务处理页面展示通用方法结束********************************/

	/***************移动审批门户通用根据标识跳转界面end********************/

}
