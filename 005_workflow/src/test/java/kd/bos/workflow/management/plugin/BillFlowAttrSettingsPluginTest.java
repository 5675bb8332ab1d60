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
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void savingAStoredSettingUpdatesItsBillName() throws Exception {
        signInAsAdmin();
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
        Long id = repository.saveBillSubject(subject);
        FormView view = host.openForm(BillFlowAttrSettingsPlugin.class.getName(), "formId=wf_billflowattrsettings",
                "type=update", "pkId=\"" + id + "\"", "entrabillname:TextProp", "mainfield:MulComboEdit",
                "pcpagecombo:ComboEdit", "mobpagecombo:ComboEdit", "referorganization:ComboEdit",
                "subjectdesc:AdvContainer", "otherdesc:AdvContainer");
        assertEquals("Leave", view.getModel().getValue("entrabillname"));
        host.run(view, new BufferedReader(new StringReader("click btnok\n")));
        assertTrue(view.isClosed());
        assertEquals("Leave request", repository.findBillSubjectByPkid(id.toString()).getBillName().getLocaleValue());
    }
}
