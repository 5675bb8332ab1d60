/*
 * Builds the task-center navigation data for one user as a map keyed "task", "transfer",
 * "delegate", "custom" and "message", each holding a list of navigation nodes. execute fetches the
 * user's quantity summaries once and passes that same list to every builder, which picks entries
 * by data type and, where needed, bill type. The general builder makes four fixed parent nodes
 * whose children come from positive counts, then names the children from a cached JSON map of bill
 * names per language. It fills gaps in that cache from form metadata and bill type records and
 * writes the cache back only when it grew. Custom nodes come from the user's stored navigation
 * rules and are rebuilt into a tree by parent id; message nodes come from non-task message types
 * sorted by id.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;

import org.apache.commons.collections.CollectionUtils;

public class GetMCNavigationDataCmd implements Command<HashMap<String, List<TaskCenterNavigationEntity>>>, Serializable {
	private static final long serialVersionUID = 1L;

	private Log log = LogFactory.getLog(this.getClass());

	private static final String TASK = "task";

	// 通知
	private static final String MESSAGE = "message";

	/**
	 * User whose summaries and custom rules are read; set only by the constructor.
	 */
	private long userId;
	private final static String NUMBER = "number";

	private final static String NAME = "name";

	private final static String ZH_CN = "zh_CN";

	public GetMCNavigationDataCmd(long userId) {
		this.userId = userId;
	}

	@Override
	public HashMap<String, List<TaskCenterNavigationEntity>> execute(CommandContext commandContext) {
		HashMap<String, List<TaskCenterNavigationEntity>> map = new HashMap();

		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		// One snapshot of counts, shared by all five builders so their numbers agree with each
		// other.
		List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(userId);
		// 任务
		map.put(TASK, getGeneralNavigationNodes(quantitySummaryInfos));
		// 转办
		map.put("transfer", getTransferNavigationNodes(quantitySummaryInfos));
		// 委托
		map.put("delegate", getDelegateNavigationNodes(quantitySummaryInfos));
		// 自定义
		map.put("custom", getCustomNavigationNodes(commandContext, quantitySummaryInfos, userId));
		// MC消息
		map.put(MESSAGE, getMsgNavigationNodes(quantitySummaryInfos));

		return map;
	}

	private List<TaskCenterNavigationEntity> getMsgNavigationNodes(List<QuantitySummaryInfo> quantitySummaryInfos) {
		List<TaskCenterNavigationEntity> msgNodes = new ArrayList<>();
		// Loads every message type with no filter; the null check below turns a missing result
		// into an empty list.
		DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number, name, category", null);
		if (msgTypes != null && msgTypes.length > 0) {
			for (DynamicObject msgType : msgTypes) {
				// Types whose category is "task" are left out of the message list.
				if (!TASK.equals(msgType.get("category"))) {
					TaskCenterNavigationEntity msgNode = new TaskCenterNavigationEntityImpl();
					msgNode.setId(msgType.getLong("id"));
					msgNode.setNumber(msgType.getString("number"));
					msgNode.setName(msgType.getLocaleString("name"));
					// Every message node hangs under parent id 1.
					msgNode.setParentid(1L);
					String number = msgNode.getNumber();
					// Count is matched on data type "msg" and a bill type equal to the message
					// type number.
					msgNode.setCount(getQuantitySummary(quantitySummaryInfos, "msg", number));
					// 自定义消息用通用图标
					String ImgNumber = checkCustomType(number) ? "customtype" : number;
					msgNode.setImgSrc("private/wf/navigation/" + ImgNumber + ".png");
					msgNode.setHoverImgSrc("private/wf/navigation/" + ImgNumber + "_hover.png");
					msgNodes.add(msgNode);
				}
			}
		}

		// Orders message nodes by ascending id, whatever order the load returned.
		Collections.sort(msgNodes, new Comparator<TaskCenterNavigationEntity>() {
			@Override
			public int compare(TaskCenterNavigationEntity node1, TaskCenterNavigationEntity node2) {
				Long nodeId1 = node1.getId();
				Long nodeId2 = node2.getId();
				if (nodeId1 < nodeId2) {
					return -1;
				} else if (nodeId1 > nodeId2) {
					return 1;
				}

				return 0;
			}
		});
		return msgNodes;
	}

	private int getQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos,
			String dataType, String billType) {
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
	}

	private static final String[] messaeTypeArrays = { "alarm", "message", "warning", "notice", "activity" };

	/**
	 * Returns false only for "alarm", "message", "warning" or "notice" in any letter case;
	 * "activity", numbers outside the array and numbers WfUtils treats as empty all return true.
	 * Example: "Warning" gives false, "Activity" gives true.
	 */
	private boolean checkCustomType(String typeNumber) {
		boolean isCustomType = Boolean.TRUE;
		if (WfUtils.isNotEmpty(typeNumber)) {
			for (String messageType : messaeTypeArrays) {
				if (messageType.equalsIgnoreCase(typeNumber)) {
					// activity无图标，用另一个图标显示
					if (!"activity".equalsIgnoreCase(typeNumber)) {
						isCustomType = Boolean.FALSE;
					}
					break;
				}
			}
		}
		return isCustomType;
	}

	private List<TaskCenterNavigationEntity> getCustomNavigationNodes(CommandContext commandContext,
			List<QuantitySummaryInfo> quantitySummaryInfos, Long userId) {
		// 从消息数量服务中获取自定义的任务分类数量
		// 从自定义规则（任务中心）数量中获取
		// 自定义任务
		List<TaskCenterNavigationEntity> customNodes = commandContext.getTaskCenterNavigationEntityManager()
				.getNavigationByUserid(userId);

		// Each rule's count is the first summary with data type "custom" and a bill type equal to
		// the rule id as a string; no match leaves 0.
		if (WfUtils.isNotEmptyForCollection(customNodes)) {
			// 有多个自定义规则任务
			for (TaskCenterNavigationEntity customNode : customNodes) {
				String ruleId = customNode.getId().toString();
				int cutomCount = 0;
				for (int i = 0; i < quantitySummaryInfos.size(); i++) {
					QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
					if ("custom".equals(qsInfo.getDataType())
							&& ruleId.equals(qsInfo.getBillType())) {
						cutomCount = qsInfo.getQuantitysum();
						break;
					}
				}
				// Negative counts are shown as 0.
				cutomCount = (cutomCount < 0) ? 0 : cutomCount;
				customNode.setCount(cutomCount);
			}
		}

		// The manager's order is reversed before the tree is built, so roots and children keep
		// that reversed relative order.
		Collections.reverse(customNodes);

		// The flat rule list becomes a forest; only nodes with parent id 0 are returned at top
		// level.
		customNodes = serializationTaskCenterNavigationEntitys(customNodes);
		return customNodes;
	}

	/**
	 * 委托导航处理
	 * @param quantitySummaryInfos
	 * @return
	 */
	private List<TaskCenterNavigationEntity> getDelegateNavigationNodes(
			List<QuantitySummaryInfo> quantitySummaryInfos) {
		List<TaskCenterNavigationEntity> delegateNodes = new ArrayList<>();
		TaskCenterNavigationEntity delegateNode = new TaskCenterNavigationEntityImpl();
		// A single node whose count is the first "delegate" summary, clamped to 0.
		delegateNode.setName(WfUtils.getPromptWordLocaleString("我的委托", "GetMCNavigationDataCmd_6", "bos-wf-engine"));
		delegateNode.setNumber("delegate");

		int delegateCount = 0;
		for (int i = 0; i < quantitySummaryInfos.size(); i++) {
			QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
			if ("delegate".equals(qsInfo.getDataType())) {
				delegateCount = qsInfo.getQuantitysum();
				break;
			}
		}
		delegateCount = (delegateCount < 0) ? 0 : delegateCount;
		delegateNode.setCount(delegateCount);
		delegateNode.setImgSrc("private/wf/navigation/wdwt.png");
		delegateNode.setHoverImgSrc("private/wf/navigation/wdwt_hover.png");
		delegateNodes.add(delegateNode);

		return delegateNodes;
	}

	/**
	 * 转交导航处理
	 * @param quantitySummaryInfos
	 * @return
	 */
	private List<TaskCenterNavigationEntity> getTransferNavigationNodes(
			List<QuantitySummaryInfo> quantitySummaryInfos) {
		List<TaskCenterNavigationEntity> transferNodes = new ArrayList<>();
		TaskCenterNavigationEntity transferNode = new TaskCenterNavigationEntityImpl();
		// The label fills the configured transfer name into the localized "My %s" pattern; unlike
		// the other nodes this one gets no icon.
		transferNode.setName(new LocaleString(
				String.format(ResManager.loadKDString("我的%s", "GetMCNavigationDataCmd_5", "bos-wf-engine"),
						WfConfigurationUtil.getTransferName())));
		transferNode.setNumber("transfer");

		// Count comes from the first "transfer" summary; missing or negative gives 0.
		int transferCount = 0;
		for (int i = 0; i < quantitySummaryInfos.size(); i++) {
			QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
			if ("transfer".equals(qsInfo.getDataType())) {
				transferCount = qsInfo.getQuantitysum();
				break;
			}
		}
		transferCount = (transferCount < 0) ? 0 : transferCount;
		transferNode.setCount(transferCount);
		transferNodes.add(transferNode);

		return transferNodes;
	}

	/**
	 * 常用导航处理
	 * @param quantitySummaryInfos
	 * @return
	 */
	private List<TaskCenterNavigationEntity> getGeneralNavigationNodes(
			List<QuantitySummaryInfo> quantitySummaryInfos) {
		List<TaskCenterNavigationEntity> taskCenterNavigationEntities = new ArrayList<>();
		// 收集该用户的单据类型种类
		Set<String> billTypes = new HashSet<>();

		// 待办任务
		TaskCenterNavigationEntity toHandleNode = new TaskCenterNavigationEntityImpl();
		toHandleNode.setName(new LocaleString(
				ResManager.loadKDString("待办任务", "GetMCNavigationDataCmd_1", "bos-wf-engine")));
		toHandleNode.setNumber("wf_task");
		toHandleNode.setImgSrc("private/wf/navigation/toHandle.png");
		toHandleNode.setHoverImgSrc("private/wf/navigation/toHandle_L.png");
		toHandleNode.setChildren(getGeneralChildren(quantitySummaryInfos, "tohandle", billTypes));
		taskCenterNavigationEntities.add(toHandleNode);
		// 已办任务
		TaskCenterNavigationEntity handledNode = new TaskCenterNavigationEntityImpl();
		handledNode.setName(new LocaleString(
				ResManager.loadKDString("已办任务", "GetMCNavigationDataCmd_2", "bos-wf-engine")));
		handledNode.setNumber("wf_hitaskinst");
		handledNode.setImgSrc("private/wf/navigation/handled11.png");
		handledNode.setHoverImgSrc("private/wf/navigation/handled_L.png");
		handledNode.setChildren(getGeneralChildren(quantitySummaryInfos, "handled", billTypes));
		taskCenterNavigationEntities.add(handledNode);
		// 在办申请
		TaskCenterNavigationEntity toApplyNode = new TaskCenterNavigationEntityImpl();
		toApplyNode.setName(new LocaleString(
				ResManager.loadKDString("在办申请", "GetMCNavigationDataCmd_3", "bos-wf-engine")));
		toApplyNode.setNumber("wf_execution");
		toApplyNode.setImgSrc("private/wf/navigation/toApply.png");
		toApplyNode.setHoverImgSrc("private/wf/navigation/toApply_L.png");
		toApplyNode.setChildren(getGeneralChildren(quantitySummaryInfos, "toapply", billTypes));
		taskCenterNavigationEntities.add(toApplyNode);
		// 已办申请
		TaskCenterNavigationEntity applyedNode = new TaskCenterNavigationEntityImpl();
		applyedNode.setName(new LocaleString(
				ResManager.loadKDString("已办申请", "GetMCNavigationDataCmd_4", "bos-wf-engine")));
		applyedNode.setNumber("wf_hiprocinst");
		applyedNode.setImgSrc("private/wf/navigation/applyed.png");
		applyedNode.setHoverImgSrc("private/wf/navigation/applyed_L.png");
		applyedNode.setChildren(getGeneralChildren(quantitySummaryInfos, "applyed", billTypes));
		taskCenterNavigationEntities.add(applyedNode);

		// With no child under any parent, naming and sorting are skipped.
		if (billTypes.size() > 0) {
			wrapTaskCenterNavigationEntityNames(billTypes, taskCenterNavigationEntities);
			// 单据名从缓存经过国际化转换，需再次排序
			taskCenterNavigationSort(taskCenterNavigationEntities);
		}

		return taskCenterNavigationEntities;
	}

	private List<TaskCenterNavigationEntity> getGeneralChildren(List<QuantitySummaryInfo> quantitySummaryInfos,
			String dataType, Set<String> billTypes) {
		List<TaskCenterNavigationEntity> navigationChildren = new ArrayList<>();

		for (int i = 0; i < quantitySummaryInfos.size(); i++) {
			QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
			// Data type is matched ignoring case, e.g. a summary typed "ToHandle" still lands
			// under "tohandle".
			if (dataType.equalsIgnoreCase(qsInfo.getDataType())) {
				int quantitysum = qsInfo.getQuantitysum();
				// Zero or negative counts make no child, so a parent can end up with an empty
				// list.
				if (quantitysum > 0) {
					TaskCenterNavigationEntity child = new TaskCenterNavigationEntityImpl();
					// The parent id is the data type string's hash code widened to long, not the
					// parent node's id, which is never set.
					child.setParentid(dataType.hashCode() + 0L);
					String billType = qsInfo.getBillType();
					billTypes.add(billType);
					child.setNumber(billType);
					child.setCount(quantitysum);

					navigationChildren.add(child);
				}
			}
		}

		return navigationChildren;
	}

	/**
	 * 将平铺式的导航展示组织成树型结构 List<TaskCenterNavigationEntity> 一棵树一个跟 还有多少棵树组成一个森林
	 *
	 * @param allNodes
	 * @return
	 */
	private List<TaskCenterNavigationEntity> serializationTaskCenterNavigationEntitys(
			List<TaskCenterNavigationEntity> allNodes) {
		// Null or empty input is returned as is.
		if (allNodes == null || allNodes.size() < 1) {
			return allNodes;
		}

		List<TaskCenterNavigationEntity> roots = findRoots(allNodes);
		// Roots are removed from the pool so they are not also matched as someone's child.
		List<TaskCenterNavigationEntity> notRoots = (List)CollectionUtils.subtract(allNodes, roots);
		for (TaskCenterNavigationEntity root : roots) {
			root.setChildren(findChildren(root, notRoots));
		}

		return roots;
	}

	private List<TaskCenterNavigationEntity> findRoots(List<TaskCenterNavigationEntity> allNodes) {
		List<TaskCenterNavigationEntity> roots = new ArrayList<>();

		for (TaskCenterNavigationEntity node : allNodes) {
			if ((0L == node.getParentid())) {
				roots.add(node);
			}
		}

		return roots;
	}

	/**
	 * Recursively attaches every node whose parent id equals this node's id; nodes whose parent is
	 * never reached are dropped from the tree.
	 */
	private List<TaskCenterNavigationEntity> findChildren(TaskCenterNavigationEntity root,
			List<TaskCenterNavigationEntity> notRoots) {
		List<TaskCenterNavigationEntity> children = new ArrayList<>();
		for (TaskCenterNavigationEntity node : notRoots) {
			if (node.getParentid().equals(root.getId())) {
				children.add(node);
			}
		}
		// Matched nodes leave the pool for deeper levels, so each node is attached at most once
		// along a branch.
		List<TaskCenterNavigationEntity> notChildren = (List)CollectionUtils.subtract(notRoots, children);
		for (TaskCenterNavigationEntity child : children) {
			List<TaskCenterNavigationEntity> tmpChildren = findChildren(child, notChildren);
			child.setChildren(tmpChildren);
		}

		return children;
	}

	/**
	 * 待办任务/在办申请/已办任务/已办申请的子节点按名称排序
	 *
	 * @param taskCenterNavigationEntities
	 */
	public void taskCenterNavigationSort(List<TaskCenterNavigationEntity> taskCenterNavigationEntities) {
		for (TaskCenterNavigationEntity taskCenterNavigationEntity : taskCenterNavigationEntities) {
			List<TaskCenterNavigationEntity> toHandleEntities = taskCenterNavigationEntity.getChildren();
			Collections.sort(toHandleEntities, new Comparator<TaskCenterNavigationEntity>() {
				@Override
				public int compare(TaskCenterNavigationEntity t1, TaskCenterNavigationEntity t2) {
					String name1 = t1.getName().getLocaleValue();
					String name2 = t2.getName().getLocaleValue();
					return name1.compareTo(name2);
				}
			});
		}
	}

	/**
	 * 待办任务/在办申请/已办任务/已办申请列表number映射。name以单据多语为准、number为fallback
	 *
	 * @param billTypes
	 * @param taskCenterNavigationEntities
	 */
	private void wrapTaskCenterNavigationEntityNames(Set<String> billTypes,
			List<TaskCenterNavigationEntity> taskCenterNavigationEntities) {
		// Bill type number maps to a language-to-name map; this is the shape stored as JSON in the
		// cache.
		Map<String, Map<String, String>> entityMapping = new HashMap<String, Map<String, String>>();

		String entityNameCache = MsgServiceCacheHelper.getMCEntityNameCache();
		boolean cacheNeedUpdate = Boolean.FALSE;
		// With no cache every collected bill type is looked up; otherwise only numbers absent from
		// the cached keys are.
		if (WfUtils.isEmpty(entityNameCache)) {
			Map<String, Map<String, String>> partEntityNames = getEntityName(billTypes);
			if (partEntityNames != null && partEntityNames.size() > 0) {
				// The cache is rewritten only when a lookup returned new names.
				cacheNeedUpdate = Boolean.TRUE;
				entityMapping.putAll(partEntityNames);
			}
		} else {
			entityMapping = SerializationUtils.fromJsonString(entityNameCache, Map.class);
			Set<String> keys = entityMapping.keySet();
			Set<String> partKeys = billTypes.stream().filter(billType1 -> !keys.contains(billType1))
					.collect(Collectors.toSet());
			if (partKeys.size() > 0) {
				Map<String, Map<String, String>> partEntityNames = getEntityName(partKeys);
				if (partEntityNames != null && partEntityNames.size() > 0) {
					cacheNeedUpdate = Boolean.TRUE;
					entityMapping.putAll(partEntityNames);
				}
			}
		}
		// local父name已经是多语，本次仅关注子部分的name
		// 若子节点的name缺失、则以number顶上
		String lang = RequestContext.get().getLang().toString();
		for (TaskCenterNavigationEntity taskCenterNavigationEntity : taskCenterNavigationEntities) {
			List<TaskCenterNavigationEntity> childrenEntities = taskCenterNavigationEntity.getChildren();
			for (TaskCenterNavigationEntity children : childrenEntities) {
				String billType = children.getNumber();
				Map<String, String> mapping = entityMapping.get(billType);
				if (mapping == null) {
					// A bill type with no mapping shows its own number.
					children.setName(new LocaleString(billType));
					continue;
				}
				if (mapping.containsKey(lang)) {
					children.setName(new LocaleString(mapping.get(lang)));
				} else if (mapping.containsKey(ZH_CN)) {
					children.setName(new LocaleString(mapping.get(ZH_CN)));
				} else {
					children.setName(new LocaleString(billType));
				}
			}
		}

		// 更新实体名称缓存
		if (cacheNeedUpdate) {
			// The whole merged map, cached plus new entries, replaces the stored JSON.
			MsgServiceCacheHelper.putMCEntityNameCache(SerializationUtils.toJsonString(entityMapping));
		}
	}

	/**
	 * <p>
	 * 1. billtype表查不到则可能是单据类型干掉了<br>
	 * 2. formmeta则可能是单据被干掉了<br>
	 * 3. 上面两种查询都查不到时，则直接返回单据类型标识<br>
	 * </p>
	 *
	 * @param billTypes
	 * @return
	 */
	private Map<String, Map<String, String>> getEntityName(Set<String> billTypes) {
		Map<String, Map<String, String>> entityNameMapping = new HashMap<String, Map<String, String>>();
		// Bill type numbers are first matched against form metadata numbers.
		QFilter[] filters = { new QFilter(NUMBER, "in", billTypes.toArray()) };
		// 主单
		DynamicObject[] formmetaObjects = BusinessDataServiceHelper.load("bos_formmeta",
				"id, number",
				filters);
		if (formmetaObjects != null && formmetaObjects.length > 0) {
			List<String> entityMetas = new ArrayList<>(formmetaObjects.length);
			for (DynamicObject formmeta : formmetaObjects) {
				entityMetas.add(formmeta.getString(NUMBER));
			}

			for (String number : entityMetas) {
				try {
					// Display names come from entity metadata; a number whose metadata cannot be
					// read is logged and stays in the set for the bill type lookup.
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
					wrapNameMapping(null, dataEntityType, number, entityNameMapping);
					// Removed even when the metadata has no display name, in which case no entry
					// is added and the caller shows the number.
					billTypes.remove(number);
				} catch (Exception e) {
					// 可能单据被删除，但已办申请中还有该标识的记录
					log.info(String.format("getEntityName-exception and number=%s", number));
				}
			}
		}

		// Only numbers still unresolved are looked up in the bill type records.
		if (billTypes.size() > 0) {
			QFilter[] filters2 = { new QFilter(NUMBER, "in", billTypes.toArray()) };
			// 单据类型
			DynamicObject[] billTypeObjects = BusinessDataServiceHelper.load("bos_billtype",
					"number, billformid, name",
					filters2);
			for (DynamicObject billTypeObject : billTypeObjects) {
				String number = billTypeObject.getString(NUMBER);
				wrapNameMapping(billTypeObject, null, number, entityNameMapping);
				billTypes.remove(number);
			}

			// wf-bizinfo某些脏数据在动态对象中查无，则以number顶上
			if (billTypes.size() > 0) {
				// Leftovers map the request language to the number itself, so they are cached too
				// and not looked up again.
				for (String billType : billTypes) {
					Map<String, String> names = new HashMap<>();
					names.put(RequestContext.get().getLang().toString(), billType);
					entityNameMapping.put(billType, names);
				}
			}
		}

		return entityNameMapping;
	}

	/**
	 * For each language in the locale string the name is its own text, else the default text, else
	 * the number. Example: an empty text for one language with default "Order" gives "Order" for
	 * that language. Nothing is added to the mapping when the name is null.
	 */
	private Map<String, String> wrapNameMapping(DynamicObject entityObject, MainEntityType dataEntityType,
			String number, Map<String, Map<String, String>> entityNameMapping) {
		Map<String, String> names = new HashMap<>();

		ILocaleString entityName = null;
		if (entityObject != null) {
			entityName = entityObject.getLocaleString(NAME);
		} else {
			entityName = dataEntityType.getDisplayName();
		}
		if (entityName != null) {
			Set<String> nameLangs = entityName.keySet();
			for (String lang : nameLangs) {
				String nameItem = entityName.getItem(lang);
				if (WfUtils.isNotEmpty(nameItem)) {
					names.put(lang, nameItem);
					continue;
				}

				String defaultName = (String)entityName.getDefaultItem();
				if (WfUtils.isNotEmpty(defaultName)) {
					names.put(lang, defaultName);
				} else {
					names.put(lang, number);
				}
			}
			entityNameMapping.put(number, names);
		}
		return names;
	}
}
