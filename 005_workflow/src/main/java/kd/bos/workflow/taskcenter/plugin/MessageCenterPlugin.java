/*
 * Runs a message and task center form. On binding it fills a workflow navigation bar with task,
 * transfer, delegate, custom-folder and message nodes, then shows a list page inside the
 * "flexpanelright" container. The form's custom params tabType, openPage, messageId and billFormId
 * decide which list opens. Navigation item clicks, tab selection and modal close callbacks all go
 * through openRigthPage, which opens a task's approval form, refreshes the current list, or
 * replaces it with a new list. The page cache is the shared state: MENUPAGEID holds the current
 * list's page id, and the last opened parameters decide whether the list can be reused. One-shot
 * flags (initMCenter, hasFlushNavigationData, isopennewpage, isClickNavgation) pass decisions from
 * one event to a later one. The class also gathers team-work and share data for the tab's client
 * actions.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.WFNavigationBar;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.engine.task.center.util.Navigationutils;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Listens to navigation bar items through itemClick and to the SUBMAINTAB tab container through
 * tabSelected, click and tabClose. Modal forms it opens come back through closedCallBack, matched
 * by the action ids ADD_CUSTOM_FOLDER and SET_AUTO_RULER.
 */
@SuppressWarnings({"deprecation","restriction"})
public class MessageCenterPlugin extends AbstractFormPlugin implements ItemClickListener, IConfirmCallBack, TabSelectListener,TabCloseListener {

    // MSG_TYPE, ENTITY_NUMBER and FOLDER_ID are page cache keys for the last opened list
    // parameters, which isNeedOpenNewPage compares against. ENTITY_NUMBER and FOLDER_ID are also
    // custom param names handed to the list.
    private static final String MSG_TYPE = "msgType";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String FOLDER_ID = "folderId";
    // 标识是否需要打开新页面标志
    private static final String ISOPENNEWPAGE = "isopennewpage";
    // 页面导航结构是否点击标识
    private static final String ISCLICKNAVGATION = "isClickNavgation";
    // Key of the tab inside SUBMAINTAB that hosts the navigation and the right-hand list. Every
    // other tab key is the page id of a separately opened form.
    private static final String APPMIANTAB = "appmiantab";
    // Serves as a navigation node number, a page cache key and a list custom param value, all with
    // the same text.
    private static final String TRANSFER = "transfer";
    // Both constants are navigation operation keys and also close callback action ids;
    // closedCallBack refreshes the page for either one.
    private static final String SET_AUTO_RULER = "setAutoRuler";
    private static final String ADD_CUSTOM_FOLDER = "addCustomFolder";
    // Key in the params map holding a Long id. When the table type is TASK, openRigthPage treats
    // it as a task id and opens its approval form instead of a list.
    private static final String MESSAGEID = "messageid";
    private static final String NUMBER = "number";
    private static final String UNREAD = "unread";
    private static final String PARENTID = "parentid";
    // 当前消息类型名称
    private static final String DEFAULT_MSG_TYPE_NAME = "defaultMsgTypeName";
    // 当前消息类型id
    private static final String DEFAULT_MSG_TYPE_ID = "defaultMsgTypeId";
    // 右侧菜单子页面id
    private static final String MENUPAGEID = "menupageid";
    // Control key of the WFNavigationBar; the code casts the control at this key to
    // WFNavigationBar wherever it is used.
    private static final String WFNAVIGATIONBARAP = "wfnavigationbarap";
    private static final String MESSAGE = "message";
    // Custom param read in updateNavAndList. The panel flexpanelap1 stays hidden only when its
    // value equals HIDENAVIGATION, ignoring case.
    public static final String OPENTYPE = "openType";
    public static final String OPENPAGE = "openPage";
    public static final String HIDENAVIGATION = "hideNavigation";
    public static final String SHOW_TEAM_WORK = "showTeamWork";
    // Key of the tab container whose APPMIANTAB tab shows the center and whose other tabs hold
    // opened forms.
    public static final String SUBMAINTAB = "_submaintab_";
    public static final String PICTUREFIELD = "picturefield";
    public static final String PAGE_ID = "pageId";
    public static final String BILL_FORM_ID = "billFormId";
    public static final String BILL_NAME = "billName"; 
    public static final String USERNAME = "username";
    
    public static final String TO_SHARE_FORM = "toShareForm";
    public static final String SHARE_FORM_ID = "shareFormId";
    public static final String SHARE_PK_ID = "sharePkId";
    public static final String SHARE_BILL_NAME = "shareBillName";
    
    // 更多页面的参数常量
    public static final String CONTROL_KEY = "controlKey";
    
    // tabType carries the int key of TabTypeEnum. openPage carries either one of the four card
    // values below or a message type key.
    public static final String TABTYPE = "tabType"; 
    public static final String MSGID = "messageId";
    public static final String TOHANDLE = "toHandle"; 
    public static final String HANDLED = "handled"; 
    public static final String TOAPPLY = "toApply"; 
    public static final String APPLYED = "applyed"; 
    
    // Entity form ids of the lists. Navigation nodes use EXECUTION, while lists use EXECUTIONTC;
    // generalNavClick and updateNavAndList convert between the two.
    public static final String ENTITY_MESSAGE = "wf_msg_message";
    public static final String TASK = "wf_task";
    public static final String HITASKINST = "wf_hitaskinst";
    public static final String HIPROCINST = "wf_hiprocinst";
    public static final String EXECUTION = "wf_execution";
    public static final String EXECUTIONTC = "wf_execution_tc";
    public static final String TASK_NAVIGATION = "wf_tasknavigation";
    public static final String DELEGATESETTING = "wf_delegatesetting_ext";
    private static final String DELEGATE = "delegate";
    
    // 区分打开入口：单条消息、更多消息、卡片
    public static final String PSONE = "psOne";
    public static final String PSMORE = "psMore";
    public static final String CARD = "card";
    public static final String EVENTSOURCE = "eventSource";
    
    // Page cache flag set to "1" after updateNavAndList has already loaded the navigation, so the
    // next setNavigationData() call skips one reload.
    private static final String HASFLUSHNAVIGATIONDATA="hasFlushNavigationData";
    
    private static final String READSTATE = "readState";
    
    // Custom param that WorkflowTCDataPluginUtil.getApprovalParameter may set on the returned
    // parameter; when it is non-empty, openRigthPage shows messages instead of the form.
    private static final String ERRORINFO = "errorInfo";

    private Log logger = LogFactory.getLog(MessageCenterPlugin.class);

    // Maps the int tabType custom param to the navigation tab value: 1 gives "task" and 2 gives
    // "message". The value is passed to WFNavigationBar.setData as the selected tab.
    public enum TabTypeEnum {
        TASKTYPEENUM(1, "task"), MSG(2, "message");

        private int key;
        private String value;

        private TabTypeEnum(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    // The casts assume the form holds a WFNavigationBar at WFNAVIGATIONBARAP and a Tab at
    // SUBMAINTAB; the listeners must be added here for itemClick, tabSelected, click and tabClose
    // to be called.
    @Override
    public void registerListener(EventObject e) {
        WFNavigationBar bar = (WFNavigationBar)this.getView().getControl(WFNAVIGATIONBARAP);
        bar.addCustomListListener(this);
        Tab apptabs = (Tab)getView().getControl(SUBMAINTAB);
        apptabs.addTabSelectListener(this);
        apptabs.addClickListener(this);
        apptabs.addTabCloseListener(this);
    }

    /*
     * 将导航相关的信息加载完成
     */
    @Override
    public void afterBindData(EventObject e) {
        // Navigation and the first list are set up first. After that, the client metadata of the
        // tab container gets hideNav when the main view is "home_page", plus the team-work flag.
        super.afterBindData(e);
        updateNavAndList();
        Map<String, Object> map = new HashMap<>();
        IFormView mainPageView = getView().getMainView();
        if (mainPageView != null && "home_page".equals(mainPageView.getEntityId())) {
            map.put("hideNav", true);
        }
        if (isShowTeamWork()) {
            map.put(SHOW_TEAM_WORK, true);
        } else {
            map.put(SHOW_TEAM_WORK, false);
        }
        getView().updateControlMetadata(SUBMAINTAB, map);
    }
    /**
     * 是否显示微协同检查逻辑
     * 
     * @return 微协动显示标识符
     */
    private boolean isShowTeamWork() {
        // Returns true only when the account's common parameters contain "is_enable_team_work" as
        // a Boolean true. A missing map, a missing entry, a non-Boolean value or false all give
        // false, and the parameters are logged only in the true case.
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        Map<String, Object> params = ParametersUtils.getCommonParameters(currentCenter);
        Boolean isEnable = false;
        if (params != null && null != params.get("is_enable_team_work") && params.get("is_enable_team_work") instanceof Boolean
            && ((Boolean)params.get("is_enable_team_work")).booleanValue()) {
            isEnable = true;
        }
        if (isEnable) {
            logger.info(params.toString()); 
        }
        return isEnable;
    }
    @Override
    public void click(EventObject evt) {
        // Handles only ClickEvent instances from SUBMAINTAB that carry params. A controlKey of
        // "pageTeamWork" sends team-work data to the client; "clickShare" opens the share form.
        // showShareForm depends on TO_SHARE_FORM, which showTeamWork writes only after it loads a
        // business object, so clicking share first shows the invalid-bill tip.
        if (!(evt instanceof ClickEvent)) {
            return;
        }
        ClickEvent clickEvent = (ClickEvent)evt;
        Map<String, Object> paramsMap = clickEvent.getParamsMap();
        Control c = (Control)evt.getSource();
        String clickKey = c.getKey();
        if (SUBMAINTAB.equals(clickKey) && null != paramsMap) {
            Object controlKey = paramsMap.get(CONTROL_KEY);
            if ("pageTeamWork".equals(controlKey)) {
                logger.info("MessageCenterPlugin_click: go to showteamwork"); 
                showTeamWork();
            } else if ("clickShare".equals(controlKey)) {
                showShareForm();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 将父页面消息中心的已打开的表单及视图的数量减一
        IFormView mainPageView = getView().getMainView();
        // Decrements the string counter "homepage_tabap_count" in the main view's page cache, for
        // example "3" becomes "2". When the counter is absent it is left unset.
        if (mainPageView != null) {
            IPageCache mainPageCahce = mainPageView.getService(IPageCache.class);
            String homepageTabapCount = mainPageCahce.get("homepage_tabap_count");
            if (homepageTabapCount != null) {
                int count = Integer.parseInt(homepageTabapCount);
                mainPageCahce.put("homepage_tabap_count", new StringBuilder().append(Integer.toString(--count)).append("").toString());
            }
        }
        // Clears the cached list page id and the navigation skip flag together with the closing
        // form.
        getPageCache().remove(MENUPAGEID);
        getPageCache().remove(HASFLUSHNAVIGATIONDATA);
    }

    /*
     * 选项卡关闭，关闭对应页面
     */
    @Override
    public void tabClose(TabCloseEvent evt) {
        // For each closed tab key, the view stored under that page id is closed without running
        // plugins. All keys are then sent to the client in a single closeWindow action as a list
        // of {"pageId": key} maps.
        List<String> tabKeys = evt.getTabKeys();
        List<Map<String, String>> tabListClose = new ArrayList<Map<String, String>>(tabKeys.size());
        for (String tabKey : tabKeys) {
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            formView.close();
            HashMap<String, String> tabArg = new HashMap<String, String>(1);
            tabArg.put("pageId", tabKey);
            tabListClose.add(tabArg);
        }
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);
    }

    // Chooses the navigation selection and the first page to open from the form's custom params.
    // Any exception thrown during setup is shown to the user as a message.
    @SuppressWarnings("unchecked")
    private void updateNavAndList() {
        try {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Integer tabType = (Integer)fsp.getCustomParam(TABTYPE);
            String tabSelected = "";
            // tabType 2 selects the message tab with nothing expanded. tabType 1 selects the task
            // tab and expands billFormId, or TASK when billFormId is blank; EXECUTIONTC is mapped
            // back to EXECUTION because navigation nodes use that number. Any other value loads no
            // navigation here.
            if (tabType != null) {
                if (TabTypeEnum.MSG.getKey() == tabType.intValue()) {
                    tabSelected = TabTypeEnum.MSG.getValue();
                    setNavigationData(tabSelected, "");
                } else if (TabTypeEnum.TASKTYPEENUM.getKey() == tabType.intValue()) {
                    tabSelected = TabTypeEnum.TASKTYPEENUM.getValue();
                    if (StringUtils.isBlank((String)fsp.getCustomParam(BILL_FORM_ID))) {
                        setNavigationData(tabSelected, TASK);
                    } else {
                        String billFormId = (String)fsp.getCustomParam(BILL_FORM_ID);
                        setNavigationData(tabSelected, EXECUTIONTC.equals(billFormId) ? EXECUTION : billFormId);
                    }
                }
                // The navigation was just loaded with a selection, so this flag makes the
                // setNavigationData() call inside openRigthPage skip one reload.
                getPageCache().put(HASFLUSHNAVIGATIONDATA, "1");
            } else {
                tabSelected = TabTypeEnum.TASKTYPEENUM.getValue();
                setNavigationData(tabSelected, TASK);
                getPageCache().put(HASFLUSHNAVIGATIONDATA, "1");
            }
            String openType = (String)fsp.getCustomParam(OPENTYPE);
            if (StringUtils.isBlank(openType) || !HIDENAVIGATION.equalsIgnoreCase(openType)) {
                getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap1"});
            }
            // A blank openPage means the entry came from a message id or is the default entry. Any
            // other value means it came from a card.
            String key = (String)fsp.getCustomParam(OPENPAGE);
            if (StringUtils.isBlank(key)) {
                Object messageId = fsp.getCustomParam(MSGID);
                if (messageId != null) {
                    // The id arrives in any form and is parsed from its string form. "0" means the
                    // "more" entry (psMore); any other number is a single item (psOne).
                    Long msgId = Long.parseLong(String.valueOf(messageId));
                    Map<String, Object> params = new HashMap<String, Object>();
                    // Defaults are the first node of the selected tab, cached by
                    // setNavigationData(selectedTab, expandItem). They are replaced below when a
                    // more specific message type is known.
                    params.put("id", getPageCache().get(DEFAULT_MSG_TYPE_ID));
                    params.put("name", getPageCache().get(DEFAULT_MSG_TYPE_NAME));

                    if (TabTypeEnum.MSG.getKey() == tabType.intValue()) {
                        params.put(PARENTID, MESSAGE);
                        // A single message: its message type, found through MessageCenterService,
                        // replaces the default id and name when it exists, and the list opens
                        // filtered to unread.
                        if (msgId != 0) {
                            MessageCenterService messageService = ServiceFactory.getService(MessageCenterService.class);
                            DynamicObject msgTypeObj = messageService.getMessageTypeById(msgId);
                            if (msgTypeObj != null) {
                                params.put("id", msgTypeObj.getString("id"));
                                params.put("name", msgTypeObj.getLocaleString("name").getLocaleValue());
                            }

                            params.put(READSTATE, UNREAD);
                            params.put(EVENTSOURCE, PSONE);
                        } else {
                            params.put("id", "");
                            params.put(READSTATE, UNREAD);
                            params.put("name", ResManager.loadKDString("消息", "MessageCenterPlugin_1", "bos-wf-formplugin"));
                            params.put(EVENTSOURCE, PSMORE);
                        }

                    } else if (TabTypeEnum.TASKTYPEENUM.getKey() == tabType.intValue()) {
                        params.put(PARENTID, TabTypeEnum.TASKTYPEENUM.getValue());
                        params.put(NUMBER, TASK);
                        if (msgId.longValue() != 0) {
                            params.put(EVENTSOURCE, PSONE);
                        } else {
                            params.put(EVENTSOURCE, PSMORE);
                        }
                    }
                    // The id is added only when non-zero. On TASK this makes openRigthPage open
                    // the approval form for that id instead of a list.
                    if (msgId.longValue() != 0) {
                        params.put(MESSAGEID, msgId);
                    }
                    generalNavClick(params);
                } else {
                    // No openPage and no messageId: open the pending task list.
                    openRigthPage(TASK, "", "", "", "", null);
                }
            } else {
                // Card entries map to lists: toHandle opens wf_task, handled opens wf_hitaskinst,
                // toApply opens wf_execution_tc and applyed opens wf_hiprocinst. The default
                // branch is never reached because the key was checked before the switch.
                if (TOHANDLE.equals(key) || HANDLED.equals(key) || TOAPPLY.equals(key) || APPLYED.equals(key)) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put(EVENTSOURCE, CARD);
                    switch (key) {
                        case TOHANDLE:{
                            openRigthPage(TASK, "", "", "", "", params);
                            break;
                        }
                        case HANDLED:{
                            openRigthPage(HITASKINST, "", "", "", "", params);
                            break;
                        }
                        case TOAPPLY:{
                            openRigthPage(EXECUTIONTC, "", "", "", "", params);
                            break;
                        }
                        case APPLYED:{
                            openRigthPage(HIPROCINST, "", "", "", "", params);
                            break;
                        }
                        default:
                            openRigthPage(TASK, "", "", "", "", params);
                            break;
                    }
                } else {
                    // Any other openPage value is used as a msg_type primary key, and its name
                    // becomes the caption. "unread" is the exception: it opens unread messages of
                    // every type.
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", getPageCache().get(DEFAULT_MSG_TYPE_ID));
                    params.put("name", getPageCache().get(DEFAULT_MSG_TYPE_NAME));
                    params.put(PARENTID, MESSAGE);
                    if (!UNREAD.equals(key)) {
                        DynamicObject typeObj = BusinessDataServiceHelper.loadSingle(key, "msg_type", "name");
                        params.put("id", key);
                        params.put("name", typeObj.getLocaleString("name").getLocaleValue());
                        params.put(READSTATE, UNREAD);
                    } else {
                        params.put("id", "");
                        params.put("name", ResManager.loadKDString("消息", "MessageCenterPlugin_1", "bos-wf-formplugin"));
                        params.put(READSTATE, UNREAD);
                    }
                    params.put(EVENTSOURCE, CARD);
                    generalNavClick(params);
                }
            }
        } catch (Exception err) {
            getView().showMessage(err.getMessage());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the flag that makes the first setNavigationData(selectedTab, expandItem) call build
        // the full tree with selection and defaults. That call removes it, so later calls only
        // refresh the bar.
        getPageCache().put("initMCenter", "true");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches on the bar's operation key. The item key is a JSON object for delete, custom,
        // general and tab clicks, and the folder value for updates. Unknown operation keys are
        // ignored.
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
            case ADD_CUSTOM_FOLDER: {
                this.addOrUpdateFolder("");
                break;
            }
            case "deleteCustomFolder": {
                this.deleteCustomFolder(evt.getItemKey());
                break;
            }
            case "updateCustomFolder": {
                this.addOrUpdateFolder(evt.getItemKey());
                break;
            }
            case "customItemClick": {
                customNavClick(evt.getItemKey());
                break;
            }
            case "generalItemClick": {
                generalNavClick(evt.getItemKey());
                break;
            }
            case "tabClick": {
                tabClick(evt.getItemKey());
                break;
            }
            case SET_AUTO_RULER: {
                this.setAutoRuler();
                break;
            }
        }
    }

    private void addOrUpdateFolder(String value) {
        // Opens the wf_taskfolderedit modal with folderValue "" to add a folder or with the item
        // key to update one. Its close callback refreshes the navigation and the list.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getCustomParams().put("folderValue", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_taskfolderedit");
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_CUSTOM_FOLDER));
        this.getView().showForm(parameter);
    }

    private void deleteCustomFolder(String itemKey) {
        // The item key is JSON with "id" as a string, for example {"id":"123"} deletes
        // wf_tasknavigation row 123. The navigation is reloaded afterwards unless the skip flag is
        // set.
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>)SerializationUtils.fromJsonString(itemKey, Map.class);
        long folderId = Long.parseLong((String)params.get("id"));
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        wfService.getRepositoryService().deleteEntity(folderId, TASK_NAVIGATION);
        this.setNavigationData();
    }

    private void customNavClick(String itemKey) {
        // Transfer nodes (number matched ignoring case) and delegate nodes open the node's type
        // with the matching flag. Any other node opens a list of that type filtered by folder id.
        // A missing id becomes the text "null" through string concatenation.
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>)SerializationUtils.fromJsonString(itemKey, Map.class);
        String number = (String)params.get(NUMBER);
        String type = (String)params.get("type");
        if (TRANSFER.equalsIgnoreCase(number)) {
            openRigthPage(type, "", "", TRANSFER, "", null);
        } else if (DELEGATE.equals(number)) {
            openRigthPage(type, "", "", "", DELEGATE, null);
        } else {
            openRigthPage(type, "", params.get("id") + "", "", "", null);
        }
    }

    public void generalNavClick(String itemKey) {
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>)SerializationUtils.fromJsonString(itemKey, Map.class);
        this.generalNavClick(params);
    }

    private void generalNavClick(Map<String, Object> params) {
        // EXECUTION is renamed to EXECUTIONTC in both numbers. A top-level node with parentid
        // "message" opens the wf_msg_message list with the message params; other top-level nodes
        // open their own number. A child node opens its parent's list filtered by its number as
        // entity number and drops the message params. When parentNumber is empty, params must
        // contain parentid.
        String parentNumber = (String)params.get("parentNumber");
        parentNumber = EXECUTION.equals(parentNumber) ? EXECUTIONTC : parentNumber;
        String number = (String)params.get(NUMBER);
        number = EXECUTION.equals(number) ? EXECUTIONTC : number;
        if (WfUtils.isEmpty(parentNumber)) {
            if (params.get(PARENTID).equals(MESSAGE)) {
                openRigthPage(ENTITY_MESSAGE, "", "", "", "", params);
            } else {
                openRigthPage(number, "", "", "", "", params);
            }
        } else {
            openRigthPage(parentNumber, number, "", "", "", null);
        }
    }

    // Parses the JSON item key and delegates to the map overload.
    public void tabClick(String itemKey) {
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>)SerializationUtils.fromJsonString(itemKey, Map.class);
        this.tabClick(params);
    }

    @SuppressWarnings("unused")
    private void correctQuantitySummary() {
        List<Long> userIds = new ArrayList<>();
        userIds.add(Long.parseLong(RequestContext.get().getUserId()));
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        service.correctQuantitySummaryFromBizData(userIds);
    }

    @SuppressWarnings("unchecked")
    private void tabClick(Map<String, Object> params) {
        getPageCache().put(ISCLICKNAVGATION, "true");
        if (params.get("currentTab").equals(MESSAGE)) {
            params.put(PARENTID, MESSAGE);
            this.generalNavClick(params);
        } else {
            openRigthPage(TASK, "", "", "", "", null);
        }
    }

    private void setAutoRuler() {
        // Opens the wf_taskrulelist modal; closing it refreshes the bar and the current list
        // through closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_taskrulelist");
        parameter.setCloseCallBack(new CloseCallBack(this, SET_AUTO_RULER));
        this.getView().showForm(parameter);

    }

    /**
     * 打开面板回调
     * 
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Both handled actions reload the bar through refreshData rather than rebuilding it, and
        // refresh the current list. Other action ids, and blank ones, do nothing.
        String actionId = evt.getActionId();
        if (StringUtils.isNotBlank(actionId)) {
            if (ADD_CUSTOM_FOLDER.equals(actionId) || SET_AUTO_RULER.equals(actionId)) {
                refreshMainTabPage(true);
            }
        }
    }

    /*
     * 选项卡切换事件，切换选项卡刷新右侧数据，处理导航树类型
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Only selecting APPMIANTAB refreshes anything; other tabs are only logged. There are
        // three cases: a navigation click skips once and clears its flag; a pending new-page flag
        // is cleared and a full refresh runs; otherwise the navigation counts and the list data
        // are refreshed.
        String naviTabKey = evt.getTabKey();
        if (APPMIANTAB.equals(naviTabKey)) {
            logger.info(String.format("mcTabSelect[%s]_appMainTab", RequestContext.get().getTraceId()));
            IPageCache pageCache = getPageCache();
            // 先根据标志判断是否为点击页面导航结构切换主选项卡，需要特殊处理
            Object isClickNavgation = pageCache.get(ISCLICKNAVGATION);
            if (isClickNavgation != null && Boolean.parseBoolean((String)isClickNavgation)) {
                logger.info(String.format("mcTabSelect[%s]_appMainTab_isClickNavgation", RequestContext.get().getTraceId()));
                pageCache.remove(ISCLICKNAVGATION);
            } else {
                Object isOpenNewPage = pageCache.get(ISOPENNEWPAGE);
                if (isOpenNewPage != null && Boolean.parseBoolean((String)isOpenNewPage)) {
                    // 如果需要打开新的页面，则刷新导航
                    pageCache.remove(ISOPENNEWPAGE);
                    refreshMainTabPage(true);
                } else {
                    // 如果不需要打开新的页面，刷新数据，包括导航数量和当前列表数据
                    refreshMainTabPage(false);
                }
            }

        } else {
            logger.info(String.format("mcTabSelect[%s]_appMainTab_[%s]", RequestContext.get().getTraceId(), naviTabKey));
        }
    }

    private void refreshMainTabPage(boolean isCallBack) {
        // Works on the list whose page id is cached under MENUPAGEID. isCallBack true reloads the
        // bar through refreshData; false goes through setNavigationData(), which may skip once.
        String traceId = RequestContext.get().getTraceId();
        String pageId = getPageCache().get(MENUPAGEID);
        IFormView view = this.getView().getView(pageId);
        if (view instanceof IListView) {
            logger.info(String.format("mcTabSelect[%s]_isCallBack:%s", traceId, isCallBack));
            if (isCallBack) {
                WFNavigationBar bar = (WFNavigationBar)getControl(WFNAVIGATIONBARAP);
                bar.refreshData(this.getView());
            } else {
                this.setNavigationData();
            }
            IListView childrenView = (IListView)view;
            String billFormId = childrenView.getBillFormId();
            // 消息列表不在此刷新
            if (WfUtils.isNotEmpty(billFormId) && !ENTITY_MESSAGE.equalsIgnoreCase(billFormId)) {
                logger.info(String.format("mcTabSelect[%s]_childrenViewRefresh_%s", traceId, billFormId));
                childrenView.refresh();
            }
            childrenView.clearSelection();
            this.getView().sendFormAction(childrenView);
            logger.info(String.format("mcTabSelect[%s]_childrenViewRefreshOver_%s", traceId, billFormId));
        } else {
            logger.info(String.format("mcTabSelect[%s]_view is not list", traceId));
            this.openRigthPage(TASK, "", "", "", "", null);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void openRigthPage(String tableType, String entityNumber, String folderId, String transfer, String delegate, Map<String, Object> msgParams) {
        if (StringUtils.isEmpty(tableType)) {
            return;
        }
        String msgType = msgParams == null ? "" : (String)msgParams.get("id");
        msgType = (StringUtils.isBlank(msgType) || msgType.equalsIgnoreCase("null")) ? "" : msgType;

        // A TASK request with a message id targets one task. An open tab for that task is
        // activated if found; otherwise its approval form is built and shown. The closing action
        // id of that form is "openToDoPage".
        if (msgParams != null && TASK.equals(tableType) && msgParams.get(MESSAGEID) != null) {
            Long taskId = (Long)msgParams.get(MESSAGEID);
            IFormView tabView = WorkflowTCDataPluginUtil.getCurrentPageTab(taskId, TOHANDLE, this.getView());
            if (tabView == null) {
                FormShowParameter param = WorkflowTCDataPluginUtil.getApprovalParameter(taskId, new CloseCallBack(this, "openToDoPage"),this.getView());
                // When the built parameter carries errorInfo, no form is shown. For
                // "taskIsNotExist" a localized task-not-found message is shown first, then the
                // errorInfo text itself.
                if (WfUtils.isNotEmptyString(param.getCustomParam(ERRORINFO))) {
                	if ("taskIsNotExist".equals(param.getCustomParam(ERRORINFO))) {
                		this.getView().showMessage(ResManager.loadKDString("任务不存在。", "MessageCenterPlugin_15", "bos-wf-formplugin"));
                	}
                	this.getView().showMessage((String)param.getCustomParam(ERRORINFO));
                } else {
                	this.getView().showForm(param);
                }
            } else {
                tabView.activate();
                this.getView().sendFormAction(tabView);
            }
        } else {
            // Every list lives on APPMIANTAB, so that tab is activated before the list is changed.
            Tab tab = (Tab)getControl(SUBMAINTAB);
            if (!APPMIANTAB.equalsIgnoreCase(tab.getCurrentTab())) {
                tab.activeTab(APPMIANTAB);
            }

            this.setNavigationData();
            // psMore always gets a new list, even with unchanged parameters. The old list is
            // closed first so that its cached page rows are released.
            boolean isPsMore=msgParams != null && msgParams.get(EVENTSOURCE) != null && PSMORE.equals((String)msgParams.get(EVENTSOURCE));
            if (isPsMore || this.isNeedOpenNewPage(tableType, entityNumber, folderId, transfer, delegate, msgType, msgParams)) {
                String pageId = getPageCache().get(MENUPAGEID);
                IFormView formView = this.getView().getView(pageId);
                if (formView != null) {
                    // 跳转新页面，关闭左侧列表，清空缓存pagerow对象
                    closePage();
                }
                openNewPage(tableType, entityNumber, folderId, transfer, delegate, msgType, msgParams);
            } else {
                // isNeedOpenNewPage returned false, so the cached list view still exists, and the
                // cast assumes it is a list.
                IListView childView = (IListView)this.getView().getView(getPageCache().get(MENUPAGEID));
                childView.refresh();
                this.getView().sendFormAction(childView);

            }

        }
    }

    /**
     * 关闭列表界面，释放缓存
     */
    @SuppressWarnings("deprecation")
    private void closePage() {
        // 清空缓存参数
        String currentPageId = getPageCache().get(MENUPAGEID);
        if (StringUtils.isNotBlank(currentPageId)) {
            IFormView formView = this.getView().getView(currentPageId);
            if ("bos_list".equals(formView.getFormShowParameter().getFormId())) {
                ListShowParameter listShowParameter = (ListShowParameter)formView.getFormShowParameter();
                BillList billList = (BillList)formView.getControl("billlistap");
                ClosePageUtil closeThread = new ClosePageUtil(billList.getEntryState().getPageRows(), listShowParameter.getBillFormId());
                ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName(), closeThread);
                PageRowCacheUtils.clearPageRowcache(currentPageId);
            }
        }
    }

    // Runnable that stores a page-row count for one bill form through ListUserConfig. The default
    // of 20 is always overwritten by the constructor.
    public static class ClosePageUtil implements Runnable {

        private int pageRows = 20;
        private String billFormId = null;

        public ClosePageUtil(int pageRows, String billFormId) {
            this.pageRows = pageRows;
            this.billFormId = billFormId;
        }

        @Override
        public void run() {
            ListUserConfig listUserConfig = new ListUserConfig();
            listUserConfig.setPageRows(pageRows);
            listUserConfig.store(billFormId);
        }
    }

    /**
     * 打开新弹出页面
     *
     */
    private void openNewPage(String tableType, String entityNumber, String folderId, String transfer, String delegate, String msgType,
        Map<String, Object> msgParams) {
        // Saves the request's parameters as the new last state for isNeedOpenNewPage. It also sets
        // isopennewpage, so the next APPMIANTAB selection does a full refresh.
        logger.info(String.format("openNewPage-tableType[%s]-entityNumber[%s]-folderId[%s]-transfer[%s]-msgType[%s]-msgParams[%s]",
            tableType, entityNumber, folderId, transfer, msgType, msgParams == null ? "" : msgParams.toString()));
        IPageCache pageCache = getPageCache();
        pageCache.put("tableType", tableType);
        pageCache.put(ENTITY_NUMBER, entityNumber);
        pageCache.put(FOLDER_ID, folderId);
        pageCache.put(TRANSFER, transfer);
        pageCache.put(DELEGATE, delegate);
        pageCache.put(MSG_TYPE, msgType);
        pageCache.put(ISOPENNEWPAGE, "true");

        // Each new list gets a random page id, which is cached so later events can find the view
        // again.
        String menuPageid = UUID.randomUUID().toString();
        pageCache.put(MENUPAGEID, menuPageid);

        ListShowParameter parameter = new ListShowParameter();
        StyleCss sc = new StyleCss();
        parameter.getOpenStyle().setInlineStyleCss(sc);
        parameter.setBillFormId(tableType);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelright");// 设置父页面展示list的控件标识
        // Multi-select is on for task lists other than transfer and delegate, handled, to-apply
        // and applied lists, any list with a message id, message lists, and the delegate-setting
        // list opened as delegate. Everything else is single-select, for example the transfer
        // list.
        if ((TASK.equals(tableType) && !TRANSFER.equals(transfer) && !DELEGATE.equals(delegate)) || HITASKINST.equals(tableType)
            || EXECUTIONTC.equals(tableType) || HIPROCINST.equals(tableType) || msgParams != null && msgParams.get(MESSAGEID) != null
            || (msgParams != null && MESSAGE.equals(msgParams.get(PARENTID)))
            || (DELEGATESETTING.equals(tableType) && DELEGATE.equals(delegate))) {
            parameter.setMultiSelect(true);
        } else {
            parameter.setMultiSelect(false);
        }
        HashMap<String, Object> customParams = new HashMap<String, Object>();
        customParams.put(ENTITY_NUMBER, entityNumber);
        customParams.put(FOLDER_ID, folderId);
        // 标识一体化场景
        customParams.put("scenes", "taskcenter");
        customParams.put("tabletype", tableType);

        // Only one flag is passed, and transfer wins over delegate. The caption follows the table
        // type. The delegate-setting list also gets rights checking and a filter of assignorid
        // equal to the current user.
        if (StringUtils.isNotEmpty(transfer) || StringUtils.isNotEmpty(delegate)) {
            if (!WfUtils.isEmpty(transfer)) {
                customParams.put(TRANSFER, TRANSFER);
            } else if (!WfUtils.isEmpty(delegate)) {
                customParams.put(DELEGATE, DELEGATE);
            }
            if (HITASKINST.equals(tableType)) {
                parameter.setCaption(ResManager.loadKDString("已处理列表", "MessageCenterPlugin_3", "bos-wf-formplugin"));
            } else if (TASK.equals(tableType)) {
                parameter.setCaption(ResManager.loadKDString("待处理列表", "MessageCenterPlugin_4", "bos-wf-formplugin"));
            } else if (DELEGATESETTING.equals(tableType)) {
                parameter.setHasRight(true);
                parameter.setCaption(ResManager.loadKDString("委托设置列表", "MessageCenterPlugin_6", "bos-wf-formplugin"));
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(new QFilter("assignorid", "=", WfUtils.getCurrentUser()));
                parameter.setListFilterParameter(listFilterParameter);
            }
        }
        if (msgParams != null) {
            // A message type id such as "1234" becomes the Long 1234. It must be numeric unless it
            // is "read" or "unread", otherwise Long.parseLong throws.
            if (WfUtils.isNotEmpty(msgType) && !"read".equalsIgnoreCase(msgType) && !"unread".equalsIgnoreCase(msgType)) {
                customParams.put(MSG_TYPE, Long.parseLong(msgType));
            }
            if (msgParams.get(READSTATE) != null) {
                customParams.put("readstate", (String)msgParams.get(READSTATE));
            }
            if (msgParams.get("name") != null) {
                // The caption is the localized "%s list" pattern filled with the node or type
                // name, and it replaces any caption set above.
                String name = String.format(ResManager.loadKDString("%s列表", "MessageCenterPlugin_5", "bos-wf-formplugin"), (String)msgParams.get("name"));
                parameter.setCaption(name);
            }
            if (msgParams.get(EVENTSOURCE) != null) {
                customParams.put(EVENTSOURCE, msgParams.get(EVENTSOURCE));
            }
        }
        // A message id becomes the selected row and the link query primary key of the new list.
        if (msgParams != null && msgParams.get(MESSAGEID) != null) {
            customParams.put(MESSAGEID, msgParams.get(MESSAGEID));
            parameter.setSelectedRow(msgParams.get(MESSAGEID));
            // 设置为打开页面的keyValue
            parameter.addLinkQueryPkId(msgParams.get(MESSAGEID));
        }
        parameter.setCustomParams(customParams);
        parameter.setPageId(menuPageid);
        getView().showForm(parameter);
    }

    public boolean isNeedOpenNewPage(String tableType, String entityNumber, String folderId, String transfer, String delegate, String msgType,
        Map<String, Object> msgParams) {
        IPageCache pageCache = getPageCache();
        // 获取缓存类型
        String cacheTableType = pageCache.get("tableType");
        cacheTableType = StringUtils.isEmpty(cacheTableType) ? "" : cacheTableType;
        // 获取缓存单据模型
        String cacheEntityNumber = pageCache.get("entityNumber");
        cacheEntityNumber = StringUtils.isEmpty(cacheEntityNumber) ? "" : cacheEntityNumber;
        // 获取缓存单据所在文件夹
        String cacheFolderId = pageCache.get(FOLDER_ID);
        cacheFolderId = StringUtils.isEmpty(cacheFolderId) ? "" : cacheFolderId;
        // 获取缓存关于转签
        String cacheTransfer = pageCache.get(TRANSFER);
        cacheTransfer = StringUtils.isEmpty(cacheTransfer) ? "" : cacheTransfer;
        // 获取缓存关于委托
        String cacheDelegate = pageCache.get(DELEGATE);
        cacheDelegate = StringUtils.isEmpty(cacheDelegate) ? "" : cacheDelegate;
        // 获取缓存消息类型
        String cacheMsgType = pageCache.get(MSG_TYPE);
        cacheMsgType = StringUtils.isEmpty(cacheMsgType) ? "" : cacheMsgType;
        // 本次打开页面参数组合
        String state = tableType + entityNumber + folderId + transfer + delegate + msgType;
        // 之前打开页面参数组合
        String preState = cacheTableType + cacheEntityNumber + cacheFolderId + cacheTransfer + cacheDelegate + cacheMsgType;

        // 是否指定了消息id
        boolean hasMessageId = false;
        if (msgParams != null && StringUtils.isNotBlank(msgParams.get(MESSAGEID))) {
            hasMessageId = true;
        }
        // 标识之前打开的页面是否依然存在 之前存在的页面被tab系统关掉了
        boolean hasChildViewExist = false;
        String menuPageid = pageCache.get(MENUPAGEID);
        if (StringUtils.isNotBlank(menuPageid) && this.getView().getView(menuPageid) != null) {
            hasChildViewExist = true;
        }
        return (!state.equalsIgnoreCase(preState) || !hasChildViewExist || hasMessageId == true);
    }

    private void setNavigationData() {
        // Skips one reload when the flag is "1" and always clears the flag. For example,
        // updateNavAndList sets "1", the following openRigthPage call skips, and the call after
        // that reloads.
        String hasFlushNavigationData=this.getPageCache().get(HASFLUSHNAVIGATIONDATA);
        if(hasFlushNavigationData==null || !hasFlushNavigationData.equals("1")) {
            this.setNavigationData("", "");
        }
        this.getPageCache().remove(HASFLUSHNAVIGATIONDATA);
    }

    private void setNavigationData(String selectedTab, String expandItem) {
        // Without initMCenter the bar only reloads itself, and the selection arguments are
        // ignored. With it, the current user's navigation data is built: the task tab holds task,
        // transfer, delegate and custom nodes in that order, and the message tab holds message
        // nodes.
        WFNavigationBar bar = (WFNavigationBar)getControl(WFNAVIGATIONBARAP);
        String initMCenter = getPageCache().get("initMCenter");
        if (WfUtils.isEmpty(initMCenter)) {
            bar.refreshData(this.getView());
        } else {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            HashMap<String, List> map = new HashMap<String, List>();
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            HashMap<String, List<TaskCenterNavigationEntity>> taskData = wfService.getTaskService().getMCNavigationData(userId);
            List<NavigationTreeNode> taskNodes = Navigationutils.getNavigationNodes(taskData.get("task"));
            List<NavigationTreeNode> transfer = Navigationutils.getNavigationNodes(taskData.get(TRANSFER));
            taskNodes.addAll(transfer);
            List<NavigationTreeNode> delegateNode = Navigationutils.getNavigationNodes(taskData.get(DELEGATE));
            taskNodes.addAll(delegateNode);
            List<NavigationTreeNode> customs = Navigationutils.getNavigationNodes(taskData.get("custom"));
            taskNodes.addAll(customs);
            map.put("task", taskNodes);
            List<NavigationTreeNode> msgNodes = Navigationutils.getNavigationNodes(taskData.get(MESSAGE));
            map.put(MESSAGE, msgNodes);
            IPageCache pageCache = getPageCache();
            // Caches the first node of the selected tab as the default type id and name, so that
            // tab's node list must not be empty. An empty or unknown selectedTab caches nothing.
            if (TabTypeEnum.TASKTYPEENUM.value.equals(selectedTab)) {
                pageCache.put(DEFAULT_MSG_TYPE_ID, taskNodes.get(0).getId());
                pageCache.put(DEFAULT_MSG_TYPE_NAME, taskNodes.get(0).getName());
            } else if (TabTypeEnum.MSG.value.equals(selectedTab)) {
                pageCache.put(DEFAULT_MSG_TYPE_ID, msgNodes.get(0).getId());
                pageCache.put(DEFAULT_MSG_TYPE_NAME, msgNodes.get(0).getName());
            }
            bar.setData(map, selectedTab, expandItem);
            // Removed after the first full build, so later calls go through refreshData.
            getPageCache().remove("initMCenter");
        }
    }

    /**
     * 获取协作名称、人员、数据中心等相关信息并发送到前端
     */
    private void showTeamWork() {
        // Builds the team-work payload for the current tab and sends it as the client action
        // showTeamWork. If the tab container is missing, an empty data map is sent. If the current
        // tab's view cannot be found, nothing is sent.
        Tab apptabs = (Tab)getView().getControl(SUBMAINTAB);
        Map<String, Object> parseResult = new HashMap<>(8);
        if (apptabs != null) {
            String billFormId = null;
            String currentTab = apptabs.getCurrentTab();
            String bizDataId = null;// 为0标识无法跳转
            // get appId
            String appId = System.getProperty("YZJAppID");
            // jumpLingCollabTaskURL
            String domainUrl = UrlService.getDomainContextUrl();
            // A trailing slash is removed so the bill link joins as ".../index.html" without a
            // double slash.
            if (kd.bos.util.StringUtils.isNotEmpty(domainUrl) && domainUrl.endsWith("/")) {
                domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
            }
            // create authCode
            StringBuilder authCode = new StringBuilder();
            // judge whether is in home
            if (APPMIANTAB.equals(currentTab)) {
                billFormId = APPMIANTAB;
            } else {
                IFormView view = this.getView().getViewNoPlugin(currentTab);
                if (view == null) {
                    return;
                }
                if (view instanceof ListView) {
                    billFormId = ((ListView)view).getBillFormId();
                } else {
                    // get billFormId
                    billFormId = getBillFormIdFromView(view);
                    // The primary key comes from the page cache "businesskey" first, then from the
                    // pkId custom param; "0" counts as no data.
                    Object pkId = view.getPageCache().get("businesskey");
                    if (StringUtils.isBlank(pkId)) {
                        pkId = view.getFormShowParameter().getCustomParam("pkId");
                    }
                    MainEntityType mainEntityType = null;
                    try {
                        mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
                        if (null != mainEntityType && null != mainEntityType.getDisplayName()
                            && StringUtils.isNotEmpty(mainEntityType.getDisplayName().getLocaleValue())) {
                            parseResult.put(BILL_NAME, mainEntityType.getDisplayName().getLocaleValue());
                        }
                    } catch (Exception e) {
                        logger.info("MessageCenterPlugin_showTeamWork : mainEntityType is null");
                    }
                    // get bizDataId
                    if (null != pkId && !"0".equals(pkId) && StringUtils.isNotBlank(billFormId)) {
                        bizDataId = String.valueOf(pkId);
                        // authCode is the primary key followed by the create time in milliseconds
                        // and the creator id, each appended only when present. For example, key
                        // "100" with creator id 5 and no create time gives "1005".
                        authCode.append(bizDataId);
                        DynamicObject obj = null;
                        try {
                            obj = BusinessDataServiceHelper.loadSingle(bizDataId, billFormId);
                        } catch (Exception e) {
                            logger.info("MessageCenterPlugin_showTeamWork : DynamicObject is null");
                        }
                        if (null != obj) {
                            String billno = null;
                            DynamicPropertyCollection property = obj.getDataEntityType().getProperties();
                            // 获取项目以createtime为准
                            Date createTime = null;
                            try {
                                createTime = obj.getDate("createtime");
                            } catch (Exception e) {
                                logger.info("MessageCenterPlugin_showTeamWork : createtime is null");
                            }
                            DynamicObject creator = null;
                            try {
                                creator = obj.getDynamicObject("creator");
                            } catch (Exception e) {
                                logger.info("MessageCenterPlugin_showTeamWork : creator is null");
                            }
                            if (property.containsKey("billno")) {
                                billno = obj.getString("billno");
                            }
                            if (null != createTime) {
                                authCode.append(createTime.getTime());
                                parseResult.put("createDate", DateFormatUtils.format(createTime, "yyyyMMdd"));
                                parseResult.put("createTime", DateFormatUtils.format(createTime, "HHmmss"));
                            }
                            if (null != creator) {
                                authCode.append(creator.get("id"));
                                parseResult.put("creatorId", creator.get("id"));
                                OrmLocaleValue nameLocalVal = (OrmLocaleValue)creator.get("name");
                                // The creator's name is read from the zh_CN locale entry. The user
                                // info block below overwrites username with the current user's
                                // name.
                                String name = nameLocalVal.get("zh_CN");
                                parseResult.put(USERNAME, name);
                                parseResult.put("creatorName", name);
                            }
                            if (kd.bos.util.StringUtils.isNotEmpty(billno)) {
                                // The bill name becomes the display name, a hyphen and the bill
                                // number. When no display name was found, string concatenation
                                // puts "null" before the hyphen.
                                parseResult.put(BILL_NAME, parseResult.get(BILL_NAME) + "-" + billno);
                            }
                            
                            Map<String, Object> data = new HashMap<>(16);
                            data.put(SHARE_PK_ID, bizDataId);
                            data.put(SHARE_FORM_ID, billFormId);
                            data.put(SHARE_BILL_NAME, parseResult.get(BILL_NAME));
                            // Stored for the later "clickShare" click, which opens the share form
                            // with this data.
                            getPageCache().put(TO_SHARE_FORM, SerializationUtils.toJsonString(data));
                        }
                        parseResult.put("billLink",
                            domainUrl + "/index.html?pkId=" + bizDataId + "&formId=" + billFormId + "&appId=" + appId);
                    }
                }
                // Falls back to the form's own id when no bill form id was resolved.
                if (billFormId == null) {
                    billFormId = view.getFormShowParameter().getFormId();
                }
            }
            String dataCenterId = RequestContext.get().getAccountId();
            // 获取人员信息
            List<Long> userIds = new ArrayList<>(1);
            userIds.add(Long.parseLong(RequestContext.get().getUserId()));
            List<Map<String, Object>> userInfoList =
                UserServiceHelper.get(userIds, new String[] {"id", "eid", USERNAME, PICTUREFIELD, "name"}, null);
            // 当前在主页所以特别处理
            if (StringUtils.isEmpty(bizDataId) || "0".equals(bizDataId)) {
                bizDataId = billFormId;
                StringBuilder temp = new StringBuilder(bizDataId).append(dataCenterId);
                authCode.append(temp);
            }
            parseResult.put("bizDataId", bizDataId);
            parseResult.put("dataCenterId", dataCenterId);
            parseResult.put("oid", RequestContext.get().getUserOpenId());
            parseResult.put("appId", appId);
            // Fills the current user's id, eid, zh_CN name and avatar path, or an empty avatar
            // when no avatar map is returned.
            if (null != userInfoList && !userInfoList.isEmpty()) {
                parseResult.put("userId", userInfoList.get(0).get("id"));
                parseResult.put("eid", userInfoList.get(0).get("eid"));
                OrmLocaleValue nameLocalVal = (OrmLocaleValue)userInfoList.get(0).get("name");
                String name = nameLocalVal.get("zh_CN");
                parseResult.put(USERNAME, name);

                Map<Long, String> photoUrlMap = UserServiceHelper.getUserAvatarPath(userIds, true);

                if (photoUrlMap != null) {
                    parseResult.put(PICTUREFIELD, photoUrlMap.get(userIds.get(0)));
                } else {
                    parseResult.put(PICTUREFIELD, "");
                }
            }
            // The StringBuilder itself is placed in the map rather than its string.
            parseResult.put("authCode", authCode);
        }
        // 进行页面信息获取
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> params = new HashMap<>();
        params.put(PAGE_ID, this.getView().getPageId());
        params.put("data", parseResult);
        logger.info(params.toString());
        proxy.addAction("showTeamWork", params);
    }

    /**
     * 从视图中获取单据formId
     *
     * @param view 视图
     * @return formId
     */
    private String getBillFormIdFromView(IFormView view) {
        if (StringUtils.isNotBlank((String)view.getFormShowParameter().getCustomParam(ENTITY_NUMBER))) {
            return (String)view.getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        } else if (StringUtils.isNotBlank(view.getPageCache().get(ENTITY_NUMBER))) {
            return view.getPageCache().get(ENTITY_NUMBER);
        } else if (StringUtils.isNotBlank(view.getPageCache().get(ENTITY_NUMBER.toLowerCase()))) {
            return view.getPageCache().get(ENTITY_NUMBER.toLowerCase());
        } else if (StringUtils.isNotBlank(view.getPageCache().get("formkey"))) {
            return view.getPageCache().get("formkey");
        } else if (StringUtils.isNotBlank(view.getPageCache().get("formKey"))) {
            return view.getPageCache().get("formKey");
        } else {
            return (String)view.getFormShowParameter().getCustomParams().get("formId");
        }

    }
    
    /**
     * 显示分享表单
     */
    private void showShareForm() {
        String shareFormStr = getPageCache().get(TO_SHARE_FORM);
        if (StringUtils.isBlank(shareFormStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("无效的单据", "MessageCenterPlugin_14", "bos-wf-formplugin"));
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> shareForm = (Map<String, Object>)SerializationUtils.fromJsonString(shareFormStr, Map.class);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_share_form");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParams(shareForm);
        this.getView().showForm(fsp);
    }
}
