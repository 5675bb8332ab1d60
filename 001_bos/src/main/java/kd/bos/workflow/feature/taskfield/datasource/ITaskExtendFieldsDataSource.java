package kd.bos.workflow.feature.taskfield.datasource;

public interface ITaskExtendFieldsDataSource {
}
