/*
 * Runs the mobile page where a user acts on a workflow task. On creation it reads the form's
 * custom parameters and picks an operation: terminate, transfer, circulation, reminder, coordinate
 * request, coordinate feedback, reject or approval. For that operation it shows one set of panels
 * and bottom-bar items and fills the matching card entry with rows of people or next nodes. The
 * page cache carries state between events, and "dataItems" holds the serialized row data that the
 * submit handlers and the person picker read back. Clicks go to handlers that check the task's
 * state before calling the task service. closedCallBack and confirmCallBack pick up the flow again
 * when a picker, chooser, confirm box or result page closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Builds on the shared mobile approval plugin, which supplies the page-cache setup, task and
 * repository services, title and attachment helpers, and the transfer, coordinate and approval
 * submit helpers called throughout.
 */
public class ApprovalDealPageMobilePluginNew
        extends ApprovalPageMobilePluginNew
        implements RowClickEventListener {
    private static final String APPROVAL_DEAL_PAGE_MOBILE_PLUGIN_NEW_17 = "ApprovalDealPageMobilePluginNew_17";
    private static final String FLEXPANELAP_APPROVAL = "flexpanelap_approval";
    private static final String LABELAP_TODO = "labelap_todo";
    private static final String IMAGEAP_QUESTION = "imageap_question";
    private static final String LABELAP_TODO_REJECT = "labelap_todo_reject";
    private static final String IMAGEAP_QUESTION_REJECT = "imageap_question_reject";
    private static final String BTN_RECALLMODIFY = "btn_recallmodify";
    /**
     * Card entry of next approval nodes. Each row's TEXTFIELD_NEXTNODEVALUE holds a person value
     * joined to a node part by "_and_", which getSelectedPersonValues and setEntryEntityApproval
     * split apart.
     */
    public static final String ENTRYENTITY_NEXTNODE_MOB = "entryentity_nextnode_mob";
    private static final String PICTUREFIELD_NEXTNODE = "picturefield_nextnode";
    public static final String TEXTFIELD_NEXTNODEVALUE = "textfield_nextnodevalue";
    private static final String NODENAME = "nodename";

    private static final String IMAGEAP_CHANGEPERSON = "imageap_changeperson";
    private static final String IMAGEAP_TRANSFERPERSON = "imageap_transferperson";
    private static final String IMAGEAP_CIRCULATIONPERSON = "imageap_circulationperson";

    private static final String MSG_APPROVAL = "approvalmsg";

    private static final String LABELAP_MSG = "labelap_msg";

    private static final String MBARITEMAP_CANCEL = "mbaritemap_cancel";

    private static final String MBARITEMAP_SUBMIT = "mbaritemap_submit";

    private static final String MBARITEMAP_REJECT = "mbaritemap_reject";

    private static final String MBARITEMAP_TRANSFER = "mbaritemap_transfer";

    private static final String MBARITEMAP_CIRCULATION = "mbaritemap_circulation";

    private static final String MBARITEMAP_REMINDER = "mbaritemap_reminder";

    private static final String MBARITEMAP_COORDINATE = "mbaritemap_coordinate";

    private static final String MBARITEMAP_COORDINATERP = "mbaritemap_coordinaterp";

    private static final String FLEXPANELAP_CAMEPROGRESSPANEL = "cameprogresspanel";

    private static final String PROGRESSLABEL = "progresslabel";

    private static final String FLEXPANELAP_SUBSCRIBEPANEL = "subscribepanel";

    private static final String SUBSCRIBESIGN = "subscribe";
    private static final String IMAGEAP_PROGRESS = "imageap_progress";

    private static final String WF_APPROVALPROGRESSPAGE = "wf_approvalprogresspage";

    private static final String FLEXPANELAP_REJECT = "flexpanelap_reject";

    private static final String ENTRYENTITY_REJECT = "entryentity_reject";

    private static final String PICTUREFIELD_REJECT = "picturefield_reject";

    private static final String NAME_REJECT = "name_reject";

    private static final String NODENAME_REJECT = "nodename_reject";

    private static final String NODEVALUE_REJECT = "nodevalue_reject";

    private static final String IMAGEAP_REJECT = "imageap_reject";

    private static final String LABELAP_REJECTTITLE = "labelap_rejecttitle";

    private static final String FLEXPANELAP_TRANSFER = "flexpanelap_transfer";

    private static final String ENTRYENTITY_TRANSFER = "entryentity_transfer";

    private static final String PICTUREFIELD_TRANSFER = "picturefield_transfer";

    private static final String USERNAME_TRANSFER = "username_transfer";

    private static final String USERID_TRANSFER = "userid_transfer";

    private static final String NODENAME_TRANSFER = "nodename_transfer";

    private static final String SUBSCRIBE_TRANSFER = "subscribe_transfer";

    private static final String FLEXPANELAP_CIRCULATION = "flexpanelap_circulation";

    private static final String ENTRYENTITY_CIRCULATION = "entryentity_circulation";

    private static final String PICTUREFIELD_CIRCULATION = "picturefield_circulation";

    private static final String USERNAME_CIRCULATION = "username_circulation";

    private static final String USERID_CIRCULATION = "userid_circulation";

    private static final String NODENAME_CIRCULATION = "nodename_circulation";

    private static final String FLEXPANELAP_COORDINATE = "flexpanelap_coordinate";

    private static final String ENTRYENTITY_COORDINATE = "entryentity_coordinate";

    private static final String PICTUREFIELD_COORDINATE = "picturefield_coordinate";

    private static final String USERNAME_COORDINATE = "username_coordinate";

    private static final String USERID_COORDINATE = "userid_coordinate";

    private static final String NODENAME_COORDINATE = "nodename_coordinate";

    private static final String IMAGEAP_COORDINATE = "imageap_coordinate";
    private static final String FLEXPANELAP_ISPUBLIC = "flexpanelap_ispublic";
    private static final String FLEX_COORDINATEMSG = "flexcoordinate_msg";
    private static final String CONTENT_COORDINATE = "content_coordinate";
    private static final String FLEXPANELAP_COORDINATERP = "flexpanelap_coordinaterp";

    private static final String ENTRYENTITY_COORDINATERP = "entryentity_coordinaterp";

    private static final String PICTUREFIELD_COORDINATERP = "picturefield_coordinaterp";

    private static final String USERNAME_COORDINATERP = "username_coordinaterp";

    private static final String NODENAME_COORDINATERP = "nodename_coordinaterp";

    private static final String ATTACHMENT = "attachment";

    private static final String FLEXPANELAP_ATTACHMENT = "flexpanelap_attachment";

    private static final String FLEXPANELAP_REMINDER = "flexpanelap_reminder";

    private static final String ENTRYENTITY_REMINDER = "entryentity_reminder";

    private static final String PICTUREFIELD_REMINDER = "picturefield_reminder";

    private static final String USERFIELD_REMINDER = "userfield_reminder";

    private static final String NODENAME_REMINDER = "nodename_reminder";

    /**
     * Master list of every operation-specific panel and bar item. showOrHideControls hides each
     * entry here that is not in the chosen subset, so a control added to a subset but not to this
     * list is only ever shown, never hidden.
     */
    private static final String[] SHOWCONTROLNAME_ALL = {"flexpanelap_reject",
            "mbaritemap_reject", "flexpanelap_approval",
            "mbaritemap_submit", "flexpanelap_transfer",
            "mbaritemap_transfer", "flexpanelap_circulation",
            "mbaritemap_circulation", "flexpanelap_reminder",
            "mbaritemap_reminder", "flexpanelap_coordinate",
            "mbaritemap_coordinate", "flexpanelap_ispublic", "flexcoordinate_msg",
            "flexpanelap_coordinaterp", "mbaritemap_coordinaterp", "flexpanelap_attachment"};

    private static final String[] SHOWCONTROLNAME_TRANSFER = {
            "flexpanelap_transfer", "mbaritemap_transfer"};

    private static final String[] SHOWCONTROLNAME_CIRCULATION = {
            "flexpanelap_circulation", "mbaritemap_circulation"};

    private static final String[] SHOWCONTROLNAME_REMINDER = {
            "flexpanelap_reminder", "mbaritemap_reminder"};

    private static final String[] SHOWCONTROLNAME_COORDINATE = {
            "flexpanelap_coordinate", "mbaritemap_coordinate"};

    /**
     * Used for a coordinate request when is_taskcoordinate is not the string "true". It also shows
     * the ispublic panel whose value showSubmitCoordinateRequestFunc passes to the task service.
     */
    private static final String[] SHOWCONTROLNAME_COORDINATE_PUBLIC = {
            "flexpanelap_coordinate", "mbaritemap_coordinate", "flexpanelap_ispublic"};

    /**
     * Coordinate feedback also shows the attachment panel and the coordinate message area, which
     * setEntryEntityForCoordinaterp fills from the stored coordinate record.
     */
    private static final String[] SHOWCONTROLNAME_COORDINATERP = {
            "flexpanelap_coordinaterp", "mbaritemap_coordinaterp", "flexpanelap_attachment", "flexcoordinate_msg"};

    private static final String[] SHOWCONTROLNAME_REJECT = {"flexpanelap_reject",
            "mbaritemap_reject"};

    private static final String[] SHOWCONTROLNAME_APPROVAL = {
            "flexpanelap_approval", "mbaritemap_submit"};

    /**
     * Runs before the form opens and gives it the "wf" app id when the caller set none; an app id
     * the caller did set is kept.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //未设置appId时，默认为wf
        FormShowParameter p = (FormShowParameter) e.getSource();
        if (p.getAppId() == null)
            p.setAppId("wf");
    }

    /**
     * Registers clicks for every key that click() switches on. A key added to that switch but not
     * to this array never reaches the handler.
     */
    public void initialize() {
        super.addClickListeners(new String[]{MBARITEMAP_CANCEL,
                MBARITEMAP_SUBMIT, BTN_RECALLMODIFY, IMAGEAP_PROGRESS,
                IMAGEAP_REJECT, MBARITEMAP_REJECT, MBARITEMAP_TRANSFER,
                MBARITEMAP_CIRCULATION, MBARITEMAP_REMINDER, MBARITEMAP_COORDINATE, MBARITEMAP_COORDINATERP, IMAGEAP_CHANGEPERSON, IMAGEAP_TRANSFERPERSON, IMAGEAP_CIRCULATIONPERSON, IMAGEAP_COORDINATE});
    }

    /**
     * Caches the incoming parameters first, because later helpers read values such as taskid and
     * processInstanceId from the page cache, not from params. Terminate takes a short path: it
     * hides three controls, shows submit, and leaves the other panels at their layout visibility
     * without calling showOrHideControls. Every other operation goes through setDealPageInfo.
     */
    public void afterCreateNewData(EventObject evt) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        logger.info("ApprovalDealPageMobilePluginNew.afterCreateNewData 接收的参数 params:" + params);

        //设置pageCache缓存数据
        super.setPageCacheData(params);

        //操作类型
        String auditType = (String) params.get("auditType");
        //如果操作是终结
        if ("terminate".equals(auditType)) {
            //隐藏控件
            getView().setVisible(Boolean.FALSE, new String[]{"flexcoordinate_msg", "flexpanel_procattach", "userf7control"});
            //显示控件
            getView().setVisible(Boolean.TRUE, new String[]{MBARITEMAP_SUBMIT});
            //审批信息编号
            String auditNumber = (String) params.get("auditNumber");
            //获取操作文本
            ILocaleString auditText = getAuditText(auditNumber);
            //是否配置默认意见（true或false ）
            Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
            // A null configuration result counts as false, so the default opinion text is only
            // filled in when the setting is explicitly true.
            if (ignoreNextNode != null && ignoreNextNode) {
                //如果配置了默认意见，则读取默认意见内容
                getModel().setValue(MSG_APPROVAL, auditText.getLocaleValue());
            }
        } else {
            // The user picker control is hidden for every non-terminate operation before the
            // operation-specific setup runs.
            getView().setVisible(Boolean.FALSE, new String[]{"userf7control"});
            setDealPageInfo(params);
        }
    }

    /**
     * Called on creation and again from closedCallBack with the params the reject chooser returns,
     * so it rebuilds the page from params alone. auditNumber is cached first because
     * setEntryEntityReject and setEntryEntityApproval read it back to look up the default opinion
     * text.
     */
    private void setDealPageInfo(Map<String, Object> params) {
        //审批类型
        String auditType = (String) params.get("auditType");
        //审批操作编码
        String auditNumber = (String) params.get("auditNumber");

        //将审批操作编码，缓存到 pageCache
        getPageCache().put("auditNumber", auditNumber);
        //当前操作所对应显示的控件 的 集合
        String[] showControlName = null;

        // Stays false for the person-list operations. Only the reject and approval branch sets it
        // to true, so the parent helper called near the end shows the progress and subscribe
        // panels only there.
        boolean isShowYunzhijiaPage = false;

        //隐藏 工作流上传的附件
        getView().setVisible(false, new String[]{"flexpanel_procattach"});
        //判断当前auditType对应的是否是 “转审”操作
        if ("auditType_transfer".equals(auditType)) {
            //如果是转审操作
            //获取 “转审”操作相关的控件名称数组
            showControlName = SHOWCONTROLNAME_TRANSFER;
            //为了其他功能，设置EntryEntity集合数据
            setEntryEntityForOtherFunc(params, ENTRYENTITY_TRANSFER, auditType);
            //获取标题信息
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
        }//判断当前auditType对应的是否是 “传阅”操作
        else if ("audittype_circulation".equals(auditType)) {
            //如果是传阅操作
            //获取 “传阅”操作相关的控件名称数组
            showControlName = SHOWCONTROLNAME_CIRCULATION;

            //为了其他功能，设置EntryEntity集合数据
            setEntryEntityForOtherFunc(params, ENTRYENTITY_CIRCULATION,
                    auditType);

            //获取标题信息
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
            //设置默认的 意见内容
            getModel().setValue(MSG_APPROVAL, ResManager.loadKDString(
                    "请参阅。", "ApprovalDealPageMobilePluginNew_3",
                    "bos-wf-formplugin", new Object[0]));
        }//判断当前auditType对应的是否是 “提醒”操作
        else if ("audittype_reminder".equals(auditType)) {
            //如果是提醒操作
            //获取 “提醒”操作相关的控件名称数组
            showControlName = SHOWCONTROLNAME_REMINDER;

            //为了其他功能，设置EntryEntity集合数据
            setEntryEntityForOtherFunc(params, ENTRYENTITY_REMINDER, auditType);

            //获取标题信息
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
            //设置 默认的 提醒内容
            getModel().setValue(MSG_APPROVAL,
                    ResManager.loadKDString(
                            "你好，事情紧急，请尽快处理，谢谢。",
                            "ApprovalDealPageMobilePluginNew_4",
                            "bos-wf-formplugin", new Object[0]));
        }//判断当前auditType对应的是否是 “协办”操作
        else if ("audittype_coordinate".equals(auditType)) {
            //如果是协办操作
            Object is_taskcoordinate = this.getView().getFormShowParameter().getCustomParam("is_taskcoordinate");
            // The custom parameter is compared as the string "true". An absent or non-string value
            // selects the variant that also shows the ispublic panel.
            if ("true".equals(is_taskcoordinate)) {
                //            获取 “协办”操作相关的控件名称数组
                showControlName = SHOWCONTROLNAME_COORDINATE;
            } else {
                showControlName = SHOWCONTROLNAME_COORDINATE_PUBLIC;
            }
            //为了其他功能，设置EntryEntity集合数据
            setEntryEntityForOtherFunc(params, ENTRYENTITY_COORDINATE, auditType);

            //获取标题信息
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
            // Only in task-coordinate mode are the title and content labels rebuilt from the
            // configured transfer name. For a configured name X the labels read "X至" and "X内容".
            if ("true".equals(this.getView().getFormShowParameter().getCustomParam("is_taskcoordinate"))) {
                //设置标签的文本
                Label title = (Label) getView().getControl("labelap_coordinate");
                title.setText(String.format(ResManager.loadKDString("%s至", "ApprovalDealPageMobilePluginNew_23", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
                //设置标签的文本
                Label content = (Label) getView().getControl(LABELAP_MSG);
                content.setText(String.format(ResManager.loadKDString("%s内容", "ApprovalDealPageMobilePluginNew_24", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
            }
            //设置默认的 协办信息
            getModel().setValue(MSG_APPROVAL, WFMultiLangConstants.getTipsForRequestCoordinate());
        }//判断当前auditType对应的是否是 “协办反馈”操作
        else if ("audittype_coordinaterp".equals(auditType)) {
            //获取 “协办反馈”操作相关的控件名称数组
            showControlName = SHOWCONTROLNAME_COORDINATERP;

            //为了其他功能，设置EntryEntity集合数据
            setEntryEntityForCoordinaterp(params);

            //获取标题信息
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
        } else {

            // Precondition for reject and approval: params must carry getNextNodeMap holding
            // isShowHref and nextNodeMapList. Without the map the following line throws a
            // NullPointerException.
            Map<String, Object> getNextNodeMap = (Map<String, Object>) params.get("getNextNodeMap");
            Boolean isShowHref = (Boolean) getNextNodeMap.get("isShowHref");

            List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>) getNextNodeMap.get("nextNodeMapList");

            isShowYunzhijiaPage = true;
            //判断当前auditType对应的是否是 “驳回”操作
            if ("reject".equals(auditType)) {
                //如果是驳回操作
                //获取 “驳回”操作相关的控件名称数组
                showControlName = SHOWCONTROLNAME_REJECT;

                //为了其他功能，设置EntryEntity集合数据
                setEntryEntityReject(nextNodeMapList);
                // Shows or hides the reject entry's image control according to isShowHref, which
                // comes with the next-node data.
                ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(),
                        ENTRYENTITY_REJECT, isShowHref, IMAGEAP_REJECT);

                if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                    // The first reject row is cached under a key built from auditNumber, so
                    // auditNumber "A1" gives the key "A1_currentrow".
                    getPageCache()
                            .put(auditNumber + "_currentrow",
                                    SerializationUtils.toJsonString(nextNodeMapList.get(0)));
                }
                // isYunzhijiaTask must be present in params, because toString is called on it
                // directly.
                super.setNextNodeTitle(auditType,
                        LABELAP_REJECTTITLE,
                        Boolean.valueOf((params.get("isYunzhijiaTask").toString())));

                if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                    // The first row's nextNodeValue is taken as the node the reject returns to and
                    // is passed on to showRejectBackToNode.
                    String nextNodeId = (String) ((Map) nextNodeMapList.get(0)).get("nextNodeValue");
                    showRejectBackToNode(auditType, nextNodeId);
                }
            } else {
                //如果是 审批（提交）操作
                showControlName = SHOWCONTROLNAME_APPROVAL;

                logger.info("是否可以修改参与人:" + isShowHref);
                // isShowHref is the starting point for each row's change-person icon, and
                // setEntryEntityApproval narrows it row by row.
                setEntryEntityApproval(nextNodeMapList, auditType, isShowHref);
            }

            //工作流处理附件
            super.initProcessAttachment();
        }

        //设置云之家页面的设置值
        super.showYunzhijiaPage(isShowYunzhijiaPage, params, FLEXPANELAP_CAMEPROGRESSPANEL, FLEXPANELAP_SUBSCRIBEPANEL,
                PROGRESSLABEL);

        this.logger.info(
                "ApprovalDealPageMobilePluginNew.setDealPageInfo 操作类型:" + auditType + "；操作编码：" + auditNumber);

        // Every branch above assigns showControlName, so it is never null when it reaches this
        // call.
        showOrHideControls(showControlName);
    }

    /**
     * Lists the users who asked the current user to coordinate on this task. It loads the identity
     * links of type "coordinate" for the cached taskid and the current user and creates one row
     * for each. It then fills the request content, any saved feedback message and attachments, and
     * caches the comma-joined requester names for the success message.
     */
    private void setEntryEntityForCoordinaterp(Map<String, Object> params) {
        IDataModel model = getModel();
        String entryName = ENTRYENTITY_COORDINATERP;
        super.showClearEntryEntity(model, entryName);

        int i = 0;

        // Long.valueOf needs the cached taskid to be numeric; a missing value throws a
        // NumberFormatException.
        List<IdentityLinkEntity> identityLinkEntities = super.getTaskService()
                .getIdentityLinkEntitiesByTaskIdUserIdType(
                        Long.valueOf(getPageCache().get("taskid")),
                        Long.valueOf(RequestContext.get().getUserId()),
                        "coordinate");

        // With no links the entry stays empty and taskCoordinateOwnerName is not written, so the
        // success message later gets a null owner name.
        if ((null != identityLinkEntities) && (!identityLinkEntities.isEmpty())) {
            model.batchCreateNewEntryRow(entryName, identityLinkEntities
                    .size());

            Object userName = null;
            StringBuilder nameSb = new StringBuilder();

            String nodeName = (String) params.get("nodetext");
            for (IdentityLinkEntity data : identityLinkEntities) {
                Map userInfo = super.getTaskService()
                        .getUserInfosByUserId(data.getOwnerId());
                userName = userInfo.get("username");

                String contxtPath = UrlService.getDomainContextUrl();
                if ("administrator".equals(userName.toString())) {
                    model.setValue(PICTUREFIELD_COORDINATERP, contxtPath + "/icons/pc/other/xieban.png",
                            i);

                    // The formatted name is displayed, then userName is set back to the raw
                    // username so that nameSb collects raw usernames in both branches.
                    userName = data.getUserNameFormatter();
                    model.setValue(USERNAME_COORDINATERP, userName, i);
                    userName = userInfo.get("username");
                } else {

                    String avatar = (String) userInfo.get("avatar");
                    // An empty avatar falls back to the default person image under the domain
                    // context URL.
                    if (WfUtils.isEmpty(avatar)) {
                        avatar = contxtPath
                                + "/images/pc/emotion/default_person_82_82.png";
                    }
                    model.setValue(PICTUREFIELD_COORDINATERP, avatar, i);

                    QFilter filter1 = new QFilter("taskid", "=", data.getTaskId());
                    QFilter filter2 = new QFilter("userid", "=", data.getOwnerId());
                    QFilter[] filters = {filter1, filter2};
                    // The display name comes from the wf_participant row matching this link's task
                    // and owner. The query must find a row, because the next line reads from the
                    // result without a null check.
                    DynamicObject identityLink = QueryServiceHelper.queryOne("wf_participant", "usernameformatter", filters);
                    String userNameFormatter = (String) identityLink.get("usernameformatter");
                    if (WfUtils.isNotEmpty(userNameFormatter)) {
                        model.setValue(USERNAME_COORDINATERP, userNameFormatter, i);
                    } else {
                        model.setValue(USERNAME_COORDINATERP, userName, i);
                    }
                }

                model.setValue(NODENAME_COORDINATERP, nodeName, i);

                nameSb.append(userName).append(',');

                i++;
            }

            // The request content is taken from the first link only, so with several requesters
            // the content of the first link is shown.
            model.setValue(CONTENT_COORDINATE, identityLinkEntities
                    .get(0).getTransferOpinion());

            String coordinateMsg = CoordinateRecordUtil.getCoordinateMsg(
                    getPageCache().get("taskid"),
                    RequestContext.get().getUserId(),
                    "coordinate");
            if (coordinateMsg != null) {
                model.setValue(MSG_APPROVAL, coordinateMsg);
            }

            // Saved attachment ids go into row 0 of the attachment field; a null result leaves it
            // unchanged.
            Object[] attIds = CoordinateRecordUtil.getCoordinateAttachments(getPageCache().get("taskid"),
                    RequestContext.get().getUserId());
            if (attIds != null) {
                model.setValue("attachment", attIds, 0);
            }

            // Drops the trailing comma, so "alice,bob," is cached as "alice,bob".
            if (0 != nameSb.length()) {
                getPageCache().put("taskCoordinateOwnerName",
                        nameSb
                                .substring(0, nameSb.length() - 1));
            }
        }
    }

    //为了其他功能，设置EntryEntity集合数据
    private void setEntryEntityForOtherFunc(Map<String, Object> params, String entryName, String auditType) {
        // Builds one row for each entry of params' nextNodeMapList and picks the columns by
        // auditType. The whole params map is then cached as JSON in "dataItems", where the
        // transfer and circulation submit handlers and the person picker read it back as a map. It
        // is called from setDealPageInfo and again after the picker returns with a replaced list.
        IDataModel model = getModel();
        //清理EntryEntity数据
        super.showClearEntryEntity(model, entryName);

        //获取人员数据集合
        List<Map<String, Object>> returnDataList = (List<Map<String, Object>>) params.get("nextNodeMapList");
        // An empty list creates no rows, but "dataItems" is still cached at the end. A null list
        // throws at this check.
        if (0 < returnDataList.size()) {
            //批量生成 行对象
            model.batchCreateNewEntryRow(entryName, returnDataList.size());

            int i = 0;
            String userId = null;
            Object avatar = null;
            //获取任务节点名称
            String nodeText = (String) params.get("nodetext");
            for (Map<String, Object> entryData : returnDataList) {
                // returnDataUserId may hold several comma-joined ids. The avatar lookup below uses
                // only the first, so "12,34" looks up user 12.
                userId = entryData.get("returnDataUserId").toString();
                avatar = entryData.get("avatar");
                String userName = entryData.get("returnDataUserName").toString();

                // The service lookup runs only when the row has no avatar of its own and has a
                // user id.
                if ((null == avatar) && (WfUtils.isNotEmpty(userId))) {
                    avatar = super.getTaskService().getUserInfosByUserId(Long.valueOf(userId.split(",")[0]))
                            .get("avatar");
                }

                if ("auditType_transfer".equals(auditType)) {
                    model.setValue(PICTUREFIELD_TRANSFER, avatar, i);
                    model.setValue(USERID_TRANSFER, userId, i);
                    model.setValue(USERNAME_TRANSFER, userName, i);
                    model.setValue(NODENAME_TRANSFER, nodeText, i);
                } else if ("audittype_circulation".equals(auditType)) {
                    model.setValue(PICTUREFIELD_CIRCULATION, avatar, i);
                    model.setValue(USERID_CIRCULATION, userId, i);
                    model.setValue(USERNAME_CIRCULATION, userName, i);
                    model.setValue(NODENAME_CIRCULATION, nodeText, i);
                } else if ("audittype_reminder".equals(auditType)) {
                    // The reminder row shows the name without its last character, so "A,B,"
                    // displays as "A,B". The name must therefore be non-empty.
                    model.setValue(USERFIELD_REMINDER,
                            userName.substring(0, userName.length() - 1), i);
                    model.setValue(PICTUREFIELD_REMINDER, avatar, i);
                    //可根据流程实例id获取流程定义
                    RepositoryService repositoryService = super.getRepositoryService();
                    // The reminder node name comes from the process model for each row, using that
                    // row's own processDefinitionId, processInstanceId and taskdefinitionkey. Each
                    // row must carry these values.
                    BpmnModel bpmnModel = repositoryService
                            .getBpmnModel(
                                    (Long) entryData.get("processDefinitionId"),
                                    (Long) entryData.get("processInstanceId"));
                    FlowElement e = bpmnModel.getFlowElement(
                            (String) entryData.get("taskdefinitionkey"));
                    model.setValue(NODENAME_REMINDER, e.getName(), i);
                } else if ("audittype_coordinate".equals(auditType)) {
                    model.setValue(PICTUREFIELD_COORDINATE, avatar, i);
                    model.setValue(USERID_COORDINATE, userId, i);
                    model.setValue(USERNAME_COORDINATE, userName, i);
                    // The coordinate node label is the formatted prefix followed by nodeText. A
                    // coordinate name X and node text N give "X节点  - N".
                    model.setValue(NODENAME_COORDINATE,
                            String.format(
                                    ResManager.loadKDString(
                                            "%s节点  - ",
                                            "ApprovalDealPageMobilePluginNew_8",
                                            "bos-wf-formplugin", new Object[0]),
                                    WfConfigurationUtil.getCoordinateName()) + nodeText, i);
                }

                i++;
            }
        }
        getPageCache().put("dataItems", SerializationUtils.toJsonString(params));
    }

    /**
     * Copies both arrays into ArrayLists, because the lists from Arrays.asList have a fixed size
     * and removeAll cannot change them. After removeAll, showControlAll holds only the controls to
     * hide, so a control is never both hidden and shown. The hide pass runs before the show pass,
     * and each pass logs its comma-joined names.
     */
    private void showOrHideControls(String[] showControlName) {
        List<String> showControlAll = new ArrayList(
                Arrays.asList(SHOWCONTROLNAME_ALL));

        List<String> showControl = new ArrayList(
                Arrays.asList(showControlName));

        showControlAll.removeAll(showControl);

        StringBuilder controlName = new StringBuilder();
        for (String nameHide : showControlAll) {
            controlName.append(nameHide).append(',');
            getView().setVisible(Boolean.FALSE,
                    new String[]{nameHide});
        }

        this.logger
                .info(
                        "ApprovalDealPageMobilePluginNew.showOrHideControls 隐藏的控件有:" + controlName);

        controlName = new StringBuilder();
        for (String nameShow : showControl) {
            controlName.append(nameShow).append(',');
            getView().setVisible(Boolean.TRUE,
                    new String[]{nameShow});
        }

        this.logger
                .info(
                        "ApprovalDealPageMobilePluginNew.showOrHideControls 显示的控件有:" + controlName);
    }

    /**
     * Fills the reject entry. A normal target row needs a nextNodeValue other than autoNode, no
     * end event, and non-empty deal-person text. Such a row gets an avatar, a node name, a person
     * value, and a label equal to the person text minus its last character. Any other row is
     * labelled with its node text, and its avatar and node name are hidden. An empty list hides
     * the entry and shows a "待定" label with a question icon instead.
     */
    private void setEntryEntityReject(List<Map<String, Object>> entryData) {
        IDataModel model = getModel();
        String entryName = ENTRYENTITY_REJECT;
        super.showClearEntryEntity(model, entryName);

        int i = 0;
        String nextdealPersonText = null;
        String nextdealPersonValue = null;
        String nameReject = null;
        boolean isShowLabel = false;
        boolean isShowImageapQuestion = false;
        if (0 < entryData.size()) {
            model.batchCreateNewEntryRow(entryName, entryData.size());

            CardEntry cardEntry = (CardEntry) getView().getControl(entryName);

            for (Map<String, Object> data : entryData) {
                // isEndEvent is cast and unboxed directly, so every row must carry it.
                if (!"autoNode".equals((String) data.get("nextNodeValue"))
                        && !((Boolean) data.get("isEndEvent")).booleanValue()
                        && !WfUtils.isEmptyString(data.get("nextDealPersonText"))) {
                    nextdealPersonText = data.get("nextDealPersonText").toString();
                    // Drops the last character of the person text, so "Li," becomes "Li".
                    nameReject = (String) nextdealPersonText.subSequence(0, nextdealPersonText
                            .length() - 1);

                    model.setValue(PICTUREFIELD_REJECT, data.get("avatar"), i);
                    model.setValue(NODENAME_REJECT, data
                            .get("nextNodeText"), i);
                    nextdealPersonValue = data.get("nextDealPersonValue").toString();
                    model.setValue(NODEVALUE_REJECT, nextdealPersonValue, i);
                } else {
                    nameReject = (String) data.get("nextNodeText");

                    cardEntry.setChildVisible(false, i, new String[]{"picturefield_reject"});

                    cardEntry.setChildVisible(false, i, new String[]{NODENAME_REJECT});
                }

                model.setValue(NAME_REJECT, nameReject, i);

                i++;
            }
        } else {
            getView().setVisible(Boolean.FALSE,
                    new String[]{entryName});
            Label labelap_todo = (Label) getView().getControl(LABELAP_TODO_REJECT);
            labelap_todo.setText(
                    ResManager.loadKDString(
                            "待定",
                            "ApprovalPluginNew_1",
                            "bos-wf-formplugin", new Object[0]));
            isShowLabel = true;
            isShowImageapQuestion = true;
        }
        // Both flags stay false when rows exist, so the pending label and question icon show only
        // for an empty list.
        getView().setVisible(Boolean.valueOf(isShowLabel),
                new String[]{LABELAP_TODO_REJECT});
        getView().setVisible(Boolean.valueOf(isShowImageapQuestion),
                new String[]{IMAGEAP_QUESTION_REJECT});

        // Here "dataItems" holds the row list itself, while setEntryEntityForOtherFunc caches a
        // whole params map. Which form is cached depends on the last branch taken.
        // showChooseRejectPage parses it as a List, and the transfer and circulation handlers
        // parse it as a Map.
        getPageCache().put("dataItems",
                SerializationUtils.toJsonString(entryData));

        String auditNumber = getPageCache().get("auditNumber");
        ILocaleString auditText = getAuditText(auditNumber);
        // The default reject opinion is filled in only when the ignoredefaultadvice setting is
        // explicitly true.
        Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
        if ((ignoreNextNode != null) && (ignoreNextNode)) {
            getModel().setValue(MSG_APPROVAL, auditText.toString());
        }
    }

    /**
     * Called from setDealPageInfo, after the person picker returns for approve, and by the recall
     * button. It fills the next-node rows and decides for each row whether the change-person icon
     * shows. The icon starts from isShowHref and is turned off for join nodes, for node types that
     * are not audit nodes, or when isAllowNextPerson says no.
     */
    private void setEntryEntityApproval(List<Map<String, Object>> entryData,
                                        String auditType, Boolean isShowHref) {
        IDataModel model = getModel();
        String entryName = ENTRYENTITY_NEXTNODE_MOB;
        super.showClearEntryEntity(model, entryName);

        int i = 0;
        boolean isShowImageapQuestion = false;
        String nextdealPersonText = null;
        String nextdealPersonValue = null;
        String userName = null;
        Label labelap_todo = (Label) getView().getControl(LABELAP_TODO);
        boolean isShowLabel = false;
        if (0 < entryData.size()) {
            AllowNextPersonSettingModel allowNextPersonSettingModel = null;
            // When the current task element is null, a null settings model is passed to
            // isAllowNextPerson.
            UserTask elements = (UserTask) getAuditTaskElements();
            if (null != elements) {
                allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
            }
            getView().setVisible(Boolean.TRUE,
                    new String[]{entryName});
            model.batchCreateNewEntryRow(entryName, entryData.size());

            //获取卡片分录的控件
            CardEntry cardEntry = (CardEntry) getView().getControl(entryName);

            boolean isShowHrefFinal = false;
            for (Map<String, Object> data : entryData) {
                // Reset for each row, so a row that turned the icon off does not carry that into
                // the next row.
                isShowHrefFinal = isShowHref.booleanValue();
                if (!"autoNode".equals((String) data.get("nextNodeValue"))
                        && !((Boolean) data.get("isEndEvent")).booleanValue()
                        && !WfUtils.isEmptyString(data.get(
                        "nextDealPersonText"))) {
                    // The pending label is hidden again after the loop anyway, because isShowLabel
                    // stays false whenever rows exist.
                    getView().setVisible(Boolean.FALSE,
                            new String[]{LABELAP_TODO});
                    model.setValue(PICTUREFIELD_NEXTNODE, data
                            .get("avatar"), i);
                    nextdealPersonText = data.get(
                            "nextDealPersonText").toString();
                    userName = (String) super.getRealValue(nextdealPersonText);
                    model.setValue(NODENAME, data
                            .get("nextNodeText"), i);
                } else {
                    userName = (String) data.get("nextNodeText");

                    //隐藏头像
                    cardEntry.setChildVisible(false, i, new String[]{"picturefield_nextnode"});

                    //隐藏节点名称
                    cardEntry.setChildVisible(false, i, new String[]{NODENAME});
                }
                //如果当前节点是聚合节点，则显示为非修改参与人样式
                if ((data.get("isJoinNode") != null) && ((Boolean) data.get("isJoinNode")).booleanValue()) {
                    isShowHrefFinal = false;
                }

                //设置userName
                model.setValue("approval_username", userName, i);
                //获取 参与人Id、参与人Name
                nextdealPersonValue = data.get("nextDealPersonValue").toString();
                //textfield_nextnodevalue
                if (WfUtils.isNotEmpty(nextdealPersonValue)) {
                    //截取 "_and_" 起的节点部分
                    int personValueIndex = nextdealPersonValue.indexOf("_and_");
                    String nodeValue = nextdealPersonValue.substring(personValueIndex,
                            nextdealPersonValue.length());
                    this.logger.info("是否修改了参与人:" + Boolean.parseBoolean(getPageCache().get(nodeValue)));
                    //设置
                    model.setValue(TEXTFIELD_NEXTNODEVALUE, nextdealPersonValue, i);
                }

                Object nodeType = data.get("nextNodeType");
                // The icon stays on only when the node type is present and is an audit node. An
                // empty or non-audit type turns it off.
                if ((isShowHrefFinal) && ((WfUtils.isEmptyString(nodeType)) || (!WfUtils.isAuditTypeNode(nodeType.toString())))) {
                    isShowHrefFinal = false;
                }

                if (isShowHrefFinal) {
                    // The second argument is true when the row has no nextDealPersonValueSb, and
                    // isAllowNextPerson then gives the final answer for the icon.
                    isShowHrefFinal = isAllowNextPerson(allowNextPersonSettingModel,
                            WfUtils.isEmptyString(data.get("nextDealPersonValueSb")));
                }

                cardEntry.setChildVisible(isShowHrefFinal, i, new String[]{IMAGEAP_CHANGEPERSON});

                i++;
            }
        } else {
            getView().setVisible(Boolean.FALSE,
                    new String[]{entryName});
            isShowLabel = true;
            isShowImageapQuestion = true;
            labelap_todo.setText(
                    ResManager.loadKDString(
                            "待定",
                            "ApprovalPluginNew_1",
                            "bos-wf-formplugin", new Object[0]));
        }
        getView().setVisible(Boolean.valueOf(isShowLabel), new String[]{LABELAP_TODO});
        getView().setVisible(Boolean.valueOf(isShowImageapQuestion),
                new String[]{IMAGEAP_QUESTION});

        // The recall button shows only when the cached isShowRecall is the string "true"; an
        // absent value parses as false.
        getView().setVisible(Boolean.parseBoolean(getPageCache().get("isShowRecall")),
                new String[]{BTN_RECALLMODIFY});

        getPageCache().put("dataItems",
                SerializationUtils.toJsonString(entryData));

        String auditNumber = getPageCache().get("auditNumber");
        ILocaleString auditText = getAuditText(auditNumber);

        // The default opinion is written only for approve and reject. Any other auditType leaves
        // the message field as it is.
        if (("approve".equals(auditType))) {
            getModel().setValue(MSG_APPROVAL, auditText.toString());
        } else {
            if ("reject".equals(auditType)) {
                getModel().setValue(MSG_APPROVAL, auditText.toString());
            }
        }
    }

    /**
     * Resolves the display text of an audit operation from three page-cache keys. A missing
     * processInstanceId or processDefinitionId throws a NumberFormatException in Long.valueOf.
     */
    private ILocaleString getAuditText(String auditNumber) {
        String processInstanceId = getPageCache().get("processInstanceId");
        String processDefinitionId = getPageCache().get("processDefinitionId");
        String nodeId = getPageCache().get("taskdefinitionkey");
        return PluginUtil.getAuditText(auditNumber, Long.valueOf(processInstanceId), Long.valueOf(processDefinitionId),
                nodeId);
    }

    /**
     * The key is lowercased to match the lowercase constants, and submit and reject share the
     * checking path in beforeShowSubmitFunc. The four person icons open the picker with the
     * callback id "showUserF7PageFromDetail", which closedCallBack sends on to
     * showDealDataFromUserF7.
     */
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();

        String btnName = btn.getKey().toLowerCase();

        this.logger.info("ApprovalDealPageMobilePluginNew.click 事件：" + btnName);

        CloseCallBack callBack = null;
        switch (btnName) {

            case BTN_RECALLMODIFY:
                showChangePersonRecall();
                break;
            case IMAGEAP_PROGRESS:
                showProgressPage();
                break;
            case IMAGEAP_REJECT:
                showChooseRejectPage();
                break;
            case MBARITEMAP_CANCEL:
                // "cancel" is returned to the parent before the page closes, so the parent can
                // tell a cancel from a result.
                getView().returnDataToParent("cancel");
                showClosePage();
                break;
            case MBARITEMAP_SUBMIT:
            case MBARITEMAP_REJECT:
                beforeShowSubmitFunc();
                break;
            case MBARITEMAP_TRANSFER:
                showSubmitTransferFunc();
                break;
            case MBARITEMAP_CIRCULATION:
                showSubmitCirculationFunc();
                break;
            case MBARITEMAP_REMINDER:
                showSubmitReminderFunc();
                break;
            case MBARITEMAP_COORDINATE:
                showSubmitCoordinateRequestFunc();
                break;
            case MBARITEMAP_COORDINATERP:
                showSubmitCoordinateResponseFunc();
                break;

            case IMAGEAP_CHANGEPERSON:
                callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                // Only the change-person picker is opened with the current selection.
                // getSelectedPersonValues also records the selected row's node range before the
                // picker opens.
                showUserF7PageByType("approve", "", "showUserF7PageFromDetail", getSelectedPersonValues(), callBack);
                break;
            case IMAGEAP_TRANSFERPERSON:
                callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                showUserF7PageByType("auditType_transfer",
                        WfConfigurationUtil.getTransferName(),
                        "showUserF7PageFromDetail", null, callBack);
                break;
            case IMAGEAP_CIRCULATIONPERSON:
                callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                showUserF7PageByType("audittype_circulation",
                        WfConfigurationUtil.getCirculationName(),
                        "showUserF7PageFromDetail", null, callBack);
                break;
            case IMAGEAP_COORDINATE:
                callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                showUserF7PageByType("audittype_coordinate",
                        WfConfigurationUtil.getCoordinateName(),
                        "showUserF7PageFromDetail", null, callBack);
        }
    }

    /**
     * Terminate only checks that the opinion is not blank, returns its text to the parent and
     * closes; no task-service call is made here. For other operations, a user who is no longer a
     * participant is stopped first. Pending coordinate records raise an OK/Cancel confirm, and
     * confirmCallBack calls showSubmitFunc on OK. The suspension check runs only on the branch
     * with no pending records.
     */
    private void beforeShowSubmitFunc() {
        String auditType = (String) getView().getFormShowParameter().getCustomParam("auditType");
        if ("terminate".equals(auditType)) {
            ILocaleString approvalMsg = (ILocaleString) getModel().getValue(MSG_APPROVAL);
            if (StringUtils.isBlank(approvalMsg) || StringUtils.isBlank(approvalMsg.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("请填写审批意见。", "ApprovalDealPageMobilePluginNew_28", "bos-wf-formplugin", new Object[0]));
                return;
            }
            getView().returnDataToParent(approvalMsg.getLocaleValue());
            getView().close();
            return;
        }
        String taskId = (String) getView().getFormShowParameter().getCustomParam("taskid");
        // An empty taskid is passed as null rather than parsed.
        boolean isParticipant = CoordinateRecordUtil.isParticipant(
                (WfUtils.isEmpty(taskId)) ? null : Long.valueOf(taskId),
                RequestContext.get().getUserId(),
                "participant");
        if (!isParticipant) {
            getView().showErrorNotification(ResManager.loadKDString("您已经不是任务的处理人，不能提交操作！", "ApprovalDealPageMobilePluginNew_25", "bos-wf-formplugin", new Object[0]));
            return;
        }
        boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
        if (isExistUndoCoordinateRecord) {
            getView().showConfirm(String.format(ResManager.loadKDString("该任务包含未处理的%s任务，是否继续提交？", "ApprovalDealPageMobilePluginNew_16", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBack_isContainUndoCoordinate"));
        } else {
            // Long.valueOf here requires a non-empty taskid.
            if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
                getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "ApprovalDealPageMobilePluginNew_27", "bos-wf-formplugin", new Object[0]));
                return;
            }
            showSubmitFunc();
        }
    }

    /**
     * Checks in order that the task row exists, that a coordinate record exists, that the task is
     * not suspended, and that an opinion is entered. The first check that fails shows its notice
     * and stops. On success the result text is built from the requester names cached by
     * setEntryEntityForCoordinaterp.
     */
    private void showSubmitCoordinateResponseFunc() {
        String taskid = getPageCache().get("taskid");
        boolean exists = WfUtils.exist("wf_task", taskid);
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
            return;
        }
        exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskid));
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if ((WfUtils.isNotEmpty(taskid)) && (TaskUtils.isTaskSuspended(Long.valueOf(taskid)))) {
            getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能协办，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_44", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ILocaleString taskCoordinateOpinion = (ILocaleString) getModel().getValue(MSG_APPROVAL);
        if (WfUtils.isEmpty(taskCoordinateOpinion)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("请输入%s意见。", "ApprovalPluginNew_4", "bos-wf-formplugin", new Object[0]), new Object[]{WfConfigurationUtil.getCoordinateName()}));
            return;
        }
        Boolean isSuccess = super.showSubmitTaskCoordinate(taskid,
                taskCoordinateOpinion, "attachment");
        if (isSuccess.booleanValue()) {
            String result = getTaskCoordinaterpSucMsg(getPageCache().get("taskCoordinateOwnerName"));
            ApprovalPluginUtil.showApprovalMobSuccessPage(String.format(ResManager.loadKDString("进行%s", "ApprovalPageMobilePluginNew_14", "bos-wf-formplugin", new Object[0]),
                            new Object[]{WfConfigurationUtil.getCoordinateName()}), result,
                    getView());
        }
    }

    /**
     * Reads the comma-joined ids from the "user_ids" cache key. Only after
     * showIsValSucForCoordinate passes does it parse them, check that the task exists, check the
     * coordinate record in task-coordinate mode, and check suspension. It then sends the request
     * with the ispublic value. WFEngineException messages are shown as they are; any other
     * exception shows its stack trace.
     */
    private void showSubmitCoordinateRequestFunc() {
        String userIdsFromCache = getPageCache().get("user_ids");
        ILocaleString coordinateMsg = (ILocaleString) getModel().getValue(MSG_APPROVAL);

        Boolean isValSucForCoordinate = showIsValSucForCoordinate(
                userIdsFromCache, coordinateMsg);

        if (isValSucForCoordinate.booleanValue()) {
            // "11,12" becomes [11, 12]. A blank segment, as in "11,,12", makes Long.valueOf throw.
            String[] userIdsArray = userIdsFromCache.split(",");
            List userIds = new ArrayList(userIdsArray.length);
            for (String userId : userIdsArray) {
                userIds.add(Long.valueOf(userId));
            }
            Long taskId = Long.valueOf(getPageCache().get("taskid"));

            boolean exists = QueryServiceHelper.exists("wf_task", taskId);
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
                return;
            }

            WorkflowService wfService = ServiceFactory
                    .getService(WorkflowService.class);
            TaskService taskService = wfService.getTaskService();

            // An absent custom parameter gives Boolean.valueOf(null), which is false, so the
            // record-exists check is skipped.
            Boolean isTaskCoodinate = Boolean.valueOf(
                    (String) getView().getFormShowParameter()
                            .getCustomParam("is_taskcoordinate"));
            if (isTaskCoodinate.booleanValue()) {
                exists = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
                if (!exists) {
                    getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            }

            if (TaskUtils.isTaskSuspended(taskId)) {
                getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能协办，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_44", "bos-wf-formplugin", new Object[0]));
                return;
            }

            Boolean isPublic = (Boolean) getModel().getValue("ispublic");
            try {
                String result = taskService.taskCoordinateRequest(taskId,
                        isTaskCoodinate, userIds, coordinateMsg,
                        Long.valueOf(RequestContext.get().getUserId()), isPublic);
                ApprovalPluginUtil.showApprovalMobSuccessPage(WfConfigurationUtil.getCoordinateName(),
                        result, getView());
            } catch (Exception e) {
                if (e instanceof WFEngineException)
                    getView().showErrorNotification(e.getMessage());
                else
                    getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。", "ApprovalDealPageMobilePluginNew_9", "bos-wf-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs every check instead of stopping at the first failure, so several notices can appear at
     * once. In task-coordinate mode "11,12" splits into two ids and fails the one-person rule.
     */
    private Boolean showIsValSucForCoordinate(String userIds, ILocaleString coordinateMsg) {
        boolean isSuccess = true;
        if (WfUtils.isEmpty(userIds)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择人员。",
                    "ApprovalDealPageMobilePluginNew_6",
                    "bos-wf-formplugin", new Object[0]));

            isSuccess = false;
        }

        Boolean isTaskCoodinate = Boolean.valueOf((String) getView().getFormShowParameter().getCustomParam("is_taskcoordinate"));
        if ((isTaskCoodinate.booleanValue()) && !WfUtils.isEmpty(userIds) && (userIds.split(",").length > 1)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s只能选择一个人！", "ApprovalDealPageMobilePluginNew_26", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
            isSuccess = false;
        }

        if (WfUtils.isEmpty(coordinateMsg)) {
            getView().showErrorNotification(ResManager.loadKDString("请输入内容。", "ApprovalDealPageMobilePluginNew_7", "bos-wf-formplugin", new Object[0]));
            isSuccess = false;
        }

        return Boolean.valueOf(isSuccess);
    }

    /**
     * Takes the node part after the first "_and_" in the selected row's value, so "u1_and_node2"
     * gives "node2". A row without the marker, or no selected row, gives null. That node value
     * sets the person range in the cache before the parent returns the selected person values.
     */
    private List<Object> getSelectedPersonValues() {

        String nodeValue = null;

        DynamicObject rowData = getSelectRowData(ENTRYENTITY_NEXTNODE_MOB);
        if (null != rowData) {
            Object nextNodeValueObj = rowData.get(TEXTFIELD_NEXTNODEVALUE);
            if (null != nextNodeValueObj) {
                String[] nextNodeValues = nextNodeValueObj.toString().split(
                        "_and_");
                if ((null != nextNodeValues) && (nextNodeValues.length > 1)) {
                    nodeValue = nextNodeValues[1];
                }
            }
        }
        setPageCacheForPersonRange(nodeValue);
        return super.getSelectedPersonValues(ENTRYENTITY_NEXTNODE_MOB,
                TEXTFIELD_NEXTNODEVALUE);
    }

    /**
     * The executionid custom parameter must be a Long for the cast to succeed. The success page
     * shows the showMsg text returned by the reminder call.
     */
    private void showSubmitReminderFunc() {
        ILocaleString reminderMsg = (ILocaleString) getModel().getValue(MSG_APPROVAL);
        if (WfUtils.isEmpty(reminderMsg)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("请输入%s意见！", "ApprovalDealPageMobilePluginNew_5", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getUrgeName()));
            return;
        }

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Long executionId = (Long) params.get("executionid");

        Map returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, reminderMsg, "submit");

        ApprovalPluginUtil.showApprovalMobSuccessPage(
                WfConfigurationUtil.getUrgeName(),
                (String) returnInfo.get("showMsg"), getView());
    }

    /**
     * Reads the cached "dataItems" as a map, which setEntryEntityForOtherFunc writes, and takes
     * the recipient ids from the first list entry. That means nextNodeMapList must be non-empty.
     * The success message reports how many ids were sent, so three recipients format as a count of
     * 3.
     */
    @SuppressWarnings("unchecked")
    public void showSubmitCirculationFunc() {

        Map<String, Object> customParam = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("dataItems"), Map.class);
        List<Map<String, Object>> returnDataList = (List<Map<String, Object>>) customParam.get("nextNodeMapList");
        Map<String, Object> returnData = (Map<String, Object>) ((List<?>) returnDataList).get(0);

        String circulationId = returnData.get("returnDataUserId").toString();

        if (WfUtils.isEmpty(circulationId)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%s人。", "ApprovalDealPageMobilePluginNew_1", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCirculationName()));
            return;
        }

        ILocaleString circulationMsg = (ILocaleString) getModel().getValue(MSG_APPROVAL);
        if (WfUtils.isEmpty(circulationMsg)) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("请输入%s内容。", "ApprovalDealPageMobilePluginNew_2", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCirculationName()));
            return;
        }
        List<Long> userIds = new ArrayList();
        // "5,6,7" yields three ids, and a single id without a comma yields one.
        if (circulationId.contains(",")) {
            String userIdsFromCache = circulationId;
            for (String userId : userIdsFromCache.split(",")) {
                userIds.add(Long.valueOf(userId));
            }
        } else {
            userIds.add(Long.valueOf(circulationId));
        }
        Map params = getView().getFormShowParameter().getCustomParams();
        // Unlike the transfer handler, taskid is read here from the form's custom parameters, not
        // from the cached map.
        Long taskId = Long.valueOf(params.get("taskid").toString());
        Long senderUserId = Long.valueOf(RequestContext.get().getUserId());
        WorkflowService wfService = ServiceFactory
                .getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        try {
            Map result = taskService.taskCirculation(taskId, userIds, circulationMsg, senderUserId);
            Boolean isSuccess = (Boolean) result.get("issuccess");
            // A false issuccess shows the service's message; any exception shows its stack trace.
            if (!isSuccess.booleanValue()) {
                getView().showErrorNotification(result.get("message").toString());
            } else {
                String ApprovalDealPageMobilePluginNew_10 = ResManager.loadKDString("已成功%1$s至 -- %2$s名联系人。", "ApprovalDealPageMobilePluginNew_10", "bos-wf-formplugin", new Object[0]);

                String successDetaiInfo = String.format(ApprovalDealPageMobilePluginNew_10,
                        WfConfigurationUtil.getCirculationName(), userIds.size());
                ApprovalPluginUtil.showApprovalMobSuccessPage(WfConfigurationUtil.getCirculationName(),
                        successDetaiInfo, getView());
            }
        } catch (Exception e) {
            getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("发送云之家消息失败。", "ApprovalDealPageMobilePluginNew_12", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * Takes both the first recipient entry and taskid from the cached "dataItems" map, stops if
     * the task is suspended, then lets the parent do the transfer. A null name from the parent
     * means no success page is shown.
     */
    @SuppressWarnings("unchecked")
    public void showSubmitTransferFunc() {

        Map<String, Object> customParam = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("dataItems"), Map.class);
        List<Map<String, Object>> returnDataList = (List<Map<String, Object>>) customParam.get("nextNodeMapList");
        Map<String, Object> returnData = (Map<String, Object>) ((List<?>) returnDataList).get(0);

        String taskid = (String) customParam.get("taskid");

        if ((WfUtils.isNotEmpty(taskid)) && (TaskUtils.isTaskSuspended(Long.valueOf(taskid)))) {
            getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能转交，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_43", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ILocaleString transferopinion = (ILocaleString) getModel().getValue(MSG_APPROVAL);
        Boolean transferSubscribe = (Boolean) getModel().getValue(SUBSCRIBE_TRANSFER);
        String transfererName = super.showSubmitTransfer(returnData, taskid, transferopinion, transferSubscribe);
        if (null != transfererName) {
            ApprovalPluginUtil.showApprovalMobSuccessPage(WfConfigurationUtil.getTransferName(), String.format(ResManager.loadKDString("已成功%s至 -- ", "ApprovalDealPageMobilePluginNew_13", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()) + transfererName + "!", getView());
        }
    }

    /**
     * Sets isFromApprovalDealPage in the custom parameters and opens the reject chooser as a modal
     * with the action id IMAGEAP_REJECT, so closedCallBack rebuilds the page from its result. The
     * rows already shown, cached as a list, are removed from the full dataItems array before it is
     * passed on.
     */
    private void showChooseRejectPage() {
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();

        customParam.put("isFromApprovalDealPage", Boolean.valueOf(true));

        Map<String, Object> getNextNodeMap = (Map<String, Object>) customParam.get("getNextNodeMap");
        if (null != getNextNodeMap) {
            JSONArray dataItems = (JSONArray) getNextNodeMap.get("dataItems");
            if (WfUtils.isNotEmptyForCollection(dataItems)) {
                String dateItemsStr = getPageCache().get("dataItems");
                if (WfUtils.isNotEmpty(dateItemsStr)) {
                    List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(dateItemsStr, List.class);
                    if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                        // removeAll matches by equals between the JSON array's elements and the
                        // deserialized cached maps.
                        dataItems.removeAll(nextNodeMapList);
                        customParam.put("dataItems", dataItems);
                    }
                }
            }
        }

        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Modal, "wf_approvalrejectmobile",
                customParam, "", getPluginName(), IMAGEAP_REJECT, getView());
    }

    /**
     * Routes each closed sub-page by its action id. Person picker results rebuild the rows, a
     * reject-chooser result re-runs setDealPageInfo, circulation and reminder result pages close
     * this page, and transfer, submit and reject pass their result up before closing. Confirming
     * the sensitive-field page resumes the submit.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("showUserF7PageFromDetail".equalsIgnoreCase(actionId)) {
            showDealDataFromUserF7(e);
        } else if (IMAGEAP_REJECT.equalsIgnoreCase(actionId)) {
            Map params = (Map) e.getReturnData();
            if (params != null) {
                // A null return, as when the chooser is closed without a choice, leaves the page
                // unchanged.
                setDealPageInfo(params);
            }
        } else if ((MBARITEMAP_CIRCULATION.equals(actionId)) || (MBARITEMAP_REMINDER.equals(actionId))) {
            showClosePage();
        } else if ((MBARITEMAP_TRANSFER.equals(actionId)) ||
                (MBARITEMAP_SUBMIT.equals(actionId)) || (MBARITEMAP_REJECT.equals(actionId))) {
            getView().returnDataToParent(e.getReturnData());
            showClosePage();
        } else if ("WfSensitiveCallBackFlag".equals(actionId)) {
            Map<String, Object> params = (Map) e.getReturnData();
            boolean isConfirm = ApprovalPluginUtil.setCloseSensitiveFieldPageData(params, getPageCache());
            if (isConfirm)
                showSubmitFunc();
        }
    }

    @SuppressWarnings({"unchecked"})
    protected void showDealDataFromUserF7(ClosedCallBackEvent e) {
        String type = getPageCache().get("showPageType");
        ListSelectedRowCollection returnDatas = null;
        Object returnData = e.getReturnData();
        if ((returnData instanceof ListSelectedRowCollection)) {
            returnDatas = (ListSelectedRowCollection) returnData;
        }
        if (null != returnDatas) {
            // The picker's type and title keys are removed once a collection comes back, and
            // before the empty and over-90 checks.
            getPageCache().remove("showPageType");
            getPageCache().remove("showPageTitle");

            int valueLength = returnDatas.size();
            if (0 == valueLength) {
                return;
            }

            if (valueLength > 90) {
                getView().showTipNotification(ResManager.loadKDString("当前设置参与人过多，不能超过90人，请重新设置。", "PartAssistPlugin_19", "bos-wf-formplugin", new Object[0]));
                return;
            }

            List<Object> returnUserIds = new ArrayList(returnDatas.size());
            for (ListSelectedRow selectedRow : returnDatas) {
                returnUserIds.add(selectedRow.getPrimaryKeyValue());
            }

            this.logger.info("showUserF7PageByType--endSelectEventListener--t.getData():          " + returnData);

            this.logger.info("showUserF7PageByType--endSelectEventListener--returnUIds:          " + returnUserIds);

            this.logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalDealPageMobilePluginNew.showDealDataFromUserF7 type：" + type + "，dataItems：" + getPageCache().get("dataItems"));


            Map<String, Object> customParam = null;

            // With no cached type, the code tries to parse "dataItems" as a map. If that fails,
            // for example because approval cached a list there, the type falls back to approve.
            if (null == type) {
                try {
                    customParam = (Map<String, Object>) SerializationUtils
                            .fromJsonString(getPageCache().get("dataItems"),
                                    Map.class);
                } catch (Exception e1) {
                    type = "approve";
                }
            }

            List<Map<String, Object>> returnDataList = getReturnDataListFromUserF7(returnUserIds, type);

            //审批
            if ("approve".equals(type)) {
                String showTips = super.getTipsForModifyPerson(returnDataList);
                if (WfUtils.isNotEmpty(showTips)) {
                    // A non-empty tip blocks the change and is shown for 5000.
                    getView().showTipNotification(showTips, Integer.valueOf(5000));
                } else {
                    List<Map<String, Object>> dataItems = setCloseModifyPageDataItems(
                            ENTRYENTITY_NEXTNODE_MOB, TEXTFIELD_NEXTNODEVALUE,
                            returnDataList);

                    getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));

                    // After a picker change the rows are rebuilt with the change-person icon
                    // allowed again, and each row is then narrowed as usual.
                    setEntryEntityApproval(dataItems, type, Boolean.valueOf(true));
                }
            } else {
                String entryName = null;
                if ("auditType_transfer".equals(type)) {
                    entryName = ENTRYENTITY_TRANSFER;
                } else if ("audittype_circulation".equals(type)) {
                    entryName = ENTRYENTITY_CIRCULATION;
                } else if ("audittype_coordinate".equals(type)) {
                    entryName = ENTRYENTITY_COORDINATE;
                    // For coordinate a failed showValidateCoordinate stops here, before the cached
                    // list is replaced.
                    if (!showValidateCoordinate(returnDataList)) {
                        return;
                    }
                }

                // customParam is still null when the type came from the cache, so the map is
                // parsed here instead.
                if (null == customParam) {
                    customParam = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("dataItems"),
                            Map.class);
                }

                // Swaps in the new people list so that the rebuilt rows and later submits see the
                // picker's choice.
                customParam.put("nextNodeMapList", returnDataList);

                getPageCache().put("dataItems", SerializationUtils.toJsonString(customParam));

                setEntryEntityForOtherFunc(customParam, entryName, type);
            }
        }
    }

    /**
     * Opens the progress page as a floating form with this form's custom parameters.
     */
    public void showProgressPage() {
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALPROGRESSPAGE,
                customParam, ResManager.loadKDString("会审进度", "ApprovalDealPageMobilePluginNew_14", "bos-wf-formplugin", new Object[0]), null, null, getView());
    }

    /**
     * Rebuilds the approval rows in approve mode from the items the parent restores.
     */
    private void showChangePersonRecall() {
        List<Map<String, Object>> dataItems = super.setChangePersonRecall();
        setEntryEntityApproval(dataItems, "approve", Boolean.valueOf(true));
    }

    /**
     * Reached from beforeShowSubmitFunc, from confirmCallBack and after the sensitive-field page
     * is confirmed. Four parameters are copied into the page cache, and each cast to String needs
     * a string or null value. If the sensitive-field check opens a form, the submit waits for that
     * form's callback. Otherwise the parent builds the submit argument from the opinion, subscribe
     * flag, page id, decision and cached "dataItems".
     */
    public void showSubmitFunc() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // The decision parameter must be present, because toString is called on it directly.
        String checkedValue = params.get("decision").toString();

        ILocaleString approvalMsg = (ILocaleString) getModel().getValue(MSG_APPROVAL);

        getPageCache().put("taskid", (String) params.get("taskid"));
        getPageCache().put("executionid", (String) params.get("executionid"));
        getPageCache().put("businesskey", (String) params.get("businesskey"));
        getPageCache().put("isPCShow", (String) params.get("isPCShow"));

        boolean subscribeSign = false;
        // Both flags must be present. The subscribe checkbox is read only when the task is not a
        // back-to-back vote and the task flag is true; otherwise subscribeSign stays false.
        boolean isBackToBackVote = Boolean.parseBoolean(params.get("isBackToBackVote").toString());
        boolean isYunzhijiaTask = Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());

        if ((!isBackToBackVote) && (isYunzhijiaTask)) {
            subscribeSign = ((Boolean) getModel().getValue(SUBSCRIBESIGN)).booleanValue();
        }

        // The node type passed to the sensitive-field check follows the same task flag.
        String nodeType = isYunzhijiaTask ? "YunzhijiaTask" : "AuditTask";
        if (ApprovalPluginUtil.senstiveFieldChangeShowForm(getView(), this, getTaskService(), getAuditType(checkedValue), "mob", nodeType)) {
            return;
        }

        JSONObject arg = super.showSubmitApprovalData(approvalMsg, subscribeSign, getView().getPageId(), checkedValue, getPageCache().get("dataItems"));

        // isPCShow must be present; apptype is added only when it is set.
        String isPCShow = params.get("isPCShow").toString();
        arg.put("isPCShow", isPCShow);
        if (null != params.get("apptype")) {
            arg.put("apptype", params.get("apptype").toString());
        }

        Boolean isSubmitSuccess = Boolean.valueOf(super.submitData(arg));
        if (isSubmitSuccess.booleanValue()) {
            String preTitle = ResManager.loadKDString("操作", "ApprovalDealPageMobilePluginNew_15", "bos-wf-formplugin", new Object[0]);
            ApprovalPluginUtil.showApprovalMobSuccessPage(preTitle, null, getView());
        }
    }

    /**
     * True when the picker returned exactly the current people in any order: [1,2] against [2,1]
     * matches, while [1,2] against [1,3] does not.
     */
    protected boolean isCancel(List<Object> returnOpenIds) {
        List selectedPersonValues = getSelectedPersonValues();
        return (selectedPersonValues.size() == returnOpenIds.size()) && (selectedPersonValues.containsAll(returnOpenIds));
    }

    private void showClosePage() {
        IDataModel model = getModel();
        // Clears the model's changed flag so the close is not treated as leaving unsaved edits.
        model.setDataChanged(false);
        getView().close();
    }

    /**
     * The parent's handler runs first. Only Yes or OK goes on, and any other result returns.
     * isSubmitWhenNoNextPerson stores "true" under its own id and submits again, while the
     * pending-coordinate confirm submits directly.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Boolean callBackSure = Boolean.valueOf((MessageBoxResult.Yes.equals(callBackResult)) || (MessageBoxResult.OK.equals(callBackResult)));
        if (!callBackSure.booleanValue()) {
            return;
        }
        if (callBackId.equals("isSubmitWhenNoNextPerson")) {
            getPageCache().put(callBackId, callBackSure.toString());
            showSubmitFunc();
        } else if (callBackId.equals("callBack_isContainUndoCoordinate")) {
            showSubmitFunc();
        }
    }
}
