/*
 * Builds the lists of form pages (PC bill forms, mobile forms and mobile bill summaries) that can
 * be picked for a workflow node, fills the custom parameters of the forms that configure them, and
 * loads a bill's attachments with rewritten, session-encrypted URLs. getBillPagesForPC and
 * getBillPagesForMob get their item lists from the workflow management service and pass them to
 * getBillPages, which returns the list under DATAITEMS and a chosen id under SELECTEDVALUE. Items
 * built here are maps with "id" and "name" keys. The mobile list is derived from the PC list, so a
 * caller that already holds the PC items can pass them in to skip a second service query. The
 * attachment helpers read either bos_attachment rows or the link tables of an entity's attachment
 * fields.
 */
package kd.bos.workflow.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 单据页签插件工具类
 */
public class BillPagePluginUtil {
	/**
	 * Field key read from wf_mbillsummary_cfg rows when building configured summary items.
	 */
	private static final String NUMBER = "number";
	/**
	 * Used by the exception handlers in this class, while log below is used for the missing-entity
	 * messages.
	 */
	private static final Log logger = LogFactory.getLog(BillPagePluginUtil.class);

	/**
	 * 选择值
	 */
	public static final String SELECTEDVALUE = "selectedvalue";

	/**
	 * 数据项
	 */
	public static final String DATAITEMS = "dataitems";
	
	/*
      * 已选列表
      */
    public final static String SELECTVALUES = "selectValues";
	
	/**
	 * 单据摘要标志
	 */
	public static final String NEWMBILLSUMMARYKEY = "$";
	
	/**
	 * 分割符
	 */
	public static final String SPLITCHAR = "_@_";

	private static final String QUERYNAME = "name";

	private static Log log = LogFactory.getLog(BillPagePluginUtil.class);
	/**
	 * 获取电脑端单据类型，节点类型
	 * 
	 * @param formKey
	 * @param entityId
	 * @return
	 */
	public static Map<String, Object> getBillPagesForPC(String formKey, String entityId) {
		// Without an entity there is nothing to query, so an empty map with neither SELECTEDVALUE
		// nor DATAITEMS is returned rather than null.
		if (entityId == null) {
			log.info("NodeTemplate,There is't entityId");
			return new HashMap<String, Object>();
		}
		ManagementService service = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// "BillFormModel" selects the entity's PC bill forms; formKey becomes the selected value
		// when non-empty, otherwise the first item's id does.
		List<Map<String, Object>> items = service.getBillPageByType(entityId, "BillFormModel");
		return getBillPages(items, formKey);
	}
	
    /**
     * 获取移动端单据类型，节点类型
     * 
     * @param nodeType
     * @param formKey
     * @param mobileFormKey
     * @param entityId
     * @return
     */
    public static Map<String, Object> getBillPagesForMob(String nodeType, String formKey, String mobileFormKey,
        String entityId, String entityNumber, String entityName, List<Map<String, Object>> billPagesForPC) {
        if (entityId == null) {
            log.info("NodeTemplate,There is't entityId");
            return new HashMap<String, Object>();
        }
        // Audit-type nodes also get bill summary entries, and the PC list passed in is reused as
        // the base for the mobile forms.
        List<Map<String, Object>> mobileItems =
            getBillPagesForMob(billPagesForPC, entityId, BpmnModelUtil.instanceofAuditTask(nodeType), entityNumber, mobileFormKey);
        // "billSummary" asks for any summary, so it is replaced by the first item whose id has the
        // "billSummary_@_" prefix, e.g. "billSummary_@_abc"; if no item matches, the literal
        // "billSummary" stays as the selected value.
        if ("billSummary".equals(mobileFormKey)) {
            for (Map<String, Object> mobileItem : mobileItems) {
                if (String.valueOf(mobileItem.get("id")).startsWith("billSummary" + SPLITCHAR)) {
                    mobileFormKey = String.valueOf(mobileItem.get("id"));
                    break;
                }
            }
        }
        return getBillPages(mobileItems, mobileFormKey);
    }
	  /**
     * 获取移动端单据类型，节点类型
     * 
     * @return
     */
    public static List<Map<String, Object>> getBillPagesForMob(List<Map<String, Object>> billPagesForPC, String entityId, boolean addBillSummary, String entityNumber, 
    		String mobileFormKey) {
    	ManagementService service =
                ServiceFactory.getService(WorkflowService.class).getManagementService();
    	
    	// A null or empty PC list is queried again here, with the same model type that
    	// getBillPagesForPC uses.
    	if(null == billPagesForPC || 0 == billPagesForPC.size()) {
    		 billPagesForPC = service.getBillPageByType(entityId, "BillFormModel");
    	}
    	List<Map<String, Object>> mobileItems = new ArrayList<Map<String, Object>>();
        String mobilePageId = null;
        Map<String, Object> item = null;
        for (Map<String, Object> map : billPagesForPC) {
            item = new HashMap<>();
            // A mobile counterpart is found by naming convention, e.g. PC form "pur_order" gives
            // "pur_order_mob", and it is listed only if form metadata exists for that id.
            mobilePageId = map.get("id")+"_mob";
            if(isExistForFormId(mobilePageId)) {
            	item.put("id", mobilePageId);
            	// The mobile form's own caption is preferred; the fallback is a localized label
            	// built from the PC page name and the mobile id.
            	item.put("name", getCaptainForFormPage(mobilePageId, String.format(ResManager.loadKDString("%1$s_移动表单(%2$s)", "BillPagePluginUtil_1", "bos-wf-engine", new Object[] {}), map.get("name"), mobilePageId)));
            	mobileItems.add(item);
            }
        }
        // Forms modelled directly as mobile bill forms are appended after the derived "_mob"
        // forms, so derived ones come first in the list.
        List<Map<String, Object>> items = service.getBillPageByType(entityId, "MobileBillFormModel");
        mobileItems.addAll(items);
    	// Any exception in the summary section is only logged, and the list built so far is
    	// returned, so a failure partway leaves some summaries in and others out.
    	try {
            if (addBillSummary) {
            	Map<String, String> billSummarys = MobileFormUtils.getBillSummarys(entityNumber);
                if(null != billSummarys && 0 != billSummarys.size()) {
                	Set<Map.Entry<String, String>> billEntrySet = billSummarys.entrySet();
                	Iterator<Map.Entry<String, String>> billIterator = billEntrySet.iterator();
                	Map.Entry<String, String> billEntry;
                	String billSummaryKey = null;
                	boolean isSetSelecedValue = false;
                while(billIterator.hasNext()) {
                	billEntry = billIterator.next();
                	// The prefix marks summaries coming from MobileFormUtils so the overload above
                	// can recognise them by id.
                	billSummaryKey = "billSummary" + SPLITCHAR + billEntry.getKey();
                	item = new HashMap<>();
                	item.put("id", billSummaryKey);
	                item.put("name", String.format(ResManager.loadKDString("%1$s_单据摘要(%2$s)", "BillPagePluginUtil_2", "bos-wf-engine", new Object[] {}), billEntry.getValue(), billEntry.getKey()));
	                mobileItems.add(item);
	                if(!isSetSelecedValue &&
                			        		WfUtils.isNotEmpty(mobileFormKey) && mobileFormKey.equals("billSummary")) {
                	mobileFormKey = billSummaryKey;
                	isSetSelecedValue = true;
                }
                }
                }
                
                // Configured summaries: only enabled rows of the mobile summary scene for this
                // bill type are loaded.
                QFilter qfilter1 = new QFilter("billtype", "=", entityNumber);
            	QFilter qfilter2 = new QFilter("enable", "=", "1");
            	QFilter qfilter3 = new QFilter("scene", "=", BillSummaryType.mobileSummary.name());
            	DynamicObject[] dynamicObjects =
                        BusinessDataServiceHelper.load("wf_mbillsummary_cfg",
                            "number,name,summarytpl", new QFilter[] {qfilter1, qfilter2, qfilter3});
            	for (DynamicObject dynamicObject : dynamicObjects) {
                	item = new HashMap<>();
                	// The id is the row number plus "$", e.g. "sum01$", which sets these
                	// configured summaries apart from the "billSummary_@_" ones.
                	item.put("id", dynamicObject.get(NUMBER)+NEWMBILLSUMMARYKEY);
                	item.put("name", String.format(ResManager.loadKDString("%1$s_单据摘要(%2$s)", "BillPagePluginUtil_2", "bos-wf-engine", new Object[] {}), 
                			dynamicObject.getLocaleString("name").getLocaleValue(), dynamicObject.get(NUMBER)));
                	mobileItems.add(item);
                }
            }
        } catch (Exception e) {
        	logger.info(WfUtils.getExceptionStacktrace(e));
        }
    	
        return mobileItems;
    }
    
	/**
	 * 获得页签信息
	 * 
	 * @param items
	 * @return
	 */
	private static Map<String, Object> getBillPages(List<Map<String, Object>> items, String value) {
		Map<String, Object> billPages = new HashMap<>();
		// The selected value is worked out before the list is stored, from the same items.
		billPages.put(SELECTEDVALUE, getSelectedValue(items, value));
		billPages.put(DATAITEMS, items);
		return billPages;
	}

	/**
	 * 获取默认值
	 * 
	 * @param items
	 * @return
	 */
	private static Object getSelectedValue(List<Map<String, Object>> items, String value) {
		// An empty list always gives "", whatever value is; otherwise a non-empty value is
		// returned as is, even if no item has that id, and an empty one falls back to the first
		// item's id.
		Object selectedValue = "";
		if (!items.isEmpty()) {
			if (WfUtils.isEmptyString(value)) {
				selectedValue = items.get(0).get("id");
			} else {
				selectedValue = value;
			}
		}
		return selectedValue;
	}

	/**
	 * 设置参数
	 * 
	 * @param formKey
	 *            电脑端单据类型
	 * @param entityId
	 *            单据标识
	 * @param parameter
	 * @param showSelChexkbox
	 * @return
	 */
	public static Map<String, Object> getParamstersOperation(Object formKey, Object entityId, FormShowParameter parameter,
			Boolean showSelChexkbox, String selectValues) {
		Map<String, Object> context = new HashMap<>();
		Map<String, Object> nodeProperties = new HashMap<>();

		nodeProperties.put("formKey", formKey);
		nodeProperties.put("entityId", entityId);

		context.put("nodeProperties", nodeProperties);

		// The entries are written into the map returned by getCustomParams, and that same map is
		// returned to the caller.
		Map<String, Object> params = parameter.getCustomParams();
		params.put("context", context);
		params.put("selchexkbox", showSelChexkbox);
		params.put(SELECTVALUES, selectValues);
		return params;
	}

	/**
	 * 转换获取操作信息
	 * 
	 * @param value
	 * @param fieldName
	 * @return
	 */
	public static String getOperationInfosFromReturnValues(Object value, String fieldName) {
		// Stays null when nothing was collected, e.g. for a value that is neither a List nor a
		// Map.
		String operationInfo = null;
		StringBuilder sb = new StringBuilder();
		if (value instanceof List) {
			List<Map<String, Object>> realValue = (List<Map<String, Object>>) value;
			for (Map<String, Object> map : realValue) {
				// Each entry is cast to String; a missing field appends "null". Two maps holding
				// "a" and "b" give "a,b," before trimming.
				sb.append((String) map.get(fieldName)).append(',');
			}
		} else if (value instanceof Map) {
			Map map = (Map) value;
			sb.append((String) map.get(fieldName)).append(',');
		}

		// Only the single trailing comma is cut off, so "a,b," becomes "a,b".
		if (WfUtils.isNotEmpty(sb.toString())) {
			String sbString = sb.toString();
			operationInfo = sbString.substring(0, sbString.length() - 1);
		}
		return operationInfo;
	}

	/**
	 * 设置参数
	 * 
	 * @param entityName
	 *            单据名称
	 * @param entityNumber
	 *            单据标识
	 * @param formKey
	 *            电脑端单据类型
	 * @param formKeyText
	 *            单据类型名称
	 * @param parameter
	 * @param fieldModified
	 *            字段是否变更
	 * @return
	 */
	public static Map<String, Object> getParamstersForBillPageAttrCfg(Object entityName, Object entityNumber,
			Object formKey, Object formKeyText, FormShowParameter parameter, Boolean fieldModified, Boolean isMobile,
			Object selectedValues) {
		Map<String, Object> context = new HashMap<>();
		Map<String, Object> nodeProperties = new HashMap<>();

		nodeProperties.put("entityName", entityName);
		nodeProperties.put("entityNumber", entityNumber);
		// isMobile is unboxed here, so it must not be null or a NullPointerException is thrown.
		if (isMobile) {
			// Mobile pages store the key under "mobilFormKey" rather than "formKey", and readers
			// of the context must use that spelling.
			nodeProperties.put("mobilFormKey", formKey);
		} else {
			nodeProperties.put("formKey", formKey);
		}
		nodeProperties.put("formKeyText", formKeyText);
		nodeProperties.put("billSetting.fieldModified", fieldModified);

		context.put("nodeProperties", nodeProperties);

		String openPageType = isMobile ? "mobile" : "pc";
		context.put("openPageType", openPageType);
		Map<String, Object> params = parameter.getCustomParams();
		params.put("context", context);

		// The previously chosen values are passed under the plain key "value", apart from the
		// context map.
		params.put("value", selectedValues);
		return params;
	}
	
	public static boolean isExistForFormId(String formId) {
		boolean exist = false;
		// Returns true only when the metadata cache yields a config; an empty id or any exception
		// during lookup gives false.
		try {
			if(!WfUtils.isNotEmpty(formId))
				return exist;
			FormConfig config = FormMetadataCache.getFormConfig(formId);
			return null != config;
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
			return exist;
		}
	}
	public static String getCaptainForFormPage(String formKey, String defaultCaptain) {
		String wfCaptain = "";
		if(WfUtils.isNotEmpty(formKey)) {
			// A lookup failure is logged and leaves wfCaptain empty, so the default caption is
			// used instead.
			try {
				FormConfig config = FormMetadataCache.getFormConfig(formKey);
				if(null != config) {
					LocaleString captain = config.getCaption();
					if(null != captain) {
						wfCaptain = captain.getLocaleValue();
					}
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		}
		// Covers a missing id, a missing config, a null caption and an empty localized value
		// alike.
		if(WfUtils.isEmpty(wfCaptain))
			wfCaptain = defaultCaptain;
		return wfCaptain;
	}
	
	
	public static List<DynamicObject> getAttachments(String formId, Object pkId) {
		List<DynamicObject> resultLists = new ArrayList<>();
		// bos_attachment rows are matched on both the bill's primary key (FInterID) and its form
		// id (FBillType).
		QFilter[] filters = new QFilter[] {new QFilter("FInterID", "=", pkId), new QFilter("FBillType", "=", formId)};
		DynamicObject[] objs = BusinessDataServiceHelper.load("bos_attachment", "FNUMBER,FATTACHMENTNAME,FATTACHMENTSIZE,FEXTNAME,FFILEID,fcreatetime", filters);
		// Arrays.asList is a fixed-size view over the loaded array, so the rows are changed in
		// place and cannot be added or removed through the list.
		resultLists = Arrays.asList(objs);
		if(resultLists.size() > 0) {
			for(DynamicObject obj : resultLists) {
				String url = null;
				try {
					// The stored file id has its version part removed and is URL-encoded as UTF-8
					// before being turned into a full attachment URL.
					url = URLEncoder.encode(AttachmentServiceHelper.removeUrlVersion(String.valueOf(obj.get("FFileId"))), StandardCharsets.UTF_8.name());
				} catch (UnsupportedEncodingException e) {
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
				String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
				// FFILEID is overwritten with the session-encrypted URL, so callers get a link
				// instead of the raw file id.
				obj.set("FFILEID", attUrl);
			}
		}
	
		return resultLists;
	}
	
	public static List<DynamicObject> getAttachment(String formId, Object pkId) {
		List<DynamicObject> resultLists = new ArrayList<>();
		// Every attachment-type field is handled; each field's alias names the table linking the
		// bill (FId) to attachment base data (FBasedataId).
		Map<String, IDataEntityProperty> propCollections = EntityMetadataCache.getDataEntityType(formId).getFields();
		for (Map.Entry<String, IDataEntityProperty> propMap : propCollections.entrySet()) {
			if (propMap.getValue() instanceof AttachmentProp) {
             String tableName = ((AttachmentProp) propMap.getValue()).getAlias();
             MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
     		 // Queries go to the database route of the entity's own type, since the link tables
     		 // belong to it.
     		 DBRoute dBRoute = new DBRoute(type.getDBRouteKey());
     		 SqlParameter[] params = new SqlParameter[1];
     		 params[0] = new SqlParameter(":FId", Types.BIGINT, pkId);
             // The table name is inserted into the SQL text from metadata, while pkId is bound as
             // a BIGINT parameter.
             String sql = "SELECT FBasedataId FROM " + tableName + " WHERE FId = ?";
             List<Object> listBaseDataIds = getQueryResult(dBRoute, sql, params);
             if(listBaseDataIds.size() > 0) {
            	 Object[] objs = listBaseDataIds.toArray();
            	 QFilter[] filters = new QFilter[] {new QFilter("id", "in", objs)};
            	 // Attachment details are loaded for all ids linked through this field in one
            	 // query.
            	 DynamicObject[] objAtts = BusinessDataServiceHelper.load("bd_attachment", "uid,name,size,type,url,createtime", filters);
            	 for(int i = 0; i < objAtts.length; i++) {
            		 String path = objAtts[i].getString("url");
	 						// Only relative paths starting with "/" are encoded and turned into
	 						// full encrypted URLs; other url values are kept as stored.
	 						if(path.startsWith("/")) {
	 							String url = null;
            			try {
								url = URLEncoder.encode(path, StandardCharsets.UTF_8.name());
							} catch (UnsupportedEncodingException e) {
								logger.info(WfUtils.getExceptionStacktrace(e));
							}
	 							String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
						 objAtts[i].set("url", attUrl);
					 }
            	 }
            	 List<DynamicObject> attFieldLits = Arrays.asList(objAtts);
            	 // Results from all attachment fields are appended in the order the fields are
            	 // iterated.
            	 resultLists.addAll(attFieldLits);
             }
      }
		}

		return resultLists;
	}
	
	private static List<Object> getQueryResult(DBRoute dBRoute, String sql, SqlParameter[] params) {
		List<Object> listBaseDataIds = (List<Object>) DB.query(dBRoute, sql, params, new ResultSetHandler<List<Object>>() {
            @Override
            public List<Object> handle(ResultSet rs) {
                List<Object> list = new ArrayList<>();
                try {
                    while (rs.next()) {
                        // The first column is read as a long; an SQLException is logged and the
                        // ids read so far are returned.
                        list.add(rs.getLong(1));
                    }
                } catch (SQLException e) {
                	 logger.info(WfUtils.getExceptionStacktrace(e));
                }
                return list;
            }
        });
		
		return listBaseDataIds;
	}
}
