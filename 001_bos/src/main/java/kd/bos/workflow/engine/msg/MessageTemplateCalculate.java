/*
 * Fills in the title and content of workflow messages and to-do tasks from configured message
 * templates, mutating the passed-in message objects. updateToDoMsgContent is the entry point: for
 * a MessageInfo it finds a template by number or by entity, scene and channel; for a bare task
 * message it finds the "task" template of wf_task. The template then either names a business
 * plugin that computes the text, or holds per-language JSON that splitMessageTemplate breaks into
 * title and content for calcContent to evaluate against a business object through the workflow
 * repository service. When no usable template text results, wrapMessageContent appends the
 * handling link for SMS and email channels.
 */
package kd.bos.workflow.engine.msg;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Holds no instance state; all methods are static and communicate by mutating the MessageInfo or
 * ITaskMsg they receive and by returning small maps keyed with the constants below.
 */
public class MessageTemplateCalculate {
    
    private static Log logger = LogFactory.getLog(MessageTemplateCalculate.class);
    
    private static final String BIZENTITYOBJECT = "bizEntityObject";                    //业务实体对象
    
    private static final String MESSAGECONTENT = "messageContent" ;         //消息提示内容
    
    private static final String MESSAGETITLE = "messageTitle" ;   //消息提示标题

    private static final String TPLCONTENT= "tplContent";                                //消息模板内容
    
    private static final String BIZPLUGIN= "bizPlugin";                                 //业务插件
    
    private static final String CONTENT = "content";                              //内容
    
    private static final String TASKTYPE="task";                                      //待办类型
    
    private static final String TITLE = "title";                         //标题
    
    /**
     * Key used both to read plugin or template results and to return the computed to-do title to
     * the caller.
     */
    private static final String TODOTITLE = "toDoTitle";                                 //待办提示标题
    
    /**
     * Key under which the template or plugin path reports the computed to-do content.
     */
    private static final String TODOCONTENT = "toDoContent";                              //待办提示内容

    /**
     * Key in the map returned by updateToDoMsgContent telling whether template-derived to-do
     * content was produced.
     */
    private static final String ISTEMPLATE = "isTemplate";                                //是否使用模板
    
    private static final String APPTYPE = "apptype";                              //消息渠道
    
    private static final String MSGID = "msgId";                                  //消息id
    /**
     * 更新 待办/消息 消息模板内容
     * @param config
     * @param messageInfo
     * @param taskMsg
     * @return Map<String, Object>
     */
    public static Map<String, Object> updateToDoMsgContent(MessageServiceConfig config,MessageInfo messageInfo,ITaskMsg taskMsg){
        // 消息模板
        Map<String, Object> resultMap = new HashMap<>();
        // Only the task branch can set this to true, so a MessageInfo call always reports false
        // and a null title.
        boolean isTemplate = false;
        Object toDoTitle = null;
        Object toDoContent = null;
        if(messageInfo != null) {
            Map<String, Object> tplMapData = getMessageTemplateData(config, messageInfo);
            if(tplMapData != null && !tplMapData.isEmpty()) {
                String entityNumber = messageInfo.getEntityNumber();
                Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
                // A business plugin, when configured, takes precedence over template content; the
                // field is JSON whose own "bizPlugin" key holds the plugin identifier.
                if(StringUtils.isNotBlank(bizPluginInfo)) {
                    Map<String, String> bizPlugin = SerializationUtils.fromJsonString((String) bizPluginInfo, Map.class);
                    calculateMessageByBizPlugin(entityNumber, messageInfo, bizPlugin.get(BIZPLUGIN));
                } else {
                    Object tplContent = tplMapData.get(TPLCONTENT);
                    // The literal text "null" (any case) is treated the same as no template
                    // content.
                    if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String) tplContent)) {
                        ILocaleString template = (ILocaleString) SerializationUtils.fromJsonString((String) tplContent, LocaleString.class);
                        calculateMessageByTemplate(template, messageInfo, entityNumber);
                    } else {
                        // No usable template text, so only the handling link is appended, using
                        // the message's notify type as the channel.
                        wrapMessageContent(messageInfo.getNotifyType(), messageInfo, taskMsg);
                    }
                }
            } else {
                logger.info("updateToDoMsgContent--find template is zero");
            }
        } else {
            // Task messages always use the wf_task entity and the "task" template type, with the
            // task's business type as the scene.
            String entityNumber="wf_task";
            Map<String, Object> tplMapData =MessageUtils.getMessageTemplateInfo(null,TASKTYPE, config.getServiceKey(), taskMsg.getBizType(), entityNumber);
            if(tplMapData != null && !tplMapData.isEmpty()) {
                Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
                Map<String, Object> temMap = new HashMap<>();
                if (StringUtils.isNotBlank(bizPluginInfo)) {
                    Map<String, String> bizPlugin = SerializationUtils.fromJsonString((String) bizPluginInfo, Map.class);
                    temMap = calculateMessageByBizPlugin(entityNumber,taskMsg, bizPlugin.get(BIZPLUGIN));
                }else {
                    Object tplContent = tplMapData.get(TPLCONTENT);
                    if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String) tplContent)) {
                        ILocaleString template = (ILocaleString) SerializationUtils.fromJsonString((String) tplContent, LocaleString.class);
                        temMap = calculateMessageByTemplate(template, taskMsg, entityNumber,config.getServiceKey());
                    } else {
                        // messageInfo is null in this branch, so wrapMessageContent works on
                        // taskMsg with the service key as channel.
                        wrapMessageContent(config.getServiceKey(), messageInfo, taskMsg);
                    }
                }
                if(!temMap.isEmpty()) {
                    toDoTitle = temMap.get(TODOTITLE);
                    toDoContent  = temMap.get(TODOCONTENT);
                    // Only non-empty content marks the result as template-based; a computed title
                    // on its own does not.
                    if(WfUtils.isNotEmpty((LocaleString) toDoContent)) {
                        isTemplate = true;
                    }
                }
            }else {
                logger.info("updateToDoMsgContent--find template is zero");
                // Even without a template, SMS and email task messages still get the handling link
                // appended.
                wrapMessageContent(config.getServiceKey(), messageInfo, taskMsg);
            }
        }
        resultMap.put(ISTEMPLATE, isTemplate);
        resultMap.put(TODOTITLE, toDoTitle);
        return resultMap;
    }
    
    
    /**
     * 获取模板信息
     * @param config
     * @param messageInfo
     * @return Map
     * */
    private static Map<String, Object> getMessageTemplateData(MessageServiceConfig config, MessageInfo messageInfo) {
        // Returns null when the message has neither a template number nor an entity number; the
        // caller treats null like an empty result.
        Map<String, Object> tplMapData = null;
        // The service config's key wins as channel; the message's notify type is used only when no
        // config is given.
        String channel = config != null ? config.getServiceKey() : messageInfo.getNotifyType();
        // An explicit template number has priority over looking the template up by entity and
        // scene.
        if(StringUtils.isNotBlank(messageInfo.getTemplateNumber())) {
            tplMapData = MessageUtils.getMessageTemplateLocalByNumber(messageInfo.getTemplateNumber());
        } else if(StringUtils.isNotBlank(messageInfo.getEntityNumber())){
            // The template scene falls back to the business type when no explicit scene is set.
            String scene = messageInfo.getTplScene()!=null?messageInfo.getTplScene():messageInfo.getBizType();
            String type = messageInfo.getType();
            tplMapData = MessageUtils.getMessageTemplateInfo(null,type, channel, scene, messageInfo.getEntityNumber());
            Object tplNumber = tplMapData.get("tplNumber");
            if(!WfUtils.isNullObject(tplNumber)) {
                // Records the resolved template number on the message for every channel except MC.
                if(!MessageChannels.MC.getNumber().equals(channel)) {
                    messageInfo.setTemplateNumber(String.valueOf(tplNumber));
                }
            }
        }else {
            logger.info("updateToDoMsgContent--消息实体or消息类型为kong，不能正常使用模板");
        }
        return tplMapData;
    }



    /**
     * 使用业务插件消息 计算消息模板
     *
     * @param entityNumber
     * @param info
     * @param bizPlugin
     */
    private static Map<String, Object> calculateMessageByBizPlugin(String entityNumber, Object info, String bizPlugin) {
        Map<String, Object> resultMap = new HashMap<>();
        logger.info(String.format("calculateMessageByBizPlugin, and plugin is %s", bizPlugin));
        // The plugin receives the business data id for a MessageInfo and the task id for a to-do
        // as businessKey.
        Long businessKey = 0L;
        if (info instanceof MessageInfo) {
            MessageInfo messageInfo = (MessageInfo) info;
            businessKey = messageInfo.getBizDataId();
        } else {
            ToDoInfo todoInfo = (ToDoInfo) info;
            businessKey = todoInfo.getTaskId();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", entityNumber);
        params.put("businessKey", businessKey);

        try {
            Map<String, Object> calculateResult = MessageEventListenerUtils
                    .calculateMessageContent(bizPlugin, params);
            // Only non-blank plugin results overwrite the existing title; a blank result keeps
            // what the message already had.
            if (StringUtils.isNotBlank(calculateResult.get(MESSAGETITLE))) {
                if (info instanceof MessageInfo) {
                    MessageInfo messageInfo = (MessageInfo) info;
                    messageInfo.setMessageTitle((LocaleString) calculateResult.get(MESSAGETITLE));
                } else {
                    ToDoInfo todoInfo = (ToDoInfo) info;
                    todoInfo.setToDoTitle((LocaleString) calculateResult.get(MESSAGETITLE));
                    resultMap.put(TODOTITLE, calculateResult.get(MESSAGETITLE));
                }
            }
            // Same rule for content: blank plugin output leaves the existing content in place.
            if (StringUtils.isNotBlank(calculateResult.get(MESSAGECONTENT))) {
                if (info instanceof MessageInfo) {
                    MessageInfo messageInfo = (MessageInfo) info;
                    messageInfo.setMessageContent((LocaleString) calculateResult.get(MESSAGECONTENT));
                } else {
                    ToDoInfo todoInfo = (ToDoInfo) info;
                    todoInfo.setToDoContent((LocaleString) calculateResult.get(MESSAGECONTENT));
                    resultMap.put(TODOCONTENT, calculateResult.get(MESSAGECONTENT));
                }
            }
        } catch (Exception e) {
            // A plugin failure is only logged; values set before the exception stay on the message
            // and in the returned map.
            logger.info("calculateMessageByBizPlugin-hasException:" + WfUtils.getExceptionStacktrace(e));
        }
        return resultMap;
    }



    /**
     * 使用消息模板计算消息
     * 
     * @param template
     * @param messageInfo
     * @param entityNumber
     */
    private static void calculateMessageByTemplate(ILocaleString template, MessageInfo messageInfo,
            String entityNumber) {
        // For a MessageInfo the channel is always the message's own notify type, not the service
        // config key.
        String channel = messageInfo.getNotifyType();
        if (template != null) {
            // The split always yields both a title and a content entry, each possibly an empty
            // locale string.
            Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
            try {
                DynamicObject bizEntityObject = null;
                // When the caller passed the business object as JSON in the params, expressions
                // are evaluated against that parsed object instead of loading the record by
                // bizDataId.
                if (messageInfo.getParams().get(BIZENTITYOBJECT) != null) {
                    String bizEntity = (String) messageInfo.getParams().get(BIZENTITYOBJECT);
                    bizEntityObject = DynamicObjectJsonSerializer.parseDynamicObjectJson(bizEntity, entityNumber);
                }
                // 消息内容
                if (WfUtils.isNotEmpty(templateInfo.get(CONTENT))) {
                    ILocaleString messageContent = null;
                    Map<String, Object> params = messageInfo.getParams();
                    // Puts the message id into the params map taken from messageInfo so that
                    // template evaluation can refer to it.
                    params.put(MSGID, messageInfo.getId());
                    if (bizEntityObject != null) {
                        messageContent = calcContent(bizEntityObject, templateInfo.get(CONTENT),params, channel);
                    } else {
                        messageContent = calcContent(messageInfo.getBizDataId(), entityNumber,
                                templateInfo.get(CONTENT),params, channel);
                    }
                    // An evaluation that yields no text falls back to appending the link to the
                    // message's existing content.
                    if (WfUtils.isNotEmpty(messageContent)) {
                        messageInfo.setMessageContent(messageContent);
                    } else {
                        wrapMessageContent(channel, messageInfo, null);
                    }
                } else {
                    // 当解析内容为空时，追加处理链接
                    wrapMessageContent(channel, messageInfo, null);
                }
                // 消息标题
                if (WfUtils.isNotEmpty(templateInfo.get(TITLE))) {
                    ILocaleString messageTitle = null;
                    if (bizEntityObject != null) {
                        messageTitle = calcContent(bizEntityObject, templateInfo.get(TITLE),messageInfo.getParams(), channel);
                    } else {
                        messageTitle = calcContent(messageInfo.getBizDataId(), entityNumber, templateInfo.get(TITLE),messageInfo.getParams(), channel);
                    }
                    if (WfUtils.isNotEmpty(messageTitle)) {
                        messageInfo.setMessageTitle(messageTitle);
                    }
                }
            } catch (Exception e) {
                // Any evaluation error is logged and leaves the message with whatever content or
                // title had been set before it.
                logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因："
                        + WfUtils.getExceptionStacktrace(e));
            }
        } else {
            // 当模板为空时，追加处理链接
            wrapMessageContent(channel, messageInfo, null);
        }
    }



    /**
     * 使用待办消息模板计算待办信息
     *
     * @param template
     * @param taskMsg
     * @param entityNumber
     * @param channel
     * @return Map<String,Object>
     */
    private static Map<String, Object> calculateMessageByTemplate(ILocaleString template, ITaskMsg taskMsg,
            String entityNumber, String channel) {
        // Collects the evaluated to-do content and title so the caller can report them; entries
        // are added only when non-empty.
        Map<String, Object> resultMap = new HashMap<>();
        if (template != null) {
            Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
            try {
                // 消息内容
                LocaleString messageContent = (LocaleString) calcContent(taskMsg.getTaskId(), entityNumber,
                    templateInfo.get(CONTENT),taskMsg.getParams(), channel);
                if (WfUtils.isNotEmpty(messageContent)) {
                    // Sets both the plain text for the current locale and the full multi-language
                    // value on the task message.
                    taskMsg.setContent(messageContent.getLocaleValue());
                    taskMsg.setToDoContent(messageContent);
                    resultMap.put(TODOCONTENT, messageContent);
                } else {
                    wrapMessageContent(channel, null, taskMsg);
                }
                // 消息标题
                LocaleString messageTitle = (LocaleString) calcContent(taskMsg.getTaskId(),entityNumber, templateInfo.get(TITLE),taskMsg.getParams(), channel);
                if (WfUtils.isNotEmpty(messageTitle)) {
                    taskMsg.setTitle(messageTitle.getLocaleValue());
                    taskMsg.setToDoTitle(messageTitle);
                    resultMap.put(TODOTITLE, messageTitle);
                }
            } catch (Exception e) {
                logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因："
                        + WfUtils.getExceptionStacktrace(e));
                // On failure the handling link is still appended so SMS and email to-dos keep a
                // usable link.
                wrapMessageContent(channel, null, taskMsg);
            }
        } else {
            // 当模板为空时，追加处理链接
            wrapMessageContent(channel, null, taskMsg);
        }
        return resultMap;
    }



    /**
     * 拆分消息模板
     * 
     * @param msgTemplate
     * @param channel
     * @return
     */
    private static Map<String, ILocaleString> splitMessageTemplate(ILocaleString msgTemplate, String channel) {
        // Each language entry of the template is JSON with title and content, falling back to
        // emailTitle and emailContent; an entry that is not JSON is taken whole as content.
        // Example: {zh_CN: "{\"title\":\"T\",\"content\":\"C\"}", en: "plain"} gives title {zh_CN:
        // T} and content {zh_CN: C, en: plain}.
        Map<String, ILocaleString> templateInfo = new HashMap<>();
        ILocaleString titleLocalString = new LocaleString();
        ILocaleString contentLocalString = new LocaleString();
        for (Entry<String, String> entry : msgTemplate.entrySet()) {
            String value = entry.getValue();
            if (WfUtils.isNotEmpty(value)) {
                Object title = null;
                Object content = null;
                try {
                    Map<String, Object> template = SerializationUtils.fromJsonString(value, Map.class);
                    title = template.get(TITLE);
                    if (WfUtils.isEmptyString(title)) {
                        title = template.get("emailTitle");
                    }
                    content = template.get(CONTENT);
                    if (WfUtils.isEmptyString(content)) {
                        content = template.get("emailContent");
                    }
                } catch (Exception e) {
                    // 兼容老模板
                    content = value;
                }
                // Blank values are skipped, so a language without a title simply has no entry in
                // the title locale string.
                if (title != null && StringUtils.isNotBlank(title)) {
                    titleLocalString.setItem(entry.getKey(), (String) title);
                }
                if (content != null && StringUtils.isNotBlank(content)) {
                    contentLocalString.setItem(entry.getKey(), (String) content);
                }
            }
        }
        // Both keys are always present so callers can read them without null checks on the map.
        templateInfo.put(TITLE, titleLocalString);
        templateInfo.put(CONTENT, contentLocalString);
        return templateInfo;
    }



    /**
     * Evaluates each language of the template against an already loaded business object, building
     * a locale string with one entry per language.
     */
    private static ILocaleString calcContent(DynamicObject bizEntityObject, ILocaleString messageTemplate,
       Map<String, Object> param,String channel) {
        ILocaleString resultContent = new LocaleString();
        // With no business object nothing can be evaluated, so an empty locale string is returned
        // and callers treat it as no text.
        if (bizEntityObject == null) {
            logger.info(String.format("calcContent--dynamicEntityObject is null--tpl=%s", messageTemplate));
            return resultContent;
        }
        String key = null;
        String value = null;
        try {
            logger.info(String.format("calcContent--inter--tpl=%s", messageTemplate));
            for (Entry<String, String> entry : messageTemplate.entrySet()) {
                key = entry.getKey();
                // For the MC channel the "commonlang" entry is left out of the result entirely.
                if (MessageChannels.MC.getNumber().equals(channel) && "commonlang".equalsIgnoreCase(key)) {
                    continue;
                }
                value = entry.getValue();
                // An empty template value still produces an entry, with empty text, for that
                // language.
                String content = "";
                logger.info(String.format("calcContent--forbefore--key=%s--value=%s", key, value));
                if (WfUtils.isNotEmpty(value)) {
                    WorkflowService service = (WorkflowService) ServiceFactory
                            .getService("WorkflowService");
                    // The scope carries the channel as the transient variable apptype so template
                    // expressions can depend on it.
                    BusinessModelVariableScope scope = new BusinessModelVariableScope(bizEntityObject);
                    scope.setTransientVariable(APPTYPE, channel);
                    content = service.getRepositoryService().getMsgTemplateValuesCmd(value, bizEntityObject, scope,
                        null);
                    logger.info(String.format("calcContent--forafter--key=%s--tpl=%s", key, content));
                }
                resultContent.setItem(key, content);
            }
        } catch (Exception e) {
            logger.info(String.format("calcContent--catch--key=%s--value=%s--exception=%s", key, value,
                    WfUtils.getExceptionStacktrace(e)));
        }
        return resultContent;
    }



    /**
     * Evaluates a language-to-template map against a business object with no channel handling; the
     * entity id is read only for logging.
     */
    protected static ILocaleString calcMessageTemplate(final DynamicObject entityObject,
            Map<String, String> template) {
        ILocaleString resultContent = new LocaleString();
        for (Entry<String, String> entry : template.entrySet()) {
            String lang = entry.getKey();
            String value = entry.getValue();
            String content = "";
            long entityId = entityObject.getLong("id");
            logger.info(
                    String.format("calcContent--for--id=%s---key=%s--value=%s", entityId, lang, value));
            if (WfUtils.isNotEmpty(value)) {
                WorkflowService service = (WorkflowService) ServiceFactory
                        .getService("WorkflowService");
                BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
                content = service.getRepositoryService().getMsgTemplateValuesCmd(value, entityObject, scope, null);
                logger.info(String.format("calcContent--catch--id=%s--key=%s--tpl=%s", entityId, lang,
                    content));
            }
            resultContent.setItem(lang, content);
        }
        return resultContent;
    }



    /**
     * Loads the business record by id and entity number and evaluates each language of the
     * template against it, returning an empty locale string when either identifier is empty.
     */
    private static ILocaleString calcContent(Long bussinessKey, String entityNumber, ILocaleString messageTemplate,
       Map<String, Object> param,String channel) {
        ILocaleString resultContent = new LocaleString();
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(bussinessKey)) {
            logger.info(
                String.format("calcContent--functionParamterError--id=%s--entity=%s--tpl=%s", bussinessKey,
                    entityNumber, messageTemplate));
            return resultContent;
        }
        DynamicObject entityObject = null;
        String key = null;
        String value = null;
        try {
            logger.info(
                String.format("calcContent--inter--id=%s--entity=%s--tpl=%s", bussinessKey, entityNumber,
                    messageTemplate));
            try {
                // If loading a wf_task record throws, the same id is retried as a history task
                // instance so finished tasks still resolve.
                entityObject = BusinessDataServiceHelper.loadSingle(bussinessKey, entityNumber);
            } catch (Exception e) {
                logger.info(
                    String.format("calcContent--loadEntityError--id=%s--entity=%s--object=%s", bussinessKey,
                        entityNumber, entityObject));
                // 待办加载失败时，尝试从历史任务中加载
                if (entityObject == null && "wf_task".equalsIgnoreCase(entityNumber)) {
                    try {
                        entityObject = BusinessDataServiceHelper.loadSingle(bussinessKey, "wf_hitaskinst");
                    } catch (Exception e1) {
                        logger.info(String.format("calcContent--loadEntityError-notfindhitask--id=%s--entity=%s--object=%s",
                            bussinessKey, entityNumber, entityObject));
                    }
                }
            }

            logger.info(String.format("calcContent--loadover--id=%s--entity=%s", bussinessKey, entityNumber));
            // Adds the channel under apptype to the caller's own params map before per-language
            // copies are made from it.
            param.put(APPTYPE, channel);
            for (Entry<String, String> entry : messageTemplate.entrySet()) {
                key = entry.getKey();
                // As in the other overload, MC messages skip the "commonlang" language entry.
                if (MessageChannels.MC.getNumber().equals(channel) && "commonlang".equalsIgnoreCase(key)) {
                    continue;
                }
                value = entry.getValue();
                String content = "";
                logger.info(String.format("calcContent--for--id=%s--entity=%s--key=%s--value=%s",
                    bussinessKey, entityNumber, key, value));
                if (WfUtils.isNotEmpty(value)) {
                    WorkflowService service = (WorkflowService) ServiceFactory
                            .getService("WorkflowService");
                    // For tasks the live task is preferred: its dynamic object and the task entity
                    // serve as evaluation scope, with params reduced to the current language.
                    if ("wf_task".equalsIgnoreCase(entityNumber)) {
                        TaskEntity entity = (TaskEntity) service.getTaskService().getTask(bussinessKey);
                        if (entity != null) {
                            content = service.getRepositoryService().getMsgTemplateValuesCmd(value,
                                entity.getDynamicObject(), entity, wrapMessageParam(param, key));
                        } else {
                            // No live task was found, so evaluation falls back to the loaded
                            // record, which may be the history instance.
                            BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
                            scope.setTransientVariable(APPTYPE, channel);
                            content = service.getRepositoryService().getMsgTemplateValuesCmd(value, entityObject,
                                scope, wrapMessageParam(param, key));
                        }
                    } else {
                        // Other entities go through the overload that takes the id and entity
                        // number as strings; the per-language params are not passed on this path.
                        BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
                        scope.setTransientVariable(APPTYPE, channel);
                        content = service.getRepositoryService().getMsgTemplateValuesCmd(bussinessKey.toString(),
                            entityNumber, value, scope);
                    }
                    logger.info(String.format("calcContent--catch--id=%s--entity=%s--key=%s--tpl=%s",
                        bussinessKey, entityNumber, key, content));
                }
                resultContent.setItem(key, content);
            }
        } catch (Exception e) {
            logger.info(String.format("calcContent--catch--id=%s--entity=%s--key=%s--value=%s--exception=%s",
                bussinessKey, entityNumber, key, value, WfUtils.getExceptionStacktrace(e)));
        }
        return resultContent;
    }



    /**
     * Builds a fresh per-language copy of the params; the original map is not changed.
     * Locale-string values become the text for lang, falling back to the "GLang" item when that
     * text is blank. Example: lang en and value {GLang: "X"} give "X"; a "parsesubject" JSON
     * string is parsed to a locale string first.
     */
    private static Map<String, Object> wrapMessageParam(Map<String, Object> param, String lang) {
        Map<String, Object> p = new HashMap<>();
        for (Entry<String, Object> entry : param.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("parsesubject".equals(key) && StringUtils.isNotBlank(value)) {
                value = SerializationUtils.fromJsonString((String) value, LocaleString.class);
            }
            if (value instanceof LocaleString) {
                LocaleString pp = (LocaleString) value;
                if (StringUtils.isBlank(pp.getItem(lang))
                        && StringUtils.isNotBlank(pp.getItem("GLang"))) {
                    p.put(key, pp.getItem("GLang"));
                    continue;
                }
                p.put(key, pp.getItem(lang));
                continue;
            }
            p.put(key, value);
        }
        // Adds the current language so template evaluation can read it as a plain parameter.
        p.put("lang", lang);
        return p;
    }
    
    /**
     * A task message takes priority; messageInfo is used only when taskMsg is null. Channels other
     * than SMS and email are left unchanged.
     */
    private static void wrapMessageContent(String channel, MessageInfo messageInfo, ITaskMsg taskMsg) {
        if (taskMsg != null) {
            // sms渠道，按参数控制是否带上处理链接，默认带上
            Object showUrlInSms = taskMsg.getParams().get("showurlinwfsms");
            // For SMS the link is appended unless the showurlinwfsms parameter is present and
            // false.
            if (MessageChannels.SMS.getNumber().equals(channel)
                    && (showUrlInSms == null || (boolean) showUrlInSms)) {
                wrapMessageContent(taskMsg, taskMsg.getToDoContent());
            }
            // 邮件渠道，带上处理链接并增加提示文字
            if (MessageChannels.EMAIL.getNumber().equals(channel)) {
                wrapMessageContent(taskMsg, taskMsg.getToDoContent());
            }
        } else {
            // sms渠道，按参数控制是否带上处理链接，默认带上
            Object showUrlInSms = messageInfo.getParams().get("showurlinwfsms");
            if (MessageChannels.SMS.getNumber().equals(channel)
                    && (showUrlInSms == null || (boolean) showUrlInSms)) {
                wrapMessageContent(messageInfo, messageInfo.getMessageContent());
            }
            // 邮件渠道，带上处理链接并增加提示文字
            if (MessageChannels.EMAIL.getNumber().equals(channel)) {
                wrapMessageContent(messageInfo, messageInfo.getMessageContent());
            }
        }
    }
    
    /**
     * Appends a localized prompt and the task URL to each of zh_CN, zh_TW and en. The tip without
     * a leading comma is chosen when the zh_CN text already ends with "。" or "！"; for example
     * "请审批。" gets the bare tip, while "请审批" gets the comma-prefixed one.
     */
    private static void wrapMessageContent(ITaskMsg taskMsg, LocaleString content) {
        String url = taskMsg.getUrl();
        ILocaleString tips = new LocaleString();
        if (WfUtils.isNotEmpty(url)) {
            // 附上处理链接
            String valueCN = content.getLocaleValue_zh_CN();
            if (WfUtils.isNotEmpty(valueCN)
                    && (valueCN.endsWith("。") || valueCN.endsWith("！"))) {
                tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3",
                    "bos-wf-engine");
            } else {
                tips = WfUtils.getPromptWordLocaleString("，可以打开下面链接处理 ", "MessageServiceUtil_2",
                    "bos-wf-engine");
            }
            String contentZh = content.getLocaleValue_zh_CN() + tips.getLocaleValue_zh_CN() + url;
            String contentTw = content.getLocaleValue_zh_TW() + tips.getLocaleValue_zh_TW() + url;
            String contentEn = content.getLocaleValue_en() + tips.getLocaleValue_en() + url;
            taskMsg.setToDoContent(
                (LocaleString) WfUtils.getMultiLangValue(contentZh, contentTw, contentEn));
        } else {
            // Without a URL the content is stored back unchanged, so the to-do still receives the
            // given value.
            taskMsg.setToDoContent(content);
        }
    }

    /**
     * Same link wrapping for plain messages, using the mobile content URL instead of the task URL.
     */
    private static void wrapMessageContent(MessageInfo messageInfo, ILocaleString content) {
        String url = messageInfo.getMobContentUrl();
        ILocaleString tips = new LocaleString();
        if (WfUtils.isNotEmpty(url)) {
            // 附上处理链接
            String valueCN = content.getLocaleValue_zh_CN();
            if (WfUtils.isNotEmpty(valueCN)
                    && (valueCN.endsWith("。") || valueCN.endsWith("！"))) {
                tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3",
                    "bos-wf-engine");
            } else {
                tips = WfUtils.getPromptWordLocaleString("，可以打开下面链接处理 ", "MessageServiceUtil_2",
                    "bos-wf-engine");
            }
            // Unlike the task version, a language whose text is empty stays empty here rather than
            // receiving a tip and link of its own.
            String contentZh = WfUtils.isEmpty(content.getLocaleValue_zh_CN()) ? ""
                    : content.getLocaleValue_zh_CN() + tips.getLocaleValue_zh_CN() + url;
            String contentTw = WfUtils.isEmpty(content.getLocaleValue_zh_TW()) ? ""
                    : content.getLocaleValue_zh_TW() + tips.getLocaleValue_zh_TW() + url;
            String contentEn = WfUtils.isEmpty(content.getLocaleValue_en()) ? ""
                    : content.getLocaleValue_en() + tips.getLocaleValue_en() + url;
            messageInfo.setMessageContent(
                WfUtils.getMultiLangValue(contentZh, contentTw, contentEn));
        } else {
            // No mobile URL: the content is set as given, without a prompt or link.
            messageInfo.setMessageContent(content);
        }
    }

}
