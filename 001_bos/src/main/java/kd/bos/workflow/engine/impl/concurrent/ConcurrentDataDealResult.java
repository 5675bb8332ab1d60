/*
 * A mutable holder a plugin fills in and returns; the id list starts null until set.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.List;

/**
 * What a business plugin did with a batch: the ids it handled, whether those rows are deleted
 * (clear) or only marked as handled, and whether the handling succeeded.
 */
public class ConcurrentDataDealResult {

    private List<Long> concurrentDataIds;
    /**
     * False by default, so handled rows are only marked unless the plugin asks for deletion.
     */
    private boolean clear;
    /**
     * True by default: a plugin that sets only the ids reports success.
     */
    private boolean dealSuccess = true;

    public List<Long> getConcurrentDataIds() {
        return concurrentDataIds;
    }

    public void setConcurrentDataIds(List<Long> concurrentDataIds) {
        this.concurrentDataIds = concurrentDataIds;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public boolean isDealSuccess() {
        return dealSuccess;
    }

    public void setDealSuccess(boolean dealSuccess) {
        this.dealSuccess = dealSuccess;
    }
}
