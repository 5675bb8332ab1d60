/*
 * Builds a print URL inside a batch-setting task and returns it as custom feedback data. The
 * printType parameter selects the source: type A converts each entry of printJobs into a PrintJob,
 * and type B converts printWork into a PrintWork. The result is passed, together with printLang,
 * to PluginUtil.openPrintUrl. A null params map produces no feedback.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

public class BatchPrintDataTask extends AbstractBatchSettingTask {

    /**
     * One shared mapper converts the loosely typed parameter values into print objects.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    
    //打印数据源[老方式]
    public static final String OLDPRINTTYPE = "A";
    
    //打印数据源[新方式]
    public static final String NEWPRINTTYPE = "B";
    
    private static final Log log = LogFactory.getLog(BatchPrintDataTask.class);
    
    @Override
    public void executeTask(Map<String, Object> params) {
        if (params != null) {
            String printType = (String)params.get("printType");
            String printLang = (String)params.get("printLang");
            List<PrintJob> jobs = new ArrayList<>();
            // For type A this empty PrintWork is what gets passed, and type B replaces it. Any
            // other type passes both this empty work and the empty job list.
            PrintWork work = new PrintWork();
            if(printType.equals(OLDPRINTTYPE)) {
                List<Object> list = (List<Object>)params.get("printJobs");
                for(Object object : list) {
                    PrintJob job = objectMapper.convertValue(object, PrintJob.class);
                    jobs.add(job);
                }
            }else if(printType.equals(NEWPRINTTYPE)) {
                work = objectMapper.convertValue(params.get("printWork"), PrintWork.class);
            }
            String printUrl = PluginUtil.openPrintUrl(printType, work, jobs, printLang);
            Map<String, Object> customData =  new HashMap<>();
            customData.put("printUrl", printUrl);
            // The success flag is only sent after the URL was built; anything that fails earlier
            // sends no feedback from here.
            customData.put("success", true);
            feedbackCustomdata(customData);
        }
    }
}
