/*
 * Plain holder whose constructor sets the user id, open id, user name and eid. The encrypted open
 * id stays null until setEncryOpenId is called.
 */
package kd.bos.workflow.engine.msg.model.yzj;

import java.io.Serializable;

/**
 * A receiver as the mobile channels address it: the user, the channel's open id (plain and
 * encrypted) and the enterprise the user belongs to.
 */
public class MessageUser implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Long wrapper, so a null user id passed to the constructor is kept as null.
     */
    private Long userId;
    private String openId;
    private String userName;
    /**
     * The eid and both open ids are strings taken as given; nothing checks that they match the
     * user id.
     */
    private String eid;
    private String encryOpenId;

    public MessageUser(Long userId, String openId, String userName, String eid) {
        this.userId = userId;
        this.openId = openId;
        this.userName = userName;
        this.eid = eid;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getEncryOpenId() {
        return encryOpenId;
    }

    public void setEncryOpenId(String encryOpenId) {
        this.encryOpenId = encryOpenId;
    }

    @Override
    public String toString() {
        // Prints the other four fields but leaves the encrypted open id out of the text.
        return "MessageUser [userId=" + userId + ", openId=" + openId + ", userName=" + userName + ", eid=" + eid + "]";
    }
}
