/*
 * Serves the list of workflow model records (entity wf_model), restricted to audit-flow models and
 * the user's organisations, and turns toolbar clicks, row double-clicks and hyperlink clicks into
 * model actions. Most actions first check a specific permission on wf_model and the current
 * selection, then either open a modal form or a Yes/No confirmation. Results come back through
 * closedCallBack (by action id) or confirmCallBack (by callback id), which run the real work and
 * refresh the list. The page cache carries state between these steps: the ids chosen for deletion,
 * and a JSON map from model id to the page id of an open designer. Export runs in two steps: a
 * file-name dialog, then building a zip of deployment files, handing it out as a temporary URL and
 * firing an after-export event to other plugins.
 */
package kd.bos.workflow.design.plugin;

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
import java.util.Arrays;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.plugin.event.AfterExportProcessEvent;
import kd.bos.workflow.design.plugin.event.AfterImportProcessEvent;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.design.util.WFModelManagerUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.validator.impl.BpmnModelValidator;

import org.apache.commons.io.FilenameUtils;

/**
 * 审批流的管理列表
 */
public class WorkflowModelManagePlugin extends AbstractListPlugin implements ClickListener,IConfirmCallBack {
    /**
     * One static logger shared by all instances; it records the full stack traces of failed
     * exports, deletions, validations and event dispatches.
     */
    protected static Log logger = LogFactory.getLog(WorkflowModelManagePlugin.class);

	/**
	 * Used as a field name on model records and also as the custom parameter that passes the
	 * suggested export file name to the file-name dialog.
	 */
	private static final String KEY = "key";
	private static final String NAME = "name";
	/**
	 * Custom parameter that carries the model summary (a map or a list of maps) into the publish
	 * confirmation forms.
	 */
	private static final String MESSAGE = "message";
	/**
	 * Model field that is empty for unpublished models; deleteModelConfirm uses it to block
	 * deletion of published ones.
	 */
	private static final String VERSION = "version";
	private static final String NUMBER = "number";

    /**
     * Entity name used in record loads, every permission check, the organisation filter and
     * operation log entries.
     */
    private static final String WF_MODEL = "wf_model";
    /**
     * Toolbar key for copying a model; itemClick matches it directly.
     */
    private static final String DUPLICATE = "duplicate";
    
	/**
	 * Toolbar item keys below are compared against ItemClickEvent.getItemKey in itemClick;
	 * changing a value here must match the form's toolbar.
	 */
	private static final String BTN_IMPORTJSON = "importjson";
	private static final String BAR_EXPORTSQL="barexportsql";
    private static final String BAREXIT = "barexit";
    private static final String BAR_REFRESH = "barrefresh";
    private static final String BAR_PUBLISH = "barpublish";
    private static final String BAR_ADDNEW = "baraddnew";
    private static final String BAR_DELETE = "bardelete";
    private static final String BAR_EDIT = "baredit";
    private static final String BAR_IMPORT_MODEL = "barimportmodel";
    private static final String BAR_EXPORT_MODEL = "barexportmodel";
    private static final String PROCATEGORY = "procategory";

    /**
     * Serves three roles at once: the boolean field on the model, the toolbar control key, and the
     * confirmation callback id for discarding.
     */
    private static final String DISCARD = "discard";

    /**
     * Both the toolbar control key for restoring and the confirmation callback id that leads to
     * realStartProcess.
     */
    private static final String START = "start";
    private static final String ID = "id";
    /**
     * Return value that a child form sends back on success; any other return data is treated as a
     * cancel.
     */
    private static final String OK = "ok";

    /** 操作 */
    protected static final String OPERATE_NEW = "new";


    /** 模型id数组 */
    private static final String MODEL_ID_ARR = "modelIdArr";

    /** 删除模型回调 */
    private static final String MODEL_DELETE_CALL_BACK = "modelDeleteCallBack";

    /** 发布模型回调 */
    private static final String MODEL_PUBLISH_ALL_CALL_BACK = "modelPublishAllCallBack";

    /** 发布模型回调 */
    private static final String MODEL_PUBLISH_CALL_BACK = "modelPublishCallBack";

    /** 模型窗口窗口关闭 */
    private static final String MODEL_WINDOW_CLOSE = "modelWindowClose";

    /** 导入流程 */
    private static final String WF_IMPORT = "wf_import";

    /** 新增审批流 */
    private static final String WF_MODEL_WIZARD = "wf_modelwizard";

    /** 复制审批流 */
    private static final String WF_MODEL_WIZARD_DUPLICATE = "wf_modelwizardduplicate";

    /** 流程发布确认表单ID */
    private static final String publishConfirmFormId = "wf_modeldeploymentconfirm";
    
    /** 流程批量发布确认表单ID */
    private static final String publishConfirmAllFormId = "wf_modelsdeployment";

    /**
     * Form id of the export file-name dialog and also the close-callback action id that routes
     * back into packedZipAndExportFile.
     */
    private static final String WF_MODIFYEXPORTFILENAME = "wf_modifyexportfilename";
    /**
     * Page-cache key for the JSON map of model id to designer page id; it is cleared in
     * beforeClosed.
     */
    private final String OPENED_DESIGNER_IDS = "designer_ids";
    /**
     * Outcome of the last SQL export call, kept as instance state between loop steps in
     * exportModelSQL.
     */
    private boolean isSucessExport = true;
    /**
     * Field name whose hyperlink clicks open the designer; it has the same value as KEY.
     */
    private final String FIELD_KEY = "key";
    
    /**
     * Scene string handed to the after-import and after-export events so listeners can tell where
     * the event came from.
     */
    private static final String KEY_WFDESIGNER = "wfdesigner";

    @Override
    public void initialize() {
        // The base class must initialize first so that the list control billlistap exists before
        // its sort order is set.
        super.initialize();
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Sorts by modification date, newest first, so recently edited models appear at the top.
        list.setOrderBy("modifydate desc");
    }

    /**
     * Protected hook that adds the model-type restriction; a subclass overriding it changes which
     * model types the list shows, since setFilter calls it.
     */
    protected void setDefaultFilter(SetFilterEvent e) {
    	// Keeps only rows whose type equals the name of ModelType.AuditFlow.
    	e.getQFilters().add(new QFilter("type", QCP.equals, ModelType.AuditFlow.name()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    	// The base filters are added first; the type filter and organisation filter are then
    	// appended to the same filter list.
    	super.setFilter(e);
        setDefaultFilter(e);

        // Narrows the rows further by the user's organisations through WfAdminUtil.
        WfAdminUtil.addWfOrgFilter(e, WF_MODEL);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // When the workflow service check fails, the method returns before the base handler, so
        // the double-click does nothing at all.
        if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
            return;
        }
        super.listRowDoubleClick(evt);

        // Runs after the base handler; it cancels the event itself when it opens a designer.
        openDesginerUseRowDoubleClick(evt);
    }
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Re-evaluates the enabled state of the start and discard buttons whenever a row is
        // clicked.
        super.listRowClick(evt);
        disableButton();
    }
    
    /**
     * 设置一些按钮权限
     */
    private void disableButton(){
    	// Looks only at the first selected row, so with several rows the button state follows that
    	// row alone.
    	ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (selectedRows.size()>0){
            Long pkid = (Long) selectedRows.get(0).getPrimaryKeyValue(); //流程主键ID
            QFilter filter1 = new QFilter(ID, QCP.equals, pkid );
            QFilter[] qFilter = {filter1};
            // Loads just the discard field for that primary key; if no record is found, the
            // buttons are left as they were.
            DynamicObject[] results = BusinessDataServiceHelper.load(WF_MODEL,DISCARD,qFilter); 
            if (results.length>0){
                // A discarded model can only be restored: start is enabled and discard disabled;
                // an active model gets the opposite.
                if (results[0].getBoolean(DISCARD)){
                    getView().setEnable(Boolean.TRUE,START);
                    getView().setEnable(Boolean.FALSE,DISCARD);
                }else{
                    getView().setEnable(Boolean.FALSE,START);
                    getView().setEnable(Boolean.TRUE,DISCARD);
                }
            } 
        } 
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs after the base class has created the list data, before any buttons are hidden.
        super.afterCreateNewData(e);
        // 如果当前用户语言不是中文，则隐藏新增、修改、删除按钮
        if (!Lang.get().equals(Lang.zh_CN)) {
            // Add, edit and delete are hidden for every language other than simplified Chinese.
            getView().setVisible(false, BAR_ADDNEW, BAR_EDIT, BAR_DELETE);
        }

        // Hides the control with key moelexit in every case.
        PluginUtil.setControlInvisible(getView(), "moelexit");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        // The request's user id is parsed as a long; a non-numeric id would throw
        // NumberFormatException here.
        long userId = Long.parseLong(RequestContext.get().getUserId());
    	 
    	// When WfAdminUtil.controlBtnByAdmin returns true for this user, every editing,
    	// publishing, import/export and start/discard button in the array is disabled; otherwise
    	// they keep their state.
    	if (WfAdminUtil.controlBtnByAdmin(userId)) {
    		String[] ids = new String[] {BAR_ADDNEW,"duplicate","baredit","bardelete",BAR_PUBLISH,"export",BAR_EXPORTSQL,BAR_IMPORT_MODEL,BAR_EXPORT_MODEL,PROCATEGORY,"discard","start"};
    		this.getView().setEnable(Boolean.valueOf(false),ids);
    	}
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the action id given to each CloseCallBack when the child form was opened.
        switch (e.getActionId()) {
            case MODEL_WINDOW_CLOSE:
                // Closing a new or copy wizard refreshes the list whatever the wizard returned.
                refresh();
                break;
            case MODEL_PUBLISH_CALL_BACK:
            // Single and batch publishing share one handling; only the return value ok counts, so
            // closing the confirmation without publishing shows nothing.
            case MODEL_PUBLISH_ALL_CALL_BACK:
                if (OK.equals(e.getReturnData())) {
                    getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "WorkflowModelManagePlugin_1", "bos-wf-formplugin", new Object[0]));
                    refresh();
                }
                break;
            case MODEL_DELETE_CALL_BACK:
                // Deletion runs only when the child form returned ok.
                if (OK.equals(e.getReturnData())) {
                    deleteModels();
                }
                break;
            case WF_IMPORT:
                // A null return means the import form was closed without importing, and nothing is
                // shown.
                if (e.getReturnData() != null) {
                    @SuppressWarnings("unchecked")
                    List<String> processNumbers = (List<String>) e.getReturnData();
                    // A non-empty list of imported process numbers counts as success; an empty
                    // list is reported as a failed import.
                    if (WfUtils.isNotEmptyForCollection(processNumbers)) {
                        getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                                "WorkflowModelManagePlugin_2", "bos-wf-formplugin", new Object[0]), 3000);
                        this.refresh();
                        // The list is refreshed before the after-import event fires, so listeners
                        // run against the updated list.
                        this.fireAfterImportProcess(processNumbers, KEY_WFDESIGNER);
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("导入失败。",
                                "WorkflowModelManagePlugin_53", "bos-wf-formplugin", new Object[0]));
                    }
                }
                break;
            case WF_MODIFYEXPORTFILENAME:
                // The dialog's return data is the chosen file name; control then falls into the
                // default branch, which does nothing.
                packedZipAndExportFile(e);
            default:
                break;
        }
    }

    /**
     * Zips the deployment file of every selected model into one archive named after the chosen
     * file name, stores it in the temp file cache, opens the download URL, fires the after-export
     * event and writes an operation log.
     */
    private void packedZipAndExportFile(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the user cancelled the file-name dialog, so nothing is exported.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String filename = (String) closedCallBackEvent.getReturnData();
        final ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // Builds the log text: a prefix, the row count, a label, then one entry per file. For two
        // rows it becomes prefix + 2 + label + a.bpmn(101)、b.bpmn(102) once the final separator is
        // removed.
        StringBuilder logStr = new StringBuilder(
                ResManager.loadKDString("共导出 ", "WorkflowModelManagePlugin_3",
                        "bos-wf-formplugin", new Object[0]))
                .append(rows.size())
                .append(ResManager.loadKDString(" 个流程：", "WorkflowModelManagePlugin_4",
                        "bos-wf-formplugin", new Object[0]));

        String path = System.getProperty("user.home") + File.separator + "KINGDEEDOWNLOAD" + File.separator + "workflow0";
        // Appends the current time in milliseconds as a folder name so that each export uses a
        // fresh directory name.
        String localPath = FilenameUtils.normalize(path + File.separator + WfUtils.now().getTime());
        File localFile = new File(FilenameUtils.getName(localPath));
        // The directory is created only if it is not already there.
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        // The user's chosen name plus .zip becomes both the local archive name and the download
        // file name.
        String zipFilename = filename + ".zip";
        String fullPath = WfUtils.checkPath(localPath + File.separator + zipFilename);

        File zipFile = new File(FilenameUtils.getName(fullPath));
        // Collects the process numbers in selection order for the after-export event.
        List<String> processNumbers = new ArrayList<>(rows.size());

        // try-with-resources closes the zip stream, which writes the archive's central directory
        // before the file is read back below.
        try (ZipOutputStream out = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zipFile)))) {

            for (final ListSelectedRow row : rows) {
                long id = (Long) row.getPrimaryKeyValue();
                String processNumber = row.getNumber();
                processNumbers.add(processNumber);
                // Fetches the deployed model file for this model id from the repository service.
                DeployFile deployFile = getRepositoryService().getDeployModel(id);
                // A missing deployment file stops the whole export: an error is shown and the
                // method returns with no download, event or log, though the zip stream is still
                // closed.
                if (deployFile == null) {
                    getView().showErrorNotification(ResManager.loadKDString("获取部署流程模型信息为空",
                            "WorkflowModelManagePlugin_5", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                String content = deployFile.getFileContent();
                String fileName = deployFile.getFileName();
                // The file content is encoded as UTF-8 and copied into the current zip entry in
                // 1024-byte chunks until read returns -1.
                try (BufferedInputStream in = new BufferedInputStream(
                        new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))) {
                    // 设定压缩文件内文件名称
                    ZipEntry entry = new ZipEntry(fileName);
                    // DEFLATED entries let ZipOutputStream compute the size and CRC itself, so
                    // neither has to be set beforehand.
                    entry.setMethod(ZipEntry.DEFLATED);
                    out.putNextEntry(entry);
                    int n = 0;
                    byte[] buf = new byte[1024];
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception ex) {
                    // Any failure while writing an entry is logged and rethrown as KDException
                    // with the downloadFailed code, which ends the export.
                    logger.error(WfUtils.getExceptionStacktrace(ex));
                    throw new KDException(ex, BosErrorCode.downloadFailed, new Object[]{
                            String.format("Error:%s. sql:%s", ex.getMessage(), "exportModel")});
                }
                // Adds this file's name and model id to the log text, followed by a separator.
                logStr.append(deployFile.getFileName()).append('(').append(id).append(")、");
            }
            // Drops the trailing separator left after the last file.
            logStr.deleteCharAt(logStr.length() - 1);
        } catch (IOException e) {
            // 删除文件
            if (localFile.exists()) {
                // On an I/O failure while building the zip, the local folder is deleted before the
                // exception is rethrown unchecked.
                ExportModelSQLUtil.deleteFile(localFile);
            }
            // 抛出异常
            throw new RuntimeException(e);
        }
        // Rebuilds the same path used for writing so the finished archive can be read back.
        String downloadFile = WfUtils.checkPath(localPath + File.separator + zipFilename);
        try (FileInputStream in = new FileInputStream(FilenameUtils.getName(downloadFile))) {
            // Copies the archive into the temp file cache under the zip name and receives a URL
            // for it.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFilename, in, 5000);
            // Opening the URL makes the browser download the archive.
            getView().openUrl(url);
        } catch (FileNotFoundException e) {
            // 文件不存在时提示
            this.getView().showErrorNotification(e.getMessage());
        } catch (IOException e) {
            // A read failure is logged and shown, and the local folder is deleted.
            logger.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrorNotification(e.getMessage());
            // 删除文件
            if (localFile.exists()) {
                ExportModelSQLUtil.deleteFile(localFile);
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("导出成功", "WorkflowModelManagePlugin_6",
                "bos-wf-formplugin", new Object[0]), 5000);

        // The after-export event fires only when at least one process number was collected.
        if (WfUtils.isNotEmptyForCollection(processNumbers)) {
            this.fireAfterExportProcess(processNumbers, KEY_WFDESIGNER);
        }

        // Records the export in the wf_model operation log with the list of files and ids built
        // above.
        WfUtils.addLog(WF_MODEL,
                ResManager.loadKDString("导出流程", "WorkflowModelManagePlugin_7",
                        "bos-wf-formplugin", new Object[0]),
                logStr.toString());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handling runs first; after that, anything other than a Yes answer ends the
        // callback.
        super.confirmCallBack(messageBoxClosedEvent);
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
            return;
        // Routes on the id given to ConfirmCallBackListener when the confirmation was shown.
        switch (messageBoxClosedEvent.getCallBackId()) {
            case MODEL_DELETE_CALL_BACK:
                // Reaches deletion from the Yes/No dialog opened in deleteModelConfirm; the ids
                // come from the page cache.
                deleteModels();
                break;
            case DISCARD:
                // The second step of discarding, after discadProcess has checked permission and
                // the selection.
                realDiscardProcess();
                break;
            case START:
                // The second step of restoring, after startProcess has checked permission and the
                // selection.
                realStartProcess();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // All toolbar items are blocked, including the base handler, when the workflow service
        // check fails.
        if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
            return;
        }

        super.itemClick(evt);
        // The item key from the toolbar event picks the action below; unknown keys are ignored.
        String key = evt.getItemKey();
        switch (key) {
            case DUPLICATE:
                duplicateModel();
                break;
            case BAR_EDIT:
                openDesigner();
                break;
            case BAR_DELETE:
                deleteModelConfirm();
                break;
            case BAR_PUBLISH:
                publishModelConfirm();
                break;
            case BAR_REFRESH:
                refresh();
                break;
            case BAREXIT:
                // Exit closes this list view.
                getView().close();
                break;
            case BAR_EXPORTSQL:
                exportModelSQL();
                break;
            case BTN_IMPORTJSON:
                importJson();
                break;
            case BAR_EXPORT_MODEL:
                exportModel();
                break;
            case BAR_IMPORT_MODEL:
                showImportForm();
                break;
            case PROCATEGORY:
                showProcessCategory();
                break;
            case DISCARD:
                discadProcess();
                break;
            case START:
                startProcess();
                break;
            default:
                break;
        }
    }

    /**
     * Checks permission and that at least one row is selected, then asks for confirmation; the
     * real restore happens in realStartProcess once the user answers Yes.
     */
    private void startProcess() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "4715a0df000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有恢复流程的权限。",
                    "WorkflowModelManagePlugin_50", "bos-wf-formplugin", new Object[] {}));
            return;
        }

        // The selection read here is used only for the row count in the message; realStartProcess
        // reads it again when the user confirms.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        if (rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。",
                    "WorkflowModelManagePlugin_38", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }

        // Fills the row count into the localized message, so three selected rows yield a question
        // about 3 records.
        String information = String.format(
                ResManager.loadKDString("确定要恢复选中的%s条数据吗?",
                        "WorkflowModelManagePlugin_43", "bos-wf-formplugin", new Object[0]),
                rows.size());
        // The callback id START is how confirmCallBack finds realStartProcess.
        getView().showConfirm(information, MessageBoxOptions.YesNo, new ConfirmCallBackListener(START));
    }

    /**
     * Reloads each selected model by primary key, clears its discard flag and saves them all in
     * one call.
     */
    private void realStartProcess() {

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        DynamicObject[] processes = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            QFilter f1 = new QFilter(ID, QCP.equals, id);
            QFilter[] filters = { f1 };
            // Only the id and discard fields are loaded, which is all the save needs.
            DynamicObject[] process = BusinessDataServiceHelper.load(WF_MODEL, ID + " ,discard",
                    filters);
            // Setting 0 clears the discard flag on the loaded record.
            process[0].set(DISCARD, 0);
            processes[i] = process[0];
        }
        // The save result is compared with the selection size; only when every record was saved is
        // the list refreshed and success shown.
        Object[] result = SaveServiceHelper.save(processes);
        if (result.length == rows.size()) {
            IListView listView = ((IListView) this.getView());
            // Refreshes the tree and the list and clears the selection, so the start and discard
            // buttons are no longer based on rows that changed state.
            listView.getTreeListView().refreshTreeView();
            listView.refresh();
            listView.clearSelection();
            getView().showSuccessNotification(
                    ResManager.loadKDString("恢复成功。", "WorkflowModelManagePlugin_40",
                            "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * Mirrors startProcess: same permission code and empty-selection check, but the confirmation
     * callback id is DISCARD, which leads to realDiscardProcess.
     */
    private void discadProcess() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "4715a0df000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有废弃流程的权限。",
                    "WorkflowModelManagePlugin_49", "bos-wf-formplugin", new Object[] {}));
            return;
        }

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        if (rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。",
                    "WorkflowModelManagePlugin_38", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }

        String information = String.format(
                ResManager.loadKDString("确定要废弃选中的%s条数据吗?",
                        "WorkflowModelManagePlugin_41", "bos-wf-formplugin", new Object[0]),
                rows.size());
        getView().showConfirm(information, MessageBoxOptions.YesNo, new ConfirmCallBackListener(DISCARD));
    }

    /**
     * Builds one new record per selected row with only the id and discard=true set, and updates
     * them in one call without loading them first.
     */
    private void realDiscardProcess() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        DynamicObject[] processes = new DynamicObject[rows.size()];

        for (int i = 0; i < rows.size(); i++) {

            // Each record is created from the wf_model entity type so the update knows which table
            // and fields to write.
            DynamicObject process = new DynamicObject(EntityMetadataCache.getDataEntityType(WF_MODEL));
            // The primary key is set as its string form.
            process.set(ID, rows.get(i).getPrimaryKeyValue().toString());
            process.set(DISCARD, true);
            processes[i] = process;
        }
        // Unlike realStartProcess, the update result is not checked; the refresh and success
        // message follow in every case.
        SaveServiceHelper.update(processes);

        IListView listView = ((IListView) this.getView());
        listView.getTreeListView().refreshTreeView();
        listView.refresh();
        listView.clearSelection();
        getView().showSuccessNotification(ResManager.loadKDString("废弃成功。", "WorkflowModelManagePlugin_42", "bos-wf-formplugin", new Object[0]));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // When the workflow service check fails, every list operation is cancelled before the base
        // class sees it.
        if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
            args.setCancel(true);
            return;
        }

        super.beforeDoOperation(args);
        // The source of the event is the form operation; its key decides whether the new-model
        // wizard takes over.
        String oprationKey = ((FormOperate) args.getSource()).getOperateKey();
        // The standard new operation is replaced: the wizard opens with no id or type, and the
        // operation is cancelled so the default form does not open as well.
        if (OPERATE_NEW.equals(oprationKey)) {
            openModelWindow(WF_MODEL_WIZARD, ResManager
                    .loadKDString("新增审批流", "WorkflowModelManagePlugin_8", "bos-wf-formplugin",
                            new Object[0]),
                    null, null);
            args.setCancel(true);
        }
    }

    /**
     * After a permission check and a non-empty selection, opens the wf_procategory form with the
     * selected ids as idList; no close callback is set, so the list is not refreshed afterwards.
     */
    private void showProcessCategory() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "4715a0df000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有重新设置流程类别的权限。",
                    "WorkflowModelManagePlugin_48", "bos-wf-formplugin", new Object[] {}));
            return;
        }

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        if (rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。",
                    "WorkflowModelManagePlugin_38", "bos-wf-formplugin", new Object[0]), 3000);
            return;
        }

        // Primary keys are gathered in selection order.
        List<Long> idList = new ArrayList<Long>(rows.size());

        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            idList.add(id);
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_procategory");
        parameter.setCustomParam("idList", idList);
        getView().showForm(parameter);
    }

    /**
     * Opens the import form as a modal dialog; its result returns through closedCallBack under the
     * WF_IMPORT action id.
     */
    private void showImportForm() {
        // Import has its own permission code, separate from the one used for export.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "4730fc9f000003ae")) {
            getView().showTipNotification(ResManager.loadKDString("您没有导入流程的权限。",
                    "WorkflowModelManagePlugin_9", "bos-wf-formplugin", new Object[] {}));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(WF_IMPORT);
        parameter.setCloseCallBack(new CloseCallBack(this, WF_IMPORT));
        getView().showForm(parameter);
    }

    /**
     * Suggests a file name and opens the file-name dialog; the actual zip export happens in
     * packedZipAndExportFile when that dialog closes.
     */
    private void exportModel() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "4730fc9f000004ae")) {
            getView().showTipNotification(ResManager.loadKDString("您没有导出流程的权限。",
                    "WorkflowModelManagePlugin_10", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        final ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择流程记录", "WorkflowModelManagePlugin_11",
                            "bos-wf-formplugin", new Object[0]));
            return;
        }
        // The first selected row's number is the base of the suggested name.
        final String key = rows.get(0).getNumber();
        String fileName = "";
        // With several rows the count is appended, so three rows starting with WF001 suggest
        // WF001(3); a single row suggests just WF001.
        if (rows.size() > 1) {
            int size = rows.size();
            fileName = String.format("%s(%s)", key, String.valueOf(size));
        } else {
            fileName = key;
        }
        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(WF_MODIFYEXPORTFILENAME);
        parameter.setCaption(ResManager.loadKDString("导出流程", "WorkflowModelManagePlugin_7",
                "bos-wf-formplugin", new Object[0]));

        // The suggested name reaches the dialog through the key custom parameter.
        parameter.setCustomParam(KEY, fileName);
        parameter.setCloseCallBack(new CloseCallBack(this, WF_MODIFYEXPORTFILENAME));
        getView().showForm(parameter);
    }

    /**
     * 删除多个模型
     */
    private void deleteModels() {
        // Reads the ids that deleteModelConfirm stored as the Arrays.toString form, such as [101,
        // 102].
        String id = getPageCache().get(MODEL_ID_ARR);
        // Strips the brackets and splits on comma plus space, so [101, 102] becomes the two
        // strings 101 and 102; this depends on the exact format written by deleteModelConfirm.
        id = id.substring(1, id.length() - 1);
        String[] idArr = id.split(", ");

        Long[] ids = new Long[idArr.length];
        for (int i = 0; i < idArr.length; i++) {
            ids[i] = Long.valueOf(idArr[i]);
        }
        try {

            // All chosen models are deleted with one call to the repository service.
            RepositoryService wfService = getRepositoryService();
            wfService.deleteModels(ids);
            getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "WorkflowModelManagePlugin_13",
                            "bos-wf-formplugin", new Object[0]));

            // Refreshes and clears the selection only after a successful delete.
            deleteRefresh();
        } catch (Exception e1) {
            // On failure the exception is logged and its message is shown in an error dialog; the
            // list is left as it was.
            logger.error("删除模型失败", e1);
            getView().showErrMessage(String.format(ResManager.loadKDString("删除失败。:%s",
                    "WorkflowModelManagePlugin_14", "bos-wf-formplugin", new Object[0]),
                    e1.getMessage()),
                    ResManager.loadKDString("删除", "WorkflowModelManagePlugin_15",
                            "bos-wf-formplugin", new Object[0]));
            return;
        } finally {
            // The stored ids are removed whether the deletion succeeded or failed, so a later
            // confirmation cannot reuse them.
            getPageCache().remove(MODEL_ID_ARR);
        }
    }

    /**
    * 复制模型
    */
    private void duplicateModel() {
        // Copying needs its own permission code, and the wizard it opens checks the edit
        // permission again in openModelWindow.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        		getPermissionAppId(), WF_MODEL, "47156aff000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有复制流程的权限。",
                    "WorkflowModelManagePlugin_16", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // Exactly one row must be selected: none and more than one each stop with a tip.
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "WorkflowModelManagePlugin_38", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (rows.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请只选择一条要复制的流程记录。", "WorkflowModelManagePlugin_18",
                            "bos-wf-formplugin", new Object[0]));
            return;
        }
        Object id = rows.get(0).getPrimaryKeyValue();
        // Loads id, key, name, version and type of the selected model to choose the dialog
        // caption.
        DynamicObject model = getModelById((Long) id);

        String caption = null;
        String type = model.getString("type");
        // Business-flow models get the business-flow copy caption; every other type gets the
        // audit-flow caption.
        if (ModelType.BizFlow.name().equals(type)) {
        	caption = ResManager.loadKDString("复制业务流", "WorkflowModelManagePlugin_47", "bos-wf-formplugin", new Object[] {});
        } else {
        	caption = ResManager.loadKDString("复制审批流", "WorkflowModelManagePlugin_19", "bos-wf-formplugin", new Object[0]);
        }

        // Passes the source id and its type to the copy wizard, which receives them as pkid and
        // processType.
        openModelWindow(WF_MODEL_WIZARD_DUPLICATE, caption, id, type);
    }

    /**
     * 导入json
     */
    private void importJson() {
        String fileName = "d://hyh.json";
        // Imports the model JSON from the fixed file path above, then reports success and
        // refreshes.
        WFModelManagerUtil.importJson(fileName);
        getView().showMessage(ResManager.loadKDString("导入成功",
                "WorkflowModelManagePlugin_20", "bos-wf-formplugin", new Object[0]));
        refresh();
    }

    /**
     * Shared opener for the new and copy wizards; every call first needs the edit permission.
     */
    private void openModelWindow(String formId, String formCaption, Object id, String type) {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        		getPermissionAppId(), WF_MODEL, "4715a0df000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有修改流程的权限。",
                    "WorkflowModelManagePlugin_23", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();

        parameter.setFormId(formId);
        //设置打开的方式，此处为模态
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //弹框标题
        parameter.setCaption(formCaption);
        //传递页面参数
        if (id != null) {
            parameter.setCustomParam("pkid", id);
        }
        if (type != null) {
            parameter.setCustomParam("processType", type);
        }

        // Closing the wizard for any reason comes back as MODEL_WINDOW_CLOSE, which refreshes the
        // list.
        CloseCallBack callBack = new CloseCallBack(this, MODEL_WINDOW_CLOSE);
        parameter.setCloseCallBack(callBack);
        //展示窗口
        getView().showForm(parameter);
    }

    /**
     * Opens the designer for the edit toolbar button after checking permission and that exactly
     * one row is selected.
     */
    private void openDesigner() {
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        		getPermissionAppId(), WF_MODEL, "4715a0df000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有修改流程的权限。",
                    "WorkflowModelManagePlugin_23", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "WorkflowModelManagePlugin_38", "bos-wf-formplugin", new Object[0]));
            return;
        }
        // No selection and more than one selection both show the same select-one tip.
        if (rows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "WorkflowModelManagePlugin_38", "bos-wf-formplugin", new Object[0]));
            return;
        } else if (rows.size() == 1) {
            Long id = (Long) rows.get(0).getPrimaryKeyValue();
            openDesignerForm(id);
        }
    }

    /**
     * 调用双击函数打开设计器
     *
     * @param evt
     */
    private void openDesginerUseRowDoubleClick(ListRowClickEvent evt) {
        // Double-clicking needs the same edit permission as the edit button.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
        		getPermissionAppId(), WF_MODEL, "4715a0df000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有修改流程的权限。",
                    "WorkflowModelManagePlugin_23", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        // The designer opens only in a normal list; in lookup mode the double-click is left to the
        // base behaviour.
        if (parameter instanceof ListShowParameter) {
            if (!((ListShowParameter) parameter).isLookUp()) {
                Long pkValue = 0L;
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

                // With anything other than exactly one selected row, the row whose key matches the
                // focused row is used; if none matches, pkValue stays 0 and is still passed on.
                if (selectedRows.size() != 1) {
                    int rowInd = ((ListView) getView()).getFocusRow();
                    for (ListSelectedRow row : selectedRows) {
                        if (rowInd == row.getRowKey()) {
                            pkValue = (Long) row.getPrimaryKeyValue();
                            break;
                        }
                    }
                } else {
                    pkValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
                }
                openDesignerForm(pkValue);
                // Cancelling the event stops the default double-click action from also opening a
                // form.
                evt.setCancel(true);
            }
        }
    }

    /**
     * 打开设计器
     *
     * @param id
     */
    private void openDesignerForm(Long id) {
        // The page cache holds a JSON map from model id to designer page id, such as
        // {"101":"pageId"}; when nothing is stored yet, an empty map is used.
        String ids = getPageCache().get(OPENED_DESIGNER_IDS);
        @SuppressWarnings("unchecked")
        Map<String, String> idsMap = (ids != null) ?
                (Map<String, String>) SerializationUtils.fromJsonString(ids,
                        Map.class) : new HashMap<>();
        String idStr = String.valueOf(id);
        String pageId = null;
        IFormView openedView = null;

        // A designer is reused only when a page id is recorded and that view still exists; a
        // recorded page whose view has gone falls through and opens a new designer.
        if ((pageId = idsMap.get(idStr)) != null
                && (openedView = getView().getView(pageId)) != null) {
            // view是否已经存在，如果是，则直接激活
            openedView.activate();
            // Activates the existing designer and sends the action to the client so that its tab
            // comes to the front.
            getView().sendFormAction(openedView);
        } else {
            try {
                // Only the type field is needed to decide which designer opens.
                ModelEntity model = (ModelEntity) this.getRepositoryService().findEntityById(
                        id, "wf_model", "type");
                // Business-flow models open the business-flow designer; all other types open the
                // audit-flow designer.
                if (ModelType.BizFlow.name().equals(model.getType())) {
                    pageId = DesignerModelUtil.openBizFlowDesigner(id, getView());
                } else {
                    pageId = DesignerModelUtil.openAuditFlowDesigner(id, getView());
                }
                // Records the new page id and writes the whole map back, so the next open of this
                // model reuses the page.
                idsMap.put(idStr, pageId);
                getPageCache().put(OPENED_DESIGNER_IDS,
                        SerializationUtils.toJsonString(idsMap));
            } catch (Exception e) {
                // A failure to open is shown with its message and logged; the map is not changed.
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("打开设计器失败，原因：%s",
                                "WorkflowModelManagePlugin_25", "bos-wf-formplugin",
                                new Object[0]),
                        e.getMessage()));
                logger.error(WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    private void deleteModelConfirm() {
        // Deletion has its own permission code, distinct from edit and publish.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "4715e1f1000000ac")) {
            getView().showTipNotification(ResManager.loadKDString("您没有删除流程的权限。",
                    "WorkflowModelManagePlugin_26", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "WorkflowModelManagePlugin_38", "bos-wf-formplugin", new Object[0]));
            return;
        } else {
            int count = rows.size();
            Long[] idArr = new Long[count];
            for (int i = 0; i < count; i++) {
                idArr[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }

            // The ids are stored in the page cache in Arrays.toString form before the published
            // check, so deleteModels can parse them after confirmation; if deletion is blocked
            // they stay until overwritten.
            getPageCache().put(MODEL_ID_ARR, Arrays.toString(idArr));

            StringBuilder publishedKeys = new StringBuilder();
            // Loads the full records of all selected models in one IN query.
            List<DynamicObject> ldob = getModelByIds(idArr);
            Iterator<DynamicObject> iter = ldob.iterator();
            while (iter.hasNext()) {
                DynamicObject dob = iter.next();
                // A non-empty version marks a published model; its key is collected together with
                // a full-width comma.
                if (!WfUtils.isEmptyString(dob.get(VERSION))) {
                    publishedKeys.append(dob.get(KEY)).append('，');
                }
            }
            // Any published model blocks the whole deletion. With keys A and B published the
            // message names A，B, with the trailing comma trimmed.
            if (WfUtils.isNotEmptyString(publishedKeys)) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("流程：%s 已发布，不能够删除。",
                        "WorkflowModelManagePlugin_28", "bos-wf-formplugin", new Object[0]),
                        publishedKeys.substring(0, publishedKeys.length() - 1)));
                return;
            } else {
                // Only when none is published does the Yes/No confirmation appear; Yes reaches
                // deleteModels through confirmCallBack.
                getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                        "WorkflowModelManagePlugin_30", "bos-wf-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(MODEL_DELETE_CALL_BACK));
            }
        }
    }

    private void publishModelConfirm() {
        // Publishing has its own permission code.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "/8M0INTY9FDA")) {
            getView().showTipNotification(ResManager.loadKDString("您没有发布流程的权限。",
                    "WorkflowModelManagePlugin_31", "bos-wf-formplugin", new Object[] {}));
            return;
        }

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

        boolean result = true;

        String name = null;
        String number = null;

        if (rows == null || rows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要发布的流程记录", "WorkflowModelManagePlugin_32",
                            "bos-wf-formplugin", new Object[0]));
            return;
        } else if (rows.size() == 1) {
            Long id = (Long) rows.get(0).getPrimaryKeyValue();
            DynamicObject dob = getModelById(id);
            HashMap<String, Object> map = new HashMap<>();
            name = dob.get(NAME).toString();
            // The number shown in the confirmation is the model's key field.
            number = dob.get(KEY).toString();

            map.put(ID, id);
            map.put(NAME, name);
            map.put(NUMBER, number);
            map.put(VERSION, dob.get(VERSION));

            // The model must pass BPMN validation before the confirmation form opens; on failure
            // the validation result is already displayed.
            result = validateBpmnModels(id, name, number);
            if (!result) return;

            showConfirmWindow(publishConfirmFormId, map, MODEL_PUBLISH_CALL_BACK);

        } else if (rows.size() > 1) {
            int count = rows.size();
            Long[] idArr = new Long[count];
            for (int i = 0; i < count; i++) {
                idArr[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }
            List<DynamicObject> ldob = getModelByIds(idArr);
            List<Map<String, Object>> list = new ArrayList<>(ldob.size());

            Long id = null;
            for (DynamicObject dob : ldob) {
                HashMap<String, Object> map = new HashMap<>();
                name = dob.get(NAME).toString();
                id = dob.getLong(ID);
                number = dob.get(KEY).toString();

                map.put(ID, id);
                map.put(NAME, name);
                map.put(NUMBER, number);
                map.put(VERSION, dob.get(VERSION));

                // Each model is validated in turn and the first failure ends the method, so the
                // batch form never opens with any invalid model in it.
                result = validateBpmnModels(id, name, number);
                if (!result) return;

                list.add(map);
            }

            // The list of maps goes to the batch confirmation form; its ok result returns through
            // closedCallBack as MODEL_PUBLISH_ALL_CALL_BACK.
            showConfirmWindow(publishConfirmAllFormId, list, MODEL_PUBLISH_ALL_CALL_BACK);
        }
    }

    /**
     * Returns true only when the validator reports no messages; otherwise it shows the messages
     * headed by the model's name and number and returns false.
     */
    private boolean validateBpmnModels(Long id, String name, String number) {
        BpmnModel bpmnModel = getBpmnModelByModelId(id);
        try {
            BpmnModelValidator bpmnModelValidator = new BpmnModelValidator();
            List<String> result = bpmnModelValidator.validateBpmnModel(bpmnModel);
            if (result.isEmpty()) {
                return true;
            }
            DesignerModelUtil.showProcessValidateResult(this, result, String.format(ResManager.loadKDString("%1$s[%2$s]校验失败。",
                    "WorkflowModelManagePlugin_33", "bos-wf-formplugin", new Object[0]), name, number));

        } catch (Exception e) {
            logger.error("模型校验异常", e);
        }
        return false;

    }

    /**
     * Reads the model's graph_json resource and parses it into a BpmnModel; a parse failure is
     * logged and null is returned.
     */
    private BpmnModel getBpmnModelByModelId(Long id) {
        RepositoryService service = getRepositoryService();
        String json = service.getResourceByModelIdAndType(id, "graph_json").getData();
        BpmnModel bpmnModel = null;
        try {
            bpmnModel = DesignerModelUtil.getBpmnModel(json);
        } catch (Exception e) {
            logger.error("获取模型异常", e);
        }
        return bpmnModel;
    }

    /**
     * Fetches all fields of the given models with one IN filter on id; the order comes from the
     * query, not from the array.
     */
    private List<DynamicObject> getModelByIds(Long[] idArr) {
        ORM orm = ORM.create();
        QFilter q = new QFilter(ID, QCP.in, idArr);
        return orm.query("wf_model", new QFilter[] { q });
    }

    /**
     * Fetches a single model with only id, key, name, version and type loaded.
     */
    private DynamicObject getModelById(Long id) {
        ORM orm = ORM.create();
        QFilter q = new QFilter(ID, QCP.equals, id);
        return orm.queryOne("wf_model", "id,key,name,version,type", new QFilter[] { q });
    }

    /**
     * Opens a modal confirmation form, passing the payload as the message parameter and tagging
     * its close callback with the given flag so closedCallBack can route the result.
     */
    private void showConfirmWindow(String formId, Object message, String callbackFlag) {
        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        parameter.setCustomParam(MESSAGE, message);

        CloseCallBack callBack = new CloseCallBack(this, callbackFlag);
        parameter.setCloseCallBack(callBack);

        getView().showForm(parameter);
    }

    /**
     * Reloads the list rows; the selection and tree are left as they are.
     */
    private void refresh() {
        IListView listView = (IListView) this.getView();
        listView.refresh();
    }

    /**
     * 删除后调用刷新函数
     */
    private void deleteRefresh() {
        // Refreshes first, then clears the selection so deleted rows no longer count as selected.
        refresh();
        IListView listView = (IListView) this.getView();

        listView.clearSelection();
    }

    /**
     * Looks up the workflow service each time it is called and returns its repository service.
     */
    private RepositoryService getRepositoryService() {
        WorkflowService wfService = ServiceFactory
                .getService(WorkflowService.class);
        return wfService.getRepositoryService();
    }

    /**
     * 导出模型SQL代码片段
     */
    private void exportModelSQL() {
        // Uses the same permission code as the zip export.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                getPermissionAppId(), WF_MODEL, "4730fc9f000004ae")) {
            getView().showTipNotification(ResManager.loadKDString("您没有导出流程的权限。",
                    "WorkflowModelManagePlugin_10", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要导出SQL的流程记录", "WorkflowModelManagePlugin_34",
                            "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (!rows.isEmpty()) {
            int count = rows.size();
            // One exporter instance, bound to this view and the repository service, handles all
            // selected rows.
            ExportModelSQLUtil exportSQL = new ExportModelSQLUtil(getView(), getRepositoryService());
            for (int i = 0; i < count; i++) {
                // Each selected model is exported by its primary key in string form.
                isSucessExport = exportSQL.createSQL(rows.get(i).getPrimaryKeyValue().toString());
        	}
            // The success message and the log entry depend on the value of the flag after the
            // loop.
            if (isSucessExport) 
            {
            	getView().showSuccessNotification(
                    ResManager.loadKDString("导出成功。", "WorkflowModelManagePlugin_22",
                            "bos-wf-formplugin", new Object[0]),
                    5000);
            	// The log text carries the id of the first selected row.
            	WfUtils.addLog(WF_MODEL,
                        ResManager.loadKDString("导出流程SQL", "WorkflowModelManagePlugin_44",
                                "bos-wf-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("导出流程SQL的Id为:%s",
                                "WorkflowModelManagePlugin_45", "bos-wf-formplugin", new Object[0]),
                                rows.get(0).getPrimaryKeyValue().toString()));
            }
		}
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Hyperlink clicks are ignored, including by the base class, when the workflow service
        // check fails.
        if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
            return;
        }
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        // Only links in the key column open the designer, for the focused row; the default link
        // action is then cancelled.
        if (FIELD_KEY.equals(evt.getFieldName())) {
            openDesignerForm((Long) ((IListView) getView()).getFocusRowPkId());
            args.setCancel(true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Forgets the open-designer map when the list closes, so a later list starts with no
        // recorded pages.
        getPageCache().remove(OPENED_DESIGNER_IDS);
    }

    private String getPermissionAppId() {
    	// The permission app id is derived from this view and is used by every permission check
    	// above.
    	return ProcessInstancePluginUtil.getPermissionAppId(getView());
    }

    /**
     * Builds an after-export event with the view, scene, event name and process numbers and
     * dispatches it through the view's plugin proxy; any failure is logged and shown, not
     * rethrown, so the export itself still counts as done.
     */
    private void fireAfterExportProcess(List<String> processNumbers, String scene) {
        try {
            AfterExportProcessEvent evt = new AfterExportProcessEvent(this.getView(), scene, "afterExportProcess", null, processNumbers);
            FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(evt);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("触发流程导出事件失败，原因：%s",
                            "WorkflowModelManagePlugin_52", "bos-wf-formplugin", new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * Same pattern as fireAfterExportProcess for the after-import event; a failure is logged and
     * shown without undoing the import.
     */
    private void fireAfterImportProcess(List<String> processNumbers, String scene) {
        try {
            AfterImportProcessEvent evt = new AfterImportProcessEvent(this.getView(), scene, "afterImportProcess", null, processNumbers);
            FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
            proxy.fireCustomEvent(evt);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("触发流程导入事件失败，原因：%s",
                            "ImportModelPlugin_16", "bos-wf-formplugin", new Object[0]),
                    e.getMessage()));
        }
    }

}
