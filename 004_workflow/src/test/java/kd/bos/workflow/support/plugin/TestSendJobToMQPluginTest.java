/*
 * Clicks the send button on the MQ test form, checks the result text, then polls the page cache
 * until the progress value reads 100.
 */
package kd.bos.workflow.support.plugin;

import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostExample;
import kd.bos.mvc.form.FormView;

/** The MQ test sends its job through the queue; the devops service finishes it and the page's progress reaches 100. */
class TestSendJobToMQPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    @Test
    void theTestJobComesThroughTheQueue() throws Exception {
        startEngine("1");
        FormView view = host.openForm(TestSendJobToMQPlugin.class.getName(), "progressbarap:ProgressBar", "button_testsend:Button");
        host.run(view, new BufferedReader(new StringReader("click button_testsend\n")));
        // The result field must report one send succeeded and none failed.
        assertEquals("发送成功：1  发送失败：0", view.getModel().getValue("test_result"));
        // Polls up to 50 times at 100 ms, about five seconds, because the queued job finishes
        // asynchronously; the loop leaves early once progress is "100".
        for (int i = 0; i < 50 && !"100".equals(view.getPageCache().get(TestSendJobToMQPlugin.CACHEKEY_PROGRESS)); i++) {
            Thread.sleep(100);
        }
        assertEquals("100", view.getPageCache().get(TestSendJobToMQPlugin.CACHEKEY_PROGRESS));
    }
}
