/*
 * Builds the card for a stack of bills instead of one bill. Bills are collected through addBill.
 * Each getter returns fixed content text, a space, and an aggregate of one field over the
 * collected bills. The function "sum" selects a formatted sum of the field, and any other
 * non-empty function selects a count of the bills. The getters do not read the bill set through
 * the inherited setBill.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

public class StackedBillCardData extends BillCardData {
    /**
     * Bills are kept in the order they were added, and the first one supplies the field metadata
     * used to format a sum.
     */
    private List<DynamicObject> bills = new ArrayList<>();
    private String nameFunction;
    private String departmentFunction;
    private String statusFunction;

    private String nameContent;
    private String departmentContent;
    private String statusContent;

    public String getNameFunction() {
        return nameFunction;
    }

    public void setNameFunction(String nameFunction) {
        this.nameFunction = nameFunction;
    }

    public String getDepartmentFunction() {
        return departmentFunction;
    }

    public void setDepartmentFunction(String departmentFunction) {
        this.departmentFunction = departmentFunction;
    }

    public String getStatusFunction() {
        return statusFunction;
    }

    public void setStatusFunction(String statusFunction) {
        this.statusFunction = statusFunction;
    }

    public String getNameContent() {
        return nameContent;
    }

    public void setNameContent(String nameContent) {
        this.nameContent = nameContent;
    }

    public String getDepartmentContent() {
        return departmentContent;
    }

    public void setDepartmentContent(String departmentContent) {
        this.departmentContent = departmentContent;
    }

    public String getStatusContent() {
        return statusContent;
    }

    public void setStatusContent(String statusContent) {
        this.statusContent = statusContent;
    }

    @Override
    public String getName() {
        return getShowValue(nameContent, nameField, nameFunction);
    }

    @Override
    public String getDepartment() {
        return getShowValue(departmentContent, departmentField, departmentFunction);
    }

    @Override
    public String getStatus() {
        return getShowValue(statusContent, statusField, statusFunction);
    }

    public void addBill(DynamicObject bill) {
        bills.add(bill);
    }

    /**
     * The result is always "content value" with one space, for example content "Bills" with a
     * count of 3 gives "Bills 3". A null content gives " 3", and if both parts are empty the
     * result is a single space.
     */
    public String getShowValue(String showContent, String field, String aggregateFunction) {
        Object value = calculateValue(field, aggregateFunction);
        return String.format("%s %s", showContent != null ? showContent : "", value != null ? value : "");
    }

    /**
     * 根据参考单据中的字段以及聚合函数，计算出聚合后的值
     */
    public Object calculateValue(String field, String aggregateFunction) {
        // Even a count needs a non-empty field, so a blank field gives "" whatever the function
        // is.
        if (WfUtils.isEmpty(aggregateFunction) || WfUtils.isEmpty(field)) {
            return "";
        }

        // The match is exact and case-sensitive, so "SUM" or "avg" falls through to the count.
        if ("sum".equals(aggregateFunction)) {
            return getSum(field);
        } else {
            return getCount();
        }
    }

    private Object getSum(String field) {
        // An empty stack returns the plain Integer 0, with no formatting applied.
        if (bills.isEmpty()) {
            return 0;
        }

        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject bill : bills) {
            Object val = bill.get(field);
            if (val instanceof Number) {
                if (val instanceof BigDecimal) {
                    sum = sum.add((BigDecimal)val);
                } else {
                    // Other numbers are converted through their string form, so Integer 5 becomes
                    // 5 and Double 0.1 becomes exactly 0.1.
                    sum = sum.add(new BigDecimal(String.valueOf(val)));
                }
            } else {
                // A value that is not a number, null included, stops the loop and gives "" for the
                // whole sum, not a partial total.
                return "";
            }
        }

        return ExpressionCalculatorUtil.numberOrCurrencyFormatIncludeEntryType(bills.get(0), field, sum, true);
    }

    /**
     * The count is the number of bills, whatever the field holds.
     */
    public int getCount() {
        return bills.size();
    }
}
