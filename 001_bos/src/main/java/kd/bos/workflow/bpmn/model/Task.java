/*
 * A process activity that implements IMessageSupport and holds two lists of messages, inMsg and
 * outMsg.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class Task extends Activity implements IMessageSupport {

    protected List<MessageSendModel> inMsg;

    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    protected List<MessageSendModel> outMsg;

    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }
}
