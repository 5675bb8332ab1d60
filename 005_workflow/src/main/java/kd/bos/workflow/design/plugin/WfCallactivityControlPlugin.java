/*
 * Shows or hides the outset and inset panels of a call-activity control form. After data binding
 * it reads the node's "fork" and "join" flags from the cell properties and sets panel visibility
 * from them and from the model type. While editing, changes to the fork flag toggle the outset
 * panel.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.workflow.design.util.DesignerModelUtil;

public class WfCallactivityControlPlugin extends AbstractWorkflowConfigurePlugin {
    
    private static final String FORK = "fork";
    
    private static final String LEAVEWITHALLNOTJOIN = "leavewithallnotjoin";
    
    protected static final String JOIN = "join";
    
    private static final String OUTSET_PANEL = "outset_panel";
    
    private static final String INSET_PANEL = "inset_panel";
    
    private static final String LEAVEWHENALLMEET = "leavewhenallmeet";
    
    private static final String PASSTYPEPANEL = "passtypepanel";
    
    private static final String OUTSET = "outset";
    
    @Override
    public void afterBindData(EventObject e) {
        JSONObject properties = getCellProperties();
        this.initOutSetPanel(properties);
    }

    private void initOutSetPanel(JSONObject properties) {
        // Each model type hides one of the two outset options. WorkflowModel hides
        // leavewithallnotjoin, and every other type hides leavewhenallmeet.
        if("WorkflowModel".equals(modelType)) {
            this.getView().setVisible(false, new String[] { LEAVEWITHALLNOTJOIN });
        }else {
            this.getView().setVisible(false, new String[] { LEAVEWHENALLMEET });
        }
        Object enableOutSet = DesignerModelUtil.getProperty(properties, FORK);
        // A missing or false fork flag hides the whole outset panel. The flag is cast to Boolean,
        // so it must be stored as a boolean.
        if (enableOutSet != null && (Boolean) enableOutSet) {
            this.getView().setVisible(Boolean.TRUE, new String[] {OUTSET_PANEL});
            Object outset = DesignerModelUtil.getProperty(properties, OUTSET);
            // The pass-type panel needs all three conditions: fork on, outset equal to
            // leavewhenallmeet, and a WorkflowModel. For example, a business flow with the same
            // outset still hides it.
            if (LEAVEWHENALLMEET.equals(outset) && "WorkflowModel".equals(modelType)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {PASSTYPEPANEL});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {PASSTYPEPANEL});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {OUTSET_PANEL});
        }
        Object enableInSet = DesignerModelUtil.getProperty(properties, JOIN);
        // A join flag handled the same way as fork decides whether the inset panel is shown.
        if (enableInSet != null && (Boolean) enableInSet) {
            this.getView().setVisible(Boolean.TRUE, new String[] {INSET_PANEL});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {INSET_PANEL});
        }
    }

    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        if (FORK.equals(propName)) {
            // The new fork value only toggles the outset panel. The pass-type panel and the
            // model-specific options are not re-evaluated until the next data binding.
            this.getView().setVisible((Boolean)newValue, new String[] {OUTSET_PANEL});
        } 
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
    }
}
