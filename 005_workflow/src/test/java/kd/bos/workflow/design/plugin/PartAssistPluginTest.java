/*
 * Walks the participant assistant wizard. It picks the role type with a condition, then a role and
 * an org scope, and confirms twice. The first confirm must be refused because no condition rule is
 * set yet. The second must return a participant map and close the wizard. Child pages are found
 * through the wizard's page cache and driven with host commands.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PartAssistPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private void run(FormView view, String commands) throws Exception {
        host.run(view, new BufferedReader(new StringReader(commands)));
    }

    /**
     * The page cache maps a child form id to that child's page id, which finds the embedded view.
     */
    private static FormView child(FormView view, String formId) {
        return (FormView) view.getView(view.getPageCache().get(formId));
    }

    @Test
    @SuppressWarnings("unchecked")
    void chosenRoleWithConditionIsReturnedAsAParticipant() throws Exception {
        // Opens the wizard with an empty JSON context.
        FormView view = host.openForm(PartAssistPlugin.class.getName(), "context={}");
        FormView typePage = child(view, "wf_part_type");
        // The type page gets its plugin added here before its fields are set.
        typePage.addPlugin(new PartTypePlugin());
        run(typePage, "set parttype role\nset checkbox_condition true\n");
        run(view, "click btnnext\n");
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        role.set("id", 4200000000001L);
        role.set("name", new LocaleString("Approvers"));
        // The role is set as an unsaved dynamic object holding only an id and a name.
        child(view, "wf_part_role").getModel().setValue("role", role);
        run(child(view, "wf_part_role"), "set bos_org org\n");
        run(view, "click btnnext\n");
        // Visible because checkbox_condition was set on the type page.
        assertTrue(view.isVisible("container_condition_rule"));

        run(view, "click btnok\n");
        // Confirming without a rule adds a message as the latest one and leaves the wizard open.
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).contains("未设置具体的条件规则"));
        assertFalse(view.isClosed());

        // Filling the rule page's expression and show text is what lets the next confirm pass.
        run(child(view, "wf_conditionrule_update"), "set expression ${amount > 100}\nset showtext amount>100\n");
        run(view, "click btnok\n");
        Map<String, Object> part = (Map<String, Object>) view.getReturnData();
        assertEquals("role", part.get("type"));
        // The role id comes back as a string, not a long.
        assertEquals("4200000000001", part.get("roleId"));
        assertEquals("Approvers", part.get("value"));
        assertEquals("wf_part_role", part.get(PartAssistPlugin.OPENPAGEBYFORMID));
        assertEquals("${amount > 100}", part.get("conditionExpression"));
        // The returned condition rule carries the type "participant".
        assertEquals("participant", ((Map<String, Object>) part.get("condrule")).get("type"));
        assertTrue(view.isClosed());
    }
}
