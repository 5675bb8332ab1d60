/*
 * Scheduled task that asks the workflow management service to clean dirty data from the process
 * multi-language tables named in its `tables` parameter. Any error is caught and logged, so the
 * schedule run never fails because of it.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 清理流程多语表脏数据
 */
public class CleanMultiLangDirtyDataTask extends AbstractTask {

    /**
     * Shared logger that writes the begin, end and error lines of every run.
     */
    public static Log log = LogFactory.getLog(CleanMultiLangDirtyDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        log.info("execute CleanMultiLangDirtyDataTask begin");
        try {
            // With null or empty params nothing is cleaned, but the begin and end lines are still
            // logged.
            if(params!=null && params.size()>0) {
                // A value that is not a String fails this cast; the failure is caught below and
                // only logged.
                String tables = (String) params.get("tables");
                //调用需要清理的 流程多语表
                WorkflowService service = ServiceFactory.getService(WorkflowService.class);
                service.getManagementService().cleanMultiLangDirtyData(tables);
            }
        }catch (Exception e){
            // The full stack trace is logged instead of rethrown, so the end line below is written
            // even after a failure.
            log.error(String.format("execute CleanMultiLangDirtyDataTask occured error-{%s}",WfUtils.getExceptionStacktrace(e)));
        }

        log.info("execute CleanMultiLangDirtyDataTask end");
    }
}
