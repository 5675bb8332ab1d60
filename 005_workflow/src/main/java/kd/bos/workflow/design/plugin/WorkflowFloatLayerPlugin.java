/*
 * Builds the floating list shown on one node of a running process: every bill that passed through
 * that node, with its columns rendered from a configured bill-summary template. afterCreateNewData
 * reads procInstId and cellId from the custom parameters and sets the node-name label. It then
 * resolves the summary number from the node's UserTask or CallActivity definition and collects the
 * node's historic activity instances. It renders one row map per distinct bill, drops bills the
 * current user may not view, and fills the entry grid. Clicking a row hands that row's historic
 * activity instance id to the WorkflowViewBPMFlowchartPlugin on the parent view and pushes the
 * parent's update.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.service.WorkflowService;

/**
 * 
 * <pre>
 * 节点上的业务流悬浮动态层列表界面
 * </pre>
 */
public class WorkflowFloatLayerPlugin extends AbstractWorkflowPlugin implements RowClickEventListener {

    /**
     * Hidden grid column that entryRowClick reads back to tell the parent view which activity
     * instance to show.
     */
    private static final String HISTORICACTIVITYINSTANCEID = "hiactinstid";// 历史活动实例id
    /**
     * Config field i of the summary is rendered into the map key and grid column "value" + i, so
     * column order follows the config entry order.
     */
    private static final String VALUE = "value";// 分录的列标识前缀
    private static final String ENTRYENTITY = "entryentity";// 分录标识
    private static final String BUSINESSKEY = "businesskey";// 单据id
    private static final String ENTITYNUMBER = "entitynumber";// 单据实体
    private static final String NUMBER = "number";// 单据摘要编码

    @Override
    public void registerListener(EventObject e) {
        // Without this registration entryRowClick is never called.
        EntryGrid entryEntity = this.getControl("entryentity");
        entryEntity.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // With no process instance there is nothing to load, so two empty placeholder rows are
        // created and no label or panel is changed.
        if (WfUtils.isEmpty((String)params.get("procInstId"))) {
            this.getModel().batchCreateNewEntryRow("entryentity", 2);
        } else {
            // procInstId arrives as a string; a non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            Long procInstId = Long.valueOf((String)params.get("procInstId"));
            String cellId = (String)params.get("cellId");
            this.updateNodeNameByPocInstIdAndCellId(procInstId, cellId);
            this.updateEntryGridByPocInstId(procInstId, cellId);
        }
    }

    private void updateEntryGridByPocInstId(Long procInstId, String cellId) {
        // The definition id is passed as null, so the model is found from the process instance
        // alone; cellId is the element id inside that model.
        BpmnModel bpmnModel = this.getRepositoryService().getBpmnModel((Long)null, procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(cellId);
        String floatLayerBillSummary = this.getFloatLayerBillSummary(flowElement);
        // Elements other than UserTask and CallActivity yield null here, so they take the same
        // "not configured" path as an empty setting.
        if (WfUtils.isEmpty(floatLayerBillSummary)) {
            this.showBlankPage();
            getView().showTipNotification(ResManager.loadKDString("节点上的业务流浮动层单据摘要未配置，请自行检查。", "WorkflowFloatLayerPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }
        QFilter qfilter = new QFilter(NUMBER, "=", floatLayerBillSummary);
        // The summary is referenced by its number; only the id is read here, and the full config
        // with its field entries is loaded inside initFloatLayerData.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_mbillsummary_cfg", "id", new QFilter[]{qfilter});
        if (dynamicObject == null) {
        	this.showBlankPage();
            getView().showTipNotification(String.format(ResManager.loadKDString("节点上定义的业务流浮动层单据摘要(%s)不存在，请自行检查。", "WorkflowFloatLayerPlugin_2", "bos-wf-formplugin", new Object[0]), floatLayerBillSummary));
            return;
        }
        long id = dynamicObject.getLong("id");
        List<Map<String, String>> datas = this.initFloatLayerData(id, procInstId, cellId);
        // Permission filtering runs after rendering, so templates are parsed even for bills that
        // are then removed.
        List<Map<String, String>> retData = this.checkPermission(datas);
        if (!retData.isEmpty()) {
            // 显示数据
            this.updateEntryGridData(retData);
            Label billNumLabel = (Label)this.getView().getControl("billnum");
            // The count comes from datas, the rows before the permission filter, so it can be
            // larger than the number of grid rows shown.
            billNumLabel.setText(String.valueOf(datas.size()));
            // Rows are visible, so the lock panel is hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"lockflex"});
        } else {
            // 没数据，显示锁定，不显示标签数据，分录也不显示
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap3"});
        }
    }

    /**
     * Used on configuration errors: shows a count of 0 and hides the lock panel while the grid
     * stays empty.
     */
    private void showBlankPage() {
        Label billNumLabel = (Label)this.getView().getControl("billnum");
        billNumLabel.setText("0");
        this.getView().setVisible(Boolean.FALSE, new String[]{"lockflex"});
    }

    /**
     * Returns one map per distinct business key, in the order the history service returns
     * instances. For example, three instances of bill A plus one instance of bill B whose entity
     * is not in the node's filter list give a single row for A.
     */
    private List<Map<String, String>> initFloatLayerData(long billSummaryId, Long procInstId, String cellId) {
        DynamicObject billSummary = BusinessDataServiceHelper.loadSingle(Long.valueOf(billSummaryId), "wf_mbillsummary_cfg");
        DynamicObjectCollection configFields = (DynamicObjectCollection)billSummary.get(ENTRYENTITY);
        // Only bills whose entity number is in this list may appear for the node.
        List<String> filterEntityNumbers = ViewFlowchartUtil.getFilterEntityNumbers(procInstId, cellId);
        List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = 
            getHistoryService().getHistoricActivityByProcessInstanceIdAndActivityId(procInstId, cellId);
        int size = historicActivityInstanceEntities.size();
        List<String> businesskeys = new ArrayList<>(size);
        List<Map<String, String>> datas = new ArrayList<>(size);
        for (HistoricActivityInstanceEntity hactinst : historicActivityInstanceEntities) {
            String businessKey = hactinst.getBusinessKey();
            String entityNumber = hactinst.getEntityNumber();
            // Duplicates are detected by business key alone, so the first instance of a bill
            // decides its hiactinstid; businesskeys is a List, so each check is a linear scan.
            if (!filterEntityNumbers.contains(entityNumber) || businesskeys.contains(businessKey)) {
                continue;
            }
            // The key is recorded before the bill is loaded, so a bill that fails to load is not
            // retried with a later instance of the same bill.
            businesskeys.add(businessKey);
            Map<String, String> data = new HashMap<>();
            try {
                DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                BusinessModelVariableScope scope = new BusinessModelVariableScope(businessKey, entityNumber);
                for (int i = 0; i < configFields.size(); i++) {
                    DynamicObject configField = configFields.get(i);
                    String showContent = configField.getString("showcontent");
                    if (WfUtils.isEmpty(showContent)) {
                        // An empty display template falls back to the bare field key in braces;
                        // for example, field key "billno" becomes "{billno}".
                        showContent = String.format("{%s}", configField.get("fieldkey"));
                    }
                    // Each template is parsed against the loaded bill and a variable scope built
                    // from the same key and entity.
                    String suggestionParser = this.getTaskService().contentParser(showContent, billInfo, scope, true);
                    data.put("value" + i, suggestionParser);
                }

            } catch (Exception e) {// 根据单据标识和实体id加载不到单据，则跳过
                this.logger.info(String.format("bizflow---floatLayer---bill:%s(%s) is not exist:%s", entityNumber, businessKey, e));
                // The whole row is dropped, including any columns that had already rendered,
                // because data is added to datas only after the try block.
                continue;
            }
            // 构建隐藏数据
            data.put(HISTORICACTIVITYINSTANCEID, String.valueOf(hactinst.getId()));
            data.put(BUSINESSKEY, businessKey);
            data.put(ENTITYNUMBER, entityNumber);
            datas.add(data);
        }
        return datas;
    }

    // 校验单据是否有查询权限
    private List<Map<String, String>> checkPermission(List<Map<String, String>> datas) {
        // The result keeps the order of datas; an empty input returns at once without looking up
        // the permission service.
        List<Map<String, String>> retData = new ArrayList<>(datas.size());
        if (datas.isEmpty()) {
            return retData;
        }
        // 分组：单据标识 ：单据id
        Map<String, List<Object>> billIdMap = new HashMap<>(datas.size());
        for (Map<String, String> data : datas) {
            String entityNumber = data.get(ENTITYNUMBER);
            if (billIdMap.get(entityNumber) == null) {
                List<Object> ids = new ArrayList<>();
                // Business keys are parsed as Long here and in the final filter, so the keys of
                // the permission result are matched as Long values.
                ids.add(Long.valueOf(data.get(BUSINESSKEY)));
                billIdMap.put(entityNumber, ids);
            } else {
                billIdMap.get(entityNumber).add(Long.valueOf(data.get(BUSINESSKEY)));
            }
        }
        // The form's own app id is used for every entity unless the form was opened from the
        // message center ("wftask").
        String appId = this.getView().getFormShowParameter().getAppId();
        Map<String, String> entityAppIdMap = BizFlowGraphUtil.getSpecEntityAppIdMapping();
        // 如果来源是消息中心，则找实体对应的appId
        boolean isFromMsgCenter = "wftask".equals(appId);
        // 校验权限
        PermissionService permissionService = (PermissionService)ServiceFactory.getService(PermissionService.class);
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Object, Boolean> dataPermission = new HashMap<>(datas.size());
        for (Entry<String, List<Object>> entry : billIdMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<Object> ids = billIdMap.get(entityNumber);
            if (isFromMsgCenter) {// 如果来源消息中心，则找实体对应的appId
                // appId is replaced for each entity; Map.get yields null for an entity absent from
                // the mapping.
                appId = entityAppIdMap.get(entityNumber);
            }
            Map<Object, Boolean> ret = BizFlowGraphUtil.checkPermission(permissionService, currUserId, appId, entityNumber, ids);
            this.logger.info(String.format("user: %s, appId: %s, entityNumber: %s, has view permission: %s", currUserId, appId, entityNumber, ret));
            // Results for all entities are merged into one map keyed by bill id.
            dataPermission.putAll(ret);
        }
        // 过滤：可查看的
        for (Map<String, String> data : datas) {
            Long businessKey = Long.valueOf(data.get(BUSINESSKEY));
            if (dataPermission.get(businessKey).booleanValue()) {
                retData.add(data);
            }
        }
        return retData;
    }

    /**
     * Returns null for any other element type, including a null element, since instanceof is false
     * for null.
     */
    private String getFloatLayerBillSummary(FlowElement flowElement) {
        String floatLayerBillSummary = null;
        if (flowElement instanceof UserTask) {
            floatLayerBillSummary = ((UserTask)flowElement).getFloatLayerBillSummary();
        } else if (flowElement instanceof CallActivity) {
            floatLayerBillSummary = ((CallActivity)flowElement).getFloatLayerBillSummary();
        }
        return floatLayerBillSummary;
    }

    /**
     * Rows are created in one batch, so grid row i holds datas element i.
     */
    private void updateEntryGridData(List<Map<String, String>> datas) {
        this.getModel().batchCreateNewEntryRow("entryentity", datas.size());
        for (int i = 0; i < datas.size(); i++) {
            Map<String, String> data = datas.get(i);
            // 更新分录数据
            for (int j = 0; j < data.size(); j++) {
                if (this.getControl("value" + j) != null) {
                    this.getModel().setValue("value" + j, data.get(VALUE + j), i);
                } else {
                    break;
                }
            }
            // 更新隐藏列
            this.getModel().setValue(HISTORICACTIVITYINSTANCEID, data.get(HISTORICACTIVITYINSTANCEID), i);
        }
    }

    private void updateNodeNameByPocInstIdAndCellId(Long procInstId, String cellId) {
        // The service is obtained from the workflow's own ServiceFactory, not the kd.bos.service
        // one imported above.
        WorkflowService wfService = kd.bos.workflow.service.impl.ServiceFactory.getService(WorkflowService.class);
        BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel((Long)null, procInstId);
        String nodeName = bpmnModel.getFlowElement(cellId).getName();
        Label nodeNameLabel = (Label)this.getView().getControl("nodename");
        nodeNameLabel.setText(nodeName);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int index = evt.getRow();
        // The hidden value written by updateEntryGridData for this row.
        String historicActivityInstanceId = (String)this.getModel().getValue("hiactinstid", index);
        // The layer is opened from a parent form; its plugin list is searched for the flowchart
        // plugin that shows bill summary and approval records.
        IFormView view = this.getView().getParentView();
        this.logger.info("WorkflowFloatLayerPlugin getEntityId:" + view.getEntityId());


        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugins = proxy.getPlugIns();
        this.logger.info("plugins size:" + plugins.size());
        Iterator<IFormPlugin> pluginIterator = plugins.iterator();

        while(pluginIterator.hasNext()) {
            IFormPlugin iFormPlugin = pluginIterator.next();
            // Only the first matching plugin is updated; if none matches, the click does nothing
            // beyond logging.
            if (iFormPlugin instanceof WorkflowViewBPMFlowchartPlugin) {
                this.logger.info("WorkflowFloatLayerPlugin iFormPlugin:" + iFormPlugin.getPluginName());
                ((WorkflowViewBPMFlowchartPlugin)iFormPlugin).updateBillSummaryAndApprovalRecored(historicActivityInstanceId);
                // The parent was changed during this view's request, so its pending actions are
                // sent along with this response.
                this.getView().sendFormAction(view);
                break;
            }
        }

    }
}
