/*
 * A server-side condition-builder control that keeps a list of condition rows (field, compare
 * type, logic, brackets, value) in step between the client widget, the page cache and registered
 * listeners. Selectable filter columns come from ConditionRegister for the chosen entity and are
 * pushed to the client through createFilterColumns. Row values are cached under "value", keyed by
 * control key, and replayed in bindData. f7Click packs entity, client type, row index and value
 * number into the callback action id so closedCallBack can decode them and fill the row. Every
 * change ends in onConditionChange, which posts the rows back and notifies listeners.
 */
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.taskcenter.plugin.rule.ConditionRegister;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

@DataEntityTypeAttribute(name = "kd.bos.workflow.component.WfCondition")
public class WfCondition extends Container implements ICloseCallBack {

	/**
	 * Written to only by bindData, which logs failures here instead of rethrowing them.
	 */
	private Log logger = LogFactory.getLog(WfCondition.class);

	/**
	 * Page-cache key for the selected entity number; the entity number itself is never kept in a
	 * field.
	 */
	protected final String ENTITYNUMBER = "entityNumber";
	private static final String VALUETYPE = "valueType";
	private static final String VALUEVARIABLE = "value";
	private static final String FIELDNAME = "fieldName";
	private static final String COMPARETYPE = "compareType";
	private static final String LEFTBRACKET = "leftBracket";
	private static final String RIGHTBRACKET = "rightBracket";
	private static final String FILTERCOLUMNS = "filterColumns";
	private static final String CREATEFILTERCOLUMNS = "createFilterColumns";
	private static final String WF_PROCESSDEFINITIONINFO = "wf_processdefinitioninfo";
	private static final String NUMBER = "number";
	private static final String LOGIC = "logic";
	/**
	 * In-memory copy of the selectable columns. getFilterColumns overwrites it whenever the page
	 * cache holds them, while setFilterMetaData reads this field directly.
	 */
	private List<Map<String, Object>> filterColumns;
	/**
	 * Extra settings sent to the client with addConditionParams, only when the map is non-null and
	 * non-empty.
	 */
	private Map<String, Object> params;
	/**
	 * Used as the page-cache key, not as a flag value. f7Click stores "1" under it when the
	 * process-definition list is opened, and deleteBillType reads it back.
	 */
	private String ISITEMBILL = "0";

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	/**
	 * 获取当前单据的EntityNumber
	 * 
	 * @return
	 */
	public String getEntityNumber() {
		// Read from the page cache on each call; deleteBillType resets it to an empty string.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		return pageCache.get(ENTITYNUMBER);
	}

	/**
	 * 设置当前单据的EntityNumber.
	 */
	public void setEntityNumber(String entityNumber) {
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put(ENTITYNUMBER,entityNumber);
	}

	public String getItemBill() {
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// Yields "1" after f7Click has opened the process-definition list, otherwise whatever was
		// stored, possibly null.
		return pageCache.get(ISITEMBILL);
	}

	public void setItemBill(String isItemBill) {
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put(ISITEMBILL, isItemBill);
	}

	/**
	 * 
	 * 设置值
	 * 
	 * @param value List<Map<String,Object>>
	 */
	public void SetValue(List<Map<String, Object>> value) {
		// value must be non-null. For each row with a valueType, the entry under "value" is moved
		// in place to the key named by valueType, and a string starting with "[{" is parsed into a
		// list of maps first. Example: {valueType:"commVal", value:"[{\"value\":\"1\"}]"} becomes
		// {valueType:"commVal", commVal:[{value:"1"}]}.
		if(!value.isEmpty() && value.size()>0) {
			for (Map<String, Object> map : value) {
				if(WfUtils.isNotEmptyString(map.get(VALUETYPE))) {
					Object val = map.get(VALUEVARIABLE);
					String valStr = null;
					if(val instanceof String) {
						valStr = val.toString();
						if(valStr.startsWith("[{")) {
							map.put(map.get(VALUETYPE).toString(), SerializationUtils.fromJsonStringToList(valStr, Map.class));
						}else {
							map.put(map.get(VALUETYPE).toString(), val);
						}
					}else {
						map.put(map.get(VALUETYPE).toString(), val);
					}
					map.remove(VALUEVARIABLE);
				}
			}
		}
		// The cached map holds one entry per control key, so several conditions on one page share
		// the "value" entry without overwriting each other.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String mapStr = pageCache.get("value");  
		Map<String, Object> valMap = null;
		if(WfUtils.isNotEmpty(mapStr)) {
			valMap = (Map<String, Object>) SerializationUtils.fromJsonString(mapStr, Map.class);
		}else {
			valMap = new HashMap<String, Object>();
		}
		
		valMap.put(getKey(), value);
		this.postBack(value);
		pageCache.put("value", SerializationUtils.toJsonString(valMap));
		// The client widget receives the same valueType-keyed rows that were cached and posted
		// back.
		this.clientViewProxy.invokeControlMethod(getKey(), "loadWfConditions", new Object[] { value });
	}
	

	/**
	 * 获取值
	 * 
	 * @return List<Map<String,Object>>
	 */
	public List<Map<String, Object>> getValue() {
		// Builds a normalized copy of the client view state instead of returning it. Brackets are
		// copied only when present. When valueType is set, the entry stored under that key becomes
		// "value", the reverse of SetValue. Example: {valueType:"commVal", commVal:[…]} becomes
		// {valueType:"commVal", value:[…]}.
		IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
		
		Object data = proxy.getViewState(this.getKey());

		if (data != null) {
			List<Map<String, Object>> value = (List<Map<String, Object>>) data;
			if (value.size() < 1)
				return new ArrayList<>();

			List<Map<String, Object>> formatValue = new ArrayList<>(value.size());
			for (Map<String, Object> item : value) {
				Map<String, Object> formatItem = new HashMap<>();
				formatItem.put("id", item.get("id"));
				formatItem.put(FIELDNAME, item.get(FIELDNAME));
				formatItem.put(COMPARETYPE, item.get(COMPARETYPE));
				formatItem.put(LOGIC, item.get(LOGIC));
				if(item.get(LEFTBRACKET) != null) {
					formatItem.put(LEFTBRACKET, item.get(LEFTBRACKET));
				}
				if(item.get(RIGHTBRACKET) != null) {
					formatItem.put(RIGHTBRACKET, item.get(RIGHTBRACKET));
				}
				Object valueTypeObj = item.get(VALUETYPE);
				if(WfUtils.isNotEmptyString(valueTypeObj)) {
					formatItem.put(VALUETYPE, valueTypeObj);
					formatItem.put(VALUEVARIABLE, item.get(valueTypeObj.toString()));
				}else {
					// Without a valueType the value is expected to be a map, as
					// addOneConditionItem builds it: keyed by field name.
					Map<String, Object> itemValue = (Map<String, Object>) item.get(VALUEVARIABLE);
					if(itemValue != null) {
						formatItem.put(VALUEVARIABLE, itemValue);
					}
				}
				formatValue.add(formatItem);
			}
			return formatValue;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Both the field and the page cache are updated, so later requests see the same columns
	 * through getFilterColumns.
	 */
	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put(FILTERCOLUMNS, SerializationUtils.toJsonString(filterColumns));
	}

	public List<Map<String, Object>> getFilterColumns() {
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// Returns null when nothing is cached and the field was never set on this instance.
		if (pageCache.get(FILTERCOLUMNS) != null) {
			filterColumns = SerializationUtils.fromJsonStringToList(pageCache.get(FILTERCOLUMNS), Map.class);
		}
		return this.filterColumns;
	}

	private void setFilterMetaData() {
		try {
			// A missing column list surfaces as WFException; bindData catches and logs it, so
			// binding continues.
			if (this.filterColumns == null) {
				throw new Exception(ResManager.loadKDString("条件项为空", "WfCondition_1", "bos-wf-formplugin", new Object[0]));
			}
			clientViewProxy.invokeControlMethod(getKey(), CREATEFILTERCOLUMNS, new Object[] { filterColumns });
			
			if(params != null && params.size()>0) {
				clientViewProxy.invokeControlMethod(getKey(), "addConditionParams", new Object[] { params });
			}
		} catch (Exception e) {
			throw new WFException(e, WFErrorCode.conditionParseError(), new Object[] { e.getMessage() });
		}
	}

	/**
	 * 设置EntityNumber，并获取该单据上的筛选条件项
	 * 
	 * @param entityNumber 单据编码
	 */
	public void setEntityIdAndFilters(String entityNumber, boolean isItemBill, Integer size) {
		setEntityNumber(entityNumber);
		setFilterColumns((ConditionRegister.getGeneralConditions(entityNumber, isItemBill, size)));
		clientViewProxy.invokeControlMethod(getKey(), CREATEFILTERCOLUMNS, new Object[] { filterColumns });
	}

	@Override
	public void bindData(BindingContext bctx) {
		try {
			// Columns are sent first, then the cached rows for this control key are posted back.
			// Any failure is logged, and super.bindData always runs.
			this.setFilterMetaData();

			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String valueStr = pageCache.get("value");
			if(WfUtils.isNotEmpty(valueStr)) {
				Map<String,Object> value = (Map<String, Object>) SerializationUtils.fromJsonString(valueStr, Map.class);
				this.postBack(value.get(getKey()));
			}
			
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		super.bindData(bctx);
	}

	/**
	 * Basedata and billtype F7点击事件.
	 */
	public void f7Click(final String entityId, boolean isMulti, final int clientType, final int rowIndex,
			Object selecteds, String compareType, String fieldName, String valueNumber) {
		ListShowParameter para;
		if (isMulti) {
			para = ShowFormHelper.createShowListForm(entityId, true);
		} else {
			para = ShowFormHelper.createShowListForm(entityId, false);
		}
		// 表示可以没有查看权限.
		para.setHasRight(true);
		// Names with more than two dot-separated parts are cut to the middle part(s): "a.b.c"
		// becomes "b" and "a.b.c.d" becomes "b.c". The checks and property lookup below use the
		// trimmed name.
		if(fieldName.split("\\.").length>2) {
			fieldName = fieldName.substring(fieldName.indexOf('.')+1,fieldName.lastIndexOf('.'));
		}
		QFilter filter = null;
		// For the entity-number field, the list is limited to records whose modeltype is
		// BillFormModel and whose number is not like "%_ext".
		if("task.entityNumber".equals(fieldName)) {
			 filter = new QFilter("modeltype","=","BillFormModel");
			 filter.and(new QFilter("number","not like","%_ext"));
		} else if("circulated".equals(fieldName) || "Transfer".equalsIgnoreCase(fieldName)) {
			String userid = RequestContext.get().getUserId();
			 filter = new QFilter("id","!=",Long.valueOf(userid));
			 filter.and(new QFilter("enable", "=", '1'));
		}
		if("Transfer".equalsIgnoreCase(fieldName) || "circulated".equalsIgnoreCase(fieldName)) {
			// Extra person filters from ApprovalPluginUtil are ANDed on in order; null entries are
			// skipped, and the first one becomes the base filter when none exists yet.
			@SuppressWarnings({ "unchecked", "rawtypes" }) List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(),null);
			if (null != qFilters && !qFilters.isEmpty()) {
				for (QFilter qFilter : qFilters) {
					if (null == qFilter) {
						continue;
					}
					if(filter == null) {
						filter = qFilter;
					}else {
						filter.and(qFilter);
					}
				}
			}
		}

		// The trimmed field name must resolve to a basedata property of entityId. Its organization
		// filter is ANDed with any filter built above, or used alone.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		BasedataProp basedataProp = (BasedataProp) EntityTypeUtil.getDataEntityProperty(fieldName, entityType);
		QFilter Orgfilter = PermissionFilterUtil.getOrgFilter(basedataProp);
		if(filter != null) {
			if(Orgfilter != null) {
				filter.and(Orgfilter);
			}
			para.getListFilterParameter().setFilter(filter);
		}else {
			para.getListFilterParameter().setFilter(Orgfilter);
		}
		
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		// Action id format is entityId$clientType$rowIndex$valueNumber, e.g. "bos_user$1$2$x".
		// closedCallBack reads segments 0–3 after splitting on '$', so these parts must not
		// contain '$'.
		closeCallBack.setActionId(entityId + "$" + clientType + "$" + rowIndex + "$" + valueNumber);
		para.setCloseCallBack(closeCallBack);
		
		// The process-definition list gets its own caption and a fixed 780×560 size. It also
		// records the item-bill flag that deleteBillType later reads.
		if(WF_PROCESSDEFINITIONINFO.equals(entityId)) {
			para.setCaption(ResManager.loadKDString("流程单据列表", "WfCondition_2", "bos-wf-formplugin", new Object[0]));
			StyleCss style = new StyleCss();
			style.setWidth("780px");
			style.setHeight("560px");
			para.getOpenStyle().setInlineStyleCss(style);
			setItemBill("1");
		}

		// Preselection applies only to multi-select. Each selected map contributes its "value"
		// entry, and an empty string counts as no selection.
		if (isMulti && selecteds != null && !"".equals(selecteds)) {
			List<Map<String, Object>> selectedObject = (List<Map<String, Object>>) selecteds;
			Object[] selectedRows = new Object[selectedObject.size()];
			int index = 0;
			for (Map<String, Object> item : selectedObject) {
				selectedRows[index] = item.get("value");
				index++;
			}
			para.setSelectedRows(selectedRows);
		}
		para.setCustomParam("externalUserType", "all");
		this.view.showForm(para);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// This action id returns plain maps. Only the first row's value is used, sent as
		// "GetValue(<value>)" to the client's setCompareValue property.
		if ("ide_listfieldid".equals(e.getActionId())) {
			List<Map<String, Object>> rows = (List<Map<String, Object>>) e.getReturnData();
			if (rows == null || rows.isEmpty())
				return;
			IClientViewProxy clientProxy = this.view.getService(IClientViewProxy.class);
			clientProxy.setFieldProperty(this.getKey(), "setCompareValue",
					String.format("GetValue(%s)", rows.get(0).get("value")));
		} else {
			// Any other action id is one built by f7Click, so the result is a selected-row
			// collection.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			if (rows == null || rows.size() == 0)
				return;
			String[] actionParts = e.getActionId().split("\\$");
			String entityNumber = actionParts[0];
			boolean isItemBill = false;
			if(WF_PROCESSDEFINITIONINFO.equals(entityNumber)) {
				isItemBill = true;
			}
			int clientType = Integer.parseInt(actionParts[1]);
			int rowIndex = Integer.parseInt(actionParts[2]);
			String valueNumber = actionParts[3];

			BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
			// Choosing an entity for the entity-number field switches the condition to that
			// entity, using the first row's number. Empty results returned earlier, so rows.size()
			// > 0 holds and the columns are always rebuilt here.
			if ("task.entityNumber".equalsIgnoreCase(valueNumber) &&WfUtils.isNotEmpty(entityNumber)) {
				String preEntityNumber = WfUtils.isEmpty(getEntityNumber()) ? "" : getEntityNumber();
				String entityRealNumber = rows.get(0).getNumber();
				if (!preEntityNumber.equals(entityRealNumber) || rows.size() > 0) {
					setEntityIdAndFilters(entityRealNumber, isItemBill, rows.size());
				}
			}
			List<Map<String, Object>> basedataValueColl = new ArrayList<Map<String, Object>>();
			// The process-definition list takes value, alias and number straight from the selected
			// rows, without loading data.
			if (WF_PROCESSDEFINITIONINFO.equals(entityType.toString())) {
				for (ListSelectedRow row : rows) {
					Map<String, Object> basedataValue = new HashMap<String, Object>();
					basedataValue.put("value", String.valueOf(row.getPrimaryKeyValue()));
					basedataValue.put("alias", row.getName());
					basedataValue.put(NUMBER, row.getNumber());
					basedataValueColl.add(basedataValue);
				}
			} else {
				List<Object> pkValues = new ArrayList<>();
				if (rows != null && rows.size() > 0) {
					for (ListSelectedRow row : rows) {
						pkValues.add(row.getPrimaryKeyValue());
					}
				}

				// Other entities are batch-loaded by primary key. Value, number and name are read
				// from the loaded objects, so keys that load nothing yield no entry.
				Map<Object, DynamicObject> mapObjects = getView().getModel().loadReferenceDataBatch(entityType,
						pkValues.toArray(new Object[0]));

				for (DynamicObject entry : mapObjects.values()) {
					Map<String, Object> basedataValue = new HashMap<String, Object>();
					basedataValue.put("value", String.valueOf(entityType.getPrimaryKey().getValue(entry)));
					String alias = "";
					String entityId = entityType.findProperty(entityType.getNumberProperty()).getValue(entry)
							.toString();
					alias = entityType.findProperty(entityType.getNameProperty()).getValue(entry).toString();
					basedataValue.put("alias", alias);
					basedataValue.put(NUMBER, entityId);
					basedataValueColl.add(basedataValue);
				}
			}
			Map<String, Object> clientMeta = new HashMap<String, Object>();
			clientMeta.put("clientType", clientType);
			clientMeta.put("rowIndex", rowIndex);
			clientMeta.put("value", basedataValueColl);
			clientMeta.put("valueNumber", valueNumber);
			// The client fills the picked values into row rowIndex. The server-side copy is then
			// rebuilt and broadcast.
			this.clientViewProxy.invokeControlMethod(key, "setF7Value", new Object[] { clientMeta });
			fireOnConditionChange(rowIndex, valueNumber, basedataValueColl);
		}
	}

	private void fireOnConditionChange(int rowIndex, String valueNumber, List<Map<String, Object>> basedataValueColl) {
		// Rows from getValue are turned back into the valueType-keyed form before the picked
		// values are stored in row rowIndex. rowIndex must be within the list. Example: with
		// valueNumber "x", row {value:{x:""}} becomes {value:{x:[{value, alias, number}]}}.
		List<Map<String, Object>> value = getValue();
		for (Map<String, Object> itemCon : value) {
			if (!WfUtils.isNullObject(itemCon.get(VALUETYPE)) && WfUtils.isNotEmptyString(itemCon.get(VALUETYPE))) {
				itemCon.put(itemCon.get(VALUETYPE).toString(), itemCon.remove(VALUEVARIABLE));
			}

		}

		Map<String, Object> map = value.get(rowIndex);
		if (WfUtils.isNotEmptyString(map.get(VALUETYPE))) {
			map.put(map.get(VALUETYPE).toString(), basedataValueColl);
		} else {
			// Rows without a valueType must already hold a value map; the selection is stored
			// under valueNumber inside it.
			Map<String, Object> valueMap = (Map<String, Object>) map.get(VALUEVARIABLE);
			valueMap.put(valueNumber, basedataValueColl);
		}

		LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("value", value);
		onConditionChange(data);
	}

	/**
	 * Clears the client rows, then posts back and broadcasts a null list, so listeners receive
	 * "null" as the event text.
	 */
	public void deleteAllCondition() {
		clientViewProxy.invokeControlMethod(getKey(), "deleteAllCondition", new Object[] { 1 });
		LinkedHashMap<Object, Object> data = new LinkedHashMap<>();
		data.put("value", null);
		this.onConditionChange(data);
	}

	public void addOneConditionItem() {
		// The client row is added even when no columns exist, but listeners are notified only when
		// a default row can be built.
		clientViewProxy.invokeControlMethod(getKey(), "addOneCondition", new Object[] { 1});
		List<Map<String, Object>> filterColumns = getFilterColumns();
		List<Map<String, Object>> condValue = this.getValue();
		if(condValue == null) {
			condValue = new ArrayList<>();
		}
		for (Map<String, Object> itemCon : condValue) {
			if (!WfUtils.isNullObject(itemCon.get(VALUETYPE)) && WfUtils.isNotEmptyString(itemCon.get(VALUETYPE))) {
				itemCon.put(itemCon.get(VALUETYPE).toString(), itemCon.remove(VALUEVARIABLE));
			}
		}
		if (filterColumns != null && filterColumns.size() > 0) {
			// The new server-side row defaults to the first column, its first compare type's id,
			// and the first number of its bracket and logic lists.
			Map<String, Object> column = filterColumns.get(0);
			Map<String, Object> valmap = new HashMap<>();
			valmap.put(FIELDNAME, column.get(FIELDNAME));
			Object compareTypes = column.get("compareTypes");
			if (compareTypes != null) {
				List<Map<String, Object>> compareTypeList = (List<Map<String, Object>>) compareTypes;
				valmap.put(COMPARETYPE, compareTypeList.get(0).get("id"));
			}
			valmap.put(LEFTBRACKET, getAddedItem(LEFTBRACKET, column));
			valmap.put(RIGHTBRACKET, getAddedItem(RIGHTBRACKET, column));
			valmap.put(LOGIC, getAddedItem(LOGIC, column));
			// Columns with a commVal entry get valueType "commVal" and an empty value. Other
			// columns get a value map keyed by their field name.
			if (column.get("commVal") != null) {
				valmap.put("valueType", "commVal");
				valmap.put("value", "");
			} else {
				Map<String, Object> value = new HashMap<>();
				value.put(column.get(FIELDNAME).toString(), "");
				valmap.put("value", value);
			}
			condValue.add(valmap);
			LinkedHashMap<Object, Object> data = new LinkedHashMap<>();
			data.put("value", condValue);
			this.onConditionChange(data);
		}
	}

	/**
	 * Returns the number of the column list's first entry under key, or null when the column has
	 * no such list. An empty list is not expected.
	 */
	private Object getAddedItem(String key, Map<String, Object> column) {
		Object obj = column.get(key);
		if (obj != null) {
			List<Map<String, Object>> compareTypeList = (List<Map<String, Object>>) obj;
			return compareTypeList.get(0).get(NUMBER);
		}
		return null;
	}

	/**
	 * 去掉依赖单据,需重置条件项
	 * 
	 * @param entityNumber LinkedHashMap<?,?>
	 */
	public void deleteBillType(LinkedHashMap<?, ?> entityNumber) {
		// Acts only when an entity is set. It clears the entity and reloads the general
		// conditions, with the item-bill flag read from the page cache.
		if (WfUtils.isNotEmpty(getEntityNumber())) {
			setEntityNumber("");
			boolean isItemBill = false;
			if("1".equals(getItemBill())) {
				isItemBill = true;
			}else {
				isItemBill = false;
			}
			setFilterColumns(ConditionRegister.getGeneralConditions(isItemBill));
			clientViewProxy.invokeControlMethod(getKey(), CREATEFILTERCOLUMNS, new Object[] { filterColumns });
		}
	}
	
	/**
	 * 绑定事件机制
	 */
	protected List<ItemClickListener> barItemClickListeners = new ArrayList<>();

	public void addCustomListListener(ItemClickListener listener) {
		barItemClickListeners.add(listener);
	}

	/**
	 * Condition改变时触发
	 * 
	 * @param data
	 */
	public void onConditionChange(LinkedHashMap<?, ?> data) {
		Map<String, Object> map = (Map<String, Object>) data;
		List<Map<String, Object>> conditionVal = (List<Map<String, Object>>) map.get("value");
		this.postBack(conditionVal);
		// The event carries the rows serialized to JSON, with "onConditionChange" as its item key.
		BeforeItemClickEvent evt = new BeforeItemClickEvent(this, SerializationUtils.toJsonString(conditionVal), "onConditionChange");

		fireBeforeItemClick(evt);
		// Any listener may cancel in beforeItemClick, which skips every itemClick call. The
		// postBack above has already happened either way.
		if (!evt.isCancel()) {
			fireItemClick(evt);
		}
		// Sent after every change, whether or not the event was cancelled.
		clientViewProxy.invokeControlMethod(getKey(), "donothing", new Object[] {});
	}

	private void fireBeforeItemClick(BeforeItemClickEvent e) {
		for (ItemClickListener l : barItemClickListeners)
			l.beforeItemClick(e);
	}

	private void fireItemClick(ItemClickEvent e) {
		for (ItemClickListener l : barItemClickListeners)
			l.itemClick(e);
	}
	
	/**
	 * 判断字段是否为数字类型
	 * @param fieldName 字段名
	 * @return
	 */
	public boolean isNumber(String fieldName) {
		if(WfUtils.isEmpty(fieldName)) {
			return false;
		}
		// Requires columns to be loaded. Only the first column whose fieldName matches is checked,
		// and its fieldType must be an integer.
		List<Map<String, Object>> fieldCoulmns = getFilterColumns();
		for (Map<String, Object> coulmn : fieldCoulmns) {
			String itemName = coulmn.get("fieldName").toString();
			if(fieldName.equals(itemName)) {
				int fieldType = (int) coulmn.get("fieldType");
				List<Integer> fieldTypeList = getFiledTypeList();
				if(fieldTypeList.contains(fieldType)) {
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * 获取数字字段类型集合
	 * @return
	 */
	public List<Integer> getFiledTypeList(){
		//fieldType类型值（-6,5,4,-5,8,6,3,2）
		List<Integer> fieldTypeList = new ArrayList<>(8);
		// A new list is built on each call, so callers may change it; isNumber checks column
		// fieldType values against it.
		fieldTypeList.add(-6);
		fieldTypeList.add(5);
		fieldTypeList.add(4);
		fieldTypeList.add(-5);
		fieldTypeList.add(8);
		fieldTypeList.add(6);
		fieldTypeList.add(3);
		fieldTypeList.add(2);
		return fieldTypeList;
	}
	
	/**
	 * 判断字段是否是bool类型
	 * @param fieldName 字段名
	 * @return
	 */
	public boolean isBoolean(String fieldName) {
		if(WfUtils.isEmpty(fieldName)) {
			return false;
		}
		List<Map<String, Object>> columns = getFilterColumns();
		// True when any column with this field name has compareGroupID equal to the string "3";
		// the loop does not stop at the first name match.
		for (Map<String, Object> column : columns) {
			String itemName = column.get("fieldName").toString();
			if(fieldName.equals(itemName) && "3".equals(column.get("compareGroupID"))) {
				return true;
			}
		}
		return false;
	}

}
