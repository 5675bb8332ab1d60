package kd.bos.workflow.engine.dynprocess;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import java.io.Serializable;

/**
 * A request to add signers to a task: who is added, before or after the current handler
 * (addSignType), how the added nodes are handled (addSignDealType), the message to them, whether
 * they may add signers in turn, and the names of the nodes made for them. It travels as JSON in
 * job configurations, hence the bean form.
 */
public class AddSignInfo {

    private List<Long> userIds;
    private String addSignType;
    private String addSignDealType;
    private String yzjType;
    private ILocaleString addSingMsg;
    private Boolean allowAddSign;
    private List<LocaleString> nodeNames;
    private Map<String, Object> extProps;

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getAddSignType() {
        return addSignType;
    }

    public void setAddSignType(String addSignType) {
        this.addSignType = addSignType;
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

    public ILocaleString getAddSingMsg() {
        return addSingMsg;
    }

    public void setAddSingMsg(ILocaleString addSingMsg) {
        this.addSingMsg = addSingMsg;
    }

    public Boolean getAllowAddSign() {
        return allowAddSign;
    }

    public void setAllowAddSign(Boolean allowAddSign) {
        this.allowAddSign = allowAddSign;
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

    private static final long serialVersionUID = 1L;

    public void setAddSingMsg(Map<String, String> addSingMsg) {
        this.addSingMsg = addSingMsg == null ? null : LocaleString.fromMap(addSingMsg);
    }

}
