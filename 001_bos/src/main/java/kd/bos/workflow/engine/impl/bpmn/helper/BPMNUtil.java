/*
 * Static helpers used while a process runs. Three of them pass the execution and the current
 * command context to ConcurrentDataUpdateUtil, which rewrites the stored handler and node text.
 * getAddSignNodeName reads the instance's dynamic resources, parses each language's model JSON and
 * picks the added node's name per language. All of them read the command context from Context, so
 * they only work inside a running command.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.util.concurrent.ConcurrentDataUpdateUtil;

/**
 * Helpers of the running process: the text of the nodes and people a process is at, and the
 * names of nodes added while it runs.
 */
public class BPMNUtil {

    private BPMNUtil() {
    }

    /**
     * Writes again, when the command closes, the present handlers of the process of the execution
     * (its historic tasks and instance); params carry the details of the handling, such as a
     * withdraw.
     */
    public static void updateHitaskInstPresentAssignee(ExecutionEntity execution, Map<String, Object> params) {
        ConcurrentDataUpdateUtil.updatePresentAssignee(execution, Context.getCommandContext(), params);
    }

    /** The nodes the process of the bill execution stands at changed: their text is written again. */
    public static void updateActivityName(ExecutionEntity execution) {
        // Makes the same call as updateExecutionActivityName below.
        ConcurrentDataUpdateUtil.updateActivityName(execution, Context.getCommandContext());
    }

    /** The execution moved (for example after a compensation): the process's node text is written again. */
    public static void updateExecutionActivityName(ExecutionEntity execution) {
        ConcurrentDataUpdateUtil.updateActivityName(execution, Context.getCommandContext());
    }

    /**
     * The name of a node added by an add-sign in every language: the added nodes are kept per
     * language in the dynamic resources of the process instance. Without one, the node's own name.
     */
    public static ILocaleString getAddSignNodeName(ExecutionEntity execution, FlowElement flowElement) {
        // Filled per language as matches are found; when several resources hold the node, a later
        // one overwrites an earlier one's name for the same language.
        ILocaleString name = new LocaleString();
        List<DynamicResourceEntity> resources = Context.getCommandContext().getDynamicResourceEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("processinstanceid", "=", execution.getProcessInstanceId())});
        // A null list is treated like no resources, so the result falls back to the node's own
        // name.
        if (resources != null) {
            for (DynamicResourceEntity resource : resources) {
                ILocaleString content = resource.getContent();
                if (content == null) {
                    continue;
                }
                // Only languages WfUtils reports as supported are read; other keys in the content
                // are ignored.
                for (Lang lang : WfUtils.getSupportLangs()) {
                    String json = content.get(lang.name());
                    if (WfUtils.isEmpty(json)) {
                        continue;
                    }
                    // Each language's JSON is parsed into a whole model just to look the node up
                    // by its id.
                    BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(json);
                    FlowElement added = dynBpmnModel.getFlowElement(flowElement.getId());
                    if (added != null) {
                        name.put(lang.name(), added.getName());
                    }
                }
            }
        }
        // Empty means no resource held the node in any language, so the single name of the given
        // element is used instead.
        if (name.isEmpty()) {
            name = new LocaleString(flowElement.getName());
        }
        return name;
    }
}
