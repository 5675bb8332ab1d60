package kd.bos.workflow.engine.msg.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.welink.WeLinkCommonUtil;
import kd.bos.workflow.engine.msg.util.welink.WeLinkHandleUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * Inherits the to-do and message contract from AbstractMessageServiceHandler, along with the
 * config field that createToDo and sendMessage pass on when they refresh message content.
 */
public class WeLinkServiceHandler extends AbstractMessageServiceHandler {

    private static Log logger = LogFactory.getLog(WeLinkServiceHandler.class);
    //openId类型,用于查询接收人openId
    public static final int WELINKTYPEID = 4;
    /**
     * Key of the failure text in the response maps from WeLinkHandleUtil, used when building the
     * failed-user list and log lines.
     */
    private static final String DESCRIPTION="description";

    /**
     * Suffix appended to every failure log line written by addTodoLog.
     */
    private static final String LOGDESCRIPTION = " is fail";

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo toDoInfo) {
        // When the feature is disabled, the method returns before any content update, sending or
        // state write happens.
        if(!WfConfigurationUtil.isEnabled("welink")) {
            return;
        }
        logger.info("createtodo begine");
        // Refreshes the to-do content from the handler config before the to-do is split, so every
        // rebuilt item carries the updated content.
        MessageServiceUtil.updateToDoMsgContent(config, toDoInfo);
        //获取沟通待办集合
        List<ToDoInfo> messages = YunzhijiaToDoUtil.rebuildToDoInfo(toDoInfo);
        // Each rebuilt to-do has its own result and failure lists and its own state update. An
        // exception in one iteration is rethrown from the catch, so the rebuilt to-dos after it
        // are not processed.
        for(ToDoInfo toDoInfoTemp : messages) {
            //返回结果集合
            List<WeLinkTodoInfo> result = new ArrayList<>();
            // Holds every item that has been attempted but not confirmed. It is filled before the
            // send call, so an item whose send throws stays here and is still recorded as failed
            // in the finally block.
            List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<>();
            try {
                //获取待办消息内容、待办对象集合、待办来源ID,转换成welink待办格式
                List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, toDoInfoTemp, WeLinkTodoType.CREATE);
                //推送待办
                StringBuilder errorUsers = new StringBuilder();
                for (WeLinkTodoInfo weLinkTodo : weLinkTodoList){
                    // The original applicant id is kept. It is written back after the send, and it
                    // is the id reported for this item in the failure text.
                    String uid = weLinkTodo.getApplicantUserId();

                    // Only during the sendTodo call does the applicant field carry the item's user
                    // id. Restoring it afterwards keeps the original value for the failure text
                    // and for the state update in finally.
                    weLinkTodo.setApplicantUserId(weLinkTodo.getUserId());
                    //返回创建待办状态
                    errorWeLinkTodo.add(weLinkTodo);
                    Map<String, Object> resMap = WeLinkHandleUtil.sendTodo(weLinkTodo, null);
                    weLinkTodo.setApplicantUserId(uid);

                    // A response code of "0" counts as success. Any other code leaves the item in
                    // the failure list and appends "uid-description," to errorUsers, for example
                    // "u1-timeout,u2-no auth,".
                    if(resMap.get("code").equals("0")){
                        result.add(weLinkTodo);
                        errorWeLinkTodo.remove(weLinkTodo);
                    }else {
                        errorUsers.append(uid).append('-').append(resMap.get(DESCRIPTION)).append(',');
                    }
                }

                //记录推送待办日志
                if(weLinkTodoList.size()!=0) {
                    // Skipped when the conversion produced no items, so an empty to-do writes no
                    // "is ok" log line.
                    addTodoLog(errorUsers.toString(), toDoInfoTemp.getUserIds(), toDoInfoTemp.getTaskId(), WeLinkTodoType.CREATE);
                }
                // A partial failure is raised as an exception here. The catch below then wraps it
                // again, so callers receive the create-to-do error code with this message text.
                if (errorWeLinkTodo.size()!=0){
                    //welink代办推送失败
                    throw new WFMessageServiceException(new Exception(),
                            WFErrorCode.weLinkCreateTodoError(),
                            "the part of user create welink todo is fail ");
                }
            } catch(Exception e) {
                //welink代办推送失败
                logger.info("create todo is fail and the msg is "+ e.getMessage());
                throw new WFMessageServiceException(e,
                        WFErrorCode.weLinkCreateTodoError(),
                        e.getMessage());
            } finally {

                // Runs on success and on exception alike, so the send state is stored before any
                // exception propagates. It is skipped only when no item was ever attempted.
                if(result.size()!=0 || errorWeLinkTodo.size()!=0) {
                    WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), toDoInfoTemp, result, errorWeLinkTodo, WeLinkTodoType.CREATE);
                }

            }
        }

    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo toDoInfo) {
        if(!WfConfigurationUtil.isEnabled("welink")) {
            return;
        }
        logger.info("deal welink todo begine");
        //返回结果集合
        List<WeLinkTodoInfo> result = new ArrayList<>();
        List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<>();
        try {
            //获取待办消息内容、待办对象集合、待办来源ID,转换成welink待办格式
            List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, toDoInfo, WeLinkTodoType.DEAL);
            //推送待办
            StringBuilder errorUsers = new StringBuilder();
            for (WeLinkTodoInfo weLinkTodo : weLinkTodoList){
                String uid = weLinkTodo.getApplicantUserId();
                // The item's task description is passed as the second argument of sendTodo. Here
                // the applicant id is sent unchanged, with no swap as in createToDo.
                String configData=weLinkTodo.getTaskDesc();
                //返回创建待办状态
                errorWeLinkTodo.add(weLinkTodo);
                Map<String, Object> resMap = WeLinkHandleUtil.sendTodo(weLinkTodo, configData);
                if(resMap.get("code").equals("0")){
                    result.add(weLinkTodo);
                    errorWeLinkTodo.remove(weLinkTodo);
                }else {
                    errorUsers.append(uid).append('-').append(resMap.get(DESCRIPTION)).append(',');
                }
            }

            //记录推送待办日志
            if(weLinkTodoList.size()!=0) {
                addTodoLog(errorUsers.toString(), toDoInfo.getUserIds(), toDoInfo.getTaskId(), WeLinkTodoType.DEAL);
            }
            // The same pattern as createToDo applies: add before sending, remove on a "0" code.
            // Anything left in the list means at least one user failed, and the DEAL error code is
            // raised.
            if (errorWeLinkTodo.size()!=0){
                //welink代办推送失败
                throw new WFMessageServiceException(new Exception(),
                        WFErrorCode.weLinkDealTodoError(),
                        "the part of user deal welink todo is fail ");
            }
        } catch(Exception e) {
            //welink代办推送失败
            logger.info("deal todo is fail and the msg is "+ e.getMessage());
            throw new WFMessageServiceException(e,
                    WFErrorCode.weLinkDealTodoError(),
                    e.getMessage());
        } finally {

            // The state update happens in finally even when an exception was thrown, so the failed
            // items are recorded with the DEAL type.
            if(result.size()!=0 || errorWeLinkTodo.size()!=0) {
                WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), toDoInfo, result, errorWeLinkTodo, WeLinkTodoType.DEAL);
            }

        }

    }

    /**
     * Follows the same flow as dealToDo but uses the DELETE type and error code: one conversion,
     * per-item sends with the task description, logging, then a state update in finally.
     */
    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo toDoInfo) {

        if(!WfConfigurationUtil.isEnabled("welink")) {
            return;
        }
        logger.info("delete welink todo begine");
        //返回结果集合
        List<WeLinkTodoInfo> result = new ArrayList<>();
        List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<>();
        try {
            //获取待办消息内容、待办对象集合、待办来源ID,转换成welink待办格式
            List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, toDoInfo, WeLinkTodoType.DELETE);
            //推送待办
            StringBuilder errorUsers = new StringBuilder();
            for (WeLinkTodoInfo weLinkTodo : weLinkTodoList){
                String uid = weLinkTodo.getApplicantUserId();
                String configData=weLinkTodo.getTaskDesc();
                errorWeLinkTodo.add(weLinkTodo);
                //返回创建待办状态
                Map<String, Object> resMap = WeLinkHandleUtil.sendTodo(weLinkTodo, configData);
                if(resMap.get("code").equals("0")){
                    result.add(weLinkTodo);
                    errorWeLinkTodo.remove(weLinkTodo);
                }else {
                    errorUsers.append(uid).append('-').append(resMap.get(DESCRIPTION)).append(',');
                }
            }

            //记录推送待办日志
            if(weLinkTodoList.size()!=0) {
                addTodoLog(errorUsers.toString(), toDoInfo.getUserIds(), toDoInfo.getTaskId(), WeLinkTodoType.DELETE);
            }
            if (errorWeLinkTodo.size()!=0){
                //welink代办推送失败
                throw new WFMessageServiceException(new Exception(),
                        WFErrorCode.weLinkDeleteTodoError(),
                        "the part of user delete welink todo is fail ");
            }
        } catch(Exception e) {
            //welink代办推送失败
            logger.info("delete todo is fail and the msg is "+ e.getMessage());
            throw new WFMessageServiceException(e,
                    WFErrorCode.weLinkDeleteTodoError(),
                    e.getMessage());
        } finally {

            if(result.size()!=0 || errorWeLinkTodo.size()!=0) {
                WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), toDoInfo, result, errorWeLinkTodo, WeLinkTodoType.DELETE);
            }

        }
    }

    /**
     * Sends the rebuilt messages in order. A failing send raises an exception, and the messages
     * after it are not sent.
     */
    public void sendMessage(MessageContext ctx, MessageInfo messageInfo){
        if(!WfConfigurationUtil.isEnabled("welink")) {
            return;
        }
        logger.info("send welink msg begine");
        MessageServiceUtil.updateToDoMsgContent(config, messageInfo);

        List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(messageInfo);
        //校验消息正文
        if(MessageUtils.isBlankMessage(messages)) {
            logger.info("WeLinkServiceHandler-- messagecontent is blank");
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
        }

        try {

            for (MessageInfo message : messages) {

                List<Long> userIds = message.getUserIds();
                //获取接收人openId集合
                List<String> userOpenIds = getUserOpenIds(userIds);

                // When no receiver has an openId, this message is skipped and the later messages
                // in the list are still sent.
                if (userOpenIds.isEmpty()) {
                    logger.info(String.format("content: %s, userIds: %s not have openIds, and stop send Message",
                            message.getContent(), userIds.toString()));
                    continue;
                }
                // Because of that removal, a non-empty userIds here lists exactly the receivers
                // who will not get the message.
                if(!userIds.isEmpty()){
                    logger.info(String.format("the user of %s not have openIds",userIds.toString()));
                }
                //构建发送消息格式
                WeLinkMessageInfo messageInfoWithWelink = buildWeLinkMessageInfo(message, userIds, userOpenIds);

                //发送消息
                Map<String, Object> result = WeLinkHandleUtil.sendMessage(messageInfoWithWelink);
                // The response map's "result" entry is cast to Boolean. True is logged as a
                // success; anything else raises the send error with the response description.
                if ((Boolean) result.get("result")) {
                    logger.info("send welink msg success");
                } else {
                    logger.info(String.format("send welink msg is fail, result: %s, content: %s",
                            result.get(DESCRIPTION), message.getContent()));
                    throw new WFMessageServiceException(null, WFErrorCode.weLinkSendMsgError(), result.get("description"));
                }
            }
        } catch (Exception e) {
            // Every exception inside the loop is wrapped again here, including the one thrown
            // above. The caller sees the WeLink send error code with the full stack trace text as
            // its message.
            throw new WFMessageServiceException(null, WFErrorCode.weLinkSendMsgError(), WfUtils.getExceptionStacktrace(e));
        }

    }

    /** 获取用户open集合
     * @param userIds 用户id集合
     */
    private List<String> getUserOpenIds(List<Long> userIds) {
        List<String> userOpenIds=new ArrayList<>();
        // WELINKTYPEID selects which kind of openId is looked up. A null or empty lookup result
        // leaves userIds untouched and returns an empty list.
        List<MessageUser> messageUserList = DingdingCommonUtil.getOpenIds(userIds,WELINKTYPEID);
        if (messageUserList!=null&& !messageUserList.isEmpty()){
            for (MessageUser user:messageUserList){
                // This changes the caller's list in place. For example, with userIds [1,2,3] and
                // openIds found for 1 and 3, userIds becomes [2] and the result is [o1,o3].
                userIds.remove(user.getUserId());
                userOpenIds.add(user.getOpenId());
            }
        }
        return userOpenIds;
    }

    /**
     * 构建WeLinkMessageInfo
     * @param message 消息
     * @param userIds 用户id
     * @param userOpenIds 用户open
     */
    private WeLinkMessageInfo buildWeLinkMessageInfo(MessageInfo message, List<Long> userIds, List<String> userOpenIds) {

        WeLinkMessageInfo messageInfo = new WeLinkMessageInfo();
        messageInfo.setMsgRange(0);
        // Receivers are addressed by openId, not by internal user id.
        messageInfo.setToUserIds(userOpenIds);
        messageInfo.setTitle(message.getTitle());
        messageInfo.setContent(message.getContent());
        // A link is attached, with the "html" type, only when the message has a non-empty mobile
        // content URL.
        if (!StringUtils.isEmpty(message.getMobContentUrl())) {
            messageInfo.setUrlType("html");
            messageInfo.setUrl(message.getMobContentUrl());
        }
        // The language defaults to the current request's language. It is replaced by the default
        // language of the first remaining user, which after getUserOpenIds is a receiver without
        // an openId.
        String lang = RequestContext.get().getLang().toString();
        if (userIds != null && (!userIds.isEmpty())) {
            lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
        }

        ILocaleString messageOwnerName = WfUtils.getPromptWordLocaleString("消息中心", "WeLinkServiceHandler_1", "bos-wf-engine");
        // The owner name is set only when the localized prompt exists and has a non-empty text for
        // the chosen language. Otherwise the owner name is not set.
        if(messageOwnerName != null && !WfUtils.isEmpty(messageOwnerName.get(lang))) {
            messageInfo.setOwnerName(messageOwnerName.get(lang));
        }
        messageInfo.setPublicAccID("");
        return messageInfo;
    }


    /**
     * 记录推送待办日志
     */
    private void addTodoLog(String errorUser, List<Long> userIds, Long taskId, WeLinkTodoType todoType){
        // The to-do type picks the wording. A blank errorUser means every item succeeded, so the
        // user ids and task id are logged as ok; otherwise the collected "uid-description," list
        // is logged.
        if (todoType == WeLinkTodoType.CREATE){
            if(StringUtils.isBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s]create welink todo [taskId=%s] is ok",
                        userIds.toString(), taskId));
            } else {
                logger.info("create welink todo of "+errorUser + LOGDESCRIPTION);
            }
        }else if(todoType == WeLinkTodoType.DEAL) {
            if (StringUtils.isBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s] deal welink todo [taskId=%s] is ok",
                        userIds.toString(),taskId));
            } else {
                logger.info("deal todo of "+errorUser + LOGDESCRIPTION);
            }
        }else {
            if(StringUtils.isBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s] delete welink todo [taskId=%s] is ok",
                        userIds.toString(), taskId));
            } else {
                logger.info("deal todo of "+errorUser + LOGDESCRIPTION);
            }
        }

    }
}
