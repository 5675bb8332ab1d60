/*
 * Provides shared helpers for asynchronous workflow and event-center job handlers: parsing a job's
 * stored configuration, checking that its execution still exists, building failure text and
 * event-log entries, dispatching "executing" events, and notifying users when an event job fails.
 * The main path is sendEventErrorMsg, which reads the error-notify settings from the dispatch
 * context, resolves recipients, title, content and a bill URL, and sends one MessageInfo through
 * the message center. Entity events take their business keys and variable scope from the event
 * itself. Other events reload the source job's payload and derive both from its "json" entry via
 * restoreContext and buildBusinesskeys. invokeMethod and getCurrentActivityId are standalone
 * utilities with no shared state beyond the logger.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.beanutils.MethodUtils;

/**
 * @Description: job处理器基类
 */
public abstract class AbstractJobHandler implements JobHandler, EvtJobHandler {
    /**
     * JSON key read from the event payload in buildBusinesskeys; the same literal is also added
     * there as a placeholder key when no real key is found.
     */
    private static final String BUSINESSKEY = "businesskey";
    private static final String EMAIL_CONTENT = "emailContent";
    private static final String EMAIL_TITLE = "emailTitle";
    /**
     * Placeholder in notify titles and contents that sendEventErrorMsg replaces with the failure
     * text.
     */
    public static final String ERRMSG = "{errmsg}";
    /**
     * Key in the URL configuration; when present, the URL is computed by a plugin rather than from
     * the bill data.
     */
    public static final String CLASS = "class";
    public static final String CONTENT = "content";
    public static final String URLVALUE = "urlvalue";
    public static final String TITLE = "title";
    /**
     * Created with getClass(), so log output carries the concrete subclass name.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * 解析异步任务上下文参数<br>
     *
     * @param configuration
     * @return
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> restoreContext(String configuration) {
        // The configuration is parsed into a plain map; a null result from parsing is returned
        // unchanged.
        Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
        // The request-context entry is stripped so callers see only business payload entries such
        // as "json".
        if (payload != null && payload.get("_requestContext_") != null) {
            payload.remove("_requestContext_");
        }
        return payload;
    }

    /**
     * 判断对应的执行实例是否存在，存在执行正常处理逻辑，否则记录异常信息并熔断任务
     *
     * @param execution 执行实例
     * @param job       任务实体
     */
    protected boolean executionExist(ExecutionEntity execution, JobEntity job) {
        // A null execution and an execution whose id has no wf_execution row are treated alike.
        // The message is only set on the job, so the caller must act on the false result and
        // persist the job.
        if (execution != null && QueryServiceHelper.exists("wf_execution", execution.getId())) {
            return true;
        } else {
            String msg = String.format(ResManager.loadKDString(
                    "消息[%1$s]对应的执行实例[%2$s]已经不存在，节点可能已经从[%3$s]流转出去了。",
                    "AsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]), job.getId(),
                    job.getExecutionId(), job.getElementId());
            job.setExceptionMessage(msg);
            return false;
        }
    }

    /**
     * Builds localized text of the form "执行[type]失败！事件运行期Id[id]，" followed by the event number and
     * e.getMessage(). When edContext is null only the context-failure sentence is appended and e
     * is not read.
     */
    public String formatExecptionMsg(EvtJobEntity job, EventDispatchContext edContext, Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("执行[", "AbstractJobHandler_2", "bos-wf-engine", new Object[0]))
                .append(getType())
                .append(ResManager.loadKDString("]失败！事件运行期Id[", "AbstractJobHandler_3", "bos-wf-engine",
                        new Object[0]))
                .append(job.getId())
                .append("]，");
        if (edContext == null) {
            sb.append(ResManager.loadKDString("形成事件上下文失败！", "AbstractJobHandler_4", "bos-wf-engine", new Object[0]));
        } else {
            sb.append(ResManager.loadKDString("编码[", "AbstractJobHandler_5", "bos-wf-engine", new Object[0]))
                    .append(edContext.getEvent().getEventNumber())
                    .append(ResManager.loadKDString("],失败原因:[", "AbstractJobHandler_6", "bos-wf-engine", new Object[0]))
                    .append(e.getMessage())
                    .append(ResManager.loadKDString("],详细失败原因可以查看事件日志！", "AbstractJobHandler_7", "bos-wf-engine",
                            new Object[0]));
        }
        return sb.toString();
    }

    /**
     * Unlike formatExecptionMsg, this needs a non-null edContext because its event is read at
     * once. Scene is always "excuteService".
     */
    public EventLogEntity buildEventLog(EventDispatchContext edContext, EvtJobEntity job) {
        final EventLogEntity evtLog = EventLogEntityImpl.create();
        evtLog.setJobid(job.getId());
        final KDBizEvent event = edContext.getEvent();
        String evtNumber = event.getEventNumber();
        evtLog.setEventnumber(evtNumber);
        evtLog.setScene("excuteService");
        String businesskey = job.getBusinessKey();
        evtLog.setEventid(event.getEventId());
        evtLog.setServiceid(edContext.getServiceId());
        evtLog.setSubscribeid(edContext.getSubscriptionId());
        // Business key and entity number are recorded only for entity events; other event types
        // leave both unset on the log entry.
        if (event instanceof EntityEvent) {
            EntityEvent ee = (EntityEvent) event;
            evtLog.setBusinesskey(businesskey);
            evtLog.setEntitynumber(ee.getEntityNumber());
        }
        return evtLog;
    }

    /**
     * Maps become JSON text; any other value is stringified and trimmed, e.g. " 12 " gives "12".
     */
    public String getStringVal(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Map) {
            return SerializationUtils.toJsonString(obj);
        } else {
            return String.valueOf(obj).trim();
        }
    }

    /**
     * 触发正在处理等事件监听
     *
     * @param commandContext
     * @param msg
     * @param activityId
     * @param executionId
     * @param processInstanceId
     * @param processDefinitionId
     */

    protected void dispatchHandingEvent(CommandContext commandContext, Object msg,
            String activityId, Long executionId, Long processInstanceId,
            Long processDefinitionId, String businessKey, Long jobId, String entityNumber) {
        // Checking isEnabled first avoids building the event when no listener is active; the event
        // carries type JOB_EXECUTIONING and this handler's getType().
        if (commandContext.getEventDispatcher().isEnabled()) {
            commandContext.getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
                            ActivitiEventType.JOB_EXECUTIONING, this.getType(), msg, activityId,
                            executionId, processInstanceId, processDefinitionId, businessKey, jobId,
                            entityNumber));
        }
    }

    /**
     * Sends nothing when the context has no error-notify setting. The setting is JSON with the
     * keys notifytype, receivervalue, content, title and urlvalue, all read below.
     */
    protected void sendEventErrorMsg(EventDispatchContext edContext, String errorMsg,
            EvtJobEntity job) {
        final String pkId = job.getBusinessKey();
        String notifyValue = edContext.getErrorNotify();
        // RequestContext must be set on this thread; lang is only used as a transient variable in
        // the non-entity branch.
        final String lang = RequestContext.get().getLang().toString();
        if (WfUtils.isNotEmpty(notifyValue)) {
            MessageInfo info = new MessageInfo();
            Map<String, Object> cfg = SerializationUtils.fromJsonString(notifyValue, Map.class);
            final KDBizEvent event = edContext.getEvent();
            String entityNumber ="";
            List<String> businesskeys  =new ArrayList<>();
            String channel = (String) cfg.get("notifytype");
            String[] channelArray = new String[] {};
            if (StringUtils.isNotBlank(channel)) {
                // Channels are comma separated, e.g. "mcenter,email" gives two entries; the email
                // path below is taken only when there are exactly two entries and the second
                // passes WfUtils.isEmailChannel.
                channelArray = channel.split(",");
            }
            Map<String, String> billUrlCollection = null;
            // 实体事件
            if (event instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent) event;
                entityNumber = entityEvent.getEntityNumber();
                // Several keys may arrive, but only the first one drives the scope, the bill load,
                // the URL and the recipient list.
                businesskeys = entityEvent.getBusinesskeys();
                // 仅支持单单据详情消息发送（所有单据采用相同的消息发送设置）
                String busineseeKey = businesskeys.get(0);
                // 创建上下文 单据变量作用域
                String receiver = (String) cfg.get("receivervalue");
                final BusinessModelVariableScope bvs = new BusinessModelVariableScope(busineseeKey,
                        entityNumber);
                // 收件人
                Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(
                        receiver, event, businesskeys, entityNumber,edContext);
                // 消息内容
                String content = (String) cfg.get("content");
                Map<String, Object> mapData = new HashMap<>();
                try {
                    // Content is expected to be a JSON object with title/content and optional
                    // emailTitle/emailContent; if parsing throws, the raw content becomes the body
                    // and the config's title the title.
                    mapData = SerializationUtils.fromJsonString(content, Map.class);
                } catch (Exception e) {
                    mapData.put(CONTENT, content);
                    mapData.put(TITLE, (String) cfg.get(TITLE));
                }
                // 用于构建消息卡片url信息
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(busineseeKey,
                        entityNumber);
                if (StringUtils.isNotBlank(channel) && channelArray.length > 1
                        && WfUtils.isEmailChannel(channelArray[1]) && channelArray.length < 3) {
                    String emailTitle = "";
                    String emailContent = "";
                    // Plain title and content are reused for email only when neither email key
                    // exists and both plain keys do; every other mix reads the email keys, which
                    // may be absent.
                    if (mapData.get(EMAIL_TITLE) == null && mapData.get(TITLE) != null
                            && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) {
                        emailTitle = WfUtils.mapToStr(mapData.get(TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    } else {
                        emailTitle = WfUtils.mapToStr(mapData.get(EMAIL_TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(EMAIL_CONTENT));
                    }

                    // If either replacement throws, the exception is dropped and the text keeps
                    // its current value, so sending continues.
                    try {
                        emailTitle = emailTitle.replace(ERRMSG, errorMsg);
                        emailContent = emailContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {
                    }
                    // In the email path the URL is computed only when the body contains
                    // {billformUrl}, and it is spliced into the body instead of set as the content
                    // URL.
                    if (emailContent.contains("{billformUrl}")) {
                        // 单单据消息卡片
                        String url = (String) cfg.get(URLVALUE);
                        if (!StringUtils.isBlank(url) && url != null) {
                            Map<String, Object> configMap = SerializationUtils.fromJsonString(url,
                                    Map.class);
                            String buildUrlInfo = null;
                            // 判断是否为插件计算
                            if (configMap.get(CLASS) != null) {
                                billUrlCollection = BecUtils.pluginCalculator(configMap, edContext,businesskeys);
                                buildUrlInfo = billUrlCollection.get(busineseeKey);
                            } else {
                                buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
                            }
                            log.info(String.format("替换{billformUrl}前内容为：%s", emailContent));
                            // A body wrapped in braces is treated as JSON text with escaped
                            // quotes, and everything from "href" up to the escaped quote after the
                            // placeholder becomes href='URL'. Otherwise it is HTML: e.g. <a
                            // class="x" href="p{billformUrl}q"> becomes <a class="x" href="URL">,
                            // group 1 keeping the tag prefix.
                            if (emailContent.startsWith("{") && emailContent.endsWith("}")) {
                                emailContent = emailContent.replaceAll(
                                        "href.*?\"\\{billformUrl\\}\\\\\"",
                                        String.format("href='%s'", buildUrlInfo));
                            } else {
                                emailContent = emailContent.replaceAll(
                                        "(<a[^>]*?href=)\"[^\"]*?\\{billformUrl\\}[^\"]*\"",
                                        String.format("$1\"%s\"", buildUrlInfo));
                            }
                            log.info(String.format("替换{billformUrl}后内容为：%s", emailContent));

                        }
                    }
                    // Hands title, body, first key, entity number and scope to
                    // WfUtils.wrapMessageInfoMutil, which fills info.
                    WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, busineseeKey,
                            entityNumber, bvs, info);
                } else {
                    String msgTitle = WfUtils.mapToStr(mapData.get(TITLE));
                    String msgContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    try {
                        msgTitle = msgTitle.replace(ERRMSG, errorMsg);
                        msgContent = msgContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {
                    }
                    WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, busineseeKey, entityNumber,
                            bvs, info);
                    // 单单据消息卡片
                    String url = (String) cfg.get(URLVALUE);
                    if (!StringUtils.isBlank(url) && url != null) {
                        Map<String, Object> configMap = SerializationUtils.fromJsonString(url,
                                Map.class);
                        String buildUrlInfo = null;
                        // 判断是否为插件计算
                        if (configMap.get(CLASS) != null) {
                            billUrlCollection = BecUtils.pluginCalculator(configMap, edContext,
                                    businesskeys);
                            buildUrlInfo = billUrlCollection.get(busineseeKey);
                        } else {
                            buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
                        }
                        info.setContentUrl(buildUrlInfo);
                        info.setMobContentUrl(buildUrlInfo);
                    }
                }
                // Only a null notifytype falls back to "mcenter"; a blank value is passed through
                // as it is.
                if (channel == null) {
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }
                info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心", "AbstractJobHandler_1", "bos-wf-engine",
                        new Object[0]));
                List<Long> users = new ArrayList<>();
                // Recipients come from the participant list of the first business key only.
                users.addAll(participantMap.get(businesskeys.get(0)));
                info.setUserIds(users);
                info.setEntityNumber(entityNumber);
            } else {
                // 集合实体事件子事件
                // 单据消息新建，获取单据元数据实体

                final Long srcJobId = job.getSrcJobId();
                EvtJobEntity srcJob = Context.getCommandContext().getEvtJobEntityManager()
                        .findById(srcJobId);
                String configuration = srcJob.getJobHandlerConfiguration();
                Map<String, Object> payload = restoreContext(configuration);
                final String json = (String) payload.get("json");
                // After this the list is never empty: if the payload has no usable key, it holds
                // the literal "businesskey", so get(0) below still works.
                buildBusinesskeys(json, businesskeys);
                VariableScope vs = new EventModelVariableScope(json);
                vs.setTransientVariable("lang", lang);
                String receiver = (String) cfg.get("receivervalue");
                // entityNumber is still the empty string here, since no entity is known for this
                // event type.
                Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(
                        receiver, event, businesskeys, entityNumber,edContext);
                String content = (String) cfg.get("content");
                Map<String, Object> mapData = new HashMap<>();
                try {
                    mapData = SerializationUtils.fromJsonString(content, Map.class);
                } catch (Exception e) {
                    mapData.put(CONTENT, content);
                    mapData.put(TITLE, (String) cfg.get(TITLE));
                }
                if (StringUtils.isNotBlank(channel) && channelArray.length > 1
                        && WfUtils.isEmailChannel(channelArray[1]) && channelArray.length < 3) {
                    String emailTitle = "";
                    String emailContent = "";
                    if (mapData.get(EMAIL_TITLE) == null && mapData.get(TITLE) != null
                            && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) {
                        emailTitle = WfUtils.mapToStr(mapData.get(TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    } else {
                        emailTitle = WfUtils.mapToStr(mapData.get(EMAIL_TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(EMAIL_CONTENT));
                    }
                    try {
                        emailTitle = emailTitle.replace(ERRMSG, errorMsg);
                        emailContent = emailContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {
                    }
                    if (emailContent.contains("{billformUrl}")) {
                        String url = (String) cfg.get(URLVALUE);
                        if (!StringUtils.isBlank(url) && url != null) {
                            Map<String, Object> configMap = SerializationUtils.fromJsonString(url,
                                    Map.class);
                            String buildUrlInfo = null;
                            // 判断是否为插件计算
                            if (configMap.get(CLASS) != null) {
                                billUrlCollection = BecUtils.pluginCalculator(configMap, edContext,
                                        businesskeys);
                                buildUrlInfo = billUrlCollection.get(businesskeys.get(0));
                            } else {
                                // No bill is loaded in this branch, so the URL is built from the
                                // event-model scope alone.
                                buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
                            }
                            // The entity number is recovered from the URL's formId parameter; this
                            // happens only on the email path with a placeholder, so elsewhere it
                            // stays empty.
                            entityNumber = getEntityNumberFromUrl(buildUrlInfo);

                            log.info(String.format("替换{billformUrl}前内容为：%s", emailContent));
                            if (emailContent.startsWith("{") && emailContent.endsWith("}")) {
                                emailContent = emailContent.replaceAll(
                                        "href.*?\"\\{billformUrl\\}\\\\\"",
                                        String.format("href='%s'", buildUrlInfo));
                            } else {
                                emailContent = emailContent.replaceAll(
                                        "(<a[^>]*?href=)\"[^\"]*?\\{billformUrl\\}[^\"]*\"",
                                        String.format("$1\"%s\"", buildUrlInfo));
                            }
                            log.info(String.format("替换{billformUrl}后内容为：%s", emailContent));

                        }
                    }
                    // This overload takes only the scope, since no single bill identifies the
                    // message here.
                    WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, vs, info);
                } else {
                    String msgTitle = WfUtils.mapToStr(mapData.get(TITLE));
                    String msgContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    try {
                        msgTitle = msgTitle.replace(ERRMSG, errorMsg);
                        msgContent = msgContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {
                    }
                    WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, vs, info);
                    String url = (String) cfg.get(URLVALUE);
                    if (!StringUtils.isBlank(url) && url != null) {
                        Map<String, Object> configMap = SerializationUtils.fromJsonString(url,
                                Map.class);
                        String buildUrlInfo = null;
                        // 判断是否为插件计算
                        if (configMap.get(CLASS) != null) {
                            billUrlCollection = BecUtils.pluginCalculator(configMap, edContext,
                                    businesskeys);
                            buildUrlInfo = billUrlCollection.get(businesskeys.get(0));
                        } else {
                            buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
                        }
                        info.setContentUrl(buildUrlInfo);
                        info.setMobContentUrl(buildUrlInfo);
                    }
                }

                if (channel == null) {
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }
                info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心", "AbstractJobHandler_1", "bos-wf-engine",
                        new Object[0]));
                List<Long> users = new ArrayList<>();
                users.addAll(participantMap.get(businesskeys.get(0)));
                info.setUserIds(users);
                info.setEntityNumber(entityNumber);
            }
            // Timestamps around the send are logged to measure how long the message-center call
            // takes.
            long beginSendMessage = System.currentTimeMillis();
            log.info(String.format("sendErrorMsg调用发送消息接口：%s", beginSendMessage));

            MessageCenterServiceHelper.sendMessage(info);
            long endSendMessage = System.currentTimeMillis();
            log.info(String.format("sendErrorMsg发送消息接口调用完成：%s", endSendMessage));

        }

    }

    /**
     * Reads formId from the query part, e.g. "...?formId=abc&pkId=1" gives "abc". With no '?'
     * indexOf returns -1, so the whole string is parsed as parameters.
     */
    public String getEntityNumberFromUrl(String url) {
        if (null != url) {
            try {
                String params = url.substring(url.indexOf('?') + 1, url.length());
                // Splitter throws on an entry without "=" or on a repeated key; the catch turns
                // that into a logged null.
                Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
                return split.get("formId");
            } catch (Exception e) {
                log.info("自定义Url参数解析失败");
                return null;
            }
        }
        return null;
    }

    /**
     * 调用插件方法<br>
     *
     * @param className
     * @param methodName
     * @param params
     */
    public void invokeMethod(String className, String methodName, Object[] params) {
        // Class loading happens outside the try, so its failures propagate unwrapped.
        Class<?> cls = ReflectUtil.loadClassForEvent(className);
        try {
            // The plugin needs a no-argument constructor, and a fresh instance is created for
            // every call.
            Constructor<?> cst = cls.getDeclaredConstructor();
            MethodUtils.invokeMethod(cst.newInstance(), methodName, params);
        } catch (Exception e) {
            // Missing constructors or methods and exceptions thrown by the plugin method all
            // surface as KDException with code bos.wf.Event.pluginService.error and the stack
            // trace text.
            throw new KDException(e, new ErrorCode("bos.wf.Event.pluginService.error", e.getMessage()),
                    WfUtils.getExceptionStacktrace(e), e);

        }
    }

    /**
     * 构建单据主键
     *
     * @param json       事件上下文
     * @param businesskeys
     */
    public void buildBusinesskeys(String json, List<String> businesskeys) {
        // Appends to the caller's list, e.g. businesskey "1001,,1002" adds "1001" and "1002" with
        // the empty piece skipped. Null or blank json adds nothing here.
        if (json != null && !json.trim().equals("")) {
            JSONObject obj = JSON.parseObject(json);
            String businesskey = obj.getString(BUSINESSKEY);

            if (WfUtils.isNotEmpty(businesskey)) {
                // 集合单据单独处理这个
                if (businesskey.contains(",")) {
                    String[] pk = businesskey.split("\\,");
                    for (String p : pk) {
                        if (WfUtils.isNotEmpty(p)) {
                            businesskeys.add(p);
                        }
                    }
                } else {
                    businesskeys.add(businesskey);
                }

            }
        }
        // The emptiness check covers the whole list, so entries the caller added beforehand also
        // prevent the placeholder from being added.
        if (businesskeys.isEmpty()) {
            businesskeys.add(BUSINESSKEY);
        }
    }

    /**
     * 流程执行对象获取当前节点ID<br>
     * 如果是会签节点，则需要获取上级节点<br>
     *
     * @param execution 流程执行对象
     */
    public String getCurrentActivityId(ExecutionEntity execution) {
        if (execution == null) {
            return null;
        }
        // For a child of a multi-instance root the parent's activity id is returned, so every
        // instance of that node reports the same id.
        if (execution.getParent() != null && execution.getParent().isMultiInstanceRoot()) {
            return execution.getParent().getCurrentActivityId();
        }
        return execution.getCurrentActivityId();
    }

}
