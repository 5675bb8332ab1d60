package kd.bos.workflow.bizflow.graph.model;

public class BillCardTpl {
}
