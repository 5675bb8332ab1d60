/*
 * Copies business-document values into the extended fields of a workflow task. setTaskBizField
 * reads the field mapping JSON stored on the bill subject model for the task's entity and asks a
 * data source for each mapped value. It writes each value onto the task's dynamic object and
 * gathers the per-field display formats into the task's business format. A failure inside the
 * mapping loop is logged and swallowed, so fields set before it stay set.
 */
package kd.bos.workflow.feature.taskfield;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.feature.taskfield.datasource.ITaskExtendFieldsDataSource;

/**
 * @Description 流程任务对象拓展字段helper
 */
public class TaskExtendFieldHelper {

    private static Log logger = LogFactory.getLog(TaskExtendFieldHelper.class);

    private static final String STR_ISFORMAT = "isFormat";

    public static void setTaskBizField(TaskEntity task) {

        BillSubjectModelEntity billSubjectModel =
            Context.getCommandContext().getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(task.getEntityNumber());

        // 单据id
        String billId = billSubjectModel.getBillId();
        // Blank mapping info means no extended fields are configured, so nothing is written and
        // the business format is left as it was.
        String businessFieldMappingInfo = billSubjectModel.getBusinessFieldMappingInfo();
        if (StringUtils.isBlank(businessFieldMappingInfo)) {
            return;
        }
        try {
            ITaskExtendFieldsDataSource extendFieldsDataSource =
                TaskExtendFieldsFactory.getInstance().createTaskExtendFieldsDataSource("dynobject");
            // One params map is shared by all mappings: entry and entityId stay fixed, while
            // isFormat is overwritten for each mapping before its getValue call.
            Map<String, Object> params = new HashMap<String, Object>();
            Map<String, String> entryArr = new HashMap<>(3);
            params.put("entry", entryArr);
            params.put("entityId", billId);
            // Each entry carries mapping (source field paths separated by semicolons), fieldlist
            // (the target task field) and an optional isFormat flag that defaults to false.
            List<Map<String, Object>> mappingInfos =
                SerializationUtils.fromJsonString(businessFieldMappingInfo, List.class);
            JSONObject fieldFormat = new JSONObject();
            mappingInfos.forEach(map -> {
                // 值
                String businessFields = (String)map.get("mapping");
                // 待拓展字段
                String taskField = (String)map.get("fieldlist");
                Boolean isFormat = map.get(STR_ISFORMAT) != null ? (Boolean)map.get(STR_ISFORMAT) : Boolean.FALSE;
                params.put(STR_ISFORMAT, isFormat);
                // For example, "amount;customer.name" gives two paths, and the data source merges
                // them into one value.
                String[] arr = businessFields.split(";");
                // 任务实体存在多字段设置
                TaskBusinessFieldInfo info = extendFieldsDataSource.getValue(task.getEntityNumber(),
                    task.getBusinessKey(), params, arr);
                Object value = info.getValue();
                // biz_str1 and biz_str2 take the text of a non-blank value, cut to 255
                // characters.
                if (StringUtils.isNotBlank(value)
                    && ("biz_str1".equals(taskField) || "biz_str2".equals(taskField))) {
                    value = StringUtils.substring(String.valueOf(value), 0, 255);
                }
                task.getDynamicObject().set(taskField, value);
                // Formats are keyed by target task field, so a later mapping to the same field
                // replaces the earlier mapping's format.
                if (!info.getFormat().isEmpty()) {
                    fieldFormat.put(taskField, info.getFormat());
                }
            });
            if (!fieldFormat.isEmpty()) {
                // Only the first 255 characters of the serialized format map are stored.
                task.setBusinessFormat(StringUtils.substring(SerializationUtils.toJsonString(fieldFormat), 0, 255));
            }

        } catch (Exception e) {
            // 捕获异常，不影响正常值的设置
            logger.info("setTaskBizField_fail: " + e.getMessage());
        }
    }

}
