/*
 * Contract that returns the ids of the users matching a PersonQueryParam, as a list of Long.
 */
package kd.bos.workflow.service;

import java.util.List;

import kd.bos.permission.model.PersonQueryParam;

/**
 * Finds people for the workflow: the users that match a person query (organisation, position,
 * relation), obtained through ServiceFactory.
 */
public interface WorkflowUserService {
    List<Long> getPerson(PersonQueryParam personQueryParam);
}
