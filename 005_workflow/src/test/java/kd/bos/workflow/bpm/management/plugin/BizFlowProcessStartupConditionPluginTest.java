/*
 * Seeds a BizFlow process definition, its model resource and a process config for bill bill_start.
 * It then opens the startup condition page for that definition. A condition is chosen for the
 * first start item through the picker's close callback and confirmed. Three checks follow: the
 * config's condruleid row in wf_conditionalrule, the condition stored on the start item in the
 * model JSON, and the display on a freshly opened page.
 */
package kd.bos.workflow.bpm.management.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

class BizFlowProcessStartupConditionPluginTest {
    /**
     * Fixed ids tie the rows together: the config names PROCDEF, and the definition names
     * RESOURCE.
     */
    private static final long PROCDEF = 4100000000001L;
    private static final long RESOURCE = 4100000000002L;
    private static final long CONFIG = 4100000000003L;

    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * A new, unsaved row of the entity with only its id set.
     */
    private static DynamicObject row(String entity, long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        return row;
    }

    private FormView open() throws Exception {
        // The definition id goes in as the page parameter; the listed key:type pairs declare the
        // controls the plugin reads and writes.
        return host.openForm(BizFlowProcessStartupConditionPlugin.class.getName(), "procDefId=" + PROCDEF,
                "startitems:EntryGrid", "startupcondition:TextEdit", "batchnumname:TextEdit", "eventname:TextEdit",
                "eventcondition:TextEdit", "operationname:TextEdit");
    }

    @Test
    void chosenConditionIsSavedToTheConfigRuleAndModel() throws Exception {
        // A JVM-wide system property; it is not reset after the test.
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.create().setUserId("1");
        DynamicObject procDef = row("wf_processdefinition", PROCDEF);
        procDef.set("key", "bizflow_cond");
        procDef.set("version", "1");
        procDef.set("type", "BizFlow");
        procDef.set("resourceid", RESOURCE);
        procDef.set("entrabill", "bill_start");
        DynamicObject resource = row("wf_resource", RESOURCE);
        // The model holds one start item for bill_start, which is why the page shows exactly one
        // entry row.
        resource.set("data", "{\"properties\":{\"startItems\":[{\"entitynumber\":\"bill_start\",\"entityname\":\"Bill A\"}]}}");
        DynamicObject config = row("wf_processconfig", CONFIG);
        config.set("procdefid", PROCDEF);
        config.set("entitynumber", "bill_start");
        config.set("allowstart", "1");
        config.set("processtype", "BizFlow");
        // Two comma-separated operation numbers; the page shows their display names joined the
        // same way, as the assertion below expects.
        config.set("operation", "submit,audit");
        SaveServiceHelper.save(new DynamicObject[] {procDef, resource, config});
        // the bill's own table, as the platform holds it: a bill has the bill operations
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_bill_start (fid BIGINT PRIMARY KEY, fbillno VARCHAR)");

        FormView view = open();
        assertEquals(1, view.getModel().getEntryRowCount("startitems"));
        assertEquals("Bill A", view.getModel().getValue("entityname", 0));
        assertEquals("提交,审核", view.getModel().getValue("operationname", 0));

        // Rule JSON with a type, an expression and a zh_CN show text. JSON.toJSONString wraps it
        // once more, so the close command returns it as a single quoted string.
        String rule = "{\"type\":\"expression\",\"expression\":\"${amount > 100}\",\"showtext\":{\"zh_CN\":\"amount>100\"}}";
        // Selects the first row, clicks the condition field, closes the opened picker with the
        // rule as its return data, then confirms.
        host.run(view, new BufferedReader(new StringReader("row startitems 0\nclick startupcondition\nclose 0 "
                + JSON.toJSONString(rule) + "\nclick confirm\n")));
        // The grid shows the rule's show text, not its expression.
        assertEquals("amount>100", view.getModel().getValue("startupcondition", 0));

        DynamicObject saved = QueryServiceHelper.queryOne("wf_processconfig", "condruleid",
                new QFilter[] {new QFilter("id", "=", CONFIG)});
        long ruleId = saved.getLong("condruleid");
        assertTrue(ruleId != 0L);
        DynamicObject storedRule = QueryServiceHelper.queryOne("wf_conditionalrule", "expression",
                new QFilter[] {new QFilter("id", "=", ruleId)});
        assertEquals("${amount > 100}", storedRule.getString("expression"));
        DynamicObject model = QueryServiceHelper.queryOne("wf_resource", "data",
                new QFilter[] {new QFilter("id", "=", RESOURCE)});
        // Follows properties.startItems[0].condition in the stored model JSON.
        JSONObject condition = JSON.parseObject(model.getString("data")).getJSONObject("properties")
                .getJSONArray("startItems").getJSONObject(0).getJSONObject("condition");
        assertNotNull(condition);
        assertEquals("amount>100", condition.getJSONObject("showtext").getString("zh_CN"));
        // A fresh page reads the saved condition back, so this check does not depend on the first
        // view's state.
        assertEquals("amount>100", open().getModel().getValue("startupcondition", 0));
    }
}
