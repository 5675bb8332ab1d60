/*
 * Since the constant names are the stored values, renaming one changes what is written and read.
 */
package kd.bos.workflow.engine.impl.util;

/**
 * The scenes a bill summary is configured for; the name is stored in the summary's scene field.
 */
public enum BillSummaryType {
    mobileSummary,
    flowchartSummary,
    floatlayerSummary,
    billRelationCardSummary,
    billRelationStackedCardSummary
}
