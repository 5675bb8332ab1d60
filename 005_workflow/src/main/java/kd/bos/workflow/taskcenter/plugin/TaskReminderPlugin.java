/*
 * Sends a reminder for a workflow execution. afterCreateNewData reads the execution id and the
 * handler names from the custom parameters, shows the names in a read-only field and sets a
 * default message. The execution id is stored in the page cache so the OK handler can read it
 * back. OK rejects an empty message, sends the reminder through
 * ApprovalPluginUtil.showTaskReminderResult, displays the returned "showMsg" text and closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class TaskReminderPlugin extends AbstractWorkflowPlugin {

    private static final String TASKDEALPERSON = "taskdealperson";
    private static final String REMINDER_MSG = "reminder_msg";
    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";
    public static final String EXECUTIONID = "executionId";
    public static final String ALLUSERNAME = "allUserName";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(BTNOK, BTNCANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long executionId = (Long) customParams.get(EXECUTIONID);
        String allUserName = (String) customParams.get(ALLUSERNAME);
        // Both custom parameters must be present, since each is dereferenced directly. The id is
        // cached as a String and parsed back with Long.valueOf on submit.
        this.getPageCache().put(EXECUTIONID, executionId.toString());
        // Drops the final character of the names string, so "A,B," is shown as "A,B". An empty
        // string would throw here.
        this.getModel().setValue(TASKDEALPERSON, allUserName.substring(0, allUserName.length() - 1));
        this.getView().setEnable(Boolean.FALSE, new String[]{TASKDEALPERSON});
        this.getModel().setValue(REMINDER_MSG, ResManager.loadKDString("你好，事情紧急，请尽快处理，谢谢。", "TaskReminderPlugin_1", "bos-wf-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTNOK:
                showSubmitBtn();
                break;
            case BTNCANCEL:
                // Marks the model unchanged before closing, so the close does not treat the form
                // as holding unsaved edits.
                this.getModel().setDataChanged(false);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void showSubmitBtn() {
        try {
            ILocaleString reminderMsg = (ILocaleString)this.getModel().getValue(REMINDER_MSG);
            if (WfUtils.isEmpty(reminderMsg)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请输入%s意见！", "TaskReminderPlugin_2", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getUrgeName()));
                return;
            }
            // "submit" is passed as the action; the returned map supplies the text shown to the
            // user.
            Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(Long.valueOf(this.getPageCache().get(EXECUTIONID)), reminderMsg, "submit");
            this.getView().showMessage((String)returnInfo.get("showMsg"));
            this.getModel().setDataChanged(false);
            this.getView().close();
        } catch (Exception e) {
            // Any failure is only logged; the form stays open and the user gets no notification.
            this.logger.error(e.getMessage());
        }
    }
}
