/*
 * Drives the "appoint next participant" button on the tiled approval layout. It shows or hides the
 * button for the selected decision option, opens the participant chooser on click, and turns the
 * chooser's returned selection into cached participant data and labels in the next-node grid.
 * State is shared through page cache keys: currDecisionOption, decisionOptionList, nextNodeIds,
 * participantvariable, and decisionparticipant. The last is a JSON map from decision option number
 * to the participant JSON chosen under that option. Changing the radio group swaps
 * participantvariable to the new option's cached choice, setParticipantVariable hands that choice
 * to the chooser, and closedCallBack writes the new choice back, so each option keeps its own
 * appointment.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;

/**
 * The inherited allowSwitch field is written both when approval data is created and when the
 * decision radio changes.
 */
public class TileAppointNextNodeParticipantPlugin extends AbstractAppointNextNodeParticipantPlugin {

    private static final long serialVersionUID = 202226983543953065L;
    
    private static final String APPOINTNEXTPARTICIPANT = "appointnextparticipant";
    private static final String SELECTEDUSER         = "selecteduser";
    /**
     * Grid whose rows carry a nextnodeidtext node id and a label_nextnode display column.
     */
    private static final String ENTRYENTITY_NEXTNODE = "entryentity_nextnode";
    private static final String DEFAULTUSER          = "defaultuser";
    protected static final String RADIOGROUPFIELD = "designradiogroupfield";
    
    /**
     * Page cache key for the JSON map from decision option number to participant JSON.
     */
    private static final String DECISIONPARTICIPANT = "decisionparticipant";

    @Override
    public void registerListener (EventObject e) {
        
        // Only the button is registered for clicks; radio changes reach propertyChanged instead.
        super.addClickListeners(new String[] {APPOINTNEXTPARTICIPANT});
    }
    
    /**
     * 根据审批决策选项标签和节点ID页面显示隐藏
     */
    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
        // The parent handler runs first. The returns below, for non-audit nodes or when no current
        // decision is cached, leave the button as the parent left it.
        super.afterCreatNewDataForApprovalCustomEvent(e);
        
        if(e.getFlowElement() == null || !WfUtils.isAuditTypeNode(e.getFlowElement().getType())){
            return;
        }
        
        String currDecisionOptionStr = getPageCache().get("currDecisionOption");
        if(WfUtils.isEmpty(currDecisionOptionStr)){
            return;
        }

        // CurrDecisionOptionStr不为空的时候说明有当前可操作的决策选项节点信息
        DecisionOption currDecisionOption = SerializationUtils.fromJsonString(currDecisionOptionStr, DecisionOption.class);

        // Whether the button may show at all; the reject check below can still hide it.
        allowSwitch = isShowAppointNextNodePage(e.getFlowElement(), currDecisionOption);
        
        FlowElement flowElement = e.getFlowElement();
        boolean isLineReject = false;
        // A "line reject" means an AuditTask with dynamic reject turned off.
        if(flowElement instanceof AuditTask && !((AuditTask)flowElement).isDynamicReject()){
            isLineReject = true;
        }
        // For example, rejecting on an AuditTask with dynamic reject off hides the button whatever
        // allowSwitch is; with dynamic reject on, allowSwitch decides.
        if("reject".equals(currDecisionOption.getAuditType()) && isLineReject){
            this.getView().setVisible(false, new String[] {APPOINTNEXTPARTICIPANT});
        }else{
            this.getView().setVisible(allowSwitch, new String[] {APPOINTNEXTPARTICIPANT});
        }

    }
    
    
    
    @Override
    public void click(EventObject evt) {
        
        // Without the wf_participant operation right, clicks are ignored.
        if (!canDoOperation("wf_participant", false)) {
            return;// 操作不允许
        }
        // 获取被点击的Item名称
        String key = ((Control)evt.getSource()).getKey();
        if (APPOINTNEXTPARTICIPANT.equals(key)) {
            
            // Nothing opens unless a current decision option is cached.
            String currDecisionOptionStr = getPageCache().get("currDecisionOption");
            if(WfUtils.isEmpty(currDecisionOptionStr)){
                return;
            }

            // CurrDecisionOptionStr不为空的时候说明有当前可操作的决策选项节点信息
            DecisionOption currDecisionOption = SerializationUtils.fromJsonString(currDecisionOptionStr, DecisionOption.class);

            showAppointNextNode(currDecisionOption);
        }
        
    }
    
    
    private void showAppointNextNode(DecisionOption currDecisionOption) {
        
        showChoosePage(currDecisionOption);
        
    }
    
    @Override
    protected void setParticipantVariable(ListShowParameter para) {

        // After the parent sets its parameters, participantvariable is overwritten with the choice
        // for the selected option when one exists.
        super.setParticipantVariable(para);

        String decisionParticipantCache = getPageCache().get(DECISIONPARTICIPANT);
        Map<String, String> returnParticipantMap = new HashMap<>();
        if (decisionParticipantCache != null) {
            returnParticipantMap = SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
        }

        String participantVariable = getPageCache().get("participantvariable");
        String auditNum = (String) this.getModel().getValue(RADIOGROUPFIELD);
        String returnParticipant = null;
        // For example, if decisionparticipant holds key "A" and the radio value is "A", that JSON
        // is sent. For "B" with no entry, the plain participantvariable cache value is sent, which
        // may be null.
        if (returnParticipantMap != null && returnParticipantMap.get(auditNum) != null) {
            returnParticipant = returnParticipantMap.get(auditNum);
            para.setCustomParam("participantvariable", returnParticipant);

        } else {
            para.setCustomParam("participantvariable", participantVariable);

        }


    }

   @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        
        // 选择指定审批人或加签
        
        // 选择指定下一节点的处理人返回结果
        
        if (e.getReturnData() != null && "returnPersonCallBack".equals(e.getActionId())
                && !(e.getReturnData() instanceof ListSelectedRowCollection)) {
            // 指定下个节点处理人的返回信息解析
            List<Map<String, String>> nextNodeIdAndTextList = new ArrayList(16);
            // The returned map is expected to hold "selecteduser" and "defaultuser", each mapping
            // node id to a list of user id strings. A ListSelectedRowCollection result is skipped
            // entirely.
            Map<String, Map<String, List<String>>> returnInfo = (Map)e.getReturnData();
            Map<String, List<String>> selectRowInfo = (Map)returnInfo.get(SELECTEDUSER);
            
            // The selection is cached even when empty, before the empty check.
            getPageCache().put("selectRowInfo", SerializationUtils.toJsonString(selectRowInfo));
            
            BpmnModel bpmnModel = getBpmnModel(Long.valueOf(getPageCache().get("processDefinitionId")),
                    Long.valueOf(getPageCache().get("processInstanceId")));
            
            // An empty selection returns early, leaving decisionparticipant, participantvariable
            // and the grid unchanged.
            if (selectRowInfo.isEmpty()) {
                return;
            }
            

            
            String nextNodeIdString = this.getPageCache().get("nextNodeIds");
            List<String> nextNodeIdList = SerializationUtils.fromJsonStringToList(nextNodeIdString, String.class);
            for (Map.Entry<String, List<String>> selectRowInfoMap : selectRowInfo.entrySet()) {

                // Only nodes listed in nextNodeIds get a label. Nodes not listed still go through
                // the default comparison below.
                if (!nextNodeIdList.contains(selectRowInfoMap.getKey())) {
                    continue;
                }

                Map<String, String> nextNodeIdAndTextMap = new HashMap(2);
                StringBuilder nextNodeTextSB = new StringBuilder();
                List<String> value = selectRowInfoMap.getValue();
                String key = selectRowInfoMap.getKey();
                FlowElement flowElement = bpmnModel.getFlowElement(key);

                nextNodeTextSB.append(flowElement.getName()).append("：");

                // The cast requires every labelled next node to be a UserTask.
                UserTask nextNode = (UserTask)flowElement;

                ParticipatantModel participant = nextNode.getParticipant();
                String displayInfo = null;
                if (participant != null) {
                    displayInfo = participant.getDisplayInfo();
                }
                // The current task's execution is passed with the user ids so getNextNodeText can
                // build the display text.
                VariableScope execution = getTaskService().getTaskExecutionById(Long.parseLong(this.getPageCache().get("taskId")));
                List<Long> userIdList =new LinkedList<>();
                for(String valueString : value){
                    userIdList.add(Long.valueOf(valueString));
                }
                nextNodeTextSB = nextNodeTextSB.append(getNextNodeText(displayInfo, execution,userIdList));

                String nextNodeText = nextNodeTextSB.toString();

                // 将最后一个字符替换为" ; "
                nextNodeText = nextNodeText.substring(0, nextNodeTextSB.length() - 1) + " ; ";
                nextNodeIdAndTextMap.put("nextNodeText", nextNodeText);
                nextNodeIdAndTextMap.put("nextNodId", selectRowInfoMap.getKey());

                nextNodeIdAndTextList.add(nextNodeIdAndTextMap);
            }
            
            if (selectRowInfo == null || selectRowInfo.size() <= 0) {
                return;
            }

            // Kept insertion-ordered so the cached JSON follows the selection's iteration order.
            Map<String, List<String>> finalUserInfo = new LinkedHashMap<String, List<String>>();

            Map<String, List<String>> defaultUserInfo = returnInfo.get(DEFAULTUSER);
            getPageCache().put("defaultUserInfo", SerializationUtils.toJsonString(defaultUserInfo));

            // Only selections that differ from the node's defaults are kept. Default [1,2] with
            // selection [2,1] is kept, because List.equals is order-sensitive. Selection [1,2] is
            // dropped. Two empty lists are kept, and a node with no default is always kept.
            for (Map.Entry<String, List<String>> finalNode : selectRowInfo.entrySet()) {

                String finalNodekey = finalNode.getKey();

                List<String> tempUserList = finalNode.getValue();
                if (defaultUserInfo == null || defaultUserInfo.get(finalNodekey) == null) {
                    finalUserInfo.put(finalNodekey, tempUserList);
                }

                else {
                    List<String> defaultUserList = defaultUserInfo.get(finalNodekey);
                    if (defaultUserList == null) {
                        continue;
                    }
                    if (defaultUserList.size() != tempUserList.size()) {
                        finalUserInfo.put(finalNodekey, tempUserList);
                    } else {
                        if (!tempUserList.containsAll(defaultUserList)) {
                            finalUserInfo.put(finalNodekey, tempUserList);
                        } else if (!defaultUserList.equals(tempUserList)) {
                            finalUserInfo.put(finalNodekey, tempUserList);
                        } else if (defaultUserList.isEmpty() && tempUserList.isEmpty()) {
                            finalUserInfo.put(finalNodekey, tempUserList);
                        }
                    }
                }

            }
            
            String decisionParticipantCache = getPageCache().get(DECISIONPARTICIPANT);
            Map<String, String> returnParticipantMap = new HashMap<>();
            if (decisionParticipantCache != null) {
                returnParticipantMap = SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
            }
            String auditNumber = (String) this.getModel().getValue(RADIOGROUPFIELD);
            // A non-empty result is stored under the current radio value and as
            // participantvariable. An empty result means every choice matched the defaults, so
            // this option's entry is removed and participantvariable is cleared.
            if (finalUserInfo.size() > 0) {
                
                String participantCache = SerializationUtils.toJsonString(finalUserInfo);
                returnParticipantMap.put(auditNumber, participantCache);  
                getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
                
                getPageCache().put("participantvariable", participantCache);

            } else {

                if (returnParticipantMap.get(auditNumber) != null) {
                    returnParticipantMap.remove(auditNumber);
                    getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
                }
                getPageCache().remove("participantvariable");
            }
       
            
            // The grid is only updated when at least one selected node was in nextNodeIds.
            if (nextNodeIdAndTextList.isEmpty()) {
                return;
            }

            setEntryEntityForNextnode(nextNodeIdAndTextList);
            String auditNunber = (String) this.getModel().getValue(RADIOGROUPFIELD);
            // The label list is also cached under the decision option number itself as the key.
            getPageCache().put(auditNunber, SerializationUtils.toJsonString(nextNodeIdAndTextList));

        }
        
    }
    
    /**
     * 将指定审批人结果展现到表格
     * @param nextNodeIdAndTextList
     */
    private void setEntryEntityForNextnode(List<Map<String, String>> nextNodeIdAndTextList) {
        if (nextNodeIdAndTextList.isEmpty()) {
            return;
        }

        // 前台处理人树形展示插件显示的entry对象
        EntryGrid nextNodeEntryEntity = (EntryGrid)getControl(ENTRYENTITY_NEXTNODE);
        // Row indexes into this array are the indexes used by setValue below.
        DynamicObject[] entryDatas = nextNodeEntryEntity.getEntryData().getDataEntitys();
        String nextNodeIdsStr = this.getPageCache().get("nextNodeIds");
        List<String> nextNodeIds = new ArrayList<>();
        if (WfUtils.isNotEmpty(nextNodeIdsStr)) {
            nextNodeIds = SerializationUtils.fromJsonString(nextNodeIdsStr, List.class);
        }
        for (Map<String, String> nextNodeIdAndTextMap : nextNodeIdAndTextList) {

            String nextNodId = nextNodeIdAndTextMap.get("nextNodId");
            String nextNodText = nextNodeIdAndTextMap.get("nextNodeText");
            for (int i = 0; i < entryDatas.length; i++) {
                // A row gets the label when its node id matches. While an "addsign" cache key
                // exists, any node found in nextNodeIds labels every row.
                if (entryDatas[i].getString("nextnodeidtext").equals(nextNodId)
                        || (this.getPageCache().get("addsign") != null && nextNodeIds.contains(nextNodId))) {
                    this.getModel().setValue("label_nextnode", nextNodText, i);
                }
            }
        }
    }
    
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // 判断是否具有操作权限

        if (!canDoOperation("wf_participant", false)) {
            return;// 操作不允许
        }

        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read.
        Object newValue = changeData[0].getNewValue();

        // 审批决策选择编码
        if (RADIOGROUPFIELD.equals(propName) && newValue != null) {
            // The steps below run only when a non-null value is chosen in the decision radio
            // group.
            IPageCache pageCache = this.getPageCache();
            
            String decisionParticipantCache = getPageCache().get(DECISIONPARTICIPANT);
            Map<String, String> returnParticipantMap = new HashMap<>();
            if (decisionParticipantCache != null) {
                returnParticipantMap = SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
            }
            String auditNumber = newValue.toString();
            // Restores the participant choice saved earlier for the newly selected option, or
            // clears it so the chooser starts from its defaults.
            if (returnParticipantMap != null && returnParticipantMap.get(auditNumber) != null) {
                String returnParticipant = returnParticipantMap.get(auditNumber);
                getPageCache().put("participantvariable", returnParticipant);
            } else {
                getPageCache().remove("participantvariable");
            }
            
            
            Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
            Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
            String taskDefinitionKey = pageCache.get("taskDefinitionKey");
            
            FlowElement flowElement = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
            
            String decisionOptions = this.getPageCache().get("decisionOptionList");
            
            List<DecisionOption> decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions,DecisionOption.class);
            
            // If no option's number matches, an empty DecisionOption is used. Its audit type then
            // never equals "reject", so allowSwitch alone decides.
            DecisionOption curDecisionOption = new DecisionOption();
            
            for(DecisionOption decisionOptionOne:decisionOptionList){
                
                if(String.valueOf(newValue).equals(decisionOptionOne.getNumber())){
                    curDecisionOption = decisionOptionOne;
                    break;
                }
                
            }
            
            // The same visibility rule as on data creation, now for the newly chosen option.
            allowSwitch = isShowAppointNextNodePage(flowElement, curDecisionOption);
            
            boolean isLineReject = false;
            if(flowElement instanceof AuditTask && !((AuditTask)flowElement).isDynamicReject()){
                isLineReject = true;
            }
            if("reject".equals(curDecisionOption.getAuditType()) && isLineReject){
                this.getView().setVisible(false, new String[] {APPOINTNEXTPARTICIPANT});
            }else{
                this.getView().setVisible(allowSwitch, new String[] {APPOINTNEXTPARTICIPANT});
            }
            
            
        }
    }

    @Override
    protected IFormPlugin getPlugin() {
        // Returns this plugin itself wherever the inherited code asks for a plugin, unlike the
        // float reject page, which looks up WorkflowFloatPageUDPlugin.
        return this;
    }
    


}
