/*
 * Shows the rows of one entry of a workflow bill in a full-screen mobile grid whose columns and
 * data type are built at run time from field configuration passed in the form's custom parameters.
 * getEntityType clones the form's main entity type and adds copies of the configured entry
 * properties from the bill's entity type to the grid's row type. Amount-control fields that sit
 * outside the entry go onto the header, and the helper fields that are not shown are recorded in
 * the page cache. loadCustomControlMetas and beforeBindData build the same column and hidden-panel
 * metadata, one for the client and one for the server view. afterCreateNewData fills the grid from
 * the bill JSON. An edit button opens a floating editor whose returned JSON is written back to the
 * grid and handed to the parent when the page is released.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;

/**
 * Mobile form plugin whose handlers read their inputs from the custom parameters of the form show
 * parameter: bill type number, entry key, config field array, hidden keys and bill JSON. Most
 * reads are cast and used without null checks, so those parameters must be set when the form is
 * opened.
 */
public class WfShowEntryDetail extends AbstractMobFormPlugin {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Key of both the grid control and the entry property on this form's own entity type; the
     * configured bill entry fields are registered into this entry's row type.
     */
    private static final String KEY_ENTRYENTITY = "mobileentryentity";
    private static final String ENTRYKEY = "entrykey";
    private static final String CONFIGFIELDS = "configfields";
    private static final String ENTRYLOCATION = "entrylocation";
    private static final String ISHEADFIELD = "isheadfield";
    private static final String BILLTYPE = "billtype";
    /**
     * Custom parameter holding the list of field keys to leave out of the grid columns; contains
     * is called on it without a null test, so it has to be present.
     */
    private static final String DISVISBLENUMBER = "disvisblenumber";
    /**
     * Key of a hidden flex panel that holds amount-control fields from the bill header, so their
     * values exist on the form without being shown.
     */
    private static final String FLEXHIDE = "flexhide";
    private static final String FIELDKEY = "fieldkey";
    private static final String EDIT = "edit";
    /**
     * Used both as a custom parameter carrying the bill as JSON and as the page-cache key for the
     * latest JSON returned by the edit form.
     */
    private static final String DYNAMICOBJECTINFO = "dynamicObjectInfo";
    private static final String FONTSIZE = "fontsize";
    private static final String FIELDID = "fieldid";
    private static final String EDITABLE = "editable";
    private static final String BILLID = "billid";

    /**
     * Only the edit button gets a click listener here.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{EDIT});
    }

    /**
     * Opens the floating edit form wf_editentrydetail with all of this form's custom parameters,
     * titled with the entry name, and does nothing when the billid parameter is empty; its result
     * comes back through closedCallBack under the action id updateEntryInfo.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if(EDIT.equals(key)) {
            String billId = (String) this.getView().getFormShowParameter().getCustomParam(BILLID);
            if(WfUtils.isEmpty(billId)) {
                return;
            }
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setFormId("wf_editentrydetail");
            parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            // The cache holds JSON only after closedCallBack has stored an edit result; otherwise
            // the dynamicObjectInfo parameter copied above is passed on unchanged, so repeated
            // edits start from the latest values.
            if(getPageCache().get(DYNAMICOBJECTINFO) != null) {
                parameter.setCustomParam(DYNAMICOBJECTINFO, getPageCache().get(DYNAMICOBJECTINFO));
            }
            String entryName = getEntryName(this.getView().getFormShowParameter());
            parameter.setCaption(entryName);
            parameter.setCloseCallBack(new CloseCallBack(this, "updateEntryInfo"));
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Applies the edit form's result, which is the whole bill as JSON, parsed with the bill type.
     * For every mobile summary config row that is editable and located in this entry, the field's
     * value in each bill entry row is written to the grid row with the same index; non-editable
     * fields are left as shown.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if("updateEntryInfo".equals(callBackID)) {
            if(event.getReturnData() != null){
                String currentEntryKey = (String) parameter.getCustomParam(ENTRYKEY);
                String dynamicObjectInfo = (String) event.getReturnData();
                String billType = (String) parameter.getCustomParam(BILLTYPE);
                DynamicObject billInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo,billType);
                DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(currentEntryKey);

                // The config rows here come from wf_mbillsummary_cfg, loaded by the billsummaryid
                // parameter, not from the configfields parameter.
                Long billSummaryId = (Long) parameter.getCustomParam("billsummaryid");
                DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingle(billSummaryId,"wf_mbillsummary_cfg");
                DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
                for(DynamicObject object:entries){
                    String fieldkey = object.getString(FIELDKEY);
                    String entryKey = object.getString(ENTRYLOCATION);
                    boolean editable = object.getBoolean(EDITABLE);
                    if(editable && entryKey != null && entryKey.equals(currentEntryKey)){
                        // Rows are matched by position: bill entry row 0 goes to grid row 0, row 1
                        // to grid row 1, and so on.
                        for(int i=0;i<datas.size();i++){
                            this.getModel().setValue(fieldkey,datas.get(i).get(fieldkey),i);
                        }
                    }
                }

                this.getView().updateView();
                // Caching the JSON lets the next edit and pageRelease work with the edited bill.
                getPageCache().put(DYNAMICOBJECTINFO, (String) event.getReturnData());
            }
        }

    }

    /**
     * Hands the cached edited JSON to the parent view, then closes; when no edit has returned data
     * the cache entry is null, and null is what the parent receives.
     */
    @Override
    public void pageRelease(EventObject e) {
        this.getView().returnDataToParent(getPageCache().get(DYNAMICOBJECTINFO));
        this.getView().close();
    }

    /**
     * Sets the caption to the localized entry name before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String entryName = getEntryName(formShowParameter);
        formShowParameter.setCaption(entryName);
    }

    /**
     * Returns the entry's display name in the current request language, taken from the
     * entrylocationname object of the first non-head config field whose entrylocation equals the
     * entry key. For example, with the language zh_CN it reads entrylocationname.zh_CN. If no
     * config field matches, the result is an empty string.
     */
    private String getEntryName(FormShowParameter formShowParameter) {
        String entryKey = (String) formShowParameter.getCustomParam(ENTRYKEY);
        JSONArray configFields = (JSONArray) formShowParameter.getCustomParam(CONFIGFIELDS);
        String entryName = "";
        for(int i=0; i<configFields.size();i++){
            JSONObject configField = configFields.getJSONObject(i);
            if(configField.getBoolean(ISHEADFIELD) == false && entryKey.equals(configField.getString(ENTRYLOCATION))){
                JSONObject entryLocationName = configField.getJSONObject("entrylocationname");
                entryName = entryLocationName.getString(RequestContext.get().getLang().toString());
                break;
            }
        }
        return entryName;
    }

    /**
     * Sends the client the dynamic controls: the grid's column definitions and the hidden panel's
     * items, both built by createMetaNotByConfig. beforeBindData builds the same metadata from the
     * same parameters for the server-side controls.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter showParameter = (FormShowParameter)e.getSource();
        String entryKey = (String) showParameter.getCustomParam(ENTRYKEY);

        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        String number = (String) showParameter.getCustomParam(BILLTYPE);
        JSONArray configFields = (JSONArray) showParameter.getCustomParam(CONFIGFIELDS);
        List<String> hideKeys = (List<String>) showParameter.getCustomParam(DISVISBLENUMBER);
        FlexPanelAp uiHeadMetaHide = new FlexPanelAp();
        uiHeadMetaHide.setKey(FLEXHIDE);
        createMetaNotByConfig(null,uiHeadMetaHide,entryAp,number,null,null,null, configFields, entryKey, hideKeys);

        Map<String, Object> mapEntry = new HashMap();
        mapEntry.put("id", KEY_ENTRYENTITY);
        // Only the columns part of the generated grid control and the items part of the panel are
        // sent, keyed by the ids of the controls already on the form; the grid is also marked
        // striped.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("isGridStriped",Boolean.TRUE);
        e.getItems().add(mapEntry);

        Map<String, Object> mapFlexHide = new HashMap();
        mapFlexHide.put("id", FLEXHIDE);
        mapFlexHide.put("items",uiHeadMetaHide.createControl().get("items"));
        e.getItems().add(mapFlexHide);

    }

    /**
     * Fills the model. Without a bill id the grid gets one empty row and nothing else. Otherwise
     * the bill is parsed from the dynamicObjectInfo parameter. Header fields recorded as hidden
     * are copied to the header. One grid row is then created per bill entry row, holding the
     * configured non-hidden columns and the hidden entry fields.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billId = (String) formShowParameter.getCustomParam(BILLID);
        if(StringUtils.isBlank(billId)){
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, 1);
            return;
        }

        String billType = (String) formShowParameter.getCustomParam(BILLTYPE);
        String entrykey = (String) formShowParameter.getCustomParam(ENTRYKEY);
        JSONArray configfields = (JSONArray) formShowParameter.getCustomParam(CONFIGFIELDS);
        List<String> hideKeys = (List<String>) formShowParameter.getCustomParam(DISVISBLENUMBER);
        String dynamicObjectInfo = (String) formShowParameter.getCustomParam(DYNAMICOBJECTINFO);
        // The bill type number is needed to parse the JSON into a typed DynamicObject.
        DynamicObject bill = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo,billType);

        List<JSONObject> entryColumns = new ArrayList<>();
        boolean isToHandle = "toHandle".equals(formShowParameter.getCustomParam("type"));
        boolean isShowEdit = false;
        // Column selection matches createMetaNotByConfig (non-head, in this entry, not in
        // hideKeys), so the values set below line up with the built columns.
        for(int i=0; i<configfields.size();i++){
            JSONObject configField = configfields.getJSONObject(i);
            if(configField.getBoolean(ISHEADFIELD) == false && entrykey.equals(configField.getString(ENTRYLOCATION)) && !hideKeys.contains(configField.getString(FIELDKEY))){
                entryColumns.add(configField);
                // The edit button becomes visible only when at least one shown column is editable
                // and the type parameter is toHandle; an editable column on a form opened with any
                // other type keeps it hidden.
                if(configField.getBoolean(EDITABLE) == true && isToHandle){
                    isShowEdit = true;
                }
            }
        }

        this.getView().setVisible(isShowEdit, new String[]{EDIT});

        // This list and hideEntryFields below are the JSON lists stored by registEntityType; a
        // null or empty list skips the copy.
        List<String> hideHeadFields = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("hideHeadFields"), List.class);
        if(hideHeadFields != null && !hideHeadFields.isEmpty()) {
            for(String fieldKey : hideHeadFields) {
                this.getModel().setValue(fieldKey,bill.get(fieldKey));
            }
        }

        MetadataReader reader = new MetadataReader();
        DynamicObjectCollection datas = (DynamicObjectCollection) bill.get(entrykey);
        // A bill without rows for this entry ends here and no grid rows are created.
        if(datas == null || datas.isEmpty()){
            return;
        }
        // All grid rows are created in one batch before values are set by row index.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, datas.size());
        for(int i=0; i<datas.size(); i++) {

            for(JSONObject column :entryColumns){
                String columnId = column.getString(FIELDKEY);

                Object value = null;
                try {
                    // Reading fails for a configured field that is not a property of the bill
                    // entry row. The catch treats that field as a basedata property field and
                    // takes the value from the refDisplayProp of the basedata object stored under
                    // its referenced basedata field's key.
                    value = datas.get(i).get(columnId);
                }catch (Exception e1){
                    String number = (String) this.getView().getFormShowParameter().getCustomParam(BILLTYPE);
                    String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
                    EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
                            MetaCategory.Entity);
                    EntityItem itemById = entityMetadata.getItemById(column.getString(FIELDID));
                    BasedataPropField basedataPropField = (BasedataPropField) itemById;
                    String refDisplayProp = basedataPropField.getRefDisplayProp();
                    // If the field has no display property, or the referenced object is null, the
                    // value stays null.
                    if(refDisplayProp != null){
                        String refBaseFieldId = basedataPropField.getRefBaseFieldId();
                        Field<?> refBaseField = entityMetadata.getFieldById(refBaseFieldId);
                        String key = refBaseField.getKey();
                        Object object = datas.get(i).get(key);
                        if(object != null) {
                            value = ((DynamicObject)object).get(refDisplayProp);
                        }
                    }
                }

                try {
                    // A value the model rejects is logged with the field key, value and message,
                    // and the remaining columns are still filled.
                    this.getModel().setValue(columnId,value,i);
                }catch (Exception exception){
                    log.error(String.format(ResManager.loadKDString("新移动单据摘要分录赋值报错：字段名：%1$s，值%2$s %3$s", "WfShowEntryDetail_3", "bos-wf-formplugin", new Object[0]), columnId, value, exception.getMessage()));
                }

            }
            // Amount-control fields that registEntityType added to the row type without being
            // configured columns are copied into the same row. A failed read is logged and null is
            // written.
            List<String> hideEntryFields = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("hideEntryFields"), List.class);
            if(hideEntryFields != null && !hideEntryFields.isEmpty()) {
                for(String field : hideEntryFields) {
                    Object value = null;
                    try {
                        value = datas.get(i).get(field);
                    }catch (Exception exception){
                        log.error(String.format(ResManager.loadKDString("新移动单据摘要分录赋值报错：字段名：%1$s，值%2$s %3$s", "WfShowEntryDetail_3", "bos-wf-formplugin", new Object[0]), field, value, exception.getMessage()));
                    }
                    this.getModel().setValue(field, value,i);
                }
            }
        }
    }

    /**
     * Builds the column and hidden-panel metadata again and turns it into runtime controls. These
     * are attached to the grid and the panel already on the view, so the server-side view has
     * controls for the dynamic fields when data is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String number = (String) showParameter.getCustomParam(BILLTYPE);
        JSONArray configFields = (JSONArray) showParameter.getCustomParam(CONFIGFIELDS);
        String entryKey = (String) showParameter.getCustomParam(ENTRYKEY);

        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        List<String> hideKeys = (List<String>) showParameter.getCustomParam(DISVISBLENUMBER);
        FlexPanelAp uiHeadMetaHide = new FlexPanelAp();
        uiHeadMetaHide.setKey(FLEXHIDE);
        createMetaNotByConfig(null,uiHeadMetaHide,entryAp,number,null,
                null,null, configFields, entryKey, hideKeys);

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRYENTITY);
        List<Control> fieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();

        for(Control fieldEdit : fieldEdits) {
            // Each new column control is bound to this view before being added to the grid's
            // items.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }

        Container flexHide = (Container)this.getControl(FLEXHIDE);
        flexHide.getItems().addAll(((Container)uiHeadMetaHide.buildRuntimeControl()).getItems());
        // Registers the panel's items, including the ones just added, in the view's control index.
        this.getView().createControlIndex(flexHide.getItems());

    }

    /**
     * Queues a setCaption command with the entry name on the parent view and passes the parent to
     * sendFormAction. It then asks the client grid to go full screen and hides the panel that
     * holds the header fields.
     */
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryName = getEntryName(formShowParameter);
        IFormView parentView = this.getView().getParentView();
        parentView.executeClientCommand("setCaption",new Object[]{entryName});
        this.getView().sendFormAction(parentView);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(KEY_ENTRYENTITY, "gridFullScreen");
        this.getView().setVisible(Boolean.FALSE, new String[]{FLEXHIDE});
    }

    /**
     * The client's gridExitFullScreen event closes this form; other custom events are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getEventName();
        if("gridExitFullScreen".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Builds the design-time metadata shared by loadCustomControlMetas and beforeBindData. It
     * selects the config fields that are not head fields, belong to the entry key and are not in
     * hideKeys. It then loads the bill's form and entity runtime metadata by the bill type number
     * and adds one grid column per selected field found in the entry.
     */
    private void createMetaNotByConfig(FlexPanelAp uiHeadMeta, FlexPanelAp uiHeadMetaHide,  EntryAp uiContainerMeta,
               String number, List<String> disVisibleNumbers, String billId, String billSummaryNumber, JSONArray configFields, String entryKey, List<String> hideKeys){
        List<String> fields = new ArrayList<>();
        // Keyed by field key, so a duplicate key in the config keeps the last config object for
        // every occurrence in the fields list.
        Map<String, JSONObject> configInfos = new HashMap<>();
        for(int i=0; i<configFields.size();i++){
            JSONObject configField = configFields.getJSONObject(i);
            if(configField.getBoolean(ISHEADFIELD) == false && entryKey.equals(configField.getString(ENTRYLOCATION)) && !hideKeys.contains(configField.getString(FIELDKEY))){
                fields.add(configField.getString(FIELDKEY));
                configInfos.put(configField.getString(FIELDKEY),configField);
            }
        }

        MetadataReader reader = new MetadataReader();
        String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(fid, MetaCategory.Form);

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
                MetaCategory.Entity);

        List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
        List<String> hideColumns = new ArrayList<>();
        for(String field :fields){
            JSONObject fieldConfig = configInfos.get(field);
            // The entry is looked up case-insensitively by key among the root entity's items, then
            // the field among the entry's items; a missing entry or field is logged and skipped.
            EntityItem enItem = findEntityItem(entities, entryKey);
            if (enItem != null) {
                EntryEntity entry = (EntryEntity) enItem;
                enItem = findEntityItem(entry.getItems(), field);

                // The bill form's control with the configured field id supplies display settings
                // such as the format string; when it is absent or not a FieldAp, those settings
                // are not applied.
                ControlAp<?> formItem = formMetadata.getItem(fieldConfig.getString(FIELDID));
                if (enItem != null) {
                    if (enItem instanceof AmountField) {
                        AmountField tempItem = (AmountField) enItem;
                        Field<?> controlField = tempItem.getControlField();
                        // An amount field whose control field has a parent id different from the
                        // entry's id refers to a field outside the entry, such as a header
                        // currency. That field goes into the hidden panel once, tracked by
                        // hideColumns, so two amounts sharing it add it only once.
                        if (entry.getId()!=null &&controlField!=null &&
                                !entry.getId().equals(controlField.getParentId())) {
                            if (!hideColumns.contains(controlField.getKey())) {
                                addDynamicFieldAp(controlField, uiHeadMetaHide);
                                hideColumns.add(controlField.getKey());
                            }
                        }
                    }
                    addDynamicEntryFiledAp(entryKey,enItem,uiContainerMeta,fieldConfig,formItem);
                }
                else {
                    log.error(field + " not found!");
                }
            }
            else {
                log.error(entryKey + " not found!");
            }
        }

    }

    /**
     * Adds a field control for an entity item to the panel, with id and key both set to the item
     * key and the name taken from the item; the field binding is set only when the item is a
     * Field.
     */
    private void addDynamicFieldAp(EntityItem<?> entityItem, FlexPanelAp uiHeadMeta) {
        FieldAp fieldAp = new FieldAp();
        Field field = null;
        if(entityItem instanceof Field) {
            field = (Field<?>)entityItem;
            fieldAp.setField(field);
        }

        fieldAp.setId(entityItem.getKey());
        fieldAp.setKey(entityItem.getKey());
        fieldAp.setName(entityItem.getName());

        uiHeadMeta.getItems().add(fieldAp);
    }

    /**
     * Creates a grid column for the entry field with id and key set to the field key and the title
     * taken from the config's fieldname in zh_CN, zh_TW and en_US. It is styled from the config
     * object dyn and, when that is a FieldAp, from the bill form's control. The column fires no
     * update events and shows no title.
     */
    private void addDynamicEntryFiledAp(String entryKey, EntityItem<?> item, EntryAp entryAp, JSONObject dyn,ControlAp<?> formItem){
        String fieldkey = item.getKey();
        EntryFieldAp entryFldAp = new EntryFieldAp();
        entryFldAp.setId(fieldkey);
        entryFldAp.setKey(fieldkey);

        JSONObject fieldNameJson = dyn.getJSONObject("fieldname");
        LocaleString fieldName = new LocaleString();
        fieldName.put(Lang.zh_CN.name(),fieldNameJson.getString(Lang.zh_CN.name()));
        fieldName.put(Lang.zh_TW.name(),fieldNameJson.getString(Lang.zh_TW.name()));
        fieldName.put(Lang.en_US.name(),fieldNameJson.getString(Lang.en_US.name()));
        entryFldAp.setName(fieldName);

        entryFldAp.setFireUpdEvt(false);
        if(formItem instanceof FieldAp) {
            entryFldAp.setNoDisplayScaleZero(((FieldAp)formItem).isNoDisplayScaleZero());
            entryFldAp.setDisplayFormatString(((FieldAp)formItem).getDisplayFormatString());
        }

        // Width and font color are set only when the config holds a non-blank value.
        if(StringUtils.isNotBlank(dyn.getString("fieldpercent"))) {
            entryFldAp.setWidth(new LocaleString(dyn.getString("fieldpercent")));
        }
        if(StringUtils.isNotBlank(dyn.getString("fontcolor"))) {
            entryFldAp.setForeColor(dyn.getString("fontcolor"));
        }

        // A font size of 0 keeps the default; a size of 14 sets both the column font size and the
        // field font size to 14.
        if(dyn.getInteger(FONTSIZE) != 0) {
            entryFldAp.setFontSize(dyn.getInteger(FONTSIZE));
            entryFldAp.setFieldFontSize(dyn.getInteger(FONTSIZE));
        }
        // Editable fields get an empty lock; the rest are locked in the edit state, so for example
        // editable=false yields the lock value edit.
        if(dyn.getBoolean(EDITABLE)) {
            entryFldAp.setLock("");
        }else {
            entryFldAp.setLock("edit");
        }

        entryFldAp.setFieldTextAlign("center");

        entryFldAp.setField((Field<?>)item);
        entryFldAp.setShowTitle(false);
        entryAp.getItems().add(entryFldAp);

    }

    /**
     * Returns the first item whose key equals the given key ignoring case, so EntryEntity matches
     * entryentity; returns null when none matches.
     */
    private EntityItem<?> findEntityItem(List<EntityItem<?>> entities, String key){
        for(EntityItem item: entities){
            if(item.getKey().equalsIgnoreCase(key))
                return item;
        }
        return null;
    }

    /**
     * Replaces the form's entity type with a clone to which registDynamicBillProps adds the bill's
     * entry properties; a clone failure is rethrown as a KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        this.registDynamicBillProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * The bill type parameter, held in billId here, names the bill's entity type read from
     * EntityMetadataCache. The entry is registered only when the billid parameter, held in pkId,
     * is non-null; otherwise an error notification is shown and the clone is left without the
     * added properties.
     */
    private void registDynamicBillProps(MainEntityType summarymob){
        MobileFormShowParameter showParameter = (MobileFormShowParameter)this.getView().getFormShowParameter();
        String pkId = (String) showParameter.getCustomParam(BILLID);

        String billId = (String) showParameter.getCustomParam(BILLTYPE);

        //摘要实体编码
        String billSummaryNumber = (String) showParameter.getCustomParam("billsummarynumber");
        if(pkId != null){
            MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billId);
            this.registEntryEntity(billEntityType, summarymob, billId,billSummaryNumber);
        } else {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("实体Id为空！", "WfShowEntryDetail_1", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * Walks every entity of the bill's type and, for each entry type whose name equals the entry
     * key parameter, registers its properties into the row type of this form's mobileentryentity
     * entry property.
     */
    private void registEntryEntity(MainEntityType srcMainType,MainEntityType targetMainType,String number,String billSummaryNumber){
        Map<String, EntityType> billEntities = srcMainType.getAllEntities();
        Set<Map.Entry<String, EntityType>> billEntrySet = billEntities.entrySet();
        Iterator<Map.Entry<String, EntityType>> billIterator = billEntrySet.iterator();

        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam(ENTRYKEY);

        while(billIterator.hasNext()) {
            EntityType billEntityType = billIterator.next().getValue();
            if(EntryType.class.isInstance(billEntityType) && entryKey.equals(billEntityType.getName())) {
                EntryProp prop = (EntryProp) targetMainType.getProperty(KEY_ENTRYENTITY);
                this.registEntityType(billEntityType,
                        prop.getDynamicCollectionItemPropertyType(), srcMainType,targetMainType);
            }
        }
    }

    /**
     * Adds copies of the configured entry fields from the bill's entry type src to the grid's row
     * type dest, and records extra fields the grid needs but does not show. Unlike the column
     * builders, this method does not filter out hideKeys, so hidden columns still get properties.
     * The two recorded lists are saved in the page cache for afterCreateNewData.
     */
    private void registEntityType(DynamicObjectType src, DynamicObjectType dest,MainEntityType srcMainType,MainEntityType targetMainType) {
        DataEntityPropertyCollection target = dest.getProperties();
        DataEntityPropertyCollection srcEntityTypeCol = src.getProperties();
        MobileFormShowParameter showParameter = (MobileFormShowParameter)this.getView().getFormShowParameter();

        String entryKey = (String) showParameter.getCustomParam(ENTRYKEY);
        JSONArray configFields = (JSONArray) showParameter.getCustomParam(CONFIGFIELDS);
        List<String> fields = new ArrayList<>();
        Map<String, String> map = new HashMap<String, String>();
        for(int i=0; i<configFields.size();i++){
            JSONObject configField = configFields.getJSONObject(i);
            if(configField.getBoolean(ISHEADFIELD) == false && entryKey.equals(configField.getString(ENTRYLOCATION))){
                fields.add(configField.getString(FIELDKEY));
                map.put(configField.getString(FIELDKEY),configField.getString(FIELDID));
            }
        }

        List<String> hideHeadFields = new ArrayList<>();
        List<String> hideEntryFields = new ArrayList<>();

        // 以下代码考虑了所属组织的情况
        String relateOrg = null;
        IDataEntityProperty p;
        IDataEntityProperty extProp = null;
        IDataEntityProperty extPropClone = null;
        for(String field : fields){
            p = srcEntityTypeCol.get(field);
            // A configured field with no property on the bill entry is looked up in the bill's
            // entity metadata by its field id. If it is a basedata property field, a plain text
            // property with its key and name is added, which afterCreateNewData fills with the
            // referenced object's display value.
            if(p == null){
                String number = (String) showParameter.getCustomParam(BILLTYPE);
                MetadataReader reader = new MetadataReader();
                String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid,
                        MetaCategory.Entity);
                EntityItem itemById = entityMetadata.getItemById(map.get(field));

                if(itemById instanceof BasedataPropField){
                    BasedataPropField basedataPropField = (BasedataPropField) itemById;
                    TextProp textProp = new TextProp();
                    textProp.setDisplayName(new LocaleString(basedataPropField.getName().toString()));
                    textProp.setPrimaryKey(false);
                    textProp.setName(basedataPropField.getKey());
                    dest.addProperty(textProp);
                }

            }else if(p instanceof AmountProp){
                // For an amount field with a control property such as a currency: if the entry
                // lacks that property, it is cloned onto the header and recorded in
                // hideHeadFields. If the entry has it but it is not a configured field, it is
                // cloned into the row type once and recorded in hideEntryFields.
                AmountProp amountProp = (AmountProp) p;
                String controlPropName = amountProp.getControlPropName();
                if(controlPropName != null){
                    if(srcEntityTypeCol.get(controlPropName) == null){
                        //币别字段注册到表头
                        registHeadFields(srcMainType,targetMainType,controlPropName);
                        if(hideHeadFields.contains(controlPropName) == false){
                            hideHeadFields.add(controlPropName);
                        }
                    }else if(fields.contains(controlPropName) == false){
                        if(hideEntryFields.contains(controlPropName) == false){
                            registEntryFields(dest,srcEntityTypeCol.get(controlPropName));
                            hideEntryFields.add(controlPropName);
                        }
                    }
                }
            }
            try {
                // Only fields backed by a source property and not yet on the row type are added,
                // so duplicate field keys and properties added earlier are skipped.
                if (target.get(field) == null && p != null){
                    // For a date field whose relateOrg names another property, that property is
                    // cloned into the row type as well, unless the row type already contains it.
                    if (DateProp.class.isInstance(p)) { // 如果字段属性relateOrg 不为空，则获取到该字段值
                        relateOrg = ((DateTimeProp) p).getRelateOrg();
                        if (WfUtils.isNotEmpty(relateOrg)) {
                            extProp = srcEntityTypeCol.get(relateOrg);
                            if(null != extProp){
                                extPropClone = (IDataEntityProperty) extProp.clone();
                                if (!target.contains(extPropClone)) {
                                    target.add(extPropClone);
                                }
                            }
                        }
                    }
                    IDataEntityProperty tmp = (IDataEntityProperty)p.clone();
                    // Multilingual text gets a fresh MuliLangTextProp linked to a text property of
                    // the same name registered on the row type's locale type.
                    if (tmp instanceof MuliLangTextProp) {
                        MuliLangTextProp langTextProp = new MuliLangTextProp();
                        langTextProp.setName((tmp).getName());
                        dest.addProperty(langTextProp);
                        DynamicObjectType localeDt = dest.getOrCreateLocaleType();
                        TextProp sp = new TextProp();
                        sp.setName((tmp).getName());
                        localeDt.registerSimpleProperty(sp);
                        DynamicCollectionProperty localeProp = dest.getLocaleProperty();
                        langTextProp.setLocaleProperty(localeProp, sp);
                    } else if (tmp instanceof BasedataProp) {
                        // For basedata, the cloned property gets a new LongProp with the same name
                        // and alias as its reference id property, and both are added, so the row
                        // type holds the id column alongside the object.
                        BasedataProp o = (BasedataProp)tmp;
                        LongProp longProp = new LongProp();
                        longProp.setName(o.getRefIdProp().getName());
                        longProp.setAlias(o.getRefIdProp().getAlias());
                        o.setRefIdProp(longProp);
                        dest.addProperty(longProp);
                        dest.addProperty(o);
                    } else if (tmp instanceof DateProp) {
                        dest.addProperty((DynamicProperty)tmp);
                    }else if (tmp instanceof DateTimeProp) {
                        ((DateTimeProp) tmp).setRelateOrg(null);
                        // A date-time property is added with relateOrg cleared, so it no longer
                        // refers to an organization property.
                        dest.addProperty((DynamicProperty) tmp);
                    } else {
                        dest.addProperty((DynamicProperty)tmp);
                    }
                }
            } catch (CloneNotSupportedException e) {
                // A field whose property cannot be cloned is logged at info level and left out of
                // the row type.
                log.info(WFMultiLangConstants.getCloneFieldError() + field);
            }
        }

        // Stored as JSON strings; afterCreateNewData reads them back as lists.
        this.getPageCache().put("hideHeadFields",SerializationUtils.toJsonString(hideHeadFields));
        this.getPageCache().put("hideEntryFields",SerializationUtils.toJsonString(hideEntryFields));

    }

    /**
     * Adds a clone of the given entry property to the row type; a clone failure is logged and the
     * property is skipped.
     */
    private void registEntryFields(DynamicObjectType dest, IDataEntityProperty iDataEntityProperty){
        try {
            IDataEntityProperty cloneField = (IDataEntityProperty)iDataEntityProperty.clone();
            dest.addProperty((DynamicProperty)cloneField);
        } catch (CloneNotSupportedException e) {
            log.info(WFMultiLangConstants.getCloneFieldError() + iDataEntityProperty);
        }
    }



    /**
     * Adds a clone of the named header property of the bill type to this form's main type, so the
     * header can hold a value, such as a currency, that entry amounts refer to; a clone failure is
     * logged.
     */
    private void registHeadFields(MainEntityType src, MainEntityType dest, String controlPropName){
        DataEntityPropertyCollection srcEntityTypeCol = src.getProperties();
        IDataEntityProperty iDataEntityProperty = srcEntityTypeCol.get(controlPropName);
        try {
            IDataEntityProperty cloneField = (IDataEntityProperty)iDataEntityProperty.clone();
            dest.addProperty((DynamicProperty)cloneField);
        } catch (CloneNotSupportedException e) {
            log.info(WFMultiLangConstants.getCloneFieldError() + iDataEntityProperty);
        }
    }
}
