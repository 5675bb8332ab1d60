/*
 * Implements five workflow plugin callbacks, each of which reads the current plugin parameters
 * from the execution or the task and logs them as one info line. Each parameter becomes a numbered
 * segment holding its key and value, and an empty map logs a fixed message instead. After logging,
 * hasTrueCondition returns true and the other callbacks return or call the interface's default
 * implementation, so the plugin only adds logging. No state is shared between calls other than the
 * logger.
 */
package kd.bos.workflow.testing;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class WorkflowExtItfParameterTestPlugin implements IWorkflowPlugin {

    /**
     * One logger per instance, named after the runtime class.
     */
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void notify(AgentExecution execution) {
        Map<String, Object> map = execution.getCurrentWFPluginParams();
        // WfUtils.isNotEmptyForMap decides between the numbered listing and the fixed
        // empty-parameters message.
        if (WfUtils.isNotEmptyForMap(map)) {
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            // The counter starts at 1 and is incremented after each entry, so segments are
            // numbered from 1 in the map's iteration order.
            int i = 1;
            StringBuilder sBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                String logInfo;
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                // Positional format indexes fill the localized template with the counter, key and
                // value, and String.valueOf turns a null value into the text null; for a map {a=1,
                // b=null} the builder ends up holding
                // 第1个参数：参数编码[a]，参数值[1]；第2个参数：参数编码[b]，参数值[null]；
                logInfo = String.format(ResManager.loadKDString("第%1$s个参数：参数编码[%2$s]，参数值[%3$s]；", "WorkflowExtItfParameterTestPlugin_1", "bos-wf-unittest", new Object[]{}), i, key, String.valueOf(value));
                sBuilder.append(logInfo);
                i++;
            }
            // The segments are joined with no separator beyond the template's own trailing
            // punctuation and logged at info level.
            log.info(String.format("外部接口参数王小明测试，当前方法名notify()，当前参数内容[%s]", sBuilder.toString()));
        } else {
            log.info("外部接口参数王小明测试插件WorkflowExtItfParameterTestPlugin，当前方法名notify()，当前参数为空");
        }
    }

    @Override
    public boolean hasTrueCondition(AgentExecution execution) {
        // Same parameter listing as notify; the result below does not depend on the parameters.
        Map<String, Object> map = execution.getCurrentWFPluginParams();
        if (WfUtils.isNotEmptyForMap(map)) {
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            int i = 1;
            StringBuilder sBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                String logInfo;
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                logInfo = String.format(ResManager.loadKDString("第%1$s个参数：参数编码[%2$s]，参数值[%3$s]；", "WorkflowExtItfParameterTestPlugin_1", "bos-wf-unittest", new Object[]{}), i, key, String.valueOf(value));
                sBuilder.append(logInfo);
                i++;
            }
            log.info(String.format("外部接口参数王小明测试，当前方法名notify()，当前参数内容[%s]", sBuilder.toString()));
        } else {
            log.info("外部接口参数王小明测试插件WorkflowExtItfParameterTestPlugin，当前方法名notify()，当前参数为空");
        }
        // Returns true whatever the parameters are, so the condition this plugin guards always
        // passes.
        return true;
    }

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        // Logs the parameters before deferring participant calculation.
        Map<String, Object> map = execution.getCurrentWFPluginParams();
        if (WfUtils.isNotEmptyForMap(map)) {
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            int i = 1;
            StringBuilder sBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                String logInfo;
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                logInfo = String.format(ResManager.loadKDString("第%1$s个参数：参数编码[%2$s]，参数值[%3$s]；", "WorkflowExtItfParameterTestPlugin_1", "bos-wf-unittest", new Object[]{}), i, key, String.valueOf(value));
                sBuilder.append(logInfo);
                i++;
            }
            log.info(String.format("外部接口参数王小明测试，当前方法名notify()，当前参数内容[%s]", sBuilder.toString()));
        } else {
            log.info("外部接口参数王小明测试插件WorkflowExtItfParameterTestPlugin，当前方法名notify()，当前参数为空");
        }
        // The user ids come entirely from the interface's default calcUserIds.
        return IWorkflowPlugin.super.calcUserIds(execution);
    }

    @Override
    public List<Long> filterParticipant(AgentExecution execution, List<Long> userIds) {
        Map<String, Object> map = execution.getCurrentWFPluginParams();
        if (WfUtils.isNotEmptyForMap(map)) {
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            int i = 1;
            StringBuilder sBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                String logInfo;
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                logInfo = String.format(ResManager.loadKDString("第%1$s个参数：参数编码[%2$s]，参数值[%3$s]；", "WorkflowExtItfParameterTestPlugin_1", "bos-wf-unittest", new Object[]{}), i, key, String.valueOf(value));
                sBuilder.append(logInfo);
                i++;
            }
            log.info(String.format("外部接口参数王小明测试，当前方法名notify()，当前参数内容[%s]", sBuilder.toString()));
        } else {
            log.info("外部接口参数王小明测试插件WorkflowExtItfParameterTestPlugin，当前方法名notify()，当前参数为空");
        }
        // Returns the default filtering result for the given userIds; the logging has no effect on
        // it.
        return IWorkflowPlugin.super.filterParticipant(execution, userIds);
    }

    @Override
    public void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {
        // Reads the parameters from the task rather than an execution, since this callback
        // receives an AgentTask.
        Map<String, Object> map = task.getCurrentWFPluginParams();
        if (WfUtils.isNotEmptyForMap(map)) {
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            int i = 1;
            StringBuilder sBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                String logInfo;
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                logInfo = String.format(ResManager.loadKDString("第%1$s个参数：参数编码[%2$s]，参数值[%3$s]；", "WorkflowExtItfParameterTestPlugin_1", "bos-wf-unittest", new Object[]{}), i, key, String.valueOf(value));
                sBuilder.append(logInfo);
                i++;
            }
            log.info(String.format("外部接口参数王小明测试，当前方法名notify()，当前参数内容[%s]", sBuilder.toString()));
        } else {
            log.info("外部接口参数王小明测试插件WorkflowExtItfParameterTestPlugin，当前方法名notify()，当前参数为空");
        }
        // Calls the interface's default afterHandleTask with the same task, event name and
        // parameters after logging.
        IWorkflowPlugin.super.afterHandleTask(task, evtName, executeParam);
    }

}
