package kd.bos.workflow.util.concurrent;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A value shared by concurrent executions of a process: worked out anew from the data and then
 * written to its record.
 */
public interface IConcurrentInfoHandler {

    String calculateValue(CommandContext commandContext);

    void insertToDB(String value, CommandContext commandContext);
}
