/*
 * Static helpers for the approval page: filling next-node entry rows, getting workflow services
 * and BPMN flow elements, turning exceptions into localized messages, and narrowing candidate next
 * nodes to those the process instance has already passed through. Each service helper looks up
 * WorkflowService from ServiceFactory on every call, and the class keeps no state between calls.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ApprovalPageUDUtil {
    private static final String ENTRYENTITY_NEXTNODE = "entryentity_nextnode";
    private static final String LABEL_NEXTNODE = "label_nextnode";
    
    public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";
    
    /**
     * Throws even when called through reflection, so the class is never instantiated.
     */
    private ApprovalPageUDUtil(){
        throw new IllegalStateException("kd.bos.workflow.taskcenter.plugin.udlayout.ApprovalPageUDUtil");
    }

    /**
     * An empty list returns early and keeps the existing rows. Otherwise all rows are deleted and
     * one row is created per map, with map i filling row i. A null list throws
     * NullPointerException.
     */
    public static void setEntryEntityForNextnode(List<Map<String, String>> nextNodeTextIdAndTextList, IDataModel model) {
        if(nextNodeTextIdAndTextList.isEmpty()){
            return;
        }
        model.deleteEntryData(ENTRYENTITY_NEXTNODE);
        model.batchCreateNewEntryRow(ENTRYENTITY_NEXTNODE, nextNodeTextIdAndTextList.size());
        for (int i = 0; i < nextNodeTextIdAndTextList.size(); i++) {
            Map<String, String> nextNodeIdAndTextMap = nextNodeTextIdAndTextList.get(i);
            // The map keys are "nextNodId" and "nextNodeText", spelled exactly like this; a
            // missing key gives null.
            String nextNodId = nextNodeIdAndTextMap.get("nextNodId");
            String nextNodText = nextNodeIdAndTextMap.get("nextNodeText");
            model.setValue(LABEL_NEXTNODE, nextNodText, i);
            // The id column is written only for a non-empty id, so such rows keep the new row's
            // default value.
            if (!WfUtils.isEmpty(nextNodId)) {
                model.setValue("nextnodeidtext", nextNodId, i);
            }
        }
    }
    public static TaskService getTaskService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService();
    }
    
    public static RepositoryService getRepositoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService();
    }

    public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String taskDefinitionKey) {
        BpmnModel model = ApprovalPageUDUtil.getBpmnModel(processDefinitionId, processInstanceId);
        // If no model is found, this returns null instead of looking up the element.
        return model == null?null: model.getFlowElement(taskDefinitionKey);    
    }

    public static BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
    }
    
    /**
     * Exceptions fall into three groups. A not-found exception uses a fixed message formatted with
     * otherInfo. The listed business and engine exceptions keep their own message with otherInfo
     * appended and no separator, so "X" and " (a)" give "X (a)". Any other exception gets a
     * generic message, and its own text is dropped.
     */
    public static String dealWithException(Exception e, String otherInfo) {
        String errorMessage = null;
        if (e instanceof WFObjectNotFoundException) {
            errorMessage = String.format(
                    ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u88ab\u5904\u7406\uff0c\u4e0d\u80fd\u591f\u518d\u6b21\u63d0\u4ea4\u3002%s", "ApprovalPluginNew_2", BOS_WF_FORMPLUGIN),
                    WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
        } else if (e instanceof WFBizOperationException || e instanceof WFBizException
                || e instanceof WFEngineException || e instanceof KDBizException) {
            errorMessage = e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
        } else {
            errorMessage = ResManager.loadKDString("\u7cfb\u7edf\u5f02\u5e38\u3002","ApprovalPluginNew_25",BOS_WF_FORMPLUGIN);
        }
        return errorMessage;
    }
    
    public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> list, Long procId) {
        List<SelectNodesModel> nodeList = new ArrayList<>(); 
        // Nothing is filtered when the list is null or empty or the ignore-no-through-node setting
        // is off; the result is then a new list (empty for null).
        if(list == null || list.isEmpty() || !WfConfigurationUtil.isIgnoreNoThroughNode()){
            if(list != null){
                nodeList.addAll(list);
            }
            return nodeList;
        }
        // A single candidate with a null item id is returned as the same list instance, not a
        // copy.
        if((list.size() == 1)&&(list.get(0).getItemId() == null)){
            return list;
        }
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        List<HistoricActivityInstanceEntity> entities = wfService.getHistoryService()
                .getHistoricActivityByProcessInstanceId(procId);
       
        // Keeps each candidate whose item id equals some historic activity id, in input order and
        // at most once, because of the break. Example: candidates A and B with history containing
        // only B give [B].
        for (SelectNodesModel selectNodesModel : list) {
            String nextNodeId = selectNodesModel.getItemId();
            for (HistoricActivityInstanceEntity historicActivityInstanceEntity : entities) {
                if(nextNodeId.equals(historicActivityInstanceEntity.getActivityId())){
                    nodeList.add(selectNodesModel);
                    break;
                }
            }
        }
        return nodeList;
    }
}
