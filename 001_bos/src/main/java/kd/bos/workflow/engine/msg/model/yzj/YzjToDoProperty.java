/*
 * Plain get/set holder for one receiver's mobile to-do request: the task and user fields, a type,
 * an app id with two secrets, and four addresses for auth, create, handle and check requests.
 * Every field is a string that starts null, and nothing is checked or derived.
 */
package kd.bos.workflow.engine.msg.model.yzj;

import java.io.Serializable;

/**
 * One receiver's to-do on the mobile channel: the task and the user (id, name, open id, enterprise),
 * the channel edition and the app and addresses its requests go to.
 */
public class YzjToDoProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taskId;
    private String userid;
    private String userName;
    private String openId;
    private String eid;
    /**
     * A free string; nothing here limits it to a fixed set of values.
     */
    private String type;
    private String appId;
    private String appSecret;
    private String ecoSecret;
    /**
     * The four addresses are separate fields with no default, so an address left unset stays null.
     */
    private String authUrl;
    private String createUrl;
    private String handleUrl;
    private String checkUrl;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getEcoSecret() {
        return ecoSecret;
    }

    public void setEcoSecret(String ecoSecret) {
        this.ecoSecret = ecoSecret;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getCreateUrl() {
        return createUrl;
    }

    public void setCreateUrl(String createUrl) {
        this.createUrl = createUrl;
    }

    public String getHandleUrl() {
        return handleUrl;
    }

    public void setHandleUrl(String handleUrl) {
        this.handleUrl = handleUrl;
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public void setCheckUrl(String checkUrl) {
        this.checkUrl = checkUrl;
    }

    @Override
    public String toString() {
        // Prints only the task id, user id, type and app id. The names, open id, eid, both secrets
        // and all four addresses are left out of the text.
        return "YzjToDoProperty [taskId=" + taskId + ", userid=" + userid + ", type=" + type + ", appId=" + appId + "]";
    }
}
