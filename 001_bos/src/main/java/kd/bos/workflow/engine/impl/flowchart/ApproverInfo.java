/*
 * An immutable holder: all four fields are final and set once by the constructor.
 * CommonNodeProcessor.complete copies the avatar and open id from it onto a record.
 */
package kd.bos.workflow.engine.impl.flowchart;

/** An approver as the approval records show them: id, avatar, display name and open id. */
public class ApproverInfo {

    private final Long userId;
    private final String avatar;
    private final String name;
    private final String openId;

    public ApproverInfo(Long userId, String avatar, String name, String openId) {
        this.userId = userId;
        this.avatar = avatar;
        this.name = name;
        this.openId = openId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getOpenId() {
        return openId;
    }
}
