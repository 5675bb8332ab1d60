/*
 * Extracts the translatable texts of a workflow model's JSON into per-language entries stored in a
 * resource's locale content, and writes translated entries back into the model. Extraction walks
 * the root shape and every nested childShapes element. For each shape it keeps the property values
 * whose dotted path (shape resourceId, then property names, then "[id]" for list items) fully
 * matches one of the regexes registered for that shape's stencil type. Each stored entry is a JSON
 * object with resourceId, lang, name, processId, version and a data map from path to text. The
 * reverse direction splits the same path on dots to find and overwrite the value in the model
 * JSON, and the regex table is a static map filled lazily on first use by getMultiLanguageProp.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 提词工具类
 * 1.支持将resource里面的content内容取出来放到一个对象里面，这个对象里面包含了节点的resourceId和多语信息
 * 2.将其他语言包（包含resourceId和多语信息）更新到wf_resource的content里面
 */

public class ExtractMultiLanguageWordsUtil {

	private static Log logger = LogFactory.getLog(ExtractMultiLanguageWordsUtil.class);
	
	// 各节点类型需要提词的属性正则，按节点类型（stencil）存放
	private static final Map<String, List<String>> multiLanguageProp = new HashMap<String, List<String>>();

	/**
	 * Each list below holds the path regexes for one stencil type and is put into
	 * multiLanguageProp by reference, so entries added to a list after its put still take effect.
	 */
	private static final List<String> DiagramProperties = new ArrayList<String>(); 
	private static final List<String> SequenceFlowProperties = new ArrayList<String>();
	private static final List<String> StartSignalEventProperties = new ArrayList<String>();
	private static final List<String> UserTaskProperties = new ArrayList<String>();
	private static final List<String> EndTerminateEventProperties = new ArrayList<String>();
	private static final List<String> EndNoneEventProperties = new ArrayList<String>();
	private static final List<String> AuditTaskProperties = new ArrayList<String>();
	private static final List<String> NotifyTaskProperties = new ArrayList<String>();
	private static final List<String> YunzhijiaTaskProperties = new ArrayList<String>();
	private static final List<String> AutoTaskProperties = new ArrayList<String>();
	private static final List<String> RPATaskProperties = new ArrayList<String>();
	private static final List<String> WaitTaskProperties = new ArrayList<String>();
	private static final List<String> CallActivityProperties = new ArrayList<String>();
	private static final List<String> CompensateTaskProperties = new ArrayList<String>();
	private static final List<String> CompensateEventProperties = new ArrayList<String>();
	private static final List<String> BillTaskProperties = new ArrayList<String>();

	/**
	 * Extension appended to the script file name built in makeMultiLanguagePackage.
	 */
	private static final String FILE_SUFFIX = ".sql";
	/**
	 * Keys shared by the language entries and by the package maps passed to
	 * applyMultiLanguageWords and makeMultiLanguagePackage.
	 */
	private static final String PROCESSID = "processId";
	private static final String VERSION = "version";
	private static final String RESOURCEID = "resourceId";
	private static final String MULLANGINFO = "mulLangInfo";
	private static final String CHILDSHAPES = "childShapes";

	/**
	 * 定义需要提取的属性及其正则表达式
	 */
	private static synchronized void initMultiLanguageProp() {

		// Entries are regexes that isMultiProperty matches against the whole lowercased path after
		// the shape's resourceId. A plain word such as "name" therefore matches only a top-level
		// property of that name. Each "\\[.+?\\]" segment stands for one list element id as
		// written by extractMultiLanguagePropertiesFromObject, so "flowelementlist.[abc].name"
		// matches the flowelementlist name pattern below. All patterns are lowercase because the
		// path is lowercased before matching.
		DiagramProperties.add("name");
		DiagramProperties.add("documentation");
		DiagramProperties.add("entrabillname");
		
		//流程业务更新，基础属性多语化处理
		DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.name");
		DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.documentation");
		DiagramProperties.add("flowelementmap\\.name");
		DiagramProperties.add("flowelementmap\\.documentation");
		//流程设计器提词
		DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
		DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.name");
		//变量分组多语
		//显示值、保存值
		DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.showinfo");
		DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue\\.settinginfo");
		//支持定时启动多语
		DiagramProperties.add("macros\\.\\[.+?\\]\\.description");
		// 前置条件多语化
		DiagramProperties.add("startupcondrule\\.showtext");
		DiagramProperties.add("startupcondrule\\.description");
		
		//单据关闭节点多语言处理
		DiagramProperties.add("billexceptionop\\.\\[.+?\\]\\.opername");
		
		// Registered under the stencil id that extractMultiLanguageProperties assigns to a shape
		// that has neither a stencil nor a resourceId.
		multiLanguageProp.put("BPMNDiagram", DiagramProperties);
		UserTaskProperties.add("name");
		UserTaskProperties.add("entityname");
		UserTaskProperties.add("documentation");
		UserTaskProperties.add("entityname\\.opername");
		UserTaskProperties.add("subject\\.customsubject");
		UserTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
		UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
		UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
		UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
		UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
		UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
		UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
		UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
		UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
		UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
		UserTaskProperties.add("skipcondition\\.showtext");
		UserTaskProperties.add("skipcondition\\.description");
		UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		UserTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
		UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
		UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
		UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
		UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
		UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
		UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
		UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
		UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
		UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
		UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
		UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
		UserTaskProperties.add("participant\\.displayinfo");
		UserTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
		multiLanguageProp.put("UserTask", UserTaskProperties);
		AuditTaskProperties.add("name");
		AuditTaskProperties.add("entityname");
		AuditTaskProperties.add("documentation");
		AuditTaskProperties.add("entityname\\.opername");
		AuditTaskProperties.add("subject\\.customsubject");
		AuditTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
		AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
		AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
		AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
		AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
		AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
		AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
		AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
		AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
		AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
		AuditTaskProperties.add("skipcondition\\.showtext");
		AuditTaskProperties.add("skipcondition\\.description");
		AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		AuditTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
		AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
		AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
		AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
		AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
		AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
		AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
		AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
		AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
		AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
		AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
		AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
		AuditTaskProperties.add("autoaudit\\.autoopinionwhenmatch");
		AuditTaskProperties.add("autoaudit\\.processhandler");
		AuditTaskProperties.add("auditpointmodel\\.auditpointtitle");
		AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
		AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
		AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
		AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
		AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
		AuditTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
		AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
		AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
		AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
		AuditTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
		AuditTaskProperties.add("participant\\.displayinfo");
		AuditTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
		AuditTaskProperties.add("customauditmsg");
		// The advappschememodel add after this put still reaches the AuditTask entry, because the
		// map holds this same list object.
		multiLanguageProp.put("AuditTask", AuditTaskProperties);
		//流程业务更新，多语处理，新增提词
		AuditTaskProperties.add("advappschememodel\\.advappschemes\\.\\[.+?\\]\\.showtext");

		//流程业务更新，新增单据任务多语处理
		BillTaskProperties.add("name");
		BillTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
		BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
		BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
		BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
		BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
		BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
		BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
		BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
		BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
		BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
		BillTaskProperties.add("billcloseconfig\\.waitactions\\.operations\\.\\[.+?\\]\\.name");
		BillTaskProperties.add("billcloseconfig\\.waitactions\\.closeevent\\.eventname");
		BillTaskProperties.add("billcloseconfig\\.waitactions\\.closeevent\\.eventparams\\.\\[.+?\\]\\.name");

		multiLanguageProp.put("BillTask", BillTaskProperties);

		YunzhijiaTaskProperties.add("rulescontent");
		YunzhijiaTaskProperties.add("customauditmsg");//云之家任务的自定义意见
		YunzhijiaTaskProperties.add("name");
		YunzhijiaTaskProperties.add("entityname");
		YunzhijiaTaskProperties.add("documentation");
		YunzhijiaTaskProperties.add("subject\\.customsubject");
		YunzhijiaTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
		YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.description");
		YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
		YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
		YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
		YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
		YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.processhandler");
		YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.autoopinionwhenmatch");
		YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.valueshowtext");
		YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.value");
		YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config\\.opinion");
		YunzhijiaTaskProperties.add("skipcondition\\.showtext");
		YunzhijiaTaskProperties.add("skipcondition\\.description");
		YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
		YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
		YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
		YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
		YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
		YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
		YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
		YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
		YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
		YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
		YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
		YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
		YunzhijiaTaskProperties.add("auditpointmodel\\.auditpointtitle");
		YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
		YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
		YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
		YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
		YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
		YunzhijiaTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
		YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
		YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
		YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
		YunzhijiaTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
		YunzhijiaTaskProperties.add("participant\\.displayinfo");
		YunzhijiaTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");

		multiLanguageProp.put("YunzhijiaTask", YunzhijiaTaskProperties);
		AutoTaskProperties.add("name");
		AutoTaskProperties.add("service\\.entityname");
		AutoTaskProperties.add("documentation");
		AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		multiLanguageProp.put("AutoTask", AutoTaskProperties);
		NotifyTaskProperties.add("name");
		NotifyTaskProperties.add("documentation");
		NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		multiLanguageProp.put("NotifyTask", NotifyTaskProperties);
		WaitTaskProperties.add("name");
		WaitTaskProperties.add("documentation");
		WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
		WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
		//流程业务更新，基础属性多语化处理
		WaitTaskProperties.add("condition\\.showtext");
		WaitTaskProperties.add("condition\\.description");

		multiLanguageProp.put("WaitTask", WaitTaskProperties);
		RPATaskProperties.add("name");
		RPATaskProperties.add("documentation");
		RPATaskProperties.add("entityname");
		RPATaskProperties.add("rpaprocname");
		RPATaskProperties.add("rparobotalias");
		RPATaskProperties.add("rpaprocparams\\.\\[.+?\\]\\.name");
		RPATaskProperties.add("rpaprocparams\\.\\[.+?\\]\\.exprtext");
		multiLanguageProp.put("RPATask", RPATaskProperties);
		StartSignalEventProperties.add("name");
		StartSignalEventProperties.add("documentation");
		multiLanguageProp.put("StartSignalEvent", StartSignalEventProperties);
		CallActivityProperties.add("name");
		CallActivityProperties.add("callprocessname");
		CallActivityProperties.add("addresskeyname");
		CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.paramname");
		CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.desc");
		CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.paramname");
		CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.desc");
		multiLanguageProp.put("CallActivity", CallActivityProperties);
		CompensateTaskProperties.add("name");
		CompensateTaskProperties.add("documentation");
		CompensateTaskProperties.add("service\\.entityname");
		multiLanguageProp.put("CompensateTask", CompensateTaskProperties);
		CompensateEventProperties.add("name");
		CompensateEventProperties.add("documentation");
		CompensateEventProperties.add("backset\\.\\[.+?\\]\\.backnodename");
		multiLanguageProp.put("BoundaryCompensateEvent",CompensateEventProperties);

		EndNoneEventProperties.add("name");
		EndNoneEventProperties.add("documentation");
		multiLanguageProp.put("EndNoneEvent", EndNoneEventProperties);
		EndTerminateEventProperties.add("name");
		EndTerminateEventProperties.add("documentation");
		multiLanguageProp.put("EndTerminateEvent", EndTerminateEventProperties);
		SequenceFlowProperties.add("name");
		multiLanguageProp.put("SequenceFlow", SequenceFlowProperties);

		//放入扩展节点的多语属性
		putExtendedModelMultiLangProps();
	}
	
	/** 
	 * @param applicationId 应用Id
	 * @return 该应用下已发布流程模型的多语资源Id
	 */
	public static List<Long> getWorkflowMultiLanguageIds(String applicationId){
		// Returns the resource ids that translation covers for one application. For every model
		// with a non-zero deploymentid and at least one enabled process definition, it collects
		// each definition's resource id, the JSON resource ids of that definition's dynamic config
		// schemes, and the model's BPMN resource id. A model without enabled definitions
		// contributes nothing. If no model qualifies the result is empty, but the "not found" log
		// is written only when the model query itself returns nothing.
		if(WfUtils.isEmpty(applicationId)){
			logger.info("翻译平台传递过来的应用Id为空！");
			return Collections.emptyList();
		}
		// The set drops duplicates, such as an id reached through two definitions. The ids are
		// then copied into the returned list, whose order follows the set's iteration rather than
		// the query order.
		Set<Long> resourceIds = new HashSet<Long>();
		List<Long> newResourceIds = new ArrayList<Long>();
		RepositoryService repositoryService = getRepositoryService();
		QFilter qFilterAppId = new QFilter("applicationid", "=", applicationId);
		QFilter qFilterDeployId = new QFilter("deploymentid", "!=",0);
		List<ModelEntity> models = repositoryService.findModelsByFilters(new QFilter[]{qFilterAppId,qFilterDeployId});
		if(models!=null && !models.isEmpty()){
			for(ModelEntity model :models){
				QFilter qFilterModelId = new QFilter("modelid", "=", model.getId());
				QFilter qFilterEnable = new QFilter("enable", "=", "enable");
				// Only definitions whose enable field equals "enable" are counted; the model id is
				// added below only when at least one such definition exists.
				List<ProcessDefinitionEntity> processDefinitions = repositoryService.findEntitiesByFilters("wf_processdefinition", new QFilter[]{qFilterModelId,qFilterEnable});
				if(processDefinitions !=null && !processDefinitions.isEmpty()){
					for(ProcessDefinitionEntity processDefinitionEntity : processDefinitions){
						//保存动态配置方案的json资源id
						List<DynamicConfigSchemeEntity> schemes = repositoryService.getDynamicConfigSchemeEntitysByProcessdefineId(processDefinitionEntity.getId());
						for(DynamicConfigSchemeEntity scheme : schemes){
							resourceIds.add(scheme.getJsonResourceId());
						}
						resourceIds.add(processDefinitionEntity.getResourceId());
					}
					//流程模型的资源id
					resourceIds.add(model.getBPMNXMLID());
				}
			}
			newResourceIds.addAll(resourceIds);
			return newResourceIds;
		}
		logger.info("该应用下的没有找到已经发布的流程模型！");
        return Collections.emptyList();
	}
	
	/**
	 * Every repository access in this class goes through this lookup except in
	 * extractWordsAndSaveOrUpdate and mergeMultiLanguageWords, which use ServiceFactory instead.
	 */
	private static RepositoryService getRepositoryService(){
		WorkflowService wfService = WfUtils.getWfService();
		return wfService.getRepositoryService();
	}

	/**
	 * Gives each extended stencil type the regex list of the type it inherits from, sharing the
	 * same list object. This runs as the last step of initMultiLanguageProp, after all built-in
	 * types are in the map, so the getMultiLanguageProp call below sees a non-empty map and does
	 * not start initialization again. A parent that is itself an extended type resolves only if it
	 * was processed earlier in the set's iteration. Otherwise the child is mapped to null and none
	 * of its shapes' properties are extracted.
	 */
	private static void putExtendedModelMultiLangProps(){
		// 获取所有扩展节点stencil类型
		Set<String> types = ModelConfigUtil.getAllExtendedStencilTypes();
		if(types == null || types.isEmpty())
			return;

		Map<String, List<String>> multiLangProps = getMultiLanguageProp();

		for(String stencilType : types){
			String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(stencilType);
			if(parentType != null)
				multiLangProps.put(stencilType, multiLangProps.get(parentType));
			else
				logger.info(String.format("找不到 %s 节点继承的节点类型！", stencilType));
		}

	}
	/**
	 *
	 * @param resourceId 资源主键
	 * @return Map结构类似如下：
	 * {resourceId=...,
	 * name:白条申请01,
	 * processId:1296181847770001408,
	 * version:1,
	 * data:{_e132_e217_startener={en_US=In ...},
	 * 		  _e132_submit={en_US=Initiation...}}
	 * }
	 */
	public static Map<String, Object> getMultiLanguageWords(Long resourceId){
		// Merges the entries of all languages into one export map, where data becomes path →
		// {language → text}. For example, zh_CN data {"n1.name":"A"} and en_US data
		// {"n1.name":"B"} give {"n1.name": {zh_CN=A, en_US=B}}. The header fields are rewritten
		// for each language that has data, so they come from the last such language iterated. If
		// no language has data, the returned map is empty.
		Map<String, Object> multiLanguageWords = new HashMap<String, Object>();
		//获取所有语种的提词内容
		ResourceEntity resource = getRepositoryService().getResourceById(resourceId);
		ILocaleString content = resource.getContent();
		//这里存在多个语言的多语化内容，为了避免数据重复或者冲突，应合并处理
		Map<String, Object> properties = new HashMap<>();
		// Content keys are language codes, and each value is one stored entry JSON.
		for (String contentKey:content.keySet()) {
			String multiLangContent = content.get(contentKey);
			JSONObject multiLangContentObject = JSON.parseObject(multiLangContent);
			//避免抽取到多余json string
			JSONObject multiLangProperties = multiLangContentObject.getJSONObject("data");
			if(WfUtils.isEmptyString(multiLangProperties)) continue;
			String lang = multiLangContentObject.getString("lang");
			String name = multiLangContentObject.getString("name");
			Long processId = multiLangContentObject.getLong("processId");
			String version = multiLangContentObject.getString("version");
			for(String propertiesKey:multiLangProperties.keySet()){
				// Data values are cast to String, so an entry whose data holds non-text values
				// fails here. Empty texts are left out of the merge.
				String propertiesValue = (String) multiLangProperties.get(propertiesKey);
				if(WfUtils.isEmptyString(propertiesValue))  continue;
				Map<String, String> word = (Map<String, String>)properties.get(propertiesKey);
				if(word == null){
					word = new HashMap<String, String>();
					properties.put(propertiesKey, word);
				}
				word.put(lang, propertiesValue);
			}

			multiLanguageWords.put("resourceId",resourceId);
			multiLanguageWords.put("name", name);
			multiLanguageWords.put("processId",processId);
			multiLanguageWords.put("version", version);
			multiLanguageWords.put("data",properties);
		}
		
		return multiLanguageWords;
	}
	/**
	 * @param mutiLangDatas 
	 * {
	 *	"processId":1311118790573603840,
	 *	"lang":"en_US",
     *	"mulLangInfo": [
            {
             "resourceId":1311118790703626240,
             "name":"测试",
             "processId": 1311118790573603840,
             "lang": "en_US",
             "version": 1,
             "data": {...}
            },
            ...
		]
	 * }
	 */
	public static void applyMultiLanguageWords (Map<String,Object> mutiLangDatas){
		// Stores a translated package: each mulLangInfo item becomes the content of its resource
		// under the package language. The item's processId, name, lang and version are overwritten
		// in the caller's map from the model, and then the whole item map is serialized, so any
		// extra keys the caller put in it are stored too. Items whose model, resourceId or
		// resource is missing are logged and skipped, and each remaining resource is saved
		// separately.
		if(!validateMutiLangDatas(mutiLangDatas)) return;
		Long processId = (Long)mutiLangDatas.get(PROCESSID);
		String lang = (String)mutiLangDatas.get("lang");
		RepositoryService repositoryService = getRepositoryService();
		List<Map<String,Object>> mulLangInfo = (List<Map<String,Object>>)mutiLangDatas.get(MULLANGINFO);
		for(Map<String,Object> datas : mulLangInfo){
			datas.put(PROCESSID, processId);
			// The model is looked up once per item even though processId is the same for all
			// items, so a missing model causes every item to be skipped.
			ModelEntity model = (ModelEntity)repositoryService.getModel(processId);
			//判断modelEntity是否找到
			if(model == null){
				logger.error(String.format("流程模型Id为[%s]的流程模型不存在", processId));
				continue;
			}
			datas.put("name", model.getName());
			datas.put("lang", lang);
			datas.put(VERSION, model.getVersion());
			Long resourceId = (Long)datas.get(RESOURCEID);
			if(WfUtils.isEmpty(resourceId)){
				logger.error("您所传递的参数结构不正确，资源Id:resourceId为空！");
				continue;
			}
			ResourceEntity resourceEntity = repositoryService.getResourceById(resourceId);
			//判断resourceEntity是否找到
			if(resourceEntity == null){
				logger.error(String.format("资源Id为[%s]的资源不存在",resourceId));
				continue;
			}
			ILocaleString content = resourceEntity.getContent();
			content.setItem(lang, SerializationUtils.toJsonString(datas));
			resourceEntity.setContent(content);
			repositoryService.saveOrUpdateEntity(resourceEntity);
		}
	}

	/**
	 * 生成多语言包的sql脚本
	 * @param mutiLangDatas {"processId":1377724649354326016,"lang":"en_US","mulLangInfo":[...]}
	 * @return {sqls=delete ...; insert ...;, fileName=流程编码.语种.sql}
	 */
	public static Map<String,Object> makeMultiLanguagePackage(Map<String,Object> mutiLangDatas){
		// Builds a SQL script that writes a package into resource rows instead of saving it. Each
		// item's resourceId is looked up in wf_resourcerelation by model number, model version and
		// that id. The first matching row supplies the original resource id, model id and version,
		// which replace the item's own values in the caller's map before it is serialized. Returns
		// null when validation fails or the model is missing; otherwise returns a map with "sqls"
		// and "fileName", where sqls is empty if every item was skipped.
		if(!validateMutiLangDatas(mutiLangDatas)) return null;
		Long newModelId = (Long)mutiLangDatas.get(PROCESSID);
		RepositoryService repositoryService = getRepositoryService();
		ModelEntity model = (ModelEntity)repositoryService.getModel(newModelId);
		//判断modelEntity是否找到
		if(model == null){
			logger.error(String.format("流程模型Id为[%s]的流程模型不存在，请检查所传递的参数：processId是否正确！", newModelId));
			return null;
		}
		String modelKey = model.getKey();
		String newVersion = model.getVersion();
		// The language is written into SQL literals, so its single quotes are doubled below; for
		// example, "a'b" becomes "a''b".
		String lang = (String)mutiLangDatas.get("lang");
		// sql文本中的语种编码，单引号需转义
		String sqlLang = lang.replace("'", "''");

		StringBuilder multiLangPackSQL = new StringBuilder();
		List<Map<String,Object>> mulLangInfo = (List<Map<String,Object>>)mutiLangDatas.get(MULLANGINFO);
		//生成mulLangInfo.size()个id

		String [] fpkids = ORM.create().genStringIds("wf_resource", mulLangInfo.size());
		// One id is generated per item up front. i advances only when an item yields SQL, so
		// skipped items leave the trailing ids unused rather than creating gaps between rows.
		int i = 0;
		for(Map<String,Object> datas : mulLangInfo){
			if(datas.isEmpty()){
				logger.error("您所传递的参数结构不正确，资源信息：data为空！");
				continue;
			}
			Long newResourceId = (Long)datas.get(RESOURCEID);
			if(WfUtils.isEmpty(newResourceId)){
				logger.error("您所传递的参数结构不正确，资源Id:resourceId为空！");
				continue;
			}
			//过滤器
			QFilter qFProcNumber = new QFilter("procnumber", "=", modelKey);
			QFilter qFNewVersion = new QFilter("newversion", "=", newVersion);
			QFilter qFNewResourceId = new QFilter("newresourceid", "=", newResourceId);
			// procnumber is matched with the model key and newversion with the model version, so
			// only newresourceid differs between the items of one package.
			List<ResourceRelationEntity> resourceRelationEntities = repositoryService.findEntitiesByFilters("wf_resourcerelation",new QFilter[]{qFProcNumber,qFNewVersion,qFNewResourceId});
			if(resourceRelationEntities == null || resourceRelationEntities.isEmpty()){
				logger.error(String.format("根据流程编码[%s]和版本号[%s]查询不到流程资源关系相关记录！", modelKey,newVersion));
				continue;
			}
			// When several relation rows match, only the first one is used.
			ResourceRelationEntity resourceRelation = resourceRelationEntities.get(0);
			Long originalResourceId = resourceRelation.getOriginalResourceId();
			if(WfUtils.isEmpty(originalResourceId)){
				logger.error(String.format("流程编码为[%s]版本号为[%s]的流程未在资源关系表里找到原资源Id！", modelKey, newVersion));
				continue;
			}
			datas.put(RESOURCEID,originalResourceId);
			datas.put(PROCESSID, resourceRelation.getOriginalModelId());
			// The stored name is the model name's zh_CN value, whatever the package language is.
			datas.put("name", model.getName().getLocaleValue_zh_CN());
			datas.put("lang", lang);
			datas.put(VERSION, resourceRelation.getOriginalVersion());
			// 词条内容写入sql字符串，单引号需转义
			String content = SerializationUtils.toJsonString(datas).replace("'", "''");
			// Each resource gets a delete of its row for this language followed by an insert, so
			// running the script replaces any existing entry instead of adding a second one. With
			// id 42 and en_US, the delete reads "delete from t_wf_gebytearray_l where fid = 42 and
			// flocaleid='en_US';". The numeric fid is written unquoted, while fpkid is quoted as
			// text.
			String deleteSQL = "delete from t_wf_gebytearray_l where fid = "
					+ originalResourceId + " and flocaleid='" + sqlLang + "';";
			String insertSQL ="insert into t_wf_gebytearray_l(fpkid,fid,flocaleid,fcontent) values ('"
					+ fpkids[i] + "'," + originalResourceId + ",'" + sqlLang + "','" + content + "');";

			multiLangPackSQL.append(deleteSQL).append('\n').append(insertSQL).append('\n');
			// A blank line separates the statement pairs only when the package has more than one
			// item.
			if(mulLangInfo.size() > 1) multiLangPackSQL.append('\n');
			i++;
		}

		//设置sql文件名
		String fileName = String.format("%s.%s%s", modelKey, lang,FILE_SUFFIX);
		// For example, model key "P001" and lang "en_US" give "P001.en_US.sql".
		Map<String, Object> sqls = new HashMap<>();
		sqls.put("sqls",multiLangPackSQL.toString());
		sqls.put("fileName",fileName);
		return sqls;
	}

	/**
	 * Requires a non-empty map with a non-empty processId, lang and mulLangInfo, and logs which
	 * one is missing. processId must be a Long, lang a String and mulLangInfo a list, because the
	 * casts here throw ClassCastException for other types.
	 */
	private static boolean validateMutiLangDatas(Map<String,Object> mutiLangDatas){
		if(mutiLangDatas == null || mutiLangDatas.isEmpty()){
			logger.error("您所传递的参数不正确，参数为空，请重新检查！");
			return false;
		}
		Long processId = (Long)mutiLangDatas.get(PROCESSID);
		if(WfUtils.isEmpty(processId)){
			logger.error("您所传递的参数结构不正确，流程模型Id:processId为空！");
			return false;
		}
		//语种编码
		String lang = (String)mutiLangDatas.get("lang");
		if(WfUtils.isEmpty(lang)){
			logger.error("您所传递的参数结构不正确，语种编码：lang为空！");
			return false;
		}
		List<Map<String,Object>> mulLangInfo = (List<Map<String,Object>>)mutiLangDatas.get(MULLANGINFO);
		if(mulLangInfo == null || mulLangInfo.isEmpty()){
			logger.error("您所传递的参数结构不正确，多语言资源信息：mulLangInfo为空！");
			return false;
		}
		return true;
	}

	/**
	 * Builds the header of a language entry with an empty data map. This is the same shape that
	 * getMultiLanguageWords and the replace methods read back.
	 */
	public static Map<String,Object> getMultiLangResourceTemplate(Long resourceId,String name,Long processId,String version,String lang){
		Map<String,Object> template = new HashMap<>();
		template.put("resourceId",resourceId);
		template.put("lang",lang);
		template.put("name",name);
		template.put(PROCESSID,processId);
		template.put(VERSION,version);
		template.put("data", new HashMap<>());
		return template;
	}

	/**
	 * Works like the overload above but stores the caller's data map itself in place of the empty
	 * one; a null data ends up stored as null.
	 */
	public static Map<String,Object> getMultiLangResourceTemplate(Long resourceId,String name,Long processId,String version,String lang,Map<String,Object> data){
		Map<String,Object> template = getMultiLangResourceTemplate(resourceId,name,processId,version,lang);
		template.put("data",data);
		return template;
	}
	/**
	 * 提取并保存流程模型的多语言词条
	 * @param resourceId    流程模型json资源id
	 * @param name		流程模型名称
	 * @param processId	流程模型id
	 * @param version	流程模型版本号
	 * @param modelKey  流程模型编码
	 */
	public static void extractWordsAndSaveOrUpdate(Long resourceId,String name,Long processId,String version,String modelKey) {
		// Extracts words from the resource's model JSON and stores them under the current request
		// language. Model JSON that is empty once every "{}" is removed is treated as empty and
		// nothing is saved. Nothing is saved either when no words are found, so an earlier entry
		// for this language survives. On save, the resource's current language is set to this
		// language, which getMultiLanguageResourceData later uses to tell whether data already
		// holds it.
		String lang = RequestContext.get().getLang().toString();
		Map<String, Object> multiLanguageWords = getMultiLangResourceTemplate(resourceId,name,processId,version,lang);
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);
		String modelJson = resource.getData();
		if(!WfUtils.isEmpty(modelJson.replace("{}","")) ) {
			JSONObject root = JSON.parseObject(modelJson);
			Map<String,Object> datas = getExtractedMultiLangTerms(root,modelKey);
			multiLanguageWords.put("data",datas);
			// 提取的多语言词条不为空时才保存
			if(datas.size() > 0){
				ILocaleString content = resource.getContent();
				content.setItem(lang, SerializationUtils.toJsonString(multiLanguageWords));
				resource.setContent(content);
				resource.setCurrentLanguage(lang);
				service.getRepositoryService().saveOrUpdateEntity(resource);
			}
		}
	}

	/**
	 * Walks the root and all nested shapes and returns path → value for every registered text
	 * property. modelKey is used only to derive a stencil id from a resourceId when a shape has no
	 * stencil.
	 */
	public static Map<String,Object> getExtractedMultiLangTerms(JSONObject root,String modelKey){
		Map<String,Object> datas = new HashMap<String,Object>();
		extractMultiLanguageProperties(root, datas,modelKey);
		return datas;
	}


	/**
	 * Handles one shape, then recurses into its childShapes, so shapes at any depth are covered
	 * and all of them write into the same datas map. Since the keys are paths, a path produced
	 * twice keeps the later value.
	 */
	private static void extractMultiLanguageProperties(JSONObject node, Map<String, Object> datas,String key) {
		String resourceId = node.getString(RESOURCEID);
		String stencilId = node.getJSONObject("stencil") == null ? null : node.getJSONObject("stencil").getString("id");

		//有可能主节点的stencilId为空
		if(stencilId == null && resourceId != null){
			// A shape without a stencil takes the letters between "<key>_" and the trailing digits
			// of its resourceId; for example, key "P01" and resourceId "P01_UserTask3" give
			// "UserTask". If the id does not fit that form, replaceFirst returns it unchanged and
			// no regex list is found for it. The key is inserted into the pattern as regex text.
			stencilId = resourceId.replaceFirst(key+"_([a-zA-Z]+)\\d+", "$1");
		}

		//主节点的stencilId,nodeId都为空
		if(stencilId == null && resourceId == null){
			// A shape with neither a stencil nor a resourceId is treated as the diagram root, and
			// its paths start with "node_1".
			stencilId = "BPMNDiagram";
			resourceId = "node_1";
		}

		if(WfUtils.isNotEmpty(stencilId)) {
			extractMultiLanguageForProperties(node, datas, resourceId, stencilId);
		}
		JSONArray childShapes = node.getJSONArray(CHILDSHAPES);
		if (childShapes != null && childShapes.size() > 0) {
			for (Object child : childShapes) {
				extractMultiLanguageProperties((JSONObject) child, datas,key);
			}
		}
	}
	
	/**
	 * Looks up the regex list for the stencil. For each entry of the shape's "properties" object,
	 * it starts a path "<resourceId>.<propertyKey>" and descends into the value. Shapes whose
	 * stencil has no list, or that have no properties, add nothing.
	 */
	private static void extractMultiLanguageForProperties(JSONObject node, Map<String, Object> datas, String resourceId,
			String stencilId) {
		List<String> multiLangProps = getMultiLanguageProp().get(stencilId);
		if (multiLangProps != null && !multiLangProps.isEmpty()) {
			JSONObject properties = node.getJSONObject("properties");
			if(properties != null && !properties.isEmpty()){
				for (String propertyKey : properties.keySet()) {
					Object value = properties.get(propertyKey);
					String path = String.format("%s.%s", resourceId, propertyKey);
					extractMultiLanguagePropertiesFromObject(value,datas,path,multiLangProps);
				}
			}
		}
	}

	/**
	 * 这种处理方式，未考虑属性的多层嵌套，如果多层嵌套里面剩最后一层是主节点属性，且属性字段包含在multiLangProp里，则会出现提词错误的情况
	 */
	private static void extractMultiLanguagePropertiesFromObject(Object value,Map<String, Object> datas, String path, List<String> multiLangProps){
		// Descends through a property value while extending the path: a map key adds ".key", a
		// list element adds ".[id]", and a string that parses as JSON is descended like a map.
		// Only leaves are tested against the regexes, so a map or list is never stored as a whole
		// even if its own path matches. For example,
		// {"decisionoptions":[{"id":"o1","name":"Agree"}]} on a UserTask shape "T1" yields
		// "T1.decisionoptions.[o1].name" → "Agree".
		if (value instanceof Map) {
			Map<String, Object> node = (Map<String, Object>) value;
			for (Map.Entry<String, Object> entry : node.entrySet()) {
				String key = entry.getKey();
				Object val = entry.getValue();
				String patch = String.format("%s.%s", path, key);
				extractMultiLanguagePropertiesFromObject(val, datas, patch, multiLangProps);
			}
		}
		else if (value instanceof List) {
			List<Object> items = (List<Object>) value;
			for (Object item : items) {
				String id = null;
				if(item instanceof Map){
					Map<String, Object> obj = (Map<String, Object>) item;
					id = getString(obj.get("id"));
					id = WfUtils.isNotEmpty(id)?id:getString(obj.get("itemId"));
				}else{
					// A map element without "id" or "itemId" gets the segment "[null]". A non-map
					// element uses its hashCode, so equal values in one list share a segment and
					// the later one wins.
					id = String.valueOf(item.hashCode());
				}
				String patch = String.format("%s.[%s]", path, id);
				extractMultiLanguagePropertiesFromObject(item, datas, patch, multiLangProps);
			}
		}
		else if (value instanceof String && WfUtils.isJSONFormat(value)) {
			Map<String, Object> node = null;
			try{
				node = (Map<String, Object>) SerializationUtils.fromJsonString((String) value, Map.class);
			}catch(Exception e){
			}
			// A string that isJSONFormat accepts but that does not parse as a map falls back to
			// being tested as a plain text leaf.
			if(node != null){
				for (Map.Entry<String, Object> entry : node.entrySet()) {
					String key = entry.getKey();
					Object val = entry.getValue();
					String patch = String.format("%s.%s", path, key);
					extractMultiLanguagePropertiesFromObject(val, datas, patch, multiLangProps);
				}
			}else{
				extractFromBasicProperty(value,datas,path,multiLangProps);
			}
		}
		else {
			extractFromBasicProperty(value,datas,path,multiLangProps);
		}
	}
	
	/**
	 * Keeps null as null instead of "null", so the itemId fallback above is still tried.
	 */
	private static String getString(Object value){
		return value == null ? null : value.toString();
	}
	
	/**
	 * Stores a leaf under its path when the path matches a regex. Null values are never stored,
	 * but empty strings are.
	 */
	private static void extractFromBasicProperty(Object value,Map<String, Object> datas,String path, List<String> multiLangProps){
		if(isMultiProperty(path,multiLangProps)){
			if(value != null){
				datas.put(path, value);
			}
		}
	}
	
	private static boolean isMultiProperty(String path, List<String> multiLangProps){
		// Drops everything up to the first '.', which is the shape's resourceId, then lowercases
		// the rest. String.matches needs the whole remaining path to match: "T1.Name" gives
		// "name", which matches "name", but "T1.name.x" does not. The first matching regex returns
		// true, and an empty list returns false.
		String propPath = path.substring(path.indexOf('.') +1).toLowerCase();
		for (String regex : multiLangProps) {
			if (propPath.toLowerCase().matches(regex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将当前语种的提词合并到资源的流程模型数据中
	 * @param resourceId 资源id
	 */
	@Deprecated
	public static void mergeMultiLanguageWords(final Long resourceId) {
		// Applies the current language's stored words to the resource's model JSON, then saves the
		// result as the resource data and records that language as current. Only the root and its
		// direct childShapes are indexed by resourceId, so words keyed by a deeper shape find no
		// node and are skipped. Nothing is saved when the data is empty or only "{}", when there
		// is no entry for the language, or when the entry's data is empty.
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);
		String modelJson = resource.getData();
		ILocaleString content = resource.getContent();

		if(modelJson == null || WfUtils.isEmpty(modelJson.replace("{}",""))){
			return;
		}
		
		Map<String, Object> root = (Map<String, Object>)JSON.parseObject(modelJson,Map.class);

		// relation maps each resourceId to the shape map that replaceMultiLanguageProperties edits
		// in place, so the changes land in root before it is serialized.
		Map<String, Map<String, Object>> relation = new HashMap<String, Map<String, Object>>();
		relation.put((String)root.get(RESOURCEID), root);
		List<Map<String, Object>> childShapes = (List<Map<String, Object>>) root.get(CHILDSHAPES);
		if (childShapes != null) {
			for (Map<String, Object> child : childShapes) {
				relation.put((String)child.get(RESOURCEID), child);
			}
		}
		String lang = RequestContext.get().getLang().toString();
		String contentLocaleString = content.getItem(lang);
		if(!WfUtils.isEmpty(contentLocaleString)){
			JSONObject contentObject = JSON.parseObject(contentLocaleString);
			JSONObject multiLanguageWords = contentObject.getJSONObject("data");
			if(!WfUtils.isEmptyString(multiLanguageWords)){
				for(String multiLanguageWordsKey : multiLanguageWords.keySet()){
					Object wordValue = multiLanguageWords.get(multiLanguageWordsKey);
					replaceMultiLanguageProperties(relation, multiLanguageWordsKey, wordValue);
				}
				//保存
				String data = SerializationUtils.toJsonString(root);
				resource.setData(data);
				resource.setCurrentLanguage(lang);
				service.getRepositoryService().saveOrUpdateEntity(resource);
			}
		}
	}
	
	
	/**
	 * 返回结果 返回多语的流程模型json资源数据
	 * @param resource
	 * @param lang
	 */
	private static String getMultiLanguageResourceData(final ResourceEntity resource, final String lang,final boolean isPatch) {

		// 记录资源表的当前语种
		String currentLanguage = resource.getCurrentLanguage();

		// 资源表的流程模型数据
		String data = resource.getData();

		// Returns the model JSON with the words of lang applied, without saving anything. The data
		// is returned unchanged when it is empty, when the resource's current language is empty or
		// equals lang, when there is no content or no entry for lang, or when that entry has no
		// data. Otherwise only the root and its direct childShapes can receive words.
		if(BpmnModelUtil.isEmptyResource(data)){
			logger.info(String.format("%s 资源数据为空！", resource.getId()));
			return data;
		}
		// 当前语种为空 或 等于当前语种, 存的全是当前语种。
		// 因为data里面没有存多语语种信息，故无需处理，直接返回data数据
		if(WfUtils.isEmpty(currentLanguage) || currentLanguage.equals(lang)){
			return data;
		}

		// multiContent is assigned inside the condition. The null check on getContent runs first,
		// so get(lang) is not called on a null content.
		String multiContent = null;
		// 资源表当前语种与参数指定的语种不一致时，应获取指定语种的资源表数据并返回给前端编辑
		if( (resource.getContent() == null) ||
				BpmnModelUtil.isEmptyResource( multiContent =  resource.getContent().get(lang) ))
		{
			logger.info(String.format("%s 资源 %s 语种数据为空！", resource.getId(), lang));
			return data;
		}

		JSONObject multiObject = JSON.parseObject(multiContent);
		JSONObject multiData = multiObject.getJSONObject("data");
		if( multiData == null )
			return data;
		// root is parsed fresh from the data string, so the edits below change only this copy.
		Map<String, Object> root = (Map<String, Object>)JSON.parseObject(data,Map.class);

		Map<String, Map<String, Object>> relation = new HashMap<String, Map<String, Object>>();
		relation.put((String)root.get(RESOURCEID), root);
		List<Map<String, Object>> childShapes = (List<Map<String, Object>>) root.get(CHILDSHAPES);
		if (childShapes != null) {
			for (Map<String, Object> child : childShapes) {
				relation.put((String)child.get(RESOURCEID), child);
			}
		}

		for(String itemKey : multiData.keySet()){
			Object multiValue = multiData.get(itemKey);
			replaceMultiLanguageProperties(relation, itemKey, multiValue);
		}
		// Serializes the edited copy; the resource's own data string stays as it was.
		return SerializationUtils.toJsonString(root);
	}

	public static String getMultiLanguageResourceData(final ResourceEntity resource, final String lang) {
		return getMultiLanguageResourceData(resource, lang, false);
	}

	/**
	 * 获取补丁方式同步的资源数据
	 * @param resource
	 * @param lang
	 * @return
	 */
	public static String getMultiLanguagePatchResourceData(final ResourceEntity resource, final String lang) {

		// Delegates to the same private method as getMultiLanguageResourceData(resource, lang).
		return getMultiLanguageResourceData(resource, lang, true);
	}

	/**
	 * A word key is split on '.' into resourceId, property name and deeper segments, and the
	 * resourceId picks the shape. Two segments, as in "T1.name", replace a top-level property
	 * directly. More segments, as in "T1.decisionoptions.[o1].name", go through the nested walk. A
	 * key with no dot is ignored, as are keys for shapes that are absent from relation or empty.
	 */
	private static void replaceMultiLanguageProperties(
			Map<String, Map<String, Object>> relation,
			String multiLanguageWordsKey, Object wordValue) {
		//replace to json
		String[] strKey = multiLanguageWordsKey.split("\\.");
		String resId =strKey[0];
		Map<String, Object> node = relation.get(resId);
		//如果没有就不管他，可能是提词是，属性已经被删除了。
		if (node != null && node.size() > 0) {
			Map<String, Object> properties = (Map<String, Object>)node.get("properties");
			if(strKey.length > 2){
				int i = 0;
				replaceMultiLanguagePropertiesForObject(i, properties, strKey, wordValue);
			}
			else if(strKey.length == 2){
				replaceMultiLanguagePropertiesForBasic(properties, strKey, wordValue);
			}
		}
	}
	
	/**
	 * Walks one step of the path. i is the index of the segment already consumed and is
	 * incremented to read the next key from properties. For an array, the following "[id]" segment
	 * selects the element whose unique-key field (from BpmnDiffUtil for this list name) equals the
	 * id, and the walk continues inside it; if nothing matches, the model is left unchanged. For
	 * an object, the walk continues with the path sliced to start at the current key and i reset
	 * to 0. Any other value, including a missing key, is replaced by the word.
	 */
	private static void replaceMultiLanguagePropertiesForObject(int i,Map<String, Object> properties,String[] strKey, Object wordValue){
		if( i > strKey.length -1){
			return;
		}
		i++; // 自增后再获取字符串Key，从而使i与lkyString保持一致
		String lkyString  = strKey[i];
		Object subValue = properties.get(lkyString);
		
		// Example: for strKey [T1, decisionoptions, [o1], name] where decisionoptions is an array,
		// i becomes 1, then 2 for "[o1]". Inside the matched element, i becomes 3 and "name" is
		// set.
		if(subValue instanceof JSONArray){
			List<Map<String, Object>> subProperties =  (List<Map<String, Object>>)properties.get(lkyString);
			String idKey = BpmnDiffUtil.getListElementUniqueKey(lkyString);
			i++;
			// The brackets written during extraction are stripped, so "[o1]" becomes "o1".
			String id =strKey[i].replaceAll("\\[|\\]", "");
			for (Map<String, Object> subProperty : subProperties) {
				// Matches only when the element's key value equals the id string; a non-string key
				// value such as a number does not match.
				if(id.equals(subProperty.get(idKey))){
					replaceMultiLanguagePropertiesForObject(i,subProperty,strKey,wordValue);
					break;
				}
			}
			return;
		}
		else if(subValue instanceof JSONObject){
			Map<String, Object> subProperties =  (Map<String, Object>)properties.get(lkyString);
			String[] stringKey = {};
			// Slicing from i keeps the current key at index 0, the slot the recursive call treats
			// as consumed. For example, [T1, entityname, opername] becomes [entityname, opername],
			// and the call sets "opername".
			stringKey = Arrays.copyOfRange(strKey,i,strKey.length);
			replaceMultiLanguagePropertiesForObject(0,subProperties,stringKey,wordValue);
		}
		// 判断 String 类型的value是否是json，因为描述属性中的用户选择器子属性有多种形式，且其中存在json串，则double check它
		else if(subValue instanceof String && WfUtils.isJSONFormat(subValue)){
			JSONObject subValueMap = null;
			try{
				subValueMap = JSON.parseObject((String) subValue);
			}catch(Exception e){
			}
			if(subValueMap != null) {
				// When this JSON string is the last path segment, it is replaced by the word as a
				// whole. Otherwise the parsed object is edited and written back as a JSON string,
				// so the property stays a string.
				String[] stringKey = Arrays.copyOfRange(strKey, i, strKey.length);
				if(stringKey.length == 1)
					properties.put(lkyString, wordValue);
				else{
					replaceMultiLanguagePropertiesForObject(0, subValueMap, stringKey, wordValue);
					properties.put(lkyString, subValueMap.toJSONString());
				}
			}else{
				properties.put(lkyString, wordValue);
			}
		}
		else{
			// A key not yet present is created here with the word.
			properties.put(lkyString, wordValue);
		}
	}
	
	/**
	 * Sets the last segment, which for a two-part key is the property name, on the shape's
	 * properties.
	 */
	private static void replaceMultiLanguagePropertiesForBasic(Map<String, Object> properties,String[] strKey, Object wordValue){
			properties.put(strKey[strKey.length-1], wordValue);
	}

	/**
	 * 同步源资源的多语词条到目标资源中
	 * @param srcResourceId
	 * @param targetResourceId
	 */
	public static void synchronizeResourceWords(Long srcResourceId, Long targetResourceId) {
		// Copies the words of every language of the source resource into the target resource and
		// saves the target. If either resource is missing, this is logged and nothing changes.
		RepositoryService repositoryService = getRepositoryService();
		ResourceEntity srcResource = (ResourceEntity)repositoryService.findEntityById(srcResourceId, "wf_resource");
		if (srcResource == null){
			logger.info(String.format("源资源Id为：[%s]的流程资源实体不存在！", srcResourceId));
			return;
		}
		ResourceEntity targetResource = (ResourceEntity)repositoryService.findEntityById(targetResourceId, "wf_resource");
		if (targetResource == null){
			logger.info(String.format("目标资源Id为：[%s]的流程资源实体不存在！", targetResourceId));
			return;
		}
		synchronizeWords(srcResource, targetResource);
	}

	/**
	 * The target's content serves as the base: the entry returned by getLocaleValue is parsed once
	 * and reused for every source language. Nothing is done when the target has no content. Each
	 * non-empty source language replaces the target's entry for that language, and the target is
	 * saved once after all languages are handled.
	 */
	private static void synchronizeWords(ResourceEntity srcResource, ResourceEntity targetResource) {
		// 目标资源content中的多语提词信息为旧的提词
		ILocaleString targetContent = targetResource.getContent();
		if(targetContent == null || targetContent .isEmpty()){
			return;
		}
		Map<String, Object> targetContentMap = (Map)(SerializationUtils.fromJsonString(targetContent.getLocaleValue(), Map.class));
		ILocaleString srcContent = srcResource.getContent();
		// 此处需要判断：源资源的提词信息为空时，不做提词合并
		for(Map.Entry<String, String> srcEntry:srcContent.entrySet()){
			if(!WfUtils.isEmpty(srcEntry.getValue())){
				String newTargetResWords = getNewTargetResWords(targetResource, targetContent, targetContentMap, srcEntry);
				targetContent.setItem(srcEntry.getKey(), newTargetResWords);
			}
		}
		targetResource.setContent(targetContent);
		// 保存
		getRepositoryService().saveOrUpdateEntity(targetResource);
	}

	/**
	 * For a source language other than the request language, the result is a copy of the target
	 * base entry, relabelled with that language and the target's resourceId. Its data keeps the
	 * target's keys and takes the source text for each key where that text is non-empty, while
	 * keys found only in the source are dropped. For example, target data {A:"x", B:"y"} and
	 * source data {A:"z", C:"w"} give {A:"z", B:"y"}.
	 */
	private static String getNewTargetResWords(ResourceEntity targetResource, ILocaleString targetContent,
											   Map<String, Object> targetContentMap, Map.Entry<String, String> srcEntry) {
		// 源资源content的key值同时也为目标资源content的key 从中取出新提词
		String srcKey = srcEntry.getKey();
		String srcValue = srcEntry.getValue();
		String newTargetResContent = null;
		Map<String, Object> srcContentMap = (Map)(SerializationUtils.fromJsonString(srcValue, Map.class));
		String lang = RequestContext.get().getLang().toString();
		// Working on copies of both the entry and its data keeps targetContentMap as the unchanged
		// base for the next source language.
		if(!lang.equals(srcKey)){
			// 判断当前targetResource是否存在当前要更新的srcKey(也是lang)语种资源，不存在则会添加，存在则更新
			Map<String, Object> newTargetContentMap = new HashMap<String, Object>(targetContentMap);
			// 该目标资源中原词条
			Map<String, Object> newTargetContentData = new HashMap<String, Object>((Map)newTargetContentMap.get("data"));
			newTargetContentMap.put("lang", srcKey);
			newTargetContentMap.put("resourceId", targetResource.getId());
			Map<String, Object> srcContentData = (Map)srcContentMap.get("data");
			Map<String, Object> targetContentData = (Map) targetContentMap.get("data");
			for (Map.Entry<String, Object> dataEntry : targetContentData.entrySet()) {
				String dataKey = dataEntry.getKey();
				// Source data values are cast to String.
				String srcDataValue = (String) srcContentData.get(dataKey);
				if(!WfUtils.isEmpty(srcDataValue))
					newTargetContentData.put(dataKey,srcDataValue);
			}
			newTargetContentMap.put("data", newTargetContentData);
			newTargetResContent = SerializationUtils.toJsonString(newTargetContentMap);
		}else{ // 当srcKey(也是lang)等于lang时，说明合并后的提词是保留原有词条的
			// For the request language, the target base entry is kept as is, so the source's text
			// for that language is not merged in.
			newTargetResContent = targetContent.getLocaleValue();
		}
		return newTargetResContent;
	}

	/**
	 * 修复所有语种多语言词条中的data数据
	 */
	public static void repairMultiLangResWords(Long resourceId,String name,Long processId,String version){
		// Rewrites the header fields of every language entry of the resource with the given values
		// while keeping each entry's data map, then saves. An entry whose JSON has no data ends up
		// with a null data.
		ResourceEntity resourceEntity = (ResourceEntity)getRepositoryService().findEntityById(resourceId, "wf_resource");
		if(resourceEntity == null){
			logger.info(String.format("修复多语言词条资源时，根据资源Id：[%s]找不到对应的流程资源实体！", resourceId));
			return;
		}
		ILocaleString content = resourceEntity.getContent();
		// A new content object is built rather than editing the old one, so it holds exactly the
		// rebuilt languages.
		ILocaleString newContent = new LocaleString();
		for(Map.Entry<String,String> entry:content.entrySet()){
			String lang = entry.getKey();
			String resourceWords = entry.getValue();
			Map<String, Object> resourceWordsMap = (Map)SerializationUtils.fromJsonString(resourceWords,Map.class);
			Map<String, Object> data = (Map)resourceWordsMap.get("data");
			Map<String, Object> newContentMap = getMultiLangResourceTemplate(resourceId, name, processId, version,lang,data);
			newContent.setItem(lang, SerializationUtils.toJsonString(newContentMap));
		}
		resourceEntity.setContent(newContent);
		getRepositoryService().saveOrUpdateEntity(resourceEntity);
	}
	
	/**
	 * Builds the stencil → regex table on first use; the extraction code and
	 * putExtendedModelMultiLangProps read it through here. Once the table is filled, it is
	 * returned as is.
	 */
	private static Map<String, List<String>> getMultiLanguageProp(){
		if(multiLanguageProp.isEmpty()){
			initMultiLanguageProp();
		}
		return multiLanguageProp;
	}
}
