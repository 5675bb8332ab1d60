/*
 * Drives the edit form of a bill relation configuration. On binding, the paramjson control is
 * shown only when the relation type is "correlation". The relationtype dropdown is also filled
 * from enabled relation types that have a number, and propertyChanged reapplies the same
 * visibility rule when the type is edited. Clicking paramjson, once both a source and a target
 * bill are chosen, looks up the modelformid of the selected relation type. It then opens that form
 * with the two bill numbers and the current parameter value, and closedCallBack stores a non-empty
 * returned map back as JSON. Save is cancelled unless the number matches PROCESS_NUMBER_REGULAR.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;

/**
 * 单据关系配置编辑界面插件
 */
public class BpmBillRelationModelPlugin extends AbstractWorkflowPlugin {
    // 关系类型
    public static final String RELATIONTYPE = "relationtype";

    // 关系类型参数
    public static final String PARAMJSON = "paramjson";

    // 源单
    public static final String SRCBILL = "srcbill";

    // 目标单
    public static final String TARGETBILL = "targetbill";

    // BOTP单据转换
    public static final String RELATIONTYPE_BOTP = "botp";

    public static final String RELATIONTYPE_DAP = "dap";

    // 单据关系
    public static final String RELATIONTYPE_CORRELATION = "correlation";

    /**
     * Used both as the form's own code field and as the number field read from loaded bills and
     * relation types.
     */
    public static final String NUMBER = "number";

    // 流程编码正则表达式
    public static final String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";

    /**
     * Registering paramjson is what routes clicks on that control to click() below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(PARAMJSON);
    }

    @Override
    public void afterBindData(EventObject e) {
        // afterBindData covers the value present when the form loads; propertyChanged covers later
        // edits, so both hold the same rule.
        String rlType = (String) this.getModel().getValue(RELATIONTYPE);
        // 单据关系类型才需要可视化配置参数
        if (RELATIONTYPE_CORRELATION.equals(rlType)) {
            this.getView().setVisible(true, PARAMJSON);
        } else {
            this.getView().setVisible(false, PARAMJSON);
        }

        // 获取状态为启用的单据关系类型
        DynamicObject[] rts = BusinessDataServiceHelper.load("bpm_billrelationtype", "name,number,enable",
                new QFilter[] {new QFilter(NUMBER, "is not null", null), new QFilter("enable", "=", '1')});
        // 设置下拉项
        List<ComboItem> items = new ArrayList<>(rts.length);
        // Each enabled relation type becomes an item whose caption is its name and whose value is
        // its number; that number is what getValue(RELATIONTYPE) returns and what click() queries
        // by.
        for (DynamicObject obj : rts) {
            String number = obj.getString(NUMBER);
            ComboItem item = new ComboItem(new LocaleString(obj.getString("name")), number);
            items.add(item);
        }
        ComboEdit ce = (ComboEdit) this.getControl(RELATIONTYPE);
        // The items are replaced on every bind, so a type disabled since the last bind no longer
        // appears as a choice.
        ce.setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (PARAMJSON.equals(key)) {
            // 选择单据后才能编辑参数
            DynamicObject srcBill = (DynamicObject) this.getModel().getValue(SRCBILL);
            DynamicObject targetBill = (DynamicObject) this.getModel().getValue(TARGETBILL);
            // If either bill is empty, the method shows a notice and opens no form.
            if (srcBill == null || targetBill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择源单和目标单。", "BpmBillRelationModelPlugin_1", "bos-wf-formplugin", new Object[0]), 3000);
                return;
            }

            // 获取单据关系类型与对应的表单
            String rlType = (String) this.getModel().getValue(RELATIONTYPE);
            // The relation type is matched by number, and its modelformid names the form used to
            // edit the parameters.
            DynamicObject relationType = QueryServiceHelper.queryOne("bpm_billrelationtype", "number,modelformid",
                    new QFilter[] {new QFilter(NUMBER, "=", rlType)});
            String modelFormId = relationType.getString("modelformid");

            // 参数
            Map<String, Object> params = new HashMap<>(16);
            // The parameter form receives the numbers of both bills, not their ids.
            params.put(SRCBILL, srcBill.get(NUMBER));
            params.put(TARGETBILL, targetBill.get(NUMBER));
            // 当前已配置的参数
            params.put("value", this.getModel().getValue(PARAMJSON));

            // PARAMJSON is used as the action id so closedCallBack can recognise this form's
            // return.
            this.showForm(PARAMJSON, modelFormId, params);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        if (PARAMJSON.equals(callBackID)) {
            Object returnData = event.getReturnData();
            // A null, non-Map or empty return leaves the stored value unchanged; a returned map
            // such as {a=1} is stored as its JSON text.
            if (returnData instanceof Map && !((Map<?, ?>) returnData).isEmpty()) {
                this.getModel().setValue(PARAMJSON, SerializationUtils.toJsonString(returnData));
            }
        }
    }    
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // Only a change to the relation type affects the visibility of the parameter control.
        if (RELATIONTYPE.equals(propName)) {
            String rlType = (String) this.getModel().getValue(RELATIONTYPE);
            // 可视化配置参数
            if (RELATIONTYPE_CORRELATION.equals(rlType)) {
                this.getView().setVisible(true, PARAMJSON);
            } else {
                this.getView().setVisible(false, PARAMJSON);
            }
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        Object key = evt.getSource();
        if (key instanceof Save) {
            //保存特殊校验
            String number = (String) this.getModel().getValue(NUMBER);
            // A null number or one that fails the pattern cancels the save; for example
            // "Model_1.a" passes, while "1abc" and "ab-c" are refused.
            if(number==null||!matchPattern(PROCESS_NUMBER_REGULAR,number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码请使用字母、数字、下划线或点的组合方式，且必须以字母开头。", "BpmBillRelationTypeListPlugin_8", "bos-wf-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
        }
    }
    
    /**
    * 正则匹配方法
    */
    public boolean matchPattern(String patternStr, String value){
        // The pattern is compiled on each call; because it is anchored with ^ and $, find succeeds
        // only when the whole value matches.
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        if(matcher.find()){
           return true;
        }
        return false;
    }
}
