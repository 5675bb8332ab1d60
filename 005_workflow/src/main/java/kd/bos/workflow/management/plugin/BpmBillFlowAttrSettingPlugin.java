/*
 * Extends the bill flow attribute settings form with a business trace number, its description, and
 * two external-interface plugin fields for push status and permissions. When the page loads,
 * setPageData copies the entity's values into the model; when it saves,
 * setBillSubjectModelEntityData copies them back after the base class builds the entity. Each
 * plugin field shows formatted text, and a hidden companion field holds the raw value that is
 * actually stored. Button clicks open picker dialogs whose results return through closedCallBack,
 * matched by action id, and every picker first needs an entity name.
 */
package kd.bos.workflow.management.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

public class BpmBillFlowAttrSettingPlugin extends BillFlowAttrSettingsPlugin {

    //新增字段
    private static final String BIZTRACENO = "biztraceno";
    private static final String BIZTRACENODESC = "biztracenodesc";
    /**
     * The display field and the "value" field below it form a pair: the first holds text for the
     * user, the second holds the raw plugin value that is saved.
     */
    private static final String PUSHSTATUSPLUGIN = "pushstatusplugin";
    private static final String PUSHSTATUSPLUGINVALUE = "pushstatuspluginvalue";
    private static final String PERMISSIONSPLUGIN = "permissionsplugin";
    private static final String PERMISSIONSPLUGINVALUE = "permissionspluginvalue";

    /**
     * These action ids differ from the field keys only in letter case, while the trace number
     * dialog uses the field key BIZTRACENO itself as its action id.
     */
    private static final String ACTIONID_PUSHSTATUSPLUGIN = "pushStatusPlugin";
    private static final String ACTIONID_PERMISSIONSPLUGIN = "permissionsPlugin";


    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first, and then these three edits get button listeners
        // so that their clicks reach click() below.
        super.registerListener(e);
        TextEdit bizTraceNo = getControl(BIZTRACENO);
        bizTraceNo.addButtonClickListener(this);

        TextEdit plugin = getControl(PUSHSTATUSPLUGIN);
        plugin.addButtonClickListener(this);
        TextEdit permissionsPlugin = getControl(PERMISSIONSPLUGIN);
        permissionsPlugin.addButtonClickListener(this);
    }

    @Override
    protected void setPageData(BillSubjectModelEntity entity) {
        super.setPageData(entity);

        //扩展字段设置
        this.getModel().setValue(BIZTRACENO, entity.getBizTraceNo());
        this.getModel().setValue(BIZTRACENODESC, entity.getBizTraceNoDesc());

        // These helpers fill both the display field and the raw field from one stored value.
        setPushStatusPluginValue(entity.getPushStatusPlugin());
        setPermisionsPluginValue(entity.getPermissionsPlugin());
    }

    private void setPushStatusPluginValue(String plugin) {
        // When isValidValue rejects the value, neither field is written, so whatever the model
        // already holds stays.
        if (ExternalInterfaceUtil.isValidValue(plugin)) {
            this.getModel().setValue(PUSHSTATUSPLUGIN, ExternalInterfaceUtil.getFormattedShowValue(plugin));
            this.getModel().setValue(PUSHSTATUSPLUGINVALUE, plugin);
        }
    }

    private void setPermisionsPluginValue(String plugin) {
        if (ExternalInterfaceUtil.isValidValue(plugin)) {
            this.getModel().setValue(PERMISSIONSPLUGIN, ExternalInterfaceUtil.getFormattedShowValue(plugin));
            this.getModel().setValue(PERMISSIONSPLUGINVALUE, plugin);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The switch dispatches on the control key, and any key not handled here goes to the base
        // class so its own buttons keep working.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BIZTRACENO:
                showSelectBizTraceNoPage();
                break;
            case PUSHSTATUSPLUGIN:
                showPushStatusPluginPage();
                break;
            case PERMISSIONSPLUGIN:
                showPermissionsPluginPage();
                break;
            default:
                super.click(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();
        if (PUSHSTATUSPLUGIN.equals(propName)) {
            pushStatusPluginChanged(newValue);
        } else if (PERMISSIONSPLUGIN.equals(propName)) {
            permissionsPluginChanged(newValue);
        }
    }

    private void pushStatusPluginChanged(Object newValue) {
        // If the display text is cleared or is only whitespace, the raw value becomes null, so
        // saving stores no plugin. Non-empty text typed by hand leaves the raw value unchanged.
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(PUSHSTATUSPLUGINVALUE, null);
        }
    }

    private void permissionsPluginChanged(Object newValue) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(PERMISSIONSPLUGINVALUE, null);
        }
    }

    /**
     * All three pickers pass through this check first. It reads the entity name field and, when it
     * is empty, shows a tip for 3000 ms and stops the dialog from opening.
     */
    private boolean validate() {
        String entityName = (String) this.getModel().getValue("entrabillname");
        if (WfUtils.isEmpty(entityName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实体名称。", "BpmBillFlowAttrSettingPlugin_1", "bos-wf-formplugin", new Object[]{}), 3000);
            return false;
        }
        return true;
    }

    private void showPushStatusPluginPage() {
        if (!validate()) {
            return;
        }
        // The entity id is read from the page cache rather than from the model.
        String entityId = this.getPageCache().get("entrabillid");
        String pluginValue = (String) this.getModel().getValue(PUSHSTATUSPLUGINVALUE);
        // 获取外部接口插件
        String types = ExternalInterfaceUtil.getTypes("class", "script");
        IFormView view = this.getView();
        // The custom parameter is set on this form's own show parameter before the external
        // interface dialog opens.
        view.getFormShowParameter().setCustomParam("hideParameterConfig", Boolean.TRUE);
        // The current raw value is passed in so the dialog can start from it, and the result comes
        // back through closedCallBack under ACTIONID_PUSHSTATUSPLUGIN.
        DesignerPluginUtil.openExternalInterface(view, this, types, entityId, pluginValue, true, ACTIONID_PUSHSTATUSPLUGIN);
    }

    private void showPermissionsPluginPage() {
        if (!validate()) {
            return;
        }
        String entityId = this.getPageCache().get("entrabillid");
        String pluginValue = (String) this.getModel().getValue(PERMISSIONSPLUGINVALUE);
        String types = ExternalInterfaceUtil.getTypes("class", "script");
        IFormView view = this.getView();
        view.getFormShowParameter().setCustomParam("hideParameterConfig", Boolean.TRUE);
        // This is the same flow as the push status picker, but the result comes back under
        // ACTIONID_PERMISSIONSPLUGIN and fills the permissions pair.
        DesignerPluginUtil.openExternalInterface(view, this, types, entityId, pluginValue, true, ACTIONID_PERMISSIONSPLUGIN);
    }

    private void showSelectBizTraceNoPage() {
        if (!validate()) {
            return;
        }
        Object entityNumber = this.getPageCache().get("entrabillnumber");
        String bizTraceNo = (String) this.getModel().getValue(BIZTRACENO);

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_billsubject_light");
        // The field key serves as the action id, which the BIZTRACENO case in closedCallBack
        // matches.
        parameter.setCloseCallBack(new CloseCallBack(this, BIZTRACENO));
        parameter.setCaption(ResManager.loadKDString("业务跟踪号", "BpmBillFlowAttrSettingPlugin_2", "bos-wf-formplugin", new Object[]{}));
        parameter.setCustomParam("entityNumber", entityNumber);
        // Besides the entity number, the dialog receives a "FROM" marker and the current trace
        // number as "value".
        parameter.setCustomParam("FROM", "MSG");
        parameter.setCustomParam("value", bizTraceNo);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        switch (actionId) {
            case BIZTRACENO:
                bizTraceNoCallBack(returnData);
                break;
            case ACTIONID_PUSHSTATUSPLUGIN:
                pushStatusPluginCallback(returnData);
                break;
            case ACTIONID_PERMISSIONSPLUGIN:
                permissionsPluginCallback(returnData);
                break;
            default:
                super.closedCallBack(evt);
        }
    }

    private void pushStatusPluginCallback(Object returnData) {
        // Null return data leaves both plugin fields as they were.
        if (returnData == null)
            return;

        // The returned value goes through the same isValidValue check as loaded values, so a
        // rejected result changes nothing.
        setPushStatusPluginValue(returnData.toString());
    }

    private void permissionsPluginCallback(Object returnData) {
        if (returnData == null)
            return;

        setPermisionsPluginValue(returnData.toString());
    }

    private void bizTraceNoCallBack(Object returnData) {
        // Only a Map result is used. Its "customSubject" entry replaces the trace number, and if
        // that key is absent the field becomes null.
        if (returnData instanceof Map) {
            Map<String, String> data = (Map<String, String>) returnData;
            String value = data.get("customSubject");
            this.getModel().setValue(BIZTRACENO, value);
        }
    }

    @Override
    protected String validate(String entraBillName, String svCustomSubject) {
        String msg = super.validate(entraBillName, svCustomSubject);
        // The length check runs only when base validation passed, so base messages take
        // precedence. For example, a trace number of 101 characters returns the message, while one
        // of exactly 100 passes.
        if (msg == null) {
            String bizTraceNo = (String) this.getModel().getValue(BIZTRACENO);
            if (bizTraceNo != null && bizTraceNo.length() > 100) {
                return ResManager.loadKDString("业务跟踪号不能超过100个字符。", "BpmBillFlowAttrSettingPlugin_3", "bos-wf-formplugin", new Object[]{});
            }
        }
        return msg;
    }

    @Override
    protected BillSubjectModelEntity setBillSubjectModelEntityData(BillSubjectModelEntity entity) {
        BillSubjectModelEntity modelEntity = super.setBillSubjectModelEntityData(entity);
        // A null result from the base class is returned as is, without the extra fields.
        if (modelEntity == null)
            return modelEntity;

        String bizTraceNo = (String) this.getModel().getValue(BIZTRACENO);
        ILocaleString bizTraceNoDesc = (ILocaleString) this.getModel().getValue(BIZTRACENODESC);
        modelEntity.setBizTraceNo(bizTraceNo);
        modelEntity.setBizTraceNoDesc(bizTraceNoDesc);
        // The hidden raw values are saved here, not the formatted display text.
        modelEntity.setPushStatusPlugin((String) this.getModel().getValue(PUSHSTATUSPLUGINVALUE));
        modelEntity.setPermissionsPlugin((String) this.getModel().getValue(PERMISSIONSPLUGINVALUE));
        return modelEntity;
    }
}
