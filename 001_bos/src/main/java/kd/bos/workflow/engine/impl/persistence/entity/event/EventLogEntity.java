/*
 * Declares the properties of an event log row. Service id and subscribe id are set-only, so code
 * working through this interface can record them but cannot read them back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A logged business event: which event, job and bill, in which scene.
 */
public interface EventLogEntity extends Entity {

    Long getEventid();

    void setEventid(Long eventid);

    String getEventnumber();

    void setEventnumber(String eventnumber);

    Long getJobid();

    void setJobid(Long jobid);

    String getEntitynumber();

    void setEntitynumber(String entitynumber);

    String getBusinesskey();

    void setBusinesskey(String businesskey);

    String getScene();

    void setScene(String scene);

    String getContent();

    void setContent(String content);

    void setServiceid(Long serviceid);

    void setSubscribeid(Long subscribeid);
}
