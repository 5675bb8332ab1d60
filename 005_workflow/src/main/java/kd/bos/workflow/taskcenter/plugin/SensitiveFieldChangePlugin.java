/*
 * A dialog that warns about changed sensitive fields before a submit continues. On creation in a
 * non-mobile view, it parses the JSON custom param "sensitivefieldinfo" and fills three text
 * fields with two localized prompts and the changed field names. Clicking the OK button returns
 * the unparsed param string to the parent view and closes the dialog.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.lang.Lang;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 敏感字段变更插件
 *
 */
public class SensitiveFieldChangePlugin extends AbstractWorkflowPlugin{

	//确定按钮标识
	private static final String BTNOK = "btnok";
	/**
	 * TEXT, TEXT11 and TEXT1 are model field keys that receive the main prompt, the heading prompt
	 * and the changed field names.
	 */
	private static final String TEXT = "text";
	private static final String TEXT11 = "text11";
	private static final String TEXT1 = "text1";
	
	public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";
		
	@Override
	  public void afterCreateNewData(EventObject e)
	  {
		FormShowParameter formShowParameter=this.getView().getFormShowParameter();
		// Mobile show parameters skip all filling, so the fields keep their defaults.
		if(formShowParameter instanceof MobileFormShowParameter){
			return;
		}
		
		String sensitiveFieldInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("sensitivefieldinfo");
		if(WfUtils.isNotEmpty(sensitiveFieldInfoStr)){
			Map<String,Object> sensitiveFieldInfoMap = (Map<String,Object>)SerializationUtils.fromJsonString(sensitiveFieldInfoStr, Map.class);
			// A JSON string that parses to null or an empty map leaves the fields unset.
			if(sensitiveFieldInfoMap==null || sensitiveFieldInfoMap.isEmpty()){
				return;
			}
			String changeFieldNames = (String)sensitiveFieldInfoMap.get("changeFieldNames");
			
			ILocaleString text11 = WfUtils.getPromptWordLocaleString("系统检测到以下字段的值发生变化：", "SensitiveFieldChangePlugin_1", BOS_WF_FORMPLUGIN);
			ILocaleString text = WfUtils.getPromptWordLocaleString("系统检测到关键字段的值发生变化，提交后，将从本节点开始重新进行审批，是否继续提交？", "SensitiveFieldChangePlugin_2", BOS_WF_FORMPLUGIN);

			// Each prompt is resolved against the current language from Lang.get().
			getModel().setValue(TEXT11, WfUtils.getEmptyStringValue(text11,Lang.get().toString()));
			getModel().setValue(TEXT, WfUtils.getEmptyStringValue(text,Lang.get().toString()));
			getModel().setValue(TEXT1, changeFieldNames);
			
		}
	  }
	
	@Override
	public void initialize() {
		super.initialize();
		// The OK button is registered here so that its clicks reach the click handler.
		String[] keys = {BTNOK};
		this.addClickListeners(keys);
	}
	
	//按钮点击事件
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Map<String, Object> returnData=new HashMap<String, Object>();
		// The original JSON string is passed back under the same key, not the parsed map, before
		// the dialog closes.
		returnData.put("sensitivefieldinfo", this.getView().getFormShowParameter().getCustomParam("sensitivefieldinfo"));
		this.getView().returnDataToParent(returnData);//返回数据到父窗口
		this.getView().close();
	}
	
}
