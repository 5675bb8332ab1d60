/*
 * Routes workflow to-dos and messages through the configured message channels.
 * initMessageServiceConfig loads the enabled msg_channel records into a config list, and init
 * turns each config into a handler, created by reflection and keyed by channel number. Most to-do
 * and message methods return at once when WfUtils.isTesting() is true; otherwise they build a
 * command object and run it. getCacheConfigValue reads a channel's mobileappconfig JSON and
 * memoizes the values in a map, which each config reload clears. deleteProcessIntacne asks the
 * handler of each channel linked to the "task" message type to drop one process instance's data.
 */
package kd.bos.workflow.engine.msg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.cmd.CoordinateRecordToDoCmd;
import kd.bos.workflow.engine.msg.cmd.CreateToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DealMessageCmd;
import kd.bos.workflow.engine.msg.cmd.DealToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DeleteDealToDoAndCreateToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DeleteToDoCmd;
import kd.bos.workflow.engine.msg.cmd.SendMessageCmd;
import kd.bos.workflow.engine.msg.cmd.SendTextMessageForNodeCmd;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskInfo;

public class MessageServiceImpl implements MessageService {
    private static Log logger = LogFactory.getLog(MessageServiceImpl.class);
    /**
     * Fallback public-account key, used when no pubaccNumber is given and as the default entry
     * inside a channel's mobileappconfig array.
     */
    public static final String SYSTEMPUBACC = "systempubacc";
    /**
     * Field name read from each mobileappconfig JSON entry to match it against the wanted public
     * account.
     */
    public static final String PUBACCNUMBER = "pubaccnumber";
    /**
     * Channel handlers keyed by serviceKey (the channel number); register fills this map and
     * getService reads it.
     */
    private final Map<String, AbstractMessageServiceHandler> services = new HashMap<>();

    /**
     * Async flag passed to the commands of every method that takes no explicit async argument.
     */
    private final boolean DEFAULT_ASYNC = true;

    /**
     * Set only by the two-argument constructor; otherwise null.
     */
    private String accountId;
    private List<MessageServiceConfig> messageServiceConfigs;

    private ProcessEngineConfigurationImpl processEngineConfiguration = null;
    /**
     * Taken from WfCacheHelper.getMsgConfig() on each successful config load.
     */
    private String hashTag;

    /**
     * Memo for getCacheConfigValue, keyed by type + pubaccNumber + configName concatenated;
     * cleared on every config reload.
     */
    private Map<String, String> cacheConfigValue = new HashMap<>();

    public MessageServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public MessageServiceImpl(ProcessEngineConfigurationImpl processEngineConfigurationImpl, String accountId) {
        this.accountId = accountId;
        this.processEngineConfiguration = processEngineConfigurationImpl;
    }

    /**
     * Reuses the same list instance and clears it before refilling. If loading throws, the error
     * is logged and not rethrown, so the list may be left partly filled and the caches below are
     * not cleared.
     */
    public void initMessageServiceConfig() {
        if (messageServiceConfigs == null) {
            messageServiceConfigs = new ArrayList<>();
        }
        try {
            messageServiceConfigs.clear();
            // A null filter loads every channel record; the channels are filtered in the loop
            // below.
            DynamicObject[] objs = BusinessDataServiceHelper.load("msg_channel", "id,enable,number,name,serviceclass,mobileappconfig,createDate,modifyDate", null);
            for (DynamicObject obj : objs) {
                boolean avaliable = obj.getBoolean("enable");
                // Only enabled channels other than "sysnotice" become configs, so every stored
                // config is available.
                if (avaliable && !"sysnotice".equals(obj.get("number"))) {
                    MessageServiceConfig config = new MessageServiceConfig();
                    config.setAvaliable(avaliable);
                    config.setId(obj.get("id").toString());
                    config.setMessageServiceName(obj.getLocaleString("name"));
                    config.setServiceKey(obj.getString("number"));
                    config.setServiceClass(obj.getString("serviceclass"));
                    config.setMobileappconfig(obj.getString("mobileappconfig"));
                    messageServiceConfigs.add(config);
                }
            }
            // hashTag is refreshed before the cached notify types and the local memo are dropped.
            hashTag = WfCacheHelper.getMsgConfig();
            // 删除缓存信息
            WfCacheHelper.removeDefaultNotifyType("message");
            WfCacheHelper.removeDefaultNotifyType("task");
            WfCacheHelper.removeDefaultNotifyType("alarm");
            WfCacheHelper.removeDefaultNotifyType("warning");
            // Clearing the memo forces getCacheConfigValue to parse the new mobileappconfig JSON
            // on its next lookup.
            cacheConfigValue.clear();
        } catch (Exception e) {
            String error =
                    String.format(ResManager.loadKDString("获取消息服务配置信息发生异常，异常信息如下：%s", "MessageServiceImpl_1", "bos-wf-engine", new Object[0]), e.getMessage());
            logger.error(error);
        }
    }

    /**
     * 初始化配置信息
     */
    @Override
    public void init() {
        // Configs must be loaded before registering. services is not cleared here, so a reload
        // replaces handlers with the same key and keeps the others.
        initMessageServiceConfig();
        for (MessageServiceConfig config : messageServiceConfigs) {
            register(config);
        }
    }

    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        // Returns the same list that initMessageServiceConfig clears and refills, not a copy.
        return this.messageServiceConfigs;
    }

    /**
     * Adds one handler to services. It skips an unavailable config and a config with no key or
     * class, and logs a warning, not an exception, when instantiation or the cast fails.
     */
    private void register(MessageServiceConfig config) {
        if (!config.isAvaliable()) {
            String info =
                    String.format(ResManager.loadKDString("消息服务配置为不可用，无需注册该服务。具体配置信息如下：%s", "MessageServiceImpl_2", "bos-wf-engine", new Object[0]),
                            config);
            logger.info(info);
            return;
        }

        String serviceKey = config.getServiceKey();
        String serviceClass = config.getServiceClass();

        if (WfUtils.isEmpty(serviceKey) || WfUtils.isEmpty(serviceClass)) {
            String warning = String.format(
                    ResManager.loadKDString("消息服务注册失败，serviceKey或serviceClass未找到，具体配置信息如下：%s", "MessageServiceImpl_3", "bos-wf-engine", new Object[0]),
                    config);
            logger.warn(warning);
            return;
        }

        AbstractMessageServiceHandler serviceHandler = null;
        try {
            serviceHandler = (AbstractMessageServiceHandler)ReflectUtil.instantiate(serviceClass);
            // The config is attached before the handler is put in the map, so any registered
            // handler already carries its config.
            serviceHandler.setConfig(config);
            // A duplicate serviceKey replaces the earlier handler.
            services.put(serviceKey, serviceHandler);
        } catch (Exception e) {
            String warning = String.format(ResManager.loadKDString("消息服务注册失败，实例化消息服务处理器发生异常，具体配置信息如下：%1$s \n具体的异常信息如下：%2$s", "MessageServiceImpl_4",
                    "bos-wf-engine", new Object[0]), config, e.getMessage());
            logger.warn(warning);
        }
    }

    /**
     * 新建待办任务
     * 
     * @param taskId
     */
    @Override
    public void createToDo(Long taskId) {
        if (WfUtils.isTesting()) {
            return;
        }
        // The id-based form passes a null entity; the entity-based overload below passes a null id
        // instead.
        new CreateToDoCmd(taskId, null, this.DEFAULT_ASYNC).execute(Context.getCommandContext());
    }

    /**
     * 创建转交待办
     * 
     * @param taskId 任务id
     */
    @Override
    public void createTransferToDo(Long taskId) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Same as createToDo but tags the to-do with the TRANSFER message type number.
        new CreateToDoCmd(taskId, null, this.DEFAULT_ASYNC, MessageTypeEnum.TRANSFER.getNumber()).execute(Context.getCommandContext());
    }

    /**
     * 创建指定用户组的转交待办
     * 
     * @param taskId
     * @param userIds
     */
    @Override
    public void createTransferToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Limits the transfer to-do to the given users.
        new CreateToDoCmd(taskId, null, this.DEFAULT_ASYNC, MessageTypeEnum.TRANSFER.getNumber(), userIds).execute(Context.getCommandContext());
    }

    /**
     * 创建协办待办
     * 
     * @param taskId 任务id
     */
    @Override
    public void createCoordinateToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Tags the to-do with the COORDINATE type number for the given users; this overload keeps
        // the testing guard.
        new CreateToDoCmd(taskId, null, this.DEFAULT_ASYNC, MessageTypeEnum.COORDINATE.getNumber(), userIds).execute(Context.getCommandContext());
    }

    /**
     * 拆分用户组
     *
     * @param taskId 流程任务id
     * @param userIds 用户id
     * @param firstUserIds 第一组用户id
     * @param secondUserIds 第二组用户id
     */
    private void divideUsers(Long taskId, List<Long> userIds, List<Long> firstUserIds, List<Long> secondUserIds) {
        QFilter q2 = new QFilter("taskid", "=", taskId);
        List<Long> existUserIds = new ArrayList<>();
        DynamicObject[] loads = BusinessDataServiceHelper.load("wf_hiparticipant", "userid", new QFilter[] {q2});
        // A null or empty result leaves existUserIds empty, so every user goes to firstUserIds.
        if (loads != null && loads.length > 0) {
            for (DynamicObject load : loads) {
                Long userId = load.getLong("userId");
                if (!existUserIds.contains(userId)) {
                    existUserIds.add(userId);
                }
            }
        }
        for (Long userId : userIds) {
            if (existUserIds.contains(userId)) {
                if (!secondUserIds.contains(userId)) {
                    secondUserIds.add(userId);
                }
            } else {
                if (!firstUserIds.contains(userId)) {
                    firstUserIds.add(userId);
                }
            }
        }
    }

    /**
     * 新建待办任务，传入task实体
     * 
     * @param task
     */
    @Override
    public void createToDo(TaskEntity task) {
        if (WfUtils.isTesting()) {
            return;
        }
        new CreateToDoCmd(null, task, this.DEFAULT_ASYNC).execute(Context.getCommandContext());
    }

    /**
     * 处理协办记录待办
     * 
     * @param taskId
     * @param userIds
     */
    @Override
    public void dealCoordinateRecordToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Passes the task, the users, a literal true and the default async flag.
        new CoordinateRecordToDoCmd(taskId, userIds, true, this.DEFAULT_ASYNC).execute(Context.getCommandContext());
    }

    @Override
    public void deleteToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        // This overload runs with check set to true and the default async flag.
        DeleteToDoCmd cmd = new DeleteToDoCmd(taskId, userIds, this.DEFAULT_ASYNC, true);
        cmd.execute(Context.getCommandContext());
    }

    /**
     * 删除待办任务
     * 
     * @param taskId
     * @param userIds
     * @param async
     * @param check
     */
    @Override
    public void deleteToDo(Long taskId, List<Long> userIds, boolean async, boolean check) {
        if (WfUtils.isTesting()) {
            return;
        }
        DeleteToDoCmd cmd = new DeleteToDoCmd(taskId, userIds, async, check);
        cmd.execute(Context.getCommandContext());
    }

    /**
     * 删除待办任务
     */
    @Override
    public void deleteToDo(Long taskId, List<Long> userIds, boolean check) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Takes the caller's check value with the default async flag.
        DeleteToDoCmd cmd = new DeleteToDoCmd(taskId, userIds, this.DEFAULT_ASYNC, check);
        cmd.execute(Context.getCommandContext());
    }

    /**
     * 处理待办任务
     * 
     * @param task
     * @param userId
     */
    @Override
    public void dealToDo(TaskInfo task, Long userId, boolean async, boolean check) {
        if (WfUtils.isTesting()) {
            return;
        }
        DealToDoCmd cmd = new DealToDoCmd(task, userId, async, check);
        cmd.execute(Context.getCommandContext());
    }

    @Override
    public void dealToDo(TaskInfo task, Long userId, boolean async) {
        if (WfUtils.isTesting()) {
            return;
        }
        // check defaults to true here.
        DealToDoCmd cmd = new DealToDoCmd(task, userId, async, true);
        cmd.execute(Context.getCommandContext());
    }

    @Override
    public void batchDealToDo(List<TaskEntity> tasks, Long userId, boolean async) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Uses the list constructor, so one command handles every task for the same user.
        DealToDoCmd cmd = new DealToDoCmd(tasks, userId, async, true);
        cmd.execute(Context.getCommandContext());
    }

    /**
     * 删除已办，重新创建待办
     * 
     * @param taskId
     */
    @Override
    public void deleteDealToDoAndCreateToDo(Long taskId) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Runs through the engine's command executor rather than executing directly against
        // Context.getCommandContext() like the other methods.
        this.processEngineConfiguration.getCommandExecutor()
            .execute(new DeleteDealToDoAndCreateToDoCmd(taskId, this.DEFAULT_ASYNC));
    }

    /**
     * 发送消息
     * 
     * @param ctx
     * @param msg
     */
    @Override
    public void sendMessage(MessageContext ctx, MessageInfo msg) {
        if (WfUtils.isTesting()) {
            return;
        }
        SendMessageCmd cmd = new SendMessageCmd(ctx, msg, this.DEFAULT_ASYNC);
        cmd.execute(Context.getCommandContext());
    }

    /**
     * Exposes the live handler map, not a copy.
     */
    public Map<String, AbstractMessageServiceHandler> getServcies() {
        return services;
    }

    /**
     * Returns null when no handler is registered for the key; callers such as deleteProcessIntacne
     * check for this.
     */
    public AbstractMessageServiceHandler getService(String key) {
        return this.services.get(key);
    }

    /**
     * 发送节点消息通知
     * 
     * @param execution
     * @param activityId
     * @param ret
     * @param sentevtOut
     */
    @Override
    public void sendMessageForNode(DelegateExecution execution, String activityId, List<MessageSendModel> ret,
        String sentevtOut) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Passes a literal true for async, the same value as DEFAULT_ASYNC.
        SendTextMessageForNodeCmd cmd = new SendTextMessageForNodeCmd(execution, activityId, ret, sentevtOut, true);
        cmd.execute(Context.getCommandContext());
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String getDefaultNotifyType(String type) {
        // Returns the channel numbers for the message type as a comma-separated string, the form
        // deleteProcessIntacne splits.
        return MessageServiceHelper.getChannelsByMsgTypeNum(type);
    }

    @Override
    public String getHashTag() {
        return hashTag;
    }

    /**
     * Looks up one setting of a channel's mobile app config for a public account and always
     * returns a non-null string. It finds the entry for the account in the channel's JSON array,
     * or else the systempubacc entry, and memoizes the value.
     */
    @Override
    public String getCacheConfigValue(String type, String configName, String pubaccNumber, String entityNumber) {

        // A null or blank account becomes SYSTEMPUBACC, so the memo key and the lookup below
        // always use a non-blank account.
        pubaccNumber = (pubaccNumber == null || StringUtils.isBlank(pubaccNumber.trim())) ? SYSTEMPUBACC : pubaccNumber;

        // Example: type "email", blank account and configName "appId" give the key
        // "emailsystempubaccappId".
        String key = String.format("%s%s%s", type, pubaccNumber, configName);

        String value = cacheConfigValue.get(key);

        // A memo hit with a non-empty value skips the JSON parse; an empty value also counts as a
        // miss and is looked up again.
        if (WfUtils.isEmpty(value) && messageServiceConfigs != null && messageServiceConfigs.size() > 0) {
            for (MessageServiceConfig config : messageServiceConfigs) {
                // Channel keys match the type case-insensitively. If several configs match, each
                // parses and writes the memo, and the last one wins.
                if (config.getServiceKey().equalsIgnoreCase(type)) {
                    String mobileappconfig = config.getMobileappconfig();
                    if (StringUtils.isNotEmpty(mobileappconfig)) {

                        JSONArray configArray = JSONArray.parseArray(mobileappconfig);

                        String targetKey = null;
                        JSONObject targetConfigObject = null;
                        JSONObject systemConfigObject = null;
                        // pubaccNumber was defaulted above, so the entry is looked up by that
                        // account.
                        if (StringUtils.isNotBlank(pubaccNumber)) {
                            targetKey = pubaccNumber;
                        } else {
                            targetKey = MetadataServiceHelper.getDataEntityType(entityNumber).getAppId();
                            if (StringUtils.isBlank(targetKey)) {
                                targetKey = SYSTEMPUBACC;
                            }
                        }

                        // One pass records both the target entry and the systempubacc entry; if an
                        // account occurs twice, the later entry wins.
                        for (int i = 0; i < configArray.size(); i++) {
                            JSONObject configObject = configArray.getJSONObject(i);

                            if (targetKey.equalsIgnoreCase(configObject.getString(PUBACCNUMBER))) {
                                targetConfigObject = configObject;
                            }

                            if (SYSTEMPUBACC.equalsIgnoreCase(configObject.getString(PUBACCNUMBER))) {
                                systemConfigObject = configObject;
                            }
                        }

                        // An account with no entry of its own falls back to the systempubacc
                        // entry.
                        if (targetConfigObject == null) {
                            targetConfigObject = systemConfigObject;
                        }

                        if (targetConfigObject != null) {
                            // fastjson getString returns null when the entry has no such field.
                            value = targetConfigObject.getString(configName);

                            // 缓存其他的记录
                            Set<String> keys = targetConfigObject.keySet();
                            // Every field of the chosen entry is memoized under the requested
                            // account, so later lookups of other settings skip the parse.
                            for (String tmp : keys) {
                                String tempKey = String.format("%s%s%s", type, pubaccNumber, tmp);
                                cacheConfigValue.put(tempKey, targetConfigObject.getString(tmp));
                            }
                        } else {
                            logger.error("targetConfigObject is null!");
                        }

                        // The value is memoized even when null; because null counts as empty, the
                        // next call looks it up again.
                        cacheConfigValue.put(key, value);
                    }

                }
            }
        }

        // Callers get "" instead of null when nothing was found.
        value = (value == null ? "" : value);

        return value;
    }

    /**
     * 删除流程实例在各任务消息渠道中的数据
     * 
     * @param processInstId
     */
    @Override
    public void deleteProcessIntacne(Long processInstId) {
        ExecutionEntity processInstance =
            Context.getCommandContext().getExecutionEntityManager().findById(processInstId);
        if (processInstance != null) {
            MessageContext ctx = new MessageContext();
            ctx.setProcessInstanceId(processInstId);
            ctx.setBusinessKey(processInstance.getBusinessKey());
            ctx.setEntityNumber(processInstance.getEntityNumber());
            ctx.setStartUserId(processInstance.getStartUserId());
            // Only channels linked to the "task" message type are asked to clean up. Blank entries
            // and channels with no registered handler are skipped.
            String notify = MessageServiceHelper.getChannelsByMsgTypeNum("task");
            if (StringUtils.isNotBlank(notify)) {
                String[] notifyArr = notify.split(",");
                for (int i = 0; i < notifyArr.length; i++) {
                    String channel = notifyArr[i];
                    if (WfUtils.isNotEmpty(channel)) {
                        AbstractMessageServiceHandler service = this.getService(channel);
                        if (service != null) {
                            service.deleteProcessInstance(ctx, processInstId);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param taskId 任务id
     * @param userIds 用户
     * @param taskSubject 任务标题
     */
    @Override
    public void createCoordinateToDo(Long taskId, List<Long> userIds, LocaleString taskSubject) {
        // Unlike the two-argument overload, this one has no testing guard. It forwards taskSubject
        // so the to-do carries that subject.
        new CreateToDoCmd(taskId, null, this.DEFAULT_ASYNC, MessageTypeEnum.COORDINATE.getNumber(), userIds, taskSubject)
            .execute(Context.getCommandContext());
    }

    /**
     * 计算消息通知模板
     * 
     * @param entityObject 表单数据
     * @param messageTemplate 模板数据
     * @return 计算完成后的消息内容
     */
    @Override
    public ILocaleString calcMessageTemplate(DynamicObject entityObject, Map<String, String> messageTemplate) {
        // Returns null for a null entity or an empty template and computes the content only when
        // both are present.
        if (entityObject != null && !messageTemplate.isEmpty()) {
            return MessageTemplateCalculate.calcMessageTemplate(entityObject, messageTemplate);
        }
        return null;
    }

    @Override
    public void dealMessage(List<Long> messageIds, String channel, Long userId, Boolean isResend) {
        // Runs DealMessageCmd with no testing guard and forwards isResend unchanged.
        new DealMessageCmd(messageIds, channel, userId, isResend).execute(Context.getCommandContext());
    }

}
