/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/** The result of a push: success, message and the target bills made. */
public class ConvertOperationResult {
    private boolean success;
    private String message;
    private String targetEntityNumber;
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, their references filled in by the provider when asked to. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, IDataEntityType type, boolean loadReferenceData) {
        if (loadReferenceData && provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), type);
        }
        return new ArrayList<>(targets);
    }
}
