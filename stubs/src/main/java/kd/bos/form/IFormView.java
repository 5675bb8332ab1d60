/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import java.util.List;
import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.IFormPlugin;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setCaption(String key, String caption);

    String getCaption(String key);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    IFormView getParentView();

    IFormView getView(String pageId);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    void activate();

    void openUrl(String url);

    OperationResult invokeOperation(String operateKey);

    <T> T getService(Class<T> type);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    String getEntityId();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void executeClientCommand(String command, Object... args);

    void showOperationResult(OperationResult result);

    String getServiceAppId(String pageId);

    void setStatus(OperationStatus status);

    void addPlugin(IFormPlugin plugin);

    Object getActionResult();

    void cacheFormShowParameter();

    void createControlIndex(List<Control> controls);

    void showFieldTip(FieldTip fieldTip);
}
