/*
 * Tests whether the message queue can take a scheduling job, and counts backlogged jobs. The test
 * button clears the cached MQ result and asks the workflow support tool service whether the queue
 * is available. It then resets the progress bar and page cache and hands a MyToDoTask to a
 * one-thread pool. The availability flag is written as success and failure counts. While the bar
 * runs, onProgress reads the "progress" page-cache entry, which a value of 100 marks as done and
 * 999 as timed out. The other button counts incomplete jobs for the selected job state.
 */
package kd.bos.workflow.support.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.fs.util.StringUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * 测试向消息队列中发送调度任务
 * 点击按钮向消息队列发送一个简单的调度任务
 */
public class TestSendJobToMQPlugin extends AbstractWorkflowSupportPlugin implements ProgresssListener {

    // 测试发送按钮
    private static final String BUTTON_TEST_SEND = "button_testsend";
    // 获取积压调度任务数
    private static final String BUTTON_INCOMPLETE_JOBS = "button_incomplete_jobs";
    // 进度条key
    private static final String KEY_PROGRESSBAR = "progressbarap";
    // 存放缓存值 key
    public static final String CACHEKEY_PROGRESS = "progress";

    // 启动线程池处理调度
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("TestSendJobToMQPlugin", 1);

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // The parent's listener setup runs first, and this form's own controls are added
        // afterwards.
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        // Without a progress bar control the button listeners are still registered, so only the
        // progress updates are lost.
        if (null != progressBar) {
            progressBar.addProgressListener(this);
        }
        addClickListeners(new String[]{BUTTON_TEST_SEND, BUTTON_INCOMPLETE_JOBS});
    }


    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        if (BUTTON_TEST_SEND.equals(ctrl.getKey())) {
            // The old MQ result is removed before the availability test and before the background
            // task starts, so no earlier result remains.
            WfCacheHelper.removeMQDealResult();
            // 测试消息队列是否可用
            Boolean flag = this.getWorkflowSupportToolService().testMQIsAvailable();
            // The progress bar and background task start whatever the availability flag says.
            this.start();
            this.getModel().setValue("test_result", this.getFormatStr(flag));
        }
        if (BUTTON_INCOMPLETE_JOBS.equals(ctrl.getKey())) {
            Map<String, Object> param = new HashMap<>();
            // The currently selected job state is passed unchanged to the service as "jobState".
            param.put("jobState", this.getModel().getValue("job_state"));
            Long incompletejobs = this.getWorkflowSupportToolService().countIncompleteJobs(param);
            this.getModel().setValue("incompletejobs", incompletejobs);
        }
    }

    private String getFormatStr(Boolean flag) {
        // The flag becomes a pair of counts: true gives "success: 1" and "failure: 0", and false
        // gives 0 and 1.
        String sendSuccess = ResManager.loadKDString(String.format("%s%s", "发送成功：", flag ? 1 : 0), "TestSendJobToMQPlugin_1", "bos-wf-formplugin", new Object[0]);
        String sendError = ResManager.loadKDString(String.format("%s%s", "发送失败：", flag ? 0 : 1), "TestSendJobToMQPlugin_2", "bos-wf-formplugin", new Object[0]);
        return String.format("%s  %s", sendSuccess, sendError);
    }

    @Override
    public void onProgress(ProgressEvent event) {
        int progress = 0;
        // The default is 0 with the in-progress label, which is used while the page cache has no
        // value yet.
        String text = String.format("%s %s", ResManager.loadKDString("进行中", "TestSendJobToMQPlugin_4", "bos-wf-formplugin", new Object[0]), progress);
        // *********************专门设置的超时控制****************
        String cacheProgress = getPageCache().get(CACHEKEY_PROGRESS);
        // A cached value replaces the default. For example, "40" moves the bar to 40 percent and
        // keeps the in-progress label.
        if (StringUtils.isNotEmpty(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
            // 999 表示超时
            if (999 == progress) {
                // 超时
                progress = 0;
                text = ResManager.loadKDString("超时", "TestSendJobToMQPlugin_5", "bos-wf-formplugin", new Object[0]);
            }
        }
        // A cached 100 switches the label to "complete". The reassignment keeps the value at 100.
        if (progress == 100) {
            // 完成
            progress = 100;
            text = ResManager.loadKDString("完成", "TestSendJobToMQPlugin_6", "bos-wf-formplugin", new Object[0]);
        }
        event.setProgress(progress);
        event.setText(text);

    }

    private void start() {
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        // The bar is started and reset to 0, and the cache is seeded with "0" before the task is
        // submitted, so the first poll shows 0.
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString(String.format("%s %s", "开启", 0), "TestSendJobToMQPlugin_3", "bos-wf-formplugin", new Object[0]));
        getPageCache().put(CACHEKEY_PROGRESS, "0");


        // The request context and page id are captured on the calling thread and handed to the
        // background task. The pool has one thread, so repeated clicks queue their tasks one after
        // another.
        MyToDoTask myTask = new MyToDoTask(RequestContext.get(), this.getView().getPageId());
        threadPool.execute(myTask);
    }
}
