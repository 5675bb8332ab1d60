/*
 * Transfers an expired task to users resolved from a participant rule stored in the expire job's
 * params. execute copies each non-empty rule field into one ParticipantModelEntityImpl and lets
 * the engine's ParticipantCalculator turn it into user ids against the task's execution. It then
 * hands comma-terminated task and user id lists, with the params' opinion as the suggestion, to
 * AdminTransferTaskCmd. getOperationMeta returns the value, name and form id describing the
 * operation.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 过期转交操作
 *
 */
public class ExpireTransferOperation implements IExpireOperation {

    private static final String VALUE = "value";
    public static final String OPINION = "opinion";
    public static final String TRANSFER_PERSION = "transferpersion";
    public static final Long EXPIRE_TRANSFERERID = -1L;


    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // Without params there is no participant rule, so nothing is transferred.
        if (params == null) {
            return;
        }
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
        if (task == null) {
            return;
        }
        List<ParticipantModelEntityImpl> pmes = new ArrayList<>();
        ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
        // Each field is set only when its param is a non-empty string, so absent fields keep the
        // entity's defaults.
        if (WfUtils.isNotEmptyString(params.get("reportType"))) {
            p.setReportType((String)params.get("reportType"));
        }
        if (WfUtils.isNotEmptyString(params.get("valueshowtext"))) {
            p.setShowValue((String)params.get("valueshowtext"));
        }
        if (WfUtils.isNotEmptyString(params.get("referencePerson"))) {
            p.setReferencePerson((String)params.get("referencePerson"));
        }
        if (WfUtils.isNotEmptyString(params.get("type"))) {
            p.setType((String)params.get("type"));
        }
        if (WfUtils.isNotEmptyString(params.get("value"))) {
            p.setValue((String)params.get("value"));
        }
        if (WfUtils.isNotEmptyString(params.get("personRelation"))) {
            p.setPersonRelation((String)params.get("personRelation"));
        }
        if (WfUtils.isNotEmptyString(params.get("businessOrgField"))) {
            p.setBusinessOrgField((String)params.get("businessOrgField"));
        }
        // The value + "" step lets a number or a numeric string both convert to Long.
        if (WfUtils.isNotEmptyString(params.get("roleId"))) {
            p.setRoleId(Long.valueOf(params.get("roleId")+""));
        }
        // orgUnitId is tested only for null rather than for an empty string, so an empty value
        // would reach Long.valueOf.
        if (!WfUtils.isNullObject(params.get("orgUnitId"))) {
            p.setOrgUnitId(Long.valueOf(params.get("orgUnitId")+""));
        }
        pmes.add(p);
        // 解析参与人
        ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        // The task is fetched again by id to get the execution the participant rule is evaluated
        // against.
        List<Long> userIds = participantCalculator.getUserIds(context.getBusinessKey(), Context.getCommandContext()
                .getTaskEntityManager().findById(context.getTaskId()).getExecution(), pmes);
        // An empty result throws with participantParseError, so the task is never transferred to
        // no one.
        if (userIds.isEmpty()) {
            throw new KDException(WFErrorCode.participantParseError(),
                    ResManager.loadKDString("参与人解析结果为空", "ExpireTransferOperation_1", "bos-wf-engine", new Object[] {}));
        }
        // Each id gets a trailing comma: users 5 and 8 give "5,8,", matching the comma-terminated
        // task id list below.
        StringBuilder transferIds = new StringBuilder();
        for (Long userId : userIds) {
            transferIds.append(String.valueOf(userId)).append(',');
        }
        // A missing or empty opinion becomes an empty suggestion, never null.
        String suggestion = WfUtils.isEmptyString(params.get(OPINION)) == true ? ""
                : params.get(OPINION).toString();
        Long taskId = context.getTaskId();
        // A single task id in the same comma-terminated form, e.g. 42 becomes "42,".
        String taskIds = String.format("%s,", String.valueOf(taskId));
        AdminTransferTaskCmd cmd = new AdminTransferTaskCmd(taskIds, transferIds.toString(),
                new LocaleString(suggestion), Boolean.FALSE, Boolean.TRUE);
        cmd.execute(Context.getCommandContext());
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<String, Object>();
        meta.put(VALUE, "transferExpire");
        // The display name comes from WfConfigurationUtil rather than a fixed resource string.
        meta.put("name", WfConfigurationUtil.getTransferName());
        meta.put("formId", "wf_transferoperation");
        return meta;
    }
}
