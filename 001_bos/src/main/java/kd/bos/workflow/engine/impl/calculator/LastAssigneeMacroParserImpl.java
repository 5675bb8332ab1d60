/*
 * Works out the previous handler of a workflow node from process history. parseMacro first uses a
 * value supplied by precomputation or by a next-node lookup map. Otherwise it takes the current
 * node's own handlers when its task has already ended, or walks backward through historic activity
 * instances via getSenders. It returns the distinct positive user ids joined by commas. The sender
 * list it builds is stored in the command context under "lastAssignee", where
 * getAssigneeNameFormat reads it back, so calling parseMacro first in the same command saves a
 * second history walk; getAssigneeNames always repeats the walk.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class LastAssigneeMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    /**
     * Static and shared by all instances; it is written to only when getSenders hits its depth
     * limit.
     */
    protected static Log logger = LogFactory.getLog(LastAssigneeMacroParserImpl.class);

    public LastAssigneeMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // 预计算场景下，优先取预计算得到的上一处理人
        if (execution.getTransientVariable("percomputation_ctx") != null) {
            // The node id passed in comes from the transient variable
            // "percomputation_currentnode"; a null or empty result falls through to the normal
            // calculation instead of being returned.
            Object result = PercomputatorUtils.getLastAssignee(
                (String)execution.getTransientVariable("percomputation_currentnode"), execution);
            if (result != null && WfUtils.isNotEmptyString(result)) {
                return result;
            }
        }

        // A caller that computes next nodes may supply answers in a map keyed by the macro text; a
        // non-null entry for this macro skips the history lookup.
        if (execution.getTransientVariable("getnextnode_variable") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> getNextNodeVariable = (Map<String, Object>)execution
                .getTransientVariable("getnextnode_variable");
            if (getNextNodeVariable.get(macro) != null) {
                return getNextNodeVariable.get(macro);
            }
        }
        List<SenderInfo> senders = new ArrayList<>();
        HistoricActivityInstanceEntityManager hisActivityManager = Context.getProcessEngineConfiguration()
            .getHistoricActivityInstanceEntityManager();
        // Set once the current task is found to have ended; it then turns off the backward walk,
        // so the result names who handled this node rather than a predecessor.
        boolean nodeTakeoutgoing = false;
        // 如果存在任务id，应优先判断taskid
        if (WfUtils.isNotEmpty(execution.getCurrentTaskId())) {
            HistoricTaskInstanceEntity hiTask =
                Context.getProcessEngineConfiguration().getHistoricTaskInstanceEntityManager()
                    .findById(execution.getCurrentTaskId());
            // 有结束时间，说明在本节点提交过
            if (hiTask != null && hiTask.getEndTime() != null) {
                nodeTakeoutgoing = true;
                // For a Yunzhijia task the handlers sit on child activity instances linked by
                // parenttaskid, so each child yields one sender, including children with no
                // assignee; those are filtered out when the id string is built.
                if ("YunzhijiaTask".equals(hiTask.getCategory())) {
                    // 如果当前任务是云之家节点。需要将该任务下的子任务对应的节点实例查询出来
                    QFilter[] filters = new QFilter[] {new QFilter("processInstanceId", "=", execution.getProcessInstanceId()),
                        new QFilter("parenttaskid", "=", hiTask.getId())};
                    List<HistoricActivityInstanceEntity> cNode = hisActivityManager.findByQueryFilters(filters);
                    for (HistoricActivityInstanceEntity i : cNode) {
                        SenderInfo s = new SenderInfo(i.getAssigneeId(), i.getAssignee(), i.getTaskId());
                        senders.add(s);
                    }
                } else {
                    HistoricActivityInstanceEntity currentNode =
                        hisActivityManager.findById(execution.getCurrentActInstId());
                    SenderInfo s = new SenderInfo(currentNode.getAssigneeId(), currentNode.getAssignee(),
                        currentNode.getTaskId());
                    senders.add(s);
                }
            }
        }
        // Reached when there is no current task id, the task is not found, or it has not ended;
        // the count starts at 0, so getSenders allows up to 100 nested calls.
        if (!nodeTakeoutgoing) {
            senders = getSenders(senders, execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0);
        }

        // The set removes repeated assignee ids while the string keeps first-seen order, and only
        // positive ids are written; for example, senders with ids 5, 7, 5, 0 give "5,7".
        Set<Long> senderIdSet = new HashSet<>();
        StringBuilder senderIds = new StringBuilder();
        int size = senders.size();
        SenderInfo sender = null;
        for (int i = 0; i < size; i++) {
            sender = senders.get(i);
            if (!senderIdSet.contains(sender.getAssigneeId())) {
                senderIdSet.add(sender.getAssigneeId());
                if (WfUtils.isNotEmpty(sender.getAssigneeId()) && sender.getAssigneeId() > 0) {
                    senderIds.append(sender.getAssigneeId()).append(',');
                }
            }
        }
        if (senderIds != null && senderIds.length() > 0) { // 移除最后一个多余的逗号
            senderIds.deleteCharAt(senderIds.length() - 1);
        }
        // The full list, duplicates included, is kept for getAssigneeNameFormat within the same
        // command; without a command context nothing is stored.
        if (Context.getCommandContext() != null) {
            Context.getCommandContext().addAttribute("lastAssignee", senders);
        }
        return senderIds.toString();
    }

    /**
     * 获取上一节点处理人名称及名称格式
     */
    public Map<String, ILocaleString> getAssigneeNameFormat(ExecutionEntity execution) {
        // Uses the list stored by parseMacro when present, otherwise walks history itself; with no
        // command context the list stays empty, and both returned values are empty LocaleStrings.
        List<SenderInfo> senders = new ArrayList<>();
        // 第一次 可能已经把值设置到 CommandContext 里面去了
        if (Context.getCommandContext() != null) {
            senders = (List<SenderInfo>)Context.getCommandContext().getAttribute("lastAssignee");
            if (senders == null) { // 说明是首次渲染解析宏
                senders = getSenders(new ArrayList<>(), execution.getProcessInstanceId(),
                    execution.getCurrentActInstId(), 0);
            }
        }

        ILocaleString senderNames = new LocaleString();
        ILocaleString senderNameFormats = new LocaleString();
        List<ILocaleString> senderNamesList = new LinkedList<>();
        List<ILocaleString> senderNameFormatsList = new LinkedList<>();
        Map<Long, String> filter = new HashMap<>();
        if (senders.size() > 0) {
            for (int i = 0; i < senders.size(); i++) {
                SenderInfo sender = senders.get(i);
                // 过滤重复人员
                if (sender.getAssigneeId() != null && filter.get(sender.getAssigneeId()) == null) {
                    filter.put(sender.getAssigneeId(), "TRUE");
                    ILocaleString assignee = sender.getAssignee();
                    senderNamesList.add(assignee);
                    // 查询用户名称格式
                    QFilter[] secondFilters = new QFilter[] {new QFilter("endtime", "is not null", null)};
                    DynamicObject hiparticipant = ParticipantHelper.getUserNameFormatByDynamicObject(
                        sender.getAssigneeId(), sender.getTaskId(), "wf_hiparticipant", "usernameformatter",
                        secondFilters);
                    if (hiparticipant != null) {
                        ILocaleString assigneeFormat = hiparticipant.getLocaleString("usernameformatter");
                        senderNameFormatsList.add(assigneeFormat);
                    }

                }
            }
            senderNameFormats = WfMultiLangUtils.getFormatMergeValue(senderNameFormatsList);
            senderNames = WfMultiLangUtils.getFormatMergeValue(senderNamesList);
        }

        // Both keys, "senderNames" and "senderNameFormats", are always present; the values are
        // merged only when at least one sender exists.
        Map<String, ILocaleString> resultMap = new HashMap<>(2);
        resultMap.put("senderNames", senderNames);
        resultMap.put("senderNameFormats", senderNameFormats);

        return resultMap;
    }

    /**
     * 获取上一节点处理人名称
     */
    @Override
    public ILocaleString getAssigneeNames(ExecutionEntity execution) {
        // Unlike getAssigneeNameFormat, this always walks history again and ignores the stored
        // "lastAssignee" list.
        List<SenderInfo> senders = new ArrayList<>();
        senders = getSenders(senders, execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0);

        ILocaleString senderNames = new LocaleString();
        Map<Long, String> filter = new HashMap<>();
        if (senders.size() > 0) {
            SenderInfo sender;
            for (int i = 0; i < senders.size(); i++) {
                sender = senders.get(i);
                // 过滤重复人员
                if (sender.getAssigneeId() != null && filter.get(sender.getAssigneeId()) == null) {
                    filter.put(sender.getAssigneeId(), "TRUE");
                    ILocaleString assignee = sender.getAssignee();
                    // Names are joined separately for each language key of each assignee; an empty
                    // value for a language leaves the text built so far unchanged.
                    for (String lang : assignee.keySet()) {
                        String value = senderNames.get(lang);
                        StringBuilder langValue = new StringBuilder(WfUtils.isNotEmpty(value) ? value : "");
                        if (WfUtils.isNotEmpty(assignee.get(lang))) {
                            // The comma is dropped only when i is the last index of the whole
                            // list, not of the last distinct sender, so a duplicate at the end
                            // leaves a trailing comma.
                            if (i == senders.size() - 1) {
                                langValue.append(assignee.get(lang));
                            } else {
                                langValue.append(assignee.get(lang)).append(",");
                            }
                        }
                        senderNames.put(lang, langValue.toString());
                    }
                }
            }
            // Strips that trailing comma: senders A(1), B(2), A(1) build "A," and then "A,B,"; the
            // third sender is skipped as a duplicate, and this loop turns "A,B," into "A,B".
            for (String lang : senderNames.keySet()) {
                String lv = senderNames.get(lang);
                if (WfUtils.isNotEmpty(lv) && lv.lastIndexOf(",") == lv.length() - 1) {
                    lv = lv.substring(0, lv.length() - 1);
                }
                senderNames.put(lang, lv);
            }

        }
        return senderNames;
    }

    /**
     * Walks backward from currentActInstId through historic activity instances. It adds each
     * handler with a positive id found on the nearest manual or Yunzhijia nodes and returns the
     * same list or a new one. count measures recursion depth, not total calls, because each call
     * passes its own incremented value down.
     */
    protected List<SenderInfo> getSenders(List<SenderInfo> senders, Long processInstanceId, Long currentActInstId,
        int count) {
        // Depth guard: the 101st nested call logs an error and returns what has been gathered so
        // far, which stops endless walks through cyclic history.
        if (++count > 100) {
            logger.error("计算上一个处理人错误processInstanceId ：" + processInstanceId + ",currentActInstI：" + currentActInstId);
            return senders;
        }
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        HistoricActivityInstanceEntityManager hisActivityManager =
            processEngineConfiguration.getHistoricActivityInstanceEntityManager();

        // 获取当前节点实例
        HistoricActivityInstanceEntity currentNode = hisActivityManager.findById(currentActInstId);
        // An unknown instance ends this branch without adding anything.
        if (currentNode == null) {
            return senders;
        }

        Long targetId;
        // A sequence-flow instance is itself the link searched by target; for any other node, its
        // source element id is used as the target when looking for predecessors.
        if ("SequenceFlow".equals(currentNode.getActivityType())) {
            targetId = currentNode.getId();
        } else {
            targetId = currentNode.getSourceElementId();
        }
        // A null source means the node has no predecessor, so nothing is added for it.
        if (currentNode.getSourceElementId() != null) {
            // 获取上个节点的所有节点连线
            List<HistoricActivityInstanceEntity> lastNodes =
                hisActivityManager.findByTargetId(processInstanceId, targetId);
            // Falls back to an explicit source lookup when the target search finds nothing, or
            // when the node joins branches; a join must gather the sources of every instance that
            // shares its join flag, not just one link.
            if (lastNodes.isEmpty() || WfUtils.isNotEmpty(currentNode.getJoinFlag())) {
                Set<Long> sourceIds = new HashSet<>();
                if (!"SequenceFlow".equals(currentNode.getActivityType())) {
                    if (WfUtils.isEmpty(currentNode.getJoinFlag())) {
                        sourceIds.add(currentNode.getSourceElementId());
                    } else {
                        // 按汇聚标识取相关的节点实例，收集它们的来源节点
                        List<HistoricActivityInstanceEntity> currentActinstFlows =
                            hisActivityManager.findByProInstIdAndJoinFlag(processInstanceId, currentNode.getJoinFlag(),
                                currentNode.getExecutionId());
                        // Each instance with the same join flag in this execution adds its own
                        // source.
                        for (HistoricActivityInstanceEntity i : currentActinstFlows) {
                            sourceIds.add(i.getSourceElementId());
                        }
                    }
                    // The nodes found by target are replaced with the nodes whose ids are the
                    // gathered sources.
                    QFilter sourcesIdsfilter = new QFilter("id", "in", sourceIds);
                    // 通过id过滤查询上一节点
                    lastNodes = hisActivityManager.findByQueryFilters(new QFilter[] {sourcesIdsfilter});
                } else {
                    // For a sequence flow, the single node named by its source is appended to the
                    // list returned by the target search.
                    HistoricActivityInstanceEntity node =
                        hisActivityManager.findById(currentNode.getSourceElementId());
                    lastNodes.add(node);
                }

            }
            // Set when any predecessor is a Yunzhijia node, so that the fallback after the loop
            // can apply.
            boolean isYzjAudit = false;
            // Handlers found at this level are held back and appended after any results that the
            // recursion adds in the same loop.
            List<SenderInfo> tempSenders = new ArrayList<>(lastNodes.size());
            for (HistoricActivityInstanceEntity lastNode : lastNodes) {
                if (!lastNode.getActivityType().equals("UserTask") && !lastNode.getActivityType().equals("AuditTask")
                    && !lastNode.getActivityType().equals("SSCApprove")) { // 如果是非手工节点，则继续往上查找
                    if (lastNode.getActivityType().equals("YunzhijiaTask")) {
                        isYzjAudit = true;
                        // 获取云之家节点的处理人
                        Long assigneeId = lastNode.getAssigneeId();
                        ILocaleString assignee = lastNode.getAssignee();
                        if (assigneeId != null && assigneeId > 0) {
                            tempSenders.add(new SenderInfo(assigneeId, assignee, lastNode.getTaskId()));
                        }
                    } else {
                        // Nodes of other types carry no handler here, so the search continues
                        // backward from that node.
                        senders = getSenders(senders, processInstanceId, lastNode.getId(), count);
                    }
                } else {
                    Long assigneeId = lastNode.getAssigneeId();
                    ILocaleString assignee = lastNode.getAssignee();
                    // A manually handled node on a branch (non-empty join flag) with no assignee
                    // is dropped rather than searched past.
                    boolean isManual = BpmnModelUtil.isManualHandled(lastNode.getExecutionType())
                        && WfUtils.isNotEmpty(lastNode.getJoinFlag());
                    if (assigneeId != null && assigneeId > 0) { // 把审批人的id加到id集合里
                        tempSenders.add(new SenderInfo(assigneeId, assignee, lastNode.getTaskId()));
                    } else {
                        // 是手工处理且在分支上的节点，则直接跳过，不计算上一个审批人
                        if (isManual) {
                            continue;
                        }
                        // 没有处理人，继续往上查找
                        senders = getSenders(senders, processInstanceId, lastNode.getId(), count);
                    }
                }
            }
            // 把本层找到的处理人添加进去
            senders.addAll(tempSenders);
            // 云之家节点没有取到处理人时，从第一个上一节点继续往上查找
            if (isYzjAudit && tempSenders.size() == 0) {
                // Only the first predecessor is followed, and only when this whole level produced
                // no handler, not just the Yunzhijia node.
                senders = getSenders(senders, processInstanceId, lastNodes.get(0).getId(), count);
            }
        }
        return senders;
    }

}
