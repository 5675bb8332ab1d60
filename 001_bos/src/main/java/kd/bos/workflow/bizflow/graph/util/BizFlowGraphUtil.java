/*
 * Builds the data behind a bill circulation graph and fills the bill cards shown on it. Relations
 * come either from the workflow runtime or from BOTP links, and are laid out by a horizontal or
 * vertical render that stacks bills by bill type when configured. Helpers create BPMN elements,
 * sequence flows and stacked nodes, and rewire the source and target lists of BillRelation nodes
 * together with their flows. getBillCardData reads card templates from workflow tables and
 * collects ids and query fields per entity. It then checks permission per bill through a plugin or
 * the permission service and loads only the permitted bills. A concurrent map caches primary-key
 * types per entity, and a shared atomic sequence numbers stacked nodes.
 */
package kd.bos.workflow.bizflow.graph.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.AmountProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillCardConfig;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillCardTpl;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillCardData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.render.HorizontalBillRelationGraphRender;
import kd.bos.workflow.bizflow.graph.render.IBillRelationGraphRender;
import kd.bos.workflow.bizflow.graph.render.VerticalBillRelationGraphRender;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BizFlowGraphUtil {

	private BizFlowGraphUtil() {
	}

	private static Log log = LogFactory.getLog(BizFlowGraphUtil.class);

	/**
	 * Maps entity number to primary key class. It is filled by getEntityPKType and read on every
	 * id-building path to decide whether business keys become Long values.
	 */
	private static Map<String, Class> pkTypeMap = new ConcurrentHashMap<>();

	/**
	 * Shared across threads; incrementAndGet in createStackedTask gives each call a distinct value
	 * without locking.
	 */
	private static final AtomicLong stackedNodeSeq = new AtomicLong(System.currentTimeMillis());

	/**
	 * 产生单据流转关系结构数据，默认水平结构
	 * 
	 * @param procInstId
	 *            流程实例Id
	 * @param businessKey
	 *            单据id
	 * @param appId
	 *            应用Id
	 * @return 单据流转对象
	 */
	public static BillRelationGraphData createBillRelationModel(Long procInstId, String businessKey, String appId) {
		// Delegates with horizontal set to true, so callers without a layout preference get the
		// horizontal render.
		return createBillRelationModel(procInstId, businessKey, appId, true);
	}

	/**
	 * 产生单据流转关系结构数据
	 * 
	 * @param procInstId
	 *            流程实例Id
	 * @param businessKey
	 *            单据id
	 * @param appId
	 *            应用Id
	 * @param horizontal
	 *            true表示水平结构，false表示垂直结构
	 * @return 单据流转对象
	 */
	public static BillRelationGraphData createBillRelationModel(Long procInstId, String businessKey, String appId, boolean horizontal) {
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		// Relations are fetched from the runtime service for the process instance and bill; the
		// private overload only lays them out.
		List<BillRelation> relations = service.getRuntimeService().getBillCirculateRelations(procInstId, businessKey);

		return createBillRelationModel(relations, businessKey, appId, horizontal);
	}

	/**
	 * 产生单据流转关系结构数据
	 * 
	 * @param relations
	 *            单据关系集合
	 * @param businessKey
	 *            单据id
	 * @param appId
	 *            应用Id
	 * @param horizontal
	 *            true表示水平结构，false表示垂直结构
	 * @return 单据流转对象
	 */
	private static BillRelationGraphData createBillRelationModel(List<BillRelation> relations, String businessKey, String appId, boolean horizontal) {

		IBillRelationGraphRender render = null;

		// A fixed stack limit of 3 is handed to both renders together with the stacking flag.
		int stackLimit = 3;
		// 根据配置确定以什么属性堆叠单据列表(目前支持按照单据类型billtype进行堆叠)
		boolean enableBillType = "billtype".equals(WfConfigurationUtil.getBillRelationGraphStackType());

		// The flag only picks the render class; both receive the same limit and stacking flag, so
		// only the layout differs.
		if (horizontal) {
			render = new HorizontalBillRelationGraphRender(stackLimit, enableBillType);
		} else {
			render = new VerticalBillRelationGraphRender(stackLimit, enableBillType);
		}

		return render.getBillRelationModel(relations, businessKey, appId);
	}

	/**
	 * 根据BOTP关联关系生成单据流转数据
	 * 
	 * @param entityNumber
	 *            单据标识
	 * @param businessKey
	 *            单据id
	 * @param appId
	 *            应用Id
	 * @param horizontal
	 *            true表示水平结构，false表示垂直结构
	 * @return 单据流转对象
	 */
	public static BillRelationGraphData createBillBOTPRelationModel(String entityNumber, String businessKey, String appId, boolean horizontal) {

		// Only all-digit keys pass. For example "1024" continues, while "A-1" is logged and
		// returns null, so callers must handle a null graph.
		if (!businessKey.matches("^\\d+$")) {
			log.info(String.format("%s is not a number.", businessKey));
			return null;
		}

		// BOTPRelationGraphUtil appends any message to this builder while collecting relations;
		// the text is copied onto the graph as its tip.
		StringBuilder tip = new StringBuilder();
		List<BillRelation> relations = BOTPRelationGraphUtil.getBillRelations(entityNumber, businessKey, tip);
		BillRelationGraphData data = createBillRelationModel(relations, businessKey, appId, horizontal);
		data.setTip(tip.toString());
		return data;
	}

	/**
	 * 创建bpmn model
	 * 
	 * @param processType
	 *            流程类型
	 * @param procNumber
	 *            过程号
	 * @return bpmn model
	 */
	public static BpmnModel createBpmnModel(String processType, String procNumber) {
		BpmnModel bpmnModel = new BpmnModel();
		// A single main process is created. createFlowElement later reads its process type through
		// getMainProcess, so this model must be built before elements are added.
		kd.bos.workflow.bpmn.model.Process process = new kd.bos.workflow.bpmn.model.Process();
		process.setProcessType(processType);
		process.setId(procNumber);
		process.setNumber(procNumber);
		process.setResourceId("node_1");
		bpmnModel.addProcess(process);
		return bpmnModel;
	}

	/**
	 * 创建元素id
	 * 
	 * @param procNumber
	 *            过程号
	 * @param activityType
	 *            流程图活动类型
	 * @param index
	 *            顺序号
	 * @return id
	 */
	public static String createElementId(String procNumber, String activityType, long index) {
		// Example: procNumber "P1", type "stackedCard" and index 5 give "P1_stackedCard_5".
		return String.format("%s_%s_%s", procNumber, activityType, index);
	}

	/**
	 * 创建流程元素
	 * 
	 * @param bpmnModel
	 *            bpmn model
	 * @param stencilType
	 *            流程图活动类型
	 * @param nodeId
	 *            id
	 * @return flow element
	 */
	public static FlowElement createFlowElement(BpmnModel bpmnModel, String stencilType, String nodeId) {

		// The model type is derived from the main process type, so bpmnModel must already hold a
		// process with a type, as createBpmnModel sets.
		String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
		Map<String, Object> config = new HashMap<>();
		// Marks the default element as a dynamic node in the config handed to GraphCodecUtils.
		config.put("is_dynamic_node", Boolean.TRUE);

		// Every element starts from the BillTask default and is then retyped, so it inherits that
		// default's style apart from the shape.
		FlowElement element = (FlowElement) GraphCodecUtils.getDefaultElement(modelType, "BillTask", bpmnModel, config);

		element.setId(nodeId);
		element.setName("");

		// 将样式中的图形替换为指定的活动类型
		String style = element.getStyle().replaceFirst("shape=.+?;", String.format("shape=%s;", stencilType));

		// The lazy match stops at the first semicolon, so only the first shape entry changes. For
		// example "shape=a;fill=b;" becomes "shape=stackedCard;fill=b;". A style without a shape
		// entry is left unchanged.
		element.setStyle(style);
		element.setType(stencilType);
		return element;
	}

	/**
	 * 创建sequenceFlow
	 * 
	 * @param bpmnModel
	 *            bpmn model
	 * @param source
	 *            源
	 * @param target
	 *            目标
	 * @return sequence flow
	 */
	public static SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
		Map<String, Object> config = new HashMap<>();
		config.put("is_dynamic_node", Boolean.TRUE);
		// Source and target refs are set from element ids here; addFlowInProcessAndConnect later
		// overwrites them with the relations' resource ids.
		SequenceFlow sequenceFlow = (SequenceFlow) GraphCodecUtils.getDefaultElement(SequenceFlow.class, bpmnModel, config);
		sequenceFlow.setSourceRef(source.getId());
		sequenceFlow.setTargetRef(target.getId());
		return sequenceFlow;
	}

	/**
	 * 获取不包含shadow的目标节点
	 * 
	 * @param node
	 *            节点
	 * @return 不包含shadow的目标节点
	 */
	public static List<BillRelation> getNodeTargetsWithoutShadow(BillRelation node) {
		// With no targets the node's own list is returned. Otherwise a new list is built that
		// drops shadow targets and keeps the original order.
		List<BillRelation> targets = node.getTargets();
		if (targets.isEmpty()) {
			return targets;
		}
		List<BillRelation> ret = new ArrayList<>(targets.size());
		for (BillRelation target : targets) {
			if (target.isShadow()) {
				continue;
			}
			ret.add(target);
		}

		return ret;
	}

	/**
	 * 获取业务数据记录
	 * 
	 * @param billCardMap
	 *            单据用户权限下的节点数据
	 * @param stackedCardMap
	 *            堆叠列表的堆叠单据
	 * @param pluginMap
	 *            实体权限扩展插件配置
	 * @param appId
	 *            应用
	 * @return 业务数据记录
	 */
	public static Map<String, CardBillInfo> getBillCardData(Map<String, List<BillRelation>> billCardMap, Map<String, List<BillRelation>> stackedCardMap,
			Map<String, BillCardPlugin> pluginMap, String appId) {

		/*
		 * 获取单据卡片模板配置的字段， bpm_billrelation_cardtpl为单一单据卡片，
		 * bpm_billrelation_stkcard为堆叠单据卡片
		 */
		String idField = "id";

		// Entity numbers from both maps are merged so that the template query runs once for single
		// and stacked cards.
		int size = billCardMap.size() + stackedCardMap.size();
		Set<String> entityNumbers = new HashSet<>(size);
		entityNumbers.addAll(billCardMap.keySet());
		entityNumbers.addAll(stackedCardMap.keySet());

		Map<String, BillCardTpl> billCardTplMap = getBillCardDataFields(entityNumbers);

		// Templates are keyed by summary template name, one for single cards and one for stacked
		// cards. Either may be absent, in which case the init methods leave the card field names
		// null but still collect ids.
		BillCardTpl billCardTpl = billCardTplMap.get("bpm_billrelation_cardtpl");
		BillCardTpl stackedCardTpl = billCardTplMap.get("bpm_billrelation_stkcard");

		// key为实体标识，value为需要查询的字段
		Map<String, Set<String>> queryFieldsMap = new HashMap<>(billCardMap.size());
		// 按照实体类型归类单据id
		Map<String, List<Object>> billIdMap = new HashMap<>(billCardMap.size());

		// 初始化单据节点卡片数据
		initBillRelationCardData(billCardMap, billCardTpl, queryFieldsMap, billIdMap);

		// 初始化堆叠节点的卡片数据
		initStackedBillRelationCardData(stackedCardMap, stackedCardTpl, queryFieldsMap, billIdMap);

		// 金额字段需要添加关联的控制字段
		addRelatedQueryField(queryFieldsMap);

		// The current user is the subject of every permission check, including the plugin call.
		long userId = RequestContext.get().getCurrUserId();

		Map<String, CardBillInfo> billMap = new HashMap<>(16);

		// For the message-center app id, the app id used for permission is replaced per entity
		// from the configured mapping. It becomes null for entities missing from that mapping.
		boolean isFromMsgCenter = "wftask".equals(appId);
		Map<String, String> entityAppIdMap = getSpecEntityAppIdMapping();

		PermissionService permissionService = (PermissionService) kd.bos.service.ServiceFactory.getService(PermissionService.class);
		for (Map.Entry<String, List<Object>> entry : billIdMap.entrySet()) {

			String entityNumber = entry.getKey();
			List<Object> ids = entry.getValue();

			Map<Object, Boolean> permMap = null;

			if (isFromMsgCenter) {
				appId = entityAppIdMap.get(entityNumber);
			}

			// 配置了权限扩展插件时由插件判断权限
			BillCardPlugin cardPlugin = pluginMap.get(entityNumber);
			// A configured permissions plugin replaces the built-in check; its result is cast to
			// an id-to-Boolean map.
			if (cardPlugin != null && ExternalInterfaceUtil.isValidValue(cardPlugin.getPermissionsPlugin())) {
				permMap = (Map<Object, Boolean>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.GETPERMISSIONS, cardPlugin.getPermissionsPlugin(),
						userId, entityNumber, ids);
			} else {
				// A failing built-in check is logged and leaves permMap null. Below, null becomes
				// an empty map, so every bill of that entity is marked without permission.
				try {
					permMap = checkPermission(permissionService, userId, appId, entityNumber, ids);
				} catch (Exception e) {
					log.error(String.format("relationGraph checkPermission error! %s", WfUtils.getExceptionStacktrace(e)));
				}
			}

			if (permMap == null) {
				permMap = new HashMap<>();
			}

			log.info(String.format("user: %s, appId: %s, entityNumber: %s, permissionMap: %s", userId, appId, entityNumber, permMap));

			List<Object> billIds = new ArrayList<>(ids.size());
			boolean hasPermission = false;
			for (Object id : ids) {
				// Only an explicit TRUE grants permission; missing ids or null values count as
				// false. Cards are keyed by the id's string form, so Long 100 and "100" map to the
				// same card.
				hasPermission = Boolean.TRUE.equals(permMap.get(id));
				billMap.put(String.valueOf(id), new CardBillInfo(hasPermission));
				if (hasPermission) {
					billIds.add(id);
				}
			}

			// With no permitted bills the entity is skipped, leaving its cards marked without
			// permission and without bill data.
			if (billIds.isEmpty()) {
				log.info(String.format("billIds is empty. %s has no permission. %s", userId, ids));
				continue;
			}

			// Fields come from the templates plus related control fields; when none were
			// collected, only the id is loaded.
			String selectFields = getQueryFields(queryFieldsMap.get(entityNumber));
			if (selectFields == null) {
				selectFields = idField;
				log.info(String.format("Could not get the field of %s", entityNumber));
			}

			try {
				CardBillInfo info = null;
				// The id filter is limited to permitted ids. Each loaded bill is attached to its
				// card by its primary key as a string, which matches the keys written above.
				DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter[] { new QFilter(idField, "in", billIds) });
				for (DynamicObject bill : bills) {
					info = billMap.get(String.valueOf(bill.getPkValue()));
					info.setBill(bill);
				}
			} catch (Exception e) {
				// A load failure only logs, so the cards keep their permission flag but get no
				// bill.
				log.error(String.format("load %s %s fields failed: %s", entityNumber, selectFields, WfUtils.getExceptionStacktrace(e)));
			}
		}

		// Keyed by business key string, one entry per id collected across all entities.
		return billMap;
	}

	/**
	 * For each entity with fields, adds the control property of every amount field to that
	 * entity's query fields. Fields not found on the entity give null and are skipped by the
	 * instanceof test.
	 */
	private static void addRelatedQueryField(Map<String, Set<String>> queryFieldsMap) {
		String entityNumber = null;
		Set<String> fields = null;
		MainEntityType entityType = null;
		for (Map.Entry<String, Set<String>> entry : queryFieldsMap.entrySet()) {
			entityNumber = entry.getKey();
			fields = entry.getValue();
			if (fields == null || fields.isEmpty()) {
				continue;
			}

			entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			Set<String> relatedProps = new HashSet<>(16);

			for (String field : fields) {
				DynamicProperty property = entityType.getProperty(field);
				if (property instanceof AmountProp) {
					AmountProp amountProp = (AmountProp) property;
					String propName = amountProp.getControlPropName();
					if (WfUtils.isNotEmpty(propName)) {
						relatedProps.add(propName);
					}
				}
			}

			// The related properties are added after the loop because the set cannot be modified
			// while it is being iterated.
			fields.addAll(relatedProps);
		}
	}

	/**
	 * Fills billIdMap and queryFieldsMap from single-card relations. It also sets the name,
	 * department and status field expressions on each card from the first three template contents.
	 */
	private static void initBillRelationCardData(Map<String, List<BillRelation>> billCardMap, BillCardTpl billCardTpl, Map<String, Set<String>> queryFieldsMap,
			Map<String, List<Object>> billIdMap) {
		List<BillRelation> relations;
		String entityNumber = null;
		List<Object> ids = null;
		List<String> fields = null;
		Class<?> pkType = null;
		for (Map.Entry<String, List<BillRelation>> entry : billCardMap.entrySet()) {
			entityNumber = entry.getKey();

			// The id list is shared per entity, so this method and the stacked one append to the
			// same list.
			ids = billIdMap.get(entityNumber);
			relations = entry.getValue();

			if (ids == null) {
				ids = new ArrayList<>(relations.size());
				billIdMap.put(entityNumber, ids);
			}

			String nameField = null;
			String departmentField = null;
			String statusField = null;
			fields = null;
			if (billCardTpl != null) {
				fields = billCardTpl.getShowContents(entityNumber);
				if (fields != null && !fields.isEmpty()) {
					// Positions are fixed: the first content is the name, the second the
					// department and the third the status. Extra contents are ignored for these
					// slots, and missing ones stay null.
					nameField = fields.get(0);
					int size = fields.size();
					if (size > 1) {
						departmentField = fields.get(1);
					}
					if (size > 2) {
						statusField = fields.get(2);
					}

					// put replaces any earlier set for the entity; this method runs before the
					// stacked one, which merges into the set placed here.
					queryFieldsMap.put(entityNumber, getCardDataFields(fields));
				}
			}

			pkType = getEntityPKType(entityNumber);
			for (BillRelation relation : relations) {
				// Relations without a business key get no card fields and contribute no id.
				if (WfUtils.isEmpty(relation.getBusinessKey())) {
					continue;
				}
				BillCardData cardData = relation.getCardData();
				cardData.setNameField(nameField);
				cardData.setDepartmentField(departmentField);
				cardData.setStatusField(statusField);

				// For a long or Long primary key the string key is parsed, for example "1024"
				// becomes 1024L, and a non-numeric key throws NumberFormatException. Otherwise the
				// string is kept.
				if (isLongType(pkType)) {
					ids.add(Long.valueOf(relation.getBusinessKey()));
				} else {
					ids.add(relation.getBusinessKey());
				}
			}
		}
	}

	/**
	 * True for both primitive long and Long and false for null, so an unknown key type falls back
	 * to string ids.
	 */
	public static boolean isLongType(Class<?> pkType) {
		return pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType));
	}

	/**
	 * Works like the single-card init but for stacked relations. Each relation holds several
	 * business keys, all of which go into the entity's id list, and each config supplies a field,
	 * display content and aggregate function.
	 */
	private static void initStackedBillRelationCardData(Map<String, List<BillRelation>> stackedCardMap, BillCardTpl stackedCardTpl,
			Map<String, Set<String>> queryFieldsMap, Map<String, List<Object>> billIdMap) {

		List<BillRelation> relations;
		String entityNumber = null;
		List<Object> ids = null;
		List<BillCardConfig> configs = null;
		BillCardConfig nameFieldConfig = null;
		BillCardConfig departmentFieldConfig = null;
		BillCardConfig statusFieldConfig = null;

		Class<?> pkType = null;
		for (Map.Entry<String, List<BillRelation>> entry : stackedCardMap.entrySet()) {
			entityNumber = entry.getKey();

			ids = billIdMap.get(entityNumber);
			relations = entry.getValue();

			if (ids == null) {
				ids = new ArrayList<>(relations.size());
				billIdMap.put(entityNumber, ids);
			}

			// Reset for each entity so that one entity's configs do not carry over to the next.
			nameFieldConfig = null;
			departmentFieldConfig = null;
			statusFieldConfig = null;
			configs = null;
			if (stackedCardTpl != null) {
				configs = stackedCardTpl.getBillCardConfigs(entityNumber);
				if (configs != null && !configs.isEmpty()) {
					int size = configs.size();

					nameFieldConfig = configs.get(0);

					if (size > 1) {
						departmentFieldConfig = configs.get(1);
					}
					if (size > 2) {
						statusFieldConfig = configs.get(2);
					}
				}
			}

			Set<String> queryFields = new HashSet<>(relations.size() * 2);
			pkType = getEntityPKType(entityNumber);
			for (BillRelation relation : relations) {
				// Every relation in this map must be a StackedBillRelation; the cast fails
				// otherwise.
				StackedBillRelation stacked = (StackedBillRelation) relation;
				StackedBillCardData cardData = stacked.getCardData();
				if (nameFieldConfig != null) {
					// The same fields are added for each relation; the set removes the duplicates.
					queryFields.add(nameFieldConfig.getField());
					cardData.setNameField(nameFieldConfig.getField());
					cardData.setNameContent(nameFieldConfig.getShowContent());
					cardData.setNameFunction(nameFieldConfig.getAggregateFunction());
				}

				if (departmentFieldConfig != null) {
					queryFields.add(departmentFieldConfig.getField());
					cardData.setDepartmentField(departmentFieldConfig.getField());
					cardData.setDepartmentContent(departmentFieldConfig.getShowContent());
					cardData.setDepartmentFunction(departmentFieldConfig.getAggregateFunction());
				}

				if (statusFieldConfig != null) {
					queryFields.add(statusFieldConfig.getField());
					cardData.setStatusField(statusFieldConfig.getField());
					cardData.setStatusContent(statusFieldConfig.getShowContent());
					cardData.setStatusFunction(statusFieldConfig.getAggregateFunction());
				}

				if (isLongType(pkType)) {
					for (String busKey : stacked.getStackedBusKeys()) {
						ids.add(Long.valueOf(busKey));
					}
				} else {
					ids.addAll(stacked.getStackedBusKeys());
				}
			}

			// Merges with the fields from single cards of the same entity instead of replacing
			// them, since initBillRelationCardData ran first.
			Set<String> fields = queryFieldsMap.get(entityNumber);
			if (fields == null) {
				queryFieldsMap.put(entityNumber, queryFields);
			} else {
				fields.addAll(queryFields);
			}
		}
	}

	/**
	 * 获取实体的主键数据类型
	 * 
	 * @param entityNumber
	 *            实体标识
	 * @return 实体的主键数据类型
	 */
	public static Class<?> getEntityPKType(String entityNumber) {
		// Cached for the life of the class in a shared concurrent map; a failed lookup is
		// not cached and returns null, which callers treat as a non-long key. The map takes no
		// null key, so a card without an entity number is looked up uncached.
		Class<?> pkType = entityNumber == null ? null : pkTypeMap.get(entityNumber);
		// A cached type skips the metadata lookup.
		if (pkType != null) {
			return pkType;
		}

		MainEntityType entityType = null;
		try {
			// A missing entity type or primary key throws inside the try; the error is logged and
			// null is returned.
			entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			pkType = entityType.getPrimaryKey().getPropertyType();

			if (pkType != null && entityNumber != null) {
				pkTypeMap.put(entityNumber, pkType);
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		return pkType;
	}

	/**
	 * Joins fields with commas and no trailing comma, in set iteration order; for example {billno,
	 * org} gives "billno,org". Null or empty input gives null, which the caller replaces with id.
	 */
	private static String getQueryFields(Set<String> fields) {
		if (fields != null && !fields.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			int index = 0;
			int size = fields.size();
			for (String field : fields) {
				sb.append(field);
				if (index < size - 1) {
					sb.append(',');
				}
				index++;
			}
			return sb.toString();
		}
		return null;
	}

	private static Set<String> getCardDataFields(List<String> contents) {

		// Only the first three contents are scanned, matching the three card slots.
		int size = Math.min(contents.size(), 3);
		Set<String> fields = new HashSet<>(16);
		// Matches plain placeholders such as {model.billno} or { billno }, capturing the dotted
		// path in group 2 without the optional model. prefix.
		Pattern normalPattern = Pattern.compile("\\{\\s*(model\\.)?([\\w\\.]+?)\\s*\\}");
		// Matches a function call inside braces, such as {sum(model.amount)}, capturing the
		// argument path in group 2.
		Pattern functionPattern = Pattern.compile("\\{\\s*\\w+\\((model\\.)?([\\w\\.]+?)\\)\\s*\\}");

		for (int i = 0; i < size; i++) {
			fields.addAll(getEntityField(contents.get(i), normalPattern, functionPattern));
		}

		return fields;
	}

	/**
	 * Runs both patterns over the whole expression, so a content like "{billno} {count(id)}"
	 * yields billno, then id. Duplicates are kept here and removed by the caller's set.
	 */
	private static List<String> getEntityField(String expression, Pattern normalPattern, Pattern functionPattern) {
		List<String> fields = new ArrayList<>();

		Matcher matcher = normalPattern.matcher(expression);

		while (matcher.find()) {
			fields.add(matcher.group(2));
		}

		matcher = functionPattern.matcher(expression);

		while (matcher.find()) {
			fields.add(matcher.group(2));
		}

		return fields;
	}

	/**
	 * 读取单据卡片关联模板配置
	 * 
	 * @param entityNumbers
	 *            业务实体集合
	 * @return 单据卡片模板配置数据
	 */
	public static Map<String, BillCardTpl> getBillCardDataFields(Set<String> entityNumbers) {

		Map<String, BillCardTpl> billCardTplMap = new HashMap<>();

		// 按单据类型和模板去重
		Set<String> distinctSet = new HashSet<>(16);

		// a key(config id) to b key(entity number)
		Map<Long, String> map = new HashMap<>(16);

		// a key(config id) to b key(summary tpl)
		Map<Long, String> typeMap = new HashMap<>(16);

		String inCondition = getInCondition(entityNumbers);

		String algoKey = "wf.engine.findBillRelationCardConfig";
		// Rows come newest first, so the de-duplication below keeps the most recently modified
		// enabled config for each entity and template.
		String sql = "SELECT FID, FBILLTYPE, FSUMMARYTPL FROM T_WF_MBILLSUMMARYCFG WHERE FSUMMARYTPL in ('bpm_billrelation_cardtpl', 'bpm_billrelation_stkcard') AND FENABLE = ? AND FBILLTYPE IN %s ORDER BY FMODIFYTIME DESC";
		DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, String.format(sql, inCondition), new Object[] { true });

		try (DataSet dd = ds) {
			for (Row row : dd) {
				String billType = row.getString("FBILLTYPE");
				String summaryTpl = row.getString("FSUMMARYTPL");
				String key = String.format("%s-%s", billType, summaryTpl);
				// add returns false for a repeated bill type and template pair, so older configs
				// are skipped.
				if (distinctSet.add(key)) {
					Long id = row.getLong("FID");
					map.put(id, billType);
					typeMap.put(id, summaryTpl);
				}
			}
		}

		// No enabled config means no templates, and the caller then gets null for both template
		// kinds.
		if (map.isEmpty()) {
			return billCardTplMap;
		}

		algoKey = "wf.engine.findBillRelationCardConfigFields";
		inCondition = getInCondition(map.keySet());
		// Entries are ordered by config id and sequence, so each entity's contents are added in
		// configured order, which fixes the name, department and status slots.
		sql = "SELECT FID, FSHOWCONTENT, FFIELDKEY, FAGGREGATEFUNCTION FROM T_WF_MBILLSUMARYCFGENTRY WHERE FID IN %s ORDER BY FID, FSEQ ;";

		DataSet ds1 = DB.queryDataSet(algoKey, DBRoute.workflow, String.format(sql, inCondition));

		try (DataSet dd = ds1) {
			for (Row row : dd) {
				Long id = row.getLong("FID");
				String entityNumber = map.get(id);
				String type = typeMap.get(id);
				// Templates are grouped by type, so one BillCardTpl holds the entries of all
				// entities that use that template.
				BillCardTpl billCardTpl = billCardTplMap.get(type);
				if (billCardTpl == null) {
					billCardTpl = new BillCardTpl(type);
					billCardTplMap.put(type, billCardTpl);
				}

				String field = row.getString("FFIELDKEY");
				String showContent = row.getString("FSHOWCONTENT");
				String aggregateFunction = row.getString("FAGGREGATEFUNCTION");

				billCardTpl.addBillCardTplConfig(entityNumber, field, aggregateFunction, showContent);
			}
		}

		return billCardTplMap;
	}

	/**
	 * 对单据id进行单据类型归类
	 * 
	 * @param entityNumber
	 *            实体标识
	 * @param businessKeys
	 *            单据Id集合
	 * @return 单据类型对应的单据id集合
	 */
	public static Map<Long, List<String>> groupBillsByBillType(String entityNumber, List<String> businessKeys) {

		// Returns null when the entity has no bill type field, when the metadata lookup fails, or
		// when no bill is found; callers must treat null as no grouping.
		String billTypeField = null;
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (entityType instanceof BillEntityType) {
				billTypeField = ((BillEntityType) entityType).getBillType();
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}

		if (WfUtils.isEmpty(billTypeField)) {
			log.info(String.format("%s no billtype.", entityNumber));
			return null;
		}

		List<String> ids = null;
		String fields = String.format("id,%s", billTypeField);

		// LinkedHashMap keeps bill types in the order their first bill appears in businessKeys.
		Map<Long, List<String>> ret = new LinkedHashMap<>(16);

		QFilter[] filters = null;

		// Keys are converted to Long for long primary keys so that the in filter matches the id
		// column type.
		if (isLongType(getEntityPKType(entityNumber))) {
			filters = new QFilter[] { new QFilter("id", "in", BizFlowUtil.getLongBusinessKeys(businessKeys)) };
		} else {
			filters = new QFilter[] { new QFilter("id", "in", businessKeys) };
		}

		DynamicObjectCollection bills = QueryServiceHelper.query(entityNumber, fields, filters);
		if (bills == null || bills.isEmpty()) {
			log.info("bill not exists.");
			return null;
		}

		Map<String, DynamicObject> billMap = new HashMap<>(bills.size());
		for (DynamicObject bill : bills) {
			// Bills are keyed by string id so they can be matched against the given business keys;
			// for example key "1024" finds the bill with id 1024.
			billMap.put(bill.getString("id"), bill);
		}

		DynamicObject bill = null;
		// Iterates the input keys rather than the query result, so output order follows the input.
		// Keys with no bill or an empty bill type are dropped.
		for (String businessKey : businessKeys) {
			bill = billMap.get(businessKey);
			if (bill == null) {
				continue;
			}

			Long billType = bill.getLong(billTypeField);
			if (WfUtils.isEmpty(billType)) {
				continue;
			}

			ids = ret.get(billType);
			if (ids == null) {
				ids = new ArrayList<>();
				ret.put(billType, ids);
			}
			ids.add(String.valueOf(bill.get("id")));
		}

		return ret;
	}

	/**
	 * Runs two queries: bill types by id, then form metadata by each type's layoutsolution value,
	 * whose number is set as the layout.
	 */
	public static Map<Long, BillTypeInfo> getBillTypeInfos(Set<Long> billTypeIds) {
		int size = billTypeIds.size();
		Map<Long, BillTypeInfo> billTypeMap = new HashMap<>(size);
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", billTypeIds) };

		DynamicObjectCollection billTypes = QueryServiceHelper.query("bos_billtype", "id,name,layoutsolution", filters);

		BillTypeInfo billTypeInfo = null;
		Map<String, BillTypeInfo> formBillTypeMap = new HashMap<>(size);
		long id = 0;
		String formMetaId = null;
		for (DynamicObject billType : billTypes) {
			id = billType.getLong("id");
			formMetaId = billType.getString("layoutsolution");

			billTypeInfo = new BillTypeInfo(id, billType.getString("name"), formMetaId);

			// Indexed by layout id so that the second query can find the info to update.
			formBillTypeMap.put(formMetaId, billTypeInfo);

			billTypeMap.put(id, billTypeInfo);
		}

		filters = new QFilter[] { new QFilter("id", "in", formBillTypeMap.keySet()) };
		DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "id,number", filters);

		for (DynamicObject formMeta : formMetas) {
			billTypeInfo = formBillTypeMap.get(formMeta.getString("id"));
			billTypeInfo.setLayout(formMeta.getString("number"));
		}

		return billTypeMap;
	}

	/**
	 * 添加连接在流程中
	 * 
	 * @param process
	 *            流程
	 * @param source
	 *            源
	 * @param flow
	 *            flow
	 * @param target
	 *            目标
	 */
	public static void addFlowInProcessAndConnect(kd.bos.workflow.bpmn.model.Process process, BillRelation source, SequenceFlow flow, BillRelation target) {
		// Adds the flow to the process and records it on both relations. It then sets the refs to
		// the relations' resource ids, overriding the element ids set when the flow was created.
		process.addFlowElement(flow);
		target.getSrcFlows().add(flow);
		source.getTgtFlows().add(flow);

		flow.setTargetRef(target.getResourceId());
		flow.setSourceRef(source.getResourceId());

		// Only the source relation's own node gets the flow as an outgoing flow, and only when
		// that node is a FlowNode.
		addOutgoingFlows(source.getSelf(), flow);
	}

	private static void addOutgoingFlows(FlowElement parent, SequenceFlow flow) {
		if (parent instanceof FlowNode) {
			((FlowNode) parent).getOutgoingFlows().add(flow);
		}
	}

	/**
	 * Removes the element from the process and, for a flow node, removes each of its incoming and
	 * outgoing flows by id. The node's own flow lists are left as they are.
	 */
	public static void removeElementFromProcss(kd.bos.workflow.bpmn.model.Process process, FlowElement element) {
		process.removeFlowElement(element.getId());
		if (element instanceof FlowNode) {
			FlowNode node = (FlowNode) element;
			List<SequenceFlow> flows = node.getIncomingFlows();
			for (SequenceFlow flow : flows) {
				process.removeFlowElement(flow.getId());
			}

			flows = node.getOutgoingFlows();
			for (SequenceFlow flow : flows) {
				process.removeFlowElement(flow.getId());
			}
		}
	}

	public static void connectRelation(kd.bos.workflow.bpmn.model.Process process, SequenceFlow flow, BillRelation relation, BillRelation terminal,
			boolean source) {
		// An index of -1 always appends to the end of the list.
		connectRelation(process, flow, relation, terminal, -1, source);
	}

	/**
	 * With source true, terminal is the source: relation goes into terminal's targets and the flow
	 * runs terminal to relation. With source false, relation goes into terminal's sources and the
	 * flow runs relation to terminal. An index from 0 to the list size inserts there and anything
	 * else appends; for example index 1 in a list of 3 puts relation second.
	 */
	public static void connectRelation(kd.bos.workflow.bpmn.model.Process process, SequenceFlow flow, BillRelation relation, BillRelation terminal, int index,
			boolean source) {
		if (source) {
			List<BillRelation> targets = terminal.getTargets();
			if (index > -1 && index <= targets.size()) {
				targets.add(index, relation);
			} else {
				targets.add(relation);
			}

			relation.getSources().add(terminal);

			addFlowInProcessAndConnect(process, terminal, flow, relation);
		} else {
			List<BillRelation> sources = terminal.getSources();
			if (index > -1 && index <= sources.size()) {
				sources.add(index, relation);
			} else {
				sources.add(relation);
			}

			relation.getTargets().add(terminal);
			addFlowInProcessAndConnect(process, relation, flow, terminal);
		}
	}

	/**
	 * The inverse of connectRelation; relation must be present in terminal's list. It removes both
	 * list links, drops the matching flow from both relations' flow lists, and returns relation's
	 * former position so it can be reconnected at the same index.
	 */
	public static int disconnectRelation(BillRelation relation, BillRelation terminal, boolean source) {
		int index = -1;
		if (source) {
			index = terminal.getTargets().indexOf(relation);
			terminal.getTargets().remove(index);

			relation.getSources().remove(terminal);

			// The process still holds the flow element; only the relations' flow lists change.
			disconnectSequenceFlow(terminal, relation);
		} else {
			index = terminal.getSources().indexOf(relation);
			terminal.getSources().remove(index);

			relation.getTargets().remove(terminal);

			disconnectSequenceFlow(relation, terminal);
		}
		return index;
	}

	/**
	 * Only the first flow matching both resource ids is removed from each list, so parallel
	 * duplicate flows need one call each.
	 */
	private static void disconnectSequenceFlow(BillRelation source, BillRelation target) {
		String src = source.getResourceId();
		String tgt = target.getResourceId();
		SequenceFlow flow;
		Iterator<SequenceFlow> iterator = source.getTgtFlows().iterator();
		while (iterator.hasNext()) {
			flow = iterator.next();
			if (flow.getSourceRef().equals(src) && flow.getTargetRef().equals(tgt)) {
				iterator.remove();
				break;
			}
		}

		iterator = target.getSrcFlows().iterator();
		while (iterator.hasNext()) {
			flow = iterator.next();
			if (flow.getSourceRef().equals(src) && flow.getTargetRef().equals(tgt)) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Creates a FlowNode with the stackedCard stencil on the given model, which must already have
	 * its main process set because createFlowElement reads its type.
	 */
	public static FlowNode createStackedTask(BpmnModel bpmnModel, String processNumber) {
		String stencilType = "stackedCard";
		// Uses a sequence that starts at the load time as the index, so every stacked task gets
		// its own id.
		String stackedNodeId = createElementId(processNumber, stencilType, stackedNodeSeq.incrementAndGet());
		return (FlowNode) createFlowElement(bpmnModel, stencilType, stackedNodeId);
	}

	public static StackedBillRelation createStackedBillRelation(FlowNode stackedTask, List<BillRelation> relations) {
		// The first relation supplies the entity, business key and status of the stacked node, so
		// relations must not be empty.
		BillRelation template = relations.get(0);
		StackedBillRelation stacked = new StackedBillRelation();
		stacked.setEntityName(template.getEntityName());
		stacked.setEntityNumber(template.getEntityNumber());
		stacked.setBusinessKey(template.getBusinessKey());
		stacked.setSelf(stackedTask);
		stacked.setStatus(template.getStatus());

		// Every relation's business key, including the first one's, is added to the stacked keys
		// in list order.
		for (BillRelation relation : relations) {
			stacked.getStackedBusKeys().add(relation.getBusinessKey());
		}
		return stacked;
	}

	/**
	 * Reads the push-status and permissions plugin settings from the bill subject model for the
	 * given entities. Entities without a record get no entry, and a repeated entity number keeps
	 * the last record.
	 */
	public static Map<String, BillCardPlugin> getBillRelationCardPlugin(Set<String> entityNumbers) {

		Map<String, BillCardPlugin> pluginMap = new HashMap<>(entityNumbers.size());
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);

		QFilter[] filters = new QFilter[] { new QFilter("entitynumber", "in", entityNumbers) };
		String fields = String.format("%s,%s,%s", "entitynumber", "pushstatusplugin", "permissionsplugin");
		List<BillSubjectModelEntity> entities = service.getRepositoryService().findEntitiesByFilters("wf_billsubjectmodel", filters, fields, null);

		if (entities.isEmpty()) {
			return pluginMap;
		}

		BillCardPlugin plugin = null;
		for (BillSubjectModelEntity entity : entities) {
			plugin = new BillCardPlugin();
			plugin.setPushStatusPlugin(entity.getPushStatusPlugin());
			plugin.setPermissionsPlugin(entity.getPermissionsPlugin());
			pluginMap.put(entity.getEntityNumber(), plugin);
		}

		return pluginMap;
	}

	/*
	 * get the billNo field for each business entity
	 */
	public static void initEntityBillNoField(Map<String, String> fieldMap, Set<String> entityNumbers) {
		// The try wraps the whole loop, so a failure on one entity stops the remaining ones after
		// logging, while entities already processed keep their entries. Non-bill entities get no
		// entry.
		try {
			for (String entityNumber : entityNumbers) {
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				if (entityType instanceof BillEntityType) {
					fieldMap.put(entityNumber, ((BillEntityType) entityType).getBillNo());
				}
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * Queries the id and bill number for the given ids and fills billNoMap keyed by string id;
	 * nothing is queried when the bill number field is empty.
	 */
	public static void initEntityBillNoMap(String entityNumber, Set<String> billIds, String billNoField, Map<String, String> billNoMap) {

		Class<?> pkType = getEntityPKType(entityNumber);

		// The filter is built before the field check, so the key conversion runs even when the
		// method then returns early.
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", isLongType(pkType) ? BizFlowUtil.getLongBusinessKeys(billIds) : billIds) };

		if (WfUtils.isEmpty(billNoField)) {
			log.info(String.format("%s has no billNo field.", entityNumber));
			return;
		}

		DynamicObjectCollection bills = QueryServiceHelper.query(entityNumber, String.format("id,%s", billNoField), filters);
		for (DynamicObject bill : bills) {
			billNoMap.put(bill.getString("id"), bill.getString(billNoField));
		}
	}

	// 数字类型in不需要带' '
	private static String getInCondition(Collection values) {
		int index = 0;
		int size = values.size();
		StringBuilder sb = new StringBuilder("(");

		for (Object value : values) {
			// Numbers are written as they are, and other values are quoted. For example [1, 2]
			// gives (1,2), and [ab, o'k] gives ('ab','o''k').
			if (value instanceof Number) {
				sb.append(value);
			} else {
				// 转义单引号，避免拼接出非法的SQL
				sb.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
			}

			if (index < size - 1) {
				sb.append(',');
			}
			index++;
		}

		sb.append(')');
		return sb.toString();
	}

	/**
	 * 检测单据卡片权限：首先检查对应实体是否有查看权限，如果有查看权限则检查是否有属性控制， 再之后查询是否有单据权限，最后将没有权限的单据过滤出去
	 * 
	 * @param permissionService
	 *            权限的服务类
	 * @param userId
	 *            用户
	 * @param appId
	 *            权限使用的应用id
	 * @param entityNumber
	 *            单据的实体
	 * @param ids
	 *            单据id集合
	 * @return 单据id对应的是否有权限
	 */
	public static Map<Object, Boolean> checkPermission(PermissionService permissionService, Long userId, String appId, String entityNumber, List<Object> ids) {
		// Works in two stages. A dimension batch check, or a plain function check, first marks
		// each id; then a data rule match overrides the result for the ids that are still
		// candidates.
		Map<Object, Boolean> result = new HashMap<>(ids.size());
		// 需要进行数据规则检查的单据id
		List<Object> billIds = new ArrayList<>(ids);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

		boolean hasPermission = false;

		if (needDimControl(entityType)) {

			List<CheckDimObjParam> dimParams = getCheckDimObjParams(entityNumber, ids, entityType);
			// The batch check returns params for the bills the user is denied. A null result
			// denies every id, and an empty list leaves every id allowed before the data rule
			// stage.
			List<CheckDimObjParam> checkResult = permissionService.checkPermissionBatch(userId, appId, entityNumber, "47150e89000000ac", dimParams);

			if (checkResult == null) {
				for (Object id : ids) {
					result.put(id, false);
				}
				log.info(String.format("user: %s, appId: %s, entityNumber: %s, checkResult: null", userId, appId, entityNumber));
				return result;
			} else {
				for (Object id : ids) {
					result.put(id, true);
				}
			}

			if (!checkResult.isEmpty()) {
				List<Object> pks = new ArrayList<>(checkResult.size());
				for (CheckDimObjParam param : checkResult) {
					pks.add(param.getId());
					// Denied ids are removed from billIds so that the data rule check covers only
					// the bills that passed the dimension check.
					billIds.remove(param.getId());
					result.put(param.getId(), false);
				}
				log.info(String.format("user: %s, appId: %s, entityNumber: %s, checkResult: true, no permission bills: %s", userId, appId, entityNumber, pks));
			}
		} else {
			// Without dimension control, a single entity-level check decides all ids; on denial
			// the data rule check is skipped.
			hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, "47150e89000000ac");
			log.info(String.format("user: %s, appId: %s, entityNumber: %s, has view permission: %s", userId, appId, entityNumber, hasPermission));

			for (Object id : ids) {
				result.put(id, hasPermission);
			}
			if (!hasPermission) {
				return result;
			}
		}

		// Only the remaining candidate ids are matched against data rules.
		QFilter idFilter = new QFilter("id", "in", billIds);

		Map<Object, Boolean> permMap = permissionService.matchDataRule(userId, appId, entityNumber, "47150e89000000ac", new QFilter[] { idFilter }, null);

		// Entries from the data rule match overwrite the earlier values; ids absent from its map
		// keep whatever was set before.
		for (Map.Entry<Object, Boolean> entry : permMap.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Queries the org and assist-org fields for each bill and builds one param per id found; ids
	 * not found are logged and left out of the list.
	 */
	private static List<CheckDimObjParam> getCheckDimObjParams(String entityNumber, List<Object> ids, MainEntityType entityType) {
		String[] fields = getPermOrgField(entityType);
		String orgFieldKey = fields[0];
		String assistOrgFieldKey = fields[1];

		boolean hasOrgFieldKey = orgFieldKey != null;
		boolean hasAssistOrgFieldKey = assistOrgFieldKey != null;

		StringBuilder queryFields = new StringBuilder();
		if (hasOrgFieldKey) {
			queryFields.append(orgFieldKey);
		}

		// The assist field is added only if it differs from the org field. For example, with
		// fields named org and assist: org alone gives "org,id", both give "org,assist,id", and
		// neither gives "id".
		if (hasAssistOrgFieldKey && !assistOrgFieldKey.equals(orgFieldKey)) {
			if (queryFields.length() > 0) {
				queryFields.append(",").append(assistOrgFieldKey);
			} else {
				queryFields.append(assistOrgFieldKey);
			}
		}

		if (queryFields.length() > 0) {
			queryFields.append(",");
		}

		queryFields.append("id");

		QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
		DynamicObjectCollection bills = QueryServiceHelper.query(entityNumber, queryFields.toString(), filters);
		Map<Object, DynamicObject> billMap = new HashMap<>(bills.size());
		for (DynamicObject bill : bills) {
			// Map keys are the raw id values from the query, so lookups by the given ids succeed
			// only when their types match.
			billMap.put(bill.get("id"), bill);
		}

		List<CheckDimObjParam> dimParams = new ArrayList<>(ids.size());

		for (Object id : ids) {
			CheckDimObjParam dimParam = new CheckDimObjParam();
			dimParam.setId(id);
			dimParam.setNumber(entityNumber);

			DynamicObject bill = billMap.get(id);
			if (bill == null) {
				log.info(String.format("entityNumber: %s, businessKey: %s not found.", entityNumber, id));
				continue;
			}

			if (hasOrgFieldKey) {
				dimParam.setDimensionOrg(bill.getLong(orgFieldKey));
			}

			if (hasAssistOrgFieldKey) {
				dimParam.setAssistDimensionOrg(bill.getLong(assistOrgFieldKey));
			}

			dimParams.add(dimParam);
		}

		return dimParams;
	}

	/**
	 * Returns true only when function control is on and a dimension field applies. DIM_NULL never
	 * needs it, DIM_ORG needs a data dimension field or a main org, and any other dimension needs
	 * a data dimension field.
	 */
	private static boolean needDimControl(MainEntityType entityType) {
		PermissionControlType permissionControlType = entityType.getPermissionControlType();
		// 无权限控制
		boolean controlFunction = permissionControlType.isControlFunction();
		if (!controlFunction) {
			return false;
		}

		// 控制维度, DIM_NULL:不限制, DIM_ORG:使用组织字段, 其他:使用策略
		String dimension = permissionControlType.getDimension();
		// 不限制
		if ("DIM_NULL".equals(dimension)) {
			return false;
		}

		if ("DIM_ORG".equals(dimension)) {
			String dataDimensionField = permissionControlType.getDataDimensionField();
			String mainOrg = entityType.getMainOrg();
			// 主数据组织字段为空, 且主组织为空
			if (WfUtils.isEmpty(dataDimensionField) && WfUtils.isEmpty(mainOrg)) {
				return false;
			}
		} else {
			String dataDimensionField = permissionControlType.getDataDimensionField();
			// 主数据组织字段为空
			if (WfUtils.isEmpty(dataDimensionField)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 获取权限组织字段和辅助组织字段，主维度字段为空时使用主组织字段
	 * 
	 * @param entityType
	 *            实体类型
	 * @return 组织字段和辅助组织字段
	 */
	private static String[] getPermOrgField(MainEntityType entityType) {
		// Returns {org field, assist org field}, both null unless the dimension is DIM_ORG.
		String orgFieldKey = null;
		String assistOrgFieldKey = null;

		PermissionControlType permCtrlType = entityType.getPermissionControlType();
		if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
			return new String[] { orgFieldKey, assistOrgFieldKey };
		}

		String assistDimField = permCtrlType.getDataAssistDimensionField();

		if (WfUtils.isNotEmpty(assistDimField)) {
			assistOrgFieldKey = assistDimField;
		}

		String mainDimField = permCtrlType.getDataDimensionField();

		// The entity's main org is the fallback when no data dimension field is set.
		if (WfUtils.isEmpty(mainDimField)) {
			String mainOrg = entityType.getMainOrg();
			if (WfUtils.isNotEmpty(mainOrg)) {
				orgFieldKey = mainOrg;
			}
		} else {
			orgFieldKey = mainDimField;
		}

		return new String[] { orgFieldKey, assistOrgFieldKey };
	}

	/**
	 * 获取配置中心中设置的特殊的业务实体和业务应用切换映射关系
	 * 
	 * @return 业务实体到应用id的映射
	 */
	public static Map<String, String> getSpecEntityAppIdMapping() {

		Map<String, String> mapping = new HashMap<>(16);

		// Expects a JSON object mapping entity number to app id, and each value is converted with
		// String.valueOf. Text that fails to parse is logged and leaves the mapping empty.
		String config = (String) WfConfigurationUtil.getConfigCenterVal("workflow.config.entityApplicationMapping");
		if (WfUtils.isNotEmpty(config)) {
			try {
				JSONObject ret = JSON.parseObject(config);
				for (Map.Entry<String, Object> entry : ret.entrySet()) {
					mapping.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			} catch (Exception e) {
				log.info(WfUtils.getExceptionStacktrace(e));
			}
		}

		return mapping;
	}
}
