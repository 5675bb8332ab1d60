/*
 * Resolves workflow expressions against business documents: it reads a plain field or an entry
 * field from a bill and fills text templates. Templates are handled in three steps: @...@ entry
 * blocks are expanded row by row, then each {key} is replaced either with a direct model property
 * or with the result of an expression from the process engine's expression manager. Data comes
 * from the command context's parsed business object when it matches the bill, otherwise from a
 * full business-object load or from a one-field query. Participant display text is built from a
 * user record; position and department come from the command-context cache, then the bill's
 * reference organization and the org structure levels, then the user's main job. Every expression
 * evaluation goes through parseValue, which sets the transient "model" and parameter variables on
 * the scope and removes them again afterwards.
 */
package kd.bos.workflow.engine.impl.calculator;

import de.odysseus.el.function.collection.CollectionFunctionType;

import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;

public class ExpressionCalculatorUtil {
	private static Log logger = LogFactory.getLog(ExpressionCalculatorUtil.class);

	/**
	 * Field prefixes that removeFieldPrefix strips before a field name is looked up on the entity;
	 * at most one of them is removed.
	 */
	public static final String PROCESS_PREFIX = "PROC_";
	public static final String ENTITY_PREFIX = "ENTI_";
	public static final String ENTRY_PREFIX = "ENTRY_";

	/**
	 * Default participant template; when it is chosen the caller passes isHandle = true, so
	 * removeUselessLine trims the rendered "name|position" text.
	 */
	public static final String DEFULTFORMAT = "{name}|{position}";
	public static final String POSTIONINFO = "postionInfo";
	public static final String POSITION = "position";
	// 动态任务链接参数
	public static final String MCTLINK = "model.mc_tlink";
	public static final String MCTCIRCULATIONLINK = "model.mc_tCirculationLink";
	public static final String APPTYPE = "apptype";

	/**
	 * Reads one bill field. The prefix is stripped, and getFieldInfo splits off an
	 * "entryentity.dpt" suffix. The source is chosen in this order: the parsed business object
	 * when fromContext matches, a full load for multi-select basedata, otherwise a query for that
	 * one field by id. Multi-select fields return a List<Long> of referenced ids. Reference fields
	 * return the "<field>_id" value, and Long fields return themselves. With the suffix present,
	 * the result is the user's main org id. An empty field name gives null.
	 */
	public static Object getFieldValue(String entityNumber, String businessKey, String field) {
		// 去掉前缀
		String fieldWithoutPrefix = removeFieldPrefix(field);
		CommandContext commandContext = Context.getCommandContext();
		DynamicObject model = null;
		Object value = null;
		String[] fields = getFieldInfo(fieldWithoutPrefix, false);
		if (null != fields && fields.length > 0) {
			String fieldForBill = fields[0];
			// 判断是否为多选基础资料字段处理逻辑
			boolean isMulBasedataProp = isMulBasedataProp(entityNumber, fieldForBill);
			// 从上下文中获取单据的数据，表单插件计算处理的逻辑
			boolean hasFomrContext = fromContext(entityNumber, businessKey, commandContext);
			// 数据获取依据，流程上下文&业务数据服务&插件元数据服务
			if (hasFomrContext) {// 表单插件计算
				model = commandContext.getParsedBusinessObject();
			} else if (isMulBasedataProp) {// 多选基础资料字段处理逻辑
				// 获取表单数据
				model = WfUtils.findBusinessObject(businessKey, entityNumber);
			} else {
				// The query filter needs the key in the primary key's type, so a Long key is
				// parsed; a non-numeric businessKey makes Long.valueOf throw
				// NumberFormatException.
				MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
				Object billId = businessKey;
				if (entity.getPrimaryKey() instanceof LongProp) 
				{
					billId = Long.valueOf(businessKey);
				}
				// Only fieldForBill is selected, so the returned row carries that single column;
				// the first row is used.
				DynamicObjectCollection models = QueryServiceHelper.query("Workflow.ParticipantCalculator", entityNumber, fieldForBill, new QFilter[] { new QFilter("id", "=", billId) }, null);
				if ((models != null) && (models.size() > 0)){
					model = models.get(0);
				}
			}
			// Reached when no source produced a row, for example when the query found no bill with
			// that id.
			if (model == null) {
				throw new WFObjectNotFoundException(null, WFErrorCode.objectNotFoundError(), entityNumber, businessKey);
			}

			if (isMulBasedataProp) {// 多选基础资料字段
				Object fieldValue = model.get(fieldForBill);
				if (null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
					value = getObjIdsForMulbaseDataProp((DynamicObjectCollection) fieldValue);
				}
			} else {
				Object fieldValue = model.get(fieldForBill);
				if (null != fieldValue) {
					if (fieldValue instanceof DynamicObject) {
						// A reference field is read back through its "_id" companion property.
						// Values that are neither DynamicObject nor Long leave value null.
						value = model.get(fieldForBill + "_id");
					} else if (fieldValue instanceof Long) {
						value = fieldValue;
					}
					// Two parts mean the field carried the "entryentity.dpt" suffix, so the user
					// id read above is replaced by that user's main org id.
					if (fields.length == 2) {// 返回单据字段对应用户的主部门
						value = UserServiceHelper.getUserMainOrgId((Long)value);
					}
				}
			}
		}
		return value;
	}

	/**
	 * True only when the entity's metadata exists and the named property is a MulBasedataProp; an
	 * unknown entity or field gives false.
	 */
	private static boolean isMulBasedataProp(String entityNumber, String field) {
		// 获取实体类型或表单类型
		MainEntityType mainEntiyType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (null != mainEntiyType) {
			IDataEntityProperty property = (IDataEntityProperty) mainEntiyType.getProperty(field);
			if (property instanceof MulBasedataProp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the multi-select rows and takes the "id" of each "fbasedataid" reference. Only Long
	 * ids are kept, duplicates included. The result is an empty list when the collection check
	 * fails.
	 */
	public static List<Long> getObjIdsForMulbaseDataProp(DynamicObjectCollection objCollection) {
		List<Long> objIds = new ArrayList<>();
		if (WfUtils.isNotEmptyForCollection(objCollection)) {
			Object objDetail = null;
			DynamicObject objDynamic = null;
			Object objId = null;
			for (DynamicObject obj : objCollection){
				objDetail = obj.get("fbasedataid");
				if (null != objDetail && objDetail instanceof DynamicObject) {
					objDynamic = (DynamicObject) objDetail;
					objId = objDynamic.get("id");
					if (WfUtils.isNotEmptyString(objId) && objId instanceof Long){
						objIds.add((Long) objId);
					}
				}
			}
		}
		return objIds;
	}

	/**
	 * Reads an entry field as a collection of "PlainObject" rows, each with a single "id" holding
	 * the referenced object's primary key. The context branch only works when getPropsFromField
	 * can split the field, that is, when it ends with " id " and contains a dot. Two segments mean
	 * entry.field and three mean entry.subentry.field. With the "entryentity.dpt" suffix, the ids
	 * are mapped to the users' main orgs. An empty result becomes null.
	 */
	public static DynamicObjectCollection getEntryFieldValue(String entityNumber, String fieldWithEntryKey, String businessKey) {
		// 去掉前缀
		String fieldWithoutPrefix = removeFieldPrefix(fieldWithEntryKey);
		CommandContext ctx = Context.getCommandContext();
		DynamicObjectCollection collection = null;
		String[] fields = getFieldInfo(fieldWithoutPrefix, true);
		if (null != fields && fields.length > 0) {
			String fieldForBill = fields[0];
			// Example: "entryentity.creator id " gives props ["entryentity", "creator"]; without
			// the trailing " id " props is null and the context branch adds nothing.
			String[] props = getPropsFromField(fieldForBill);

			// 判断是否为多选基础资料字段处理逻辑
			boolean isMulBasedataPropForEntry = isMulBasedataPropForEntry(entityNumber, props);

			// 数据获取依据，流程上下文&业务数据服务&插件元数据服务
			CommandContext commandContext = Context.getCommandContext();
			boolean hasFomrContext = fromContext(entityNumber, businessKey, commandContext);
			// 数据获取依据，流程上下文&业务数据服务
			if (hasFomrContext) {
				DynamicObject model = ctx.getParsedBusinessObject();
				if (model != null && null != props) {
					// The type starts with no properties; the single "id" property is registered
					// lazily, typed from the first row's primary key class.
					DynamicObjectType dt = new DynamicObjectType("PlainObject");
					if (props.length == 2) {
						DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
						if (entryDatas != null && entryDatas.size() > 0) {
							if (collection == null) {
								collection = getDynamicObjectCollectionByEntryDatas(entryDatas, dt);
							}
							String propField = props[1];
							// Multi-select cells are collections, and their rows are appended as
							// they are rather than being reduced to ids.
							if (isMulBasedataPropForEntry) {// 处理多选基础资料字段
								for (DynamicObject data : entryDatas) {
									Object fieldValue = data.get(propField);
									if (null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
										collection.addAll((DynamicObjectCollection) fieldValue);
									}
								}
							} else {
								// Each entry row becomes one plain object whose "id" is the
								// referenced object's primary key; rows with a null reference are
								// skipped.
								DynamicObject obj = null;
								DynamicObject entryField = null;
								for (DynamicObject data : entryDatas) {
									obj = new DynamicObject(dt, true);
									entryField = data.getDynamicObject(propField);
									if (null != entryField && dt.getProperties() != null && dt.getProperties().size() > 0) {
										((IDataEntityProperty) dt.getProperties().get(0)).setValueFast(obj, entryField.getPkValue());
										collection.add(obj);
									}
								}
							}
						}
					} else if (props.length == 3) {
						// Three segments: the loop below collects references from every sub-entry
						// row, and a second loop then adds entry rows whose props[1] value is
						// itself a DynamicObject.
						DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
						for (DynamicObject data : entryDatas) {
							DynamicObjectCollection subEntryDatas = data.getDynamicObjectCollection(props[1]);
							if (subEntryDatas != null && subEntryDatas.size() > 0) {
								if (collection == null) {
									// The "id" property type is taken from the first non-empty
									// sub-entry's primary key class, and it is registered only
									// once for the whole walk.
									Class<?> propertyType = subEntryDatas.get(0).getPkValue().getClass();
									DynamicSimpleProperty property = new DynamicSimpleProperty("id", propertyType, null);
									dt.registerSimpleProperty(property);
									collection = new DynamicObjectCollection(dt, null);
								}
								for (DynamicObject subData : subEntryDatas) {
									DynamicObject subEntryField = subData.getDynamicObject(props[2]);
									DynamicObject obj = new DynamicObject(dt, true);
									if (null != subEntryField && dt.getProperties() != null && dt.getProperties().size() > 0) {
										((IDataEntityProperty) dt.getProperties().get(0)).setValueFast(obj, subEntryField.getPkValue());
										collection.add(obj);
									}
								}
							}
						}
						// Rows whose props[1] value is not a DynamicObject yield a null reference
						// and are skipped.
						if (entryDatas != null && entryDatas.size() > 0) {
							if (collection == null) {
								Class<?> propertyType = entryDatas.get(0).getPkValue().getClass();
								DynamicSimpleProperty property = new DynamicSimpleProperty("id", propertyType, null);
								dt.registerSimpleProperty(property);
								collection = new DynamicObjectCollection(dt, null);
							}
							for (DynamicObject data : entryDatas) {
								Object entryValue = data.get(props[1]);
								DynamicObject entryField = entryValue instanceof DynamicObject ? (DynamicObject) entryValue : null;
								DynamicObject obj = new DynamicObject(dt, true);
								if (null != entryField && dt.getProperties() != null && dt.getProperties().size() > 0) {
									((IDataEntityProperty) dt.getProperties().get(0)).setValueFast(obj, entryField.getPkValue());
									collection.add(obj);
								}
							}
						}
					}
				}
			} else {
				// Without a context object, multi-select entry fields need the full business
				// object, because the query path would return the nested collections unflattened.
				if (isMulBasedataPropForEntry) {// 表单分录对应的多选基础资源字段处理逻辑
					if (null != props && 1 < props.length) {
						// 通过业务数据服务获取表单数据
						DynamicObject model = WfUtils.findBusinessObject(businessKey, entityNumber);
						DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
						if (entryDatas != null && entryDatas.size() > 0) {
							if (collection == null) {
								DynamicObjectType dt = new DynamicObjectType("PlainObject");
								collection = getDynamicObjectCollectionByEntryDatas(entryDatas, dt);
							}
							for (DynamicObject data : entryDatas) {
								Object fieldValue = data.get(props[1]);
								if (null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
									collection.addAll((DynamicObjectCollection) fieldValue);
								}
							}
						}
					}
				} else {// 通过插件元数据服务获取表单数据
					// Fallback: the query selects the prefixed path as one column, and its rows
					// are returned directly, without the "PlainObject" mapping.
					MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
					Object billId = businessKey;
					if (entity.getPrimaryKey() instanceof LongProp) {
						billId = Long.valueOf(businessKey);
					}
					collection = QueryServiceHelper.query("Workflow.ParticipantCalculator", entityNumber, fieldForBill, new QFilter[] { new QFilter("id", "=", billId) }, null);
				}
			}
			// The dept-suffix case returns before the empty-to-null step below, so it can return
			// null for empty input or an empty collection when no row holds a Long id.
			if (fields.length == 2) {// 返回单据字段对应用户的主部门标识
				return getOrgIdsFromCollection(collection, entityNumber);
			}
			// Callers see null both when nothing was read and when the collection is empty.
			if ((collection != null) && (collection.isEmpty())) {
				return null;
			}
		}
		return collection;
	}

	/**
	 * Needs at least two segments. props[0] must be an EntryProp whose item type is an EntryType,
	 * and props[1] must be a MulBasedataProp on it. Any extra segment is ignored.
	 */
	public static boolean isMulBasedataPropForEntry(String entityNumber, String[] props) {
		if ((null != props) && (props.length > 1)) {
			MainEntityType mainEntiyType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (null != mainEntiyType) {
				DynamicProperty dynamicProperty = mainEntiyType.getProperty(props[0]);
				if (null != dynamicProperty && dynamicProperty instanceof EntryProp) {
					EntryProp entryProp = (EntryProp) dynamicProperty;
					if (null != entryProp) {
						IDataEntityType dynamicObjectType = entryProp.getItemType();
						if (null != dynamicObjectType && dynamicObjectType instanceof EntryType) {
							EntryType entryType = (EntryType) dynamicObjectType;
							if (null != entryType) {
								IDataEntityProperty property = (IDataEntityProperty) entryType.getProperty(props[1]);
								if (property instanceof MulBasedataProp) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Maps each row's Long "id", read as a user id, to a new object of the entityNumber type whose
	 * "id" is that user's main org id. Rows without a Long id are dropped. Null or empty input
	 * gives null.
	 */
	private static DynamicObjectCollection getOrgIdsFromCollection(DynamicObjectCollection collection, String entityNumber) {
		DynamicObjectCollection orgIds = null;
		if (null != collection && collection.size() > 0) {
			orgIds = new DynamicObjectCollection();
			Object fieldValueForBilll = null;
			DynamicObject orgId = null;
			Long userId = null;
			for (DynamicObject objCol : collection) {
				fieldValueForBilll = objCol.get("id");
				if (WfUtils.isNotEmptyString(fieldValueForBilll) && fieldValueForBilll instanceof Long) {
					userId = (Long) fieldValueForBilll;
					if (WfUtils.isNotEmpty(userId)) {
						orgId = BusinessDataServiceHelper.newDynamicObject(entityNumber);
						orgId.set("id", UserServiceHelper.getUserMainOrgId(userId));
						orgIds.add(orgId);
					}
				}
			}
		}
		return orgIds;
	}

	/**
	 * Example: "creator.entryentity.dpt" has the suffix at index 8, so substring(0, 7) drops the
	 * dot and gives ["creator", "entryentity.dpt"], or ["creator id ", ...] for entries. The
	 * suffix must not start the string, because the "- 1" would then be negative.
	 */
	private static String[] getFieldInfo(String field, boolean isBelongToEntry) {
		if (WfUtils.isNotEmpty(field)) {
			String splitChar = "entryentity.dpt";
			if (field.contains(splitChar)) {// 返回的是人员对应主部门属性，则需要截取相应字符
				int fieldForUserIndex = field.indexOf(splitChar);
				String fieldForBill = field.substring(0, fieldForUserIndex - 1);
				String fieldForExtend = splitChar;
				if (isBelongToEntry){// 此处拼接空格是为了流程上下文获取表单数据处理
					return new String[] { fieldForBill + " id ", fieldForExtend };
				}
				return new String[] { fieldForBill, fieldForExtend };
			}
			return new String[] { field };
		}
		return null;
	}

	/**
	 * Requires a non-empty entryDatas and mutates dt by registering an "id" property typed like
	 * the first row's primary key.
	 */
	private static DynamicObjectCollection getDynamicObjectCollectionByEntryDatas(DynamicObjectCollection entryDatas, DynamicObjectType dt) {
		Class<?> propertyType = entryDatas.get(0).getPkValue().getClass();
		DynamicSimpleProperty property = new DynamicSimpleProperty("id", propertyType, null);
		dt.registerSimpleProperty(property);
		return new DynamicObjectCollection(dt, null);
	}

	/**
	 * Example: "entry.user id " becomes "entry.user" and then ["entry", "user"]. Fields without
	 * the " id " suffix or without a dot give null.
	 */
	public static String[] getPropsFromField(String fieldWithoutPrefix) {
		if (fieldWithoutPrefix.endsWith(" id ")) {
			fieldWithoutPrefix = fieldWithoutPrefix.substring(0, fieldWithoutPrefix.lastIndexOf(" id "));
			if (fieldWithoutPrefix.contains(".")){
				return fieldWithoutPrefix.split("\\.");
			}
		}
		return null;
	}

	/**
	 * Business-model scopes have no execution, so they yield null. Any other scope must be an
	 * ExecutionEntity, because the macro parser receives it cast to that type.
	 */
	public static Object getVariableValue(VariableScope variableScope, String macroName) {
		if ((variableScope instanceof BusinessModelVariableScope)) {
			return null;
		}
		String fieldWithoutPrefix = removeFieldPrefix(macroName);
		MacroParser macroParser = Context.getProcessEngineConfiguration().getMacroParser(fieldWithoutPrefix);
		return macroParser.parseMacro((ExecutionEntity) variableScope);
	}

	/**
	 * The prefixes are checked in order and only the first match is removed; for example
	 * "ENTI_creator" becomes "creator", and an unprefixed name is returned as is.
	 */
	public static String removeFieldPrefix(String fieldWithPrefix) {
		if (fieldWithPrefix.startsWith(PROCESS_PREFIX))
			return fieldWithPrefix.substring(PROCESS_PREFIX.length());
		if (fieldWithPrefix.startsWith(ENTITY_PREFIX))
			return fieldWithPrefix.substring(ENTITY_PREFIX.length());
		if (fieldWithPrefix.startsWith(ENTRY_PREFIX)) {
			return fieldWithPrefix.substring(ENTRY_PREFIX.length());
		}
		return fieldWithPrefix;
	}

	/**
	 * The lookarounds capture the text between an unescaped "{" and the next unescaped "}" without
	 * the braces. For example, "No.{billno} by {creator.name}" gives ["billno", "creator.name"],
	 * and "\{x\}" gives nothing.
	 */
	public static List<String> getKeywords(String subjectDef) {
		String reg = "(?<=(?<!\\\\)\\{)(.*?)(?=(?<!\\\\)\\})";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(subjectDef);

		List<String> list = new ArrayList();
		while (matcher.find()) {
			list.add(matcher.group());
		}
		return list;
	}

	/**
	 * Loads the bill and exposes lang as a transient variable for the nested call. The finally
	 * block removes "lang" even on failure. Any exception is logged and yields null.
	 */
	public static String contentParser(String subjectDef, String businessKey, String entityNumber, VariableScope scope, String lang, boolean userFormat) {
		String content = null;
		try {
			DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
			scope.setTransientVariable("lang", lang);
			content = contentParser(subjectDef, dynObj, scope, userFormat);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		} finally {
			scope.removeTransientVariable("lang");
		}
		return content;
	}

	public static String contentParser(String subjectDef, DynamicObject dynObj, VariableScope scope, boolean userFormat) {
		return contentParser(subjectDef, dynObj, scope, (Map) null, userFormat);
	}

	/**
	 * Fills a template. An empty template gives "", and a missing model returns the template
	 * unchanged unless the scope is an event scope. Language is taken from the transient variable,
	 * then the param, then the request. Entry blocks are expanded first, then each {key} is
	 * replaced. Direct model properties are formatted by type, and other keys are evaluated as
	 * expressions.
	 */
	public static String contentParser(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {

		if (WfUtils.isEmpty(subjectDef))
			return "";
		if ((dynObj == null) && (!(scope instanceof EventModelVariableScope))) {
			logger.info(String.format("contentParser calc error: model object is null.[%s]", new Object[] { subjectDef }));
			return subjectDef;
		}

		// A transient "lang" takes precedence, so the key-based overload above wins over any
		// "lang" in param.
		String lang = (String) scope.getTransientVariable("lang");

		if ((lang == null) && (null != param)) {
			lang = (String) param.get("lang");
		}
		if (null == lang)
			lang = RequestContext.get().getLang().toString();
		// apptype优先取临时变量，其次取参数
		String apptype = (String) scope.getTransientVariable("apptype");
		// The transient apptype wins; param's value is used only when the transient one is empty.
		if(WfUtils.isEmpty(apptype)&&param!=null&&StringUtils.isNotBlank(param.get("apptype"))){
			apptype = (String) param.get("apptype");
		}
		
		Long msgId = 0L;
		if(param!=null&&StringUtils.isNotBlank(param.get("msgId"))){
			// When present, msgId must already be a Long in param, or the cast throws; otherwise
			// it stays 0.
			msgId = (Long)param.get("msgId");
		}

		// Entry blocks are expanded unless the transient "isfrommsg" is set and true, so message
		// screens keep their @...@ text.
		if(StringUtils.isBlank(scope.getTransientVariable("isfrommsg"))||!((boolean)(boolean)scope.getTransientVariable("isfrommsg"))) {//非消息界面取数
			subjectDef = parserEntryExpression(subjectDef, dynObj, scope, param, userFormat);
		}
		// Keys are read after entry expansion, so placeholders consumed inside @...@ blocks are
		// not evaluated again here.
		List<String> keys = getKeywords(subjectDef);
		for (String key : keys)
		{
			try
			{ 
				String value = "";
				boolean isModelProp = false;
				// 字段找不到时会抛异常
				try { 
					// A key counts as a model property only when the model returns a non-null
					// value for it; a null value falls through to expression evaluation.
					if(dynObj!=null&&dynObj.get(key)!=null) { 
						isModelProp=true;
					}
				}catch(Exception e) {
					logger.info(e.getMessage());
				}
				// Task scopes can pass a precomputed subject as "parsesubject", which then
				// replaces {subject} or {model.subject} without evaluation.
				if (("subject".equals(key) || "model.subject".equals(key)) && scope instanceof TaskEntity && param!=null && StringUtils.isNotBlank(param.get("parsesubject")))
				{
						value = (String)param.get("parsesubject");
				}else {
					// Direct properties are formatted here. Numbers go through the entity-aware
					// number/currency formatter, dates become yyyy-MM-dd, and locale strings are
					// read in lang. "commonlang" selects the default item.
					if ((key == null) || (isModelProp)) 
					{
						Object tmp = null;
						if(dynObj!=null) {
							tmp = dynObj.get(key);
						}
						if (((tmp instanceof BigDecimal)) || ((tmp instanceof Integer)) || ((tmp instanceof Long))){
							tmp = numberOrCurrencyFormatIncludeEntryType(dynObj, key, tmp, userFormat);
						}else if ((tmp instanceof Date)){
							tmp = formatSubDate(tmp);
						}else if ((tmp instanceof ILocaleString)){
							if ("commonlang".equalsIgnoreCase(lang)) {
								tmp = ((ILocaleString) tmp).getDefaultItem();
							}else{
								tmp = ((ILocaleString) tmp).getItem(lang);
							}
						}
						value = String.valueOf(tmp==null?"":tmp);
						
					} else {
						// Non-property keys become "${key}", and parseValue wraps them in a
						// formatting function before evaluation.
						String express = "${" + key.trim() + "}";
						Object val = parseValue(dynObj, scope, express, param, userFormat);
						
						logger.info(String.format("获取[%s]的解析结果为[%s]", new Object[] { express, val }));
	
						// Collections are de-duplicated and stripped of blank entries, and an
						// empty result becomes "". Example: [a, a, ""] becomes [a], which prints
						// as "[a]"; the bracket step below reduces that to "a".
						if ((val instanceof Collection)) {
							Collection<Object> distinctVal = new ArrayList();
	
							for (Object v : (Collection) val) {
								if ((!distinctVal.contains(v)) && (WfUtils.isNotEmpty(v.toString())))
									distinctVal.add(v);
							}
							val = distinctVal;
							if (((Collection) val).isEmpty()) {
								val = "";
							}
						} else if ((val instanceof OrmLocaleValue)) {
							if ("commonlang".equalsIgnoreCase(lang)) {
								val = ((OrmLocaleValue) val).getDefaultItem();
							} else {
								val = ((OrmLocaleValue) val).getItem(lang);
							}
						}
						value = val == null ? "" : val.toString();
						if (value.length() > 1){// 数组方括号处理
							if (value.startsWith("[") && value.endsWith("]")){
								value = value.substring(1, value.length() - 1);
							}
						}
					}
				}
				// Example: value "url", apptype "x", msgId 5 gives "url&msgId=5&apptype=x " with a
				// trailing space; nothing is appended when apptype or value is empty.
				if("model.mc_tlink".equalsIgnoreCase(key) || "model.mc_tCirculationLink".equalsIgnoreCase(key)) {
					// 链接追加apptype及msgId参数
					if(WfUtils.isNotEmpty(apptype) && WfUtils.isNotEmpty(value)) {
						String str = String.format("&apptype=%s",apptype);
						if(WfUtils.isNotEmpty(msgId)) {
							str = String.format("&msgId=%s%s",msgId,str);
						}
						value = String.format("%s%s ", value , str);
					}
				}
				// String.replace substitutes every occurrence of the placeholder, so a key
				// repeated in the template is evaluated once.
				subjectDef = subjectDef.replace("{" + key + "}", value);
			} catch (Exception e) {
				// A failing key only blanks its own placeholder; the remaining keys are still
				// processed.
				subjectDef = subjectDef.replace("{" + key + "}", "");
				logger.info("subjectParser key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
			}
		}

		return subjectDef;
	}

	
	/**
	 * Looks up the key's property on the object's own type. Amount properties get currency
	 * formatting, and other properties get plain number formatting. An unknown key returns the
	 * value unchanged.
	 */
	public static Object numberOrCurrencyFormat(DynamicObject dynObj, String key, Object value) {
		DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
		if ((properties != null) && (!(properties.isEmpty()))) {
			IDataEntityProperty property = properties.get(key);
			if (property != null){
				if ((property instanceof AmountProp)){
					value = currencyFormat(dynObj, key, value, property);
				}else{
					value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Number, null);
				}
			}
		}
		return value;
	}

	/**
	 * The currency is read from the amount property's control property; without a name or a
	 * currency object, currency formatting runs with no currency. On an exception it falls back to
	 * two-decimal String.format.
	 */
	private static Object currencyFormat(DynamicObject dynObj, String key, Object value, IDataEntityProperty property) {
		try {
			String propertyName = ((AmountProp) property).getControlPropName();
			if (!(WfUtils.isEmpty(propertyName))) {
				DynamicObject currency = (DynamicObject) dynObj.get(propertyName);
				if (currency != null) {
					value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, currency);
				} else {
					value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, null);
				}
			} else{
				value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, null);
			}
			return value;
		} catch (Exception e) {
			logger.info("currency format key[" + key + "] error:" + e.getMessage());
		}
		return String.format("%.2f", new Object[] { value });
	}

	/**
	 * Integer and Long values are returned raw unless userFormat is set. Amount properties take
	 * their scale from the currency's "amtprecision", or "priceprecision" for price properties,
	 * and otherwise from the property's own scale. Quantity properties use the measure unit's
	 * "precision". Other properties are treated as DecimalProp. userFormat selects locale
	 * formatting; otherwise the value is formatted by scale with String.format.
	 */
	public static Object numberOrCurrencyFormatIncludeEntryType(DynamicObject dynObj, String key, Object value, boolean userFormat) {
		if ((!(userFormat))
				&& (((value instanceof Integer)) || ((value instanceof Long)))) {
			return value;
		}
		DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
		if ((properties != null) && (!(properties.isEmpty()))) {
			IDataEntityProperty property = properties.get(key);
			if (property != null)
				if ((property instanceof AmountProp)) {
					String proName;
					try {
						proName = ((AmountProp) property).getControlPropName();
						DynamicObject currency = null;
						try {
							currency = (DynamicObject) dynObj.get(proName);
						} catch (Exception e) {
							// On entry rows the "currency" control property may only exist on the
							// bill, so the lookup retries on the owning bill object.
							if (("currency".equals(proName)) && ((dynObj.getDataEntityType() instanceof EntryType))) {
								dynObj = getBillEntityByEntry(dynObj);
								currency = (DynamicObject) dynObj.get(proName);
							}
						}

						// Example: currency amtprecision 2 and value 12.5 with userFormat false
						// gives "12.50".
						if (currency != null) {
							Integer scale = (Integer) currency.get("amtprecision");
							if ((property instanceof PriceProp)) {
								scale = (Integer) currency.get("priceprecision");
							}
							if (userFormat){
								value = numberOrCurrencyFormat(value, FormatTypes.Currency, currency, scale.intValue());
							}else {
								value = formatNumByScale((BigDecimal) value, scale.intValue());
							}
						} else if (userFormat) {
							value = numberOrCurrencyFormat(value, FormatTypes.Currency, null, ((AmountProp) property).getScale());
						} else {
							value = formatNumByScale((BigDecimal) value, ((AmountProp) property).getScale());
						}
					} catch (Exception e) {
						logger.info("currency format key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
						return value;
					}
				} else if ((property instanceof QtyProp)) {
					// The measure unit named by the control property supplies the precision; a
					// missing unit throws here, and that exception is not caught in this method.
					String proName = ((QtyProp) property).getControlPropName();

					DynamicObject measureunit = (DynamicObject) dynObj.get(proName);
					int scale = ((Integer) measureunit.get("precision")).intValue();
					if (userFormat){
						value = numberOrCurrencyFormat(value, FormatTypes.Number, null, scale);
					}else{
						value = formatNumByScale((BigDecimal) value, scale);
					}
				} else {
					// Any remaining property is cast to DecimalProp, so a property of another type
					// throws ClassCastException.
					int scale = ((DecimalProp) property).getScale();
					if (userFormat){
						value = numberOrCurrencyFormat(value, FormatTypes.Number, null, scale);
					}else{
						value = formatNumByScale((BigDecimal) value, scale);
					}
				}
		}
		return value;
	}

	/**
	 * Builds a format for the current user. Number formats get the minimum fraction digits.
	 * Currency formats with a currency object also get its "number" and "sign". Currency formats
	 * without a currency keep the user's defaults. Null input or a missing format gives null.
	 */
	public static Object numberOrCurrencyFormat(Object object, FormatTypes type, DynamicObject currency, int scale) {
		if (object == null)
			return null;
		// A scale of 10 is rendered with two decimals, matching formatNumByScale.
		if (scale == 10){
			scale = 2;
		}
		FormatObject formatObject = FormatFactory.getFormat(WfUtils.getCurrentUser());
		if (FormatTypes.Number == type) {
			formatObject.getNumberFormat().setMinimumFractionDigits(scale);
		} else if ((FormatTypes.Currency == type) && (currency != null)) {
			String currencyNumber = (String) currency.get("number");
			if (WfUtils.isNotEmpty(currencyNumber))
				formatObject.getCurrencyFormat().setCurrencyNumber(currencyNumber);
			String currencySymbols = (String) currency.get("sign");
			if (WfUtils.isNotEmpty(currencySymbols))
				formatObject.getCurrencyFormat().setCurrencySymbols(currencySymbols);
			formatObject.getCurrencyFormat().setMinimumFractionDigits(scale);
		}

		Format format = FormatFactory.get(type).getFormat(formatObject);
		return format == null ? null : format.format(object);
	}

	/**
	 * Climbs parent links through entry rows until it reaches a bill-typed object; it returns the
	 * first object that is neither type.
	 */
	private static DynamicObject getBillEntityByEntry(DynamicObject obj) {
		if ((obj.getDataEntityType() instanceof BillEntityType))
			return obj;
		if ((obj.getDataEntityType() instanceof EntryType)) {
			return getBillEntityByEntry((DynamicObject) obj.getParent());
		}
		return obj;
	}

	/**
	 * Expands each @...@ block once per entry row. Example: "@{model.entry.qty} of
	 * {model.entry.material.name}@" finds the common path "model.entry" and evaluates it to the
	 * entry collection. For each row it evaluates "model.qty" and "model.material.name" with that
	 * row as model, then joins the row texts with "，". An empty or non-collection value leaves the
	 * block's inner text with its braces.
	 */
	private static String parserEntryExpression(String subjectDef,
			DynamicObject dynObj, VariableScope scope,
			Map<String, Object> param, boolean userFormat) {
		Pattern pattern = Pattern.compile("@(.+?)@");
		Matcher matcher = pattern.matcher(subjectDef);
		Pattern pattern1 = Pattern.compile("\\{(.+?)\\}");
		while (matcher.find()) {
			String entrySubject = matcher.group(1);
			try {
				// 解析@@内的表达式
				List<String> entryExpressions = new ArrayList<String>();
				Matcher matcher1 = pattern1.matcher(entrySubject);
				while (matcher1.find()) {
					entryExpressions.add(matcher1.group(1));
				}
				// 根据表达式获取分录路径
				String[] paths = entryExpressions.get(0).split("\\.");
				// The path grows from the first expression's segments for as long as every other
				// expression contains the next "path." prefix; the comparison loop starts at the
				// second expression.
				boolean findNotPath = true;
				int i = 1;
				String entryPath = "model";
				while (i < paths.length && findNotPath) {
					String path = entryPath + "." + paths[i] + ".";
					for (int j = 1; j < entryExpressions.size(); j++) {
						if (!entryExpressions.get(j).contains(path)) {
							findNotPath = false;
							break;
						}
					}
					if (findNotPath) {
						entryPath = path.substring(0, path.length() - 1);
						i++;
					}
				}
				// This uses the four-argument parseValue, so no formatting function wraps it and
				// the raw entry collection comes back.
				String entryExpression = "${" + entryPath + "}";
				Object entryVal = parseValue(dynObj, scope, entryExpression,
						param);
				String entrySubjectVal = entrySubject;
				// 分录最初定义的内容，也作为模板
				if (entryVal instanceof DynamicObjectCollection
						&& !((DynamicObjectCollection) entryVal).isEmpty()) {
					// 若用户未设置分录值，则不进行处理
					DynamicObjectCollection entryObjs = (DynamicObjectCollection) entryVal;
					StringBuilder entrySubjectValSB = new StringBuilder();
					// 按照分录处理分录内表达式
					for (int k = 0; k < entryObjs.size(); k++) {
						// Each row starts again from the original block text, and each
						// expression's entry path is rewritten to "model", which is bound to that
						// row.
						String template = entrySubject;
						for (String expression : entryExpressions) {
							String newExpression = "${"
									+ expression.replace(entryPath, "model")
									+ "}";
							Object val = parseValue(
									entryObjs.get(k), scope,
									newExpression, param, userFormat);
							if (val instanceof BigDecimal) {
								val = String.format("%.2f",
										new Object[] { (BigDecimal) val });
							}
							template = template.replace(
									"{" + expression + "}", val == null ? ""
											: val.toString());
						}
						// Row texts are separated by a full-width comma, with none after the last
						// row.
						if (k == entryObjs.size() - 1) {
							entrySubjectValSB.append(template);
						} else {
							entrySubjectValSB.append(template).append("，");
						}
					}
					entrySubjectVal = entrySubjectValSB.toString();
				}
				// Only the block just matched is replaced; the matcher keeps scanning the original
				// text, so later blocks are still found.
				subjectDef = subjectDef.replace("@" + entrySubject + "@", entrySubjectVal);
			} catch (Exception e) {
				subjectDef = subjectDef.replace("@" + entrySubject + "@", "");
				logger.info("parserEntryExpression:" + WfUtils.getExceptionStacktrace(e));
			}
		}
		return subjectDef;
	}

	/**
	 * Expressions starting with "${event." are evaluated as written. Other "${x}" expressions
	 * become "${amountdateformat(x)}" when userFormat is set, else "${standardformat(x)}". For
	 * example, "${model.amount}" becomes "${standardformat(model.amount)}". Text without ${ } is
	 * passed through unchanged.
	 */
	public static Object parseValue(DynamicObject dynObj,
			VariableScope scope, String express, Map<String, Object> param,
			boolean userFormat) {
		if (express.startsWith("${event.")) {
			return parseValue(dynObj, scope, express, param);
		}
		if (express.startsWith("${") && express.endsWith("}")) {
			express = express.substring(2, express.length() - 1);
			// Expressions that call the collection count function keep their own wrapper and are
			// not passed through a formatter.
			if (isNotContainCountFunction(express)) {
				if (userFormat) {
					express = "${amountdateformat(" + express + ")}";
				} else {
					express = "${standardformat(" + express + ")}";
				}
			} else {
				express = "${" + express + "}";
			}
		}
		return parseValue(dynObj, scope, express, param);
	}

	/**
	 * Binds "model" and every param entry as transient variables, evaluates the expression, then
	 * removes "model" and those keys in finally. Any same-named transient variable set earlier by
	 * the caller is therefore cleared as well.
	 */
	public static Object parseValue(DynamicObject dynObj,
			VariableScope scope, String express, Map<String, Object> param) {
		Expression expression = Context.getProcessEngineConfiguration()
				.getExpressionManager().createExpression(express);
		try {
			if (dynObj != null) {
				scope.setTransientVariable("model", dynObj);
			}
			if (param != null) {
				scope.setTransientVariables(param);
			}

			return expression.getValue(scope);
		} finally {
			// "model" is removed even when no model was bound here.
			scope.removeTransientVariable("model");
			if (param != null) {
				Iterator<String> iter = param.keySet().iterator();
				while (iter.hasNext()) {
					scope.removeTransientVariable(iter.next());
				}
			}
		}
	}

	/**
	 * Evaluates against a bill identified only by key and entity, using a business-model scope
	 * with no model object and the non-user (standardformat) wrapper.
	 */
	public static Object parseValue(String businessKey, String entityNumber,
			String express) {
		BusinessModelVariableScope scop = new BusinessModelVariableScope(
				businessKey, entityNumber);
		return parseValue((DynamicObject) null, scop, express, (Map) null,
				false);
	}

	/**
	 * Non-text values are formatted as yyyy-MM-dd; SimpleDateFormat accepts Date or Number and
	 * throws IllegalArgumentException for other objects.
	 */
	public static Object formatSubDate(Object tmp) {
		if (!(tmp instanceof CharSequence)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			tmp = sdf.format(tmp);
		}
		return tmp;
	}

	/**
	 * Builds a pattern from the scale; for example, value 3.14159 with scale 3 gives "%.3f" and
	 * "3.142".
	 */
	private static Object formatNumByScale(BigDecimal value, int scale) {
		// scale为10时按2位小数格式化
		if (scale == 10)
			scale = 2;

		StringBuilder sb = new StringBuilder();
		sb.append("%.").append(scale).append("f");
		return String.format(sb.toString(), new Object[] { value });
	}

	/**
	 * True when the command context's parsed object has the entity's name, ignoring case, and its
	 * primary key matches pk. An empty Long key, or an empty or "0" String key, also counts as a
	 * match, as does a key of any other type. Example: key 1001L with pk "1001" gives true, and
	 * with pk "1002" gives false.
	 */
	public static boolean fromContext(String entityNumber, String pk,
			CommandContext commandContext) {
		if ((commandContext != null)
				&& (commandContext.getParsedBusinessObject() != null)
				&& (commandContext.getParsedBusinessObject()
						.getDataEntityType() != null)) {
			if (!(commandContext.getParsedBusinessObject().getDataEntityType()
					.getName().equalsIgnoreCase(entityNumber))) {
				return false;
			}
			Object tPk = commandContext.getParsedBusinessObject()
					.getPkValue();
			// A Long key is compared by its decimal text against pk.
			if ((tPk instanceof Long)) {
				return ((WfUtils.isEmpty((Long) tPk)))
						|| (tPk.toString().equals(pk));
			} else {
				if ((tPk instanceof String)) {
					if ( ((WfUtils.isEmpty((String) tPk)))
							|| ("0".equals(tPk)) || (tPk.toString().equals(pk))){
						return true;
					}else{
						return false;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Template precedence: the explicit displayInfo, then the configured display info when the
	 * display setting is on, otherwise the default with isHandle set so the result gets trimmed.
	 */
	public static Object getParticipantDisplayValue(DynamicObject user, VariableScope execution, String lang,String displayInfo,
			String entityNumber, String businessKey) {
		String express = null;
		Boolean isHandle = Boolean.valueOf(false);
		if (WfUtils.isNotEmpty(displayInfo)) {
			express = displayInfo;
		} else {
			if (WfConfigurationUtil.isDisplaySetting() && WfUtils.isNotEmpty(WfConfigurationUtil.getDisplayInfo())) {
				express = WfConfigurationUtil.getDisplayInfo();
			} else {
				express = DEFULTFORMAT;
				isHandle = Boolean.valueOf(true);
			}
		}
		return parseParticipantDisplayValue(user, express, execution, lang, isHandle, entityNumber, businessKey);
	}

	/**
	 * Same precedence, but the caller decides whether the configured display info may be used.
	 */
	public static Object getParticipantDisplayValue(DynamicObject user, VariableScope execution, String lang,String displayInfo,
			String entityNumber, String businessKey,boolean isDisplaySetting) {
		String express = null;
		Boolean isHandle = Boolean.valueOf(false);
		if (WfUtils.isNotEmpty(displayInfo)) {
			express = displayInfo;
		} else {
			if (isDisplaySetting && WfUtils.isNotEmpty(WfConfigurationUtil.getDisplayInfo())) {
				express = WfConfigurationUtil.getDisplayInfo();
			} else {
				express = DEFULTFORMAT;
				isHandle = Boolean.valueOf(true);
			}
		}
		return parseParticipantDisplayValue(user, express, execution, lang, isHandle, entityNumber, businessKey);
	}

	/**
	 * Renders the participant template. A null user gives "", and an empty lang falls back to the
	 * request language. Keys containing "mc" are evaluated as model expressions on the user.
	 * "name" uses the localized user name, "position" and "dpt" use the resolved job, and any
	 * other key reads the user field. A failing key is blanked.
	 */
	public static Object parseParticipantDisplayValue(DynamicObject user, String express, VariableScope execution, String lang,Boolean isHandle,  String entityNumber, String businessKey) {
		if(user == null ) {
			logger.info("参与人显示设置解析有问题，DynamicObject类型的user计算出来为空,请检查配置");
			return "";
		}
		express = WfUtils.isEmpty(express) ? DEFULTFORMAT : express;
		lang = WfUtils.isEmpty(lang) ? RequestContext.get().getLang().toString() : lang;
		List<String> keys = getKeywords(express);
		Long userId = (Long) user.getLong("id");
		Map<String, String> positionAndDptMap = new HashMap();
		// Position resolution can query several services, so it runs once, and only when the
		// template asks for position or dpt.
		if ((keys.contains(POSITION)) || (keys.contains("dpt"))) {// 表达式包含职位
			logger.info("表达式中包括职位，keys为" + keys.toString());
			positionAndDptMap = getPostion(userId, lang ,entityNumber, businessKey);
		}
		for (String key : keys) {
			if (key == null){
				continue;
			}
			try {
				String value = "";
				// The "mc" check matches anywhere in the key, so any key containing those letters
				// is evaluated as "${model.<key>}" against the user.
				boolean isModelProp = key.contains("mc");
				if (isModelProp) {
					String expressKey = "${model." + key.trim() + "}";
					Object val = parseValue(user, execution, expressKey, null,false);
					value = (val == null ? "" : val.toString());
				} else {
					String expressOfBill = null;
					switch(key) {
					case "name":
						ILocaleString userNameIloc = WfUtils.findUserName(userId);
						String userName = userNameIloc.get(lang);
						if (WfUtils.isEmpty(userName)) {
							userName = userNameIloc.getLocaleValue();
						}
						expressOfBill = userName;
						break;
					case "nameWithoutNumber":
						if(user!=null&&user.getString("name")!=null) {
							expressOfBill = user.getString("name");
						}
						break;
					case "position":
						expressOfBill = positionAndDptMap.get("position");
						break;
					case "dpt":
						expressOfBill = positionAndDptMap.get("dpt");
						// When job resolution left no department, the user's main org name is
						// used.
						expressOfBill = (expressOfBill == null) ? getMainDpt(lang, userId) : expressOfBill;
						break;
					default:
						expressOfBill = user.getString(key);
						break;
					}
					value = String.valueOf(expressOfBill == null ? "" : expressOfBill);
				}
				express = express.replace("{" + key + "}", value);
			} catch (Exception e) {
				express = express.replace("{" + key + "}", "");
				logger.error("subjectParser key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
			}
		}
		// Only the default template is trimmed; custom templates are returned exactly as rendered.
		express = removeUselessLine(express, isHandle);
		return express;
	}

	/**
	 * Loads the name of the user's main org from "bos_org" and reads it in lang, falling back to
	 * the default item. A missing org or an empty name gives "".
	 */
	protected static String getMainDpt(String lang, Long userId) {
		String expressOfBill = "";
		long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
		QFilter qFilter = new QFilter("id", "=", mainOrgId);
		QFilter[] filters = new QFilter[] { qFilter };
		DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
		if (mainOrg != null && WfUtils.isNotEmpty(mainOrg.getLocaleString("name"))) {
			String langName = mainOrg.getLocaleString("name").getItem(lang);
			expressOfBill = WfUtils.isEmpty(langName) ? (String) mainOrg.getLocaleString("name").getDefaultItem() : langName;
		}
		return expressOfBill;
	}

	/**
	 * With isHandle set, the text is split on "|" and at most two parts are kept. "A|B|C" gives
	 * "A|B", and "|Manager" gives "Manager". "Alice|" gives "Alice", because split drops trailing
	 * empties. Text made only of pipes splits into nothing and gives null.
	 */
	protected static String removeUselessLine(String express, Boolean isHandle) {
		if ((isHandle) && (WfUtils.isNotEmpty(express))) {
			String[] expressArray = express.split("\\|");
			if ((expressArray != null) && (expressArray.length < 1)) {
				express = null;
			} else if ((expressArray != null) && (expressArray.length == 1)) {
				express = expressArray[0];
			} else if ((expressArray != null) && (expressArray.length > 1)) {
				express = WfUtils.isEmpty(expressArray[0]) ? expressArray[1] : expressArray[0] + "|" + expressArray[1];
			}
		}
		return express;
	}

	/**
	 * 获取单据字段对应用户的职位和部门
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	private static Map<String, String> getPostion(Long userId, String lang,String entityNumber, String businessKey) {
		// Delegates to getUserPresentJob with the current command context; the returned map
		// carries "position" and "dpt".
		Map<String, String> positionAndDptMap = new HashMap();
		CommandContext commandContext = Context.getCommandContext();

		if (positionAndDptMap.isEmpty()) {
			logger.info("positionAndDptMap为空，走职位解析,positionAndDptMap:"+positionAndDptMap.toString());
			positionAndDptMap = getUserPresentJob(userId, entityNumber, commandContext, businessKey, lang);
		}
		return positionAndDptMap;
	}

	/**
	 * 获取用户任职信息
	 * @param userId
	 * @param commandContext
	 * @return
	 */
	protected static Map<String, String> getUserPresentJob(Long userId,String entityNumber, CommandContext commandContext, String businessKey, String lang) {
		// Tries the command context's cached position entity first. Next it tries
		// reference-organization resolution through getPositionByBillSubject. When position is
		// still empty, it falls back to the user's main job and main department.
		Map<String, String> userPresentJobMap = new HashMap(2);
		String position = null;
		String dpt = null;
		if (commandContext != null) {
			// A cached entry is used only when its position is non-empty; a cached department
			// alone is not enough.
			ParticipantPositionEntity positionEntity = commandContext.getUserPosoitionCache(userId);
			if (positionEntity != null) {
				position = WfUtils.isEmpty(positionEntity.getUserPosition())?null:positionEntity.getUserPosition().getLocaleValue();
				dpt = WfUtils.isEmpty(positionEntity.getDpt())?null:positionEntity.getDpt().getLocaleValue(); 
				logger.info(String.format("positionEntity不为空，从commandContext中取算好的职位,positionEntity:%s;职位position：%s;部门dpt:%s。",positionEntity,position,dpt));
			}
		}
		if (WfUtils.isNotEmpty(position)) {
			userPresentJobMap.put("position", position);
			userPresentJobMap.put("dpt", dpt);
			logger.info(String.format("从commandContext中取到值职位position：%s;部门dpt:%s。",position,dpt));
			return userPresentJobMap;
		}
		logger.info("这从commandContext中取不到了，要根据单据流程属性解析");
		userPresentJobMap = getPositionByBillSubject(entityNumber, businessKey, userId, lang);
		logger.info("解析出来的职位和部门分别为：" + userPresentJobMap);
		// A null map here means no reference orgs were found, so the main-job fallback creates a
		// fresh map.
		if (userPresentJobMap == null || userPresentJobMap.isEmpty() || WfUtils.isEmpty(userPresentJobMap.get("position"))) {// 默认取主职
			logger.info(String.format("语种为%s的情况下，职位为空，请检查该语种下得职位是否存在对应的职位值",lang));
		
			userPresentJobMap =userPresentJobMap==null ?(new HashMap<>() ):userPresentJobMap;
			position =WfUtils.getUserMainJob(userId, lang);
			dpt =getMainDpt( lang, userId);
			userPresentJobMap.put("position", position);
			userPresentJobMap.put("dpt", dpt);
			logger.info(String.format("算出来的职位为空，取主职职位：%s；和主职部门：%s",position,dpt));
		}
		return userPresentJobMap;
	}

	/**
	 * 根据流程建模中的单据建模获取职位信息
	 * @param userId
	 * @param lang
	 * @return
	 */
	protected static Map<String, String> getPositionByBillSubject(String entityNumber,
			String businessKey, Long userId, String lang) {
		// Gathers the user's jobs. A single job is returned directly. With several jobs, it keeps
		// only departments under the bill's reference orgs and their subordinates. If one remains,
		// or if exactly one sits at the top level of the org structure, its position and
		// department are used; otherwise an empty map is returned. Null means no reference orgs,
		// which makes the caller use the main job.
		List<Long> userDptIds = new ArrayList<Long>();
		// key存放任职组织的id;value存放任职组织对应的任职行
		Map<Long /* userDptId */,
		Map<String, Object> /* entryentityRow */> dptIdAndValueMap = new HashMap<Long, Map<String, Object>>();
		// 获取用户的职位和部门的id
		Map<String, String> userPositionAndDptMap = getUserPositionInfo(userId, userDptIds, dptIdAndValueMap, lang);
		if (userPositionAndDptMap == null) {
			userPositionAndDptMap = new HashMap<String, String>();
		}
		// 如果任职组织为空或者只有一个，则直接返回
		if (userDptIds.isEmpty()) {
			// userDptIds stays empty both when the user has no jobs and when the single job was
			// already returned in the map.
			logger.info("收集user的职位信息，职位信息为空或者只有一个，返回空计算主职，或者就是这个唯一的值");
			return userPositionAndDptMap;
		}
		// Example: jobs in departments 11 and 12, with reference subordinates [10, 11]: department
		// 12 is removed and department 11's position is used.
		List<Long> referOrgAllSubordinateOrgs = getReferOrgAllSubordinateOrgs(entityNumber,
				businessKey);
		if (referOrgAllSubordinateOrgs != null && !referOrgAllSubordinateOrgs.isEmpty()) {// 参照组织及子组织不为空，进行逻辑处理
			// 任职组织不为空，剔除和参照组织及子组织无关的人员任职部门
			Iterator<Long> userDptIdIter = userDptIds.iterator();
			StringBuilder userDptIdSB = new StringBuilder(
					"Eliminate the personnel who are not related to the reference organization:");
			while (userDptIdIter.hasNext()) {
				Long userDptId = userDptIdIter.next();
				if (!referOrgAllSubordinateOrgs.contains(userDptId)) {
					userDptIdSB.append(userDptId).append(',');
					userDptIdIter.remove();
				}
			}
			logger.info(userDptIdSB.toString());
			logger.info("剩余的人员任职组织为：" + userDptIds);
			// 剔除之后，只剩一个部门时，直接获取该部门的任职值
			if (userDptIds.size() == 1) {
				// The position is read in lang from the stored job row, and the department name
				// comes from its "dpt" object.
				String position = ((ILocaleString) dptIdAndValueMap.get(userDptIds.get(0)).get("position")).getItem(lang);
				DynamicObject dptDynamicObject = (DynamicObject) dptIdAndValueMap.get(userDptIds.get(0)).get("dpt");
				String dptName = dptDynamicObject.getLocaleString("name").getItem(lang);
				logger.info(String.format("剔除掉和参照组织无关的人员任职部门后只剩下一个，这个职位为：%s;部门为：%s", position, dptName));
				userPositionAndDptMap.put("position", position);
				userPositionAndDptMap.put("dpt", dptName);
			} else if (userDptIds.size() > 1) {// 收集了任职组织后，还剩下多个部门
				// 需要计算部门: 根据层级关系计算
				List<Long> orgIdList = getOrgIdList(userDptIds);
				// 只剩一个组织时取其任职值
				if (orgIdList.size() == 1) {
					// Only a single top-level org is resolved; ties at the same top level leave
					// the map empty.
					String position = ((ILocaleString) dptIdAndValueMap.get(orgIdList.get(0)).get("position")).getItem(lang);
					DynamicObject dptDynamicObject = (DynamicObject) dptIdAndValueMap.get(orgIdList.get(0)).get("dpt");
					String dptName = dptDynamicObject.getLocaleString("name").getItem(lang);

					logger.info(String.format("排查后发现只有一个，返回这个结果职位为：%s,部门为：%s", position, dptName));
					userPositionAndDptMap.put("position", position);
					userPositionAndDptMap.put("dpt", dptName);
				}
			}
		} else {
			logger.info("参照组织及子组织为空，直接返回，按照主职计算,参照组织计算出来的值为："+referOrgAllSubordinateOrgs);
			// Returning null, rather than an empty map, tells the caller to fall back to the main
			// job.
			return null;
		}
		logger.info("最终找到的职位和部门的值（userPositionAndDptMap）为："+userPositionAndDptMap.toString());
		return userPositionAndDptMap;
	}

	/**
	 * Loads the admin org structure rows for the ids with view = 1, sorted by level ascending, and
	 * keeps every org that shares the first row's level. Example: levels 3, 3, 4 give the two
	 * level-3 org ids. No rows gives an empty list.
	 */
	public static List<Long> getOrgIdList(List<Long> userDptIds) {
		List<Long> orgIdList = new ArrayList<Long>();
		logger.info("剔除掉和参照组织无关的人员任职部门后剩下多个，需要计算，部门值为：" + userDptIds);

		QFilter filter1 = new QFilter("org", "in", userDptIds);
		QFilter filter2 = new QFilter("view", "=", 1L);
		QFilter[] filters = new QFilter[] { filter1, filter2 };
		DynamicObject[] structureArray = BusinessDataServiceHelper.load("bos_adminorg_structure","org,level,longnumber", filters, "level ASC");
		if (structureArray == null || structureArray.length < 1) {
			logger.info("根据剔除后的多个部门iD，按照level倒叙查，查出来为空,返回position值为：空");
			return orgIdList;
		}
		// 按level升序取最上层的组织，level可能相同
		int level = 0;
		// The loop stops at the first deeper level, so only the shallowest tier is returned.
		for (DynamicObject structureDynamicObject : structureArray) {
			int tmp = structureDynamicObject.getInt("level");
			Long orgId = structureDynamicObject.getLong("org.id");
			if (level == 0) {
				logger.info("第一次进入查找，组织id为"+orgId);
				level = tmp;
				orgIdList.add(orgId);
			} else if (level == tmp) {
				logger.info("有相等的情况");
				orgIdList.add(orgId);
			} else if (level < tmp) {
				logger.info("找到下一级了，可以跳出了");
				break;
			}
		}
		return orgIdList;
	}

	/**
	 * 获取参照组织及其所管辖的下级; 组织的集合
	 * @param entityNumber
	 * @param businessKey
	 * @return
	 */
	public static List<Long> getReferOrgAllSubordinateOrgs(String entityNumber, String businessKey) {
		// 从流程建模-业务数据中获取参照组织，此处为引用对象
		CommandContext commandContext = Context.getCommandContext();
		// 获取单据流程属性中的参照组织
		BillSubjectModelEntity billSubjectByEntity = new FindBillSubjectByEntityNumberCmd(entityNumber)
				.execute(commandContext);

		// Reads the reference-organization field name from the bill's subject model and resolves
		// it on the bill through getFieldValue, which yields a Long or a List of Longs. It then
		// asks the org unit service for all subordinate orgs of those ids. Without a subject model
		// or a value, an empty id list is passed.
		Object referOrganizationValue = null;
		if (billSubjectByEntity != null) {
			// 获取到单据上的字段值
			String referOrganization = billSubjectByEntity.getReferOrganization();
			// 根据字段值，获取到具体的值
			referOrganizationValue = getFieldValue(entityNumber, businessKey, referOrganization);
			logger.info(String.format("单据流程属性中的参照组织不是空，拿到那个值,参照组织字段值为：%s；真实值为:%s",billSubjectByEntity,referOrganizationValue));
		}
		List<Long> orgIds = new ArrayList<Long>();
		if ( null != referOrganizationValue ) {
			logger.info("计算出来的单据流程属性中的参照组织不是空,参照组织值为：" + referOrganizationValue);
			if (referOrganizationValue instanceof Long) {
				Long person = (Long) referOrganizationValue;
				if (WfUtils.isNotEmpty(person))
					orgIds.add(person);
				logger.info(String.format("组织属于long,计算出来的参照组织为%s",orgIds));
			}else if(referOrganizationValue instanceof List){
				orgIds.addAll( (List<Long>) referOrganizationValue);
				logger.info(String.format("组织属于list,计算出来的参照组织为%s",orgIds));
			}
		}
		// The result includes subordinates of every collected org id, so several reference orgs
		// widen the allowed set.
		return OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
	}

	/**
	 * 收集user的职位信息；多个算出来部门，一个算出来主职，和计算出来的部门；
	 * @param userId
	 * @param userDptIds
	 * @param dptIdAndValueMap
	 * @return 只有一个任职时返回该值，userDptIds长度为0；多个时返回空map并填充userDptIds；没有任职时返回null
	 */
	public static Map<String, String> getUserPositionInfo(Long userId, List<Long> userDptIds,Map<Long, Map<String, Object>> dptIdAndValueMap, String lang) {
		// The Javadoc states the three outcomes. With several jobs, each row's department id is
		// appended to userDptIds and maps to its row in dptIdAndValueMap. Rows without a
		// department are skipped. A repeated department id appears twice in the list but keeps
		// only the last row in the map.
		String position = null;
		Map<String, String> userPositionAndDptMap = new HashMap<String, String>(2);
		List<Long> userIds = new ArrayList<Long>();
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds, null,
				new String[] { "position", "dpt" });
		List<Object> entryentity = userInfoList != null && !userInfoList.isEmpty()
				? (List<Object>) userInfoList.get(0).get("entryentity")
				: null;
		if (entryentity == null || entryentity.isEmpty()) {
			logger.info("收集user职位信息时，发现职位和部门没有，返回个null");
			return null;
		}
		// A single job's position is read in lang, and its department name is read with get(lang).
		if ((entryentity.size()) == 1) {
			Map<String, ILocaleString> entryentityMap = (Map<String, ILocaleString>) entryentity.get(0);
			ILocaleString positionILocaleString = entryentityMap.get("position");
			// 获取用户对应语种的任职-多语字段
			position = positionILocaleString.getItem(lang);
			DynamicObject  orgDynamicObject  = (DynamicObject)entryentityMap.get("dpt");
			ILocaleString dptNameIlocaleString= orgDynamicObject.getLocaleString("name");
			String dpt = dptNameIlocaleString.get(lang);		
			logger.info(String.format("收集user职位信息时，发现职位只有一个，返回这一个值,position值为：%s;部门为%s。",position,dpt));
			userPositionAndDptMap.put("dpt", dpt);
			userPositionAndDptMap.put("position", position);
			return userPositionAndDptMap;
		} else {
			List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>) userInfoList.get(0).get("entryentity");
			StringBuilder positionSB = new StringBuilder();
			// 可能会多行，那么有多个任职，看任职的部门
			for (Map<String, Object> entryentityRow : entryentityRows) {
				DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get("dpt");
				if (dptDynamicObject != null) {
					Long userDptId = dptDynamicObject.getLong("id");
					userDptIds.add(userDptId);
					positionSB.append(userDptId).append('-')
							.append(dptDynamicObject.getString("name")).append('-')
							.append(entryentityRow.get("position")).append(',');
					dptIdAndValueMap.put(userDptId, entryentityRow);
				}
			}
			logger.info(String.format("userDptIds is：%s; Position is: %s。 Return userPositionAndDptMap is null", userDptIds.toString(),positionSB.toString()));
			return userPositionAndDptMap;
		}
	}

	/**
	 * Returns false only when the expression ends with ")" and some whole segment before a "("
	 * equals the count function's number. For example, in "sum(count(a))" the segments "sum" and
	 * "count" are checked. Blank expressions and expressions without a call return true.
	 */
	private static boolean isNotContainCountFunction(String express) {
		if (StringUtils.isNotBlank(express) && express.contains("(") && express.endsWith(")")) {
			String[] functions = express.split("\\(");
			for (int i = 0; i < functions.length - 1; i++) {
				if (CollectionFunctionType.count.getNumber().equals(functions[i])) {
					return false;
				}
			}
		}
		return true;
	}
}
