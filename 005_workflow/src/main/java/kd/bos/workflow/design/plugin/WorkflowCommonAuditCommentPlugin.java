/*
 * Edits the common audit comments of a workflow node in an entry grid, reading the node's JSON
 * cell properties: decision options and the audit comment model. After new data is created, the
 * entry rows are reordered, the decision combo is filled and the set of audit types is written to
 * the page cache. The config button opens a modal list of common comments, filtered by that cached
 * type set and by ids already in the grid. The close callback then appends the chosen rows. Each
 * change to a row's decision is checked against the comment's stored decision type and reverted
 * when they differ.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * Flow node editing dialog: common audit comment properties
 */
public class WorkflowCommonAuditCommentPlugin extends AbstractWorkflowConfigurePlugin {

    /**
     * Used both as the node property name and as the model field key, so reading the property and
     * writing the checkbox use the same string.
     */
    private static final String AUDITCOMMENTWHENMATCH = "auditcommentwhenmatch";
    /**
     * Panel holding the comment grid; shown only while the match flag is true.
     */
    private static final String FLEXPANEL_AUDITCOMMENTS = "fp_auditcomments";
    /** Audit comment entry */
    public static final String AUDITCOMMENTS = "auditcomments";
    private static final String AUDITCOMMENTS_ID = "auditcomments_id";
    private static final String AUDITCOMMENTS_NUMBER = "auditcomments_number";
    private static final String AUDITCOMMENTS_CONTENT = "auditcomments_content";
    /** Decision item number */
    public static final String AUDITCOMMENTS_DECISION = "auditcomments_decision";
    /** Whether the default approval opinion */
    private static final String AUDITCOMMENTS_ISDEFAULT = "auditcomments_defaudit";
    /** Database primary key */
    private static final String AUDITCOMMENTS_BASEDATAID = "auditcomments_basedataid";

    /**
     * Button whose click opens the common comment picker.
     */
    private static final String BTN_AUDITCOMMENTS_CFG = "btn_auditcomments_cfg";

    /**
     * Key of the default flag inside each comment object of the auditComments JSON array.
     */
    private static final String DEFAUDIT = "defaudit";

    @Override
    public void initialize() {
        super.initialize();
        addHandleProperties("auditComments", "auditCommentWhenMatch");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_AUDITCOMMENTS_CFG);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sequence first, then init, so the rows are already swapped when the decision combo and
        // the visibility of the panel are set.
        super.afterCreateNewData(e);
        JSONObject properties = getCellProperties();
        this.changeAuditCommentsSequence(properties);
        this.initAuditComments(properties);
    }

    /**
     * If an approval opinion marked as default has no decision, it loses its default flag and is swapped with the first entry
     */
    private void changeAuditCommentsSequence(JSONObject properties){
        // Approval comments
        JSONObject auditCommentModel = (JSONObject) properties.get("auditCommentModel");
        // Stops at the first default comment whose decision is empty and returns after one swap.
        // Example: with three comments and index 2 as a default without a decision, rows 0 and 2
        // trade number, content, flag, basedataid, id and decision. Rows with other indexes are
        // not touched.
        if(auditCommentModel!=null) {
            JSONArray auditComments = (JSONArray) auditCommentModel.get("auditComments");
            if(auditComments!=null && auditComments.size()>0){
                for(int i=0;i<auditComments.size();i++){
                    JSONObject auditComment = (JSONObject) auditComments.get(i);
                    if(auditComment.getBooleanValue(DEFAUDIT)){
                        // Only when no decision is set
                        if(WfUtils.isEmpty((String) auditComment.get("decision"))) {
                            // The flag is cleared on the JSON object before setEntryField copies
                            // it, so row 0 receives false.
                            auditComment.put(DEFAUDIT,Boolean.FALSE); // cancel the default
                            // Row 0's decision is saved before row 0 is overwritten, because the
                            // model, not the JSON, holds the decisions being swapped.
                            Object decision0 = getModel().getValue(AUDITCOMMENTS_DECISION ,0);
                            setEntryField(auditComment ,0);
                            getModel().setValue(AUDITCOMMENTS_DECISION, getModel().getValue(AUDITCOMMENTS_DECISION, i), 0);
                            setEntryField((JSONObject) auditComments.get(0), i);
                            getModel().setValue(AUDITCOMMENTS_DECISION, decision0, i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the five JSON values of one comment into the model row at rowIndex; the decision
     * field is left for the caller.
     */
    private void setEntryField(JSONObject auditComment, int rowIndex){
        getModel().setValue(AUDITCOMMENTS_NUMBER,auditComment.get("number") ,rowIndex);
        getModel().setValue(AUDITCOMMENTS_CONTENT,auditComment.get("content") ,rowIndex);
        getModel().setValue(AUDITCOMMENTS_ISDEFAULT, auditComment.get(DEFAUDIT),rowIndex);
        getModel().setValue(AUDITCOMMENTS_BASEDATAID, auditComment.get("basedataid"),rowIndex);
        getModel().setValue(AUDITCOMMENTS_ID, auditComment.get("id"),rowIndex);
    }

    private void initAuditComments(JSONObject properties) {
        // Enter the decision item
        this.initDecisionitems(properties);
        Object auditCommentWhenMatch = getProperty(AUDITCOMMENTWHENMATCH);
        // Boolean.TRUE.equals turns a missing or non-Boolean property into false, so the panel is
        // hidden by default.
        Boolean isAuditComments = Boolean.TRUE.equals(auditCommentWhenMatch);
        getModel().setValue(AUDITCOMMENTWHENMATCH, isAuditComments);
        this.getView().setVisible(isAuditComments, FLEXPANEL_AUDITCOMMENTS);
    }

    @Override
    protected Object getEntryFieldValue(EntryGrid grid, JSONObject obj , String ctrlKey){
        Object value = super.getEntryFieldValue(grid ,obj ,ctrlKey);
        if(AUDITCOMMENTS_DECISION.equals(ctrlKey)){
            if(value == null || WfUtils.isEmpty(value.toString())){
                JSONObject properties = this.getCellProperties();
                JSONArray decisionOptions = (JSONArray) properties.get("decisionOptions");
                StringBuilder valueSB  = new StringBuilder();
                for(Object decisionOptionObject : decisionOptions){//To follow the order of decision-making item definitions
                    JSONObject decisionOption = (JSONObject)decisionOptionObject;
                    String auditType = (String)decisionOption.get("auditType");
                    if("approve".equals(auditType)){
                        // approval judgment
                        String number = (String)decisionOption.get("number");
                        valueSB.append(number).append(',');
                    }
                }
                // Drops the trailing comma. Example: options A (approve), B (reject), C (approve)
                // give "A,C". With no approve option the result is "".
                return valueSB.length() > 0 ? valueSB.toString().substring(0,valueSB.length() - 1) : "";
            }
        }
        return value;
    }

    /**
     * Fills the decision item combo and caches the audit types
     */
    private void initDecisionitems(JSONObject properties){
        JSONArray decisionOptions = (JSONArray) properties.get("decisionOptions");
        // The decision item name is the key, the number is the value
        Map<String, Object> items = new HashMap();
        Set<String> typeSet = new HashSet<>(); // cache audit type
        ComboEdit operation = (ComboEdit) this.getControl(AUDITCOMMENTS_DECISION);

        if (decisionOptions == null || decisionOptions.isEmpty()) {
            log.info("NodeTemplate,There is't entityId");
            return;
        } else {
            for(Object decisionOptionObject : decisionOptions){
                JSONObject decisionOption = (JSONObject)decisionOptionObject;
                Object number = decisionOption.get("number");
                String name = (String)decisionOption.get("name");
                typeSet.add(decisionOption.getString("auditType")); // cache audit type
                items.put(name, number);
            }
            // showAuditComments reads this cache entry later and uses it as the decision type
            // filter.
            getPageCache().put("typeSet", SerializationUtils.toJsonString(typeSet)); // Cache audit type
            PluginUtil.setComboForControl(items, operation);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        if(BTN_AUDITCOMMENTS_CFG.equals(key)){
            showAuditComments();
        }
    }

    /**
     * Builds the picker for common comments: enabled entries whose ids are not in the grid and
     * whose decision type is in the cached type set.
     */
    private void showAuditComments(){
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("wf_commonauditcommenttree",
    			true, 2);
        // Query parameters
        List<String> numbers = new ArrayList<>(); // for no basedataid Can only be queried using numbers
        List<Long> basedataIds = new ArrayList<>(); // for basedataid Query directly
        int entryRowCount = getModel().getEntryRowCount(AUDITCOMMENTS);
        for(int i=0; i<entryRowCount; i++){
            // Packaged numbers and basedataids
            Long basedataId = (Long) getModel().getValue(AUDITCOMMENTS_BASEDATAID ,i);
            // A null or zero basedataid means the row holds only a number, so its id must be
            // looked up by number instead.
            if(basedataId == null || basedataId == 0){
                // If basedataid does not exist only query numbers
                String number = (String) getModel().getValue(AUDITCOMMENTS_NUMBER ,i);
                if(StringUtils.isNotBlank(number)){
                    numbers.add(number);
                }
            }else{
                basedataIds.add(basedataId);
            }
        }

        // With numbers, you need to query basedataid to prevent a comment from being queried multiple times by basedataid and number
        if(numbers.size() > 0){
            // The ids found by number are merged into the exclusion list; rows that already carry
            // a basedataid are not queried again.
            Map<Object, DynamicObject> auditCommentMap = BusinessDataServiceHelper.loadFromCache("wf_commonauditcommenttree", "id", new QFilter[]{
                    new QFilter("number","in",numbers.toArray())
            });

            if(auditCommentMap != null){
                for(Object key : auditCommentMap.keySet()){
                    // Map keys are cast to Long to match the id values collected from the grid.
                    basedataIds.add((Long) key);
                }
            }
        }

        ListFilterParameter filter = new ListFilterParameter();
        List<QFilter> filterList = new ArrayList<>(2);
        QFilter flt1 = new QFilter("enable", "=", "1");	// Screening effective data
        filterList.add(flt1);
        QFilter flt2 = new QFilter("id", "not in", basedataIds);
        filterList.add(flt2);

        String typeSet = getPageCache().get("typeSet");
        // No cached type set, as when the node has no decision options, shows a localized tip for
        // three seconds and opens nothing.
        if(WfUtils.isEmpty(typeSet)) {
            getView().showTipNotification(ResManager.loadKDString("\u6682\u65f6\u4e0d\u652f\u6301\u4fee\u6539\u5e38\u7528\u5ba1\u6279\u610f\u89c1\u3002", "WorkflowCommonAuditCommentPlugin_3", "bos-wf-formplugin"), 3000);
            return;
        }

        Set<String> types = (Set<String>) SerializationUtils.fromJsonString(typeSet, Set.class);
        QFilter flt3 = new QFilter("decisiontype", "in", types);
        filterList.add(flt3);


        filter.setQFilters(filterList);
        showParameter.setListFilterParameter(filter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id equals the content field key, and closedCallBack matches on it to route
        // the returned selection.
        CloseCallBack closeCallBack = new CloseCallBack(this, AUDITCOMMENTS_CONTENT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Changes to the match flag toggle the panel and still reach the base class. Decision
        // changes go only to the check below and are not passed to the base class.
        switch (propName){
            case AUDITCOMMENTWHENMATCH:
                this.getView().setVisible((Boolean)newValue, FLEXPANEL_AUDITCOMMENTS);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case AUDITCOMMENTS_DECISION:
                verifyNewValueUsable(propName ,newValue ,oldValue ,rowIndex);
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
        }
    }

    private void verifyNewValueUsable(String propName, Object newValue, Object oldValue, int rowIndex){
        //Check if the decision item matches the approval decision category
        if(newValue == null || "".equals(newValue)){
            getModel().setValue(propName ,oldValue ,rowIndex);
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("\u51b3\u7b56\u9879\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "WorkflowCommonAuditCommentPlugin_2", "bos-wf-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        // A row without a basedataid makes the query return nothing, so the type check below is
        // skipped and any value is kept.
        Long basedataId = (Long) getModel().getValue(AUDITCOMMENTS_BASEDATAID ,rowIndex);
        DynamicObject auditComment = QueryServiceHelper.queryOne("wf_commonauditcommenttree", "decisiontype", new QFilter[]{
                new QFilter("id", "=", basedataId)
        });

        JSONObject properties = this.getCellProperties();
        JSONArray decisionOptions = (JSONArray) properties.get("decisionOptions");
        // Each option whose number appears in the comma-separated value is compared. Example:
        // value "A,C", where C is of reject type and the comment's decisiontype is approve: C
        // differs, so the old value is restored.
        for(int i = 0; i < decisionOptions.size(); i++){
            JSONObject decisionOption = (JSONObject)decisionOptions.get(i);
            String number = (String)decisionOption.get("number");
            String newValueStr = (String)newValue;
            String [] newValueArray = newValueStr.split(",");
            for(int j = 0 ;j<newValueArray.length;j++){
                if(number.equals(newValueArray[j])){
                    String auditType = (String)decisionOption.get("auditType");
                    if(auditType != null && auditComment != null && !auditType.equals(auditComment.get("decisiontype"))){
                        getModel().setValue(propName ,oldValue ,rowIndex);
                        this.getView().getParentView().showTipNotification(ResManager.loadKDString("\u60a8\u9009\u62e9\u7684\u51b3\u7b56\u9879\u4e0e\u5ba1\u6279\u610f\u89c1\u7684\u51b3\u7b56\u7c7b\u578b\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "WorkflowCommonAuditCommentPlugin_1", "bos-wf-formplugin"));
                        this.getView().sendFormAction(this.getView().getParentView());
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A picker closed without a selection returns null and leaves the grid unchanged.
        if (returnData == null) {
            return;
        }
        if (AUDITCOMMENTS_CONTENT.equals(actionId)) {
            setCloseDataForCommentsContent(returnData);
        }
    }

    private void setCloseDataForCommentsContent(Object returnData){
        ListSelectedRowCollection datas = (ListSelectedRowCollection)returnData;
        // Default decision item
        if(datas != null){
            if(datas.size()>0){
                // New rows are appended after the existing ones; entryRowCount marks the next row
                // to fill.
                int entryRowCount = getModel().getEntryRowCount(AUDITCOMMENTS);
                // One row is created for each selected item before any is filled.
                getModel().batchCreateNewEntryRow(AUDITCOMMENTS, datas.size());
                List<Object> numbers = new ArrayList<Object>();
                for(ListSelectedRow data : datas){
                    //find entryValue decision itemsnum corresponding decisionoptionJSONObject
                    QFilter filter1 = new QFilter("id", "=", data.getPrimaryKeyValue());
                    QFilter [] qFilter = new QFilter[]{filter1};
                    // The selected comment's decision type chooses which options apply; the first
                    // matching option number becomes the row's decision.
                    DynamicObject auditComment = QueryServiceHelper.queryOne("wf_commonauditcommenttree", "decisiontype", qFilter);
                    JSONObject properties = this.getCellProperties();//Get cell Properties Properties
                    JSONArray decisionOptions = (JSONArray) properties.get("decisionOptions");
                    for(int i = 0; i < decisionOptions.size(); i++){
                        JSONObject decisionOption = (JSONObject)decisionOptions.get(i);
                        if(auditComment.get("decisiontype").equals(decisionOption.get("auditType"))){
                            numbers.add(decisionOption.get("number"));
                        }
                    }
                    // When no option matches, the row index is not advanced, so the next selection
                    // fills the same row.
                    if(numbers != null && numbers.size()>0){
                        getModel().setValue(AUDITCOMMENTS_DECISION, numbers.get(0) , entryRowCount);
                        String number = data.getNumber();
                        getModel().setValue(AUDITCOMMENTS_CONTENT, data.getName(), entryRowCount);
                        getModel().setValue(AUDITCOMMENTS_NUMBER, number, entryRowCount);
                        getModel().setValue(AUDITCOMMENTS_BASEDATAID, data.getPrimaryKeyValue(), entryRowCount);
                        // The row id comes from BpmnDiffUtil.getListElementId rather than from the
                        // selected comment.
                        getModel().setValue(AUDITCOMMENTS_ID, BpmnDiffUtil.getListElementId("auditComments"), entryRowCount);
                        entryRowCount++;
                        numbers.clear();
                    }
                }
            }else{
                // An empty but non-null selection deletes every audit comment row.
                this.getModel().deleteEntryData(AUDITCOMMENTS);
            }
        }
    }
}
