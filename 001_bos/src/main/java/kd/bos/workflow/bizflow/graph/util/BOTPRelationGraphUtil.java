/*
 * Builds the BOTP link forest around one bill for the relation graph. The bill's downstream links
 * become its target subtree. Each upstream source then becomes a parent that holds a copy of the
 * current bill, and the walk recurses until it reaches bills with no source, which are collected
 * as roots. A shared BOTPRelationParamData caps the depth and the nodes per level, and records a
 * tip when it cuts the tree. Every node is then indexed by business key and entity, so bill
 * numbers and activity instance ids can be filled in batches. Roots of unequal depth are padded
 * with virtual nodes.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BOTPRelationGraphUtil {

	private BOTPRelationGraphUtil() {
		// hide constructor
	}

	/**
	 * Static cache shared across calls and threads, with no eviction; a concurrent map, as several
	 * users may open relation graphs at once.
	 */
	private static Map<Long, TableDefine> tableDefineMap = new ConcurrentHashMap<>();

	/**
	 * Returns the roots of the forest that contains the given bill and appends any truncation tip
	 * to the caller's builder. The key must parse as a long. The downward pass fills the current
	 * bill's targets before the upward pass copies that bill. With no upstream link, the bill
	 * itself is the only root.
	 */
	public static List<BillRelation> getBillRelations(String entityNumber, String businessKey, StringBuilder tip) {
		Long billId = Long.valueOf(businessKey);
		Long[] billIds = new Long[] { billId };
		List<BillRelation> roots = new ArrayList<>(16);
		Map<String, List<BillRelation>> relationMap = new HashMap<>(16);
		Map<String, Set<String>> entityBillMap = new HashMap<>(16);
		BOTPRelationParamData paramData = new BOTPRelationParamData();
		BillRelation current = createBillRelation(entityNumber, businessKey, paramData.getEntityMap());
		Map<Long, BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(entityNumber, billIds, false);
		Map<Long, BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadBillLinkDownNodes(entityNumber, billIds, false);
		if (downNodes != null && !downNodes.isEmpty()) {
			BFRowLinkDownNode linkDownNode = downNodes.get(billId);
			paramData.setBillLevel(businessKey, 0);
			paramData.increaseLevelCount(0);
			initBillRelation(linkDownNode, current, paramData);
		}
		if (upNodes != null && !upNodes.isEmpty()) {
			BFRowLinkUpNode linkUpNode = upNodes.get(billId);
			// Levels restart with the current bill at 0 before the walk goes upward.
			paramData.clearLevelMap();
			paramData.setBillLevel(businessKey, 0);
			paramData.increaseLevelCount(0);
			// A null result means no upstream node was kept, so the current bill becomes the root.
			if (initBillRelation(linkUpNode, current, roots, paramData) == null) {
				roots.add(current);
			}
		} else {
			roots.add(current);
		}
		initAssistMapDatas(relationMap, entityBillMap, roots);
		setBillRelationBillNo(relationMap, entityBillMap);
		setBillRelationActInstId(relationMap, entityBillMap);
		if (paramData.getTip() != null) {
			tip.append(paramData.getTip());
		}
		if (roots.size() > 1) {
			return checkAndReplenishVirtualNode(roots);
		}

		return roots;
	}

	/**
	 * Keeps the first deepest root as it is and places every shallower root at the end of a chain
	 * of virtual nodes, so all roots reach the maximum depth. Example: depths 3 and 1 give len 2
	 * for the second root, so it becomes virtual, virtual, root. If all depths are equal, the list
	 * is returned unchanged. Virtual keys count up from the current time in milliseconds, so they
	 * differ from each other within one call.
	 */
	private static List<BillRelation> checkAndReplenishVirtualNode(List<BillRelation> roots) {
		int size = roots.size();
		List<Integer> levels = new ArrayList<>(size);
		for (BillRelation root : roots) {
			levels.add(getLevel(root));
		}

		List<Integer> oriLevels = new ArrayList<>(size);
		oriLevels.addAll(levels);
		Collections.sort(levels);
		int maxLevel = levels.get(size - 1).intValue();
		if (levels.get(0).intValue() == maxLevel) {
			return roots;
		}

		List<BillRelation> datas = new ArrayList<>(size);
		long base = System.currentTimeMillis();
		int index = oriLevels.indexOf(maxLevel);
		for (int i = 0; i < size; i++) {
			BillRelation root = roots.get(i);
			if (i == index) {
				datas.add(root);
			} else {
				int len = maxLevel - oriLevels.get(i).intValue();
				if (len > 0) {
					BillRelation prev = null;
					BillRelation temp = null;
					BillRelation newRoot = new BillRelation();
					newRoot.setVirtual(true);
					newRoot.setBusinessKey(String.valueOf(base++));
					datas.add(newRoot);
					prev = newRoot;
					for (int j = 1; j < len; j++) {
						temp = new BillRelation();
						temp.setVirtual(true);
						temp.setBusinessKey(String.valueOf(base++));
						prev.getTargets().add(temp);
						prev = temp;
					}
					prev.getTargets().add(root);
				} else {
					datas.add(root);
				}
			}
		}

		return datas;
	}

	/**
	 * Depth of the subtree, counting the node itself. A leaf is 1, and any other node is one more
	 * than its deepest target. The sort only picks the maximum.
	 */
	private static int getLevel(BillRelation relation) {
		List<BillRelation> targets = relation.getTargets();
		if (targets.isEmpty()) {
			return 1;
		}
		List<Integer> levels = new ArrayList<>(targets.size());
		for (BillRelation target : targets) {
			levels.add(getLevel(target));
		}
		if (levels.size() > 1) {
			Collections.sort(levels);
		}
		return levels.get(levels.size() - 1).intValue() + 1;
	}

	/**
	 * Bills are grouped by entity, so each entity's bill-number field is resolved once and its
	 * numbers are fetched in one batch. Every node sharing a business key gets the number.
	 */
	private static void setBillRelationBillNo(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap) {
		Set<String> entityNumbers = entityBillMap.keySet();
		Map<String, String> fieldMap = new HashMap<>(entityNumbers.size());
		BizFlowGraphUtil.initEntityBillNoField(fieldMap, entityNumbers);
		for (Map.Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
			String entityNumber = entry.getKey();
			Set<String> billIds = entry.getValue();
			String billNoField = fieldMap.get(entityNumber);
			Map<String, String> billNoMap = new HashMap<>(billIds.size());
			BizFlowGraphUtil.initEntityBillNoMap(entityNumber, billIds, billNoField, billNoMap);
			for (Map.Entry<String, String> billEntry : billNoMap.entrySet()) {
				String businessKey = billEntry.getKey();
				List<BillRelation> relations = relationMap.get(businessKey);
				if (relations != null && !relations.isEmpty()) {
					for (BillRelation relation : relations) {
						relation.setBillNo(billEntry.getValue());
					}
				}
			}
		}

	}

	/**
	 * Merges the keys of all entities, looks up one activity instance id per bill, and writes it
	 * to every node with that key. Nodes without a match are left untouched.
	 */
	private static void setBillRelationActInstId(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap) {
		Set<String> businessKeys = new HashSet<>(16);
		for (Set<String> ids : entityBillMap.values()) {
			businessKeys.addAll(ids);
		}
		Map<String, Long> actInstMap = getActInstMap(businessKeys);
		if (actInstMap == null || actInstMap.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Long> entry : actInstMap.entrySet()) {
			String businessKey = entry.getKey();
			Long actInstId = entry.getValue();
			List<BillRelation> relations = relationMap.get(businessKey);
			if (relations != null && !relations.isEmpty()) {
				for (BillRelation relation : relations) {
					relation.setActivityInstId(actInstId);
				}
			}
		}

	}

	/**
	 * Tries three sources in turn and returns null when none yields rows. First, circulate
	 * relations by business key. Failing that, start-signal activity instances by business key.
	 * Failing that, process instances by business key and then their start-signal activities. The
	 * first source with any row wins, even if it covers only some keys. Where a key has several
	 * rows, the last one put wins, so the createDate order keeps the latest start event.
	 */
	private static Map<String, Long> getActInstMap(Set<String> businessKeys) {
		Map<String, Long> actInstMap = null;
		RepositoryService service = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
		QFilter[] filters = { new QFilter("businessKey", "in", businessKeys) };
		String fields = String.format("%s,%s", "businesskey", "actinstid");
		String orderBy = String.format("%s ASC", "businesskey");
		List<CirculateRelationEntity> relations = service.findEntitiesByFilters(
				"wf_circulaterelation", filters, fields, orderBy);
		if (!relations.isEmpty()) {
			actInstMap = new HashMap<>(relations.size());
			for (CirculateRelationEntity relation : relations) {
				actInstMap.put(relation.getBusinessKey(), relation.getActInstId());
			}
			return actInstMap;
		}
		filters = new QFilter[] { new QFilter("activityType", "=", "StartSignalEvent"),
				new QFilter("businessKey", "in", businessKeys) };
		fields = String.format("%s,%s", "id", "businessKey");
		orderBy = String.format("%s ASC", "createDate");
		List<HistoricActivityInstanceEntity> entities = service.findEntitiesByFilters(
				"wf_hiactinst", filters, fields, orderBy);
		if (!entities.isEmpty()) {
			actInstMap = new HashMap<>(entities.size());
			for (HistoricActivityInstanceEntity entity : entities) {
				actInstMap.put(entity.getBusinessKey(), entity.getId());
			}
		} else {
			filters = new QFilter[] { new QFilter("businessKey", "in", businessKeys) };
			List<HistoricProcessInstanceEntity> processes = service
					.findEntitiesByFilters("wf_hiprocinst", filters, fields, null);
			if (!processes.isEmpty()) {
				Map<Long, String> procBillMap = new HashMap<>(processes.size());
				for (HistoricProcessInstanceEntity process : processes) {
					procBillMap.put(process.getId(), process.getBusinessKey());
				}
				fields = String.format("%s,%s", "id", "processInstanceId");
				filters = new QFilter[] { new QFilter("activityType", "=", "StartSignalEvent"),
						new QFilter("processInstanceId", "in", procBillMap.keySet()) };
				List<HistoricActivityInstanceEntity> actInsts = service.findEntitiesByFilters(
						"wf_hiactinst", filters, fields, orderBy);
				if (!actInsts.isEmpty()) {
					actInstMap = new HashMap<>(actInsts.size());
					for (HistoricActivityInstanceEntity actInst : actInsts) {
						String businessKey = procBillMap.get(actInst.getProcessInstanceId());
						actInstMap.put(businessKey, actInst.getId());
					}
				}
			}
		}

		return actInstMap;
	}

	/**
	 * Pre-order walk that registers every node of the forest in both index maps. It runs before
	 * virtual padding, so virtual nodes are never indexed.
	 */
	private static void initAssistMapDatas(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap, List<BillRelation> relations) {
		for (BillRelation relation : relations) {
			initAssistMapData(relationMap, entityBillMap, relation);
			initAssistMapDatas(relationMap, entityBillMap, relation.getTargets());
		}
	}

	/**
	 * The list keeps every node with the same key, because one bill can appear in several places
	 * and each copy must receive the bill number and instance id.
	 */
	private static void initAssistMapData(Map<String, List<BillRelation>> relationMap,
			Map<String, Set<String>> entityBillMap, BillRelation relation) {
		String businessKey = relation.getBusinessKey();
		String entityNumber = relation.getEntityNumber();
		List<BillRelation> relations = relationMap.get(businessKey);
		if (relations == null) {
			relations = new ArrayList<>();
			relationMap.put(businessKey, relations);
		}
		relations.add(relation);
		Set<String> billIds = entityBillMap.get(entityNumber);
		if (billIds == null) {
			billIds = new HashSet<>();
			entityBillMap.put(entityNumber, billIds);
		}
		billIds.add(businessKey);
	}

	/**
	 * Builds the downstream subtree depth first. Target rows are keyed per row, so further rows of
	 * a bill already seen are skipped. When the level budget refuses a bill, the remaining targets
	 * of this node are dropped.
	 */
	private static void initBillRelation(BFRowLinkDownNode linkDownNode, BillRelation current,
			BOTPRelationParamData paramData) {
		TableDefine tableDefine = null;
		BillRelation child = null;
		Map<BFRowId, BFRowLinkDownNode> tNodes = linkDownNode.getTNodes();
		Set<String> billIds = new HashSet<>(tNodes.size());
		for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
			BFRowId row = entry.getKey();
			String businessKey = String.valueOf(row.getBillId());
			if (!billIds.add(businessKey)) {
				continue;
			}
			if (checkOverload(paramData, current, businessKey)) {
				break;
			}
			tableDefine = getTableDefine(row.getMainTableId());
			child = createBillRelation(tableDefine.getEntityNumber(), businessKey, paramData.getEntityMap());
			current.getTargets().add(child);
			initBillRelation(entry.getValue(), child, paramData);
		}
	}

	/**
	 * Walks upstream depth first. Each source bill becomes a new parent that holds a copy of the
	 * current node, and the walk continues from that parent. A parent with no further source is a
	 * topmost bill and is merged into roots. Returns the last root recorded in the loop, or null
	 * when no source was kept.
	 */
	private static BillRelation initBillRelation(BFRowLinkUpNode linkUpNode, BillRelation current,
			List<BillRelation> roots, BOTPRelationParamData paramData) {
		TableDefine tableDefine = null;
		BillRelation root = null;
		BillRelation parent = null;
		BillRelation clone = null;
		Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
		Set<String> billIds = new HashSet<>(sNodes.size());
		for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
			BFRowId row = entry.getKey();
			String businessKey = String.valueOf(row.getBillId());
			if (!billIds.add(businessKey)) {
				continue;
			}
			if (checkOverload(paramData, current, businessKey)) {
				break;
			}
			tableDefine = getTableDefine(row.getMainTableId());
			root = parent = createBillRelation(tableDefine.getEntityNumber(), businessKey, paramData.getEntityMap());
			clone = current.copy();
			parent.getTargets().add(clone);
			parent = initBillRelation(entry.getValue(), parent, roots, paramData);
			if (parent != null) {
				root = parent;
			} else {
				addRelation(roots, root);
			}
		}

		return root;
	}

	/**
	 * Adds the relation to the list, or, where the list holds the same bill (reached by another
	 * upstream path), adds its targets to that bill's, so a bill stands once in each list.
	 */
	private static void addRelation(List<BillRelation> relations, BillRelation relation) {
		int index = relations.indexOf(relation);
		if (index < 0) {
			relations.add(relation);
			return;
		}
		for (BillRelation target : relation.getTargets()) {
			addRelation(relations.get(index).getTargets(), target);
		}
	}

	/**
	 * Gives the candidate bill the parent's level plus one and reserves a slot at that level. It
	 * refuses, and sets the shared tip, when that level passes the maximum or already holds the
	 * maximum count. A refused bill gets no level entry.
	 */
	private static boolean checkOverload(BOTPRelationParamData paramData, BillRelation current, String businessKey) {
		int prevLevel = paramData.getBillLevel(current.getBusinessKey());
		int level = prevLevel + 1;
		if (level > paramData.getMaxLevel() || paramData.getLevelCount(level) >= paramData.getLevelMaxCount()) {
			paramData.setTip(ResManager.loadKDString("数据量已超过最大限制，仅展示部分数据。",
					"BOTPRelationGraphUtil_1", "bos-wf-engine", new Object[0]));
			return true;
		}
		paramData.setBillLevel(businessKey, level);
		paramData.increaseLevelCount(level);
		return false;
	}

	private static BillRelation createBillRelation(String entityNumber, String businessKey,
			Map<String, String> entityMap) {
		BillRelation data = new BillRelation();
		data.setEntityNumber(entityNumber);
		data.setBusinessKey(businessKey);
		data.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
		// Every node is marked as complete.
		data.setStatus("complete");
		return data;
	}

	/**
	 * Only non-null definitions are cached, because ConcurrentHashMap rejects null values. A
	 * missing definition is therefore loaded again on each call.
	 */
	private static TableDefine getTableDefine(Long mainTableId) {
		TableDefine tableDefine = tableDefineMap.get(mainTableId);
		if (tableDefine == null) {
			tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
			if (tableDefine != null) {
				tableDefineMap.put(mainTableId, tableDefine);
			}
		}
		return tableDefine;
	}

}
