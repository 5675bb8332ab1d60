/*
 * Loads bill summary configurations by template and, optionally, number, then for each one saves a
 * form design keyed by the configuration number and named by its localized name, and asks the
 * metadata layer to rebuild that form's runtime metadata. The number check consults both the
 * configuration table and existing form designs, so a caller can detect a clash with either.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * The runtime forms of the bill summary configurations: each configuration's form is named by its
 * number and built from its summary template.
 */
public class BillSummaryRebuildUtil {

    private static final Log logger = LogFactory.getLog(BillSummaryRebuildUtil.class);
    private static final String BILLSUMMARY_CFG = "wf_mbillsummary_cfg";
    private static final String NUMBER = "number";
    private static final String SUMMARYTPL = "summarytpl";

    /** Whether the number is taken, by a summary configuration or by a form design. */
    public static boolean checkBillSummaryCfgNumber(String number) {
        // A null or empty number is reported as not taken without any query.
        if (WfUtils.isEmpty(number)) {
            return false;
        }
        return QueryServiceHelper.exists(BILLSUMMARY_CFG, new QFilter[] { new QFilter(NUMBER, "=", number) })
                || MetadataDao.checkNumber(number);
    }

    /**
     * Rebuilds the runtime forms of the configurations built from the template (only the one of
     * the given number, when one is given).
     */
    public static void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter(SUMMARYTPL, "=", summaryTplId));
        // Without a number, every configuration of the template is rebuilt; with one, only
        // configurations matching both filters.
        if (WfUtils.isNotEmpty(billSummaryCfgNumber)) {
            filters.add(new QFilter(NUMBER, "=", billSummaryCfgNumber));
        }
        // Only number, name and summarytpl are loaded; the rebuild below reads number and name.
        DynamicObject[] configs = BusinessDataServiceHelper.load(BILLSUMMARY_CFG, "number,name,summarytpl",
                filters.toArray(new QFilter[0]));
        for (DynamicObject config : configs) {
            rebuildBillSummaryConfigRuntimeMeta(config);
        }
    }

    /** Saves the form design of one configuration under its number and rebuilds its runtime form. */
    public static void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig) {
        if (billSummaryConfig == null) {
            return;
        }
        String number = billSummaryConfig.getString(NUMBER);
        FormMetadata form = new FormMetadata();
        form.setKey(number);
        form.setName(LocaleString.fromMap(billSummaryConfig.getLocaleString("name")));
        MetadataDao.save(form);
        // A failed rebuild is only logged at info level, so the loop in
        // rebuildAllMetadataOfBillSummaryCfg goes on with the next configuration.
        if (!MetadataDao.rebuildRuntimeMetaById(number)) {
            logger.info(String.format("bill summary [%s] has no form design to rebuild", number));
        }
    }
}
