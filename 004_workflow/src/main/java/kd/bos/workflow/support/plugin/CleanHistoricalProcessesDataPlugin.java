/*
 * Deletes historical process instance data for the bill number entered in the form. click rejects
 * the request with a tip when no bill number is present. Otherwise cleanHistoricalProcessesData
 * rereads the value, wraps it in a params map under the key billno and hands it to the workflow
 * support tool service. The outcome is shown as a success notification, or as an error message
 * carrying the exception stack trace.
 */
package kd.bos.workflow.support.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 清除流程实例历史数据工具插件。
 */
public class CleanHistoricalProcessesDataPlugin extends AbstractWorkflowSupportPlugin {

    /**
     * 日志打印。
     */
    private static Log logger = LogFactory.getLog(CleanHistoricalProcessesDataPlugin.class);

    /**
     * 清除按钮。
     */
    private static final String BUTTON_CLEAN = "button_clean";


    /**
     * 监听页面按钮点击事件。
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the clean button is registered for clicks.
        this.addClickListeners(new String[] {BUTTON_CLEAN });
    }


    /**
     * 页面按钮点击事件处理。
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        if (BUTTON_CLEAN.equals(ctrl.getKey())) {
            IDataModel model = this.getModel();
            Object billnoObj = model.getValue("billno");
                // The four other arguments are passed as null and always count as empty, so the
                // check is true exactly when the bill number is null or its string form is empty.
                if (checkParams(billnoObj, null, null, null, null)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请输入单号", "CleanHistoricalProcessesDataPlugin_1", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            cleanHistoricalProcessesData();
        }
    }


    private void cleanHistoricalProcessesData() {
        logger.debug("execete business logic: clean historical processes data");
        IDataModel model = this.getModel();
        Object billnoObj = model.getValue("billno");

        Map<String, Object> params = new HashMap<String, Object>();
        // A null value is sent as an empty string; when this runs from click, a null bill number
        // has already been rejected.
        params.put("billno", billnoObj == null ? "" : String.valueOf(billnoObj));
        
        try {
            this.getHistoryService();
            // Any exception from the service is caught and shown to the user, so it does not
            // propagate out of the click handler.
            this.getWorkflowSupportToolService().cleanHistoricalProcessesData(params);
            this.getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "CleanHistoricalProcessesDataPlugin_2", "bos-wf-formplugin", new Object[0]));
        } catch (Exception e1) {
            this.getView().showErrMessage(
                    ResManager.loadKDString("清除失败。", "CleanHistoricalProcessesDataPlugin_3", "bos-wf-formplugin", new Object[0]),
                    ResManager.loadKDString(String.format("%s%s", "原因描述：", WfUtils.getExceptionStacktrace(e1)), "CleanHistoricalProcessesDataPlugin_4", "bos-wf-formplugin", new Object[0]));
        }
    }
    
    /**
     * Resolves WorkflowService through ServiceFactory on each call and returns its history
     * service.
     */
    @Override
    protected HistoryService getHistoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getHistoryService();
    }

    /**
     * 判断输入参数是否全部为空。
     */
    private boolean checkParams(Object billnoObj, Object entitynumObj, DynamicObject senduserObj, Object startDate, Object endDate) {
        // Each flag turns true when its argument is null or its String.valueOf text is empty;
        // billnoEmpty and billnoEmptyCheck apply the same test to billnoObj.
        boolean billnoEmpty = false;// 单据号未输入判定
        boolean entitynumEmpty = false;//实体编码为空判定
        boolean senduserEmpty = false;//提交人为空判定
        boolean startDateEmpty = false;//开始日期为空判定
        boolean billnoEmptyCheck = false;//单据号为空判定

        if (Objects.isNull(billnoObj) || StringUtils.isEmpty(String.valueOf(billnoObj))) {
            billnoEmpty = true;
        }
        if (Objects.isNull(entitynumObj) || StringUtils.isEmpty(String.valueOf(entitynumObj))) {
            entitynumEmpty = true;
        }
        if (Objects.isNull(senduserObj) || StringUtils.isEmpty(String.valueOf(senduserObj))) {
            senduserEmpty = true;
        }
        if (Objects.isNull(startDate) || StringUtils.isEmpty(String.valueOf(startDate))) {
            startDateEmpty = true;
        }
        if (Objects.isNull(billnoObj) || StringUtils.isEmpty(String.valueOf(billnoObj))) {
            billnoEmptyCheck = true;
        }
        // Returns true only when every flag is set, so any one non-empty argument makes the result
        // false; for example billno "A1" with all others null gives false.
        if (billnoEmpty && entitynumEmpty && senduserEmpty && startDateEmpty && billnoEmptyCheck) {
            // 如果输入为空
            return true;
        } else {
            return false;
        }
    }

}
