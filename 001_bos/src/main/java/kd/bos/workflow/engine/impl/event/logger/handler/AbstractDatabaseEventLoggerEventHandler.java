/*
 * A handler is prepared with setEvent and setTimeStamp and then asked for generateEventLogEntry.
 * Subclasses build the row through createEventLogEntry and may add a bill number with setBillNo.
 * putInMapIfNotNull keeps null fields out of the data map. The event and timestamp are instance
 * fields, so one instance carries one event at a time.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityImpl;

/**
 * Turns one engine event into an event log row; a subclass reads the event it is given and fills
 * the row, or returns null when the event is not logged.
 */
public abstract class AbstractDatabaseEventLoggerEventHandler {

    /**
     * A single static logger, named after this base class, is shared by every subclass.
     */
    protected static Log logger = LogFactory.getLog(AbstractDatabaseEventLoggerEventHandler.class);

    protected ActivitiEvent event;

    protected Date timeStamp;

    public abstract EventLogEntryEntity generateEventLogEntry(CommandContext commandContext);

    public void setEvent(ActivitiEvent event) {
        this.event = event;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    protected EventLogEntryEntity createEventLogEntry(Long processDefinitionId, Long processInstanceId,
            Long executionId, Long taskId, String businessKey, Map<String, Object> data) {
        EventLogEntryEntity entry = new EventLogEntryEntityImpl();
        entry.setProcessDefinitionId(processDefinitionId);
        entry.setProcessInstanceId(processInstanceId);
        entry.setExecutionId(executionId);
        entry.setTaskId(taskId);
        entry.setBusinessKey(businessKey);
        // Without a timestamp set, the entry takes the time it is created.
        entry.setTimeStamp(timeStamp != null ? timeStamp : new Date());
        // Null or empty data leaves the entry's data unset rather than storing "{}". Otherwise the
        // map is serialized to JSON text with fastjson.
        if (data != null && !data.isEmpty()) {
            entry.setData(JSON.toJSONString(data));
        }
        return entry;
    }

    protected void setBillNo(String businessKey, EventLogEntryEntity entry, String entityNumber) {
        // Both the business key and the entity number are needed to look up a bill number.
        if (WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(entityNumber)) {
            return;
        }
        // A failed lookup is only logged at info level, so the entry is still produced, just
        // without a bill number.
        try {
            entry.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey));
        } catch (Exception e) {
            logger.info("setBillNo error:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Nulls are skipped so that they never appear as keys in the serialized data.
     */
    protected void putInMapIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
