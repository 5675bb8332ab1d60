/*
 * Logs the limit size and pass count it receives and returns null, doing no repair work.
 */
package kd.bos.workflow.support.service.exectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;

/**
 * 测试类
 */
public class VarRepairTestExecutor implements HistoryRepairTaskExecutor{

    private static Log logger = LogFactory.getLog(VarRepairTestExecutor.class);

    @Override
    public  HistoryRepairTaskResult execute(HistoryRepairTaskParam param) throws Exception {
        logger.info("VarRepairTestExecutor running:" + param.getLimitSize() + "," + param.getTimes());
        return null;
    }
}
