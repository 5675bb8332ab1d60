/*
 * Builds the messages configured on a workflow node for one execution, then sends them either as
 * async jobs or at once. execute checks that an execution is present, builds a MessageContext
 * tagged with the timing event, and turns each MessageSendModel into a MessageInfo through
 * buildSendModelInfo. Receivers, multi-language content and titles are resolved per model, and
 * expressions are evaluated for each language. When a model asks for a link, a url is derived from
 * the current flow element, and the users who got a link are written to an operation log. The
 * execution and log fields are transient, so a deserialized instance has a null execution and
 * fails the argument check.
 */
package kd.bos.workflow.engine.msg.cmd;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 节点消息Cmd
 */
public class SendTextMessageForNodeCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    transient private DelegateExecution execution;
    /**
     * Defaults to true; when true, messages are handed to the async scheduler instead of being
     * sent in this command.
     */
    private boolean async = true;
    private String activityId;
    
    // 当前订阅的事件
    private String timingEvent = null;
    /**
     * The models configured on the node; the deprecated constructor leaves this and activityId
     * null.
     */
    private List<MessageSendModel> messageModel;
    transient private Log log = LogFactory.getLog(this.getClass());

    @Deprecated
    public SendTextMessageForNodeCmd(DelegateExecution execution, String timingEvent, boolean async) {
        this.execution = execution;
        this.async = async;
        this.timingEvent = timingEvent;
    }

    public SendTextMessageForNodeCmd(DelegateExecution execution, String activityId, List<MessageSendModel> messageModel, String sendEvt, boolean async) {
        this.execution = execution;
        this.activityId = activityId;
        this.async = async;
        this.timingEvent = sendEvt;
        this.messageModel = messageModel;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        argumentsCheck();
        MessageContext ctx = MessageServiceUtil.buildMessageContext(execution);
        ctx.setTimingEvent(this.timingEvent);
        // In the synchronous branch, buildMessage is applied here before SendMessageCmd; in the
        // async branch, sendMessageAsync applies it itself.
        List<MessageInfo> models = buildSendModelInfo(commandContext, messageModel);
        // When async is false, each message goes out at once through its channels.
        if (async) MessageScheduleHelper.sendMessageAsync(ctx, models);
        else for (MessageInfo info : models) {
            new SendMessageCmd(ctx, MessageScheduleHelper.buildMessage(ctx, info), false).execute(commandContext);
        }
        return null;
    }

    private void argumentsCheck() {
        if (execution == null) {
            throw new WFIllegalArgumentException("execution is null");
        }
    }

    private List<MessageInfo> buildSendModelInfo(CommandContext commandContext, List<MessageSendModel> models) {
        List<MessageInfo> ret = new ArrayList<>();
        try {
            String businessKey = execution.getBusinessKey();
            String entityNumber = execution.getEntityNumber();
            // Messages sent on the "end" event use the outgoing variant of the multi-language keys
            // for content and title.
            boolean isOutMsg = "end".equals(this.timingEvent);
            ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
            ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();
            // Returns the empty list before loading the process's multi-language data when there
            // are no models.
            if (!CollectionUtil.isNotEmpty(models)) {
                return ret;
            }
            JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(execution.getProcessInstanceId());
            // 记录循环处理中成功发送了消息通知的用户,用于日志记录
            List<Long> userIdsForOperationLog = new ArrayList<>();
            String sendEvt = null;
            for(MessageSendModel model : models){
                // A model is skipped when it does not notify, resolves no receivers, or ends up
                // with empty content.
                if (!model.isNotify()) continue;
                List<Long> userIds = participantCalculator.getUserIds(businessKey, execution, model.getReceiver());
                if (!CollectionUtil.isNotEmpty(userIds)) {
                    log.info(String.format("userIdIsNull! %s %s %s", model.getContent(), execution.getProcessInstanceId(), activityId));
                    continue;
                }
                MessageInfo info = new MessageInfo();
                ILocaleString content = new LocaleString();

                // Content given as a JSON object is read as a language-to-text map. Otherwise the
                // text is looked up in the process's multi-language data under a key built from
                // the activity, the model id and the direction.
                if (WfUtils.isJSONObject(model.getContent())){
                    content = handleData(model.getContent());
                } else {
                    // multiKey消息体
                    String multiKey = BpmnModelUtil.getMessageContextMultiKey(activityId, model.getId(), isOutMsg);
                    content = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, model.getContent());
                }
                if (WfUtils.isEmpty(content)) {
                    log.info(String.format("content is null! %s %s %s", execution.getProcessInstanceId(), activityId, timingEvent));
                    continue;
                }
                
                // 消息通知内容表达式处理
                ILocaleString result = new LocaleString();
                // Each language is evaluated separately against the business data, with its own
                // language code.
                for (Map.Entry<String, String> entry : content.entrySet()) {
                    String lang = entry.getKey();
                    String value = entry.getValue();
                    result.put(lang,
                            ExpressionCalculatorUtil.contentParser(value, businessKey, entityNumber, execution, lang, true));
                }
                info.setMessageContent(result);
                info.setUserIds(userIds);

                // 消息通知标题表达式处理
                ILocaleString title = new LocaleString();
                if (WfUtils.isJSONObject(model.getNotifysubject())){
                    title = handleData(model.getNotifysubject());
                } else {
                    // multiKey消息标题
                    String multiTitleKey = BpmnModelUtil.getMessageTitleMultiKey(activityId, model.getId(), isOutMsg);
                    title = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiTitleKey, model.getNotifysubject());
                }
                if (WfUtils.isNotEmpty(title)) {
                    ILocaleString messageTitle = new LocaleString();
                    for (Map.Entry<String, String> entry : title.entrySet()) {
                        String lang = entry.getKey();
                        String value = entry.getValue();
                        messageTitle.put(lang,
                                ExpressionCalculatorUtil.contentParser(value, businessKey, entityNumber, execution, lang, true));
                    }
                    info.setMessageTitle(messageTitle);
                }
                
                // Only the first model to reach this point sets sendEvt, and that value picks the
                // wording of the single operation log below.
                if (null == sendEvt) {
                    sendEvt = model.getSendevt();
                }
                info.setSendEvt(model.getSendevt());
                info.setMessageType(model.getMessagetype());
                info.setNotifyType(model.getNotifytype());
                info.setNotify(model.isNotify());
                info.setTemplateNumber(model.getTemplateid());
                info.setSource("wfNode");

                // An empty link skips only this model; the remaining models are still built and
                // logged.
                if (model.isMsgurl()) {
                    // The link depends only on the execution's current element, so every
                    // link-enabled model in one call gets the same url.
                    String url = getSendTextMessageUrl();
                    if (WfUtils.isEmpty(url)) {
                        // 链接指向为空则不需要发送消息
                        continue;
                    }
                    info.setMobContentUrl(url);
                    info.setContentUrl(url);
                    // Only the receivers of models that actually carry a link are collected for
                    // the operation log.
                    userIdsForOperationLog.addAll(userIds);
                }
                ret.add(info);
            }
            if (!userIdsForOperationLog.isEmpty()) {
                ILocaleString opinion = null;
                // The events start, reject and taskReceived are logged as "sent on entering the
                // node"; any other value, including null, is logged as "sent on leaving the node".
                if ("start".equals(sendEvt) || "reject".equals(sendEvt)
                        || "taskReceived".equals(sendEvt)) {
                    opinion = WfUtils.getPromptWordLocaleString("进入节点时发送消息链接",
                            "SendTextMessageForNodeCmd_1", "bos-wf-engine");
                } else {
                    opinion = WfUtils.getPromptWordLocaleString("离开节点时发送消息链接",
                            "SendTextMessageForNodeCmd_2", "bos-wf-engine");
                }
                Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                OperationLogEntity operationLog = WfOperationLogUtil.recordOperationLogForSendLinkMsg(userIdsForOperationLog,
                        opinion, date, execution);
                WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
            }
        } catch (Exception e) {
            // Any failure while building is logged with its stack trace and handed to
            // ExceptionUtil together with the build-model error code.
            log.info("SendTextMessageForNode error :" + WfUtils.getExceptionStacktrace(e));
            ExceptionUtil.createWFMessageServiceException(execution, e, WFErrorCode.buildMessageModelError());
        }
        return ret;
    }
    
    /**
     * Turns a JSON object string into a locale string, one item per key. Values are cast to
     * String, so a non-string value throws ClassCastException. If parsing yields null, the result
     * is empty and the caller skips the model.
     */
    private ILocaleString handleData(String param) {
        ILocaleString value = new LocaleString();
        JSONObject obj = JSONObject.parseObject(param);
        if (null != obj) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                value.setItem(entry.getKey(), (String)entry.getValue());
            }
        }
        return value;
    }
    
    /**
     * 非特别定义的节点 ， 消息链接指向我的申请
     * 特别定义的节点：
     *      审批节点和任务节点即 UserTask 、AuditTask 、YunzhijiaTask : 链接指向任务处理页面 type=toHandle
     *      BillTask : 链接由消息中心生成
     */
    private String getSendTextMessageUrl() {
        FlowElement element = execution.getCurrentFlowElement();
        if (null == element) {
            return null;
        }
        String elementType = element.getType();
        if (WfUtils.isEmpty(elementType)) {
            return null;
        }
        // For task-like elements, the url opens the task handling page; a missing current task
        // yields null, and the caller then skips the model.
        if ("UserTask".equals(elementType) || "AuditTask".equals(elementType) || "YunzhijiaTask".equals(elementType)) {
            TaskEntity taskEntity = (TaskEntity) execution.getCurrentTask();
            if (null == taskEntity) {
                return null;
            }
            if ("YunzhijiaTask".equals(elementType)) {
                // A YunzhijiaTask with a parent task id uses the parent execution's current task,
                // and falls back to the "my applied" page when that task is absent.
                if (WfUtils.isNotEmpty(taskEntity.getParentTaskId()) && null != execution.getParent()) {
                    taskEntity = (TaskEntity) execution.getParent().getCurrentTask();
                }
                if (null == taskEntity) {
                    // 父执行上没有任务时，链接指向我的申请
                    return MessageServiceUtil.buildWebPageUrlForMyApplyed(execution.getProcessInstanceId());
                }
            }
            String url = MessageServiceUtil.buildWebPageUrlForTaskEntity(taskEntity);
            return url + "&type=toHandle";
        } else if ("BillTask".equals(elementType)) {
            IMessageCenterService messageService = (IMessageCenterService) ServiceFactory.getService("MessageCenterService");
            // The business key is parsed with Long.valueOf, so a non-numeric key throws
            // NumberFormatException. The url is read from the "data" entry of the service's result
            // map, with entity number plus "_mob" given as the mobile form.
            Map<String, Object> ret = messageService.builMessageUrl(execution.getEntityNumber(), (execution.getEntityNumber() + "_mob"),
                    Long.valueOf(execution.getBusinessKey()), null);
            return (String) ret.get("data");
        } else {
            // Any other element type links to the "my applied" page of the process instance.
            return MessageServiceUtil.buildWebPageUrlForMyApplyed(execution.getProcessInstanceId());
        }
    }
}
