/*
 * Computes data for the business-flow chart view: which chart cells get a floating summary layer,
 * and which sub-process instance a historic activity called. initFloatLayerCellIds reads the
 * instance's historic activities and BPMN model and keeps the ids of elements that pass
 * isShowFloatLayer. That check uses hasNodeActivity to match elements and history by entity
 * number. getCallProcInstIdByHiActInstId starts from one wf_hiactinst record, trusts that record's
 * own called instance id when it is unambiguous, and otherwise searches other activities of the
 * same bill.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ViewBizFlowChartUtil {

    private static Log log = LogFactory.getLog(ViewBizFlowChartUtil.class);

    public static void initFloatLayerCellIds(Map<String, Object> data, Long procInstId) {
        // Only process instances whose workflow type is BizFlow are handled; for any other type,
        // or an empty id, data is left unchanged.
        if (WfUtils.isNotEmpty(procInstId) && ProcessType.BizFlow.name().equals(ViewFlowchartUtil.getWorkFlowType(procInstId))) {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            List<HistoricActivityInstanceEntity> historicActivities = wfService.getHistoryService().getHistoricActivityByProcessInstanceId(procInstId);
            // The model is looked up by the process instance id alone.
            BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(null, procInstId);
            List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
            // When the main process has no elements, floatLayerCellIds is never put, so readers
            // must handle a missing key as well as an empty list.
            if (CollectionUtils.isNotEmpty(flowElementList)) {
                List<String> floatLayerCellIds = new ArrayList<>(flowElementList.size());
                for (FlowElement flowElement : flowElementList) {
                    boolean showFloatLayer = isShowFloatLayer(flowElement, historicActivities);
                    if (showFloatLayer) {
                        floatLayerCellIds.add(flowElement.getId());
                    }
                }
                data.put("floatLayerCellIds", floatLayerCellIds);
            }
        }
    }

    private static boolean isShowFloatLayer(FlowElement flowElement, List<HistoricActivityInstanceEntity> historicActivities) {
        String type = flowElement.getType();
        // Only BillTask, UserTask and CallActivity elements can show a layer. Each needs a
        // float-layer bill summary and at least one historic activity with the same entity number;
        // any other type returns false.
        if ("BillTask".equals(type)) {
            BillTask billTask = (BillTask) flowElement;
            if (WfUtils.isEmpty(billTask.getFloatLayerBillSummary())) {
                return false;
            }
            return hasNodeActivity(billTask.getEntityNumber(), historicActivities);
        } else if ("UserTask".equals(type)) {
            UserTask userTask = (UserTask) flowElement;
            if (WfUtils.isEmpty(userTask.getFloatLayerBillSummary())) {
                return false;
            }
            return hasNodeActivity(userTask.getEntityNumber(), historicActivities);
        } else if ("CallActivity".equals(type)) {
            CallActivity callActivity = (CallActivity) flowElement;
            if (WfUtils.isEmpty(callActivity.getFloatLayerBillSummary())) {
                return false;
            }
            return hasNodeActivity(callActivity.getEntityNumber(), historicActivities);
        }
        return false;
    }

    private static boolean hasNodeActivity(String entityNumber, List<HistoricActivityInstanceEntity> historicActivities) {
        // An empty entity number or an empty history gives false; otherwise the first activity
        // with an equal entity number gives true.
        if (WfUtils.isNotEmpty(entityNumber) && CollectionUtils.isNotEmpty(historicActivities)) {
            for (HistoricActivityInstanceEntity historicActivitie : historicActivities) {
                if (entityNumber.equals(historicActivitie.getEntityNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Long getCallProcInstIdByHiActInstId(String historicActivityInstanceId) {
        DynamicObject dynamicobject = BusinessDataServiceHelper.loadSingle(historicActivityInstanceId, "wf_hiactinst");
        // The result stays 0 when the record is missing, and becomes the record's own process
        // instance id once the record is loaded.
        Long callProcInstanceId = 0L;
        if (dynamicobject != null) {
            QFilter procFilter = new QFilter("processInstanceId", "=", dynamicobject.getLong("processInstanceId"));
            QFilter actIdFilter = new QFilter("activityId", "=", dynamicobject.get("activityId"));
            QFilter pkFilter = new QFilter("businessKey", "=", dynamicobject.get("businessKey"));
            // Together the four filters select records of the same instance, activity and bill
            // that have a called instance id.
            QFilter callFilter = new QFilter("calledProcessInstanceId", "is not null", null);
            callProcInstanceId = dynamicobject.getLong("processInstanceId");
            DynamicObject[] objs = BusinessDataServiceHelper.load("wf_hiactinst", "id, calledProcessInstanceId, processInstanceId, activityId, businessKey", new QFilter[] {procFilter, actIdFilter, pkFilter, callFilter});
            // The record's own called instance id is used only when it is non-empty and exactly
            // one record matches the filters. For example, a record with processInstanceId 100 and
            // calledProcessInstanceId 200 that is the only match returns 200, while two matching
            // records send the lookup to the fallback below.
            if (WfUtils.isNotEmpty(Long.valueOf(dynamicobject.getLong("calledProcessInstanceId"))) && objs.length == 1) {
                callProcInstanceId = dynamicobject.getLong("calledProcessInstanceId");
            } else {
                String entityNumber = dynamicobject.getString("entitynumber");
                String businessKey = dynamicobject.getString("businessKey");
                // Without both entity number and business key the fallback cannot search, so the
                // record's process instance id is returned.
                if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
                    log.info(String.format("entityNumber or businessKey is empty! hisActInstId: %s, entityNumber: %s, businessKey: %s", historicActivityInstanceId, entityNumber, businessKey));
                    return callProcInstanceId;
                }

                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                // Fallback: scans activities of the same bill and entity number and takes the
                // first one with a non-empty called instance id; if none has one, the result stays
                // the record's process instance id.
                List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = wfService.getHistoryService().getHistoricActivityByBusinessKeyAndEntityNubmer(businessKey, entityNumber);
                if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
                    Iterator iterator = historicActivityInstanceEntities.iterator();

                    while (iterator.hasNext()) {
                        HistoricActivityInstanceEntity historicActivityInstanceEntity = (HistoricActivityInstanceEntity) iterator.next();
                        if (WfUtils.isNotEmpty(historicActivityInstanceEntity.getCalledProcessInstanceId())) {
                            callProcInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
                            break;
                        }
                    }
                }
            }

            return callProcInstanceId;
        } else {
            return callProcInstanceId;
        }
    }
}
