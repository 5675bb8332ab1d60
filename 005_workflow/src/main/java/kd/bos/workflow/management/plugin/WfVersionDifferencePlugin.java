/*
 * Shows a table of property differences between two versions of a workflow process on form
 * creation and again whenever the toolbar refresh button is clicked. The custom parameter
 * "parentPage" picks the pair being compared. For the management center it is the designer model
 * JSON against the process definition's resource JSON. For a dynamic configuration sub-scheme it
 * is the parent scheme JSON against the sub-scheme JSON. Either way the management service returns
 * one log entity per differing property, and each entity becomes one row of the diff entry table,
 * after which the view is refreshed.
 */
package kd.bos.workflow.management.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

/**
 * 版本差异插件.
 */
public class WfVersionDifferencePlugin extends AbstractWorkflowPlugin {

    /**
     * Key of the entry table that holds one row per difference. Both display paths clear it before
     * refilling, so repeated refreshes never pile up rows.
     */
    private static final String ENTRY_ENTITY = "diffentryentity";
    private static final String PROC_NUM = "procnum";
    private static final String PROC_NAME = "procname";
    private static final String ELEMENT_NAME = "elementname";
    private static final String GROUP = "group";
    private static final String PROP_NAME = "propname";
    /**
     * The two value columns are filled differently by the two paths: manage-center mode puts the
     * log's old value here, while sub-scheme mode puts the new content here and renames the
     * column.
     */
    private static final String MANAGE_PROP = "manageprop";
    private static final String DESIGN_PROP = "designprop";
    private static final String TOOLBARAP = "toolbarap";
    private static final String REFRESH = "refresh";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Diff data is built as soon as the new form data exists, so the table is filled before
        // the first render.
        showData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the toolbar is what routes the refresh button to itemClick below; without
        // it clicks would not reach this plugin.
        Toolbar toolbar = this.getControl(TOOLBARAP);
        toolbar.addItemClickListener(this);
    }

    /**
     * 处理数据.<br>
     */
    private void showData() {
        // 获取父页面标识
        String parentPage = (String) this.getView().getFormShowParameter().getCustomParam("parentPage");
        // 根据父页面标识做不同的处理
        switch(parentPage) {
            // Any value other than these two keys leaves the form untouched, with header fields
            // and table empty.
            case "manageCenter":// 管理中心
                showForManageCenter();
                break;
            case "dynamicConfigScheme":// 动态配置方案
                showForDynaConfScheme();
                break;
            default:
                break;
        }
    }

    /**
     * 管理中心版本差异插件.<br>
     */
    private void showForManageCenter() {
        // 流程定义Id
        Long procDefId = (Long) this.getView().getFormShowParameter().getCustomParam("procDefId");
        // 获取动态配置方案资源文件
        ProcessDefinitionEntity procDefEntity = (ProcessDefinitionEntity) getRepositoryService().findEntityById(procDefId, "wf_processdefinition", "key,name,resourceid,modelid");
        // The definition's resource id and model id lead to the two JSON documents being compared,
        // one read directly and one through the model's BPMN XML resource id.
        Long resourceId = procDefEntity.getResourceId();
        Long modelId = procDefEntity.getModelId();
        ResourceEntity dynaConfigResource = getRepositoryService().getResourceById(resourceId);
        String dynaCfgSchemeJson = dynaConfigResource.getData();
        // 获取设计器配置资源文件
        ModelEntity modelEntity = (ModelEntity) getRepositoryService().findEntityById(modelId, "wf_model", "bpmnxmlid");
        Long modelResourceId = modelEntity.getBPMNXMLID();
        ResourceEntity modelResource = getRepositoryService().getResourceById(modelResourceId);
        // 设计器的json字符串
        String designJson = modelResource.getData();
        // 对比json字符串
        List<ModelModifyLogEntity> modelModifyLogEntities = getManagementService().compareVersionDifference(designJson, dynaCfgSchemeJson, procDefEntity, Collections.emptySet());

        IDataModel model = this.getModel();
        // 清空表格
        model.deleteEntryData(ENTRY_ENTITY);
        // 设置流程编号 流程名称
        model.setValue(PROC_NUM, procDefEntity.getKey());
        model.setValue(PROC_NAME, procDefEntity.getName());

        // The header fields are set before this check, so an identical pair still shows the
        // process number and name with an empty table.
        int size = modelModifyLogEntities.size();

        if (size == 0) {
            return;
        }

        // Rows are created in one batch of exactly size rows and then filled by index 0..size-1
        // inside beginInit/endInit; updateView afterwards pushes the finished entry to the client.
        model.beginInit();
        // 创建差异信息表格行
        model.batchCreateNewEntryRow(ENTRY_ENTITY, size);

        for (int i = 0; i < size; i++) {
            ModelModifyLogEntity entity = modelModifyLogEntities.get(i);

            model.setValue(ELEMENT_NAME, entity.getElementName(), i);
            // Empty group or property names are stored as null rather than as empty strings.
            model.setValue(GROUP, WfUtils.isEmpty(entity.getGroupName()) ? null : entity.getGroupName(), i);
            model.setValue(PROP_NAME, WfUtils.isEmpty(entity.getPropertyName()) ?  null : entity.getPropertyName(), i);
            // In this mode the log's content goes to the designer column and its old value to the
            // manage column; designJson is passed as the first comparison argument and the
            // definition JSON as the second.
            model.setValue(DESIGN_PROP, entity.getContent(), i);
            model.setValue(MANAGE_PROP, entity.getOldval(), i);
        }
        model.endInit();
        // 更新前台页面
        this.getView().updateView(ENTRY_ENTITY);
    }


    /**
     * 动态配置子方案版本差异插件.<br>
     */
    private void showForDynaConfScheme() {
        IDataModel model = this.getModel();
        // 获取动态配置子方案标识
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicConfigSchemeEntity dEntity =
                (DynamicConfigSchemeEntity) getRepositoryService().findEntityById(schemeId, "wf_processdynamicconfig");
        // A sub-scheme that no longer exists produces a tip and an emptied table; the process
        // number and name fields are not updated in this case.
        if (dEntity == null) {
            this.getView()
                .showTipNotification(String.format(
                    ResManager.loadKDString("该子方案已不存在", "WfVersionDifferencePlugin_0", "bos-wf-formplugin", new Object[0])));
            model.deleteEntryData(ENTRY_ENTITY);
            return;
        }

        // 获取父方案标识
        Long parentSchemeId = dEntity.getParentSchemeId();

        // 子方案json
        String sonJson = getManagementService().getDynamicConfigSchemeModelString(schemeId);
        // 父方案json
        String parentJson = getManagementService().getDynamicConfigSchemeModelString(parentSchemeId);

        // 对比json字符串
        List<ModelModifyLogEntity> modelModifyLogEntities = getManagementService()
            .compareVersionDifference(parentJson, sonJson, dEntity, Collections.emptySet());

        // The process definition is read only to fill the process number and name header fields.
        Long procDefId = dEntity.getProcDefId();
        ProcessDefinitionEntity procEntity = getRepositoryService().getProcessdefineById(procDefId);

        FieldEdit mFieldEdit =
            this.<FieldEdit> getControl(MANAGE_PROP);
        // The two value columns are relabeled at runtime so their headers name the default scheme
        // and the sub-scheme instead of the manage and design sides.
        mFieldEdit.setCaption(new LocaleString(ResManager.loadKDString("默认方案属性", "WfVersionDifferencePlugin_1",
            "bos-wf-formplugin", new Object[0])));

        FieldEdit dFieldEdit = this.<FieldEdit> getControl(DESIGN_PROP);
        dFieldEdit.setCaption(new LocaleString(ResManager.loadKDString("子方案属性", "WfVersionDifferencePlugin_2",
            "bos-wf-formplugin", new Object[0])));

        // 设置流程编号 流程名称
        model.setValue(PROC_NUM, procEntity.getKey());
        model.setValue(PROC_NAME, procEntity.getName());
        // 清空表格
        model.deleteEntryData(ENTRY_ENTITY);
        int size = modelModifyLogEntities.size();

        if (size == 0) {
            return;
        }

        model.beginInit();
        // 创建差异信息表格行
        model.batchCreateNewEntryRow(ENTRY_ENTITY, size);

        for (int i = 0; i < size; i++) {
            ModelModifyLogEntity entity = modelModifyLogEntities.get(i);
            model.setValue(ELEMENT_NAME, entity.getElementName(), i);
            model.setValue(GROUP, entity.getGroupName(), i);
            model.setValue(PROP_NAME, entity.getPropertyName(), i);
            // The mapping is reversed from manage-center mode: content fills the manage column,
            // now captioned as the default scheme, and the old value fills the design column.
            // Group and property names are written as returned, with no empty-to-null step.
            model.setValue(MANAGE_PROP, entity.getContent(), i);
            model.setValue(DESIGN_PROP, entity.getOldval(), i);
        }
        model.endInit();
        // 更新前台页面
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 页面按钮处理.<br>
     *
     * @param evt 页面事件对象.<br>
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // 按钮点击
        switch(key) {
            // Only the refresh item is handled; it recomputes the diff from current data with the
            // same custom parameters.
            case REFRESH:// 刷新
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 执行刷新操作.<br>
     */
    private void refresh() {
        // 重新加载差异数据.
        this.showData();
    }
}
