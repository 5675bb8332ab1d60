/*
 * Runs the plugin class named in the subscription config against the dispatched event. It restores
 * the dispatch context, moves the event line, applies the configuration, builds the event log and
 * then calls the plugin's handleEvent. The trace records the start, then the plugin's return value
 * or the failure stack, then the elapsed milliseconds. It is written to the log and, once the
 * event log exists, saved with it. A failure also sends an error message for the event and is then
 * rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 执行插件服务：订阅配置的插件（class）处理事件
 */
public class ExecutePluginJobHandler extends AbstractEventServiceJobHandler {
    public static final String TYPE = "event-execute-plugin";// 插件服务

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event plugin";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Taken before anything else, so the elapsed time in the finally block also covers runs
        // that fail.
        long begin = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        EventLogEntity evtLog = null;
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            // 事务线
            this.transferEvtLine(job, commandContext, sb);
            // 转换上下文
            if (WfUtils.isNotEmpty(configuration)) {
                this.changeContext(configuration, edContext);
            }
            // Built after the line transfer and the context change; if either fails, no event log
            // is saved and the trace goes only to the log.
            evtLog = this.buildEventLog(edContext, job);
            Map<String, Object> pluginCfg = SerializationUtils.fromJsonString(edContext.getSubscriptionConfig(), Map.class);
            sb.append(ResManager.loadKDString("开始执行插件服务：", "ExecutePluginJobHandler_0", "bos-wf-engine")).append(pluginCfg.get(CLASS));
            // The plugin's return value is only recorded in the trace; it does not change how the
            // job ends.
            Object result = BecUtils.getPlugin(pluginCfg).handleEvent(edContext.getEvent());
            sb.append(ResManager.loadKDString("，执行成功，返回：", "ExecutePluginJobHandler_1", "bos-wf-engine")).append(result);
        } catch (Exception e) {
            sb.append(ResManager.loadKDString("，执行失败，原因：", "ExecutePluginJobHandler_2", "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(e));
            try {
                // An error while sending the message is kept in the trace and swallowed, so it
                // cannot hide the original exception.
                this.sendEventErrorMsg(edContext, this.formatExecptionMsg(job, edContext, e), job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "ExecutePluginJobHandler_3", "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(se));
            }
            // Rethrown after the message attempt so the caller still sees the failure.
            throw e;
        } finally {
            sb.append(ResManager.loadKDString("执行插件服务耗时：", "ExecutePluginJobHandler_4", "bos-wf-engine")).append(System.currentTimeMillis() - begin).append("ms。");
            log.info(sb.toString());
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }
}
