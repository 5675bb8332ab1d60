/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate.result;

/** The confirmation an operation asks of the user: its short message (null if none). */
public class InteractionContext {
    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
