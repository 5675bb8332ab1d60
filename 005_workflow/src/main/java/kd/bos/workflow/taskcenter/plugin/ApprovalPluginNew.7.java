package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    // 获取下个节点页面要显示的内容
    protected Map<String, Object> getNextNodeEntryEntityData(Map<String, Object> nextUserTaskNodeMap, String auditType,
        String auditNumber, TaskHandleContext context) {
        // 需要写入的缓存
        Map<String, String> cacheMap = new HashMap<String, String>();
        Map<String, Object> getNextNodeMap = new HashMap<String, Object>();
        // 取出结果集list节点详细内容
        List<Map<String, Object>> nextNodeData = (List<Map<String, Object>>)nextUserTaskNodeMap.get("dataItems");
        // 是否显示切换链接
        Boolean isShowHref = Boolean.FALSE;
        // 要放在页面对象中的list
        List<Map<String, Object>> nextNodeMapList = new ArrayList<Map<String, Object>>();
        // 缓存中当前选中的驳回节点
        String nextNodeMapByReject = getPageCache().get(auditNumber + "_currentrow");
        Map<String, Object> nextNodeRejectMap = null;
        if (null != nextNodeMapByReject) {
            nextNodeRejectMap = (Map<String, Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
        }
        // 当前审批节点
        AuditTask auditTask =
            context == null ? (AuditTask)this.getAuditTaskElements() : (AuditTask)context.getFlowElement();
        // With no candidate nodes, the result has an empty list and isShowHref is false.
        if (0 < nextNodeData.size()) {
            // Approve, and reject without dynamic reject, show the list as given. Only dynamic
            // reject filters the nodes and lets the user switch the target.
            if ("approve".equals(auditType) || ("reject".equals(auditType) && !auditTask.isDynamicReject())) {
                nextNodeMapList = nextNodeData;
                isShowHref = (Boolean)nextUserTaskNodeMap.get("isShowHref");
                if ("reject".equals(auditType)) {
                    // The first node becomes the default reject target. showSubmitApprovalData
                    // reads it back under the same key.
                    cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeData.get(0)));
                }
            } else if ("reject".equals(auditType)) {
                // 过滤驳回列表中未流经到的节点
                List<Map<String, Object>> nextNodeDataList = this
                    .filterUnFlowThrough(nextNodeData, Long.valueOf(getPageCache().get("processInstanceId")));
                // A reject row chosen earlier (from the cache) wins over the first filtered node.
                if (null == nextNodeRejectMap) {
                    nextNodeRejectMap = nextNodeDataList.get(0);
                }
                nextNodeMapList.add(nextNodeRejectMap);
                cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeRejectMap));
                // The switch link is offered only when more than one node remains to choose from.
                if (null != nextNodeDataList && nextNodeDataList.size() > 1) {
                    isShowHref = Boolean.TRUE;
                } else {
                    isShowHref = Boolean.FALSE;
                }
                // "dataItems" is returned only for dynamic reject.
                getNextNodeMap.put("dataItems", nextNodeDataList);
            }
        }
        getNextNodeMap.put("isShowHref", isShowHref);
        cacheMap.put("isShowHref", isShowHref.toString());
        getNextNodeMap.put("nextNodeMapList", nextNodeMapList);
        // cacheMap always holds isShowHref at this point, so the cache is always written.
        if (WfUtils.isNotEmptyForMap(cacheMap)) {
            getPageCache().put(cacheMap);
        }
        return getNextNodeMap;
    }

    // 返回参数,处理审批意见和审批类型
    public JSONObject showSubmitApprovalData(ILocaleString approvalMsg, Boolean subscribeSign, String pageId,
        String checkedValue, String dataItems) {
        // checkedValue is split on "_and_": segment 2 is the audit type and segment 1 the audit
        // number, and the literal text "null" becomes a real null. It must have at least three
        // segments.
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        String nextNodeNumber = null;
        String nextNodeText = null;
        if ("reject".equals(auditType)) {
            String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
            if (null != nextNodeMapByReject) {
                Map<String, Object> nextNodeMap =
                    (Map<String, Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
                nextNodeNumber = (String)nextNodeMap.get("nextNodeValue");
                nextNodeText = (String)nextNodeMap.get("nextNodeText");
            }
        }
        // 参数存储与JSONObject
        JSONObject arg = new JSONObject();
        arg.put("textAreaValue", approvalMsg);
        arg.put("subscribeSign", subscribeSign);
        arg.put("pageId", pageId);
        arg.put("checkedValue", checkedValue);
        arg.put("nextNodeNumber", nextNodeNumber);
        arg.put("nextNodeText", nextNodeText);
        arg.put("dataItems", dataItems);
        return arg;
    }

    protected List<Map<String, Object>> setCloseModifyPageDataItems(String entryentity_nextnode,
        String textfield_nextnodevalue, List<Map<String, Object>> returnDataList) {
        // 新增nextDealPersonValue、nextDealPersonText、avatar三个字段并保存
        String nextDealPersonValue = null, nextDealPersonText = null, avatar = null;
        StringBuilder nextDealPersonValueMsg = new StringBuilder();
        StringBuilder nextDealPersonTextMsg = new StringBuilder();
        Map<String, Object> selectData = new HashMap<String, Object>();
        List<Map<String, Object>> dataItems =
            (List<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("dataItems"), List.class);
        logger.info("setCloseModifyPageDataItems -- dataItems:" + dataItems);
        int index = 0;
        String nextDealPersonValues = "";
        String selectPersonIndex = getPageCache().get("selectPersonIndex");
        if (selectPersonIndex != null) {
            Integer personIndex = Integer.valueOf(selectPersonIndex);
            // An explicit person index wins over the selected entry row. It is removed after one
            // use, so the next call falls back to the selected row.
            nextDealPersonValues = (String)getModel().getValue("textfield_nextnodevalue", personIndex.intValue());
            getPageCache().remove("selectPersonIndex");
        } else {
            // 获取当前所选择的节点处理人
            DynamicObject object = this.getSelectRowData(entryentity_nextnode);
            logger.info("setCloseModifyPageDataItems -- DynamicObject:" + object);
            if (null != object && null != object.get(textfield_nextnodevalue)) {
                nextDealPersonValues = object.get(textfield_nextnodevalue).toString();
            }
        }
        logger.info("setCloseModifyPageDataItems -- nextDealPersonValues:" + nextDealPersonValues);
        // 2125844429148291_and_7967
        String nodeValue = nextDealPersonValues.split("_and_")[1];
        // 拿到所选择的处理人值
        int personValueIndex = nextDealPersonValues.indexOf("_and_");
        // Keeps the first "_and_" and everything after it. For "2125844429148291_and_7967",
        // nodeValue is "7967" and nodeValues is "_and_7967", which is appended to the new handler
        // ids below.
        String nodeValues = nextDealPersonValues.substring(personValueIndex, nextDealPersonValues.length());
        for (Map<String, Object> data : dataItems) {
            if (null != data.get("nextNodeValue") && data.get("nextNodeValue").equals(nodeValue)) {
                selectData = data;
                index = dataItems.indexOf(data);
                break;
            }
        }
        // The matched row is taken out here and its rebuilt version is put back at the same index,
        // so row order is kept. If no row matches, index stays 0 and the first row is the one
        // replaced.
        dataItems.remove(index);
        logger.info("setCloseModifyPageDataItems -- selectData:" + selectData);
        // This must run before the puts into selectData further down. The snapshot is serialized
        // at once, so it holds the row as it was before this change.
        this.setOriginalData(nodeValue, selectData);
        String processDefinitionId = getPageCache().get("processDefinitionId");
        String processInstanceId = getPageCache().get("processInstanceId");
        BpmnModel bpmnModel =
            this.getRepositoryService().getBpmnModel(Long.valueOf(processDefinitionId), Long.valueOf(processInstanceId));
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        String displayInfo = null;
        // 获取节点处理人设置信息
        if (null != nodeValue && !"null".equals(nodeValue) && process.getFlowElement(nodeValue) instanceof UserTask) {
            UserTask userTask = (UserTask)process.getFlowElement(nodeValue);
            ParticipatantModel participant = userTask.getParticipant();
            displayInfo = participant.getDisplayInfo();
        }
        VariableScope execution = super.getTaskService().getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        String entityNumber = getPageCache().get("entitynumber");
        // 遍历所有所选择的处理人
        for (Map<String, Object> returnDataMap : returnDataList) {
            // 拿到处理人信息
            nextDealPersonValue = null == returnDataMap.get("returnDataUserId") ? "" : returnDataMap.get("returnDataUserId").toString();
            // 拿到处理人名信息
            nextDealPersonText = null == returnDataMap.get("returnDataUserName") ? "" : returnDataMap.get("returnDataUserName").toString();
            // 多个处理人用顿号分割
            nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
            if (WfUtils.isNotEmpty(nextDealPersonValue)) {
                // One returned entry may carry several comma-separated user ids. queryOne yields a
                // single user for the display text.
                String[] nextDealPersonValueArray = nextDealPersonValue.split(",");
                List<Long> nextDealPersonValueList = new LinkedList<Long>();
                for (String string : nextDealPersonValueArray) {
                    nextDealPersonValueList.add(Long.valueOf(string));
                }
                DynamicObject user = QueryServiceHelper.queryOne("bos_user",
                    "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                    new QFilter[] {new QFilter("id", "in", nextDealPersonValueList)});
                RepositoryService repositoryService = ((WorkflowService)ServiceFactory.getService(WorkflowService.class)).getRepositoryService();
                Object expression = repositoryService
                    .getParticipantDisplayValue(user, execution, RequestContext.get().getLang().toString(), displayInfo,
                        entityNumber, getPageCache().get("businesskey"), isDisplaySetting);
                // Only non-empty display values are added, each followed by '、'.
                if (null != expression && WfUtils.isNotEmpty((String)expression)) {
                    nextDealPersonTextMsg.append(expression).append('、');
                }
            }
            // The avatar comes from the first handler in the list; later handlers leave it
            // unchanged.
            avatar = null == avatar ? (String)super.getTaskService().getUserInfosByUserId(Long.valueOf(nextDealPersonValue)).get("avatar")
                : avatar;
        }
        if (null == selectData) {
            selectData = new HashMap<String, Object>();
        }
        // 处理人值后追加节点信息
        selectData.put("nextDealPersonValue", nextDealPersonValueMsg.append(nodeValues).toString());
        selectData.put("nextDealPersonText", nextDealPersonTextMsg.toString());
        // Falls back to the placeholder picture when no handler provided an avatar.
        if (WfUtils.isEmpty(avatar)) {
            avatar = PictureResourceEnum.NOBODY.getValue();
        }
        selectData.put("avatar", avatar);
        dataItems.add(index, selectData);
        // After any change there is something to undo, so the recall control is shown.
        getPageCache().put("isShowRecall", "true");
        return dataItems;
    }

    // 审批时更改指定人,保存原信息作为撤销撤回操作
    @SuppressWarnings("unchecked")
    private void setOriginalData(String nodeValue, Map<String, Object> selectData) {
        Stack<Map<String, Object>> originalDatas = null;
        Map<String, Object> originalMap = null;
        if (null != getPageCache().get("originalDatas")) {
            originalDatas =
                (Stack<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("originalDatas"), Stack.class);
        } else {
            originalDatas = new Stack<Map<String, Object>>();
        }
        if (0 != originalDatas.size()) {
            for (Map<String, Object> map : originalDatas) {
                // Only one entry is kept per node. If the node was already changed, its earlier
                // entry is moved to the top unchanged and the new selectData is not stored. A
                // recall therefore restores the state from before the first change.
                if (map.containsKey(nodeValue)) {
                    originalMap = map;
                    break;
                }
            }
        }
        if (null != originalMap) {
            originalDatas.remove(originalMap);
        } else {
            originalMap = new HashMap<String, Object>();
            originalMap.put(nodeValue, selectData);
        }
        originalDatas.push(originalMap);
        getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
    }

    protected List<Map<String, Object>> setChangePersonRecall() {
        Stack<Map<String, Object>> originalDatas =
            (Stack<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("originalDatas"), Stack.class);
        // Pops the most recently changed node, so recalls undo changes in reverse order. It needs
        // "originalDatas" in the page cache, and the stack must not be empty.
        Map<String, Object> originalMap = originalDatas.pop();
        String nodeValue = null;
        Map<String, Object> selectData = null;
        if (null != originalMap) {
            Set<Map.Entry<String, Object>> entrySet = originalMap.entrySet();
            if (null != entrySet) {
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Each saved map holds a single node key, and only the first entry is used.
                    if (WfUtils.isEmpty(nodeValue)) {
                        nodeValue = entry.getKey();
                        selectData = (Map<String, Object>)entry.getValue();
                    }
                }
            }
        }
        List<Map<String, Object>> dataItems =
            (List<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("dataItems"), List.class);
        int index = 0;
        for (Map<String, Object> data : dataItems) {
            if (null != data.get("nextNodeValue") && data.get("nextNodeValue").equals(nodeValue)) {
                index = dataItems.indexOf(data);
                break;
            }
        }
        dataItems.remove(index);
        dataItems.add(index, selectData);
        Boolean isShowRecall = Boolean.TRUE;
        if (originalDatas.isEmpty()) {
            isShowRecall = Boolean.FALSE;
            // The key is dropped once nothing is left, so the next change starts a new stack and
            // the recall control is hidden.
            getPageCache().remove("originalDatas");
        } else {
            getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
        }
        // 记录是否显示撤回控件
        getPageCache().put("isShowRecall", isShowRecall.toString());
        return dataItems;
    }

    public void showYunzhijiaPage(Boolean isShowYunzhijiaPage, Map<String, Object> param,
        String flexpanelap_cameprogresspanel, String flexpanelap_subscribepanel, String progresslabel) {
        // 处理意见下方判断显示内容
        if (isShowYunzhijiaPage) {
            Boolean isYunzhijiaTask = null, isBackToBackVote = null;
            String parentTaskIdString = null;
            Long parentTaskId = null;
            // An empty param means the values are read from the page cache. Otherwise param must
            // contain isYunzhijiaTask and isBackToBackVote, or toString fails.
            if (param.isEmpty()) {
                parentTaskIdString = getPageCache().get("parenttaskid");
                isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
                isBackToBackVote = Boolean.parseBoolean(getPageCache().get("isBackToBackVote"));
            } else {
                parentTaskIdString = (String)param.get("parenttaskid");
                isYunzhijiaTask = Boolean.parseBoolean(param.get("isYunzhijiaTask").toString());
                isBackToBackVote = Boolean.parseBoolean(param.get("isBackToBackVote").toString());
            }
            if (isYunzhijiaTask) {
                getView().setVisible(Boolean.TRUE, flexpanelap_cameprogresspanel);
                // The subscribe panel is hidden for back-to-back votes.
                getView().setVisible(!isBackToBackVote, flexpanelap_subscribepanel);
                Label label = (Label)this.getControl(progresslabel);
                parentTaskId = Long.parseLong(parentTaskIdString);
                Map<String, Integer> ParticipantAndApproverCount = this.getTaskService().getSignParticipantAndApproverCount(parentTaskId);
                // The counts are fetched before this check, so a missing label still costs the
                // service call.
                if (null == label) {
                    return;
                }
                int approvaledUserCount = ParticipantAndApproverCount.get("approver");
                // With no approvals yet, the "first to approve" text is shown. Otherwise it shows
                // approvers/participants, e.g. "2/5".
                if (0 == approvaledUserCount) {
                    label.setText((ResManager.loadKDString("您是第一个审批的人", "ApprovalPluginNew_23", "bos-wf-formplugin", new Object[0])));
                } else {
                    int yzjParticipantCount = ParticipantAndApproverCount.get("participant");
                    String text =
                        String.format(ResManager.loadKDString("%1$s/%2$s人已处理", "ApprovalPluginNew_59", "bos-wf-formplugin", new Object[0]),
                            approvaledUserCount, yzjParticipantCount);
                    label.setText(text);
                }
            } else {
                getView().setVisible(Boolean.FALSE, flexpanelap_cameprogresspanel, flexpanelap_subscribepanel);
            }
        } else {
            getView().setVisible(Boolean.FALSE, flexpanelap_cameprogresspanel, flexpanelap_subscribepanel);
        }
    }

    // 去掉最后一个顿号及其后的内容
    protected Object getRealValue(String value) {
        // Returns null when the value has no '、'. For "a、b、" it returns "a、b".
        String realValue = null;
        int index = 0;
        if (value.contains("、")) {
            index = value.lastIndexOf('、');
            realValue = value.substring(0, index);
        }
        return realValue;
    }

    // 清空下个节点信息,审批时选择下个节点
    protected void showClearEntryEntity(IDataModel model, String entryName) {
        ApprovalPluginUtil.clearEntryEntity(this.getView(), entryName);
    }

    // 设置意见类型文本
    protected void setNextNodeTitle(String auditType, String controlName, Boolean isYunzhijiaTask) {
        Label labelap_nextnode = (Label)this.getControl(controlName);
        // Audit types not listed here leave the label text null.
        String title = null;
        if ("approve".equals(auditType)) {
            title = ResManager.loadKDString("下一步节点", "ApprovalPluginNew_5", "bos-wf-formplugin", new Object[0]);
        } else if ("reject".equals(auditType)) {
            if (isYunzhijiaTask) {
                title = ResManager.loadKDString("最终结果不同意驳回至", "ApprovalPluginNew_7", "bos-wf-formplugin", new Object[0]);
            } else {
                title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin", new Object[0]);
            }
        } else if ("auditType_transfer".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_8", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getTransferName());
        } else if ("audittype_circulation".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_9", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCirculationName());
        } else if ("audittype_reminder".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_10", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getUrgeName());
        } else if ("audittype_coordinate".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_11", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCoordinateName());
        } else if ("audittype_coordinaterp".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_12", "bos-wf-formplugin", new Object[0]),
                WfConfigurationUtil.getCoordinateName());
        }
        labelap_nextnode.setText(title);
    }

    // 审批转办提交
    public String showSubmitTransfer(Map<String, Object> returnData, String taskid, ILocaleString transferopinion,
        Boolean transferSubscribe) {
        // Returns the transferee's name on success and null on failure. Engine exceptions show
        // their message, and any other exception shows the full stack trace.
        String transfererId = returnData.get("returnDataUserId").toString();
        try {
            super.getTaskService().taskTransfer(Long.parseLong(taskid), Long.parseLong(transfererId), transferopinion,
                transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), Boolean.FALSE);
            return returnData.get("returnDataUserName").toString();
        } catch (Exception e) {
            if (e instanceof WFEngineException) {
                getView().showErrorNotification(e.getMessage());
            } else {
                getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
                    ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
            }
        }
        return null;
    }

    // 获取审批记录
    protected List<Map<String, Object>> setApprovalRecordItems(Long parenttaskid) {
        List<Map<String, Object>> approvalRecordChildren = super.getTaskService().getApprovalRecordItemsByParentTaskId(parenttaskid);
        List<Map<String, Object>> approvalRecordItems = new ArrayList<>();
        Map<String, Object> approvalRecordItem = new HashMap<>();
        // All child records are wrapped in one group keyed by the parent task id, with decision
        // type "wait".
        approvalRecordItem.put("group", parenttaskid);
        approvalRecordItem.put("groupDecisionType", "wait");
        approvalRecordItem.put("children", approvalRecordChildren);
        approvalRecordItems.add(approvalRecordItem);
        return approvalRecordItems;
    }

    protected String getNextNodeEntryEntityText(Map<String, Object> map) {
        String showText = null;
        StringBuilder showTextMsg = null;
        showTextMsg = new StringBuilder();
        showTextMsg.append(map.get("nextNodeText")).append('-');
        if (!WfUtils.isEmptyString(map.get("nextDealPersonText"))) {
            showTextMsg.append(map.get("nextDealPersonText"));
        }
        // Drops the last character. With no person text this is the '-', giving "Node". Otherwise
        // it is the trailing '、' of the person text, giving "Node-A、B" from "Node-A、B、".
        showText = (String)showTextMsg.toString().subSequence(0, showTextMsg.toString().length() - 1);
        return showText;
    }

    // 获取扩展按钮
    public List<ExtendBtn> getExtendBtns() {
        AuditTask auditTask = (AuditTask)this.getAuditTaskElements();
        BtnModel btnModel = auditTask.getBtnModel();
        // Returns null, not an empty list, when there is no button model or when extend-on-match
        // is off.
        if (null != btnModel) {
            boolean extendBtnsWhenMatch = btnModel.isExtendBtnsWhenMatch();
            if (extendBtnsWhenMatch) {
                return btnModel.getExtendBtns();
            }
        }
        return null;
    }
}
