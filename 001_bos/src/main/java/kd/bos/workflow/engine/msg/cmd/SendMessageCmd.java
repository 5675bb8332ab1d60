/*
 * Sends one message as an engine command. With async set, the message is wrapped in a one-element
 * list and passed to MessageScheduleHelper.sendMessageAsync with the context. Otherwise the
 * command context's message service is asked for a handler for each channel named in the message's
 * notify type, and each handler sends the message with the same context. A null message does
 * nothing in either mode.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends one message on the channels of its notify type: as a message job (async), or at once
 * through each channel's handler.
 */
public class SendMessageCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(SendMessageCmd.class);

    private MessageContext ctx;
    private MessageInfo message;
    /**
     * The true default only applies to the field itself; the constructor always sets it from its
     * argument.
     */
    private boolean async = true;

    public SendMessageCmd(MessageContext ctx, MessageInfo message, boolean async) {
        this.ctx = ctx;
        this.message = message;
        this.async = async;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (message == null) {
            return null;
        }
        // The async path hands the message over without looking at its notify type; the
        // empty-channel check below only runs for direct sends.
        if (async) {
            List<MessageInfo> infos = new ArrayList<>(1);
            infos.add(message);
            MessageScheduleHelper.sendMessageAsync(ctx, infos);
            return null;
        }
        String notifyType = message.getNotifyType();
        if (WfUtils.isEmpty(notifyType)) {
            logger.info(String.format("sendMessageCmd-no channel for message %s", message));
            return null;
        }
        MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
        // Entries are trimmed, so a notify type of "email, sms" gives the channels "email" and
        // "sms". A channel without a handler is logged and skipped, and the other channels still
        // send.
        for (String channel : notifyType.split(",")) {
            channel = channel.trim();
            AbstractMessageServiceHandler handler = impl.getService(channel);
            if (handler == null) {
                logger.info(String.format("sendMessageCmd-channel %s has no handler", channel));
                continue;
            }
            handler.sendMessage(ctx, message);
        }
        return null;
    }
}
