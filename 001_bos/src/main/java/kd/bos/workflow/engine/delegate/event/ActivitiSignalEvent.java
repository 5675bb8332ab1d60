package kd.bos.workflow.engine.delegate.event;

import java.util.Map;

/**
 * A signal received at an activity: the signal's name, the data it carries and the bill of the
 * process.
 */
public interface ActivitiSignalEvent extends ActivitiEvent {

    String getActivityId();

    String getSignalName();

    Map<String, Object> getSignalData();

    String getBusinessKey();
}
