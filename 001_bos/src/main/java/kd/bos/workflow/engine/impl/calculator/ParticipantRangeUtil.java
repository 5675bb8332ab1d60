package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The range of persons a user task allows: its node in the process model, the persons its
 * participant settings give for a bill, and the person picker limited to them.
 */
public class ParticipantRangeUtil {

    private static final String BOS_USER = "bos_user";
    private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";

    /**
     * The user task of the node in the model of the process instance (or, without one, of the
     * process definition); null when the node is not a user task.
     */
    public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String nodeId,
            VariableScope variableScope) {
        return execute(commandContext -> {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
            if (bpmnModel == null) {
                return null;
            }
            FlowElement element = bpmnModel.getMainProcess().getFlowElement(nodeId);
            return element instanceof UserTask ? (UserTask) element : null;
        });
    }

    /**
     * The ids of the persons the participant settings of the user task give for the bill.
     */
    public static List<Object> getTaskDefinitionKeyPersons(UserTask userTask, String businessKey,
            VariableScope variableScope) {
        List<Object> persons = new ArrayList<>();
        if (userTask == null || userTask.getParticipant() == null || userTask.getParticipant().getParticipant() == null) {
            return persons;
        }
        List<Long> userIds = execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .getParticipantCalculator().getUserIds(businessKey, variableScope, userTask.getParticipant().getParticipant()));
        if (userIds != null) {
            persons.addAll(userIds);
        }
        return persons;
    }

    /**
     * The person picker for the node: a user list limited to the persons the node allows, with
     * the given persons selected; null when the node is not a user task.
     */
    public static ListShowParameter getListShowParameter(Long processDefinitionId, String nodeId, String businessKey,
            CloseCallBack closeCallBack, Boolean multiSelect, String nodeName, List<Object> selectedPersons,
            VariableScope variableScope, Long processInstanceId) {
        UserTask userTask = getFlowElement(processDefinitionId, processInstanceId, nodeId, variableScope);
        if (userTask == null) {
            return null;
        }
        List<Object> persons = getTaskDefinitionKeyPersons(userTask, businessKey, variableScope);
        boolean multi = multiSelect == null || multiSelect.booleanValue();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, multi);
        String name = nodeName != null ? nodeName : (userTask.getName() == null ? nodeId : userTask.getName());
        parameter.setCaption(String.format(
                ResManager.loadKDString("指定[%s]参与人", "WorkflowServiceImpl_55", "bos-wf-engine", new Object[0]), name));
        parameter.setShowTitle(false);
        parameter.setMultiSelect(multi);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", persons));
        parameter.setListFilterParameter(filter);
        if (selectedPersons != null && !selectedPersons.isEmpty()) {
            parameter.setSelectedRows(selectedPersons.toArray());
        }
        parameter.setCustomParam("processdefinitionid", processDefinitionId);
        parameter.setCustomParam("processinstanceid", processInstanceId);
        parameter.setCustomParam("taskdefinitionkey", nodeId);
        parameter.setCustomParam("formid", businessKey);
        parameter.setFormId(WF_TASKNODEHANDLERLISTF7);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * The mobile form of a person picker: the same form, caption and parameters (the allowed and
     * selected persons among them), answering to the given callback.
     */
    public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter listParameter,
            CloseCallBack closeCallBack) {
        if (listParameter == null) {
            return null;
        }
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(listParameter.getFormId());
        parameter.setCaption(listParameter.getCaption());
        parameter.setShowTitle(listParameter.isShowTitle());
        parameter.setCustomParams(listParameter.getCustomParams());
        ListFilterParameter filter = listParameter.getListFilterParameter();
        if (filter != null && filter.getFilter() != null) {
            parameter.setCustomParam("allowpersons", filter.getFilter().getValue());
        }
        if (listParameter.getSelectedRows() != null) {
            parameter.setCustomParam("selectedpersons", listParameter.getSelectedRows());
        }
        parameter.setCustomParam("multiselect", listParameter.isMultiSelect());
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    private static <T> T execute(Command<T> command) {
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getCommandExecutor().execute(command);
    }
}
