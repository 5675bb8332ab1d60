/*
 * Sets up a correlation between a source bill and a target bill. It reads both entity numbers from
 * the form's custom parameters, fills the source-field dropdown with the primary key and, when
 * present, the bill number field, and fills the target-field dropdown from the target entity's
 * fields. An earlier setting passed as JSON under "value" is restored. Its filter condition waits
 * in the page cache until afterBindData puts it into the filter grid. The OK button requires both
 * fields, returns a map with the same keys as that JSON to the parent form, and closes the form.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * BpmCorrelationTypePlugin
 *
 */
public class BpmCorrelationTypePlugin extends AbstractWorkflowPlugin {
    /**
     * 源单
     */
    public static final String SRCENTITY = "srcentity";
    /**
     * 目标单
     */
    public static final String TARGETENTITY = "targetentity";
    /**
     * 自定义配置
     */
    public static final String FILTERGRIDAP = "filtergridap";
    /**
     * 被关联业务数据字段
     */
    public static final String SRCFIELD = "srcfield";
    /**
     * 关联业务数据字段
     */
    public static final String TARGETFIELD = "targetfield";
    /**
     * 确定按钮
     */
    public static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // 获取参数模型信息
        Object srcEntity = params.get("srcbill");
        Object targetEntity = params.get("targetbill");
        //先给初始值上面
        if (srcEntity == null || targetEntity == null) {
            // Both entity numbers are required; if either is missing, the dropdowns and filter
            // grid stay unset and only this tip appears.
            this.getView().showTipNotification(ResManager.loadKDString("参数错误，没有源单和目标单。",
                "BpmCorrelationTypePlugin_1", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
        } else {
            FilterGrid filterGrid = (FilterGrid)this.getControl(FILTERGRIDAP);
            // The filter grid offers conditions on the target bill's fields.
            filterGrid.setEntityNumber((String)targetEntity);
            this.getModel().setValue(SRCENTITY, srcEntity);
            this.getModel().setValue(TARGETENTITY, targetEntity);
            // 初始化关联字段下拉项
            chanageCustomRelationCfg((String)srcEntity, (String)targetEntity);
            // 回填已有配置
            String value = (String)params.get("value");
            // This runs after the dropdown setup because that setup resets srcfield to "id"; in
            // the other order, a saved srcfield would be overwritten by the default.
            if (WfUtils.isNotEmpty(value)) {
                Map<String, Object> data = SerializationUtils.fromJsonString(value, Map.class);
                String filterGridJson = (String)data.get("filtergridap");
                if (WfUtils.isNotEmpty(filterGridJson)) {
                    // The condition is not applied here. It stays in the page cache until
                    // afterBindData sets it on the grid and clears the entry.
                    this.getPageCache().put("filtergridap", filterGridJson);
                }
                this.getModel().setValue("srcfield", data.get("srcfield"));
                this.getModel().setValue("targetfield", data.get("targetfield"));
            }
        }
    }

    /**
     * Rebuilds both dropdowns from entity metadata. The source list always starts with the primary
     * key "id". It adds the bill number field only for a bill entity whose bill number field name
     * is non-empty; for example, bill number field "billno" yields [id, billno]. srcfield is then
     * set to "id".
     */
    private void chanageCustomRelationCfg(String srcEntity, String targetEntity) {
        List<ComboItem> items = new ArrayList<>();
        {
            ComboItem pkItem = new ComboItem(new LocaleString(
                ResManager.loadKDString("业务主键", "EntityRelationshipPlugin_0", "bos-wf-engine", new Object[0])), "id");
            ComboItem billNoItem = null;
            MainEntityType upentityType = EntityMetadataCache.getDataEntityType(srcEntity);
            if (upentityType instanceof BillEntityType) {
                String billNo = ((BillEntityType)upentityType).getBillNo();
                if (WfUtils.isNotEmpty(billNo)) {
                    billNoItem = new ComboItem(new LocaleString(ResManager.loadKDString("单据编码", 
                        "EntityRelationshipPlugin_26", "bos-wf-engine", new Object[0])), billNo);
                    items.add(pkItem);
                    items.add(billNoItem);
                } else {
                    items.add(pkItem);
                }
            } else {
                items.add(pkItem);
            }
            ComboEdit combEdit = (ComboEdit)this.getControl(SRCFIELD);
            combEdit.setComboItems(items);
            this.getModel().setValue(SRCFIELD, "id");
            combEdit.getView().updateView();
        }
        {
            // Target options are integer, primary-key and single-line text fields, plus base-data
            // fields that point back to the target entity itself. Header fields keep their plain
            // name, and entry fields get the entry name as a prefix: "amount" in entry
            // "entryentity" becomes "entryentity.amount". Fields whose parent is a SubEntryType
            // are left out.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntity);
            Collection<IDataEntityProperty> values = entityType.getAllFields().values();
            List<ComboItem> downItems  = new ArrayList<>();
            for (IDataEntityProperty prop : values) {
                if ((prop instanceof BigIntProp) || (prop instanceof PKFieldProp)
                    || ((prop instanceof TextProp) && !(prop instanceof TextAreaProp) && !(prop instanceof MuliLangTextProp))) {
                    Object parent = prop.getParent();
                    StringBuilder perfix = new StringBuilder();
                    if (parent instanceof EntryType) {
                        EntryType et = (EntryType)parent;
                        perfix.append(et.getName()).append('.');
                    } else if (parent instanceof SubEntryType) {
                        continue;
                    }
                    perfix.append(prop.getName());
                    ComboItem tmp = new ComboItem(prop.getDisplayName(), perfix.toString());
                    downItems.add(tmp);
                } else if (prop instanceof BasedataProp) {
                    BasedataProp bp = (BasedataProp)prop;
                    String entityNumber = bp.getBaseEntityId();
                    // A base-data field qualifies only when its base entity is the target entity
                    // itself; references to any other entity are skipped.
                    if (targetEntity.equals(entityNumber)) {
                        Object parent = prop.getParent();
                        StringBuilder perfix = new StringBuilder();
                        if (parent instanceof EntryType) {
                            EntryType et = (EntryType)parent;
                            perfix.append(et.getName()).append('.');
                        } else if (parent instanceof SubEntryType) {
                            continue;
                        }
                        perfix.append(prop.getName());
                        ComboItem tmp = new ComboItem(prop.getDisplayName(), perfix.toString());
                        downItems.add(tmp);
                    }
                }
            }
            ComboEdit combEditDown = (ComboEdit)this.getControl(TARGETFIELD);
            // Unlike srcfield, no default is set here, so targetfield stays empty until the user
            // picks one or a saved value is restored.
            combEditDown.setComboItems(downItems);
            combEditDown.getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // Applies the condition stored by afterCreateNewData, then removes it so it is set on the
        // grid only once even if data is bound again.
        String filterGridJson = this.getPageCache().get("filtergridap");
        if (WfUtils.isNotEmpty(filterGridJson)) {
            FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
            filterGrid.SetValue(SerializationUtils.fromJsonString(filterGridJson, FilterCondition.class));
            this.getPageCache().remove("filtergridap");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if (BTNOK.equals(key)) {
            Object srcField = this.getModel().getValue(SRCFIELD);
            Object targetField = this.getModel().getValue(TARGETFIELD);
            // Both fields must be chosen; the filter condition is not checked and is serialized as
            // whatever the grid holds.
            if (srcField != null && targetField != null) {
                Map<String, Object> ret = new HashMap<>(8);
                FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                // The entity numbers come from the show parameters, the same values
                // afterCreateNewData copied into the model.
                ret.put(SRCENTITY, this.getView().getFormShowParameter().getCustomParam("srcbill"));
                ret.put(TARGETENTITY, this.getView().getFormShowParameter().getCustomParam("targetbill"));
                ret.put(SRCFIELD, srcField);
                ret.put(TARGETFIELD, targetField);
                // The keys srcfield, targetfield and filtergridap match those afterCreateNewData
                // reads from the "value" JSON, so this map serialized back in restores the form.
                ret.put("filtergridap", SerializationUtils.toJsonString(filterCondition));
                this.getView().returnDataToParent(ret);
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择关联关系。",
                    "BpmCorrelationTypePlugin_2", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
            }
        }
    }

}
