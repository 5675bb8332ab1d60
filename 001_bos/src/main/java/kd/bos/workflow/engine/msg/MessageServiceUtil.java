/*
 * Builds the links, captions, message contexts and to-do models that workflow notifications carry,
 * and reads channel settings such as retry counts, wait times and the system domain. Most URL
 * builders resolve an activity id and captions from a task and then feed one shared builder. That
 * builder starts from the domain context URL, appends the share-open endpoint with encoded form
 * ids, business key, source tag and account id, and then adds activity or task parameters.
 * Services are taken from the current command context when one exists, otherwise from the default
 * process engine. Config-center and channel lookups fall back to the caller's defaults when
 * nothing is found.
 */
package kd.bos.workflow.engine.msg;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * the util of message service.
 */
public final class MessageServiceUtil {
    /**
     * Shared logger; every URL builder writes its result at debug level with the
     * BUILDWEBPAGEURLPART prefix.
     */
    private static Log logger = LogFactory.getLog(MessageServiceUtil.class);
    /**
     * Public key constants kept here so callers can share the same map keys for captions and email
     * parts.
     */
    public static final String FLOWASSISTS = "flowassist";
    public static final String PCAPTION = "pCaption";
    public static final String MCAPTION = "mCaption";
    public static final String EMAILTITLE = "emailTitle";
    public static final String EMAILCONTENT = "emailContent";

    /**
     * Prefix for the debug log lines written after each link is built.
     */
    private static final String BUILDWEBPAGEURLPART = "buildWebPageUrl:";

    /**
     * Resource key used by getPCCaptionLocale to load the localized joining word placed between
     * applier and entity name.
     */
    private static final String MESSAGESERVICEUTIL1 = "MessageServiceUtil_1";

    /**
     * Static helpers only, so no instances are made.
     */
    private MessageServiceUtil() {
    }

    /**
     * 构造页面链接地址
     *
     * @param formId
     * @param mobileFormId
     * @param activityId
     * @param businessKey
     * @param isUserTask
     * @param taskId
     * @param taskType
     * @return
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityId,
        String businessKey, Boolean isUserTask, Long taskId, String taskType, String pCaption, String mCaption) {
        // isUserTask is a Boolean that gets unboxed here, so it must not be null. Non-user tasks
        // swap empty or generic approval pages for the default pages, for example an empty formId
        // becomes "wf_approvalpage_bac".
        if (!isUserTask) {
            formId = getRealProcessingPage(formId);
            mobileFormId = getRealProcessingMobilePage(mobileFormId);
        }
        // This runs after the swap above, so a conversion-operation form is always sent to the
        // default approval page, whatever the task type.
        if ("botp_convertop".equals(formId)) {
            formId = "wf_approvalpage_bac";
        }
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        // Adds a slash only when the domain lacks one, so the endpoint path never gets a double or
        // a missing separator.
        if (!clientUrl.trim().endsWith("/")) {
            urlWithEncodedParams.append('/');
        }
        // Form ids, business key and source tag go through the shared encode helper. The account
        // id comes from the current request context and is appended as is.
        urlWithEncodedParams.append("integration/yzjShareOpen.do?").append("formId=").append(
            YunzhijiaCommonUtil.encode(formId)).append("&mb_formId=").append(
            YunzhijiaCommonUtil.encode(mobileFormId)).append("&pkId=").append(
            YunzhijiaCommonUtil.encode(businessKey)).append("&src=").append(
            YunzhijiaCommonUtil.encode("wf")).append("&accountId=").append(RequestContext.get().getAccountId());
        // When there is an activity id, only it is sent. Otherwise the taskId and type parameters
        // are added, each only if it is non-null.
        if (activityId != null && WfUtils.isNotEmpty(activityId)) {
            urlWithEncodedParams.append("&activityId=").append(YunzhijiaCommonUtil.encode(activityId.toString()));
        } else {
            if (taskId != null) {
                urlWithEncodedParams.append("&taskId=").append(YunzhijiaCommonUtil.encode(taskId.toString()));
            }
            if (taskType != null) {
                urlWithEncodedParams.append("&type=").append(YunzhijiaCommonUtil.encode(taskType));
            }
        }
        // tId is added whenever the task id is non-empty, even when an activityId was already
        // written, and unlike taskId it is not encoded.
        if (WfUtils.isNotEmpty(taskId)) {
            urlWithEncodedParams.append("&tId=").append(taskId);
        }

        String url = urlWithEncodedParams.toString();
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * 构造页面链接地址
     *
     * @param formId
     * @param mobileFormId
     * @param businessKey
     * @param isUserTask
     * @return
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, String businessKey, Boolean isUserTask,
        String pCaption, String mCaption, Long processInstanceId) {
        // Builds the base link (endpoint, forms, key, account) and then adds the process instance
        // id, which is appended raw, so a null id yields the text "null".
        StringBuilder urlWithEncodedParams =
            getBaseWebPageUrl(formId, mobileFormId, businessKey, isUserTask, pCaption, mCaption);
        urlWithEncodedParams.append("&processInstanceId=").append(processInstanceId);

        String url = urlWithEncodedParams.toString();
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * Builds the same prefix as the nine-argument buildWebPageUrl, with the same non-user-task
     * page swap, but it has no conversion-operation swap. It returns the builder so callers can
     * add more parameters.
     */
    private static StringBuilder getBaseWebPageUrl(String formId, String mobileFormId, String businessKey,
        Boolean isUserTask, String pCaption, String mCaption) {
        if (!isUserTask) {
            formId = getRealProcessingPage(formId);
            mobileFormId = getRealProcessingMobilePage(mobileFormId);
        }

        // 获取URL前缀，通过DomainUrl服务
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        if (!clientUrl.trim().endsWith("/")) {
            urlWithEncodedParams.append('/');
        }
        urlWithEncodedParams.append("integration/yzjShareOpen.do?").append("formId=").append(
            YunzhijiaCommonUtil.encode(formId)).append("&mb_formId=").append(
            YunzhijiaCommonUtil.encode(mobileFormId)).append("&pkId=").append(
            YunzhijiaCommonUtil.encode(businessKey)).append("&src=").append(
            YunzhijiaCommonUtil.encode("wf")).append("&accountId=").append(RequestContext.get().getAccountId());

        return urlWithEncodedParams;
    }

    /**
     * 构造页面链接地址
     *
     * @param formId
     * @param mobileFormId
     * @param activityId
     * @param businessKey
     * @param isUserTask
     * @return
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityId,
        String businessKey, Boolean isUserTask, String pCaption, String mCaption) {
        // Forwards with no task id and no task type, so the link carries activityId only if one is
        // given, and no tId.
        return buildWebPageUrl(formId, mobileFormId, activityId, businessKey, isUserTask, null, null, pCaption,
            mCaption);
    }

    /**
     * 构造页面链接地址
     *
     * @param task
     * @return
     */
    public static String buildWebPageUrlForTaskEntity(TaskEntity task) {
        // A withdraw record for the task takes precedence; only without one is the activity id
        // looked up through the historic activity manager. A command context must be active.
        HistoricActivityInstanceEntity activityEntity =
            Context.getCommandContext().getWithdrawHistActInst(String.valueOf(task.getId()));
        Long activityId = 0L;
        if (activityEntity == null) {
            activityId =
                Context.getCommandContext().getHistoricActivityInstanceEntityManager().findActivityIdByTask(task.getId());
        } else {
            activityId = activityEntity.getId();
        }
        return getWebPageUrl(task, activityId);
    }

    /**
     * 构造页面链接地址 --我的发起
     *
     * @param processInstanceId
     * @return
     */
    public static String buildWebPageUrlForMyInitiation(Long processInstanceId) {
        // Looks up the historic task for the initiator's view. When none is found, url stays null
        // and null is returned.
        String url = null;
        TaskInfo task = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findEntityForMyInitiation(
            processInstanceId);
        if (null != task) {
            String pCatpion = getPCCaption(task);
            String mCatpion = getMBCaption(task);
            // The mobile page here is always the default mobile approval page, whatever the task's
            // own mobile page is.
            url = buildWebPageUrl(task.getProcessingPage(), "wf_approvalpagemobile_bac", task.getBusinessKey(),
                BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCatpion, mCatpion, processInstanceId);
        }
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * 构造页面链接地址 --应用--我的申请
     *
     * @param processInstanceId
     * @return
     */
    public static String buildWebPageUrlForMyApplyed(Long processInstanceId) {
        String url = null;
        // Returns null when no historic process instance exists for the id.
        HistoricProcessInstanceEntity entity = Context.getCommandContext().getHistoricProcessInstanceEntityManager()
            .findById(processInstanceId);
        if (null != entity) {
            // 构建TaskEntity
            TaskEntity taskEntity = new TaskEntityImpl();
            taskEntity.setEntityName(entity.getEntraBillName());
            taskEntity.setStartName(entity.getStartName());
            // With a null task, getViewFormId returns the configured view page or the default view
            // page, never a task-derived one.
            String formIdForPc = getViewFormId(null, true);
            String formIdForMob = getViewFormId(null, false);
            String businessKey = entity.getBusinessKey();
            String pCatpion = getPCCaption(taskEntity);// 单据标题
            String mCatpion = getMBCaption(taskEntity);// 移动单据标题
            // isUserTask is false, so the view form ids still pass through the default-page swap.
            // The type=dynApply marker is appended after the process instance id.
            url = buildWebPageUrl(formIdForPc, formIdForMob, businessKey, false, pCatpion, mCatpion, processInstanceId)
                + "&type=dynApply";
        }
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * 构造页面链接地址(设置参数)
     *
     * @param task
     * @return
     */
    public static String buildDealToDoUrlForTaskEntity(TaskEntity task, Long actId) {
        // Activity id order: withdraw record first, then the caller's actId if non-empty, then a
        // direct query on the wf_hiactinst table by task id. If all three fail, it stays 0.
        HistoricActivityInstanceEntity activityEntity =
            Context.getCommandContext().getWithdrawHistActInst(String.valueOf(task.getId()));
        Long activityId = 0L;
        if (activityEntity != null) {
            activityId = activityEntity.getId();
        } else if (WfUtils.isNotEmpty(actId)) {
            activityId = actId;
        } else {
            QFilter[] filters = new QFilter[] {new QFilter("taskId", "=", task.getId())};
            // queryOne yields a single row; if none matches, activityId keeps its default of 0.
            DynamicObject entity = QueryServiceHelper.queryOne("wf_hiactinst", "id", filters);
            if (entity != null) {
                activityId = entity.getLong("id");
            }
        }
        return getWebPageUrl(task, activityId);
    }

    /**
     * 构造页面链接地址
     *
     * @param task
     * @param activityId
     * @return
     */
    private static String getWebPageUrl(TaskEntity task, Long activityId) {
        // Shared tail of the task-entity builders: it makes captions, then calls the nine-argument
        // builder with the task id and no task type.
        String pCatpion = getPCCaption(task);
        String mCatpion = getMBCaption(task);
        String url = MessageServiceUtil.buildWebPageUrl(task.getProcessingPage(), task.getProcessingMobilePage(),
            activityId, task.getBusinessKey(), BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), task.getId(),
            null, pCatpion, mCatpion);
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * 构造移动端的标题
     *
     * @param task
     * @return
     */
    public static String getMBCaption(TaskInfo task) {
        // The mobile caption is just the entity name in the current locale, or "" when the task
        // has none.
        return task.getEntityName() == null ? "" : task.getEntityName().getLocaleValue();
    }

    public static ILocaleString getMBCaptionLocale(TaskInfo task) {
        // The same as getMBCaption but it keeps all languages, giving an empty multi-language
        // value instead of null.
        return task.getEntityName() == null ? WfUtils.getMultiLangValue("") : task.getEntityName();
    }

    /**
     * 构造移动端的标题
     */

    public static String getMBCaption(String entityName){
        return entityName;
    }

    /**
     * 构造PC端的标题
     *
     * @param task
     * @return
     */
    public static String getPCCaption(TaskInfo task) {
        // The entity name part becomes "" when the task's name is empty.
        ILocaleString entityNameLocal = task.getEntityName();
        String entityName = WfUtils.isNotEmptyString(entityNameLocal) ? entityNameLocal.getLocaleValue() : "";
        // The task's start name must be non-null, since its locale value is read directly.
        String bizApplier = task.getStartName().getLocaleValue();
        // The applier is put into the loaded "%s的" pattern and the entity name is added after it.
        // For example, applier X and entity Y give "X的Y" with the default resource, while an empty
        // applier gives just "Y".
        return (WfUtils.isNotEmptyString(bizApplier) ? String.format(
            ResManager.loadKDString("%s的", "MessageServiceUtil_4", "bos-wf-engine", new Object[] {}), bizApplier)
            : "") + entityName;
    }

    public static ILocaleString getPCCaptionLocale(TaskInfo task) {
        ILocaleString entityNameLocal = task.getEntityName();
        // An empty entity name becomes an empty multi-language value, so the per-language reads
        // below do not hit null.
        ILocaleString entityName =
            WfUtils.isNotEmptyString(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");
        ILocaleString bizApplier = task.getStartName();
        // The joining word is loaded once as a multi-language string and then read for each
        // language below.
        ILocaleString de = WfUtils.getPromptWordLocaleString("的", MESSAGESERVICEUTIL1, "bos-wf-engine");
        // Each language is built on its own: applier plus joining word, left out when the applier
        // is empty in that language, followed by the entity name. A name filled only in zh_CN
        // therefore gives an entity-name-only caption in the other languages.
        String zhValue = String.format("%s%s",
            WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_CN()) ? bizApplier.getLocaleValue_zh_CN()
                + de.getLocaleValue_zh_CN() : "",
            entityName.getLocaleValue_zh_CN());
        String twValue = String.format("%s%s",
            WfUtils.isNotEmpty(bizApplier.getLocaleValue_zh_TW()) ? bizApplier.getLocaleValue_zh_TW()
                + de.getLocaleValue_zh_TW() : "",
            entityName.getLocaleValue_zh_TW());
        String enValue = String.format("%s%s",
            WfUtils.isNotEmpty(bizApplier.getLocaleValue_en()) ? bizApplier.getLocaleValue_en() + de.getLocaleValue_en()
                : "",
            entityName.getLocaleValue_en());

        // Puts the three strings back into one multi-language value in zh_CN, zh_TW, en order.
        return WfUtils.getMultiLangValue(zhValue, twValue, enValue);
    }

    /**
     * 构造PC端的标题
     */
    public static String getPCCaption(String startName, String entityName) {

        // Unlike getPCCaption(TaskInfo) there is no emptiness check, so an empty start name still
        // leads with the joining text, and null arguments show up as "null".
        return String.format(
            ResManager.loadKDString("%s的", "MessageServiceUtil_4", "bos-wf-engine", new Object[] {}), startName)
            + entityName;
    }

    /**
     * 构造页面链接地址（关于任务的）
     *
     * @param formId
     * @param mobileFormId
     * @param taskId
     * @param taskType
     * @return
     */
    public static String buildWebPageForTaskUrl(String formId, String mobileFormId, Long taskId, String taskType,
        String businessKey, Boolean isUserTask, String pCaption, String mCaption) {
        // Passes a null activity id, so the shared builder takes its else branch and writes taskId
        // and type.
        return buildWebPageUrl(formId, mobileFormId, null, businessKey, isUserTask, taskId, taskType, pCaption,
            mCaption);
    }

    /**
     * 构造页面链接地址（关于任务的）
     *
     * @param task
     * @return
     */
    public static String buildWebPageForTaskEntity(TaskEntity task, String taskType) {
        // Uses the task's own processing pages. Unlike the circulation builder, it does not use
        // view pages.
        return buildWebPage(task, task.getProcessingPage(), task.getProcessingMobilePage(), taskType);
    }

    /**
     * 构造页面链接地址(关于任务和抄送)
     *
     * @param task
     * @return
     */
    public static String buildWebPageForTaskEntityAndCirculation(TaskEntity task, String taskType) {
        // Delegates to the one-argument overload.
        return buildWebPageForTaskEntityAndCirculation(task);
    }

    /**
     * 构造页面链接地址(关于抄送)
     *
     * @param task
     * @return
     */
    public static String buildWebPageForTaskEntityAndCirculation(TaskEntity task) {
        // View form ids come from configuration, task-specific _view pages or defaults; see
        // getViewFormId.
        String formIdForPc = getViewFormId(task, true);
        String formIdForMob = getViewFormId(task, false);
        // The captions are serialized as JSON of the multi-language values, not as plain strings
        // as in the other builders.
        String pCaption = SerializationUtils.toJsonString(getPCCaptionLocale(task));
        String mCaption = SerializationUtils.toJsonString(getMBCaptionLocale(task));
        Long activityId = null;
        boolean isUserTask = false;
        String businessKey = null;
        if (null != task) {
            // isUserTask is true only when the runtime class is exactly UserTask; subclasses do
            // not match.
            isUserTask = UserTask.class.equals(task.getClass());// 是否为用户任务
            businessKey = task.getBusinessKey();
            // Activity id stays null if there is no activity record, and the shared builder then
            // adds neither activityId nor taskId.
            HistoricActivityInstanceEntity activityEntity = Context.getCommandContext()
                .getHistoricActivityInstanceEntityManager().findActivityByTaskId(task.getId());
            if (null != activityEntity) {
                activityId = activityEntity.getId();
            }
        }
        return MessageServiceUtil.buildWebPageUrl(formIdForPc, formIdForMob, activityId, businessKey, isUserTask,
            pCaption, mCaption);
    }

    private static String buildWebPage(TaskEntity task, String processingPage, String processingMobilePage,
        String taskType) {
        // Computes plain-string captions and hands the task's id, business key and category to
        // buildWebPageForTaskUrl.
        String pCatpion = getPCCaption(task);
        String mCatpion = getMBCaption(task);
        return MessageServiceUtil.buildWebPageForTaskUrl(processingPage, processingMobilePage,
            task.getId(), taskType, task.getBusinessKey(),
            BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCatpion, mCatpion);
    }

    /**
     * buildMessageContext
     *
     * @param execution
     * @return
     */
    public static MessageContext buildMessageContext(AgentExecution execution) {
        // A null execution gives an empty context instead of an exception. The element id is set
        // only when there is a current flow element.
        MessageContext ctx = new MessageContext();
        if (null != execution) {
            ctx.setBusinessKey(execution.getBusinessKey());
            if (execution.getCurrentFlowElement() != null) {
                ctx.setElementId(execution.getCurrentFlowElement().getId());
            }
            ctx.setEntityNumber(execution.getEntityNumber());
            ctx.setProcessDefinitionId(execution.getProcessDefinitionId());
            ctx.setExecutionId(execution.getId());
            ctx.setProcessInstanceId(execution.getProcessInstanceId());
            ctx.setTaskId(execution.getCurrentTaskId());
        }
        return ctx;
    }

    /**
     * buildMessageContext
     *
     * @param task
     * @return
     */
    public static MessageContext buildMessageContext(TaskInfo task) {
        // Unlike the execution variant, this also fills create date, starter and entity name. It
        // needs a non-null entity name, because its locale value is read directly.
        MessageContext ctx = new MessageContext();
        if (task != null) {
            ctx.setBusinessKey(task.getBusinessKey());
            ctx.setElementId(task.getTaskDefinitionKey());
            ctx.setEntityNumber(task.getEntityNumber());
            ctx.setProcessDefinitionId(task.getProcessDefinitionId());
            ctx.setProcessInstanceId(task.getProcessInstanceId());
            ctx.setExecutionId(task.getExecutionId());
            ctx.setTaskId(task.getId());
            ctx.setCreateDate(task.getCreateDate());
            ctx.setStartUserId(task.getStarterId());
            ctx.setEntityName(task.getEntityName().getLocaleValue());
        }
        return ctx;

    }

    /**
     * buildMessageContext
     *
     * @param taskId
     * @return
     */
    public static MessageContext buildMessageContext(Long taskId) {
        MessageContext ctx = new MessageContext();
        // Runtime tasks are looked up first; when the task has already ended, the same fields come
        // from the historic task instead.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (task != null) {
            ctx.setBusinessKey(task.getBusinessKey());
            ctx.setElementId(task.getTaskDefinitionKey());
            ctx.setEntityNumber(task.getEntityNumber());
            ctx.setProcessDefinitionId(task.getProcessDefinitionId());
            ctx.setProcessInstanceId(task.getProcessInstanceId());
            ctx.setExecutionId(task.getExecutionId());
            ctx.setTaskId(task.getId());
            ctx.setCreateDate(task.getCreateDate());
            ctx.setStartUserId(task.getStarterId());
            ctx.setEntityName(task.getEntityName().getLocaleValue());
        } else {
            HistoricTaskInstanceEntity hisTask =
                Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
            if (hisTask != null) {
                // The historic branch sets the caller's taskId, so the id is kept even though the
                // runtime lookup failed.
                ctx.setTaskId(taskId);
                ctx.setProcessInstanceId(hisTask.getProcessInstanceId());
                ctx.setProcessDefinitionId(hisTask.getProcessDefinitionId());
                ctx.setElementId(hisTask.getTaskDefinitionKey());
                ctx.setBusinessKey(hisTask.getBusinessKey());
                ctx.setEntityNumber(hisTask.getEntityNumber());
                ctx.setExecutionId(hisTask.getExecutionId());
                ctx.setCreateDate(hisTask.getCreateDate());
                ctx.setStartUserId(hisTask.getStarterId());
                ctx.setEntityName(hisTask.getEntityName().getLocaleValue());
            }
        }
        // When neither lookup finds the id, the context is returned with nothing set.
        return ctx;
    }

    /**
     * buildMessageInfo
     *
     * @param proInstId
     * @param actId
     * @return
     */
    public static MessageInfo buildMessageInfo(Long proInstId, String actId) {
        // Both arguments are ignored; only the default notify type for message nodes is set.
        MessageInfo info = new MessageInfo();
        info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
        return info;
    }

    /**
     * buildAlarmMessageInfo
     *
     * @param proInstId
     * @param actId
     * @return
     */
    public static MessageInfo buildAlarmMessageInfo(Long proInstId, String actId) {
        MessageInfo info = new MessageInfo();
        // The same as buildMessageInfo but with the default notify type configured for alarm
        // nodes.
        info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("alarm"));
        return info;
    }

    public static String getNotifyTypeByNode(String type) {
        // The type is a node kind such as "message", "alarm" or "task", passed on to the service's
        // default lookup.
        MessageService service = MessageServiceUtil.getMessageService();
        return service.getDefaultNotifyType(type);
    }

    public static MessageService getMessageService() {
        // Prefers the service bound to the current command context; outside one, it takes the
        // default engine's configured service.
        MessageService service =
            Context.getCommandContext() == null ? null : Context.getCommandContext().getMessageService();
        if (service == null) {
            service = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getMessageService();
        }
        return service;
    }

    public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        MessageQuantitySummaryServcie messageQuantitySummaryService = null;
        // The same context-first, default-engine-second lookup as getMessageService, for the
        // quantity summary service.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null) {
            messageQuantitySummaryService = commandContext.getMessageQuantitySummaryService();
        } else {
            // 没有命令上下文，则使用默认引擎中的服务
            ProcessEngineConfiguration processEngineConfiguration =
                ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
            messageQuantitySummaryService = processEngineConfiguration.getMessageQuantitySummaryService();
        }
        return messageQuantitySummaryService;
    }

    /**
     * 构造办结待办消息模型
     *
     * @param commandContext
     * @param userId
     * @param actId
     * @param taskInfo
     * @return
     */
    public static ToDoInfo buildDealToDoModel(CommandContext commandContext, Long userId, Long actId, TaskInfo taskInfo) {
        // Builds a finished-state to-do for a single user. The url is set only when taskInfo is a
        // TaskEntity; otherwise the model has no url.
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(taskInfo.getId());
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        model.setUserIds(userIds);
        if (taskInfo instanceof TaskEntity) {
            // actId is passed as the second choice for the activity id, after any withdraw record.
            model.setUrl(MessageServiceUtil.buildDealToDoUrlForTaskEntity((TaskEntity)taskInfo, actId));
        }
        model.setState(ToDoInfo.State.DEAL);
        model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
        // Marks the model as checked, and the notify type comes from the task node default.
        model.setCheck(true);
        return model;
    }

    /**
     * 发送办结待办消息标记，从业务系统流程引擎配置填写的消息类型中过滤PC相关消息（邮件，短信）
     *
     * @param taskEndType
     * @return
     */
    public static String getChangeNotifyType(String taskEndType) {
        // Only when taskEndType is "pc" is the list filtered to email and sms; any other end type
        // gets the full list.
        String notifyType = MessageServiceUtil.getNotifyTypeByNode("task");
        if (WfUtils.isNotEmpty(notifyType) && "pc".equals(taskEndType)) {
            // For example, "email,sms,app" gives "email,sms,", with a trailing comma, and a list
            // with neither type gives "".
            String[] types = notifyType.split(",");
            StringBuilder sb = new StringBuilder();
            for (String type : types) {
                if ("email".equals(type) || "sms".equals(type)) {
                    sb.append(type).append(',');
                }
            }
            return sb.toString();
        }
        return notifyType;
    }

    /**
     * 构造消息内容（新接口）
     *
     * @param config
     * @param messageInfo
     */
    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        // Only a non-null message info is passed to the template calculator; the task-message
        // argument is null here.
        if (messageInfo != null) {
            MessageTemplateCalculate.updateToDoMsgContent(config, messageInfo, null);
        } else {
            logger.info("updateMsgContent--function parameter is error and not use template");
        }
    }

    /**
     * 构造消息内容
     *
     * @param config
     * @param taskMsg
     */
    public static void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        // Needs a config and a task message with a positive task id; otherwise nothing is
        // calculated and only an info line is logged.
        if (config != null && taskMsg != null && taskMsg.getTaskId() != null && taskMsg.getTaskId() > 0) {
            MessageTemplateCalculate.updateToDoMsgContent(config, null, taskMsg);
        } else {
            logger.info("updateToDoContent--function parameter is error and not use template");
        }
    }

    /**
     * 构造消息内容（新接口）
     *
     * @param config
     * @param taskMsg
     */
    public static Map<String, Object> updateToDoMsgContentForYunzhijia(MessageServiceConfig config, ITaskMsg taskMsg) {
        Map<String, Object> resultMap = new HashMap<>();
        // Same checks as the void overload, but the calculator's map is returned. On bad input the
        // result is an empty map, never null.
        if (config != null && taskMsg != null && taskMsg.getTaskId() != null && taskMsg.getTaskId() > 0) {
            resultMap = MessageTemplateCalculate.updateToDoMsgContent(config, null, taskMsg);
        } else {
            logger.info("updateToDoContent--function parameter is error and not use template");
        }
        return resultMap;
    }

    public static String getRealProcessingMobilePage(String processingMobilePage) {
        // An empty mobile page falls back to the default mobile approval page; other values pass
        // through.
        if (WfUtils.isEmptyString(processingMobilePage)) {
            return "wf_approvalpagemobile_bac";
        }
        return processingMobilePage;
    }

    public static String getRealProcessingPage(String processingPage) {
        // The generic approval page is treated like an empty one, so both map to
        // "wf_approvalpage_bac".
        if (WfUtils.isEmptyString(processingPage) || "wf_approvalpage".equals(processingPage)) {
            return "wf_approvalpage_bac";
        }
        return processingPage;
    }

    public static String buildWebPageForAuditTaskUrl(Long taskId, String taskType, String businessKey) {
        // With null forms and isUserTask false, the link always uses the two default approval
        // pages.
        return buildWebPageForTaskUrl(null, null, taskId, taskType, businessKey, false, null, null);
    }

    public static MessageInfo getMessageInfoFromString(String msgStr) {
        final String TAG = "tag";
        final String TITLE = "title";
        final String CONTENT = "content";
        final String MESSAGETAG = "messageTag";
        final String MESSAGECONTENT = "messageContent";
        final String MESSAGETITLE = "messageTitle";
        // The message JSON is read into a map. The plain tag, title and content are taken out and
        // removed, so the bean binding below does not bind them.
        Map<String, Object> msg = (Map<String, Object>)SerializationUtils.fromJsonString(msgStr, Map.class);
        String tag = (String)msg.get(TAG);
        String title = (String)msg.get(TITLE);
        String content = (String)msg.get(CONTENT);
        msg.remove(TAG);
        msg.remove(TITLE);
        msg.remove(CONTENT);
        Object messageContent = msg.get(MESSAGECONTENT);
        ILocaleString multiContent = null;
        // Multi-language fields are removed and turned into locale strings only when they are JSON
        // objects. Values of any other kind stay in the map for the bean binding.
        if (messageContent instanceof Map) {
            msg.remove(MESSAGECONTENT);
            multiContent = LocaleString.fromMap((Map)messageContent);
        }
        Object messageTitle = msg.get(MESSAGETITLE);
        ILocaleString multiTitle = null;
        if (messageTitle instanceof Map) {
            msg.remove(MESSAGETITLE);
            multiTitle = LocaleString.fromMap((Map)messageTitle);
        }
        Object messageTag = msg.get(MESSAGETAG);
        ILocaleString multiTag = null;
        if (messageTag instanceof Map) {
            msg.remove(MESSAGETAG);
            multiTag = LocaleString.fromMap((Map)messageTag);
        }

        // What is left in the map is bound into MessageInfo by a fastjson round trip, so unknown
        // keys are handled by fastjson's default binding.
        MessageInfo info = JSON.parseObject(JSON.toJSONString(msg), MessageInfo.class);
        // A multi-language value, when present, wins over the plain string for title, content and
        // tag.
        if (multiTitle != null) {
            info.setMessageTitle(multiTitle);
        } else {
            info.setTitle(title);
        }
        if (multiContent != null) {
            info.setMessageContent(multiContent);
        } else {
            info.setContent(content);
        }
        if (multiTag != null) {
            info.setMessageTag(multiTag);
        } else {
            info.setTag(tag);
        }
        return info;
    }

    public static String getContent(String content) {
        final int MAX_CONTENT = 2000;
        // Content is cut to at most 2000 characters with no marker; a null content throws.
        if (content.length() > MAX_CONTENT) {
            return content.substring(0, 2000);
        }
        return content;
    }

    public static String getTitle(String title) {
        final int MAX_TITLE = 200;
        if (title.length() > MAX_TITLE) {
            // Long titles keep 197 characters plus "...", so a 250-character title becomes exactly
            // 200 characters.
            return title.substring(0, MAX_TITLE - 3).concat("...");
        }
        return title;
    }

    public static boolean canUseYunzhijia(String notifyType) {
        // Checks each comma-separated type. Because && binds before ||, the first name passes on a
        // case-insensitive match alone, while the second also needs WfConfigurationUtil.isEnabled.
        String[] types = notifyType.split(",");
        for (String type : types) {
            if (WfUtils.isNotEmpty(type) && ("yunzhijia".equalsIgnoreCase(type) || "yunzhijiaeco".equalsIgnoreCase(type)
                && WfConfigurationUtil.isEnabled(type))) {
                return true;
            }
        }
        // A non-match is logged with the whole list before returning false.
        logger.info("no yunzhijia:" + notifyType);
        return false;
    }

    /**
     * 获取任务发送次数
     *
     * @param job
     * @param channelNumber
     * @param retries
     * @return
     */
    public static int getJobEntityRestries(AbstractJobEntity job, String channelNumber, int retries) {
        if (job != null && StringUtils.isBlank(channelNumber)) {
            final String jobHandlerConfiguration = job.getJobHandlerConfiguration();
            final Map<String, Object> payload = (Map<String, Object>)SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
            final String model = (String)payload.get("model");
            if (!StringUtils.isNotBlank(model)) {
                return retries;
            }
            final ToDoInfo todoInfo = (ToDoInfo)SerializationUtils.fromJsonString(model, ToDoInfo.class);
            if (StringUtils.isNotBlank(todoInfo.getTodoType()) && ("todo".equals(todoInfo.getTodoType()))) {
                channelNumber = (String)payload.get("service");
            } else {
                return retries;
            }
        }
        // A channel retry config with a non-blank "retries" value replaces the default, and that
        // value must be an Integer for the cast. An empty or missing config keeps it.
        Map<String, Object> config = MessageChannelUtils.getChannelRetryConfig(channelNumber);
        if (config != null && !config.isEmpty()) {
            Object retry = config.get("retries");
            if (StringUtils.isNotBlank(retry)) {
                retries = (Integer)retry;
            }
        }
        return retries;
    }

    /**
     * 获取发送任务间隔
     *
     * @param job
     * @param waitTime
     * @return
     */
    public static int getJobWaitTime(AbstractJobEntity job, int waitTime) {
        final String jobHandlerConfiguration = job.getJobHandlerConfiguration();
        final Map<String, Object> payload = (Map<String, Object>)SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
        String model = (String)payload.get("model");
        if (StringUtils.isNotBlank(model)) {
            ToDoInfo todoInfo = (ToDoInfo)SerializationUtils.fromJsonString(model, ToDoInfo.class);
            if (StringUtils.isNotBlank(todoInfo.getTodoType()) && ("todo".equals(todoInfo.getTodoType()))) {
                final String channelNumber = (String)payload.get("service");
                Map<String, Object> config = MessageChannelUtils.getChannelRetryConfig(channelNumber);
                if (config != null && !config.isEmpty()) {
                    // A non-blank "timestep" value from the channel's retry config, which must be
                    // an Integer, replaces the caller's wait time.
                    Object timeStep = config.get("timestep");
                    if (StringUtils.isNotBlank(timeStep)) {
                        waitTime = (Integer)timeStep;
                    }
                }
            }
        }
        return waitTime;
    }

    /**
     * 将链接中的当前域名替换为系统配置的域名
     *
     * @param url
     * @return
     */
    public static String wrapSystemDomain(String url) {
        String wrapUrl = "";
        String domain = UrlService.getDomainContextUrl();
        // Both domains are given a trailing slash before matching, so the path that is kept has no
        // leading slash.
        if (!domain.trim().endsWith("/"))
            domain = domain + "/";
        // Only links that contain the current domain are rewritten; others are returned unchanged.
        if (url.indexOf(domain) >= 0) {
            String d = getSystemDomain();
            if (!d.trim().endsWith("/"))
                d = d + "/";
            wrapUrl = d + url.split(domain)[1];
        } else {
            wrapUrl = url;
        }
        return wrapUrl;
    }

    public static String getSystemDomain() {
        String domain = UrlService.getDomainContextUrl();
        // A config-center value for type "message" and key "msg.domain" replaces the request
        // domain when present.
        Object configDomain = getConfigCenterProperty("message", "msg.domain");
        if (configDomain != null) {
            domain = (String)configDomain;
        }
        return domain;
    }

    public static Object getConfigCenterProperty(String type, String key) {
        Object propertyValue = null;
        // Any lookup failure is logged at info level and gives null, so callers fall back to their
        // defaults.
        try {
            QFilter f1 = new QFilter("type", "=", type);
            QFilter f2 = new QFilter("key", "=", key);
            DynamicObject configCenterObj =
                BusinessDataServiceHelper.loadSingle("wf_confcenter", "value", new QFilter[] {f1, f2});
            if (configCenterObj != null) {
                propertyValue = configCenterObj.get("value");
            }
        } catch (Exception e) {
            logger.info("getConfigCenterProperty:" + e.getMessage());
        }
        return propertyValue;
    }

    /**
     * 构造查看页面的表单id
     *
     * @param task
     * @param isPC:pc/mobile
     * @return
     */
    public static String getViewFormId(TaskInfo task, boolean isPC) {
        String viewFormId = null;
        String queryKey = null;
        // Picks the config key for the device, then asks the workflow configuration for an
        // explicit view page.
        if (isPC) {
            queryKey = "approvalviewpage_pc";
        } else {
            queryKey = "approvalviewpage_mob";
        }
        // 1.判断是否配置业务系统查看页面
        viewFormId = WfConfigurationUtil.getApprovalViewPageByDeviceType(queryKey);
        // 2.未配置，则当做自动构造
        if (WfUtils.isEmpty(viewFormId)) {
            String formId = null;
            boolean exist = false;
            // The task-derived page is tried only for a non-null task that is not a plain user
            // task. Other callers get the defaults below.
            if (null != task && !BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
                // 业务单据审批界面
                if (isPC) {
                    formId = task.getProcessingPage();
                } else {
                    formId = task.getProcessingMobilePage();
                }
                // 查看页面
                if (WfUtils.isNotEmpty(formId)) {
                    // For example, processing page "abc" gives "abc_view", which is used only if
                    // that form exists.
                    viewFormId = formId + "_view";
                    exist = BillPagePluginUtil.isExistForFormId(viewFormId);
                }
            }
            // This is also reached when no _view page exists or formId was empty.
            if (!exist) {
                // 3.取默认查看页面
                if (isPC) {
                    viewFormId = "wf_approvalpageview_bac";
                } else {
                    // formId is set only in the branch above, so a mobile view for a user task or
                    // a null task always gets "wf_approvalmobileview_bac".
                    if ("wf_approvalpage_mob".equals(formId)) {
                        viewFormId = "wf_approvalpageview_mob";
                    } else {
                        viewFormId = "wf_approvalmobileview_bac";// 取默认查看页面
                    }
                }
            }
            return viewFormId;
        }
        return viewFormId;
    }

    /**
     *
     * @param url
     * @return boolean
     *         判断链接是否为本域名下链接
     */
    public static final boolean isCurrentDomain(String url) {
        // This is a plain substring test against the system domain, so a blank url, or one hosted
        // elsewhere, returns false.
        if (StringUtils.isNotBlank(url) && url.indexOf(MessageServiceUtil.getSystemDomain()) >= 0) {
            return true;
        }
        return false;
    }
}
