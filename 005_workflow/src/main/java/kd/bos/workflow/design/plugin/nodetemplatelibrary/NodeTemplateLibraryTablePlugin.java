/*
 * Runs a list page of workflow node templates. It loads template rows using the user's default
 * filter scheme and shows them as a two-level list in the nodetemplatelist grid. It also handles
 * toolbar, hyperlink and row-click actions on that list. Enable, disable and delete work in two
 * steps: the action stores the chosen numbers in the page cache, and the confirmation callback
 * reads them back and calls the repository service. Export opens a file-name dialog; its close
 * callback zips each selected template's deploy file and offers the archive for download.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.query.SchemeQuery;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.plugin.ExportModelSQLUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityConstants;

import org.apache.commons.io.FilenameUtils;

/**
 * Form plugin that listens for hyperlinks and row clicks on the template grid and for clicks on
 * the toolbarap toolbar. The page cache carries state between a user action and the callback that
 * completes it.
 */
public class NodeTemplateLibraryTablePlugin extends AbstractWorkflowPlugin implements HyperLinkClickListener, RowClickEventListener {
    /**
     * Item keys of the toolbar and its buttons. itemClick compares the clicked item key with these
     * literal values.
     */
    public static final String TOOLBARAP = "toolbarap";
    public static final String TOOLBARAP_REFRESH = "refresh";
    public static final String TOOLBARAP_ADDNEWBUTTON = "addnewbutton";
    public static final String TOOLBARAP_EXTENDBUTTON = "extendbutton";
    public static final String TOOLBARAP_DELETEBUTTON = "deletebutton";
    public static final String TOOLBARAP_APPLYTOBUTTON = "applytobutton";
    public static final String TOOLBARAP_ENABLEBUTTON = "enablebutton";
    public static final String TOOLBARAP_DISABLEDBUTTON = "disabledbutton";
    public static final String TOOLBARAP_NODEWORKBOX = "nodeworkbox";
    public static final String TOOLBARAP_IMPORTBUTTON = "importbutton";
    public static final String TOOLBARAP_EXPORTBUTTON = "exportbutton";
    /**
     * Callback ids for the confirm dialogs. confirmCallBack picks its branch by these exact
     * strings, so a renamed id must change in both places.
     */
    private static final String ENABLE_CALL_BACK_CONFIRM = "enableCallBackConfirm";
    private static final String DELETE_CALL_BACK_CONFIRM = "deleteCallBackConfirm";
    private static final String DISABLE_CALL_BACK = "disableCallBack";
    /**
     * Columns read from wf_nodetemplate. getNodeTemplateData repeats the same list as a literal,
     * so the two must be kept in step by hand.
     */
    public static final String SELECTFILEDS = "id,number,name,stenciltype,groupid,appid,entityid,isinitialization,isextend,creator,createtime,developmenttype,enable,modifier,modifytime";
    public static final String TREEENTRYKEY_NODETEMPLATELIST = "nodetemplatelist";
    public static final String WF_NODETEMPLATE = "wf_nodetemplate";
    /**
     * Page-cache keys. selectNodeTemplateNumber holds the numbers for enable, disable or export,
     * nodeTemplateNumber holds the numbers to delete, and searchQFilter and treeQFilter hold
     * serialized query filters.
     */
    public static final String SELECTNODETEMPLATENUMBER = "selectNodeTemplateNumber";
    public static final String SEARCHQFILTER = "searchQFilter";
    public static final String TREEQFILTER = "treeQFilter";
    public static final String NODETEMPLATENUMBER = "nodeTemplateNumber";
    public static final String DEVELOPMENTTYPE = "developmenttype";

    /**
     * Registers this plugin for hyperlink and row clicks on the grid and for item clicks on the
     * toolbar, so itemClick, hyperLinkClick and entryRowClick receive events.
     */
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("nodetemplatelist");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Prepares the page on first load. Filtering and sorting on the appid column are turned off in
     * the grid. The default filter is cached before the list is filled, because the query reads
     * that cached filter.
     */
    public void afterCreateNewData(EventObject e) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("nodetemplatelist");
        entryGrid.setColumnProperty("appid", "filter", false);
        entryGrid.setColumnProperty("appid", "sort", false);
        this.cacheDefaultSchemeQFilter();
        this.setValueForNodeTemplateList();
    }

    /**
     * Stores the user's default filter scheme for wf_nodetemplate in the page cache as a JSON list
     * of serialized QFilters. The list is empty when no scheme is marked default, and then the
     * query runs with no search filter.
     */
    private void cacheDefaultSchemeQFilter() {
        String userId = RequestContext.get().getUserId();
        SchemeQuery schemeQuery = new SchemeQuery();
        List<FilterScheme> filterSchemeList = schemeQuery.getScheme("wf_nodetemplate", userId);
        QFilter qfilter = null;
        Iterator schemeIterator = filterSchemeList.iterator();

        // Every scheme is checked, and the loop does not stop at the first match. If several
        // schemes are marked default, the filter from the last one wins.
        while(schemeIterator.hasNext()) {
            FilterScheme fs = (FilterScheme)schemeIterator.next();
            if (fs.isDefault()) {
                qfilter = FilterServiceHelper.getQFilterByFilterScheme(fs, "wf_nodetemplate", (QFilter[])null);
            }
        }

        List<String> qFilterList = new ArrayList();
        if (qfilter != null) {
            qFilterList.add(qfilter.toSerializedString());
        }

        this.getPageCache().put("searchQFilter", SerializationUtils.toJsonString(qFilterList));
    }

    /**
     * Re-queries the templates and rebuilds the grid. Refresh, custom events and several close
     * callbacks all reload the list through this method.
     */
    private void setValueForNodeTemplateList() {
        DynamicObject[] nodeTemplateDynamicObjects = this.getNodeTemplateData();
        this.setValueForNodeTemplateList(nodeTemplateDynamicObjects);
    }

    /**
     * Collects filters from the page cache and queries matching template rows. The query uses the
     * search filters first, then the tree filter if one is cached. With neither present, the query
     * has no filters and returns every template row.
     */
    private DynamicObject[] getNodeTemplateData() {
        List<QFilter> qFilterList = new ArrayList();
        String searchQFilterStr = this.getPageCache().get("searchQFilter");
        if (WfUtils.isNotEmpty(searchQFilterStr)) {
            // The cached value is a JSON list of strings, and each string is turned back into a
            // QFilter.
            List<String> qFilterStrList = (List)SerializationUtils.fromJsonString(searchQFilterStr, List.class);
            Iterator filterStrIterator = qFilterStrList.iterator();

            while(filterStrIterator.hasNext()) {
                String qFilterStr = (String)filterStrIterator.next();
                qFilterList.add(QFilter.fromSerializedString(qFilterStr));
            }

            this.logger.info("NodeTemplateLibraryTablePlugin：searchQFilterStr," + SerializationUtils.toJsonString(qFilterList));
        }

        String treeQFilterStr = this.getPageCache().get("treeQFilter");
        if (WfUtils.isNotEmpty(treeQFilterStr)) {
            // The tree filter is stored as one JSON-serialized QFilter, not as a serialized
            // string, so it is read back differently from the search filters.
            QFilter treeQFilter = (QFilter)SerializationUtils.fromJsonString(treeQFilterStr, QFilter.class);
            this.logger.info("NodeTemplateLibraryTablePlugin：treeQFilterStr，" + SerializationUtils.toJsonString(treeQFilterStr));
            qFilterList.add(treeQFilter);
        }

        this.logger.info("NodeTemplateLibraryTablePlugin：qFilterList，" + SerializationUtils.toJsonString(qFilterList));
        // Converts the filter list to the array form that QueryServiceHelper.query expects. An
        // empty array means no filtering.
        QFilter[] qFilters = new QFilter[qFilterList.size()];
        qFilters = qFilterList.toArray(qFilters);
        DynamicObjectCollection nodeTemplateDynamicObjectCollection = QueryServiceHelper.query("wf_nodetemplate", "id,number,name,stenciltype,groupid,appid,entityid,isinitialization,isextend,creator,createtime,developmenttype,enable,modifier,modifytime", qFilters);
        DynamicObject[] nodeTemplateDynamicObjects = new DynamicObject[nodeTemplateDynamicObjectCollection.size()];
        nodeTemplateDynamicObjects = (DynamicObject[])nodeTemplateDynamicObjectCollection.toArray(nodeTemplateDynamicObjects);
        return nodeTemplateDynamicObjects;
    }

    /**
     * Clears the grid and writes one row per parent template, each followed directly by its child
     * templates. Entity names and source-node names are loaded in bulk first, so each row is
     * filled from maps rather than from further queries.
     */
    private void setValueForNodeTemplateList(DynamicObject[] nodeTemplates) {
        EntryGrid grid = (EntryGrid)this.getView().getControl("nodetemplatelist");
        IDataModel gridModel = grid.getModel();
        // Existing rows are deleted first, so the new rows start at index 0 and the index i below
        // lines up with the rows created.
        gridModel.deleteEntryData("nodetemplatelist");
        // With no templates the grid stays empty after the delete above.
        if (nodeTemplates != null && nodeTemplates.length != 0) {
            List<DynamicObject> firstNodeList = new ArrayList();
            Map<Object, DynamicObject> secondNodeMap = new HashMap();
            Map<Object, Set<String>> nodeLinkMap = new HashMap();
            getHierarchicalData(nodeTemplates, firstNodeList, secondNodeMap, nodeLinkMap);
            // Collects the distinct entity ids and stenciltype values of all templates, so each
            // batch lookup below runs a single query.
            Set<String> billIdSet = new HashSet(nodeTemplates.length);
            Set<String> sourceNodeSet = new HashSet(nodeTemplates.length);
            DynamicObject[] templates = nodeTemplates;
            int templateCount = nodeTemplates.length;

            for(int templateIndex = 0; templateIndex < templateCount; ++templateIndex) {
                DynamicObject nodeTemplate = templates[templateIndex];
                billIdSet.add(nodeTemplate.getString("entityid"));
                sourceNodeSet.add(nodeTemplate.getString("stenciltype"));
            }

            QFilter[] billFilters = new QFilter[]{new QFilter("id", "in", billIdSet)};
            DynamicObject[] bills = BusinessDataServiceHelper.load("bos_entityobject", "id,name", billFilters);
            Map<String, String> billMap = new HashMap(bills.length);
            DynamicObject[] billArray = bills;
            int billCount = bills.length;

            for(int billIndex = 0; billIndex < billCount; ++billIndex) {
                DynamicObject bill = billArray[billIndex];
                // Maps entity id to a display text of the form name(id). For example, id 100 named
                // Expense becomes Expense(100). An id with no loaded entity gives a null cell.
                billMap.put(bill.getString("id"), bill.getLocaleString("name") + "(" + bill.getString("id") + ")");
            }

            // A stenciltype holds the number of another template. This lookup turns it into that
            // template's name for the stenciltype column.
            QFilter[] nodeTemplateFilters = new QFilter[]{new QFilter("number", "in", sourceNodeSet)};
            List<NodeTemplateEntity> nodeTemplateList = this.getRepositoryService().findEntitiesByFilters("wf_nodetemplate", nodeTemplateFilters);
            Map<String, String> sourceNodeMap = new HashMap(nodeTemplateList.size());
            Iterator entityIterator = nodeTemplateList.iterator();

            while(entityIterator.hasNext()) {
                NodeTemplateEntity nodeTemplateEntity = (NodeTemplateEntity)entityIterator.next();
                sourceNodeMap.put(nodeTemplateEntity.getNumber(), nodeTemplateEntity.getName());
            }

            // i is the grid row being filled. A parent with two children followed by a parent with
            // none fills rows 0 (parent), 1 and 2 (children) and 3 (second parent). Each
            // createNewEntryRow must come before its setTreeEntryValue so row i exists.
            int i = 0;
            Iterator firstNodeIterator = firstNodeList.iterator();

            while(firstNodeIterator.hasNext()) {
                DynamicObject nodeTemplateDynamicObject = (DynamicObject)firstNodeIterator.next();
                gridModel.createNewEntryRow("nodetemplatelist");
                setTreeEntryValue(gridModel, nodeTemplateDynamicObject, i, "parent", sourceNodeMap, billMap);
                String number = nodeTemplateDynamicObject.getString("number");
                // Children are found by the parent's number, because getHierarchicalData keys
                // nodeLinkMap by the child's stenciltype. A child whose stenciltype matches no
                // parent number gets no row.
                if (nodeLinkMap.get(number) != null && !((Set)nodeLinkMap.get(number)).isEmpty()) {
                    Set<String> linkSet = (Set)nodeLinkMap.get(number);
                    Iterator linkIterator = linkSet.iterator();

                    while(linkIterator.hasNext()) {
                        String childrenNumber = (String)linkIterator.next();
                        ++i;
                        DynamicObject childrenNodeTemplateDynamicObject = secondNodeMap.get(childrenNumber);
                        gridModel.createNewEntryRow("nodetemplatelist");
                        setTreeEntryValue(gridModel, childrenNodeTemplateDynamicObject, i, "children", sourceNodeMap, billMap);
                    }
                }

                ++i;
            }

        }
    }

    /**
     * Splits templates into two levels. Rows with developmenttype B become children and all other
     * rows become parents. Children are kept by number in secondNodeMap and grouped by their
     * stenciltype in nodeLinkMap. Null array entries are skipped, and a repeated child number
     * replaces the earlier object.
     */
    private static void getHierarchicalData(DynamicObject[] nodeTemplates, List<DynamicObject> firstNodeList, Map<Object, DynamicObject> secondNodeMap, Map<Object, Set<String>> nodeLinkMap) {
        DynamicObject[] templates = nodeTemplates;
        int templateCount = nodeTemplates.length;

        for(int templateIndex = 0; templateIndex < templateCount; ++templateIndex) {
            DynamicObject nodeTemplate = templates[templateIndex];
            if (nodeTemplate != null) {
                String developmenttype = nodeTemplate.getString("developmenttype");
                if (!"B".equals(developmenttype)) {
                    firstNodeList.add(nodeTemplate);
                } else {
                    String stencilType = nodeTemplate.getString("stenciltype");
                    String number = nodeTemplate.getString("number");
                    secondNodeMap.put(number, nodeTemplate);
                    // Gets the set for this stenciltype or starts a new one. It is put back every
                    // time, which covers the case where the set was just created.
                    Set<String> linkSet = (Set)nodeLinkMap.get(stencilType);
                    if (linkSet == null) {
                        linkSet = new HashSet(10);
                    }

                    ((Set)linkSet).add(number);
                    nodeLinkMap.put(stencilType, linkSet);
                }
            }
        }

    }

    /**
     * Writes one template into grid row i. For child rows the number is prefixed with three spaces
     * to show indentation. That prefix is stored in the number cell itself, so any code that reads
     * number back from a child row receives the spaces too.
     */
    private static void setTreeEntryValue(IDataModel gridModel, DynamicObject nodeTemplateDynamicObject, int i, String type, Map<String, String> sourceNodeMap, Map<String, String> billMap) {
        String number = nodeTemplateDynamicObject.getString("number");
        if ("children".equals(type)) {
            number = "   " + number;
        }

        gridModel.setValue("number", number, i);
        gridModel.setValue("id", nodeTemplateDynamicObject.getLong("id"), i);
        String name = nodeTemplateDynamicObject.getString("name");
        gridModel.setValue("name", name, i);
        // Shows the source template's name rather than the raw stenciltype number. It is null when
        // that number was not found.
        gridModel.setValue("stenciltype", sourceNodeMap.get(nodeTemplateDynamicObject.getString("stenciltype")), i);
        // groupid may come back as a plain id (Long) or as a referenced object. Both are reduced
        // to the id, and any other value or null becomes 0. creator and modifier below are handled
        // the same way.
        Long groupIdValue = 0L;
        Object groupId = nodeTemplateDynamicObject.get("groupid");
        if (groupId instanceof Long) {
            groupIdValue = (Long)groupId;
        } else if (groupId instanceof DynamicObject) {
            groupIdValue = ((DynamicObject)groupId).getLong("id");
        }

        gridModel.setValue("groupid", groupIdValue, i);
        gridModel.setValue("entityid", billMap.get(nodeTemplateDynamicObject.getString("entityid")), i);
        String isInitialization = nodeTemplateDynamicObject.getString("isinitialization");
        gridModel.setValue("isinitialization", isInitialization, i);
        String isExtend = nodeTemplateDynamicObject.getString("isextend");
        gridModel.setValue("isextend", isExtend, i);
        gridModel.setValue("developmenttype", nodeTemplateDynamicObject.get("developmenttype"), i);
        gridModel.setValue("enable", nodeTemplateDynamicObject.getString("enable"), i);
        Long creatorValue = 0L;
        Object creator = nodeTemplateDynamicObject.get("creator");
        if (creator instanceof Long) {
            creatorValue = (Long)creator;
        } else if (creator instanceof DynamicObject) {
            creatorValue = ((DynamicObject)creator).getLong("id");
        }

        gridModel.setValue("creator", creatorValue, i);
        gridModel.setValue("createtime", nodeTemplateDynamicObject.getDate("createtime"), i);
        Long modifierValue = 0L;
        Object modifier = nodeTemplateDynamicObject.get("modifier");
        if (modifier instanceof Long) {
            modifierValue = (Long)modifier;
        } else if (modifier instanceof DynamicObject) {
            modifierValue = ((DynamicObject)modifier).getLong("id");
        }

        gridModel.setValue("modifier", modifierValue, i);
        gridModel.setValue("modifytime", nodeTemplateDynamicObject.getDate("modifytime"), i);
    }

    /**
     * Dispatches toolbar clicks using the grid rows selected at click time. Delete, node toolbox,
     * enable and disable first check a specific permission for the current user on
     * wf_nodetemplatelibrary and stop with an error if it is missing. Export, refresh and extend
     * run without a check here, and applytobutton has no action.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("nodetemplatelist");
        int[] rows = entryGrid.getSelectRows();
        switch (key) {
            case "deletebutton":
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_nodetemplatelibrary", "4715e1f1000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有删除的权限。", "NodeTemplateLibraryTablePlugin_14", "bos-wf-formplugin", new Object[0]));
                    return;
                }

                this.deleteNodeTemplate(rows);
                break;
            case "nodeworkbox":
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_nodetemplatelibrary", "2QY6K1GEB8LR")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有节点工具箱配置的权限。", "NodeTemplateLibraryTablePlugin_17", "bos-wf-formplugin", new Object[0]));
                    return;
                }

                this.showNodeWorkBoxPage();
                break;
            case "exportbutton":
                this.exportNodeTemplate(rows);
                break;
            case "enablebutton":
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_nodetemplatelibrary", "4730fc5d000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有启用的权限。", "NodeTemplateLibraryTablePlugin_15", "bos-wf-formplugin", new Object[0]));
                    return;
                }

                this.activeOrDisableNodeTemplate(rows, true);
                break;
            case "refresh":
                this.setValueForNodeTemplateList();
                break;
            case "disabledbutton":
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", "wf_nodetemplatelibrary", "47160c2b000000ac")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有禁用的权限。", "NodeTemplateLibraryTablePlugin_16", "bos-wf-formplugin", new Object[0]));
                    return;
                }

                this.activeOrDisableNodeTemplate(rows, false);
                break;
            case "extendbutton":
                this.extendPropertyForTargetNode();
                break;
            case "applytobutton":
        }

    }

    /**
     * First step of enable or disable. It collects the selected numbers, caches them, and asks for
     * confirmation; confirmCallBack performs the change. If any selected row belongs to the
     * system-node group, an error is shown and nothing is cached or confirmed. Rows with no entry
     * data are skipped.
     */
    private void activeOrDisableNodeTemplate(int[] rows, boolean isEnable) {
        if (rows != null && rows.length > 0) {
            List<String> selectNumbers = new ArrayList(rows.length);
            int[] rowArray = rows;
            int rowCount = rows.length;

            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                int i = rowArray[rowIndex];
                DynamicObject selectData = this.getEntrtyEntityData(i);
                if (selectData != null) {
                    DynamicObject group = (DynamicObject)selectData.get("groupid");
                    // A row with no group is given id 0, so it is never treated as a system node.
                    Long groupId = group == null ? 0L : group.getLong("id");
                    if (NodeTemplateEntityConstants.SYSTEMNODEID.equals(groupId)) {
                        if (isEnable) {
                            this.getView().showErrorNotification(ResManager.loadKDString("系统节点不允许启用。", "NodeTemplateLibraryTablePlugin_8", "bos-wf-formplugin", new Object[0]));
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("系统节点不允许禁用。", "NodeTemplateLibraryTablePlugin_9", "bos-wf-formplugin", new Object[0]));
                        }

                        return;
                    }

                    selectNumbers.add(selectData.getString("number"));
                }
            }

            // The numbers must be cached before showConfirm, because the callback runs in a later
            // request and reads them back from the page cache.
            this.getPageCache().put("selectNodeTemplateNumber", SerializationUtils.toJsonString(selectNumbers));
            if (isEnable) {
                this.getView().showConfirm(ResManager.loadKDString("确定要启用?", "WorkflowManageCenterPlugin_37", "bos-wf-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("enableCallBackConfirm"));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("禁用后，在节点工具箱设置时将不能选择此节点，在设计器左侧节点中也不会显示此节点，您确定要禁用吗？", "NodeTemplateLibraryTablePlugin_18", "bos-wf-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("disableCallBack"));
            }
        } else {
            this.getView().showTipNotification(this.getPromptMessageFirst());
        }

    }

    /**
     * Finishes the confirmed actions. The first branch covers every case other than enable or
     * disable answered Yes; inside it, only delete answered Yes does anything. The second branch
     * applies enable or disable to the cached numbers. Any other answer or callback id leaves the
     * cache and data unchanged.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!"enableCallBackConfirm".equals(callBackId) && !"disableCallBack".equals(callBackId) || !MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("deleteCallBackConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String nodeTemplateNumber = this.getPageCache().get("nodeTemplateNumber");
                List<String> nodeTemplateNumbers = SerializationUtils.fromJsonStringToList(nodeTemplateNumber, String.class);

                try {
                    // Deletes by the cached numbers, reloads the grid and writes an operation log.
                    // The cache key is removed only on success. On an exception the message is
                    // shown and the key stays in the cache.
                    this.getRepositoryService().deleteNodeTemplateByNumber(nodeTemplateNumbers);
                    this.setValueForNodeTemplateList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "NodeTemplateLibraryTablePlugin_5", "bos-wf-formplugin", new Object[0]), 3000);
                    WfUtils.addLog("wf_nodetemplate", ResManager.loadKDString("删除", "NodeTemplateLibraryTablePlugin_19", "bos-wf-formplugin", new Object[0]), String.format(ResManager.loadKDString("删除编码为：%s 的节点模板成功。", "NodeTemplateLibraryTablePlugin_19", "bos-wf-formplugin", new Object[0]), nodeTemplateNumbers.toString()));
                    this.getPageCache().remove("nodeTemplateNumber");
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
            }
        } else {
            String selectNodeTemplateNumberStr = this.getPageCache().get("selectNodeTemplateNumber");
            List<String> selectNodeTemplateNumbers = SerializationUtils.fromJsonStringToList(selectNodeTemplateNumberStr, String.class);
            // isEnabled is true for the enable callback and false for the disable callback. The
            // service returns the text shown to the user.
            Boolean isEnabled = "enableCallBackConfirm".equals(callBackId);
            String result = this.getRepositoryService().switchNodeTemplateEnable(selectNodeTemplateNumbers, isEnabled);
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("nodetemplatelist");
            // Instead of re-querying, the enable cell is updated to 1 or 0 in the grid rows that
            // are selected when the callback runs.
            int[] rows = entryGrid.getSelectRows();
            String enableValue = isEnabled ? "1" : "0";

            for(int i = 0; i < rows.length; ++i) {
                this.getModel().setValue("enable", enableValue, rows[i]);
            }

            this.getView().showSuccessNotification(result, 3000);
            this.getPageCache().remove("selectNodeTemplateNumber");
        }
    }

    /**
     * First step of export. Every selected row must have developmenttype D, and otherwise export
     * stops with an error before anything is cached. The numbers are cached and a dialog suggests
     * a file name; its close callback exportNodeTemplate leads to packedZipAndExportFile.
     */
    private void exportNodeTemplate(int[] rows) {
        if (rows != null && rows.length > 0) {
            List<String> selectNumber = new ArrayList();
            int[] rowArray = rows;
            int rowCount = rows.length;

            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                int i = rowArray[rowIndex];
                DynamicObject selectData = this.getEntrtyEntityData(i);
                if (selectData != null) {
                    if (!"D".equals(selectData.getString("developmenttype"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择复制节点引出。", "NodeTemplateLibraryTablePlugin_7", "bos-wf-formplugin", new Object[0]));
                        return;
                    }

                    selectNumber.add(selectData.getString("number"));
                }
            }

            this.getPageCache().put("selectNodeTemplateNumber", SerializationUtils.toJsonString(selectNumber));
            // The suggested name comes from the first selected row. With three rows and first
            // number T01 it is T01(3), and with one row it is just T01.
            DynamicObject selectData = this.getEntrtyEntityData(rows[0]);
            String number = selectData.getString("number");
            String fileName = "";
            if (rows.length > 1) {
                int size = rows.length;
                fileName = String.format("%s(%s)", number, String.valueOf(size));
            } else {
                fileName = number;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_modifyexportfilename");
            parameter.setCaption(ResManager.loadKDString("导出节点模板", "NodeTemplateLibraryTablePlugin_6", "bos-wf-formplugin", new Object[0]));
            parameter.setCustomParam("key", fileName);
            parameter.setCloseCallBack(new CloseCallBack(this, "exportNodeTemplate"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(this.getPromptMessageFirst());
        }

    }

    /**
     * First step of delete. It caches the selected numbers under nodeTemplateNumber and asks for
     * confirmation; confirmCallBack carries out the delete.
     */
    private void deleteNodeTemplate(int[] rows) {
        if (rows != null && rows.length > 0) {
            List<String> selectNumbers = new ArrayList(rows.length);
            int[] rowArray = rows;
            int rowCount = rows.length;

            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                int i = rowArray[rowIndex];
                DynamicObject selectData = this.getEntrtyEntityData(i);
                if (selectData != null) {
                    selectNumbers.add(selectData.getString("number"));
                }
            }

            this.getPageCache().put("nodeTemplateNumber", SerializationUtils.toJsonString(selectNumbers));
            this.getView().showConfirm(ResManager.loadKDString("确定要删除?", "NodeTemplateLibraryTablePlugin_10", "bos-wf-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteCallBackConfirm"));
        } else {
            this.getView().showTipNotification(this.getPromptMessageFirst());
        }

    }

    /**
     * Opens the node toolbox configuration as a modal form without a title. The nodeToolBox close
     * callback reports its result.
     */
    private void showNodeWorkBoxPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_nodeworkboxconfig");
        parameter.setCloseCallBack(new CloseCallBack(this, "nodeToolBox"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(Boolean.FALSE);
        this.getView().showForm(parameter);
    }

    /**
     * Handles results of the child forms this page opens, by action id. nodeTemplateAdd reloads
     * the list. nodeToolBox shows the returned message as success or error depending on result.
     * modifyProperties reloads only when the form returns Boolean true, and first re-caches the
     * default filter.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (key) {
            case "exportNodeTemplate":
                this.packedZipAndExportFile(closedCallBackEvent);
                break;
            case "nodeTemplateAdd":
                this.setValueForNodeTemplateList();
                break;
            case "nodeToolBox":
                if (returnData instanceof Map) {
                    Map<String, String> returnMap = (Map)returnData;
                    String result = returnMap.get("result");
                    String resultMessage = returnMap.get("resultMessage");
                    if ("success".equals(result)) {
                        this.getView().showSuccessNotification(resultMessage, 3000);
                    } else if ("failed".equals(result)) {
                        this.getView().showErrorNotification(resultMessage);
                    }
                }
                break;
            case "modifyProperties":
                if (returnData instanceof Boolean && (Boolean)returnData) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "NodeTemplateConfigPlugin_2", "bos-wf-formplugin", new Object[0]), 3000);
                    this.cacheDefaultSchemeQFilter();
                    this.setValueForNodeTemplateList();
                }
        }

    }

    /**
     * Builds the export archive and hands it to the browser. When the file-name dialog returns no
     * data, nothing happens. Otherwise each cached number's deploy file becomes one zip entry, the
     * archive is saved to the temporary file cache, and its URL is opened.
     */
    private void packedZipAndExportFile(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String filename = (String)closedCallBackEvent.getReturnData();
            String path = System.getProperty("user.home") + File.separator + "KINGDEEDOWNLOAD" + File.separator + "workflow0";
            // A timestamp is appended so separate exports get separate directory names.
            String localPath = FilenameUtils.normalize(path + File.separator + WfUtils.now().getTime());
            // FilenameUtils.getName keeps only the last path segment. The directory created is
            // therefore named by the timestamp alone and resolves against the working directory.
            File localFile = new File(FilenameUtils.getName(localPath));
            if (!localFile.exists()) {
                localFile.mkdirs();
            }

            String zipFilename = filename + ".zip";
            String realPath = WfUtils.checkPath(localPath + File.separator + zipFilename);

            try {
                // realPath is reduced to the bare zip file name in the same way. The later read of
                // downloadFile uses the same reduction, so the writer and the reader open the same
                // file.
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(FilenameUtils.getName(realPath)))));
                Throwable outError = null;

                try {
                    // Reads the numbers that exportNodeTemplate cached before the dialog opened.
                    String selectNodeTemplateNumberStr = this.getPageCache().get("selectNodeTemplateNumber");
                    List<String> selectNodeTemplateNumbers = SerializationUtils.fromJsonStringToList(selectNodeTemplateNumberStr, String.class);
                    Iterator numberIterator = selectNodeTemplateNumbers.iterator();

                    String fileName;
                    while(numberIterator.hasNext()) {
                        String selectNodeTemplateNumber = (String)numberIterator.next();
                        DeployFile nodeTemplate = this.getRepositoryService().getExportNodeTemplate(selectNodeTemplateNumber);
                        String content = nodeTemplate.getFileContent();
                        fileName = nodeTemplate.getFileName();

                        try {
                            // Each file's text is encoded as UTF-8 and copied into its entry in
                            // 1024-byte chunks until read returns -1.
                            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
                            Throwable inError = null;

                            try {
                                ZipEntry entry = new ZipEntry(fileName);
                                // Method 8 is ZipEntry.DEFLATED, so each entry is compressed.
                                entry.setMethod(8);
                                out.putNextEntry(entry);
                                int n = 0;
                                byte[] buf = new byte[1024];

                                while((n = in.read(buf)) != -1) {
                                    out.write(buf, 0, n);
                                }
                            } catch (Throwable writeError) {
                                inError = writeError;
                                throw writeError;
                            } finally {
                                if (in != null) {
                                    if (inError != null) {
                                        try {
                                            in.close();
                                        } catch (Throwable closeError) {
                                            inError.addSuppressed(closeError);
                                        }
                                    } else {
                                        in.close();
                                    }
                                }

                            }
                        } catch (Exception entryError) {
                            // A failure on any single entry is logged and rethrown as a
                            // download-failed KDException, which ends the whole archive. The outer
                            // catch then deletes the local directory.
                            this.logger.error(WfUtils.getExceptionStacktrace(entryError));
                            throw new KDException(entryError, BosErrorCode.downloadFailed, new Object[]{String.format("Error:%s. sql:%s", entryError.getMessage(), "exportModel")});
                        }
                    }
                } catch (Throwable zipError) {
                    outError = zipError;
                    throw zipError;
                } finally {
                    if (out != null) {
                        if (outError != null) {
                            try {
                                out.close();
                            } catch (Throwable closeError) {
                                outError.addSuppressed(closeError);
                            }
                        } else {
                            out.close();
                        }
                    }

                }
            } catch (Exception exportError) {
                // On any export failure the local directory is removed before the error is
                // rethrown as a RuntimeException, so no partial archive is left behind.
                if (localFile.exists()) {
                    ExportModelSQLUtil.deleteFile(localFile);
                }

                throw new RuntimeException(exportError);
            }

            String downloadFile = WfUtils.checkPath(localPath + File.separator + zipFilename);

            try {
                FileInputStream in = new FileInputStream(FilenameUtils.getName(downloadFile));
                Throwable inError = null;

                try {
                    // Uploads the zip to the common temporary file cache under its zip name and
                    // opens the returned URL in the view, which starts the download.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFilename, in, 5000);
                    this.getView().openUrl(url);
                } catch (Throwable uploadError) {
                    inError = uploadError;
                    throw uploadError;
                } finally {
                    if (in != null) {
                        if (inError != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                inError.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
            } catch (FileNotFoundException e) {
                this.getView().showErrorNotification(e.getMessage());
            } catch (IOException e) {
                this.logger.error(WfUtils.getExceptionStacktrace(e));
                this.getView().showErrorNotification(e.getMessage());
                if (localFile.exists()) {
                    ExportModelSQLUtil.deleteFile(localFile);
                }
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功", "WorkflowModelManagePlugin_6", "bos-wf-formplugin", new Object[0]), 5000);
        }
    }

    /**
     * Opens a selected template for extension. Exactly one row must be selected, and its isextend
     * flag must be true. The add form is opened in edit mode with type expend. No close callback
     * is set, so closing that form does not refresh the list through closedCallBack.
     */
    private void extendPropertyForTargetNode() {
        EntryGrid grid = (EntryGrid)this.getView().getControl("nodetemplatelist");
        int[] rows = grid.getSelectRows();
        if (rows != null && rows.length == 1) {
            DynamicObject entryData = this.getEntrtyEntityData(rows[0]);
            if (!entryData.getBoolean("isextend")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s节点不可扩展。", "NodeTemplateLibraryTablePlugin_2", "bos-wf-formplugin", new Object[0]), entryData.getString("name")));
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCustomParam("number", entryData.getString("number"));
            formShowParameter.setCustomParam("type", "expend");
            formShowParameter.setFormId("wf_nodetemplateadd");
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(this.getPromptMessageFirst());
        }

    }

    /**
     * Returns the model entry for a grid row index. Callers pass indexes from getSelectRows, which
     * point into this same entry collection.
     */
    private DynamicObject getEntrtyEntityData(int index) {
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("nodetemplatelist");
        return entryDatas.get(index);
    }

    /**
     * Opens the template behind a hyperlink cell. Rows with developmenttype D open in edit mode
     * and all others in view mode. Both the number and the id are passed to the opened form.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        EntryGrid dynamictObject = (EntryGrid)hyperLinkClickEvent.getSource();
        int currentRowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryRowEntity = dynamictObject.getModel().getEntryRowEntity("nodetemplatelist", currentRowIndex);
        String number = entryRowEntity.getString("number");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String type = entryRowEntity.getString("developmenttype");
        OperationStatus status = "D".equals(type) ? OperationStatus.EDIT : OperationStatus.VIEW;
        formShowParameter.setStatus(status);
        formShowParameter.setCustomParam("number", number);
        formShowParameter.setCustomParam("id", entryRowEntity.getString("id"));
        if ("properties".equals(fieldName)) {
            String name = entryRowEntity.getString("name");
            formShowParameter.setCaption(name);
            QFilter[] filters = new QFilter[]{new QFilter("number", "=", number)};
            List<NodeTemplateEntity> nodeTemplate = this.getRepositoryService().findEntitiesByFilters("wf_nodetemplate", filters);
            // The process type comes from the first stored template with this number. When none is
            // found it defaults to AuditFlow, and the model type is derived from it.
            String processType = nodeTemplate != null && !nodeTemplate.isEmpty() ? nodeTemplate.get(0).getProcessType() : "AuditFlow";
            formShowParameter.setCustomParam("processType", processType);
            formShowParameter.setCustomParam("model_type", GraphCodecUtils.getModelTypeByProcessType(processType));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "modifyProperties"));
            formShowParameter.setFormId("wf_nodeconfigview");
        } else if ("number".equals(fieldName)) {
            // Clicking a number opens the add form. Its nodeTemplateAdd callback reloads the list
            // when the form closes.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "nodeTemplateAdd"));
            formShowParameter.setFormId("wf_nodetemplateadd");
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * Any custom event sent to this form reloads the list.
     */
    public void customEvent(CustomEventArgs e) {
        this.setValueForNodeTemplateList();
    }

    /**
     * Prompt shown when an action gets no rows, or the wrong number of rows, to act on.
     */
    private String getPromptMessageFirst() {
        return ResManager.loadKDString("请选择一条数据。", "NodeTemplateLibraryTablePlugin_1", "bos-wf-formplugin", new Object[0]);
    }

    /**
     * Turns the delete button off when any selected row is an initialization template, and back on
     * otherwise, after every row click. Only the string true, in any letter case, counts as
     * initialization, because Boolean.valueOf is applied to the cell text.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("nodetemplatelist");
        int[] selectRows = entryGrid.getSelectRows();
        List<Boolean> selectResult = new ArrayList(selectRows.length);
        if (selectRows.length > 0) {
            int[] rowArray = selectRows;
            int rowCount = selectRows.length;

            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                int row = rowArray[rowIndex];
                selectResult.add(Boolean.valueOf((String)this.getModel().getValue("isinitialization", row)));
            }
        }

        if (!selectResult.isEmpty() && selectResult.contains(true)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"deletebutton"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"deletebutton"});
        }

    }
}
