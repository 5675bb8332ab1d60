package kd.bos.workflow.testing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.rule.ext.IExtExpressionParse;

/**
 * Workflow, event-service and expression plugin used to test boundary events. Both notify
 * callbacks log and then throw a KDBizException with error code "boundaryErrorCode1" and the
 * execution. handleEvent logs the event as JSON and returns null, and hasTrueCondition returns
 * true. parseExpression returns ids of users found by phone, and calcUserIds returns a fixed id
 * list. hasTrueCondition and calcUserIds first log the current task's key, node, flow element and
 * audit results when a task exists.
 */
public class BoundaryEventTestingCompPlugin implements IWorkflowPlugin, IEventServicePlugin, IExtExpressionParse {

    private Log log = LogFactory.getLog(getClass());

    @Override
    public void notify(AgentExecution execution) {
        log.info("BoundaryEvent Testing notify...");
        // The exception is the whole effect of this callback, so the notify step always fails with
        // this code. It differs from the "boundaryErrorCode" used by BoundaryEventTestingPlugin.
        throw new KDBizException(new ErrorCode("boundaryErrorCode1", "BoundaryEvent Testing notify"), execution);
    }

    @Override
    public void notifyByWithdraw(AgentExecution execution) {
        log.info("BoundaryEvent Testing notifyByWithdraw...");
        throw new KDBizException(new ErrorCode("boundaryErrorCode1", "BoundaryEvent Testing notifyByWithdraw"),
            execution);
    }

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The whole event is serialized into the log line.
        log.info(String.format("%s[%s]", "BoundaryEventTestingPlugin Testing handleEvent...",
            SerializationUtils.toJsonString(evt)));
        return null;
    }

    /**
     * Queries bos_user for users whose phone is in the list and returns their ids as Objects.
     * Phones with no user are left out, so the list may have fewer entries or be empty.
     */
    public Object parseExpression(AgentExecution execution, Object param) {
        List<Object> userIds = new ArrayList<Object>();

        List<Long> userPhoneList = new ArrayList<Long>();
        userPhoneList.add(10000000003L);
        userPhoneList.add(10000000001L);
        // The "in" filter takes the Long list as its value.
        QFilter[] filters = {new QFilter("phone", "in", userPhoneList)};
        DynamicObjectCollection cs = QueryServiceHelper.query("bos_user", "id", filters);
        for (DynamicObject d : cs) {
            userIds.add(d.get("id"));
        }
        return userIds;
    }

    @Override
    public boolean hasTrueCondition(AgentExecution execution) {
        // Logging runs only when a current task exists, and then getCurrentFlowElement is expected
        // to be non-null.
        AgentTask t = execution.getCurrentTask();
        if (t != null) {
            log.info(String.format("task : %s", t.getTaskDefinitionKey()));
            log.info(String.format("node Id %s", execution.getCurrentFlowElement().getId()));
            log.info(String.format("currentApprovaler : %s",
                SerializationUtils.toJsonString(execution.getCurrentFlowElement())));
            log.info(String.format("auditNumber %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditNumber)));
            log.info(String.format("auditName %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditName)));
            log.info(String.format("auditType %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditType)));
            log.info(String.format("auditMessage %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage)));
        }
        // The condition holds whatever the execution state.
        return true;
    }

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        AgentTask t = execution.getCurrentTask();
        if (t != null) {
            log.info(String.format("task : %s", t.getTaskDefinitionKey()));
            log.info(String.format("node Id %s", execution.getCurrentFlowElement().getId()));
            log.info(String.format("currentApprovaler : %s",
                SerializationUtils.toJsonString(execution.getCurrentFlowElement())));
            log.info(String.format("auditNumber %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditNumber)));
            log.info(String.format("auditName %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditName)));
            log.info(String.format("auditType %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditType)));
            log.info(String.format("auditMessage %s", execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage)));
        }
        // The same three ids are returned for every execution; the logging above does not affect
        // them.
        List<Long> userIds = new ArrayList<Long>();
        userIds.add(16287267L);
        userIds.add(1057874L);
        userIds.add(24095153L);
        return userIds;
    }

}
