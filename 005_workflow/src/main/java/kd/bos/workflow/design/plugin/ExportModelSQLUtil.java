/*
 * Exports one workflow model as a downloadable zip of pre-install data. createSQL reads the model
 * row, its localized rows and its BPMN resource rows through getTableCloumnsInfo, and
 * createTableInsertSQL turns each row into delete-then-insert statements. It then appends bill
 * summary configuration found from the model's main process. packeZipAndExportSQLFile writes a zip
 * under the user's home directory holding the SQL script, the long-text FCONTENT columns as
 * separate XML files, and a wf.xml descriptor. It hands the zip to the temp file cache, opens the
 * returned URL in the view and deletes the local folder.
 */
package kd.bos.workflow.design.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

import org.apache.commons.io.FilenameUtils;

/**
 * This class is used for exporting SQL of workflow Model.
 */
public class ExportModelSQLUtil {
	/**
	 * Shared by all instances; records date parse failures, zip write failures and folder deletion
	 * failures instead of throwing them.
	 */
	protected static Log logger = LogFactory.getLog(ExportModelSQLUtil.class);

    private IFormView view;

    private RepositoryService repositoryService;

    private static final String SELECT = "SELECT " ;

    private static final String DELETEFROM = "  DELETE FROM " ;
    
    private static final String GEBYTEARRAY = "t_wf_gebytearray";
    
    private static final String GEBYTEARRAY_L = "t_wf_gebytearray_l";
    
    /**
     * Separator written above and below every "Records of" header; each line ends in "\n\r".
     */
    private static final String DOCUMENTLINE = "-- ----------------------------\n\r";
    
    private static final String ENDLINE = "\';\n\r";
    
    /**
     * Written into fcategory of the exported model by an update statement placed right after the
     * model inserts, so the script never keeps the source category id.
     */
    private static final String CATEGORY_ID = "10000";

    /**
     * Together with ENDDIVIDINGLINE, brackets everything exported for one bill summary
     * configuration.
     */
    private static final String STARTDIVIDINGLINE = "-- --------------------------------START-DIVIDING-LINE-----------------------------------\n\r";

    private static final String ENDDIVIDINGLINE = "-- --------------------------------END-DIVIDING-LINE-----------------------------------\n\n\r";

    public IFormView getView() {
        return view;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public ExportModelSQLUtil(IFormView formView, RepositoryService repositoryService) {
        this.view = formView;
        this.repositoryService = repositoryService;
    }

    /**
     * Used both to parse date columns read as strings and to re-format them as {ts'...'} literals;
     * it is an instance field, so all calls on one instance share it.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Create SQL of workflow Model.
     * 
     * @param modelId
     */
    public boolean createSQL(String modelId) {
    	// Collects the whole script in a fixed order: model, model locale rows, category update,
    	// resource rows, resource locale rows, then bill summaries.
    	StringBuilder sb = new StringBuilder();
        String filelds = "FID, FBUSINESSID, FVERSION, FMODIFYDATE, FPNGID, FTYPE, FOPERATION, FCREATEDATE, FNUMBER, FDEPLOYMENTID, FBPMNXMLID, FGRAPHID, FENTRABILL, FPARENTPROCID, FMODIFIERID, FORGUNITID, FCATEGORY, FCREATORID, FENTRABILLID, FPUBLISH";
        String sql = SELECT + filelds + " FROM t_wf_model WHERE fid = ?";
        // The model id is a bound parameter here; the upper-case keys looked up below match the
        // names in the field list.
        List<Map<String, String>> list = getTableCloumnsInfo(sql, modelId);
        // No row, or a row with no columns, aborts before any file is written; the user gets an
        // error message and the caller gets false.
        if(WfUtils.isEmptyForCollection(list) || WfUtils.isEmptyForMap(list.get(0))){
        	view.showErrMessage(ResManager.loadKDString("数据异常的流程导出错误。",
                    "WorkflowModelManagePlugin_51", "bos-wf-formplugin", new Object[] {}),
                    ResManager.loadKDString("SQL导出", "WorkflowModelManagePlugin_36",
                            "bos-wf-formplugin", new Object[] {}));
        	return false;
        }
        // The number later names the zip and its files, and the BPMN resource id keys both
        // resource tables and the long-text XML export.
        String modelNumber = list.get(0).get("FNUMBER");        
        String proccateId = list.get(0).get("FCATEGORY");
        String bpmnxmlId = list.get(0).get("FBPMNXMLID");
        // A model without a category or without a saved resource id is rejected the same way as a
        // missing row.
        if(WfUtils.isEmpty(proccateId)){
        	view.showErrMessage(ResManager.loadKDString("无类别的流程导出错误",
                    "WorkflowModelManagePlugin_35", "bos-wf-formplugin", new Object[] {}),
                    ResManager.loadKDString("SQL导出", "WorkflowModelManagePlugin_36",
                            "bos-wf-formplugin", new Object[] {}));
        	return false;
        }
        if(WfUtils.isEmpty(bpmnxmlId)){
        	view.showErrMessage(ResManager.loadKDString("未保存资源表的流程导出错误",
                    "WorkflowModelManagePlugin_37", "bos-wf-formplugin", new Object[] {}),
                    ResManager.loadKDString("SQL导出", "WorkflowModelManagePlugin_36",
                            "bos-wf-formplugin", new Object[] {}));
        	return false;
        }
        // The inserted model row always carries FPUBLISH '0', whatever the source row holds.
        if(list.get(0).containsKey("FPUBLISH")){
            list.get(0).put("FPUBLISH", "0");
        }
        String returnSQL = createTableInsertSQL("t_wf_model", list);
        sb.append(returnSQL);
        
        // Locale rows are matched by the model id; each row gets its own delete by FPKID and its
        // own insert.
        filelds = "FID, FPKID, FLOCALEID, FDESCRIPTION, FNAME";
        sql = SELECT + filelds + " FROM t_wf_model_l WHERE fid = ?";
        list = getTableCloumnsInfo(sql, modelId);
        returnSQL = createTableInsertSQL("t_wf_model_l", list);
        sb.append(returnSQL);
        
        sb.append(DOCUMENTLINE).append("-- Records of t_wf_proccate\n\r").append(DOCUMENTLINE);
        // Must follow the t_wf_model insert in the script, because it updates the row that insert
        // creates; the model id is appended unquoted.
        sb.append("  update t_wf_model set fcategory = ").append(CATEGORY_ID).append(" where fid = ").append(modelId).append(";\n\r\n\r");
        
        filelds = "FID, FCONTENT, FGENERATED, FNAME, FDEPLOYMENTID, FCURRENTLANGUAGE";
        sql = SELECT + filelds + " FROM t_wf_gebytearray WHERE fid = ?";
        // Resource rows are selected by the resource id from the model row, not by the model id.
        list = getTableCloumnsInfo(sql, bpmnxmlId);
        returnSQL = createTableInsertSQL("t_wf_gebytearray", list);
        sb.append(returnSQL);

        filelds = "FID, FPKID, FLOCALEID, FCONTENT";
        sql = SELECT + filelds + " FROM t_wf_gebytearray_l WHERE fid = ?";
        list = getTableCloumnsInfo(sql, bpmnxmlId);
        returnSQL = createTableInsertSQL("t_wf_gebytearray_l", list);
        sb.append(returnSQL);

        // Appended last and may add nothing; the boolean result comes only from packing and
        // exporting.
        createMbillSumarySQL(modelId, sb);
        return packeZipAndExportSQLFile(sb.toString(), modelNumber,bpmnxmlId);
    }
    
    /**
     * 处理单据汇总信息
     *
     * @param modelId
     * @param sb
     */
    private void createMbillSumarySQL(String modelId, StringBuilder sb) {
        String returnSQL = null;
        String filelds = "FID, FNUMBER, FSTATUS, FENABLE, FMASTERID, FBILLTYPE, FSUMMARYTPL, " +
            "FCREATORID, FMODIFIERID, FCREATETIME, FMODIFYTIME, FDEFAULTROWS, FDEFAULTDATAROWS, " +
            "FTPLNAME, FNAME, FSCENE";
        String sql = null;
        // Long.parseLong requires the model id to be a decimal long; a model without a main
        // process adds nothing to the script.
        BpmnModel bpmn = PluginUtil.getBpmnModelByModelId(Long.parseLong(modelId), repositoryService);
        if (bpmn == null || bpmn.getMainProcess() == null) {
            return;
        }
        kd.bos.workflow.bpmn.model.Process process = bpmn.getMainProcess();
        // The process's entry bill is the default bill type filter.
        String entityNumber = process.getEntraBill();
        // For BizFlow processes each start item's entity number is single-quoted and comma-joined;
        // items a and b give 'a','b' for the IN list.
        if (ModelType.BizFlow.name().equals(process.getProcessType())) {
            List<StartItem> startItems = process.getStartItems();
            if (startItems != null && !startItems.isEmpty()) {
                StringBuilder entitys = new StringBuilder();
                for (int i = 0; i < startItems.size(); i++) {
                    entitys.append('\'').append(startItems.get(i).getEntitynumber()).append('\'');
                    if (i < startItems.size() - 1) {
                        entitys.append(",");
                    }
                }
                entityNumber = entitys.toString();
            }
            // BizFlow processes match four relation and summary templates; other processes match
            // only the common template below. Both queries order rows newest first by FMODIFYTIME.
            sql = SELECT + filelds + " FROM t_wf_mbillsummarycfg " +
                "WHERE FBILLTYPE IN (" + entityNumber + ")" +
                " AND FENABLE = '1' " +
                "AND FSUMMARYTPL IN ('bpm_billrelation_cardtpl','bpm_billrelation_stkcard'," +
                "'bpm_floatlayertpl_default','bpm_billsummary_default') " +
                "ORDER BY FMODIFYTIME DESC";
        } else {
            // Wraps the single entry bill in quotes so it fits the IN (...) list.
            entityNumber = '\'' + entityNumber + '\'';
            sql = SELECT + filelds + " FROM t_wf_mbillsummarycfg " +
                "WHERE FBILLTYPE IN (" + entityNumber + ")" +
                " AND FENABLE = '1' " +
                "AND FSUMMARYTPL IN ('wf_mbillsummary_common') " +
                "ORDER BY FMODIFYTIME DESC";
        }
        
        // Values are concatenated into this SQL, so it is run with no bound parameters; an empty
        // result adds nothing.
        List<Map<String, String>> list = getTableCloumnsInfo(sql);
        if (list == null || list.isEmpty()) {
            return;
        }
        
        // Reused to hand exactly one row at a time to createTableInsertSQL, so it is cleared
        // before each use.
        List<Map<String, String>> tempList = new ArrayList<>(8);
        Set<String> records = new HashSet<>(list.size());
        for (Map<String, String> map : list) {
            // Rows arrive newest first, so only the most recent enabled row per bill type and
            // template pair is exported. For two rows with the same pair, the older one is
            // skipped.
            String key = String.format("%s%s", map.get("FBILLTYPE"), map.get("FSUMMARYTPL"));
            if (records.contains(key)) {
                continue;
            }
            records.add(key);
            sb.append(STARTDIVIDINGLINE);
            sb.append(createAnnotation("t_wf_mbillsummarycfg, FNUMBER = " + map.get("FNUMBER")));
            tempList.clear();
            tempList.add(map);
            sb.append(createTableInsertSQL("t_wf_mbillsummarycfg", tempList));
            // FID links the configuration to its locale rows and its entry rows.
            String billSummaryId = map.get("FID");
            sql = SELECT + "FPKID, FID, FLOCALEID, FNAME FROM t_wf_mbillsummarycfg_l " +
                "WHERE fid = " + billSummaryId;
            List<Map<String, String>> multilanguageList = getTableCloumnsInfo(sql);
            returnSQL = createTableInsertSQL("t_wf_mbillsummarycfg_l", multilanguageList);
            sb.append(returnSQL);
            filelds = "FID, FENTRYID, FSEQ, FENTRYLOCATION, FENTRYLOCATIONID, FFIELDKEY, " +
                "FISHEADFIELD, FFIELDTYPE, FFIELDPERCEN, FFONTCOLOR, FFONTSIZE, FFIELDID, " +
                "FISDEFAULTSHOW, FFIELDNAME, FENTRYLOCATIONNAME, FEDITABLE, " +
                "FSHOWCONTENT, FCONTENT, FAGGREGATEFUNCTION";
            // The entry field list replaces filelds here; filelds is not read again for the
            // configuration query.
            sql = SELECT + filelds + " FROM t_wf_mbillsumarycfgentry WHERE fid = " + billSummaryId;
            List<Map<String, String>> entryList = getTableCloumnsInfo(sql);
            if (entryList != null && !entryList.isEmpty()) {
                // createTableInsertSQL writes no delete for tables ending in "entry", so all
                // entries of this configuration are deleted once here, before their inserts.
                sb.append(DELETEFROM).append("t_wf_mbillsumarycfgentry WHERE fid = ").append(billSummaryId).append(";\n\r");
                for (Map<String, String> entryMap : entryList) {
                    sb.append(createAnnotation("t_wf_mbillsumarycfgentry, FFIELDKEY = " + entryMap.get("FFIELDKEY")));
                    tempList.clear();
                    tempList.add(entryMap);
                    sb.append(createTableInsertSQL("t_wf_mbillsumarycfgentry", tempList));
                    // Entry locale rows are found by FENTRYID; their table name ends in "_l", so
                    // each gets a delete by FPKID.
                    String billSummaryEntryId = entryMap.get("FENTRYID");
                    sql = SELECT + "FPKID, FENTRYID, FLOCALEID, FFIELDNAME, FENTRYLOCATIONNAME " +
                        "FROM t_wf_mbillsumarycfgentry_l WHERE fentryid = " + billSummaryEntryId;
                    multilanguageList = getTableCloumnsInfo(sql);
                    returnSQL = createTableInsertSQL("t_wf_mbillsumarycfgentry_l", multilanguageList);
                    sb.append(returnSQL);
                }
            }
            sb.append(ENDDIVIDINGLINE);
        }
    }
    
    /**
     * 获取数据库表中对应的字段信息
     * @param sql
     * @return list
     */
    private List<Map<String, String>> getTableCloumnsInfo(String sql) {
        // Overload for SQL with no placeholders; it passes an empty parameter array.
        return getTableCloumnsInfo(sql, new Object[] {});
    }

    /**
     * 获取数据库表中对应的字段信息（带参数）
     * @param sql
     * @param params
     * @return list
     */
    private List<Map<String, String>> getTableCloumnsInfo(String sql, Object... params) {
        // Turns every row into a map from result-set column name to string value, with null
        // columns kept as null. A query with no rows gives an empty list. HashMap order decides
        // column order in the generated INSERT, but columns and values come from one iteration
        // over each row, so they stay aligned.
        return (List) DB.query(DBRoute.workflow, sql, params, new ResultSetHandler<List>() {

            @Override
            public List<Map<String, String>> handle(ResultSet rs) throws Exception {
                List<Map<String, String>> rows = new ArrayList<>(8);
                while (rs.next()) {
                    Map<String,String> items = new HashMap<>(8);
                    int fieldCount = rs.getMetaData().getColumnCount();
                    for (int i = 1; i <= fieldCount; i++) {
                        items.put(rs.getMetaData().getColumnName(i), rs.getString(i));
                    }
                    rows.add(items);
                }
                return rows;
        }
        });
    }

    /**
     * 根据每张表的字段信息 拼接生成SQL语句方法 
     * @param tableName
     * @param list
     * @return
     */
    private String createTableInsertSQL(String tableName, List<Map<String, String>> list) {
    	// Starts the block with a "Records of <table>" header; an empty list yields only this
    	// header.
    	StringBuilder sb = new StringBuilder(DOCUMENTLINE);
        sb.append("-- Records of ").append(tableName).append("\n\r");
        sb.append(DOCUMENTLINE);
        Iterator<Map<String,String>> iter = list.iterator();
        while(iter.hasNext()){
        	Map<String, String> items = iter.next();
        	// Locale tables ending in "_l" are cleared by FPKID and other tables by FID. Tables
        	// ending in "entry" get no delete, because their caller deletes them in bulk.
        	if(tableName.endsWith("_l")){
        		sb.append(DELETEFROM).append(tableName).append(" WHERE fpkid='").append(items.get("FPKID")).append("';\n\r");
        	}else if(!tableName.endsWith("entry")){
        		sb.append(DELETEFROM).append(tableName).append(" WHERE fid='").append(items.get("FID")).append("';\n\r");
        	}
        	StringBuilder insert = new StringBuilder();
        	StringBuilder values = new StringBuilder();
    		insert.append("  INSERT INTO ").append(tableName).append(" (");
    		values.append(" VALUES (");
        	Set<Map.Entry<String, String>>  entrySet = items.entrySet();
        	Iterator<Map.Entry<String, String>> iterInner = entrySet.iterator();
        	while (iterInner.hasNext()) {
        		Map.Entry<String,String> entry = iterInner.next();
        		String key = entry.getKey();
        		insert.append(key).append(", ");
    			String value = entry.getValue();
    			// StringBuilder.append of a null String writes the text null, so a null column
    			// becomes an unquoted SQL NULL.
    			if (value == null) {
    				values.append(value).append(", ");
				} else if ("".equals(value)) {
					values.append("' ', ");
				} else if ((GEBYTEARRAY_L.equals(tableName) || GEBYTEARRAY.equals(tableName)) && "FCONTENT".equals(key)) {
					// 长文本内容单独导出到xml文件中
					values.append("' ', ");
				}else if("FMODIFYDATE".equals(key) || "FCREATEDATE".equals(key) || "FCREATETIME".equals(key) || "FMODIFYTIME".equals(key)){
					try {
						Date date = sf.parse(value);
						values.append("{ts'").append(sf.format(date)).append("'}, ");
					} catch (ParseException e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
				}else{
					// Other values are single-quoted with embedded quotes doubled, so it's becomes
					// 'it''s'.
					values.append("'").append(value.replace("'", "''")).append("', ");
				}
        	}
        	insert.append(")");
        	values.append(");\n\r\n\r");
        	// Every column and value is followed by ", ", so the last ", )" is trimmed to ")":
        	// "(FID, FNAME, )" becomes "(FID, FNAME)". The extra "\n\r" added to values comes
        	// after the parenthesis, so the replace still finds it.
        	sb.append(insert.toString().replace(", )", ")")).append(values.append("\n\r").toString().replace(", )", ")"));
        }
        return sb.toString();
    }

    /**
     * @param annotation
     * @return
     */
    private String createAnnotation(String annotation) {
        // Builds the same three-line header as createTableInsertSQL, but with free text, to label
        // single records inside a bill summary block.
        StringBuilder sb = new StringBuilder(DOCUMENTLINE);
        sb.append("-- Records of ").append(annotation).append("\n\r");
        sb.append(DOCUMENTLINE);
        return sb.toString();
    }

    /**
     * @param sqlContent
     * @param filename
     * @param bpmnxmlId
     */
    private boolean packeZipAndExportSQLFile(String sqlContent, String filename, String bpmnxmlId) {
        // 定义zip文件目录
        String path = System.getProperty("user.home") + File.separator + "ExportModelSQL";
        String localPath = path + File.separator + RequestContext.get().getTraceId();
        File localFile = new File(path, FilenameUtils.getName(localPath));
        if (!localFile.exists()) {
        	localFile.mkdirs();
        }
        // 定义zip文件名称
        String zipFilename = filename + ".zip";
        String fullPath = WfUtils.checkPath(localPath + File.separator + zipFilename);
        // The zip file is likewise reduced to its bare name inside the per-request folder.
        File zipFile = new File(localFile, FilenameUtils.getName(fullPath));
        // Try-with-resources closes and finishes the zip before the second block reads it back, so
        // this order must stay.
        try (final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
           // 处理SQL文本
            String fileDirectory = String.format("preinsdata%s%s.sql", File.separator, filename);
            // getBytes without a charset uses the platform default encoding.
            putFilesToZipPackage(new ByteArrayInputStream(sqlContent.getBytes()), fileDirectory, out);
            
            // 处理资源表长文本信息
            String resourceSQL = String.format("%s_res", filename);
            // The resource table and its locale table each produce <number>_res* XML files, both
            // filtered by the resource id.
            putLongTextToZipPackage(resourceSQL, GEBYTEARRAY, "FID,FCONTENT", bpmnxmlId, out);
            
            // 处理多语资源表长文本信息
            String localeResourceSQL = String.format("%s_res_locale", filename);
            putLongTextToZipPackage(localeResourceSQL, GEBYTEARRAY_L, "FID,FCONTENT", bpmnxmlId, out);
            
            // 保存wf.xml 文件信息
            putWfConfigToZipPackage(filename, out);

        } catch (IOException e) {
        	// On an I/O failure the user is notified, the partial folder is removed and false is
        	// returned.
        	view.showErrorNotification(String.format(ResManager.loadKDString("SQL导出失败，原因为：%s", "WorkflowModelManagePlugin_46", "bos-wf-formplugin", new Object[0]), e.getMessage()));
        	if(localFile.exists()){
        		deleteFile(localFile);
        	}
			return false;
		}
        String downloadFile = WfUtils.checkPath(localPath + File.separator + zipFilename);
        try (FileInputStream in = new FileInputStream(new File(localFile, FilenameUtils.getName(downloadFile)))) {
			// The finished zip is stored in the temp file cache and the view opens its URL.
			// Failures here only show a notification, and the method still returns true.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFilename, in, 5000);
			view.openUrl(url);
		} catch (Exception e) {
			view.showErrorNotification(e.getMessage());
		}finally{
			// The local folder is always removed once the zip is uploaded or the upload fails.
			if(localFile.exists()){
        		deleteFile(localFile);
        	}
		}
		return true;
    }
    
    /**
     * 处理SQL文本
     * @param inputStream
     * @param fileDirectory
     * @param out
     */
    private void putFilesToZipPackage(InputStream inputStream, String fileDirectory, ZipOutputStream out){
    	// Writes one DEFLATED entry per call by copying the stream in 1024-byte chunks. The next
    	// putNextEntry or closing the zip ends the entry. Only the input stream is closed here,
    	// and errors are logged and swallowed, so later entries are still written.
    	try (BufferedInputStream in = new BufferedInputStream(inputStream)) {
	        ZipEntry entry = new ZipEntry(fileDirectory);
	        entry.setMethod(ZipEntry.DEFLATED);
	        out.putNextEntry(entry);
	        
	        int n = 0;
	        byte[] buf = new byte[1024];
	        while ((n = in.read(buf)) != -1) {
	            out.write(buf, 0, n);
	        }
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
    }
    
    /**
     * 处理资源表内容信息
     * 
     * @param sqlFileName SQL文件名称
     * @param tableName 表名
     * @param fields 字段名称
     * @param fid 主键信息
     * @param out ZIP操作器
     */
    private void putLongTextToZipPackage(String sqlFileName, String tableName, String fields, String fid, ZipOutputStream out){
    	// Does nothing for an empty id. Of the builder's generated script only the "xml" part is
    	// used, taken as a HashMap of StringWriter contents.
    	if(WfUtils.isNotEmpty(fid)){
    		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
    		Map<String, Object> insertSQLScript = builder.genInsertSQLScript(DBRoute.workflow, tableName, fields, "FID=" + fid, "", "");
    		Object longTextData = insertSQLScript.get("xml");
        	if(longTextData != null){
	    		int index = 1;
	        	@SuppressWarnings("unchecked")
				HashMap<String, Object> longTextDataFile = (HashMap<String, Object>)longTextData;
	        	int size = longTextDataFile.size();
	        	for (Map.Entry<String,Object> entry : longTextDataFile.entrySet()) {
	        		String filename = String.format("%s.xml", sqlFileName);
	        		// One piece gives <name>.xml; several are numbered in map iteration order, so
	        		// two pieces give <name>_1.xml and <name>_2.xml.
	        		if (size > 1) {
	        			filename = String.format("%s_%s.xml", sqlFileName, index++);
	        		}
	        		StringWriter stringWriter = (StringWriter) entry.getValue();
					byte[] barray = stringWriter.toString().getBytes();
		        	try (InputStream inputStream = new ByteArrayInputStream(barray)) {
		        		String fileDirectory = String.format("preinsdata%sxml%s%s", File.separator, File.separator, filename);
		        		putFilesToZipPackage(inputStream, fileDirectory, out);
					} catch (Exception e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
	        	}
        	}
    	}
    }
    
    /**
     * 保存配置信息
     * @param sqlFileName
     * @param out
     */
    private void putWfConfigToZipPackage(String sqlFileName, ZipOutputStream out){
    	// Descriptor naming the KSQL script, its ";" separator, the "wf" database key and the XML
    	// folder; it is stored as wf.xml at the zip root.
    	StringBuilder wfConfig = new StringBuilder();
    	wfConfig.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
    	wfConfig.append("<DataModel dympath=\"metadata\" xmlpath=\"preinsdata/xml\">").append("\n");
    	wfConfig.append(String.format("    <SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"wf\">preinsdata/%s.sql</SqlScript>", sqlFileName)).append("\n");
    	wfConfig.append("</DataModel>");
    	putFilesToZipPackage(new ByteArrayInputStream(wfConfig.toString().getBytes()), "wf.xml", out);
    }
    
    /**
     * 删除指定的文件夹以及文件
     * @param file
     */
    public static void deleteFile(File file) {
    	// Deletes a plain file at once, or empties a directory and then deletes it. Failures are
    	// logged and never thrown.
    	if (file.isDirectory() || file.delete()) {
    		if (file.isDirectory()) {
        		File[] fileList = file.listFiles();
        		for (int i = 0; i < fileList.length; i++) {
        			File delfile = fileList[i];
        			// Files are deleted directly and subdirectories recursed into; a file that
        			// cannot be deleted is only logged.
        			if (delfile.isDirectory() || delfile.delete()) {
            			if (delfile.isDirectory()) {
            				deleteFile(fileList[i]);
            			}
					} else {
						logger.info(String.format("文件夹directory:[%s], 文件filename:[%s], 删除失败。", file.getName(), delfile.getName()));
					}
        		}
        		// Runs after all children are handled, since a directory can only be deleted once
        		// it is empty.
        		if (!file.delete()) {
        			logger.info(String.format("文件夹directory:[%s], 删除失败。", file.getName()));
				}
        	}
		} else {
			logger.info(String.format("文件filename:[%s], 删除失败。", file.getName()));
		}
    }

}
