/*
 * Runnable, started with the test page's request context and page id, that polls the cached MQ
 * result about once a second for up to 30 tries. While waiting it writes a rising percentage to
 * the page cache under TestSendJobToMQPlugin's progress key. It writes 100 as soon as a result
 * appears, and 999 after the last poll or an interrupt.
 */
package kd.bos.workflow.support.plugin;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * Background part of the MQ send test: waits for the test job's handler to record its result and
 * reports the progress in the test page's cache (100 done, 999 timed out).
 */
public class MyToDoTask implements Runnable {

    private static final Log logger = LogFactory.getLog(MyToDoTask.class);

    /** Polls of the result, one a second. */
    private static final int MAX_POLLS = 30;
    private static final long POLL_MILLIS = 1000L;
    private static final int TIMEOUT = 999;

    private final RequestContext requestContext;
    private final String pageId;

    public MyToDoTask(RequestContext requestContext, String pageId) {
        this.requestContext = requestContext;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        // The task runs on another thread, so the caller's request context is set here before the
        // cache helpers are used.
        RequestContext.set(requestContext);
        IPageCache pageCache = new PageCache(pageId);
        try {
            for (int i = 1; i <= MAX_POLLS; i++) {
                // The handler writes a marker ("ture"), so any value means the job came through.
                if (WfUtils.isNotEmpty(WfCacheHelper.getCurrentMQDealResult())) {
                    pageCache.put(TestSendJobToMQPlugin.CACHEKEY_PROGRESS, "100");
                    return;
                }
                // The value rises from 3 at the first poll to 99 at the thirtieth (i * 99 / 30),
                // so only a seen result ever writes 100.
                pageCache.put(TestSendJobToMQPlugin.CACHEKEY_PROGRESS, String.valueOf(i * 99 / MAX_POLLS));
                Thread.sleep(POLL_MILLIS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to writing the timeout value.
            Thread.currentThread().interrupt();
            logger.info("mq test task interrupted");
        }
        pageCache.put(TestSendJobToMQPlugin.CACHEKEY_PROGRESS, String.valueOf(TIMEOUT));
    }
}
