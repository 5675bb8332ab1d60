/*
 * Base class for the tasks that BatchSettingUtil.dispatchJobFormInfo runs. execute hands the
 * parameters to the subclass's executeTask, which reports results through feedbackCustomdata into
 * a map the dispatcher reads afterwards with getCustomData.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The work of a batch-setting background job: executeTask does it with the job's parameters and
 * hands its result back through feedbackCustomdata.
 */
public abstract class AbstractBatchSettingTask extends AbstractTask {

    private final Map<String, Object> customData = new HashMap<>();

    public abstract void executeTask(Map<String, Object> params);

    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        // The context argument is dropped, so executeTask sees only the parameters.
        executeTask(param);
    }

    /** Adds the values to what the job reports when it ends. */
    @Override
    public void feedbackCustomdata(Map<String, Object> data) {
        // Repeated calls merge their values, and a later value replaces an earlier one under the
        // same key.
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
