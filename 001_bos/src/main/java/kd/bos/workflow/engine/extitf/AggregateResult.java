package kd.bos.workflow.engine.extitf;

public class AggregateResult {

    private boolean over;

    public boolean isOver() {
        return over;
    }

    private String billPks;

    public String getBillPks() {
        return billPks;
    }
}
