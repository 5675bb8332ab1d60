/*
 * Contract of the engine's to-do and message operations, following a task's life: create to-dos
 * for a task, a transfer or coordination; deal with them; delete them; and send or deal with
 * messages. The remaining methods read channel configuration and build templates. The overloads
 * differ only in which optional receivers and async or check flags the caller fixes.
 */
package kd.bos.workflow.engine.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The engine's message service: to-dos of tasks and messages, sent through the registered channel
 * handlers as asynchronous jobs.
 */
public interface MessageService {
    void init();

    List<MessageServiceConfig> getMessageServiceConfigs();

    void createToDo(Long taskId);

    void createTransferToDo(Long taskId);

    void createTransferToDo(Long taskId, List<Long> userIds);

    void createCoordinateToDo(Long taskId, List<Long> userIds);

    void createToDo(TaskEntity task);

    void dealCoordinateRecordToDo(Long taskId, List<Long> userIds);

    void deleteToDo(Long taskId, List<Long> userIds);

    /**
     * The async and check flags are the caller's choice; the shorter overloads leave them to the
     * implementation.
     */
    void deleteToDo(Long taskId, List<Long> userIds, boolean async, boolean check);

    void deleteToDo(Long taskId, List<Long> userIds, boolean check);

    void dealToDo(TaskInfo task, Long userId, boolean async, boolean check);

    void dealToDo(TaskInfo task, Long userId, boolean async);

    void batchDealToDo(List<TaskEntity> tasks, Long userId, boolean async);

    void deleteDealToDoAndCreateToDo(Long taskId);

    void sendMessage(MessageContext ctx, MessageInfo msg);

    void sendMessageForNode(DelegateExecution execution, String activityId, List<MessageSendModel> ret, String sentevtOut);

    String getDefaultNotifyType(String type);

    String getHashTag();

    String getCacheConfigValue(String type, String configName, String pubaccNumber, String entityNumber);

    void deleteProcessIntacne(Long processInstId);

    void createCoordinateToDo(Long taskId, List<Long> userIds, LocaleString taskSubject);

    ILocaleString calcMessageTemplate(DynamicObject entityObject, Map<String, String> messageTemplate);

    /**
     * Takes the same arguments as DealMessageCmd's constructor.
     */
    void dealMessage(List<Long> messageIds, String channel, Long userId, Boolean isResend);
}
