/*
 * Prepares the signed-in state that page tests need before a page opens or the engine starts: user
 * 1 gets a request context, the engine-start property is set to true, and user 1 is saved as an
 * administrator.
 */
package kd.bos.workflow.form;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * What the page tests set up as the platform has it before a page opens: the signed-in user (the engine, users
 * and deployed models as the run tests set them up, EngineRunSupport).
 */
public final class PageRunSupport {

    private PageRunSupport() {
    }

    /** User 1 signed in as an administrator, with the setting that lets the workflow service start the engine. */
    public static void signInAsAdmin() {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        // The user row is saved after the context is created, so the save runs as user 1.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 1L, "isadmin", "1")});
    }
}
