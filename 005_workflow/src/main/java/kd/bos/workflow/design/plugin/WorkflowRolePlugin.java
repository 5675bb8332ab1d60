/*
 * Drives the workflow role form: an entry grid of role members (user, org, function type, org full
 * name, alternate type and user, position) plus up to four configurable dimension columns. On
 * first initialization the saved dimension JSON sets column headers and visibility, and each
 * dimension's entity number is cached in the page cache under its index string. Later clicks,
 * close callbacks and the data refresh in afterBindData read that cache to open selection lists
 * and write picked values back into the focused row. Property changes keep alternate-user
 * enablement and org full names in step. Save requires org admin rights and is followed by a
 * change log and a reference check. Import hooks resolve dimension values by number and reject
 * imports that remove existing dimensions.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.design.util.IBaseChangeLogCallBack;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.cmd.task.BasedataFormListType;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.management.plugin.WfCustomReportRelationUtil;
import kd.bos.workflow.monitor.plugin.WorkflowUserUtil;

/**
 * Also acts as the before-F7 listener of the user position field; registerListener registers this
 * instance on that field.
 */
public class WorkflowRolePlugin extends AbstractWorkflowPlugin implements BeforeF7SelectListener {

	/**
	 * Also used as the close callback action id for the multi-select user list opened by item_add,
	 * so closedCallBack can tell that return apart.
	 */
	public static final String FORM_ID = "wf_role";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String ORGUNIT = "orgunit";
	public static final String MANAGER = "manager";
	public static final String ENTITYTYPE = "entitytype";
	public static final String ENTITYVALUE = "entityvalue";
	public static final String FORM_ORG = "bos_org";
	public static final String FULLNAME = "fullname";
	public static final String FUNCTION_TYPE = "functiontype";
	public static final String ITEM_ADD = "item_add";
	public static final String ITEM_DELETE = "item_delete";
	public static final String GRID_ROLEENTRY = "roleentry";
	public static final String ORG = "org";
	public static final String USER = "user";
	public static final String ALTERNATETYPE = "alternatetype";
	/**
	 * Alternate type values; superior rows keep the alternate user field cleared and disabled,
	 * designatedPerson rows enable it.
	 */
	public static final String ALTERNATETYPE_ITEM_SUPERIOR = "superior";
	public static final String ALTERNATETYPE_ITEM_DESIGNATEDPERSON = "designatedPerson";
	public static final String ALTERNATEUSER = "alternateuser";
	public static final String USERPOSITION = "userposition";

	private static final String ROLE = "role";
	private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
	/**
	 * Page cache key holding the view type chosen in an org selection list; the listeners below
	 * read it through the same literal.
	 */
	private static final String ORGF7SELVIEWTREETYPE = "orgF7SelViewTreeType";
	private static final String ROLEDIMENSION = "roledimension";
	private static final String SETTING = "setting";
	private static final String DIMENSION = "dimension";
	private static final String DIMENSION1 = "dimension1";
	private static final String DIMENSION2 = "dimension2";
	private static final String DIMENSION3 = "dimension3";
	private static final String DIMENSION4 = "dimension4";
	private static final String NUMBERDIMENSION = "numberdimension";
	private static final String SHOWVALUEDIMENSION = "showvaluedimension";
	private static final String MULILANGDIMENSION = "mulilangdimension";
	private static final String SHOWVALUEDIMENSION1 = "showvaluedimension1";
	private static final String SHOWVALUEDIMENSION2 = "showvaluedimension2";
	private static final String SHOWVALUEDIMENSION3 = "showvaluedimension3";
	private static final String SHOWVALUEDIMENSION4 = "showvaluedimension4";
	/**
	 * Page cache flag set after the first initialize, so the dimension setup below runs once per
	 * page rather than on every request.
	 */
	private static final String ISFIRSTOPEN = "isfirstopen";
	/**
	 * Page cache flag set when a role is opened with a pk id in ADDNEW status, meaning it is being
	 * copied; passed to the dimension form and checked after save.
	 */
	private static final String ISCOPY = "iscopy";

	@Override
	public void initialize() {
		super.initialize();
		// add Click Listeners
		addItemClickListeners(new String[] { "advcontoolbarap", "toolbarap" });
		addManagerEnableParam();
		addOrgUnitParam(ORGUNIT);
		addApprovalUserIdParam();
		addOrgUnitParam(ORG);
		WorkflowUserUtil.showUsersAddCustomParam(this.getView(), new String[] { MANAGER, USER, ALTERNATEUSER });

		// The page cache outlives single requests of the same page, so an empty flag means this is
		// the first initialize of the page.
		if (WfUtils.isEmpty(this.getPageCache().get(ISFIRSTOPEN))) {

			BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();

			Object pkId = parameter.getPkId();
			// No pk id means a new role with no dimensions configured yet, so all four dimension
			// display columns start hidden.
			if (WfUtils.isNullObject(pkId)) {
				this.getPageCache().put(ISFIRSTOPEN, Boolean.FALSE.toString());

				this.getView().setVisible(Boolean.FALSE, SHOWVALUEDIMENSION1, SHOWVALUEDIMENSION2, SHOWVALUEDIMENSION3,
						SHOWVALUEDIMENSION4);
				return;
			}

			// A pk id together with ADDNEW status means the form is a copy of an existing role.
			if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus())) {
				this.getPageCache().put(ISCOPY, Boolean.TRUE.toString());
			}

			// Only the roledimension field of the stored role is loaded; it holds the dimension
			// configuration as a JSON list.
			RoleEntity obj = (RoleEntity) getRepositoryService().findEntityById(Long.valueOf(String.valueOf(pkId)),
					FORM_ID, ROLEDIMENSION);
			if (!WfUtils.isNullObject(obj)) {
				String dimensions = obj.getRoleDimension();
				if (WfUtils.isNotEmptyString(dimensions)) {
					// initDimension sets headers and visibility and caches each entity number
					// under its index key for later clicks and callbacks.
					List<RoleDimension> rd = SerializationUtils.fromJsonStringToList(dimensions, RoleDimension.class);
					this.initDimension(rd);
				} else {

					this.getView().setVisible(Boolean.FALSE, SHOWVALUEDIMENSION1, SHOWVALUEDIMENSION2,
							SHOWVALUEDIMENSION3, SHOWVALUEDIMENSION4);
				}
			}
			// The flag is written even when no stored role was found, so the lookup is not
			// repeated.
			this.getPageCache().put(ISFIRSTOPEN, Boolean.FALSE.toString());
		}
	}

	/**
	 * Only toggles enablement: in EDIT status the manager field cannot be changed.
	 */
	private void addManagerEnableParam() {
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();

		if (OperationStatus.EDIT.equals(parameter.getStatus())) {
			this.getView().setEnable(Boolean.FALSE, "manager");
		}
	}

	/**
	 * Attaches two listeners to the given org field. Before selection the list is asked to show
	 * the admin org view type option; after selection the focused roleentry row gets either the
	 * view type the list left in the page cache (as function type, then a full-name lookup for
	 * that view) or, with no cached type, the default lookup in updateInfoToEntry. Used for both
	 * the orgunit header field and the org entry field.
	 */
	private void addOrgUnitParam(String key) {
		final BasedataEdit bizUnitF7 = (BasedataEdit) this.getControl(key);
		bizUnitF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				listShowParameter.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
			}
		});

		bizUnitF7.addAfterF7SelectListener(new AfterF7SelectListener() {
			public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
				int index = WorkflowRolePlugin.this.getEntryEntityFocusRow("roleentry");
				// -1 means no entry row has focus, so there is no row to update.
				if (index == -1) {
					return;
				}
				String type = WorkflowRolePlugin.this.getPageCache().get("orgF7SelViewTreeType");
				if (type != null) {
					WorkflowRolePlugin.this.getModel().setValue("functiontype", type, index);
					WorkflowRolePlugin.this.updateFfullNameByOne(index);
				} else {
					WorkflowRolePlugin.this.updateInfoToEntry(index);
				}
				// Clearing the cached view type makes a later selection without a chosen view fall
				// back to the default lookup instead of reusing a stale value.
				WorkflowRolePlugin.this.getPageCache().remove("orgF7SelViewTreeType");
			}
		});
	}

	/**
	 * Pre-selects the focused row's current user in the user selection list, so the list opens
	 * positioned on it.
	 */
	private void addApprovalUserIdParam() {
		BasedataEdit bosUserF7 = (BasedataEdit) this.getControl(USER);
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			int focusRow = getEntryEntityFocusRow(GRID_ROLEENTRY);
			DynamicObject dynamicObject = (DynamicObject) getModel().getValue(USER, focusRow);
			if (dynamicObject != null) {
				listShowParameter.setSelectedRow(dynamicObject.getPkValue());
			}
		});
	}

	/**
	 * When data is not filtered by org, the new role's orgunit defaults to the control unit of the
	 * current org; a KDException from that lookup is only logged and leaves orgunit empty. The
	 * manager is set to the current user in all cases.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		if (!WfConfigurationUtil.isFilterDataByOrg()) {
			try {
				long defaultCu = this.getDefaultCU();
				if (defaultCu != 0L) {
					model.setValue("orgunit", Long.valueOf(defaultCu));
				}
			} catch (KDException ex) {
				this.logger.info(ex.getMessage());
			}
		}
		model.setValue("manager", RequestContext.get().getUserId());
	}

	/**
	 * Returns 0 when the context has no org (id 0), which the caller treats as "leave orgunit
	 * empty".
	 */
	private long getDefaultCU() {
		long subOrg = RequestContext.get().getOrgId();
		if (subOrg == 0L) {
			return 0L;
		} else {
			return OrgServiceHelper.getCuByOrgId(subOrg);
		}
	}

	/**
	 * item_add opens a multi-select list of enabled users of all external user types, returning
	 * through closedCallBack under FORM_ID; item_delete removes the selected grid rows or shows a
	 * short tip when none is selected; setting opens the dimension configuration form.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "item_add":
			ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true, 0);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
			listFilterParameter.setFilter(qFilter);
			parameter.setListFilterParameter(listFilterParameter);
			parameter.setCustomParam("externalUserType", "all");
			parameter.setCloseCallBack(new CloseCallBack(this, FORM_ID));
			this.getView().showForm(parameter);
			break;
		case "item_delete":
			EntryGrid grid = (EntryGrid) this.getControl(GRID_ROLEENTRY);
			int[] selectRows = grid.getEntryState().getSelectedRows();
			if (selectRows.length > 0) {
				this.getModel().deleteEntryRows(GRID_ROLEENTRY, selectRows);
			} else {
				// The tip is shown for 1000 milliseconds and nothing is deleted.
				this.getView().showTipNotification(ResManager.loadKDString("请先选中数据。", "WorkflowRolePlugin_1",
						"bos-wf-formplugin", new Object[0]), 1000);
			}
			break;
		case "setting":
			this.openDimension();
			break;
		default:
			return;
		}

	}

	/**
	 * Opens the dimension configuration form modally with the current JSON, the role id and the
	 * copy flag; its result returns to closedCallBack under "dimensionCallback".
	 */
	private void openDimension() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_roledimension");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("dimensions", this.getModel().getValue(ROLEDIMENSION));
		BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		parameter.setCustomParam("roleid", baseShowParameter.getPkId());
		parameter.setCustomParam(ISCOPY, this.getPageCache().get(ISCOPY));
		parameter.setCloseCallBack(new CloseCallBack(this, "dimensionCallback"));
		this.getView().showForm(parameter);
	}

	/**
	 * Dispatches on the action id: user list return, dimension configuration return, or one of the
	 * four dimension value selections.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		ListSelectedRowCollection lsrc;
		if (FORM_ID.equalsIgnoreCase(evt.getActionId())) {
			lsrc = (ListSelectedRowCollection) evt.getReturnData();
			if (lsrc == null || lsrc.isEmpty()) {
				return;
			}
			// Full user objects are loaded because the position entries (entryentity) are needed
			// to find each user's main department and org structure.
			DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_user");
			DynamicObject[] dos = null;
			List<Long> selectedIds = new ArrayList<>();
			for (ListSelectedRow row : lsrc) {
				selectedIds.add((Long) row.getPrimaryKeyValue());
			}
			dos = BusinessDataServiceHelper.load(selectedIds.toArray(), type);
			if (dos == null || dos.length == 0) {
				return;
			}
			IDataModel model = this.getModel();
			// New rows are appended after the existing ones, so row oldRowCount + i belongs to
			// dos[i]; with 3 existing rows and 2 selected users the new rows are 3 and 4.
			int oldRowCount = model.getEntryRowCount(GRID_ROLEENTRY);
			model.batchCreateNewEntryRow(GRID_ROLEENTRY, dos.length);

			EntryGrid grid = (EntryGrid) this.getControl(GRID_ROLEENTRY);
			List<Long> pkValueList = new ArrayList<>(dos.length);
			for (int i = 0; i < dos.length; i++) {
				// Focus is moved to the row first because the propertyChanged handling for user
				// and org works on the focused row.
				grid.getEntryState().setFocusRow(oldRowCount + i);
				model.setValue("user", (dos[i]).get("id"), oldRowCount + i);

				DynamicObjectCollection doc = (DynamicObjectCollection) (dos[i]).get("entryentity");
				Long orgId = null;
				Long pkValue = null;
				String fullname = null;
				// Part-time entries are skipped; each remaining entry overwrites the values, so
				// when several main-job entries exist the last one in the collection wins.
				for (DynamicObject d : doc) {
					if (!d.getBoolean("ispartjob")) {
						orgId = (Long) d.get("dpt.id");
						DynamicObject os = (DynamicObject) d.get("orgstructure");
						if (os != null) {
							pkValue = (Long) os.getPkValue();
						}
						Object osFullname = d.get("orgstructure.fullname");
						if (osFullname != null) {
							fullname = osFullname.toString();
						}
					}
				}
				// A main department without an org structure falls back to the admin org structure
				// record whose org is that department, taking its id and full name.
				if ((pkValue == null) && (WfUtils.isNotEmpty(orgId))) {
					DynamicObject structure = QueryServiceHelper.queryOne("bos_adminorg_structure", "id,fullname",
							new QFilter[] { new QFilter("org", "=", orgId) });
					if (structure != null) {
						pkValue = Long.valueOf(structure.getLong("id"));
						fullname = structure.getString("fullname");
					}
				}
				// One entry per user is added, null included, so pkValueList stays aligned with
				// the new rows for the function type pass below.
				pkValueList.add(pkValue);

				model.setValue(ORG, orgId, oldRowCount + i);
				model.setValue(FULLNAME, fullname, oldRowCount + i);
				// New rows default to the superior alternate type, so the alternate user cell is
				// disabled right away.
				model.setValue(ALTERNATETYPE, "superior", oldRowCount + i);
				FieldEdit fieldEdit = (FieldEdit) this.getControl(ALTERNATEUSER);
				fieldEdit.setEnable(ALTERNATEUSER, false, oldRowCount + i);
			}
			// Second pass: loads the org structures, maps structure id to view id, and writes the
			// view id as function type into the matching row; rows whose structure is null or not
			// loaded get null.
			Map<Long, Long> pkValueToViewIdMap = new HashMap<>();
			DynamicObject[] orgs = BusinessDataServiceHelper.load(pkValueList.toArray(),
					EntityMetadataCache.getDataEntityType("bos_org_structure"));
			if ((orgs != null) && (orgs.length > 0)) {
				for (int i = 0; i < orgs.length; i++) {
					Long functionType = Long.valueOf(orgs[i].get("view.id").toString());
					pkValueToViewIdMap.put((Long) orgs[i].get("id"), functionType);
				}
				int i = 0;
				for (Long pKValue : pkValueList) {
					Long functionType = pkValueToViewIdMap.get(pKValue);
					model.setValue(FUNCTION_TYPE, functionType, oldRowCount + i++);
				}
			}
			// Drops the focus changes made while filling rows.
			grid.clearEntryState();
		} else if ("dimensionCallback".equalsIgnoreCase(evt.getActionId())) {
			// The returned data is the new dimension JSON; it is applied to headers and row values
			// before being stored, because getDimensionsTempValue reads the old JSON from the
			// model to snapshot current values.
			Object data = evt.getReturnData();
			if (WfUtils.isNotEmptyString(data)) {
				List<RoleDimension> rdList = SerializationUtils.fromJsonStringToList(data.toString(),
						RoleDimension.class);
				if (!WfUtils.isNullObject(rdList)) {
					this.dimensionSettingCloseCallBack(rdList);
				}
				this.getModel().setValue(ROLEDIMENSION, data);
			}
		} else if (("dimensionclosecallback1".equalsIgnoreCase(evt.getActionId()))
				|| ("dimensionclosecallback2".equalsIgnoreCase(evt.getActionId()))
				|| ("dimensionclosecallback3".equalsIgnoreCase(evt.getActionId()))
				|| ("dimensionclosecallback4".equalsIgnoreCase(evt.getActionId()))) {
			// The last character of the action id is the dimension index;
			// "dimensionclosecallback3" targets dimension3, numberdimension3, showvaluedimension3
			// and mulilangdimension3.
			char dimensionIndex = evt.getActionId().charAt(evt.getActionId().length() - 1);
			String dimensionId = "dimension" + dimensionIndex;
			String numberDimension = "numberdimension" + dimensionIndex;
			String showvaluedimension = "showvaluedimension" + dimensionIndex;
			String mulilangdimension = "mulilangdimension" + dimensionIndex;
			this.dimensionValueCloseCallback(evt, dimensionId, numberDimension, showvaluedimension, mulilangdimension);
		}
	}

	/**
	 * Writes the first selected row's id, number and name into the focused row, then loads the
	 * full base data object using the entity number cached under "dimensionN" to get the
	 * multilingual name through the entity's name property.
	 */
	private void dimensionValueCloseCallback(ClosedCallBackEvent evt, String dimension, String numberDimension,
			String showvaluedimension, String mulilangdimension) {
		if (WfUtils.isNotEmptyString(evt.getReturnData())) {
			int index = this.getEntryEntityFocusRow(GRID_ROLEENTRY);
			ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
			if (!collection.isEmpty()) {
				ListSelectedRow row = collection.get(0);
				this.getModel().setValue(dimension, row.getPrimaryKeyValue(), index);
				this.getModel().setValue(numberDimension, row.getNumber(), index);
				this.getModel().setValue(showvaluedimension, row.getName(), index);
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
						this.getPageCache().get(dimension));
				BasedataEntityType basedataEntityTaype = (BasedataEntityType) obj.getDataEntityType();
				String nameProperty = basedataEntityTaype.getNameProperty();
				this.getModel().setValue(mulilangdimension, obj.getLocaleString(nameProperty), index);
			}
		}
	}

	/**
	 * For each configured dimension, shows its display column and sets the header to the entity's
	 * display name, caching the entity number under the dimension's index string (such as
	 * "dimension2") for click and close callbacks. When the entity metadata is missing, the header
	 * marks the dimension as deleted, nothing is cached, and its number is collected for a single
	 * error listing.
	 */
	private void initDimension(List<RoleDimension> rd) {
		EntryGrid entry = (EntryGrid) this.getControl(GRID_ROLEENTRY);
		int i = 0;
		StringBuilder delNumber = new StringBuilder();
		for (RoleDimension di : rd) {
			String index = di.getIndex();
			char dimensionIndex = index.charAt(index.length() - 1);

			this.getView().setVisible(Boolean.TRUE, new String[] { "showvaluedimension" + dimensionIndex });

			i++;
			DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(di.getEntityNumber());
			if (WfUtils.isNullObject(dynObject)) {
				entry.setColumnProperty("showvaluedimension" + dimensionIndex, "header",
						new LocaleString(
								String.format(
										ResManager.loadKDString("维度%s被删除", "WorkflowRolePlugin_5",
												"bos-wf-formplugin", new Object[0]),
										Character.valueOf(dimensionIndex))));

				// Numbers are joined with "、"; the trailing separator is cut off with substring
				// when the error is shown.
				delNumber = delNumber.append(di.getEntityNumber()).append("、");
				continue;
			}
			DynamicObjectType type = dynObject.getDynamicObjectType();
			String entityId = di.getEntityNumber();
			entry.setColumnProperty("showvaluedimension" + dimensionIndex, "header", type.getDisplayName());
			this.getPageCache().put(index, entityId);
		}
		if (delNumber.length() != 0) {
			this.getView().showErrorNotification(
					String.format(
							ResManager.loadKDString("number为%s的元数据不存在，请调整维度设置。", "WorkflowRolePlugin_6",
									"bos-wf-formplugin", new Object[0]),
							new Object[] { delNumber.substring(0, delNumber.length() - 1) }));
		}
		// i equals the number of configured dimensions, so columns are hidden by count: with 2
		// configured dimensions, showvaluedimension3 and showvaluedimension4 are hidden.
		while (i < 4) {
			int index = i + 1;
			this.getView().setVisible(Boolean.FALSE, new String[] { "showvaluedimension" + index });
			i++;
		}
	}

	/**
	 * The snapshot must be taken under the old configuration before initDimension and
	 * moveDimension apply the new one, so values follow their entity to its new slot.
	 */
	private void dimensionSettingCloseCallBack(List<RoleDimension> rd) {
		List<Map<String, Map<String, Object>>> temp = this.getDimensionsTempValue();
		initDimension(rd);
		this.moveDimension(temp, rd);
	}

	/**
	 * For each row, every new dimension whose entity number was in that row's snapshot gets the
	 * old values written into its new slot; if bos_org was in slot 1 and is now in slot 2, its
	 * values go to the dimension2 fields. index counts matches, and afterwards the fields from
	 * slot index through 4 are set to null; with two matches, slots 3 and 4 are nulled.
	 */
	private void moveDimension(List<Map<String, Map<String, Object>>> temp, List<RoleDimension> rd) {
		int i = 0;
		int index = 1;
		for (Map<String, Map<String, Object>> data : temp) {
			for (RoleDimension di : rd) {
				char dimensionIndex = di.getIndex().charAt(di.getIndex().length() - 1);

				if (data.containsKey(di.getEntityNumber())) {
					Map<String, Object> dimensionMap = data.get(di.getEntityNumber());
					this.getModel().setValue("dimension" + dimensionIndex, dimensionMap.get(DIMENSION), i);
					this.getModel().setValue("showvaluedimension" + dimensionIndex,
							dimensionMap.get(SHOWVALUEDIMENSION), i);
					this.getModel().setValue("numberdimension" + dimensionIndex, dimensionMap.get(NUMBERDIMENSION), i);
					this.getModel().setValue("mulilangdimension" + dimensionIndex,
							dimensionMap.get(MULILANGDIMENSION), i);
					index++;
				}
			}
			// index starts at 1 and is raised once per match, so this loop nulls slots numbered
			// above the match count.
			while (index <= 4) {
				this.getModel().setValue("dimension" + index, null, i);
				this.getModel().setValue("showvaluedimension" + index, null, i);
				this.getModel().setValue("numberdimension" + index, null, i);
				this.getModel().setValue("mulilangdimension" + index, null, i);
				index++;
			}
			index = 1;
			i++;
		}
	}

	/**
	 * Moving a row up or down records a moveFlag in the page cache.
	 */
	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryDown(e);
		this.addMoveFlagToCache();
	}

	public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryUp(e);
		this.addMoveFlagToCache();
	}

	/**
	 * The flag is written only when absent, so repeated moves leave one entry.
	 */
	private void addMoveFlagToCache() {
		if (this.getPageCache().get("moveFlag") != null) {
			return;
		}
		this.getPageCache().put("moveFlag", "true");
	}

	/**
	 * Keeps dependent entry fields in step with the edited property: user and org changes,
	 * alternate type changes, and clearing a dimension display value.
	 */
	public void propertyChanged(PropertyChangedArgs pca) {
		super.propertyChanged(pca);
		String prop = pca.getProperty().getName();
		FieldEdit fieldEdit = (FieldEdit) this.getControl(ALTERNATEUSER);
		int rowIndex;
		switch (prop) {
		// Enablement is stored per row, so after a user or org change every superior row has its
		// alternate user cell disabled again.
		case USER:
		case ORG:
			DynamicObjectCollection roleEntitys = this.getModel().getEntryEntity(GRID_ROLEENTRY);
			if ((roleEntitys != null) && (!roleEntitys.isEmpty())) {
				for (int i = 0; i < roleEntitys.size(); i++) {
					String alternateType = roleEntitys.get(i).getString(ALTERNATETYPE);
					if (ALTERNATETYPE_ITEM_SUPERIOR.equals(alternateType)) {
						fieldEdit.setEnable(ALTERNATEUSER, false, i);
					}
				}
			}
			// A new user invalidates the chosen position, because beforeF7Select limits positions
			// to the row's user.
			if (USER.equals(prop)) {
				this.getModel().setValue(USERPOSITION, null, this.getEntryEntityFocusRow(GRID_ROLEENTRY));
			}
			int index = this.getEntryEntityFocusRow(GRID_ROLEENTRY);
			// Same rule as the org after-F7 listener: use the cached view type if present, else
			// the default lookup.
			if (ORG.equals(prop)) {
				String type = this.getPageCache().get("orgF7SelViewTreeType");
				if (type == null) {
					this.updateInfoToEntry(index);
				} else {
					this.getModel().setValue(FUNCTION_TYPE, type, index);
					this.updateFfullNameByOne(index);
				}
			}
			break;
		case ALTERNATETYPE:
			ChangeData[] changeData = pca.getChangeSet();
			if ((changeData != null) && (changeData.length != 0)) {
				// Only the first change entry is looked at; superior clears the alternate user in
				// the current row and disables the cell, designatedPerson enables it.
				if (ALTERNATETYPE_ITEM_SUPERIOR.equals(changeData[0].getNewValue())) {
					rowIndex = this.getModel().getEntryCurrentRowIndex(GRID_ROLEENTRY);
					this.getModel().setValue(ALTERNATEUSER, null, rowIndex);
					fieldEdit.setEnable(ALTERNATEUSER, false, changeData[0].getRowIndex());
				} else if (ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(changeData[0].getNewValue())) {
					fieldEdit.setEnable(ALTERNATEUSER, true, changeData[0].getRowIndex());
				}
			}
			break;
		case "showvaluedimension1":
		case "showvaluedimension2":
		case "showvaluedimension3":
		case "showvaluedimension4":
			// Emptying the display text of dimension N clears its id, number and multilingual name
			// in the focused row; a non-empty new value leaves them untouched.
			char dimensionIndex = prop.charAt(prop.length() - 1);
			int roleIndex = this.getEntryEntityFocusRow(GRID_ROLEENTRY);
			if ((WfUtils.isEmptyString(pca.getChangeSet()[0].getNewValue())) && (roleIndex >= 0)) {
				this.getModel().setValue("dimension" + dimensionIndex, null, roleIndex);
				this.getModel().setValue("numberdimension" + dimensionIndex, null, roleIndex);
				this.getModel().setValue("mulilangdimension" + dimensionIndex, null, roleIndex);
			}
			break;
		}
	}

	/**
	 * Snapshots dimension values per row keyed by entity number under the configuration currently
	 * stored in the model; for one dimension bos_org in slot 1, each row maps "bos_org" to its
	 * dimension1, showvaluedimension1, numberdimension1 and mulilangdimension1 values. With no
	 * stored configuration each row gets an empty map.
	 */
	private List<Map<String, Map<String, Object>>> getDimensionsTempValue() {
		List<RoleDimension> rd = new ArrayList<>(4);
		String oldRoleDimension = (String) this.getModel().getValue(ROLEDIMENSION);
		if (WfUtils.isNotEmpty(oldRoleDimension)) {
			rd = SerializationUtils.fromJsonStringToList(oldRoleDimension, RoleDimension.class);
		}
		List<Map<String, Map<String, Object>>> temp = new ArrayList<>(4);
		int size = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
		for (int i = 0; i < size; i++) {
			Map<String, Map<String, Object>> tempMap = new HashMap<>(4);
			for (RoleDimension di : rd) {

				char dimensionIndex = di.getIndex().charAt(di.getIndex().length() - 1);
				Map<String, Object> dimensionMap = new HashMap<>(4);
				dimensionMap.put(DIMENSION, this.getModel().getValue("dimension" + dimensionIndex, i));
				dimensionMap.put(SHOWVALUEDIMENSION,
						this.getModel().getValue("showvaluedimension" + dimensionIndex, i));
				dimensionMap.put(NUMBERDIMENSION, this.getModel().getValue("numberdimension" + dimensionIndex, i));
				dimensionMap.put(MULILANGDIMENSION, this.getModel().getValue("mulilangdimension" + dimensionIndex, i));
				tempMap.put(di.getEntityNumber(), dimensionMap);
			}
			temp.add(tempMap);
		}
		return temp;
	}

	/**
	 * A save is cancelled with an error when the inherited canDoOperation rejects the current user
	 * for the chosen orgunit; without an orgunit no check runs.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		boolean isSave = (args.getSource() instanceof Save);
		if (isSave) {
			Object orgObj = getModel().getValue("orgunit");
			if (null != orgObj) {
				Object orgId = ((DynamicObject) orgObj).getPkValue();
				if (!canDoOperation((Long) orgId)) {
					args.cancel = true;
					this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
					return;
				}
			}
		}
	}

	/**
	 * After a successful save, records a change log for the first saved pk id. When an existing
	 * role was edited (not copied) and workflow role reference records point to it, those records
	 * are shown in a modal list.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		if ((evt.getSource() instanceof Save)) {
			if (evt.getOperationResult().isSuccess()) {
				String baseFormId = evt.getOperationResult().getSuccessPkIds().get(0).toString();

				BaseChangeLogsUtil.addBaseLog(this.getView(), ROLE, FORM_ID, baseFormId, new IBaseChangeLogCallBack() {
					public JSONArray getModelArray() {
						return WorkflowRolePlugin.this.getViewModelArray();
					}
				});
				BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
				// A missing cache entry counts as not a copy.
				Boolean isCopy = WfUtils.isEmpty(this.getPageCache().get(ISCOPY)) ? Boolean.FALSE
						: Boolean.valueOf(this.getPageCache().get(ISCOPY));
				if ((!WfUtils.isNullObject(parameter.getPkId())) && (!isCopy)) {
					QFilter vFilter = new QFilter("value", "in", parameter.getPkId());
					QFilter tFilter = new QFilter("type", "=", "workflowRole");
					if (QueryServiceHelper.exists("wf_basedatarefrecord", new QFilter[] { vFilter, tFilter })) {
						ListFilterParameter filterParameter = new ListFilterParameter();
						List<QFilter> qFilters = new ArrayList<>(2);
						qFilters.add(vFilter);
						qFilters.add(tFilter);
						filterParameter.setQFilters(qFilters);
						ListShowParameter lsp = new ListShowParameter();
						lsp.setCaption(ResManager.loadKDString("工作流角色引用记录", "WorkflowRolePlugin_3",
								"bos-wf-formplugin", new Object[0]));
						lsp.setBillFormId("wf_basedatarefrecord");
						lsp.getOpenStyle().setShowType(ShowType.Modal);
						lsp.setListFilterParameter(filterParameter);
						lsp.setFormId("wf_basedatarefrecordmodal");
						this.getView().showForm(lsp);
					}
				}
			}
		}
	}

	/**
	 * Adjusts permissions and display after binding, refreshes stored dimension values and full
	 * names, then marks the model unchanged.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		long userId = Long.parseLong(RequestContext.get().getUserId());

		// The save button is disabled when controlBtnByAdmin returns true for the current user.
		if (WfAdminUtil.controlBtnByAdmin(userId)) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "btn_save" });
		}
		Object orgUnit = this.getModel().getValue("orgunit");
		DynamicObject org;
		if ((orgUnit instanceof DynamicObject)) {
			org = (DynamicObject) orgUnit;
			// The orgunit field is locked when the user may not operate on the role's current org.
			if (!WfAdminUtil.canDoOperation(userId, (Long) org.getPkValue())) {
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "orgunit" });
			}
		}

		if (WfUtils.isNullObject(this.getModel().getValue("manager"))) {
			this.getModel().setValue("manager", RequestContext.get().getUserId());
		}
		// The dimension setting button is visible only when this specific permission check on
		// wf_role passes.
		Boolean dimensionSetPermission = PermissionServiceHelper.hasSpecificPerm(userId,
				"a479ec06000000ac", "wf_role",
				"26UV+S4A=VRY");
		this.getView().setVisible(dimensionSetPermission, new String[] { "setting" });
		int count = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
		// The display columns are plain text, so they are rebuilt from the multilingual name in
		// the current language for each of the four slots that holds one.
		for (int i = 0; i < count; i++) {
			for (int j = 1; j <= 4; j++) {
				if (WfUtils.isNotEmptyString(this.getModel().getValue("mulilangdimension" + j, i))) {
					OrmLocaleValue o = (OrmLocaleValue) this.getModel().getValue("mulilangdimension" + j, i);
					this.getModel().setValue("showvaluedimension" + j, o.getLocaleValue(), i);
				}
			}
		}
		// The change-log baseline is cached before the refreshes below, so it reflects the values
		// as loaded.
		BaseChangeLogsUtil.putBaseModelCache(this.getView(), ROLE, new IBaseChangeLogCallBack() {
			public JSONArray getModelArray() {
				return WorkflowRolePlugin.this.getViewModelArray();
			}
		});

		this.refreshSystemDimension();

		this.setFullNameToUserList();
		// The refreshes set field values; resetting the flag keeps opening the form from counting
		// as an edit.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Re-validates every configured dimension column against the current base data.
	 */
	private void refreshSystemDimension() {
		String oldRoleDimension = (String) this.getModel().getValue(ROLEDIMENSION);
		if (WfUtils.isNotEmpty(oldRoleDimension)) {
			List<RoleDimension> rdList = SerializationUtils.fromJsonStringToList(oldRoleDimension,
					RoleDimension.class);
			for (RoleDimension rd : rdList) {
				this.refreshSingleDimension(rd);
			}
		}
	}

	/**
	 * Splits rows by how the value can be found again: rows with a non-empty id other than "0" are
	 * grouped by id, others by number, and rows with neither are cleared at once. For rows 0 and 2
	 * with id 100 and row 1 with only number A01, idMap is {100:[0,2]} and numberMap is {A01:[1]}.
	 */
	private void refreshSingleDimension(RoleDimension rd) {
		int count = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
		String index = rd.getIndex();
		char dimensionIndex = index.charAt(index.length() - 1);
		Map<Object, List<Integer>> numberMapDimension = new HashMap<>(count);
		Map<Object, List<Integer>> idMapDimension = new HashMap<>(count);
		for (int i = 0; i < count; i++) {
			Object idDimension = this.getModel().getValue("dimension" + dimensionIndex, i);
			if ((!WfUtils.isNotEmptyString(idDimension)) || ("0".equals(idDimension))) {
				Object numberDimension = this.getModel().getValue("numberdimension" + dimensionIndex, i);
				if (!WfUtils.isNotEmptyString(numberDimension)) {
					this.getModel().setValue("dimension" + dimensionIndex, null, i);
					this.getModel().setValue("numberdimension" + dimensionIndex, null, i);
					this.getModel().setValue("mulilangdimension" + dimensionIndex, null, i);
					this.getModel().setValue("showvaluedimension" + dimensionIndex, null, i);

					continue;
				}

				List<Integer> indexList = numberMapDimension.containsKey(numberDimension)
						? numberMapDimension.get(numberDimension)
						: new ArrayList<>(1);
				indexList.add(Integer.valueOf(i));
				numberMapDimension.put(numberDimension, indexList);
			} else {
				List<Integer> indexList = idMapDimension.containsKey(idDimension) ? idMapDimension.get(idDimension)
						: new ArrayList<>(1);
				indexList.add(Integer.valueOf(i));
				idMapDimension.put(idDimension, indexList);
			}
		}

		this.refreshSingleDimensionValue(rd, numberMapDimension, idMapDimension);
	}

	/**
	 * Looks up the grouped ids and numbers in one query and rewrites matched rows with the current
	 * id, number and name; every other row of this dimension is cleared. When the entity metadata
	 * no longer exists, the whole column is cleared.
	 */
	private void refreshSingleDimensionValue(RoleDimension rd, Map<Object, List<Integer>> numberMapDimension,
			Map<Object, List<Integer>> idMapDimension) {
		if ((numberMapDimension.isEmpty()) && (idMapDimension.isEmpty())) {
			return;
		}
		String entityNumber = rd.getEntityNumber();
		String index = rd.getIndex();
		char dimensionIndex = index.charAt(index.length() - 1);

		DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
		int count = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
		QFilter qFilter;
		if (WfUtils.isNullObject(dynObject)) {
			for (int i = 0; i < count; i++) {
				this.getModel().setValue("dimension" + dimensionIndex, null, i);
				this.getModel().setValue("numberdimension" + dimensionIndex, null, i);
				this.getModel().setValue("mulilangdimension" + dimensionIndex, null, i);
				this.getModel().setValue("showvaluedimension" + dimensionIndex, null, i);
			}

			return;
		}

		BasedataEntityType basedataEntityTaype = (BasedataEntityType) dynObject.getDataEntityType();
		String numberProperty = basedataEntityTaype.getNumberProperty();
		String nameProperty = basedataEntityTaype.getNameProperty();

		qFilter = null;
		if (!idMapDimension.isEmpty()) {
			Set<Object> keySet = idMapDimension.keySet();
			// Keys are converted to Long when the entity's primary key is a long property, so the
			// in-filter compares matching types.
			if ((basedataEntityTaype.getPrimaryKey() instanceof LongProp)) {
				Set<Long> idSet = new HashSet<>(keySet.size());
				for (Object key : keySet) {
					idSet.add(Long.valueOf(key.toString()));
				}
				qFilter = new QFilter("id", "in", idSet);
			} else {
				qFilter = new QFilter("id", "in", keySet);
			}
		}
		if (!numberMapDimension.isEmpty()) {
			if (qFilter == null) {
				qFilter = new QFilter(numberProperty, "in", numberMapDimension.keySet());
			} else {
				// Ids and numbers are combined with or, so a record matching either is loaded.
				qFilter.or(new QFilter(numberProperty, "in", numberMapDimension.keySet()));
			}
		}

		List<Integer> valueList = new ArrayList<>(count);
		DynamicObject[] dimensionDymObject = BusinessDataServiceHelper.load(entityNumber,
				String.format("%s,%s", new Object[] { numberProperty, nameProperty }),
				new QFilter[] { qFilter });
		for (DynamicObject obj : dimensionDymObject) {
			Object pkValue = obj.getPkValue();
			Object number = obj.get(numberProperty);
			ILocaleString name = obj.getLocaleString(nameProperty);
			List<Integer> list = new ArrayList<>();

			// A loaded record is first matched by its id string, then by its number; id groups
			// take precedence.
			if (idMapDimension.containsKey(pkValue.toString())) {
				list = idMapDimension.get(pkValue.toString());
			} else if (numberMapDimension.containsKey(number)) {
				list = numberMapDimension.get(number);
			}

			for (Integer rowIndex : list) {
				int i = rowIndex;
				this.getModel().setValue("dimension" + dimensionIndex, pkValue, i);
				this.getModel().setValue("numberdimension" + dimensionIndex, number, i);
				this.getModel().setValue("mulilangdimension" + dimensionIndex, name, i);
				this.getModel().setValue("showvaluedimension" + dimensionIndex, name.getLocaleValue(), i);

				valueList.add(Integer.valueOf(i));
			}
		}
		// Any row not rewritten above, including grouped rows whose id or number was not found, is
		// cleared.
		for (int i = 0; i < count; i++) {
			if (!valueList.contains(Integer.valueOf(i))) {
				this.getModel().setValue("dimension" + dimensionIndex, null, i);
				this.getModel().setValue("numberdimension" + dimensionIndex, null, i);
				this.getModel().setValue("mulilangdimension" + dimensionIndex, null, i);
				this.getModel().setValue("showvaluedimension" + dimensionIndex, null, i);
			}
		}
	}

	/**
	 * Builds two lists aligned with the rows: org id and function type, with a function type of 0
	 * replaced by 1 and rows without org using null and 1. One batch query then fills full names
	 * by the key "view_org", so type 1 and org 42 look up "1_42"; rows without org get an empty
	 * full name.
	 */
	private void setFullNameToUserList() {
		IDataModel model = this.getModel();
		List<DynamicObject> entities = model.getEntryEntity(GRID_ROLEENTRY);
		List<Long> functionTypeList = new ArrayList<>();
		List<Long> orgIdList = new ArrayList<>();

		for (int i = 0; i < entities.size(); i++) {
			DynamicObject row = entities.get(i);
			Long functionType = Long.valueOf(row.get(FUNCTION_TYPE).toString());

			DynamicObject org = (DynamicObject) row.get(ORG);
			if (org == null) {
				orgIdList.add(null);
				functionTypeList.add(Long.valueOf(1L));
			} else {
				functionType = this.getFunctionType(row, functionType, i);

				Long orgId = (Long) org.getPkValue();

				orgIdList.add(orgId);
				functionTypeList.add(functionType);
			}
		}
		if ((functionTypeList.isEmpty()) || (orgIdList.isEmpty())) {
			return;
		}
		Map<String, String> fullNameMap = this.batchGetFullName(functionTypeList, orgIdList);
		// null means no org structure matched, and the existing full names are left as they are.
		if (fullNameMap == null) {
			return;
		}
		for (int i = 0; i < entities.size(); i++) {
			if (orgIdList.get(i) == null) {
				this.getModel().setValue(FULLNAME, "", i);
			} else {
				String fullName = fullNameMap.get(functionTypeList.get(i) + "_" + orgIdList.get(i));
				this.getModel().setValue(FULLNAME, fullName, i);
			}
		}

	}

	/**
	 * Recomputes the full name of one row with the function type already stored in it.
	 */
	private void updateFfullNameByOne(int index) {
		DynamicObject row = this.getModel().getEntryRowEntity(GRID_ROLEENTRY, index);
		this.updateInfoToEntry(row, index);
	}

	/**
	 * Default lookup when no view type was chosen: tries view 1 for the row's org and sets
	 * function type 1; if nothing is found, tries view 15 and sets function type 15. The full name
	 * comes from the first record returned.
	 */
	private void updateInfoToEntry(int index) {
		DynamicObject row = this.getModel().getEntryRowEntity(GRID_ROLEENTRY, index);
		DynamicObject org = (DynamicObject) row.get(ORG);
		if (org == null) {
			return;
		}
		Long orgId = (Long) org.getPkValue();

		QFilter filter = new QFilter("view", "=", Long.valueOf("01")).and(new QFilter("org", "=", orgId));
		this.getModel().setValue(FUNCTION_TYPE, Long.valueOf("01"), index);
		DynamicObjectCollection collection = QueryServiceHelper.query(BOS_ORG_STRUCTURE, FULLNAME,
				new QFilter[] { filter });
		if ((collection == null) || (collection.isEmpty())) {
			filter = new QFilter("view", "=", Long.valueOf("15")).and(new QFilter("org", "=", orgId));
			collection = QueryServiceHelper.query(BOS_ORG_STRUCTURE, FULLNAME, new QFilter[] { filter });
			this.getModel().setValue(FUNCTION_TYPE, Long.valueOf("15"), index);
		}
		String fullname = collection.get(0).getString(FULLNAME);
		this.getModel().setValue(FULLNAME, fullname, index);
	}

	/**
	 * Full name for the given row using its stored function type, normalized by getFunctionType; a
	 * row without org is left unchanged.
	 */
	private void updateInfoToEntry(DynamicObject row, int index) {
		Long functionType = (Long) row.get(FUNCTION_TYPE);
		DynamicObject org = (DynamicObject) row.get(ORG);
		if (org == null) {
			return;
		}
		Long orgId = (Long) org.getPkValue();

		functionType = this.getFunctionType(row, functionType, index);

		String fullname = this.getFfullname(functionType, orgId.longValue());

		this.getModel().setValue(FULLNAME, fullname, index);
	}

	/**
	 * 0 is treated as unset and replaced by 1 in both the model and the row object, so later reads
	 * of the same row object see 1.
	 */
	private Long getFunctionType(DynamicObject row, Long functionType, int index) {
		if (functionType.longValue() == 0L) {
			functionType = Long.valueOf(1L);
			this.getModel().setValue(FUNCTION_TYPE, functionType, index);
			row.set(FUNCTION_TYPE, functionType);
		}
		return functionType;
	}

	/**
	 * Returns null when no org structure exists for that view and org.
	 */
	private String getFfullname(Long functionType, long orgId) {
		QFilter qFilter1 = new QFilter("view", "=", functionType);
		QFilter qFilter2 = new QFilter("org", "=", Long.valueOf(orgId));
		QFilter[] qFilter = { qFilter1, qFilter2 };
		DynamicObject orgStructure = QueryServiceHelper.queryOne(BOS_ORG_STRUCTURE, FULLNAME, qFilter);

		return orgStructure != null ? orgStructure.getString(FULLNAME) : null;
	}

	/**
	 * Queries the cross product of the distinct views and orgs, then keys each result "view_org";
	 * extra pairs are harmless because callers look up exact keys. Returns null when the query
	 * finds nothing.
	 */
	private Map<String, String> batchGetFullName(List<Long> functionTypeList, List<Long> orgIdList) {
		QFilter filter1 = new QFilter("view", "in",
				functionTypeList.stream().distinct().collect(Collectors.toList()));
		QFilter filter2 = new QFilter("org", "in",
				orgIdList.stream().distinct().collect(Collectors.toList()));

		Map<String, String> fullnameMap = null;
		DynamicObjectCollection collection = QueryServiceHelper.query(BOS_ORG_STRUCTURE,
				"fullname,view,org", new QFilter[] { filter1, filter2 });
		if ((collection == null) || (collection.isEmpty())) {
			return null;
		}
		fullnameMap = new HashMap<>(collection.size());
		DynamicObject orgStructure = null;
		for (int i = 0; i < collection.size(); i++) {
			orgStructure = collection.get(i);
			fullnameMap.put(orgStructure.getLong("view") + "_" + orgStructure.getLong(ORG),
					orgStructure.getString(FULLNAME));
		}
		return fullnameMap;
	}

	/**
	 * Builds the change-log snapshot: per row its id, org name (current language, falling back to
	 * the default string), user name, alternate type, alternate user and position, plus the four
	 * multilingual dimension names unless dimension recording is switched off in configuration.
	 */
	private JSONArray getViewModelArray() {
		JSONArray arr = new JSONArray();
		DynamicObjectCollection collection = this.getModel().getEntryEntity(GRID_ROLEENTRY);
		for (DynamicObject dynamicObject : collection) {
			JSONObject roleEntry = new JSONObject();
			roleEntry.put("id", dynamicObject.getPkValue());
			String orgName;
			DynamicObject org = dynamicObject.getDynamicObject(ORG);
			if (org != null) {
				orgName = org.getLocaleString(NAME).getLocaleValue();
				orgName = orgName == null ? org.getLocaleString(NAME).toString() : orgName;
				roleEntry.put(ORG, orgName);
			}
			DynamicObject user = dynamicObject.getDynamicObject(USER);
			if (user != null) {
				ILocaleString userLocaleStr = user.getLocaleString(NAME);
				String userName = WfUtils.isEmpty(userLocaleStr.get(Lang.get().toString()))
						? userLocaleStr.toString()
						: userLocaleStr.get(Lang.get().toString());
				roleEntry.put(USER, userName);
			}
			roleEntry.put("type", dynamicObject.getString(ALTERNATETYPE));
			DynamicObject alternateuser = dynamicObject.getDynamicObject(ALTERNATEUSER);
			roleEntry.put(ALTERNATEUSER,
					alternateuser != null ? alternateuser.getLocaleString(NAME).getLocaleValue() : "");
			DynamicObject userPosition = dynamicObject.getDynamicObject(USERPOSITION);
			roleEntry.put(USERPOSITION,
					userPosition != null ? userPosition.getLocaleString("position").getLocaleValue() : "");

			if (!WfConfigurationUtil.closeDimensionRecord()) {
				ILocaleString mulilangdimension1 = dynamicObject.getLocaleString("mulilangdimension1");
				if (!WfUtils.isNullObject(mulilangdimension1)) {
					roleEntry.put(DIMENSION1, mulilangdimension1);
				} else {
					roleEntry.put(DIMENSION1, null);
				}
				ILocaleString mulilangdimension2 = dynamicObject.getLocaleString("mulilangdimension2");
				if (!WfUtils.isNullObject(mulilangdimension2)) {
					roleEntry.put(DIMENSION2, mulilangdimension2);
				} else {
					roleEntry.put(DIMENSION2, null);
				}
				ILocaleString mulilangdimension3 = dynamicObject.getLocaleString("mulilangdimension3");
				if (!WfUtils.isNullObject(mulilangdimension3)) {
					roleEntry.put(DIMENSION3, mulilangdimension3);
				} else {
					roleEntry.put(DIMENSION3, null);
				}
				ILocaleString mulilangdimension4 = dynamicObject.getLocaleString("mulilangdimension4");
				if (!WfUtils.isNullObject(mulilangdimension4)) {
					roleEntry.put(DIMENSION4, mulilangdimension4);
				} else {
					roleEntry.put(DIMENSION4, null);
				}
			}

			arr.add(roleEntry);
		}
		return arr;
	}

	/**
	 * Returns -1 when no row in the grid has focus.
	 */
	private int getEntryEntityFocusRow(String entryEntityName) {
		EntryGrid grid = (EntryGrid) this.getControl(entryEntityName);
		return grid.getEntryState().getFocusRow();
	}

	/**
	 * Clicking a dimension display cell opens a selection list for the entity number initDimension
	 * cached for that index; no cached number (dimension deleted or not set up) shows an error
	 * instead.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		String number;
		char dimensionIndex;
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		switch (key) {
		case "showvaluedimension1":
		case "showvaluedimension2":
		case "showvaluedimension3":
		case "showvaluedimension4":
			dimensionIndex = key.charAt(key.length() - 1);
			number = this.getPageCache().get("dimension" + dimensionIndex);
			if (WfUtils.isNotEmpty(number)) {
				this.openDimensionSelection(number, "dimensionclosecallback" + dimensionIndex);
			} else {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("维度%s的元数据不存在，请调整维度设置。", "WorkflowRolePlugin_7", "bos-wf-formplugin", new Object[0]), Character.valueOf(dimensionIndex)));
			}
			break;
		default:
			return;
		}

	}

	/**
	 * Chooses the list form type by entity: a user tree list for bos_user, an admin org list for
	 * bos_org, a generic list otherwise; always single-select, and the callback action id carries
	 * the dimension index.
	 */
	private void openDimensionSelection(String number, String closeCallbackNumber) {
		Boolean isMultiSelect = Boolean.FALSE;
		ListShowParameter showParameter = null;
		if ("bos_user".equals(number)) {
			showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect.booleanValue(),
					BasedataFormListType.BOS_USERTREELISTF7.getNumber().intValue());
		} else if (FORM_ORG.equals(number)) {
			showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect.booleanValue(),
					BasedataFormListType.BOS_ADMINORGLISTF7.getNumber().intValue());
		} else {
			showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect.booleanValue(),
					BasedataFormListType.BOS_LISTF7.getNumber().intValue());
		}

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, closeCallbackNumber);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Registers click listeners for the four dimension display cells and both the before-F7 and
	 * fuzzy-search listeners on the position field.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "showvaluedimension1", "showvaluedimension2", "showvaluedimension3",
				"showvaluedimension4" });
		BasedataEdit userPositionBasedata = (BasedataEdit) this.getControl(USERPOSITION);
		userPositionBasedata.addBeforeF7SelectListener(this);
		// Rewrites fuzzy-search results: each result row's first item is the position id; the
		// positions are reloaded and each row is replaced by id, position, and position joined
		// with its org name.
		userPositionBasedata.addBasedataFuzzySearchListener(event -> {
			List<Object> queryData = event.getQueryData();
			if (CollectionUtils.isEmpty(queryData)) {
				return;
			}
			List<Long> ids = new ArrayList<>(queryData.size());
			for (Object detail : queryData) {
				List<Object> detailItems = (List<Object>) detail;
				ids.add(Long.valueOf(detailItems.get(0).toString()));
			}
			QFilter idFilter = new QFilter("id", "in", ids);
			QFilter[] filters = { idFilter };

			// The try-with-resources closes the DataSet after the rows are rebuilt.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("biz.bos_userposition.queryDataSet", "bos_userposition",
					"id,org.name org,position", filters, "id asc")) {
				queryData.clear();

				for (Row positionObj : dataSet) {
					List<Object> detailItems = new ArrayList<>(3);
					detailItems.add(positionObj.getString("id"));
					String position = positionObj.getString("position");
					detailItems.add(position);
					String orgName = positionObj.getString("org");
					if ((StringUtils.isNotBlank(position)) && (StringUtils.isNotBlank(orgName))) {
						// Org name is appended only when both parts are non-blank; "Manager" in
						// org "Sales" becomes "Manager/Sales".
						position = position + "/" + orgName;
					}
					detailItems.add(position);
					queryData.add(detailItems);
				}
			}
		});
	}

	/**
	 * Limits the position list to positions of the focused row's user; with no user the selection
	 * is cancelled and the error shows the 1-based row number.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		int focusRow = this.getEntryEntityFocusRow(GRID_ROLEENTRY);
		DynamicObject userDynamicObject = (DynamicObject) this.getModel().getValue(USER, focusRow);
		if (userDynamicObject == null) {
			beforeF7SelectEvent.setCancel(true);
			this.getView().showErrorNotification(
					String.format(
							ResManager.loadKDString("当前角色中%s行未选择人员，无法选则职位。", "WorkflowRolePlugin_4",
									"bos-wf-formplugin", new Object[0]),
							Integer.valueOf(focusRow + 1)));
			return;
		}
		List<QFilter> qFilter = new ArrayList<>();

		Long userId = userDynamicObject.getLong("id");
		qFilter.add(new QFilter("user.id", "=", userId));
		beforeF7SelectEvent.setCustomQFilters(qFilter);
	}

	/**
	 * Only source records carrying both a dimension configuration and entry rows are normalized
	 * before import.
	 */
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		List<Map<String, Object>> dataList = e.getSourceDataList();
		for (Map<String, Object> sourceData : dataList) {
			if ((sourceData.containsKey(ROLEDIMENSION)) && (sourceData.containsKey(GRID_ROLEENTRY))) {
				this.refreshSingleRoleImportData(sourceData);
			}
		}
	}

	/**
	 * Each configured dimension of one imported role is resolved in turn against its base data.
	 */
	private void refreshSingleRoleImportData(Map<String, Object> sourceData) {
		String roleDimension = sourceData.get(ROLEDIMENSION).toString();
		if (WfUtils.isNotEmpty(roleDimension)) {
			List<RoleDimension> rdList = SerializationUtils.fromJsonStringToList(roleDimension,
					RoleDimension.class);
			for (RoleDimension rd : rdList) {
				this.refreshSingleDimensionImportData(rd, sourceData);
			}
		}
	}

	/**
	 * Groups imported rows by their number for this dimension; rows that are not JSON objects or
	 * lack the number key are left untouched, and rows with an empty number get their id and
	 * multilingual name cleared.
	 */
	private void refreshSingleDimensionImportData(RoleDimension rd, Map<String, Object> sourceData) {
		JSONArray roleentry = (JSONArray) sourceData.get(GRID_ROLEENTRY);
		int count = roleentry.size();
		String index = rd.getIndex();
		char dimensionIndex = index.charAt(index.length() - 1);
		Map<String, List<Integer>> numberMap = new HashMap<>();
		for (int i = 0; i < count; i++) {
			Object role = roleentry.get(i);
			if (!WfUtils.isJSONObject(role)) {
				continue;
			}
			// A parsed copy is edited, so it is written back into the array with set for the
			// change to take effect.
			JSONObject roleObj = JSONObject.parseObject(role.toString());
			if (!roleObj.containsKey("numberdimension" + dimensionIndex)) {
				continue;
			}

			String numberDimension = roleObj.getString("numberdimension" + dimensionIndex);
			if (WfUtils.isNotEmptyString(numberDimension)) {
				List<Integer> indexList = numberMap.containsKey(numberDimension)
						? numberMap.get(numberDimension)
						: new ArrayList<>(1);
				indexList.add(Integer.valueOf(i));
				numberMap.put(numberDimension, indexList);
			} else {
				roleObj.put("dimension" + dimensionIndex, null);

				roleObj.put("mulilangdimension" + dimensionIndex, null);

				roleentry.set(i, roleObj);
			}
		}

		this.refreshSingleDimensionValueImportData(rd, numberMap, roleentry);
	}

	/**
	 * Resolves the grouped numbers against the dimension's base data and writes id, number and
	 * name into matching rows. Resolved numbers are removed from the map, so what remains is
	 * unresolved and cleared below; with numbers A01 and B02 of which only A01 exists, rows under
	 * B02 end up with null id, number and name. A missing entity clears all grouped rows.
	 */
	private void refreshSingleDimensionValueImportData(RoleDimension rd, Map<String, List<Integer>> numberMap,
			JSONArray roleentry) {
		if (numberMap.isEmpty()) {
			return;
		}
		String entityNumber = rd.getEntityNumber();
		String index = rd.getIndex();
		char dimensionIndex = index.charAt(index.length() - 1);

		DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
		QFilter qFilter;
		if (WfUtils.isNullObject(dynObject)) {
			for (List<Integer> value : numberMap.values()) {
				for (int i : value) {
					JSONObject jsonObj = JSONObject.parseObject(roleentry.get(i).toString());

					jsonObj.put("dimension" + dimensionIndex, null);

					jsonObj.put("numberdimension" + dimensionIndex, null);

					jsonObj.put("mulilangdimension" + dimensionIndex, null);

					roleentry.set(i, jsonObj);
				}
			}
			return;
		}

		BasedataEntityType basedataEntityTaype = (BasedataEntityType) dynObject.getDataEntityType();
		String numberProperty = basedataEntityTaype.getNumberProperty();
		String nameProperty = basedataEntityTaype.getNameProperty();
		qFilter = new QFilter(numberProperty, "in", numberMap.keySet());

		DynamicObject[] dimensionDymObject = BusinessDataServiceHelper.load(entityNumber,
				String.format("%s,%s", new Object[] { numberProperty, nameProperty }),
				new QFilter[] { qFilter });
		for (DynamicObject obj : dimensionDymObject) {
			Object pkValue = obj.getPkValue();
			Object number = obj.get(numberProperty);
			ILocaleString name = obj.getLocaleString(nameProperty);
			if (numberMap.containsKey(number)) {
				List<Integer> list = numberMap.get(number);
				for (Integer rowIndex : list) {
					int i = rowIndex;
					JSONObject jsonObj = JSONObject.parseObject(roleentry.get(i).toString());

					jsonObj.put("dimension" + dimensionIndex, pkValue);

					jsonObj.put("numberdimension" + dimensionIndex, number);

					jsonObj.put("mulilangdimension" + dimensionIndex, name);

					roleentry.set(i, jsonObj);
				}
				// The number is dropped from the map so the final loop only touches unresolved
				// numbers.
				numberMap.remove(number);
			}
		}
		for (List<Integer> value : numberMap.values()) {
			for (int i : value) {
				JSONObject jsonObj = JSONObject.parseObject(roleentry.get(i).toString());

				jsonObj.put("dimension" + dimensionIndex, null);

				jsonObj.put("numberdimension" + dimensionIndex, null);

				jsonObj.put("mulilangdimension" + dimensionIndex, null);

				roleentry.set(i, jsonObj);
			}
		}
	}


	/**
	 * For a role that already exists, every entity number in its stored configuration must still
	 * appear in the imported configuration; if bos_org was configured and the import only has
	 * bos_user, the import is cancelled with a message.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		Long id = (Long) e.getSourceData().get("id");
		if (QueryServiceHelper.exists("wf_role", id)) {
			DynamicObject role = BusinessDataServiceHelper.loadSingle(id, "wf_role", ROLEDIMENSION);

			String roleDimension = role.getString(ROLEDIMENSION);

			if (WfUtils.isNotEmpty(roleDimension)) {
				List<RoleDimension> rdList = SerializationUtils.fromJsonStringToList(roleDimension,
						RoleDimension.class);
				Set<String> entitySet = new HashSet<>(rdList.size());
				for (RoleDimension dimension : rdList) {
					entitySet.add(dimension.getEntityNumber());
				}
				String importDimension = (String) this.getModel().getValue(ROLEDIMENSION);
				List<RoleDimension> importList = SerializationUtils.fromJsonStringToList(importDimension,
						RoleDimension.class);
				for (RoleDimension dimension : importList) {
					entitySet.remove(dimension.getEntityNumber());
				}
				if (!entitySet.isEmpty()) {
					e.addCancelMessage(0, -1, ResManager.loadKDString("引入工作流角色不允许删除已有维度", "WorkflowRolePlugin_8",
							"bos-wf-formplugin", new Object[0]));
					e.setCancel(true);
				}
			}
		}
	}
}
