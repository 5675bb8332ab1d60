/*
 * Adds and updates a user's task in a DingTalk approval instance through
 * DingdingMessageUtils.post. createTodo needs the processInstanceId from createProcessInstance.
 * updateTodoStatus needs the task_id from createTodo's answer together with that same instance id.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.DingdingTodoInfo;

/**
 * 钉钉待办任务
 */
public class DingdingTodoUtils {

    /** Adds the user's task to the approval instance. The answer carries tasks[0].task_id. */
    public static JSONObject createTodo(Long agentId, String accessToken, DingdingTodoInfo todoInfo) {
        JSONObject task = new JSONObject();
        task.put("userid", todoInfo.getUserId());
        task.put("url", todoInfo.getTodoUrl());
        JSONArray tasks = new JSONArray();
        tasks.add(task);
        JSONObject request = new JSONObject();
        request.put("agentid", agentId);
        request.put("process_instance_id", todoInfo.getProcessInstanceId());
        request.put("tasks", tasks);
        JSONObject body = new JSONObject();
        body.put("request", request);
        return DingdingMessageUtils.post("topapi/process/workrecord/task/create", accessToken, body);
    }

    /** Sets the status and result of one task of the approval instance. */
    public static JSONObject updateTodoStatus(Long agentId, String accessToken, String processInstanceId, Long taskId,
            String status, String result) {
        // Each call changes exactly one task, named by taskId, within the given instance.
        JSONObject task = new JSONObject();
        task.put("task_id", taskId);
        task.put("status", status);
        task.put("result", result);
        JSONArray tasks = new JSONArray();
        tasks.add(task);
        JSONObject request = new JSONObject();
        request.put("agentid", agentId);
        request.put("process_instance_id", processInstanceId);
        request.put("tasks", tasks);
        JSONObject body = new JSONObject();
        body.put("request", request);
        return DingdingMessageUtils.post("topapi/process/workrecord/task/update", accessToken, body);
    }
}
