/*
 * Checks that deleting a process template also deletes the resource row it points to through its
 * resource id. The resource is inserted first so that its id exists to store on the template.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;

class ProcTemplateEntityManagerImplTest {

    @Test
    void deletingATemplateDeletesItsResourceToo() {
        ProcessEngineConfigurationImpl configuration = new ProcessEngineConfigurationImpl();
        ResourceEntityManager resources = configuration.getResourceEntityManager();
        ProcTemplateEntityManager templates = configuration.getProcTemplateEntityManager();

        ResourceEntity resource = resources.create();
        resource.setData("{}");
        resources.insert(resource);
        ProcTemplateEntity template = templates.create();
        template.setNumber("tpl_1");
        template.setName(new LocaleString("template"));
        template.setResourceId(resource.getId());
        templates.insert(template);
        assertNotNull(templates.findById(template.getId()));

        // Only the template is deleted. The earlier non-null lookup proves the insert stored it,
        // and the two null lookups after this show the linked resource went with it.
        templates.delete(template);

        assertNull(templates.findById(template.getId()));
        assertNull(resources.findById(resource.getId()));
    }
}
