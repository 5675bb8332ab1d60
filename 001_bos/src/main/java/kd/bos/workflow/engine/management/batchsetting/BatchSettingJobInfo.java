/*
 * Plain holder of a batch job's description, filled through the setters and putParam and read by
 * BatchSettingUtil.dispatchJobFormInfo, which loads both class names by reflection and passes the
 * params to the task.
 */
package kd.bos.workflow.engine.management.batchsetting;

import java.util.HashMap;
import java.util.Map;

/**
 * A background job of a batch action started from a page: its name and caption, the task class
 * that does the work (an AbstractBatchSettingTask), the class that handles a click on the finished
 * job, and the task's parameters.
 */
public class BatchSettingJobInfo {

    private String name;
    private String caption;
    /**
     * Loaded with Class.forName and cast to AbstractBatchSettingTask, so the class must extend it
     * and have a no-argument constructor.
     */
    private String taskClassname;
    /**
     * Names a class with a no-argument constructor and a public click(IFormView, IFormPlugin,
     * String) method.
     */
    private String clickClassName;
    /**
     * Starts empty and is never null; putParam on an existing key replaces its value.
     */
    private Map<String, Object> params = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    /**
     * Returns the live map, so changes made through it reach the job.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }
}
