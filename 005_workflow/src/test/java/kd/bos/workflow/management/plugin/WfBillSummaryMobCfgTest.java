/*
 * Runs the mobile bill summary configuration page with its plugin in the command host. page()
 * opens the page blank or on a key, runs the given commands and returns the view. billAndTemplates
 * creates the tables and rows the page reads: the entity object behind the bill field and the
 * summary template form metas. fields() reads back the saved entry rows. The tests cover save and
 * edit, the SQL export of a bill's model, the relation graph's cards, the template pick list by
 * flow type, the card scenes, and duplicate numbers. Every test calls billAndTemplates first.
 */
package kd.bos.workflow.management.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.deploy;
import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.design.plugin.ExportModelSQLUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

class WfBillSummaryMobCfgTest {
    /**
     * Host output is discarded into an unread in-memory stream.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private FormView page(Object pk, String commands) throws Exception {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("wf_mbillsummary_cfg");
        parameter.setPkId(pk);
        // A null pk opens the page to add a summary, and any other pk opens that stored summary
        // for editing.
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // The bare parent view is where the pick-list test sets processType, so the page reads the
        // flow type from its parent's show parameter.
        FormView page = new FormView(parameter, new FormView(new FormShowParameter(), null));
        BasedataProp bill = new BasedataProp();
        bill.setBaseEntityId("bos_entityobject");
        // billtype is a base data field over bos_entityobject, so "set billtype wf_testbill" takes
        // an entity object id that must exist in t_bos_entityobject.
        page.getDataModel().declareField("billtype", bill);
        page.getDataModel().declareField("name", new MuliLangTextProp());
        page.addPlugin(new WfBillSummaryMobCfg());
        page.open();
        // No save is appended here; callers include "op save" when they need it, and then read the
        // model, the children or the messages from the returned view.
        host.run(page, new BufferedReader(new StringReader(commands)));
        return page;
    }

    /**
     * The bill's entity and its entity object, and the summary templates, as the platform holds them (the relation card
     * templates under the text ids the page's pick list names).
     */
    private static void billAndTemplates() {
        signInAsAdmin();
        // CREATE TABLE IF NOT EXISTS and the MERGE below let every test call this again against
        // the same database without failing.
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_bos_entityobject (fid VARCHAR PRIMARY KEY, fnumber VARCHAR)");
        DB.execute(DBRoute.workflow, "MERGE INTO t_bos_entityobject VALUES ('wf_testbill', 'wf_testbill')");
        // Form meta 6701 is the common mobile template; the two card templates are given explicit
        // id values, which are the keys the pick list later shows for them.
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 6701L, "number", "wf_mbillsummary_common", "inheritpath", "/Y1MTDFYI0H0",
            "name", new LocaleString("Mobile summary")), row("bos_formmeta", 0L, "id", "1M=9GUOBIYOA", "number", "bpm_billrelation_cardtpl"),
            row("bos_formmeta", 0L, "id", "1WU107IES6MG", "number", "bpm_billrelation_stkcard")});
    }

    private static List<String> fields(Object pk) {
        // Field keys are returned in row order, and the assertions compare lists, so that order
        // matters.
        return BusinessDataServiceHelper.loadSingle(pk, "wf_mbillsummary_cfg").getDynamicObjectCollection("entryentity").stream()
            .map(f -> f.getString("fieldkey")).collect(Collectors.toList());
    }

    /**
     * A mobile summary saved on its page is stored with its field rows and offered among its bill's mobile pages; its
     * edit page shows it and saves a field taken out.
     */
    @Test
    void aMobileSummarySavedWithItsFieldsIsOfferedForItsBillAndEditedOnItsKey() throws Exception {
        billAndTemplates();
        // Two entry rows, billno and billstatus, are saved as head fields; the new key is read
        // from the model after the save.
        Object pk = page(null, "set number claimsum\nset name Claim summary\nset billtype wf_testbill\nset summarytplnum wf_mbillsummary_common\n"
            + "addrow entryentity\nset fieldkey[0] billno\nset isheadfield[0] true\naddrow entryentity\nset fieldkey[1] billstatus\nset isheadfield[1] true\n"
            + "op save\n").getModel().getValue("id");
        assertEquals(List.of("billno", "billstatus"), fields(pk));
        // The mobile pages offered for wf_testbill list the summary under its number followed by
        // "$".
        assertTrue(BillPagePluginUtil.getBillPagesForMob(new ArrayList<>(), "wf_testbill", true, "wf_testbill", null).stream()
            .anyMatch(p -> "claimsum$".equals(p.get("id"))));

        // Row 1 is billstatus, the second row added, so after the save only billno remains.
        page(pk, "delrow entryentity 1\nop save\n");
        assertEquals(List.of("billno"), fields(pk));
    }

    /**
     * A mobile summary saved on its page with a template picked and its fields goes into the SQL export of its bill's
     * model (its row with the template's number and name, and its field rows); a relation card summary saved on it
     * gives the bill relation graph's cards their fields. Each replaces one of the same bill and template saved before.
     */
    @Test
    void summariesSavedOnThePageAreExportedWithTheirBillsModelAndConfigureTheRelationGraphsCards() throws Exception {
        billAndTemplates();
        // A second bill, wf_sumbill, gets its own table and entity object row, so that its
        // summaries and model are kept apart from wf_testbill.
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_sumbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        DB.execute(DBRoute.workflow, "MERGE INTO t_bos_entityobject VALUES ('wf_sumbill', 'wf_sumbill')");
        // An older summary is saved for each template on wf_sumbill with a billstatus field; the
        // later saves must replace these, so billstatus must not reach the card fields.
        for (String tpl : new String[] {"wf_mbillsummary_common", "bpm_billrelation_cardtpl"}) {
            page(null, "set number old" + tpl + "\nset name Old\nset billtype wf_sumbill\nset summarytplnum " + tpl
                + "\naddrow entryentity\nset fieldkey[0] billstatus\nset showcontent[0] {billstatus}\nop save\n");
        }
        // This time the template is picked through the pick list's close result, which gives
        // formnumber and formname, instead of being set by number; the field is given a 30% width.
        page(null, "click summarytpl\nclose 0 {\"formnumber\":\"wf_mbillsummary_common\",\"formname\":\"Mobile summary\"}\nset number sumbillsum\n"
            + "set name Sum\nset billtype wf_sumbill\naddrow entryentity\nset fieldkey[0] billno\nset isheadfield[0] true\nset fieldpercent[0] 30%\nop save\n");
        page(null, "click summarytpl\nclose 0 {\"formnumber\":\"bpm_billrelation_cardtpl\",\"formname\":\"Relation card\"}\nset number sumbillcard\n"
            + "set name Card\nset billtype wf_sumbill\naddrow entryentity\nset fieldkey[0] billno\nset showcontent[0] {billno}\nop save\n");
        // Deploys a minimal audit flow on wf_sumbill, from a start event through one sequence flow
        // to an end event, so that a model exists to export.
        deploy("sumexport", "{\"resourceId\":\"p\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"sumexport\",\"entrabill\":\"wf_sumbill\"},"
            + "\"childShapes\":[{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"outgoing\":[{\"resourceId\":\"f1\"}]},{\"resourceId\":\"f1\","
            + "\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"end\"}},{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"}}]}",
            "AuditFlow", "wf_sumbill", null);
        Object modelId = QueryServiceHelper.queryOne("wf_model", "id", new QFilter[] {new QFilter("number", "=", "sumexport")}).get("id");
        // the model's category, as the model wizard gives every model one (the export refuses a model without)
        DB.execute(DBRoute.workflow, "UPDATE t_wf_model SET fcategory = ? WHERE fid = ?", new Object[] {"1", modelId});

        // A bare view receives the export's client actions; the file is reported as an "openUrl "
        // action, and the 8 characters of that prefix are cut off to leave the temp file key.
        FormView list = new FormView(new FormShowParameter(), null);
        new ExportModelSQLUtil(list, ServiceFactory.getService(WorkflowService.class).getRepositoryService()).createSQL(modelId.toString());
        String url = list.getClientProxy().getActions().stream().filter(a -> a.startsWith("openUrl ")).findFirst().get().substring(8);
        // the export leaves its zip in the working folder
        new File("sumexport.zip").delete();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // Only the first zip entry is read, and it is decoded as UTF-8 SQL text.
            zip.getNextEntry();
            String sql = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            // The new summary must appear with its number, its template number and name, and its
            // field key and percent; the SQL text itself is the failure message.
            assertTrue(sql.contains("FNUMBER = sumbillsum") && sql.contains("'wf_mbillsummary_common'") && sql.contains("'Mobile summary'")
                && sql.contains("FFIELDKEY = billno") && sql.contains("'30%'"), sql);
        }
        // The relation card fields for wf_sumbill are only {billno}, which shows that the card
        // summary saved earlier, with {billstatus}, was replaced.
        assertEquals(List.of("{billno}"), BizFlowGraphUtil.getBillCardDataFields(Set.of("wf_sumbill")).get("bpm_billrelation_cardtpl")
            .getShowContents("wf_sumbill"));
    }

    /**
     * The template pick list of a flow that is not an audit flow offers the mobile templates and the relation card
     * templates the page names by id; that of an audit flow the mobile templates only.
     */
    @Test
    void theTemplatePickListOffersTheCardTemplatesToAFlowThatIsNotAnAuditFlow() throws Exception {
        billAndTemplates();
        // The first click opens pick list child 0 while the parent has no processType set.
        FormView page = page(null, "click summarytpl\n");
        // Setting AuditFlow on the parent only affects pick lists opened after this point, which
        // here is child 1.
        page.getParentView().getFormShowParameter().setCustomParam("processType", "AuditFlow");
        host.run(page, new BufferedReader(new StringReader("click summarytpl\n")));
        // The list opened before AuditFlow was set offers the common template and both card
        // templates.
        assertEquals(Set.of("6701", "1M=9GUOBIYOA", "1WU107IES6MG"), Set.copyOf(((ListView) page.getChildren().get(0)).getRowKeys()));
        assertEquals(List.of("6701"), ((ListView) page.getChildren().get(1)).getRowKeys());
    }

    /**
     * Picking either card template the pick list offers gives the summary its card scene, which the field configuration
     * page gets; the stacked card takes typed text only, so its display content refuses the expression dialog.
     */
    @Test
    void eachCardTemplatePickedGivesItsSceneAndTheStackedCardRefusesExpressions() throws Exception {
        billAndTemplates();
        // %s is the template number, and %<s reuses the same argument for summarytplnum; the
        // commands then open the display content and choose configfield from its toolbar.
        String pick = "set billtype wf_testbill\nclick summarytpl\nclose 0 {\"formnumber\":\"%s\"}\nset summarytplnum %<s\nclick showcontent\n"
            + "item advcontoolbarap configfield\n";
        FormView card = page(null, String.format(pick, "bpm_billrelation_cardtpl"));
        // The plain card template stores its scene on the summary model itself.
        assertEquals("billRelationCardSummary", card.getModel().getValue("scene"));
        FormView stacked = page(null, String.format(pick, "bpm_billrelation_stkcard"));
        // Child 0 is the pick list, so child 1 is the field configuration page, which receives the
        // stacked card's scene as a custom parameter.
        assertEquals("billRelationStackedCardSummary", stacked.getChildren().get(1).getFormShowParameter().getCustomParam("scene"));
        // The tip is the only message, and it is compared exactly, including its trailing space.
        assertEquals(List.of("tip: 当前模板仅支持输入，不支持选择表达式。 "), stacked.getMessages());
    }

    /** A second summary added with the number of a saved one is refused, and the number stays with the first. */
    @Test
    void aSummaryAddedWithTheNumberOfASavedOneIsRefused() throws Exception {
        billAndTemplates();
        // Both saves share this body and differ only in the number that each call puts before it.
        String summary = "set name Twice\nset billtype wf_testbill\nset summarytplnum wf_mbillsummary_common\n"
            + "addrow entryentity\nset fieldkey[0] billno\nset isheadfield[0] true\nop save\n";
        page(null, "set number twicesum\n" + summary);
        // The second save produces exactly this one error message.
        assertEquals(List.of("error: 编码重复。"), page(null, "set number twicesum\n" + summary).getMessages());
        // Only the first summary is stored under the number twicesum.
        assertEquals(1, QueryServiceHelper.query("wf_mbillsummary_cfg", "id", new QFilter[] {new QFilter("number", "=", "twicesum")}).size());
    }
}
