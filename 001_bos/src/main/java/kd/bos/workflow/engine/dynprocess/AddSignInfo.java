/*
 * Holds an add-sign request as a plain bean: every field starts null, is filled through its setter
 * and is read back through the matching getter. Implementing Serializable with a fixed
 * serialVersionUID of 1L keeps earlier serialized forms readable after compatible field changes.
 * The lists and maps are held as given, not copied.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * What an add-sign (extra approvers before or after a task) asks for: its type, how the added
 * approvers decide, who they are, the message and the names of the added nodes. It is kept as
 * JSON on the execution until the after-add-sign nodes are built.
 */
public class AddSignInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Its accessors keep the field's spelling, so bean and JSON mappings use the key addSingMsg.
     */
    private Map<String, String> addSingMsg;
    private String addSignType;
    /**
     * A Boolean, not a boolean, so it is null until set, and a caller that unboxes it must handle
     * null itself.
     */
    private Boolean allowAddSign;
    private String addSignDealType;
    private String yzjType;
    /**
     * userIds and nodeNames are separate lists. Nothing here links them or checks their sizes
     * against each other.
     */
    private List<Long> userIds;
    private List<LocaleString> nodeNames;
    private Map<String, Object> extProps;

    public Map<String, String> getAddSingMsg() {
        return addSingMsg;
    }

    public void setAddSingMsg(Map<String, String> addSingMsg) {
        this.addSingMsg = addSingMsg;
    }

    public String getAddSignType() {
        return addSignType;
    }

    public void setAddSignType(String addSignType) {
        this.addSignType = addSignType;
    }

    public Boolean getAllowAddSign() {
        return allowAddSign;
    }

    public void setAllowAddSign(Boolean allowAddSign) {
        this.allowAddSign = allowAddSign;
    }

    public String getAddSignDealType() {
        return addSignDealType;
    }

    public void setAddSignDealType(String addSignDealType) {
        this.addSignDealType = addSignDealType;
    }

    public String getYzjType() {
        return yzjType;
    }

    public void setYzjType(String yzjType) {
        this.yzjType = yzjType;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<LocaleString> getNodeNames() {
        return nodeNames;
    }

    public void setNodeNames(List<LocaleString> nodeNames) {
        this.nodeNames = nodeNames;
    }

    public Map<String, Object> getExtProps() {
        return extProps;
    }

    public void setExtProps(Map<String, Object> extProps) {
        this.extProps = extProps;
    }

}
