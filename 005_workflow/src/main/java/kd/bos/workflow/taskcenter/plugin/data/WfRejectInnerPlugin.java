/*
 * Dialog that lists the internal nodes a task can be rejected to and rejects it to the selected
 * ones. When the data is created, the task is loaded by the taskId parameter, and its process
 * instance and definition key are used to fetch candidate nodes, one grid row each. OK gathers the
 * node ids of the selected rows plus the decision option, audit message, user and skip flag, calls
 * rejectToInnerNode and then closes. Cancel only closes.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 选择内部节点并驳回
 */
public class WfRejectInnerPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private String entryentity = "entryentity";

    @Override
    public void initialize() {
        Button btnok = (Button) this.getView().getControl("btnok");
        btnok.addClickListener(this);

        Button btncancel = (Button) this.getView().getControl("btncancel");
        btncancel.addClickListener(this);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entryentity);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Keys are compared ignoring case; clicks from any other control do nothing.
        if (key.equalsIgnoreCase("btnok")) {
            returnDataToParent();
        } else if (key.equalsIgnoreCase("btncancel")) {
            // 返回
            this.getView().close();
        }
    }

    /**
     * Both service getters look up WorkflowService on every call instead of keeping it.
     */
    public RepositoryService getRepositoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService();
    }

    public TaskService getTaskService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService();
    }

    @Override
    public void afterCreateNewData(EventObject eo) {
        // taskId must be passed as a Long; it loads the wf_task entity whose process instance and
        // definition key drive the node query.
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        TaskEntity task = (TaskEntity)getRepositoryService().findEntityById(taskId, "wf_task");
        List<Map<String, Object>> preNodes = getTaskService().getRejectInnerNodes(task.getProcessInstanceId(),
            task.getTaskDefinitionKey());
        // With no candidates the grid stays empty, and OK would then pass an empty node list.
        if (preNodes == null || preNodes.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        model.batchCreateNewEntryRow(entryentity, preNodes.size());
        int i = 0;
        for (Map<String, Object> map : preNodes) {
            setModelValue(model, i, map);
            i++;
        }
    }

    /**
     * Maps the node's id, name and documentation to row i; it is protected so a subclass can fill
     * further columns.
     */
    protected void setModelValue(IDataModel model, int i, Map<String, Object> map) {
        model.setValue("nodeid", map.get("id"), i);
        model.setValue("nodename", map.get("name"), i);
        model.setValue("nodedec", map.get("documentation"), i);
    }

    // 驳回到选中的内部节点并关闭页面
    private void returnDataToParent() {
        // 取出选中的内部节点
        AbstractGrid grid = (AbstractGrid)this.getControl(entryentity);
        // Selected indexes address model rows directly, so selecting rows 0 and 2 yields those two
        // rows' nodeid values in selection order.
        int[] rowIndexs = grid.getEntryState().getSelectedRows();
        List<String> innerNodeIds = new ArrayList<>(rowIndexs.length);
        for (int i = 0; i < rowIndexs.length; i++) {
            innerNodeIds.add((String)this.getModel().getValue("nodeid", rowIndexs[i]));
        }
        // 调用驳回内部主流程业务
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        String decOptionNumber = (String)this.getModel().getValue("decoptionnumber");
        String auditMessage = (String)this.getModel().getValue("auditmessage");
        DynamicObject user = (DynamicObject)this.getModel().getValue("user");
        // Header values come from the dialog's fields; skip is unboxed, so that field must hold a
        // value.
        boolean skip = (boolean)this.getModel().getValue("skip");
        // A missing user is passed as null, otherwise its primary key; the last argument is always
        // null here.
        getTaskService().rejectToInnerNode(taskId, user == null ? null : (Long)user.getPkValue(), decOptionNumber,
            auditMessage, innerNodeIds, skip, null);
        // The dialog closes only after rejectToInnerNode returns, so an exception from it leaves
        // the dialog open.
        this.getView().close();
    }
}
