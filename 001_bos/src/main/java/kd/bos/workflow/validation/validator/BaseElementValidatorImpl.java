/*
 * Shared base for validators of single flow elements. Subclasses implement validate, which adds
 * ValidationError entries to a caller's list, and collectValidationDatas, which appends
 * ValidationData items gathered from an element within its process. buildObjectInfo fills a key
 * map with a localized label for the element, chosen by its type string and showing its name or,
 * for lines, its number, and marks infoType as error. validateBaseInfo checks a node's incoming
 * and outgoing lines. It hands that same key map to ValidatorUtil.getValidationError for each
 * error it adds.
 */
package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 功能描述：流程元素校验器实现
 */
public abstract class BaseElementValidatorImpl extends ValidatorImpl {

    /**
     * Created from getClass(), so entries are logged under the concrete subclass name rather than
     * this base class.
     */
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * 功能描述: 构建流程元素对象信息
     *
     */
    public void buildObjectInfo(FlowElement instance, Map<String, Object> keyMap) {
        // Switches on the element's type string, not its class; each case casts to the class it
        // expects, so an element whose type string and class disagree throws ClassCastException.
        // Example: a UserTask named Approve gets objName from the 人工节点(%s) text with %s replaced
        // by Approve.
        switch (instance.getType()) {
            case "StartSignalEvent":
                keyMap.put("objName", ResManager.loadKDString("开始节点",
                        "BaseElementValidatorImpl_0",
                        "bos-wf-engine", new Object[0]));
                break;
            case "SequenceFlow":
                SequenceFlow flow = (SequenceFlow) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("线(%s)", "BaseElementValidatorImpl_16",
                        "bos-wf-engine", new Object[0]), flow.getNumber()));
                break;
            case "UserTask":
                UserTask userTask = (UserTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("人工节点(%s)",
                        "BaseElementValidatorImpl_17",
                        "bos-wf-engine", new Object[0]), userTask.getName()));
                break;
            case "AutoTask":
                AutoTask autoTask = (AutoTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("自动节点(%s)",
                        "BaseElementValidatorImpl_18",
                        "bos-wf-engine", new Object[0]), autoTask.getName()));
                break;
            case "WaitTask":
                WaitTask waitTask = (WaitTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("等待节点(%s)",
                        "BaseElementValidatorImpl_19",
                        "bos-wf-engine", new Object[0]), waitTask.getName()));
                break;
            case "AuditTask":
                AuditTask auditTask = (AuditTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("审批节点(%s)",
                        "BaseElementValidatorImpl_20",
                        "bos-wf-engine", new Object[0]), auditTask.getName()));
                break;
            // Yunzhijia elements are read as AuditTask, so they must be AuditTask instances; only
            // the label text differs from the audit case.
            case "YunzhijiaTask":
                AuditTask yunzhijiaTask = (AuditTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("会审节点(%s)",
                        "BaseElementValidatorImpl_21",
                        "bos-wf-engine", new Object[0]), yunzhijiaTask.getName()));
                break;
            case "SSCApprove":
                AuditTask sscApprove = (AuditTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("共享节点(%s)",
                        "BaseElementValidatorImpl_22",
                        "bos-wf-engine", new Object[0]), sscApprove.getName()));
                break;
            // Both image-upload type strings fall through to one label and are read as UserTask.
            case "SSCImageUpload":
            case "SSCImageUploadNew":
                UserTask uploadTask = (UserTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("影像节点(%s)",
                        "BaseElementValidatorImpl_23",
                        "bos-wf-engine", new Object[0]), uploadTask.getName()));
                break;
            case "BoundaryErrorEvent":
                BoundaryEvent boundary = (BoundaryEvent) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("边界节点(%s)",
                        "BaseElementValidatorImpl_24",
                        "bos-wf-engine", new Object[0]), boundary.getName()));
                break;
            case "EndNoneEvent":
                keyMap.put("objName", ResManager.loadKDString("结束节点",
                        "BaseElementValidatorImpl_10",
                        "bos-wf-engine", new Object[0]));
                break;
            case "CallActivity":
                CallActivity callActivity = (CallActivity) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString("子流程(%s)",
                        "BaseElementValidatorImpl_25",
                        "bos-wf-engine", new Object[0]), callActivity.getName()));
                break;
            // No cast here: the name comes straight from FlowElement, and %1$s is the positional
            // form that takes the same first argument as %s.
            case "RPATask":
                keyMap.put("objName", String.format(ResManager.loadKDString(
                        "RPA节点(%1$s)", "BaseElementValidatorImpl_16",
                        "bos-wf-engine", new Object[0]), instance.getName()));
                break;
            case "BillTask":
                BillTask billTask = (BillTask) instance;
                keyMap.put("objName", String.format(ResManager.loadKDString(
                        "单据节点(%s)", "BaseElementValidatorImpl_26",
                        "bos-wf-engine", new Object[0]), billTask.getName()));
                break;
            // Unlisted types, such as BoundaryCompensateEvent, get no objName, and any objName
            // already in the map is left as it was.
            default:
                break;
        }
        // Runs after every case, the default included, so infoType is set to error even when no
        // label was added.
        keyMap.put("infoType","error");
    }

    /**
     * 功能描述: 验证节点信息
     */
    public void validateBaseInfo(FlowElement instance, List<ValidationError> errors,
                                 Map<String, Object> keyMap) {
        // The element must be a FlowNode; anything else fails with ClassCastException before any
        // check runs.
        FlowNode node = (FlowNode) instance;
        // The checks are exclusive and ordered: a node with no incoming line reports only that
        // error, even if it also lacks outgoing lines. Lines are compared only when both
        // directions exist.
        if (node.getIncomingFlows().isEmpty()) {
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            String value = ResManager.loadKDString("必须有进入的连线",
                    "BaseElementValidatorImpl_12",
                    "bos-wf-engine", new Object[0]);
            error.setInfo(value);
            errors.add(error);
        } else if (node.getOutgoingFlows().isEmpty()) {
            // 检查进入线的来源是否是补偿边界事件
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            // Only the first incoming line is inspected; if it comes from a
            // BoundaryCompensateEvent, a node without outgoing lines is accepted. Example:
            // incoming lines from such an event then a UserTask give no error, while the reverse
            // order reports the missing outgoing line.
            FlowElement element = node.getIncomingFlows().get(0).getSourceFlowElement();
            boolean b =
                    element instanceof BoundaryEvent
                            && "BoundaryCompensateEvent"
                            .equals(((BoundaryEvent) element).getType());
            if (!b) {
                String values = ResManager.loadKDString("必须有离开的连线",
                        "BaseElementValidatorImpl_13",
                        "bos-wf-engine", new Object[0]);
                error.setInfo(values);
                errors.add(error);
            }
        } else {
            // Each message returned for repeated lines becomes its own error, so two messages
            // yield two errors. A null or empty result falls through to the fork check.
            List<String> sameSeqInfo = ValidatorUtil.getSameSequneceFlowInfo(node);
            if (null != sameSeqInfo && !sameSeqInfo.isEmpty()) {
                for (String s : sameSeqInfo) {
                    ValidationError error = ValidatorUtil.getValidationError(keyMap);
                    error.setInfo(s);
                    errors.add(error);
                }
            } else if (ValidatorUtil.hasIllegalSequenceFlowOrNot(node.getFork(),
                    node.getOutgoingFlows())) {
                // Reached only when no repeated-line message exists; ValidatorUtil judges the
                // outgoing lines against the node's fork setting, and a failure adds one generic
                // error.
                ValidationError error = ValidatorUtil.getValidationError(keyMap);
                String values = ResManager.loadKDString("出口线设置有误",
                        "BaseElementValidatorImpl_14",
                        "bos-wf-engine", new Object[0]);
                error.setInfo(values);
                errors.add(error);
            }
        }
    }

    /**
     * 功能描述: 校验流程元素对象
     *
     * @param instance   流程元素
     */
    public abstract void validate(FlowElement instance, List<ValidationError> errors,
                                  Map<String, Object> objectInfo);



    /**
     * 功能描述: 收集流程元素的校验数据
     *
     * @param instance 流程元素实例
     */
    public abstract void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement instance,
                                                List<ValidationData> dataList, Map<String, Object> objectInfo);
}
