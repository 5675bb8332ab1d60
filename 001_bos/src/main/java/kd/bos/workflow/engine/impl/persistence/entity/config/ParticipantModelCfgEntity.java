/*
 * Read-only contract for a configured participant model: its number, its parser class name and its
 * setup form.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * An extension participant model: its number (the participant type it serves), the class that
 * finds the participants and the form that sets it up.
 */
public interface ParticipantModelCfgEntity extends Entity {

    String getNumber();

    String getParser();

    String getFormId();
}
