/*
 * Collects the names of user-typed macro variables a workflow process can offer. These come from
 * the bill's main entity fields, the fields of each of its entry tables, and the process's own
 * macros. getExtractUserItems loads the main entity metadata by the process's bill number. It
 * passes the main type and each entry row type through extractUserItemsFromEntityCache, then adds
 * the PROC_ names from extractUserItemsFromProcess. Everything lands in one HashSet, so a name
 * found twice appears once.
 */
package kd.bos.workflow.validation.validator.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.engine.WfUtils;

public class PartRelationValueCalcUtil {

	/**
	 * 获取可提取的人员类宏变量属性
	 * 
	 * @param process 流程
	 * @return 宏变量集合
	 */
	public static Set<String> getExtractUserItems(kd.bos.workflow.bpmn.model.Process process) {
		Set<String> ret = new HashSet<>();
		// 业务实体动态属性, 以元数据为准
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(process.getEntraBill());
		Set<String> itemsFromEntity = extractUserItemsFromEntityCache(mainEntity);
		ret.addAll(itemsFromEntity);
		// 业务实体分录人员选择器属性
		for (IDataEntityProperty prop : mainEntity.getProperties()) {
			if (prop instanceof EntryProp) {
				// Each entry table is scanned through its row type, so its fields get the ENTRY_
				// prefix rather than ENTI_.
				ret.addAll(extractUserItemsFromEntityCache(((EntryProp) prop).getDynamicCollectionItemPropertyType()));
			}
		}
		// 流程实体的默认属性，以及自定义宏变量
		Set<String> itemsFromProcess = extractUserItemsFromProcess(process);
		ret.addAll(itemsFromProcess);
		return ret;
	}

	/**
	 * 动态实体的BasedataProp字段，元数据取的是字段的BaseEntityId属性
	 *
	 * @param entityType 实体类型
	 * @return 宏变量集合
	 */
	public static Set<String> extractUserItemsFromEntityCache(DynamicObjectType entityType) {
		Set<String> items = new HashSet<>();
		/**
		 * 业务实体、子表字段前缀
		 */
		String valuePrefix = "ENTI_";
		if (entityType instanceof EntryType) {
			// For example, user field "buyer" in entry "items" yields "ENTRY_items.buyer", while
			// main-entity field "creator" yields "ENTI_creator".
			valuePrefix = "ENTRY_" + entityType.getName() + ".";
		}

		boolean isUserProp = false;
		String refPersonType = "bos_user";
		String baseEntityId = null;
		for (IDataEntityProperty item : entityType.getProperties()) {
			// Both flags are reset per property; otherwise a non-base-data property would inherit
			// the previous field's base entity id and be wrongly collected.
			baseEntityId = null;
			isUserProp = false;

			if (item instanceof BasedataProp) {
				baseEntityId = ((BasedataProp) item).getBaseEntityId();
			}
			if (item instanceof MulBasedataProp) {
				baseEntityId = ((MulBasedataProp) item).getBaseEntityId();
			}

			// This is a substring test on "bos_user", so "bos_user" matches and so does any id
			// contained in it.
			isUserProp = WfUtils.isNotEmpty(baseEntityId) && refPersonType.contains(baseEntityId);
			if (isUserProp) {
				String value = item.getName();
				// These two user fields are skipped even though they reference users.
				if ("modifier".equals(value) || "auditor".equals(value)) {
					continue;
				}

				String newValue = valuePrefix + value;
				items.add(newValue);
			}
		}
		return items;
	}

	// 获取对应所有可分发的PROC_宏变量
	public static Set<String> extractUserItemsFromProcess(kd.bos.workflow.bpmn.model.Process process) {
		Set<String> items = new HashSet<>();

		// A null process yields an empty set, without even PROC_currentParticipant.
		if (WfUtils.isNullObject(process))
			return items;

		for (Macro marco : process.getMacros()) {
			if ("user".equals(marco.getDataType())) {
				String value = marco.getName();
				items.add("PROC_" + value);
			}
		}

		// Added for every non-null process, whether or not it declares user macros.
		items.add("PROC_currentParticipant");
		return items;
	}
}
