package kd.bos.workflow.management.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.BillPagePluginUtil;

class WfBillSummaryMobCfgTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private FormView page(Object pk, String commands) throws Exception {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("wf_mbillsummary_cfg");
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        FormView page = new FormView(parameter, new FormView(new FormShowParameter(), null));
        BasedataProp bill = new BasedataProp();
        bill.setBaseEntityId("bos_entityobject");
        page.getDataModel().declareField("billtype", bill);
        page.getDataModel().declareField("name", new MuliLangTextProp());
        page.addPlugin(new WfBillSummaryMobCfg());
        page.open();
        host.run(page, new BufferedReader(new StringReader(commands)));
        return page;
    }

    private static List<String> fields(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "wf_mbillsummary_cfg").getDynamicObjectCollection("entryentity").stream()
            .map(f -> f.getString("fieldkey")).collect(Collectors.toList());
    }

    /**
     * A mobile summary saved on its page is stored with its field rows and offered among its bill's mobile pages; its
     * edit page shows it and saves a field taken out.
     */
    @Test
    void aMobileSummarySavedWithItsFieldsIsOfferedForItsBillAndEditedOnItsKey() throws Exception {
        signInAsAdmin();
        // the bill's entity and its entity object, and the mobile summary template, as the platform holds them
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_bos_entityobject (fid VARCHAR PRIMARY KEY, fnumber VARCHAR)");
        DB.execute(DBRoute.workflow, "MERGE INTO t_bos_entityobject VALUES ('wf_testbill', 'wf_testbill')");
        SaveServiceHelper.save(new DynamicObject[] {row("bos_formmeta", 6701L, "number", "wf_mbillsummary_common", "inheritpath", "/Y1MTDFYI0H0",
            "name", new LocaleString("Mobile summary"))});
        Object pk = page(null, "set number claimsum\nset name Claim summary\nset billtype wf_testbill\nset summarytplnum wf_mbillsummary_common\n"
            + "addrow entryentity\nset fieldkey[0] billno\nset isheadfield[0] true\naddrow entryentity\nset fieldkey[1] billstatus\nset isheadfield[1] true\n"
            + "op save\n").getModel().getValue("id");
        assertEquals(List.of("billno", "billstatus"), fields(pk));
        assertTrue(BillPagePluginUtil.getBillPagesForMob(new ArrayList<>(), "wf_testbill", true, "wf_testbill", null).stream()
            .anyMatch(p -> "claimsum$".equals(p.get("id"))));

        page(pk, "delrow entryentity 1\nop save\n");
        assertEquals(List.of("billno"), fields(pk));
    }
}
