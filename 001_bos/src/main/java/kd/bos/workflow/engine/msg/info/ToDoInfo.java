/*
 * Mutable holder that implements ITaskMsg, so the template fill can read its task id, business
 * type, params and url and write the title and content back into it. The other fields (receivers,
 * channels, state, check flag, to-do type, scene, source) are plain properties. Nothing is
 * validated or derived here.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One task's to-do for the channels: the receivers, the channels to notify, the link and the state
 * the to-do moves to (created, dealt with, deleted, checked).
 */
public class ToDoInfo implements ITaskMsg, Serializable {
    private static final long serialVersionUID = 1L;

    public enum State {
        /**
         * Each number is the constant's name in lower case, e.g. DELETEANDCREATE gives
         * "deleteandcreate". The number is a separate string, so renaming a constant leaves its
         * number unchanged.
         */
        INIT("init"), CREATE("create"), DEAL("deal"), DELETE("delete"), CHECK("check"), DELETEANDCREATE("deleteandcreate"), ONLYCHECK("onlycheck");

        private final String number;

        State(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    private Long taskId;
    private List<Long> userIds;
    private String notifyType;
    private String url;
    private State state;
    private boolean check;
    private String todoType;
    private String bizType;
    private String tplScene;
    private String source;
    /**
     * Title and content are held twice: as plain strings here and as LocaleString to-do title and
     * content below. ITaskMsg has setters for both forms, and nothing here copies one form into
     * the other.
     */
    private String title;
    private String content;
    private LocaleString toDoTitle;
    private LocaleString toDoContent;
    /**
     * Starts as an empty map, so getParams never returns null unless setParams was given null.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getTodoType() {
        return todoType;
    }

    public void setTodoType(String todoType) {
        this.todoType = todoType;
    }

    @Override
    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    public LocaleString getToDoTitle() {
        return toDoTitle;
    }

    @Override
    public void setToDoTitle(LocaleString toDoTitle) {
        this.toDoTitle = toDoTitle;
    }

    @Override
    public LocaleString getToDoContent() {
        return toDoContent;
    }

    @Override
    public void setToDoContent(LocaleString toDoContent) {
        this.toDoContent = toDoContent;
    }

    @Override
    public Map<String, Object> getParams() {
        // Returns the stored map itself, so a caller that adds entries changes this to-do's
        // params.
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Keeps the given map itself, not a copy.
        this.params = params;
    }

    @Override
    public String toString() {
        // Leaves out the title, content, to-do texts, params, business type, scene, source and
        // check flag.
        return "ToDoInfo [taskId=" + taskId + ", state=" + state + ", notifyType=" + notifyType + ", userIds=" + userIds
                + ", todoType=" + todoType + ", url=" + url + "]";
    }
}
