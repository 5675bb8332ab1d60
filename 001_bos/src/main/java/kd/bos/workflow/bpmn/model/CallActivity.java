package kd.bos.workflow.bpmn.model;

public class CallActivity extends Activity {

    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    protected String skipCondition;

    public String getSkipCondition() {
        return skipCondition;
    }

    protected String calledWay;

    public String getCalledWay() {
        return calledWay;
    }

    protected String addressKey;

    public String getAddressKey() {
        return addressKey;
    }

    protected String callProcessNumber;

    public String getCallProcessNumber() {
        return callProcessNumber;
    }

    protected String floatLayerBillSummary;

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

}
