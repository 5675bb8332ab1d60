/*
 * Runs the dialog that edits one service extension of an automatic-task node and returns it to the
 * caller as a ServiceInfo. The caller supplies info_value (the existing extension, if any),
 * model_type and entityId. For bizflow models the entity panel is shown and filled from the
 * extension or from the caller's entity. The extension editor is embedded in a container, and its
 * page id is cached under pageId so confirm and reset can reach it. Selecting another entity
 * reloads the editor empty, and clearing the entity resets it.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ExtItfPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.model.ServiceInfo;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;

public class WorkflowAutoTaskExtItfPlugin extends AbstractWorkflowPlugin {
    /** 界面元素 */
    private final static String PANEL_EXTITF = "extitfpanel";
    private final static String PANEL_ENTITYINFO = "entityadvcon";
    private final static String FIELD_ENTITYID = "entityid";
    private final static String FIELD_ENTITYNAME = "entityname";
    private final static String FIELD_ENTITYNUMBER = "entitynumber";
    private final static String BTN_CONFIRM = "btnconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The entity-name field's button opens the entity selector; the result returns through
        // closedCallBack under the same key.
        addClickListeners(new String[] {BTN_CONFIRM});

        TextEdit entityName = this.getControl(FIELD_ENTITYNAME);
        entityName.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter p = getView().getFormShowParameter();
        // 获取参数
        String value = (String)p.getCustomParam("info_value");// 插件属性
        ServiceInfo info = null;
        String extItf = null;

        if (value != null) {
            info = AutoTaskUtil.getServiceInfoFromString(value);
            extItf = info.getExtItf();
        }
        String entityId = info != null ? info.getEntityId() : null;
        initEntityInfo(p, entityId);
        loadExtItfPage(p, extItf);

    }

    /**
     * 初始化实体信息控件
     * 
     * @param p 对话框参数
     * @param entityId 实体id
     */
    private void initEntityInfo(FormShowParameter p, String entityId) {
        // 参数初始化（上下文中的实体参数）
        String modelType = (String)p.getCustomParam("model_type");

        // Outside bizflow models the entity fields stay unset, so loadExtItfPage falls back to the
        // caller's entityId.
        if (!BizFlowPluginUtil.isBizFlow(modelType)) {
            return;
        }
        this.getView().setVisible(Boolean.TRUE, PANEL_ENTITYINFO);

        // 初始化实体信息
        if (WfUtils.isEmpty(entityId)) {
            // When the extension carries no entity, the caller's entityId is used.
            entityId = (String)p.getCustomParam("entityId");
        }
        MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(entityId);
        this.getModel().setValue(FIELD_ENTITYID, entityId);
        this.getModel().setValue(FIELD_ENTITYNAME, String.valueOf(entity.getDisplayName()));
        this.getModel().setValue(FIELD_ENTITYNUMBER, entity.getName());
    }

    /**
     * 载入表单扩展页面
     * 
     * @param p 对话框参数
     * @param value 表单扩展字符串
     */

    private void loadExtItfPage(FormShowParameter p, String value) {

        // An entity id in the form's model overrides the caller's parameter. The embedded editor
        // is limited to class, script and operation types.
        String entityId = (String)p.getCustomParam("entityId");
        String id = (String)this.getModel().getValue(FIELD_ENTITYID);
        if (WfUtils.isNotEmpty(id)) {
            entityId = id;
        }
        String types =
            ExternalInterfaceUtil.getTypes(new String[] {"class", "script", "operation"});

        String pageId =
            DesignerPluginUtil.openExtItfInContainer(getView(), this, types, entityId, value, PANEL_EXTITF);
        // The cached page id lets confirm and entityChanged call into the embedded editor.
        this.getPageCache().put("pageId", pageId);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();

        switch (key) {
            case BTN_CONFIRM:
                confirm();
                break;
            case FIELD_ENTITYNAME:
                showSelectEntityPage();
                break;
            default:
                super.click(evt);
                break;
        }
    }

    private void showSelectEntityPage() {
        DesignerModelUtil.openSelectEntitiesPage(this.getView(), this, FIELD_ENTITYNAME);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();

        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read.
        Object newValue = changeData[0].getNewValue();

        if (FIELD_ENTITYNAME.equals(propName)) {
            entityChanged(newValue);
        }
    }

    /**
     * 修改实体信息，重置表单扩展ID
     * 
     * @param newValue 新值
     */
    private void entityChanged(Object newValue) {
        // Only a blank or whitespace-only name is handled here: the id and number are cleared and
        // the embedded editor is reset. A chosen entity arrives through setEntityInfo instead.
        if (newValue == null || "".equals(newValue.toString().trim())) {
            getModel().setValue(FIELD_ENTITYID, null);
            getModel().setValue(FIELD_ENTITYNUMBER, null);
            ExtItfPluginUtil.invokeResetMethod(getView(), getPageCache().get("pageId"), null);
        }
    }

    /**
     * 调用表单扩展页面的确定方法
     */
    private void confirm() {
        String extItf =
            ExtItfPluginUtil.invokeConfirmMethod(getView(), getPageCache().get("pageId"),
                new Object[] {this.getView()});

        // An empty result from the embedded editor's confirm keeps the dialog open without
        // returning anything.
        if (WfUtils.isEmpty(extItf)) {
            return;
        }
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("model_type");

        String entityName = (String)this.getModel().getValue(FIELD_ENTITYNAME);
        // Bizflow models require an entity before an extension can be returned.
        if (BizFlowPluginUtil.isBizFlow(modelType) && WfUtils.isEmpty(entityName)) {
            getView().showTipNotification(ResManager.loadKDString("请选择单据。",
                "WorkflowAutoTaskExtItfPlugin_1", "bos-wf-formplugin"));
            return;
        }
        ServiceInfo info = new ServiceInfo();
        info.setEntityName(entityName);
        info.setEntityId((String)this.getModel().getValue(FIELD_ENTITYID));
        info.setEntityNumber((String)this.getModel().getValue(FIELD_ENTITYNUMBER));
        info.setExtItf(extItf);

        // The ServiceInfo goes to the caller's closedCallBack, which writes it into the grid row.
        this.getView().returnDataToParent(info);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (FIELD_ENTITYNAME.equals(evt.getActionId())) {
            setEntityInfo(evt.getReturnData());
        }
    }

    @SuppressWarnings("unchecked")
    private void setEntityInfo(Object returnData) {
        // The editor is reloaded with a null value, so configuration made for the previous entity
        // is not carried over.
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;

            Object id = data.get("id");
            Object name = data.get("name");
            Object number = data.get("number");

            getModel().setValue(FIELD_ENTITYID, id);
            getModel().setValue(FIELD_ENTITYNAME, name);
            getModel().setValue(FIELD_ENTITYNUMBER, number);

            // 更新表单扩展页面
            loadExtItfPage(getView().getFormShowParameter(), null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The cached editor page id is dropped when the dialog closes.
        super.beforeClosed(e);
        // 移除缓存
        getPageCache().remove("pageId");
    }

}
