/*
 * Looks up a chosen user's DingTalk to-do items and fills the form's entry list with them,
 * optionally matched against the to-do records stored locally for that user. A click on the query
 * button runs query(), which resolves the user's open ID through getOpenIdByUserId and pages
 * through MessageServiceHelper.queryDDTask 50 items at a time. Unless the status field is -1,
 * getDingTodoRecords then loads the local records, and query() splits them into ones whose to-do
 * ID came back from the remote query and ones that did not. Remote items fill the first rows, and
 * the unmatched local records are appended after them.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 辅助类插件，用于查询用户的钉钉待办，并与本地的钉钉待办记录对照后填入列表。
 */
public class WorkflowSearchDDTaskListPlugin extends AbstractWorkflowPlugin {

	private static final String BTN_QUERY = "btnquery";
	private static final String BTN_QUERY_AGAIN = "btnqueryagain";
	private static final String USER_ID = "user";
	private static final String ENTRY_ENTITY = "entryentity";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the query button gets a click listener, so click() reacts to nothing else.
		addClickListeners(BTN_QUERY);
		
		WorkflowUserUtil.showUsersAddCustomParam(getView(), USER_ID);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The query-again button starts hidden, and nothing here shows it again.
		getView().setVisible(false, BTN_QUERY_AGAIN);
		getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, 1);
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control)evt.getSource();
		String key = ctrl.getKey();
		
		if(BTN_QUERY.equals(key)) {
			query();
		}
	}
	
	private void query() {
		// 清空界面的列表
		getModel().deleteEntryData(ENTRY_ENTITY);
		
		// 获取用户
		DynamicObject userObject = (DynamicObject)getModel().getValue(USER_ID);
		if(null == userObject) {
			getView().showErrorNotification(ResManager.loadKDString("用户不可为空", "WorkflowSearchDDTaskListPlugin_1", "bos-wf-formplugin"));
			return;
		}
		String userId = userObject.getPkValue().toString();
		
		// 根据用户获取其钉钉账号
		String openId = getOpenIdByUserId(userId);
		if(WfUtils.isEmpty(openId)) {
			getView().showErrorNotification(ResManager.loadKDString("该用户的钉钉账号为空", "WorkflowSearchDDTaskListPlugin_2", "bos-wf-formplugin"));
			return;
		}
		
		// 查询的待办状态
		boolean statusZero = true;
		// A status of -1 still goes to the remote query but turns off the local comparison, so
		// partA and partB stay empty.
		long status = Long.parseLong((String)getModel().getValue("status"));
		if(status == -1l) {
			statusZero = false; // 不对照本地的待办记录
		}
		
		boolean hasMore = false; // 是否有更多的待办记录
		int pageSize = 0; // 已取得的待办记录数，也是下次请求的偏移量
		List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();// 存放多次请求的响应记录
		Set<String> todoIds = new HashSet<String>(); // 存放待办id
		
		do {
			long count = 50; // 每次请求取50条
			// The offset is the number of items fetched so far. For example, 120 remote items are
			// fetched at offsets 0, 50 and 100, and the last page of 20 ends the loop.
			long offSet = pageSize;
			Map<String, Object> retObject = MessageServiceHelper.queryDDTask(openId, offSet, count, status);
			hasMore = false;
			
			// A null response or one without errcode leaves hasMore false, which ends the loop.
			if(null != retObject && null != retObject.get("errcode")) { // 处理响应的内容
				long errcode = (Long) retObject.get("errcode");
				// A nonzero errcode shows the code and message and abandons the whole query,
				// including pages already fetched.
				if(0l != errcode) {
					getView().showErrorNotification(String.format(ResManager.loadKDString("接口调用失败。errcode:%1$s,errmsg:%2$s", "WorkflowSearchDDTaskListPlugin_3", "bos-wf-formplugin"), errcode, retObject.get("errmsg").toString()));
					return ;
				}
				else {
					// The has_more flag is trusted only while a page is full; a short or empty
					// page forces the loop to stop.
					hasMore = (Boolean)retObject.get("has_more"); 
					List<Map<String, String>> results = (List<Map<String,String>>) retObject.get("result");
					if(null != results && results.size() > 0) {
						int retSize = results.size();
						resultData.addAll(results); 
						for(int i = 0; i < retSize; i++) {
							Map<String,String> m = results.get(i);
							// The task IDs go into a set so the local records can be matched by
							// to-do ID in constant time.
							todoIds.add(m.get("taskId"));
						}
						
						pageSize += retSize;
						if(retSize < 50) {
							hasMore = false; // 不足一页，已取完
						}
					}
					else {
						hasMore = false; // 没有更多记录
					}
				}
			}
		} while(hasMore);

		// 将上面的响应条目合并到entry实体，所有待办
		
		Map<String, Map<String, String>> partA = new HashMap<String, Map<String, String>>(); // 包含在已知的待办记录中
		List<Map<String, String>> partB = new ArrayList<Map<String, String>>(); // 在已知的待办记录中没有的
		if(statusZero) {
			// 处理本地库中的待办记录
			List<Map<String, String>> records = getDingTodoRecords(userId);
			if(null != records && records.size() > 0) {
				for(Map<String, String> m : records) {
					String todoId = m.get("todoid");
					if(todoIds.contains(todoId)) {
						// When several local records share a to-do ID, the later one overwrites
						// the earlier in partA.
						partA.put(todoId, m);
					}
					else {
						partB.add(m);
					}
				}
			}
		}
		
		// Remote items and unmatched local records each get one row. For example, 120 remote items
		// plus 1 unmatched local record give 121 rows, and that local record lands at index 120.
		int totalSize = pageSize + partB.size();
		if(totalSize == 0) {
			// 查询到为空，不需要操作
			return;
		}
		// The entry was cleared at the start, so the new rows have indices 0 to totalSize-1, which
		// the loops below write by position.
		getModel().batchCreateNewEntryRow(ENTRY_ENTITY, totalSize);
		
		for(int i = 0; i < pageSize; i++) {
			Map<String, String> item = resultData.get(i);
			getModel().setValue("todoid", item.get("taskId"), i);
			getModel().setValue("dprocinstid", item.get("instanceId"), i);
			getModel().setValue("title", item.get("title"), i);
			
			Map<String, String> aMap = partA.get(item.get("taskId"));
			// Local task, process instance and creation date are filled in only when the remote
			// task ID has a matching local record.
			if(statusZero && null != aMap) {
				getModel().setValue("taskid", aMap.get("taskid"), i);
				getModel().setValue("procinstid", aMap.get("procinstid"), i);
				getModel().setValue("createdate", aMap.get("createdate"), i);
			}
		}

		int signIndex = pageSize;
		if(null != partB && partB.size() > 0) {
			// Unmatched local records have no remote title or remote instance ID, so only the
			// local fields are set.
			for(Map<String, String> bMap : partB) {
				getModel().setValue("todoid", bMap.get("todoid"), signIndex);
				getModel().setValue("taskid", bMap.get("taskid"), signIndex);
				getModel().setValue("procinstid", bMap.get("procinstid"), signIndex);
				getModel().setValue("createdate", bMap.get("createdate"), signIndex);
				
				signIndex++;
			}
		}
	}

	private String getOpenIdByUserId(String userId) {
		String openId = "";
		List<Object> params = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		// The user ID is bound as a parameter, not concatenated into the SQL.
		sb.append("SELECT FOpenID FROM t_bas_immapping WHERE FIMTypeID =2 AND FUserID = ?");
		params.add(Long.parseLong(userId));
		DynamicObjectCollection ObjectCollection = null;
		DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds.queryDingOpenId", DBRoute.base, sb.toString(), params.toArray());
		try {
			ObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
		} finally {
			// The data set is closed in finally even if the conversion throws.
			ds.close();
		}
		if (ObjectCollection != null && !ObjectCollection.isEmpty()) {
			// Only the first mapping row is used, and the method returns an empty string when no
			// row exists, which query() rejects.
			openId = ObjectCollection.get(0).getString("FOpenID");
		}
		return openId;
	}

	private List<Map<String, String>> getDingTodoRecords(String userId) {
		List<Map<String, String>> retList = new ArrayList<Map<String, String>>(); // 结果集合
		
		String selectFields = "userid,procinstid,taskid,dtodoid,createdate";
		QFilter idFilter = new QFilter("userid", "=", Long.parseLong(userId));
		QFilter[] filters = { idFilter };
		
		DynamicObjectCollection ObjectCollection = QueryServiceHelper.query("wf_msg_dingtodo", selectFields, filters);
		if(ObjectCollection != null && !ObjectCollection.isEmpty()) {
			for(DynamicObject dObject : ObjectCollection) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("procinstid", dObject.getString("procinstid"));
				m.put("taskid", dObject.getString("taskid"));
				m.put("todoid", dObject.getString("dtodoid"));
				m.put("createdate", dObject.getString("createdate"));
				retList.add(m);
			}
		}
		
		return retList;
	}
}
