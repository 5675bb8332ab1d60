/*
 * Holds one calendar day, filled and read only through its accessors; nothing here checks that the
 * four times fall on currentDate or come in order.
 */
package kd.bos.workflow.workcalendar;

import java.util.Date;

/**
 * One day of the work calendar: whether it is a working day, and its morning and afternoon
 * working hours.
 */
public class WorkDateModel {

    /**
     * The day itself; the morning and afternoon bounds are kept as separate Date values.
     */
    private Date currentDate;
    /**
     * Defaults to false, so a model never told otherwise counts as a non-working day; the setter
     * still accepts null.
     */
    private Boolean workDay = Boolean.FALSE;
    private Date beginAm;
    private Date endAm;
    private Date beginPm;
    private Date endPm;

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public Boolean getWorkDay() {
        return workDay;
    }

    public void setWorkDay(Boolean workDay) {
        this.workDay = workDay;
    }

    public Date getBeginAm() {
        return beginAm;
    }

    public void setBeginAm(Date beginAm) {
        this.beginAm = beginAm;
    }

    public Date getEndAm() {
        return endAm;
    }

    public void setEndAm(Date endAm) {
        this.endAm = endAm;
    }

    public Date getBeginPm() {
        return beginPm;
    }

    public void setBeginPm(Date beginPm) {
        this.beginPm = beginPm;
    }

    public Date getEndPm() {
        return endPm;
    }

    public void setEndPm(Date endPm) {
        this.endPm = endPm;
    }
}
