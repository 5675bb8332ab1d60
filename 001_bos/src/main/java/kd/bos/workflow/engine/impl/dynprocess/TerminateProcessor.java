/*
 * Adds a termination end event and a sequence flow from the current node to it. Each element goes
 * into the cloned main model, the dynamic Process and every language model. createDynProcess first
 * gives each language model its own copy of the dynamic Process. It then names the end event per
 * language and the flow from either the dynName variable or the dynamic type. Every language model
 * receives clones named in its own language, while the originals go to the main and dynamic
 * processes.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 动态类型为终止事件，流程线名称按类型区分：billAbort-整单强制撤回、forceAbort/
 * billExcepAbort-管理员终止、abortByParentProcessJump、abortByParentProcessAbort、
 * abortByParentProcessWithdraw-父流程相关文本、auditAbort-审批终止、meetBillClose-业务完结
 */
public class TerminateProcessor extends DynProcessAbstractProcessor {

    /**
     * 在流程主运行图末端添加终止事件与一条流程线
     * @param execution
     * @param flowNodeId 当前节点Id
     * @param newBpmnModel 主流程主运行图
     * @param dynBpmnModel 动态运行图
     * @param dynProcess 动态图process
     * @param mulBpmnModel 多语言BpmnModel
     * @param params
     */
    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel, BpmnModel dynBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess,
                                         Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {

        //mulbpmnModel新增Process、dynProcess
        initMulBpmnModel(dynProcess, mulBpmnModel);
        //向主运行图末端插入结束事件
        EndEvent endEvent = DynProcessProcessorUtil.createEndEvent(newBpmnModel);
        // The type read from the execution picks the end event name: "结束" for meetBillClose, "终止"
        // otherwise.
        String type = DynamicFlowUtil.getDynamicType(execution);
        handleEndEventMulBpmnModel(endEvent, dynProcess, newBpmnModel, mulBpmnModel, type);

        //插入连接线
        ILocaleString flowName = getSequenceFlowName(execution);
        // The flow uses the inherited localeLang text as its name, and both the main model and
        // dynProcess are passed to the helper that creates it.
        SequenceFlow flow = DynProcessProcessorUtil.createSequenceFlow(flowNodeId, endEvent.getId(), flowName.get(localeLang), newBpmnModel, dynProcess);
        // Runs after the flow is created, so every clone copies the flow's ids and references and
        // only changes the name.
        handleSequenceFlowMulBpmnModel(flow, flowName, mulBpmnModel);

        return flow;
    }

    /**
     * 流程线添加到多语言BpmnModel中
     * @param flow 流程线
     * @param flowName 流程名
     * @param mulBpmnModel 多语言bpmnModel
     */
    private void handleSequenceFlowMulBpmnModel(SequenceFlow flow, ILocaleString flowName, Map<String, BpmnModel> mulBpmnModel) {
        // Each language model gets its own clone. The names can then differ per language without
        // renaming the shared flow. The language models start empty, so this relies on
        // initMulBpmnModel having added a Process first.
        for (Map.Entry<String,BpmnModel> entry: mulBpmnModel.entrySet()){
            SequenceFlow cloneSequence = flow.clone();
            cloneSequence.setName(flowName.get(entry.getKey()));
            mulBpmnModel.get(entry.getKey()).getMainProcess().addFlowElement(cloneSequence);
        }
    }

    /**
     * 获取线名字
     * @param execution 流程
     * @return 多语言流程线名
     */
    private ILocaleString getSequenceFlowName(ExecutionEntity execution) {
        // Stays empty when the JSON map is empty or when the type matches no case in the switch
        // below.
        ILocaleString flowSequenceName = new LocaleString();
        Object dynTypeName = DynamicFlowUtil.getDynamicVariableValue(execution, "dynName");
        // The default "终止" text is not JSON, so it only avoids a null here. The name then comes
        // from the type switch, and the same applies to any plain-string dynName.
        if (dynTypeName == null) {
            dynTypeName = ResManager.loadKDString("终止", "TerminateProcessor_0", "bos-wf-engine");
        }
        //dynTypeName可能为map格式的json，也可能是普通字符串，需要分别处理
        if (dynTypeName.toString().startsWith("{") && dynTypeName.toString().endsWith("}")) {
            //符合map格式
            Map<String, String> mapType = SerializationUtils.fromJsonString(dynTypeName.toString(), Map.class);
            // An empty or unparsable map yields an unnamed flow.
            if (null == mapType || mapType.isEmpty()) {
                return flowSequenceName;
            }
            //从中取自己需要的语言
            flowSequenceName = WfUtils.getMultiLangValue(mapType.get(Locale.SIMPLIFIED_CHINESE.toString()), mapType.get(Locale.TRADITIONAL_CHINESE.toString()),
                    mapType.get(Locale.US.toString()));
        } else {
            String type = DynamicFlowUtil.getDynamicType(execution);
            switch (type) {
                case "billAbort":
                    flowSequenceName = WfUtils.getPromptWordLocaleString("整单强制撤回", "TerminateProcessor_1", "bos-wf-engine");
                    break;
                case "forceAbort":
                case "billExcepAbort":
                    flowSequenceName = WfUtils.getPromptWordLocaleString("管理员终止", "TerminateProcessor_2","bos-wf-engine");
                    break;
                case "abortByParentProcessJump":
                    flowSequenceName = WFMultiLangConstants.getParentProcessJumpText();
                    break;
                case "abortByParentProcessAbort":
                    flowSequenceName = WFMultiLangConstants.getParentProcessAbortText();
                    break;
                case "abortByParentProcessWithdraw":
                    flowSequenceName = WFMultiLangConstants.getParentProcessWithdrawText();
                    break;
                case "auditAbort":
                    flowSequenceName = WfUtils.getPromptWordLocaleString("审批终止","TerminateProcessor_3", "bos-wf-engine");
                    break;
                case "meetBillClose":
                    flowSequenceName = WfUtils.getPromptWordLocaleString("业务完结","TerminateProcessor_4", "bos-wf-engine");
                    break;
                // Any other type leaves the flow name empty.
                default:
                    break;
            }
        }
        return flowSequenceName;
    }

    /**
     *
     * @param endEvent 流程结束事件
     * @param dynProcess 动态流程
     * @param bpmnModel 主流程图
     * @param mulBpmnModel 多语言bpmnModel
     * @param type 动态流程类型
     *  根据动态流程类型设置endEvent名字，然后把endEvent添加到动态流程图、主流程图、多语言流程图中
     */
    private void handleEndEventMulBpmnModel(EndEvent endEvent, kd.bos.workflow.bpmn.model.Process dynProcess, BpmnModel bpmnModel, Map<String, BpmnModel> mulBpmnModel, String type) {
        // Only meetBillClose, matched here without regard to case, gets the "结束" name.
        ILocaleString endEventName = "meetBillClose".equalsIgnoreCase(type) ?
                WfUtils.getPromptWordLocaleString("结束", "TerminateProcessor_5","bos-wf-engine") :
                WfUtils.getPromptWordLocaleString("终止", "TerminateProcessor_0","bos-wf-engine");
        // Each language model gets a separate clone named in its own language. The main process of
        // each language model is the one added by initMulBpmnModel.
        for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            String lang = entry.getKey();
            EndEvent cloneEndEvent = endEvent.clone();
            cloneEndEvent.setName(endEventName.get(lang));
            mulBpmnModel.get(lang).getMainProcess().addFlowElement(cloneEndEvent);
        }
        // The original event is named in localeLang, and that one object is added to both the main
        // model and the dynamic Process.
        endEvent.setName(endEventName.get(localeLang));
        bpmnModel.getMainProcess().addFlowElement(endEvent);
        dynProcess.addFlowElement(endEvent);
    }

    /**
     * 多语言BpmnModel添加动态流程Process
     * @param dynProcess 动态流程
     * @param mulBpmnModel 多语言运行图
     */
    private void initMulBpmnModel(kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, BpmnModel> mulBpmnModel) {
        // Each language model gets its own clone of the dynamic Process, so the elements added to
        // it later stay separate per language.
        for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            mulBpmnModel.get(entry.getKey()).addProcess(dynProcess.clone());
        }
    }
}
