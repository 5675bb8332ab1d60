/*
 * Reads business-document values for task extended fields from the loaded document object.
 * getValue loads the object by entity number and business key, resolves each requested field path
 * through calcValue, and merges the results into one value and one format map. calcValue walks
 * dotted paths recursively through reference objects and entry collections. It turns booleans,
 * locale strings and combo keys into display text, and when formatting is requested it records
 * scale, currency, zero-display and date settings. A field that throws is logged and dropped
 * without stopping the other fields.
 */
package kd.bos.workflow.feature.taskfield.datasource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.feature.taskfield.TaskBusinessFieldInfo;

/**
 * @Description 通过动态对象来获取待办拓展值
 */
public class TaskExtendFieldsFromDynamicObject implements ITaskExtendFieldsDataSource {

    private static final Log logger = LogFactory.getLog(TaskExtendFieldsFromDynamicObject.class);

    private final static String STR_VALUE = "value";

    private final static String STR_FORMAT = "format";

    private final static String STR_TYPE = "type";

    private final static String STR_SCALE = "scale";

    private final static String STR_CURRENCYNUMBER = "currencyNumber";

    private final static String STR_NUMBER = "number";

    private final static String STR_ZEROSHOW = "zeroShow";

    @Override
    public TaskBusinessFieldInfo getValue(String entityNumber, String businessKey, Map<String, Object> params,
        String... fields) {
        TaskBusinessFieldInfo info = new TaskBusinessFieldInfo();
        // 根据单据entityNumber ，业务主键，查询动态对象
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        // With no document found, the returned info has neither a value nor a format set.
        if (dynObj == null) {
            return info;
        }
        // calcValue unboxes this in its numeric and date branches, so callers must put a Boolean
        // under isFormat.
        Boolean isFormat = (Boolean)params.get("isFormat");
        List<Object> valueList = new ArrayList<Object>();
        JSONObject formatObj = new JSONObject();
        for (String fieldName : fields) {
            try {
                Map<String, Object> result = calcValue(dynObj, fieldName, entityNumber, isFormat);
                valueList.add(result.get(STR_VALUE));
                if (StringUtils.isNotBlank(result.get(STR_FORMAT))) {
                    // All fields share one format map, so keys such as scale or type from a later
                    // field overwrite an earlier field's; with fields amount then qty, the qty
                    // field's scale wins.
                    formatObj.putAll((Map<String, Object>)result.get(STR_FORMAT));
                }
            } catch (Exception e) {
                logger.info("calc field [" + fieldName + "]," + "errorinfo is :" + e.getMessage());
                // 错误不终断，只记录日志
            }
        }
        info.setFormat(formatObj);
        Object value;
        // Several fields are joined with semicolons after blanks are dropped: the values 100, null
        // and Red give "100;Red".
        if (valueList.size() > 1) {
            value = valueList.stream().filter(StringUtils::isNotBlank).map(String::valueOf)
                .collect(Collectors.joining(";"));
        } else {
            // With one field, the raw value is kept without calling String.valueOf. If that field
            // failed, valueList is empty and the value is null.
            value = valueList.isEmpty() ? null : valueList.get(0);
        }
        info.setValue(value);
        return info;
    }

    /**
     * Returns a map with value and format entries. The first segment of fieldName is read from
     * dynObj, and the rest of the path is resolved against the object or rows that segment holds.
     */
    private Map<String, Object> calcValue(DynamicObject dynObj, String fieldName, String entityNumber, Boolean isFormat)
        {
        Map<String, Object> map = new HashMap<String, Object>(2);
        String fieldn = null;
        String fieldp = null;
        // For "entry.material.name", fieldn is "entry" and fieldp is "material.name"; a name with
        // no dot leaves fieldp null.
        if (fieldName.contains(".")) {
            fieldn = fieldName.split("\\.")[0];
            fieldp = fieldName.replaceFirst(fieldn + ".", "");
        } else {
            fieldn = fieldName;
        }

        Object tmp = dynObj.get(fieldn);
        // 处理格式
        JSONObject format = new JSONObject();

        IDataEntityProperty property = dynObj.getDynamicObjectType().getProperties().get(fieldn);
        // Fetched on every call, recursive ones included, though only the date branch reads it.
        FormatObject userFormat =
            InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getCurrUserId()));
        if (tmp instanceof java.math.BigDecimal && isFormat) {
            if (property instanceof AmountProp) {
                AmountProp p = (AmountProp)property;
                // The control property names the currency field on the same object. Its amount
                // precision, or its price precision for price fields, becomes the scale; a null
                // currency leaves scale and currency unset but still records type and zero-show.
                String controlPropName = p.getControlPropName();
                if (StringUtils.isNotBlank(controlPropName)) {
                    DynamicObject currency = (DynamicObject)dynObj.get(controlPropName);
                    if (currency != null) {
                        Integer scale = (Integer)currency.get("amtprecision");
                        if (property instanceof PriceProp) {
                            scale = (Integer)currency.get("priceprecision");
                        }
                        format.put(STR_SCALE, scale);
                        format.put(STR_CURRENCYNUMBER, currency.get(STR_NUMBER));
                        format.put("currencySign", currency.get("sign"));
                    }
                } else {
                    // 人民币符号(\uFFE5)
                    format.put("currencySign", "￥");
                    format.put(STR_CURRENCYNUMBER, "CNY");
                    // With no currency field, the value is formatted as CNY with 4 decimals for
                    // prices and 2 for other amounts.
                    format.put(STR_SCALE, property instanceof PriceProp ? 4 : 2);
                }
                format.put(STR_TYPE, "amountProp");
                format.put(STR_ZEROSHOW, p.isZeroShow());
            } else if (property instanceof QtyProp) {
                QtyProp p = (QtyProp)property;
                String controlPropName = p.getControlPropName();
                if (StringUtils.isNotBlank(controlPropName)) {
                    // For quantities the control property names the unit object, whose precision
                    // becomes the scale.
                    DynamicObject currency = (DynamicObject)dynObj.get(controlPropName);
                    if (currency != null) {
                        format.put(STR_SCALE, currency.get("precision"));
                        format.put(STR_CURRENCYNUMBER, currency.get(STR_NUMBER));
                    }
                } else {
                    format.put(STR_SCALE, 2);
                }
                format.put(STR_TYPE, "qtyProp");
                format.put(STR_ZEROSHOW, p.isZeroShow());
            } else {
                // Any other BigDecimal property is treated as a plain decimal that uses its own
                // declared scale.
                DecimalProp p = (DecimalProp)property;
                format.put(STR_ZEROSHOW, p.isZeroShow());
                format.put(STR_SCALE, p.getScale());
                format.put(STR_TYPE, "numberProp");
            }

        } else if (tmp instanceof java.util.Date && isFormat) {
            // Copies the date property's display settings; timeArea is added only when the user's
            // date format has one.
            DateTimeProp p = (DateTimeProp)property;
            format.put("format", p.getDisplayFormatString());
            format.put("mask", p.getMask());
            format.put("regionType", p.getRegionType());
            format.put("timeZone", p.getTimeZoneTransType());
            format.put(STR_TYPE, "dateProp");
            // 用户设置的时区
            if (userFormat.getDateFormat().getTimeArea() != null) {
                format.put("timeArea", userFormat.getDateFormat().getTimeArea());
            }
        } else if (tmp instanceof DynamicObject) {
            // 引用属性，递归取其子属性的值；物料、多类别基础资料取显示属性
            if (property instanceof MaterielProp || property instanceof ItemClassProp) {
                // The rest of the path is ignored here, so "material.number" still shows the
                // display field.
                fieldp = ((BasedataProp)property).getDisplayProp();
            }
            // The nested value replaces the reference object, and the nested format keys merge
            // into this level's format.
            Map<String, Object> tmpMap = calcValue((DynamicObject)tmp, fieldp, entityNumber, isFormat);
            if (tmpMap != null) {
                tmp = tmpMap.get(STR_VALUE);
                format.putAll((Map<String, Object>)tmpMap.get(STR_FORMAT));
            }
        } else if (tmp instanceof DynamicObjectCollection) {
            // 集合属性最多取前20行，值以逗号拼接
            StringJoiner sj = new StringJoiner(",");
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)tmp;
            for (int i = 0; i < dynamicObjectCollection.size() && i != 20; i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                Map<String, Object> tmpMap = calcValue(dynamicObject, fieldp, entityNumber, isFormat);
                if (tmpMap != null) {
                    // Blank row values are skipped, and each row's format merges in turn, so the
                    // last row processed sets the final keys.
                    if (StringUtils.isNotBlank(tmpMap.get(STR_VALUE))) {
                        sj.add(tmpMap.get(STR_VALUE).toString());
                    }
                    format.putAll((Map<String, Object>)tmpMap.get(STR_FORMAT));
                }
            }
            tmp = sj.toString();
        } else if (tmp instanceof Boolean) {
            // Booleans become localized yes/no text whether or not isFormat is set.
            tmp = (boolean)tmp ? ResManager.loadResFormat("是", "TaskBusinessFieldInfo_0", "bos-wf-engine")
                : ResManager.loadResFormat("否", "TaskBusinessFieldInfo_1", "bos-wf-engine");
        } else if ((tmp instanceof Long || tmp instanceof Integer) && isFormat) {
            // Whole numbers become BigDecimal with scale 0 only when formatting; without isFormat
            // the Long or Integer passes through unchanged.
            DecimalProp p = (DecimalProp)property;
            format.put(STR_ZEROSHOW, p.isZeroShow());
            format.put(STR_SCALE, 0);
            format.put(STR_TYPE, "numberProp");
            if (tmp instanceof Long) {
                tmp = new BigDecimal((long)tmp);
            } else {
                tmp = new BigDecimal((int)tmp);
            }

        } else if (tmp instanceof ILocaleString) {
            // Multilingual text resolves to the value for the current locale.
            tmp = ((ILocaleString)tmp).getLocaleValue();
        } else if (property instanceof MulComboProp || property instanceof ComboProp) {
            // 下拉项取显示名称
            ComboProp p = (ComboProp)property;
            // Reached only when no value-type branch above matched, since this test checks the
            // property and not the value.
            tmp = getDisPlayCaptionOfComboxByKey(p, tmp);
        }
        map.put(STR_VALUE, tmp);
        map.put(STR_FORMAT, format);
        return map;
    }

    /**
     * Splits key on commas and, for each piece, adds the name of every combo item whose value
     * equals it: key "A,C" with items A=Red, B=Green and C=Blue gives "Red,Blue". Unmatched pieces
     * are dropped, and a blank key or an empty item list gives an empty string.
     */
    private String getDisPlayCaptionOfComboxByKey(ComboProp property, Object key) {
        StringJoiner sj = new StringJoiner(",");
        List<ValueMapItem> comboItems = property.getComboItems();
        if (comboItems != null && !comboItems.isEmpty() && StringUtils.isNotBlank(key)) {
            String[] keys = ((String)key).split(",");
            for (int i = 0; i < keys.length; i++) {
                for (ValueMapItem map : comboItems) {
                    if (StringUtils.isNotBlank(keys[i]) && keys[i].equals(map.getValue())) {
                        sj.add(map.getName().toString());
                    }
                }
            }
        }
        return sj.toString();
    }
}
