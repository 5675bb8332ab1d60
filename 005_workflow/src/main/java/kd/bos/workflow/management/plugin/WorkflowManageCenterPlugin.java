/*
 * Drives the process-definition management list. It builds a fixed set of grid columns and
 * installs a data provider that pages and counts definitions through RepositoryService. It routes
 * toolbar clicks to these actions: enable or disable, set up or delete a start condition,
 * dynamic-scheme configuration, import, export, validation, and the change-record and version-diff
 * views. Most actions first check a specific permission, then read the selected rows, and then
 * either call a workflow service or open a form; that form's close comes back through
 * closedCallBack, keyed by action id. Confirm dialogs return through confirmCallBack by callback
 * id, and the ids they need travel through the page cache, so each dialog-showing method must
 * cache its values before the callback reads them. After enable, disable, import and export,
 * custom events are fired through FormViewPluginProxy with the "wfscheme" scene.
 */
package kd.bos.workflow.management.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.management.plugin.event.AfterActivateProcessEvent;
import kd.bos.workflow.management.plugin.event.AfterExportSchemesEvent;
import kd.bos.workflow.management.plugin.event.AfterImportSchemesEvent;
import kd.bos.workflow.management.plugin.event.AfterSuspendProcessEvent;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;

import org.apache.commons.io.FilenameUtils;

/**
 * 流程管理中心 （流程定义）
 */
public class WorkflowManageCenterPlugin extends AbstractListPlugin implements IConfirmCallBack {

    /**
     * Callback ids for the confirm dialogs. ENABLE_CALL_BACK_CONFIRM means validate first and then
     * enable, ENABLE_CALL_BACK means enable without validating, and DISABLE_CALL_BACK means
     * suspend. confirmCallBack sends DELETE_START_UP_CONDITION to deleteConditionalRule and every
     * other id to enableOrDisableProcessDefinition, which tells the three apart.
     */
    private static final String ENABLE_CALL_BACK = "enableCallBack";
    private static final String ENABLE_CALL_BACK_CONFIRM = "enableCallBackConfirm";
    private static final String DISABLE_CALL_BACK = "disableCallBack";
    private static final String DELETE_START_UP_CONDITION = "deleteStartUpCondition";
    /**
     * Page-cache keys. The first holds the comma-joined ids written by enableOrDisableConfirm and
     * read back by enableOrDisableProcessDefinition. The second holds the definition id written by
     * deleteStartUpCondition for deleteConditionalRule.
     */
    private static final String PROCESS_DEFINITION_ID_ARRAY = "processDefinitionIdArr";
    private static final String PROCDEFID_FOR_DELETE_CONDRULE = "procDefIdForDeleteCondRule";

    /*
     * Toolbar button click event key
     */
    private static final String BARENABLE = "barenable";
    /**
     * BARENABLE and BARDISABLE are also the control keys whose enabled state listRowClick and
     * reverseEnableAndDisable switch on and off.
     */
    private static final String BARDISABLE = "bardisable";
    private static final String DELETECOND = "deletecond";
    private static final String SETUPCOND = "setupcond";
    private static final String BARREFRESH = "barrefresh";
    //流程动态方案配置
    private static final String PROCESSSALUTION = "barprocesssalution";
    // 导入流程及流程动态方案
    private static final String BARIMPORT = "barimport";
    // 导出流程及流程动态方案
    private static final String BAREXPORT = "barexport";
    // 流程校验
    private static final String BARVALIDATE = "barvalidate";

    /**
     * Further toolbar item keys, dispatched by itemClick to their own handlers.
     */
    private static final String VIEW_MODIFICATION_RECORDS = "viewmodificationrecords"; // 查看修改记录
    private static final String COMPARE_VERSION_DIFFERENCES = "compareversiondifferences";// 版本差异对比
    private static final String MODIFYSTRATEGY = "modifystrategy";// 修改策略
    private static final String BATCHMODIFYSTRATEGY = "batchmodifystrategy";// 设置修改策略

    /**
     * Entity id used to bind the list columns, to add the org filter, and in every permission
     * check. isFromAuditFlow compares the list's bill form id against it.
     */
    private static final String WF_PROCESSDEFINITION = "wf_processdefinition";

    /**
     * Page-cache keys filled by deleteStartUpCondition just before its confirm dialog and read by
     * deleteConditionalRule after a Yes. beforeClosed removes CONDRULEID.
     */
    private static final String CONDRULEID = "condRuleId";
    private static final String LOGINFO = "logInfo";

    /**
     * These form ids also serve as the close-callback action ids of the dialogs they open, so
     * closedCallBack switches on the same strings.
     */
    private static final String WF_SCHEMEIMPORT = "wf_schemeimport";
    private static final String WF_MODIFYEXPORTFILENAME = "wf_modifyexportfilename";

    /**
     * Custom-param key under which the selected process definition id is passed to the
     * start-condition forms.
     */
    public static final String PROCESS_DEFINATION_ID = "procDefId";
    public static final String ERROR = "error";
    /**
     * Page-cache key for a JSON map from definition id to the page id of its open dynamic-scheme
     * config page, so a second open of the same definition reactivates that page.
     */
    private static final String OPENED_SCHEME_IDS = "scheme_ids";
    /**
     * fieldKey of processDefinitionKey
     */
    private static final String FIELD_KEY = "key";

    /**
     * Custom-param key that carries the proposed export file name into the file-name dialog.
     */
    private static final String KEY = "key";
    private static final String DELESETPAGEID = "deleSetPageId";

    /**
     * Page-cache keys for JSON maps of open change-record and version-diff pages, with the same
     * id-to-page-id shape as OPENED_SCHEME_IDS.
     */
    private static final String OPENED_MODEL_MODIFY_LOG_IDS = "modelModifyLogIds";
    private static final String OPENED_VERSION_DIFF_IDS = "openedVersionDiffIds";
    
    /**
     * 动态方案标识
     */
    private static final String KEY_SCHEME = "wfscheme";

    /**
     * Instance logger, used for failures in enable or disable, validation, scheme opening, export,
     * file deletion and event firing.
     */
    private Log log = LogFactory.getLog(this.getClass());

    // @formatter:off
    @Override
    public void beforeCreateListColumns(
            BeforeCreateListColumnsArgs args) {
        // Super runs first, then the columns it supplied are replaced by the fixed set built
        // below.
        super.beforeCreateListColumns(args);
        // Each row is {localized caption, field name}. The field name becomes the column's field
        // name and list field key and, prefixed with "key", its control key; for example, "name"
        // gives key "keyname".
        String[][] arrays = {
                {
                        ResManager.loadKDString("流程编码", "WorkflowManageCenterPlugin_1", "bos-wf-formplugin", new Object[0]), FIELD_KEY
                },
                {
                        ResManager.loadKDString("流程标识", "WorkflowManageCenterPlugin_59", "bos-wf-formplugin", new Object[0]), "businessid"
                },
                {
                        ResManager.loadKDString("流程名称", "WorkflowManageCenterPlugin_2", "bos-wf-formplugin", new Object[0]), "name"
                },
                {
                        ResManager.loadKDString("流程类型", "WorkflowManageCenterPlugin_3", "bos-wf-formplugin", new Object[0]), "type"
                },
                {
                        ResManager.loadKDString("单据", "WorkflowManageCenterPlugin_4", "bos-wf-formplugin", new Object[0]), "entrabillname"
                },
                {
                        ResManager.loadKDString("启动条件", "WorkflowManageCenterPlugin_5", "bos-wf-formplugin", new Object[0]),
                        "startcondition"
                },
                {
                        ResManager.loadKDString("启用状态", "WorkflowManageCenterPlugin_10", "bos-wf-formplugin", new Object[0]),
                        "enable"
                },
                {
                        ResManager.loadKDString("所属组织", "WorkflowManageCenterPlugin_6", "bos-wf-formplugin", new Object[0]),
                        "orgunitname"
                },
                {
                        ResManager.loadKDString("版本状态", "WorkflowManageCenterPlugin_7", "bos-wf-formplugin", new Object[0]),
                        "versionstate"
                },
                {
                        ResManager.loadKDString("版本号", "WorkflowManageCenterPlugin_8", "bos-wf-formplugin", new Object[0]),
                        "version"
                },
                {
                        ResManager.loadKDString("描述", "WorkflowManageCenterPlugin_9", "bos-wf-formplugin", new Object[0]), "description"
                },
                {
                        ResManager.loadKDString("发布人", "WorkflowManageCenterPlugin_11", "bos-wf-formplugin", new Object[0]), "publishname"
                },
                {
                        ResManager.loadKDString("发布时间", "WorkflowManageCenterPlugin_12", "bos-wf-formplugin", new Object[0]),
                        "createdate"
                }
        };
        //@formatter:on
        // 必须清空列，否则会导致重复数据
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.clear();
        // The event source is the default parent. The first ListGridView child replaces it, so the
        // columns attach to the grid's key; if there is no grid child, the source's own key is
        // used.
        Container parent = (Container) args.getSource();
        for (Control control : parent.getItems()) {
            if (control instanceof ListGridView) {
                parent = (Container) control;
                break;
            }
        }
        // The code column is the only hyperlink, and only when the list was not opened with
        // openFromNonProcDef; billListHyperLinkClick handles clicks on it.
        IListColumn listColumn;
        for (String[] arr : arrays) {
            listColumn = createListColumn(arr);
            listColumn.setParentViewKey(parent.getKey());
            listColumn.setBlankFieldCanOrderAndFilter(true);
            if (FIELD_KEY.equals(listColumn.getListFieldKey()) && !isOpenFromNonProcDef()) {
                listColumn.setHyperlink(true);
            }
            // Only the code, process id, name, bill name and publish time columns allow sorting
            // and filtering. Every other column has it switched off explicitly, although
            // blank-field sorting is enabled on all of them.
            if (FIELD_KEY.equals(arr[1]) || "entrabillname".equals(arr[1]) || "createdate".equals(arr[1])
                    || "name".equals(arr[1]) || "businessid".equals(arr[1])) {
                listColumn.setColumnOrderAndFilter(true);
            } else {
                listColumn.setColumnOrderAndFilter(false);
            }
            listColumns.add(listColumn);
        }
    }
    /**
     * The workflow org filter is added unless the list was opened from the message center. Any
     * filter stored under treeNodeFilter in the page cache is then appended, and beforeClosed
     * removes that key.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if(!isOpenFromMsgCenter()){
            WfAdminUtil.addWfOrgFilter(e, WF_PROCESSDEFINITION);
        }
        String treeNodeFilter = this.getPageCache().get("treeNodeFilter");
        if(treeNodeFilter != null){
            // The cached string is a serialized FilterParameter. Its QFilters are added to those
            // already on the event rather than replacing them.
            FilterParameter filterParameter = (FilterParameter) ControlTypes
                    .fromJsonStringToObj(treeNodeFilter);
            e.getQFilters().addAll(filterParameter.getQFilters());
        }
    }

    /**
     * A missing custom param counts as false. A present value must be a Boolean, because it is
     * cast directly.
     */
    private boolean isOpenFromNonProcDef() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean openFromNonProcDef = (Boolean) customParams.get("openFromNonProcDef");
        return openFromNonProcDef != null && openFromNonProcDef;
    }

    /**
     * Same rule as isOpenFromNonProcDef, applied to the openFromMsgCenter custom param.
     */
    private boolean isOpenFromMsgCenter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean openFromNonProcDef = (Boolean) customParams.get("openFromMsgCenter");
        return openFromNonProcDef != null && openFromNonProcDef;
    }

    /**
     * Super runs first, then the event is cancelled, so double-clicking a row never opens it.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        //禁止双击打开
        evt.setCancel(true);
    }


    /**
     * Every column gets the same sequence 2 and an 8% width, and is bound to the
     * wf_processdefinition entity.
     */
    private ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setEntityName(WF_PROCESSDEFINITION);
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        listColumn.setWidth(new LocaleString("8%"));
        return listColumn;
    }

    /**
     * When the workflow service check fails, super is not called and the default provider stays in
     * place; otherwise the custom provider below replaces it.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ManageCenterListDataProviderImpl());
    }

    /**
     * A non-static inner class, so it can reach the plugin's view and repository service. Each
     * getData call replaces queryResult with a fresh instance holding both the total count and the
     * returned page.
     */
    class ManageCenterListDataProviderImpl extends ListDataProvider {

        private QueryResult queryResult = new QueryResult();

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderBy = this.getOrderByExpr();
            // getRealCount runs before the page query because it adds the template and version
            // filters to this provider's QFilters, which getProcessDefinitionData then receives as
            // well.
            this.queryResult = new QueryResult();
            queryResult.setDataCount(getRealCount());
            RepositoryService service = WorkflowManageCenterPlugin.this.getRepositoryService();
            // start and limit are passed through unchanged as the page window, together with the
            // current sort expression.
            DynamicObjectCollection c = service.getProcessDefinitionData(start, limit, this.getQFilters(), orderBy);
            queryResult.setCollection(c);
            return c;
        }

        @Override
        public int getRealCount() {
            // Excludes the free-flow default template and versions marked testing. The AuditFlow
            // type filter is chained on only when isFromAuditFlow is true.
            QFilter filter = new QFilter("template", "!=", "freeflowdefaulttpl").and(new QFilter("version", "!=", "testing"));
            if(isFromAuditFlow()){
                filter.and(new QFilter("type", "=", ModelType.AuditFlow.name()));
            }
            // The combined filter is added to the provider, so both the count below and the
            // following page query see it.
            this.addQFilters(filter);
            RepositoryService service = WorkflowManageCenterPlugin.this.getRepositoryService();
            return (int) service.getProcessDefinitionCount(this.getQFilters());
        }

        /**
         * Returns true when the list's bill form id is wf_processdefinition, and also when the
         * show parameter is not a ListShowParameter at all. In either case the list is limited to
         * AuditFlow definitions.
         */
        private boolean isFromAuditFlow() {
            FormShowParameter parameter = WorkflowManageCenterPlugin.this.getView().getFormShowParameter();
            if(parameter instanceof ListShowParameter){
                return WF_PROCESSDEFINITION.equals(((ListShowParameter)parameter).getBillFormId());
            }
            return true;
        }

    }

    /**
     * Keeps the enable and disable buttons in step with the selection. If every selected
     * definition is enabled, only Disable is active; if every one is disabled, only Enable is
     * active. A mix turns both off, and an empty selection turns both on. For example, one enabled
     * row plus one suspended row leaves both greyed out.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        List<Long> processDefinitionIds = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for (ListSelectedRow row : rows) {
                processDefinitionIds.add((Long) row.getPrimaryKeyValue());
            }
            RepositoryService service = this.getRepositoryService();
            if (service.isAllProcessDefinitionEnable(processDefinitionIds)) {
                getView().setEnable(Boolean.FALSE, BARENABLE);
                getView().setEnable(Boolean.TRUE, BARDISABLE);
            } else if (service.isAllProcessDefinitionDisable(processDefinitionIds)) {
                getView().setEnable(Boolean.TRUE, BARENABLE);
                getView().setEnable(Boolean.FALSE, BARDISABLE);
            } else {
                getView().setEnable(Boolean.FALSE, BARENABLE);
                getView().setEnable(Boolean.FALSE, BARDISABLE);
            }
        } else {
            getView().setEnable(Boolean.TRUE, BARENABLE, BARDISABLE);
        }
    }

    /**
     * Called after an action completes: true after suspending, so Enable becomes active and
     * Disable inactive, and false after activating, which gives the reverse.
     */
    private void reverseEnableAndDisable(boolean isProcessDefinitionSuspended) {
        if (isProcessDefinitionSuspended) {
            getView().setEnable(Boolean.TRUE, BARENABLE);
            getView().setEnable(Boolean.FALSE, BARDISABLE);
        } else {
            getView().setEnable(Boolean.FALSE, BARENABLE);
            getView().setEnable(Boolean.TRUE, BARDISABLE);
        }
    }

    /**
     * Only a Yes answer does anything. DELETE_START_UP_CONDITION deletes the rule, and every other
     * callback id goes to the enable or disable path.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {        	
            switch (callBackId) {
                case DELETE_START_UP_CONDITION:
                    this.deleteConditionalRule();
                    break;
                default:
                	this.enableOrDisableProcessDefinition(messageBoxClosedEvent);
                    break;
            }
        }
    }

    /**
     * Turns the cached comma-joined ids back into Longs; for example, "101,102" becomes [101,
     * 102]. The cache entry must already exist, because the string is split without a null check.
     */
    private void enableOrDisableProcessDefinition(MessageBoxClosedEvent messageBoxClosedEvent) {
        String ids = this.getPageCache().get(PROCESS_DEFINITION_ID_ARRAY);
        String[] idArr = ids.split(",");
        List<Long> processIds = new ArrayList<Long>(idArr.length);
        for (String id : idArr) {
            processIds.add(Long.valueOf(id));
        }
        try {
            RepositoryService service = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
            // ENABLE_CALL_BACK_CONFIRM validates first. With no errors it enables at once.
            // Otherwise it shows the validation info under the same action id, so closing that
            // form reaches closedCallBackForValidate, which asks again with ENABLE_CALL_BACK. The
            // cached ids are left in place in that branch, so the second confirmation still finds
            // them.
            if (ENABLE_CALL_BACK_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
                List<ValidationError> result = this.getRepositoryService().validateProcesses(processIds);
                if (result == null || result.isEmpty()) {
                    this.enableProcess(processIds, service, ENABLE_CALL_BACK);
                } else {
                    DesignerModelUtil.showProcessValidateInfo(this, result, ENABLE_CALL_BACK_CONFIRM);
                }
            } else {
                this.enableProcess(processIds, service, messageBoxClosedEvent.getCallBackId());
            }
        } catch (Exception e) {
            // A license-limit error code is shown with its own message only. Any other failure is
            // wrapped in the generic "operation failed" text, logged with its stack trace, and the
            // cached ids are dropped.
            if (e instanceof WFEngineException && ((WFEngineException) e).getErrorCode() != null
                    && WFErrorCode.licenseExceedLimitException().getCode().equalsIgnoreCase(((WFEngineException) e).getErrorCode().getCode())) {
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("操作失败，原因：%s", "WorkflowManageCenterPlugin_17", "bos-wf-formplugin", new Object[0]), e.getMessage()));
            }
            log.error("启用或禁用流程失败！" + WfUtils.getExceptionStacktrace(e));
            this.getPageCache().remove(PROCESS_DEFINITION_ID_ARRAY);
        }
    }

    /**
     * actionId picks the direction: DISABLE_CALL_BACK suspends each id and ENABLE_CALL_BACK
     * activates each one. Any other id changes nothing but still refreshes the list, shows the
     * success tip and clears the cached ids.
     */
    private void enableProcess(List<Long> processIds, RepositoryService service, String actionId) {
        if (DISABLE_CALL_BACK.equals(actionId)) {
            for (Long id : processIds) {
                service.suspendProcessDefinitionById(id);
            }
            reverseEnableAndDisable(true);
        } else if (ENABLE_CALL_BACK.equals(actionId)) {
            for (Long id : processIds) {
            	Long procDefId = id;
                // For an audit flow whose config has an empty start condition, the definition is
                // loaded and passed to disableOtherProcess before it is activated. Definitions
                // without a config, or with a start condition, go straight to activation.
                ProcessConfigEntity processConfig = service.getProcessConfigByProcDefId(procDefId);
                if(processConfig !=null && WfUtils.isEmpty(processConfig.getStartCondition())
                        && ProcessType.AuditFlow.name().equals(processConfig.getProcessType())) {
                    ProcessDefinitionEntity processDefinition =
                    		service.getProcessdefineById(procDefId);
                    service.disableOtherProcess(processDefinition);
                }
                service.activateProcessDefinitionById(procDefId);
            }
            reverseEnableAndDisable(false);
        }
        // The list is refreshed, which also clears the selection, before the success tip and the
        // after-event.
        this.refresh();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("操作成功。", "WorkflowManageCenterPlugin_16", "bos-wf-formplugin", new Object[0]));
        // The event is fired only for the two known action ids. A failure inside it is reported in
        // its own notification and not rethrown, so the cache entry is still removed afterwards.
        if(DISABLE_CALL_BACK.equals(actionId)){
        	this.fireAfterSuspendProcess(processIds,KEY_SCHEME);
        }else if(ENABLE_CALL_BACK.equals(actionId)){
        	this.fireAfterActivateProcess(processIds, KEY_SCHEME);
        }
        this.getPageCache().remove(PROCESS_DEFINITION_ID_ARRAY);
    }

    /**
     * Reads the three cache entries that deleteStartUpCondition wrote before it showed the confirm
     * dialog. The definition id must be a numeric string for Long.valueOf.
     */
    private void deleteConditionalRule() {
        String condRuleId = this.getPageCache().get(CONDRULEID);
        String logInfo = this.getPageCache().get(LOGINFO);
        String procDefId = this.getPageCache().get(PROCDEFID_FOR_DELETE_CONDRULE);

        // Passes null as the rule content, with the boolean flag true, together with the cached
        // rule id for that definition.
        this.getManagementService().updateStartUpConditionalRule(Long.valueOf(procDefId), null, true, condRuleId);

        // Records an operation log entry against wf_conditionalrule that joins the rule id with
        // the cached text holding the definition id and its start condition.
        WfUtils.addLog("wf_conditionalrule", ResManager.loadKDString("删除启动条件", "WorkflowManageCenterPlugin_18", "bos-wf-formplugin", new Object[0]),
                String.format(ResManager.loadKDString("条件规则ID: %1$s %2$s", "WorkflowManageCenterPlugin_19", "bos-wf-formplugin", new Object[0]),
                        condRuleId, logInfo));

        this.refresh();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("操作成功!", "WorkflowManageCenterPlugin_16", "bos-wf-formplugin", new Object[0]));
    }

    /**
     * Does nothing at all when the workflow service check fails. Otherwise each toolbar key goes
     * to exactly one handler, and unknown keys fall through to the empty default.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }
        String key = evt.getItemKey();

        switch (key) {
            case BARREFRESH:
                this.refresh();
                break;
            case BARENABLE:
                this.enableOrDisableConfirm(true);
                break;
            case BARDISABLE:
                this.enableOrDisableConfirm(false);
                break;
            case SETUPCOND:
                this.setUpStartUpCondition(key);
                break;
            case DELETECOND:
                this.deleteStartUpCondition(key);
                break;
            case PROCESSSALUTION:
                this.processDynamicSolutionConfig();
                break;
            case BARIMPORT:
                this.showImportForm();
                break;
            case BAREXPORT:
                this.exportScheme();
                break;
            case BARVALIDATE:
                this.validateProcess();
                break;
            case VIEW_MODIFICATION_RECORDS:
            	this.viewModificationRecords();
                break;
            case COMPARE_VERSION_DIFFERENCES:
                this.compareVersionDifferences();
                break;
            case MODIFYSTRATEGY:
                this.showModifyStrategyPage();
                break;
            case BATCHMODIFYSTRATEGY:
                this.showBatchModifyStrategyWin();
                break;
            default:
                break;
        }
    }

    /**
     * Requires the specific validate permission. getSelectedRowList shows its own tip and returns
     * null on an empty selection, so the null check covers that case.
     */
    private void validateProcess() {
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), WF_PROCESSDEFINITION, "47150e89000000ac")){
            this.getView().showTipNotification(ResManager.loadKDString("您没有校验的权限。", "WorkflowDesignerIDEPlugin_22", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ListSelectedRowCollection rows = this.getSelectedRowList();
        if (rows != null) {
            try {
                List<Long> processIds = new ArrayList<Long>(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    Long id = (Long) rows.get(i).getPrimaryKeyValue();
                    processIds.add(id);
                }
                // All selected definitions are validated in one call, and the result is shown
                // without an action id, so closing the info form triggers no follow-up.
                List<ValidationError> result = this.getRepositoryService().validateProcesses(processIds);
                DesignerModelUtil.showProcessValidateInfo(this, result);
            } catch (Exception e) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("校验失败，原因：%s", "WorkflowManageCenterPlugin_23", "bos-wf-formplugin", new Object[0]), e.getMessage()));
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * Opens the modal import form. Its close callback id is WF_SCHEMEIMPORT, which closedCallBack
     * routes to closedCallBackForImportSchemes.
     */
    private void showImportForm(){
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "4730fc9f000003ae")){
        	this.getView().showTipNotification(ResManager.loadKDString("您没有导入流程动态方案的权限。", "WorkflowManageCenterPlugin_20", "bos-wf-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(WF_SCHEMEIMPORT);
        String title = ResManager.loadKDString("导入流程及流程动态方案", "WorkflowManageCenterPlugin_62", "bos-wf-formplugin", new Object[0]);
        parameter.setCaption(title);
        parameter.setCloseCallBack(new CloseCallBack(this, WF_SCHEMEIMPORT));
        this.getView().showForm(parameter);
    }

    /**
     * The proposed file name comes from the first selected row's process key. With several rows
     * the count is appended; for example, key "leave" with 3 rows gives "leave(3)".
     */
    private void exportScheme(){
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId())
                , this.getPermissionAppId(), WF_PROCESSDEFINITION, "4730fc9f000004ae")){
        	this.getView().showTipNotification(ResManager.loadKDString("您没有导出流程动态方案的权限。", "WorkflowManageCenterPlugin_21", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        if (rows != null && !rows.isEmpty()) {
            Long procdefId = (Long) rows.get(0).getPrimaryKeyValue();

            ProcessDefinitionEntity definitionEntity = getRepositoryService().getProcessdefineById(procdefId);
            String key = definitionEntity.getKey();
            String fileName = "";
            if(rows.size() > 1){
                int size = rows.size();
                String format = "%s(%s)";
                fileName = String.format(format, key, String.valueOf(size));
            }else {
                fileName = key;
            }

            // The name dialog returns the final file name under action id WF_MODIFYEXPORTFILENAME,
            // and packedZipAndExportFile then builds the zip from the rows still selected.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(WF_MODIFYEXPORTFILENAME);
            String title = ResManager.loadKDString("导出流程及流程动态方案", "WorkflowManageCenterPlugin_24", "bos-wf-formplugin", new Object[0]);
            parameter.setCaption(title);
            parameter.setCustomParam(KEY,fileName);
            parameter.setCloseCallBack(new CloseCallBack(this, WF_MODIFYEXPORTFILENAME));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择流程记录", "WorkflowManageCenterPlugin_22", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * Needs the scheme-config permission and exactly one selected row. Zero or several rows show a
     * tip for 3000 ms.
     */
    private void processDynamicSolutionConfig() {
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2NEU9PFQV")){
        	this.getView().showTipNotification(ResManager.loadKDString("您没有流程动态方案配置的权限。", "WorkflowManageCenterPlugin_25", "bos-wf-formplugin", new Object[0]));
            return;
        }
    	ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows != null && rows.size() == 1) {
        	ListSelectedRow row = rows.get(0);
        	Long id = (Long) row.getPrimaryKeyValue();
        	this.openDynamicSchemeConfig(id);
        } else {
            this.getView().showTipNotification(
            		ResManager.loadKDString("请选择一条流程。", "WorkflowManageCenterPlugin_26", "bos-wf-formplugin", new Object[0]),
                    3000);
        }
    }

    /**
     * Keeps one config page per definition. The cached map from id to page id is checked first,
     * and a page that is still open is activated and pushed to the client with sendFormAction
     * instead of opening a second one.
     */
    private void openDynamicSchemeConfig(Long id) {
    	String ids = this.getPageCache().get(OPENED_SCHEME_IDS);
    	Map<String, String> idsMap = ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class)
    			: new HashMap<String, String>();
    	String idStr = String.valueOf(id), pageId = null;
    	IFormView openedView = null;
    	// Both the page-id lookup and the view lookup must succeed. A cached page id whose view is
    	// gone falls through, and the new page id then overwrites that map entry.
    	if ((pageId = idsMap.get(idStr)) != null && (openedView = this.getView().getView(pageId)) != null) {
            openedView.activate();
            this.getView().sendFormAction(openedView);
            return;
        }
        try {
            // Only the type field is loaded. BizFlow uses the business-flow scheme opener, and
            // every other type uses the audit-flow opener.
            ProcessDefinitionEntity model = (ProcessDefinitionEntity) this.getRepositoryService()
                    .findEntityById(id, WF_PROCESSDEFINITION, "type");
            if (ModelType.BizFlow.name().equals(model.getType())) {
            	pageId = DesignerModelUtil.openBizFlowDynamicConfigScheme(this.getView(), id);
            } else {
            	pageId = DesignerModelUtil.openAuditFlowDynamicConfigScheme(this.getView(), id);
            }
           	// The map is saved back as JSON only after a successful open. On an exception the
           	// error is shown and logged, and the cache is left unchanged.
           	idsMap.put(idStr, pageId);
            this.getPageCache().put(OPENED_SCHEME_IDS, SerializationUtils.toJsonString(idsMap));
        } catch (Exception e) {
            this.getView().showErrorNotification(
            		String.format(ResManager.loadKDString("打开流程动态方案配置失败，原因：%s", "WorkflowManageCenterPlugin_27", "bos-wf-formplugin", new Object[0]), e
                            .getMessage()));
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Needs the delete permission, exactly one row, and an org the user may manage. Business flows
     * are sent to the set-up function instead, with a 5000 ms tip.
     */
    private void deleteStartUpCondition(String key) {
    	if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2IZTCBDVH")){
        	this.getView().showTipNotification(ResManager.loadKDString("您没有删除启动条件的权限。", "WorkflowManageCenterPlugin_29", "bos-wf-formplugin", new Object[0]));
            return;
        }
    	ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows != null && rows.size() == 1) {
        	ListSelectedRow row = rows.get(0);
        	Long procDefId = (Long)row.getPrimaryKeyValue();
        	ProcessDefinitionEntity model = 
        			(ProcessDefinitionEntity) this.getRepositoryService().findEntityById(procDefId, WF_PROCESSDEFINITION, "type,orgunitid");
        	if (!this.canDoOperation(model.getOrgUnitId())) {
                this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
                return;
            }
            if (ModelType.BizFlow.name().equals(model.getType())) {
                this.getView().showTipNotification(ResManager.loadKDString("业务流启动条件请通过“设置启动条件”功能删除。", "WorkflowManageCenterPlugin_50", "bos-wf-formplugin", new Object[0]),
                        5000);
                return;
            }
        	ProcessConfigEntity processConfig = this.getRepositoryService().getProcessConfigByProcDefId(procDefId);
            // The id is cached before the config check. It is only read after a Yes on the
            // confirm, which is shown only when a config exists.
            this.getPageCache().put(PROCDEFID_FOR_DELETE_CONDRULE, row.getPrimaryKeyValue().toString());
        	if (processConfig == null) {
        		this.getView().showTipNotification(
        				ResManager.loadKDString("该流程没有启动条件，无法删除！", "WorkflowManageCenterPlugin_30", "bos-wf-formplugin", new Object[0]),
        				5000);
        	} else {
        		// The log text and rule id are cached for deleteConditionalRule, which runs only
        		// if the user confirms under the DELETE_START_UP_CONDITION callback.
        		this.getPageCache().put(LOGINFO,
        				String.format(ResManager.loadKDString("流程定义ID: %1$s 表达式或插件: %2$s", "WorkflowManageCenterPlugin_31", "bos-wf-formplugin", new Object[0]), processConfig.getProcDefId(),
        						processConfig.getStartCondition()));
        		this.getPageCache().put(CONDRULEID, WfUtils.idToString(processConfig.getCondRuleId()));
        		this.getView().showConfirm(
        				ResManager.loadKDString("确认删除选中流程的启动条件？", "WorkflowManageCenterPlugin_32", "bos-wf-formplugin", new Object[0]),
        				MessageBoxOptions.YesNo,
        				new ConfirmCallBackListener(DELETE_START_UP_CONDITION));
        	}
        } else {
            this.getView().showTipNotification(
            		ResManager.loadKDString("请选择一条流程。", "WorkflowManageCenterPlugin_26", "bos-wf-formplugin", new Object[0]),
            		3000);
        }
    }

    /**
     * Same gatekeeping as deleteStartUpCondition. BizFlow definitions open bpm_startupcondition
     * and all other types open wf_conditionrule_update.
     */
    private void setUpStartUpCondition(String key) {
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2HQEM=UOU")){
        	this.getView().showTipNotification(ResManager.loadKDString("您没有设置启动条件的权限。", "WorkflowManageCenterPlugin_33", "bos-wf-formplugin", new Object[0]));
            return;
        }
    	ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows != null && rows.size() == 1) {
        	ListSelectedRow row = rows.get(0);
        	Long procDefId = (Long)row.getPrimaryKeyValue();
        	ProcessDefinitionEntity model = 
        			(ProcessDefinitionEntity) this.getRepositoryService().findEntityById(procDefId, WF_PROCESSDEFINITION, "type,orgunitid");
        	if (!this.canDoOperation(model.getOrgUnitId())) {
                this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
                return;
            }
            if (ModelType.BizFlow.name().equals(model.getType())) {
            	this.openBpmProcStartUpCondition(procDefId);
            } else {
            	// key is SETUPCOND here. It becomes the close-callback id, which closedCallBack
            	// maps to a list refresh.
            	this.openProcessStartUpCondition(key, procDefId);
            }
        } else {
            this.getView().showTipNotification(
            		ResManager.loadKDString("请选择一条流程。", "WorkflowManageCenterPlugin_26", "bos-wf-formplugin", new Object[0]),
            		3000);
        }
    }

    /**
     * 处理启动条件
     *
     * @param key
     * @param procDefId
     */
    private void openProcessStartUpCondition(String key, Long procDefId) {
        // The form receives the definition id, the "managecenter" open type and the process
        // start-up rule type, and it opens modal without a title.
        Map<String, Object> params = new HashMap<>();
        params.put(PROCESS_DEFINATION_ID, procDefId);
        params.put("openType", "managecenter");
        params.put("type", ConditionalRuleType.processStartUp.toString());
        FormShowParameter parameter = getShowParameter(key, "wf_conditionrule_update",
                ResManager.loadKDString("流程启动条件", "WorkflowManageCenterPlugin_34", "bos-wf-formplugin", new Object[0]), params);
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * 处理业务流启动条件
     *
     * @param procDefId
     */
    private void openBpmProcStartUpCondition(Long procDefId) {
    	// Close callback id bpm_startupcondition is matched in closedCallBack and refreshes the
    	// list.
    	FormShowParameter parameter = getShowParameter("bpm_startupcondition", "bpm_startupcondition",
    			ResManager.loadKDString("流程启动条件", "WorkflowManageCenterPlugin_34", "bos-wf-formplugin", new Object[0]));
    	parameter.setCustomParam(PROCESS_DEFINATION_ID, procDefId);
        this.getView().showForm(parameter);
    }

    private void enableOrDisableConfirm(boolean isEnable) {
        if(isEnable){
            // Enabling and disabling each check their own permission item, and a missing one stops
            // before the selection is read.
            if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                    RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "4730fc5d000000ac")){
            	this.getView().showTipNotification(ResManager.loadKDString("您没有启用流程的权限。", "WorkflowManageCenterPlugin_35", "bos-wf-formplugin", new Object[0]));
                return;
            }
        } else {
            if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                    RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "47160c2b000000ac")){
            	this.getView().showTipNotification(ResManager.loadKDString("您没有禁用流程的权限。", "WorkflowManageCenterPlugin_36", "bos-wf-formplugin", new Object[0]));
                return;
            }
        }
        ListSelectedRowCollection rows = getSelectedRowList();
        if (rows != null) {
            RepositoryService service = this.getRepositoryService();
            int count = rows.size();
            List<Long> defs = new ArrayList<Long>(count);
            List<Long> ids = new ArrayList<Long>(count);
            StringBuilder idSB = new StringBuilder();
            // Keeps only rows whose state would change: enabling picks suspended definitions and
            // disabling picks active ones. For example, enabling rows {1 suspended, 2 active}
            // caches only "1". defs collects the same ids, but only when enabling, for the
            // start-condition check below.
            for (int i = 0; i < count; i++) {
                Long id = (Long) rows.get(i).getPrimaryKeyValue();
                ids.add(id);
                boolean isProcessDefinitionSuspended = service.isProcessDefinitionSuspended(id);
                if (isEnable && isProcessDefinitionSuspended || !isEnable && !isProcessDefinitionSuspended) {
                    idSB.append(id).append(',');
                    if (isEnable) {
                        defs.add(id);
                    }
                }
            }
            // The org check covers every selected id, not only those that would change. sb starts
            // each key with a comma, so a length above 1 means at least one key failed and
            // substring(1) drops the leading comma; for example, ",A,B" shows "A,B".
            if(WfConfigurationUtil.isFilterDataByOrg()){
                QFilter qFs = new QFilter("id", "in", ids);
                DynamicObjectCollection col = QueryServiceHelper.query("wf_processdefinition", "orgunitid,key",
                        new QFilter[] { qFs });
                if (col != null && !col.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dyn : col) {
                        Long orgId = dyn.getLong("orgunitid");
                        String key = dyn.getString("key");
                        if (!this.canDoOperation(orgId)) {
                            sb.append(",").append(key);
                        }
                    }
                    if (sb.length() > 1) {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("编码【%s】的“所属组织”不在您的管辖组织范围内，不能进行操作。", "WorkflowManageCenterPlugin_63", "bos-wf-formplugin", new Object[0]),
                                        sb.substring(1)));
                        return;
                    }
                }
            }            
            // When start conditions are mandatory, configs of the definitions being enabled that
            // allow start are checked. An empty start condition blocks enabling, except that for
            // the event start type it blocks only when eventnumber is also non-empty. For example,
            // starttype "event", an empty condition and eventnumber "E1" give flag true, so
            // enabling stops.
            if (defs != null && !defs.isEmpty() && WfConfigurationUtil.isMustStartupCondition()) {
                QFilter[] qfs = new QFilter[] { new QFilter("procdefid", "in", defs), new QFilter(
                        "allowstart", "=", true) };
                String fields = String.format("%s,%s,%s", "startcondition","starttype","eventnumber");
                DynamicObjectCollection col = QueryServiceHelper.query("wf_processconfig", fields, qfs);
                if (col != null && !col.isEmpty()) {
                    for (DynamicObject dyn : col) {
                    	boolean flag = WfUtils.isEmpty(dyn.getString("startcondition"));
                    	if("event".equals(dyn.getString("starttype"))){
                    		flag = flag && WfUtils.isNotEmpty(dyn.getString("eventnumber"));
                    	}
                    	if(flag){
                    		this.getView().showTipNotification(
                                    ResManager.loadKDString("存在启动条件为空的流程，必须设置启动条件才能启用流程。", "WorkflowManageCenterPlugin_54", "bos-wf-formplugin", new Object[0]));
                    		return;
                    	}
                    }
                }
            }

            // The trailing comma is stripped before caching. Enabling then confirms under
            // ENABLE_CALL_BACK_CONFIRM, which validates first, and disabling confirms under
            // DISABLE_CALL_BACK.
            String idStr = idSB.toString();
            if (idStr != null && idStr.length() > 0) {
                getPageCache().put(PROCESS_DEFINITION_ID_ARRAY, idStr.substring(0, idStr.length() - 1));
                if (isEnable) {
                    this.getView().showConfirm(ResManager.loadKDString("确定要启用?", "WorkflowManageCenterPlugin_37", "bos-wf-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(ENABLE_CALL_BACK_CONFIRM));
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("确定要禁用?", "WorkflowManageCenterPlugin_38", "bos-wf-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(DISABLE_CALL_BACK));
                }
            } else {
                // No row would change state, so a message names the action instead of showing a
                // confirm dialog.
                String message = isEnable ? ResManager.loadKDString("启用", "WorkflowManageCenterPlugin_39", "bos-wf-formplugin", new Object[0])
                        : ResManager.loadKDString("禁用", "WorkflowManageCenterPlugin_40", "bos-wf-formplugin", new Object[0]);
                this.getView().showMessage(
                        String.format(ResManager.loadKDString("没有可%s记录", "WorkflowManageCenterPlugin_41", "bos-wf-formplugin", new Object[0]), message));
            }
        }
    }

    /**
     * Returns null after showing a tip when nothing is selected, so callers only need a null
     * check.
     */
    private ListSelectedRowCollection getSelectedRowList() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择流程记录。", "WorkflowManageCenterPlugin_43", "bos-wf-formplugin", new Object[0]));
            return null;
        }
        return rows;
    }

    /**
     * Clears the selection before reloading, so no stale row ids stay selected after a refresh.
     */
    private void refresh() {
        IListView view = (IListView) this.getView();
        view.clearSelection();
        view.refresh();
    }

    /**
     * The service is looked up through ServiceFactory on every call rather than held in a field.
     */
    private RepositoryService getRepositoryService() {
        return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
    }

    private ManagementService getManagementService() {
        return ServiceFactory.getService(WorkflowService.class).getManagementService();
    }


    /**
     * These helpers build their parameters through getShowParameter, so the action id that comes
     * back to closedCallBack is the key argument.
     */
    protected void showForm(String key, String formId) {
        getView().showForm(getShowParameter(key, formId));
    }

    protected void showForm(String key, String formId, String caption) {
        getView().showForm(getShowParameter(key, formId));
    }

    protected void showForm(String key, String formId, Map<String, Object> params) {
        FormShowParameter parameter = getShowParameter(key, formId, params);
        getView().showForm(parameter);
    }

    protected void showForm(String key, String formId, String caption, Map<String, Object> params) {
        FormShowParameter parameter = getShowParameter(key, formId, caption, params);
        getView().showForm(parameter);
    }

    /**
     * Base builder: a modal form whose close callback targets this plugin with key as the action
     * id. The other overloads layer a caption and custom params on top of it.
     */
    private FormShowParameter getShowParameter(String key, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    private FormShowParameter getShowParameter(String key, String formId, String caption) {
        FormShowParameter parameter = getShowParameter(key, formId);
        parameter.setCaption(caption);
        return parameter;
    }

    private FormShowParameter getShowParameter(String key, String formId, Map<String, Object> params) {
        FormShowParameter parameter = getShowParameter(key, formId);
        parameter.setCustomParams(params);
        return parameter;
    }

    private FormShowParameter getShowParameter(String key, String formId, String caption, Map<String, Object> params) {
        FormShowParameter parameter = getShowParameter(key, formId, caption);
        parameter.setCustomParams(params);
        return parameter;
    }

    /**
     * Removes page-cache entries tied to this list page when it closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        getPageCache().remove(CONDRULEID);
        getPageCache().remove(OPENED_SCHEME_IDS);
        getPageCache().remove(OPENED_MODEL_MODIFY_LOG_IDS);
        getPageCache().remove("treeNodeFilter");
    }

    /**
     * Only acts when the view is a list view; other views are left as they are.
     */
    public void clearSelectData() {
        if (getView() instanceof IListView) {
            IListView view = (IListView) this.getView();
            view.clearSelection();
        }
    }

    /**
     * Order matters. A missing permission cancels the click. A failed service check returns
     * without cancelling. A non-empty ignoreHyperLink cache flag cancels. Finally, a click on the
     * code column opens the focused row's scheme config and cancels the default link handling.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "/8M2NEU9PFQV")){
            this.getView().showTipNotification(ResManager.loadKDString("您没有流程动态方案配置的权限。", "WorkflowManageCenterPlugin_25", "bos-wf-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) {
            return;
        }
        super.billListHyperLinkClick(args);
        if(WfUtils.isNotEmpty(this.getPageCache().get("ignoreHyperLink"))){
        	args.setCancel(true);
        	return;
        }
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        if (FIELD_KEY.equals(evt.getFieldName())) {
            this.openDynamicSchemeConfig((Long)((IListView)this.getView()).getFocusRowPkId());
            args.setCancel(true);
        }

    }

    /**
     * Routes each closed form by its action id. ENABLE_CALL_BACK_CONFIRM arrives here when the
     * validation info shown during enabling is closed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()){
            case WF_SCHEMEIMPORT:
                closedCallBackForImportSchemes(e);
                break;
            case WF_MODIFYEXPORTFILENAME:
                packedZipAndExportFile(e);
                break;
            case ENABLE_CALL_BACK_CONFIRM:
            	closedCallBackForValidate(e);
                break;
            case SETUPCOND:
            case "bpm_startupcondition":
                closedCallBackForStartupCondition(e);
                break;
            default:
                break;
        }
    }

    /**
     * Both start-condition forms just refresh the list on close, whatever they return.
     */
    private void closedCallBackForStartupCondition(ClosedCallBackEvent e) {
        this.refresh();
    }

    /**
     * A null return, for example a cancelled dialog, skips straight to the refresh. Otherwise
     * isSuccess must be a non-null Boolean, because it is unboxed directly.
     */
    private void closedCallBackForImportSchemes(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        if(data != null){
            Map<String,Object> returnData = (Map<String, Object>)data;
            if((Boolean)returnData.get("isSuccess")){
                StringBuilder createImportKeys = new StringBuilder();
                StringBuilder coverImportKeys = new StringBuilder();
                StringBuilder createImportName = new StringBuilder();
                StringBuilder coverImportName = new StringBuilder();
                // importType maps process keys to CREATE or COVER, and importName does the same
                // for process names. Each is split into two comma-joined lists in map iteration
                // order; for example, {A:CREATE, B:COVER, C:CREATE} gives create "A,C" and cover
                // "B".
                Map<String,Object> importTypeMap = (Map<String,Object>)returnData.get("importType");
                if(importTypeMap!= null && !importTypeMap.isEmpty()){
                    Iterator<Map.Entry<String, Object>> iterator = importTypeMap.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, Object> entry = iterator.next();
                        String key = entry.getKey();
                        ImportType importType = (ImportType)entry.getValue();
                        if (ImportType.CREATE == importType) {
                            createImportKeys.append(key).append(',');
                        } else if (ImportType.COVER == importType) {
                            coverImportKeys.append(key).append(',');
                        }
                    }
                }

                Map<String,Object> importNameMap = (Map<String,Object>)returnData.get("importName");
                if(importNameMap!=null && !importNameMap.isEmpty()){
                    Iterator<Map.Entry<String, Object>> iterator = importNameMap.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, Object> entry = iterator.next();
                        String key = entry.getKey();
                        ImportType importType = (ImportType)entry.getValue();
                        if (ImportType.CREATE == importType) {
                            createImportName.append(key).append(',');
                        } else if (ImportType.COVER == importType) {
                            coverImportName.append(key).append(',');
                        }
                    }
                }
                // One info entry is built for created processes and one for covered ones, each
                // only if it has at least one key. A missing name list yields an empty title, and
                // the trailing comma is removed from each list.
                List<ValidationError> validationErrors = new ArrayList<>();
                if(!WfUtils.isEmpty(createImportKeys.toString())){
                    String wfNanme = WfUtils.isEmpty(createImportName.toString()) ? ""
                            : createImportName.substring(0, createImportName.length() - 1);
                    String wfNumber = WfUtils.isEmpty(createImportKeys.toString()) ? ""
                            : createImportKeys.substring(0, createImportKeys.length() - 1);
                    ValidationError createInfos = new ValidationError();
                    createInfos.setTitle(wfNanme);
                    createInfos.setDefaultDescription(wfNumber);
                    createInfos.setObjName(ResManager.loadKDString("流程", "WorkflowManageCenterPlugin_62", "bos-wf-formplugin", new Object[0]));
                    createInfos.setInfo(String.format(ResManager.loadKDString("流程：[%s]新建导入成功，默认为禁用，需手动启用。", "WorkflowManageCenterPlugin_51", "bos-wf-formplugin", new Object[0]),wfNumber));
                    validationErrors.add(createInfos);
                }
                if(!WfUtils.isEmpty(coverImportKeys.toString())){
                    String wfName = WfUtils.isEmpty(coverImportName.toString()) ? ""
                            : coverImportName.substring(0, coverImportName.length() - 1);
                    String wfNumber = WfUtils.isEmpty(coverImportKeys.toString()) ? ""
                            : coverImportKeys.substring(0, coverImportKeys.length() - 1);
                    ValidationError coverInfos = new ValidationError();
                    coverInfos.setTitle(wfName);
                    coverInfos.setDefaultDescription(wfNumber);
                    coverInfos.setObjName(ResManager.loadKDString("流程", "WorkflowManageCenterPlugin_62", "bos-wf-formplugin", new Object[0]));
                    coverInfos.setInfo(String.format(ResManager.loadKDString("流程：[%s]覆盖导入成功！", "WorkflowManageCenterPlugin_52", "bos-wf-formplugin", new Object[0]),wfNumber));
                    validationErrors.add(coverInfos);
                }

                // Serialized validation results from the import form are appended after the two
                // summary entries, and everything is shown together in one info form.
                Object strResults = returnData.get("validateResults");
                if(null != strResults){
                    List<ValidationError> validateResults = SerializationUtils.fromJsonStringToList(strResults.toString(),ValidationError.class);
                    validationErrors.addAll(validateResults);
                }
                DesignerModelUtil.showProcessValidateInfo(this, validationErrors);

                // The import event fires only when the form returned at least one definition id.
                List<Long> processDefinitionIds = (List<Long>)returnData.get("processDefinitionIds");
                if(WfUtils.isNotEmptyForCollection(processDefinitionIds)){
                    this.fireAfterImportSchemes(processDefinitionIds, KEY_SCHEME);
                }
            }else {
                this.getView().showErrorNotification(data.toString());
                ((IListView)this.getView()).refresh();
            }
        }
        ((IListView)this.getView()).refresh();
    }

    /**
     * A null return means the name dialog was cancelled, and nothing is exported.
     */
    private void packedZipAndExportFile(ClosedCallBackEvent closedCallBackEvent) {
        Object result = closedCallBackEvent.getReturnData();
        if(result == null){
            return;
        }
        String filename = (String)closedCallBackEvent.getReturnData();
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        StringBuilder logStr = new StringBuilder(ResManager.loadKDString("共导出 ", "WorkflowManageCenterPlugin_45", "bos-wf-formplugin", new Object[0]));
        logStr.append(rows.size()).append(ResManager.loadKDString(" 个流程(及方案)：", "WorkflowManageCenterPlugin_46", "bos-wf-formplugin", new Object[0]));
        // FilenameUtils.getName keeps just the final path segment. The directory created is
        // therefore named by the timestamp alone and the zip by "<name>.zip", both resolved
        // against the process working directory.
        String path = System.getProperty("user.home")+ File.separator+"APPDOWNLOAD"+File.separator+"workflow0";
        String localPath = FilenameUtils.normalize(path+File.separator+ WfUtils.now().getTime());
        File localFile = new File(FilenameUtils.getName(localPath));
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        String zipFilename = String.format("%s.zip",filename);
        String fullPath = WfUtils.checkPath(localPath+File.separator+zipFilename);
        File zipFile = new File(FilenameUtils.getName(fullPath));
        List<Long> processDefinitionIds = new ArrayList<>(rows.size());
        /*
         * 1、压缩
         */
        try(ZipOutputStream out =
                new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {

            // Each selected row becomes one zip entry. A null deploy file shows an error and
            // returns; the stream is still closed by try-with-resources, but no event or log entry
            // is written.
            for (ListSelectedRow row : rows) {
                long id = (Long) row.getPrimaryKeyValue();
                DeployFile deployFile = this.getRepositoryService().getExportScheme(id);
                if(deployFile == null){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("获取导出流程动态方案的信息为空",
                                    "WorkflowManageCenterPlugin_47", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                DeployFile df = deployFile;
                String content = df.getFileContent();
                // The file content is UTF-8 encoded and copied in 1024-byte chunks into a DEFLATED
                // entry named by the deploy file's name.
                try (BufferedInputStream in = new BufferedInputStream(
                        new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))) {
                    String fileName = df.getFileName();
                    ZipEntry entry = new ZipEntry(fileName);
                    entry.setMethod(ZipEntry.DEFLATED);
                    out.putNextEntry(entry);
                    int n = 0;
                    byte[] buf = new byte[1024];
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                    // A failure on any entry is logged and rethrown as a download-failed
                    // KDException, which ends the whole export.
                    throw new KDException(e, BosErrorCode.downloadFailed,
                            String.format("Error:%s. sql:%s", e.getMessage(), "exportSchemes"));
                }
                // Each file adds "name(id)、" to the log text, and deleteCharAt then removes the
                // final separator. The id is recorded for the export event only after its entry is
                // written.
                logStr.append(deployFile.getFileName()).append('(').append(id).append(')').append('、');
                processDefinitionIds.add(id);
            }
            logStr.deleteCharAt(logStr.length() - 1);
        }catch (IOException e){
            if (localFile.exists()) {
                deleteFile(localFile);
            }
            throw new RuntimeException(e);
        }

        /*
         * 2、下载
         */


        String downloadFile = WfUtils.checkPath(localPath+File.separator+zipFilename);
        // The finished zip is reopened, stored in the temp file cache with a timeout of 5000, and
        // opened in the client through the returned URL.
        try (FileInputStream in = new FileInputStream(FilenameUtils.getName(downloadFile))){
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(zipFilename, in, 5000);
            this.getView().openUrl(url);
        } catch (FileNotFoundException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (IOException e) {
            this.getView().showErrorNotification(e.getMessage());
            log.error(WfUtils.getExceptionStacktrace(e));
            if (localFile.exists()) {
                deleteFile(localFile);
            }
        }
        // After the download step the success tip is shown, the export event fires with the
        // written ids, and an operation log entry is recorded.
        this.getView().showSuccessNotification(
                ResManager.loadKDString("导出成功",
                        "WorkflowManageCenterPlugin_48", "bos-wf-formplugin", new Object[0]),
                5000);
        this.fireAfterExportSchemes(processDefinitionIds, KEY_SCHEME);
        WfUtils.addLog(WF_PROCESSDEFINITION,
                ResManager.loadKDString("导出流程及方案", "WorkflowManageCenterPlugin_49", "bos-wf-formplugin", new Object[0]), logStr.toString());
    }

    /**
     * 校验信息关闭后确认是否启用
     *
     * @param closedCallBackEvent
     */
    private void closedCallBackForValidate(ClosedCallBackEvent closedCallBackEvent) {
    	 // Asks again under ENABLE_CALL_BACK, so a Yes enables the cached ids without running
    	 // validation a second time.
    	 this.getView().showConfirm(ResManager.loadKDString("有校验信息，确定要启用?", "WorkflowManageCenterPlugin_53", "bos-wf-formplugin", new Object[0]),
                 MessageBoxOptions.YesNo,
                 new ConfirmCallBackListener(ENABLE_CALL_BACK));
    }

    /**
     * Files are deleted directly. Directories have their children removed recursively and are then
     * deleted themselves. Each failure is only logged, and an IOException from getCanonicalPath is
     * logged rather than thrown.
     */
    private void deleteFile(File file) {
        try {
            if (!file.isDirectory()) {
                if (!file.delete()) {
                    log.error("file delete failed! " + file.getCanonicalPath());
                }
            } else if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    File delfile = fileList[i];
                    if (!delfile.isDirectory()) {
                        if (!delfile.delete()) {
                            log.error("file delete failed! " + delfile.getCanonicalPath());
                        }
                    } else if (delfile.isDirectory()) {
                        deleteFile(fileList[i]);
                    }
                }
                if (!file.delete()) {
                    log.error("file delete failed! " + file.getCanonicalPath());
                }
            }
        } catch (IOException e) {
            log.error("delete error:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    private void showModifyStrategyPage() {
    }

    private void showBatchModifyStrategyWin() {
    }

    /**
     * Needs the query permission and exactly one row. An already open change-record page for that
     * definition is reactivated instead of being opened again.
     */
    private void viewModificationRecords() {
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "47150e89000000ac")){
            
        	this.getView().showTipNotification(ResManager.loadKDString("您没有查询属性变更记录的权限。", "WorkflowManageCenterPlugin_60", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows != null && rows.size() == 1) {
            ListSelectedRow row = rows.get(0);
            Long id = (Long) row.getPrimaryKeyValue();
        	String ids = this.getPageCache().get(OPENED_MODEL_MODIFY_LOG_IDS);
        	Map<String, String> idsMap = ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class)
        			: new HashMap<String, String>();
        	String idStr = String.valueOf(id), pageId = idsMap.get(idStr);
        	IFormView openedView = this.getView().getView(pageId);
        	if (pageId != null && openedView != null) {
        		openedView.activate();
        		this.getView().sendFormAction(openedView);
        		return;
        	}
            // Opens the wf_modelmodifylog list filtered by procdefid. When a tab-control parent
            // exists it becomes a new tab in _submaintab_; otherwise it opens non-modal from this
            // view.
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("wf_modelmodifylog");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.setCustomParam("procdefid",id);
            
            IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
            if (parentView != null) {
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parentView.showForm(parameter);
                this.getView().sendFormAction(parentView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
            }
            
            // The new page id is recorded under the definition id, so the next call finds and
            // reuses it.
            idsMap.put(idStr, parameter.getPageId());
        	this.getPageCache().put(OPENED_MODEL_MODIFY_LOG_IDS, SerializationUtils.toJsonString(idsMap));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条流程。", "WorkflowManageCenterPlugin_26", "bos-wf-formplugin", new Object[0]),
                    3000);
        }
    }
    
    /**
     * Same reuse pattern as viewModificationRecords, applied to the wf_version_diff form, which
     * receives procDefId and the parentPage marker "manageCenter".
     */
    private void compareVersionDifferences() {
    	 if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(
                 RequestContext.get().getUserId()), this.getPermissionAppId(), WF_PROCESSDEFINITION, "47150e89000000ac")){
             
         	this.getView().showTipNotification(ResManager.loadKDString("您没有查询版本差异对比的权限。", "WorkflowManageCenterPlugin_61", "bos-wf-formplugin", new Object[0]));
             return;
         }
    	 ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
         if (rows != null && rows.size() == 1) {
             ListSelectedRow row = rows.get(0);
             Long id = (Long) row.getPrimaryKeyValue();
         	String ids = this.getPageCache().get(OPENED_VERSION_DIFF_IDS);
         	Map<String, String> idsMap = ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class)
         			: new HashMap<String, String>();
         	String idStr = String.valueOf(id), pageId = idsMap.get(idStr);
         	IFormView openedView = this.getView().getView(pageId);
         	if (pageId != null && openedView != null) {
         		openedView.activate();
         		this.getView().sendFormAction(openedView);
         		return;
         	}
         	FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("wf_version_diff");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.setCustomParam("procDefId", id);
            parameter.setCustomParam("parentPage", "manageCenter");
            
            IFormView parentView = DesignerModelUtil.getTabControlView(this.getView());
            if (parentView != null) {
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parentView.showForm(parameter);
                this.getView().sendFormAction(parentView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
            }
            
            idsMap.put(idStr, parameter.getPageId());
        	this.getPageCache().put(OPENED_VERSION_DIFF_IDS, SerializationUtils.toJsonString(idsMap));
         } else {
             this.getView().showTipNotification(ResManager.loadKDString("请选择一条流程。", "WorkflowManageCenterPlugin_26", "bos-wf-formplugin", new Object[0]),
                     3000);
         }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the pexit control when new data is created.
        PluginUtil.setControlInvisible(this.getView(), "pexit");
    }
    

    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	long userId = Long.parseLong(RequestContext.get().getUserId());
    	// When controlBtnByAdmin returns true for the current user, the import, export and
    	// barentrust buttons are disabled after binding.
    	if (WfAdminUtil.controlBtnByAdmin(userId)) {
    		this.getView().setEnable(Boolean.valueOf(false), BARIMPORT,BAREXPORT,"barentrust");
    	}
    }
    
    /**
     * The result equals WfAdminUtil.canDoOperation for the current user and the given org.
     */
    private boolean canDoOperation(Long orgId) {
        boolean ret = true;
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (!WfAdminUtil.canDoOperation(userId, orgId)) {
        	return false;
        }
        return ret;
    }
    
    /**
     * App id passed to every hasSpecificPerm call, taken from the current view.
     */
    private String getPermissionAppId(){
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }

    /**
     * Wraps the ids in an event that carries the scene and the event name, and fires it through
     * FormViewPluginProxy so the view's other plugins receive it. Exceptions are logged and shown,
     * never rethrown.
     */
    private void fireAfterSuspendProcess(List<Long> processIds,String scene){
        try {
            CustomEventArgs evt = new AfterSuspendProcessEvent(this.getView(), scene, "afterSuspendProcess", null, processIds);
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(evt);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("触发流程禁用事件失败，原因：%s", 
                            		"WorkflowManageCenterPlugin_63", "bos-wf-formplugin", new Object[0]),
                            e.getMessage()
                    )
            );
        }
    }

    /**
     * Activation counterpart of fireAfterSuspendProcess, with the same error handling.
     */
    private void fireAfterActivateProcess(List<Long> processIds, String scene){
        try {
            CustomEventArgs evt = new AfterActivateProcessEvent(this.getView(), scene, "afterActivateProcess", null, processIds);
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(evt);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("触发流程启用事件失败，原因：%s", 
                            		"WorkflowManageCenterPlugin_64", "bos-wf-formplugin", new Object[0]),
                            e.getMessage()
                    )
            );
        }
    }

    /**
     * Fired after a zip download, with the ids whose entries were written.
     */
    private void fireAfterExportSchemes(List<Long> processDefinitionIds, String scene){
        try {
            CustomEventArgs evt = new AfterExportSchemesEvent(this.getView(), scene, "afterExportSchemes", null, processDefinitionIds);
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(evt);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("触发流程方案导出事件失败，原因：%s", 
                            		"WorkflowManageCenterPlugin_65", "bos-wf-formplugin", new Object[0]),
                            e.getMessage()
                    )
            );
        }
    }

    /**
     * Fired after a successful import, with the definition ids the import form returned.
     */
    private void fireAfterImportSchemes(List<Long> processDefinitionIds,String scene){
        try {
            CustomEventArgs evt = new AfterImportSchemesEvent(this.getView(), scene, "afterImportSchemes", null, processDefinitionIds);
            FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(evt);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("触发流程方案导入事件失败，原因：%s", 
                            		"WorkflowManageCenterPlugin_66", "bos-wf-formplugin", new Object[0]),
                            e.getMessage()
                    )
            );
        }
    }

}
