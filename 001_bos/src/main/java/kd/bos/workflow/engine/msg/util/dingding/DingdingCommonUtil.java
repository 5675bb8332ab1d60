/*
 * Looks up receivers' instant-messaging accounts and keeps the DingTalk side of workflow to-dos in
 * two entities. getOpenIds maps user ids to channel accounts for a given account type and is also
 * used by the other messaging channels. getDingTpl and saveDingTpl read and upsert one approval
 * template row per DingTalk app and bill type in wf_msg_dingtpl; both are keyed by the agent id of
 * the cached "dingding" channel. saveDingTodo adds an open wf_msg_dingtodo row for each create
 * call, which getdingTodoInfo and getDingProcessInstance later read back and updateDingTodo marks
 * done.
 */
package kd.bos.workflow.engine.msg.util.dingding;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;

/**
 * Helpers of the instant-messaging channels (DingTalk, WeChat Work, WeLink): the users' accounts
 * on the channel and the text of to-do cards.
 */
public class DingdingCommonUtil {
    /** The DingTalk to-dos created per workflow task and receiver; status "0" open, "1" done. */
    private static final String DINGTODO = "wf_msg_dingtodo";
    /** The DingTalk approval template of each bill type, per DingTalk app (agent id). */
    private static final String DINGTPL = "wf_msg_dingtpl";
    /**
     * Number of the cached message channel whose agent id identifies the DingTalk app.
     */
    private static final String DINGDING = "dingding";
    private static final String OPEN = "0";
    private static final String DONE = "1";
    /**
     * Compared with the "code" of a create call's answer; it has the same text as OPEN but a
     * different meaning.
     */
    private static final String SUCCESS = "0";

    private DingdingCommonUtil() {
    }

    /**
     * The channel accounts of the users, from the host's account mapping (t_bas_immapping) of the
     * channel type, with the encrypted account the relayed public channel addresses; users without
     * an account are left out.
     */
    public static List<MessageUser> getOpenIds(List<Long> userIds, int imTypeId) {
        List<MessageUser> users = new ArrayList<>();
        // An empty list returns at once, so no statement with an empty IN () is built.
        if (userIds == null || userIds.isEmpty()) {
            return users;
        }
        // The type id is the first parameter and the user ids follow in order. For three users the
        // clause ends "IN (?,?,?)" with parameters [type, id1, id2, id3].
        StringBuilder sql = new StringBuilder("SELECT FUserID, FOpenID, FEncryOpenID FROM t_bas_immapping WHERE FIMTypeID = ? AND FUserID IN (");
        List<Object> params = new ArrayList<>(userIds.size() + 1);
        params.add(imTypeId);
        for (int i = 0; i < userIds.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(userIds.get(i));
        }
        sql.append(')');
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds", DBRoute.base, sql.toString(), params.toArray())) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                String openId = row.getString("FOpenID");
                // Mapping rows with an empty account are skipped; the name and the fourth
                // constructor value are left null.
                if (WfUtils.isNotEmpty(openId)) {
                    MessageUser user = new MessageUser(row.getLong("FUserID"), openId, null, null);
                    // The encrypted account is copied as stored and may be null.
                    user.setEncryOpenId(row.getString("FEncryOpenID"));
                    users.add(user);
                }
            }
        }
        return users;
    }

    /**
     * The text of a card in the receiver's language: a multi-language value ({"zh_CN": ...}) gives
     * that language's text; long texts are cut like message titles.
     */
    public static String wrapContent(String lang, String text) {
        // Null or empty text is returned unchanged, without getTitle.
        if (WfUtils.isEmpty(text)) {
            return text;
        }
        String value = text;
        // Text that is not a JSON object is used whole, in every language.
        if (WfUtils.isJSONObject(text)) {
            String langValue = JSONObject.parseObject(text).getString(lang);
            // When the JSON has no text for lang, the raw JSON text is kept and goes to getTitle
            // as it is.
            if (WfUtils.isNotEmpty(langValue)) {
                value = langValue;
            }
        }
        return MessageServiceUtil.getTitle(value);
    }

    /**
     * The open DingTalk to-dos of the task for its receivers (all receivers when it names none):
     * each as {"taskid": DingTalk task id, "processinstanceid": DingTalk instance id}.
     */
    public static JSONArray getdingTodoInfo(ToDoInfo info) {
        JSONArray todos = new JSONArray();
        List<QFilter> filters = new ArrayList<>(3);
        // Only open rows of this workflow task are read, so to-dos already marked done by
        // updateDingTodo are left out.
        filters.add(new QFilter("taskid", "=", info.getTaskId()));
        filters.add(new QFilter("status", "=", OPEN));
        // Without receivers the filter is omitted and every open row of the task is returned.
        if (info.getUserIds() != null && !info.getUserIds().isEmpty()) {
            filters.add(new QFilter("userid", "in", info.getUserIds()));
        }
        for (DynamicObject row : QueryServiceHelper.query(DINGTODO, "dtodoid,dprocinstid", filters.toArray(new QFilter[0]))) {
            // Rows of failed create calls have no DingTalk task id, because saveDingTodo sets it
            // only on success, so they are skipped.
            if (WfUtils.isNotEmpty(row.getString("dtodoid"))) {
                JSONObject todo = new JSONObject();
                todo.put("taskid", row.getString("dtodoid"));
                todo.put("processinstanceid", row.getString("dprocinstid"));
                todos.add(todo);
            }
        }
        return todos;
    }

    /**
     * The DingTalk approval template of the bill type in the channel's app: "ishastpl" with its
     * "tplid", "tplname" and "tpldescription" when one was made under this name; otherwise
     * "ishastpl" false and, when the bill type's name changed since, the old template's code as
     * "tplcode". Null when the DingTalk channel has no app id.
     */
    public static JSONObject getDingTpl(String entityNumber, String entityName) {
        // Without an agent id there is no app to hold templates, so callers get null rather than a
        // template answer.
        String agentId = getAgentId();
        if (WfUtils.isEmpty(agentId)) {
            return null;
        }
        JSONObject tpl = new JSONObject();
        // The default false is what the early return below carries.
        tpl.put("ishastpl", Boolean.FALSE);
        DynamicObject row = QueryServiceHelper.queryOne(DINGTPL, "tplid,tplname,tpldescription",
                new QFilter[] {new QFilter("agentid", "=", agentId), new QFilter("entitynumber", "=", entityNumber)});
        if (row == null || WfUtils.isEmpty(row.getString("tplid"))) {
            return tpl;
        }
        // The match is on the saved name. Example: a template saved as "Expense claim" while
        // entityName is now "Expense refund" gives ishastpl false and tplcode set to the old
        // template id. A null entityName always takes the else branch.
        if (entityName != null && entityName.equals(row.getString("tplname"))) {
            tpl.put("ishastpl", Boolean.TRUE);
            tpl.put("tplid", row.getString("tplid"));
            tpl.put("tplname", row.getString("tplname"));
            tpl.put("tpldescription", row.getString("tpldescription"));
        } else {
            tpl.put("tplcode", row.getString("tplid"));
        }
        return tpl;
    }

    /** The DingTalk approval instance already linked to the workflow process, if any. */
    public static String getDingProcessInstance(Long procInstId) {
        // The first row with a DingTalk instance id wins; the query gives no order, so rows of one
        // process are expected to share it.
        for (DynamicObject row : QueryServiceHelper.query(DINGTODO, "dprocinstid",
                new QFilter[] {new QFilter("procinstid", "=", procInstId)})) {
            if (WfUtils.isNotEmpty(row.getString("dprocinstid"))) {
                return row.getString("dprocinstid");
            }
        }
        return null;
    }

    /** Keeps the template that the create call made for the bill type (one row per app and bill type). */
    public static void saveDingTpl(MessageContext ctx, DingdingTodoInfo todoInfo, Map<String, Object> resultMap) {
        // Nothing is saved when the answer has no template id or the channel has no agent id.
        Object tplId = resultMap == null ? null : resultMap.get("tplid");
        String agentId = getAgentId();
        if (WfUtils.isEmptyString(tplId) || WfUtils.isEmpty(agentId)) {
            return;
        }
        // Loading the existing row first keeps one row per agent id and bill type, and a new
        // template id overwrites the old one.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(DINGTPL, "id,agentid,entitynumber,tplid,tplname,tpldescription,modifydate",
                new QFilter[] {new QFilter("agentid", "=", agentId), new QFilter("entitynumber", "=", ctx.getEntityNumber())});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(DINGTPL);
            row.set("agentid", agentId);
            row.set("entitynumber", ctx.getEntityNumber());
            // The create date is set only on new rows; updates change the modify date alone.
            row.set("createdate", new Date());
        }
        row.set("tplid", String.valueOf(tplId));
        row.set("tplname", todoInfo.getTplName());
        row.set("tpldescription", todoInfo.getTplDescription());
        row.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Records the create call of a receiver's to-do with its answer: the DingTalk task and instance
     * ids when it succeeded, the answer's description either way.
     */
    public static void saveDingTodo(Long procInstId, Long taskId, Long userId, DingdingTodoInfo todoInfo,
            Map<String, Object> resultMap) {
        // Success needs the code to equal the string "0".
        boolean success = resultMap != null && SUCCESS.equals(resultMap.get("code"));
        // Each call adds a new row, so repeated create calls for the same task and user leave
        // several rows.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DINGTODO);
        row.set("procinstid", procInstId);
        row.set("taskid", taskId);
        row.set("userid", userId);
        if (success) {
            row.set("dtodoid", String.valueOf(resultMap.get("taskid")));
            row.set("dprocinstid", String.valueOf(resultMap.get("processinstanceid")));
        }
        // Failed calls are also stored as open; getdingTodoInfo skips them because dtodoid is not
        // set.
        row.set("status", OPEN);
        // The description is kept for both outcomes.
        row.set("result", resultMap == null ? null : String.valueOf(resultMap.get("description")));
        row.set("createdate", new Date());
        row.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /** Marks the DingTalk to-dos (by DingTalk task id) as done. */
    public static void updateDingTodo(List<String> dingTaskIds) {
        if (dingTaskIds == null || dingTaskIds.isEmpty()) {
            return;
        }
        // All rows with these DingTalk ids are loaded whatever their status, so marking done again
        // only refreshes modifydate.
        DynamicObject[] rows = BusinessDataServiceHelper.load(DINGTODO, "id,status,modifydate",
                new QFilter[] {new QFilter("dtodoid", "in", dingTaskIds)});
        for (DynamicObject row : rows) {
            row.set("status", DONE);
            row.set("modifydate", new Date());
        }
        // All rows go in one save call.
        SaveServiceHelper.save(rows);
    }

    /**
     * Null when the "dingding" channel is not in the cache.
     */
    private static String getAgentId() {
        MsgChannelInfo channel = MsgServiceCache.getMsgChannel(DINGDING);
        return channel == null ? null : channel.getAgentid();
    }
}
