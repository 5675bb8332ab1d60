/*
 * Sends workflow to-dos and messages as HTML emails through EmailHandler when the "email" channel
 * is enabled. createToDo and sendMessage both fill content through MessageServiceUtil, expand the
 * input with YunzhijiaToDoUtil, build one EmailInfo per rebuilt item with buildEmailInfo, and send
 * each in turn. Dealing and deleting to-dos only log the task id. Send failures are rewrapped in
 * WFMessageServiceException with an email error code.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * @Description:邮件待办与消息服务处理
 */
public class EmailServiceHandler extends AbstractMessageServiceHandler {

    private static Log logger = LogFactory.getLog(EmailServiceHandler.class);

    /**
     * Used both for the enabled check and as the channel key for wrapping content and resolving
     * receiver addresses.
     */
    public final static String TYPE = "email";


    /**
     * Each rebuilt to-do URL is changed by appending "&ado=view"; for example "?id=5" becomes
     * "?id=5&ado=view". Sending stops at the first failure, and emails already sent stay sent. The
     * inner error uses the message-send code, but the catch rewraps it with emailSendTodoError.
     */
    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        try {
            // 提前加上内容
            MessageServiceUtil.updateToDoMsgContent(config, info);
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            for (ToDoInfo toDoInfo : toDoInfos) {
                toDoInfo.setUrl(toDoInfo.getUrl() + "&ado=view");
                EmailInfo emailInfo = buildEmailInfo(toDoInfo, null);
                logger.info(String.format("邮件服务：创建待办消息ctx:%s,todo:%s", ctx == null ? "" : ctx.toString(), toDoInfo.toString()));
                Map<String, Object> res = EmailHandler.sendEmail(emailInfo);
                if (!((Boolean) res.get("result"))) {
                    throw new WFMessageServiceException(null, WFErrorCode.emailSendMsgError(), "take EmailHandler has exception " + res.get("description"));
                }
                logger.info(String.format("[%s]发送邮件待办消息成功", RequestContext.get().getTraceId()));
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.emailSendTodoError(), e.getMessage());
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        // Nothing is sent; only the task id is logged. info must be non-null here because
        // getTaskId is called on it.
        logger.info(String.format("nothing to do for[%s] when dealing email todo", info.getTaskId()));
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        logger.info(String.format("nothing to do for[%s] when deleting email todo", info.getTaskId()));
    }

    /**
     * Content is wrapped for the email channel before rebuilding, so each rebuilt message inherits
     * the wrapped content.
     */
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        try {
            MessageServiceUtil.updateToDoMsgContent(config, message);
            MessageUtils.wrapMessageContent(message, TYPE);
            List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.info("EmailServiceHandler-- " + "messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            for (MessageInfo messageInfo : messages) {
                // Copies the original message's attachment onto every rebuilt message, so each
                // email carries the same files.
                messageInfo.setAttachment(message.getAttachment());
                EmailInfo emailInfo = buildEmailInfo(null, messageInfo);
                logger.info(String.format("邮件服务：创建消息ctx:%s,message:%s", ctx == null ? "" : ctx.toString(), messageInfo.toString()));
                Map<String, Object> res = EmailHandler.sendEmail(emailInfo);
                if (!((Boolean) res.get("result"))) {
                    throw new WFMessageServiceException(null, WFErrorCode.emailSendMsgError(), "take EmailHandler has exception " + res.get("description"));
                }
                logger.info(String.format("[%s-%s]发送邮件消息成功", RequestContext.get().getTraceId(), emailInfo.getContent()));
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.emailSendMsgError(), e.getMessage());
        }
    }

    private EmailInfo buildEmailInfo(ToDoInfo todoInfo, MessageInfo messageInfo) {
        EmailInfo emailInfo = new EmailInfo();
        emailInfo.setContentMimeType("HTML");
        List<String> addressList = MessageUtils.getPhonesEmailAddressByParams(todoInfo, messageInfo, TYPE);
        emailInfo.setReceiver(addressList);
        if (todoInfo != null) {
            emailInfo.setTitle(todoInfo.getTitle());
            emailInfo.setContent(todoInfo.getContent());
        } else {
            emailInfo.setTitle(messageInfo.getTitle());
            emailInfo.setContent(messageInfo.getContent());
            emailInfo.setSignleEmail(messageInfo.isSignleEmail());
            MessageAttachment attachment = messageInfo.getAttachment();
            if (attachment != null) {
                emailInfo.setAttachments(attachment.getAttachments());
                emailInfo.setAttachmentNames(attachment.getAttachmentNames());
            }
            // 设置抄送人、密送人
            Map<String, Object> param = messageInfo.getParams();
            if (param != null && !param.isEmpty()) {
                // Values under "emailCR" and "emailSR" are cast unchecked to List<String>, so
                // callers must store lists there. A blank or missing value leaves that receiver
                // list unset.
                Object copyRecevers = param.get("emailCR");
                if (StringUtils.isNotBlank(copyRecevers)) {
                    emailInfo.setCopyReceiver((List<String>) copyRecevers);
                }
                Object secretReceivers = param.get("emailSR");
                if (StringUtils.isNotBlank(secretReceivers)) {
                    emailInfo.setSecretReceiver((List<String>) secretReceivers);
                }
            }
        }
        return emailInfo;
    }

}
