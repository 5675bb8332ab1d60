/*
 * Configures the bill subject model list so that editing opens the "bpm_billflowattrsettings"
 * form, and adds the business trace number and its description as two extra columns after the
 * columns from the base class.
 */
package kd.bos.workflow.management.plugin;

import kd.bos.dataentity.resource.ResManager;

public class BpmBillFlowPropertiesListPlugin extends BillSubjectModelPlugin {

    @Override
    protected String getEditPageFormId() {
        return "bpm_billflowattrsettings";
    }

    @Override
    protected String[][] getColumns() {
        String[][] columns = super.getColumns();
        int length = columns.length;

        // The new array has two more rows than the base array. arraycopy copies the base rows by
        // reference, then the two appended rows replace the last two preallocated ones.
        String[][] cols = new String[length + 2][2];
        System.arraycopy(columns, 0, cols, 0, length);

        // Each row is a caption and a field key. For example, with 5 base columns the new rows
        // land at indices 5 and 6.
        cols[length] = new String[]{getBiztracenoName(), "biztraceno"};
        cols[length + 1] = new String[]{getBiztracenodescName(), "biztracenodesc"};

        return cols;
    }

    private String getBiztracenoName() {
        return ResManager.loadKDString("业务跟踪号",
                "BpmBillFlowPropertiesListPlugin_1",
                "bos-wf-formplugin",
                new Object[]{});
    }

    private String getBiztracenodescName() {
        return ResManager.loadKDString("业务跟踪号描述",
                "BpmBillFlowPropertiesListPlugin_2",
                "bos-wf-formplugin",
                new Object[]{});
    }
}
