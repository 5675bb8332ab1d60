/*
 * Plain holder of one statistics slice: a key string and the begin and end dates of its window.
 * Values go in and out through the accessors, with no checks.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import java.util.Date;

/**
 * One slice of the event center statistics: its key (a month "yyyyMM" or a day "yyyyMMdd") and
 * the time window [begin, end) it counts.
 */
public class YearsInfo {
    private String years;
    /**
     * Nothing here keeps begin before end or ties either date to the key; whoever fills the slice
     * sets all three.
     */
    private Date begin;
    private Date end;

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
