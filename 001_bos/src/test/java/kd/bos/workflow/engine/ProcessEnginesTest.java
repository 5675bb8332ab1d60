/*
 * Runs work on the default process engine through its command executor. executor() starts the
 * engine and returns that executor, and insertCategory stores one template category per command.
 * The first test checks that deleting a category is refused while a template still sits in its
 * tree, and that a confirmed delete removes the whole tree. The second checks that a nested
 * command reuses the running context, that Context holds a context only while a command runs, and
 * which close listener method each command calls as it ends.
 */
package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplateCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplatesCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityImpl;

class ProcessEnginesTest {

    /**
     * Calls ProcessEngines.init on every use. It checks that the default engine hands out its
     * services, the management service being the same object by getter and by class, then casts
     * the configuration to ProcessEngineConfigurationImpl to reach the executor.
     */
    private CommandExecutor executor() {
        ProcessEngines.init();
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        assertNotNull(engine.getTaskService());
        assertNotNull(engine.getHistoryService());
        assertSame(engine.getManagementService(), engine.getService(ManagementService.class));
        return ((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration()).getCommandExecutor();
    }

    /**
     * Creates, numbers and inserts the category in one command and returns the id it carries after
     * the insert. A null parentId gives a category with no parent, as for cat-parent below.
     */
    private Long insertCategory(CommandExecutor executor, String number, Long parentId) {
        return executor.execute(commandContext -> {
            ProcTemplateCategoryEntityManager manager = commandContext.getProcTemplateCategoryEntityManager();
            ProcTemplateCategoryEntity category = manager.create();
            category.setNumber(number);
            category.setParentId(parentId);
            manager.insert(category);
            return category.getId();
        });
    }

    @Test
    void categoryInUseIsKeptAndDeletedWithItsChildrenOnConfirm() {
        CommandExecutor executor = executor();
        Long parent = insertCategory(executor, "cat-parent", null);
        Long child = insertCategory(executor, "cat-child", parent);
        Long template = executor.execute(commandContext -> {
            ProcTemplateEntity entity = new ProcTemplateEntityImpl();
            entity.setNumber("tpl");
            entity.setCategoryId(child);
            commandContext.getProcTemplateEntityManager().insert(entity);
            return entity.getId();
        });

        // The child category holds a template, so asking to delete the parent without confirmation
        // returns a non-null result and both categories stay.
        assertNotNull(executor.execute(new DeleteProcTemplateCategoryCmd(parent, false)));

        executor.execute(new DeleteProcTemplatesCmd(Collections.singletonList(template)));
        // With the template deleted nothing in the tree is in use, and the same request now
        // returns null.
        assertNull(executor.execute(new DeleteProcTemplateCategoryCmd(parent, false)));

        executor.execute(new DeleteProcTemplateCategoryCmd(parent, true));
        // Neither id is found after the confirmed delete, so the child went with its parent.
        List<ProcTemplateCategoryEntity> left = executor.execute(commandContext -> commandContext.getProcTemplateCategoryEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("id", "in", new Long[] {parent, child})}));
        assertTrue(left.isEmpty());
    }

    @Test
    void commandContextIsSharedByNestedCommandsAndClosesWithItsListeners() {
        CommandExecutor executor = executor();
        List<String> calls = new ArrayList<String>();
        executor.execute(commandContext -> {
            // A command run while another is running gets the same context back, while one run
            // with transactionRequiresNew gets a context of its own.
            CommandContext nested = executor.execute(inner -> inner);
            assertSame(commandContext, nested);
            assertNotSame(commandContext, executor.execute(executor.getDefaultConfig().transactionRequiresNew(), inner -> inner));
            assertSame(commandContext, Context.getCommandContext());
            ResourceEntity resource = commandContext.getResourceEntityManager().create();
            commandContext.getResourceEntityManager().insert(resource);
            assertSame(resource, commandContext.getResourceEntityManager().findById(resource.getId()));
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("ok") {
                @Override
                public void closed(CommandContext context) {
                    calls.add("closed");
                }
            });
            return null;
        });
        // Once the outer command has returned, the thread holds no current context.
        assertNull(Context.getCommandContext());

        IllegalStateException e = assertThrows(IllegalStateException.class, () -> executor.execute(commandContext -> {
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("fail") {
                @Override
                public void closeFailure(CommandContext context) {
                    calls.add("closeFailure");
                }
            });
            throw new IllegalStateException("boom");
        }));
        assertEquals("boom", e.getMessage());
        // Each listener saw only how its own command ended: closed for the one that returned
        // normally, and closeFailure for the one whose IllegalStateException reached the caller
        // with its message unchanged.
        assertEquals(List.of("closed", "closeFailure"), calls);
    }
}
