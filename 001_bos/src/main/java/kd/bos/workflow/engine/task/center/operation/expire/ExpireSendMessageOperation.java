/*
 * Sends a warning or alarm message to a task's participants when an expiry operation fires on a
 * user task. execute loads the task and scans its user task's time controls for the stored
 * sendMessageExpire config whose notifyType and msgContent equal the ones passed in. It then
 * builds per-language content and title maps from that config and resolves expressions in each
 * text against the task's business object. Two config shapes are handled: a msgContent whose
 * content or title is a JSON object keyed by language, or a config whose languages are read from
 * the process model's multi-language fields. getOperationMeta returns the value, display name and
 * form id that describe this operation.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.message.api.MsgTypeEnum;

public class ExpireSendMessageOperation implements IExpireOperation {
    /**
     * Key shared by params and by each stored time-control config; equality of this value selects
     * the matching time control.
     */
    public static final String MSGCONTENT = "msgContent";
    /**
     * Key for the notify type; "afterDuration" switches the message to the alarm type near the end
     * of execute.
     */
    public static final String NOTIFYTYPE = "notifyType";

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // Without params there is nothing to match or send, so no message goes out.
        if (params == null) {
            return;
        }
        // 消息内容
        String msgContent = params.get(MSGCONTENT).toString();
        // 消息通知类型，afterDuration 表示超时后
        String notifyType = params.get(NOTIFYTYPE).toString();
        // 消息模板隐藏字段,如果选择消息模板设置则会有存储消息模板的编号
        String templateNumber = (String) params.get("templateNumber");
        // The task may already be gone when the expiry fires, so it is looked up again by id.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
        // Because && binds tighter than ||, this stops only on a missing task or on a
        // YunzhijiaTask that has no parent task id.
        if (task == null || task.getCategory().equals("YunzhijiaTask") && WfUtils.isEmpty(task.getParentTaskId())) {
            return;
        }
        // The cast assumes the flow element for the task definition key is a user task.
        UserTask userTask = (UserTask) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());
        List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
        // Stays empty when no time control matches; the multi-language key built in the else
        // branch then ends in "[]".
        String id = "";
        // The job's own config, unless a time control below matches it.
        String cfg = SerializationUtils.toJsonString(params);
        if (tcs != null && !tcs.isEmpty()) {
            // Picks the first sendMessageExpire time control whose stored notifyType and
            // msgContent equal the ones passed in; if none matches, id stays empty and cfg stays
            // the job's own config.
            for (Iterator<TimeControl> it = tcs.iterator(); it.hasNext();) {
                TimeControl tc = it.next();
                ExpireOperation op = tc.getOperation();
                if (op != null && "sendMessageExpire".equals(op.getOperationNumber()) && WfUtils.isNotEmpty(op.getConfig())) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> config = (Map<String, String>) SerializationUtils.fromJsonString(op.getConfig(), Map.class);
                    // A blank notifyType or msgContent never matches, and neither does a config
                    // whose notifyType or msgContent differs from the passed values.
                    if (!StringUtils.isNotBlank(notifyType) || !StringUtils.isNotBlank(msgContent)
                        || !notifyType.equals(config.get(NOTIFYTYPE)) || !config.get(MSGCONTENT).equals(params.get(MSGCONTENT))) {
                        continue;
                    }
                    id = tc.getId();
                    // The stored config replaces the job's params so the model's version of the
                    // texts is used.
                    cfg = op.getConfig();
                    break;
                }
            }
        }
        ILocaleString parsedMsgContent = new LocaleString();
        ILocaleString parsedMsgTitle = new LocaleString();
        // Parsed once here so the shape of msgContent can be tested before choosing a branch.
        JSONObject mObject = JSONObject.parseObject(cfg);
        boolean isTplNewMutil = Boolean.FALSE;
        // Chooses the per-language shape when msgContent is JSON whose content or title is itself
        // an object, e.g. {"content":{"en":"A"},"title":{"en":"T"}}.
        if (WfUtils.isJSONFormat(mObject.get(MSGCONTENT))) {
            JSONObject msgContentObj = mObject.getJSONObject(MSGCONTENT);
            if (msgContentObj.get("content") instanceof JSONObject
                    || msgContentObj.get("title") instanceof JSONObject) {
                isTplNewMutil = Boolean.TRUE;
            }
        }
        if (isTplNewMutil) {
            JSONObject msgContentObj = mObject.getJSONObject(MSGCONTENT);
            JSONObject contentObj = msgContentObj.getJSONObject("content");
            if (contentObj == null) {
                contentObj = new JSONObject();
            }
            // Groups content and title by language key: content {en:A} with title {en:T, fr:U}
            // gives en → {content:A, title:T} and fr → {title:U}.
            Map<String, Map<String, Object>> wrapMsg = new HashMap<>(contentObj.size());
            Set<Entry<String, Object>> entryContent = contentObj.entrySet();
            for (Entry<String, Object> entry : entryContent) {
                Map<String, Object> msgLang = new HashMap<>();
                msgLang.put("content", entry.getValue());
                wrapMsg.put(entry.getKey(), msgLang);
            }
            // A config with content but no title (or a title but no content) has an empty side.
            JSONObject titleObj = msgContentObj.getJSONObject("title");
            if (titleObj == null) {
                titleObj = new JSONObject();
            }
            Set<Entry<String, Object>> entryTitle = titleObj.entrySet();
            for (Entry<String, Object> entry : entryTitle) {
                Map<String, Object> msgLang = null;
                // Reuses the map already made for this language so the title joins its content
                // rather than replacing it.
                if (wrapMsg.get(entry.getKey()) != null) {
                    msgLang = wrapMsg.get(entry.getKey());
                } else {
                    msgLang = new HashMap<>();
                }
                msgLang.put("title", entry.getValue());
                wrapMsg.put(entry.getKey(), msgLang);
            }
            // With neither content nor title, both parsed maps stay empty and an empty message is
            // still sent below.
            if (!wrapMsg.isEmpty()) {
                Set<Entry<String, Map<String, Object>>> entryWrapMsg = wrapMsg.entrySet();
                for (Entry<String, Map<String, Object>> entry : entryWrapMsg) {
                    Map<String, Object> msgLang = entry.getValue();
                    String lang = entry.getKey();
                    Object content = msgLang.get("content");
                    // Only non-empty strings are parsed; contentParser resolves expressions using
                    // the task's business key, entity number and the entry's language.
                    if (WfUtils.isNotEmptyString(content)) {
                        parsedMsgContent.put(lang, ExpressionCalculatorUtil.contentParser((String) content, task.getBusinessKey(),
                                task.getEntityNumber(), task, lang, true));
                    }
                    Object title = msgLang.get("title");
                    if (WfUtils.isNotEmptyString(title)) {
                        parsedMsgTitle.put(lang, ExpressionCalculatorUtil.contentParser((String) title, task.getBusinessKey(),
                                task.getEntityNumber(), task, lang, true));
                    }
                }
            }
        } else {
            // Path of this time control's operation config inside the process model, used to find
            // its translated versions.
            String configMultiKey = String.format("%s.expireModel.timeControls.[%s].operation.config", task.getTaskDefinitionKey(), id);
            // Each language's value is a whole config JSON whose msgContent is unpacked in the
            // loop below.
            ILocaleString info = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), configMultiKey, cfg);
            if (WfUtils.isNotEmpty(info)) {
                String data;
                Map<String, Object> msg;
                String msgInfo;
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    data = entry.getValue();
                    if (WfUtils.isNotEmpty(data)) {
                        msg = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                        msgInfo = (String) msg.get(MSGCONTENT);
                        if (WfUtils.isNotEmpty(msgInfo)) {
                            String content = null;
                            String title = null;
                            // msgContent may be a JSON object holding content and title; if it
                            // can't be parsed as one, the catch uses the whole string as content
                            // and leaves the title null.
                            try {
                                Map<String, Object> mct = (Map<String, Object>) SerializationUtils
                                        .fromJsonString(msgInfo, Map.class);
                                content = StringUtils.isNotBlank(mct.get("content")) ? (String) mct.get("content")
                                        : null;
                                title = StringUtils.isNotBlank(mct.get("title")) ? (String) mct.get("title") : null;
                            } catch (Exception e) {
                                content = msgInfo;
                            }
                            if (WfUtils.isNotEmpty(content)) {
                                parsedMsgContent.put(entry.getKey(), ExpressionCalculatorUtil.contentParser(content,
                                        task.getBusinessKey(), task.getEntityNumber(), task, entry.getKey(), true));
                            }
                            if (WfUtils.isNotEmpty(title)) {
                                parsedMsgTitle.put(entry.getKey(), ExpressionCalculatorUtil.contentParser(title,
                                        task.getBusinessKey(), task.getEntityNumber(), task, entry.getKey(), true));
                            }
                        }
                    }
                }
            }
        }

        Long taskId = context.getTaskId();
        // Recipients are the participant ids that TaskUtils returns for this task.
        List<Long> userIds = TaskUtils.getParticipantIdsByTaskIdWithoutYzj(taskId);
        // Defaults to the warning message type and its channels; an afterDuration notify type
        // replaces both with the alarm type.
        String channelInfos = MessageCenterServiceHelper.getChannelsOfMsgType(MsgTypeEnum.WARNING.getNumber());
        String type = MsgTypeEnum.WARNING.getNumber();
        // 根据通知类型指定预警类型
        if ("afterDuration".equals(notifyType)) {
            channelInfos = MessageCenterServiceHelper.getChannelsOfMsgType(MsgTypeEnum.ALARM.getNumber());
            type = MsgTypeEnum.ALARM.getNumber();
        }
        // templateNumber is passed on unchanged and may be null when no message template was
        // chosen.
        WFMessageServiceHelper.sendMessageForWarning(taskId, parsedMsgContent, parsedMsgTitle, userIds, null, channelInfos, type, templateNumber);
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        // This value is the same operation number the time-control scan in execute matches
        // against.
        meta.put("value", "sendMessageExpire");
        meta.put("name", ResManager.loadKDString("发送预警消息", "ExpireSendMessageOperation_1", "bos-wf-engine", new Object[] {}));
        meta.put("formId", "wf_sendmsgoperation");
        return meta;
    }

}
