/*
 * Saves event-center log entries apart from the transaction of the job that produced them.
 */
package kd.bos.bec.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

public class EvtLogUtils {
    private static Log logger = LogFactory.getLog(EvtLogUtils.class);

    private EvtLogUtils() {
    }

    /**
     * Saves an event log in its own transaction, so the log stays even when the job that wrote it
     * rolls back. Callers save the log in finally blocks: a failure is logged, never thrown.
     */
    public static void saveEvtLog(EventLogEntity evtLog) {
        // A null log is ignored, so callers can pass a log that was never built.
        if (evtLog == null) {
            return;
        }
        TXHandle tx = TX.requiresNew();
        try {
            SaveServiceHelper.save(new DynamicObject[] { evtLog.getDynamicObject() });
        } catch (Exception e) {
            // Marking rollback before close undoes only the transaction of this save and leaves
            // the job's own transaction untouched.
            tx.markRollback();
            logger.error(String.format("save event log of job[%s] error: %s", evtLog.getJobid(),
                    WfUtils.getExceptionStacktrace(e)));
        } finally {
            tx.close();
        }
    }
}
