/*
 * Backs the list of evt_deadletterjob records, the workflow's dead-letter (failed event) jobs.
 * preOpenForm turns a "data" map passed by the opener into equality filters, while setFilter and
 * filterContainerInit limit how the createdate filter can be used. itemClick sends toolbar clicks
 * either to activation, which hands each selected job back to the workflow management service, or
 * to opening the business bill the job refers to. Bill and detail forms open as a tab in the
 * nearest ancestor view that has the _submaintab_ control, or non-modal if there is none. Bill
 * page ids are cached in the parent view's page cache, so opening the same bill again brings its
 * existing tab forward.
 */
package kd.bos.workflow.runtime.plugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ExceptionEvtsListPlugin extends AbstractListPlugin {

	private static Log logger = LogFactory.getLog(ExceptionEvtsListPlugin.class);

	public static final String BAR_ACTIVATE = "baractivate";
	/**
	 * Control key that getTargetView and getTabControlView look for while walking up the parent
	 * views to find the view that hosts tabs.
	 */
	public static final String TABKEY = "_submaintab_";
	public static final String BTNBILL = "btnbill";
	public static final String CREATEDATE = "createdate";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// The cast assumes this form is always opened as a list.
		ListShowParameter showParameter = (ListShowParameter) e.getSource();
		showParameter
				.setCaption(ResManager.loadKDString("异常信息", "ExceptionEvtsListPlugin_0", "bos-wf-formplugin", new Object[0]));
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// Keys that are not properties of evt_deadletterjob are skipped. For example, {a:"1",
		// zz:"2"}, where only a is a property, gives the single filter a = "1".
		Map<String, String> map = (Map<String, String>) showParameter.getCustomParam("data");
		if (map != null && !map.isEmpty()) {
			List<QFilter> qFilters = new ArrayList<>(map.size());
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (EntityMetadataCache.getDataEntityType("evt_deadletterjob").getProperty(entry.getKey()) != null) {
					QFilter qfilter = new QFilter(entry.getKey(), "=", entry.getValue());
					qFilters.add(qfilter);
				}
			}
			// The filter parameter is set only when the map has entries; otherwise the list opens
			// with its default filter.
			listFilterParameter.setQFilters(qFilters);
			showParameter.setListFilterParameter(listFilterParameter);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qfilters = e.getQFilters();
		// PluginUtil.check decides whether the createdate range is acceptable. The message says
		// the range may not exceed three months, and the exception stops the query.
		if(!PluginUtil.check(this.getView(), qfilters, CREATEDATE)) {
			throw new KDBizException(ResManager.loadKDString("操作时间查询范围不能超过三个月。", "ExceptionEvtsListPlugin_13", "bos-wf-formplugin"));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args)
	{
		FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
		removeCobPassDate(filterContainerInitEvent);
	}

	/**
	 * Reads the private schemeFilterView field of the event through reflection, then the private
	 * compareTypes list of the createdate column, and keeps only the compare types whose ids are
	 * in the list. Any reflection or cast failure is logged at info level and leaves the filter
	 * panel unchanged.
	 */
	private void removeCobPassDate(FilterContainerInitEvent event) {
		try {
			List<String> ids = Arrays.asList("13", "11", "10", "61", "63", "92", "24");
			Field field = event.getClass().getDeclaredField("schemeFilterView");
			ReflectionUtils.makeAccessible(field);
			SchemeFilterView schemeFilterView = (SchemeFilterView) field.get(event);
			List<FilterColumn> filterColumns = schemeFilterView.getFilterColumns();
			for (FilterColumn column : filterColumns) {
				if (CREATEDATE.equals(column.getFieldName())) {
					SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) column;
					Field compField = schemeFilterColumn.getClass().getDeclaredField("compareTypes");
					ReflectionUtils.makeAccessible(compField);
					List<CompareType> compareTypes = (List<CompareType>) compField.get(schemeFilterColumn);
					// removeIf changes the column's own list in place, so the narrowed choices
					// appear in the filter panel.
					compareTypes.removeIf(temp -> !ids.contains(temp.getId()));
				}
			}
		} catch(Exception e) {
			logger.info("ExceptionEvtsListPlugin_removeCobPassDate:移除日期异常");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case BAR_ACTIVATE:
			this.activateDeadJob();
			break;
		case BTNBILL:
			// getSelectedRow returns null, after showing a tip, unless exactly one row is
			// selected, so get(0) is that one row.
			ListSelectedRowCollection rows = getSelectedRow();
			if (rows != null) {
				Long jobrecordid = (Long) rows.get(0).getPrimaryKeyValue();
				existBill(rows,jobrecordid);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 判断单据是否存在
	 * @param rows
	 * @param jobrecordid
	 */
	public void existBill(ListSelectedRowCollection rows,Long jobrecordid) {
		// Looks up the business key and entity number of the job by its FID. If the query returns
		// no row, both stay null. If it returns several rows, the last one read wins.
		String businesskey = null;
		String entitynumber = null;
		String sql = "SELECT FBUSINESSKEY,FENTITYNUMBER  FROM T_EVT_DEADLETTERJOB WHERE FID = ? ";

		try (DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, sql, new Object[]{jobrecordid})) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				businesskey = row.getString("fbusinesskey");
				entitynumber = row.getString("fentitynumber");
			}
		}
		// This catch also covers openBill, so any failure while checking or opening ends in the
		// same two-second "bill does not exist" tip.
		try {
			if (ORM.create().exists(entitynumber, businesskey)) {
				openBill(rows, jobrecordid, businesskey, entitynumber);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("单据不存在", "ExceptionEvtsListPlugin_10", "bos-wf-formplugin", new Object[0]), 2000);
			}
		} catch (Exception E) {
			this.getView().showTipNotification(ResManager.loadKDString("单据不存在", "ExceptionEvtsListPlugin_10", "bos-wf-formplugin", new Object[0]), 2000);
		}
	}

	/**
	 * Opens the bill through the wf_openbills form. The selected rows, the business key as pkId,
	 * this list's bill form id, the job id, the entity's app id and the entity number are passed
	 * as custom parameters.
	 */
	public void openBill(ListSelectedRowCollection rows,Long jobrecordid,String businesskey,String entitynumber) {
		// If a tab for this job is already registered under "showBill", that tab is brought
		// forward and nothing new opens.
		if (hasCurrentPageTab(jobrecordid, "showBill", this.getView())) {
			return;
		}
		String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
		IFormView settingsFormView = getTargetView(this);
		FormShowParameter parameter = new FormShowParameter();
		FormConfig formConfig = FormMetadataCache.getFormConfig(entitynumber);
		LocaleString localString = formConfig.getCaption();
		parameter.getCustomParams().put("rows", rows);
		parameter.getCustomParams().put("pkId", businesskey);
		parameter.getCustomParams().put("BillFormId", billFormId);
		parameter.getCustomParams().put("taskId", jobrecordid);
		String appId = WfUtils.getAppIdForEntity(entitynumber);
		parameter.getCustomParams().put("ServiceAppId", appId);
		parameter.getCustomParams().put("formId", entitynumber);
		parameter.setCaption(localString.getLocaleValue());
		parameter.setCustomParam("listView", this.getView().getPageId());
		parameter.setFormId("wf_openbills");
		// The new page id is stored in the parent view's page cache under the same key that
		// hasCurrentPageTab reads. Both calls must use the parent view, or a second click will
		// open a duplicate tab.
		parameter.setPageId(getPageId(jobrecordid, "showBill", this.getView().getParentView()));
		parameter.getOpenStyle().setTargetKey(TABKEY);
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		// sendFormAction pushes the host view's pending actions to the client; without a tab host,
		// the form opens non-modally from this view instead.
		if (settingsFormView != null) {
			settingsFormView.showForm(parameter);
			this.getView().sendFormAction(settingsFormView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NonModal);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Starts at the plugin view's parent and returns the first ancestor that has the TABKEY
	 * control. It returns null if it reaches pc_main_console or runs out of parents.
	 */
	public static IFormView getTargetView(AbstractListPlugin plugin) {
		IFormView targetView = plugin.getView();
		targetView = targetView.getParentView();

		while (targetView != null) {
			if ("pc_main_console".equals(targetView.getFormShowParameter().getFormId())) {
				break;
			}

			Control control = targetView.getControl(TABKEY);
			if (control != null) {
				return targetView;
			}
			targetView = targetView.getParentView();
		}
		return null;
	}

	/**
	 * Each call creates a fresh random page id. The id is recorded only when a view is given, so
	 * callers with no view get an id that nothing can find later.
	 */
	public static String getPageId(long taskId, String type, IFormView view) {
		String pageId = UUID.randomUUID().toString();
		if (null != view) {
			IPageCache parentPageCache = view.getService(IPageCache.class);
			parentPageCache.put(getPageIdKey(taskId, type, view), pageId);
		}
		return pageId;
	}
	/**
	 * Joins the parts with no separators. For example, type "showBill", taskId 42, user "1001" and
	 * page "p1" give "showBill421001p1", so the key depends on the current user and on the
	 * cache-owning view.
	 */
	public static String getPageIdKey(long taskId, String type, IFormView view) {
		String pageidkey = type + taskId;
		if (null != RequestContext.get()) {
			pageidkey = pageidkey + RequestContext.get().getUserId();
		}

		if (null != view) {
			pageidkey = pageidkey + view.getPageId();
		}

		return pageidkey;
	}

	private void activateDeadJob() {

		// The user id string is parsed as a long for the permission check. Without the permission,
		// a tip is shown and nothing is activated.
		if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "0P2FWW95+QU6", "evt_deadletterjob", "1RG9K85FQ=HP")){
			getView().showTipNotification(ResManager.loadKDString("您没有激活的权限。", "ExceptionEvtsListPlugin_1", "bos-wf-formplugin", new Object[0]));
			return;
		}

		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		StringBuilder errorMSG = new StringBuilder();
		StringBuilder deadLetterJobIds = new StringBuilder();
		if (rows != null && !rows.isEmpty()) {
			try {
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				// A failure on one job is added to the message and the loop goes on, so the other
				// selected jobs are still activated. A failure to get the service is reported as
				// an engine error.
				for (ListSelectedRow row : rows) {
					Long deadLetterJobId = (Long) row.getPrimaryKeyValue();
					// Ids are joined with a trailing comma, which the substring in the log call
					// removes. For example, "5,7," is logged as "5,7".
					deadLetterJobIds.append(deadLetterJobId).append(',');
					try {
						wfService.getManagementService().revokDeadLetterEventJob(deadLetterJobId);
					} catch (Exception e) {
						errorMSG.append(ResManager.loadKDString("任务Id为：", "ExceptionEvtsListPlugin_2", "bos-wf-formplugin", new Object[0])).append(deadLetterJobId)
								.append(ResManager.loadKDString("激活失败。\r\n", "ExceptionEvtsListPlugin_3", "bos-wf-formplugin", new Object[0]));
					}
				}
			} catch (Exception e) {
				errorMSG.append(ResManager.loadKDString("引擎异常：", "ExceptionEvtsListPlugin_4", "bos-wf-formplugin", new Object[0])).append(e.getMessage());
			}
			if (errorMSG.length() > 0) {
				getView().showErrorNotification(errorMSG.toString());
			} else {
				getView().showSuccessNotification(ResManager.loadKDString("激活成功", "ExceptionEvtsListPlugin_5", "bos-wf-formplugin", new Object[0]), 3000);
			}
			WfUtils.addLog("wf_deadletterjob", ResManager.loadKDString("激活", "ExceptionEvtsListPlugin_6", "bos-wf-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("将异常Id[%s]激活", "ExceptionEvtsListPlugin_7", "bos-wf-formplugin", new Object[0]), deadLetterJobIds.substring(0, deadLetterJobIds.length() - 1)));

			// The selection is cleared and the list reloaded so activated jobs show their new
			// state; this also runs when some activations failed.
			ListView listView = (ListView) this.getView();
			listView.clearSelection();
			listView.refresh();

		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择异常事件。", "ExceptionEvtsListPlugin_8", "bos-wf-formplugin", new Object[0]));
		}

	}

	/**
	 * Treats the service as available if getting its repository service throws nothing; otherwise
	 * it shows the exception message and returns false.
	 */
	public boolean checkWorkflowInService(IFormView view) {
		try {
			ServiceFactory.getService(WorkflowService.class).getRepositoryService();
			return true;
		} catch (Exception e) {
			view.showMessage(e.getMessage());
			return false;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling the event stops the default hyperlink handling. The focused row then opens
		// read-only as an evt_deadletterjob form in the tab host, or non-modally if there is none.
		args.setCancel(true);
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setShowTitle(false);
		parameter.setCaption(ResManager.loadKDString("异常信息", "ExceptionEvtsListPlugin_9", "bos-wf-formplugin", new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		parameter.getOpenStyle().setTargetKey(TABKEY);
		parameter.setFormId("evt_deadletterjob");
		parameter.setPkId((Long) ((ListView) this.getView()).getFocusRowPkId());
		parameter.setStatus(OperationStatus.VIEW);
		IFormView parentView = getTabControlView(this.getView());
		if (parentView != null) {
			parentView.showForm(parameter);
			this.getView().sendFormAction(parentView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NonModal);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Runs the same ancestor search as getTargetView but takes a view instead of a plugin; the
	 * starting view itself is never checked.
	 */
	public static IFormView getTabControlView(IFormView view) {
		IFormView parentView = view;
		while ((parentView = parentView.getParentView()) != null) {
			if ("pc_main_console".equals(parentView.getFormShowParameter().getFormId())) {
				break;
			}

			Control control = parentView.getControl(TABKEY);
			if (control != null) {
				return parentView;
			}
		}

		return null;
	}

	/**
	 * Returns the selection only when it holds exactly one row. With none, or with several, it
	 * shows a two-second tip and returns null; with 3 rows selected the tip shows [3].
	 */
	public ListSelectedRowCollection getSelectedRow() {
		ListSelectedRowCollection rows = getSelectedRows();
		if ((rows == null) || (rows.isEmpty())) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExceptionEvtsListPlugin_12", "bos-wf-formplugin", new Object[0]), 2000);
			rows = null;
		} else {
			if (1 < rows.size()) {
				getView().showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了[%s]行。", "ExceptionEvtsListPlugin_11", "bos-wf-formplugin", new Object[0]),
						new Object[]{Integer.valueOf(rows.size())}), 2000);
				rows = null;
			}
		}
		return rows;
	}

	/**
	 * Returns true when a cached tab for this type and task exists under the parent view. Before
	 * returning, it activates that tab, clears the list selection and sends the parent's actions.
	 */
	public static boolean hasCurrentPageTab(long taskId, String type, IFormView view) {
		if (view.getParentView() == null) {
			return false;
		}
		IFormView formView = getCurrentPageTab(taskId, type, view.getParentView());
		if (formView != null) {
			formView.activate();
			clearSelectData(view);
			view.sendFormAction(formView);
			return true;
		}
		return false;
	}
	/**
	 * Looks up the page id stored by getPageId under the same key and gets that view without
	 * plugins. It returns null when there is no view, no cache entry, or an empty id.
	 */
	public static IFormView getCurrentPageTab(long taskId, String type, IFormView view) {
		IFormView formView = null;

		if (null != view) {
			String pageIdkey = getPageIdKey(taskId, type, view);
			IPageCache parentPageCache = view.getService(IPageCache.class);
			String pageId = parentPageCache.get(pageIdkey);
			if (WfUtils.isNotEmpty(pageId)) {
				formView = view.getViewNoPlugin(pageId);
			}
		}

		return formView;
	}

	/**
	 * Only list views have a selection to clear; any other view is left as it is.
	 */
	public static void clearSelectData(IFormView formView) {
		if (formView instanceof IListView) {
			IListView view = (IListView) formView;
			view.clearSelection();
		}
	}

}
