/*
 * Two steps, each given the running CommandContext: calculateValue produces a string, and
 * insertToDB takes a string and persists it.
 */
package kd.bos.workflow.util.concurrent;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Works out one value that concurrent commands update (by cache key) and writes it to the database.
 */
public interface IConcurrentInfoHandler {

    String calculateValue(CommandContext commandContext);

    void insertToDB(String value, CommandContext commandContext);
}
