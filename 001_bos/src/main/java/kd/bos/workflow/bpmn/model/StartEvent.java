/*
 * An Event subtype for a process start, with no state of its own.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class StartEvent extends Event {

}
