/*
 * Edits the startup conditions of one process definition, whose id arrives as the "procDefId"
 * custom parameter of the form. On new data it loads the definition's startup items: each
 * non-event item becomes a row of the startitems entry, the event item fills single header fields,
 * and the default dynamic config scheme's id and modify time go into the page cache. Button clicks
 * on text fields open child forms, and their closed callbacks write the results back to the
 * focused row or the header. Clearing a condition records its rule id in the page cache for
 * deletion. On confirm, saving is refused if the scheme changed meanwhile; otherwise every row
 * plus one event item is saved, the parent list is refreshed and the form closes.
 */
package kd.bos.workflow.bpm.management.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * Every key constant below must equal a control or field key on the form, because getControl,
 * getValue and setValue look them up by these strings.
 */
public class BizFlowProcessStartupConditionPlugin extends AbstractWorkflowPlugin {
    private static final String BTN_CONFIRM = "confirm";
    private static final String ENTRYENTITY_STARTITEMS = "startitems";
    // entryentity: startitems
    private static final String STARTITEMS_ENTITYNAME = "entityname";
    private static final String STARTITEMS_ENTITYNUMBER = "entitynumber";
    private static final String STARTITEMS_STARTUPCONDITION = "startupcondition";
    private static final String STARTITEMS_ALLOWSTART = "allowstart";
    private static final String STARTITEMS_PROCESSCONFIGID = "processconfigid";
    /**
     * Holds the id of the stored condition rule for a row; it is what gets recorded for deletion
     * when the row's condition is cleared.
     */
    private static final String STARTITEMS_CONDITIONID = "conditionid";
    /**
     * Holds the rule JSON returned by the condition editor. It stays empty until the user edits
     * the condition in this session, and confirm uses that emptiness to tell a cleared rule from a
     * replaced one.
     */
    private static final String STARTITEMS_CONDITION = "condition";
    private static final String STARTITEMS_BATCHNUMNAME = "batchnumname";
    private static final String STARTITEMS_BATCHNUMBER = "batchnumber";
    /**
     * Comma-separated operation keys, such as "k1,k2"; the name field holds the matching display
     * names, and the value field holds a JSON list of maps with "number" and "name".
     */
    private static final String STARTITEMS_OPERATION = "operation";
    private static final String STARTITEMS_OPERATIONVALUE = "operationvalue";
    private static final String STARTITEMS_OPERATIONNAME = "operationname";
    private static final String EVTSTARTITEMS_EVENTNAME = "eventname";
    private static final String EVTSTARTITEMS_EVENTNUMBER = "eventnumber";
    private static final String EVTSTARTITEMS_EVENTCONDITION = "eventcondition";
    private static final String EVTSTARTITEMS_EVENTCONDITIONID = "eventconditionid";
    /**
     * Event-level counterpart of the row condition JSON: it is empty until the event condition
     * editor returns a rule in this session.
     */
    private static final String EVTSTARTITEMS_EVENTCONDITIONVALUE = "eventconditionvalue";
    private static final String EVTSTARTITEMS_EVTPROCESSCONFIGID = "evtprocessconfigid";
    /**
     * These KEY_ values are action ids passed to child forms and matched again in closedCallBack;
     * KEY_CONDITION shares its text with the row field key "condition", but the two are used in
     * different places.
     */
    private static final String KEY_BIZEVENT = "bizevent";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_EVENTCONDITION = "eventCondition";
    private static final String KEY_BATCHNUMBER = "batchnumber";
    /**
     * Page cache key for a JSON-serialized set of condition rule ids (as strings) that the user
     * has cleared in this session.
     */
    private static final String KEY_DELETED = "deleted_ids";
    private static final String KEY_SCHEME_ID = "schemeId";
    private static final String KEY_SCHEME_MODIFYTIME = "schemeModifyTime";
    private final Log log = LogFactory.getLog(getClass());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] {BTN_CONFIRM});
        // Each button listener sends its clicks to click(), so any key registered here needs a
        // case there, or the click falls to super.click.
        TextEdit startCondition = (TextEdit)getControl(STARTITEMS_STARTUPCONDITION);
        startCondition.addButtonClickListener(this);
        TextEdit batchNumberName = (TextEdit)getControl(STARTITEMS_BATCHNUMNAME);
        batchNumberName.addButtonClickListener(this);
        TextEdit bizEvent = (TextEdit)getControl(EVTSTARTITEMS_EVENTNAME);
        bizEvent.addButtonClickListener(this);
        TextEdit eventCondition = (TextEdit)getControl(EVTSTARTITEMS_EVENTCONDITION);
        eventCondition.addButtonClickListener(this);
        TextEdit operationName = (TextEdit)getControl(STARTITEMS_OPERATIONNAME);
        operationName.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // procDefId may be null. initStartItemList then logs and returns, but
        // cacheSchemeModifyTime still runs its query with it.
        Long procDefId = (Long)getView().getFormShowParameter().getCustomParam("procDefId");

        // 初始化动态流程 startItems
        this.initStartItemList(procDefId);
        // Must run after the rows exist, because it reads the entry row count and each row's
        // allowstart value.
        this.initStartItemsFieldState();
        // 缓存流程配置方案的修改时间到页面
        cacheSchemeModifyTime(procDefId);
    }

    /**
     * When no default scheme exists, nothing is cached and checkSchemeModifyState later skips its
     * check. The modify time is stored as epoch milliseconds in text form, the same form
     * checkSchemeModifyState compares against.
     */
    private void cacheSchemeModifyTime(Long procDefId) {
        QFilter[] filters = new QFilter[] {new QFilter("processdefinitionid", "=", procDefId),
            new QFilter("isdefault", "=", true)};
        List<DynamicConfigSchemeEntity> schemes = getManagementService().getDynamicConfigSchemeByFilters(filters);
        if (schemes.isEmpty()) {
            return;
        }
        // Only the first matching scheme is used.
        DynamicConfigSchemeEntity scheme = schemes.get(0);
        this.getPageCache().put(KEY_SCHEME_ID, String.valueOf(scheme.getId()));
        this.getPageCache().put(KEY_SCHEME_MODIFYTIME, String.valueOf(scheme.getModifyDate().getTime()));
    }

    private void initStartItemList(Long procDefId) {
        if (WfUtils.isEmpty(procDefId)) {
            log.info("procDefId is null! init startItems failed!");
            return;
        }
        BpmStartupItem eventItem = null;
        List<BpmStartupItem> items = getManagementService().findBpmStartupItemsByProcDefId(procDefId);
        IDataModel model = this.getModel();
        // index counts created rows, not loop turns, because event items create no row. Example:
        // items [bill A, event E, bill B] put A in row 0, B in row 1 and E into the header fields.
        int index = 0;
        for (BpmStartupItem item : items) {
            // If more than one event item is returned, only the last one seen is kept for the
            // header.
            if ("event".equals(item.getStartType())) {
                eventItem = item;
                continue;
            }
            model.createNewEntryRow(ENTRYENTITY_STARTITEMS);
            model.setValue(STARTITEMS_ENTITYNAME, item.getEntityName(), index);
            model.setValue(STARTITEMS_ENTITYNUMBER, item.getEntityNumber(), index);
            model.setValue(STARTITEMS_STARTUPCONDITION, item.getCondShowText(), index);
            model.setValue(STARTITEMS_ALLOWSTART, item.isAllowStart(), index);
            model.setValue(STARTITEMS_PROCESSCONFIGID, item.getProcessConfigId(), index);
            model.setValue(STARTITEMS_CONDITIONID, item.getConditionId(), index);
            model.setValue(STARTITEMS_BATCHNUMBER, item.getBatchNumber(), index);
            model.setValue(STARTITEMS_BATCHNUMNAME, item.getBatchNumName(), index);
            model.setValue(STARTITEMS_OPERATION, item.getOperation(), index);
            // getOperationName fills this list as a side effect, so each row keeps both the joined
            // names and the JSON form of the same operations.
            List<Map<String, String>> operations = new ArrayList<Map<String, String>>();
            model.setValue(STARTITEMS_OPERATIONNAME, this.getOperationName(item.getEntityNumber(), item.getOperation(), operations), index);
            model.setValue(STARTITEMS_OPERATIONVALUE, SerializationUtils.toJsonString(operations), index);
            ++index;
        }
        if( eventItem != null ) {
            initEventStartUpItem(eventItem);
        }
    }

    /**
     * Splits the comma-separated keys, reads the entity's runtime metadata to map each operation
     * key to its name, and joins the names found with commas, adding a {number, name} map for
     * each. Keys with no name are skipped. Example: "k1,k2" with both known gives "N1,N2" and two
     * maps. An empty operation returns "" and leaves the list untouched. Any exception is logged,
     * and the names gathered up to that point are returned.
     */
    private String getOperationName(String entityNumber, String operation, List<Map<String, String>> operations) {
        if( WfUtils.isEmpty(operation)) return "";
        String separator = ",";
        StringBuilder names = new StringBuilder();
        try {
            String[] numbers = operation.split(separator);
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
            EntityMetadata metadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            List<Operation> opers = metadata.getRootEntity().getOperations();
            // Keyed by operation key; if two operations share a key, the later one wins.
            Map<String, String> operMap = new HashMap<String, String>(8);
            for( Operation oper : opers ) {
                operMap.put(oper.getKey(), String.valueOf(oper.getName()));
            }
            int length = numbers.length;
            for( int i = 0; i < length; i++ ) {
                String number = numbers[i];
                String name = operMap.get(number);
                if( WfUtils.isEmpty(name)) continue;
                names.append(name);
                // The separator is added only when the key is not the last in the split array.
                if( i < length - 1) {
                    names.append(separator);
                }
                Map<String, String> op = new HashMap<String, String>();
                op.put("number", number);
                op.put("name", name);
                operations.add(op);
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return names.toString();
    }

    /**
     * These fields take no row index because they are single header values, not entry columns.
     */
    private void initEventStartUpItem(BpmStartupItem eventItem) {
        IDataModel model = this.getModel();
        model.setValue(EVTSTARTITEMS_EVENTNAME, eventItem.getEventName());
        model.setValue(EVTSTARTITEMS_EVENTNUMBER, eventItem.getEventNumber());
        model.setValue(EVTSTARTITEMS_EVENTCONDITION, eventItem.getCondShowText());
        model.setValue(EVTSTARTITEMS_EVENTCONDITIONID, eventItem.getConditionId());
        model.setValue(EVTSTARTITEMS_EVTPROCESSCONFIGID, eventItem.getProcessConfigId());
    }

    /**
     * Disables the condition and batch fields only on rows whose allowstart is exactly
     * Boolean.FALSE; a null value leaves the row editable. An empty entry returns before any
     * control is looked up.
     */
    private void initStartItemsFieldState() {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(ENTRYENTITY_STARTITEMS);
        if (count < 1) {
            return;
        }
        FieldEdit condition = (FieldEdit)getControl(STARTITEMS_STARTUPCONDITION);
        FieldEdit batchNumber = (FieldEdit)getControl(STARTITEMS_BATCHNUMNAME);
        for (int i = 0; i < count; ++i) {
            Object allowStart = model.getValue(STARTITEMS_ALLOWSTART, i);
            if (Boolean.FALSE.equals(allowStart)) {
                BizFlowPluginUtil.setEntryFieldEnable(false, i, condition, batchNumber);
            }
        }
    }

    /**
     * Reads only the first change in the change set. The row index matters only to the entry-field
     * handlers; the event handlers work on header fields. super.propertyChanged is called only for
     * allowstart and unhandled properties.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        switch (propName) {
            case STARTITEMS_BATCHNUMNAME:
                batchNumberChanged(newValue, rowIndex);
                break;
            case EVTSTARTITEMS_EVENTNAME:
                bizEventChanged(newValue);
                break;
            case EVTSTARTITEMS_EVENTCONDITION:
                eventConditionChanged(newValue);
                break;
            case STARTITEMS_STARTUPCONDITION:
                conditionChanged(newValue, rowIndex);
                break;
            case STARTITEMS_ALLOWSTART:
                // The base handling runs first, and then the row's dependent fields are enabled or
                // disabled.
                super.propertyChanged(e);
                changeStartItemsFieldState(newValue, rowIndex);
                break;
            case STARTITEMS_OPERATIONNAME:
                operationNameChange(newValue, rowIndex);
                break;
            default:
                super.propertyChanged(e);
                break;
        }
    }

    /**
     * Acts only when the name is cleared, blanking keys, names and JSON together so the three stay
     * consistent; non-empty names come in through setStartItemOperation.
     */
    private void operationNameChange(Object newValue, int rowIndex) {
        if( newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(STARTITEMS_OPERATION, null, rowIndex);
            this.getModel().setValue(STARTITEMS_OPERATIONNAME, null, rowIndex);
            this.getModel().setValue(STARTITEMS_OPERATIONVALUE, null, rowIndex);
        }
    }

    /**
     * Only a cleared display name is handled here; non-empty names are written together with their
     * number by the batch number callback.
     */
    private void batchNumberChanged(Object newValue, int rowIndex) {
        if( newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(STARTITEMS_BATCHNUMBER, null, rowIndex);
        }
    }
    /**
     * Clearing the event condition text drops any JSON picked in this session and records the
     * stored rule id for deletion at confirm time.
     */
    private void eventConditionChanged(Object newValue) {
        if( newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(EVTSTARTITEMS_EVENTCONDITIONVALUE, null);
            this.setDeleted(String.valueOf(this.getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONID)));
        }
    }

    /**
     * Row version of eventConditionChanged: clearing the shown text blanks the row's JSON and
     * queues the row's stored rule id for deletion.
     */
    private void conditionChanged(Object newValue, int rowIndex) {
        if( newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(STARTITEMS_STARTUPCONDITION, null, rowIndex);
            this.getModel().setValue(STARTITEMS_CONDITION, null, rowIndex);
            this.setDeleted(String.valueOf(this.getModel().getValue(STARTITEMS_CONDITIONID, rowIndex)));
        }
    }

    private void bizEventChanged(Object newValue) {
        if( newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(EVTSTARTITEMS_EVENTNUMBER, null);
        }
    }

    /**
     * Only Boolean.TRUE enables the fields; false or null disables them.
     */
    private void changeStartItemsFieldState(Object newValue, int rowIndex) {
        BizFlowPluginUtil.setEntryFieldEnable(Boolean.TRUE.equals(newValue), rowIndex,
            (FieldEdit)getControl(STARTITEMS_STARTUPCONDITION), (FieldEdit)getControl(STARTITEMS_BATCHNUMNAME));
    }

    /**
     * The entry-field cases open pages that act on the grid's focused row, so the row must be
     * focused when its button is clicked.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case STARTITEMS_STARTUPCONDITION:
                openStartCondition();
                break;
            case STARTITEMS_BATCHNUMNAME:
                openBatchNumberPage();
                break;
            case BTN_CONFIRM:
                this.confirm();
                break;
            case EVTSTARTITEMS_EVENTNAME:
                BizFlowPluginUtil.openBizEventListPage(this.getView(), this, "bizevent");
                break;
            case EVTSTARTITEMS_EVENTCONDITION:
                openEventStartCondition();
                break;
            case STARTITEMS_OPERATIONNAME:
                openOperationPage();
                break;
            default:
                super.click(evt);
                break;
        }
    }

    /**
     * Opens the form operation picker with the focused row's entity number under
     * context.processProperties.entraBill and with checkbox selection on. Its return arrives in
     * closedCallBack under action id "operation".
     */
    private void openOperationPage() {
        EntryGrid grid = (EntryGrid)this.getControl(ENTRYENTITY_STARTITEMS);
        int focusRow = grid.getEntryState().getFocusRow();
        Object entityNumber = getModel().getValue(STARTITEMS_ENTITYNUMBER, focusRow);
        Map<String, Object> processProperties = new HashMap<>();
        processProperties.put("entraBill", entityNumber);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("processProperties", processProperties);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("context", context);
        params.put("selchexkbox", true);
        String operationStr = (String)this.getModel().getValue(STARTITEMS_OPERATION, focusRow);
        if (WfUtils.isNotEmpty(operationStr)) {
            // Rejoins the split keys with commas, so "k1,k2" is passed as "k1,k2" (as a
            // StringBuilder) to preselect the current operations.
            StringBuilder selectValues = new StringBuilder();
            String[] operations = operationStr.split(",");
            int size = operations.length;
            for (int i = 0; i < size; ++i) {
                String operation = operations[i];
                selectValues.append(operation);
                if (i < size - 1) {
                    selectValues.append(",");
                }
            }
            params.put("selectValues", selectValues);
        }
        FormShowParameter showParameter = this.getShowParameter("operation", "wf_formoperation");
        showParameter.setCustomParams(params);
        getView().showForm(showParameter);
    }

    /**
     * The KEY_BATCHNUMBER action id sends the picker's result to batchNumberCallBack.
     */
    private void openBatchNumberPage() {
        BizFlowPluginUtil.showBatchNumberPage(this.getView(), this, ENTRYENTITY_STARTITEMS, STARTITEMS_BATCHNUMBER,
            STARTITEMS_ENTITYNUMBER, KEY_BATCHNUMBER);
    }

    /**
     * Reads the focused row's stored rule id, session JSON and entity number, so the editor opens
     * on that row's condition.
     */
    private void openStartCondition() {
        EntryGrid grid = (EntryGrid)getControl(ENTRYENTITY_STARTITEMS);
        int focusRow = grid.getEntryState().getFocusRow();
        Object conditionId = getModel().getValue(STARTITEMS_CONDITIONID, focusRow);
        Object conditionValue = getModel().getValue(STARTITEMS_CONDITION, focusRow);
        String entityNumber = (String)getModel().getValue(STARTITEMS_ENTITYNUMBER, focusRow);
        openConditionRule(ConditionalRuleType.bpmProcStartUp, conditionId, conditionValue, KEY_CONDITION, entityNumber);
    }
    /**
     * Event conditions pass no entity number, so openConditionRule adds no "entityNumber"
     * parameter.
     */
    private void openEventStartCondition() {
        Object conditionId = getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONID);
        Object conditionValue = getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONVALUE);
        openConditionRule(ConditionalRuleType.eventStartUp, conditionId, conditionValue, KEY_EVENTCONDITION, null);
    }

    /**
     * Opens the condition rule editor for the process. JSON already returned in this session takes
     * precedence and is passed as "value"; otherwise the stored rule id is passed as "condruleid".
     * The caption comes from the rule type's name, the title bar is hidden, and callBackId decides
     * which callback receives the result.
     */
    private void openConditionRule(ConditionalRuleType ruleType, Object conditionId, Object conditionValue, String callBackId,
        String entityNumber) {
        Long procDefId = (Long)getView().getFormShowParameter().getCustomParam("procDefId");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("procDefId", procDefId);
        params.put("openType", "managermentCenter");
        String type = ruleType.toString();
        params.put("type", type);
        if (WfUtils.isNotEmptyString(conditionValue)) {
            params.put("value", conditionValue);
        } else {
            params.put("condruleid", String.valueOf(conditionId));
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.put("entityNumber", entityNumber);
        }
        String caption = ConditionalRuleType.getTypeName(type);
        FormShowParameter parameter = this.getShowParameter(callBackId, "wf_conditionrule_update", caption, params);
        parameter.setShowTitle(false);
        getView().showForm(parameter);
    }

    /**
     * Returns null when no scheme id was cached or when the scheme's current modify time, in
     * milliseconds, matches the cached one. Otherwise it returns a localized message saying the
     * scheme was changed after this form opened.
     */
    private String checkSchemeModifyState() {
        String schemeId = this.getPageCache().get(KEY_SCHEME_ID);
        if (WfUtils.isEmpty(schemeId)) {
            return null;
        }
        DynamicConfigSchemeEntity scheme = (DynamicConfigSchemeEntity)getRepositoryService().findEntityById(
            Long.valueOf(schemeId), "wf_processdynamicconfig", "modifyDate");
        if (!String.valueOf(scheme.getModifyDate().getTime()).equals(this.getPageCache()
            .get(KEY_SCHEME_MODIFYTIME))) {
            return ResManager.loadKDString("流程配置方案已被修改，请重新打开启动条件页面后设置。", "BizFlowProcessStartupConditionPlugin_2",
                "bos-wf-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * Refuses to save while the scheme is stale; otherwise it turns every entry row plus one event
     * item into BpmStartupItem objects and saves them in a single call.
     */
    private void confirm() {
        String result = checkSchemeModifyState();
        if (result != null) {
            this.getView().showTipNotification(result);
            return;
        }
        String delIds = this.getPageCache().get(KEY_DELETED);
        Set<String> ids = new HashSet<String>();
        if (WfUtils.isNotEmpty(delIds)) {
            // Rule ids cleared during this session, restored from the JSON set in the page cache;
            // the set stays empty when nothing was cleared.
            ids = (Set<String>)SerializationUtils.fromJsonString(delIds, Set.class);
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY_STARTITEMS);
        List<BpmStartupItem> items = new ArrayList<BpmStartupItem>();
        for (DynamicObject row : collection) {
            Long condRuleId = row.getLong(STARTITEMS_CONDITIONID);
            BpmStartupItem item = new BpmStartupItem();
            item.setAllowStart(row.getBoolean(STARTITEMS_ALLOWSTART));
            item.setCondition(row.getString(STARTITEMS_CONDITION));
            item.setConditionId(condRuleId);
            item.setProcessConfigId(row.getLong(STARTITEMS_PROCESSCONFIGID));
            item.setEntityNumber(row.getString(STARTITEMS_ENTITYNUMBER));
            item.setBatchNumber(row.getString(STARTITEMS_BATCHNUMBER));
            item.setBatchNumName(row.getString(STARTITEMS_BATCHNUMNAME));
            item.setOperation(row.getString(STARTITEMS_OPERATION));
            item.setOperationValue(row.getString(STARTITEMS_OPERATIONVALUE));
            // A row's rule is flagged deleted only when it has an id, that id was cleared in this
            // session, and no new JSON was picked afterwards. Example: rule 101 cleared gives ids
            // {"101"} and empty condition, so it is flagged; had a new rule been chosen later, the
            // condition JSON would be non-empty and no flag set.
            if (WfUtils.isNotEmpty(condRuleId) && ids.contains(String.valueOf(condRuleId))
                && WfUtils.isEmpty(item.getCondition())) {
                item.setCondRuleDeleted(true);
            }
            items.add(item);

        }
        // The event item is built and appended even when no event was chosen; its condition
        // defaults to "" when no JSON was picked.
        String eventCondition = "";
        String eventName = (String)getModel().getValue(EVTSTARTITEMS_EVENTNAME);
        String eventNumber = (String)getModel().getValue(EVTSTARTITEMS_EVENTNUMBER);
        Long eventProcConfigId = (Long)getModel().getValue(EVTSTARTITEMS_EVTPROCESSCONFIGID);
        Object conditionValue = getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONVALUE);
        if( conditionValue != null ) {
            eventCondition = conditionValue.toString().trim();
        }
        BpmStartupItem eventItem = new BpmStartupItem();
        eventItem.setProcessConfigId(eventProcConfigId);
        eventItem.setCondition(eventCondition);
        Long conditionId = (Long)getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONID);
        if( WfUtils.isNotEmpty(conditionId)) {
            eventItem.setConditionId(conditionId);
            // As with the entry rows, the event rule is flagged deleted when its id is recorded
            // and no new condition was chosen later, and also when the shown condition text
            // equals the empty string.
            if( (ids.contains(String.valueOf(conditionId)) && WfUtils.isEmpty(eventCondition))
                || "".equals(getModel().getValue(EVTSTARTITEMS_EVENTCONDITION))) {
                eventItem.setCondRuleDeleted(true);
            }
        }
        Long procDefId = (Long)this.getView().getFormShowParameter().getCustomParam("procDefId");
        eventItem.setProcDefId(procDefId);
        eventItem.setStartType("event");
        eventItem.setEventName(eventName);
        eventItem.setEventNumber(eventNumber);
        items.add(eventItem);

        // After saving, the parent, if any, gets a success message for 3000 ms, its "billlistap"
        // control is refreshed, and sendFormAction passes those updates to the parent before this
        // form closes.
        getManagementService().updateBpmStartupCondition(procDefId, items);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("操作成功。", "BizFlowProcessStartupConditionPlugin_1",
                "bos-wf-formplugin", new Object[0]), 3000);
            parentView.updateView("billlistap");
            getView().sendFormAction(parentView);
        }
        // Closing runs beforeClosed, which clears this form's page cache keys.
        getView().close();
    }

    /**
     * A null return value means the child form returned nothing, so nothing changes. The
     * "operation" case has no break and falls into default, which only breaks.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case KEY_CONDITION:
                conditionCallBack(returnData);
                break;
            case KEY_BATCHNUMBER:
                batchNumberCallBack(returnData);
                break;
            case KEY_EVENTCONDITION:
                eventConditionCallBack(returnData);
                break;
            case KEY_BIZEVENT:
                bizEventCallBack(returnData);
                break;
            case "operation" :
                setStartItemOperation(returnData);
            default:
                break;
        }
    }

    /**
     * Expects a list of maps with "name" and "number". getNotOverlengthOperations, called with
     * 300, may return fewer entries; the kept ones are joined in order. Example: {k1,N1},{k2,N2}
     * gives operation "k1,k2" and name "N1,N2". A tip is shown when some selections were dropped.
     */
    private void setStartItemOperation(Object returnData) {
        if( returnData instanceof List ) {
            EntryGrid grid = (EntryGrid)this.getControl(ENTRYENTITY_STARTITEMS);
            int focusRow = grid.getEntryState().getFocusRow();
            List<Map<String, Object>> datas = (List<Map<String, Object>>)returnData;
            List<Map<String, Object>> operations = BizFlowPluginUtil.getNotOverlengthOperations(datas, 300);
            StringBuilder operateName = new StringBuilder();
            StringBuilder operateNumber = new StringBuilder();
            int size = operations.size();
            for( int i = 0; i < size; i++ ) {
               Map<String, Object> operation = operations.get(i);
               operateName.append(operation.get("name"));
               operateNumber.append(operation.get("number"));
               if( i < size - 1 ) {
                   operateName.append(',');
                   operateNumber.append(',');
               }
            }
            // The joined values are stored on the focused row; a non-empty name leaves
            // operationNameChange with nothing to clear.
            this.getModel().setValue(STARTITEMS_OPERATION, operateNumber, focusRow);
            this.getModel().setValue(STARTITEMS_OPERATIONNAME, operateName, focusRow);
            this.getModel().setValue(STARTITEMS_OPERATIONVALUE, SerializationUtils.toJsonString(operations), focusRow);
            if( operations.size() < datas.size()) {
                getView().showTipNotification(WFMultiLangConstants.getOperationOverlengthTip());
            }
        }
    }

    /**
     * Copies the picked event's name and number into the header; return data that is not a Map is
     * ignored.
     */
    private void bizEventCallBack(Object returnData) {
        if ( returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;
            Object name = data.get("name");
            Object number = data.get("number");
            this.getModel().setValue(EVTSTARTITEMS_EVENTNAME, name );
            this.getModel().setValue(EVTSTARTITEMS_EVENTNUMBER, number);
        }
    }

    /**
     * Parses the returned rule JSON only to get its localized show text. If parsing fails, the old
     * rule id is queued for deletion and both fields become "", which confirm also treats as a
     * deleted event rule. The text is set before the JSON, so if eventConditionChanged runs for an
     * empty text, its clearing cannot overwrite the JSON written afterwards.
     */
    private void eventConditionCallBack(Object returnData) {
        String data = null;
        if (returnData instanceof String && WfUtils.isNotEmpty(data = returnData.toString())) {
            String showText = "";
            IDataModel model = this.getModel();
            try {
                ConditionalRuleEntity condRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(data);
                showText = condRule.getShowtext().getLocaleValue();
            } catch (Exception e) {
                log.info("the returnData cann't convert to ConditionRuleEntity!" + e.getMessage());
                this.setDeleted(String.valueOf(model.getValue(EVTSTARTITEMS_EVENTCONDITIONID)));
                data = "";
            }
            model.setValue(EVTSTARTITEMS_EVENTCONDITION, showText);
            model.setValue(EVTSTARTITEMS_EVENTCONDITIONVALUE, data);
        }
    }

    /**
     * The helper writes the returned batch number and name into the entry's batch fields.
     */
    private void batchNumberCallBack(Object returnData) {
        BizFlowPluginUtil.setStartItemBatchNumber(this.getView(), returnData, ENTRYENTITY_STARTITEMS, STARTITEMS_BATCHNUMBER, STARTITEMS_BATCHNUMNAME);
    }

    /**
     * Row version of eventConditionCallBack: it applies to the grid's focused row, and a JSON that
     * fails to parse queues that row's stored rule id for deletion and stores empty JSON and text.
     */
    private void conditionCallBack(Object returnData) {
        String data = null;
        if (returnData instanceof String && WfUtils.isNotEmpty(data = returnData.toString())) {
            String showText = "";
            IDataModel model = this.getModel();
            EntryGrid grid = (EntryGrid)this.getControl(ENTRYENTITY_STARTITEMS);
            int focusRow = grid.getEntryState().getFocusRow();
            try {
                ConditionalRuleEntity condRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(data);
                showText = condRule.getShowtext().getLocaleValue();
            } catch (Exception e) {
                log.info("the returnData cann't convert to ConditionRuleEntity!" + e.getMessage());
                this.setDeleted(String.valueOf(model.getValue(STARTITEMS_CONDITIONID, focusRow)));
                data = "";
            }
            model.setValue(STARTITEMS_CONDITION, data, focusRow);
            model.setValue(STARTITEMS_STARTUPCONDITION, showText, focusRow);
        }
    }

    /**
     * Adds one rule id to the JSON set kept in the page cache, so the ids survive between requests
     * until confirm reads them. Null or blank ids are ignored, and a repeated id is stored once.
     */
    private void setDeleted(String conditionId) {
        if( conditionId == null || "".equals(conditionId.trim())) return;
        String delIds = this.getPageCache().get(KEY_DELETED);
        Set<String> ids = null;
        if (WfUtils.isEmpty(delIds)) {
            ids = new HashSet<String>();
        } else {
            ids = (Set<String>)SerializationUtils.fromJsonString(delIds, Set.class);
        }
        ids.add(conditionId);
        this.getPageCache().put(KEY_DELETED, SerializationUtils.toJsonString(ids));
    }

    /**
     * Removes the deleted ids and the scheme id and time from this page's cache, so none of them
     * outlives the form.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getPageCache().remove(KEY_DELETED);
        this.getPageCache().remove(KEY_SCHEME_ID);
        this.getPageCache().remove(KEY_SCHEME_MODIFYTIME);
    }
}
