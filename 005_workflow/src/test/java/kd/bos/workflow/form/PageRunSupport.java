package kd.bos.workflow.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * What the page tests set up as the platform has it before a page opens: the signed-in user, the
 * engine started, a model of the test bill stored and deployed through the deployment builder (the
 * designer's publish checks the licence first, which refuses).
 */
public final class PageRunSupport {

    private PageRunSupport() {
    }

    /** User 1 signed in as an administrator, with the setting that lets the workflow service start the engine. */
    public static void signInAsAdmin() {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        SaveServiceHelper.save(new DynamicObject[] {row("bos_user", 1L, "isadmin", "1")});
    }

    /** Starts the engine for the signed-in user, with the setting that lets the workflow service start it. */
    public static ProcessEngine startEngine(String userId) {
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.create().setUserId(userId);
        ProcessEngines.init();
        return ProcessEngines.getDefaultProcessEngine();
    }

    /** A row of the entity: its id, then field and value in turn. */
    public static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** Saves an enabled user u<id> for each id. */
    public static void users(long... ids) {
        DynamicObject[] users = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            users[i] = row("bos_user", ids[i], "enable", "1", "name", new LocaleString("u" + ids[i]));
        }
        SaveServiceHelper.save(users);
    }

    /** Stores the model of the test bill with its resource, deploys it through the deployment builder and returns its version. */
    public static String deploy(String key, String json) {
        return deploy(key, json, "AuditFlow", "wf_testbill");
    }

    /** The same for a model of the type (AuditFlow, BizFlow) of the bill entity. */
    public static String deploy(String key, String json, String type, String bill) {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        return ((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration()).getCommandExecutor().execute(cc -> {
            ResourceEntity resource = cc.getResourceEntityManager().create();
            resource.setData(json);
            cc.getResourceEntityManager().insert(resource);
            ModelEntity model = cc.getModelEntityManager().create();
            model.setKey(key);
            model.setName(key);
            model.setType(type);
            model.setEntraBill(bill);
            model.setBPMNXMLID(resource.getId());
            cc.getModelEntityManager().insert(model);
            engine.getRepositoryService().createDeployment().addString(key + ".bpmn20.json", model.getId(), resource)
                    .activateProcessDefinitions().name(key).deploy();
            return cc.getProcessDefinitionEntityManager().findLatestProcessDefinitionByKey(key).getVersion();
        });
    }
}
