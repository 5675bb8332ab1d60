/*
 * Navigation bar control for the workflow task and message centre that pushes its tree data to the
 * client and dispatches item clicks to registered listeners. Data reaches the client only as
 * queued client actions: setData and refreshNavData send SHOW_WFNAVIGATION with the items, and
 * refreshData sends the refresh action. Clicks from the client enter through itemClick, which
 * raises a cancellable before-event and then the click event, each to every listener in
 * registration order.
 */
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ControlTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.engine.task.center.util.Navigationutils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@DataEntityTypeAttribute(name = "kd.bos.workflow.component.WFNavigationBar")
public class WFNavigationBar extends Control {

    public static final String ACTION_REFRESH = "refreshWfNavigation";

    /**
     * Registers this class with ControlTypes each time an instance is built.
     */
    public WFNavigationBar() {
        ControlTypes.register(this.getClass());
    }

    /**
     * Holds the map last passed to setData; refreshNavData does not update it.
     */
    private Map<String, List> data;
    /**
     * Only reachable through its getter and setter; itemClick takes its own operationKey parameter
     * and does not read this field.
     */
    private String operationKey;
    public String getOperationKey() {
		return operationKey;
	}
	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

    protected List<ItemClickListener> barItemClickListeners = new ArrayList<ItemClickListener>();
    public void addCustomListListener(ItemClickListener listener) {
        barItemClickListeners.add(listener);
    }

    public Map<String, List> getData() {
        return this.data;
    }

    /**
     * Keeps the map and queues SHOW_WFNAVIGATION with the items, the selected tab, the item to
     * expand and this control's key, so the client can match the action to this bar.
     */
    public void setData(Map<String, List> data, String selectedTab, String expandItem) {
        this.data = data;
        Map<String, Object> param = new HashMap<>();
        param.put("wfNavigationItems", data);
        param.put("selectedTab", selectedTab);
        param.put("expandItem", expandItem);
        param.put("key", getKey());
        getView().getService(IClientViewProxy.class).addAction("SHOW_WFNAVIGATION", param);
    }

    public void itemClick(LinkedHashMap<?, ?> id) {
        itemClick(id, null);
    }
    /**
     * Queues the same action name as ACTION_REFRESH on the view passed in, not on this control's
     * own view.
     */
    public void refreshData(IFormView view) {
        Map<String, Object> param = new HashMap<>();
        param.put("key", getKey());
        view.getService(IClientViewProxy.class).addAction("refreshWfNavigation", param);
    }

    public void refreshNavData() {
        String uid = RequestContext.get().getUserId();
        // Throws NumberFormatException if the context user id is not numeric.
        long userId = Long.parseLong(uid);

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        Map<String, Object> param = new HashMap<>();
        Map<String, List<?>> data = new HashMap<>();

        // 消息中心查数据
        if (getView().getEntityId().equals("wf_msg_center")) {
            HashMap<String, List<TaskCenterNavigationEntity>> taskData = wfService.getTaskService().getMCNavigationData(userId);
            // 全部
            List<NavigationTreeNode> taskNodes = Navigationutils.getNavigationNodes(taskData.get("task"));
            // 合并 转交
            List<NavigationTreeNode> transfer = Navigationutils.getNavigationNodes(taskData.get("transfer"));
            // Appending keeps the order task, transfer, delegate, then custom folders under the
            // single task entry.
            taskNodes.addAll(transfer);
            // 合并 被委托
            List<NavigationTreeNode> delegate = Navigationutils.getNavigationNodes(taskData.get("delegate"));
            taskNodes.addAll(delegate);
            // 合并 文件夹
            List<NavigationTreeNode> customs = Navigationutils.getNavigationNodes(taskData.get("custom"));
            taskNodes.addAll(customs);
            data.put("task", taskNodes);

            // 消息数据
            List<NavigationTreeNode> msgNodes = Navigationutils.getNavigationNodes(taskData.get("message"));
            data.put("message", msgNodes);
        }
        param.put("wfNavigationItems", data);
        // The key is fixed here rather than taken from getKey(), so the client targets the control
        // with that key.
        param.put("key", "wfnavigationbarap");
        getView().getService(IClientViewProxy.class).addAction("SHOW_WFNAVIGATION", param);
    }

    public void itemClick(LinkedHashMap<?, ?> id, String operationKey) {
        // Only folder deletion is logged, and the log happens before listeners run, even if a
        // listener later cancels.
        if ("deleteCustomFolder".equals(operationKey)) {
            WfUtils.addLog("customFolder", "delete",
                    String.format(ResManager.loadKDString("删除文件夹，名称为：%s", "WFNavigationBar_1", "bos-wf-formplugin", new Object[0]),
                            new Object[] {id.get("name")}));
        }
        // The item map is serialised to JSON and carried as the item key.
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, SerializationUtils.toJsonString(id), operationKey);

        fireBeforeItemClick(evt);
        if (!evt.isCancel()) {
            // The key is read back from the before-event, so the click event carries whatever item
            // key that event holds after the listeners have run.
            ItemClickEvent itemClickEvt = new ItemClickEvent(this, evt.getItemKey(), operationKey);
            fireItemClick(itemClickEvt);
        }
    }

    /**
     * Any listener may cancel; later listeners are still called, and the check comes only after
     * all of them.
     */
    private void fireBeforeItemClick(BeforeItemClickEvent e) {
        for (ItemClickListener l : this.barItemClickListeners)
            l.beforeItemClick(e);
    }

    private void fireItemClick(ItemClickEvent e) {
        for (ItemClickListener l : this.barItemClickListeners)
            l.itemClick(e);
    }

}
