/*
 * A relation entry that stands for a stack of bills. It keeps a layout form id and the business
 * keys of the stacked bills. Its card is a StackedBillCardData.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 堆叠类型的单据关系数据
 */
public class StackedBillRelation extends BillRelation {
    private String layoutFormId;
    private List<String> stackedBusKeys = new ArrayList<>();

    public StackedBillRelation() {
        // getCardData casts the inherited card data to StackedBillCardData, so this assignment is
        // what makes that cast succeed.
        this.cardData = new StackedBillCardData();
    }

    @Override
    public StackedBillCardData getCardData() {
        return (StackedBillCardData)super.getCardData();
    }

    public String getLayoutFormId() {
        return layoutFormId;
    }

    public void setLayoutFormId(String layoutFormId) {
        this.layoutFormId = layoutFormId;
    }

    public List<String> getStackedBusKeys() {
        return stackedBusKeys;
    }

    public void setStackedBusKeys(List<String> stackedBusKeys) {
        this.stackedBusKeys = stackedBusKeys;
    }

}
