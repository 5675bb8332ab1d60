/*
 * Creates and ends DingTalk approval instances for to-dos, posting through
 * DingdingMessageUtils.post. An instance needs the process code of a template made by
 * DingdingTemplateUtils. Its process_instance_id is what DingdingTodoUtils needs to add tasks, and
 * what updateProcessInstanceStatus later ends.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.DingdingTodoInfo;

/**
 * 钉钉审批实例
 */
public class DingdingProcessInstanceUtils {

    /**
     * Creates the approval instance of the to-do's template, started by its originator. The answer
     * carries result.process_instance_id.
     */
    public static JSONObject createProcessInstance(Long agentId, String accessToken, DingdingTodoInfo todoInfo) {
        // The form values are named title and content, matching the two text fields that
        // createTemplate puts in the template.
        JSONArray values = new JSONArray();
        values.add(formValue("title", todoInfo.getTitle()));
        values.add(formValue("content", todoInfo.getContent()));
        JSONObject request = new JSONObject();
        request.put("agentid", agentId);
        request.put("process_code", todoInfo.getTplProcessCode());
        request.put("originator_user_id", todoInfo.getOriginatorUserId());
        request.put("title", todoInfo.getTitle());
        // The instance address falls back to the to-do's own address when instanceUrl is null.
        request.put("url", todoInfo.getInstanceUrl() != null ? todoInfo.getInstanceUrl() : todoInfo.getTodoUrl());
        request.put("form_component_values", values);
        JSONObject body = new JSONObject();
        body.put("request", request);
        return DingdingMessageUtils.post("topapi/process/workrecord/create", accessToken, body);
    }

    /** Ends the approval instance with the given status and result. */
    public static JSONObject updateProcessInstanceStatus(Long agentId, String accessToken, String processInstanceId,
            String status, String result) {
        JSONObject request = new JSONObject();
        request.put("agentid", agentId);
        request.put("process_instance_id", processInstanceId);
        request.put("status", status);
        request.put("result", result);
        JSONObject body = new JSONObject();
        body.put("request", request);
        return DingdingMessageUtils.post("topapi/process/workrecord/update", accessToken, body);
    }

    /**
     * A null value is sent as an empty string, so the form always has both entries.
     */
    private static JSONObject formValue(String name, String value) {
        JSONObject v = new JSONObject();
        v.put("name", name);
        v.put("value", value == null ? "" : value);
        return v;
    }
}
