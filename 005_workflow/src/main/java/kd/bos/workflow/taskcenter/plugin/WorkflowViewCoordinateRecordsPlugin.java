/*
 * Shows the co-handling (协办) records of one task in an entry grid and lets the user open a row's
 * transfer history. After the form's data is created, archive route info is injected into the
 * view. The records for the taskid custom parameter are then fetched, turned into one map per
 * record and written to the grid. If none come back, a tip is shown and the grid is left
 * untouched. Each row keeps its user id, which the hyperlink handler reads back by row index to
 * open the transfer-record form for that task and user.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 查看协办记录
 */
public class WorkflowViewCoordinateRecordsPlugin extends AbstractWorkflowPlugin implements HyperLinkClickListener {

    private static final String ENTRYENTITY = "entryentity";

    /**
     * 传入参数定义，taskid
     */
    public static final String CUSTOMPARAM_TASKID = "taskid";

    /**
     * 传入参数定义，是否包含自动协办
     */
    public static final String CUSTOMPARAM_CONTAINAUTOCOORDINATE = "containAutoCoordinate";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for hyperlink clicks on the entry grid, so every hyperlink cell in
        // it ends up in hyperLinkClick.
        EntryGrid approvalRecordEntryGrid = this.getControl(ENTRYENTITY);

        // 超链接点击监听
        approvalRecordEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        showCoordinateRecords();
    }

    /***
     * 展示数据
     */
    private void showCoordinateRecords() {
        // 获取协办记录数据
        List<Map<String, Object>> coordinateRecords = getCoordinateRecord();

        // A null list and an empty list both mean nothing to show: the user gets a tip naming the
        // configured co-handling term, and setEntryEntity is skipped.
        if (null == coordinateRecords || coordinateRecords.isEmpty()) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("该%s任务可能已经被撤回，请在列表页面刷新后重试",
                            "WorkflowViewTransferRecordsPlugin_0", "bos-wf-formplugin", new Object[0]),
                    WfConfigurationUtil.getCoordinateName()));
            return;
        }
        this.setEntryEntity(coordinateRecords);
    }

    /***
     * 默认获取协办记录情况
     *
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> getCoordinateRecord() {
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_TASKID);
        // Both custom parameters must be supplied by the caller, and containAutoCoordinate is
        // unboxed, so it must be present. It is passed on to decide whether automatically added
        // co-handling records are included.
        boolean containAutoCoordinate = (boolean) this.getView().getFormShowParameter()
                .getCustomParam(CUSTOMPARAM_CONTAINAUTOCOORDINATE);
        List<IApprovalRecordItem> coordinateRecords = CoordinateRecordUtil.getCoordinateRecords(taskId,
                containAutoCoordinate);
        if ((null == coordinateRecords) || coordinateRecords.isEmpty()) {
            return null;
        }

        // Capacity is twice the record count, so 5 records reserve 10 slots. Null items are
        // skipped, so the result can be shorter than the source list.
        List<Map<String, Object>> coordinateRecordList = new ArrayList<Map<String, Object>>(coordinateRecords.size()
                * 2);
        Map<String, Object> coordinateRecordMap = null;
        String assignee = null;
        String coordInviteOpinion = null;
        String message = null;
        for (IApprovalRecordItem item : coordinateRecords) {
            if (null == item) {
                continue;
            }
            coordinateRecordMap = new HashMap<String, Object>(7);
            assignee = item.getAssignee();
            // When the assignee text contains the localized ' 正在协办' marker, only the part before
            // it is kept, so '<name> 正在协办' is shown as '<name>'.
            if (assignee.contains(ResManager.loadKDString(" 正在协办", "GetCoordinatorRecordCmd_1",
                    "bos-wf-engine", new Object[0]))) {
                assignee = assignee.split(ResManager.loadKDString(" 正在协办", "GetCoordinatorRecordCmd_1",
                        "bos-wf-engine", new Object[0]))[0];

            }
            // 负责人
            coordinateRecordMap.put("ownername", item.getOwnerName());
            // 被协办人
            coordinateRecordMap.put("assignee", assignee);
            // 邀请意见
            coordInviteOpinion = ((ApprovalRecordItem) item).getCoordInviteOpinion();
            // The cast above requires the utility to return ApprovalRecordItem objects. With no
            // invite opinion on the record, it falls back to transferopinion from the
            // wf_participant row for this task, this user and type coordinate. taskId must be a
            // numeric string for Long.valueOf. If no row or locale value is found, the opinion
            // stays empty.
            if (WfUtils.isEmpty(coordInviteOpinion)) {
                // 查询邀请协办人的邀请协同意见
                QFilter[] filters = new QFilter[3];
                filters[0] = new QFilter("taskid", "=", Long.valueOf(taskId));
                filters[1] = new QFilter("userid", "=", item.getUserId());
                filters[2] = new QFilter("type", "=", "coordinate");
                DynamicObject coordInviteOpinionObj = BusinessDataServiceHelper.loadSingleFromCache("wf_participant",
                        "transferopinion", filters);
                if (null != coordInviteOpinionObj) {
                    ILocaleString coordInviteOpinionLocal = coordInviteOpinionObj.getLocaleString("transferopinion");
                    if (null != coordInviteOpinionLocal) {
                        coordInviteOpinion = coordInviteOpinionLocal.getLocaleValue();
                    }
                }
            }
            coordinateRecordMap.put("coordinviteopinion", coordInviteOpinion);

            // 协办意见
            message = item.getMessage();
            // A null message becomes an empty string; otherwise each span from '<' to the nearest
            // '>' is removed, so '<p>ok</p>' becomes 'ok'.
            coordinateRecordMap.put("message", null == message ? "" : message.replaceAll("\\<.*?>", ""));
            // 时间
            coordinateRecordMap.put("time", item.getTime());
            // 附件
            coordinateRecordMap.put("attachments",
                    ApprovalPluginUtil.getAttachment(item.getAttachments()));

            // 显示链接——查看转交历史
            if (item.isShowTransferRecord()) {
                // The link text is set only when the record reports transfer history; other rows
                // leave this column empty.
                coordinateRecordMap.put("viewhistorytransfer",
                        ResManager.loadKDString("查看转交历史",
                                "ViewApprovalRecordPlugin_1",
                                "bos-wf-formplugin",
                                new Object[0]));
            }

            // The user id is stored in the row so hyperLinkClick can read it back by row index.
            coordinateRecordMap.put("userid", item.getUserId());

            coordinateRecordList.add(coordinateRecordMap);
        }

        return coordinateRecordList;
    }

    private void setEntryEntity(List<Map<String, Object>> entryEntityDatas) {
        ApprovalPluginUtil.setEntryEntity(this.getView(), ENTRYENTITY, entryEntityDatas);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String taskId = (String)this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_TASKID);
        // The clicked row selects whose transfers are shown, while the task id comes from the form
        // parameters again. The helper is called with the flag true for every click in this form.
        int currentRowIndex = hyperLinkClickEvent.getRowIndex();

        String userId = (String)this.getView().getModel().getValue("userid", currentRowIndex);

        ApprovalPluginUtil.showTransferRecord(this.getView(), taskId, userId, true);
    }

}
