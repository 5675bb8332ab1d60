/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mq;

import java.util.Queue;

/** Puts messages on one queue until closed. */
public class MessagePublisher {
    private final Queue<Object> queue;
    private boolean closed;

    MessagePublisher(Queue<Object> queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher closed");
        }
        queue.add(message);
    }

    public void close() {
        closed = true;
    }
}
