/*
 * Command that loads the given message rows, turns each into a MessageInfo addressed to the one
 * user, and passes each message the channel handler accepts through canDealMessage on to its
 * dealMessage. The handler is resolved once by channel key. With no handler, no user or no message
 * ids, nothing happens. The same param map, holding the user id and the resend flag, is handed to
 * canDealMessage for every message.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Marks messages of the message center as dealt with on one channel for one user, for the
 * channels that keep a message state of their own (task cards, notification center).
 */
public class DealMessageCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(DealMessageCmd.class);

    private List<Long> messageIds;
    private String channel;
    private Long userId;
    /**
     * May be null, which counts as false.
     */
    private Boolean isResend;

    public DealMessageCmd(List<Long> messageIds, String channel, Long userId, Boolean isResend) {
        this.messageIds = messageIds;
        this.channel = channel;
        this.userId = userId;
        this.isResend = isResend;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (messageIds == null || messageIds.isEmpty() || userId == null) {
            return null;
        }
        MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
        AbstractMessageServiceHandler handler = impl.getService(channel);
        if (handler == null) {
            logger.info(String.format("dealMessageCmd-channel %s has no handler", channel));
            return null;
        }
        // Only the fields that toMessageInfo copies are loaded, and ids with no stored row yield
        // no element.
        DynamicObject[] messages = BusinessDataServiceHelper.load("wf_msg_message",
                "id,entitynumber,operation,bizdataid,source,contenturl,mobcontenturl",
                new QFilter[] { new QFilter("id", "in", messageIds) });
        Map<String, Object> param = new HashMap<>(2);
        param.put("userId", userId);
        // null counts as false, so the handler always sees a Boolean.
        param.put("isResend", Boolean.TRUE.equals(isResend));
        for (DynamicObject message : messages) {
            MessageInfo info = toMessageInfo(message);
            if (!handler.canDealMessage(info, param)) {
                continue;
            }
            // Each message gets its own context naming its entity and business key, the key being
            // the string form of bizDataId.
            MessageContext ctx = new MessageContext();
            ctx.setEntityNumber(info.getEntityNumber());
            ctx.setBusinessKey(info.getBizDataId() == null ? null : String.valueOf(info.getBizDataId()));
            handler.dealMessage(ctx, info);
        }
        return null;
    }

    private MessageInfo toMessageInfo(DynamicObject message) {
        MessageInfo info = new MessageInfo();
        info.setId(message.getLong("id"));
        info.setEntityNumber(message.getString("entitynumber"));
        info.setOperation(message.getString("operation"));
        Object bizDataId = message.get("bizdataid");
        // The value is read through its string form, so a stored Long or a numeric string both
        // give a Long ("1001" gives 1001), and no value gives null.
        info.setBizDataId(bizDataId == null ? null : Long.valueOf(String.valueOf(bizDataId)));
        info.setSource(message.getString("source"));
        info.setContentUrl(message.getString("contenturl"));
        info.setMobContentUrl(message.getString("mobcontenturl"));
        // The receiver list holds only the command's user, whoever the message was first sent to.
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        info.setUserIds(userIds);
        // A circulated message is stored with the circulation operation, which marks its scene.
        if (MessageTypeEnum.CIRCULATION.getNumber().equals(info.getOperation())) {
            // Other messages get no template scene here.
            info.setTplScene(info.getOperation());
        }
        return info;
    }
}
