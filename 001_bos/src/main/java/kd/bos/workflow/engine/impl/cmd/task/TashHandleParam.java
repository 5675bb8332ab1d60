/*
 * Carries an approval page's request for its task handle context. It has plain getters and setters
 * over the task, activity and type, three Boolean view flags with defaults, and a map of extra
 * named values.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

/**
 * What an approval page asks for when it sets up its task handle context: the task or activity,
 * its type, the view flags, and further named parameters.
 */
public class TashHandleParam {

    private Long taskId;

    private Long activityId;

    private String type;

    /**
     * The defaults are not view-only, bill exists and shown on PC until a setter changes them; the
     * setters also accept null.
     */
    private Boolean onlyView = Boolean.FALSE;

    private Boolean billExist = Boolean.TRUE;

    private Boolean pcShow = Boolean.TRUE;

    /**
     * setCustomParams adds one key at a time and a repeated key replaces the earlier value;
     * getCustomParam returns null for an unknown key.
     */
    private final Map<String, Object> customParams = new HashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(Boolean onlyView) {
        this.onlyView = onlyView;
    }

    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    public Boolean getPCShow() {
        return pcShow;
    }

    public void setPCShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParams(String key, Object value) {
        customParams.put(key, value);
    }
}
