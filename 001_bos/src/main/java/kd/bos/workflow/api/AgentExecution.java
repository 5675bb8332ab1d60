package kd.bos.workflow.api;

public interface AgentExecution {

    String getBusinessKey();

    String getEntityNumber();
}
