/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/** Message queues kept in this process, one per region and queue name. */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, BlockingQueue<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public BlockingQueue<Object> getQueue(String region, String queue) {
        return queues.computeIfAbsent(region + "." + queue, k -> new LinkedBlockingQueue<>());
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(getQueue(region, queue));
    }
}
