/*
 * Declares the single call a bill operation makes so that the event center raises the events
 * subscribed to it.
 */
package kd.bos.bec.api;

import java.util.Map;

/**
 * The event center's entry for a business operation: it raises the events subscribed to the
 * operation of the bill.
 */
public interface IEventService {
    void triggerEventSubscribeJobs(String businessKey, String operation, String entityNumber, Map<String, Object> variable);
}
