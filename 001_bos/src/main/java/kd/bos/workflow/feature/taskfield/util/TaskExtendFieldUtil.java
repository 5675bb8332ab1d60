/*
 * Supports workflow task records that carry extension business fields. It reads a field's display
 * settings from a form's client metadata, copies fields whose names start with the developer
 * prefix plus "_biz" from a source object onto a task, and builds select fragments that pair each
 * decimal or date-time "biz_" field with a companion "_format" column. It also formats values
 * according to a stored JSON description. formatTaskBusinessFieldVlue links these steps: its
 * params argument has the shape of the fieldRelateFormatField object from
 * getTaskBusinessSelectFields, and each value passes through formatValue before it is written into
 * the companion field.
 */
package kd.bos.workflow.feature.taskfield.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.Format;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 扩展字段工具类
 */
public class TaskExtendFieldUtil {

	private static final String STR_ITEMS = "items";
	private static final String STR_ITEM = "item";
	private static final String STR_FORMAT = "_format";

	private static Log logger = LogFactory.getLog(TaskExtendFieldUtil.class);

	/**
	 * Loads the form's client metadata as JSON and searches its nested "items" tree for the
	 * control whose id equals fieldName. It then returns the requested property from that
	 * control's "item" map. It returns null when there are no top-level items or no control
	 * matches.
	 */
	public static Object getDateFormaByEntityNumber(String entityNumber, String fieldName, String property) {
		MetadataService metaService = ServiceFactory.getService(MetadataService.class);
		String metadata = metaService.loadClientFormMeta(entityNumber);
		JSONObject json = SerializationUtils.fromJsonString(metadata, JSONObject.class);
		Map<String, Object> map = new HashMap<String, Object>();
		if (json.get(STR_ITEMS) != null) {
			getPropertyByFieldName(json.get(STR_ITEMS), fieldName, map);
			// Because getPropertyByFieldName uses putAll, map holds the entries of the last
			// matching control visited, and its "item" value is the nested settings map.
			if (!map.isEmpty()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) map.get(STR_ITEM);
				return item.get(property);

			}
		}
		return null;
	}

	/**
	 * Walks the tree depth-first, recursing into a map's child "items" before testing the map
	 * itself. When several controls share an id, the one visited last overwrites the earlier ones
	 * in result. Input that is not a List is ignored.
	 */
	@SuppressWarnings("unchecked")
	private static void getPropertyByFieldName(Object jsonObj, String fieldName, Map<String, Object> result) {

		if (jsonObj instanceof List<?>) {
			List<Map<String, Object>> obj = (List<Map<String, Object>>) jsonObj;
			for (Map<String, Object> map : obj) {
				Object item = map.get(STR_ITEMS);
				if (item != null) {
					getPropertyByFieldName(item, fieldName, result);
				}

				// A map counts as a control only if it has a non-null "item" entry, and its "id"
				// is cast to String for the comparison.
				if (map.get(STR_ITEM) != null && fieldName.equals((String) map.get("id"))) {
					result.putAll(map);
				}
			}

		}
	}

	/**
	 * 根据扩展字段的格式化信息进行字段值格式化
	 */
	public static Object formatValue(Object value, Map<String, Object> formatInfo) {

		// A blank value or missing format info returns the input unchanged, so callers can pass
		// raw values without checking them first.
		if (StringUtils.isBlank(value) || formatInfo == null || formatInfo.isEmpty()) {
			return value;
		}
		// The raw value is kept because value is overwritten by the formatted string, and the zero
		// test below must still see the original BigDecimal.
		Object copyValue = value;
		FormatObject formatObject = FormatFactory.getFormat(WfUtils.getCurrentUser());
		String type = (String) formatInfo.get("type");

		// scale defaults to 0 and zeroShow to the string "false", and both are passed as-is to the
		// number and currency formats.
		int scale = formatInfo.get("scale") != null ? (Integer) formatInfo.get("scale") : 0;
		String zeroShow = formatInfo.get("zeroShow") != null ? String.valueOf(formatInfo.get("zeroShow")) : "false";

		FormatTypes formatTypes = null;
		if ("dateProp".equals(type)) {
			// 时间
			formatTypes = FormatTypes.Date;
			Object format = formatInfo.get("format");
			Object regionType = formatInfo.get("regionType");
			Object mask = formatInfo.get("mask");
			Object timeArea = formatInfo.get("timeArea");
			Object dateFormat;
			// The date pattern is chosen in order: explicit format, then mask, then the date-time
			// default when regionType is 2, otherwise date only. For example, {type: dateProp,
			// regionType: 2} gives "yyyy-MM-dd HH:mm:ss".
			if (StringUtils.isNotBlank(format)) {
				dateFormat = formatInfo.get("format");
			} else if (StringUtils.isNotBlank(mask)) {
				dateFormat = formatInfo.get("mask");
			} else if (StringUtils.isNotBlank(regionType) && 2 == (Integer) regionType) {
				dateFormat = "yyyy-MM-dd HH:mm:ss"; // 用户配置的时间类型为DateTime的系统默认格式
			} else {
				dateFormat = "yyyy-MM-dd";
			}
			formatObject.getDateFormat().setDateFormat((String) dateFormat);
			if (StringUtils.isNotBlank(timeArea)) {
				formatObject.getDateFormat().setTimeArea((String) timeArea);
			}
		} else if ("qtyProp".equals(type) || "numberProp".equals(type)) {
			// 数量
			formatTypes = FormatTypes.Number;
			formatObject.getNumberFormat().setMinimumFractionDigits(scale);
			formatObject.getNumberFormat().setZeroShow(zeroShow);
		} else if ("amountProp".equals(type)) {
			// 金额
			formatTypes = FormatTypes.Currency;
			Object currencyNumber = formatInfo.get("currencyNumber");
			if (StringUtils.isNotBlank(currencyNumber)) {
				formatObject.getCurrencyFormat().setCurrencyNumber((String) currencyNumber);
			}
			Object currencySign = formatInfo.get("currencySign");
			if (StringUtils.isNotBlank(currencySign)) {
				formatObject.getCurrencyFormat().setCurrencySymbols((String) currencySign);
			}
			formatObject.getCurrencyFormat().setMinimumFractionDigits(scale);
			formatObject.getCurrencyFormat().setZeroShow(zeroShow);
		} else {
			// 其余默认，不做处理
			return value;
		}

		// 格式转换
		try {
			// A null Format leaves value unformatted.
			Format format = FormatFactory.get(formatTypes).getFormat(formatObject);
			value = format == null ? value : format.format(value);

			// 不显示零值时，零值返回空
			if ("false".equals(zeroShow) && copyValue instanceof BigDecimal
					&& ((BigDecimal) copyValue).signum() == 0) {
				// Only BigDecimal zeros are blanked. For example, BigDecimal 0.00 with no zeroShow
				// entry returns null, while an Integer 0 is still formatted.
				value = null;
			}
		} catch (Exception e) {
			// On failure the exception is logged and value is returned as it stands, which is the
			// raw input if format() threw.
			logger.info("format value is error:" + value + e.getMessage());
		}
		return value;
	}

	/**
	 * 设置二开的业务字段
	 * 
	 * @param target
	 *            BOSEntity_Task
	 * @param source
	 *            动态表实体源
	 */
	public static void setExtendTaskBusinessField(DynamicObject target, DynamicObject source) {

		// Copies every source property whose name starts with the developer info followed by
		// "_biz" into the same-named target property. For example, developer info "abc" gives
		// prefix "abc_biz", which also matches "abc_bizamount" because no trailing underscore is
		// required.
		if (target == null || source == null) {
			return;
		}
		try {
			if (WfConfigurationUtil.isAllowExtendTaskFields()) {
				// 如果开启配置项才对任务实体中业务扩展字段进行赋值更新
				String isv = AppMetaServiceHelper.getDeveloperInfo();
				StringJoiner sj = new StringJoiner("_");
				sj.add(isv).add("biz");
				DataEntityPropertyCollection properties = source.getDataEntityType().getProperties();
				properties.forEach(p -> {
					if (p.getName().startsWith(sj.toString())) {
						target.set(p.getName(), p.getValue(source));
					}
				});

			}
		} catch (Exception e) {
			// Any failure, including a target lacking a matching property, is only logged, so the
			// task is left partially updated.
			logger.info("WfUtils_setExtendTaskBusinessField:任務實體設置二開的業務字段出錯，請檢查:" + e.getMessage());
		}

	}

	/**
	 * 从单据实体中获取二开的业务字段名
	 * 
	 * @param entityNumber
	 *            单据实体
	 * @return 二开的业务字段名串
	 */
	public static String getExtBusinessFieldByEntityNumber(String entityNumber) {
		// Uses the same developer-info plus "biz" prefix as setExtendTaskBusinessField, but
		// matches against all fields of the entity's metadata.
		StringJoiner extBusinessFieldStr = new StringJoiner(",");
		if (WfUtils.isNotEmpty(entityNumber)) {
			if (WfConfigurationUtil.isAllowExtendTaskFields()) {
				String isv = AppMetaServiceHelper.getDeveloperInfo();
				StringJoiner sj = new StringJoiner("_");
				sj.add(isv).add("biz");
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
				Set<String> keySet = dataEntityType.getAllFields().keySet();
				keySet.forEach(key -> {
					if (key.startsWith(sj.toString())) {
						extBusinessFieldStr.add(key);
					}
				});
			}
		}

		// A leading comma lets callers append the result straight onto an existing field list. For
		// example, keys abc_biz1 and abc_biz2 give ",abc_biz1,abc_biz2". With no matches, or with
		// the configuration off, the result is an empty string.
		if (extBusinessFieldStr.length() > 0) {
			return "," + extBusinessFieldStr.toString();
		}

		return extBusinessFieldStr.toString();
	}

	/**
	 * 从单据实体中获取二开的业务字段(包括分录中)，并构造附带格式化字段
	 * 
	 * @param entityNumber
	 *            单据实体
	 * @param tableAlias
	 *            选择字段表的别名
	 * @return taskBusinessFieldStr 选择字段串, fieldRelateFormatField 关联字段对应格式化字段名
	 * 
	 */
	public static JSONObject getTaskBusinessSelectFields(String entityNumber, String tableAlias) {
		JSONObject result = new JSONObject();
		JSONObject fieldRelateFormatField = new JSONObject();
		// 选择字段串
		StringBuilder sb = new StringBuilder();
		if (WfUtils.isNotEmpty(entityNumber)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
				// Unlike the prefix-based methods, this matches any key containing "biz_" whatever
				// the developer prefix, and skips keys already ending in "_format" so companion
				// fields are not selected twice.
				if (entry.getKey().contains("biz_") && !entry.getKey().endsWith(STR_FORMAT)) {
					IDataEntityProperty property = entry.getValue();
					sb.append(tableAlias).append(".").append(property.getAlias()).append(" ").append(entry.getKey())
							.append(", ");
					// Decimal and date-time fields get an extra column aliased key plus "_format"
					// that selects fbillno. For example, alias t, key biz_amt and column famt give
					// "t.famt biz_amt, t.fbillno biz_amt_format, ". The mapping
					// biz_amt→biz_amt_format is recorded for formatTaskBusinessFieldVlue. Every
					// fragment, including the last, ends with ", ".
					if (property instanceof DecimalProp || property instanceof DateTimeProp) {
						sb.append(tableAlias).append(".").append("fbillno").append(" ").append(entry.getKey())
								.append(STR_FORMAT).append(", ");
						fieldRelateFormatField.put(entry.getKey(), entry.getKey() + STR_FORMAT);
					}
				}
			}
		}
		result.put("fieldRelateFormatField", fieldRelateFormatField);
		result.put("taskBusinessFieldStr", sb.toString());
		return result;

	}

	/**
	 * 对选择的扩展字段对应格式化值进行格式化
	 * 
	 * @param dynObject
	 *            dynObject 附带格式化信息 "bizformat" 字段
	 * 
	 * @param params
	 *            字段名与格式化字段名的对应关系，例如 key = biz_test2, value = biz_test2_format
	 */
	public static void formatTaskBusinessFieldVlue(DynamicObject dynObject, JSONObject params) {
		// 获取自定义字段配置
		String bizFormat = dynObject.getString("bizformat");
		// bizformat holds JSON mapping each field name to its format info map. Nothing is
		// formatted when it is blank or parses to null.
		if (StringUtils.isBlank(bizFormat)) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(bizFormat, Map.class);
		if (map == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			if (entry.getValue() != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> formatInfo = (Map<String, Object>) entry.getValue();
				// 获取格式化值
				Object formatValue = formatValue(dynObject.get(key), formatInfo);
				// The formatted value goes into the companion field named by params, and the
				// original field keeps its raw value. Keys absent from params are formatted but
				// not stored.
				if (params.get(key) != null)
					dynObject.set((String) params.get(key), formatValue);
			}
		}

	}
}
