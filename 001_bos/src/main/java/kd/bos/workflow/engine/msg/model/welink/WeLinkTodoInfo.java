/*
 * Plain get/set holder for one WeLink to-do: task id, title, description and link, the receiver,
 * the app name, the applicant's id and names, and a to-do type. All fields are strings that start
 * null.
 */
package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;

/**
 * One to-do as the WeLink channel posts it: one receiver, the task, its link and the applicant.
 */
public class WeLinkTodoInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taskId;
    private String title;
    private String taskDesc;
    private String taskUrl;
    private String userId;
    private String appName;
    private String applicantUserId;
    private String applicantUserNameCn;
    private String applicantUserNameEn;
    /**
     * A plain string; WeLinkTodoType's numbers are strings of the same kind, but nothing here ties
     * this field to that enum.
     */
    private String todoType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getTaskUrl() {
        return taskUrl;
    }

    public void setTaskUrl(String taskUrl) {
        this.taskUrl = taskUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getApplicantUserId() {
        return applicantUserId;
    }

    public void setApplicantUserId(String applicantUserId) {
        this.applicantUserId = applicantUserId;
    }

    public String getApplicantUserNameCn() {
        return applicantUserNameCn;
    }

    public void setApplicantUserNameCn(String applicantUserNameCn) {
        this.applicantUserNameCn = applicantUserNameCn;
    }

    public String getApplicantUserNameEn() {
        return applicantUserNameEn;
    }

    public void setApplicantUserNameEn(String applicantUserNameEn) {
        this.applicantUserNameEn = applicantUserNameEn;
    }

    public String getTodoType() {
        return todoType;
    }

    public void setTodoType(String todoType) {
        this.todoType = todoType;
    }

    @Override
    public String toString() {
        // Prints only the task id, title, description and link; the receiver, app, applicant
        // fields and to-do type are left out.
        return "WeLinkTodoInfo [taskId=" + taskId + ", title=" + title + ", taskDesc=" + taskDesc + ", taskUrl=" + taskUrl + "]";
    }
}
