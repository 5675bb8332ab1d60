/*
 * List page for key auditor records (form wf_keyauditor). The query button checks a specific
 * permission before opening the change-log query. Successful Delete and StatusConvert operations
 * write change-log entries afterwards. Before a Delete, the form data is cached, then the delete
 * is cancelled in two cases: org filtering is on and a selected record belongs to an org outside
 * the user's scope, or any selected record is still referenced by a process.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;

public class WorkflowKeyAuditorListPlugin extends AbstractWorkflowListPlugin {
    private static final String QUERY = "query";
    private static final String KEYAUDITOR = "keyauditor";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{QUERY});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (QUERY.equals(evt.getItemKey()) ) {
            // Checked against fixed permission item and app ids for wf_keyauditor; without the
            // permission the user gets a notice and no query opens.
            if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                    "a479ec06000000ac", "wf_keyauditor", "47150e89000000ac")){
                getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。","WorkflowKeyAuditorListPlugin_1",
                        "bos-wf-formplugin", new Object[0]));
                return;
            }
            BaseChangeLogsUtil.queryLog(this.getView(), KEYAUDITOR);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only successful operations are logged; Save logging is done by WorkflowKeyAuditorPlugin
        // on the edit form.
        if ((args.getSource() instanceof Delete || args.getSource() instanceof StatusConvert) && args.getOperationResult().isSuccess()) {
            BaseChangeLogsUtil.addChangeLog(this.getView(), args.getSource(), KEYAUDITOR);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            // Runs before either cancel check, so the cache is written even when the delete is
            // cancelled below.
            BaseChangeLogsUtil.putBaseArrayCache(this.getView(), WorkflowKeyAuditorPlugin.FORM_ID);
            ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
            if (WfUtils.isNotEmptyForCollection(rows)) {
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow row : rows) {
                    // Primary keys are cast to Long, which the org-scope query and the reference
                    // lookup both use.
                    ids.add((Long)row.getPrimaryKeyValue());
                }
                if (WfConfigurationUtil.isFilterDataByOrg()) {
                    // One record out of scope cancels the delete for the whole selection.
                    if (this.checkDeleteData(ids)) {
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // The reference check runs whether or not org filtering is on. Any referenced record
            // cancels the delete, but the loop continues so every referenced record is listed in
            // one notice.
            StringBuilder refTip = new StringBuilder();
            for(int i = 0; i< rows.size(); i++){
                Long roleId = (Long) rows.get(i).getPrimaryKeyValue();
                List<BaseDataRefRecordEntity> entities = this.getManagementService().getBaseDataRefEntities("WorkflowKeyAuditor",roleId);
                if (WfUtils.isNotEmptyForCollection(entities)) {
                    args.setCancel(true);
                    KeyAuditorEntity roleEntity = (KeyAuditorEntity)this.getRepositoryService().findEntityById(roleId,"wf_keyauditor","name");
                    if(roleEntity != null){
                        String roleName = roleEntity.getName().getLocaleValue();
                        StringBuilder tip = new StringBuilder();
                        tip.append(roleName)
                                .append(ResManager.loadKDString("存在引用，删除失败。","WorkflowKeyAuditorListPlugin_2", "bos-wf-formplugin", new Object[0]))
                                .append(ResManager.loadKDString("存在该引用的流程：","WorkflowKeyAuditorListPlugin_3", "bos-wf-formplugin", new Object[0]));
                        // Process numbers are de-duplicated per record; references from P1, P1, P2
                        // give "P1；P2；".
                        Set<String> procNums = new HashSet<>(16);
                        for(BaseDataRefRecordEntity entity : entities){
                            String procNum = entity.getProcnum();
                            if (!procNums.contains(procNum)) {
                                tip.append(entity.getProcnum()).append("；");
                            }
                            procNums.add(procNum);
                        }
                        refTip.append(tip).append("\n");
                    }
                }
            }
            if(refTip.length()>0){
                this.getView().showTipNotification(refTip.toString(),Integer.valueOf(8000));
            }
        }
    }

    /**
     * Returns true when any of the given records has an org unit the current user cannot operate
     * on, and reports all such numbers in one error. Numbers are joined with a leading comma that
     * substring(1) removes; for example, K1 and K2 build ",K1,K2", shown as "K1,K2".
     */
    private boolean checkDeleteData(List<Long> ids) {
        boolean ret = false;
        List<RoleEntity> roleList = this.getRepositoryService().findEntitiesByFilters("wf_keyauditor", new QFilter[]{new QFilter("id", "in", ids)});
        StringBuilder numbers = new StringBuilder();
        if (WfUtils.isNotEmptyForCollection(roleList)) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            for (RoleEntity role : roleList) {
                Long orgUnitId = role.getOrgUnit();
                if (!WfAdminUtil.canDoOperation(userId, orgUnitId)) {
                    numbers.append(",").append(role.getNumber());
                    ret = true;
                }
            }
        }
        if (ret) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("编码【%s】的“所属组织”不在您的管辖组织范围内，不能进行操作。",
                    "WorkflowKeyAuditorListPlugin_4","bos-wf-formplugin", new Object[0]), numbers.substring(1)));
        }
        return ret;
    }
}
