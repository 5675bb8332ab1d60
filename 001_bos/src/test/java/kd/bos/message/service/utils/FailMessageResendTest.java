/*
 * Saves two failed sms messages through FailMessageUtil, resends them by channel message id, then
 * reads the workflow queue messagecenter_service to see what went out and in what order. The
 * second message has toAll set, so the check shows that the flag, the receivers 7 and 8 and the
 * title all survive the store and reload.
 */
package kd.bos.message.service.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mq.MQFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Failed channel messages, stored as the message center stores them, are read back and resent; unknown ids are skipped. */
class FailMessageResendTest {

    @Test
    void storedFailuresAreResentWithTheirReceivers() {
        RequestContext.create().setUserId("1");
        List<MessageInfo> failed = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            MessageInfo message = new MessageInfo();
            // Message ids 880 and 881 pair with channel ids 98101 and 98102; resending looks
            // messages up by the channel id.
            message.setId(880L + i);
            message.setChannelMsgId(98101L + i);
            message.setMessageTitle(new LocaleString("Reminder " + i));
            message.setMessageContent(new LocaleString("Please approve"));
            message.setUserIds(Arrays.asList(7L, 8L));
            message.setNotifyType("sms");
            message.setToAll(i == 1);
            message.getParams().put(FailMessageUtil.NOSAVEMESSAGE, true);
            failed.add(message);
        }
        FailMessageUtil.saveFailMessage(failed);

        // Of the three ids asked for, 98199 was never stored, so only the two resent ids come
        // back, in the order asked.
        assertEquals(Arrays.asList(98101L, 98102L), FailMessageUtil.batchResendFailMessage(Arrays.asList(98101L, 98102L, 98199L), null));
        List<String> queued = new ArrayList<>();
        // Iterating the queue reads it without removing anything; each entry becomes one string of
        // id, receivers, toAll and title, so order and content are compared at once.
        for (Object o : MQFactory.get().getQueue("workflow", "messagecenter_service")) {
            MessageInfo m = (MessageInfo) o;
            queued.add(m.getChannelMsgId() + " " + m.getUserIds() + " " + m.isToAll() + " " + m.getMessageTitle().getLocaleValue());
        }
        assertEquals(Arrays.asList("98101 [7, 8] false Reminder 0", "98102 [7, 8] true Reminder 1"), queued);
    }
}
