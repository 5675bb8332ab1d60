/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;

/**
 * Asks the client to sign an operation's clear text; the client's answer comes back to the page's
 * sign callback listeners. Starting the request succeeds when there is text to sign.
 */
public class SignOperateCallback {
    private final IFormView view;
    private final String operationKey;
    private final ClientCallback.SignClientType clientType;
    private final String callbackKey;
    private OperateOption option = OperateOption.create();

    public SignOperateCallback(IFormView view, SignCallbackLisenter listener, String operationKey,
            ClientCallback.SignClientType clientType, String callbackKey) {
        this.view = view;
        this.operationKey = operationKey;
        this.clientType = clientType;
        this.callbackKey = callbackKey;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Sends the result's clear text (the command's last argument) to the client to sign. */
    public OperationResult sign(OperationResult result) {
        String clearText = result.getClearText();
        if (clearText == null || clearText.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("nothing to sign");
            return result;
        }
        view.executeClientCommand("sign", clientType.name(), callbackKey, operationKey, option.getVariables(), clearText);
        result.setSuccess(true);
        return result;
    }
}
