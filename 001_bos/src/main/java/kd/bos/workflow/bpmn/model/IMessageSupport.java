/*
 * Getter pair for entry and exit notices; CallActivity returns fields that may be null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/** A node with notices sent as it is entered and left (a task node, a call activity). */
public interface IMessageSupport {

    List<MessageSendModel> getInMsg();

    List<MessageSendModel> getOutMsg();
}
