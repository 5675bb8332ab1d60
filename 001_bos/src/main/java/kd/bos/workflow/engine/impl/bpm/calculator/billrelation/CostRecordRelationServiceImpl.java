/*
 * Relates bills through rows of the cost-record entity, each carrying a business bill id and a
 * business entity object. The two lookups read those fields in opposite directions: target PKs are
 * treated as cost-record ids, and source PKs as the business bill ids stored on them. Every PK in
 * both directions must parse as a Long.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 基于成本记录（cal_costrecord_subentity）的单据关系接口实现
 */
public class CostRecordRelationServiceImpl implements IRelationService {

    protected static Log logger = LogFactory.getLog(CostRecordRelationServiceImpl.class);
    public static final String FORM_COSTRECORD = "cal_costrecord_subentity";
    public static final String FIELD_BIZBILLID = "bizbillid";
    public static final String FIELD_BIZENTITYOBJECT = "bizentityobject";
    public static final String FIELD_ID = "id";

    /**
     * 根据目标单据PK获取源单单据PK，返回值为单据编码到单据id集合的映射关系
     *
     * @param targetEntiyNumber 目标单据实体编码
     * @param tpk               转换后的目标单据pk
     * @param extraParams       外部追加计算参数
     * @return Map<String, Set < String>> 单据编码到单据id集合的映射关系
     */
    @Override
    public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntiyNumber, List<String> tpk, Map<String, Object> extraParams) {
        // A non-numeric target PK throws NumberFormatException here.
        Long[] targetPks = new Long[tpk.size()];
        for (int i = 0; i < tpk.size(); i++) {
            targetPks[i] = Long.valueOf(tpk.get(i));
        }

        Map<String, Set<String>> ret = new HashMap<>();
        // Only bizbillid and bizentityobject are loaded, for the cost records whose id is in
        // targetPks.
        DynamicObject[] ps = BusinessDataServiceHelper.load(FORM_COSTRECORD, String.format("%s,%s", FIELD_BIZBILLID, FIELD_BIZENTITYOBJECT), new QFilter[]{new QFilter(FIELD_ID, "in", targetPks)});
        if (ps != null && ps.length > 0) {
            for (DynamicObject dyn : ps) {
                DynamicObject eo = dyn.getDynamicObject(FIELD_BIZENTITYOBJECT);
                // The entity object's number becomes the map key. For example, two records with
                // the same number and bill ids 5 and 6 give {number:["5","6"]}; records with an
                // empty number are skipped.
                String number = eo.getString("number");
                logger.info(String.format("2 number[%s],targetBillId[%s]", number, dyn.getPkValue()));
                if (!WfUtils.isEmpty(number)) {
                    Set<String> ids = ret.get(number);
                    if (ids == null) {
                        ids = new HashSet<>();
                    }
                    ids.add(dyn.getString(FIELD_BIZBILLID));
                    ret.put(number, ids);
                }
            }
        }
        return ret;
    }

    /**
     * 根据源单PK获取目标单，返回值为单据编码到单据id集合的映射关系
     *
     * @param srcEntityNunber 源单实体编码
     * @param spk             源单pk
     * @param extraParams     外部追加计算参数
     * @return Map<String, Set < String>> 单据编码到单据id集合的映射关系
     */
    @Override
    public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNunber, List<String> spk, Map<String, Object> extraParams) {
        Long[] sourcePks = new Long[spk.size()];
        for (int i = 0; i < spk.size(); i++) {
            sourcePks[i] = Long.valueOf(spk.get(i));
        }
        // Cost records whose bizbillid is among the source PKs are queried for their own id only.
        DynamicObjectCollection ds = QueryServiceHelper.query(FORM_COSTRECORD, FIELD_ID, new QFilter[]{new QFilter(FIELD_BIZBILLID, "in", sourcePks)});
        Set<String> ids = new HashSet<>(16);
        if (ds != null && !ds.isEmpty()) {
            for (DynamicObject obj : ds) {
                Long voucherId = obj.getLong(FIELD_ID);
                // Empty ids are skipped. The map always holds the cost-record key, with an empty
                // set when nothing matched.
                if (WfUtils.isNotEmpty(voucherId)) {
                    ids.add(String.valueOf(voucherId));
                }
            }
        }
        Map<String, Set<String>> ret = new HashMap<>();
        ret.put(FORM_COSTRECORD, ids);
        return ret;
    }
}
