/*
 * Sends an automatic circulation for a user task when its async job fires. After checking the job
 * and its execution, it resolves the user task from the process model. It then reads the task id,
 * circulation message and recipient ids from the restored payload, logs them, and hands them to
 * the task helper's taskAutoCirculate.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class CirculateJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-circulate";
    public static final String CIRCULATIONMSG = "circulationMsg";
    public final static String TASKID = "taskId";
    public final static String USERIDS = "userIds";

    /**
     * Named after the runtime class, so a subclass logs under its own name; the null-job check
     * uses the inherited log instead.
     */
    private Log logger = LogFactory.getLog(getClass().getName());

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
                        CommandContext commandContext) {
        if (job == null) {
            log.error("发送自动传阅消息前参数Job为null");
            return;
        }

        if (!executionExist(execution, job)) {
            return;
        }

        ProcessEngineConfigurationImpl processEngineConfigurationImpl =
            commandContext.getProcessEngineConfiguration();

        BpmnModel bpmnModel =
            ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(),
                job.getProcessInstanceId());
        // Any element that is not a user task throws ClassCastException here.
        UserTask userTask = (UserTask)bpmnModel.getFlowElement(job.getElementId());

        Map<String, Object> payload = restoreContext(configuration);

        Long taskId = (Long)payload.get(TASKID);

        Object suggestion = payload.get(CIRCULATIONMSG);
        ILocaleString circulationMsg = null;
        if (suggestion != null) {
            // The message arrives as a language-keyed map and is rebuilt as a LocaleString; when
            // it is absent, null is passed on.
            circulationMsg = LocaleString.fromMap((Map<String, Object>)suggestion);
        }

        List<Long> userIds = new ArrayList<>();
        List<Object> uIds = (List<Object>)payload.get(USERIDS);
        // Ids may be strings or numbers in the payload, and each is parsed from its text; a
        // missing or empty list gives an empty list, with no fallback calculation.
        if (CollectionUtil.isNotEmpty(uIds)) {
            for (Object o : uIds) {
                userIds.add(Long.valueOf(o.toString()));
            }
        }

        logger.info(
            String.format("异步处理已接收并处理自动传阅参数：userTask：%s，taskId：%s，userIds：%s，suggestion：%s", userTask, taskId, userIds,
                circulationMsg));

        // The task helper comes from the engine configuration read at the start; the parsed values
        // are passed through unchanged.
        processEngineConfigurationImpl.getTaskHelper().taskAutoCirculate(commandContext, userTask,
            execution, taskId, userIds, circulationMsg);
    }
}
