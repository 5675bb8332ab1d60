package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	protected List<DecisionOption> decisionOptionList = null;

	/**
	 * Only when isIgnoreNoThroughNode is on, keeps just the candidate nodes whose nextNodeValue
	 * matches an activity the process instance has already passed through. Otherwise the list is
	 * copied as is. A null list gives an empty list.
	 */
	protected List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId) {
		List<Map<String, Object>> nodeList = new ArrayList<>();
		if (list != null && !list.isEmpty() && WfConfigurationUtil.isIgnoreNoThroughNode()) {
			// A single entry without a next node is returned untouched, which also keeps the null
			// id away from the equals call in the loop below.
			if (list.size() == 1 && list.get(0).get("nextNodeValue") == null) {
				return list;
			}
			Map<String, Object> data = null;
			List<HistoricActivityInstanceEntity> entities = getHistoryService()
					.getHistoricActivityByProcessInstanceId(procId);
			int len = list.size();
			for (int i = 0; i < len; i++) {
				data = list.get(i);
				String nextNodeId = (String) data.get("nextNodeValue");
				int length = entities.size();
				for (int j = 0; j < length; j++) {
					if (nextNodeId.equals(entities.get(j).getActivityId())) {
						nodeList.add(data);
						break;
					}
				}
			}
			// If nothing matched, a single placeholder entry with a null node and a message text
			// is added, so the reject list shown is never empty.
			if (nodeList.isEmpty()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				map.put("nextNodeValue", null);
				map.put("nextDealPersonValueSb", "");
				map.put("nextNodeType", null);
				map.put("nextDealPersonText", "");
				map.put("isEndEvent", false);
				map.put("nextNodeText", ResManager.loadKDString("没有设置可驳回节点。", "ApprovalPluginNew_50",
						"bos-wf-formplugin", new Object[0]));
				map.put("avatar", "");
				nodeList.add(map);
			}
			// 传递可驳回节点列表
			getView().getFormShowParameter().getCustomParams().put("rejectNode", nodeList);
			getView().cacheFormShowParameter();
		} else if (list != null) {
			nodeList.addAll(list);
		}
		return nodeList;
	}

	/**
	 * 节点的参与者设置是否允许参与者为空
	 * 
	 * @param taskDefinitionKey
	 * @return
	 */
	private boolean allowNoneParticipant(String taskDefinitionKey) {
		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		UserTask nextUserTaskEle = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId,
				taskDefinitionKey, null);
		if (null != nextUserTaskEle) {
			ParticipatantModel participant = nextUserTaskEle.getParticipant();
			if (null != participant) {
				return participant.isAllowNoneParticipant();
			}
		}
		// False when the node or its participant setting cannot be found.
		return false;
	}

	/**
	 * 校验是否允许选择下一步处理人
	 * 
	 * @param allowNextPersonSettingModel
	 * @return
	 */
	protected boolean isAllowNextPerson(AllowNextPersonSettingModel allowNextPersonSettingModel,
			boolean isParticipantEmpty) {
		boolean isAllowNextPerson = true;
		String way = getPageCache().get("allowNextPersonWayAssign");
		// A way already in the page cache wins. The model is read only when the cache has none,
		// and its way is then cached. With the "empty" way, choosing is allowed only when the
		// participant list is empty.
		if (WfUtils.isNotEmpty(way)) {
			if (!isParticipantEmpty) {
				if ("empty".equals(way)) {
					isAllowNextPerson = false;
				}
			}
		} else {
			if (null != allowNextPersonSettingModel) {
				AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel
						.getAllowNextPersonSetting();
				if (null != allowNextPersonSetting) {
					way = allowNextPersonSetting.getAllowNextPersonWayAssign();
					getPageCache().put("allowNextPersonWayAssign", way);
					if (!isParticipantEmpty) {
						if ("empty".equals(way)) {
							isAllowNextPerson = false;
						}
					}
				}
			} else {
				// With no cached way and no model, choosing the next person is not allowed.
				isAllowNextPerson = false;
			}
		}
		return isAllowNextPerson;
	}

	/**
	 * 获取工作流待办单据变量
	 * 
	 * @param isPCShow
	 * @param businesskey
	 * @param formkey
	 * @param entitynumber
	 * @param context
	 * @return
	 */
	private BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formkey,
			String entitynumber, TaskHandleContext context) {
		BillShowParameter parameter = getBillShowParameter(isPCShow, businesskey, formkey, entitynumber);
		if (null != context) {
			// 获取外部传入的页面参数
			String pageParameter = context.getPageParameter();
			if (WfUtils.isNotEmpty(pageParameter)) {
				try {
					Map<String, Object> customParams = parameter.getCustomParams();
					// An empty map is replaced. Keys from the external JSON overwrite existing
					// custom params with the same key.
					if (WfUtils.isEmptyForMap(customParams)) {
						customParams = new HashMap<>();
					}
					customParams.putAll((Map) SerializationUtils.fromJsonString(pageParameter, Map.class));
					parameter.setCustomParams(customParams);
				} catch (Exception e) {
					// A malformed page parameter is only logged, and the parameter is returned
					// without the external values.
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
			}
		}
		return parameter;
	}

	/**
	 * 根据意见编码获取名称
	 * 
	 * @param auditNumber
	 * @return
	 */
	private Object getAuditNameByNumber(String auditNumber) {
		Map<String, Object> decisionsInfoMap = (Map) SerializationUtils
				.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
		/*
		 * [{"1":"通过","2":"不通过","3":"驳回","5":"弃权"}]
		 */
		List<Map<String, Object>> decisionList = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
		if (WfUtils.isNotEmptyForCollection(decisionList)) {
			for (Map<String, Object> map : decisionList) {
				if (null != map) {
					Set<Map.Entry<String, Object>> entrySet = map.entrySet();
					if (null != entrySet) {
						Iterator<Map.Entry<String, Object>> ite = entrySet.iterator();
						if (null != ite) {
							while (ite.hasNext()) {
								Map.Entry<String, Object> entry = ite.next();
								// The first map holding the number wins. A null number always
								// gives null.
								if (null != entry && null != auditNumber && auditNumber.equals(entry.getKey())) {
									return entry.getValue();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 判断是否已经缓存,未缓存时缓存一下
	 *
	 * @param colorKey
	 * @param defaultColor
	 * @param cacheMap
	 */
	protected void getCacheMapForColor(String colorKey, String defaultColor, Map<String, String> cacheMap) {
		// Only the given map receives the default, and the caller must still put it into the page
		// cache.
		if (WfUtils.isEmpty(getPageCache().get(colorKey))) {
			cacheMap.put(colorKey, defaultColor);
		}
	}

	/**
	 * 
	 * 缓存节点的可选参与者范围（每个节点只加载一次）
	 * 
	 * @param taskDefinitionKey
	 */
	protected void setPageCacheForPersonRange(String taskDefinitionKey) {
		if (null != taskDefinitionKey) {
			Map<String, String> cacheMap = new HashMap<>();
			String loadPageCacheForPersonRange = getPageCache().get("loadPageCacheForPersonRange" + taskDefinitionKey);
			cacheMap.put("currenttaskdefinitionkey", taskDefinitionKey);
			// The flag is per task definition key, so each node's range is loaded once.
			// currenttaskdefinitionkey is still updated on every call.
			if (WfUtils.isEmpty(loadPageCacheForPersonRange) || !Boolean.parseBoolean(loadPageCacheForPersonRange)) {
				// processDefinitionId, processInstanceId and taskid must already be in the page
				// cache, or parseLong throws.
				Long processDefinitionId = Long.parseLong(getPageCache().get("processDefinitionId"));
				Long processInstanceId = Long.parseLong(getPageCache().get("processInstanceId"));
				UserTask element = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId,
						taskDefinitionKey, null);
				VariableScope taskExecution = getTaskService()
						.getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
				if (null != taskExecution) {
					cacheMap.putAll(ParticipantRangeUtil.setPageCacheForAllowNextPerson(element, taskExecution,
							taskDefinitionKey, getPageCache().get("businesskey")));
				}
				// The flag is set even when no task execution was found, so the range is not
				// retried for this node.
				cacheMap.put("loadPageCacheForPersonRange" + taskDefinitionKey, "true");
			}
			getPageCache().put(cacheMap);
		}
	}

	/**
	 * 
	 * 合并传入的参与者与已缓存的可选参与者并缓存
	 * 
	 * @param returnList
	 */
	protected void setPageCacheForAllPersonList(List<Object> returnList) {
		// Relies on currenttaskdefinitionkey written by setPageCacheForPersonRange, so that must
		// run first. The passed persons come before the cached ones, and duplicates are kept.
		String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
		List<Long> allowList = (List) WfUtils.transferToTypeValueFromStringValue(
				getPageCache().get("btnAllowNextPerson_allow_list" + taskdefinitionkey), List.class);
		List<Object> newAllowList = new ArrayList<>();
		if (returnList != null) {
			newAllowList.addAll(returnList);
		}
		if (allowList != null) {
			newAllowList.addAll(allowList);
		}
		getPageCache().put("btnAllowNextPerson_allow_list_new" + taskdefinitionkey,
				SerializationUtils.toJsonString(newAllowList));
	}

	/**
	 *
	 * @return ShowBillBtnsWhenToApplyOrApplyed
	 */
	private Object getShowBillBtnsWhenToApplyOrApplyedValue(Boolean isPCShow) {
		String showBillBtnsWhenToApplyOrApplyed = getPageCache().get("showBillBtnsWhenToApplyOrApplyed");
		// The cached value wins. Otherwise isPCShow becomes "true" or "false", and the result is
		// null if both are missing.
		if (WfUtils.isEmpty(showBillBtnsWhenToApplyOrApplyed) && null != isPCShow) {
			showBillBtnsWhenToApplyOrApplyed = isPCShow.toString();
		}
		return showBillBtnsWhenToApplyOrApplyed;
	}

	public String getMToolbarName(IFormView view, String defaultMtoolbarap) {
		String mToolbarName = (String) view.getFormShowParameter().getCustomParam("mToolBarButtonsName");
		if (WfUtils.isEmpty(mToolbarName)) {
			mToolbarName = defaultMtoolbarap;
		}
		return mToolbarName;
	}

	/**
	 * 是否应该做控制。<br/>
	 * 在签名成功时应不做控制。
	 */
	public boolean needCheck() {
		String singSucess = getPageCache().get("signSucess");
		// Any value under "signSucess", even "false", turns the check off.
		return null == singSucess;
	}

	public String getTaskNotExistInfo(String taskNotExistReason) {
		return ApprovalPluginUtil.getTaskNotExistInfo(taskNotExistReason);
	}

	@Override
	public void signCallback(SignCallbackEvent evt) {
	}

	protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables,
			DecisionOption decisionOption, String scene) {
		BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(this.getView(), "keyForAppointBeforeSubmit",
				"beforeSubmitCustomEvent", null, variables, scene, decisionOption, getAuditTaskElements());
		FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
		return args;
	}

	/**
	 * 获取点击按钮对应的 decisionOption
	 * 
	 * @param key
	 * @return
	 */
	protected DecisionOption getClickDecisionOption(String key) {
		DecisionOption decisionOption = null;
		decisionOptionList = getDecisionOptionList();
		if (decisionOptionList != null && decisionOptionList.size() > 0) {
			Iterator iterator = decisionOptionList.iterator();
			DecisionOption decisionOptionOne;
			do {
				if (!iterator.hasNext()) {
					return decisionOption;
				}
				decisionOptionOne = (DecisionOption) iterator.next();
			} while (!key.equalsIgnoreCase(decisionOptionOne.getNumber()));
			decisionOption = decisionOptionOne;
		}
		return decisionOption;
	}

	/**
	 * 例如【rejectApproveIsPassOptions_and_rejectApprove_and_通过】
	 * 
	 * @param str
	 * @return
	 */
	protected String getAuditType(String str) {
		String auditType = "";
		if (WfUtils.isNotEmpty(str)) {
			String[] strArray = str.split("_and_");
			if (WfUtils.isNotEmptyForArrays(strArray) && strArray.length > 2) {
				auditType = strArray[2];
			}
		}
		return auditType;
	}

	protected List<DecisionOption> getDecisionOptionList() {
		// An empty list is treated like null, so it is reloaded from the page cache on every call.
		if (decisionOptionList == null || decisionOptionList.isEmpty()) {
			String decisionOptions = getPageCache().get("decisionOptionList");
			if (WfUtils.isNotEmpty(decisionOptions)) {
				decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
			}
		}
		return decisionOptionList;
	}

}
