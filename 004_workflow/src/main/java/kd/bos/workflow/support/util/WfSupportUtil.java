/*
 * Static helpers for workflow support. They split a list into near-equal chunks, read and write
 * key/value entries of the wf_confcenter entity, and give the gap between two timestamp strings in
 * seconds. Both config methods look up a single record by its key field. The write also loads type
 * and description, builds a new record when none matches, sets all four fields and saves. The list
 * and time helpers stand alone and hold no state.
 */
package kd.bos.workflow.support.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程管理化 公共操作util。
 *
 */
public class WfSupportUtil {

    private static final String CONF_KEY = "key";

    private static final String CONF_VALUE = "value";

    private static final String CONF_TYPE = "type";

    private static final String CONF_DESCRIPTION = "description";

    private static final String SELECT_FIELD = "id,key,value";

    private static final String WF_CONFCENTER = "wf_confcenter";

    public static final String WF_CONF_REAL_KEY = "workflow.isCompleteRepairApproveDuration";

    private WfSupportUtil() {
        // 私有构造，阻止初始化
    }

    /**
     * list按照size分成N个list
     *
     * @param source 需要分割的集合
     * @param size 需要分割的份数
     * @param <T> 集合中的元素，可能为各种类型通用，故此申明泛型方法
     * @return 分割好的list，每份list元素可能相差1
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int size) {
        // Chunks are subList views of source, not copies. size must be positive, since % and / by
        // zero throw ArithmeticException. If size is larger than the list, number is 0, so the
        // first remainder chunks hold one element each and the rest are empty.
        List<List<T>> result = new ArrayList<>();
        int remainder = source.size() % size;
        int number = source.size() / size;
        int offset = 0;
        for (int i = 0; i < size; i++) {
            List<T> value;
            // The first remainder chunks each take one extra element, and offset shifts later
            // starts by the extras taken so far. Example: 10 items, size 3 gives remainder 1 and
            // number 3, so the chunks are [0,4), [4,7) and [7,10).
            if (remainder > 0) {
                value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
                remainder--;
                offset++;
            } else {
                value = source.subList(i * number + offset, (i + 1) * number + offset);
            }
            result.add(value);
        }
        return result;
    }

    /**
     * 从配置中心获取配置项值
     *
     * @param key 流程key
     * @return value 流程值
     */
    public static String getWfConfCenterInfo(String key) {
        DynamicObject valueObj = BusinessDataServiceHelper.loadSingle(WF_CONFCENTER, SELECT_FIELD,
            new QFilter[] {new QFilter(CONF_KEY, "=", key)});
        // When no record matches, a blank unsaved object with only the key set stands in, so its
        // value is null and the caller gets "".
        if (valueObj == null) {
            valueObj = new DynamicObject(EntityMetadataCache.getDataEntityType(WF_CONFCENTER));
            valueObj.set(CONF_KEY, key);
        }
        // A stored null value and a missing record both give "", so callers can't tell them apart.
        return null == valueObj.get(CONF_VALUE) ? "" : (String) valueObj.get(CONF_VALUE);
    }

    /**
     * 到配置中心回写配置项
     *
     * @param key 回写配置流程变量key
     * @param value 流程变量值
     * @param type 流程变量类型
     * @param description 流程变量描述
     */
    public static void writeWfConfCenterInfo(String key, String value, String type, String description) {
        // type and description are selected too, so all four fields are loaded before being
        // overwritten below.
        DynamicObject valueObj = BusinessDataServiceHelper.loadSingle(WF_CONFCENTER,
            SELECT_FIELD + "," + CONF_TYPE + "," + CONF_DESCRIPTION,
            new QFilter[] {new QFilter(CONF_KEY, "=", key)});
        // A missing key yields a new object, so the save below inserts rather than updates.
        if (valueObj == null) {
            valueObj = new DynamicObject(EntityMetadataCache.getDataEntityType(WF_CONFCENTER));
            valueObj.set(CONF_KEY, key);
        }
        valueObj.set(CONF_KEY, key);
        valueObj.set(CONF_VALUE, value);
        valueObj.set(CONF_TYPE, type);
        valueObj.set(CONF_DESCRIPTION, description);
        DynamicObject[] dynObjs = new DynamicObject[] {valueObj};
        // Saves the single record, whether loaded or newly built.
        SaveServiceHelper.save(dynObjs);
    }

    /**
     * 计算两个日期之间的时长
     *
     * @param t1 格式“yyyy-MM-dd HH:mm:ss.S”
     * @param t2 格式“yyyy-MM-dd HH:mm:ss.S”
     * @return 差值单位秒
     */
    public static String calcDurations(String t1, String t2) {
        String seconds = "";
        // A null or empty timestamp gives "" without parsing.
        if (WfUtils.isEmpty(t1) || WfUtils.isEmpty(t2)) {
            return seconds;
        }
        // A new SimpleDateFormat is made per call, since instances are not thread-safe. In this
        // pattern S counts milliseconds, so ".5" parses as 5 ms, not half a second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        try {
            long startTime = sdf.parse(t1).getTime();
            long endTime = sdf.parse(t2).getTime();
            // Only a positive gap gives a value; equal or reversed times leave "".
            if (endTime > startTime) {
                // Milliseconds are turned into seconds as a float and formatted to one decimal.
                // Example: a gap of 90500 ms gives 90.5, written "90.5".
                float f = (endTime - startTime) / (float)1000;
                DecimalFormat df = new DecimalFormat("0.0");
                seconds = df.format(f);
            }
        } catch (Exception e) {
            // 解析失败时返回空字符串
        }
        // A parse failure is swallowed above and also returns "".
        return seconds;
    }
}
