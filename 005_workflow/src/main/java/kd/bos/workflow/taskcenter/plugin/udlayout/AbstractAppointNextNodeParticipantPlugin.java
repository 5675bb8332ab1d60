/*
 * Lets a handler on the PC approval page choose who will handle the following nodes before
 * approving. isShowAppointNextNodePage tests the current user task and the chosen decision.
 * showChoosePage reads the process and task keys from the page cache and turns the node's
 * allow-next-person setting into the list's scene and way parameters. It then opens the handler
 * list, whose answer returns to the subclass's getPlugin() under RETURNPERSONCALLBACK. The cache
 * entry "participantvariable" is read twice: once to preselect the list, and again on submit to
 * build the "dynParticipant" variable.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;

/**
 * Base of the approval page parts that let the handler appoint the participants of the next
 * nodes: it tells whether the current node and decision allow it and opens the participant list
 * (wf_tasknodehandlerlistf7), whose answer comes back as "returnPersonCallBack" to getPlugin().
 * The participants appointed ("participantvariable", node id to user ids) are submitted as the
 * dynamic participants of those nodes.
 */
public abstract class AbstractAppointNextNodeParticipantPlugin extends ApprovalPageTpl {

    private static final long serialVersionUID = 1L;

    /**
     * Action id on the close callback; the chosen people arrive at the plugin from getPlugin()
     * tagged with this id.
     */
    protected static final String RETURNPERSONCALLBACK = "returnPersonCallBack";

    /** Whether appointing is allowed for the node and decision last looked at. */
    protected boolean allowSwitch = false;

    /** The plugin that receives the close callback of the participant list. */
    protected abstract IFormPlugin getPlugin();

    /**
     * Participants can be appointed when the node is a user task whose allow-next-person setting
     * applies, and the decision approves.
     */
    protected boolean isShowAppointNextNodePage(FlowElement flowElement, DecisionOption decisionOption) {
        // A node that is not a user task, a missing decision, or a decision whose audit type is
        // not "approve" all stop here with false, so the setting is only read from user tasks.
        if (!(flowElement instanceof UserTask) || decisionOption == null
                || !"approve".equals(decisionOption.getAuditType())) {
            return false;
        }
        // The model, its match flag and its inner setting must all be present; showChoosePage
        // relies on this to cast and read the setting without its own null checks.
        AllowNextPersonSettingModel settingModel = ((UserTask) flowElement).getAllowNextPersonSettingModel();
        return settingModel != null && settingModel.isAllowNextPersonWhenMatch()
                && settingModel.getAllowNextPersonSetting() != null;
    }

    /**
     * Opens the participant list for the next nodes of the current node, scoped the way the
     * node's allow-next-person setting says.
     */
    protected void showChoosePage(DecisionOption decisionOption) {
        // The two ids and the task key come from the page cache, so the page must have stored them
        // first; all three are passed on to the list unchanged.
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
        String taskDefinitionKey = getPageCache().get("taskDefinitionKey");
        FlowElement flowElement = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        // The method checks on its own, so it quietly does nothing for a node or decision that
        // does not allow appointing.
        if (!isShowAppointNextNodePage(flowElement, decisionOption)) {
            return;
        }
        // Neither the cast nor the getters can fail here, because the check above proved a user
        // task with a non-null model and setting.
        AllowNextPersonSetting setting = ((UserTask) flowElement).getAllowNextPersonSettingModel()
                .getAllowNextPersonSetting();
        String personScence = setting.getAllowNextPersonScene();
        String nodeAssignValue = setting.getSceneNextNodeAssignValue();
        // The setting's scenes have other names in the list form: all -> afterNode,
        // assign -> afterAssignNode, only -> nextNode.
        if ("all".equals(personScence)) {
            personScence = "afterNode";
        } else if ("assign".equals(personScence)) {
            personScence = "afterAssignNode";
            // The "assign" scene needs its target nodes; with a blank value the handler gets a tip
            // and no list opens. Scenes other than the three named reach the list unchanged.
            if (StringUtils.isBlank(nodeAssignValue)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "节点控制中的指定下一步参与人没有配置后续指定节点，请先配置后续指定节点！", "ApprovalFollowNodePlugin_0",
                        "bos-wf-formplugin", new Object[0]));
                return;
            }
        } else if ("only".equals(personScence)) {
            personScence = "nextNode";
        }
        // Only the way "empty" is renamed, to "emptyallow"; any other way, null included, is
        // passed as it is.
        String personWay = setting.getAllowNextPersonWayAssign();
        if ("empty".equals(personWay)) {
            personWay = "emptyallow";
        }
        // The parameter is built for bos_user, but setFormId below shows the
        // wf_tasknodehandlerlistf7 form instead. The custom params carry what that form reads to
        // find the next nodes.
        ListShowParameter para = ShowFormHelper.createShowListForm("bos_user", false);
        para.setCustomParam("processDefinitionId", processDefinitionId);
        para.setCustomParam("processInstanceId", processInstanceId);
        para.setCustomParam("taskDefinitionKey", taskDefinitionKey);
        para.setCustomParam("personScence", personScence);
        para.setCustomParam("personWay", personWay);
        para.setCustomParam("nodeAssignValue", nodeAssignValue);
        para.setCustomParam("formKey", getPageCache().get("formKey"));
        para.setCustomParam("businessKey", getPageCache().get("businesskey"));
        // Called after the other params, so a subclass overriding setParticipantVariable can add
        // entries to the same parameter or replace them.
        setParticipantVariable(para);
        para.setMultiSelect(true);
        para.setFormId("wf_tasknodehandlerlistf7");
        // The result goes to getPlugin(), which need not be this instance.
        para.setCloseCallBack(new CloseCallBack(getPlugin(), RETURNPERSONCALLBACK));
        getView().showForm(para);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
        // Does nothing unless someone was appointed and the submit carries a variables map to
        // write into.
        String participantVariable = getPageCache().get("participantvariable");
        if (StringUtils.isBlank(participantVariable) || e.getVariables() == null) {
            return;
        }
        // The cache holds a JSON map of node id to user ids; the unchecked cast assumes each value
        // is a list of strings, which String.join below needs.
        Map<String, List<String>> appointed = SerializationUtils.fromJsonString(participantVariable, Map.class);
        List<Map<String, String>> dynParticipant = new ArrayList<>(appointed.size());
        // Each entry becomes one object; for example {"n1":["11","12"]} turns into
        // [{"nodeId":"n1","userIds":"11,12"}].
        for (Map.Entry<String, List<String>> entry : appointed.entrySet()) {
            Map<String, String> node = new HashMap<>(2);
            node.put("nodeId", entry.getKey());
            node.put("userIds", String.join(",", entry.getValue()));
            dynParticipant.add(node);
        }
        // Stored as a JSON string under "dynParticipant", replacing any value already under that
        // key.
        e.getVariables().put("dynParticipant", SerializationUtils.toJsonString(dynParticipant));
    }

    /** Hands the participants appointed so far to the list, so it opens with them selected. */
    protected void setParticipantVariable(ListShowParameter para) {
        para.setCustomParam("participantvariable", getPageCache().get("participantvariable"));
    }

    @Override
    public String getApprovalPageId() {
        // The approval page's own id, as opposed to the bill page id held in the page cache.
        return getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // Null when the page cache holds no "billPageId" entry.
        return getPageCache().get("billPageId");
    }

    /** The appointing parts sit in the PC approval layouts. */
    @Override
    public boolean isPCShow() {
        return true;
    }
}
