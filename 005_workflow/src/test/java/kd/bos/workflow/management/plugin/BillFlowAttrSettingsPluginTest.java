/*
 * Runs the bill flow attribute settings page with its plugin in the command host, and checks what
 * the repository holds after OK closes the page. Each test first registers form configs in the
 * metadata cache for the bill entities and saves bill subject rows through the repository service.
 * The first test opens the page on a stored row, with type=update and its pkId. The second test
 * opens an empty page and picks bills through the entrabillname lookup; each lookup result carries
 * the bill's id, number and name.
 */
package kd.bos.workflow.management.plugin;

import static kd.bos.workflow.form.PageRunSupport.signInAsAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

class BillFlowAttrSettingsPluginTest {
    /**
     * Host output goes to an unread in-memory stream.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void savingAStoredSettingUpdatesItsBillName() throws Exception {
        signInAsAdmin();
        // The caption "Leave request" differs from the stored bill name "Leave", so the last
        // assertion can show that the saved name comes from the form's caption.
        FormConfig leaveForm = new FormConfig();
        leaveForm.setCaption(new LocaleString("Leave request"));
        FormMetadataCache.putFormConfig("wf_leavebill", leaveForm);
        BillSubjectModelEntity subject = new BillSubjectModelEntityImpl();
        subject.setBillId("8801");
        subject.setEntityNumber("wf_leavebill");
        subject.setBillName(new LocaleString("Leave"));
        subject.setBillSubject(new LocaleString("{}"));
        subject.setBillSubjectName(new LocaleString("Leave of {applier}"));
        RepositoryService repository = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
        // saveBillSubject returns the row's key, which the page is opened on and the assertion
        // later looks up by.
        Long id = repository.saveBillSubject(subject);
        // Each "key:Type" argument declares a control or field that the plugin reads, so the page
        // can open without form metadata.
        FormView view = host.openForm(BillFlowAttrSettingsPlugin.class.getName(), "formId=wf_billflowattrsettings",
                "type=update", "pkId=\"" + id + "\"", "entrabillname:TextProp", "mainfield:MulComboEdit",
                "pcpagecombo:ComboEdit", "mobpagecombo:ComboEdit", "referorganization:ComboEdit",
                "subjectdesc:AdvContainer", "otherdesc:AdvContainer");
        // On open, the page shows the stored bill name and not yet the caption.
        assertEquals("Leave", view.getModel().getValue("entrabillname"));
        host.run(view, new BufferedReader(new StringReader("click btnok\n")));
        assertTrue(view.isClosed());
        // After OK, the stored row's name has been replaced with the caption registered for
        // wf_leavebill.
        assertEquals("Leave request", repository.findBillSubjectByPkid(id.toString()).getBillName().getLocaleValue());
    }

    /** A bill with a setting picked and not loaded (the user cancels) keeps its setting; the save stores the bill the page still shows. */
    @Test
    void aPickedBillWhoseSettingIsNotLoadedKeepsItAndTheShownBillIsSaved() throws Exception {
        signInAsAdmin();
        // Both bill entities the picks name are given empty configs in the cache.
        FormMetadataCache.putFormConfig("wf_leavebill", new FormConfig());
        FormMetadataCache.putFormConfig("wf_tripbill", new FormConfig());
        BillSubjectModelEntity trip = new BillSubjectModelEntityImpl();
        trip.setBillId("14172");
        trip.setEntityNumber("wf_tripbill");
        trip.setBillName(new LocaleString("Trip"));
        trip.setBillSubject(new LocaleString("{}"));
        trip.setBillSubjectName(new LocaleString("Trip of {applier}"));
        RepositoryService repository = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
        repository.saveBillSubject(trip);
        FormView view = host.openForm(BillFlowAttrSettingsPlugin.class.getName(), "formId=wf_billflowattrsettings",
                "entrabillname:TextProp", "mainfield:MulComboEdit", "pcpagecombo:ComboEdit", "mobpagecombo:ComboEdit",
                "referorganization:ComboEdit", "subjectdesc:AdvContainer", "otherdesc:AdvContainer");
        // The first pick is bill 14171, which has no stored setting; the second pick is bill
        // 14172, whose stored setting the page offers to load, and Cancel declines it; the subject
        // fields are then typed and OK is clicked.
        host.run(view, new BufferedReader(new StringReader("click entrabillname\nclose 0 {\"id\":\"14171\",\"number\":\"wf_leavebill\",\"name\":\"Leave\"}\n"
                + "click entrabillname\nclose 1 {\"id\":\"14172\",\"number\":\"wf_tripbill\",\"name\":\"Trip\"}\nconfirm Cancel\n"
                + "set sv_customsubject \"Leave of me\"\nset customsubject \"{}\"\nclick btnok\n")));
        // The page's messages serve as the failure text if OK did not close the page.
        assertTrue(view.isClosed(), view.getMessages().toString());
        // Trip's stored subject name is unchanged, because its setting was never loaded onto the
        // page.
        assertEquals("Trip of {applier}", repository.findBillSubject("14172").getBillSubjectName().getLocaleValue());
        // The save is stored under 14171, the bill still shown after the cancelled second pick.
        assertEquals("Leave of me", repository.findBillSubject("14171").getBillSubjectName().getLocaleValue());
    }
}
