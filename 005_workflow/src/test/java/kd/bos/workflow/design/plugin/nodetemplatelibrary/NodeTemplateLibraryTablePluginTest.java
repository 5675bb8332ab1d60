/*
 * Exercises the node template library page: listing templates through the filter panel, a user's
 * saved default scheme and the group tree. It also covers adding, editing and deleting groups on
 * the group page the tree opens, and enabling, disabling and deleting templates from the toolbar.
 * Each test saves its own templates and groups, builds the library page with the plugins it needs
 * and drives it either directly through controls or through scripted commands. The helpers read
 * the template entry grid by number, build the map form a filter panel search takes, and open the
 * child group page with its plugin.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.HostExample;
import kd.bos.list.query.SchemeQuery;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.EngineRunSupport;

class NodeTemplateLibraryTablePluginTest {
    /**
     * The scripted host's output goes into a discarded byte stream.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * Searches the nodetemplatelist entry row by row and returns the first row whose number
     * matches, or -1 if no row matches.
     */
    private static int row(FormView list, String number) {
        for (int i = 0; i < list.getModel().getEntryRowCount("nodetemplatelist"); i++) {
            if (number.equals(list.getModel().getValue("number", i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a one-condition list in the shape the panel search reads. For example, ("name",
     * "like", "%check%") gives [{FieldName: [name], Compare: [like], Value: [%check%]}]; the
     * varargs allow several values for "=".
     */
    private static List<Map<String, List<Object>>> condition(String field, String compare, Object... values) {
        Map<String, List<Object>> condition = new HashMap<>();
        condition.put("FieldName", List.of(field));
        condition.put("Compare", List.of(compare));
        condition.put("Value", Arrays.asList(values));
        return List.of(condition);
    }

    /**
     * Returns the template numbers in grid row order, so assertions also check the order.
     */
    private static List<Object> numbers(FormView page) {
        List<Object> numbers = new ArrayList<>();
        for (int i = 0; i < page.getModel().getEntryRowCount("nodetemplatelist"); i++) {
            numbers.add(page.getModel().getValue("number", i));
        }
        return numbers;
    }

    @Test
    void theFilterPanelsSearchListsOnlyTheTemplatesPassingItsConditionsOfEachArea() {
        signInAsAdmin();
        // Only group 310 is saved; 320, used by TripCheck below, is never saved as a group.
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_nodetemplategroup", 310L, "number", "grpFinance", "name", new LocaleString("Finance"))});
        SaveServiceHelper.save(new DynamicObject[] {
            EngineRunSupport.row("wf_nodetemplate", 311L, "number", "CostCheck", "name", new LocaleString("Cost check"), "groupid", 310L, "developmenttype", "D"),
            EngineRunSupport.row("wf_nodetemplate", 312L, "number", "CostReview", "name", new LocaleString("Cost review"), "groupid", 310L, "developmenttype", "D"),
            EngineRunSupport.row("wf_nodetemplate", 313L, "number", "TripCheck", "name", new LocaleString("Trip check"), "groupid", 320L, "developmenttype", "D")});
        FormView page = new FormView(new FormShowParameter(), new FormView(new FormShowParameter(), null));
        page.declareControl("filtercontainerap", FilterContainer.class);
        page.declareControl("nodetemplatelist", EntryGrid.class);
        page.addPlugin(new NodeTemplateLibraryFilterPlugin());
        page.addPlugin(new NodeTemplateLibraryTablePlugin());
        page.open();
        FilterContainer panel = page.getControl("filtercontainerap");

        // Each area narrows the list further. The custom filter keeps all three templates, the
        // scheme filter drops CostReview, and the fast filter on the group name drops TripCheck,
        // whose group 320 is not "Finance". So CostCheck alone passes all three.
        panel.search(Map.of("customfilter", condition("number", "=", "CostCheck", "CostReview", "TripCheck"),
            "schemefilter", condition("name", "like", "%check%"), "fastfilter", condition("groupid.name", "like", "%Finance%")));
        assertEquals(List.of("CostCheck"), numbers(page));
        // An empty search clears the filters, so UserTask, a template this test did not save, is
        // listed again beside the saved ones.
        panel.search(Map.of());
        assertTrue(numbers(page).containsAll(List.of("CostCheck", "CostReview", "TripCheck", "UserTask")), numbers(page).toString());
    }

    /** A user whose default filter scheme picks a group opens the library on that group's templates only. */
    @Test
    void aUsersDefaultFilterSchemeListsOnlyTheTemplatesPassingItWhenTheLibraryOpens() {
        signInAsAdmin();
        // The user id 9741 is the key the scheme is saved under below, so the page opened by this
        // user picks up that scheme.
        RequestContext.get().setUserId("9741");
        SaveServiceHelper.save(new DynamicObject[] {
            EngineRunSupport.row("wf_nodetemplate", 9742L, "number", "DeskCheck", "name", new LocaleString("Desk check"), "groupid", 9741L, "developmenttype", "D"),
            EngineRunSupport.row("wf_nodetemplate", 9743L, "number", "DeskReview", "name", new LocaleString("Desk review"), "groupid", 9741L, "developmenttype", "D"),
            EngineRunSupport.row("wf_nodetemplate", 9744L, "number", "ChairCheck", "name", new LocaleString("Chair check"), "groupid", 9745L, "developmenttype", "D")});
        // The scheme's single row keeps templates whose groupid equals 9741; ChairCheck in group
        // 9745 fails it.
        FilterValue group = new FilterValue();
        group.setValue(9741L);
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("groupid");
        row.setCompareType("=");
        row.setValue(List.of(group));
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(List.of(row));
        // The true flag marks the scheme as the user's default for wf_nodetemplate; only the table
        // plugin is added, so the filter comes from the saved scheme alone.
        SchemeQuery.save("wf_nodetemplate", "9741", new FilterScheme("desk", true, condition));
        FormView page = new FormView(new FormShowParameter(), new FormView(new FormShowParameter(), null));
        page.declareControl("nodetemplatelist", EntryGrid.class);
        page.addPlugin(new NodeTemplateLibraryTablePlugin());
        page.open();

        assertEquals(List.of("DeskCheck", "DeskReview"), numbers(page));
    }

    @Test
    void aGroupClickedInTheTreeListsOnlyItsTemplatesAndTheRootListsAllAgain() {
        signInAsAdmin();
        // Group 340 is saved enabled; SellCheck's group 350 is never saved.
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_nodetemplategroup", 340L, "number", "grpPurchase", "name", new LocaleString("Purchase"), "enable", "1")});
        SaveServiceHelper.save(new DynamicObject[] {
            EngineRunSupport.row("wf_nodetemplate", 341L, "number", "BuyCheck", "name", new LocaleString("Buy check"), "groupid", 340L, "developmenttype", "D"),
            EngineRunSupport.row("wf_nodetemplate", 342L, "number", "BuyReview", "name", new LocaleString("Buy review"), "groupid", 340L, "developmenttype", "D"),
            EngineRunSupport.row("wf_nodetemplate", 351L, "number", "SellCheck", "name", new LocaleString("Sell check"), "groupid", 350L, "developmenttype", "D")});
        FormView page = new FormView(new FormShowParameter(), new FormView(new FormShowParameter(), null));
        page.declareControl("treeviewap", TreeView.class);
        page.declareControl("nodetemplatelist", EntryGrid.class);
        page.addPlugin(new NodeTemplateLibraryTreePlugin());
        page.addPlugin(new NodeTemplateLibraryTablePlugin());
        page.open();
        TreeView tree = page.getControl("treeviewap");

        // A tree node key joins group ids from the root "0" with dashes, so "0-340" is group 340
        // directly under the root.
        tree.treeNodeClick("0-340");
        assertEquals(List.of("BuyCheck", "BuyReview"), numbers(page));
        tree.treeNodeClick("0");
        // Clicking the root drops the group filter, so templates from any group appear again.
        assertTrue(numbers(page).containsAll(List.of("BuyCheck", "BuyReview", "SellCheck", "UserTask")), numbers(page).toString());
    }

    /** Opens the group page the library showed (its last opened page), as the platform opens it with its plugin. */
    private FormView groupPage(FormView library, String commands) throws Exception {
        // The last child is the page opened most recently, so each call must follow the click that
        // opened its group page.
        FormView group = library.getChildren().get(library.getChildren().size() - 1);
        // The page as the library shows it has no plugin in this host, so the parent control and
        // the group plugin are attached before it is opened.
        group.declareControl("parent", BasedataEdit.class);
        group.addPlugin(new NodeTemplateGroupPlugin());
        group.open();
        host.run(group, new BufferedReader(new StringReader(commands)));
        return group;
    }

    /**
     * Looks up a group's id by its number; a missing group would leave queryOne's result null
     * before get is called.
     */
    private static Object groupId(String number) {
        return QueryServiceHelper.queryOne("wf_nodetemplategroup", "id", new QFilter[] {new QFilter("number", "=", number)}).get("id");
    }

    /**
     * A group added on the group page from the tree's add button (and saved there again) on another group is stored as its sub-group: the
     * library shows it under its parent, whose click lists both groups' templates; the sub-group's edit page shows it
     * stored and renames it; the parent's delete takes both.
     */
    @Test
    void aSubGroupSavedOnTheGroupPageShowsUnderItsParentWhichListsAndDeletesBoth() throws Exception {
        signInAsAdmin();
        FormView page = new FormView(new FormShowParameter(), new FormView(new FormShowParameter(), null));
        page.declareControl("treeviewap", TreeView.class);
        page.declareControl("nodetemplatelist", EntryGrid.class);
        page.addPlugin(new NodeTemplateLibraryTreePlugin());
        page.addPlugin(new NodeTemplateLibraryTablePlugin());
        page.open();
        // No tree node is selected yet, so the new group is added under the root.
        host.run(page, new BufferedReader(new StringReader("click btn_adddim\n")));
        // saved again on the same page, renamed: the saved page goes on in edit status on its key
        groupPage(page, "set number grpHr\nset name Staff\nop save\nset name Staffs\nop save\nclose\n");
        // The stored name is the second one, so the second save updated the first record instead
        // of adding another.
        assertEquals("Staffs", QueryServiceHelper.queryOne("wf_nodetemplategroup", "name", new QFilter[] {new QFilter("number", "=", "grpHr")}).getString("name"));
        String hr = "0-" + groupId("grpHr");
        // Selecting grpHr's node first makes the next add create a sub-group under it.
        host.run(page, new BufferedReader(new StringReader("node treeviewap " + hr + "\nclick btn_adddim\n")));
        groupPage(page, "set number grpHrLeave\nset name Leave\nop save\nclose\n");
        // The sub-group's key extends its parent's key, so it sits three levels deep under the
        // root.
        String leave = hr + "-" + groupId("grpHrLeave");
        SaveServiceHelper.save(new DynamicObject[] {
            EngineRunSupport.row("wf_nodetemplate", 361L, "number", "StaffCheck", "name", new LocaleString("Staff check"), "groupid", groupId("grpHr"), "developmenttype", "D"),
            EngineRunSupport.row("wf_nodetemplate", 362L, "number", "LeaveCheck2", "name", new LocaleString("Leave check"), "groupid", groupId("grpHrLeave"), "developmenttype", "D")});

        host.run(page, new BufferedReader(new StringReader("node treeviewap " + hr + "\n")));
        // Clicking the parent lists its own template and then its sub-group's template.
        assertEquals(List.of("StaffCheck", "LeaveCheck2"), numbers(page));
        host.run(page, new BufferedReader(new StringReader("node treeviewap " + leave + "\nclick btn_editdim\n")));
        FormView edit = groupPage(page, "set name Leaves\nop save\nclose\n");
        // The edit page was opened on the stored sub-group, so it still shows that group's number
        // after the rename.
        assertEquals("grpHrLeave", edit.getModel().getValue("number"));
        TreeView tree = page.getControl("treeviewap");
        // The tree node found by the sub-group's key shows the new name.
        assertEquals("Leaves", tree.getRoots().get(0).getTreeNode(leave, 3).getText());

        // The templates are removed first, so both groups are empty when the parent is deleted.
        DeleteServiceHelper.delete("wf_nodetemplate", new Object[] {361L, 362L});
        // "confirm Yes" answers the delete confirmation; the parent's delete also takes the
        // sub-group.
        host.run(page, new BufferedReader(new StringReader("node treeviewap " + hr + "\nclick btn_deldim\nconfirm Yes\n")));
        assertFalse(QueryServiceHelper.exists("wf_nodetemplategroup", new QFilter[] {new QFilter("number", "in", List.of("grpHr", "grpHrLeave"))}));
    }

    @Test
    void aUserTemplateIsDisabledAndDeletedWithItsToolboxEntryWhileSystemTemplatesStay() throws Exception {
        signInAsAdmin();
        // LeaveCheck is a user template ("D" development type), saved enabled, with stencil type
        // UserTask.
        SaveServiceHelper.save(new DynamicObject[] {EngineRunSupport.row("wf_nodetemplate", 301L, "number", "LeaveCheck", "name", new LocaleString("Leave check"),
            "stenciltype", "UserTask", "groupid", 300L, "developmenttype", "D", "enable", "1")});
        // The template is appended to the entries of toolbox 1, so the delete below can be checked
        // for removing its toolbox entry.
        DynamicObject toolbox = BusinessDataServiceHelper.loadSingle(1L, "wf_nodetoolbox");
        DynamicObject entry = new DynamicObject(toolbox.getDynamicObjectCollection("nodetemplateentryentity").getDynamicObjectType());
        entry.set("nodetemplate", 301L);
        toolbox.getDynamicObjectCollection("nodetemplateentryentity").add(entry);
        SaveServiceHelper.save(new DynamicObject[] {toolbox});

        // The extra arguments declare the controls the page needs, written as key:Type.
        FormView list = host.openForm(NodeTemplateLibraryTablePlugin.class.getName(), "formId=wf_nodetemplatelibrary",
                "nodetemplatelist:EntryGrid", "toolbarap:Toolbar");
        // The groupid field is declared as group base data so the grid's group column can resolve
        // its ids.
        BasedataProp group = new BasedataProp();
        group.setBaseEntityId("wf_nodetemplategroup");
        list.getDataModel().declareField("groupid", group);
        // Both row() calls run while the string is built, before the script's refresh. The indexes
        // therefore come from the grid as it was when opened.
        host.run(list, new BufferedReader(new StringReader("item toolbarap refresh\nselect nodetemplatelist " + row(list, "UserTask")
                + "\nitem toolbarap enablebutton\nselect nodetemplatelist " + row(list, "LeaveCheck")
                + "\nitem toolbarap disabledbutton\nconfirm Yes\n")));
        // Trying to enable UserTask, a system template, fails with an error message while the rest
        // of the script goes on.
        assertTrue(list.getMessages().contains("error: 系统节点不允许启用。"), list.getMessages().toString());
        QFilter[] leaveCheck = {new QFilter("number", "=", "LeaveCheck")};
        // The disable, confirmed with Yes, stored "0" in LeaveCheck's enable field.
        assertEquals("0", QueryServiceHelper.queryOne("wf_nodetemplate", "enable", leaveCheck).getString("enable"));

        // The row is looked up again here, because the refresh and the disable came after the last
        // lookup.
        host.run(list, new BufferedReader(new StringReader("select nodetemplatelist " + row(list, "LeaveCheck")
                + "\nitem toolbarap deletebutton\nconfirm Yes\n")));
        // The template is gone from the store.
        assertNull(QueryServiceHelper.queryOne("wf_nodetemplate", "id", leaveCheck));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(1L, "wf_nodetoolbox");
        // Its toolbox entry was removed, while the entry for 100001, which this test did not add,
        // stays.
        assertFalse(saved.getDynamicObjectCollection("nodetemplateentryentity").stream().anyMatch(e -> e.getLong("nodetemplate") == 301L));
        assertTrue(saved.getDynamicObjectCollection("nodetemplateentryentity").stream().anyMatch(e -> e.getLong("nodetemplate") == 100001L));
    }
}
