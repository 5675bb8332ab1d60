/*
 * Adds to the public message-center API a lookup of a message's type record, implemented by
 * MessageCenterServiceImpl.
 */
package kd.bos.workflow.message.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.message.api.IMessageCenterService;

public interface MessageCenterService extends IMessageCenterService {
    /** The message type (msg_type: id, number, name) of a message, or null for an unknown message. */
    DynamicObject getMessageTypeById(Long msgId);
}
