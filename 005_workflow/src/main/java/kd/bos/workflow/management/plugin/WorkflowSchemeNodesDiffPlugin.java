/*
 * Shows which nodes and sequence flows one workflow scheme adds or removes relative to another,
 * using a ProcessDiffResult passed as a JSON string in the custom parameter "result". When the
 * form's data is created the result is deserialized, and each non-empty list fills its own entry
 * table, which is made visible only then. Each row is a message built from a localized template:
 * flows show just their number, and nodes show their name followed by their number in brackets.
 */
package kd.bos.workflow.management.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.scheme.model.NodeInfo;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

/**
 * 展示方案新增、删除的节点与连线
 */
public class WorkflowSchemeNodesDiffPlugin extends AbstractWorkflowPlugin {

    private Log log = LogFactory.getLog(getClass());

    private static final String ENTRY_ADDED = "addedentry";
    private static final String ENTRY_REMOVED = "removedentry";
    
    private static final String LABEL_ADDEDNODE = "addednode";
    private static final String LABEL_REMOVEDNODE = "removednode";
    
    /**
     * The four message templates are resolved once per plugin instance when it is constructed;
     * node templates take name then number, flow templates take only the number.
     */
    private final String TPL_ADD_NODE = ResManager.loadKDString("新增节点 %1$s[%2$s]", "WorkflowSchemeNodesDiffPlugin_1", "bos-wf-formplugin", new Object[0]);
    private final String TPL_ADD_SEQUENCEFLOW = ResManager.loadKDString("新增连线 %s", "WorkflowSchemeNodesDiffPlugin_2", "bos-wf-formplugin", new Object[0]);
    
    private final String TPL_REMOVE_NODE = ResManager.loadKDString("删除节点 %1$s[%2$s]", "WorkflowSchemeNodesDiffPlugin_3", "bos-wf-formplugin", new Object[0]);
    private final String TPL_REMOVE_SEQUENCEFLOW = ResManager.loadKDString("删除连线 %s", "WorkflowSchemeNodesDiffPlugin_4", "bos-wf-formplugin", new Object[0]);
    
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String ret = (String) parameter.getCustomParam("result");
        // Without the "result" parameter only an error is logged; both entry tables keep their
        // default visibility and no rows are created.
        if(WfUtils.isNotEmpty(ret)) {
            IDataModel model = this.getModel();
            
            ProcessDiffResult result = (ProcessDiffResult) SerializationUtils.fromJsonString(ret, ProcessDiffResult.class); 
            int index = 0;
            // The entry table is shown only when there is at least one added item, and exactly
            // that many rows are created before filling them by index.
            if(result.getAddedNodes().size() > 0) {
                this.getView().setVisible(Boolean.TRUE, new String[] {ENTRY_ADDED});
                log.info("创建新增节点tips...");
                model.batchCreateNewEntryRow(ENTRY_ADDED, result.getAddedNodes().size());
                for(NodeInfo info : result.getAddedNodes()) {
                    if(info.isEdge()) {
                        // An edge is a sequence flow, so a row reads like "新增连线 F1", while a node
                        // with name A and number N1 reads "新增节点 A[N1]".
                        model.setValue(LABEL_ADDEDNODE, String.format(TPL_ADD_SEQUENCEFLOW, info.getNumber()), index);    
                    } else {
                        model.setValue(LABEL_ADDEDNODE, String.format(TPL_ADD_NODE, info.getName(), info.getNumber()), index);    
                    }
                    index++;
                }
            }
            
            if(result.getRemovedNodes().size() > 0) {
                this.getView().setVisible(Boolean.TRUE, new String[] {ENTRY_REMOVED});
                // The row index restarts at zero because the removed items go into a separate
                // entry table with its own rows.
                index = 0;
                log.info("创建删除节点tips...");
                model.batchCreateNewEntryRow(ENTRY_REMOVED, result.getRemovedNodes().size());
                for(NodeInfo info : result.getRemovedNodes()) {
                    if(info.isEdge()) {
                        model.setValue(LABEL_REMOVEDNODE, String.format(TPL_REMOVE_SEQUENCEFLOW, info.getNumber()), index);    
                    } else {
                        model.setValue(LABEL_REMOVEDNODE, String.format(TPL_REMOVE_NODE, info.getName(), info.getNumber()), index);    
                    }
                    index++;
                }
            }
        } else {
            log.error("显示差异tips需要的参数为空！");
        }
    }

}
