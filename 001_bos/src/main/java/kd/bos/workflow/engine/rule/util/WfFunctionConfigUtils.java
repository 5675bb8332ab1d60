/*
 * Supplies the constants and helpers that decide which expression functions a workflow condition
 * may offer for a selected property, and how a chosen function takes on that property's settings.
 * getFuncPropsByCurProp builds a set of allowed scopes with getCurPropEntityLevels and a set of
 * allowed data types with getFuncDataType. It then keeps each function from
 * ExpressionPropUtils.getFunctionProps whose entity number, in the form scope_type, matches both
 * sets. buildFuncExpressionProp copies a function, setFuncPropValues fits it to the property, and
 * getSubjectSuffixByFuncNumber gives the text appended to a property name, from a static map
 * filled on first use.
 */
package kd.bos.workflow.engine.rule.util;

import de.odysseus.el.function.collection.CollectionFunctionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/**
 * @description：函数工具类
 */
public class WfFunctionConfigUtils {

	public static final String FUNCTION = "function";
	// 函数组名称
	public static final String FUNCGROUP_ENUM = "Enum";
	public static final String FUNCGROUP_COLLECTION = "Collection";
	public static final String FUNCGROUP_CUSTOM = "Custom";

	// 函数分级
	public static final String EFFECTSCOPE_ALL = "all";
	public static final String EFFECTSCOPE_ALLENTRY = "allEntry";
	public static final String EFFECTSCOPE_ENTRY = "entry";

	// 函数类型
	public static final String DATATYPE_ALLTYPE = "allType"; // 所有类型
	public static final String DATATYPE_NUMBERTYPE = "numberType"; // number，decimal类型
	public static final String DATATYPE_ENUMTYPE = "enumType"; // enum类型

	// 函数编号
	public static final String FUNCNUMBER_FIRST = "first";
	public static final String FUNCNUMBER_SUM = "sum";
	public static final String FUNCNUMBER_MIN = "min";
	public static final String FUNCNUMBER_MAX = "max";
	public static final String FUNCNUMBER_COUNT = "count";
	public static final String FUNCNUMBER_AVG = "avg";
	public static final String FUNCNUMBER_ABSENUM = "absenum";

	public static final String VALUETYPE_BOOLEAN = "boolean";
	public static final String PREFIXUP_EVENT = "Event.";
	public static final String PREFIXLOW_EVENT = "event.";

	// 函数组名称
	public static LocaleString getEnumFuncGroupName() {
		return ResManager.getLocaleString("枚举函数", "WfFunctionConfigUtils_1", "bos-wf-formplugin");
	}

	public static LocaleString getCollectionFuncGroupName() {
		return ResManager.getLocaleString("集合函数", "WfFunctionConfigUtils_2", "bos-wf-formplugin");
	}

	public static LocaleString getCustomFuncGroupName() {
		return ResManager.getLocaleString("自定义函数", "WfFunctionConfigUtils_3", "bos-wf-formplugin");
	}

	/**
	 * 
	 * @Description 根据选中属性找出满足条件的函数
	 * @param currentProp 当前选中的属性
	 * @param filterMap   用来过滤count函数
	 * @return List<ExpressionProperty>
	 */
	public static List<ExpressionProperty> getFuncPropsByCurProp(ExpressionProperty currentProp,
			Map<String, String> filterMap) {
		if (currentProp == null) {
			return null;
		}
		// 当前属性的分级
		Set<String> entityLevelScopes = getCurPropEntityLevels(currentProp);
		// 当前属性的函数类型（相同函数类型的），比如number
		Set<String> entityDataTypes = getFuncDataType(currentProp);
		// A null or empty set from either helper means the property takes no functions, so null is
		// returned rather than an empty list.
		if (entityLevelScopes == null || entityDataTypes == null || WfUtils.isEmptyForCollection(entityLevelScopes)
				|| WfUtils.isEmptyForCollection(entityDataTypes)) {
			// 选中属性为其他控件类型，不带出函数，直接返回
			return null;
		}
		// 所有函数（具备函数分级和函数类型）
		List<ExpressionProperty> allFuncProps = ExpressionPropUtils.getFunctionProps();
		List<ExpressionProperty> funcProps = new ArrayList<ExpressionProperty>(allFuncProps.size());
		if (WfUtils.isNotEmptyForCollection(allFuncProps)) {
			for (ExpressionProperty funcProp : allFuncProps) {
				// 通用过滤功能，由"filter":"filterF7"标识时过滤掉count函数
				if (FUNCNUMBER_COUNT.equals(funcProp.getNumber()) && WfUtils.isNotEmptyForMap(filterMap)
						&& "filterF7".equals(filterMap.get("filter"))) {
					// count is dropped only when filterMap maps "filter" to "filterF7"; a null or
					// empty map keeps it.
					continue;
				}
				// An entity number such as "allEntry_numberType" splits into scope "allEntry" and
				// type "numberType"; the function is kept only if the scope is in the property's
				// scope set and the type in its type set.
				String[] scopeAndType = funcProp.getEntityNumber().split("_");
				// Entity numbers that do not split into exactly two parts are skipped rather than
				// failing.
				if (scopeAndType.length != 2) {
					continue;
				}
				String funcEffectScope = scopeAndType[0];
				String funcDataType = scopeAndType[1];
				if (StringUtils.isNotBlank(funcEffectScope) && StringUtils.isNotBlank(funcDataType)) {
					// 函数分级需在当前属性分级中
					if (entityLevelScopes.contains(funcEffectScope)) {
						// 函数数据类型
						if (entityDataTypes.contains(funcDataType)) {
							funcProps.add(funcProp);
						}
					}
				}
			}
		}
		return funcProps;
	}

	/**
	 * @Description 获取当前属性的分级
	 * @param currentProp 当前属性
	 * @return java.util.Set<java.lang.String>
	 */
	public static Set<String> getCurPropEntityLevels(ExpressionProperty currentProp) {
		Set<String> entityLevelScopes = null;
		if (currentProp != null) {
			// 分级有3种，无法确切知道当前属性的分级，符合条件的都给出
			entityLevelScopes = new HashSet<String>(3);
			entityLevelScopes.add(EFFECTSCOPE_ALL);
			int entryCount = currentProp.getEntryCount();
			String expressionKey = currentProp.getNumber();
			// Entry scopes are added only for a property inside an entry: a non-blank entry path,
			// a positive entry count and a dotted number. With entryCount 2 the set becomes {all,
			// allEntry, entry2}; otherwise it is just {all}. A null property gives null.
			if (StringUtils.isNotBlank(currentProp.getEntryPath()) && entryCount > 0
					&& StringUtils.isNotBlank(expressionKey) && expressionKey.contains(".")) {
				// 所有明细
				entityLevelScopes.add(EFFECTSCOPE_ALLENTRY);
				// entry1,entry2，...
				entityLevelScopes.add(String.format("%s%s", EFFECTSCOPE_ENTRY, entryCount));
			}
		}
		return entityLevelScopes;
	}

	/**
	 * @Description 获取函数的类型
	 * @param currentProp 当前属性
	 * @return java.util.Set<java.lang.String> allType：所有类型；numberType：数值型；enumType：枚举型
	 */
	public static Set<String> getFuncDataType(ExpressionProperty currentProp) {
		Set<String> funcDataTypes = null;
		// currentProp is read without a null check, so callers must pass a non-null property;
		// getFuncPropsByCurProp checks this first.
		String controlType = currentProp.getControlType();
		String valueType = currentProp.getValuetype();
		String expression = currentProp.getExpression();
		// If control type, value type or expression is blank, null is returned and no functions
		// are offered.
		if (StringUtils.isNotBlank(controlType) && StringUtils.isNotBlank(valueType)
				&& StringUtils.isNotBlank(expression)) {
			funcDataTypes = new HashSet<String>(2);
			funcDataTypes.add(DATATYPE_ALLTYPE);
			// allType is always present once the set exists. Control type "number" gives {allType,
			// numberType}; a non-boolean enum whose expression does not start with Event. or
			// event. gives {allType, enumType}; any other control type keeps only allType.
			switch (controlType) {
			case "enum":
				// 枚举型（非布尔）给出枚举型的选项
				if (!StringUtils.equals(VALUETYPE_BOOLEAN, valueType) // 控件类型若为enum，但valueType不是boolean，才额外赋值枚举函数
						// 且不是event事件, event.的大小写都要考虑
						&& !expression.startsWith(PREFIXLOW_EVENT) && !expression.startsWith(PREFIXUP_EVENT)) {
					funcDataTypes.add(DATATYPE_ENUMTYPE);
				}
				break;
			case "number":
			case "decimal":
				// 数值型，给出数值型
				funcDataTypes.add(DATATYPE_NUMBERTYPE);
				break;
			// 其他都不给
			}
		}
		return funcDataTypes;
	}

	// 复制函数属性
	public static ExpressionProperty buildFuncExpressionProp(ExpressionProperty func) {
		ExpressionProperty funcProp = null;
		if (func != null) {
			funcProp = new ExpressionProperty();
			funcProp.setEntityNumber(func.getEntityNumber());
			funcProp.setNumber(func.getNumber());
			funcProp.setControlType(func.getControlType());
			funcProp.setValuetype(func.getValuetype());
			funcProp.setComparetype(func.getComparetype());
			funcProp.setHasquotes(func.isHasquotes());
			funcProp.setType(func.getType());
		}
		return funcProp;
	}

	/**
	 * first takes over the fields that decide how a value is compared and shown, so it behaves
	 * like the row value itself; sum, max, min and avg take only the control type; count and any
	 * other number leave funcProp unchanged. Nothing happens if either argument is null.
	 */
	public static void setFuncPropValues(ExpressionProperty funcProp, ExpressionProperty expProp) {
		if (funcProp != null && expProp != null) {
			String funcNumber = funcProp.getNumber();
			if (CollectionFunctionType.first.getNumber().equals(funcNumber)) {// 首行值
				funcProp.setControlType(expProp.getControlType());
				funcProp.setComparetype(expProp.getComparetype());
				funcProp.setValuetype(expProp.getValuetype());
				funcProp.setHasquotes(expProp.isHasquotes());
				funcProp.setEntityNumber(expProp.getEntityNumber());
				funcProp.setParam(expProp.getParam());
				funcProp.setItems(expProp.getItems());
				funcProp.setMultiPropKey(expProp.getMultiPropKey());
				funcProp.setParseType(expProp.getParseType());
			} else if (CollectionFunctionType.sum.getNumber().equals(funcNumber)
					|| CollectionFunctionType.max.getNumber().equals(funcNumber)
					|| CollectionFunctionType.min.getNumber().equals(funcNumber)
					|| CollectionFunctionType.avg.getNumber().equals(funcNumber)) {
				// 数值聚合函数只继承控件类型
				funcProp.setControlType(expProp.getControlType());
			}
		}
	}

	// function是函数用于生成subject——"属性名称"+"的合计值"，这个map用来存放不同的合计值方式
	private static Map<String, String> subjectShowText = new HashMap<String, String>();

	/**
	 * The map is filled on the first call that finds it empty; an unknown or null number yields
	 * "", so "sum" gets its total-value text while an unlisted number adds nothing to the subject.
	 */
	public static String getSubjectSuffixByFuncNumber(String funcNumber) {
		if (subjectShowText.isEmpty()) {
			initSubjectShowText();
		}
		String subjectSuffix = subjectShowText.get(funcNumber);
		return (subjectSuffix == null) ? "" : subjectSuffix;
	}

	/**
	 * Each key is a FUNCNUMBER constant, and the texts are loaded through ResManager when the map
	 * is filled, then reused by later calls.
	 */
	private static void initSubjectShowText() {
		subjectShowText.put(FUNCNUMBER_ABSENUM, ResManager.loadKDString("的枚举显示值", "WfFunctionConfigUtils_4", "bos-wf-formplugin"));
		subjectShowText.put(FUNCNUMBER_FIRST, ResManager.loadKDString("的首行值", "WfFunctionConfigUtils_5", "bos-wf-formplugin"));
		subjectShowText.put(FUNCNUMBER_SUM, ResManager.loadKDString("的合计值", "WfFunctionConfigUtils_6", "bos-wf-formplugin"));
		subjectShowText.put(FUNCNUMBER_MIN, ResManager.loadKDString("的最小值", "WfFunctionConfigUtils_7", "bos-wf-formplugin"));
		subjectShowText.put(FUNCNUMBER_MAX, ResManager.loadKDString("的最大值", "WfFunctionConfigUtils_8", "bos-wf-formplugin"));
		subjectShowText.put(FUNCNUMBER_COUNT, ResManager.loadKDString("的个数", "WfFunctionConfigUtils_9", "bos-wf-formplugin"));
		subjectShowText.put(FUNCNUMBER_AVG, ResManager.loadKDString("的平均值", "WfFunctionConfigUtils_10", "bos-wf-formplugin"));
	}

}
