package kd.bos.workflow.engine.delegate;

public interface VariableScope {

    Object getVariable(String variableName);

    boolean hasVariable(String variableName);
}
