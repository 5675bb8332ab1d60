/*
 * Edits a workflow participant of type role, made of a role, a business-bill organization and up
 * to four role dimensions. After new data, init resolves the source bill of the process or current
 * node and collects its organization fields into fieldMap, then load fills the form from the saved
 * part and shows the dimension fields the role defines. Clicking a field opens a selector window
 * seeded with the earlier choice, and closedCallBack writes the result to the model and the page
 * cache. The page cache carries state between events: the bill number, the org selection JSON, the
 * role's dimension list and a map from dimension entity number to selection JSON.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.management.plugin.WfCustomReportRelationUtil;
import kd.bos.workflow.management.plugin.basedatafiltertools.FilterDimemsionParam;

public class PartRolePlugin extends AbstractPartPlugin {
    public static final String FORMID = "wf_part_role";

    // 角色
    protected static final String ROLE = "role";

    // 业务单据组织
    protected static final String BOS_ORG = "bos_org";

    // 维度
    protected static final String DIMENSION1 = "dimension1";
    protected static final String DIMENSION2 = "dimension2";
    protected static final String DIMENSION3 = "dimension3";
    protected static final String DIMENSION4 = "dimension4";
    /**
     * Page cache key, and role property name, for a JSON list of RoleDimension entries, each
     * pairing a dimension field key (getIndex) with an entity number.
     */
    protected static final String ROLEDIMENSION = "roledimension";
    /**
     * Page cache key for a JSON map from dimension entity number to the serialized SelectInfo
     * chosen for it.
     */
    protected static final String SELECTINFOMAP = "selectinfomap";

    /**
     * Maps organization field keys of the source bill and its entries to their captions; filled by
     * init and read by load to show a caption for a saved plain field key.
     */
    Map<String, LocaleString> fieldMap = new HashMap<>();

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The role F7 listener is attached here, during listener registration, so it is in place
        // before the form is shown.
        showRoles();
    }

    @Override
    public void initialize() {
        super.initialize();
        // The org field and all four dimension fields are text fields opened through click(), not
        // edited directly.
        addClickListeners(BOS_ORG, DIMENSION1, DIMENSION2, DIMENSION3, DIMENSION4);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // Holds the filter dimension, control caption, bill number and earlier selection passed to
        // the selector window.
        FilterDimemsionParam params = new FilterDimemsionParam();
        // 已指定过的选择器
        String executorJson = "";
        switch (key) {
            case BOS_ORG:
                params.setFilterDimension(BOS_ORG);
                executorJson = getPageCache().get(BOS_ORG);
                params.setControlName(ResManager.loadKDString("单据组织", "PartRolePlugin_9", "bos-wf-formplugin"));
                break;
            case DIMENSION1:
            case DIMENSION2:
            case DIMENSION3:
            case DIMENSION4:
                // A dimension field is tied to its entity through the role's dimension list cached
                // by showDimension; the field key is compared with each entry's index.
                String roleDimension = getPageCache().get(ROLEDIMENSION);
                if (WfUtils.isNotEmpty(roleDimension)) {
                    List<RoleDimension> rdList = SerializationUtils.fromJsonStringToList(roleDimension, RoleDimension.class);
                    for (RoleDimension rd : rdList) {
                        if (key.equals(rd.getIndex())) {
                            DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(rd.getEntityNumber());
                            if (WfUtils.isNullObject(dynObject)) {
                                // The window is not opened when the dimension's entity metadata
                                // cannot be found.
                                getView().showErrorNotification(String.format(ResManager.loadKDString("number为%s的元数据不存在，请联系管理员调整维度设置。", "PartRolePlugin_10", "bos-wf-formplugin"), rd.getEntityNumber()));
                                return;
                            }
                            params.setFilterDimension(rd.getEntityNumber());
                            params.setControlName(dynObject.getDataEntityType().getDisplayName().getLocaleValue());
                            // A previous choice for this dimension is looked up by entity number,
                            // not by field key.
                            String info = getPageCache().get(SELECTINFOMAP);
                            if (WfUtils.isNotEmpty(info)) {
                                Map<String, String> infoMap = (Map<String, String>) SerializationUtils.fromJsonString(info, Map.class);
                                String io = infoMap.get(rd.getEntityNumber());
                                if (io != null) {
                                    executorJson = io;
                                }
                            }
                            // Leaves only the loop; the break below leaves the switch.
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Bill number cached by init; the selector filters against this bill.
        params.setEntityNumber(getPageCache().get("entraBill"));
        putSelectExecutorParams(params, executorJson);
        WfCustomReportRelationUtil.openWindow(this, params);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent arg) {
        super.closedCallBack(arg);
        arg.getActionId();
        Object data = arg.getReturnData();
        // 结果
        if (WfUtils.isNotEmptyString(data)) {
            // An empty return value means nothing was chosen, and nothing changes.
            FilterDimemsionParam.SelectInfo info = SerializationUtils.fromJsonString(data.toString(), FilterDimemsionParam.SelectInfo.class);
            // The entity number tells the org selection apart from dimension selections: the org
            // one is cached under its own key, dimension ones in the shared map.
            if (BOS_ORG.equals(info.getEntityNumber())) {
                setIfCheck(getModel(), BOS_ORG, info.getShowName());
                getPageCache().put(BOS_ORG, info.toString());
            } else {
                Map<String, String> infoMap = new HashMap<>();
                // The map is read before the field is set below and written back afterwards, so
                // any removal cleanDimension makes while the field value changes is overwritten by
                // the map holding the new entry.
                if (WfUtils.isNotEmpty(getPageCache().get(SELECTINFOMAP))) {
                    infoMap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(SELECTINFOMAP), Map.class);
                }
                infoMap.put(info.getEntityNumber(), info.toString());
                String roleDimension = getPageCache().get(ROLEDIMENSION);
                if (WfUtils.isNotEmpty(roleDimension)) {
                    List<RoleDimension> list = SerializationUtils.fromJsonStringToList(roleDimension, RoleDimension.class);
                    for (RoleDimension rd : list) {
                        // Maps the returned entity number back to the field key that shows it;
                        // only the first matching entry is used.
                        if (rd.getEntityNumber().equals(info.getEntityNumber())) {
                            setIfCheck(getModel(), rd.getIndex(), info.getShowName());
                            break;
                        }
                    }
                }
                getPageCache().put(SELECTINFOMAP, SerializationUtils.toJsonString(infoMap));
            }
        }
    }

    /**
     * Turns stored selection JSON (keys selectType, showName, parseInfo) into a preselection for
     * the selector; it is applied only when both showName and parseInfo are non-empty.
     */
    private void putSelectExecutorParams(FilterDimemsionParam params, String executorJson) {
        if (WfUtils.isEmpty(executorJson)) {
            return;
        }
        JSONObject exeObject = JSONObject.parseObject(executorJson);
        String radioOption = exeObject.getString("selectType");// 指定类型
        String field = exeObject.getString("showName");
        String info = exeObject.getString("parseInfo");
        if (WfUtils.isNotEmpty(field) && WfUtils.isNotEmpty(info)) {
            params.setSelectInfo(radioOption, field, info);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
        load();
    }

    /**
     * Finds the bill this participant is evaluated against and caches it as entraBill for click();
     * an audit flow uses the process bill, other process types use the node named by
     * context.nodeProperties.itemId.
     */
    private void init() {
        FormShowParameter parameter = getView().getFormShowParameter();
        kd.bos.workflow.bpmn.model.Process process = extractProcessFromParameter(parameter);
        // 来源单据
        String entraBill = null;
        String errorInfo = null;
        // 流程
        if (ProcessType.AuditFlow.name().equals(process.getProcessType())) {
            entraBill = process.getEntraBill();
            // 默认拿第一个节点的单据
            List<FlowElement> flowElementList = process.getFlowElementList();
            // When the process has no bill, the entityNumber property of the first flow element is
            // used instead.
            if (WfUtils.isEmpty(entraBill) && flowElementList != null && !flowElementList.isEmpty()) {
                entraBill = (String) flowElementList.get(0).getPropertyValue("entityNumber");
            }
            errorInfo = ResManager.loadKDString("流程单据不能为空。", "PartRolePlugin_5", "bos-wf-formplugin");
        } else {
            Map<String, Object> customParams = parameter.getCustomParams();
            JSONObject context = (JSONObject) customParams.get("context");
            if (context != null) {
                JSONObject nodeProperties = context.getJSONObject("nodeProperties");
                if (nodeProperties != null) {
                    String itemId = nodeProperties.getString("itemId");
                    FlowElement flowElement = process.getFlowElement(itemId);
                    // 单据节点
                    if (flowElement instanceof BillTask) {
                        entraBill = ((BillTask) flowElement).getSourceEntityNumber();
                        errorInfo = ResManager.loadKDString("单据节点的来源单据不能为空。", "PartRolePlugin_6", "bos-wf-formplugin");
                        // userTask
                    } else if (flowElement instanceof UserTask) {
                        entraBill = ((UserTask) flowElement).getEntityNumber();
                        errorInfo = ResManager.loadKDString("人工节点单据不能为空。", "PartRolePlugin_7", "bos-wf-formplugin");
                        // 自动节点
                    } else if (flowElement instanceof AutoTask) {
                        // An auto task stores an entity id, which is turned into a bill number
                        // here.
                        entraBill = MetadataDao.getNumberById(((AutoTask) flowElement).getEntityId());
                        errorInfo = ResManager.loadKDString("自动节点单据不能为空。", "PartRolePlugin_8", "bos-wf-formplugin");
                    }
                }
            }
        }
        // A warning appears only for an audit flow or one of the three node types; other node
        // types set no message and nothing is shown.
        if (WfUtils.isEmpty(entraBill)) {
            // 来源单据不能为空
            if (WfUtils.isNotEmpty(errorInfo)) {
                getView().showTipNotification(errorInfo);
            }
        } else {
            getPageCache().put("entraBill", entraBill);
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entraBill);
            // Bill-level org fields get a caption prefix; entry-level ones below are passed a null
            // prefix.
            List<ComboItem> fieldItems = extractOrgItemsFromEntityCacheForPartRole(mainEntity,
                ResManager.loadKDString("单据-", "PartRolePlugin_1", "bos-wf-formplugin"));

            /*
             * 提取单据及分录的组织字段
             */
            for (IDataEntityProperty prop : mainEntity.getProperties()) {
                if (prop instanceof EntryProp) {
                    fieldItems.addAll(extractOrgItemsFromEntityCacheForPartRole(((EntryProp)prop).getDynamicCollectionItemPropertyType(), null));
                }
            }

            for (ComboItem item : fieldItems) {
                // If two items share a value, the later one wins.
                fieldMap.put(item.getValue(), item.getCaption());
            }

        }
    }

    /**
     * 加载数据
     */
    private void load() {
        // Only a saved part whose type is role is loaded; otherwise all four dimension fields are
        // hidden.
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> part = (Map<String, Object>) (parameter.getCustomParam("part"));
        if (part != null && ROLE.equals(part.get("type"))) {
            IDataModel model = getModel();
            // 角色
            Object roleId = part.get("roleId");
            setIfCheck(model, ROLE, roleId);

            Object businessOrgField = part.get("businessOrgField");
            // A saved business org is either selection JSON, whose showName is displayed, or a
            // bare field key of the bill.
            if (WfUtils.isJSONObject(businessOrgField)) {
                JSONObject obj = JSONObject.parseObject(businessOrgField.toString());
                setIfCheck(model, BOS_ORG, obj.get("showName"));
            } else if (WfUtils.isNotEmptyString(businessOrgField) && !WfUtils.isJSONObject(businessOrgField)) {
                // 单据字段
                JSONObject obj = new JSONObject();
                // A bare field key is wrapped into selection JSON with selectType "2"; if fieldMap
                // has no caption for it, the JSON has no showName and the field stays blank.
                obj.put("parseInfo", businessOrgField);
                obj.put("selectType", "2");
                LocaleString field = fieldMap.get(businessOrgField);
                if (field != null) {
                    obj.put("showName", field.getLocaleValue());
                    setIfCheck(model, BOS_ORG, field.getLocaleValue());
                }
                businessOrgField = obj.toJSONString();
            }
            // The org selection is cached in the same JSON form that click() reads back.
            getPageCache().put(BOS_ORG, (String) businessOrgField);

            // Runs after the role is set, because it reads the role's dimension list from the
            // model.
            showDimension();

            Object dimensionField = part.get("dimensionField");
            if (WfUtils.isNotEmptyString(dimensionField)) {
                // Only the map values are used; each carries its own entityNumber, and entries
                // whose entity metadata cannot be resolved are skipped.
                Map<String, String> dimensionFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(dimensionField.toString(), Map.class);
                for (String executorJson : dimensionFieldMap.values()) {
                    if (WfUtils.isEmpty(executorJson)) {
                        continue;
                    }
                    JSONObject exeObject = JSONObject.parseObject(executorJson);
                    String radioOption = exeObject.getString("selectType");// 指定类型
                    String field = exeObject.getString("showName");
                    String info = exeObject.getString("parseInfo");
                    String entityNumber = exeObject.getString("entityNumber");
                    if (WfUtils.isNullObject(WfRoleDimensionUtil.getObjectType(entityNumber))) {
                        continue;
                    }
                    setDimension(new FilterDimemsionParam.SelectInfo(entityNumber, radioOption, field, info));
                }
            }

        } else {
            getView().setVisible(Boolean.FALSE, new String[] {DIMENSION1, DIMENSION2, DIMENSION3, DIMENSION4});
        }

    }

    /**
     * 角色F7选择前的监听
     * 
     */
    private void showRoles() {
        // Hooks the role F7 before its list window opens.
        BasedataEdit roleF7 = (BasedataEdit)getControl(ROLE);
        roleF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getListFilterParameter();
        });

    }

    private void showDimension() {
        // Starts with all four fields; each one the role uses is removed, and any left are hidden
        // at the end.
        List<String> fieldList = Lists.newArrayList(DIMENSION1, DIMENSION2, DIMENSION3, DIMENSION4);
        DynamicObject role = (DynamicObject) getModel().getValue(ROLE);
        if (role != null) {
            String roleDimension = role.getString(ROLEDIMENSION);
            if (WfUtils.isNotEmpty(roleDimension)) {
                // Cached for click(), closedCallBack, setDimension and cleanDimension, which map
                // field keys to entity numbers.
                getPageCache().put(ROLEDIMENSION, roleDimension);
                StringBuilder delNumber = new StringBuilder();
                List<RoleDimension> list = SerializationUtils.fromJsonStringToList(roleDimension, RoleDimension.class);
                for (RoleDimension dimension : list) {
                    String entityNumber = dimension.getEntityNumber();
                    DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
                    if (WfUtils.isNullObject(dynObject)) {
                        // Missing entities are gathered into one error; their fields are neither
                        // shown here nor hidden below, since the key is still removed from
                        // fieldList.
                        delNumber = delNumber.append(entityNumber).append("、");
                    } else {
                        DynamicObjectType type = dynObject.getDynamicObjectType();
                        TextEdit field = (TextEdit)getControl(dimension.getIndex());
                        field.setCaption(type.getDisplayName());
                        getView().setVisible(Boolean.TRUE, new String[] {dimension.getIndex()});
                        // Clears any old value so the field starts empty for the new role.
                        setIfCheck(getModel(), dimension.getIndex(), (Object) null);
                    }
                    fieldList.remove(dimension.getIndex());
                }
                if (delNumber.length() != 0) {
                    getView().showErrorNotification(String.format(
                        ResManager.loadKDString("number为%s的元数据不存在，请联系管理员调整维度设置。", "PartRolePlugin_10", "bos-wf-formplugin"),
                        delNumber.substring(0, delNumber.length() - 1)));
                }
            }
        }
        // With no role or no dimension list, all four fields end up hidden.
        if (!fieldList.isEmpty()) {
            getView().setVisible(Boolean.FALSE, fieldList.toArray(new String[fieldList.size()]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        switch (propName) {
            case ROLE:
                // Cached selections belong to the old role and are dropped before the values are
                // reset; with the map gone, any cleanDimension call from those resets has nothing
                // to remove.
                getPageCache().remove(SELECTINFOMAP);
                getPageCache().remove(BOS_ORG);
                getModel().setValue(BOS_ORG, null);
                getModel().setValue(DIMENSION1, null);
                getModel().setValue(DIMENSION2, null);
                getModel().setValue(DIMENSION3, null);
                getModel().setValue(DIMENSION4, null);
                // Re-reads the new role's dimension list and shows only its fields.
                showDimension();
                break;
            case DIMENSION1:
            case DIMENSION2:
            case DIMENSION3:
            case DIMENSION4:
                // Any change to a dimension field drops its cached selection, so click() no longer
                // preselects it.
                cleanDimension(propName);
                break;
        }
    }

    /**
     * Shows a saved dimension selection in the field whose entity number matches and caches it; a
     * selection matching no dimension of the role is dropped.
     */
    private void setDimension(FilterDimemsionParam.SelectInfo info) {
        String roleDimension = getPageCache().get(ROLEDIMENSION);
        String entityNumber = info.getEntityNumber();
        if (WfUtils.isNotEmpty(roleDimension)) {
            List<RoleDimension> list = SerializationUtils.fromJsonStringToList(roleDimension, RoleDimension.class);
            for (RoleDimension rd : list) {
                if (rd.getEntityNumber().equals(entityNumber)) {
                    setIfCheck(getModel(), rd.getIndex(), info.getShowName());
                    // Written after the field is set, so the entry survives any cleanDimension run
                    // caused by that change.
                    putSelectInfoMap(entityNumber, info.toString());
                    break;
                }
            }
        }
    }

    /**
     * Read-modify-write of the cached map; a second call for the same entity number replaces the
     * first.
     */
    private void putSelectInfoMap(String entityNumber, String info) {
        String selectinfoString = getPageCache().get(SELECTINFOMAP);
        Map<String, String> infoMap = new HashMap<>(4);
        if (WfUtils.isNotEmpty(selectinfoString)) {
            infoMap = (Map<String, String>) SerializationUtils.fromJsonString(selectinfoString, Map.class);
        }
        infoMap.put(entityNumber, info);
        getPageCache().put(SELECTINFOMAP, SerializationUtils.toJsonString(infoMap));
    }

    /**
     * Finds the entity number bound to the changed field and removes its cached selection; a field
     * matching no dimension leaves the cache as it is.
     */
    private void cleanDimension(String propName) {
        String roleDimension = getPageCache().get(ROLEDIMENSION);
        if (WfUtils.isNotEmpty(roleDimension)) {
            List<RoleDimension> list = SerializationUtils.fromJsonStringToList(roleDimension, RoleDimension.class);
            for (RoleDimension rd : list) {
                if (propName.equals(rd.getIndex())) {
                    removeSelectInfoMap(rd.getEntityNumber());
                    break;
                }
            }
        }
    }

    private void removeSelectInfoMap(String entityNumber) {
        String selectinfoString = getPageCache().get(SELECTINFOMAP);
        // When no map is cached there is nothing to remove and the cache is not touched.
        if (WfUtils.isNotEmpty(selectinfoString)) {
            Map<String, String> infoMap = (Map<String, String>) SerializationUtils.fromJsonString(selectinfoString, Map.class);
            infoMap.remove(entityNumber);
            getPageCache().put(SELECTINFOMAP, SerializationUtils.toJsonString(infoMap));
        }
    }

}
