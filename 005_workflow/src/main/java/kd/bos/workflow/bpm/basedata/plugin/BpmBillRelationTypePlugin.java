/*
 * Lets the user fill the parseclass field through a separate evt_pluginconfig form, and checks the
 * number field before saving. A click on the parseclass control opens that form with the current
 * value under "class". closedCallBack writes back only a JSON object result. beforeDoOperation
 * cancels a Save when the number is null or breaks the code pattern.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;

/**
 * 业务单据映射插件
 */
public class BpmBillRelationTypePlugin extends AbstractWorkflowPlugin {

    /**
     * Serves as the control key, the field name and the child form's action id, so click and
     * closedCallBack pair up on this one value.
     */
    public static final String PARSECLASS = "parseclass";

    // 编码正则表达式
    public final static String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(PARSECLASS);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if (PARSECLASS.equals(key)) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("class", this.getModel().getValue("parseclass"));
            this.showForm(key, "evt_pluginconfig", params);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        if (PARSECLASS.equals(callBackID)) {
            Object returnData = event.getReturnData();
            // Any other result, including null when the child form returns nothing, leaves the
            // field unchanged.
            if (returnData instanceof JSONObject) {
                this.getModel().setValue(PARSECLASS, returnData);
            }

        }
    }

    /**
     * 保存前校验编码格式，不符合时取消保存。
     *
     * @param evt 事件源
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        if (evt.getSource() instanceof Save) {
            String number = (String)this.getModel().getValue("number");
            // A code needs a leading letter followed only by letters, digits, underscores or dots.
            // For example, "a1.b_2" passes, while "1ab", "a-b" and the empty string fail. The null
            // check comes first because Pattern.matcher throws on null.
            if (number == null || !matchPattern(PROCESS_NUMBER_REGULAR, number)) {
                getView().showTipNotification(
                        ResManager.loadKDString("编码请使用字母、数字、下划线或点的组合方式，且必须以字母开头。", 
                                "BpmBillRelationTypeListPlugin_8",
                                "bos-wf-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }
        }
    }
    
    /**
     * 判断是否匹配正则表达式字符串
     *
     * @param patternStr 正则表达式字符串
     * @param value  要匹配的字符串值
     * @return 是否匹配
     */
    public boolean matchPattern(String patternStr, String value){
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        // The pattern is anchored with ^ and $, so find() succeeds here only when the whole value
        // matches.
        if(matcher.find()) return true;
        else  return false;
    }
}
