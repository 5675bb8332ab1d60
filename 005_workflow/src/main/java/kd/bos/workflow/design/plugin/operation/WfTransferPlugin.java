/*
 * Backs a dialog that sets up a transfer operation ("transferExpire"): a chosen participant plus
 * an opinion. The page cache entry under PERSON_VALUE holds the participant as JSON, and
 * returnData reads only that entry. The "transferpersion" field shows display text only.
 * afterCreateNewData seeds the cache from "openParams". A click on the field opens the
 * "wf_participant_assist" picker, and closedCallBack stores the picked map with a built display
 * text. The "deletepart" control clears the field and the cache, and so does emptying the field,
 * handled in propertyChanged.
 */
package kd.bos.workflow.design.plugin.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class WfTransferPlugin extends AbstractWorkflowPlugin implements IWfOperationPlugin {
	public static final String DELETEPART        = "deletepart";
	public static final String TYPE_ITEM_RELATION = "relation";
	public static final String TYPE_ITEM_ROLE     = "role";
	public static final String TYPE_ITEM_PERSON    = "person";
	public static final String TYPE_ITEM_PLUGIN    = "plugin";
	public static final String RD_KEY_PART = "part";
	public static final String RD_KEY_CONTEXT = "context";

	/**
	 * Key inside the cached participant map that carries the display text; it also travels back
	 * through "openParams".
	 */
	private static final String VALUE_SHOWTEXT = "valueshowtext";
	public static final String SHOWVALUE          = "showvalue";
	/**
	 * Page cache key of the serialized participant map; returnData treats its absence as "no
	 * participant chosen".
	 */
	public static final String PERSON_VALUE = "personValue";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] {"transferpersion", DELETEPART});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Object params = getView().getFormShowParameter().getCustomParam("openParams");
		if ((params != null) && (WfUtils.isNotEmptyString(params))) {
			Map<String, Object> m = null;
			if ((params instanceof Map)) {
				m = (Map) params;
			} else {
				m = (Map) SerializationUtils.fromJsonString(params.toString(), Map.class);
			}
			getModel().setValue("transferpersion", m.get(VALUE_SHOWTEXT));
			// remove() takes the opinion out of the map before caching, so the cache holds only
			// participant data; returnData adds the current opinion back.
			getModel().setValue("opinion", m.remove("opinion"));
			getPageCache().put(PERSON_VALUE, SerializationUtils.toJsonString(m));
		}
	}

	/**
	 * Builds the modal picker form. The actionId goes into the CloseCallBack so the result reaches
	 * closedCallBack. openFormId is set only when known, and this form's own "context" parameter
	 * is forwarded.
	 */
	private FormShowParameter getFormShowParameter(String openFormId, String actionId)
	  {
	    FormShowParameter parameter = new FormShowParameter();
	    parameter.setFormId("wf_participant_assist");
	    parameter.setCloseCallBack(new CloseCallBack(this, actionId));
	    if (null != openFormId) {
	      parameter.setCustomParam("openpagebyformid", openFormId);
	    }
	    Object context = getView().getFormShowParameter().getCustomParam("context");
	    parameter.setCustomParam("context", context);
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.setShowTitle(false);
	    return parameter;
	  }

	  @Override
	  public void click(EventObject evt)
	  {
	    Control ctrl = (Control)evt.getSource();
	    // The only other registered control is "deletepart", which the else branch below handles.
	    if ("transferpersion".equals(ctrl.getKey())) {
	      String s = getPageCache().get(PERSON_VALUE);
	      if (WfUtils.isNotEmpty(s)) {
	        Map<String, Object> partMap = (Map)SerializationUtils.fromJsonString(s, Map.class);
	        String formId = (String)partMap.get("openpagebyformid");
	        FormShowParameter parameter = getFormShowParameter(formId, "transferpersion");
	        parameter.setCustomParam(RD_KEY_PART, partMap);
	        Object selectedType = partMap.get("selectedType");
	        Map<String, Object> context = new HashMap();
	        context.put("model", getView().getFormShowParameter().getCustomParam("modelJson"));
	        parameter.getCustomParams().put(RD_KEY_CONTEXT, context);
	        // A blank selectedType falls back to the stored type; e.g. {type:"role",
	        // selectedType:""} opens the picker on "role".
	        parameter.setCustomParam("selectedType", WfUtils.isEmptyString(selectedType) ? partMap.get("type") : selectedType);
	        parameter.setCustomParam("value", partMap.get("value"));
	        parameter.setCustomParam("showvalue", partMap.get("valueshowtext"));
	        parameter.setCustomParam("type", partMap.get("type"));

	        showForm(parameter);
	      } else {
	        // With nothing cached yet, the picker opens with only the process model as context.
	        FormShowParameter parameter = getFormShowParameter(null, "transferpersion");
	        Map<String, Object> customerParams = getView().getFormShowParameter().getCustomParams();
	        Map<String, Object> context = new HashMap();
	        context.put("model", customerParams.get("modelJson"));
	        parameter.getCustomParams().put(RD_KEY_CONTEXT, context);
	        showForm(parameter);
	      }
	    } else {
	      // Clearing both the text and the cache makes returnData report the participant as
	      // missing.
	      getModel().setValue("transferpersion", "");
	      getPageCache().remove(PERSON_VALUE);
	    }
	  }

	  public Map<String, Object> returnData()
	  {
	    Map<String, Object> returnData = new HashMap();
	    returnData.put("name", WfConfigurationUtil.getTransferName());
	    returnData.put("operationNumber", "transferExpire");
	    // A blank opinion is saved as an empty string.
	    Object opinion = WfUtils.isEmptyString(getModel().getValue("opinion")) ? "" : getModel().getValue("opinion");
	    String person = getPageCache().get(PERSON_VALUE);
	    if (WfUtils.isEmptyString(person)) {
	      // The tip inserts the configured transfer name in both of its placeholders.
	      getView().getParentView().showTipNotification(String.format(ResManager.loadKDString("%1$s人不能为空，请选择%2$s人", "WfTransferPlugin_2", "bos-wf-formplugin", new Object[0]), new Object[] { WfConfigurationUtil.getTransferName(), WfConfigurationUtil.getTransferName() }), Integer.valueOf(3000));
	      return null;
	    }
	    Map<String, Object> m = (Map)SerializationUtils.fromJsonString(person, Map.class);
	    // The current opinion replaces any "opinion" key left in the cached map.
	    m.put("opinion", opinion);
	    returnData.put("config", SerializationUtils.toJsonString(m));
	    return returnData;
	  }

	  public void closedCallBack(ClosedCallBackEvent evt)
	  {
	    Object o = evt.getReturnData();
	    if ((o instanceof Map)) {
	      Map<String, Object> returnData = (Map)o;
	      String type = returnData.get("type").toString();
	      String showText = null;
	      Object value = returnData.get("value");
	      // A null value leaves the previous selection and display text untouched.
	      if (value == null) {
	        return;
	      }
	      // The display text is a localized prefix for the type followed by the value; only
	      // "person" values are resolved to names first.
	      if (TYPE_ITEM_RELATION.equals(type)) {
	        showText = String.format(ResManager.loadKDString("关系：%s", "WfTransferPlugin_3", "bos-wf-formplugin", new Object[0]), new Object[] { value });
	      }
	      else if (TYPE_ITEM_ROLE.equals(type)) {
	        showText = String.format(ResManager.loadKDString("工作流角色：%s", "WfTransferPlugin_4", "bos-wf-formplugin", new Object[0]), new Object[] { value });
	      }
	      else if (TYPE_ITEM_PERSON.equals(type)) {
	        // Person values are comma-separated user ids; e.g. "1,2" becomes the person prefix
	        // followed by the names of users 1 and 2, joined by commas.
	        String[] ids = value.toString().split(",");
	        showText = String.format(ResManager.loadKDString("人员：%s", "WfTransferPlugin_5", "bos-wf-formplugin", new Object[0]), new Object[] {
	          getNamesByIds(ids) });
	      }
	      else if (TYPE_ITEM_PLUGIN.equals(type)) {
	        showText = String.format(ResManager.loadKDString("插件：%s", "WfTransferPlugin_6", "bos-wf-formplugin", new Object[0]), new Object[] { value });
	      }
	      else if ("extend".equals(type)) {
	        showText = String.format(ResManager.loadKDString("扩展：%s", "WfTransferPlugin_7", "bos-wf-formplugin", new Object[0]), new Object[] { value });
	      }
	      // A type that matches no branch leaves showText null, which blanks the field but still
	      // caches the map.
	      returnData.put(VALUE_SHOWTEXT, showText);
	      getModel().setValue("transferpersion", showText);
	      // The whole picker result, display text included, is cached, so a later click or
	      // returnData sees exactly what was picked.
	      getPageCache().put(PERSON_VALUE, SerializationUtils.toJsonString(returnData));
	    }
	  }

	  public void propertyChanged(PropertyChangedArgs e) {
	    String propertyName = e.getProperty().getName();
	    if ("transferpersion".equals(propertyName)) {
	      // Emptying the field by hand drops the cached selection as well.
	      Object value = getModel().getValue("transferpersion").toString();
	      if (WfUtils.isEmptyString(value))
	        getPageCache().remove(PERSON_VALUE);
	    }
	  }

	/**
	 * Blank entries are skipped, and no usable ids give null. Otherwise "bos_user" is queried for
	 * the ids, and the names of the rows found are joined with commas; ids with no row add
	 * nothing. Example: ["1"," ","2"] queries [1,2] and gives "A,B".
	 */
	private String getNamesByIds(String[] ids) {
		List<Long> idsLong = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			if ((ids[i] != null) && (!"".equals(ids[i].trim()))) {
				idsLong.add(Long.valueOf(ids[i]));
			}
		}
		if (idsLong.size() == 0) {
			return null;
		}
		ORM orm = ORM.create();
		List<DynamicObject> dos = orm.query("bos_user", "id,name",
				new QFilter[] { new QFilter("id", "in", idsLong.toArray()) });
		StringBuilder names = new StringBuilder();
		if (0 != dos.size()) {
			for (DynamicObject obj : dos) {
				names.append(obj.get("name")).append(',');
			}
		}
		// This removes the trailing comma added after the last name.
		if (names.length() > 0) {
			return names.substring(0, names.length() - 1);
		}
		// When no user rows match, the result is an empty string rather than null.
		return names.toString();
	}
}
