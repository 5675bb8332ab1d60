/*
 * Turns workflow to-do and message requests into asynchronous jobs, with one job for each usable
 * notification channel. Every send method reads the comma-separated notify type on the info, skips
 * channels that are empty or not enabled, and asks the job manager of the current CommandContext
 * to create and schedule the job, so these methods must run inside a command. sendMessageAsync
 * first keeps only the channels the message channel cache knows, then passes each message through
 * buildMessage, which shortens content and titles and stamps send time, entity, business data and
 * fixed tag fields. The two predicates at the end decide whether a channel handler is used for
 * synchronous sending or for delayed to-do checks.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * @Description 消息类型job  调度
 */
public final class  MessageScheduleHelper {

    private static Log logger = LogFactory.getLog(MessageScheduleHelper.class);

    public static void sendToDoAsync(MessageContext ctx, ToDoInfo info) {
        // A null or empty notify type schedules nothing. Split segments are used as they are, so
        // "email,,sms" yields an empty middle segment that the loop skips.
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0) {
            return;
        }
        // 一次性创建todoJob
        String[] types = info.getNotifyType().split(",");
        CommandContext commandContext = Context.getCommandContext();
        String url = info.getUrl();
        for (String type : types) {
            if (!WfUtils.isNotEmpty(type) || !WfConfigurationUtil.isEnabled(type)) {
                continue;
            }
            if ("dingding".equals(type) || "weixinqy".equals(type)||"welink".equals(type)) {
                // The same info object is reused for every channel, so the url is reset from the
                // saved original on each pass. This keeps one channel's "&apptype=" suffix from
                // piling onto the next. Example: url "x?a=1" with types "email,dingding" gives
                // "x?a=1&apptype=email" for email and the plain "x?a=1" for dingding.
                info.setUrl(url);
            } else {
                if (WfUtils.isNotEmpty(url)) {
                    StringBuilder newUrl = new StringBuilder(url);
                    newUrl = newUrl.append("&apptype=").append(type);
                    info.setUrl(newUrl.toString());
                }
            }
            // 不同的通知类型需要设置不同的url
            boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
            // The SMS url-display flag is read from configuration and put into the shared params
            // before each job is created.
            info.getParams().put("showurlinwfsms", showUrlInWFSmsMessgae);
            JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
            commandContext.getJobManager().scheduleAsyncJob(job);

        }
    }

    public static void sendDealToDoAsync(MessageContext ctx, ToDoInfo info) {
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0) {
            return;
        }
        // 一次性创建todoJob
        String[] types = info.getNotifyType().split(",");
        CommandContext commandContext = Context.getCommandContext();
        for (String type : types) {
            if (!WfUtils.isNotEmpty(type) || !WfConfigurationUtil.isEnabled(type)) {
                continue;
            }
            // The state is set to DEAL before the job is built, so every job created here carries
            // the handled state.
            info.setState(ToDoInfo.State.DEAL);
            JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
            commandContext.getJobManager().scheduleAsyncJob(job);

            // 支持延时校验的通道再插入校验待办的定时任务
            MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
            // The cast requires the command context's message service to be a MessageServiceImpl;
            // any other implementation throws ClassCastException. The handler returned for the
            // channel decides whether a check job is added.
            AbstractMessageServiceHandler messageServiceHandler = impl.getService(type);
            logger.info(String.format("messageScheduleHelper-serviceHandler:%s", type));
            if (canCheckJob(messageServiceHandler)) {
                // Unlike the to-do job, the check job is a timer job inserted straight through the
                // timer job entity manager rather than scheduled as an async job.
                TimerJobEntity checkJob = commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, info, type);
                commandContext.getTimerJobEntityManager().insert(checkJob);
                logger.info(String.format("messageScheduleHelper-serviceHandler:%s-pushcheckjob", type));
            }
        }
    }

    @Deprecated

    public static void sendToDoAsyncExceptYunzhijia(MessageContext ctx, ToDoInfo info) {
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0) {
            return;
        }
        //一次性创建多个todoJob
        String[] types = info.getNotifyType().split(",");
        CommandContext commandContext = Context.getCommandContext();
        for (String type : types) {
            if (!WfUtils.isNotEmpty(type) || !WfConfigurationUtil.isEnabled(type)) {
                continue;
            }
            // Both yunzhijia channel names are compared ignoring case and get no job from this
            // method.
            if ("yunzhijia".equalsIgnoreCase(type) || "yunzhijiaeco".equalsIgnoreCase(type)) {

                continue;

            }
            JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
            commandContext.getJobManager().scheduleAsyncJob(job);
        }
    }

    public static void sendMessageAsync(MessageContext ctx, List<MessageInfo> infos) {
        if (infos != null && !infos.isEmpty()) {
            CommandContext commandContext = Context.getCommandContext();
            for (MessageInfo messageInfo : infos) {
                String notifyType = messageInfo.getNotifyType();
                if (WfUtils.isNotEmpty(notifyType)) {
                    // The notify type is rebuilt from trimmed channels found in the channel cache,
                    // and each kept channel is followed by a comma. Example: " email, sms" with
                    // both channels known becomes "email,sms,". If no channel is known, the notify
                    // type becomes an empty string.
                    String[] channels = notifyType.split(",");
                    StringBuilder channelBuilders = new StringBuilder();
                    for (String channel : channels) {
                        // 去掉空格
                        String c = channel.trim();
                        if (!WfUtils.isEmpty(c) && MsgServiceCache.getMsgChannel(c) != null) {
                            channelBuilders.append(c).append(",");
                        } else {
                            logger.info(String.format("MessageScheduleHelper-sendMessageAsync-%s is not enable", notifyType));
                        }
                    }
                    logger.info(String.format("MessageScheduleHelper-sendMessageAsync-%s and channel is %s", messageInfo.getContent(), channelBuilders.toString()));
                    messageInfo.setNotifyType(channelBuilders.toString());
                }
                // A message is built and scheduled even when its notify type is empty or absent.
                messageInfo = buildMessage(ctx, messageInfo);
                JobEntity job = commandContext.getJobManager().createMessageJob(ctx, messageInfo);
                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }
    }

    /**
     * Changes the given info in place and returns that same object. When there is content, each
     * language value is rewritten through getContent. If no title was given, one is cut per
     * language from the first line of the raw value, read before it was rewritten. Example:
     * "Approve order\nDetails" gives a title taken from getTitle("Approve order").
     */
    static MessageInfo buildMessage(MessageContext ctx, MessageInfo info) {

        ILocaleString content = info.getMessageContent();
        if (WfUtils.isNotEmpty(content)) {
            ILocaleString title = info.getMessageTitle();
            // 消息中没有消息标题，则由消息内容截取
            boolean titleIsEmpty = WfUtils.isEmpty(title);
            ILocaleString tempTitle = new LocaleString();
            for (Map.Entry<String, String> entry : content.entrySet()) {
                String value = entry.getValue();
                entry.setValue(MessageServiceUtil.getContent(value));
                if (titleIsEmpty) {
                    tempTitle.put(entry.getKey(), MessageServiceUtil.getTitle(value.split("\n")[0]));
                }
            }
            info.setMessageContent(content);
            if (titleIsEmpty) {
                title = tempTitle;
            } else {
                // 若从节点上设置有消息标题，则根据长度再截取, 包括邮件和APP的消息标题
                for (Map.Entry<String, String> entry : title.entrySet()) {
                    entry.setValue(MessageServiceUtil.getTitle(entry.getValue()));
                }
            }
            info.setMessageTitle(title);
        }
        info.setSendTime(new Date(System.currentTimeMillis()));

        // 消息为节点上定义的, 则不设置， 在消息中心设置
        info.setEntityNumber("wfNode".equals(info.getSource()) ? "" : ctx.getEntityNumber());
        // The task id is used as the business data id except for the process-end and admin-alarm
        // scenes.
        if ((!MessageTypeEnum.PROCEND.getNumber().equals(info.getTplScene())) && (!MessageTypeEnum.ADMINALARM.getNumber().equals(info.getTplScene()))) {
            info.setBizDataId(ctx.getTaskId());
        }

        info.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));
        info.setPubaccNumber("flowassist");
        if (MessageTypeEnum.CIRCULATION.getNumber().equals(info.getTplScene())) {//传递以在消息推送中便准进行消息过滤
            info.setOperation(MessageTypeEnum.CIRCULATION.getNumber());//$NON-NLS-1$
        }
        Map<String, Object> param = info.getParams();
        // The whole message context is serialized to JSON in the params so that the job can
        // rebuild it later.
        param.put("messageContext", SerializationUtils.toJsonString(ctx));
        boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
        param.put("showurlinwfsms", showUrlInWFSmsMessgae);
        return info;
    }

    /**
     * Joins the non-empty trimmed channels with commas. A comma follows every kept entry except
     * the one at the last index, so an empty last entry leaves a trailing comma. Example: ["a", "
     * b", ""] gives "a,b,".
     */
    public static String getChannelInfo(List<String> channelList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < channelList.size(); i++) {
            String chan = channelList.get(i);
            if (WfUtils.isNotEmpty(chan)) {
                if (i == channelList.size() - 1) {
                    sb.append(chan.trim());
                } else {
                    sb.append(chan.trim()).append(",");
                }
            }
        }
        return sb.toString();
    }

    //是否执行同步:配置开启，ServiceHandler返回true
    public static boolean canSynch(String channel, AbstractMessageServiceHandler serviceHandler) {
        // Returns true only when the channel is enabled in configuration and a non-null handler
        // reports canSynch.
        boolean canSynch = false;
        if (WfConfigurationUtil.isEnabled(channel)) {
            if (serviceHandler != null && serviceHandler.canSynch()) {
                canSynch = true;
            }
        }
        return canSynch;
    }

    //是否执行延时校验:实现ServiceHandler返回true
    public static boolean canCheckJob(AbstractMessageServiceHandler serviceHandler) {
        // Returns true only for a non-null handler whose canCheck is true.
        boolean canCheckJob = false;
        if (serviceHandler != null && serviceHandler.canCheck()) {
            canCheckJob = true;
        }
        return canCheckJob;
    }
}
