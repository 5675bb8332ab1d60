/*
 * Tests FailMessageUtil.wrapChannelMessage, which turns one MessageInfo into a list of copies, one
 * per channel named in its comma-separated notify type.
 */
package kd.bos.message.service.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** A message is split into one copy per channel before it is sent. */
class FailMessageUtilTest {

    @Test
    void oneCopyPerChannelWithoutMessageCenterAndNotice() {
        MessageInfo message = new MessageInfo();
        message.setType("todo");
        message.setNotifyType("email, sms ,mcenter,sysnotice,");
        MessageAttachment attachment = new MessageAttachment();
        message.setAttachment(attachment);

        List<MessageInfo> copies = FailMessageUtil.wrapChannelMessage(message);

        assertEquals(2, copies.size());
        assertEquals("email", copies.get(0).getNotifyType());
        // The attachment goes to the email copy as the same instance and is left off the sms copy.
        assertSame(attachment, copies.get(0).getAttachment());
        assertEquals("sms", copies.get(1).getNotifyType());
        assertNull(copies.get(1).getAttachment());
        // The copy is given a channel message id of its own.
        assertNotNull(copies.get(0).getChannelMsgId());
        // The source message keeps its notify type, and only the copies hold single channels.
        assertEquals("email, sms ,mcenter,sysnotice,", message.getNotifyType());
    }

    @Test
    void eachCopyKeepsTheMessagesLinkTaskAndType() {
        MessageInfo message = new MessageInfo();
        message.setType("todo");
        message.setNotifyType("email,sms");
        message.setUrl("/wf/task?id=14132");
        message.setTaskId(14132L);
        message.setBizType("warning");
        // Every copy carries the url, task id and business type of the source.
        for (MessageInfo copy : FailMessageUtil.wrapChannelMessage(message)) {
            assertEquals("/wf/task?id=14132", copy.getUrl());
            assertEquals(14132L, copy.getTaskId());
            assertEquals("warning", copy.getBizType());
        }
    }

    @Test
    void noticeMayUseSystemNotice() {
        MessageInfo message = new MessageInfo();
        message.setType("notice");
        message.setNotifyType("sysnotice");
        assertEquals("sysnotice", FailMessageUtil.wrapChannelMessage(message).get(0).getNotifyType());
    }
}
