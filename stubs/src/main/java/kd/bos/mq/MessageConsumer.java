/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mq;

/** Receives the messages of a queue. */
public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
