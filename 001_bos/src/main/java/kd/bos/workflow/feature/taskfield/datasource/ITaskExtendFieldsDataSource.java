/*
 * Contract for reading a task's extended fields: from an entity number, business key, params and
 * field names, it returns one TaskBusinessFieldInfo.
 */
package kd.bos.workflow.feature.taskfield.datasource;

import java.util.Map;

import kd.bos.workflow.feature.taskfield.TaskBusinessFieldInfo;

/** Where a task's extended business fields take their values from. */
public interface ITaskExtendFieldsDataSource {

    TaskBusinessFieldInfo getValue(String entityNumber, String businessKey, Map<String, Object> params, String... fields);
}
