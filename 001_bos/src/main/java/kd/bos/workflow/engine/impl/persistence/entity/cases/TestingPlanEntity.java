/*
 * Contract for a testing-plan row. State, end time and error text are the only fields it lets a
 * caller change; the rest are read-only here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A run of a testing case: whether it advances itself, its state, end time and error text, the
 * configuration scheme it tests and the bill its process runs for.
 */
public interface TestingPlanEntity extends Entity {

    boolean isAutoTest();

    String getState();

    void setState(String state);

    Date getEndTime();

    void setEndTime(Date endTime);

    String getErrorInfo();

    void setErrorInfo(String errorInfo);

    Long getNewSchemeId();

    String getBusinessKey();
}
