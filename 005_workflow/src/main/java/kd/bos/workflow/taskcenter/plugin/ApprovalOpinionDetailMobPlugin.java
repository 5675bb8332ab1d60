/*
 * Backs the mobile approval-opinion page that is opened for a single audit action. On load it
 * caches the passed parameters and sets up the reject, terminate or general layout. It may also
 * prefill the opinion text from the node's configured advice. On submit, a terminate opinion is
 * handed back to the parent page. For other actions, it checks that the current user is still a
 * participant and warns about unhandled coordinate tasks before calling the inherited mobile
 * submit. The confirm and sensitive-field callbacks resume that same submit path.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * @Description: 移动端-意见详情页
 */
public class ApprovalOpinionDetailMobPlugin extends ApprovalPluginNew {

    private static final String TEXTAREAFIELD_MSG = "textareafield_msg";
    private static final String MBARITEMAP_SUBMIT = "mbaritemap_submit";

    @Override
    public void initialize() {
        addClickListeners(new String[]{MBARITEMAP_SUBMIT});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 1、获取页面携带过来的参数
        //细化下业务需求：
        //  1、如果是同意操作，所有后置操作都触发，等待返回值填充到处理意见
        //  2、如果是退回操作，提前读取可退回节点，给定默认值。后续步骤增加附件上传处理
        //  3、如果是终止操作，隐藏退回到可选节点及其附件上传
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        logger.info("ApprovalOpinionDetailMobPlugin.afterCreateNewData 接收的参数 params:"+params);

        //和桌面端相比，移动端暂时无法切换，需要将一些必要参数放置到缓存，方便后续使用
        super.setPageCacheData(params);
        //2、根据操作类型初始化
        String auditType = (String) params.get("auditType");
        // For reject, the first returnable node becomes the default. It is cached as JSON under
        // "<auditNumber>_currentrow", so auditNumber "A1" gives the key "A1_currentrow", and its
        // nextNodeValue is shown as the back-to node.
        if ("reject".equals(auditType)) {
            Map<String, Object> getNextNodeMap = (Map<String, Object>) params.get("getNextNodeMap");
            if (WfUtils.isNotEmptyForMap(getNextNodeMap)) {
                List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>) getNextNodeMap.get("nextNodeMapList");
                if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                    //相比桌面端缓存类型增加了currentRow 下个节点名称和下个节点id
                    this.getPageCache().put(params.get("auditNumber") + "_currentrow", SerializationUtils.toJsonString(nextNodeMapList.get(0)));
                }
                // The dataItems are cached as JSON whenever present, even when the node list is
                // empty.
                Object dataItems = getNextNodeMap.get("dataItems");
                if (null != dataItems) {
                    this.getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));
                }
                if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                    String nextNodeId = (String) nextNodeMapList.get(0).get("nextNodeValue");
                    //退回操作之后需要将附件和退回到可选节点显示出来
                    showRejectBackToNode(auditType, nextNodeId);
                }
            }
            // Attachments are set up for reject whether or not node data came with the parameters.
            initProcessAttachment();

            //终止操作不需要附件和退回到可选节点
        } else if ("terminate".equals(auditType)) {
            this.getView().setVisible(false, "flexpanel_procattach", "backtonodepanel");
        } else {
            // Other actions pass the literal string "null" as the node id, not a null reference.
            initProcessAttachment();
            //和单据端保持一致 null
            showRejectBackToNode(auditType, "null");
        }
        // 3、获取审批内容
        ILocaleString auditText = getAuditText(params);
        // 4、获取审批意见、并赋值到建模文本文本输入框
        Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
        // The advice text fills the opinion box for approve, or for any action when the
        // "ignoredefaultadvice" setting is true. A null setting counts as false.
        if ((ignoreNextNode != null && ignoreNextNode.booleanValue()) || "approve".equals(auditType))
            this.getModel().setValue(TEXTAREAFIELD_MSG, auditText.getLocaleValue());

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        logger.info("ApprovalOpinionDetailMobPlugin.click 事件：" + key);
        switch (key) {
            case MBARITEMAP_SUBMIT:
                beforeshowSubmitDataForMob();
                break;
        }
    }

    /**
     * 提交操作
     */
    private void beforeshowSubmitDataForMob() {
        String auditType = (String) this.getView().getFormShowParameter().getCustomParam("auditType");
        //终止操作,不需要校验任务以及挂起等信息,返回终止执行的意见，由单据执行终止流程操作
        if ("terminate".equals(auditType)) {
            ILocaleString approvalMsg = (ILocaleString) this.getModel().getValue(TEXTAREAFIELD_MSG);
            // A terminate opinion is mandatory. A missing value, or blank text in the current
            // locale, shows a tip and keeps the page open.
            if (StringUtils.isBlank(approvalMsg) || StringUtils.isBlank(approvalMsg.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写审批意见。", "ApprovalOpinionDetailMobPlugin_5", "bos-wf-formplugin"));
                return;
            }
            // The parent receives the plain text for the current locale, not the locale string
            // object.
            this.getView().returnDataToParent(approvalMsg.getLocaleValue());
            this.getView().close();
        } else {
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskid");
            // A blank taskid is passed as null. The check is for the current request user in the
            // "participant" role, so a user who no longer holds the task cannot submit.
            boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId), RequestContext.get().getUserId(), "participant");
            if (!isParticipant) {
                this.getView().showErrorNotification(ResManager.loadKDString("您已经不是任务的处理人，不能提交操作！", "ApprovalOpinionDetailMobPlugin_4", "bos-wf-formplugin"));
                return;
            }
            boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
            if (isExistUndoCoordinateRecord) {
                // When unhandled coordinate records exist, the submit waits for the confirm that
                // confirmCallBack handles under "callBack_isContainUndoCoordinate".
                this.getView().showConfirm(String.format(ResManager.loadKDString("该任务包含未处理的%s任务，是否继续提交？", "ApprovalOpinionDetailMobPlugin_3", "bos-wf-formplugin"),
                        WfConfigurationUtil.getCoordinateName()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBack_isContainUndoCoordinate"));
            } else {
                super.showSubmitDataForMob(this.getView(), (ILocaleString) this.getModel().getValue(TEXTAREAFIELD_MSG));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Both Yes and OK count as consent. Any other button closes the box without submitting.
        Boolean callBackSure = MessageBoxResult.Yes.equals(callBackResult) || MessageBoxResult.OK.equals(callBackResult);
        //没有下一步审批人弹出框带回的结果
        if (callBackSure) {
            if (callBackId.equals("isSubmitWhenNoNextPerson")) {
                // This stores "true" under the callback id to record the user's consent to submit
                // without a next approver, before the submit runs.
                this.getPageCache().put(callBackId, callBackSure.toString());
                super.showSubmitDataForMob(this.getView(), (ILocaleString) this.getModel().getValue(TEXTAREAFIELD_MSG));
            }
            //任务中有未处理加签/减签
            else if (callBackId.equals("callBack_isContainUndoCoordinate")) {
                super.showSubmitDataForMob(this.getView(), (ILocaleString) this.getModel().getValue(TEXTAREAFIELD_MSG));
            }
        }

    }

    /**
     * 获取审批意见内容
     *
     * @param params
     * @return
     */
    private ILocaleString getAuditText(Map<String, Object> params) {
        // 获取意见建议类型
        String auditNumber = (String) params.get("auditNumber");
        // The ids come from the page cache, not the parameters, so the cache must be filled first.
        // Long.valueOf throws NumberFormatException if either id is missing or not numeric.
        String processInstanceId = this.getPageCache().get("processInstanceId");
        String processDefinitionId = this.getPageCache().get("processDefinitionId");
        String nodeId = this.getPageCache().get("taskdefinitionkey");
        return PluginUtil.getAuditText(auditNumber, Long.valueOf(processInstanceId), Long.valueOf(processDefinitionId), nodeId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() != null && "WfSensitiveCallBackFlag".equals(e.getActionId())) {
            // After the sensitive-field page returns data and the user confirms, the whole submit
            // check runs again from the start, including the participant and coordinate checks.
            boolean isConfirm = ApprovalPluginUtil.setCloseSensitiveFieldPageData(e.getReturnData(),
                    this.getPageCache());
            if (isConfirm) {
                beforeshowSubmitDataForMob();
            }
        }

    }
}
