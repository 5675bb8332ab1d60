/*
 * Runs a subscribed business operation in answer to a custom event whose data is JSON. execute
 * restores the dispatch context from the configuration, moves the event line, applies the
 * configuration, builds the event log and reads the subscription's parameters, then hands them to
 * executeCustomOpertaion. That method takes the key values out of the event JSON the job carries,
 * finds the matching bills of the target entity and runs the operation on their primary keys. One
 * StringBuilder collects a trace of every step. The trace is written to the log, and to the event
 * log once it exists, whether the run succeeds or fails.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs an operation for a custom event, whose data is the event's JSON and not a bill: the value
 * of the event field named by "srcfield" picks the target entity's bills by "targetfield" (their
 * id when not given), and the operation runs on them.
 */
public class ExeCustomEvtOperationJobHandler extends AbstractEventServiceJobHandler {

    /**
     * The job handler type this handler is registered and looked up by.
     */
    public static final String TYPE = "customevent-execute-operation";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        StringBuilder sb = new StringBuilder();
        // Restored before the try block so the context is at hand in the catch block when the
        // error message is sent.
        EventDispatchContext edContext = restoreEventContext(configuration);
        EventLogEntity evtLog = null;
        try {
            transferEvtLine(job, commandContext, sb);
            if (WfUtils.isNotEmpty(configuration)) {
                changeContext(configuration, edContext);
            }
            // Built only after the line transfer and the context change. If either of them fails,
            // evtLog stays null and the trace reaches only the log, not a saved event log.
            evtLog = buildEventLog(edContext, job);
            // The subscription config is a JSON object holding the target entity, operation,
            // source field and target field under the keys of ExecuteOperationJobHandler.
            Map<String, Object> serviceParams = SerializationUtils.fromJsonString(edContext.getSubscriptionConfig(), Map.class);
            executeCustomOpertaion(serviceParams, sb, job);
        } catch (Exception e) {
            sb.append(WfUtils.getExceptionStacktrace(e));
            // A failure while sending the error message is only added to the trace, so the
            // exception rethrown is always the original one.
            try {
                sendEventErrorMsg(edContext, formatExecptionMsg(job, edContext, e), job);
            } catch (Exception se) {
                sb.append(WfUtils.getExceptionStacktrace(se));
            }
            throw e;
        } finally {
            // Runs on success and failure alike, so the trace is always logged.
            log.info(sb.toString());
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Returns quietly when the event gives no key values or when the target entity or operation is
     * missing. Throws WFBizOperationException, with the operation result attached, when fewer
     * bills succeed than were loaded. For example, srcfield "orderIds" with event JSON
     * {"orderIds":[5,6]} and no targetfield loads the target bills whose id is 5 or 6 and runs the
     * operation on those found.
     */
    public static void executeCustomOpertaion(Map<String, Object> serviceParams, StringBuilder sb, EvtJobEntity job) {
        String targetEntityNumber = (String) serviceParams.get(ExecuteOperationJobHandler.TARGETENTITY);
        String operation = (String) serviceParams.get(ExecuteOperationJobHandler.OPERATION);
        String srcField = (String) serviceParams.get(ExecuteOperationJobHandler.SRCFIELD);
        String targetField = (String) serviceParams.get(ExecuteOperationJobHandler.TARGETFIELD);
        // An empty target field means the event values are taken as the bills' primary keys.
        if (WfUtils.isEmpty(targetField)) {
            targetField = "id";
        }
        List<Object> keys = getEventValues(job, srcField);
        sb.append("custom event ").append(srcField).append('=').append(keys).append("; ");
        if (keys.isEmpty() || WfUtils.isEmpty(targetEntityNumber) || WfUtils.isEmpty(operation)) {
            return;
        }
        // Only the id is loaded, because the bills are needed just for their primary keys. Key
        // values that match no bill drop out here.
        DynamicObject[] targets = BusinessDataServiceHelper.load(targetEntityNumber, "id",
                new QFilter[] {new QFilter(targetField, "in", keys)});
        List<Object> pks = new ArrayList<>(targets.length);
        for (DynamicObject target : targets) {
            pks.add(target.getPkValue());
        }
        sb.append(targetEntityNumber).append(' ').append(pks).append(' ').append(operation).append("; ");
        if (pks.isEmpty()) {
            return;
        }
        OperateOption options = OperateOption.create();
        options.setVariableValue("ishasright", String.valueOf(true));
        OperationResult ret = OperationServiceHelper.executeOperate(operation, targetEntityNumber, pks.toArray(), options);
        // Success is judged by count: 3 primary keys with 2 success ids gathers the errors and
        // throws. A null result counts as success.
        if (ret == null || pks.size() == ret.getSuccessPkIds().size()) {
            return;
        }
        StringBuilder errors = new StringBuilder();
        List<IOperateInfo> infos = ret.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                errors.append('\n').append(info.getTitle()).append(':').append(info.getMessage());
            }
        }
        sb.append(ret.getMessage()).append(errors);
        // The exception message holds only the gathered title:message lines; the result's own
        // message goes into the trace only.
        WFBizOperationException bizErr = new WFBizOperationException(null, WFErrorCode.businessBizOperationError(), errors.toString());
        bizErr.setOperationResult(ret);
        throw bizErr;
    }

    /**
     * The value, or values, of the field in the event's JSON data carried by the job.
     */
    private static List<Object> getEventValues(EvtJobEntity job, String field) {
        List<Object> values = new ArrayList<>();
        // Reads the job's own handler configuration, not the configuration passed to execute. An
        // empty field name or configuration yields an empty list, which makes the caller skip the
        // operation.
        if (WfUtils.isEmpty(field) || WfUtils.isEmpty(job.getJobHandlerConfiguration())) {
            return values;
        }
        // The configuration is a JSON object whose "json" entry holds the event data as JSON text,
        // so the data is parsed twice.
        Map<String, Object> payload = SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(), Map.class);
        Object json = payload.get("json");
        if (!(json instanceof String) || WfUtils.isEmpty((String) json)) {
            return values;
        }
        Object value = SerializationUtils.fromJsonString((String) json, Map.class).get(field);
        // A collection value gives several keys, a single value gives one, and a missing or null
        // field gives none.
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }
}
