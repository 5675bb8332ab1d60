/*
 * Describes one bill by its business key and entity number, and keeps its source and target bills
 * in maps from business key to entity number. isBrother and isWife compare two records by the key
 * sets of those maps, and getSrcDesc turns the source map into text. The fields are
 * package-private, and the getters hand out the live maps, so changes made by callers show up
 * here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.Map;

public class BillRelationInfo {
    String businesskey;
    String entityNumber;
    // businesskey -> entityNumber
    Map<String, String> srcBills = new HashMap<>();
    Map<String, String> targetBills = new HashMap<>();

    // both bills have exactly the same source bills
    public boolean isBrother(BillRelationInfo billRelationInfo){
        // An empty map on either side returns false, so two bills with no sources never count as
        // brothers.
        if (srcBills.isEmpty() || billRelationInfo.getSrcBills().isEmpty()){
            return false;
        }
        for (String src: srcBills.keySet()){
            if (!billRelationInfo.getSrcBills().containsKey(src)){
                return false;
            }
        }
        // The loop proves this key set lies within the other, and containsAll proves the reverse,
        // so this {A} against the other {A,B} passes the loop but fails here.
        return srcBills.keySet().containsAll(billRelationInfo.getSrcBills().keySet());
    }

    // both bills have exactly the same target bills
    public boolean isWife(BillRelationInfo billRelationInfo){
        if (targetBills.isEmpty() || billRelationInfo.getTargetBills().isEmpty()){
            return false;
        }
        for (String src: targetBills.keySet()){
            if (!billRelationInfo.getTargetBills().containsKey(src)){
                return false;
            }
        }
        return targetBills.keySet().containsAll(billRelationInfo.getTargetBills().keySet());
    }

    public String getSrcDesc(){
        StringBuilder desc = new StringBuilder();
        for (Map.Entry<String, String> entry : srcBills.entrySet()){
            // Each entry adds "key-entityNumber,", so the text ends with a comma, and the order
            // follows the HashMap, which is unspecified.
            desc.append(entry.getKey()).append('-').append(entry.getValue()).append(',');
        }
        return desc.toString();
    }

    public String getBusinesskey() {
        return businesskey;
    }

    public void setBusinesskey(String businesskey) {
        this.businesskey = businesskey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, String> getSrcBills() {
        return srcBills;
    }

    public void setSrcBill(String entityNumber, String businesskey) {
        // The arguments come entity number first, but the map is keyed by business key, so a
        // second call with the same key replaces the entity number.
        this.srcBills.put(businesskey, entityNumber);
    }

    public Map<String, String> getTargetBills() {
        return targetBills;
    }

    public void setTargetBill(String entityNumber, String businesskey) {
        this.targetBills.put(businesskey, entityNumber);
    }
}
