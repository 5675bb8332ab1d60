/*
 * Imports workflow process definitions from uploaded zip archives and deploys them, asking the
 * user before overwriting processes already in the system. Upload and remove events keep the
 * temporary file URLs and their display names in the page cache, where the later click and confirm
 * handlers read them. Pressing OK runs a first pass that deploys new processes and parks those
 * whose key already exists. The parked archive URLs and keys go to the page cache, so a
 * confirmation callback can run a second pass that deploys only them. A mobile bill summary
 * conflict raised during import gets its own confirmation, and its answer reruns the whole import
 * with the existence and summary checks skipped.
 */
package kd.bos.workflow.design.plugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * description: 导入流程文件
 *
 */
public class ImportModelPlugin extends AbstractWorkflowPlugin implements UploadListener, IConfirmCallBack {

	/**
	 * URLs of archives holding at least one process whose key already exists in wf_model, filled
	 * during the first pass and copied to the page cache so the confirm callback can reimport just
	 * these archives.
	 */
	private Set<String> existUrls = new HashSet<String>();
	
	/**
	 * Keys of imported processes already present in wf_model. If this set is non-empty after the
	 * first pass, the form stays open and the overwrite confirmation is shown.
	 */
	private Set<String> existModelNumbers = new HashSet<String>();

	/**
	 * Page cache key for a JSON map from uploaded file URL to its original file name, used to name
	 * the archive in error messages.
	 */
	private static final String FILE_MAP = "_file_map_";

	/**
	 * Page cache key for the Base64-serialized list of uploaded file URLs, in upload order.
	 */
	private static final String FILE_LIST = "_file_list_";
	
	/**
	 * Page cache key for the Base64-serialized set of archive URLs to import again once the user
	 * agrees to overwrite.
	 */
	private static final String EXIST_FILE_LIST = "_exist_file_list_";
	
	/**
	 * Page cache key for the set of existing process keys; during the second pass only entries
	 * whose key is in this set are deployed.
	 */
	private static final String EXIST_FILE_NAME = "_exist_file_name_";
	
	/**
	 * Page cache key for the keys whose stored process belongs to another bill, joined with "、"
	 * and shown in a second confirmation before overwriting.
	 */
	private static final String PROCESS_DIFFERENT_BILL = "process_different_bill";
	
	/**
	 * Set to true just before the second pass, so checkAndDeployModel deploys the parked processes
	 * instead of parking them again.
	 */
	private boolean isCallBackOperation = false;
	
	/**
	 * Set once the user has answered the summary-config question; in that rerun
	 * checkAndDeployModel skips both the existence check and the summary conflict check.
	 */
	private boolean isCallBackCoverSummary = false;

	/**
	 * Passed to deployModel. It stays null unless the summary-config question was answered, and is
	 * then TRUE for Yes and FALSE for No.
	 */
	private Boolean isCoverSummaryCfg;
	
	private static final String COVER_IMPORT_MBSUMMARYCFG = "coverImportMBSummaryCfg";

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The OK button starts the import through click.
		addClickListeners(new String[] {"btnok"});

		AttachmentPanel attach = getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}

	private DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
	public ImportModelPlugin() {
		// Set once here, because the same serializer instance reads every process file of every
		// import pass.
		serializer.setColloctionIgnorePKValue(true);
	}

	/* (non-Javadoc)
	 * @see kd.bos.form.control.events.UploadListener#upload(kd.bos.form.control.events.UploadEvent)
	 */
	@Override
	public void upload(UploadEvent evt) {
		// The list is rebuilt from the page cache on each event, so repeated uploads accumulate.
		// Each event entry is a map that supplies "url" and "name".
		String cacheUrls = getPageCache().get(FILE_LIST);
		List<String> filelist = StringUtils.isBlank(cacheUrls)? new ArrayList<String>(): (List<String>)SerializationUtils.deSerializeFromBase64(cacheUrls);

		String mapStr = getPageCache().get(FILE_MAP);
		Map<String, String> fileMap = WfUtils.isEmpty(mapStr)? new HashMap<String, String>(): (Map<String, String>)SerializationUtils.fromJsonString(mapStr, Map.class);

		for(Object url : evt.getUrls()) {
			Map<String, Object> map = (Map<String, Object>)url;
			String urlStr = (String)(map.get("url"));
			filelist.add(urlStr);
			fileMap.put(urlStr, (String)(map.get("name")));
		}

		// Both structures are written back after every event; importNoExistData later reads
		// FILE_LIST and importData reads FILE_MAP.
		getPageCache().put(FILE_LIST, SerializationUtils.serializeToBase64(filelist));
		getPageCache().put(FILE_MAP, SerializationUtils.toJsonString(fileMap));
	}

	/* (non-Javadoc)
	 * @see kd.bos.form.control.events.UploadListener#remove(kd.bos.form.control.events.UploadEvent)
	 */
	@Override
	public void remove(UploadEvent evt) {
		String cacheUrls = getPageCache().get(FILE_LIST);
		List<String> filelist = StringUtils.isBlank(cacheUrls)? new ArrayList<String>(): (List<String>)SerializationUtils.deSerializeFromBase64(cacheUrls);

		String mapStr = getPageCache().get(FILE_MAP);
		Map<String, String> fileMap = WfUtils.isEmpty(mapStr)? new HashMap<String, String>(): (Map<String, String>)SerializationUtils.fromJsonString(mapStr, Map.class);

		for(Object url : evt.getUrls()) {
			Map<String, Object> map = (Map<String, Object>)url;
			String urlStr = (String)(map.get("url"));
			// Removal is by URL; a URL that is not present leaves both structures unchanged.
			filelist.remove(urlStr);
			fileMap.remove(urlStr);
		}

		getPageCache().put(FILE_LIST, SerializationUtils.serializeToBase64(filelist));
		getPageCache().put(FILE_MAP, SerializationUtils.toJsonString(fileMap));
	}

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
	 */
	@Override
	public void click(EventObject evt) {

		String key = ((Control)evt.getSource()).getKey();

		// Only btnok is handled, and it starts the first import pass over every uploaded file.
		if(key.equals("btnok")) {
			importNoExistData();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * kd.bos.form.IConfirmCallBack#confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent
	 * )
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
		// Cancel ends the dialog without importing anything, whichever question was asked.
		if(MessageBoxResult.Cancel.equals(result))
			return;
		// No on the overwrite or different-bill question drops the parked URLs and keys, so
		// existing processes are not imported. No on the summary-config question still continues
		// below, where it means passing FALSE as the cover flag.
		if (!MessageBoxResult.Yes.equals(result) && !evt.getCallBackId().equals(COVER_IMPORT_MBSUMMARYCFG)) {
			emptyExistFileListCache();
			emptyExistFileNameCache();
			return;
		}

        switch (evt.getCallBackId()){
            case "existData":
				// When some existing keys belong to a different bill, a second YesNo confirmation
				// comes first and its Yes lands in the differentBill case. The parked caches stay
				// filled until then.
				String diffBillProcs = getPageCache().get(PROCESS_DIFFERENT_BILL);
				if(WfUtils.isNotEmpty(diffBillProcs)){
					String message = String.format(ResManager.loadKDString("编码为 %s 的流程单据与导入的流程单据不一致，是否继续？", "ImportModelPlugin_1", "bos-wf-formplugin", new Object[] {}), diffBillProcs);
					getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("differentBill"));
					break;
				}
				// Switches checkAndDeployModel to second-pass mode before the parked archives are
				// reimported.
				isCallBackOperation = true;
				importExistData();
				emptyExistFileListCache();
				emptyExistFileNameCache();
				break;
			case "differentBill":
				isCallBackOperation = true;
				importExistData();
				emptyExistFileListCache();
				emptyExistFileNameCache();
				break;
			case COVER_IMPORT_MBSUMMARYCFG:
				// Example: Yes gives isCoverSummaryCfg TRUE and No gives FALSE. Either way the
				// whole uploaded list is imported again.
				isCallBackCoverSummary = true;
				isCoverSummaryCfg = Boolean.FALSE;
				if(MessageBoxResult.Yes.equals(result)){
					isCoverSummaryCfg = Boolean.TRUE;
				}
				importNoExistData();
				break;
        }
    }

	/**
	 * Second pass: reimports only the archives recorded in EXIST_FILE_LIST, and inside them
	 * checkAndDeployModel deploys just the keys listed under EXIST_FILE_NAME. On success the
	 * deployed keys go to the parent and the form closes; on failure the form stays open with the
	 * error shown.
	 */
	private void importExistData(){
		String cacheExistUrls = getPageCache().get(EXIST_FILE_LIST);
		if(StringUtils.isBlank(cacheExistUrls))
			return;
		Set<String> filelist = (Set<String>)SerializationUtils.deSerializeFromBase64(cacheExistUrls);
		if(filelist == null || filelist.isEmpty())
			return;
		boolean hasException = false;
		List<String> processNumbers = null;
		try {
			processNumbers = importData(filelist);
		} catch (Exception e) {
			handleExceptionCondition(e);
			hasException = true;
		}
		if(!hasException)
		{
			getView().returnDataToParent(processNumbers);
			getView().close();
		}
	}

	/**
	 * First pass, and also the rerun after the summary-config question; an empty or missing file
	 * list only shows a message.
	 */
	private void importNoExistData(){
		String cacheUrls = getPageCache().get(FILE_LIST);
		if(StringUtils.isBlank(cacheUrls))
		{
			getView().showMessage(ResManager.loadKDString("请上传文件或者等待文件上传完成。", "ImportModelPlugin_2", "bos-wf-formplugin", new Object[] {}));
			return;
		}
		List<String> filelist = (List<String>)SerializationUtils.deSerializeFromBase64(cacheUrls);
		if(filelist == null || filelist.isEmpty())
		{
			getView().showMessage(ResManager.loadKDString("请上传文件或者等待文件上传完成。", "ImportModelPlugin_2", "bos-wf-formplugin", new Object[] {}));
			return;
		}
		
		// 导入文件
		boolean hasException = false;
		List<String> processNumbers = null;
		try {
			processNumbers = importData(filelist);
			// The overwrite question is not asked in the summary-config rerun, because there
			// existing processes are deployed directly and existModelNumbers stays empty.
			if(!existModelNumbers.isEmpty() && !isCallBackCoverSummary){
				getView().showConfirm(ResManager.loadKDString("是否要覆盖系统已存在的编码？", "ImportModelPlugin_3", "bos-wf-formplugin", new Object[] {}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("existData"));
			}
		} catch (Exception e) {
			handleExceptionCondition(e);
			hasException = true;
		}
		// With parked keys the form stays open for the confirmation, and the keys returned to the
		// parent then come from the second pass.
		if(!hasException && existModelNumbers.isEmpty())
		{
			getView().returnDataToParent(processNumbers);
			getView().close();
		}
	}

	/**
	 * Maps import failures to messages. importData rethrows business errors wrapped, keeping the
	 * error code and holding the original exception as cause, so the process key is read from the
	 * cause's first argument, which checkMobileBillSummaryCfg supplies.
	 */
	private void handleExceptionCondition(Exception e){
		if (e instanceof KDBizException) {
			Throwable throwable = ((KDBizException) e).getCause();
			String procNumber = "";
			String errorNotification;

			//控制台显示执行的具体KDBizException
			if(throwable instanceof KDBizException){
				Object[] args = ((KDBizException)throwable).getArgs();
				if(args != null && args.length>0){
					procNumber = args[0].toString();
				}
			}

			ErrorCode errorCode = ((KDBizException) e).getErrorCode();
			// A same-bill summary conflict can be resolved: a YesNoCancel confirmation lets the
			// user choose, and confirmCallBack reruns the import with that answer.
			if ( errorCode != null && "bos.wf.sameEntityMobileBillSummaryCfgExist"
					.equals(errorCode.getCode())) {
				String message = String.format(ResManager.loadKDString("流程【%1s】中的%2s，是否覆盖？覆盖后其他引用该单据摘要配置的流程将使用导入后的。", "ImportModelPlugin_14", "bos-wf-formplugin", new Object[]{}), procNumber, errorCode.getMessage());

				getView().showConfirm(message, MessageBoxOptions.YesNoCancel,
						new ConfirmCallBackListener(COVER_IMPORT_MBSUMMARYCFG));
			}else if(errorCode!=null && "bos.wf.notSameEntityMobileBillSummaryCfgExist".equals(errorCode.getCode())) {
				errorNotification = String.format(ResManager.loadKDString("流程【%1s】中的%2s，不允许导入，请修改编码后再尝试导入。", "ImportModelPlugin_15", "bos-wf-formplugin", new Object[] {}), procNumber, errorCode.getMessage());
				getView().showErrorNotification(errorNotification);
			}else{
				// Other business errors, and every non-business exception, are shown as they are
				// and logged with their stack trace.
				getView().showErrorNotification(e.getMessage());
				logger.error(WfUtils.getExceptionStacktrace(e));
			}
		} else {
			getView().showErrorNotification(e.getMessage());
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	
	
	/**
	 * 导入文件
	 *
	 */
	private List<String> importData(Collection<String> filelist){

		boolean isZipEntryEmpty = true;
		String zipFileName = "";
		Map<String, String> fileMap = SerializationUtils.fromJsonString(getPageCache().get(FILE_MAP), Map.class);
		//导入的流程文件中有可能流程编码相同，在导入前检查，防止同编码的流程覆盖
		Map<String, String> procFileMap = new HashMap<String, String>();

		// Collects only keys that were actually deployed. procFileMap above spans every archive in
		// this call, so equal keys in two different archives are rejected too.
		List<String> processNumbers = new ArrayList<String>(10);
		for(String url : filelist) {

			zipFileName = fileMap.get(url);

			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

			InputStream inputStream = null;
			// Entry names are decoded as GBK, while file contents are decoded as UTF-8 in
			// getModelFileContent. The raw stream is kept in inputStream so the finally block can
			// close it.
			try(ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream = cache.getInputStream(url)), Charset.forName("GBK"))) {

				// 获取每一个ZIP条目
				ZipEntry zipEntry = null;
				while ((zipEntry = zipIn.getNextEntry()) != null) {
					isZipEntryEmpty = false;
					String fileName = zipEntry.getName();
					// Any entry without the .process suffix aborts the remaining import with an
					// error naming the archive and the entry.
					if(!fileName.endsWith(".process")) {// 如果当前文件不是一个符合后缀名的文件将抛出错误中断导入
						throw new KDBizException(String
								.format(ResManager.loadKDString("%1s 中含有不合法的文件：%2s", "ImportModelPlugin_4", "bos-wf-formplugin", new Object[] {}), zipFileName, fileName));
					}

					// getModelFileContent reads only up to the end of the current entry, so
					// getNextEntry then moves on to the next one.
					String content = getModelFileContent(zipIn);

					checkAndDeployModel(zipFileName, procFileMap, url, fileName, content,processNumbers);
				}
				// An archive without entries is reported as holding no valid process file.
				if(isZipEntryEmpty){
					throw new KDBizException(String.format(ResManager.loadKDString("%s中不包含有效的流程文件，请重新上传！",
							"ImportModelPlugin_5", "bos-wf-formplugin", new Object[] {}),zipFileName));
				}
			}catch (KDBizException e){
				// Rewrapping keeps the error code, puts the original exception in as cause and
				// passes its message as the first argument.
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw new KDBizException(e,e.getErrorCode(),new Object[]{e.getMessage()});
			} catch (Exception e) {
				// Non-business failures such as I/O or parse errors get a generic message and no
				// error code, so handleExceptionCondition only shows and logs them.
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw new KDBizException(String.format(
						ResManager.loadKDString("导入失败。%1$s", "ImportModelPlugin_16", "bos-wf-formplugin",
								new Object[] {}),
						e.getMessage()));
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			}
		}
		// The sets are written only when non-empty; importExistData and the second-pass key filter
		// read them back.
		if(existUrls != null && !existUrls.isEmpty()){
			getPageCache().put(EXIST_FILE_LIST, SerializationUtils.serializeToBase64(existUrls));
		}
		if(existModelNumbers != null && existModelNumbers.size()>0){
			getPageCache().put(EXIST_FILE_NAME, SerializationUtils.serializeToBase64(existModelNumbers));
		}
		return processNumbers;
	}

	/**
	 * Reads the current zip entry fully into memory in 4096-byte chunks and decodes it as UTF-8.
	 */
	private String getModelFileContent(ZipInputStream zipIn) throws IOException {
		StringBuilder content = new StringBuilder();
		// 进行文件读取
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int len = 0;
			// ZipInputStream.read returns -1 at the end of the entry, which ends the loop.
			while ((len = zipIn.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			byte[] buff = out.toByteArray();
			content.append(new String(buff, 0, buff.length, "UTF-8"));
		}
		return content.toString();
	}

	/**
	 * Validates one process file and either deploys it, adding its key to processNumbers, or, in
	 * the first pass, parks it when its key already exists. Every failed check throws
	 * KDBizException, which stops the whole import.
	 */
	private void checkAndDeployModel(String zipFileName, Map<String, String> procFileMap, String url, String fileName, String content,List<String> processNumbers){
		if(WfUtils.isEmpty(content)) {
			throw new KDBizException(String.format(ResManager.loadKDString("%1s: %2s 文件内容为空！", "ImportModelPlugin_6", "bos-wf-formplugin", new Object[] {}),
					zipFileName, fileName));
		}

		DeployModel deployModel = (DeployModel) serializer.deserializeFromString(content, null);

		if(deployModel == null) {
            throw new KDBizException(String.format(ResManager
                            .loadKDString("解析文件 %s 出错，请检查此文件是否是有效的process文件！",
                                    "ImportModelPlugin_7", "bos-wf-formplugin", new Object[] {}),
                    fileName));
		}
		List<DynamicObject> models = deployModel.getModels();
		// Only the first model of the file supplies the process key and bill number; an empty
		// model list throws here and importData reports it as a generic failure.
		DynamicObject model = models.get(0);
		String processNumber = model.getString("key");
		String entrabill = model.getString("entrabill");//单据编号
		// procFileMap stores a readable location per key. Example: a key found in x.process of
		// a.zip and again in y.process of b.zip throws with both locations named.
		String procFile = procFileMap.get(processNumber);
		if(procFile != null) {
            String tip =
                    String.format(ResManager.loadKDString("%1s 与  %2s中的%3s文件中的流程重复！",
                            "ImportModelPlugin_8", "bos-wf-formplugin",
                            new Object[] {}), procFile, zipFileName, fileName);
			throw new KDBizException(tip);
		}
		procFileMap.put(processNumber,String.format(ResManager.loadKDString("%1s中的%2s文件",
				"ImportModelPlugin_9", "bos-wf-formplugin", new Object[] {}), zipFileName, fileName));

		// 判断单据形态是否存在
		if(!QueryServiceHelper.exists("bos_formmeta", new QFilter[] {new QFilter("number", "=", entrabill)})) {
			// The bill named by entrabill must exist as form metadata.
			throw new KDBizException(String.format(ResManager.loadKDString("单据 %s 不存在，不能导入。", "ImportModelPlugin_10", "bos-wf-formplugin", new Object[] {}),
					entrabill));
		}
		
		// 判断是否已存在同编码但单据不同的流程
		QFilter[] filters = new QFilter[] {new QFilter("key", "=", processNumber),new QFilter("entrabill","!=",entrabill)};
		// An existing process with this key but a different bill blocks the import outright.
		if(QueryServiceHelper.exists("wf_model", filters)) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。",
									"ImportModelPlugin_13", "bos-wf-formplugin", new Object[] {}),
							processNumber));
		}

        // 检查新流程类型与已存在的同编码流程类型是否一致
        ImportExportProcessUtil.checkProcessTypeConsistent(processNumber, model.getString("type"), false);
        // In the summary-config rerun the block below is skipped, so existing processes are
        // deployed without asking.
        if(!isCallBackCoverSummary){
            // Second pass: only keys the user agreed to overwrite are deployed. Any other key in
            // the same archive was dealt with in the first pass and is skipped here.
            if(isCallBackDeploy()){
                String file = getPageCache().get(EXIST_FILE_NAME);
                if(WfUtils.isEmpty(file)){
                    return;
                }else{
					Set<String> fileNames = (Set<String>)SerializationUtils.deSerializeFromBase64(file);
					if(fileNames==null || fileNames.isEmpty()){
						return;
					}else if(!fileNames.contains(processNumber)){
						return;
					}
                }
            }else{
                // First pass: for an existing key, the key and its archive URL are recorded and
                // nothing is deployed.
                QFilter keyFilter = new QFilter("key", "=", processNumber);
                //验证存在的流程是否是覆盖部署
                DynamicObject modelObject = QueryServiceHelper.queryOne("wf_model", "entrabill",new QFilter[]{keyFilter});
                if (modelObject != null) {
                	existModelNumbers.add(processNumber);
                    existUrls.add(url);
                    // Keys whose stored bill differs are appended to PROCESS_DIFFERENT_BILL, e.g.
                    // "P1" and then "P1、P2".
                    if(entrabill!=null && !entrabill.equals(modelObject.getString("entrabill"))){
                    	String diffBillProcs = getPageCache().get(PROCESS_DIFFERENT_BILL);
						if(WfUtils.isNotEmpty(diffBillProcs)){
							diffBillProcs = String.format("%s、%s", diffBillProcs, processNumber);
						}else{
							diffBillProcs = processNumber;
						}
						getPageCache().put(PROCESS_DIFFERENT_BILL, diffBillProcs);
                    }
                    return;
                }
            }
			// Reached for new keys in the first pass and for confirmed keys in the second pass. A
			// conflict throws, and handleExceptionCondition turns it into a confirmation or an
			// error.
			checkMobileBillSummaryCfg(deployModel.getMobileBillSummaryCfg(), processNumber);
        }
		// 部署并发布流程
		QFilter[] qFilters = new QFilter[] {new QFilter("key", "=", processNumber)};
		// isCover tells deployModel whether a process with this key is already stored.
		boolean isCover = QueryServiceHelper.exists("wf_model", qFilters);

		getRepositoryService().deployModel(deployModel, isCover, isCoverSummaryCfg);
		// The key is added only after deployModel returns, so a failed deployment is not reported
		// to the parent.
		processNumbers.add(processNumber);


		// 记录导入操作日志
		WfUtils.addLog("wf_model", ResManager.loadKDString("导入流程", "ImportModelPlugin_11",
				"bos-wf-formplugin", new Object[] {}),
				String.format(ResManager.loadKDString("流程ID: %1s 编码: %2s", "ImportModelPlugin_12",
						"bos-wf-formplugin", new Object[] {}), String.valueOf(models.get(0).getPkValue()), processNumber));
	}

	/**
	 * Throws when a summary config of the process matches a stored one by number. A match with a
	 * different bill type or template is reported first and cannot be resolved. A match with the
	 * same number, bill type and template is reported only when no such mismatch exists, and
	 * becomes a confirmation. The process key is the exception argument.
	 */
	private void checkMobileBillSummaryCfg(List<DynamicObject> mobileBillSummarys, String processNumber) {
		StringBuilder sameEntityMBSummaryNumbers = new StringBuilder();
		StringBuilder notSameEntityMBSummaryNumbers = new StringBuilder();
		for (DynamicObject mobileBillSummary : mobileBillSummarys) {
			String number = mobileBillSummary.getString("number");
			String billType = mobileBillSummary.getString("billtype_id");
			String summaryTplNum = mobileBillSummary.getString("summarytplnum");
			//1.查询同单据同摘要模板同编码的摘要配置
			QFilter filter1 = new QFilter("number", "=", number);
			QFilter filter2 = new QFilter("billtype", "=", billType);
			QFilter filter4 = new QFilter("summarytplnum", "=", summaryTplNum);
			boolean existsSameEntityMBSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg",
					new QFilter[] { filter1, filter2,filter4 });
			if (existsSameEntityMBSummary) {
				sameEntityMBSummaryNumbers.append(number).append("，");
			}
			//2.查询同编码但单据不同或摘要模板不同的摘要配置
			QFilter filter3 = new QFilter("billtype", "!=", billType);
			QFilter filter5 = new QFilter("summarytplnum", "!=", summaryTplNum);
			// Both checks can hit for the same number, so one config may appear in both lists.
			boolean existsNotSameEntityMBSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg",
					new QFilter[] { filter1, filter3.or(filter5) });
			if (existsNotSameEntityMBSummary) {
				notSameEntityMBSummaryNumbers.append(number).append("，");
			}
		}

		// Each number is followed by "，", which is cut off here; e.g. "S1，S2，" becomes "S1，S2".
		if (notSameEntityMBSummaryNumbers.length() > 1) {
			String notSamemBillSummaryCfgNumbers = notSameEntityMBSummaryNumbers.substring(0,
					notSameEntityMBSummaryNumbers.length() - 1);
			throw new KDBizException(WFErrorCode.existsNotSameEntityMBSummaryError(notSamemBillSummaryCfgNumbers),
					new Object[] { processNumber });
		} else if (sameEntityMBSummaryNumbers.length() > 1) {
			String mBillSummaryCfgNumbers = sameEntityMBSummaryNumbers.substring(0,
					sameEntityMBSummaryNumbers.length() - 1);
			throw new KDBizException(WFErrorCode.existsSameEntityMBSummaryError(mBillSummaryCfgNumbers),
					new Object[] { processNumber });
		}
	}

	private void emptyExistFileListCache() {
		getPageCache().put(EXIST_FILE_LIST, null);
	}

	/**
	 * Resets the parked keys together with the different-bill list after each overwrite decision.
	 */
	private void emptyExistFileNameCache() {
		getPageCache().put(EXIST_FILE_NAME, null);
		getPageCache().put(PROCESS_DIFFERENT_BILL, null);
	}

	private boolean isCallBackDeploy(){
		return isCallBackOperation;
	}
}
