/*
 * Subclasses implement the four to-do and message operations. Every other method has a default
 * that does nothing or answers false. config holds the channel's settings row and is set through
 * setConfig.
 */
package kd.bos.workflow.engine.msg;

import java.util.Map;

import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * A message channel (msg_channel row) as the engine drives it: it creates, deals with and deletes
 * to-dos and sends messages. The hooks below are for channels that keep more state on their side
 * (checking to-dos later, dealing messages, process instance cards); a channel without that state
 * keeps the defaults.
 */
public abstract class AbstractMessageServiceHandler {
    /**
     * Protected so subclasses can read channel settings such as the service key directly.
     */
    protected MessageServiceConfig config;

    public void setConfig(MessageServiceConfig config) {
        this.config = config;
    }

    public MessageServiceConfig getConfig() {
        return config;
    }

    public abstract void createToDo(MessageContext ctx, ToDoInfo info);

    public abstract void dealToDo(MessageContext ctx, ToDoInfo info);

    public abstract void deleteToDo(MessageContext ctx, ToDoInfo info);

    public abstract void sendMessage(MessageContext ctx, MessageInfo message);

    /** Marks a sent message as dealt with on the channel; channels without message state have nothing to do. */
    public void dealMessage(MessageContext ctx, MessageInfo message) {
    }

    /**
     * Answering false makes DealMessageCmd skip every message on this channel, so dealMessage is
     * reached only when a subclass overrides both methods.
     */
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
        return false;
    }

    public void checkTodo(MessageContext ctx, ToDoInfo info) {
    }

    /**
     * These hooks cover the removal or completion of a whole process instance; the defaults ignore
     * both.
     */
    public void deleteProcessInstance(MessageContext ctx, Long processInstanceId) {
    }

    public void completeProcessInstance(MessageContext ctx, Long processInstanceId) {
    }

    /** Whether the channel supports a delayed check of a dealt to-do. */
    public boolean canCheck() {
        return false;
    }

    /** Whether to-do changes on this channel run synchronously inside the command. */
    public boolean canSynch() {
        return false;
    }
}
