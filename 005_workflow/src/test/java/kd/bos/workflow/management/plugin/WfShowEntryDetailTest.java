/*
 * Opens the entry-detail form through the host harness with an entry key, a JSON list of
 * configured fields and a bill type. It then checks that the form's caption becomes the zh_CN
 * entry-location name of the field whose location equals that key.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;

/** The entry detail page of a bill summary is captioned with its entry's name, taken from its show parameter. */
class WfShowEntryDetailTest {
    /**
     * The harness writes its run output into an in-memory buffer that the test never reads.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void theCaptionIsTheEntrysName() throws Exception {
        RequestContext.create().setUserId("1");
        // the bill's entity, as the platform holds it
        DB.execute(DBRoute.workflow, "CREATE TABLE IF NOT EXISTS t_wf_testbill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR)");
        // Only the second field's location matches the entry key "expenses". The head field, whose
        // location is empty, must not supply the caption.
        String fields = "configfields=[{\"isheadfield\":true,\"entrylocation\":\"\",\"entrylocationname\":{\"zh_CN\":\"Head\"}},"
            + "{\"isheadfield\":false,\"entrylocation\":\"expenses\",\"entrylocationname\":{\"zh_CN\":\"Expense lines\"}}]";
        FormView view = host.openForm(WfShowEntryDetail.class.getName(), "entrykey=\"expenses\"", fields, "billtype=\"wf_testbill\"",
            "disvisblenumber=[]", "edit:Button", "mobileentryentity:EntryGrid", "flexhide:Container");
        assertEquals("Expense lines", view.getFormShowParameter().getCaption());
    }
}
