/*
 * Resolves workflow EL expressions against business documents: a bare "model" identifier yields
 * the current bill, and each later step reads a field from a DynamicObject, a
 * DynamicObjectCollection, a List, or a key string registered as an ext-prop macro base. For
 * "model", getValue tries four sources in turn: the transient variable, the
 * BusinessModelVariableScope model, the bill parsed into the CommandContext during
 * pre-computation, and finally a load through getCacheDynamicObject. Field reads pass through
 * getFullDynamicObj, which may swap in a fully loaded bill, and through buildFuctionArgs, which
 * records the object and property on the ArgsDescription at the top of the WFElContext stack. The
 * formatValue field is shared by one read and the helpers it calls: getValue resets it, and the
 * amount-date formatters clear it so that formatReturnValue passes raw values through.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.function.ArgsDescription;

import java.beans.FeatureDescriptor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * Read-only ELResolver bound to one VariableScope, holding mutable formatValue state for the
 * duration of each getValue call.
 */
public class BusinessModelElResolver extends ELResolver {

	protected static Log logger = LogFactory.getLog(BusinessModelElResolver.class);

	public static final String MODEL_KEY = "model";

	/**
	 * Supplies the "lang" and "model" transient variables and, when it implements IBusinessModel,
	 * the business key and entity number.
	 */
	protected VariableScope variableScope;

	/**
	 * When true, formatReturnValue turns empty strings into null, dates into yyyy-MM-dd text and
	 * locale strings into the text for the current language.
	 */
	private boolean formatValue = true;

	public BusinessModelElResolver(VariableScope variableScope) {
		this.variableScope = variableScope;
	}

	public Object getValue(ELContext context, Object base, Object property) {
		// Properties prefixed mc_ return null before any state changes and without marking the
		// property resolved, so later resolvers in the chain can handle them. A null property
		// would throw here.
		if (property.toString().startsWith("mc_")) {
			return null;
		}
		// Reset on every read, because an earlier read under an amount-date formatter may have
		// cleared it.
		formatValue = true;

		String lang = (String) variableScope.getTransientVariable("lang");
		// When the scope gives no "lang" transient variable, the language of the current request
		// is used.
		lang = WfUtils.isEmpty(lang) ? RequestContext.get().getLang().toString() : lang;

		// the first time,so it is the first accessing.
		if (base == null && MODEL_KEY.equals(property)) {
			context.setPropertyResolved(true);
			// First source: the bill placed directly in the scope's transient variables.
			DynamicObject dynObj = (DynamicObject) variableScope.getTransientVariable(MODEL_KEY);
			if (dynObj != null) {
				logger.info(String.format("记录位置【%s】- 记录变量【%s】的值为【%s】",
						"BusinessModelElResolver-getModelFromTransientVariable",
						ResManager.loadKDString("单据 ", "BusinessModelElResolver_0", "bos-wf-engine", new Object[0]), dynObj.getPkValue()));
				return dynObj;
			}
			if (variableScope instanceof BusinessModelVariableScope) {
				DynamicObject model = ((BusinessModelVariableScope) variableScope).getModel();
				if (model != null) {
					logger.info(String.format("记录位置【%s】- 记录变量【%s】的值为：【%s】",
							"BusinessModelElResolver-getModelFromBusinessModel",
							ResManager.loadKDString("单据 ", "BusinessModelElResolver_0", "bos-wf-engine", new Object[0]), model.getPkValue()));
					return model;
				}
			}

			// Third source: during pre-validation, where the scope is a pre-computation execution
			// or a task of one, the bill already parsed into the current CommandContext is
			// returned if present.
			if ((variableScope instanceof PreComputatorExecutionEntityImpl) || ((variableScope instanceof TaskEntity)
					&& ((TaskEntity) variableScope).getExecution() instanceof PreComputatorExecutionEntityImpl)) {
				// 前验证过程中获取解析后的单据
				CommandContext commandContext = Context.getCommandContext();
				if(commandContext != null && commandContext.getParsedBusinessObject() != null) {
					return commandContext.getParsedBusinessObject();
				}
			}

			// Last source: a load by the business key and entity number the scope exposes as an
			// IBusinessModel. Both stay null for other scopes and are passed on as null.
			String businesskey = null;
			String entitynumber = null;
			if (variableScope instanceof IBusinessModel) {
				businesskey = ((IBusinessModel) variableScope).getBusinessKey();
				entitynumber = ((IBusinessModel) variableScope).getEntityNumber();
			}
			try {
				dynObj = getCacheDynamicObject(entitynumber, businesskey, null);

				if (dynObj == null) {
					logger.info(String.format("记录变量【%s】的值为",
							"BusinessModelElResolver-getModelFromDBBy【businesskey=" + businesskey + ",entitynumber="
									+ entitynumber + "】,dynObj is not exist."));
				} else {
					logger.info(String.format("记录变量【%s】的值为",
							"BusinessModelElResolver-getModelFromDBBy【businesskey=" + businesskey + ",entitynumber="
									+ entitynumber + "】,dynObj is exist"));
				}

				if (dynObj == null) {
					String expression = "";
					// The message carries the expression text only for a WFElContext; otherwise it
					// is empty.
					if (context instanceof WFElContext) {
						expression = ((WFElContext) context).getCurrentExpression();
					}
					throw new WFObjectNotFoundException(String.format(
							"it cannot find model object[%s] when evaluate [%s],maybe it is not exist.[%s][%s]",
							property, expression, entitynumber, businesskey));
				}
				return dynObj;
			}catch (Exception e) {
				// The exception is logged with its stack trace and rethrown unchanged, so callers
				// still see the original type.
				logger.info(WfUtils.getExceptionStacktrace(e), e);
				throw e;
			}
		}

		// property
		if (base instanceof DynamicObject) {
			context.setPropertyResolved(true);
			Object value = null;
			DynamicObject tmp = (DynamicObject) base;
			String prop = property.toString();

			// May replace the object with a fully loaded copy when the property is missing or is a
			// non-sub entry collection; also records function arguments.
			tmp = getFullDynamicObj(prop, tmp, context);
			if (tmp == null) {
				return null;
			}
			Object id = tmp.getPkValue();
			String entitynumber = "";
			if (tmp.getDataEntityType() != null) {
				entitynumber = tmp.getDataEntityType().getName();
			}
			value = tmp.get(prop);
			value = formatReturnValue(lang, value);
			//记录最后一步property的ValueType、DynamicObjectType
			try {
				// When the result is itself a DynamicObject, the metadata of this last property
				// step is stored in the WFElContext. A failure here is only logged, so the read
				// still returns its value.
				if(context instanceof WFElContext && (value instanceof DynamicObject)){
					IDataEntityProperty propertyType = tmp.getDataEntityType().getProperties().get(prop);
					((WFElContext) context).setExpLeftLastDynObjPropType(propertyType);
				}
			} catch (Exception e) {
				logger.info(String.format("the property[%s] cannot be fetched,error msg is[%s]", property,
						WfUtils.getExceptionStacktrace(e)));
			}
			if (value instanceof DynamicObjectCollection) {
				logger.info(String.format("the property【%s】 size is [%s] is DynamicObjectCollection,src is [%s][%s]",
						property, ((DynamicObjectCollection) value).size(), id, entitynumber));
			} else if (value instanceof DynamicObject) {
				logger.info(String.format("the property【%s】 value is [%s] a DaynamicObject,src is [%s][%s]", property,
						((DynamicObject) value).getPkValue(), id, entitynumber));
			}
			return value;
		}

		// DynamicObjectCollection
		if (base instanceof DynamicObjectCollection) {
			context.setPropertyResolved(true);
			DynamicObjectCollection coll = (DynamicObjectCollection) base;
			// An empty collection yields null here, while getDynCollectVal would return an empty
			// list.
			if (coll.isEmpty()) {
				return null;
			}
			return getDynCollectVal((DynamicObjectCollection) base, property, lang, context);
		}

		// base is List
		if (base instanceof List) {
			context.setPropertyResolved(true);

			List tmp = (List) base;
			boolean isResolved = false;
			// An empty list is returned unchanged, with the property marked resolved.
			if (tmp.isEmpty()) {
				return tmp;
			}

			ArrayList values = new ArrayList();
			// The type of the first element picks the branch for the whole list. Example: bills
			// [A, B] with property "amount" yield their two formatted amounts, and null values are
			// dropped.
			if (tmp.get(0) instanceof DynamicObject) {
				isResolved = true;
				Object value = null;
				String prop = String.valueOf(property);
				DynamicObject obj = null;
				for (Iterator s = ((List<DynamicObject>) base).iterator(); s.hasNext();) {
					obj = (DynamicObject) s.next();
					// Null elements are skipped before getFullDynamicObj, which would dereference
					// them.
					if (obj == null) {
						continue;
					}
					obj = getFullDynamicObj(prop, obj, context);
					value = obj.get(String.valueOf(property));
					value = this.formatReturnValue(lang, value);
					if (value != null) {
						values.add(value);
					}
				}
			} else if (tmp.get(0) instanceof DynamicObjectCollection) {
				// Each collection's values are appended in turn, flattening the list of
				// collections into one list.
				isResolved = true;
				DynamicObjectCollection i = null;
				for (Iterator s = ((List<DynamicObjectCollection>) base).iterator(); s.hasNext(); values
						.addAll(getDynCollectVal(i, property, lang, context))) {
					i = (DynamicObjectCollection) s.next();
				}
			} else if (tmp.get(0) instanceof String) {
				// A string list is treated as primary keys only when it was registered as an
				// ext-prop macro base; entries containing commas are split and blank parts
				// dropped.
				Object extPropParam = getMarcoExtPropParams((WFElContext) context, base);
				if (extPropParam != null) {
					isResolved = true;
					List pks = new ArrayList();
					for (Iterator i = ((List<String>) base).iterator(); i.hasNext();) {
						String s = (String) i.next();
						if (s.contains(",")) {
							String[] pkTmp = s.split("\\,");
							for (int j = 0; j < pkTmp.length; j++) {
								if (WfUtils.isNotEmpty(pkTmp[j]) && !pks.contains(pkTmp[j])) {
									pks.add(pkTmp[j]);
								}
							}
							pks.addAll(Arrays.asList(s.split("\\,")));
						} else {
							if (!pks.contains(s)) {
								pks.add(s);
							}
						}
					}
					values.addAll(getMarcoExtPropValue(property, lang, extPropParam, pks, context));
				} else {
					// An unregistered string list leaves the property unresolved, yet the empty
					// values list is still returned.
					isResolved = false;
				}
			}
			// For element types not matched above, isResolved stays false.
			context.setPropertyResolved(isResolved);
			return values;
		}

		// get extprop marco params
		Object extPropParam = getMarcoExtPropParams((WFElContext) context, base);
		if (extPropParam != null && base != null) {
			context.setPropertyResolved(true);
			String s = base.toString();
			List pks = new ArrayList();
			if (s.contains(",")) {
				String[] pkTmp = s.split("\\,");
				for (int j = 0; j < pkTmp.length; j++) {
					if (WfUtils.isNotEmpty(pkTmp[j])) {
						pks.add(pkTmp[j]);
					}
				}
			} else if (WfUtils.isNotEmpty(s)) {
				pks.add(s);
			}
			// A base with no non-empty key yields null.
			if (pks.isEmpty()) {
				return null;
			}
			return getMarcoExtPropValue(property, lang, extPropParam, pks, context);
		}

		// No branch matched, so the property stays unresolved for later resolvers.
		logger.info(String.format("the property【%s】 value is [%s]", property, "null"));
		return null;
	}

	/**
	 * Loads entities of the type named by extPropParam for the given keys and returns each
	 * entity's formatted property value, skipping nulls.
	 */
	private List<Object> getMarcoExtPropValue(Object property, String lang, Object extPropParam, List<Object> pks,
			ELContext context) {
		IDataEntityType type = ORM.create().getDataEntityType(String.valueOf(extPropParam));

		// 转换成IDataEntityProperty相应的主键类型
		List<Object> bpks = new ArrayList<>(pks.size());
		// Keys are converted to the primary key's type. For a LongProp key, ["5", " "] becomes
		// [5L], with blank keys skipped; a non-numeric key makes Long.valueOf throw
		// NumberFormatException. Other key types are kept as strings.
		ISimpleProperty fieldProp = type.getPrimaryKey();
		if (fieldProp instanceof LongProp) {
			for (Object itm : pks) {
				if (itm != null && !"".equals(String.valueOf(itm).trim())) {
					bpks.add(Long.valueOf(String.valueOf(itm)));
				}
			}
		} else {
			for (Object itm : pks) {
				if (itm != null) {
					bpks.add(String.valueOf(itm));
				}
			}
		}

		Object[] users = BusinessDataServiceHelper.load(bpks.toArray(), type);
		// A KDException is thrown when nothing loads or the first result is not a DynamicObject.
		if (users == null || users.length == 0 || !(users[0] instanceof DynamicObject)) {
			throw new KDException(WFErrorCode.conditionParseError(), new Object[]{
					"can not find user -- pk:" + WfUtils.listToString(pks, ",")});
		}

		List<Object> values = new ArrayList<>();
		String prop = String.valueOf(property);
		for (int i = 0; i < users.length; i++) {
			DynamicObject u = (DynamicObject) users[i];
			// Function arguments are recorded for the first entity only, unless an amount-date
			// formatter is active, in which case every entity is collected.
			if (i == 0 || needBuildFuctionArgs(context)) {
				buildFuctionArgs(prop, u, (WFElContext) context);
			}
			Object value = u.get(prop);
			value = this.formatReturnValue(lang, value);
			if (value == null) {
				continue;
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Looks up the entity name registered for this base under the key "procUser.<hashCode>" and
	 * removes it, so the first read that finds the registration consumes it. Bases with equal hash
	 * codes share one key.
	 */
	private Object getMarcoExtPropParams(WFElContext wfElContext, Object base) {
		if (base == null) {
			return null;
		}
		String key = String.format("%s.%s", "procUser", String.valueOf(base.hashCode()));
		Object extPropParam = wfElContext.getMarcoExtPropParam(key);
		if (extPropParam != null) {
			wfElContext.removeMarcoExtPropParam(key);
		}
		return extPropParam;
	}

	private DynamicObject getFullDynamicObj(final String prop, DynamicObject obj, ELContext context) {
		String pk = String.valueOf(obj.getPkValue());
		String entityNumber = obj.getDataEntityType().getName();

		// An object whose primary key is empty or "0" is never reloaded and goes straight to
		// buildFuctionArgs.
		if (WfUtils.isNotEmpty(pk) && !"0".equals(pk)) {
			// When the partial object's type lacks the property, the full bill is loaded by entity
			// number and key.
			if (obj.getDataEntityType().getProperties().get(prop) == null) {
				obj = getCacheDynamicObject(entityNumber, pk, obj);
			}

			DynamicObjectType dynObjType = null;
			Object value = obj.get(prop);
			if(value instanceof DynamicObjectCollection) {
				dynObjType = ((DynamicObjectCollection) value).getDynamicObjectType();
			}
			// 分录（非子分录）集合需要重新加载完整单据
			if (dynObjType instanceof EntryType && !(dynObjType instanceof SubEntryType)) {
				// Sub-entry collections are not reloaded here; getDynCollectVal completes them
				// through their parent entry row.
				obj = getCacheDynamicObject(entityNumber, pk, obj);
			}
		}

		buildFuctionArgs(prop, obj, (WFElContext) context);

		return obj;
	}

	/**
	 * Lookup order: first the get-next-node command cache under "rule_<entity>.<pk>" (for example
	 * "rule_bill.7"), then the bill parsed into the command context when
	 * ExpressionCalculatorUtil.fromContext matches, then a fresh findBusinessObject. sourceObj is
	 * returned when nothing loads.
	 */
	private DynamicObject getCacheDynamicObject(String entityNumber, String pk, DynamicObject sourceObj) {
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext != null && commandContext.isGetNextNodeCmd()) {
			String cacheKey = String.format("rule_%s.%s", entityNumber, pk);
			DynamicObject obj = (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
			if (obj == null) {
				obj = WfUtils.findBusinessObject(pk, entityNumber);
				if (obj == null) {
					obj = sourceObj;
				}
				// Whatever was found, including the sourceObj fallback, is cached, so later
				// lookups in the same command skip the load.
				commandContext.getCachedDynamicObj().put(cacheKey, obj);
			}
			return obj;
		}

		// 从上下文中获取
		if (commandContext != null && fromContext(entityNumber, pk, commandContext)) {
			return commandContext.getParsedBusinessObject();
		}

		DynamicObject tmp = WfUtils.findBusinessObject(pk, entityNumber);
		if (tmp == null) {
			tmp = sourceObj;
		}
		return tmp;
	}

	private boolean fromContext(String entityNumber, String pk, CommandContext commandContext) {
		return ExpressionCalculatorUtil.fromContext(entityNumber, pk, commandContext);
	}

	/**
	 * Does nothing unless the innermost function description exists and can calculate.
	 */
	private void buildFuctionArgs(String prop, DynamicObject obj, WFElContext wfElContext) {
		final ArgsDescription argsDescription = wfElContext.peekArgsDescription();
		if (argsDescription == null || !argsDescription.isCanCalculator()) {
			return;
		}

		// Null when prop is not on the type; the ComboProp check below then fails.
		IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);

		// Only the first object and property seen are kept as the function's target; later calls
		// do not overwrite them.
		if (argsDescription.getDynamicObj() == null) {
			argsDescription.setDynamicObj(obj);
			argsDescription.setProperty(prop);
		}

		// The amount-date formatters collect every visited object, and for the current read this
		// resolver returns raw values so the formatter can format them itself; formatValue is set
		// back to true at the start of each read.
		if ("formatAmountDate".equalsIgnoreCase(argsDescription.getMethodName())
				|| "formatStandardAmountDate".equalsIgnoreCase(argsDescription.getMethodName())) {
			Collection entryist;
			if (argsDescription.getExtraAttributes() != null) {
				entryist = (Collection) argsDescription.getExtraAttributes();
			} else {
				entryist = new ArrayList();
				argsDescription.setExtraAttributes(entryist);
			}
			entryist.add(obj);
			formatValue = false;
		}

			// Combo fields hand their item list to the description; this runs for every calculable
			// method, not only the formatters.
			if (property instanceof ComboProp) {
				argsDescription.setSpecialVal(((ComboProp) property).getComboItems());
			}
	}

	/**
	 * Reloads the collection from a full bill, then returns the formatted property value of each
	 * row, with null values dropped.
	 */
	private List getDynCollectVal(DynamicObjectCollection col, Object property, String lang, ELContext context) {
		ArrayList values = new ArrayList();
		if (col == null || col.isEmpty()) {
			return values;
		}
		// For a sub-entry collection, the full bill is reloaded, the parent entry row is found by
		// primary key, and that row's sub-entry collection is used. If no row matches, the
		// original collection is kept.
		if (col.getDynamicObjectType() instanceof SubEntryType) {
			DynamicObject entryItem = (DynamicObject) col.getParent();
			DynamicObject bill = (DynamicObject) entryItem.getParent();
			bill = getCacheDynamicObject(bill.getDataEntityType().getName(), bill.getPkValue().toString(), bill);
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryItem.getDataEntityType().getName());
			for (Iterator i = entry.iterator(); i.hasNext();) {
				DynamicObject obj = (DynamicObject) i.next();
				if (obj.getPkValue().equals(entryItem.getPkValue())) {
					col = (DynamicObjectCollection) obj.get(col.getDynamicObjectType().getName());
					break;
				}
			}
		} else if (col.getDynamicObjectType() instanceof EntryType) {

			// For an entry collection, the parent is reloaded and the fresh collection is taken
			// under the entry's name.
			String fieldName = col.getDynamicObjectType().getName();
			DynamicObject parent = (DynamicObject) col.getParent();
			parent = getCacheDynamicObject(parent.getDataEntityType().getName(), parent.getPkValue().toString(), parent);
			col = (DynamicObjectCollection) parent.get(fieldName);
		}

		Object value = null;
		for (Iterator i = col.iterator(); i.hasNext();) {
			DynamicObject obj = (DynamicObject) i.next();
			// Rows lacking the property are replaced by the full object. A null from
			// getAllPropertysObject, such as a multi-basedata row with no fbasedataid, is skipped.
			if (obj.getDataEntityType().getProperties().get(property.toString()) == null) {
				obj = getAllPropertysObject(obj);
			}

			if (obj == null) {
				continue;
			}

			obj = getFullDynamicObj(String.valueOf(property), obj, context);
			value = obj.get(String.valueOf(property));
			value = this.formatReturnValue(lang, value);
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Multi-basedata rows are unwrapped to the referenced basedata object under "fbasedataid"
	 * before loading. A KDException is thrown when the entity name is empty or the primary key is
	 * null.
	 */
	private DynamicObject getAllPropertysObject(DynamicObject dynObj) {
		if (dynObj == null) {
			return null;
		}

		String entityNumber = "";
		Object pkValue = null;

		if (isMulBasedata(dynObj)) {
			DynamicObject realObj = (DynamicObject) dynObj.get("fbasedataid");
			if (realObj == null) {
				return null;
			}
			dynObj = realObj;
		}

		entityNumber = dynObj.getDataEntityType().getName();
		pkValue = dynObj.getPkValue();

		if (!WfUtils.isNotEmpty(entityNumber) || pkValue == null) {
			throw new KDException(WFErrorCode.conditionParseError(), new Object[]{"Oh, I am dreaming ???"});
		}

		return getCacheDynamicObject(entityNumber, String.valueOf(pkValue), dynObj);
	}

	private boolean isMulBasedata(DynamicObject dynObj) {
		// A row belongs to a multi-basedata field when its parent's property with the row type's
		// name is a MulBasedataProp.
		String fieldName = dynObj.getDynamicObjectType().getName();

		if (dynObj.getParent() instanceof DynamicObject) {
			IDataEntityType dataParentEntityType = ((DynamicObject) dynObj.getParent()).getDataEntityType();
			if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With formatValue cleared, the value is returned untouched, so formatters receive raw Date
	 * and ILocaleString objects.
	 */
	private Object formatReturnValue(String lang, Object value) {
		if (formatValue) {
			if (WfUtils.isEmptyString(value)) {
				value = null;
			}

			if (value instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				value = sdf.format(value);
			} else if (value instanceof ILocaleString) {
				value = ((ILocaleString) value).get(lang);
			}
		}
		return value;
	}

	/**
	 * This resolver never writes; setValue only logs.
	 */
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		return true;
	}

	public void setValue(ELContext context, Object base, Object property, Object value) {
		logger.info("【sonar审计】不能为空方法");
	}

	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		return Object.class;
	}

	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	public Class<?> getType(ELContext context, Object base, Object property) {
		return Object.class;
	}

	/**
	 * True only when the innermost function is one of the amount-date formatters, which need every
	 * loaded entity rather than just the first.
	 */
	private boolean needBuildFuctionArgs(ELContext context) {
		if (context instanceof WFElContext && ((WFElContext) context).peekArgsDescription() != null) {
			String method = ((WFElContext) context).peekArgsDescription().getMethodName();
			return "formatStandardAmountDate".equalsIgnoreCase(method)
					|| "formatAmountDate".equalsIgnoreCase(method);
		}

		return false;
	}
}
