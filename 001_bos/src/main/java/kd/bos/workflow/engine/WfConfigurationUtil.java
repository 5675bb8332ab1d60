/*
 * Reads workflow settings from three stores and turns them into typed answers with defaults. The
 * stores are global configuration entries through ConfigServiceHelper, app parameters scoped to
 * the current user's organization through safeGetValue, and rows of the wf_confcenter entity
 * through getConfigCenterVal and getConfigCenterVals. Most getters wrap one lookup, cast the
 * result and return a fixed default when the value is absent, malformed or of the wrong type, so a
 * missing setting is rarely an error. Text getters parse JSON objects keyed by language, device or
 * entity number and fall back to bundled resource text. Message-channel queries go through the
 * message service and answer only while the engine start flag is set.
 */
package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ConfigServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.exception.WFConfigurationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 集中管理工作流配置
 */
public class WfConfigurationUtil {

	/**
	 * Shared by the getters to log lookup and parse failures they swallow, at info or error level,
	 * instead of rethrowing them.
	 */
	protected static Log logger = LogFactory.getLog(WfConfigurationUtil.class);

	//工作组相关配置
	public static final String KEY_ENGINE_VERSION = "workflow.engine.version";
	/**
	 * The prefix of these key strings does not tell which store they live in; in this class some
	 * are read from the global configuration and others from the config center, depending on the
	 * getter that uses them.
	 */
	public static final String KEY_SYNC_RUNNING = "workflow.runtime.sync"; // 同步执行
	public static final String KEY_IDEMPOTENT_EXECUTE = "workflow.runtime.idempotent"; //幂等性检测
	public static final String KEY_MICROSERVICE_EXECUTE = "workflow.runtime.microservice"; // 驱动事件微服务化配置
	public static final String KEY_BATCHSETTING_INITIALIZE = "workflow.initialize.batchSetting";//工作流批量设置初始化
	public static final String KEY_SCHEDULE_DELETER3TABLEDATAS = "workflow.schedule.deleteR3TableDatas";
	public static final String KEY_SCHEDULE_DELETER3TABLEDATAS_COUNT = "workflow.schedule.deleteR3TableDatasCount";

	public static final String KEY_BILLRELATIONGRAPH_MAXLEVEL = "workflow.relationGraph.maxLevel";
	public static final String KEY_BILLRELATIONGRAPH_LEVELMAXCOUNT = "workflow.relationGraph.levelMaxCount";
	/**
	 * Read by canRunWorkflow from the global configuration, where only the exact String "true"
	 * counts. isEnabled and getNotifyConfigs depend on it too, so leaving it unset makes every
	 * message channel read as disabled.
	 */
	public static final String ENGINESTART = "workflow.engine.start";
	public static final String TENANTSID = "workflow.tenant.ids";
	/**
	 * Read by isAsyncMsgModel. Unlike the other global flags it defaults to on, and only a value
	 * equal to "false", ignoring case, switches it off.
	 */
	public static final String ASYMSGMODEL = "workflow.async.schedule";
	public static final String PERFORMANCETEST = "workflow.performance.test";
	/**
	 * Read by getProcessModelCacheLimit and parsed as a decimal integer; when the entry is absent
	 * the limit is 0.
	 */
	public static final String WORKFLOWPROCESSLIMIT = "workflow.processcache.limit";

	public static final String KEY_AUTOTEST_ENABLE = "workflow.autotest.enable";
	public static final String KEY_FILTER_PROCESSDATA = "workflow.processdata.filter"; //过滤流程数据开关
	public static final String KEY_FILTER_CONFLICTINGTASKS = "workflow.filter.conflictingTasks"; //过滤待办数据开关
	public static final String KEY_TIMERJOBQUERYLIMIT = "workflow.timerjob.querylimit"; //定时任务查询限制
	public static final String KEY_CHOOSEPERSONLIMIT="workflow.chooseperson.limit"; //复选控件查询限制
	
	//配置中心相关
	public static final String YZJ_GENERATE_TODO_URL = "yzj_generatetodo";
	public static final String YZJ_HANDLE_TODO_URL = "yzj_handletodo";
	public static final String LIGHTAPPID = "task_appid";
	public static final String LIGHTAPPSECRET = "task_appsecret";
	public static final String YZJ_PUB_MESSAGE_URL = "pub_messageurl";
	public static final String EID = "yzj_eid";
	public static final String YZJ_AUTH_URL = "yzj_auth";
	public static final String YZJ_PUB_APP_ICON = "pub_appicon";
	public static final String YZJ_PUB_APP_NAME = "pub_appname";
	public static final String YZJ_PUB_ID = "yzjpub";
	public static final String YZJ_PUB_SERCET = "pub_sercet";
	public static final String WFPATH = "application/WFS/wf";
	public static final String ENABLE_FIND_CIRCLEPATH_LIMIT = "workflow.config.enableFindCirclePathLimit";//是否控制查找节点环路
	public static final String FIND_CIRCLEPATH_TIMES_LIMIT = "workflow.config.findCirclePathTimesLimit";//若控制查找节点环路，则设置该配置项，来控制限制条数。
	public static final String ADMIN_ABANDON_OPTION_CONFIG = "workflow.config.abandonOption";
	public static final String CONTINUE_WHEN_VALIDATE_FAILED = "workflow.config.continueWhenValidateFailed";
	public static final String ENTITY_APPLICATION_MAPPING_CONFIG = "workflow.config.entityApplicationMapping";

	/**
	 * 工作流全局运行参数，从appId='a479ec06000000ac'，orgId获取。
	 */
	public static final String ISRECORDSORTDESC = "isrecordsortdesc";
	/**
	 * From here down to the message switches, most names are app parameter keys. safeGetValue
	 * looks them up for the current user's main organization, or the root organization, under the
	 * fixed app id it binds.
	 */
	public static final String ISRETURNTOYZJTODO = "isreturntoyzjtodo";
	public static final String IFSTRONGCONTROL = "issupportstrongcontrol";
	public static final String DISPLAYSETTING = "displaysetting";
	public static final String DISPLAYINFO = "displayinfo";
	public static final String ISQUERYSUPER = "isquerysuper";
	public static final String ISSHOWTABFEEDBACK = "isshowtabfeedback";
	public static final String ALLOWNEXTPARTICIPANT = "isallownextparticipant";
	public static final String DENYRETRY = "denyRetry";
	public static final String ACQUIRESTEP = "acquireStep";
	public static final String ACQUIRESTEPBEC = "acquireStepBec";
	public static final String ACQUIRECOUNTBEC = "acquireCountBec";
	public static final String SHOWRECORDSIDEBAR = "isshowrecordsidebar";
	public static final String CURRENCYFORMAT = "iscurrencyformat";
	public static final String IGNORENOTHROUGHNODE = "isignorenothroughnode";
	public static final String CANCELDEFAULTDECISION = "iscanceldefaultdecision";
	public static final String USEAUTOTESTING = "canuseautotesting";
	/**
	 * Global configuration key; isProdEnvironment treats only the exact value "prod" as
	 * production.
	 */
	public static final String PRODENVIRONMENT = "env.type";
	public static final String ENGINEDEPLOYIDEPENDENT = "workflow.engine.independent";
	/**
	 * Keys for the message switches read by needWithdrawMsg and its siblings. Each switch is false
	 * unless the app parameter holds a Boolean true.
	 */
	private static final String NEEDWITHDRAWMSGFIELD = "needwithdrawmsg";
	private static final String NEEDENDPROCMSGFIELD = "needprocendmsg";
	private static final String NEEDCOORDINATEREQMSGFIELD = "needcoordinatereqmsg";
	private static final String NEEDCOORDINATEREPLYMSGFIELD = "needcoordinatereplymsg";
	private static final String NEEDPREADDSIGNMSGFIELD = "needpreaddsignmsg";
	private static final String NEEDDATASIGNED = "needdatasigned";
	//先取数据工作流，再取配置中心，存在参数中（key为entityNumber）
	public static final String APPROVALBILLPAGE = "approvalbillpage"; // 审批单据页面
	public static final String APPROVALBILLPAGE_PC = "approvalbillpage_pc"; // PC审批单据页面
	public static final String APPROVALBILLPAGE_MOB = "approvalbillpage_mob"; // 移动审批单据页面
	/* 移动审批时，必须传对应设备的approvalviewpage值，
	 * approvalviewpage = {"pc":"flowapprovalpage1509341782040",
	 * 					   "mob":"flowapprovalmob1509341782040",
	 * 					   "dingding":"flowapprovalmob1509341782040",
	 * 					   "wechat":"flowapprovalmob1509341782040",
	 * 					   "yunzhijia":"flowapprovalmob1509341782040"}
	 * 移动端平台id(dingding,wechat,yunzhijia)与采取移动端表单id(flowapprovalmob1509341782040)假设都为mob,客户可以自定义配置审批页。
	 * */
	public static final String APPROVALVIEWPAGE = "approvalviewpage"; // 查看单据页面
	public static final String APPROVALVIEWPAGE_PC = "approvalviewpage_pc"; // PC查看单据页面
	public static final String APPROVALVIEWPAGE_MOB = "approvalviewpage_mob"; // 移动查看单据页面
	public static final String SHOWINTERACTIONMSG = "showinteractionmsg";
	public static final String BILLNOWITHNAME="billnowithname";
	public static final String VIEWCHARTWITHOUTSUBMIT="viewchartwithoutsubmit";//查询流程图不提交参数
	
	/*
	 * 当流程启动有问题时是否影响用户提交单据
	 * true:有问题时 流程不会启动成功
	 * false:流程启动有问题时  流程不会启动 但是单据会提交成功
	 */
	private static final String MUSTSTARTUPCONDITION = "muststartupcondition";
	public static final String FILTERDATABYORG ="filterdatabyorg";//驳回时是否按组织过滤数据
	public static final String PROCESSADDRESSBYORG ="addressbyorg";//是否按组织寻址
	/* 线处取唯一流程定义，当前线程处于多个流程定义的条件都满足的情况下，是否只采用第一个流程定义
	 * 目前用于驳回之后重走流程，可能有变更范围的部分重走，部分走其他的情况
	 */
	public static final String FINDTHEONLYPROCESS = "findtheonlyprocess";
	public static final String ISOPENWORKCALENDAR = "isopenworkcalendar";
	
	/*
	 * 提交/保存时下一节点的处理人为空的时候，是否阻止提交/保存，如果开启，则不允许提交，直接抛错
	 * 关闭则无影响
	 */
	public static final String STOPPROCESSWHENNEXTPERSONEMPTY = "stopProcessWhenNextPersonEmpty";
	/**
	 * Field looked up inside the JSON stored under STOPPROCESSWHENNEXTPERSONEMPTY. Its text is
	 * either the value of STOPPROCESSWHENNEXTPERSONEMPTY_VALUE_ENTITYNUMBER_ALL or text containing
	 * form ids.
	 */
	public static final String STOPPROCESSWHENNEXTPERSONEMPTY_KEY_ENTITYNUMBER = "entityNumber";
	/**
	 * An exact match on this value makes isStopSubmitWhenNextPersonEmpty return true for every
	 * non-empty form id.
	 */
	public static final String STOPPROCESSWHENNEXTPERSONEMPTY_VALUE_ENTITYNUMBER_ALL = "all";
	
	public static final String DEPTPRINCIPALPREFER = "deptprincipalprefer";//流程审批找人默认选人机制
	public static final String USEPRINCIPALWHENSUPERIOREMPTY = "useplwhensupempty";//找当前节点的直接上级节点找不到人的时候是否根据该部门的负责人再找一次
	/**
	 * Config center key whose value is a JSON object mapping an entity number to its limit, read
	 * by getMaxEntryCount.
	 */
	private static final String MAXENTRYCOUNT = "maxEntryCount"; //单据关联关系最大子单据数量
	/**
	 在提交或者保存时处理处于延迟执行的后端定时任务，未配置时关闭。
	 */
	private static final String OPERATIONDELAYTRIGGER = "operationdelaytrigger";
	/**
	 * net图中多分支相互包含检测开关，值为true时开启
	 */
	private static final String NET_MUTUALLY_EXCLUSIVE = "workflow.scheme.netMutuallyExclusive";
	/**
	 * Config center key whose stored text is returned unchanged by getErrorCodeStrategy.
	 */
	private static final String ERRORCODESTRATEGY = "errorCodeStrategy";
	/**
	 * Column names of the wf_confcenter entity. KEYWORD is the column filtered on and VALUE is the
	 * column returned; both the single-key and the multi-key lookups rely on them.
	 */
	private static final String VALUE = "value";
	private static final String KEYWORD = "key";
	/**
	 * Read by enablePreComputorStorage, which is off unless the value reads "true" in any case;
	 * the key on the next line defaults to on instead.
	 */
	private static final String ENABLEPRECOMPUTORSTORAGE = "enablePreComputorStorage";//新增是否显示流程干系人预存的参数
	private static final String ENABLEAFTERAUDITPRECOMPUTORSTORAGE = "enableAfterAuditPreComputorStorage";//新增是否显示流程干系人预存的参数

	public static final String APPROVALFORMKEY = "approvalFormKey";//动态表单元数据中的表单

	// 是否启动自应用配置中的用户名重复格式化
	public static final String ENABLEUSERNAMEREPEATFORMAT = "enableUserNameRepeatFormat";

	//工作组应用整合配置项
	/**
	 * 配置中心是否显示第三方自定义页面中的审批记录
	 */
	public static final String SHOWTRDAPPROVALRECORD = "showTrdApprovalRecord";
	/**
	 * 配置中心是否打印第三方自定义页面中的审批记录
	 */
	public static final String PRINTTRDAPPROVALRECORD = "printTrdApprovalRecord";
	/**
	 * 引擎启动业务流程?
	 */
	private static final String STARTBIZFLOW = "startbizflow";

	/**
	 * 流程变量中要保留的字段配置名
	 */
	public static final String HIVARINSTKEEPFIELDS = "db.wf.hivarinst.keepFields";

	/**
	 * 配置流程自动执行时是否控制审批环路
	 */
	private static final String CONTROLCIRTHPATHNUM = "controlCirthPathNum";
	/**
	 * 配置流程是自动执行时是否走管理员
	 */
	private static final String ISCHECKBYADMIN = "ischeckbyadmin";
    /**
     * 配置是否可以在管理员代操作进行修复任务步骤
     */
	public static final String REPAIRTASKSTEP = "support.history.repairTaskStep";

	/**
	 * 敏感字段可选择的字段个数
	 */
	public static final String SENSITIVEFIELDCOUNT = "workflow.sensitiveField.selectcount";

	/**
	 * 敏感字段变更内容是否展示 为true时 允许excel钻取
	 */
	public static final String SHOWSENSITIVECHANGE = "showsensitivechange";

	/**
	 * 启用敏感字段功能
	 */
	public static final String SENSITIVECHANGECWITCH = "sensitiveswitch";

	/**
	 * 敏感字段中字段组成的分录长度
	 */
	public static final String SENSITIVEFIELDSENTRYTHRESHOLD = "workflow.sensitiveField.sensitiveFieldsEntrythreshold";

	/**
	 * 敏感字段变更权限范围操作
	 */
	public static final String SENSITIVEPERMIOPERATELIST = "workflow.sensitiveField.sensitivePermiOperateList";

	/**
	 * 是否允许重复人审批 true：允许，false: 不允许
	 */
	public static final String REPEATERCONTROL = "repeaterControl";



	/**
	 * 历史表（弱化时）是否开启流程维度的弱化
	 */
	private static final String CLOSEDIMENSIONRECORD = "closedimensionrecord";

	/**
	 * App parameter read by getChoosePerson, which unlike most flags here answers true when the
	 * parameter is missing.
	 */
	private static final String CHOOSEPERSON = "chooseperson";

	/**
	 * 流程操作中止的开关，用于控制如何处置待中止的单据
	 */
	private static final String SUSPEND = "workflow.config.suspend";

	/**
	 * 是否开启归档
	 */
	private static final String WFARCHIVESERVICE = "wfarchiveservice";

	/**
	 * Config center flags read through getBooleanConfigCenterVal, so each is on only when the
	 * stored text is exactly "true".
	 */
	private static final String ALLWOEXTENDTASKBUSINESSFIELD = "workflow.task.allwoExtendTaskBusinessField";


	private static final String REPAIREHICOMMENTCOMPLETE = "workflow.hitaskinst.repaireHiCommentComplete";

	private static final String SINGLETABLEQUERY = "workflow.hitaskinst.singleTableQuery";

	private static final String ENABLEHITASKINSTBUSINESSFIELD = "workflow.hitaskinst.enableHitaskBusinessField";

	/**
	 * Read as raw text by getNeedUpdateExtFieldEntitynumbers without any parsing.
	 */
	private static final String NEEDUPDATEEXTFIELDENTITYNUMBERS = "workflow.task.needUpdateExtFieldEntitynumbers";

	/**
	 * 配置 不显示微信头像下标
	 */
	public static final String DISABLEUSERAVATARBADGE = "msg.disableUserAvatarBadge";

	/**
	 * 配置 钉钉openchannel接口将需要打开的页面转换成地址
	 */
	public static final String OPENCHANNELEXTRALURLBYOPENURL = "msg.channel.openextralurl";


	/**
	 * Config center key holding a JSON object with "pc" and "mob" entries, which must be JSON
	 * booleans for isShowBillApprovalRecord.
	 */
	private static final String SHOWBILLAPPROVALRECORD = "showBillApprovalRecord";

	public static final String SHOWURLINWFSMSMSG = "showurlinwfsms";

	/**
	 * 用于配置不允许设置的变量名
	 */
	private static final String VARBLACKLIST = "workflow.runtime.varblacklist";

	/**
	 * 配置是否开启流程出现接口差错时，校验和自动执行功能
	 */
	private static final String ISAUTOREPAIRSYSERRORPROCESSINSTANCES = "workflow.devops.isAutoRepairSysErrorProcessInstances";

	/**
	 * 定时任务日志数据库删除配置，true时立即删除
	 */
	private static final String REMOVINGTIMEJOBLOG = "workflow.runtime.removeTimingLogImmediately";

	/**
	 * Config center flag read by disableCheckV2Api; exact "true" only.
	 */
	private static final String DISABLEAPIPERM = "workflow.api.disableApiPerm";



	/**
	 * Private constructor, so the class serves only as a holder of static lookups.
	 */
	private WfConfigurationUtil() {
    }
    /**
     * Builds a locale string with one entry per supported language. When the "addSignName" config
     * center value parses to a JSON object, each language takes that object's entry for its name,
     * even when that entry is missing. Otherwise every language copies the engine's built-in
     * add-sign name. Example: {"zh_CN":"A"} with zh_CN and en_US supported gives zh_CN=A and a
     * null en_US entry. A non-String stored value fails the cast and throws.
     */
    public static LocaleString getAddSignNameLocaleString() {
        LocaleString addsignDefualutName = new LocaleString();
        JSONObject configCenterValStr = JSONObject.parseObject((String)getConfigCenterVal("addSignName"));
        if (configCenterValStr != null) {
            for (Lang lang : WfUtils.getSupportLangs()) {
                String key = lang.name();
                addsignDefualutName.put(key, configCenterValStr.getString(key));
            }
        } else {
            ILocaleString defaultAddSignName = WFMultiLangConstants.getAddSignAuditName();
            for (Lang lang : WfUtils.getSupportLangs()) {
                String key = lang.name();
                addsignDefualutName.put(key, defaultAddSignName.get(key));
            }
        }

        return addsignDefualutName;
    }

    /**
     * Returns true whenever the config center key "repeaterApproval" holds exactly the String
     * "true". Otherwise only a list of exactly one user passes, so two users or an empty list give
     * false. userIds must not be null when the flag is off.
     */
    public static boolean getRepeaterApprovalConfig(List<Long> userIds) {
        boolean repeaterApprovalConfig = WfConfigurationUtil.getBooleanConfigCenterVal("repeaterApproval");
        return repeaterApprovalConfig ? Boolean.TRUE : userIds.size() == 1;
    }

    /**
     * Returns the text stored under "customApprovalRecord", or null when no row exists or the
     * lookup failed. Any non-String value throws ClassCastException.
     */
    public static String getCustomApprovalRecordClass() {
        return (String)getConfigCenterVal("customApprovalRecord");
    }

    /**
     * Config center flags; each is true only for the exact stored text "true".
     */
    public static boolean getMBillSummaryIsSupportExtendBtns() {
        return getBooleanConfigCenterVal("mBillSummaryIsSupportExtendBtns");
    }

    public static boolean getMBillSummaryIsEdit() {
        return getBooleanConfigCenterVal("mBillSummaryIsEdit");
    }

	/**
	 * Feeds the "coordinateName" config center text to the one-argument overload, which does the
	 * parsing and the fallback.
	 */
	public static String getCoordinateName() {
		return getCoordinateName((String) getConfigCenterVal("coordinateName"));
	}

	/**
	 * Parses the text as a JSON object keyed by language names and picks the entry for the current
	 * request language's toString. Example: {"zh_CN":"X"} read under zh_CN gives "X". Under en_US
	 * that entry is missing, so the bundled resource text for the coordinate action is returned.
	 * Null or unparsable-to-object input also ends at the resource text.
	 */
	public static String getCoordinateName(String coordinateNameStr) {
		JSONObject configCenterValStr = JSONObject.parseObject(coordinateNameStr);
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(RequestContext.get().getLang().toString());
		}
		if (WfUtils.isNotEmpty(value)) {
			return value;
		}
		value = ResManager.loadKDString("协办","WfConfigurationUtil_5","bos-wf-engine");
		return value;
	}

	/**
	 * Same lookup as getCoordinateName, but keyed by the caller's language text instead of the
	 * request language, with the same resource fallback.
	 */
	public static String getCoordinateNameByLanguage(String language) {
		JSONObject configCenterValStr = JSONObject.parseObject((String)getConfigCenterVal("coordinateName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(language);
		}
		if (WfUtils.isNotEmpty(value)) {
			return value;
		}
		value = ResManager.loadKDString("协办","WfConfigurationUtil_5","bos-wf-engine");
		return value;
	}

	/**
	 * Feeds the "transferName" config center text to the overload below.
	 */
	public static String getTransferName() {
		return getTransferName((String) getConfigCenterVal("transferName"));
	}

	/**
	 * Same parsing and fallback as getCoordinateName(String), with the transfer action's resource
	 * text as the default.
	 */
	public static String getTransferName(String transferNameStr) {
		JSONObject configCenterValStr = JSONObject.parseObject(transferNameStr);
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(RequestContext.get().getLang().toString());
		}
		if (WfUtils.isNotEmpty(value)) {
			return value;
		}
		value = ResManager.loadKDString("转交", "WfConfigurationUtil_6", "bos-wf-engine");
		return value;
	}

	/**
	 * Looks up the caller's language instead of the request language and falls back to the same
	 * transfer resource text.
	 */
	public static String getTransferNameByLanguage(String language) {
		JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("transferName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(language);
		}
		if (WfUtils.isNotEmpty(value)) {
			return value;
		}
		value = ResManager.loadKDString("转交", "WfConfigurationUtil_6", "bos-wf-engine");
		return value;
	}

	/**
	 * Fills the zh_CN and zh_TW values through getTransferNameByLanguage. Each call repeats the
	 * config center lookup and the JSON parse.
	 */
	public static ILocaleString getLocaleStringTransferName() {
		ILocaleString transferName = new LocaleString();
		transferName.setLocaleValue_zh_CN(getTransferNameByLanguage("zh_CN"));
		transferName.setLocaleValue_zh_TW(getTransferNameByLanguage("zh_TW"));
		transferName.setLocaleValue_zh_TW(getTransferNameByLanguage("zh_TW"));
		return transferName;
	}

    /**
     * Delegates the lookup to getCirculationNameFromConfigCenter and substitutes the bundled
     * resource text when that yields null or empty.
     */
    public static String getCirculationName() {
        String value = getCirculationNameFromConfigCenter();
        if (WfUtils.isNotEmpty(value)) {
            return value;
        }
        value = ResManager.loadKDString("传阅","WfConfigurationUtil_7","bos-wf-engine");
        return value;
    }

	/**
	 * Returns the raw entry for the request language with no fallback. Callers get "" when no
	 * config row exists and null when the JSON lacks that language.
	 */
	public static String getCirculationNameFromConfigCenter() {
		JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("circulationName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(RequestContext.get().getLang().toString());
		}
		return value;
	}

    /**
     * When the configured entry is missing or empty, takes the requested language's item from the
     * resource locale string. The result can still be null if neither source has that language.
     */
    public static String getCirculationNameByLanguage(String language) {
        JSONObject configCenterValStr = JSONObject.parseObject((String)getConfigCenterVal("circulationName"));
        String value = "";
        if (configCenterValStr != null) {
            value = (String) configCenterValStr.get(language);
        }
        if (WfUtils.isEmpty(value)) {
            LocaleString localString = ResManager.getLocaleString("传阅","WfConfigurationUtil_7","bos-wf-engine");
            if (null!=localString) {
                value = (String) localString.getItem(language);
            }
        }
        return value;
    }

    /**
     * Copies every language entry of the "circulationName" JSON into a new locale string and turns
     * blank values into "". The whole resource locale string is returned only when WfUtils.isEmpty
     * judges the collected result empty. A partly filled config is therefore kept as it is and is
     * not merged with resource texts. Values must be strings for the cast.
     */
    public static ILocaleString getLocalCirculationName() {
        JSONObject obj = JSONObject.parseObject((String) getConfigCenterVal("circulationName"));
        ILocaleString circulationName = new LocaleString();
        if (obj != null) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                String value = StringUtils.isNotBlank(entry.getValue()) ? (String) entry.getValue() : "";
                circulationName.setItem(entry.getKey(), value);
            }
        }
        if (WfUtils.isEmpty(circulationName)) {
            return ResManager.getLocaleString("传阅","WfConfigurationUtil_7","bos-wf-engine");
        }
        return circulationName;
    }

	/**
	 * Same copy and fallback as getLocalCirculationName, applied to the "transferName" JSON with
	 * the transfer resource texts.
	 */
	public static ILocaleString getLocalTransferName() {
		JSONObject obj = JSONObject.parseObject((String) getConfigCenterVal("transferName"));
		ILocaleString transferName = new LocaleString();
		if (obj != null) {
			for (Map.Entry<String, Object> entry : obj.entrySet()) {
				String value = StringUtils.isNotBlank(entry.getValue()) ? (String) entry.getValue(): "";
				transferName.setItem(entry.getKey(), value);
			}
		}
		if (WfUtils.isEmpty(transferName)) {
			return ResManager.getLocaleString("转交","WfConfigurationUtil_6","bos-wf-engine");
		}
		return transferName;
	}



	/**
	 * Same pattern as getCoordinateName for the "urgeName" key, using the urge action's own
	 * resource text as the default.
	 */
	public static String getUrgeName() {
		JSONObject configCenterValStr = JSONObject.parseObject((String)getConfigCenterVal("urgeName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(RequestContext.get().getLang().toString());
		}
		if (WfUtils.isNotEmpty(value)) {
			return value;
		}
		value = ResManager.loadKDString("催办","WfConfigurationUtil_8","bos-wf-engine");
		return value;
	}

	/**
	 * Unlike the no-argument overload, the fallback comes from a separate resource entry of the
	 * message helper for the given language, and the result may be null.
	 */
	public static String getUrgeName(String language) {
		JSONObject configCenterValStr = JSONObject.parseObject((String)getConfigCenterVal("urgeName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(language);
		}
		if (WfUtils.isEmpty(value)) {
			LocaleString localString = ResManager.getLocaleString("催办审批：","WFMessageServiceHelper_13","bos-wf-engine");
			if (null!=localString) {
				value = (String) localString.getItem(language);
			}
		}
		return value;
	}

	/**
	 * 是否开启性能测试
	 * 
	 * @return
	 */
	public static boolean isPerformanceTesting() {
		// Only a stored String equal to "true" counts; a Boolean object or a different letter case
		// reads as false.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(PERFORMANCETEST);
		if (obj != null && "true".equals(obj)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 引擎启动
	 */
	public static boolean canRunWorkflow() {
		// Same exact String "true" test. Besides starting the engine, this gate decides whether
		// isEnabled and getNotifyConfigs look at any channel.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(ENGINESTART);
		if (obj != null && "true".equals(obj)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @描述： 判断是否为生产环境
	 */
	public static boolean isProdEnvironment() {
		// Compared to "prod" with case and type exact; any other value or a missing entry means
		// not production.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(PRODENVIRONMENT);
		if (obj != null && "prod".equals(obj)) {
			return true;
		} else {
			return false;
		}
	}	

	/**
	 * 流程缓存个数
	 */
	public static int getProcessModelCacheLimit() {
		// The stored value must be a String of decimal digits. A non-numeric text throws
		// NumberFormatException and a non-String value throws ClassCastException, and neither is
		// caught here. A missing entry gives 0.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(WORKFLOWPROCESSLIMIT);
		if (obj != null) {
			return Integer.parseInt((String) obj);
		} else {
			return 0;
		}
		
	}

	/**
	 * eid 工作圈Id
	 * 
	 * @return
	 */
	public static String getEid() {
		// Loads the current user's bos_user record by the request user id and returns its eid
		// field. An empty value throws WFConfigurationException instead of returning a default,
		// and the request user id must parse as a long.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		String eid = user.getString("eid");
		if (WfUtils.isEmpty(eid)) {
			throw new WFConfigurationException(null, WFErrorCode.configurationError(),
					ResManager.loadKDString("未配置工作圈!","WfConfigurationUtil_1","bos-wf-engine"));
		}
		return eid;
	}

	/**
	 * 授权地址
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getAuthURL(String type, String pubaccNumber, String entityNumber) {
		// Like each getter down to getLightApprovalAppKey, only passes a fixed field name to
		// getMobileAppConfig together with the caller's channel type, public account and entity
		// number.
		return getMobileAppConfig(type, "accrediturl", pubaccNumber, entityNumber);
	}

	/**
	 * 代办url
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getGenerateTodoUrl(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "createtodourl", pubaccNumber, entityNumber);
	}

	/**
	 * 处理待办
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getHandleTodoUrl(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "handletodourl", pubaccNumber, entityNumber);
	}
	/**
	 * 
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getCheckTodoUrl(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "checktodourl", pubaccNumber, entityNumber);
	}
	
	/**
	 * 轻应用appId
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param entityNumber
	 * @return
	 */
	public static String getLightAppId(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "appid", pubaccNumber, entityNumber);
	}

	/**
	 * 轻应用密钥
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param entityNumber
	 * @return
	 */
	public static String getLightAppSecret(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "appkey", pubaccNumber, entityNumber);
	}

	/**
	 * 公共号id
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getPub(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "pubaccid", pubaccNumber, entityNumber);

	}

	/**
	 * 公共号密钥
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getPubSercet(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "pubacckey", pubaccNumber, entityNumber);

	}

	/**
	 * 公共号发消息url
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getPubMessageUrl(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "pubaccapiurl", pubaccNumber, entityNumber);

	}

	/**
	 * 公共号名称
	 * 
	 * @param type(mbaccdefault/yunzhijiaup)
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getPubAppName(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "pubaccname", pubaccNumber, entityNumber);

	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getPubAppIcon(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "pubaccicon", pubaccNumber, entityNumber);
	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getEcoSecret(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "ecologysecret", pubaccNumber, entityNumber);
	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getEcoMainEid(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "maineid", pubaccNumber, entityNumber);
	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getLightAppName(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "appname", pubaccNumber, entityNumber);
	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getDomainName(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "domainname", pubaccNumber, entityNumber);
	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getLightAppEid(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "eid", pubaccNumber, entityNumber);
	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getLightApprovalAppId(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "approveappid", pubaccNumber, entityNumber);
	}

	/**
	 * @param type
	 * @param pubaccNumber
	 * @param entityNumber
	 * @return
	 */
	public static String getLightApprovalAppKey(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "approveappkey", pubaccNumber, entityNumber);
	}
	
	/**
	 * 是否启用指定的消息通道
	 * @return
	 */
	public static boolean isEnabled(String type) {
		// Answers false when the engine start flag is off, when no channel configurations exist,
		// or when none match. The first configuration whose service key or id equals type,
		// ignoring case, decides the result through its availability. A later entry with the same
		// key is never consulted.
		if (canRunWorkflow()) {//保持现在的逻辑，引擎不启动的情况下，都不让发消息
			List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
			if (!(configs == null || configs.isEmpty())) {
				for (MessageServiceConfig config : configs) {
					if (config.getServiceKey().equalsIgnoreCase(type) || config.getId().equalsIgnoreCase(type)) {
						return config.isAvaliable();
					}
				}
			}
		}
		return false;
	}


	/**
	 * 获取当前消息渠道的配置信息（ProcessEngineConfiguration.messageServiceConfigs）
	 * @param notifyType yunzhijia dinkding sms email
	 * @return 返回渠道名与serviceclass
	 */
	public static Map<String, Object> getNotifyConfigs(String notifyType) {
		// Uses the same engine gate and first-match rule as isEnabled, but returns a two-entry map
		// of "channelName" (the channel name in the current locale) and "serviceClass". It returns
		// null whenever the gate is off, the list is empty or nothing matches.
		Map<String, Object> map = null;
		if (canRunWorkflow()) {//保持现在的逻辑，引擎不启动的情况下，都不让发消息
			List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
			if (!(configs == null || configs.isEmpty())) {
				MessageServiceConfig targetConfig = null;
				for (MessageServiceConfig config : configs) {
					if (config.getServiceKey().equalsIgnoreCase(notifyType) || config.getId().equalsIgnoreCase(notifyType)) {
						targetConfig = config;
						break;
					}
				}
				if (targetConfig != null){
					map = new HashMap<>(2);
					map.put("channelName",targetConfig.getMessageServiceName().getLocaleValue());
					map.put("serviceClass",targetConfig.getServiceClass());
				}
				return map;
			}
		}
		return map;
	}


	/**
	 * 是否启用云之家公有云通道
	 * 
	 * @return
	 */
	public static boolean isYunzhijiaEnable() {
		// True if any of the three channel keys is available. Evaluation stops at the first
		// enabled one, and the combined answer is logged at info level on each call.
		boolean yunzhijiaEnable =  isEnabled("yunzhijia") ||  isEnabled("yunzhijiaeco") ||  isEnabled("yunzhijiaup");
		logger.info("yunzhijiaEnable:" + yunzhijiaEnable);
		return yunzhijiaEnable;
	}
	
	/**
	 * 是否启用钉钉机器人通道
	 * @return
	 */
	public static boolean isDDEnable() {
		return isEnabled("dingding");
	}
	
	/**
	 * 是否启用短信通道
	 * @return
	 */
	public static boolean isSmsEnable() {
		return isEnabled("sms");
	}
	
	/**
	 * 是否启用邮件通道
	 * @return
	 */
	public static boolean isEmailEnable() {
		return isEnabled("email");
	}
	
	/**
	 * 是否启用云之家公有云生态版通道
	 * @return
	 */
	public static boolean isYunzhijiaECO() {
		return isEnabled("yunzhijiaeco");
	}
	
	/**
	 * 是否启用云之家公有云轻应用通道
	 * @return
	 */
	public static boolean isYunzhijiaUP() {
		return isEnabled("yunzhijiaup");
	}

	/**
	 * 文件服务器地址
	 * 
	 * @return
	 */
	public static String getFileServerUrl() {
		// Reads the "fileserver" global entry and throws WFConfigurationException when it is
		// empty, so a blank address is never returned.
		String fileServerUrl = (String) ConfigServiceHelper.getGlobalConfiguration("fileserver");
		if (WfUtils.isEmpty(fileServerUrl)) {
			throw new WFConfigurationException(null, WFErrorCode.configurationError(),
					ResManager.loadKDString("未配置文件服务器地址!","WfConfigurationUtil_2","bos-wf-engine"));
		}
		return fileServerUrl;
	}

	/**
	 * 异步消息发送模式
	 * 
	 * @return
	 */
	public static boolean isAsyncMsgModel() {
		// Defaults to asynchronous. Only a value whose text equals "false", ignoring case, returns
		// false, so "no" or "0" still count as asynchronous.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(ASYMSGMODEL);
		if (obj != null && "false".equalsIgnoreCase(obj.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the JVM system property, which is null when it is not set.
	 */
	public static String getLockTag() {
		return System.getProperty("mq.debug.queue.tag");
	}

	private static synchronized void lazyLoadConfigs() {
	}

	/**
	 * 服务器下发的工作组参数，如是否允许提交附言，是否启用确认处理人机制。
	 * 
	 * @return
	 */
	public static String getConfigValue(String key) {
		// Reads an app parameter as text. When it is empty, the missing key is logged with
		// resource texts and the empty value is returned unchanged, so callers must handle null or
		// "". A non-String parameter throws ClassCastException.
		String value = (String) safeGetValue(key);
		if (WfUtils.isEmpty(value)) {
			logger.info(ResManager.loadKDString("未找到[","WfConfigurationUtil_3","bos-wf-engine") + key + ResManager.loadKDString("]所对应的值!","WfConfigurationUtil_4","bos-wf-engine"));
			return value;
		}
		return value;
	}

	/**
	 * 是否倒序显示流转记录
	 * 
	 * @return
	 */
	public static boolean getRecordSortDesc() {
		// Pattern shared by the boolean app-parameter getters below. The cast throws
		// NullPointerException for a missing parameter and ClassCastException for a non-Boolean
		// one, and the catch turns both into the default, false here. Lookup failures inside
		// safeGetValue end in the same catch.
		try {
			return (boolean) safeGetValue(ISRECORDSORTDESC);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否退回待办事宜
	 * 
	 * @return
	 */
	public static boolean getReturnToYjzTodo() {
		try {
			return (boolean) safeGetValue(ISRETURNTOYZJTODO);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否支持协作加签弱加签强控制
	 * 
	 * @return
	 */
	public static boolean isSupportStrongControl() {
		try {
			return (boolean) safeGetValue(IFSTRONGCONTROL);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否配置格式显示。
	 * 
	 * @return
	 */
	public static boolean isDisplaySetting() {
		// Same pattern, but the swallowed failure's stack trace is logged, so an unset parameter
		// adds a log entry on every call.
		try {
			return (boolean) safeGetValue(DISPLAYSETTING);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
			return false;
		}
	}

	/**
	 * The String cast accepts null, so an unset parameter returns null; only a thrown failure
	 * returns a single space.
	 */
	public static String getDisplayInfo() {
		try {
			return (String) safeGetValue(DISPLAYINFO);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
			return " ";
		}
	}

	/**
	 * 组织下是否查询下级组织
	 * 
	 * @return
	 */
	public static boolean getQuerySuperWhenOrgManager() {
		try {
			return (boolean) safeGetValue(ISQUERYSUPER);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 列表是否显示审批进度
	 * 
	 * @return
	 */
	public static boolean getShowTabFeedback() {
		// Boolean app parameter; false when missing or not a Boolean.
		try {
			return (boolean) safeGetValue(ISSHOWTABFEEDBACK);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Combines two sources with OR, reading the config center flag first and then the app
	 * parameter. A missing app parameter makes the unboxing throw, which falls back to the config
	 * center flag alone. Example: parameter false and config "true" gives true; parameter unset
	 * and config absent gives false.
	 */
	public static boolean isAllowNextParticipant() {
	    Boolean confVal = getBooleanConfigCenterVal(ALLOWNEXTPARTICIPANT);
	    try {
	    	Boolean value = (Boolean)safeGetValue(ALLOWNEXTPARTICIPANT);
	    	return value || confVal;
	    } catch (Exception e) {
	        return confVal;
	    }
    }
	
	/**
	 * 是否指定任务相关人
	 */
	public static boolean isAuthTaskRelatePersion() {
		// Defaults to true. Only a non-blank parameter replaces the default, by a cast to boolean.
		// Failures, including a non-Boolean value, are logged with the method name and keep true.
		boolean isAuth = Boolean.TRUE;
		try {
			Object authTaskRelatePerson = safeGetValue("authtaskrelateperson");
			if (StringUtils.isNotBlank(authTaskRelatePerson)) {
				isAuth = (boolean) authTaskRelatePerson;
            }
        } catch (Exception e) {
            logger.info(String.format("WfConfigurationUtils-%s-%s", "isAuthTaskRelatePersion", e.getMessage()));
        }
        return isAuth;
    }

	/**
	 * Exact, case-sensitive comparison with the String "true". "TRUE", "yes", a stored Boolean
	 * object or a missing row all read as false, and this method itself never throws because
	 * getConfigCenterVal catches its own failures.
	 */
	private static boolean getBooleanConfigCenterVal(String key) {
		Object val = getConfigCenterVal(key);
		return val != null ? "true".equals(val) : false;
	}

	/**
	 * Has no catch. A missing parameter throws NullPointerException on unboxing and a non-Boolean
	 * one throws ClassCastException, so callers must be sure the key exists.
	 */
	public static boolean getBooleanConfigValue(String key) {
		return (boolean) safeGetValue(key);
	}

	public static void refresh() {
		lazyLoadConfigs();
	}

	/**
	 * A null parameter becomes false, but a non-Boolean parameter still throws ClassCastException
	 * to the caller.
	 */
	public static Boolean ignoreNextNode(String key) {
		Boolean value = (Boolean) safeGetValue(key);
		if (value == null) {
			value = Boolean.FALSE;
		}
		return value;
	}

	/**
	 * Binds parameter lookups to the fixed workflow app id that the comment on ISRECORDSORTDESC
	 * refers to.
	 */
	private static Object safeGetValue(String key) {
		return safeGetValue(key, "a479ec06000000ac");
	}

	/**
	 * Builds an app parameter request for the given app and the current user's main organization,
	 * then reads the key from the parameter cache. The request user id must parse as a long, or
	 * NumberFormatException reaches the caller, where the boolean getters catch it.
	 */
	private static Object safeGetValue(String key, String appId) {
		AppParam param = new AppParam();
		param.setAppId(appId);
		String userId = RequestContext.get().getUserId();
		Long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId));
		// Users without a main organization read the root organization's parameters.
		if (WfUtils.isEmpty(mainOrgId)) {
			param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		} else {
			param.setOrgId(mainOrgId);
		}

		param.setViewType("01");
		return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
	}
	
	/**
	 * 从返回配置信息获取值
	 * @param type 渠道标识
	 * @param configName 字段名
	 * @return
	 */
	public static String getMobileAppConfig(String type, String configName, String pubaccNumber, String entityNumber) {
		// Reads from the message service's cached configuration, scoped by channel type, field
		// name, public account number and entity number. Nothing here supplies a default.
		MessageService service = MessageServiceUtil.getMessageService();
		return service.getCacheConfigValue(type, configName, pubaccNumber, entityNumber);
	}
	
	public static void refreshMsgConfig() {
		// Asks the default process engine's configuration to reload its account configuration.
		ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().refreshAccountConfig();
	}



	/**
	 * 获取配置中心值
	 * @param key
	 * @return
	 */
	public static Object getConfigCenterVal(String key){
		// Reads one wf_confcenter row from the cache by exact key, selecting only the value
		// column. Any exception is logged and returns null, so null means either no row or a
		// failed lookup. Callers treat both alike as "use the default".
		try {
			QFilter qs = new QFilter(KEYWORD, "=", key);
			String selectProps = VALUE;
			Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache("wf_confcenter",
					selectProps, new QFilter[] { qs });
			if (ret == null || ret.size() <= 0) {
				return null;
			}

			// When several rows share the key, only the first one the iterator yields is used.
			Iterator<DynamicObject> iter = ret.values().iterator();

			if (!iter.hasNext()) {
				return null;
			}
			DynamicObject t = iter.next();
			if (t == null) {
				return null;
			}
			// Returns the value column as stored, without conversion, so callers cast or compare
			// it themselves.
			return t.get(VALUE);
		} catch (Exception e) {
			logger.info(String.format("there is error on getting configcenter value,msg is [%s]", e.getMessage()));
			return null;
		}
		
	}
	
	/**
	 * 获取若干个配置中心值
	 * @param keys
	 * @return
	 */
	public static Map<String, Object> getConfigCenterVals(String... keys){
		// Batch form of getConfigCenterVal that uses an "in" filter and returns a key-to-value
		// map. Keys without a row are absent from the map rather than mapped to null. For
		// duplicate rows the last one iterated wins. On failure the error is logged and whatever
		// was collected so far is returned; the result is never null.
		Map<String, Object> map = new HashMap<>();
		try {
			QFilter[] filters = new QFilter[] { new QFilter(KEYWORD, "in", keys) };
			Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache("wf_confcenter",
					String.format("%s, %s", VALUE, KEYWORD), filters);
			if (ret == null || ret.isEmpty()) {
				return map;
			}

			Iterator<DynamicObject> iter = ret.values().iterator();
			while (iter.hasNext()) {
				DynamicObject obj = iter.next();
				if (obj != null) {
					map.put(obj.getString(KEYWORD), obj.get(VALUE));
				}
			}
		} catch (Exception e) {
			logger.info(String.format("there is error on getting configcenter value: %s", WfUtils.getExceptionStacktrace(e)));
		}

		return map;
	}

	
	/**
	 * @param entityNumber 单据标识
	 * @return 最大子单据数量,不在配置中或者有错则返回-1，表示不控制最大数量
	 */
	public static int getMaxEntryCount(String entityNumber) {
		// Every failure path returns -1, meaning no limit. Example: stored {"bill_a":"20"} gives
		// 20 for bill_a and -1 for bill_b. {"bill_a":"x"} throws NumberFormatException inside the
		// try and also gives -1.
		Object obj = getConfigCenterVal(MAXENTRYCOUNT);
		if (obj != null) {
			try {
				JSONObject valJson = JSONObject.parseObject(obj.toString());
				if (valJson == null) {

					return -1;
				}
				Object me = valJson.getString(entityNumber);
				if (me == null) {
					return -1;
				}
				return Integer.parseInt(me.toString());
			} catch (Exception e) {
				logger.info(String.format("there is error on convert entry count value,msg is[%s]", e.getMessage()));
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * 是否打开流转记录侧边栏
	 * @return
	 */
	public static boolean isShowRecordSidebar() {
		// Boolean app parameter; false when missing or of another type.
		try {
			return (boolean) safeGetValue(SHOWRECORDSIDEBAR);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否开启单据货币格式化
	 * @return
	 */
	public static boolean isCurrencyFormat() {
		try {
			return (boolean) safeGetValue(CURRENCYFORMAT);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否开启引擎忽略不通过情况
	 * @return
	 */
	public static boolean isIgnoreNoThroughNode() {
		try {
			return (boolean) safeGetValue(IGNORENOTHROUGHNODE);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否开启取消分支网关的默认决策
	 * @return
	 */
	public static boolean isCancelDefaultDecision() {
		try {
			return (boolean) safeGetValue(CANCELDEFAULTDECISION);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 配置中心 - 是否允许申请自动化测试
	 * @return
	 */
	public static boolean canUseAutoTesting() {
		// Config center flag, on only for the exact text "true".
		return getBooleanConfigCenterVal(KEY_AUTOTEST_ENABLE);
	}

    public static boolean canViewChartWithoutSubmit() {
        try {
            return (boolean) safeGetValue(VIEWCHARTWITHOUTSUBMIT);
        } catch (Exception e) {
            return false;
        }
    }
	
	/**
	 * 判断是否为独立部署版本
	 */
	public static boolean isDeployIdependent() {
		// Global flag with the same exact String "true" test as canRunWorkflow.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(ENGINEDEPLOYIDEPENDENT);
		if (obj != null && "true".equals(obj)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each message switch below is false when its parameter is missing, not a Boolean, or cannot
	 * be loaded.
	 */
	public static boolean needWithdrawMsg() {
		try {
			return (boolean) safeGetValue(NEEDWITHDRAWMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean needPreAddSignMsg() {
		try {
			return (boolean) safeGetValue(NEEDPREADDSIGNMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean needEndProcMsg() {
		try {
			return (boolean) safeGetValue(NEEDENDPROCMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean needCoordinateReqMsg() {
		try {
			return (boolean) safeGetValue(NEEDCOORDINATEREQMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean needCoordinateReplyMsg() {
		try {
			return (boolean) safeGetValue(NEEDCOORDINATEREPLYMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean needDataSigned() {
		try {
			return (boolean) safeGetValue(NEEDDATASIGNED);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 根据设备类型获取查看单据页面
	 * 
	 * @return 查看页面标识
	 */
	public static String getApprovalViewPageByDeviceType(String deviceType) {
		// Parses the APPROVALVIEWPAGE JSON, shaped like the sample on that constant, and returns
		// the page id stored under deviceType. The result is null when the key has no row, the
		// device type is not listed or the JSON cannot be parsed.
		Object val = getConfigCenterVal(APPROVALVIEWPAGE);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			try {
				JSONObject valJson = JSONObject.parseObject(val.toString());
				return valJson.getString(deviceType);
			} catch (Exception e) {
				logger.error("WfConfigurationUtil.getApprovalViewPageByDeviceType -- JSONObject.parseObject:"
						+ WfUtils.getExceptionStacktrace(e));
				return null;
			}
		}
		return null;
	}

	/**
	 * 根据配置类别和数据键值获取value
	 * @param confCenterKey
	 * @param jsonKey
	 * @return
	 */
	public static String getJsonValueFromConfCenter(String confCenterKey, String jsonKey) {
		// Converts the raw JSON entry with toString, so a stored number 5 comes back as "5" and a
		// JSON boolean as "true".
		Object val = getValueFromConfCenterJSON(confCenterKey, jsonKey);
		return null == val ? null : val.toString();
	}

	/**
	 * Returns the typed JSON value (a String, Boolean, Number or nested object) so callers such as
	 * isShowBillApprovalRecord can cast it. Parse failures are logged at error level and yield
	 * null.
	 */
	public static Object getValueFromConfCenterJSON(String confCenterKey, String jsonKey) {
		Object val = getConfigCenterVal(confCenterKey);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			try {
				JSONObject valJson = JSONObject.parseObject(val.toString());
				return valJson.get(jsonKey);
			} catch (Exception e) {
				logger.error("WfConfigurationUtil.getJsonValueFromConfCenter -- JSONObject.parseObject:"
						+ WfUtils.getExceptionStacktrace(e));
				return null;
			}
		}
		return null;
	}

	/**
	 * 是否以单据/用户所属组织寻址
	 * 
	 * @return true：以单据所属组织寻址
	 */
	public static boolean isProcessAddressByOrg() {
		try {
			return (boolean) safeGetValue(PROCESSADDRESSBYORG);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 对于符合多个条件的发起流程，是否启动找唯一流程
	 * @return
	 */
	public static boolean isFindTheOnlyProcess() {
		try {
			return (boolean) safeGetValue(FINDTHEONLYPROCESS);
		} catch(Exception e) {
			return false;
		}
	}

	public static boolean isMustStartupCondition() {
		try {
			return (boolean)safeGetValue(MUSTSTARTUPCONDITION);
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * 根据key获取配置
	 * @param key
	 * @return
	 */
	public static String getValueForStopSubmitWhenNextPersonEmpty(String key) {
		// Returns the entry for key in the STOPPROCESSWHENNEXTPERSONEMPTY JSON as text. The result
		// is null when no row exists, the entry is missing or the JSON cannot be parsed.
		Object val = getConfigCenterVal(STOPPROCESSWHENNEXTPERSONEMPTY);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			try {
				JSONObject valJson = JSONObject.parseObject(val.toString());
				return valJson.getString(key);
			} catch (Exception e) {
				logger.error("WfConfigurationUtil.getApprovalViewPageByDeviceType -- JSONObject.parseObject:"
						+ WfUtils.getExceptionStacktrace(e));
				return null;
			}
		}
		return null;
	}

	/**
	 * 判断当前表单标识是否不允许下一节点处理人为空时提交/保存
	 * @param formId
	 * @return 是：当前表单标识不允许下一节点处理人为空时提交/保存；否：当前表单标识允许下一节点处理人为空时提交/保存，或未指定生效
	 */
	public static boolean isStopSubmitWhenNextPersonEmpty(String formId) {
		// True when the configured text equals "all" or contains formId as a substring. Example:
		// with "bill_a,bill_b", form id bill_b gives true and bill_c gives false. Because this is
		// a substring test, form id bill also gives true. An empty formId gives false without any
		// lookup.
		if (WfUtils.isNotEmpty(formId)) {
			String formIdForStopProcess = getValueForStopSubmitWhenNextPersonEmpty(STOPPROCESSWHENNEXTPERSONEMPTY_KEY_ENTITYNUMBER);
			if (null != formIdForStopProcess && WfUtils.isNotEmpty(formIdForStopProcess) && (STOPPROCESSWHENNEXTPERSONEMPTY_VALUE_ENTITYNUMBER_ALL.equals(formIdForStopProcess) || formIdForStopProcess.contains(formId))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否启用微服务调用
	 * @return
	 */
	public static boolean isEnableMicroservice() {
		// Defaults to true when no row exists or the lookup failed. A present row enables it only
		// when its value is exactly the String "true".
		boolean microservice = true;
		Object value = getConfigCenterVal(KEY_MICROSERVICE_EXECUTE);
		if (value != null) {
			return "true".equals(value);
		}
		return microservice;
	}
	
	
	/**
     * 是否按部门负责人找人
     *
     * @return
	 * false:直接上级（上级部门）。true:直接上级不存在的情况下按部门负责人找人
     */
	public static boolean isDeptPrincipalPrefer() {
		try {
			return (boolean) safeGetValue(DEPTPRINCIPALPREFER);
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * 找当前节点的直接上级节点找不到人的时候是否根据该部门的负责人再找一次
	 * 
	 * @return true：根据该部门的负责人再找一次
	 */
	public static boolean isUsePrincipalWhenSuperiorEmpty() {
		try {
			return (boolean) safeGetValue(USEPRINCIPALWHENSUPERIOREMPTY);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否根据组织做流程数据过滤
	 * 
	 * @return
	 */
	public static boolean isFilterDataByOrg() {
		try {
			return (boolean) safeGetValue(FILTERDATABYORG);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否显示交互信息
	 * @return
	 */
	public static boolean isShowInteractionMessage() {
		try {
			return (boolean) safeGetValue(SHOWINTERACTIONMSG);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否编号带名称
	 * @return
	 */
	public static boolean isBillNoWithName() {
		try {
			return (boolean) safeGetValue(BILLNOWITHNAME);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否开启net图多分支相互包含检测
	 * @return
	 */
	public static boolean isNetMutuallyExclusiveOpened() {
		// Opposite default to isEnableMicroservice: off when no row exists, and on only for the
		// exact String "true".
		boolean isOpened = false;
		Object value = getConfigCenterVal(NET_MUTUALLY_EXCLUSIVE);
		if (value != null) {
			return "true".equals(value);
		}
		
		return isOpened;
	}
	
	/**
	 * Raw text that is null when absent; a non-String stored value throws ClassCastException.
	 */
	public static String getErrorCodeStrategy() {
		return (String)getConfigCenterVal(ERRORCODESTRATEGY);
	}


	/**
	 * 流程预计算启动开关
	 * @return
	 */
	public static boolean enablePreComputorStorage() {
		// Case-insensitive here, unlike getBooleanConfigCenterVal, because toString is compared.
		// "TRUE" or a stored Boolean true both enable it.
		Object value = getConfigCenterVal(ENABLEPRECOMPUTORSTORAGE);
		return value != null && "true".equalsIgnoreCase(value.toString()) ? true : false;
	}

	/**
	 * On by default when no row exists. A present row must equal exactly "true" to stay on, so
	 * "TRUE" turns it off.
	 */
	public static boolean enableAfterAuditPreComputorStorage() {
		Object value = getConfigCenterVal(ENABLEAFTERAUDITPRECOMPUTORSTORAGE);
		if (value != null) {
			return "true".equals(value);
		}
		return Boolean.TRUE;
	}

	public static boolean isNotDelayTriggerOperation() {
		// Only the existence of a row matters. Any stored value, even "false", makes this return
		// false, while a missing row or a failed lookup returns true.
		return getConfigCenterVal(OPERATIONDELAYTRIGGER) == null;
	}

	public static String getBillRelationGraphStackType() {
		// Reads the "stacktype" parameter under a different app id than the other parameter
		// getters. There is no catch, so a non-String value or an unparsable user id throws.
		return (String) safeGetValue("stacktype", "194JD185SVFC");
	}

	public static String getApprovalFormKey(String entityNumber) {
		// Returns the form key configured for entityNumber in the APPROVALFORMKEY JSON, or null
		// when it is not configured or the JSON cannot be parsed.
		Object val = getConfigCenterVal(APPROVALFORMKEY);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			try {
				JSONObject valJson = JSONObject.parseObject(val.toString());
				return valJson.getString(entityNumber);
			} catch (Exception e) {
				logger.error("WfConfigurationUtil.getApprovalFormKey -- JSONObject.parseObject:"
						+ WfUtils.getExceptionStacktrace(e));
				return null;
			}
		}
		return null;
	}

	/**
	 * On by default when nothing is stored. A stored value goes through Boolean.parseBoolean, so
	 * any text other than "true" in any case disables it.
	 */
	public static boolean isEnableUserNameRepeatFormat() {
		Object val = getConfigCenterVal(ENABLEUSERNAMEREPEATFORMAT);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}
		return true;
	}

	/**
	 * OR of the config center flag and the app parameter, as in isAllowNextParticipant. A missing
	 * parameter leaves the config center flag alone deciding.
	 */
	public static boolean showTrdApprovalRecord() {
		Boolean confVal = getBooleanConfigCenterVal(SHOWTRDAPPROVALRECORD);
		try {
			Boolean value = (Boolean) safeGetValue(SHOWTRDAPPROVALRECORD);
			return value || confVal;
		} catch (Exception e) {
			return confVal;
		}
	}

	/**
	 * Same OR combination for the print setting.
	 */
	public static boolean printTrdApprovalRecord() {
		Boolean confVal = getBooleanConfigCenterVal(PRINTTRDAPPROVALRECORD);
		try {
			Boolean value = (Boolean) safeGetValue(PRINTTRDAPPROVALRECORD);
			return value || confVal;
		} catch (Exception e) {
			return confVal;
		}
	}

	/**
	 * Off by default; stored text is read with Boolean.parseBoolean.
	 */
	public static boolean isStartBizFlow() {
		Object val = getConfigCenterVal(STARTBIZFLOW);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}
		return false;
	}

	public static String getKeepFieldsInVariable() {
		// The preset variable names are always kept and always placed after any configured ones.
		// Example: configured "f1,f2" yields "f1,f2,appnumber,..." and no configured value yields
		// the preset list alone. A non-String stored value fails the cast and also yields the
		// preset list.
		String presetFields = "appnumber,bootNodeId,bootNodePrevNodeIds,pageParameter,businessModel,passPercentage,passFraction,showThroughRules,throughRulesType,rulesContent";
		try {
			String fields = (String) getConfigCenterVal(HIVARINSTKEEPFIELDS);
			return WfUtils.isEmpty(fields) ? presetFields : fields + "," + presetFields;
		} catch (Exception e) {
			logger.info(String.format("getKeepFieldsInVariable error %s", WfUtils.getExceptionStacktrace(e)));
			return presetFields;
		}
	}

	/**
	 * 是否防环路控制自动执行
	 * @param processKey
	 * @param nodeId
	 * @return
	 */
	public static boolean needControlCirthPathNum(String processKey, String nodeId) {
		// The JSON maps process keys and node ids to booleans, and control applies when either the
		// processKey entry or the nodeId entry is true. Example: {"proc_a":true} with processKey
		// proc_a gives true for any node. A missing row, unparsable JSON or no matching entry
		// gives false.
		Object val = getConfigCenterVal(CONTROLCIRTHPATHNUM);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			try {
				JSONObject valJson = JSONObject.parseObject(val.toString());
				if (valJson == null) {
					return false;
				}
				return valJson.getBooleanValue(processKey) || valJson.getBooleanValue(nodeId);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * 敏感字段可选择的字段个数
	 * @return
	 */
	public static Integer getSensitiveFieldsCount() {
		// Null means not configured. A non-numeric stored value throws NumberFormatException to
		// the caller instead of falling back.
		Object val = getConfigCenterVal(SENSITIVEFIELDCOUNT);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Integer.valueOf(val.toString());
		}
		return null;
	}

	/**
	 * 敏感字段可配置的分录行数
	 * @return
	 */
	public static Integer getSensitiveFieldsEntrythreshold() {
		// Same parsing as getSensitiveFieldsCount: null when unset, and an exception for
		// non-numeric text.
		Object val = getConfigCenterVal(SENSITIVEFIELDSENTRYTHRESHOLD);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Integer.valueOf(val.toString());
		}
		return null;
	}

	/**
	 *查看用详情以及导出excel报表的选项
	 * @return
	 */
	public static boolean isShowSensitiveChange() {
		try {
			return (boolean) safeGetValue(SHOWSENSITIVECHANGE);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 *是否启用敏感字段功能
	 * @return
	 */
	public static boolean sensitiveChangeSwitch() {
		try {
			return (boolean) safeGetValue(SENSITIVECHANGECWITCH);
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 *敏感字段变更权限范围操作类型
	 * @return submit,tempsave,bizsubmit,bizsave,close,startflow"
	 */
	public static String sensitivePermiOperateList() {
		// Returns the configured text unchanged and defaults to "submit" when nothing is stored.
		Object val = getConfigCenterVal(SENSITIVEPERMIOPERATELIST);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return val.toString();
		}
		return "submit";
	}


	/**
	 * 是否自动执行走管理员
	 * @return
	 */
	public static boolean checkByAdmin() {
		try {
			return (boolean) safeGetValue(ISCHECKBYADMIN);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否允许重复人
	 * @return
	 */
	public static boolean checkRepeaterControl() {
		// Off by default; stored text is read with Boolean.parseBoolean.
		Object val = getConfigCenterVal(REPEATERCONTROL);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}
		return false;
	}

	/**
	 * 记录到流程弱化表时是否开启流程维度的弱化
	 * @return
	 */
	public static boolean closeDimensionRecord() {
		// OR of the config center flag and the app parameter; a missing parameter leaves only the
		// config center flag.
		Boolean confVal = getBooleanConfigCenterVal(CLOSEDIMENSIONRECORD);
		try {
			Boolean value = (Boolean) safeGetValue(CLOSEDIMENSIONRECORD);
			return value || confVal;
		} catch (Exception e) {
			return confVal;
		}
	}
	
	/**
	 * 驳回审批选人时，是否检查下一节点
	 * @return
	 */
	public static boolean getChoosePerson() {
		// Defaults to true when the parameter is missing or not a Boolean, unlike the other
		// boolean parameter getters.
		try {
			return (boolean) safeGetValue(CHOOSEPERSON);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * 配置可影响中止流程的顶点、环弧信息，在中止流程时按配置处理，兼顾兼容逻辑
	 * @return
	 */
	public static Map<String,String> getSuspendConfigInfo() {
		// Converts the SUSPEND JSON into string pairs, turning each value into text with
		// String.valueOf, so 1 and "1" both become "1". Unparsable JSON is logged and the map is
		// returned empty. The String cast sits outside the try, so a non-String stored value
		// throws.
		Map<String,String> mapping = new HashMap<>(16);
		//配置内容如：{"task":"1","start":"1","L5J690LGYWRM":"1","M74650D2L0RK":"1","parallelgateway":"1","exclusivegataway":"1","L8MD3V0GIR3H":"1","sequenceflow|parallelgateway":"1"}
		//key对应的是config_id字段，value对应config_desc中的value
		String config = (String) getConfigCenterVal(SUSPEND);
		if (WfUtils.isNotEmpty(config)) {
			try {
				//目前是JSON
				JSONObject ret = JSON.parseObject(config);
				for (Map.Entry<String,Object> entry : ret.entrySet()) {
					mapping.put(entry.getKey(),String.valueOf(entry.getValue()));
				}
			} catch(Exception e) {
				logger.info(WfUtils.getExceptionStacktrace(e));
			}
		}
		return mapping;
	}

	/**
	 * 获取历史待办单表查询配置
	 * @return
	 */
	public static Boolean isHiTaskSingleTableQuery() {
		// True only when the stored text is exactly "true"; a missing row gives false.
		try {
			return getBooleanConfigCenterVal(SINGLETABLEQUERY);
		} catch (Exception e) {
			return Boolean.TRUE;
		}
	}

	public static Boolean isUpdateHiTaskToHiCommentComplete() {
		try {
			return getBooleanConfigCenterVal(REPAIREHICOMMENTCOMPLETE);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * 是否开启归档
	 * @return
	 */
	public static boolean isEnableArchive() {
		// A missing parameter, a wrong type or a load failure is logged at error level and reads
		// as false.
		try {
			return (boolean) safeGetValue(WFARCHIVESERVICE);
		} catch (Exception e) {
			logger.error(String.format("get wfarchiveservice system params is error: %s",WfUtils.getExceptionStacktrace(e)));
			return false;
		}
	}

	/**
	 * 是否开启全部实体添加工作流任务字段
	 * @return
	 */
	public static Boolean isAllowExtendTaskFields(){
		try {
			return getBooleanConfigCenterVal(ALLWOEXTENDTASKBUSINESSFIELD);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}
	public static Boolean isEnableHitaskBusinessFieldShow(){
		try {
			return getBooleanConfigCenterVal(ENABLEHITASKINSTBUSINESSFIELD);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}
	// 需要更新业务字段的单据标识nubmers
	public static String getNeedUpdateExtFieldEntitynumbers(){
		// Raw text, null when no row exists; the value is not split or checked here.
		try {
			return (String)getConfigCenterVal(NEEDUPDATEEXTFIELDENTITYNUMBERS);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Config center flag for the channel URL conversion; exact "true" only.
	 */
	public static Boolean isOpenUrl() {
		try {
			return getBooleanConfigCenterVal(OPENCHANNELEXTRALURLBYOPENURL);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Picks the "pc" or the "mob" entry of the JSON. Example: {"pc":true,"mob":false} gives true
	 * when pcShow is true. A missing entry gives false, but a textual "true" fails the boolean
	 * cast with ClassCastException to the caller.
	 */
	public static boolean isShowBillApprovalRecord(boolean pcShow) {
		String jsonKey = pcShow ? "pc" : "mob";
		Object value = getValueFromConfCenterJSON(SHOWBILLAPPROVALRECORD, jsonKey);
		return null == value ? false : (boolean)value;
	}

	public static boolean isShowUrlInWFSmsMessgae() {
		// Defaults to true. Each successful read logs the result with the current user id, and a
		// failure is logged at error level and keeps true.
		boolean showUrl = true;
		try {
			showUrl = (boolean) safeGetValue(SHOWURLINWFSMSMSG);
			logger.info(String.format("isShowUrlInWFSmsMessgae, result[%s], userId[%s]",
				showUrl, RequestContext.get().getUserId()));
		} catch (Exception e) {
			logger.error(String.format("get isShowUrlInWFSmsMessgae system params is error: %s",
				WfUtils.getExceptionStacktrace(e)));
		}
		return showUrl;
	}

	/**
	 * Raw text, null when no row exists.
	 */
	public static String getVarsBlackList(){
		try {
			return (String)getConfigCenterVal(VARBLACKLIST);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 是否使用工作日历
	 * @return
	 */
	public static boolean getIsOpenWorkCalendar() {
		// Boolean app parameter; false when missing or not a Boolean.
		try {
			return (boolean) safeGetValue(ISOPENWORKCALENDAR);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when the stored text is exactly "true".
	 */
	public static Boolean isAutoRepairSysErrorProcessInstances() {
		try {
			return getBooleanConfigCenterVal(ISAUTOREPAIRSYSERRORPROCESSINSTANCES);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * true 为立即删除数据
	 * @return
	 */
	public static boolean removeTimingLogImmediately(){
		// True only for the exact text "true"; any other or missing value keeps timing logs.
		try {
			return getBooleanConfigCenterVal(REMOVINGTIMEJOBLOG);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * 是否禁用v2的接口权限控制
	 * @return
	 */
	public static boolean disableCheckV2Api(){
		// True only for the exact text "true", so the check stays enabled unless explicitly set.
		try {
			return getBooleanConfigCenterVal(DISABLEAPIPERM);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}
}
