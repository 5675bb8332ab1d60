/*
 * Wraps the job's task information in a one-entry map and calls the starting plugin's
 * closedCallBack directly, with this view as the event source, so no form is opened or closed.
 */
package kd.bos.workflow.design.batchsetting.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The click on a finished batch-setting job: hands the job's task information back to the page
 * plugin that started it, as the close call-back "taskcloseback" with the "taskinfo" JSON.
 */
public class ProcessInfoInitializeTaskClick {

    public void click(IFormView view, IFormPlugin plugin, String taskInfo) {
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", taskInfo);
        plugin.closedCallBack(new ClosedCallBackEvent(view, "taskcloseback", returnData));
    }
}
