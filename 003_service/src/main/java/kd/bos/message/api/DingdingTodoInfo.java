package kd.bos.message.api;

import java.io.Serializable;

/** A to-do in the DingTalk approval list: the approval template, the approval instance and the task of one user. */
public class DingdingTodoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Title and content also become the instance's form values, where null is sent as an empty
     * string.
     */
    private String title;
    private String content;
    private String userId;
    private String originatorUserId;
    /**
     * Address of the user's task; it also serves as the instance address when instanceUrl is null.
     */
    private String todoUrl;
    private String instanceUrl;
    private String todoType;
    private String processInstanceId;
    /**
     * Boxed, so it stays null until the task_id from createTodo's answer is set.
     */
    private Long taskId;
    private String tplName;
    private String tplDescription;
    /**
     * Sent as process_code when the approval instance is created; it matches the
     * result.process_code that createTemplate's answer carries.
     */
    private String tplProcessCode;
    private boolean hasDingTpl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOriginatorUserId() {
        return originatorUserId;
    }

    public void setOriginatorUserId(String originatorUserId) {
        this.originatorUserId = originatorUserId;
    }

    public String getTodoUrl() {
        return todoUrl;
    }

    public void setTodoUrl(String todoUrl) {
        this.todoUrl = todoUrl;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public String getTodoType() {
        return todoType;
    }

    public void setTodoType(String todoType) {
        this.todoType = todoType;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTplName() {
        return tplName;
    }

    public void setTplName(String tplName) {
        this.tplName = tplName;
    }

    public String getTplDescription() {
        return tplDescription;
    }

    public void setTplDescription(String tplDescription) {
        this.tplDescription = tplDescription;
    }

    public String getTplProcessCode() {
        return tplProcessCode;
    }

    public void setTplProcessCode(String tplProcessCode) {
        this.tplProcessCode = tplProcessCode;
    }

    public boolean isHasDingTpl() {
        return hasDingTpl;
    }

    public void setHasDingTpl(boolean hasDingTpl) {
        this.hasDingTpl = hasDingTpl;
    }

    @Override
    public String toString() {
        return "DingdingTodoInfo[title=" + title + ", userId=" + userId + ", processInstanceId=" + processInstanceId
                + ", taskId=" + taskId + ", todoType=" + todoType + "]";
    }
}
