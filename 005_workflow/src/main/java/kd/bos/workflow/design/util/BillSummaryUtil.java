/*
 * Decides whether a summary is a bill relation card or stacked card. By scene, it compares with
 * the BillSummaryType enum names. By template form, it loads the bos_formmeta row for a form
 * number and checks whether the form is the base template or lists the base template's id in its
 * inherit path.
 */
package kd.bos.workflow.design.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * Tells the bill relation card summaries apart: by the summary scene, or by the summary template
 * form, which is one when it is the base card template or inherits from it.
 */
public class BillSummaryUtil {

    /** Base template of the bill relation card summary. */
    public static final String BILLRELATION_CARD_TPL = "bpm_billrelation_cardtpl";
    /** Base template of the bill relation stacked card summary. */
    public static final String BILLRELATION_STACKEDCARD_TPL = "bpm_billrelation_stkcard";

    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String NUMBER = "number";
    private static final String INHERITPATH = "inheritpath";

    private BillSummaryUtil() {
    }

    public static boolean isBillRelationCardSummary(String scene) {
        // Compares with the enum constant's name; a null scene gives false.
        return BillSummaryType.billRelationCardSummary.name().equals(scene);
    }

    public static boolean isBillRelationStackedCardSummary(String scene) {
        return BillSummaryType.billRelationStackedCardSummary.name().equals(scene);
    }

    /**
     * Whether the template form (a bos_formmeta row with number and inheritpath) is a relation card
     * summary.
     */
    public static boolean isBillRelationCardSummary(DynamicObject formMeta) {
        return isBasedOn(formMeta, BILLRELATION_CARD_TPL);
    }

    public static boolean isBillRelationStackedCardSummary(DynamicObject formMeta) {
        return isBasedOn(formMeta, BILLRELATION_STACKEDCARD_TPL);
    }

    /**
     * Whether the template form of this number is a relation card summary.
     */
    public static boolean isBillRelationCardSummaryForm(Object formNumber) {
        return isBasedOn(loadFormMeta(formNumber), BILLRELATION_CARD_TPL);
    }

    public static boolean isBillRelationStackedCardSummaryForm(Object formNumber) {
        return isBasedOn(loadFormMeta(formNumber), BILLRELATION_STACKEDCARD_TPL);
    }

    private static DynamicObject loadFormMeta(Object formNumber) {
        // A null or empty number gives null without a query, which isBasedOn turns into false.
        if (formNumber == null || String.valueOf(formNumber).isEmpty()) {
            return null;
        }
        // Reads through the cached single-row load; no matching form gives null.
        return BusinessDataServiceHelper.loadSingleFromCache(BOS_FORMMETA,
            new QFilter[]{new QFilter(NUMBER, "=", String.valueOf(formNumber))});
    }

    private static boolean isBasedOn(DynamicObject formMeta, String baseNumber) {
        if (formMeta == null) {
            return false;
        }
        // containsProperty guards rows loaded without a number field; in that case only the
        // inherit path is checked.
        if (formMeta.containsProperty(NUMBER) && baseNumber.equals(formMeta.getString(NUMBER))) {
            return true;
        }
        // A form that does not inherit has no path, so only an exact number match makes it a card
        // summary.
        String inheritPath = formMeta.getString(INHERITPATH);
        if (inheritPath == null || inheritPath.isEmpty()) {
            return false;
        }
        // The base template's row is loaded on every such check, and its id is searched for as
        // text. For example, a form whose inheritpath contains the base row's id gives true. A
        // missing base row gives false.
        DynamicObject base = loadFormMeta(baseNumber);
        return base != null && inheritPath.contains(base.getString("id"));
    }
}
