/*
 * Adds to the generic entity manager a category query that uses caller-chosen fields and orders
 * rows by id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcTemplateCategoryEntityManager extends EntityManager<ProcTemplateCategoryEntity> {
    List<ProcTemplateCategoryEntity> findAllProcTemplateCategories(String fields);
}
