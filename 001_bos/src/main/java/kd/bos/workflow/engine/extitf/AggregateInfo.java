package kd.bos.workflow.engine.extitf;

public class AggregateInfo {
}
