/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** How an operation ended: success, the keys it handled and its message. */
public class OperationResult {
    private String clearText;
    private boolean showMessage = true;
    private boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + successPkIds + (message == null ? "" : " " + message);
    }

    /** The text to sign for this operation. */
    public String getClearText() {
        return clearText;
    }

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    private final InteractionContext interactionContext = new InteractionContext();

    /** What the operation asks the user to confirm (its messages), never null. */
    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

}
