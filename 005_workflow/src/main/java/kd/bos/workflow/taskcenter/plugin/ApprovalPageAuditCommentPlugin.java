/*
 * Fills the approval comment field msg_approval according to the decision chosen in
 * combo_decision. A decision value is split on "_and_". Part 1 is the decision number and part 2
 * is the audit type, and the literal "null" means absent. initAuditComment runs when the decision
 * changes or after the new-data custom event. It builds a default text from the decision's
 * multi-language name, which matching common audit comments from the task model can replace. It
 * then chooses between text the user typed, text saved per decision in the page cache, and that
 * default, depending on the first-visit flag and the "ignoredefaultadvice" setting. The tip icon
 * and label open a common-comment list, and the text chosen there is written into msg_approval.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class ApprovalPageAuditCommentPlugin extends ApprovalPluginNew implements RowClickEventListener,TabSelectListener,TipsListener,ProgresssListener {
	/**
	 * Page-cache key for the JSON list of decision options. Each option is read here for its
	 * number, name, id and auditType.
	 */
	private static final String DECISION_OPTIONS="decisionOptions";
	private static final String MSG_APPROVAL="msg_approval";
	
	private static final String ICON_COMAUDITCOMMENTLIST="icon_comauditcommentlist";
	private static final String LABEL_COMAUDITCOMMENTLIST="label_comauditcommentlist";
	private static final String CLOSECALLBACK_COMMONAUDITCOMMENTLIST="closecallback_commonauditcommentlist";
	protected static final String TABAP="tabap";

	/**
	 * Example value "d_and_001_and_approve": split on "_and_" it gives number "001" at index 1 and
	 * type "approve" at index 2.
	 */
	public static final String COMBO_DECISION = "combo_decision";//下拉
	
	// 初次访问标志位
	public static final String FIRSTVISIT = "firstVisit";
	@Override
	public void registerListener(EventObject e) {
		// Either control may be absent from the layout. Each one present gets this plugin as its
		// tips listener, which routes tip display through beforeShowTips.
		Vector icon=this.getControl(ICON_COMAUDITCOMMENTLIST);
		if(icon!=null){
			icon.addTipsListener(this);
		}
		Label label=this.getControl(LABEL_COMAUDITCOMMENTLIST);
		if(label!=null){
			label.addTipsListener(this);
		}
	}
	
	@Override
	public void beforeShowTips(BeforeShowTipsEvent evt) {
		String key=((Control) evt.getSource()).getKey();
		// Creates a show parameter when the event has none, so custom params and the callback have
		// somewhere to go.
		FormShowParameter para=evt.getFormshowParameter();
		if(para==null){
			para=new FormShowParameter();
			evt.setFormshowParameter(para);
		}
		if(ICON_COMAUDITCOMMENTLIST.equals(key)||LABEL_COMAUDITCOMMENTLIST.equals(key)){
			AuditTask auditTask=(AuditTask) getAuditTaskElements();
	        String decisionSelectValue= (String) this.getModel().getValue(COMBO_DECISION);
	        // Expects the decision value to have at least two "_and_" parts. A null value or one
	        // with fewer parts throws here.
	        String auditNumber = decisionSelectValue.split("_and_")[1].equals("null") ? null : decisionSelectValue.split("_and_")[1];
	        List<AuditComment> auditComments = null;
	        if(auditTask!=null){
	        	AuditCommentModel auditComment = auditTask.getAuditCommentModel();
	        	// Data and the close callback are attached only when the task's comment model is
	        	// enabled for matching. Otherwise the tip form opens without them.
	        	if(auditComment!=null&&auditComment.isAuditCommentWhenMatch()){
	        		auditComments=auditComment.getAuditComments();
	        		para.setCustomParam("auditComments", auditComments);
	        		para.setCustomParam("auditNumber", auditNumber);
	        		String content=getPageCache().get(DECISION_OPTIONS);
	        		para.setCustomParam("content", content);
	        		para.setCloseCallBack(new CloseCallBack(this,CLOSECALLBACK_COMMONAUDITCOMMENTLIST));
	        	}
	        }
		}
	}
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		if(e instanceof AfterCreatNewDataForApprovalCustomEvent){
			String decisionSelectValue= (String) this.getModel().getValue(COMBO_DECISION);
			if(WfUtils.isEmpty(decisionSelectValue))
				return;
			AfterCreatNewDataForApprovalCustomEvent evt=(AfterCreatNewDataForApprovalCustomEvent)e;
			// Stores the event's handle context in the inherited field before computing the
			// comment.
			context = (TaskHandleContext) evt.getContext();
			initAuditComment(decisionSelectValue, this.getTaskHandleContext());
			
		}
	}
	private void initAuditComment(String decisionSelectValue,TaskHandleContext context) {
		// "choosedesicionresult" is the placeholder entry. For it, or an empty value, only the tip
		// controls are hidden.
		if (!"choosedesicionresult".equals(decisionSelectValue) && WfUtils.isNotEmpty(decisionSelectValue)) {
            String auditNumber = decisionSelectValue.split("_and_")[1].equals("null") ? null : decisionSelectValue.split("_and_")[1];
            String auditType = decisionSelectValue.split("_and_")[2].equals("null") ? null : decisionSelectValue.split("_and_")[2];
            String processInstanceId= getPageCache().get("processInstanceId");
            String nodeId= getPageCache().get("taskdefinitionkey");
            // The cached process instance id must be numeric for parseLong.
            JSONObject multiLangDatas=BpmnModelUtil.getMultiLangDatas(Long.parseLong(processInstanceId));
            //根据所选决策项获取对应的审批意见文本
            ILocaleString auditText = getAuditText(multiLangDatas,null == auditNumber ? "" : auditNumber,nodeId);
            ILocaleString approvalMsg=null;
            AuditTask auditTask = null;
            // When called from propertyChanged the context is null, so a local context is built
            // around the task element from getAuditTaskElements.
            if (context != null) {
                auditTask = (AuditTask) context.getFlowElement();
            } else {
            	context = new TaskHandleContext();
                auditTask = (AuditTask) getAuditTaskElements();
                context.setFlowElement(auditTask);
            }
            AuditCommentModel auditComment = null;
            if(auditTask!=null){
	            auditComment = auditTask.getAuditCommentModel();
            }
            // The tips are hidden first. getApprovalMsg shows them again only when at least one
            // configured comment matches the decision.
            this.getView().setVisible(Boolean.FALSE, new String[]{ICON_COMAUDITCOMMENTLIST});
            this.getView().setVisible(Boolean.FALSE, new String[]{LABEL_COMAUDITCOMMENTLIST});
            approvalMsg=getApprovalMsg(auditNumber, auditText,auditComment,nodeId,multiLangDatas);
            // When no configured comment applies, the decision name is the fallback only for the
            // terminate, approve and reject types. Other types stay null before the default is
            // applied.
            if("terminate".equals(auditType)){
            	if(approvalMsg==null){
            		approvalMsg=auditText;
            	}
            }else {
            	if(approvalMsg==null){
            		if("approve".equals(auditType)){
            			approvalMsg=auditText;
            		}else if("reject".equals(auditType)){
            			approvalMsg=auditText;
            		}
            	}
            }
            approvalMsg= ApprovalPluginUtil.getDefaultApprovalMsg(approvalMsg);
            String firstVisit = getPageCache().get(FIRSTVISIT);
            ILocaleString inputApprovalMSg = null;
            // On the first visit, a snapshot of whatever the user already typed is taken, and
            // blank text is treated as nothing typed.
            if(StringUtils.isBlank(firstVisit)){
                //初次访问
                getPageCache().put(FIRSTVISIT,FIRSTVISIT);
                inputApprovalMSg = (ILocaleString) this.getModel().getValue(MSG_APPROVAL);
                if(inputApprovalMSg != null && StringUtils.isBlank(inputApprovalMSg.getLocaleValue())){
                    inputApprovalMSg = null;
                }
            }
            Boolean ignoreNextNode= WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
            // Text saved under this decision value by propertyChanged when the user last left it.
            // Example: the user picks A, types "ok" and switches to B, so the entry for A holds
            // "ok", and choosing A again restores it.
            String decisionStrVal = getPageCache().get(decisionSelectValue);
            ILocaleString decisionVal= null;
            if(decisionStrVal!=null){
                Map<String, String> decisionMapVal = (Map<String, String>) SerializationUtils.fromJsonString(decisionStrVal, Object.class);
                decisionVal = LocaleString.fromMap(decisionMapVal);
            }
            // When the setting is on, every decision type can get the default text. When it is
            // off, only values ending in "approve" get it.
            if(ignoreNextNode!=null && ignoreNextNode){
               //是否需要展示默认审批意见
               if(StringUtils.isBlank(firstVisit)){
                    if(StringUtils.isNotBlank(inputApprovalMSg)){
                        this.getModel().setValue(MSG_APPROVAL,inputApprovalMSg);
                    }else{
                        this.getModel().setValue(MSG_APPROVAL,approvalMsg);
                    }
                }else{
                   // On a later visit, saved text for this decision wins over the default.
                   if(decisionVal == null){
                        this.getModel().setValue(MSG_APPROVAL,approvalMsg);
                   }else{
                        this.getModel().setValue(MSG_APPROVAL,decisionVal);
                   }
               }
            }else {
                if(decisionSelectValue.endsWith("approve")){
                    //展示默认审批意见
                    if(StringUtils.isBlank(firstVisit)){
                        if(StringUtils.isNotBlank(inputApprovalMSg)){
                            this.getModel().setValue(MSG_APPROVAL,inputApprovalMSg);
                        }else{
                            this.getModel().setValue(MSG_APPROVAL,approvalMsg);
                        }
                    }else{
                       if(decisionStrVal == null){
                           decisionVal = approvalMsg;
                        }
                        this.getModel().setValue(MSG_APPROVAL,decisionVal);
                       // Removes the saved entry once it has been restored, so it is used only
                       // once.
                       getPageCache().remove(decisionSelectValue);
                    }
                }else{
                    //展示用户手动输入的审批意见
                    if(StringUtils.isBlank(firstVisit) && StringUtils.isNotBlank(inputApprovalMSg)){
                        this.getModel().setValue(MSG_APPROVAL,inputApprovalMSg);
                    }else{
                        // On a later visit, a non-approve decision with no saved text gets null,
                        // which clears the field.
                        this.getModel().setValue(MSG_APPROVAL,decisionVal);
                       getPageCache().remove(decisionSelectValue);
                    }
                }
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{ICON_COMAUDITCOMMENTLIST});
            this.getView().setVisible(Boolean.FALSE, new String[]{LABEL_COMAUDITCOMMENTLIST});
        }
	}
	/**
	 * Starts from the decision name. Each configured comment lists the decision numbers it serves,
	 * comma-separated, and an empty list means every approve-type number. Example: options 001
	 * (approve) and 003 (reject), C1 for "001,002" and C2 with an empty list marked default. For
	 * auditNumber "001" both match, and C2 is returned because a matching default comment is
	 * preferred over the first match.
	 */
	private ILocaleString getApprovalMsg(String auditNumber, ILocaleString auditText,
			AuditCommentModel auditComment, String nodeId,JSONObject multiLangDatas) {
		ILocaleString approvalMsg=auditText;
		ILocaleString approvalMsgDefaudit=null;
		if(auditComment!=null&&auditComment.isAuditCommentWhenMatch()){
        	String content=getPageCache().get(DECISION_OPTIONS);
            List<JSONObject> decisionOptions = SerializationUtils.fromJsonStringToList(content, JSONObject.class);
            List<AuditComment> auditComments=auditComment.getAuditComments();
            if(auditComments!=null&&auditComments.size()>0){
            	this.getView().setVisible(Boolean.TRUE, new String[]{ICON_COMAUDITCOMMENTLIST});//提示小图标
            	this.getView().setVisible(Boolean.TRUE, new String[]{LABEL_COMAUDITCOMMENTLIST});//提示文字
            	List<ILocaleString> approvalMsgList=new ArrayList<ILocaleString>(auditComments.size());
            	for(AuditComment audit:auditComments){
            		String decisions=audit.getDecision();
            		if(WfUtils.isEmpty(decisions)){
            			StringBuilder decisionsSB = new StringBuilder();
                		for (JSONObject decisionOption: decisionOptions) {
				            if("approve".equals(decisionOption.get("auditType"))){
				            	decisionsSB.append(decisionOption.get("number")).append(',') ;
				            }
                		}
                		// Builds text such as "001,", and split(",") drops the trailing empty
                		// part, giving ["001"].
                		decisions=decisionsSB.toString();
            		}
            		String[] decisionArray=decisions.split(",");
            		for(int i=0;i<decisionArray.length;i++){
            			// auditNumber can be null here, when the decision value carries no number.
            			if(decisionArray[i].equals(auditNumber)){
            				approvalMsgList.add(getAuditComment(audit));
            			}
            		}
            		if(audit.isDefaudit()&&WfUtils.isEmpty(audit.getDecision())&&Arrays.asList(decisionArray).contains(auditNumber)){
            			approvalMsgDefaudit=getAuditComment(audit);
            		}
            	}
            	if(approvalMsgList !=null && !approvalMsgList.isEmpty()){
        			if(WfUtils.isNotEmpty(approvalMsgDefaudit)){
        				approvalMsg=approvalMsgDefaudit;//优先使用默认常用意见
        			}else{
	            		approvalMsg=approvalMsgList.get(0);
        			}
        		}else{
        			this.getView().setVisible(Boolean.FALSE, new String[]{ICON_COMAUDITCOMMENTLIST});
        			this.getView().setVisible(Boolean.FALSE, new String[]{LABEL_COMAUDITCOMMENTLIST});
        		}
        	    if(approvalMsg==null){
        	    	// Reached only when the starting decision name was null: the first configured
        	    	// comment is then used.
        	    	approvalMsg=getAuditComment(auditComments.get(0));
        	    }
            }
        }
		return approvalMsg;
	}
	/**
	 * Builds the multi-language key for a comment's content. For example, "n1" and "c1" give
	 * "n1.auditCommentModel.auditComments.[c1].content".
	 */
	private String getAuditCommentsNameMultiKey(String activityId,String decisionItemId) {
        return String.format("%s.auditCommentModel.auditComments.[%s].content", activityId,decisionItemId);
    }
	/**
	 * Searches the cached decision options in order for the given number. It returns the name
	 * localized through the node's multi-language key, falling back to the plain name, or empty
	 * text when no option matches.
	 */
	private ILocaleString getAuditText(JSONObject multiLangDatas, String auditNumber, String nodeId) {
		String decisionOptions=getPageCache().get(DECISION_OPTIONS);
        List<DecisionOption> decisionOptionsList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
        String decisionId = "";
        DecisionOption decisionOption=null;
		for (int i = 0; i < decisionOptionsList.size(); i++) {
			decisionOption = decisionOptionsList.get(i);
            if (auditNumber.equals(decisionOption.getNumber())) {
            	decisionId=decisionOption.getId();
            	String multiKey=BpmnModelUtil.getDecisionNameMultiKey(nodeId, decisionId);
                return BpmnModelUtil.getMultiLangFieldValue(multiLangDatas,multiKey, decisionOption.getName());
            }
        }
        return new LocaleString("");
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if(COMBO_DECISION.equals(propName)){
			ChangeData[] changeData = e.getChangeSet();
			Object newValue = changeData[0].getNewValue();
			Object oldValue = changeData[0].getOldValue();
			Object msgValue = this.getModel().getValue(MSG_APPROVAL);
			// Saves the comment under the previous decision value before it is recomputed, so
			// switching back can restore it.
			if (oldValue != null && msgValue != null) {
				getPageCache().put(oldValue.toString(), SerializationUtils.toJsonString(msgValue));
			}
			initAuditComment((String) newValue, null);
		}
		
	}
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if(e.getReturnData()!=null){
			Object returnData=e.getReturnData();
			if(CLOSECALLBACK_COMMONAUDITCOMMENTLIST.equals(e.getActionId())){
				setCloseAuditCommentPageData(returnData);
			}
		}
	}
	
	/**
	 * Only a map result is used. When the map has several entries, the value written is the last
	 * one its iteration yields.
	 */
	private void setCloseAuditCommentPageData(Object returnData) {
		if(returnData instanceof Map<?, ?>){
			String cotent=null;
			Map<String,String> returnContentInfo=(Map<String, String>) returnData;			
			for(Map.Entry<String, String> contentInfo:returnContentInfo.entrySet()){
				cotent=contentInfo.getValue();
			}
			this.getModel().setValue(MSG_APPROVAL, cotent);
		}
		
	}
	@Override
	public void onProgress(ProgressEvent evt) {
	}
	@Override
	public void afterShowTips(AfterShowTipsEvent evt) {
	}
	@Override
	public void tabSelected(TabSelectEvent arg0) {

	}
	/**
	 * 关闭之前清除初次访问标志
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Because the flag is cleared here, the next initAuditComment run on this page cache
		// counts as a first visit again.
		getPageCache().remove(FIRSTVISIT);
	}

	/**
	 * Loads the record of type wf_commonauditcommenttree by the comment's base-data id from the
	 * cache and returns its localized name. A null comment or a missing record gives empty text.
	 */
	private ILocaleString getAuditComment(AuditComment audit){
		 ILocaleString approvalMessage = new LocaleString("");
		if (null == audit) {
			return approvalMessage;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
				audit.getBasedataid(), "wf_commonauditcommenttree", "name");
	    if (null == dynamicObject) {
	    	return approvalMessage;
		}
	    return dynamicObject.getLocaleString("name");	    
	}
	
}
