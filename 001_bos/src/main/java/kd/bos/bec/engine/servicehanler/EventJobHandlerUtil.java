/*
 * A static helper with no state that reads one column of one evt_job row and parses it as a JSON
 * map.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class EventJobHandlerUtil {

    private EventJobHandlerUtil() {
    }

    /**
     * The JSON payload of a JSON event, kept in the configuration of the dispatch job that created
     * the service job; null when that job or its payload is gone.
     */
    @SuppressWarnings("unchecked")
    public static String getJsonEventSrcByJobId(Long jobId) {
        // An empty id returns before any query is made.
        if (WfUtils.isEmpty(jobId)) {
            return null;
        }
        DynamicObject job = QueryServiceHelper.queryOne("evt_job", "jobhandlerconfiguration",
                new QFilter[] { new QFilter("id", "=", jobId) });
        if (job == null || WfUtils.isEmpty(job.getString("jobhandlerconfiguration"))) {
            return null;
        }
        // The json entry must be a string, or the cast throws ClassCastException. A configuration
        // with no json entry gives null.
        Map<String, Object> configuration = SerializationUtils.fromJsonString(job.getString("jobhandlerconfiguration"), Map.class);
        return (String) configuration.get("json");
    }
}
