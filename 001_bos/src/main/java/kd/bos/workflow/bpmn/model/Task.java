package kd.bos.workflow.bpmn.model;

public class Task extends Activity {

}
