/*
 * Builds WeLink to-dos for a workflow task and records how their push went. transformTodo makes
 * one to-do per receiver from their WeLink accounts, which it reads through
 * DingdingCommonUtil.getOpenIds. After the push, updateWelinkTodoState writes one msg_welinktodo
 * row per receiver, found again by task id and user id, so a repeated push updates the same row
 * instead of adding one.
 */
package kd.bos.workflow.engine.msg.util.welink;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;

/**
 * The WeLink channel's to-dos: one per receiver with a WeLink account, and their push state per
 * task and receiver (msg_welinktodo).
 */
public class WeLinkCommonUtil {
    /** The account type of WeLink in the host's account mapping. */
    private static final int WELINKTYPEID = 4;
    private static final String ENTITY = "msg_welinktodo";

    private WeLinkCommonUtil() {
    }

    /**
     * The to-do of every receiver that has a WeLink account. The receiver's own user id is kept
     * in the applicant field, which the handler swaps around the push.
     */
    public static List<WeLinkTodoInfo> transformTodo(MessageContext ctx, ToDoInfo info, WeLinkTodoType type) {
        List<WeLinkTodoInfo> todos = new ArrayList<>();
        // Receivers without a WeLink account get no to-do and so no state row.
        List<MessageUser> users = DingdingCommonUtil.getOpenIds(info.getUserIds(), WELINKTYPEID);
        for (MessageUser user : users) {
            WeLinkTodoInfo todo = new WeLinkTodoInfo();
            // Example: task 88 and user 1001 give "88_1001", so each receiver's to-do has its own
            // id.
            todo.setTaskId(info.getTaskId() + "_" + user.getUserId());
            todo.setTitle(info.getTitle());
            todo.setTaskDesc(info.getContent());
            todo.setTaskUrl(info.getUrl());
            todo.setUserId(user.getOpenId());
            // stateRow parses this field back with Long.valueOf, so it must hold the numeric user
            // id when the state is written.
            todo.setApplicantUserId(String.valueOf(user.getUserId()));
            todo.setTodoType(type.getNumber());
            todos.add(todo);
        }
        return todos;
    }

    /**
     * Records the push of each receiver's to-do: pushed ones with result "true", failed ones with
     * result "false" and one more retry.
     */
    public static void updateWelinkTodoState(Long procInstId, ToDoInfo info, List<WeLinkTodoInfo> success,
            List<WeLinkTodoInfo> errors, WeLinkTodoType type) {
        // Both lists must be non-null; their sizes only presize the row list.
        List<DynamicObject> rows = new ArrayList<>(success.size() + errors.size());
        for (WeLinkTodoInfo todo : success) {
            rows.add(stateRow(procInstId, info, todo, type, true));
        }
        for (WeLinkTodoInfo todo : errors) {
            rows.add(stateRow(procInstId, info, todo, type, false));
        }
        // No save call is made when neither list has a to-do.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject stateRow(Long procInstId, ToDoInfo info, WeLinkTodoInfo todo, WeLinkTodoType type, boolean pushed) {
        Long userId = Long.valueOf(todo.getApplicantUserId());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,taskid,procinstid,userid,openid,state,result,retries,appname,modifydate",
                new QFilter[] { new QFilter("taskid", "=", info.getTaskId()), new QFilter("userid", "=", userId) });
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("taskid", info.getTaskId());
            row.set("userid", userId);
            // A new row starts with no retries, before the failure count below is applied.
            row.set("retries", 0);
        }
        row.set("procinstid", procInstId);
        row.set("openid", todo.getUserId());
        row.set("state", type.getNumber());
        row.set("result", String.valueOf(pushed));
        row.set("appname", todo.getAppName());
        if (!pushed) {
            // Only failures raise the count, and a later success keeps it; e.g. two failed pushes
            // and then one success leave retries at 2.
            row.set("retries", row.getInt("retries") + 1);
        }
        row.set("modifydate", new Date());
        return row;
    }
}
