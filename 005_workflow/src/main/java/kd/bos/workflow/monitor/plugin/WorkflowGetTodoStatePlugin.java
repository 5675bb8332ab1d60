/*
 * Lets an operator pick a workflow task, one of its participants and a light app ID, then query or
 * change that user's to-do state on the Yunzhijia channel. On new data the app ID combo is filled
 * with the configured flow-assistant app plus channel apps read from a config-center JSON record.
 * Picking a task fills the user field with the task's first historical participant. Button clicks
 * run validate and a participant check, then call YunzhijiaCommonUtil with the app ID and its
 * secret from resolveAppInfo, and show the readable outcome and the raw JSON in two labels of the
 * result panel.
 */
package kd.bos.workflow.monitor.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;

public class WorkflowGetTodoStatePlugin extends AbstractWorkflowPlugin {

	private static final String BTN_SELECT = "btnok";
    private static final String BTN_DEAL = "dealtodo";
    private static final String BTN_DELETE = "deletetodo";
	private static final String FIELD_TASK = "task";
	private static final String FIELD_USERID = "userid";
	private static final String APPID = "appid";
	private static final String RESULT = "result";
	private static final String API_RESULT = "apiret";
	private static final String PANEL_RESULT = "retpanel";
	private static final String FLOWASSIST = "flowassist";
	/**
	 * Key of the config-center record whose value is a JSON array of channel app entries;
	 * getFilterAppInfos reads appId, appSecret, channelNumber and switchDate from each entry.
	 */
	private static final String CONFCENTERKEY = "msg.channel.yzjappidchange";
	private static final String CONFCENTER = "wf_confcenter";
	/**
	 * Used as the JSON key inside config-center entries and as the model field key that validate
	 * and the button handlers read the chosen app ID from; APPID is the combo control key.
	 */
	private static final String APP_ID = "appId";
		
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] {BTN_SELECT, BTN_DEAL, BTN_DELETE});
		// Registered here so the lookup filter is in place before the user field's F7 can be
		// opened.
		showUsersAddCustomParam();
	}

    /**
     * Before the user lookup opens, passes externalUserType=all as a custom parameter to the
     * selection form.
     */
    private void showUsersAddCustomParam()
    {
        BasedataEdit bosUserF7 = (BasedataEdit)getControl("userid");
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType", "all");
        });
    }
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        
        // Either "yunzhijiaeco" or "yunzhijia"; the same value drives the app list, secret lookup
        // and remote calls.
        String type = getChanelType();
        String appId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
        
        Map<String, JSONObject> appInfos = getFilterAppInfos(type);
        // One extra slot for the default flow-assistant app ID, which is always added first.
        List<ComboItem> appIdItems = new ArrayList<ComboItem>(appInfos.size() + 1);
        appIdItems.add(new ComboItem(new LocaleString(appId), appId));
        // Map keys are app IDs, so each extra app appears once, and HashMap iteration gives no
        // fixed order after the first item.
        for (Map.Entry<String, JSONObject> entry : appInfos.entrySet()) {
        	JSONObject appInfo = entry.getValue();
        	String channelAppId = appInfo.getString(APP_ID);
            // Entries without an appId are left out of the combo.
            if (StringUtils.isNotBlank(channelAppId)) {
                appIdItems.add(new ComboItem(new LocaleString(channelAppId), channelAppId));
            }
        }

        ((ComboEdit)this.getControl(APPID)).setComboItems(appIdItems);
    }
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		if (BTN_SELECT.equals(ctrl.getKey())) {
			getTodoState();
		} else if (BTN_DEAL.equals(ctrl.getKey())) {
		    dealTodo(YzjToDoState.DEAL);
		} else if (BTN_DELETE.equals(ctrl.getKey())) {
		    dealTodo(YzjToDoState.DELETE);
		}
	}

	/**
	 * Only task and user changes matter, and either one hides the result panel so an old result is
	 * not shown against a new selection. Clearing the task only hides the panel and leaves the
	 * user as it was.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		if (!FIELD_TASK.equals(propName) && !FIELD_USERID.equals(propName))
			return;

		ChangeData[] changeData = e.getChangeSet();
		// Only the first change row is used.
		Object newValue = changeData[0].getNewValue();
		getView().setVisible(Boolean.FALSE, PANEL_RESULT);
		if (FIELD_TASK.equals(propName) && newValue != null) {
			DynamicObject newTask = (DynamicObject) newValue;
			List<Long> participants = getParticipantsByTaskId(newTask.getLong("id"));
			// Example: participants [1001, 1002] set the user to 1001. An empty list clears the
			// user and warns.
			if (participants != null && !participants.isEmpty()) {
				this.getModel().setValue(FIELD_USERID, participants.get(0));
			} else {
				this.getModel().setValue(FIELD_USERID, null);
				getView().showTipNotification(ResManager.loadKDString("所选任务没有参与人。", "WorkflowGetTodoStatePlugin_1", "bos-wf-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Returns a list that is never null. It is empty when the service gives null or nothing, and
	 * keeps the service's order and any duplicates.
	 */
	private List<Long> getParticipantsByTaskId(Long taskId) {
		List<Long> participants = new ArrayList<>();
		TaskService taskService = this.getTaskService();
		List<HistoricIdentityLinkEntity> entities = taskService.getHiParticipantByTaskId(taskId);
		if (entities != null && !entities.isEmpty()) {
			for (HistoricIdentityLinkEntity entity : entities) {
				participants.add(entity.getUserId());
			}
		}
		return participants;
	}

	/**
	 * Shares getTodoState's checks, then asks the remote service to mark the to-do as DEAL or
	 * DELETE for the chosen user.
	 */
	private void dealTodo(YzjToDoState todoState) {
        String tip = validate();
        if (tip != null) {
            getView().showTipNotification(tip);
            return;
        }
        
        DynamicObject user = (DynamicObject) getModel().getValue(FIELD_USERID);
        DynamicObject task = (DynamicObject) getModel().getValue(FIELD_TASK);

        // contains uses equals, so the user's primary key must be a Long equal to a participant ID
        // to pass.
        List<Long> participants = getParticipantsByTaskId((Long) task.getPkValue());
        if (participants.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选任务没有参与人。", "WorkflowGetTodoStatePlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (!participants.contains(user.getPkValue())) {
            getView().showTipNotification(ResManager.loadKDString("该用户不是所选任务的参与人。", "WorkflowGetTodoStatePlugin_2", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // Shown before the remote call, so the panel stays visible even when the call throws.
        getView().setVisible(Boolean.TRUE, PANEL_RESULT);
        try {
            // Index 0 is the app ID and index 1 its secret, which is null when the ID matches no
            // known app.
            String[] appInfo = resolveAppInfo((String)this.getModel().getValue("appId"));
            JSONObject res = YunzhijiaCommonUtil.updateToDoState(appInfo[0], appInfo[1], String.valueOf(task.getLong("id")),
                (String)user.get("useropenid"), todoState, getChanelType());
            
            String retStr = null;
            // A success result is logged with the app ID. The failure branch logs only task,
            // OpenId and operation.
            if (res.getBoolean("success")) {
                retStr = ResManager.loadKDString("处理待办成功。", "WorkflowGetTodoStatePlugin_13", "bos-wf-formplugin", new Object[0]);
                //记录日志
                WfUtils.addLog("wf_task", String.format(ResManager.loadKDString("用户%s处理待办成功", "WorkflowGetTodoStatePlugin_15", "bos-wf-formplugin", new Object[0]), user.getString("name")),
                        String.format("TaskId: %s appId: %s  OpenId: %s  operateType: %s", task.getString("id"), appInfo[0], user.getString("useropenid"), todoState));
            } else {
                retStr = ResManager.loadKDString("处理待办失败。", "WorkflowGetTodoStatePlugin_14", "bos-wf-formplugin", new Object[0]);
                //记录日志
                WfUtils.addLog("wf_task", String.format(ResManager.loadKDString("用户%s处理待办失败", "WorkflowGetTodoStatePlugin_16", "bos-wf-formplugin", new Object[0]), user.getString("name")),
                        String.format("TaskId: %s  OpenId: %s  operateType: %s", task.getString("id"), user.getString("useropenid"), todoState));
            }
            
            Label result = (Label)this.getControl(RESULT);
            result.setText(String.format(ResManager.loadKDString("用户 %1$s 的 %2$s 任务状态： %3$s", "WorkflowGetTodoStatePlugin_8", "bos-wf-formplugin", new Object[0]), user.get("name"), task.getString("name"), retStr));
            
            Label apiResult = (Label)this.getControl(API_RESULT);
            // The raw response is shown in full to help diagnose the call.
            apiResult.setText(String.format("%s", res.toJSONString()));
        } catch (Exception e) {
            // Any failure during resolve, call or rendering ends here with the stack trace logged
            // and the message shown to the user.
            logger.error(String.format("yzj_tools_exception:%s", WfUtils.getExceptionStacktrace(e)));
            getView().showErrorNotification(String.format(ResManager.loadKDString("处理待办失败。%s", "WorkflowGetTodoStatePlugin_18", "bos-wf-formplugin", new Object[0]), e.getMessage()));
        }
    }
	
	/**
	 * Queries the remote to-do status of the chosen task for the chosen user, after the same
	 * validation and participant checks as dealTodo.
	 */
	private void getTodoState() {
		String tip = validate();
		if (tip != null) {
			getView().showTipNotification(tip);
			return;
		}

		DynamicObject user = (DynamicObject) getModel().getValue(FIELD_USERID);
		DynamicObject task = (DynamicObject) getModel().getValue(FIELD_TASK);

		List<Long> participants = getParticipantsByTaskId((Long) task.getPkValue());
		if (participants.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("所选任务没有参与人。", "WorkflowGetTodoStatePlugin_1", "bos-wf-formplugin", new Object[0]));
			return;
		}
		if (!participants.contains(user.getPkValue())) {
			getView().showTipNotification(ResManager.loadKDString("该用户不是所选任务的参与人。", "WorkflowGetTodoStatePlugin_2", "bos-wf-formplugin", new Object[0]));
			return;
		}
		
		getView().setVisible(Boolean.TRUE, PANEL_RESULT);
		try {
	        String[] appInfo = resolveAppInfo((String)this.getModel().getValue("appId"));
			JSONObject result = YunzhijiaCommonUtil.getCheckTodoResult(String.valueOf(task.getLong("id")), (String)user.get("useropenid"),                 
	        appInfo[0], appInfo[1], getChanelType());
			// A response without a data object is reported with the whole response text.
			JSONObject data = (JSONObject) result.get("data");
			if (data != null) {
				// check true means the query itself succeeded and its counts can be read. False
				// means the service reported an error message.
				boolean check = data.getBoolean("check");
				if (check) {
					checkSuccessed(data, user, task);
				} else {
					checkFailed(data);
				}
			}  else {
				getView().showErrorNotification(String.format(ResManager.loadKDString("调用接口返回数据错误。%s", "WorkflowGetTodoStatePlugin_3", "bos-wf-formplugin", new Object[0]), result));
				return;
			}
		} catch (Exception e) {
			logger.error(String.format("yzj_tools_exception:%s", WfUtils.getExceptionStacktrace(e)));
			getView().showErrorNotification(String.format(ResManager.loadKDString("调用接口返回数据错误。%s", "WorkflowGetTodoStatePlugin_3", "bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
	}

	/**
	 * Maps the pair (dealCount, undelCount): (0,0) means not generated, (0,1) means generated but
	 * pending, and (1,0) means done. Any other pair, such as (1,1) or (2,0), keeps the "status
	 * unknown" text. Missing counts read as 0.
	 */
	private void checkSuccessed(JSONObject data, DynamicObject user, DynamicObject task) {
		String retStr = ResManager.loadKDString("状态未知。", "WorkflowGetTodoStatePlugin_4", "bos-wf-formplugin", new Object[0]);
		
		int dealCount = data.getIntValue("dealCount");
		int undelCount = data.getIntValue("undelCount");
		if (dealCount == 0 && undelCount == 0) {
			retStr = ResManager.loadKDString("待办生成失败或未生成。", "WorkflowGetTodoStatePlugin_5", "bos-wf-formplugin", new Object[0]);
		} else if (dealCount == 0 && undelCount == 1) {
			retStr = ResManager.loadKDString("待办已生成，还未处理。", "WorkflowGetTodoStatePlugin_6", "bos-wf-formplugin", new Object[0]);
		} else if (dealCount == 1 && undelCount == 0) {
			retStr = ResManager.loadKDString("待办已变为已办。", "WorkflowGetTodoStatePlugin_7", "bos-wf-formplugin", new Object[0]);
		}

		Label result = (Label)this.getControl(RESULT);
		result.setText(String.format(ResManager.loadKDString("用户 %1$s 的 %2$s 任务状态： %3$s", "WorkflowGetTodoStatePlugin_8", "bos-wf-formplugin", new Object[0]), user.get("name"), task.getString("name"), retStr));

		Label apiResult = (Label)this.getControl(API_RESULT);
		apiResult.setText(String.format("%s", data.toJSONString()));
	}

	/**
	 * Shows the service's errormsg in the result label and the raw data object in the API label.
	 */
	private void checkFailed(JSONObject data) {
		String errorMsg = data.getString("errormsg");
		Label result = (Label)this.getControl(RESULT);
		result.setText(String.format(ResManager.loadKDString("状态查询失败。原因：%s", "WorkflowGetTodoStatePlugin_9", "bos-wf-formplugin", new Object[0]), errorMsg));

		Label apiResult = (Label)this.getControl(API_RESULT);
		apiResult.setText(data.toJSONString());
	}


	/**
	 * Checks in order task, user, user OpenId and app ID, and returns the message for the first
	 * missing one. Null means all are present. Only a missing OpenId also hides the result panel.
	 */
	private String validate() {
		DynamicObject task = (DynamicObject) getModel().getValue(FIELD_TASK);
		if (task == null) {
			return ResManager.loadKDString("请选择任务。", "WorkflowGetTodoStatePlugin_10", "bos-wf-formplugin", new Object[0]);
		}
		
		DynamicObject user = (DynamicObject) getModel().getValue(FIELD_USERID);
		if (user == null) {
			return ResManager.loadKDString("请选择用户。", "WorkflowGetTodoStatePlugin_11", "bos-wf-formplugin", new Object[0]);
		}

		String openId = (String)user.get("useropenid");
		if (WfUtils.isEmpty(openId)) {
			getView().setVisible(Boolean.FALSE, PANEL_RESULT);
			return ResManager.loadKDString("所选用户没有OpenId，查询失败。", "WorkflowGetTodoStatePlugin_12", "bos-wf-formplugin", new Object[0]);
		}
		
        String appInfo = (String)this.getModel().getValue(APP_ID);
        if (WfUtils.isEmpty(appInfo)) {
            return ResManager.loadKDString("请选择轻应用ID。", "WorkflowGetTodoStatePlugin_17", "bos-wf-formplugin", new Object[0]);
        }
		
		return null;
	}
	
    /**
     * Builds app ID to entry for the given channel type from the config-center record. An entry is
     * kept when its channelNumber is blank and the type is "yunzhijia", or when channelNumber
     * equals the type. Entries for the default flow-assistant app are excluded. A missing or empty
     * record gives an empty map.
     */
    private Map<String, JSONObject> getFilterAppInfos(String type) {
        String lightAppId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
        
        Map<String, JSONObject> map = new HashMap<>();
        QFilter filter = new QFilter("key", "=", CONFCENTERKEY);
        DynamicObject channelAppInfo = BusinessDataServiceHelper.loadSingle(CONFCENTER, "value", new QFilter[] { filter });
        if (channelAppInfo == null || channelAppInfo.getString("value").isEmpty()) {
            return map;
        }

        JSONArray appInfos = JSONArray.parseArray(channelAppInfo.getString("value"));
        for (int i = 0; i < appInfos.size(); i++) {
            JSONObject appInfo = appInfos.getJSONObject(i);
            String channelNumber = appInfo.getString("channelNumber");
            String appId = appInfo.getString(APP_ID);

            // Excluding the default app ID here keeps it from being listed twice in the combo,
            // since afterCreateNewData adds it separately.
            if (((WfUtils.isEmpty(channelNumber) && "yunzhijia".equals(type)) || (WfUtils.isNotEmpty(channelNumber) && type.equals(channelNumber))) && !lightAppId.equals(appId)) {
                JSONObject obj = map.get(appId);
                if (obj == null) {
                    map.put(appId, appInfo);
                } else if (appId.equals(obj.getString(APP_ID)) && obj.getLong("switchDate") < appInfo.getLong("switchDate")) { // 只保留启用时间较大的一条
                    map.put(appId, appInfo);
                }
            }
        }
        return map;
    }
    
    /**
     * The default flow-assistant app takes its secret from workflow configuration. Any other ID
     * takes appSecret from its config-center entry, which is reloaded on each call. A null or
     * unknown ID gives a null secret.
     */
    private String[] resolveAppInfo(String appId) {
        String type = getChanelType();
        String secret = null;
        if (appId != null && appId.equals(WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null))) {
            secret = WfConfigurationUtil.getLightAppSecret(type, FLOWASSIST, null);
        } else if (appId != null) {
            JSONObject info = getFilterAppInfos(type).get(appId);
            if (info != null) {
                secret = info.getString("appSecret");
            }
        }
        return new String[] {appId, secret};
    }

    /**
     * Returns the eco channel type when the Yunzhijia ECO setting is on, otherwise the standard
     * channel type.
     */
    private String getChanelType() {
        if (WfConfigurationUtil.isYunzhijiaECO()) {
            return "yunzhijiaeco";
        }
        return "yunzhijia";
    }
}
