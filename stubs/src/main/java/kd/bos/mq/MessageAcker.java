/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mq;

/** Confirms to the queue that a delivered message was handled. */
public interface MessageAcker {
    void ack(String messageId);
}
