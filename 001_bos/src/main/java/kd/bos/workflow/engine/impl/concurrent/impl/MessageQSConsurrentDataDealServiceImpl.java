/*
 * Handles the message quantity summary type. It parses each staged row's data as a JSON list of
 * QuantitySummaryInfo, merges all rows into one list and passes that list to the summary service
 * in a single call. Row ids are reported only when the whole batch succeeds, so a failure leaves
 * every row for a later run.
 */
package kd.bos.workflow.engine.impl.concurrent.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentData;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealResult;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealService;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;

/**
 * 消息数量汇总的转储数据插件实现类
 * 处理结果交由以下接口完成
 * {@link MessageQuantitySummaryServcie}
 *
 */
public class MessageQSConsurrentDataDealServiceImpl implements ConcurrentDataDealService {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 转储数据处理的具体服务
     */
    @Override
    public ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas) {
        ConcurrentDataDealResult dealResult = new ConcurrentDataDealResult();
        if(concurrentDatas == null || concurrentDatas.isEmpty()) {
            // No ids are set here. ConcurrentDataThread only passes non-empty batches, so it never
            // takes this path.
            return dealResult;
        }
        // 已解析的记录ids
        List<Long> dataIds = new ArrayList<>(concurrentDatas.size());
        // An id is added only after its data has been parsed. If any row or the summary
        // service fails, no ids are returned.
        try {
            // 此处解析处理后数据
            List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<QuantitySummaryInfo>();
            for(ConcurrentData concurrentData : concurrentDatas) {
                String data = concurrentData.getData();
                // Each row may hold several entries; for example, rows with 2 and 3 entries give
                // one merged list of 5.
                quantitySummaryInfos.addAll(SerializationUtils.fromJsonStringToList(data, QuantitySummaryInfo.class));
                dataIds.add(concurrentData.getId());
            }
            logger.info(String.format("msgqs_dealConcurrentData totalSize: [%s], data: [%s]", concurrentDatas.size(), quantitySummaryInfos.toString()));
            MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
            // One call covers the merged list. If it throws, the ids already collected are
            // discarded in the catch block.
            service.dealConcurrentQuantitySummary(quantitySummaryInfos);
        } catch (Exception e) {
            logger.error("msgqs_dealConcurrentData has error:" + WfUtils.getExceptionStacktrace(e));
            // 标记处理失败
            dealResult.setDealSuccess(false);
            // With no ids, ConcurrentDataThread throws and ends its run, and every row in the
            // batch stays in CREATE state.
            dataIds.clear();
        }
        // The ids are empty after a failure. ConcurrentDataThread reads only the ids and
        // isClear.
        dealResult.setConcurrentDataIds(dataIds);
        return dealResult;
    }
}
