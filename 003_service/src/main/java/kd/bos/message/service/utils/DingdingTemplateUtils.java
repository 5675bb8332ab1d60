/*
 * Creates the DingTalk approval template that this system's to-dos are filed under, posting
 * through DingdingMessageUtils.post. Its two text fields, title and content, are the names that
 * createProcessInstance later fills.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.api.DingdingTodoInfo;

/**
 * 钉钉审批模板
 */
public class DingdingTemplateUtils {

    /**
     * Creates an approval template that only lists tasks of this system (title and content
     * fields). The answer carries result.process_code.
     */
    public static JSONObject createTemplate(Long agentId, String accessToken, DingdingTodoInfo todoInfo) {
        JSONArray components = new JSONArray();
        components.add(textField("title"));
        components.add(textField("content"));
        JSONObject request = new JSONObject();
        request.put("agentid", agentId);
        request.put("name", todoInfo.getTplName());
        request.put("description", todoInfo.getTplDescription());
        request.put("fake_mode", Boolean.TRUE);
        request.put("form_component_list", components);
        JSONObject body = new JSONObject();
        // This endpoint takes its data under saveProcessRequest, not under request as the instance
        // and task calls do.
        body.put("saveProcessRequest", request);
        return DingdingMessageUtils.post("topapi/process/save", accessToken, body);
    }

    private static JSONObject textField(String label) {
        JSONObject props = new JSONObject();
        props.put("label", label);
        // Not required, which fits createProcessInstance sending an empty string for a null value.
        props.put("required", Boolean.FALSE);
        JSONObject field = new JSONObject();
        field.put("component_name", "TextField");
        field.put("props", props);
        return field;
    }
}
