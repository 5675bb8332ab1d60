/*
 * Enables, disables and guards deletion of bill relation types from the list. Enable checks the
 * permission item and then sets "enable" to '1' on the selected bpm_billrelationtype records,
 * saves and logs them as name-number. Disable checks its permission, then calls queryUseInfo and
 * refuses the whole batch if any relation configuration references a selected type; otherwise it
 * sets '0', saves and logs. beforeDoOperation runs the same usage check before Delete and cancels
 * it when the check returns anything. It also refuses Modify for more than one row and cancels
 * StatusConvert enable or disable, as the model list does.
 */
package kd.bos.workflow.bpm.basedata.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.Modify;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 单据关系类型列表界面插件
 */
public class BpmBillRelationTypeListPlugin extends AbstractListPlugin implements ClickListener {

	/**
	 * 启用
	 */
	public static final String BTN_ENABLE = "enable";

	/**
	 * 禁用
	 */
	public static final String BTN_DISABLE = "disable";

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		ListView view = (ListView) this.getView();
		ListSelectedRowCollection rows = view.getSelectedRows();
		if (!rows.isEmpty()) {
			Object[] pkArr = new Object[rows.size()];
			// Primary keys are taken in selection order and serve both the usage query and the
			// load.
			for(int i=0;i<rows.size();i++){
				pkArr[i]=rows.get(i).getPrimaryKeyValue();
			}
			StringBuilder sblog=new StringBuilder();
			// Enabling has no usage check; only disabling and deleting consult queryUseInfo.
			if (BTN_ENABLE.equals(key)) {
				// 启用
				if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "194JD185SVFC","bpm_billrelationtype", "4730fc5d000000ac")){
					// Without the permission the method returns before loading, so nothing is
					// saved or logged.
					this.getView().showTipNotification(ResManager.loadKDString("无“单据关系类型”的“启用”权限，请联系管理员。", "BpmBillRelationTypeListPlugin_13", "bos-wf-formplugin", new Object[0]));
					return;
				}
				MainEntityType entityType = EntityMetadataCache.getDataEntityType("bpm_billrelationtype");
				DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
				for (DynamicObject obj : objs) {
					// The name-number text is read before the flag is set, which does not change
					// the text since only name and number are read.
					sblog.append(obj.get("name")).append('-').append( obj.get("number")).append(',');
					obj.set("enable", '1');
				}
				// Here the records are saved before the log entry is written.
				BusinessDataServiceHelper.save(entityType, objs);
				String enableName = ResManager.loadKDString("启用", "BpmBillRelationTypeListPlugin_11", "bos-wf-formplugin", new Object[0]);
				WfUtils.addLog("bpm_billrelationtype",enableName,String.format(ResManager.loadKDString("关系类型%1$s被%2$s。", "BpmBillRelationTypeListPlugin_10", "bos-wf-formplugin", new Object[0]),sblog.substring(0,sblog.length()-1),enableName));
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BpmBillRelationTypeListPlugin_5", "bos-wf-formplugin", new Object[0]), 3000);
				view.updateView();
			} else if (BTN_DISABLE.equals(key)) {
				// 禁用
				if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "194JD185SVFC","bpm_billrelationtype", "47160c2b000000ac")){
					this.getView().showTipNotification(ResManager.loadKDString("无“单据关系类型”的“禁用”权限，请联系管理员。", "BpmBillRelationTypeListPlugin_14", "bos-wf-formplugin", new Object[0]));
					return;
				}
				String disableName = ResManager.loadKDString("禁用", "BpmBillRelationTypeListPlugin_9", "bos-wf-formplugin", new Object[0]);
				// A non-empty result means a configuration uses one of the types or the query
				// failed; either way the disable is refused.
				StringBuilder sb = queryUseInfo(Arrays.asList(pkArr), disableName);
				if(sb.length()>0){
					// The refusal covers every selected row, so no type is disabled even if only
					// one of several is referenced.
					this.getView().showTipNotification(ResManager.loadKDString("单据关系配置使用，不允许禁用。", "BpmBillRelationTypeListPlugin_4", "bos-wf-formplugin", new Object[0]), 3000);
				}else{
					MainEntityType entityType = EntityMetadataCache.getDataEntityType("bpm_billrelationtype");
					DynamicObject[] objs = BusinessDataServiceHelper.load(pkArr, entityType);
					for (DynamicObject obj : objs) {
						// The disabled state is stored as the char '0'; BpmBillRelationModelPlugin
						// lists only types whose enable is '1'.
						obj.set("enable", '0');
						sblog.append(obj.get("name")).append('-').append( obj.get("number")).append(',');
					}
					BusinessDataServiceHelper.save(entityType, objs);
					WfUtils.addLog("bpm_billrelationtype",disableName,String.format(ResManager.loadKDString("关系类型%1$s被%2$s。", "BpmBillRelationTypeListPlugin_10", "bos-wf-formplugin", new Object[0]),sblog.substring(0,sblog.length()-1),disableName));
					this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BpmBillRelationTypeListPlugin_6", "bos-wf-formplugin", new Object[0]), 3000);
					view.updateView();
				}
			}
		} else if (BTN_ENABLE.equals(key) || BTN_DISABLE.equals(key)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BpmBillRelationTypeListPlugin_1", "bos-wf-formplugin", new Object[0]), 3000);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		Object key = evt.getSource();
		if (key instanceof Delete) {
			//删除特殊校验
			ListSelectedRowCollection ids = evt.getListSelectedData();
			List<Object> list = collectionToList(ids);
			// The operation name is passed so that a failed query still yields a non-empty result
			// and cancels the delete.
			StringBuilder sb= queryUseInfo(list, ResManager.loadKDString("删除", "BpmBillRelationTypeListPlugin_12", "bos-wf-formplugin", new Object[0]));
			if(sb.length()>0){
				this.getView().showTipNotification(ResManager.loadKDString("单据关系配置使用，不允许删除。", "BpmBillRelationTypeListPlugin_2", "bos-wf-formplugin", new Object[0]), 3000);
				// Cancelling stops the delete for all selected types, not only the referenced
				// ones.
				evt.setCancel(Boolean.TRUE);
				return;
			}
		}else if (key instanceof Modify) {
			//修改特殊校验
			List<Object> list = collectionToList(evt.getListSelectedData());
			// Modify goes ahead with zero or one selected row and is cancelled for two or more.
			if(list.size()>1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BpmBillRelationTypeListPlugin_7", "bos-wf-formplugin", new Object[0]), 3000);
				evt.setCancel(Boolean.TRUE);
				return;
			}
		}else if (key instanceof StatusConvert) {
			StatusConvert sc = (StatusConvert) key;
			// Framework StatusConvert enable or disable is cancelled because itemClick performs
			// these changes itself.
			if (BTN_ENABLE.equals(sc.getOperateKey()) || BTN_DISABLE.equals(sc.getOperateKey())) {
				evt.setCancel(true);
				return;
			}
		}
	}

	/**
	 * 查询使用了这些关系类型的单据关系配置，非空结果表示不允许删除或禁用。
	 * @param ids 关系类型ID
	 * @param opName 操作名称
	 * @return 被使用的关系类型名称
     */
	private StringBuilder queryUseInfo(List<Object> ids, String opName) {
		// The SQL ends with "where a.fid in " and is completed by batchQueryByIn from the id
		// parameters. The join pairs each configuration with the type whose fnumber equals its
		// frelationtype, and column number is the configuration's own code.
		String sql = "select a.fnumber relationType, a.fname name, b.fnumber number "
			+ "from t_bpm_relationmodel b "
			+ "LEFT JOIN t_bpm_billrelationtype a on a.fnumber = b.frelationtype "
			+ "where a.fid in ";
		StringBuilder sb = new StringBuilder();
		StringBuilder log = new StringBuilder();
		DataSet ds = null;
		try {
			// The ids and a size of 100 go to formatInQueryParam, whose result batchQueryByIn
			// joins to the SQL prefix under the name bpm_relationQuery.
			ds = WfUtils.batchQueryByIn(sql, WfUtils.formatInQueryParam(ids, 100, false), "bpm_relationQuery", true);
			Iterator<Row> rows = ds.iterator();
			while(rows.hasNext()) {
				Row r = rows.next();
				// Only rows with a non-empty configuration number add the type name to the result;
				// a type used by two configurations appears twice, as in "T1,T1,".
				if(WfUtils.isNotEmpty(r.getString("number"))) {
					sb.append(r.get("name")).append(',');
				} else {
					log.append(r.get("name")).append(',');
				}
			}
		} catch(Exception e) {
			// On any exception a notice is shown and the result is made non-empty with opName, so
			// callers treat a failed check as "in use" and refuse.
			this.getView().showTipNotification(ResManager.loadKDString("存在单据关系配置的数据不允许操作。", "BpmBillRelationTypeListPlugin_3", "bos-wf-formplugin", new Object[0]), 3000);
			if (sb.length() == 0) {
				sb.append(opName);
			}
			return sb;
		} finally {
			// The DataSet is closed on both the normal and the exception path.
			if (ds != null) {
				ds.close();
			}
		}
		return sb;
	}
	/**
	 * Casts each primary key to Long, so the selected rows must carry Long keys; an empty
	 * selection gives an empty list.
	 */
	public static List<Object> collectionToList(ListSelectedRowCollection key){
		List<Object> list=new ArrayList<>();
		Iterator<ListSelectedRow> iterator = key.iterator();
		while (iterator.hasNext()){
			ListSelectedRow next = iterator.next();
			Long id = (Long) next.getPrimaryKeyValue();
			list.add(id);
		}
		return list;
	}
}
