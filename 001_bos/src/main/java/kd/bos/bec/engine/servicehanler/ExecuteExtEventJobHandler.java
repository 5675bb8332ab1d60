/*
 * Runs a custom event service job. It restores the dispatch context from the job configuration and
 * loads the evt_service record named by the context's service id. It then calls that record's
 * implementation class's execute method through reflection, passing the event and the subscription
 * config. Progress text builds up in one StringBuilder across try, catch and finally. A failure
 * sends an error message and rethrows the original exception. The finally block appends the total
 * time, logs it and saves it to the event log, but only if buildEventLog has already run.
 */
package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 执行自定义服务
 */
public class ExecuteExtEventJobHandler extends AbstractEventServiceJobHandler {
    /**
     * Type key returned by getType to identify this handler.
     */
    public static final String TYPE = "execute-ext-event";// 事件服务

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Taken before the context is restored, so the duration appended in finally covers the
        // whole run.
        long begin = System.currentTimeMillis();
        log.info(String.format("执行ExecuteExtEventJobHandler：%s", begin));
        StringBuilder sb = new StringBuilder();// 某个时间点的执行日志信息
        String serviceName = "";
        EventLogEntity evtLog = null;
        // Runs outside the try, so a failure while restoring the context skips both the error
        // message and the timing and logging in finally.
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            // 事务线
            this.transferEvtLine(job, commandContext, sb);
            // 转换上下文
            if (WfUtils.isNotEmpty(configuration)) {
                this.changeContext(configuration, edContext);
            }
            sb.append(ResManager.loadKDString("开始执行自定义服务：", "ExecuteExtEventJobHandler_2", "bos-wf-engine"));
            // Until this point evtLog is null, so an exception thrown earlier is written to the
            // log only and is not saved as an event log.
            evtLog = this.buildEventLog(edContext, job);
            // 取服务实现类去反射执行
            Long serviceId = edContext.getServiceId();
            DynamicObject service = BusinessDataServiceHelper.loadSingle(serviceId, "evt_service");
            // The name is read before the implementation class so the catch message can include
            // it; if loading fails, the message shows an empty name.
            serviceName = service.getString("name");
            String implClass = service.getString("implementation");
            sb.append(ResManager.loadKDString("服务的实现类：", "ExecuteExtEventJobHandler_3", "bos-wf-engine")).append(implClass)
                .append(ResManager.loadKDString("，开始执行", "ExecuteExtEventJobHandler_4", "bos-wf-engine"));
            long beginInvokeMethod = System.currentTimeMillis();
            log.info(String.format("执行实现类：%s", beginInvokeMethod));
            
            // The implementation's execute receives exactly two arguments in this order: the
            // event, then the subscription config string.
            Object[] args = new Object[] { edContext.getEvent(), edContext.getSubscriptionConfig() };
            this.invokeMethod(implClass, "execute", args);
            
            long endInvokeMethod = System.currentTimeMillis();
            log.info(String.format("实现类执行完成：%s", endInvokeMethod));
            sb.append(ResManager.loadKDString("执行成功！！！", "ExecuteExtEventJobHandler_5", "bos-wf-engine"));
            sb.append(ResManager.loadKDString("实现类执行耗时", "ExecuteExtEventJobHandler_7", "bos-wf-engine")).append(endInvokeMethod - beginInvokeMethod);
            
        } catch (Exception e) {
            sb.append(String.format(ResManager.loadKDString("事件【自定义事件：%s", "ExecuteExtEventJobHandler_0", "bos-wf-engine"), serviceName));
            sb.append(job.getId()).append(ResManager.loadKDString("】执行失败，原因：", "ExecuteExtEventJobHandler_1", "bos-wf-engine"));
            sb.append(WfUtils.getExceptionStacktrace(e));
            // 发送异常消息
            String errorMsg = this.formatExecptionMsg(job, edContext, e);
            // Sending the error message is wrapped in its own try so that a send failure is only
            // appended to the log and never replaces the original exception.
            try {
                this.sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "ExecuteExtEventJobHandler_6", "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(se));
            }
            // The original exception is rethrown unwrapped, so callers see the implementation's
            // own failure type.
            throw e;
        } finally {
            long end = System.currentTimeMillis();
            log.info(String.format("ExecuteExtEventJobHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("执行自定义服务耗时：", "ExecuteExtEventJobHandler_8", "bos-wf-engine")).append(end - begin).append("ms。");
            log.info(sb.toString());
            // 写日志
            if (evtLog != null) {
                // The content is set after the duration has been appended, so the saved log ends
                // with the total time.
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    
    @Override
    public String getName() {
        return "execute ext event";
    }
}
