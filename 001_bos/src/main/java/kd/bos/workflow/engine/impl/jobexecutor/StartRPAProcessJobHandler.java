/*
 * Starts an RPA process for an RPA task node from a job. The process code, robot id and parameter
 * definitions come from the task in the process model. The parameters are evaluated into
 * name/value maps and sent with the code and robot id to the RPA service's addTask. The RPA task
 * id it returns is written to the relation record and comment tied to the activity instance. Any
 * failure in these steps is logged with its stack trace and rethrown as a WFRPAException that
 * keeps the cause.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.RPAProcParam;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFRPAException;

public class StartRPAProcessJobHandler extends AbstractJobHandler {

    public static final String TYPE = "start-rpa-process";

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        try {
            String elementId = job.getElementId();
            Long processInstanceId = job.getProcessInstanceId();
            Long processDefinitionId = job.getProcessDefinitionId();
            // The model is found by definition and instance id. The element is cast to RPATask, so
            // the job's element id must name an RPA task node.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
            RPATask rpaTask = (RPATask) bpmnModel.getFlowElement(elementId);
            String procCode = rpaTask.getRpaProcCode();
            String robotId = rpaTask.getRpaRobotId();
            //生成参数
            List<Map<String, String>> param = getRPAProcParams(execution, job.getBusinessKey(), rpaTask);
            // The activity instance id comes from the job configuration JSON and is later used to
            // find the relation row for this run.
            Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);
            Long actInstId = (Long) payload.get("actInstId");
            //调用rpa服务
            log.info(String.format("invoke rpaService addTask, procCode: %s, robotId: %s", procCode, robotId));
            // The service receives the process code, robot id, an empty string and the parameter
            // list, in that order. Its result is taken as the RPA task id.
            String rpaTaskId = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp",
                    "RpaService", "addTask", new Object[]{procCode, robotId, "", param});
            //更新trdprocrelation，comment
            updateTrdProcRelationAndComment(commandContext, job, actInstId, rpaTaskId);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new WFRPAException(e, WFErrorCode.startRPAProcessError(), e.getMessage());
        }

    }

    /**
     * Finds the relation rows for this process instance and activity instance. The first match
     * gets the RPA task id as its relation value. The comment it points to gets the current time,
     * the start-RPA text and the RPA task id as its group id, and an operation log entry is
     * written for that comment. When no row matches, only a log line is written.
     */
    private void updateTrdProcRelationAndComment(CommandContext commandContext, JobEntity job, Long actInstId, String rpaTaskId) {
        Long procInstId = job.getProcessInstanceId();
        TrdProcRelationEntityManager entityManager = commandContext.getTrdProcRelationEntityManager();
        EntityQueryBuilder<TrdProcRelationEntity> queryBuilder = entityManager.createQueryBuilder();
        queryBuilder.addFilter("procinstid", procInstId);
        queryBuilder.addFilter("actinstid", actInstId);
        List<TrdProcRelationEntity> trdProcRelationEntitys = entityManager.findByQueryBuilder(queryBuilder);
        if (!trdProcRelationEntitys.isEmpty()) {
            // If several rows match, only the first one is updated.
            TrdProcRelationEntity trdProcRelationEntity = trdProcRelationEntitys.get(0);
            trdProcRelationEntity.setRelationValue(rpaTaskId);
            entityManager.update(trdProcRelationEntity);
            CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
            CommentEntity commentEntity = commentEntityManager.findById(trdProcRelationEntity.getCommentId());
            commentEntity.setTime(WfUtils.now());
            commentEntity.setMessage(RPAUtil.getStartRPAProcText());
            commentEntity.setGroupId(rpaTaskId);
            commentEntityManager.update(commentEntity);
            RPAUtil.recordOperationLog(commandContext, commentEntity);
        } else {
            log.info(String.format("relation not found. procInstId: %s, actInstId: %s", procInstId, actInstId));
        }
    }

    /**
     * 构建 rpa流程参数
     */
    private List<Map<String, String>> getRPAProcParams(ExecutionEntity execution, String businessKey, RPATask rpaTask) {
        List<Map<String, String>> params = new ArrayList<>(16);
        List<RPAProcParam> rpaProcParams = rpaTask.getRpaProcParams();
        // When no parameters are defined, an empty list goes to the service and the business
        // object is never loaded.
        if (rpaProcParams == null || rpaProcParams.isEmpty()) {
            return params;
        }

        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, rpaTask.getEntityNumber());
        // Expressions are evaluated against the execution's variables when there is an execution.
        // Otherwise they use a scope built from the business object.
        VariableScope variableScope = null;
        if (execution != null) {
            variableScope = execution;
        } else {
            variableScope = new BusinessModelVariableScope(dynamicObject);
        }
        // Each parameter becomes a map of string values keyed Name, Desc, Type, IsEmpty and Value.
        // IsEmpty holds "1" for a required parameter and "0" otherwise.
        for (RPAProcParam procParam : rpaProcParams) {
            Map<String, String> param = new HashMap<>();
            param.put("Name", procParam.getName());
            param.put("Desc", procParam.getDesc());
            param.put("Type", procParam.getType());
            param.put("IsEmpty", procParam.isRequired() ? "1" : "0");
            String expression = procParam.getExpression();
            String expressionValue = null;
            // An expression takes precedence over a constant and is wrapped before evaluation, so
            // billno becomes ${billno}. A null result leaves Value null. Without an expression the
            // constant is sent as it is.
            if (WfUtils.isNotEmpty(expression)) {
                Object value = ExpressionCalculatorUtil.parseValue(dynamicObject, variableScope, String.format("${%s}", expression), null);
                if (value != null) {
                    expressionValue = String.valueOf(value);
                }
            } else {
                expressionValue = procParam.getConstant();
            }
            param.put("Value", expressionValue);
            params.add(param);
        }
        return params;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
