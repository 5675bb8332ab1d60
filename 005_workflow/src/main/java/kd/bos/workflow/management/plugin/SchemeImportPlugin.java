/*
 * Imports zip archives of process scheme files. Each scheme in an archive is validated against
 * existing forms and process definitions, and the results go to a strategy form that finishes the
 * import. Upload and remove events keep two page-cache entries in step: a Base64-serialized list
 * of temp-file URLs, and a JSON map from each URL to its original file name. On OK, each URL is
 * opened from the temp file cache as a zip, and every entry is turned into an
 * ImportSchemeParameter by importSchemeFile. The collected list is then passed as JSON to the
 * wf_schemeimport_strategy form. closedCallBack relays that form's outcome to the parent view.
 */
package kd.bos.workflow.management.plugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;

/**
 * 动态流程方案导入插件
 */
public class SchemeImportPlugin extends AbstractWorkflowPlugin implements UploadListener, IConfirmCallBack {

    //方案文件后缀
    private static final String FILESCHEME = ".scheme";
    //确定按钮标识
    private static final String BTNOK = "btnok";
    //附件列表
    private static final String FILELIST = "_file_list_";
    //文件映射表
    private static final String FILEMAP = "_file_map_";
    //确认框动作标识
    private static final String ACTIONIDIMPORTTIP = "import_tip";

    /**
     * One serializer per plugin instance, reused for every scheme file parsed in importSchemeFile.
     */
    private DcxmlSerializer serializer;

    public SchemeImportPlugin() {
        // The binder comes from ExportScheme, so deserialized content can be cast to ExportScheme
        // in importSchemeFile.
        serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //注册控件
        this.addClickListeners(BTNOK);

        // Uploads and removals on this attachment panel call upload and remove below, which keep
        // the page-cache entries current.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {//上传文件
        // A blank cache means nothing has been uploaded yet, so an empty list is started.
        String cacheUrls = this.getPageCache().get(FILELIST);
        List<String> filelist = StringUtils.isBlank(cacheUrls) ?  new ArrayList<>() : (List<String>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        String mapStr = this.getPageCache().get(FILEMAP);
        Map<String, String> fileMap = WfUtils.isEmpty(mapStr) ? new HashMap<>() : SerializationUtils.fromJsonString(mapStr, Map.class);
        // Each uploaded item is a map carrying "url" and "name"; the URL goes into the list and
        // keys the original name in the map.
        for (Object url : evt.getUrls()) {
            Map<String, Object> map = (Map<String, Object>) url;
            String urlStr = (String) map.get("url");
            filelist.add(urlStr);
            fileMap.put(urlStr, (String) map.get("name"));
        }
        // Both entries are written back so that later events and confirm see the same state.
        this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
        this.getPageCache().put(FILEMAP, SerializationUtils.toJsonString(fileMap));
    }

    @Override
    public void remove(UploadEvent evt) {//删除文件
        String cacheUrls = this.getPageCache().get(FILELIST);
        List<String> filelist = StringUtils.isBlank(cacheUrls) ?  new ArrayList<>() : (List<String>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        String mapStr = this.getPageCache().get(FILEMAP);
        Map<String, String> fileMap = WfUtils.isEmpty(mapStr) ? new HashMap<>() : SerializationUtils.fromJsonString(mapStr, Map.class);
        for (Object url : evt.getUrls()) {
            Map<String, Object> map = (Map<String, Object>) url;
            String urlStr = (String) map.get("url");
            // List.remove(Object) drops only the first occurrence of the URL.
            filelist.remove(urlStr);
            fileMap.remove(urlStr);
        }
        this.getPageCache().put(FILELIST, SerializationUtils.serializeToBase64(filelist));
        this.getPageCache().put(FILEMAP, SerializationUtils.toJsonString(fileMap));
    }

    @Override
    public void click(EventObject evt) {//按钮点击事件监听
        // Only the OK button leads to confirm; clicks on other registered controls are ignored.
        String key = ((Control) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            this.confirm();
        }
    }

    /**
     * 解析上传文件并弹出确认框
     */
    private void confirm() {
        // A null result means validate has already shown a message, so nothing more is done.
        List<String> filelist = this.validate();
        if (filelist == null) {
            return;
        }

        // Any failure is shown as an error notification and logged with its stack trace; the view
        // stays open so the user can retry.
        try {
            this.importSchemeFiles(filelist);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 获取缓存附件
     */
    private List<String> validate() {
        // A missing entry means no upload has finished yet; the user gets the message from
        // resource key SchemeImportPlugin_1.
        String cacheUrls = this.getPageCache().get(FILELIST);
        if (StringUtils.isBlank(cacheUrls)) {
            this.getView().showMessage(
                    ResManager.loadKDString("\u8bf7\u4e0a\u4f20\u6587\u4ef6\u6216\u8005\u7b49\u5f85\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u3002",
                            "SchemeImportPlugin_1", "bos-wf-formplugin", new Object[0]));

            return null;
        }

        // A list that deserializes empty, such as after every file was removed, gets the same
        // message.
        List<String> filelist = (List<String>) SerializationUtils.deSerializeFromBase64(cacheUrls);
        if (filelist == null || filelist.isEmpty()) {
            this.getView().showMessage(
                    ResManager.loadKDString("\u8bf7\u4e0a\u4f20\u6587\u4ef6\u6216\u8005\u7b49\u5f85\u6587\u4ef6\u4e0a\u4f20\u5b8c\u6210\u3002",
                            "SchemeImportPlugin_1", "bos-wf-formplugin", new Object[0]));

            return null;
        }

        return filelist;
    }

    /**
     * 初始化导入参数
     */
    private void importSchemeFiles(List<String> filelist) {
        String zipFile = "";
        List<ImportSchemeParameter> parameters = new ArrayList<>();
        // The URL-to-name map is read from the page cache once and used for every URL in the list.
        Map<String, String> fileMap = SerializationUtils.fromJsonString(this.getPageCache().get(FILEMAP), Map.class);
        // Shared across all archives, so a process key that appears twice anywhere in the upload
        // is rejected in importSchemeFile.
        Map<String, String> procFileMap = new HashMap<>();
        for (String url : filelist) {
            // zipFile holds the original archive name, used in error messages.
            zipFile = fileMap.get(url);
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream inputStream = null;
            // The charset given to ZipInputStream decodes entry names; entry contents are decoded
            // separately as UTF-8 in getSchemeFileContent.
            try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream = cache.getInputStream(url)), Charset.forName("GBK"))) {
                String name;
                ZipEntry zipEntry = null;
                // Every entry must pass importSchemeFile; the first one that fails aborts the
                // whole import.
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    try {
                        name = zipEntry.getName();//文件名
                        //解析压缩包中的方案文件
                        ImportSchemeParameter parameter = this.importSchemeFile(zipFile, zipIn, name, procFileMap);
                        parameters.add(parameter);
                    } finally {
                        // Closing the entry in finally leaves the stream ready for the next
                        // getNextEntry even when parsing failed.
                        zipIn.closeEntry();
                    }
                }

                // parameters collects schemes across all archives, so this fires only when nothing
                // has been collected so far.
                if (parameters.isEmpty()) {
                    throw new KDBizException(
                            ResManager.loadKDString("\u538b\u7f29\u4e2d\u4e0d\u5305\u542b\u6709\u6548\u7684\u65b9\u6848\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u4e0a\u4f20\uff01",
                                    "SchemeImportPlugin_2",
                                    "bos-wf-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                // Every failure, including the business exceptions above, is logged with the
                // archive name and rethrown as a KDBizException carrying only its message.
                logger.error(String.format("\u5904\u7406 %s \u6587\u4ef6\u65f6\u53d1\u751f\u9519\u8bef\uff1a%s", zipFile, WfUtils.getExceptionStacktrace(e)));
                throw new KDBizException(e.getMessage());
            }finally{
                // The raw stream from the temp cache is closed here as well; a failure to close is
                // only logged.
                if(inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            }
        }

        //显示流程确认框
        Map<String, Object> params = new HashMap<>();
        // The strategy form receives the parameters as JSON and reports back through
        // closedCallBack under the import_tip action id.
        params.put("parameter", SerializationUtils.toJsonString(parameters));
        this.showForm(ACTIONIDIMPORTTIP, "wf_schemeimport_strategy", params);
    }

    /**
     * 解析导入的方案文件
     */
    private ImportSchemeParameter importSchemeFile(String zipFilename, ZipInputStream zipIn, String filename, Map<String, String> procFileMap) throws IOException {
        // The suffix is checked before the entry is read, so a non-scheme entry is rejected
        // without reading its content.
        if (!filename.endsWith(FILESCHEME)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%1$s \u4e2d\u542b\u6709\u4e0d\u5408\u6cd5\u7684\u6587\u4ef6\uff1a%2$s", "SchemeImportPlugin_3", "bos-wf-formplugin", new Object[0]),
                            zipFilename, filename));
        }

        // Reads the rest of the current zip entry only, up to its end.
        String content = this.getSchemeFileContent(zipIn);

        ImportSchemeParameter parameter = new ImportSchemeParameter();
        parameter.setFilename(filename);
        // Empty content is rejected before deserialization is attempted.
        if (WfUtils.isEmpty(content)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%1$s: %2$s \u6587\u4ef6\u5185\u5bb9\u4e3a\u7a7a\uff01", "SchemeImportPlugin_4", "bos-wf-formplugin", new Object[0]),
                            zipFilename, filename));
        }
        ExportScheme exportScheme = (ExportScheme) this.serializer.deserializeFromString(content, null);
        if (exportScheme == null) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("\u89e3\u6790\u6587\u4ef6 %s \u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u6b64\u6587\u4ef6\u662f\u5426\u662f\u6709\u6548\u7684scheme\u6587\u4ef6\uff01", "SchemeImportPlugin_5",
                                    "bos-wf-formplugin", new Object[0]), filename));
        }
        parameter.setSchemeContent(content);

        List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
        // Assumes at least one process definition; only the first one is validated and named in
        // the parameter.
        DynamicObject processDefinition = processDefinitions.get(0);
        String entrabill = processDefinition.getString("entrabill");
        String number = processDefinition.getString("key");
        // Duplicate detection is by process key. For example, if a.zip holds x.scheme with key P1
        // and b.zip holds y.scheme also keyed P1, the second one fails and the message names the
        // first location.
        String procFile = procFileMap.get(number);
        if (procFile != null) {
            String tip = String.format(ResManager.loadKDString("%1$s \u4e0e  %2$s\u4e2d\u7684%3$s\u6587\u4ef6\u4e2d\u7684\u6d41\u7a0b\u91cd\u590d\uff01",
                    "SchemeImportPlugin_6", "bos-wf-formplugin", new Object[0]), procFile, zipFilename, filename);
            throw new KDBizException(tip);
        }
        // Records where this key was seen, for the duplicate message of any later entry.
        procFileMap.put(number, String.format(
                ResManager.loadKDString("%1$s\u4e2d\u7684%2$s\u6587\u4ef6", "SchemeImportPlugin_7", "bos-wf-formplugin", new Object[0]),
                zipFilename, filename));

        //校验流程对应的单据是否存在
        if (!QueryServiceHelper.exists("bos_formmeta",
                new QFilter[]{new QFilter("number", "=", entrabill)})) {
            // The bill named by entrabill must exist in bos_formmeta under that number.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%1$s: \u5355\u636e %2$s \u4e0d\u5b58\u5728\uff0c\u4e0d\u80fd\u5bfc\u5165\u3002", "SchemeImportPlugin_8",
                            "bos-wf-formplugin", new Object[0]), filename, entrabill));
        }

        //判断是在其他单据上的相同流程
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", number),
                new QFilter("entrabill", "!=", entrabill)};
        // An existing definition with the same key bound to a different bill blocks the import.
        if (QueryServiceHelper.exists("wf_processdefinition", filters)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("\u5df2\u5b58\u5728\u6d41\u7a0b\u7f16\u7801\u4e3a %s \u7684\u5176\u4ed6\u5355\u636e\u6d41\u7a0b\uff0c\u5355\u636e\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u5bfc\u5165\u3002", "SchemeImportPlugin_9", "bos-wf-formplugin", new Object[0]),
                    number));
        }
        // The type check is delegated to ImportExportProcessUtil with the process key and the type
        // read from the file.
        ImportExportProcessUtil.checkProcessTypeConsistent(
                number, processDefinition.getString("type"), true);

        parameter.setName(processDefinition.getString("name"));
        parameter.setNumber(processDefinition.getString("key"));

        RepositoryService service = this.getRepositoryService();
        // A key with no deployed definition is treated as new, and no diff is attached.
        ProcessDefinitionEntity latestProcDef = service.getLatestProcessDefinitionByKey((String)processDefinition.get("key"));
        if(latestProcDef != null){
            ResourceEntity resource = service.getResourceById(latestProcDef.getResourceId());
            // Compares the latest deployed resource data with the default scheme's resource from
            // the file; the second argument is null when the file has no usable default scheme.
            ProcessDiffResult result = DynamicSchemeUtil.diffProcessNodes(resource.getData(),
                    this.getDefaultSchemeResource(exportScheme));

            parameter.setDiffResult(result);
        }

        return parameter;
    }

    /**
     * 获取方案文件的内容
     */
    private String getSchemeFileContent(ZipInputStream zipIn) throws IOException {
        StringBuilder sb = new StringBuilder();
        //先把当前条目读到outputstream中，再按UTF-8解码
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        // ZipInputStream.read returns -1 at the end of the current entry, which ends this loop.
        while ((len = zipIn.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        byte[] buff = out.toByteArray();
        // Decoding all the bytes at once keeps multi-byte UTF-8 characters from being split at
        // buffer boundaries.
        sb.append(new String(buff,0,buff.length,"UTF-8"));

        return sb.toString();
    }

    /**
     * 获取默认方案的资源内容
     */
    private String getDefaultSchemeResource(ExportScheme exportScheme) {
        List<DynamicObject> schemes = exportScheme.getSchemes();
        List<DynamicObject> resources = exportScheme.getResources();

        String data;
        Long resourceId;
        // Only the first scheme flagged isdefault is used; its jsonresourceid is matched against
        // the ids of the file's resources.
        for (DynamicObject scheme : schemes) {
            if (!scheme.getBoolean("isdefault")) {
                continue;
            }

            resourceId = scheme.getLong("jsonresourceid");
            for (DynamicObject resource : resources) {
                if (resourceId.equals(resource.get("id"))) {
                    data = resource.getString("data");
                    // The resource's data field is preferred, and its content field is the
                    // fallback when data is empty.
                    return WfUtils.isNotEmpty(data) ? data : resource.getString("content");
                }
            }

            // After the first default scheme, the search stops even if no resource matched, so the
            // method returns null.
            break;
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {//流程确认框回调事件
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Only the import_tip form's return is handled; other action ids are ignored.
        if (ACTIONIDIMPORTTIP.equals(actionId)) {//导入确认框
            Map<String, Object> datas = new HashMap<>();
            // Null return data, as when the form closes without returning anything, leaves this
            // view unchanged.
            if (returnData != null) {
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                // On "finish" the import results are copied to the parent and this view closes;
                // any other result is passed up as raw data under returnData and the view stays
                // open.
                if ("finish".equals(returnMap.get("importSchemesResult"))) {//导入成功
                    datas.put("isSuccess", Boolean.TRUE);
                    datas.put("validateResults", returnMap.get("validateResults"));
                    datas.put("importType", returnMap.get("importType"));
                    datas.put("importName", returnMap.get("importName"));
                    datas.put("processDefinitionIds", returnMap.get("processDefinitionIds"));

                    this.getView().returnDataToParent(datas);
                    this.getView().close();
                } else {
                    datas.put("isSuccess", Boolean.FALSE);
                    datas.put("returnData", returnData);

                    this.getView().returnDataToParent(datas);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {//表单关闭事件
        // Removes only the cached URL list when the form closes.
        super.beforeClosed(e);

        //删除缓存
        this.getPageCache().remove(FILELIST);
    }
}
