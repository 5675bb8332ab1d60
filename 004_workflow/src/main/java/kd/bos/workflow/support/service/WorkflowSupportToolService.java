/*
 * Implemented by WorkflowSupportToolServiceImpl. Each method takes its input as a map whose keys
 * the implementation reads, such as jobState or jobNumber.
 */
package kd.bos.workflow.support.service;

import java.util.List;
import java.util.Map;

/**
 * Work behind the workflow support tool pages: MQ test, job counts, schedule job logs and the
 * cleaning of leftover process data.
 */
public interface WorkflowSupportToolService {

    Boolean testMQIsAvailable();

    Long countIncompleteJobs(Map<String, Object> param);

    void cleanHistoricalProcessesData(Map<String, Object> params);

    List<Map<String, String>> searchSchJobList(Map<String, Object> param);
}
