/*
 * Repairs the business fields stored on workflow task rows, in bounded batches per run. The input
 * is a JSON object that maps entity numbers to "yyyy-MM-dd HH:mm:ss" cursor times. For each entry
 * handled, execute loads the newest tasks of that entity created at or before the cursor and lets
 * TaskExtendFieldHelper fill their business fields. It then writes those values into t_wf_task
 * with a batched UPDATE and moves the cursor or drops the entry. The remaining map is saved back
 * to the wf_confcenter record, so repeated runs walk each entity's tasks backwards in time until
 * none are left.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.feature.taskfield.TaskExtendFieldHelper;

/**
 * 分批更新指定实体任务的业务字段
 */
public class RepairTaskBusinessFieldCmd implements Command<Void> {

    private static final int UPDATE_SIZE = 300;
    private static final int UPDATE_TIMES = 5;
    private static final String KEY_SIZE = "workflow.task.needUpdateExtField.size";
    private static final String KEY_TIMES = "workflow.task.needUpdateExtField.times";
    private String entityNumbers;
    private Log logger = LogFactory.getLog(RepairTaskBusinessFieldCmd.class);
    public RepairTaskBusinessFieldCmd(String entityNumbers){
        this.entityNumbers = entityNumbers;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        String confValue;
        if(StringUtils.isBlank(entityNumbers)){
            return null;
        }
        Map<String,Object> needUpdateMap = (Map<String, Object>)SerializationUtils.fromJsonString(entityNumbers, Map.class);
        Object confSize = WfConfigurationUtil.getConfigCenterVal(KEY_SIZE);
        Object confTimes = WfConfigurationUtil.getConfigCenterVal(KEY_TIMES);
        // Config center values replace the defaults of 300 tasks per batch and 5 entities per run.
        // The (int) cast throws ClassCastException unless the config center returns an Integer.
        int size = StringUtils.isNotBlank(confSize) ? (int)confSize : UPDATE_SIZE;
        int times = StringUtils.isNotBlank(confTimes) ? (int)confTimes : UPDATE_TIMES;
        int handledEntities = 0;
        //拿到业务字段
        LinkedHashMap<String, String> taskField = getTaskField();
        Iterator<Map.Entry<String, Object>> iter = needUpdateMap.entrySet().iterator();
        // The limit counts entities, not tasks. With the default of 5 and 8 pending entries, 3
        // entries are left untouched for the next run, with their original cursor times.
        while (iter.hasNext() && handledEntities < times) {
            handledEntities ++;
            Map.Entry<String, Object> entry = iter.next();
            String entityNumber = entry.getKey();
            Date date;
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = format.parse((String) entry.getValue());
            } catch (Exception e) {
                // If the cursor cannot be parsed, the current time is used, so every task of the
                // entity up to now is a candidate.
                date = new Date();
                logger.info("日期转换报错：" + e.getMessage());
            }
            TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
            EntityQueryBuilder<TaskEntity> queryBuilder = taskEntityManager.createQueryBuilder();
            queryBuilder.addFilter("entitynumber", "=", entityNumber);
            queryBuilder.addFilter("createdate", "<=", date);
            queryBuilder.setLimit(size).orderBy("createdate desc");
            List<TaskEntity> tasks = taskEntityManager.findByQueryBuilder(queryBuilder);
            List<Object[]> params = new ArrayList<>();
            tasks.forEach(t -> {
                // Parameter order must match the generated SQL: the business field values in
                // taskField's iteration order, then the extend format, then the task id for the
                // WHERE clause.
                List<Object> param = new ArrayList<>(taskField.size());
                TaskExtendFieldHelper.setTaskBizField(t);
                DynamicObject dynamicObject = t.getDynamicObject();
                taskField.forEach((key, f) -> param.add(dynamicObject.get(key)));
                param.add(t.getBusinessFormat());
                param.add(t.getId());
                params.add(param.toArray());
            });
            if (WfUtils.isNotEmptyForCollection(tasks)) {
                StringBuilder sql = new StringBuilder();
                sql.append("update t_wf_task set ");
                // The key is the wf_task property name, used above to read the value; f is its
                // alias, used here as the column name.
                taskField.forEach((key, f) -> sql.append(f).append("=?, "));
                sql.append("fextendformat = ? ");
                sql.append("where fid = ?");
                try {
                    WfDBUtils.executeBatch(sql.toString(), params, size);
                } catch (Exception e) {
                    logger.info("批量更新业务字段失败：" + e.getMessage());
                } finally {
                    // This runs whether or not the batch threw. A full batch means older tasks may
                    // remain. With size 300, the entry's cursor becomes the create date of the
                    // 300th (oldest) task in this batch. Because the filter is "<=", the next run
                    // reads that boundary time again. A short batch means the entity is done, so
                    // its entry is removed through the iterator, which is the only safe way to
                    // delete during this loop.
                    if (tasks.size() == size) {
                        needUpdateMap.put(entityNumber, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tasks.get(size - 1).getCreateDate()));
                    } else {
                        iter.remove();
                    }
                }
            } else {
                // No tasks at or before the cursor means nothing is left to repair for this
                // entity.
                iter.remove();
            }
        }
        // The saved map holds only unfinished entities, each with its advanced or unchanged
        // cursor.
        confValue = SerializationUtils.toJsonString(needUpdateMap);
        updateNeedUpdateExtFieldEntitynumbers(confValue);
        return null;
    }

    /**
     * Collects every wf_task property whose name contains "biz_", mapped to its alias. The
     * LinkedHashMap keeps one iteration order, which both the parameter arrays and the SQL text
     * rely on within a run.
     */
    private LinkedHashMap<String, String> getTaskField() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("wf_task");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()){
            if(entry.getKey().contains("biz_")){
                IDataEntityProperty property = entry.getValue();
                map.put(entry.getKey(), property.getAlias());
            }
        }
        return map;
    }

    private void updateNeedUpdateExtFieldEntitynumbers(String value) {
        QFilter filter = new QFilter("key", "=", "workflow.task.needUpdateExtFieldEntitynumbers");
        // If no config record with this key exists, nothing is saved and the same entities are
        // processed again from their old cursors next time.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value", new QFilter[]{filter});
        if(dynamicObject != null){
            dynamicObject.set("value", value);
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }
}
