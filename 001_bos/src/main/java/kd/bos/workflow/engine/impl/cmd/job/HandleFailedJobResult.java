/*
 * Holds the outcome of a failed-job handling run: the ids that were handled, and a map from every
 * other job id to its reason, kept in insertion order.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of handling failed jobs again: the jobs that were handled and, for the others, why
 * not.
 */
public class HandleFailedJobResult {

    private final List<Long> handledJobIds = new ArrayList<>();
    /**
     * Both getters return the live collections, so callers fill the result by adding to them
     * directly.
     */
    private final Map<Long, String> failedJobs = new LinkedHashMap<>();

    public List<Long> getHandledJobIds() {
        return handledJobIds;
    }

    public Map<Long, String> getFailedJobs() {
        return failedJobs;
    }
}
