/*
 * Edit form for one key auditor record. Before a Save it rejects a number that does not start with
 * a letter and contain only letters, digits and underscores. After a successful Save it writes a
 * change-log entry for the first saved id. New records get the user's current control unit as org
 * unit when org filtering is off. The org unit field is disabled on bind when the user may not
 * operate on the bound org.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.design.util.IBaseChangeLogCallBack;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * 
 * <pre> 
 *  流程关键审计人
 * </pre>
 */
public class WorkflowKeyAuditorPlugin extends AbstractWorkflowPlugin {
    private static final String KEYAUDITOR = "keyauditor";
    public static final String FORM_ID = "wf_keyauditor";

    public static final String ORGUNIT = "orgunit";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
            String baseFormId = args.getOperationResult().getSuccessPkIds().get(0).toString();
            // The log callback returns an empty array, so no field data is attached to the entry.
            BaseChangeLogsUtil.addBaseLog(this.getView(), KEYAUDITOR, FORM_ID, baseFormId, new IBaseChangeLogCallBack() {
                @Override
                public JSONArray getModelArray() {
                    return new JSONArray();
                }
            });
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            String number = (String) this.getModel().getValue("number");
            // For example, "A_1" passes, while "1A" and "a-b" are rejected and the save is
            // cancelled.
            if (!PluginUtil.matchPattern("^[A-Za-z][A-Za-z0-9_]*$", number)) {
                String result = ResManager.loadKDString("编码只能包含字母、数字、下划线，且必须以字母开头。",
                        "WorkflowKeyAuditorPlugin_1", "bos-wf-formplugin",new Object[0]);
                this.getView().showTipNotification(result);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        // The org unit is defaulted only when org filtering is off.
        if (!WfConfigurationUtil.isFilterDataByOrg()) {
            try {
                long defaultCu = getDefaultCU();
                // A result of 0 means no org could be resolved, so the field is left empty.
                if (defaultCu != 0) {
                    model.setValue(ORGUNIT, defaultCu);
                }
            } catch (KDException ex) {
                // A failed lookup is only logged, and the form opens with an empty org unit.
                logger.info(ex.getMessage());
            }
        }
    }
    /**
     * 获取默认CU
     */
    private long getDefaultCU() {
        // 0 means the request context carries no org, so no control-unit lookup is made.
        long subOrg = RequestContext.get().getOrgId();
        if (subOrg == 0) {
            return 0;
        }
        return OrgServiceHelper.getCuByOrgId(subOrg);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Object orgUnit = getModel().getValue(ORGUNIT);
        // Only a set org unit is a DynamicObject; an empty field skips the check.
        if (orgUnit instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) orgUnit;
            // When the user cannot operate on the bound org, the org unit field is locked so it
            // cannot be changed here.
            if (!WfAdminUtil.canDoOperation(userId, (Long) org.getPkValue())) {
                this.getView().setEnable(false, new String[]{ORGUNIT});
            }
        }
    }
}
