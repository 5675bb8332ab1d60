/*
 * Pushes workflow to-dos and notifications to the enterprise WeChat public channel through
 * WeixinqyPublicHandler, and marks them handled or removed there. The create, send, deal and
 * delete operations each return without doing anything while the configuration flag named by TYPE
 * is off. Each one resolves workflow user ids to MessageUser records via
 * DingdingCommonUtil.getOpenIds, builds one WeixinqyMessageInfo per user with an encrypted open
 * id, and calls the public handler. A response whose "result" is false throws
 * WFMessageServiceException, which stops the remaining users. createToDo and sendMessage first
 * update content through MessageServiceUtil and then split the input into several entries with
 * YunzhijiaToDoUtil before the per-user loop.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.service.handler.WeixinqyPublicHandler;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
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

public class WeixinqyPublicServiceHandler extends AbstractMessageServiceHandler {

    private static Log logger = LogFactory.getLog(WeixinqyPublicServiceHandler.class);

    /**
     * Serves both as the configuration key passed to WfConfigurationUtil.isEnabled and as an
     * argument of the exception thrown by dealMessage.
     */
    private static final String TYPE = "kingdee_sky";

    /**
     * Type id handed to every getOpenIds lookup in this class.
     */
    private static final int WEIXINQYTYPEID = 3;

    /**
     * Message type used for to-dos in createToDo, dealToDo and deleteToDo; COMMON below is used by
     * sendMessage and dealMessage.
     */
    private static final String TODO = "todo";

    private static final String COMMON = "common";

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }

        logger.info("create wexinqy_public task todo " + info);

        // Runs before rebuildToDoInfo, which reads the same info object that was just passed in
        // here.
        MessageServiceUtil.updateToDoMsgContent(config, info);
        List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
        for (ToDoInfo toDoInfo : toDoInfos) {
            List<Long> userIds = toDoInfo.getUserIds();
            // The lookup is repeated for each rebuilt entry because each entry carries its own
            // user list.
            List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);

            // Unlike the other operations, an entry with no resolvable users is only logged and
            // skipped, so the remaining entries are still pushed.
            if (wxUsers.isEmpty()) {
                logger.info("createToDo-- wxUserIds is null");
                continue;
            }
            // The title language falls back to the current thread's Lang and is replaced by the
            // first user's default language; every user in the entry gets that one language, e.g.
            // users [101, 102] both receive 101's language.
            String lang = Lang.get().toString();
            if (userIds != null && !userIds.isEmpty()) {
                lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
            }

            for (int i = 0; i < wxUsers.size(); i++) {
                // Users without an encrypted open id are skipped silently; only an entirely empty
                // list skips the whole entry.
                if (StringUtils.isNotBlank(wxUsers.get(i).getEncryOpenId())) {
                    WeixinqyMessageInfo weixinqyMessageInfo = new WeixinqyMessageInfo();
                    // The to-do's task id becomes the message id; dealToDo and deleteToDo likewise
                    // set the message id from a task id, taken from ctx.
                    weixinqyMessageInfo.setMsgId(toDoInfo.getTaskId());
                    weixinqyMessageInfo.setToAlluser(false);
                    weixinqyMessageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());
                    weixinqyMessageInfo.setContent(toDoInfo.getContent());
                    weixinqyMessageInfo.setMsgType(TODO);
                    weixinqyMessageInfo.setLinkMsg(true);
                    weixinqyMessageInfo.setMsgUrl(toDoInfo.getUrl());
                    Map<String, Object> params = new HashMap<>(); // 跳转
                    // The workflow user id travels under "uid" next to the encrypted open id used
                    // as the recipient.
                    params.put("uid", wxUsers.get(i).getUserId());
                    weixinqyMessageInfo.setParams(params);
                    String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());
                    // If the wrapped title is empty, no title is set on the outgoing message.
                    if (!WfUtils.isEmpty(title)) {
                        weixinqyMessageInfo.setTitle(title);
                    }
                    Map<String, Object> res = WeixinqyPublicHandler.sendMessage(weixinqyMessageInfo);
                    // The first failed send throws and ends the whole call; sends already made for
                    // earlier users or entries are not undone here.
                    if (!(boolean)res.get("result")) {
                        throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                            "WeixinqyPublicServiceHandler HaveException " + res.get("description"));
                    }
                }
            }
            // Logged for the entry even when some of its users were skipped for having a blank
            // open id.
            logger.info("createToDo--- push todo success taskId:" + toDoInfo.getTaskId());
        }

    }

    public void sendMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        logger.info("send weixinqy_public message " + message);

        MessageServiceUtil.updateToDoMsgContent(config, message);
        List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);

        // The blank check runs on the rebuilt list before any user lookup, so nothing is sent when
        // it fails.
        if (MessageUtils.isBlankMessage(messages)) {
            logger.info("WeixinqyPublicServiceHandler-- messagecontent is null");
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
        }
        for (MessageInfo messageInfo : messages) {
            List<Long> userIds = messageInfo.getUserIds();
            List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
            // Here an entry without resolvable users throws instead of being skipped; entries
            // earlier in the list have already been sent by then.
            if (wxUsers.isEmpty()) {
                logger.info("WeixinqyPublicServiceHandler-- weixinqyuserid is null");
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                    "weixin userid is null:" + userIds);
            }
            logger.info("WeixinqyPublicServiceHandler-- :" + userIds.toString());
            for (int i = 0; i < wxUsers.size(); i++) {
                if (StringUtils.isNotBlank(wxUsers.get(i).getEncryOpenId())) {
                    WeixinqyMessageInfo weixinqyMessageInfo = buildWeixinqyMessageInfo(messageInfo, wxUsers.get(i));
                    Map<String, Object> res = WeixinqyPublicHandler.sendMessage(weixinqyMessageInfo);
                    if (!(boolean)res.get("result")) {
                        throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                            "take WeixinqyHandler has exception " + res.get("description"));
                    }
                }
            }
            // Logs the id of the original message for every rebuilt entry, not a per-entry id.
            logger.info("send msg success msgId:" + message.getId());
        }
    }

    /**
     * Builds a COMMON message for a single recipient, turning a null message id into 0.
     */
    private WeixinqyMessageInfo buildWeixinqyMessageInfo(MessageInfo message, MessageUser messageUser) {
        WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
        messageInfo.setMsgId(message.getId() == null ? 0l : message.getId());
        messageInfo.setToAlluser(false);
        messageInfo.setUserIds(messageUser.getEncryOpenId());
        messageInfo.setContent(message.getContent());
        messageInfo.setMsgType(COMMON);
        // With a mobile content URL the message becomes a link carrying that URL and the title;
        // without one, only the content is sent and no title is set.
        if (StringUtils.isBlank(message.getMobContentUrl())) {
            // 如果没有url参数，则只发送内容
            messageInfo.setLinkMsg(false);
        } else {
            messageInfo.setLinkMsg(true);
            messageInfo.setMsgUrl(message.getMobContentUrl());
            messageInfo.setTitle(message.getTitle());
        }

        Map<String, Object> params = new HashMap<>(); // 跳转
        params.put("uid", messageUser.getUserId());
        // Only "domain" is copied from the message params besides "uid"; e.g. params {domain: d,
        // foo: f} yield {uid, domain}.
        if (message.getParams().containsKey("domain")) {
            params.put("domain", message.getParams().get("domain"));
        }
        messageInfo.setParams(params);
        return messageInfo;
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("update weixintask start");
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        List<Long> userIds = info.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);

        if (wxUsers.isEmpty()) {
            logger.info("weixinqyuserid is null:" + userIds);
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                "weixinqyuserid is null:" + userIds);
        }
        for (int i = 0; i < wxUsers.size(); i++) {
            if (StringUtils.isNotBlank(wxUsers.get(i))) {
                WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                messageInfo.setMsgId(ctx.getTaskId());
                messageInfo.setMsgType(TODO);
                messageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());
                Map<String, Object> params = new HashMap<>(); // 跳转
                params.put("uid", wxUsers.get(i).getUserId());
                messageInfo.setParams(params);
                Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
                if (!(boolean)res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                        "take WeixinqyHandler has exception " + res.get("description"));
                }
            }

        }
        logger.info("update todo state is success, msgId is " + ctx.getTaskId());
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("delete weixintask start");
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        List<Long> userIds = info.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        if (wxUsers.isEmpty()) {
            logger.info("weixinqyuserid is null:" + userIds);
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                "weixinqyuserid is null:" + userIds);
        }
        for (int i = 0; i < wxUsers.size(); i++) {
            if (StringUtils.isNotBlank(wxUsers.get(i))) {
                WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                messageInfo.setMsgId(ctx.getTaskId());
                messageInfo.setMsgType(TODO);
                messageInfo.setUserIds(wxUsers.get(i).getEncryOpenId());
                Map<String, Object> params = new HashMap<>(); // 跳转
                params.put("uid", wxUsers.get(i).getUserId());
                messageInfo.setParams(params);
                Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
                if (!(boolean)res.get("result")) {
                    // A failed call is tolerated only when the to-do state is DELETEANDCREATE and
                    // the task's category passes BpmnModelUtil.instanceofUserTaskOnly; every other
                    // failure throws. getTaskCategory, and with it the task lookup, runs only on
                    // this failure path.
                    if (!(ToDoInfo.State.DELETEANDCREATE.equals(info.getState())
                        && BpmnModelUtil.instanceofUserTaskOnly(getTaskCategory(info)))) { // 非用户任务跳转场景
                        // getTaskCategory is called again here for the log, which repeats the task
                        // lookup.
                        logger.info("ToDoInfo is :" + info.toString() + getTaskCategory(info));
                        throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                            "delete WeixinHnadler has exception " + res.get("description"));
                    }
                }
            }

        }
        logger.info("delete todo is success, msgId is " + ctx.getTaskId());
    }

    @Override
    public void dealMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        List<Long> userIds = message.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        if (wxUsers.isEmpty()) {
            logger.info("weixinqyuserid is null:" + userIds);
            throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(),
                "weixinqyuserid is null:" + userIds);
        }
        // 批量办理消息
        wxUsers.forEach(wxUser -> {
            if (StringUtils.isNotBlank(wxUser)) {
                WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                messageInfo.setMsgId(message.getId());
                messageInfo.setUserIds(wxUser.getEncryOpenId());
                messageInfo.setMsgType(COMMON);
                Map<String, Object> params = new HashMap<>(); // 跳转
                params.put("uid", wxUser.getUserId());
                messageInfo.setParams(params);
                Map<String, Object> res = WeixinqyPublicHandler.dealMessage(messageInfo);
                if (!(boolean)res.get("result")) {
                    logger.info("messageInfo is :" + message.toString());
                    // Unlike the other operations, this one raises dealMessageError with TYPE and
                    // the response description as separate arguments.
                    throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), TYPE,
                        res.get("description"));
                }
            }
        });
    }

    @Override
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
        return true;
    }

    /**
     * Loads the task through the task entity manager of the current command context, so it needs
     * an active command context; it returns null when no task has the to-do's task id.
     */
    private String getTaskCategory(ToDoInfo info) {
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
        if (task != null) {
            return task.getCategory();
        }
        return null;
    }
}
