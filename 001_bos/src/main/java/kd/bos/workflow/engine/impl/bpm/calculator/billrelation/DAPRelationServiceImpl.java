/*
 * Answers bill-relation lookups between source bills and accounting vouchers by querying
 * ai_daptracker rows. Each row links a source bill id and its bill type to a voucher id.
 * getDirectSrcBillByTargetBill walks from voucher ids back to source bills, grouped by bill type.
 * getDirectTargetBillBySrcBill walks from source bills of one type forward to voucher ids,
 * reported under gl_voucher. Both methods parse the incoming ids as Long, so a non-numeric id
 * throws NumberFormatException before any query runs.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.Collections;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

@SuppressWarnings("unused")
public class DAPRelationServiceImpl implements IRelationService {

	protected static Log logger = LogFactory.getLog(CorrelationServiceImpl.class);

	public final static String FORM_AI_DAPTRACKER = "ai_daptracker";

	public final static String FORM_GL_VOUCHER = "gl_voucher";

	public final static String FIELD_VOUCHERID = "voucherid";

	public final static String FIELD_SOURCEBILLID = "sourcebillid";

	public final static String FIELD_BILLTYPE = "billtype";

	@Override
	public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks,
			Map<String, Object> extraParams) {
		// An empty id list returns an immutable empty map without querying. The target entity
		// number is never read, so vouchers are matched by id alone.
		if (tpks.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, Set<String>> ret = new HashMap<>();
		Long[] targetPks = new Long[tpks.size()];
		for (int i = 0; i < tpks.size(); i++) {
			targetPks[i] = Long.valueOf(tpks.get(i));
		}
		QFilter[] filter = {new QFilter(FIELD_VOUCHERID, "in", targetPks)};
		DynamicObjectCollection ds = QueryServiceHelper.query(FORM_AI_DAPTRACKER,
				String.format("%s,%s,%s", FIELD_SOURCEBILLID, FIELD_BILLTYPE, FIELD_VOUCHERID), filter);
		if (ds != null && !ds.isEmpty()) {
			for (DynamicObject dyn : ds) {
				String number = dyn.getString(FIELD_BILLTYPE);
				logger.info(String.format("1 number[%s],targetBillId[%s]", number, dyn.get(FIELD_VOUCHERID)));
				if (WfUtils.isEmpty(number)) {
					continue;
				}
				// Source ids are grouped per bill type. For example, rows (A, 10), (A, 11) and (B,
				// 12) give {A=[10,11], B=[12]}, and duplicate ids collapse in the set.
				Set<String> t = ret.get(number);
				if (t == null) {
					t = new HashSet<>();
				}
				t.add(dyn.getString(FIELD_SOURCEBILLID));
				ret.put(number, t);
			}
		}
		return ret;
	}

	@Override
	public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNunber, List<String> spks,
			Map<String, Object> extraParams) {
		Map<String, Set<String>> ret = new HashMap<>(1);
		// When the entity number or the id list is empty, a mutable empty map is returned, not
		// null.
		if (WfUtils.isEmpty(srcEntityNunber) || spks.isEmpty()) {
			logger.info("args is null");
			return ret;
		}
		Long[] sourcePks = new Long[spks.size()];
		for (int i = 0; i < spks.size(); i++) {
			sourcePks[i] = Long.valueOf(spks.get(i));
		}
		QFilter[] filter = {new QFilter(FIELD_SOURCEBILLID, "in", sourcePks).and(new QFilter(FIELD_BILLTYPE, "=", srcEntityNunber))};
		DynamicObjectCollection ds = QueryServiceHelper.query(FORM_AI_DAPTRACKER,
				String.format("%s,%s,%s", FIELD_SOURCEBILLID, FIELD_BILLTYPE, FIELD_VOUCHERID), filter);
		if (ds != null && !ds.isEmpty()) {
			Set<String> t = new HashSet<>();
			for (DynamicObject dyn : ds) {
				String voucherid = dyn.getString(FIELD_VOUCHERID);
				logger.info(
						String.format("2 srcentity[%s],srcPk[%s],voucherid[%s]", srcEntityNunber, dyn.get(FIELD_SOURCEBILLID), voucherid));

				if (WfUtils.isEmpty(voucherid)) {
					continue;
				}
				t.add(voucherid);
			}
			// The gl_voucher key is added only when at least one non-empty voucher id was found,
			// so callers can test the result with isEmpty.
			if (!t.isEmpty()) {
				ret.put(FORM_GL_VOUCHER, t);
			}
		}
		return ret;
	}

}
