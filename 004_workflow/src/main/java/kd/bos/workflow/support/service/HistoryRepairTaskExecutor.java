/*
 * Single-method contract for one batch step. Each call gets its batch count, batch size and resume
 * point from HistoryRepairTaskParam, and any exception goes to the caller.
 */
package kd.bos.workflow.support.service;

import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;

/**
 * Repairs historical workflow data a batch at a time; a RUNNING result asks to be run again with
 * the require map it returns.
 */
public interface HistoryRepairTaskExecutor {

    HistoryRepairTaskResult execute(HistoryRepairTaskParam param) throws Exception;
}
