/*
 * Relates bills by matching field values rather than conversion records. The source lookup reads a
 * field from the loaded target bills and finds source bills whose field holds those values; the
 * target lookup does the reverse. Entity numbers, field names and an optional serialized filter
 * come from extraParams under the PARAM_ keys. Both directions parse string PKs to Long when the
 * entity key is a LongProp and coerce compared values to Long when the field calls for it. Each
 * returns at most one entry, keyed by the other entity's number.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 关联类型的单据关系接口
 */
public class CorrelationServiceImpl implements IRelationService {

    protected static Log logger = LogFactory.getLog(CorrelationServiceImpl.class);

    /**
     * These are keys read from extraParams. srcentity and targetentity name the other side's
     * entity, srcfield and targetfield name the compared fields, and filtergridap holds a
     * FilterCondition as JSON.
     */
    public static final String PARAM_SRCENTITY = "srcentity";
    public static final String PARAM_TARGETENTITY = "targetentity";

    public static final String PARAM_SRCFIELD = "srcfield";
    public static final String PARAM_TARGETFIELD = "targetfield";
    public static final String PARAM_FILTERGRIDAP = "filtergridap";

    /**
     * Finds source bills whose srcfield value is among the targetfield values of the given target
     * bills. targetfield may be a plain field or "entry.field", in which case every row of that
     * entry collection contributes a value.
     */
    @Override
    public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks, Map<String, Object> extraParams) {
        // An empty list returns at once, before any metadata lookup.
        if (tpks.isEmpty()) {
            return new HashMap();
        }
        //目标实体的主键属性
        ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
        // Keys stay strings unless the target key is a LongProp, in which case each is parsed; for
        // example, "1001" becomes 1001L.
        Object[] pks = tpks.toArray();
        if (prop instanceof LongProp) {
            for (int i = 0; i < pks.length; i++) {
                pks[i] = Long.valueOf(tpks.get(i));
            }
        }
        String filterJson = (String) extraParams.get(PARAM_FILTERGRIDAP);
        if (WfUtils.isNotEmpty(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            // The filter names fields of the target entity, so it narrows the target bills whose
            // values are matched.
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            // Only target PKs that also satisfy the filter remain. For example, from PKs 1, 2 and
            // 3 with the filter matching only 2, only bill 2 is loaded. The queried list replaces
            // pks entirely.
            QFilter targetFilter = new QFilter(prop.getName(), "in", pks);
            targetFilter.and(filterBuilder.getQFilter());
            pks = QueryServiceHelper.queryPrimaryKeys(targetEntityNumber, new QFilter[]{targetFilter}, null, Integer.MAX_VALUE).toArray();
        }
        //根据目标实体主键加载实体属性值
        DynamicObject[] targetObjs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(targetEntityNumber));
        // When nothing is loaded, including when the filter removed every PK, the result is an
        // empty map.
        if (targetObjs == null || targetObjs.length < 1) {
            logger.info(String.format("关联类型计算失败，找不到number为[%s]PK为[%s]的实体", targetEntityNumber, WfUtils.listToString(tpks, ",")));
            return new HashMap<>();
        }

        //获取目标单字段
        String targetField = (String) extraParams.get(PARAM_TARGETFIELD);
        //关联的源单实体
        String srcEntityNumber = (String) extraParams.get(PARAM_SRCENTITY);
        //关联的源单源单字段
        String srcField = (String) extraParams.get(PARAM_SRCFIELD);
        //根据关联的源单关系字段确定使用加载pk还是Long类型的返回值
        boolean isLongProp = false;
        // Values need coercing to Long only when they are matched against the source key itself
        // ("id") and that key is Long; other source fields keep values in their loaded types.
        if (srcField.equals("id")) {
            ISimpleProperty srcPkProp = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey();
            isLongProp = srcPkProp instanceof LongProp;
        }

        //加载目标单字段值
        String[] structure = null;
        // A dotted targetfield is split into collection name and row field. Only the first two
        // parts are used, so a longer path reads just its second segment.
        if (targetField.contains(".")) {
            structure = targetField.split("\\.");
        }
        List<Object> values = new ArrayList<>(16);
        for (DynamicObject targetObj : targetObjs) {
            if (structure != null) {
                DynamicObjectCollection entry = targetObj.getDynamicObjectCollection(structure[0]);
                // A bill with no rows in that collection adds no values.
                if (entry == null || entry.isEmpty()) {
                    continue;
                }
                for (DynamicObject obj : entry) {
                    Object targetFieldVal = obj.get(structure[1]);
                    getRealFieldValue(isLongProp, values, targetFieldVal);
                }
            } else {
                Object targetFieldVal = targetObj.get(targetField);
                getRealFieldValue(isLongProp, values, targetFieldVal);
            }
        }
        logger.info(String.format("values[%s],srcfield[%s],srcet[%s]", WfUtils.listToString(values, ","), srcField, srcEntityNumber));
        Map<String, Set<String>> ret = new HashMap<>(1);
        // Values may repeat across bills; the result set holds each matching source PK once, as a
        // string.
        if (!values.isEmpty()) {
            //源单条件过滤
            QFilter filter = new QFilter(srcField, "in", values.toArray());
            //查询满足条件的源单PK
            List<Object> rpks = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, new QFilter[]{filter}, null, Integer.MAX_VALUE);
            Set<String> retSet = new HashSet<>(rpks.size());
            for (Object p : rpks) {
                retSet.add(String.valueOf(p));
            }
            ret.put(srcEntityNumber, retSet);
        } else {
            logger.info("从目标单中获取value为空。");
        }
        return ret;
    }

    /**
     * Appends one comparable value. A base-data object contributes its PK; any other non-null
     * value is added as is, or parsed to Long when isLongProp is set and it is not already a Long
     * (for example, "88" becomes 88L). A null value adds nothing.
     */
    private void getRealFieldValue(boolean isLongProp, List<Object> values, Object targetFieldVal) {
        if (targetFieldVal instanceof DynamicObject) {     //基础资料
            values.add(((DynamicObject) targetFieldVal).getPkValue());
            logger.info("pk" + ((DynamicObject) targetFieldVal).getPkValue());
        } else if (targetFieldVal != null) {  //常规类型
            logger.info("xx:" + targetFieldVal);
            if (isLongProp && !(targetFieldVal instanceof Long)) {
                values.add(Long.valueOf(String.valueOf(targetFieldVal)));
            } else {
                values.add(targetFieldVal);
            }
        }
    }

    /**
     * Reverse lookup: reads srcfield from each loaded source bill, then queries targetentity for
     * bills whose targetfield is among those values, narrowed by the optional filter.
     */
    @Override
    public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks, Map<String, Object> extraParams) {
        if (spks.isEmpty()) {
            return new HashMap();
        }

        //源单实体的主键属性
        ISimpleProperty prop = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey();
        Object[] pks = spks.toArray();
        if (prop instanceof LongProp) {
            for (int i = 0; i < pks.length; i++) {
                pks[i] = Long.valueOf(spks.get(i));
            }
        }

        //根据源单实体主键加载实体属性值
        DynamicObject[] srcObjs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(srcEntityNumber));
        if (srcObjs == null || srcObjs.length < 1) {
            logger.info(String.format("关联类型计算失败，找不到number为[%s]PK为[%s]的实体", srcEntityNumber, WfUtils.listToString(spks, ",")));
            return new HashMap<>();
        }

        //获取目标字段
        String targetField = (String) extraParams.get(PARAM_TARGETFIELD);
        //目标单实体
        String targetEntityNumber = (String) extraParams.get(PARAM_TARGETENTITY);
        //源单关联字段
        String srcField = (String) extraParams.get(PARAM_SRCFIELD);
        //目标单字段信息，可能是一个简单字段(如m_baseinfo_headentitywkp)也可能是一个分录字段(如t_je_entry_payschemeentry.m_baseinfo_entrywkp这种长字段)
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
        // Only the last dotted segment is used to look up the property in getAllFields; the query
        // below keeps the full dotted targetField.
        String fieldForProp = targetField; //字段属性名称
        if (fieldForProp.contains(".")) {
            String[] longFields = fieldForProp.split("\\.");
            fieldForProp = longFields[longFields.length - 1];
        }
        //目标单字段属性
        IDataEntityProperty tProp = allFields.get(fieldForProp);
        // Values are coerced to Long when the target field is a LongProp, or a base-data field
        // whose referenced id is a LongProp. A property not found in getAllFields leaves the
        // values unchanged.
        boolean isLongProp = tProp instanceof LongProp || tProp instanceof BasedataProp && ((BasedataProp) tProp).getRefIdProp() instanceof LongProp;


        List<Object> srcFieldVals = new ArrayList<>(srcObjs.length);
        for (DynamicObject srcObj : srcObjs) {
            Object srcFieldVal = srcObj.get(srcField);
            //取到的原值有可能是基础类型，也可能是动态对象
            if (srcFieldVal instanceof DynamicObject) {
                srcFieldVal = ((DynamicObject) srcFieldVal).getPkValue();
            }
            // A null value is not coerced but is still added, so the list holds one entry per
            // loaded source bill.
            if (isLongProp && srcFieldVal != null && !(srcFieldVal instanceof Long)) {
                srcFieldVal = Long.valueOf(String.valueOf(srcFieldVal));
            }
            srcFieldVals.add(srcFieldVal);
            logger.info("" + srcFieldVal);
        }
        logger.info(String.format("srcfv:%s", WfUtils.listToString(srcFieldVals, ",")));
        Map<String, Set<String>> ret = new HashMap<>(1);
        if (!srcFieldVals.isEmpty()) {
            //目标单条件过滤
            QFilter filter = new QFilter(targetField, "in", srcFieldVals);
            // Here the filter narrows the target query itself, after the values are collected,
            // whereas the source lookup uses it to narrow which bills are loaded.
            String filterJson = (String) extraParams.get(PARAM_FILTERGRIDAP);
            if (WfUtils.isNotEmpty(filterJson)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                filterBuilder.buildFilter(false);
                filter.and(filterBuilder.getQFilter());
            }
            //查询满足条件的目标单PK
            List<Object> rpks = QueryServiceHelper.queryPrimaryKeys(targetEntityNumber, new QFilter[]{filter}, null, Integer.MAX_VALUE);
            Set<String> retSet = new HashSet<>(rpks.size());
            for (Object p : rpks) {
                retSet.add(String.valueOf(p));
            }
            ret.put(targetEntityNumber, retSet);
        } else {
            logger.info("从源单中获取value为空。");
        }
        return ret;
    }
}
