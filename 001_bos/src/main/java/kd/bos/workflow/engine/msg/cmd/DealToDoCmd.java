/*
 * Marks the workflow to-do messages of one or more tasks as dealt for a single user. It either
 * queues them for asynchronous delivery or calls each channel's message handler directly.
 * `execute` first validates its input. In async mode it resolves history activity-instance ids for
 * all tasks in one query and queues a model per task. In synchronous mode it splits each task's
 * notify type into channels, handles directly the channels that can be synched, and queues the
 * rest together in one async send. Tasks in the SSC approver category are skipped in both modes.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 处理代办命令
 */
public class DealToDoCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(DealToDoCmd.class);

    /**
     * The user the to-dos are dealt for; `argumentsCheck` rejects null before any work is done.
     */
    private Long userId;

    private boolean async = true;

    /**
     * Read only in the synchronous branch, where it allows a check timer job to be scheduled after
     * a direct deal.
     */
    private boolean check = true;

    /**
     * Filled by the constructors and never empty once `argumentsCheck` passes.
     */
    private List<TaskInfo> tasks = new ArrayList<TaskInfo>();

    /**
     * Wraps a single task, so the list holds exactly one element.
     */
    public DealToDoCmd(TaskInfo task, Long userId, boolean async, boolean check) {
        tasks.add(task);
        this.userId = userId;
        this.async = async;
        this.check = check;
    }

    /**
     * Accepts task entities, which are copied into the shared `TaskInfo` list.
     */
    public DealToDoCmd(List<TaskEntity> tasks, Long userId, boolean async, boolean check) {
        this.tasks.addAll(tasks);
        this.userId = userId;
        this.async = async;
        this.check = check;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // 参数校验
        argumentsCheck();
        // In async mode every task is queued, while the synchronous branch handles each task in
        // the list in turn.
        if (async) {
            // The ids serve both the log line and the single IN filter below, so the history table
            // is queried once for the whole batch.
            List<Long> ids = new ArrayList<>(tasks.size());
            for (TaskInfo task : tasks) {
                ids.add(task.getId());
            }
            logger.info(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s", ids.toString(), userId, async));

            String fields = String.format("%s, %s", "id", "taskId");
            QFilter[] filters = new QFilter[] {new QFilter("taskId", "in", ids)};
            // Maps taskId to the `wf_hiactinst` row id. A task with no row gets null from
            // `idMap.get`, and for a duplicate taskId the last row read wins.
            DynamicObjectCollection entities = QueryServiceHelper.query("wf_hiactinst", fields, filters);
            Map<Long, Long> idMap = new HashMap<>();
            for (DynamicObject entity : entities) {
                idMap.put(entity.getLong("taskId"), entity.getLong("id"));
            }

            for (TaskInfo task : tasks) {
                // SSC approver tasks are skipped and never queued.
                boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(task.getCategory());
                if (isSSCApprove) {
                    logger.info(String.format("sscapprove task[%s] should not be deal!", task.getId()));
                    continue;
                }
                MessageContext ctx = MessageServiceUtil.buildMessageContext(task);
                // The history row id is resolved here, while the synchronous branch passes null in
                // that position.
                ToDoInfo info = MessageServiceUtil.buildDealToDoModel(commandContext, userId, idMap.get(task.getId()), task);
                MessageScheduleHelper.sendDealToDoAsync(ctx, info);
            }
        } else {
            // Each task is handled separately, so one task's channel failures do not stop later
            // tasks.
            for (TaskInfo taskInfo : tasks) {
            logger.info(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s", taskInfo.getId(), userId, async));
            MessageContext ctx = MessageServiceUtil.buildMessageContext(taskInfo);
            ToDoInfo model = MessageServiceUtil.buildDealToDoModel(commandContext, userId, null, taskInfo);
            // SSC approver tasks are skipped here too, after the context and model are built.
            boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(taskInfo.getCategory());
            if (isSSCApprove) {
                logger.info(String.format("sscapprove task[%s] should not be deal!", taskInfo.getId()));
                continue;
            }
            // With an empty notify type nothing is sent for this task.
            if (WfUtils.isNotEmpty(model.getNotifyType())) {
                // A notify type such as "a,b" gives the channels "a" and "b". `chas` starts as a
                // copy of these raw pieces and ends up holding the channels left for async
                // delivery.
                String[] todoChannels = model.getNotifyType().split(",");
                logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s", model.getTaskId(), todoChannels));
                List<String> chas = new ArrayList<String>(Arrays.asList(todoChannels));
                for (String channel : todoChannels) {
                    try {
                        channel = channel.trim();
                        MessageServiceImpl impl = (MessageServiceImpl)commandContext.getMessageService();
                        AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
                        // Only channels that `canSynch` accepts with their resolved handler are
                        // handled inline; the others stay in `chas`.
                        if (WfUtils.isNotEmpty(channel) && MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
                            logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s-", model.getTaskId(), channel));
                            // Removing the channel keeps it out of the async batch sent after the
                            // loop.
                            chas.remove(channel);
                            model.setState(ToDoInfo.State.DEAL);
                            messageServiceHandler.dealToDo(ctx, model);
                            // A check job is created only when `check` is set and the handler
                            // supports check jobs. It is inserted through the timer job manager so
                            // it runs later.
                            if (check && MessageScheduleHelper.canCheckJob(messageServiceHandler)) {
                                TimerJobEntity job = commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, model, channel);
                                commandContext.getTimerJobEntityManager().insert(job);
                                logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s-pushcheckjob", model.getTaskId(), channel));
                            }
                            logger.info(String.format("dealtodocmd-invoke synchronization successfully, taskId: %s, channel: %s", model.getTaskId(), channel));
                        }
                    } catch (Exception e) {
                        // On any failure, the whole model, carrying its current notify type, is
                        // queued asynchronously with DEAL state. The loop then continues with the
                        // next channel.
                        model.setState(ToDoInfo.State.DEAL);
                        MessageScheduleHelper.sendDealToDoAsync(ctx, model);
                        logger.info(String.format("dealtodocmd-invoke synchronization errored, taskId: %s, channel: %s", model.getTaskId(), model.getNotifyType()));
                    }
                }
                // Leftover channels are joined by `getChannelInfo`. The model's notify type is
                // overwritten with that joined string, so the async send covers only the channels
                // not handled inline.
                if (chas != null && chas.size() > 0) {
                    String channelArray = MessageScheduleHelper.getChannelInfo(chas);
                    logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s-notcansynch", model.getTaskId(), channelArray));
                    if (channelArray.length() > 0) {
                        model.setState(ToDoInfo.State.DEAL);
                        model.setNotifyType(channelArray);
                        MessageScheduleHelper.sendDealToDoAsync(ctx, model);
                    }
                }
            }
            }
        }
        // Registers a close listener under this label; the override only delegates to the default
        // behaviour.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("dealToDoCmd-execute") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
            }
        });
        return null;
    }

    /**
     * Runs before any query or send, so bad input fails with no side effects.
     */
    private void argumentsCheck() {
        if (tasks.isEmpty()) {
            throw new WFIllegalArgumentException("tasks is empty!");
        }
        if (userId == null) {
            throw new WFIllegalArgumentException("userId is null");
        }
    }

}
