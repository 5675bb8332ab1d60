/*
 * Publishes a MessageBussinessInfo to the messagecenter_business queue of the workflow region.
 */
package kd.bos.message.utils.personalSetting;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 发布消息业务处理请求到消息队列
 */
public class MessageBussinessPublishUtil {

    private static final String REGION = "workflow";
    private static final String QUEUE = "messagecenter_business";

    /**
     * A new publisher is opened for every call and closed in finally, so it is released even when
     * publish throws.
     */
    public static void publishBizMessage(MessageBussinessInfo info) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(info);
        } finally {
            publisher.close();
        }
    }
}
