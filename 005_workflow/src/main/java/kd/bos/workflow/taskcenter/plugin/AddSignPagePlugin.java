/*
 * Drives the form for adding signers (extra approvers) to a workflow task, either before or after
 * the current approval. On creation it reads the task id from the form's custom parameters and
 * looks for an existing "addsignafter" dynamic resource. If one exists, it parses the resource's
 * BPMN content into an AddSignInfo and copies it into the model. Clicks, property changes and row
 * deletions keep the panels in step with the signer list held in the "entryentity" card entry.
 * Confirming validates the model, asks the user to confirm, rebuilds an AddSignInfo from the model
 * and page cache, and sends it to the task service; clearing after-sign content also goes through
 * the task service. State shared across calls is the signer entry, the "addsigndealtype" codes
 * ("1", "2", "3"), and the page-cache keys NODENAMES (JSON list of node names) and ONLYONEUSER.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.UserEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeAddSignAddUserCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeAddSignConfirmCustomEvent;

/**
 * Implements ClickListener so that click() receives clicks from the controls registered in
 * registerListener. Dialog and confirm results come back through closedCallBack and
 * confirmCallBack and are told apart by the action ids defined below.
 */
public class AddSignPagePlugin extends AbstractWorkflowPlugin implements ClickListener {

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * plugin.
     */
    private static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

    // 加签用户列表
    private final static String CARDENTRYFIXROWAP = "cardentryfixrowap";

    // 手机端加签用户panel
    private final static String FLEXPANELAP5 = "flexpanelap5";

    private final static String BTNOK = "confirm";

    // 审批方式Panel
    private final static String DEALTYPEPANEL = "dealtypepanel";

    // 云之家审批方式Panel
    private final static String YZJTYPEPANEL = "yzjtypepanel";

    // 加签加的人员Panel
    private final static String FLEXADDUSER = "flex_adduser";

    // 手机端添加加签人员组件
    private final static String ADDUSER = "adduser";

    // 删除后加签信息
    private final static String CLEAR = "clear";

    // 前加签确认后请求提交前的回调标志
    private final static String ADDSIGNBEFORECAllBACK = "addSignBeforeCallBack";

    // 后加签确认后请求提交前的回调标志
    private final static String ADDSIGNAFTERCAllBACK = "addSignAfterCallBack";

    // 删除后加签确认后请求提交前的回调标志
    private final static String ADDSIGNCLEARCALLBACK = "addSignClearCallBack";

    // 编辑节点名称确认回调标志
    private final static String EDITADDSIGNNAMECALLBACK = "editAddSignNameCallBack";
    
    // 加签用户Id属性名
    private final static String USERID = "userid";

    // 加签用户列表标识
    private final static String ENTRYENTITY = "entryentity";

    // 加签人员后的回调标志
    private final static String ADDUSERCALLBACK = "addUserCallBack";

    private final static char FLAG = ':';

    // 箭头控件
    private final static String ARROW = "arrow";

    private final static int ONE = 1;
    
    /**
     * Text field that shows the comma-joined names of all nodes when signers approve in sequence
     * (deal type "2").
     */
    private final static String ADDSIGNNAME = "addsignname";
    
    /**
     * Locale-string field that holds the single node name used in every deal type other than
     * sequence.
     */
    private final static String ADDSIGNNAME_SINGLE = "addsignname1";
    
    private final static String ADDDIGNNAMEICON = "addsignnameicon";
    
    /**
     * Page-cache key for a JSON list of LocaleString node names. It is written on load and after
     * the name editor closes, passed to the editor forms, and read back in getAddSingInfo.
     */
    private final static String NODENAMES = "nodenames";
    
    /**
     * Page-cache flag for the one-signer mode, read with Boolean.parseBoolean. A missing value
     * parses to false, so multi-selection is the default.
     */
    private final static String ONLYONEUSER = "onlyoneuser";
    
    /**
     * 注册界面监听(注：ClickListener要调用addClickListeners)
     */
    public void registerListener(EventObject e) {
        // These keys must match the case labels in click, which compares the lower-cased control
        // key.
        this.addClickListeners(BTNOK,FLEXADDUSER,ADDUSER,CLEAR,ADDSIGNNAME,ADDDIGNNAMEICON);

    }

    /**
     * Fills the form from saved after-sign data. Long.valueOf fails if the "taskid" custom
     * parameter is missing or not numeric, so the opener must always pass it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化加签信息
        Long taskId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("taskid"));
        // Only resources of type "addsignafter" are loaded. A before-sign has no stored plan to
        // edit here.
        List<IDynamicResourceItem> iDynamicResourceItems =
            DynProcessProcessorHelper.getDynamicResourceItem(taskId, "addsignafter"); // 后加签
        // 已存在后加签信息
        if (iDynamicResourceItems != null && !iDynamicResourceItems.isEmpty()) {
            // Only the first resource item is read. A null result (no add-sign task in the
            // content) leaves every field at its default.
            AddSignInfo addSignInfo = convertContentToAddSignInfo(iDynamicResourceItems.get(0)); // 目前支持一个后加签方案
            if (addSignInfo != null) {
                // 1.加签说明
                Map<String, String> addSiggMsgMap = addSignInfo.getAddSingMsg();
                // Rebuilds the explanation in three languages. Each stored value has the form
                // "<prefix>:<text>" and getAddSignMsgByKey keeps only the text after the first
                // colon.
                ILocaleString addSignMsg = new LocaleString();
                addSignMsg.put(Lang.zh_CN.name(), this.getAddSignMsgByKey(addSiggMsgMap, Lang.zh_CN.name()));
                addSignMsg.put(Lang.zh_TW.name(), this.getAddSignMsgByKey(addSiggMsgMap, Lang.zh_TW.name()));
                addSignMsg.put(Lang.en_US.name(), this.getAddSignMsgByKey(addSiggMsgMap, Lang.en_US.name()));
                this.getModel().setValue("addsignmsg", addSignMsg);
                // 2.加签方式
                if ("addsignbefore".equals(addSignInfo.getAddSignType())) {
                    this.getModel().setValue("addsigntype", 1);
                    this.getView().setVisible(Boolean.FALSE, CLEAR);
                } else {
                    this.getModel().setValue("addsigntype", 2);
                }
                // 3.允许被加签人加签
                this.getModel().setValue("allowaddsign", addSignInfo.getAllowAddSign());
                // 4.审批方式
                if ("anyone".equals(addSignInfo.getAddSignDealType())) {
                    this.getModel().setValue("addsigndealtype", 1);
                } else if ("seq".equals(addSignInfo.getAddSignDealType())) {
                    this.getModel().setValue("addsigndealtype", 2);
                } else if ("yzj".equals(addSignInfo.getAddSignDealType())) {
                    this.getModel().setValue("addsigndealtype", 3);
                }
                // 5.加签人员
                updateEntryentityData(addSignInfo.getUserIds());
                if ("passByOne".equals(addSignInfo.getYzjType())) {
                    this.getModel().setValue("yzjtype", 1);
                } else {
                    this.getModel().setValue("yzjtype", 2);
                }
                // 如果不是云之家审批方式，隐藏云之家审批类型
                if ("yzj".equals(addSignInfo.getAddSignDealType())) {
                    this.getView().setVisible(Boolean.TRUE, YZJTYPEPANEL);
                }else {
                    this.getView().setVisible(Boolean.FALSE, YZJTYPEPANEL);
                }
                // 如果是单人加签，隐藏审批方式
                if (addSignInfo.getUserIds().size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, DEALTYPEPANEL);
                    this.getView().setVisible(Boolean.FALSE, YZJTYPEPANEL);
                }
                // Caches the names as JSON for later editing and joins them with ", ". For
                // example, names "A" and "B" give "A, B, ", and cutting the last two characters
                // leaves "A, B". The first name also fills the single-node field.
                List<LocaleString> nodeNames = addSignInfo.getNodeNames();
                if(nodeNames != null && !nodeNames.isEmpty()) {
                    this.getPageCache().put(NODENAMES, SerializationUtils.toJsonString(nodeNames));
                    StringBuilder nodeNameStr = new StringBuilder();
                    for(LocaleString nodeName : nodeNames) {
                        nodeNameStr.append(nodeName.getLocaleValue()).append(", ");
                    }
                    this.getModel().setValue(ADDSIGNNAME, nodeNameStr.substring(0, nodeNameStr.length()-2));
                    this.getModel().setValue(ADDSIGNNAME_SINGLE, nodeNames.get(0).getLocaleValue());
                }
                // Only sequential mode shows the joined multi-node name field (and its mobile
                // panel). Every other mode shows the single-name field.
                if("2".equals((String)this.getModel().getValue("addsigndealtype"))) {
                    this.getView().setVisible(Boolean.TRUE, ADDSIGNNAME);
                    if ("mobile".equals(getDevice())) {
                        this.getView().setVisible(Boolean.TRUE, FLEXPANELAP5);
                    }
                    this.getView().setVisible(Boolean.FALSE, ADDSIGNNAME_SINGLE);
                }else {
                    this.getView().setVisible(Boolean.FALSE, ADDSIGNNAME);
                    if ("mobile".equals(getDevice())) {
                        this.getView().setVisible(Boolean.FALSE, FLEXPANELAP5);
                    }
                    this.getView().setVisible(Boolean.TRUE, ADDSIGNNAME_SINGLE);
                }
                // In one-signer mode an already loaded signer hides the list and the add button,
                // so no second person can be picked.
                boolean onlyOneUser = Boolean.parseBoolean(this.getPageCache().get(ONLYONEUSER));
                if (onlyOneUser) {
                    this.getView().setVisible(Boolean.FALSE,CARDENTRYFIXROWAP);
                    this.getView().setVisible(Boolean.FALSE, FLEXADDUSER);
                }
            }
        } else { // 没有后加签数据
            // With no saved after-sign plan there are no signers yet, so the mode panels and clear
            // button start hidden. Both name fields are seeded from the configured default
            // add-sign node name.
            this.getView().setVisible(Boolean.FALSE, DEALTYPEPANEL);
            this.getView().setVisible(Boolean.FALSE, YZJTYPEPANEL);
            this.getView().setVisible(Boolean.FALSE, CLEAR);
            LocaleString addSignName = WfConfigurationUtil.getAddSignNameLocaleString();
            this.getModel().setValue("addsignname1", addSignName);
            this.getModel().setValue("addsignname", addSignName.getLocaleValue());
        }
    }
    
    /**
     * Turns a stored dynamic resource into an AddSignInfo. It first uses the content's value for
     * the current locale. If that is empty, it falls back to the first non-empty value of any
     * language in key-set order.
     */
    private AddSignInfo convertContentToAddSignInfo(IDynamicResourceItem iDynamicResourceItem) {
        ILocaleString content = iDynamicResourceItem.getContent();
        String contentStr = null;
        if (WfUtils.isNotEmpty(content)) {
            contentStr = content.getLocaleValue();
        }
        if (WfUtils.isEmpty(contentStr)) {
            Set<String> set = content.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                contentStr = content.get(key);
                if (WfUtils.isNotEmpty(contentStr)) {
                    break;
                }
            }
        }
        // Scans the main process only up to the first SequenceFlow. It collects the AuditTask
        // elements flagged as add-sign, which are the nodes inserted by the plan. For example,
        // [taskA, taskB, flow, ...] with both flagged yields two elements.
        BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(contentStr);
        List<FlowElement> flowElementList = dynBpmnModel.getMainProcess().getFlowElementList();
        List<FlowElement> addSignElements = new ArrayList<FlowElement>();
        for (FlowElement flowElement : flowElementList) {
            if ((flowElement instanceof AuditTask) && (((AuditTask)flowElement).isAddSign())) {
                addSignElements.add(flowElement);
            }
            if (flowElement instanceof SequenceFlow) {
                break;
            }
        }
        // A null result tells afterCreateNewData to leave the form untouched.
        if (addSignElements.isEmpty()) {
            return null;
        }
        List<Long> userIds = getParticipants(addSignElements);
        // The flags, message and approval model come from the first collected element only. The
        // type comes from the resource item, not from the BPMN content.
        boolean allowAddSign = ((AuditTask)addSignElements.get(0)).isCountersigned();
        String addSignType = iDynamicResourceItem.getType();
        Map<String, String> addSingMsg = getAddSignMsg(addSignElements);
        String addSignDealType = getAddSignDealType(addSignElements, userIds);
        String yzjType = getYzjType(addSignElements);
        List<LocaleString> nodeNames = getNodeNames(content);
        AddSignInfo addSignInfo = new AddSignInfo();
        addSignInfo.setUserIds(userIds);
        addSignInfo.setAllowAddSign(allowAddSign);
        addSignInfo.setAddSignDealType(addSignDealType);
        addSignInfo.setAddSignType(addSignType);
        addSignInfo.setAddSingMsg(addSingMsg);
        addSignInfo.setYzjType(yzjType);
        addSignInfo.setNodeNames(nodeNames);
        return addSignInfo;
    }
    
    /**
     * Parses the content once per language and pairs names by element index i. Each language's
     * element list must therefore have the same order and at least as many entries as the zh_CN
     * list up to the first SequenceFlow.
     */
    private List<LocaleString> getNodeNames(ILocaleString content) {
        List<LocaleString> nodeNames = new ArrayList<LocaleString>();
        BpmnModel zhBpmnModel = ProcessDefinitionUtil.getBpmnModel(content.getLocaleValue_zh_CN());
        BpmnModel twBpmnModel = ProcessDefinitionUtil.getBpmnModel(content.getLocaleValue_zh_TW());
        BpmnModel enBpmnModel = ProcessDefinitionUtil.getBpmnModel(content.getLocaleValue_en());
        List<FlowElement> flowElements= zhBpmnModel.getMainProcess().getFlowElementList();
        for(int i =0;i<flowElements.size();i++) {
            FlowElement flowElement = flowElements.get(i);
            if ((flowElement instanceof AuditTask) && (((AuditTask)flowElement).isAddSign())) {
                String zhName = flowElement.getName();
                String twName = twBpmnModel.getMainProcess().getFlowElementList().get(i).getName();
                String enName = enBpmnModel.getMainProcess().getFlowElementList().get(i).getName();
                LocaleString name = new LocaleString();
                name.put(Lang.zh_CN.name(), zhName);
                name.put(Lang.zh_TW.name(), twName);
                name.put(Lang.en_US.name(), enName);
                nodeNames.add(name);
            }
            if (flowElement instanceof SequenceFlow) {
                break;
            }
        }
        
        return nodeNames;
    }
    
    /**
     * Returns the business model of a YunzhijiaTask as the vote rule. Any other element type
     * defaults to "passByOne".
     */
    private String getYzjType(List<FlowElement> addSignElements) {
        if (addSignElements.get(0) instanceof YunzhijiaTask) {
            YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)addSignElements.get(0);
            return yunzhijiaTask.getBusinessModel();
        }
        return "passByOne";
    }

    /**
     * Checks run in this order: more than one add-sign element means "seq", whatever its type; a
     * single YunzhijiaTask means "yzj"; one user id means "one"; otherwise "anyone". For example,
     * one AuditTask with three person participants gives "anyone".
     */
    private String getAddSignDealType(List<FlowElement> addSignElements, List<Long> userIds) {
        if (addSignElements.size() > 1) {
            return "seq";
        }
        if (addSignElements.get(0) instanceof YunzhijiaTask) {
            return "yzj";
        }
        if (userIds.size() == 1) {
            return "one";
        }
        return "anyone";
    }

    /**
     * The explanation map is read from the first add-sign element only, keyed by language name.
     */
    private Map<String, String> getAddSignMsg(List<FlowElement> addSignElements) {
        AuditTask auditTask = ((AuditTask)addSignElements.get(0));
        return auditTask.getAddSignMsg();
    }
    
    /**
     * Collects the values of "person" participants in element order, parsed as Long. Other
     * participant types and empty values are skipped. Duplicates stay in the list until
     * updateEntryentityData turns it into a set.
     */
    private List<Long> getParticipants(List<FlowElement> addSignElements) {
        List<Long> userIds = new ArrayList<Long>();
        for (FlowElement addSignElement : addSignElements) {
            AuditTask auditTask = (AuditTask)addSignElement;
            ParticipatantModel participatantModel = auditTask.getParticipant();
            List<ParticipantModelEntityImpl> participants = participatantModel.getParticipant();
            for (ParticipantModelEntityImpl participant : participants) {
                if ("person".equals(participant.getType()) && WfUtils.isNotEmpty(participant.getValue())) {
                    userIds.add(Long.valueOf(participant.getValue()));
                }
            }
        }
        return userIds;
    }
    
    /**
     * A missing or empty value yields "". Otherwise the text after the first ':' is kept; for
     * example "X adds sign, note:check" gives "check". With no colon, indexOf returns -1 and the
     * whole value is kept.
     */
    private String getAddSignMsgByKey(Map<String, String> addSiggMsgMap, String lang) {
        String value = addSiggMsgMap.get(lang);
        if (WfUtils.isEmpty(value))
            return "";
        return value.substring(value.indexOf(':') + 1, value.length());
    }

    /**
     * 展示加签多人审批方式，云之家审批类型
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The deal type is read after the change has been applied, so both branches below see the
        // new value.
        String name = e.getProperty().getName();
        String addSignDealType = (String)this.getModel().getValue("addsigndealtype");
        // Only the after-sign type can be cleared, so the clear button follows the type radio.
        if ("addsigntype".equals(name)) {
            String addSignType = (String)this.getModel().getValue("addsigntype");
            if ("1".equals(addSignType)) {
                this.getView().setVisible(Boolean.FALSE, CLEAR);
            } else if ("2".equals(addSignType)) {
                this.getView().setVisible(Boolean.TRUE, CLEAR);
            }
        } else if ("addsigndealtype".equals(name)) {
            if ("3".equals(addSignDealType)) {
                this.getView().setVisible(Boolean.TRUE, YZJTYPEPANEL);
            } else {
                this.getView().setVisible(Boolean.FALSE, YZJTYPEPANEL);
            }
            hideOrShowArrows();
        }else if(ADDSIGNNAME.equals(name)) {
            String value = (String)this.getModel().getValue(ADDSIGNNAME);
            if(WfUtils.isEmpty(value)) {
                this.getPageCache().remove(NODENAMES);
            }
        }
        // Runs after every property change: the multi-node name field is shown only when there are
        // at least two signers in sequential mode; otherwise the single-name field is shown.
        DynamicObjectCollection existUser = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        if(existUser!=null && existUser.size() >1 && "2".equals(addSignDealType)) {
            this.getView().setVisible(Boolean.TRUE, ADDSIGNNAME);
            if ("mobile".equals(getDevice())) {
                this.getView().setVisible(Boolean.TRUE, FLEXPANELAP5);
            }
            this.getView().setVisible(Boolean.FALSE, ADDSIGNNAME_SINGLE);
        }else {
            this.getView().setVisible(Boolean.FALSE, ADDSIGNNAME);
            if ("mobile".equals(getDevice())) {
                this.getView().setVisible(Boolean.FALSE, FLEXPANELAP5);
            }
            this.getView().setVisible(Boolean.TRUE, ADDSIGNNAME_SINGLE);
        }
    }

    /**
     * 隐藏或展示加签人列表前的箭头
     */
    private void hideOrShowArrows() {
        // Arrows link cards in sequential mode. For example, with three signers in mode "2", rows
        // 0 and 1 show their arrow and row 2 does not, because the last row never shows one. A
        // single signer shows none, and an empty list returns early without touching the grid.
        String addSignDealType = (String)this.getModel().getValue("addsigndealtype");
        boolean show = "2".equals(addSignDealType);
        DynamicObjectCollection userObjects =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        if (userObjects == null || userObjects.isEmpty()) {
            return;
        }
        if (userObjects.size() == 1) {
            show = false;
        }
        CardEntry grid = this.getControl(ENTRYENTITY);
        for (int i = 0; i < userObjects.size(); i++) {
            if (i == (userObjects.size() - 1)) { // 最末行
                grid.setChildVisible(false, i, ARROW);
            } else {
                grid.setChildVisible(show, i, ARROW);
            }

        }
    }

    /**
     * 按钮点击事件
     */
    public void click(EventObject evt) {
        // The key is lower-cased before matching, so the constants in the case labels must stay
        // lower-case.
        Control sourceControl = (Control)evt.getSource();
        String key = sourceControl.getKey().toLowerCase();
        switch (key) {
            case BTNOK:
                comfirm();// 加签确认
                break;
            case FLEXADDUSER:// 选择加签人员
                addSignUser();
                break;
            case ADDUSER:// 选择加签人员
                addSignUser();
                break;
            case CLEAR:// 清除后加签信息
                clearPageInfo();
                break;
            case ADDSIGNNAME: //PC编辑节点名称
                editAddSignNameForPC();
                break;
            case ADDDIGNNAMEICON: //Mobile编辑节点名称
                editAddSignNameForMobile();
                break;
            default:
                break;
        }
    }
    
    /**
     * Opens the PC name editor as a modal, passing the node count and any cached names. The edited
     * list comes back through closedCallBack under EDITADDSIGNNAMECALLBACK.
     */
    private void editAddSignNameForPC() {
        String nodeNum = beforeEditAddSignName();
        if(nodeNum != null) {
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_addsignname");
            parameter.setCustomParam("nodenum", nodeNum);
            parameter.setCustomParam(NODENAMES, this.getPageCache().get(NODENAMES));
            parameter.setCloseCallBack(new CloseCallBack(this, EDITADDSIGNNAMECALLBACK));
            this.showForm(parameter);
        }
    }
    
    /**
     * Mobile variant of the name editor: a floating form with the add-sign title, using the same
     * parameters and callback as the PC editor.
     */
    private void editAddSignNameForMobile() {
        String nodeNum = beforeEditAddSignName();
        if (nodeNum != null) {
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setCaption(WFMultiLangConstants.getTitleAddSign());
            parameter.setFormId("wf_addsignnamemobile");
            parameter.setCustomParam("nodenum", String.valueOf(nodeNum));
            parameter.setCustomParam(NODENAMES, this.getPageCache().get(NODENAMES));
            parameter.setCloseCallBack(new CloseCallBack(this, EDITADDSIGNNAMECALLBACK));
            this.showForm(parameter);
        }
    }
    
    /**
     * Returns the number of nodes to name as a string, or null after showing a message. Sequential
     * mode with two or more signers needs one name per signer; every other case needs one. For
     * example, 12 signers in mode "2" gives "12", which exceeds the limit of 10 and returns null.
     */
    private String beforeEditAddSignName() {
        DynamicObjectCollection userObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        if (userObjects == null || userObjects.isEmpty()) {
            this.getView()
                .showMessage(ResManager.loadKDString("请先选择加签人！", "AddSignPagePlugin_12", BOS_WF_FORMPLUGIN));
            return null;
        }
        
        String nodeNum;
        String addSignDealTypeValue = (String)this.getModel().getValue("addsigndealtype");
        if (userObjects.size() > 1 && "2".equals(addSignDealTypeValue)) {
            nodeNum = String.valueOf(userObjects.size());
        } else {
            nodeNum = "1";
        }
        if(Integer.parseInt(nodeNum) > 10) {
            this.getView().showMessage(ResManager.loadKDString("已超过最大值10个节点，请验证真实需求！", "AddSignPagePlugin_13", BOS_WF_FORMPLUGIN));
            return null;
        }
        return nodeNum;
    }
    
    /**
     * Only asks for confirmation. The server call and page reset run in confirmCallBack under
     * ADDSIGNCLEARCALLBACK.
     */
    private void clearPageInfo() {
        this.getView().showConfirm(ResManager.loadKDString("确定要删除当前节点后加签的内容吗？", "AddSignPagePlugin_0", BOS_WF_FORMPLUGIN),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ADDSIGNCLEARCALLBACK));
    }

    /**
     * 添加加签人员
     */
    private void addSignUser() {
        // On mobile in one-signer mode, a second pick is refused before the picker opens. The PC
        // picker enforces the same limit by switching to single selection.
        String device = this.getDevice();
        if ("mobile".equals(device)) {
            boolean onlyOneUser = Boolean.parseBoolean(this.getPageCache().get(ONLYONEUSER));
            if(onlyOneUser) {
                DynamicObjectCollection userObjects =
                        this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
                if(userObjects != null && userObjects.size()==1) {
                    this.getView().showTipNotification(ResManager.loadKDString("加签只能选择一个人。", "AddSignPagePlugin_9", BOS_WF_FORMPLUGIN));
                    return;
                }
            }
            addUserForMobile();
        } else {
            addUserForPC();
        }
    }

    /**
     * Opens the bos_user lookup through the "bos_usertreelistf7" form at 960x580, with frequent
     * users shown. Results return through closedCallBack under ADDUSERCALLBACK.
     */
    private void addUserForPC() {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setBillFormId("bos_user");
        para.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        boolean onlyOneUser = Boolean.parseBoolean(this.getPageCache().get(ONLYONEUSER));
        if(onlyOneUser) {
            para.setMultiSelect(false);
        }else {
            para.setMultiSelect(true);
        }
        para.setCloseCallBack(new CloseCallBack(this, ADDUSERCALLBACK));
        para.setCaption(ResManager.loadKDString("请选择加签人", "AddSignPagePlugin_1", BOS_WF_FORMPLUGIN));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        List<QFilter> qFilters = new ArrayList<QFilter>();
        // 增加可由扩展插件修改过滤条件的事件
        BeforeAddSignAddUserCustomEvent args = beforeAddUserCustomEvent(qFilters);
        qFilters = args.getQFilters();
        if (!qFilters.isEmpty()) {
            para.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
        // The enabled-user filter is appended after the extension event, so it is part of every PC
        // lookup whatever the extensions return.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        qFilters.add(qFilter);
        listFilterParameter.setQFilters(qFilters);
        para.setListFilterParameter(listFilterParameter);
        para.setFormId("bos_usertreelistf7");
        para.setCustomParam("externalUserType", "all");
        para.setShowFrequent(true); // 显示常用
        showForm(para);
    }

    /**
     * Uses the hidden user F7 control on the form. The listener attaches the close callback and
     * the single or multiple mode when the selection dialog opens, then the filters from the
     * extension event are applied and the dialog is shown.
     */
    private void addUserForMobile() {
        UserEdit userEdit = (UserEdit)this.getView().getControl("userf7control");
        CloseCallBack closeCallBack = new CloseCallBack(this, ADDUSERCALLBACK);
        // 注册客户端选择change事件监听
        userEdit.addDataSelectEventListener(dataSelectEvent -> {
            dataSelectEvent.setCloseCallBack(closeCallBack);
            boolean onlyOneUser = Boolean.parseBoolean(this.getPageCache().get(ONLYONEUSER));
            if(onlyOneUser) {
                dataSelectEvent.setMultiple(false);
            }else {
                dataSelectEvent.setMultiple(true);
            }
        });
        BeforeAddSignAddUserCustomEvent args = beforeAddUserCustomEvent(new ArrayList<QFilter>());
        userEdit.setQFilters(args.getQFilters());
        userEdit.showDataSelect();
    }

    // 调用加签人过滤事件，获取过滤条件
    private BeforeAddSignAddUserCustomEvent beforeAddUserCustomEvent(List<QFilter> qFilters) {
        BeforeAddSignAddUserCustomEvent args = new BeforeAddSignAddUserCustomEvent(this.getView(),
            "selectAddSignUserIsolation", "addSignselectUser", null, qFilters);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }

    /**
     * 确认表单回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Cancelled dialogs return null data and are ignored.
        if (e.getReturnData() == null) {
            return;
        }
        if (ADDUSERCALLBACK.equals(e.getActionId())) { // 添加加签人
            addSignUserCallBack(e);
        }else if(EDITADDSIGNNAMECALLBACK.equals(e.getActionId())) { // 编辑节点名称
            // Each returned name must have a value in the request language. The first empty one
            // shows a tip, clears the joined field and returns without updating the cache.
            // Otherwise the names are joined with ", " and the full list is cached as JSON.
            List<LocaleString> returnData = (List<LocaleString>)e.getReturnData();
            StringBuilder nodeNames = new StringBuilder();
            for(LocaleString nodeName : returnData) {
                String currentNodeName = (String) nodeName.get(RequestContext.get().getLang().name());
                if (WfUtils.isEmpty(currentNodeName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("节点名称不能为空。", "AddSignPagePlugin_11", BOS_WF_FORMPLUGIN));
                    this.getModel().setValue(ADDSIGNNAME, "");
                    return;
                }
                nodeNames.append((String)  nodeName.get(RequestContext.get().getLang().name())).append(", ");
            }
            this.getModel().setValue(ADDSIGNNAME, nodeNames.substring(0, nodeNames.length()-2));
            this.getPageCache().put(NODENAMES, SerializationUtils.toJsonString(returnData));
        }

    }

    /**
     * 获取表单的加签人员返回结果
     *
     * @param e
     */
    private void addSignUserCallBack(ClosedCallBackEvent e) {
        // Merges picked users into the signer list. Rows whose key is already present or equals
        // the current user are skipped, and the current user is collected for a warning. For
        // example, with existing [A], picking A, B and yourself adds B only: the count becomes 2,
        // the mode panel is shown, and a 5-second tip names you.
        Object returnData = e.getReturnData();
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)e.getReturnData();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        DynamicObjectCollection existUserDynamicObjects =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        List<Long> existUserIds = new ArrayList<Long>();
        if (existUserDynamicObjects != null && !existUserDynamicObjects.isEmpty()) {
            for (DynamicObject userInfo : existUserDynamicObjects) {
                Long userId = userInfo.getLong(USERID);
                if (!existUserIds.contains(userId)) {
                    existUserIds.add(userId);
                }
            }
        }

        List<Long> excludeUserIds = new ArrayList<Long>();
        Long concurrentUserId = Long.valueOf(RequestContext.get().getUserId());// 当前用户
        excludeUserIds.add(concurrentUserId);
        List<Long> excludes = new ArrayList<Long>();
        Set<Long> userIds = new HashSet<Long>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long userId = (Long)listSelectedRow.getPrimaryKeyValue();
            if (excludeUserIds.contains(userId)) {
                excludes.add(userId);
            } else {
                if (!existUserIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
        }
        updateEntryentityData(userIds);
        // The mode panel appears once the combined count of existing and new signers exceeds one;
        // the vote-rule panel also appears if mode "3" is already selected.
        if ((userIds.size() + existUserIds.size()) > 1) {
            this.getView().setVisible(Boolean.TRUE, DEALTYPEPANEL);
            String addSignDealTypeValue = (String)this.getModel().getValue("addsigndealtype");
            if ("3".equals(addSignDealTypeValue)) {
                this.getView().setVisible(Boolean.TRUE, YZJTYPEPANEL);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, DEALTYPEPANEL);
            this.getView().setVisible(Boolean.FALSE, YZJTYPEPANEL);
        }
        // The warning path returns early, so the one-signer hiding below is skipped when the
        // current user was among the picks.
        if (!excludes.isEmpty()) {
            String userNames = WfUtils.getUsersName(excludes);
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                " %s不能被选为加签人：加签不能选择自己。", "AddSignPagePlugin_14", BOS_WF_FORMPLUGIN), userNames), Integer.valueOf(5000));
            return;
        }
        boolean onlyOneUser = Boolean.parseBoolean(this.getPageCache().get(ONLYONEUSER));
        if(onlyOneUser) {
            this.getView().setVisible(Boolean.FALSE, CARDENTRYFIXROWAP);
            this.getView().setVisible(Boolean.FALSE, FLEXADDUSER);
        }
    }

    /**
     * 加加签用户到列表显示
     *
     * @param userIds
     */
    private void updateEntryentityData(Set<Long> userIds) {
        // Loads name, phone, picture and id for the given ids from the cached bos_user data, and
        // appends one card row per id in the set's iteration order. Each row gets the arrow icon
        // URL from the domain context path. An empty or null set returns before any lookup.
        if (CollectionUtil.isEmpty(userIds)) {
            return;
        }
        String contxtPath = UrlService.getDomainContextUrl();
        String arrowUrl = contxtPath + "/icons/mobile/navigation_bar/icon_details.png";
        QFilter filter = new QFilter("id", "in", userIds);
        String selectProperties = "useropenid,name,picturefield,id,phone";
        Map<Object, DynamicObject> userInfos =
            BusinessDataServiceHelper.loadFromCache("bos_user", selectProperties, new QFilter[] {filter});
        for (Long userId : userIds) {
            DynamicObject userInfo = userInfos.get(userId);
            int index = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("name", userInfo.getLocaleString("name").getLocaleValue(), index);
            this.getModel().setValue("phone", userInfo.getString("phone"), index);
            this.getModel().setValue("avatar", WfUtils.getAbsAvatarPath(userInfo.get("picturefield")), index);
            this.getModel().setValue("userId", userId, index);
            this.getModel().setValue(ARROW, arrowUrl, index);
        }
        // Arrows are redrawn after rows are added, because row count and mode decide which cards
        // show one.
        hideOrShowArrows();// 隐藏或显示箭头
    }

    /**
     * 加加签用户到列表显示
     *
     * @param userIds
     */
    private void updateEntryentityData(List<Long> userIds) {
        // Collectors.toSet drops duplicate ids and does not keep list order. The set overload then
        // adds the rows.
        if (CollectionUtil.isEmpty(userIds)) {
            return;
        }
        Set<Long> useIdSets = userIds.stream().collect(Collectors.toSet());
        updateEntryentityData(useIdSets);
    }

    /**
     * After a card is deleted, two or more remaining signers keep the mode panel visible. Fewer
     * resets the mode to "1" and shows only the single-name field, matching the one-signer layout
     * of afterCreateNewData.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObjectCollection existUserDynamicObjects =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            if (existUserDynamicObjects != null && existUserDynamicObjects.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, DEALTYPEPANEL);
            } else {
                this.getView().setVisible(Boolean.FALSE, DEALTYPEPANEL);
                this.getView().setVisible(Boolean.FALSE, YZJTYPEPANEL);
                this.getView().setVisible(Boolean.FALSE, ADDSIGNNAME);
                if ("mobile".equals(getDevice())) {
                    this.getView().setVisible(Boolean.FALSE, FLEXPANELAP5);
                }
                this.getView().setVisible(Boolean.TRUE, ADDSIGNNAME_SINGLE);
                this.getModel().setValue("addsigndealtype", 1);
            }
            hideOrShowArrows();// 隐藏或显示箭头
            // A deletion frees the only slot in one-signer mode, so the list and add button are
            // shown again.
            boolean onlyOneUser = Boolean.parseBoolean(this.getPageCache().get(ONLYONEUSER));
            if(onlyOneUser) {
                this.getView().setVisible(Boolean.TRUE, CARDENTRYFIXROWAP, FLEXADDUSER);
            }

        }
    }

    /**
     * 表单确认事件
     *
     */
    private void comfirm() {
        // Validates first, then asks for confirmation with a callback id that tells
        // confirmCallBack whether to submit before-sign or after-sign. Nothing is sent to the
        // server here.
        Boolean isValidateSuccess = getValidateSubmitResult();
        if (!isValidateSuccess) {
            return;
        }
        String addSignTypeValue = (String)this.getModel().getValue("addsigntype");
        if ("1".equals(addSignTypeValue)) { // 前加签
            this.getView().showConfirm(
                ResManager.loadKDString("前加签，将直接交由加签人员先审批，并关闭当前审批，您确定吗？", "AddSignPagePlugin_2", BOS_WF_FORMPLUGIN),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ADDSIGNBEFORECAllBACK));
        } else { // 后加签
            this.getView().showConfirm(
                ResManager.loadKDString("后加签，待您审批通过后将交由加签人员审批，您确定吗？", "AddSignPagePlugin_3", BOS_WF_FORMPLUGIN),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ADDSIGNAFTERCAllBACK));
        }
    }

    /**
     * 获取加签相关信息
     *
     * @return
     */
    private AddSignInfo getAddSingInfo() {
        // Builds the AddSignInfo sent to the task service from the current model, the page cache
        // and the task id in the custom parameters.
        AddSignInfo addSignInfo = new AddSignInfo();
        // 1.加签说明
        OrmLocaleValue addSingMsg = (OrmLocaleValue)this.getModel().getValue("addsignmsg");// 获取加签说明
        Map<String, String> map = new HashMap<String, String>(addSingMsg.entrySet().size());
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
        Long taskId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("taskid"));
        ILocaleString currentUserName = taskService.getNameFormatByTaskIdAndUserId(taskId, currentUserId);
        ILocaleString contentValue =
            WfUtils.getPromptWordLocaleString("%1$s 加签，说明:%2$s", "AddSignPagePlugin_4", BOS_WF_FORMPLUGIN);
        // For each language entered in the explanation, the localized template is filled with the
        // current user's formatted name for this task and the entered text. A language missing
        // from the template falls back to the "en_US" entry. The stored "<name> ...:<text>" form
        // is what getAddSignMsgByKey strips on reload.
        for (Map.Entry<String, String> enrty : addSingMsg.entrySet()) {
            String key = enrty.getKey();
            String content = contentValue.get(key);
            if (null == content) {
                content = contentValue.get(Locale.US.toString());
            }
            map.put(key, String.format(content, currentUserName.get(key), addSingMsg.get(key)));
        }
        addSignInfo.setAddSingMsg(map);
        // 2.加签方式
        String addSignType = getAddSignType();
        addSignInfo.setAddSignType(addSignType);
        // 3.允许被加签人加签
        Boolean allowAddSign = (Boolean)this.getModel().getValue("allowaddsign");
        addSignInfo.setAllowAddSign(allowAddSign);
        // 4.审批方式
        String addSignDealType = "";
        List<Long> userIds = new ArrayList<Long>();
        DynamicObjectCollection userObjects =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // 只有一个人，采用固定的审批方式
        if (userObjects != null && userObjects.size() == 1) {
            addSignDealType = "one";
            userIds.add(Long.valueOf(userObjects.get(0).getLong("userId")));
        } else {
            String addSignDealTypeValue = (String)this.getModel().getValue("addsigndealtype");
            if ("1".equals(addSignDealTypeValue)) {
                addSignDealType = "anyone";
            } else if ("2".equals(addSignDealTypeValue)) {
                addSignDealType = "seq";
            } else if ("3".equals(addSignDealTypeValue)) {
                addSignDealType = "yzj";
            }
            if (userObjects != null && !userObjects.isEmpty()) {
                for (DynamicObject userObject : userObjects) {
                    Long userId = userObject.getLong(USERID);
                    if (!userIds.contains(userId)) {
                        userIds.add(userId);
                    }
                }
            }
        }
        addSignInfo.setAddSignDealType(addSignDealType);
        // 5.加签人员
        addSignInfo.setUserIds(userIds);

        // 6.云之家类型中是一票通过，还是一票否决
        String yzjType = (String)this.getModel().getValue("yzjtype");
        // Vote-rule codes map to "passByOne" (1) and "oneVoteVeto" (2). Any other value leaves the
        // rule unset.
        if ("1".equals(yzjType)) {
            addSignInfo.setYzjType("passByOne");
        } else if ("2".equals(yzjType)) {
            addSignInfo.setYzjType("oneVoteVeto");
        }
        
        // 7.加签节点名称
        if("2".equals((String)this.getModel().getValue("addsigndealtype"))) {
            String nodeNamesStr = this.getPageCache().get(NODENAMES);
            if(WfUtils.isNotEmpty(nodeNamesStr)) {
                List<LinkedHashMap<String, String>> lists = (List<LinkedHashMap<String, String>>)SerializationUtils.fromJsonString(nodeNamesStr, List.class);
                if(lists != null && !lists.isEmpty()) {
                    List<LocaleString> nodeNames = new ArrayList<LocaleString>(lists.size());
                    for(int i=0;i<lists.size();i++) {
                        LinkedHashMap<String, String> list = lists.get(i);
                        LocaleString value = new LocaleString();
                        value.setLocaleValue_zh_CN(list.get(Lang.zh_CN.name()));
                        value.setLocaleValue_zh_TW(list.get(Lang.zh_TW.name()));
                        value.setLocaleValue_en(list.get(Lang.en_US.name()));
                        nodeNames.add(value);
                    }
                    addSignInfo.setNodeNames(nodeNames);
                }
            }
        }else {
            ILocaleString addSingName = (ILocaleString)this.getModel().getValue(ADDSIGNNAME_SINGLE);
            List<LocaleString> localeList = new ArrayList<>();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue_en(addSingName.getLocaleValue_en());
            localeString.setLocaleValue_zh_CN(addSingName.getLocaleValue_zh_CN());
            localeString.setLocaleValue_zh_TW(addSingName.getLocaleValue_zh_TW());
            localeList.add(localeString);
            addSignInfo.setNodeNames(localeList);
        }
        return addSignInfo;
    }

    /**
     * 获取加签类型。
     * 
     * @return addsignbefore:前加签 addsignafter:后加签
     */
    private String getAddSignType() {
        // Radio value "1" means before-sign; any other value, including null, is treated as
        // after-sign.
        String addSignType = (String)this.getModel().getValue("addsigntype");
        if ("1".equals(addSignType)) {
            return "addsignbefore";
        }
        return "addsignafter";
    }

    /**
     * 消息确认框的回调事件：确定或取消
     *
     * @param callBackResult
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent callBackResult) {
        // Only Yes or OK continues; any other result leaves the form open and unchanged.
        Boolean callBackSure = (MessageBoxResult.Yes.equals(callBackResult.getResult()))
            || (MessageBoxResult.OK.equals(callBackResult.getResult()));
        if (!callBackSure) {
            return;
        }
        AddSignInfo addSignInfo = getAddSingInfo();
        // 触发确认前的事件
        BeforeAddSignConfirmCustomEvent confirmCustomEvent = beforeConfirmCustomEvent();
        addSignInfo.setExtProps(confirmCustomEvent.getExtProps());
        Long taskId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("taskid"));
        Map<String, Object> ret = new HashMap<>();
        String result = null;
        // 前加签确认
        if (ADDSIGNBEFORECAllBACK.equals(callBackResult.getCallBackId())) {
            result = getTaskService().addSign(taskId, addSignInfo);
            if ("addsignsucces".equals(result)) {
                if (this.getView().getParentView().getParentView() == null) {
                    this.getView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess()); // 弹出成功的提示
                }
                ret.put("addsignsucces", "addsignsucces");
                ret.put("addsigntype", getModel().getValue("addsigntype"));
                this.getView().returnDataToParent(ret); // 给父窗口返回加签数据
                this.getView().close();
            } else {
                this.getView().showTipNotification(result);
            }
        } else if (ADDSIGNAFTERCAllBACK.equals(callBackResult.getCallBackId())) { // 后加签确认
            result = getTaskService().addSign(taskId, addSignInfo);
            if ("addsignsucces".equals(result)) {
                if (this.getView().getParentView().getParentView() == null) {
                    this.getView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess()); // 弹出成功的提示
                }
                // The parent also receives the user ids of newly inserted rows (only the first in
                // sequential mode) and the next node name. In sequential mode that name is the
                // part of the joined field before the first comma.
                DynamicObjectCollection nextNodes =
                        (DynamicObjectCollection)this.getModel().getValue(ENTRYENTITY);
                List<DynamicObject> insertRows = nextNodes.getInsertRows();
                List<Long> nextNodeUserId = getNextNodes(insertRows,"seq".equals(addSignInfo.getAddSignDealType()));
                ret.put("addsignsucces", "addsignsucces");
                ret.put("addsigntype", getModel().getValue("addsigntype"));
                String addSignName =  "seq".equals(addSignInfo.getAddSignDealType()) ? getModel().getValue(ADDSIGNNAME).toString().split(",")[0] : getModel().getValue(ADDSIGNNAME_SINGLE).toString();
                ret.put("addsignname", addSignName);
                ret.put("nextNodeUserId", nextNodeUserId);
                this.getView().returnDataToParent(ret); // 给父窗口返回加签数据
                this.getView().close();
            } else {
                this.getView().showTipNotification(result);
            }
        } else if (ADDSIGNCLEARCALLBACK.equals(callBackResult.getCallBackId())) { // 清除加签信息
            // "noresource" and "clearSuccess" both reset the page. Only "clearSuccess" reports
            // back and closes the form; any other result is shown as an error.
            result = getTaskService().addSignClear(taskId, "addsignafter");
            if ("noresource".equals(result) || "clearSuccess".equals(result)) {
                clearAddSignInfoInPage();// 清除界面数据
            }
            if ("noresource".equals(result)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前节点没有后加签内容，无需删除。", "AddSignPagePlugin_7", BOS_WF_FORMPLUGIN));
            } else if ("clearSuccess".equals(result)) {
                ret.put("addSignClearCallBack", "addSignClearCallBack");
                this.getView().returnDataToParent(ret);
                this.getView().close();
            } else {
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("删除后加签内容失败：%s", "AddSignPagePlugin_8", BOS_WF_FORMPLUGIN), result));
            }
        }
    }

    /**
     * 执行确定前的事件，外部插件可订阅。
     *
     * @return
     */
    private BeforeAddSignConfirmCustomEvent beforeConfirmCustomEvent() {
        // Fires the confirm custom event through the view's plugin proxy so that other plugins on
        // this form can set extension properties on it before submission.
        BeforeAddSignConfirmCustomEvent args =
            new BeforeAddSignConfirmCustomEvent(this.getView(), "selectAddSignConfirmIsolation", "addSignconfirm",
                null);
        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }

    /**
     * 清除加签信息
     */
    private void clearAddSignInfoInPage() {
        // Puts every field back to its default and removes all signer rows. In one-signer mode the
        // list and add button are shown again because the slot is now free.
        this.getModel().setValue("addsignmsg", null);// 加签说明
        this.getModel().setValue("addsigntype", "1");// 加签类型
        this.getModel().setValue("allowaddsign", Boolean.FALSE);// 允许被加签人加签
        this.getModel().setValue("addsigndealtype", "1");// 审批方式
        this.getModel().setValue("yzjtype", "1");// 云之家加签人审批方式：一票通过。
        this.getModel().deleteEntryData(ENTRYENTITY);// 加签人员
        this.getView().setVisible(Boolean.FALSE, DEALTYPEPANEL);
        boolean onlyOneUser = Boolean.parseBoolean(this.getPageCache().get(ONLYONEUSER));
        if(onlyOneUser) {
            this.getView().setVisible(Boolean.TRUE, CARDENTRYFIXROWAP);
            this.getView().setVisible(Boolean.TRUE, FLEXADDUSER);
        }
    }

    /**
     * 加签信息校验结果
     *
     * @return
     */
    private Boolean getValidateSubmitResult() {
        // Checks run in order and stop at the first failure: explanation, signers, then node name.
        // Each failure shows its own tip and returns FALSE.
        ILocaleString addSingMsg = (ILocaleString)this.getModel().getValue("addsignmsg");// 获取加签说明
        if (WfUtils.isEmpty(addSingMsg)) { // 加签说明未填写
            this.getView().showTipNotification(
                ResManager.loadKDString("“加签说明”不能为空。", "AddSignPagePlugin_9", BOS_WF_FORMPLUGIN));
            return Boolean.FALSE;
        }
        DynamicObjectCollection userObjects =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        if (userObjects != null && userObjects.isEmpty()) { // 未选择加签人
            this.getView().showTipNotification(
                ResManager.loadKDString("“加签人”不能为空。", "AddSignPagePlugin_10", BOS_WF_FORMPLUGIN));
            return Boolean.FALSE;
        }
        String addSignName =  (String)this.getModel().getValue(ADDSIGNNAME);
        ILocaleString addSignNameSingle = (ILocaleString)this.getModel().getValue(ADDSIGNNAME_SINGLE);
        Boolean isMultipleNode = "2".equals((String)this.getModel().getValue("addsigndealtype"));
        // && binds tighter than ||, so this reads: sequential mode with an empty joined name, or
        // any other mode with an empty single name.
        if (isMultipleNode && WfUtils.isEmpty(addSignName)
                || !isMultipleNode && WfUtils.isEmpty(addSignNameSingle)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“节点名称”不能为空。", "AddSignPagePlugin_11", BOS_WF_FORMPLUGIN));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 获取加签入口参数，pc还是mobile
     * 
     * @return
     */
    private String getDevice() {
        // Returns the "device" custom parameter. Only "mobile" selects mobile behaviour; any other
        // value, including null, takes the PC paths.
        return (String)this.getView().getFormShowParameter().getCustomParam("device");
    }
    
    /**
     * Reads each row's "userid" as a String and parses it to Long. In sequential mode only the
     * first id is returned, as a subList view of the built list.
     */
    public List<Long> getNextNodes(List<DynamicObject> nextNodes,Boolean isSeq) {
        List<Long> nextNodeUserId = new ArrayList<>(nextNodes.size());
        for(DynamicObject nextNode:nextNodes) {
            Long userid = Long.valueOf((String)nextNode.get("userid"));
            nextNodeUserId.add(userid);
        }
        return isSeq ? nextNodeUserId.subList(0, 1) : nextNodeUserId;
    }
}
