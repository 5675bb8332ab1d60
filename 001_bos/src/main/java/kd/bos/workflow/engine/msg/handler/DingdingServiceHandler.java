package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingMsgOperateType;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.api.DingdingTodoOperateType;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
    * @Description:钉钉待办与消息服务处理
    *
    */
public class DingdingServiceHandler extends AbstractMessageServiceHandler {

    private static Log logger = LogFactory.getLog(DingdingServiceHandler.class);
    /**
     * Channel key checked with WfConfigurationUtil.isEnabled at the start of every public method.
     */
    private static final String TYPE = "dingding";
    /**
     * Passed as the type argument to every DingdingCommonUtil.getOpenIds call in this class.
     */
    private static final int DINGDINGTYPEID = 2;

    /**
     * Prefix for the error text when a deal, delete or send call fails; the response map or its
     * description is appended.
     */
    private static final String EXCEPTIONDESCRIPTION = "take DingdingHandler has exception ";

    /**
     * Creates DingTalk to-dos only for rebuilt to-dos with no stored DingTalk task yet. A failed
     * response aborts the whole call, so later recipients and later rebuilt to-dos get nothing.
     * saveDingTodo runs before the response check, so records for earlier recipients and for the
     * failing one have already been written.
     */
    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        try {
            //把内容提前加到属性中,业务处理的时候就直接拿来用
            MessageServiceUtil.updateToDoMsgContent(config, info);
            // Expands info into a list. Each element is checked for existing tasks and sent on its
            // own below.
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            for (ToDoInfo toDoInfo : toDoInfos) {
                JSONArray dingTaskList = DingdingCommonUtil.getdingTodoInfo(toDoInfo);
                //如果待办已经创建过,就不在重复创建了
                if (!dingTaskList.isEmpty()) {
                    // Only this rebuilt to-do is skipped. The rest of the rebuilt list is still
                    // processed.
                    continue;
                }

                // 获取流程发起人OpenID作为待办发起人
                Long startUserId = ctx.getStartUserId();
                // The starter id is wrapped in a list only because getOpenIds takes a list. Only
                // the first returned user's open id is used as originator.
                List<Long> startUserIds = new ArrayList<>();
                startUserIds.add(startUserId);
                List<MessageUser> startUserList = DingdingCommonUtil.getOpenIds(startUserIds, DINGDINGTYPEID);
                // This uses return, not continue, so a missing starter open id silently skips this
                // and every remaining rebuilt to-do without raising an error.
                if (startUserList == null || startUserList.size() == 0) {
                    logger.info("流程发起人openID为空");
                    return;
                }
                String startUserOpenId = startUserList.get(0).getOpenId();
                logger.info("DingdingServiceHandler--" + "create todo info:" + toDoInfo);

                List<Long> userIds = toDoInfo.getUserIds();

                // Users whose open id is blank are filtered out in the recipient loop below.
                List<MessageUser> users = DingdingCommonUtil.getOpenIds(userIds, DINGDINGTYPEID);

                // 多语本地化参数语言，需要根据收件人语言转化
                String lang = Lang.get().toString();
                if (userIds != null && !userIds.isEmpty()) {
                    lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
                }

                //根据单据标识获取钉钉模版信息
                JSONObject tplMap = DingdingCommonUtil.getDingTpl(ctx.getEntityNumber(), ctx.getEntityName());
                if (tplMap == null) {
                    throw new WFMessageServiceException(ResManager.loadKDString("应用id没有配置。", "DingdingServiceHandler_4", "bos-wf-engine", new Object[0]));
                }

                for (MessageUser messageUser : users) {
                    String userId = messageUser.getOpenId();
                    // A recipient without an open id gets no DingTalk to-do and no stored relation
                    // record; the loop moves to the next recipient.
                    if (userId == null || StringUtils.isBlank(userId)) {
                        logger.info("createToDo" + "--userId:" + userId + " openId is null");
                        continue;
                    }
                    DingdingTodoInfo dingdingTodoInfo = new DingdingTodoInfo();
                    // An empty wrapped title or content leaves that field unset on the request
                    // rather than sending an empty value.
                    String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());
                    if (!WfUtils.isEmpty(title)) {
                        dingdingTodoInfo.setTitle(title);
                    }
                    String content = DingdingCommonUtil.wrapContent(lang, toDoInfo.getContent());
                    if (!WfUtils.isEmpty(content)) {
                        dingdingTodoInfo.setContent(content);
                    }
                    dingdingTodoInfo.setOriginatorUserId(startUserOpenId);
                    dingdingTodoInfo.setUserId(userId);
                    dingdingTodoInfo.setTodoUrl(toDoInfo.getUrl());
                    dingdingTodoInfo.setTodoType(DingdingTodoOperateType.CREATE.getNumber());

                    // With "ishastpl" true, the stored template id, name and description are
                    // reused. Otherwise the template is named after the entity, any stored
                    // "tplcode" is passed as the process code, and saveDingTpl stores template
                    // data from the response after the call.
                    boolean isHasTpl = tplMap.getBoolean("ishastpl");
                    if (isHasTpl) {
                        dingdingTodoInfo.setHasDingTpl(isHasTpl);
                        dingdingTodoInfo.setTplProcessCode(tplMap.getString("tplid"));
                        dingdingTodoInfo.setTplName(tplMap.getString("tplname"));
                        dingdingTodoInfo.setTplDescription(tplMap.getString("tpldescription"));
                    } else {
                        if (StringUtils.isNotBlank(tplMap.getString("tplcode"))) {
                            dingdingTodoInfo.setTplProcessCode(tplMap.getString("tplcode"));
                        }
                        dingdingTodoInfo.setHasDingTpl(isHasTpl);
                        dingdingTodoInfo.setTplName(ctx.getEntityName());
                        dingdingTodoInfo.setTplDescription(String.format(ResManager.loadKDString("%s审批模板", "DingdingServiceHandler_1", "bos-wf-engine", new Object[0]), ctx.getEntityName()));
                    }
                    // 已有钉钉实例则沿用，否则传入我的发起页面地址
                    String dingProcessInstanceId = DingdingCommonUtil.getDingProcessInstance(ctx.getProcessInstanceId());
                    if (StringUtils.isNotBlank(dingProcessInstanceId)) {
                        dingdingTodoInfo.setProcessInstanceId(dingProcessInstanceId);
                    } else {
                        String instanceUrl = MessageServiceUtil.buildWebPageUrlForMyInitiation(ctx.getProcessInstanceId());
                        dingdingTodoInfo.setInstanceUrl(instanceUrl);
                    }
                    // The response is read twice below: first to save template and task data, then
                    // to decide success.
                    Map<String, Object> resultMap = MessageServiceHelper.dingdingTodo(dingdingTodoInfo);
                    // 保存钉钉的模板信息
                    if (!isHasTpl) {
                        DingdingCommonUtil.saveDingTpl(ctx, dingdingTodoInfo, resultMap);
                    }
                    // 保存待办信息到关系表
                    DingdingCommonUtil.saveDingTodo(ctx.getProcessInstanceId(), toDoInfo.getTaskId(), messageUser.getUserId(), dingdingTodoInfo, resultMap);
                    // Success needs a non-null map whose "code" equals the String "0". A missing
                    // code or a non-String value counts as failure.
                    if (resultMap == null || resultMap.get("code") == null || !resultMap.get("code").equals("0")) {
                        throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), "createDingTodoError:" + resultMap);
                    }
                }
                logger.info("DingdingServiceHandler--" + "createToDo success");
            }
        } catch (Exception e) {
            logger.info("DingdingServiceHandler--" + "CreateTodoFail:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * Marks every stored DingTalk task for this to-do as done. Each stored record supplies the
     * "taskid" and "processinstanceid" sent in a DEAL request.
     */
    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        try {
            logger.info("DingdingServiceHandler--deal todo info:" + info);
            JSONArray dingTaskList = DingdingCommonUtil.getdingTodoInfo(info);
            // No stored records: nothing is sent, nothing is updated, and no error is raised.
            if (dingTaskList.isEmpty()) {
                logger.info("DingdingServiceHandler--dealToDo" + "--钉钉任务task和实例ID为空 ");
                return;
            }
            // Ids are collected only after each success. A failure partway throws before
            // updateDingTodo, so tasks already completed in DingTalk stay un-updated in the
            // relation table.
            List<String> successTaskIds = new ArrayList<>(dingTaskList.size());
            for (int i = 0; i < dingTaskList.size(); i++) {
                Long dingTaskId = dingTaskList.getJSONObject(i).getLong("taskid");
                String processInstanceId = dingTaskList.getJSONObject(i).getString("processinstanceid");
                DingdingTodoInfo todoInfo = new DingdingTodoInfo();
                todoInfo.setProcessInstanceId(processInstanceId);
                todoInfo.setTaskId(dingTaskId);
                todoInfo.setTodoType(DingdingTodoOperateType.DEAL.getNumber());
                Map<String, Object> resultMap = MessageServiceHelper.dingdingTodo(todoInfo);
                if (resultMap == null || resultMap.get("code") == null || !resultMap.get("code").equals("0")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), EXCEPTIONDESCRIPTION + resultMap);
                }
                successTaskIds.add(String.valueOf(dingTaskId));
            }
            // 批量更新已处理的待办信息
            DingdingCommonUtil.updateDingTodo(successTaskIds);
            logger.info("DingdingServiceHandler--dealToDo success");
        } catch (Exception e) {
            logger.info("DingdingServiceHandler--" + "deleteTodoFail:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * Same flow as dealToDo but sends DELETE requests. The batch update again runs only if every
     * request succeeds.
     */
    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        try {
            logger.info("DingdingServiceHandler-- delete todo info:" + info);
            JSONArray dingTaskList = DingdingCommonUtil.getdingTodoInfo(info);
            if (dingTaskList.isEmpty()) {
                logger.info("DingdingServiceHandler--dealToDo" + "--钉钉任务task和实例ID为空 ");
                return;
            }
            List<String> successTaskIds = new ArrayList<>(dingTaskList.size());
            for (int i = 0; i < dingTaskList.size(); i++) {
                Long dingTaskId = dingTaskList.getJSONObject(i).getLong("taskid");
                String processInstanceId = dingTaskList.getJSONObject(i).getString("processinstanceid");
                DingdingTodoInfo todoInfo = new DingdingTodoInfo();
                todoInfo.setProcessInstanceId(processInstanceId);
                todoInfo.setTaskId(dingTaskId);
                todoInfo.setTodoType(DingdingTodoOperateType.DELETE.getNumber());
                Map<String, Object> resultMap = MessageServiceHelper.dingdingTodo(todoInfo);
                if (resultMap == null || resultMap.get("code") == null || !resultMap.get("code").equals("0")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), EXCEPTIONDESCRIPTION + resultMap);
                }
                successTaskIds.add(String.valueOf(dingTaskId));
            }
            // 批量更新已删除的待办信息
            DingdingCommonUtil.updateDingTodo(successTaskIds);
            logger.info("DingdingServiceHandler--deleteToDo success");
        } catch (Exception e) {
            logger.info("DingdingServiceHandler--" + "deleteTodoFail:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * Validation and sending are not wrapped in try/catch, so exceptions from the helpers
     * propagate as thrown. An empty rebuilt message list raises an error instead of returning
     * quietly.
     */
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        logger.info("DingdingServiceHandler-- " + "send msg info:" + message);
        MessageServiceUtil.updateToDoMsgContent(config, message);
        List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
        if (MessageUtils.isBlankMessage(messages)) {
            //消息内容为空时抛出异常，发消息不能为空
            logger.info("DingdingServiceHandler-- " + "messagecontent is blank");
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
        }
        for (MessageInfo messageInfo : messages) {
            List<Long> userIds = messageInfo.getUserIds();
            // The open id string is built per rebuilt message, so each message goes only to its
            // own users' open ids.
            StringBuilder dingUserIds = getDingUserIds(userIds);
            if (StringUtils.isBlank(dingUserIds)) {
                logger.info("DingdingServiceHandler-- " + "dinguserid is blank");
                throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), "dinguserid is blank:" + userIds);
            } else {
                logger.info("DingdingServiceHandler-- " + "dinguserid:" + dingUserIds);
                DingdingMessageInfo dingdingMessageInfo = buildDingdingMessageInfo(messageInfo, dingUserIds);
                Map<String, Object> res = MessageServiceHelper.dingdingMessage(dingdingMessageInfo);
                // The "result" value is cast to Boolean. A false value throws with the response's
                // description, which stops any remaining rebuilt messages.
                if (!((Boolean) res.get("result"))) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), EXCEPTIONDESCRIPTION + res.get("description"));
                }
                logger.info("DingdingServiceHandler-- " + "send msg success");

            }
        }

    }

    /**
     * Joins open ids with commas and no trailing separator; for example, open ids a1, b2, c3 give
     * "a1,b2,c3". One user gives just its id. No users give an empty builder, which sendMessage
     * treats as blank and rejects.
     */
    private StringBuilder getDingUserIds(List<Long> userIds) {
        StringBuilder dingUserIds = new StringBuilder();
        List<MessageUser> users = DingdingCommonUtil.getOpenIds(userIds, DINGDINGTYPEID);
        for (int i = 0; i < users.size(); i++) {
            MessageUser user = users.get(i);
            if (i == users.size() - 1) {
                dingUserIds.append(user.getOpenId());
            } else {
                dingUserIds.append(user.getOpenId()).append(',');
            }
        }
        return dingUserIds;
    }

    /**
     * Without a mobile content URL this is a plain text message with no title. Otherwise it
     * becomes a link message carrying title and URL, opened inside DingTalk. Both kinds use the
     * CREATE message type.
     */
    private DingdingMessageInfo buildDingdingMessageInfo(MessageInfo message, StringBuilder dingUserIds) {
        DingdingMessageInfo messageInfo = new DingdingMessageInfo();
        messageInfo.setContent(message.getContent());
        messageInfo.setUserIds(dingUserIds.toString());
        if (StringUtils.isBlank(message.getMobContentUrl())) {
            // 不设置跳转url
            messageInfo.setLinkMsg(false);
        } else {
            messageInfo.setLinkMsg(true);
            messageInfo.setMsgUrl(message.getMobContentUrl());
            messageInfo.setTitle(message.getTitle());
            // 在钉钉中打开链接
            messageInfo.setOpenInDing(true);
        }
        messageInfo.setMessageType(DingdingMsgOperateType.CREATE.getNumber());
        return messageInfo;
    }
}
