/*
 * Gives every event handler a logger named after its concrete runtime class.
 */
package kd.bos.workflow.engine.impl.event;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the event handlers.
 */
public abstract class AbstractEventHandler implements EventHandler {

    protected Log logger = LogFactory.getLog(getClass());
}
