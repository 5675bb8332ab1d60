/*
 * Runs BatchPrintDataTask in two ways. The first dispatches a batch-setting job carrying one print
 * job over the to-apply list form and checks that the last client action opens a print download
 * URL in the requested language. The second calls executeTask directly with no print type and
 * expects it to fail before it records any custom data. The job's parameters travel as named
 * entries: printJobs, printType and printLang.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;
import kd.bos.print.PrintJob;
import kd.bos.workflow.design.batchsetting.plugin.ProcessInfoInitializeTaskClick;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingJobInfo;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;

class BatchPrintDataTaskTest {
    /**
     * Host output is discarded.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void batchPrintJobOpensThePrintUrlOnTheList() throws Exception {
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        RequestContext.create().setUserId("1");
        // The to-apply list form only serves as the page and plugin the job is dispatched on.
        FormView view = host.openForm(WorkflowTCToApplyPlugin.class.getName());
        PrintJob job = new PrintJob();
        job.setFormId("wf_testbill");
        job.setTemplateId("tpl1");
        // One print job covers both bills 11 and 12 with template tpl1.
        job.setBillIds(List.of(11L, 12L));
        BatchSettingJobInfo info = new BatchSettingJobInfo();
        info.setName("batch print info job");
        info.setTaskClassname(BatchPrintDataTask.class.getName());
        // The click class is the one set on the job info, and the task class is the print task
        // under test.
        info.setClickClassName(ProcessInfoInitializeTaskClick.class.getName());
        info.putParam("printJobs", Collections.singletonList(job));
        // OLDPRINTTYPE selects the print path that ends in the download URL checked below.
        info.putParam("printType", BatchPrintDataTask.OLDPRINTTYPE);
        info.putParam("printLang", "zh_CN");
        BatchSettingUtil.dispatchJobFormInfo(view, view.getPlugins().get(0), info);
        // Only the last client action is checked, because the dispatch may push earlier ones.
        String action = view.getClientProxy().getActions().get(view.getClientProxy().getActions().size() - 1);
        assertTrue(action.startsWith("openUrl"), action);
        // The language comes from printLang and must close the URL, as in ...lang=zh_CN.
        assertTrue(action.contains("/print/download?id=") && action.endsWith("lang=zh_CN"), action);
    }

    @Test
    void taskWithoutPrintTypeFails() {
        // Only printLang is given, so the printType entry is missing.
        Map<String, Object> params = new HashMap<>();
        params.put("printLang", "zh_CN");
        BatchPrintDataTask task = new BatchPrintDataTask();
        assertThrows(NullPointerException.class, () -> task.executeTask(params));
        // The custom data is still empty after the failure, so nothing partial is kept.
        assertEquals(0, task.getCustomData().size());
    }
}
