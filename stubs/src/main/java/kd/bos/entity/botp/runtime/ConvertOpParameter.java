/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/** The parameter of a push page: source and target entity and the source bills. */
public class ConvertOpParameter {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private List<Object> sourceBillIds = new ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public List<Object> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(List<Object> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }
}
